package com.mivorio.dev673306.app704330;

/**
 * The cache record of one track.
 */
class CacheItem {

	enum DownloadStatus { NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	DownloadStatus status = DownloadStatus.NONE;
	/** Per cent downloaded. */
	int progress;
	String path = "";
	/**
	 * Kept apart from status; isCached reads only this flag.
	 */
	boolean completed;

	/** A record of no file. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
