package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the current theme and the themes it names.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The theme's colour for the attribute, -1 when the theme has none. */
	static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// -1 is also opaque white (0xFFFFFFFF), so a white theme colour cannot be told apart from
		// a missing one.
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	/** The theme resource the attribute names, 0 when it names none. */
	static int resolveThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed so that resourceId names the final
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary and secondary text colours of a theme resource. */
	static TypedArray getThemeAttributes(Context context, int themeResId) {
		// Index 0 holds the primary colour and index 1 the secondary. Both getters below recycle
		// the array, so each array can go to only one of them.
		return context.obtainStyledAttributes(themeResId,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
	}

	static int getTextColor(TypedArray attributes) {
		int color = attributes.getColor(0, -1);
		attributes.recycle();
		return color;
	}

	static int getSecondaryTextColor(TypedArray attributes, int fallback) {
		int color = attributes.getColor(1, fallback);
		attributes.recycle();
		return color;
	}
}
