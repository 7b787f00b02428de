package com.mivorio.dev673306.app704330;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner helper: loads no ad and leaves its container hidden.
 */
final class AdHelper {

	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
