package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated support menu-item helper that shows a refresh running on an action:
 * here the action is disabled while the refresh runs (b) and enabled again when it ends (a).
 */
public final class g {

	private g() {
	}

	public static void a(MenuItem item) {
		item.setEnabled(true);
	}

	public static void b(MenuItem item) {
		item.setEnabled(false);
	}
}
