package com.mivorio.dev673306.app704330;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page: the path 7.html on the stream's
 * host, whose body holds "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
class MetadataFetchTask extends InfoLoadTask<String, ShoutcastInfo> {

	/** Told of the status, or of the stream URL and the code of the error. */
	interface ResultListener {
		void onResult(ShoutcastInfo result);

		void onError(String url, int code);
	}

	/** The status page does not hold the seven fields. */
	static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -2;
	/** The server has no status page. */
	static final int ERROR_NO_PAGE = -3;

	private final ResultListener listener;
	private String url;
	/**
	 * Set on the worker thread and read in onPostExecute. It stays meaningful only when the result
	 * is null.
	 */
	private int error;

	MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Servers answer browsers with the page, players with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_PAGE;
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					// The body is read as UTF-8 before the tags are stripped.
					return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Failures while reading the body are reported here too, even after a 200.
			error = ERROR_CONNECTION;
			return null;
		}
	}

	private ShoutcastInfo parse(String page) {
		// Tags are stripped first. The limit of 7 keeps commas in the title:
		// "3,1,10,100,5,128,Artist, Song" gives "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			// The second field is stored as a number in online.
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.streamName = fields[6].trim();
			return info;
		} catch (RuntimeException e) {
			error = ERROR_BAD_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// Exactly one listener method is called per run.
		if (info != null) {
			listener.onResult(info);
		} else {
			listener.onError(url, error);
		}
	}
}
