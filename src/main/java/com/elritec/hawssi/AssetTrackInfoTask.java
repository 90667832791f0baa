package com.elritec.hawssi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

/**
 * Reads the tags of a track shipped as an asset. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	Bundle readInfo(AssetFileDescriptor afd) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick the asset out of the file the descriptor opens; the
			// descriptor alone would point at that file's start.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readMetadata(retriever);
		}
		finally
		{
			// Both run on success and on failure, so a failed read still frees the retriever and
			// the descriptor.
			retriever.release();
			afd.close();
		}
	}
}
