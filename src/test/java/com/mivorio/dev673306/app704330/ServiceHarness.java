package com.mivorio.dev673306.app704330;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Robolectric neither binds nor starts services by itself: this makes the app's two bound
 * services, hands their binders to bindService, and runs the intents that the app starts (a
 * bind is recorded as a start too: the cache service's has no action).
 */
final class ServiceHarness {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

	ServiceHarness() {
		// Every data source plays as a 1000 ms track with no preparation delay, so no real audio
		// is read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTasks run on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Registered for both actions the app binds AudioService with.
		for (String action : new String[] { "com.mivorio.dev673306.app704330.audio.action.START",
				audioService.getPlayAction() }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioService.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Runs every intent started so far, and those they start, then idles the main looper. */
	@SuppressWarnings("unchecked")
	void run() throws Exception {
		// Idles first so work the app has posted can start its services.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (type == AudioService.class) {
				audioService.onStartCommand(next, 0, 1);
			} else if (type == AudioCacheService.class && next.getAction() != null) {
				cacheService.onStartCommand(next, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent();
			} else if (type != AudioCacheService.class) {
				Robolectric.buildService((Class<? extends Service>) type, next).create().startCommand(0, 1);
			}
			// Services started while handling this intent join the loop once the looper idles.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
