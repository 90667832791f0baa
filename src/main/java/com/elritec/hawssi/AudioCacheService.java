/*
 * Runs an Android service that owns an AudioCacheStore map and passes the AudioCacheStore calls to
 * it, except setListener; when the map is null, those calls return empty or default values.
 * Clients reach it in two ways: by binding, where LocalBinder hands back the service itself, or by
 * start intents whose action picks save, load, download or delete. Downloads, cache saves and
 * cache loads run in separate services started through startService. Three receivers registered in
 * onCreate hear their result broadcasts, update the shared fields cache, loadedFile, loadingFile,
 * savingFile and pendingFile, and call back here to re-broadcast each outcome. Switching cache
 * files is sequenced: the current file is saved first, and the pending file is loaded once that
 * save ends.
 */
package com.elritec.hawssi;

import android.app.Service;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service managing AudioCacheMap instance and local caching files
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();
	/**
	 * The backing store starts as a fresh AudioCacheMap. The loader receiver replaces it with the
	 * map parcelled back on LOADED, and onDestroy sets it to null, which is why each delegating
	 * method below checks it first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private AudioCacheService_FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService_AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService_AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Stored by setListener only; the map itself is given a CacheChangeListener built from this
	 * service in onCreate and on each load.
	 */
	AudioCacheListener listener;
	
	boolean saving;
	/**
	 * Name of the cache file being saved. startSave ignores a second request for the same name,
	 * and the saver receiver acts only on broadcasts whose filename matches it, then resets it to
	 * an empty string.
	 */
	String savingFile;
	boolean loading;
	/**
	 * Name of the cache file being loaded, matched the same way by the loader receiver and by
	 * startLoad's repeat check.
	 */
	String loadingFile;
	
	/**
	 * Cache file whose contents are in the map, set on LOADED. While it is empty, queueLoad loads
	 * straight away because there is nothing to save first.
	 */
	String loadedFile = "";
	/**
	 * File to load once the running save ends. queueLoad sets it, and the saver receiver starts it
	 * on SAVED, CANCELLED or ERROR.
	 */
	String pendingFile = "";

	@Override
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cache != null) {
			item = cache.getItem(key);
		} else {
			// A released map yields CacheItem.empty() rather than null.
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public final String getCacheDirectory() {
		String directory = "";
		if (cache != null) {
			directory = cache.getCacheDirectory();
		}
		return directory;
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressWithStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setFilePath(fromUri, toPath);
		}
	}

	@Override
	public final void setAvailable(String fromUri, boolean available) {
		if (cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}

	@Override
	public final boolean contains(String fromUri) {
		boolean found = false;
		if (cache != null) {
			found = cache.contains(fromUri);
		}
		return found;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		boolean downloaded = false;
		if (cache != null) {
			downloaded = cache.isDownloaded(fromUri);
		}
		return downloaded;
	}

	@Override
	public final int getProgress(String uri) {
		// -1 is what callers see when there is no map.
		int progress = -1;
		if (cache != null) {
			progress = cache.getProgress(uri);
		}
		return progress;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		// With no map, every URI reads as CacheStatus.NONE.
		CacheStatus status = CacheStatus.NONE;
		if (cache != null) {
			status = cache.getStatus(uri);
		}
		return status;
	}

	@Override
	public final String getFilePath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(key);
		}
		return path;
	}

	@Override
	public final String getFileName(String key) {
		String fileName = "";
		if (cache != null) {
			fileName = cache.getFileName(key);
		}
		return fileName;
	}

	@Override
	public final String generateFilePath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.generateFilePath(key);
		}
		return path;
	}

	/**
	 * Re-broadcasts a finished download with the source URI, the target path and the autoplay flag
	 * taken from the downloader's broadcast.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
		intent.putExtra("com.elritec.hawssi.extra.TO_PATH", toPath);
		intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with the message and puts the URI under both FILE and FROM_URI, so a listener
	 * reading either key finds it.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.elritec.hawssi.extra.FILE", fromUri);
		// Callers pass the URI; the episode screen reads it from FROM_URI.
		intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * ERROR carrying only a path under FILE and no message.
	 */
	final void broadcastFileError(String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FILE", filePath);
		sendBroadcast(intent);
	}

	/**
	 * ERROR whose FILE extra is an empty string. The receivers use it when a loader or saver
	 * fails, or when a download error has no message.
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver gets a string rather than the enum.
		intent.putExtra("com.elritec.hawssi.extra.STATUS", status.name());
		intent.putExtra("com.elritec.hawssi.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
		intent.putExtra("com.elritec.hawssi.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
		intent.putExtra("com.elritec.hawssi.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads; only the filename tells them apart.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.elritec.hawssi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elritec.hawssi.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void startSave(String filename) {
		// Parcels the whole map into the intent, and the cast requires it to be an AudioCacheMap.
		// Empty names, a missing map and a repeat of the save already running are rejected.
		// Example: calling startSave("a.dat") twice before SAVED arrives starts one save, since
		// savingFile already equals "a.dat".
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.elritec.hawssi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.elritec.hawssi.extra.FILENAME", filename);
			// Recorded before startService so the saver receiver can match the result broadcast
			// against savingFile.
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	final void startLoad(String filename) {
		// Unlike startSave, no map is sent. The loaded map comes back later inside the LOADED
		// broadcast, and a request for the name already in loadingFile is ignored.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.elritec.hawssi.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			// Clearing the pending name here keeps the saver receiver from starting the same load
			// a second time.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Load file into cache
	 * 
	 * @param filename file to load cache from
	 */
	public final void queueLoad(String filename) {
		// There are three cases. If nothing is loaded yet, the file loads at once. If the file
		// differs from loadedFile, loadedFile is saved first and the new name is parked in
		// pendingFile. If it is the same file, any pending switch is dropped. Example: with
		// loadedFile "a.dat", queueLoad("b.dat") sets pendingFile to "b.dat" and saves "a.dat",
		// and the saver receiver then loads "b.dat". If a save of "a.dat" is already running,
		// startSave does nothing, and that running save's result still picks up the pending name.
		if (filename != null && filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				startLoad(filename);
			} else if (!filename.equals(loadedFile)) {
				pendingFile = filename;
				startSave(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Try download
	 * 
	 * @param fromUri original URI to cache
	 * @param overwriteExisting TRUE to overwrite file (re-execute download), FALSE otherwise
	 * @param startPlaying TRUE to start playing immediately after file is verified/ downloaded
	 * @return TRUE if successful, FALSE otherwise
	 */
	public final boolean download(String fromUri, boolean overwriteExisting, boolean startPlaying) {
		// Returns true when a file already cached on disk is reported via ALREADY_IN_CACHE, or
		// when a download was handed to FileDownloader. It returns false for an empty or null URI,
		// a missing map or no network.
		boolean succeeded = false;
		// check input
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// check if already cached
			if (!overwriteExisting && cache.isDownloaded(fromUri)) {
				// already cached, quick return
				String file = cache.getFilePath(fromUri);
				// download file exists check
				File downloadedFile = new File(file);
				// isDownloaded alone is not enough: if the recorded file has vanished from disk,
				// control falls through to a fresh download.
				if (downloadedFile.exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.elritec.hawssi.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
					intent.putExtra("com.elritec.hawssi.extra.TO_PATH", file);
					intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", startPlaying);
					sendBroadcast(intent);
					
					return true;
				}
			}
			// not cached or cached file missing, download required
			if (NetworkChecker.isAvailable()) {
				// true only means the request was passed on; progress and the result come back
				// through the downloader receiver.
				succeeded = true;
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				//Create new cache file directory (if exists, just check)
				File f = new File(cache.getCacheDirectory());
				// The result of mkdirs is ignored, so an existing directory is not treated as a
				// failure.
				f.mkdirs();
				// Start downloading file
				String file = cache.generateFilePath(fromUri);
				// The generated path is stored before the intent is built, so the TO_PATH read
				// back from the map on the next lines is that new path.
				cache.setFilePath(fromUri, file);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
				intent.putExtra("com.elritec.hawssi.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.elritec.hawssi.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", startPlaying);
				// overwriteExisting only decides whether the on-disk shortcut above is tried; the
				// downloader is always sent false here.
				intent.putExtra("com.elritec.hawssi.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMediaTypes = new ArrayList<String>(); 
				unacceptableMediaTypes.add("text/html"); 
				intent.putStringArrayListExtra("com.elritec.hawssi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMediaTypes); 
				startService(intent);
				
			}
		}
		return succeeded;
	}

	/**
	 * Cancel posted download
	 * 
	 * @param fromUri original URI used for download
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Only an entry whose status is DOWNLOADING gets a CANCEL intent. QUEUED and every
			// other status send nothing.
			CacheStatus currentStatus = cache.getStatus(fromUri);
			if (currentStatus != CacheStatus.QUEUED) {
				if (currentStatus == CacheStatus.DOWNLOADING) {
					// Cancelling goes through startService to the same FileDownloader, keyed by
					// FROM_URI.
					Intent intent = new Intent("com.elritec.hawssi.FileDownloader.action.CANCEL", null, 
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Delete file from local cache and its associated information from Cache
	 * 
	 * @param fromUri original URI
	 * @return TRUE if successful, FALSE otherwise
	 */
	public final boolean deleteCached(String fromUri) {
		// Returns true whenever the map says the URI is downloaded, even if no path is stored. The
		// deletion itself completes later, and the map is updated in FileDeleteCallback, which is
		// given this service, the URI and the path.
		boolean isOkay = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// check if fileName actually exists in cache
			if (cache.isDownloaded(fromUri)) {
				isOkay = true;
				String path = cache.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						// Asynchronously delete local file
						FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromUri, path));
						task.execute(path);
					} else {
						// The file is already gone, so the entry is marked unavailable and READY
						// here without starting a task.
						cache.setAvailable(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
			}
		}
		return isOkay;
	}

	/**
	 * Handed to bound clients, which reach the service through getService().
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the running instance, so a bound client in the same process calls its methods
		 * directly.
		 */
		AudioCacheService getService() {
			return AudioCacheService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder, and each of them returns this same service.
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		// Initialised before any download can call NetworkChecker.isAvailable.
		NetworkChecker.init(this);
		// A null map and the shared AudioCacheMap.EMPTY instance are both replaced by a new map
		// before the listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		// A receiver is registered only while its field is null. onDestroy unregisters each one
		// and nulls its field, so the next onCreate registers fresh instances.
		if (downloaderReceiver == null) {
			// prepare IntentFilter
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate and register
			downloaderReceiver = new AudioCacheService_FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			// prepare IntentFilter
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elritec.hawssi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elritec.hawssi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate and register
			saverReceiver = new AudioCacheService_AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// The save and load state is reset together with registering the receiver that
				// would clear it.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			// prepare IntentFilter
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elritec.hawssi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elritec.hawssi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// instantiate and register
			loaderReceiver = new AudioCacheService_AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU), RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away
		// from these receivers; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This must run before cache is nulled below: startSave returns without saving when the
		// map is null, and it parcels the map into the intent.
		startSave(loadedFile);	// save cache into local file	
		
		if (cache != null) {
			cache.setListener(null);	// release active listener (service reference)
		}
		cache = null;					// release cache instance
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START does nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to a
		// default file name when FILENAME is missing or empty, and they call startSave and
		// startLoad directly, so queueLoad's save-before-load ordering does not apply.
		String action = intent.getAction();
		if (!action.equals("com.elritec.hawssi.AudioCache.action.START")) {
			if (action.equals("com.elritec.hawssi.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.elritec.hawssi_cache.dat";
				}
				startSave(filename);
			} else if (action.equals("com.elritec.hawssi.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "com.elritec.hawssi_cache.dat";
				}
				startLoad(filename);
			} else if (action.equals("com.elritec.hawssi.AudioCache.action.SET_ITEM")) {
				// no action taken
			} else if (action.equals("com.elritec.hawssi.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				boolean overwriteExisting = intent.getBooleanExtra("com.elritec.hawssi.extra.OVERWRITE", false);
				boolean startPlaying = intent.getBooleanExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
				download(fromUri, overwriteExisting, startPlaying);
			} else if (action.equals("com.elritec.hawssi.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				deleteCached(fromUri);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

}
