package com.elritec.hawssi;

import android.os.Environment;

import java.io.File;

/**
 * External storage, where downloaded episodes are kept.
 */
public class StorageHelper {

	private StorageHelper() {
	}

	/**
	 * @return TRUE if external storage is mounted for reading and writing
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's cache directory on external storage (the one Context.getExternalCacheDir names),
	 * found without a Context.
	 */
	static File getCacheDirectory() {
		// Built from the storage root and a fixed package name, so it matches the package's cache
		// directory only while the package stays com.elritec.hawssi.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elritec.hawssi/cache");
	}
}
