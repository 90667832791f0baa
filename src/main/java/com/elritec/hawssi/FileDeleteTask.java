package com.elritec.hawssi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File f = new File(path);
			// A path already gone counts as deleted; one failure does not stop the rest.
			if (f.exists() && !f.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// With a null callback, files are deleted without any report.
		if (callback != null) {
			callback.onDeleteFinished(deleted);
		}
	}
}
