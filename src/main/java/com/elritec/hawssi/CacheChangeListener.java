package com.elritec.hawssi;

/**
 * The listener AudioCacheService sets on its cache: each status change goes out as a
 * STATUS_CHANGE broadcast, with the URI in FILE.
 */
public class CacheChangeListener implements AudioCacheListener {
	private final AudioCacheService service;

	public CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		// Every change is broadcast at once; nothing is batched or filtered here.
		service.broadcastStatusChange(uri, status);
	}
}
