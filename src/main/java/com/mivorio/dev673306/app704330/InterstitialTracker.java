package com.mivorio.dev673306.app704330;

import android.os.SystemClock;

/**
 * Remembers when an interstitial last ran its pending action.
 */
final class InterstitialTracker {

	static long lastUpdate;

	private InterstitialTracker() {
	}

	static void update() {
		// elapsedRealtime counts from boot, including sleep, so changes to the wall clock do not
		// move it.
		lastUpdate = SystemClock.elapsedRealtime();
	}
}
