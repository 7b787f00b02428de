package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support MultiDex library. The platform loads every dex file itself from API 21
 * on, which is what the real install does there too: nothing.
 */
public final class MultiDex {

	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
