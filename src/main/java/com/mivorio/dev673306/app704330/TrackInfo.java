package com.mivorio.dev673306.app704330;

/**
 * The tags of an audio file.
 */
class TrackInfo {
	/**
	 * All fields stay null until set; there are no defaults.
	 */
	String title;
	String artist;
	String album;
	String year;
}
