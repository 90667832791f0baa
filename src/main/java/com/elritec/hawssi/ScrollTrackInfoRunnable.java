package com.elritec.hawssi;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to where it was before the screen was recreated.
 */
public class ScrollTrackInfoRunnable implements Runnable
{
	private final Podcast13960 activity;
	private final ScrollView scrollView;

	public ScrollTrackInfoRunnable(Podcast13960 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		// ScrollView limits the offset to its content height, so this reaches trackInfoScrollY
		// only once the content is laid out.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
