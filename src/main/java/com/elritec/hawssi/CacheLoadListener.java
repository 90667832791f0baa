package com.elritec.hawssi;

/**
 * The listener set on a cache map that replaced the service's cache after a load; it reports
 * through the receiver's service just as CacheChangeListener does.
 */
public class CacheLoadListener implements AudioCacheListener {
	private final AudioCacheService_AudioCacheLoaderReceiver receiver;

	public CacheLoadListener(AudioCacheService_AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
