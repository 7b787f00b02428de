package com.mivorio.dev673306.app704330;

/**
 * Stand-in for the ad network's adapter: a singleton that loads and shows no ads.
 */
public final class AdAdapter {

	static final class Holder {
		static final AdAdapter instance = new AdAdapter();
	}

	private AdAdapter() {
	}
}
