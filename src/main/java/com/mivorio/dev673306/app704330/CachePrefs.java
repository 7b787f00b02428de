package com.mivorio.dev673306.app704330;

import android.preference.PreferenceManager;

/**
 * The user's offline-cache settings, from the app's default preferences; by default tracks are
 * cached, kept and their queued downloads resumed.
 */
final class CachePrefs {

	private CachePrefs() {
	}

	private static boolean get(String key) {
		// The preferences are read on every call. A key never set reads as true, so each setting
		// stays on until the user turns it off.
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.appContext).getBoolean(key, true);
	}

	static boolean isCachingEnabled() {
		return get("caching_enabled");
	}

	/** Whether the records of completed downloads whose file still exists are kept. */
	static boolean keepUnusedCachedItems() {
		return get("keep_unused_cached_items");
	}

	/** Whether downloads still queued when the screen closed start again. */
	static boolean shouldResumeQueued() {
		return get("resume_queued_downloads");
	}
}
