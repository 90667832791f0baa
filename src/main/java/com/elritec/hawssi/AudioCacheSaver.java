/*
 * Saves the AudioCacheMap it is sent to a private file and broadcasts the outcome, always
 * including the file name. The map is written to "<name>.tmp" and then renamed over the target.
 * SAVED is sent only when the rename succeeds; otherwise ERROR is sent and the temporary file is
 * deleted.
 */
package com.elritec.hawssi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the private file named in extra.FILENAME and
 * answers with AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String ACTION_SAVED = "com.elritec.hawssi.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.elritec.hawssi.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.elritec.hawssi.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.elritec.hawssi.extra.AUDIO_CACHE";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing file name or map skips the write and answers ERROR.
		if (filename != null && filename.length() > 0 && cache != null) {
			// Written to a temporary file first, so a failed write leaves the last good file.
			String tempName = filename + ".tmp";
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
				cache.write(out);
				out.close();
				// Set to null so that the finally block won't close the stream a second time.
				out = null;
				File temp = getFileStreamPath(tempName);
				File target = getFileStreamPath(filename);
				// saved depends only on the rename, so a write that succeeded but couldn't be
				// moved still reports ERROR and keeps the old file.
				saved = temp.renameTo(target);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// already failed
					}
				}
				if (!saved) {
					deleteFile(tempName);
				}
			}
		}
		Intent broadcast = new Intent(saved ? ACTION_SAVED : ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
