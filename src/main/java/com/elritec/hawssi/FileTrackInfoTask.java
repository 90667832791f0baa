package com.elritec.hawssi;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, a file: URI or an http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoTask<String>
{
	public FileTrackInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	Bundle readInfo(String location) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (location.startsWith("http://") || location.startsWith("https://"))
			{
				retriever.setDataSource(location, new HashMap<String, String>());
			}
			else
			{
				String path = location.startsWith("file:") ? Uri.parse(location).getPath() : location;
				File file = new File(path);
				// A missing, non-regular or unreadable file fails here, with its path in the
				// exception message.
				if (!file.isFile() || !file.canRead())
				{
					throw new FileNotFoundException(path);
				}
				retriever.setDataSource(file.getAbsolutePath());
			}
			return readMetadata(retriever);
		}
		finally
		{
			// This runs on success and on any exception, so the retriever is released either way.
			retriever.release();
		}
	}
}
