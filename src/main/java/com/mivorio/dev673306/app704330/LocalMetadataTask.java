/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever on a background thread
 * and passes the result to the listener on the main thread. The result is null when the source
 * cannot be opened or has none of the four tags.
 */
package com.mivorio.dev673306.app704330;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file by its path, or of a remote file by its URL.
 */
class LocalMetadataTask extends InfoLoadTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	LocalMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Web addresses go through the overload that takes request headers, given here as an
			// empty map.
			if (paths[0].startsWith("http:") || paths[0].startsWith("https:")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, so the retriever is always released.
			release(retriever);
		}
	}

	/** The retriever's tags, null when it has none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returns null only when all four tags are missing. A single tag is enough to return the
		// info.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free.
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
