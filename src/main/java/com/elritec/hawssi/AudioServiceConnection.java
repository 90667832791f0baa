package com.elritec.hawssi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The list screen's connection to AudioService. Once bound, the rows and the options menu (goto
 * current track) are refreshed, because both depend on the service.
 */
class AudioServiceConnection implements ServiceConnection
{
	final Podcast13960 activity;

	AudioServiceConnection(Podcast13960 activity)
	{
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		AudioService.LocalBinder binder = (AudioService.LocalBinder) service;
		activity.audioService = binder.getService();
		activity.audioServiceBound = true;
		// The adapter is null until the list has been shown; then there are no rows to refresh.
		BaseAdapter ad = (BaseAdapter) activity.getListAdapter();
		if (ad != null)
		{
			ad.notifyDataSetChanged();
		}
		activity.invalidateOptionsMenu();
	}

	public void onServiceDisconnected(ComponentName name)
	{
		// Clear the reference together with the flag, so nothing calls a service that has gone
		// away.
		activity.audioService = null;
		activity.audioServiceBound = false;
	}
}
