package com.elritec.hawssi;

import android.content.Context;

/**
 * Status of one entry of the audio cache. Stored and broadcast by name, so the constant names must
 * not change.
 */
public enum CacheStatus {
	NONE(R.string.cache_status_none),
	READY(R.string.cache_status_ready),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	PLAYING(R.string.cache_status_playing),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped),
	STREAMING(R.string.cache_status_streaming);

	/**
	 * String resource looked up by getDisplayText, so the text follows the given context's locale.
	 */
	private final int textId;

	CacheStatus(int textId) {
		this.textId = textId;
	}

	public CharSequence getDisplayText(Context context) {
		return context.getText(textId);
	}
}
