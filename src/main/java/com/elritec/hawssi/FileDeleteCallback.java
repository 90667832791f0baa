package com.elritec.hawssi;

/**
 * Ends a deletion started by AudioCacheService.deleteCached: a deleted file clears the entry's
 * availability, sets it READY and goes out as DELETED; a file that stays goes out as ERROR.
 */
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleteFinished(boolean deleted) {
		if (deleted) {
			// The entry is kept, set READY, rather than removed; only the file's availability is
			// cleared.
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			// On failure the entry keeps its status and availability.
			service.broadcastErrorMessage(fromUri, service.getString(R.string.error_unable_to_delete_file, path));
		}
	}
}
