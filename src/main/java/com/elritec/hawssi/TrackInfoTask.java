package com.elritec.hawssi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Reads a track's info off the UI thread and hands it to the callback: the info when the source
 * could be read, an error when it could not.
 * 
 * @param <P> what the subclass reads from (a path, an asset descriptor, a stream URL)
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Bundle>
{
	/** Keys of the info bundle. */
	static final String TITLE = "title";
	static final String ARTIST = "artist";
	static final String ALBUM = "album";
	static final String YEAR = "year";
	static final String SHOUTCAST = "shoutcast";
	static final String DESCRIPTION = "description";

	private final TrackInfoCallback callback;

	protected TrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * @return the info read from the source
	 * @throws Exception when the source cannot be read
	 */
	abstract Bundle readInfo(P source) throws Exception;

	@Override
	protected final Bundle doInBackground(P... params)
	{
		try
		{
			// Only the first parameter is read, so execute needs at least one.
			return readInfo(params[0]);
		}
		catch (Exception e)
		{
			// Any failure becomes null. A readInfo that returns null is reported as an error as
			// well.
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Bundle info)
	{
		// This runs on the UI thread, so the callback may touch the activity.
		if (info != null)
		{
			callback.onTrackInfo(info);
		}
		else
		{
			callback.onError();
		}
	}

	/**
	 * The tags MediaMetadataRetriever finds in the data source already set on it. A source it
	 * cannot read has thrown in setDataSource.
	 */
	static Bundle readMetadata(MediaMetadataRetriever retriever)
	{
		Bundle info = new Bundle();
		// A missing tag is put as a null value, which getString returns as null.
		info.putString(TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// Falls back to the album artist when the track has no artist tag. Both may be null.
		if (artist == null)
		{
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		info.putString(ARTIST, artist);
		info.putString(ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.putString(YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}
}
