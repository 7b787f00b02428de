package com.mivorio.dev673306.app704330;

import java.util.Locale;

/**
 * Writes a time in ms as "m:ss", or "h:mm:ss" from an hour on; an unknown time is "0:00".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int ms) {
		// Negative times count as 0 and milliseconds are dropped. 59,999 ms gives "0:59";
		// 3,725,400 ms is 3725 s and gives "1:02:05".
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
