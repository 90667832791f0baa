package com.elritec.hawssi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the private file named in extra.FILENAME and answers with
 * AudioCacheLoader.broadcast.LOADED (with the map in extra.AUDIO_CACHE) or ERROR. A file that
 * doesn't exist yet loads as an empty cache; one that can't be read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String ACTION_LOADED = "com.elritec.hawssi.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_ERROR = "com.elritec.hawssi.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.elritec.hawssi.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.elritec.hawssi.extra.AUDIO_CACHE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// It stays null when the filename is missing or the read fails, and that null selects
		// ERROR below.
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				// First run: nothing saved yet.
				cache = new AudioCacheMap();
			} catch (IOException e) {
				// A bad magic number, an unknown status or a file that is cut short all land here
				// and leave cache null.
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// nothing was written
					}
				}
			}
		}
		Intent broadcast = new Intent(cache != null ? ACTION_LOADED : ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename goes back with both actions, so the receiver can drop results for a file it
		// no longer waits for.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		if (cache != null) {
			broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
		}
		sendBroadcast(broadcast);
	}
}
