package com.elritec.hawssi;

import android.content.Intent;

/**
 * Opens the episode screen with the intent the list screen built.
 */
public class OpenEpisodeAction implements Runnable
{
	private final Podcast13960 activity;
	private final Intent intent;

	public OpenEpisodeAction(Podcast13960 activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		// Started from the activity given at construction, whenever run is called.
		activity.startActivity(intent);
	}
}
