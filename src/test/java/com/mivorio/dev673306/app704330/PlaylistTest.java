/*
 * Tests the playlist managers, the expander and Playlist's navigation. Manager intents are handled
 * synchronously, through send or by invoking onHandleIntent, and results are read from the
 * broadcasts they send. The current playlist a manager holds is state shared between steps. The
 * expander test serves an M3U list from a local HTTP server, and the navigation tests use a
 * three-track playlist built from the Audio224941 resource arrays.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String P = "com.mivorio.dev673306.app704330.";
	/**
	 * Actions and broadcasts use each screen's own prefix, while the extras share one
	 * PlaylistManager prefix for every screen.
	 */
	private static final String PM = P + "Audio224941.PlaylistManager.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the intent through the manager at once and returns the last broadcast; with no
	 * broadcast, get(-1) throws.
	 */
	private Intent send(Intent intent) {
		intent.setClass(app, Audio224941_PlaylistManager.class);
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildIntentService(Audio224941_PlaylistManager.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Playlist fromArrays() {
		Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio224941_track_files,
				R.array.Audio224941_track_titles, R.array.Audio224941_track_descriptions, R.array.Audio224941_track_types);
		builder.storageKey = "Audio224941/test";
		return builder.build();
	}

	@Test
	public void managerExpandsSavesAndLoads() throws Exception {
		// An empty playlist carrying the storage key is set as current before the expand fills it.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.storageKey = "Audio224941/test";
		Audio224941_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expanded = send(new Intent(PM + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio224941_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio224941_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio224941_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio224941_track_types)
				.putExtra(EXTRA + "FILENAME", "test.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// Expanding with SAVE_AFTER_EXPANDING sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED
		// last, writes test.json to the files dir and leaves three tracks current.
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", expanded.getAction());
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(new File(app.getFilesDir(), "test.json").exists());
		assertEquals(3, Audio224941_PlaylistManager.getCurrentPlaylist().size());

		// Clearing the current playlist shows that LOAD rebuilt it from the file, in the same
		// order as the arrays.
		Audio224941_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PM + "broadcast.PLAYLIST_LOADED",
				send(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "test.json")).getAction());
		Playlist loaded = Audio224941_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.hasSameOrder(fromArrays()));
		assertEquals("Audio224941", loaded.folder);
		assertEquals(AudioItem.Source.ASSET, loaded.getItem(0).source);

		// Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so the load
		// reports STALE.
		Thread.sleep(5);
		Intent stale = send(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "test.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		Intent absent = send(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals("NOT_FOUND", absent.getStringExtra(EXTRA + "STATUS"));
		// SAVE without a FILENAME extra fails with ERROR_SAVING.
		Intent unsaved = send(new Intent(PM + "action.SAVE"));
		assertEquals(PM + "broadcast.ERROR", unsaved.getAction());
		assertEquals("ERROR_SAVING", unsaved.getStringExtra(EXTRA + "STATUS"));
	}

	/** Each screen's manager: a corrupt file is an ERROR_LOADING, and an expand after a cancel is reported once. */
	@Test
	@SuppressWarnings("unchecked")
	public void managersReportACorruptFileAndACancelledExpandOnce() throws Exception {
		new Playlist.PlaylistStorage(fromArrays()).save(app, "good.json");
		// Only the start of a JSON object is written, which gives a file that cannot be parsed.
		try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("{\"items\":".getBytes(StandardCharsets.UTF_8));
		}
		for (String screen : List.of("Audio224941", "Audio224945", "Audio224956", "Audio224957", "Audio224959")) {
			// Each screen's manager is looked up by name, and onHandleIntent is called by
			// reflection so the intent is handled synchronously, bypassing the service's queue.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
			String pm = P + screen + ".PlaylistManager.";
			IntentService manager = Robolectric.buildIntentService(type).create().get();
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			shadowOf(app).clearBroadcastIntents();
			handle.invoke(manager, new Intent(pm + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
			assertEquals(screen, "ERROR_LOADING", shadowOf(app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "STATUS"));

			handle.invoke(manager, new Intent(pm + "action.LOAD").putExtra(EXTRA + "FILENAME", "good.json"));
			// The CANCEL arrives through onStartCommand, beside the queue, and the EXPAND that
			// follows must send exactly one CANCELLED_EXPANDING broadcast; the screen name labels
			// any failure.
			manager.onStartCommand(new Intent(pm + "action.CANCEL"), 0, 2);
			shadowOf(app).clearBroadcastIntents();
			handle.invoke(manager, new Intent(pm + "action.EXPAND"));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(screen, 1, sent.size());
			assertEquals(screen, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expanderFetchesM3uEntriesAndFailsWithoutTheServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Two entries: a 120-second track and a -1 entry, which the test expects to become a
			// live source.
			byte[] body = "#EXTM3U\n#EXTINF:120,Song\nhttp://127.0.0.1/song.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
		// The same array serves as files, titles and descriptions; the asset keeps its place and
		// the M3U expands into two items, three in all.
		String[] files = { "tone_a.wav", url };
		String[] types = { "asset", "m3u" };
		Playlist playlist = new Playlist.PlaylistExpander("Audio224941/x", "x")
				.expand(files, files, files, types).build();
		server.stop(0);
		assertEquals(3, playlist.size());
		assertEquals("Song", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).source.isLive());
		// With the server stopped, the same expansion builds null.
		assertNull(new Playlist.PlaylistExpander("Audio224941/x", "x").expand(files, files, files, types).build());
		// The screen's own track types are reported as not expandable.
		assertFalse(Playlist.isExpandable(app, R.array.Audio224941_track_types, R.array.Audio224941_track_files));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = fromArrays();
		playlist.setCurrentIndex(2);
		// At the last of three tracks, a MANUAL advance under the default repeat mode returns
		// false and stays at 2.
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK keeps index 2 on completion, ALL_TRACKS wraps 2 to 0, and previous from 0
		// wraps back to 2; with OFF, previous at 0 stays at 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		Playlist playlist = fromArrays();
		playlist.setCurrentIndex(1);
		AudioItem current = playlist.getCurrentItem();
		// Five shuffles in a row must each keep the same AudioItem object as current.
		for (int i = 0; i < 5; i++) {
			playlist.shuffle();
			assertSame(current, playlist.getCurrentItem());
		}
	}
}
