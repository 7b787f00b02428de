package com.mivorio.dev673306.app704330;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted. A missing file or a non-empty directory gives false
		// rather than an exception.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread, so the callback may touch views.
		callback.onResult(deleted);
	}
}
