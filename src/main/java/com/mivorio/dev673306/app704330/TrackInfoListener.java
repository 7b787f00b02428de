package com.mivorio.dev673306.app704330;

/**
 * Told of a file's tags, or of null when it has none or cannot be read.
 */
interface TrackInfoListener {
	/**
	 * Implementations must handle a null argument.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
