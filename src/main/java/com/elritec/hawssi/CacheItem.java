package com.elritec.hawssi;

/**
 * One entry of the audio cache: the state of one remote URI.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	/** Saved playback position in milliseconds. */
	int progress;
	/** Path of the local file, "" when none has been given. */
	String filePath = "";
	/** Whether the downloaded file is present. */
	boolean available;

	/**
	 * @return a new entry holding no state, for a URI the cache does not know
	 */
	static CacheItem empty() {
		// Each call returns a fresh object, so a caller may change it without affecting a shared
		// one.
		return new CacheItem();
	}
}
