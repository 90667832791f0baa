package com.elritec.hawssi;

/**
 * Told by the AudioCacheMap it is set on whenever the status of an entry changes.
 */
public interface AudioCacheListener {
	/**
	 * @param uri the URI the entry is kept under
	 * @param status the new status
	 */
	void onStatusChanged(String uri, CacheStatus status);
}
