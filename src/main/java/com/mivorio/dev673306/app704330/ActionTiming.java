package com.mivorio.dev673306.app704330;

/**
 * When an interstitial runs its pending action.
 */
final class ActionTiming {
	/**
	 * The four timings must keep distinct values, since a timing is held and compared as a plain
	 * int.
	 */
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_DISMISS = 2;
	static final int ON_FINISH = 3;

	private ActionTiming() {
	}
}
