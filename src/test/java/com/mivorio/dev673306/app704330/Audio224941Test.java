/*
 * Robolectric tests that open Audio224941 the way a user would: through its entry on the
 * Activity000 home list. They then check the screen and the services held by a ServiceHarness.
 * Each action that reaches a service is followed by services.run() before its state is asserted.
 * The static helpers read visible rows, build context-menu items and run a shared list, play and
 * info scenario, and Audio224945Test reuses them. The tests cover playback controls, service
 * binding across stop and start, persisted repeat and shuffle, asset tags, starting
 * SetRingtoneService, and a remote playlist served by a local HTTP server.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio224941Test {

	private ServiceHarness services;

	@Before
	public void bindTheServices() {
		// Each test gets its own harness, so service state from one test is not seen by the next.
		services = new ServiceHarness();
	}

	/** Opens the screen by tapping its entry on the home screen. */
	static <T extends android.app.Activity> ActivityController<T> openFromHome(ServiceHarness services, Class<T> screen)
			throws Exception {
		// The entry index is found by matching the screen's simple class name in
		// activity_000_entries, so that array must contain it.
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView entries = home.findViewById(R.id.list);
		int entry = List.of(home.getResources().getStringArray(R.array.activity_000_entries)).indexOf(screen.getSimpleName());
		entries.performItemClick(null, entry, entry);
		// The screen is built from the intent the home list actually started, so it gets the same
		// extras as a real launch.
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
		// Lets the services the new screen bound connect and settle before the caller asserts.
		services.run();
		return controller;
	}

	static ActivityController<Audio224941> openFromHome(ServiceHarness services) throws Exception {
		return openFromHome(services, Audio224941.class);
	}

	static List<String> rowTitles(android.app.Activity screen) {
		ViewGroup recycler = screen.findViewById(R.id.recycler);
		// Rows are read from the ListView that is the first child of the recycler container.
		ListView list = (ListView) recycler.getChildAt(0);
		// Measuring and laying out at a fixed 480x800 makes the list create its child rows; before
		// layout it has none.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows laid out inside 800 px are listed, which covers the three-track playlists
			// here.
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	static View row(android.app.Activity screen, int position) {
		// Lays the list out first so the child exists; the child index equals the track index only
		// while the list is at its top.
		rowTitles(screen);
		return ((ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	/**
	 * Opens the screen from home: it lists the titles, plays the second track when it is tapped and
	 * shows the first one's info dialog with its description.
	 */
	static <T extends android.app.Activity> T listsPlaysAndShowsTrackInfo(Class<T> type, List<String> titles,
			String description) throws Exception {
		ServiceHarness services = new ServiceHarness();
		T screen = openFromHome(services, type).get();
		assertEquals(titles, rowTitles(screen));
		row(screen, 1).performClick();
		services.run();
		assertEquals(titles.get(1), services.audioService.getCurrentItem().title);
		assertEquals(titles.get(1), text(screen, R.id.track_title));
		// Context group 6, used throughout these tests, opens a track's info dialog; position 0 is
		// the first track.
		screen.onContextItemSelected(contextItem(6, 0));
		services.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(titles.get(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		return screen;
	}

	static MenuItem contextItem(int group, int position) {
		// The row position becomes the menu item's id and the action becomes its group id.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheTracksAndPlaysTheOneTapped() throws Exception {
		Audio224941 screen = openFromHome(services).get();
		assertEquals(List.of("Tone A", "Tone B", "Tone C"), rowTitles(screen));
		row(screen, 1).performClick();
		services.run();
		assertTrue(services.audioService.isPlaying());
		assertEquals("Tone B", services.audioService.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The playing track's row is shown activated.
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void controlsDriveTheService() throws Exception {
		Audio224941 screen = openFromHome(services).get();
		screen.findViewById(R.id.play).performClick();
		services.run();
		assertEquals("Tone A", services.audioService.getCurrentItem().title);
		screen.findViewById(R.id.next).performClick();
		services.run();
		assertEquals("Tone B", services.audioService.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		services.run();
		assertEquals("Tone A", services.audioService.getCurrentItem().title);
		// Advances the main looper clock by 500 ms so delayed work posted there runs before the
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screen.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(services.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stop is an options-menu item, so the menu handler is called directly.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		services.run();
		assertTrue(services.audioService.isStopped());

		// Up navigation must start Activity000 and finish this screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStopBeforeThePlayerConnectsReleasesItAndTheNextStartBindsAgain() {
		// Only create and start run, and services.run() is never called, so stop comes before the
		// player connection arrives.
		ActivityController<Audio224941> controller = Robolectric.buildActivity(Audio224941.class).create().start();
		controller.stop();
		List<ServiceConnection> released = shadowOf(services.app).getUnboundServiceConnections();
		// Exactly one connection is released by that early stop, and the next start binds it
		// again.
		assertEquals(1, released.size());
		controller.start();
		assertTrue(shadowOf(services.app).getBoundServiceConnections().containsAll(released));
	}

	@Test
	public void repeatAndShuffleToggleAndPersist() throws Exception {
		Audio224941 screen = openFromHome(services).get();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// One tap each: repeat goes to ONE_TRACK and shuffle to SHUFFLE.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audioService.getShuffleMode());
		Audio224941 reopened = openFromHome(services).get();
		reopened.findViewById(R.id.indicator_repeat).performClick();
		// On a fresh screen one more tap gives ALL_TRACKS, which only follows if ONE_TRACK
		// survived the reopen.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audioService.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		// Every descriptor is keyed as "asset", so the metadata added here matches whatever
		// descriptor the app's retriever opens for the same asset.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
		AssetFileDescriptor descriptor = services.app.getAssets().openFd("Audio224941/tone_c.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		descriptor.close();
		Audio224941 screen = openFromHome(services).get();
		// Info for position 2, the "Tone C" asset whose artist tag was added above.
		screen.onContextItemSelected(contextItem(6, 2));
		services.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tone C", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Mivorio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void anAlarmSoundIsSetThroughTheService() throws Exception {
		// Storage is mounted, write permission granted and the write-settings app op allowed
		// before the menu action runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(services.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(services.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Audio224941 screen = openFromHome(services).get();
		// Group 3 at position 1 asks for Tone B as the alarm; only the started intent is checked,
		// not the service's work.
		screen.onContextItemSelected(contextItem(3, 1));
		Intent intent = shadowOf(services.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		// Extra keys are SetRingtoneService's prefix plus the name.
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev673306.app704330.SetRingtoneService.AUDIO_ITEM");
		assertEquals("Tone B", item.title);
		assertEquals(RingtoneManager.TYPE_ALARM,
				intent.getIntExtra("com.mivorio.dev673306.app704330.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void remoteTracksDownloadAFailingStreamIsReportedAndRefreshReexpands() throws Exception {
		// Port 0 gives a free port; only /song.wav has a handler, returning the 4 bytes "RIFF", so
		// requests to /live fail.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("RIFF".getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		String[] files = { base + "song.wav", base + "live" };
		// Two tracks are saved, one file and one stream, and the LOAD intent below points the
		// playlist manager at that file name.
		Playlist saved = new Playlist.PlaylistExpander("Audio224941/playlist_704330_673306_224941", "Remote")
				.expand(files, new String[] { "Song", "Radio" }, new String[] { "", "" }, new String[] { "file", "stream" }).build();
		new Playlist.PlaylistStorage(saved).save(services.app, "Audio224941_playlist.json");
		Audio224941 screen = openFromHome(services).get();
		screen.startService(new Intent("com.mivorio.dev673306.app704330.Audio224941.PlaylistManager.action.LOAD")
				.setClass(screen, Audio224941_PlaylistManager.class)
				.putExtra("com.mivorio.dev673306.app704330.PlaylistManager.extra.FILENAME", "Audio224941_playlist.json"));
		services.run();
		assertEquals(List.of("Song", "Radio"), rowTitles(screen));

		// Group 12 downloads the track at position 0; the cache then reports it cached and its row
		// reads "Downloaded".
		screen.onContextItemSelected(contextItem(12, 0));
		services.run();
		assertTrue(services.cacheService.isCached(base + "song.wav"));
		assertEquals("Downloaded", ((TextView) row(screen, 0).findViewById(R.id.row_status)).getText().toString());

		// Info for the stream at position 1 fails, which the screen reports with a toast.
		screen.onContextItemSelected(contextItem(6, 1));
		services.run();
		server.stop(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// Refresh expands the screen's playlist again, replacing the loaded remote tracks with the
		// three bundled tones.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		services.run();
		assertEquals(List.of("Tone A", "Tone B", "Tone C"), rowTitles(screen));
	}
}
