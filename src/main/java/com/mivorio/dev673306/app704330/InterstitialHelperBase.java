/*
 * Runs a caller's action once around an interstitial ad, at the moment the subclass picks through
 * getAdState: before showing, after showing, on dismiss or on finish. runPendingAction clears the
 * stored action after running it, so later hooks find nothing to repeat.
 * InterstitialTracker.update follows each run. Static members separately keep a broadcast receiver
 * that records the current audio item on a pause.
 */
package com.mivorio.dev673306.app704330;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static Context appContext;
	boolean enabled = true;
	private Runnable pendingAction;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && "com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED".equals(intent.getAction())){
			    String stateStr = intent.getStringExtra("com.mivorio.dev673306.app704330.extra.STATE");
			    
				// valueOf throws if the state extra is missing or names no State constant.
				AudioService.State state = AudioService.State.valueOf(stateStr);
				
				switch (state) {
					case Paused:
						// Only the first Paused broadcast after awaitingCurrentItem is set stores
						// the item; clearing the flag keeps later pauses from overwriting it.
						if (awaitingCurrentItem) {
							currentAudioItem = intent.getParcelableExtra("com.mivorio.dev673306.app704330.extra.CURRENT_ITEM");
							awaitingCurrentItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private static AudioServiceReceiver stateReceiver;
	static boolean stopRequested;
	static AudioItem currentAudioItem;
	static boolean awaitingCurrentItem;

	static void registerReceiver(Context context) {
		// The null check prevents a second registration; unregisterReceiver resets the field so
		// registering works again.
		if (stateReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.mivorio.dev673306.app704330.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	/**
	 * Unregisters the audio state receiver, if one is registered.
	 */
	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException ex) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
				ex.printStackTrace();
			}
			stateReceiver = null;
		}
	}


	public final boolean showInterstitial(Activity parent, Runnable action) {

		pendingAction = action;

		if (getAdState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			InterstitialTracker.update();
		}

		boolean success = showAd(parent);
		// A failed showAd runs the action now, since no dismiss or finish callback will follow;
		// under BEFORE_SHOW it already ran, so this is a no-op.
		if (!success || getAdState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			InterstitialTracker.update();
		}

		return success;
	}

	private void runPendingAction() {

		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean showAd(Activity parent);
	protected abstract int getAdState();

	protected abstract boolean isAdLoaded();
	protected abstract boolean canShowAd(Activity parent);

	protected void onAdStart(Activity parent) {
		
	}

	protected final void onAdDismissed() {
		
		if (getAdState() == ActionTiming.ON_DISMISS) {
			runPendingAction();
		}

		InterstitialTracker.update();
	}

	protected final void finishAd() {
		
		// ON_DISMISS also counts here, so the action still runs if the ad finishes without a
		// dismiss callback; if dismissal already ran it, nothing repeats.
		if (getAdState() == ActionTiming.ON_FINISH || getAdState() == ActionTiming.ON_DISMISS) {
			runPendingAction();
		}

		InterstitialTracker.update();
	}
}
