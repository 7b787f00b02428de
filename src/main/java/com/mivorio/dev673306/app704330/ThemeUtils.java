package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours from the current theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The theme's colour for the attribute, -1 when the theme has none. */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}
}
