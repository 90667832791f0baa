package com.elritec.hawssi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to AudioCacheService: hands the service to the activity and its
 * list, and asks for the podcast's cache file, whose LOADED broadcast starts CacheLoadTask.
 */
public class AudioCacheConnection implements ServiceConnection {
	private final Podcast13960 activity;

	public AudioCacheConnection(Podcast13960 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast works only because the service answers with its LocalBinder, which is possible
		// only within the same process.
		AudioCacheService.LocalBinder binder = (AudioCacheService.LocalBinder) service;
		activity.audioCacheService = binder.getService();
		activity.audioCacheBound = true;
		// onStop took the store away from the list; the statuses are shown again from here.
		PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		// With no adapter set yet, there is nothing to refresh.
		if (adapter != null) {
			adapter.setCacheStore(activity.audioCacheService);
			adapter.notifyDataSetChanged();
		}
		// Loads the file unless the service holds it already (then no LOADED follows).
		activity.audioCacheService.queueLoad("Podcast13960_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		if (adapter != null) {
			// The list loses its store before the fields are cleared, so it stops showing statuses
			// from the lost service.
			adapter.setCacheStore(null);
		}
		activity.audioCacheService = null;
		activity.audioCacheBound = false;
	}
}
