package com.mivorio.dev673306.app704330;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start and stop.
 */
final class BlinkController implements Runnable {

	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Removing first keeps only one tick pending, so calling start() again does not speed up
		// the blinking.
		handler.removeCallbacks(this);
		// The first tick comes 500 ms after start, not at once.
		handler.postDelayed(this, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
