package com.elritec.hawssi;

/**
 * Ends a track info request: stops its task, forgets the item and the info read, and removes
 * both track info dialogs.
 */
public class ResetTrackInfoRunnable implements Runnable
{
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Podcast13960 activity;

	public ResetTrackInfoRunnable(Podcast13960 activity)
	{
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run()
	{
		if (activity.trackInfoTask != null)
		{
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
		activity.trackInfoItem = null;
		activity.showingTrackInfo = false;
		activity.trackTitle = null;
		activity.trackArtist = null;
		activity.trackAlbum = null;
		activity.trackYear = null;
		activity.trackShoutcast = null;
		activity.trackDescription = null;
		activity.trackInfoScrollY = 0;
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		activity.removeDialog(DIALOG_TRACK_INFO);
	}
}
