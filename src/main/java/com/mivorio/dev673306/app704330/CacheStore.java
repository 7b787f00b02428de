package com.mivorio.dev673306.app704330;

/**
 * Records of the tracks kept for offline use, by the URI they were downloaded from.
 */
interface CacheStore {

	/** Told of every change of a record's status. */
	interface CacheListener {
		void onStatusChanged(String filename, CacheItem.DownloadStatus status);
	}

	CacheItem getItem(String url);

	String getCachePath();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	/**
	 * Updates progress and status together for the record of fromUri.
	 */
	void updateItem(String fromUri, int progress, CacheItem.DownloadStatus status);

	/** Sets the status, adding a record for a URI that has none. */
	void setStatus(String fromUri, CacheItem.DownloadStatus status);

	void setPath(String fromUri, String path);

	void setCompleted(String fromUri, boolean completed);

	boolean contains(String url);

	/** Whether the record's file is fully downloaded. */
	boolean isCached(String fromUri);

	CacheItem.DownloadStatus getStatus(String url);

	String getPath(String url);

	/**
	 * The temporary path for fromUri's record, separate from the final path.
	 */
	String getTempPath(String fromUri);

	String generatePath(String fromUri);
}
