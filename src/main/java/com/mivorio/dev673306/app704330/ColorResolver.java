package com.mivorio.dev673306.app704330;

import android.content.Context;

/**
 * The screen's default colour, and the text shared for it when no track is named.
 */
final class ColorResolver {

	private ColorResolver() {
	}

	/** The theme's primary colour, -1 when it has none. */
	static int resolve(Context context) {
		return ThemeUtils.resolveColor(context, android.R.attr.colorPrimary);
	}

	/** What is shared as listened to when no track is named: the colour as #RRGGBB. */
	static String resolveText(Context context, int color) {
		// The alpha byte is dropped, so 0xFF3F51B5 gives "#3F51B5" and -1 gives "#FFFFFF".
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
