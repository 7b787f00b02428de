package com.mivorio.dev673306.app704330;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
	/**
	 * STREAM is the only value, so a switch over PlayerType has a single case.
	 */
	STREAM
}
