package com.elritec.hawssi;

import android.content.DialogInterface;

/** Back on the progress dialog stops reading the track info and resets. */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
{
	private final Podcast13960 activity;

	public TrackInfoProgressCancelListener(Podcast13960 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		new ResetTrackInfoRunnable(activity).run();
	}
}
