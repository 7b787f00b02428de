package com.mivorio.dev673306.app704330;

/**
 * The attribute sets of the app's custom views.
 */
final class Styleables {

	static final class Views {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
