package com.elritec.hawssi;

/**
 * The audio cache: per remote URI a status, a saved position, a local file path and whether that
 * file is present.
 */
public interface AudioCacheStore {
	/**
	 * In AudioCacheMap an unknown key gives CacheItem.empty() and adds no entry.
	 */
	CacheItem getItem(String key);

	/** The directory downloaded files are kept in. */
	String getCacheDirectory();

	/** null removes the listener. */
	void setListener(AudioCacheListener listener);

	/**
	 * In AudioCacheMap this too creates the entry of an unknown URI.
	 */
	void setProgress(String fromUri, int progress);

	void setProgressWithStatus(String fromUri, int progress, CacheStatus status);

	/** Creates the entry of an unknown URI. */
	void setStatus(String fromUri, CacheStatus status);

	/** Creates the entry of an unknown URI. */
	void setFilePath(String fromUri, String toPath);

	/**
	 * Availability alone doesn't make isDownloaded true; the file path must also be non-empty.
	 */
	void setAvailable(String fromUri, boolean available);

	/**
	 * Lets callers update only the URIs they already know, since the setters create entries.
	 */
	boolean contains(String fromUri);

	/** Whether the URI's file has been downloaded and not deleted since. */
	boolean isDownloaded(String fromUri);

	/** The saved position in milliseconds, 0 for an unknown URI. */
	int getProgress(String uri);

	/** NONE for an unknown URI. */
	CacheStatus getStatus(String uri);

	/** "" for an unknown URI. */
	String getFilePath(String key);

	/** The name part of the file path, "" for an unknown URI. */
	String getFileName(String key);

	/** A full path in the cache directory for the URI's file. */
	String generateFilePath(String key);
}
