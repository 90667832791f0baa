package com.elritec.hawssi;

import android.os.Bundle;

/**
 * Takes a TrackInfoTask's result to the list screen: the info fills the screen's track fields and
 * replaces the progress dialog (3) with the track info dialog (2); a failure shows the error and
 * resets. A result for a request that was cancelled or replaced meanwhile is dropped.
 */
public class TrackInfoCallback
{
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	final Podcast13960 activity;
	final AudioItem item;

	public TrackInfoCallback(Podcast13960 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private boolean isCurrentRequest()
	{
		// Compared by identity, so a result for an item that was replaced or cleared, or one
		// arriving while the activity finishes, fails the check.
		return activity.trackInfoItem == item && !activity.isFinishing();
	}

	@SuppressWarnings("deprecation")
	void onTrackInfo(Bundle info)
	{
		if (isCurrentRequest())
		{
			activity.trackTitle = info.getString(TrackInfoTask.TITLE);
			activity.trackArtist = info.getString(TrackInfoTask.ARTIST);
			activity.trackAlbum = info.getString(TrackInfoTask.ALBUM);
			activity.trackYear = info.getString(TrackInfoTask.YEAR);
			activity.trackShoutcast = info.getString(TrackInfoTask.SHOUTCAST);
			activity.trackDescription = info.getString(TrackInfoTask.DESCRIPTION);
			// A new info dialog starts scrolled to the top.
			activity.trackInfoScrollY = 0;
			// With task and item cleared, any later result for this item fails isCurrentRequest.
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			// The progress dialog is removed before the info dialog is shown.
			ResetTrackInfoRunnable.removeDialog(activity, DIALOG_GETTING_TRACK_INFO);
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	void onError()
	{
		if (isCurrentRequest())
		{
			new ShowTrackInfoErrorRunnable(activity, item).run();
		}
	}
}
