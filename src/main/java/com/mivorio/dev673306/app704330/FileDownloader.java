/*
 * Runs one download per intent on the service's worker thread and reports each step through
 * broadcasts to the app's own package. A cancel arrives on the main thread in onStartCommand and
 * only marks its URI in a shared set. The copy loop checks that set between buffer reads, and
 * onHandleIntent checks it again after the copy to decide between CANCELLED and renaming the
 * temporary file.
 */
package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, through a temporary file that is renamed once complete, and
 * reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. An answer of a refused content type is
 * an error. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.mivorio.dev673306.app704330.";
	/**
	 * Shared by the main thread, which adds cancels, and the worker thread, which reads and
	 * removes them, so it must stay synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, as onHandleIntent would see the cancel only after the download.
		if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any intent with an action, such as CANCEL, was already handled in onStartCommand; only
		// intents without an action start a download.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
		String toPath = intent.getStringExtra(P + "extra.TO_PATH");
		// Clears any earlier cancel mark for this URI, so the new download is not stopped at once.
		cancelled.remove(fromUri);
		Intent result = broadcast("DOWNLOADING", fromUri).putExtra(P + "extra.TO_PATH", toPath);
		sendBroadcast(result);
		File target = new File(toPath);
		File temp = new File(AudioCacheMap.tempPathOf(toPath));
		try {
			// When the target already exists and OVERWRITE is not set, nothing is fetched, but
			// DOWNLOADED is still broadcast.
			if (intent.getBooleanExtra(P + "extra.OVERWRITE", false) || !target.exists()) {
				download(intent, fromUri, temp);
				// remove is true only if a cancel came during the copy, and it also clears that
				// mark.
				if (cancelled.remove(fromUri)) {
					temp.delete();
					sendBroadcast(broadcast("CANCELLED", fromUri));
					return;
				}
				// A failed rename is turned into an IOException so that it takes the ERROR path
				// below.
				if (!temp.renameTo(target)) {
					throw new IOException("Unable to write " + toPath);
				}
			}
			sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(P + "extra.TO_PATH", toPath)
					.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
		} catch (IOException e) {
			// Any failure removes the partial temporary file before ERROR is reported.
			temp.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	private void download(Intent intent, String fromUri, File temp) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
			// This is a prefix match. For example, a refused entry "text/" rejects "text/html;
			// charset=utf-8". The check is skipped when the content type or the refused list is
			// null.
			for (int i = 0; type != null && refused != null && i < refused.size(); i++) {
				if (type.startsWith(refused.get(i))) {
					throw new IOException(fromUri + ": refused content type " + type);
				}
			}
			temp.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				// A cancel ends the copy early. The caller then deletes the partial file.
				for (int n = in.read(buffer); n != -1 && !cancelled.contains(fromUri); n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Because setPackage is used, these broadcasts reach only the app's own receivers.
	 */
	private Intent broadcast(String name, String fromUri) {
		return new Intent(P + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()).putExtra(P + "extra.FROM_URI", fromUri);
	}
}
