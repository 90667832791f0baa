package com.elritec.hawssi;

import android.widget.BaseAdapter;

/**
 * Redraws the list screen's rows, so each shows its track's current playing and cache state.
 */
class UpdateRunnable implements Runnable
{
	final Podcast13960 activity;

	UpdateRunnable(Podcast13960 activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		// A null adapter, before the list is set up, is skipped.
		BaseAdapter ad = (BaseAdapter) activity.getListAdapter();
		if (ad != null)
		{
			ad.notifyDataSetChanged();
		}
	}
}
