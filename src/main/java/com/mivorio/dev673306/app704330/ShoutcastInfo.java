package com.mivorio.dev673306.app704330;

/**
 * A live stream's status, as its server's status page (7.html) gives it.
 */
class ShoutcastInfo {

	/**
	 * Every caller of empty() gets this one shared object, so its fields must not be changed.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	/** Non-zero while the stream is on the air. */
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String streamName = "";

	/** The status of no stream. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title now playing on the stream. */
	String getStreamName() {
		return streamName;
	}
}
