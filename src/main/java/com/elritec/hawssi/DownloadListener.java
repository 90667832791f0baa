package com.elritec.hawssi;

/**
 * Follows one download of FileDownloader: reports the bytes so far and the total through the
 * service's PROGRESS broadcast, and tells HttpDownloadUtil.download to stop once cancelled.
 */
public class DownloadListener {
	/** Set from the main thread by FileDownloader, read by the downloading worker thread. */
	volatile boolean cancelled;

	private final FileDownloader service;
	private final String uri;

	public DownloadListener(FileDownloader service, String uri) {
		this.service = service;
		this.uri = uri;
	}

	/**
	 * @param bytes bytes received so far
	 * @param total the size announced by the server, 0 when unknown
	 */
	void onProgress(long bytes, long total) {
		// A total of 0 is passed on unchanged, so receivers must handle an unknown size before
		// computing a percentage.
		service.broadcastProgress(uri, bytes, total);
	}
}
