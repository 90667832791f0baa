package com.elritec.hawssi;

import android.content.DialogInterface;

/** Back on the track info dialog, or on its progress dialog, resets the track info state. */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	private final Podcast13960 activity;

	public TrackInfoCancelListener(Podcast13960 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Resets the same way as OK, so both ways out leave the same state.
		new ResetTrackInfoRunnable(activity).run();
	}
}
