package com.elritec.hawssi;

import android.content.DialogInterface;

/** OK on the track info dialog closes it and resets the track info state. */
public class TrackInfoOkListener implements DialogInterface.OnClickListener
{
	private final Podcast13960 activity;

	public TrackInfoOkListener(Podcast13960 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The button click already closes the dialog; this only clears the track info state.
		new ResetTrackInfoRunnable(activity).run();
	}
}
