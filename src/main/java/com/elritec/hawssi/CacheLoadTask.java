package com.elritec.hawssi;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Run by the list screen when its cache file is LOADED: finds, off the main thread, the entries
 * the loaded cache calls downloaded whose file is gone, marks them not downloaded (as deleteCached
 * does for a missing file), and shows the list with the loaded cacheService.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, List<String>> {
	private final Podcast13960 activity;
	private final List<String> downloadedUris = new ArrayList<String>();
	private final AudioCacheService cacheService;

	/** Made on the main thread, so the cache is read there. */
	public CacheLoadTask(Podcast13960 activity) {
		this.activity = activity;
		cacheService = activity.audioCacheService;
		// Only an AudioCacheMap can list its downloaded URIs; with any other cache, or no service,
		// nothing is checked.
		if (cacheService != null && cacheService.cache instanceof AudioCacheMap) {
			downloadedUris.addAll(((AudioCacheMap) cacheService.cache).getDownloadedUris());
		}
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		List<String> missing = new ArrayList<String>();
		for (String uri : downloadedUris) {
			// Stop early once the activity holds another cache service; onPostExecute then drops
			// the partial result.
			if (isCancelled() || activity.audioCacheService != cacheService) {
				break;
			}
			if (!activity.isCachedFileAvailable(uri)) {
				missing.add(uri);
			}
		}
		return missing;
	}

	@Override
	protected void onPostExecute(List<String> missing) {
		// Clear the reference only if no newer task has replaced this one.
		if (activity.cacheLoadTask == this) {
			activity.cacheLoadTask = null;
		}
		// Only while the service checked is still the one bound.
		if (cacheService != null && activity.audioCacheService == cacheService) {
			for (String uri : missing) {
				cacheService.setAvailable(uri, false);
				cacheService.setStatus(uri, CacheStatus.READY);
			}
		}
		// The list is shown only once a playlist exists.
		if (activity.playlist != null) {
			activity.updateListAdapter(activity.getListView());
		}
	}
}
