package com.elritec.hawssi;

import android.widget.Toast;

/**
 * Tells that the item's track info could not be read, then resets the track info state.
 */
public class ShowTrackInfoErrorRunnable implements Runnable
{
	private final Podcast13960 activity;
	private final AudioItem item;

	public ShowTrackInfoErrorRunnable(Podcast13960 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Neither a null nor an empty title names the item in the message, so its URI is used then.
	 */
	@Override
	public void run()
	{
		String name = item.getTitle();
		if (name == null || name.length() == 0)
		{
			name = item.getUri();
		}
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, name), Toast.LENGTH_LONG).show();
		// The reset runs inline, not posted, so the state is cleared before run returns.
		new ResetTrackInfoRunnable(activity).run();
	}
}
