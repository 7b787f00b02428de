package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, from the app's default preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * A missing setting gives STREAM. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
