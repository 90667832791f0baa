package com.elritec.hawssi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Callers pass no Context, so the application
 * context is kept from init(), which AudioCacheService calls in onCreate.
 */
public class NetworkChecker {
	private static Context appContext;

	private NetworkChecker() {
	}

	static void init(Context context) {
		// The application context is kept, not the caller's, so this static field holds no
		// activity or service.
		appContext = context.getApplicationContext();
	}

	/**
	 * @return TRUE if the active network is connected, FALSE otherwise or before init()
	 */
	static boolean isAvailable() {
		Context context = appContext;
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// Null when there is no active network, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
