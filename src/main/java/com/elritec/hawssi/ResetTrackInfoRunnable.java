package com.elritec.hawssi;

import android.app.Activity;

/**
 * Ends a track info request: stops its task, forgets the item and the info read, and removes
 * both track info dialogs.
 */
public class ResetTrackInfoRunnable implements Runnable
{
	/**
	 * These must equal the ids the activity shows the dialogs with, or nothing is removed.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Podcast13960 activity;

	public ResetTrackInfoRunnable(Podcast13960 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (activity.trackInfoTask != null)
		{
			// true interrupts the task if it is already running.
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
		// The progress dialog is removed before the info dialog.
		removeDialog(activity, DIALOG_GETTING_TRACK_INFO);
		removeDialog(activity, DIALOG_TRACK_INFO);
	}

	/**
	 * Closes the activity's managed dialog, if it has one of that id, and forgets it so the next
	 * showDialog builds it anew.
	 */
	@SuppressWarnings("deprecation")
	static void removeDialog(Activity activity, int id)
	{
		try
		{
			activity.dismissDialog(id);
		}
		catch (IllegalArgumentException e)
		{
			// It was never shown.
		}
		// Runs even when dismiss threw, so the activity drops any saved state for the dialog.
		activity.removeDialog(id);
	}
}
