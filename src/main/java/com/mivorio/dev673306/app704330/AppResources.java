package com.mivorio.dev673306.app704330;

/**
 * Resource groups of the image views.
 */
final class AppResources {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
