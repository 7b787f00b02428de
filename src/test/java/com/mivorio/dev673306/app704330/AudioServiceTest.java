/*
 * Exercises AudioService and SoundboardService by calling onStartCommand directly and idling the
 * main looper, then reading their state and their STATE_CHANGED and ERROR broadcasts. Every media
 * source gets a fixed length, so moving looper time on by a set amount makes a track complete. The
 * playlist tests bind a service and give it the three tracks built from the Audio224941 resource
 * arrays.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev673306.app704330.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void knowTheMedia() {
		// MediaInfo(1000, 0) gives each source a 1000 ms length and no preparation delay, so
		// idling for 1100 ms lets exactly one track finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The action is set on the caller's intent, which keeps its extras or data URI; idling
	 * afterwards delivers the posted callbacks and broadcasts.
	 */
	private static <T extends AudioService> T command(T service, String action, Intent extras) {
		service.onStartCommand(extras.setAction(action), 0, 1);
		idle();
		return service;
	}

	/**
	 * Broadcasts are never cleared here, so the list grows over the whole test in the order the
	 * states were sent.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	private AudioService boundWithThreeAssets() {
		// The service is reached through the binder its onBind returns, as a client would get it.
		AudioService service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class)
				.create().get().onBind(new Intent())).serviceReference.get();
		Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio224941_track_files,
				R.array.Audio224941_track_titles, R.array.Audio224941_track_descriptions, R.array.Audio224941_track_types);
		builder.storageKey = "Audio224941/test";
		service.setPlaylist(builder.build());
		return service;
	}

	@Test
	public void playsPausesAndResumesTheChosenTrack() {
		AudioService service = boundWithThreeAssets();
		// TRACK_INDEX is zero-based: 1 selects the second of the three tracks, "Tone B".
		command(service, service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.getCurrentItem().matches(service.getPlaylist().getItem(1)));
		assertEquals("Tone B", service.getCurrentTitle());
		command(service, service.getPauseAction(), new Intent());
		assertTrue(service.isPaused());
		// Playing the same index while paused resumes it, so only Paused and Playing are added,
		// with no second Preparing.
		command(service, service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void nextWrapsOnlyUnderAllTracksAndCompletionAdvances() {
		AudioService service = boundWithThreeAssets();
		command(service, service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 2));
		// Index 2 is the last track, so under the default repeat mode next leaves it there; under
		// ALL_TRACKS it wraps to 0.
		command(service, service.getNextAction(), new Intent());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service, service.getNextAction(), new Intent());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// 1100 ms passes the 1000 ms length, so the track completes and the playlist moves on: 0
		// to 1 here, then 1 to 2 with repeat off, and after the last track playback stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
	}

	@Test
	public void anUnplayableUrlIsReportedAsAnError() {
		String url = "http://127.0.0.1/missing.mp3";
		// Setting this URL as a data source will throw, which the service reports as an ERROR
		// broadcast with the URL in its message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
		AudioService service = boundWithThreeAssets();
		command(service, service.getPlayAction(), new Intent(null, Uri.parse(url)));
		Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(P + "broadcast.ERROR", error.getAction());
		assertEquals("Unable to play " + url, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void soundboardRestartsAPlayingSoundAndResumesOnlyWhenPaused() {
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		command(service, service.getPlayAction(), new Intent(null, Uri.parse("http://127.0.0.1/sound.mp3")));
		assertTrue(service.isPlaying());
		// After 600 ms of play, playing index 0 again restarts the sound from position 0 instead
		// of continuing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		command(service, service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());

		// PLAY_IF_PAUSED changes nothing while playing; it resumes only after PAUSE_IF_PLAYING has
		// paused.
		command(service, P + "soundboard.action.PLAY_IF_PAUSED", new Intent());
		assertTrue(service.isPlaying());
		command(service, P + "soundboard.action.PAUSE_IF_PLAYING", new Intent());
		assertTrue(service.isPaused());
		command(service, P + "soundboard.action.PLAY_IF_PAUSED", new Intent());
		assertTrue(service.isPlaying());

		// The URL action keeps the service in the foreground; STOP ends it.
		command(service, P + "soundboard.action.URL", new Intent(null, Uri.parse("http://127.0.0.1/sound.mp3")));
		assertFalse(shadowOf(service).isForegroundStopped());
		command(service, service.getStopAction(), new Intent());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
