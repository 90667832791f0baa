package com.elritec.hawssi;

import android.os.Bundle;

/**
 * A stream's headers name the station, not what is on air, so the title shown is the playlist
 * item's own.
 */
public class StreamTrackInfoCallback extends TrackInfoCallback
{
	public StreamTrackInfoCallback(Podcast13960 activity, AudioItem item)
	{
		super(activity, item);
	}

	@Override
	void onTrackInfo(Bundle info)
	{
		// StreamTrackInfoTask never puts a title, so for its bundles the item's own title is
		// always used.
		if (info.getString(TrackInfoTask.TITLE) == null)
		{
			info.putString(TrackInfoTask.TITLE, item.getTitle());
		}
		super.onTrackInfo(info);
	}
}
