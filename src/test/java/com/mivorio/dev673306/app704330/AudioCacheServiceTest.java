/*
 * Drives AudioCacheService against a local HTTP server and checks the broadcasts it sends, the
 * files it writes and the records it keeps. Each test opens a records file with started, issues
 * DOWNLOAD or DELETE through command, and reads the broadcasts back in order with sent. The
 * service hands work to other services and AsyncTasks, so started and command both drain those
 * services synchronously, and every result is in place before an assertion runs.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.mivorio.dev673306.app704330.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html get an HTML page labelled text/html, and any other path a
			// short body labelled audio/wav, so a test can request either kind.
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = (page ? "<html></html>" : "RIFF....WAVE").getBytes();
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// AsyncTasks run inline on the calling thread, so a download has finished before the test
		// looks at its result.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the helper services the cache service started, and delivers their broadcasts. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		// Idling first lets main-looper posts make their startService calls. Each started intent
		// is then handled at once as an IntentService and the looper idled again, so services
		// started in turn are picked up until none are left.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			Class<? extends IntentService> type =
					(Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
			Robolectric.buildIntentService(type, next).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AudioCacheService command(AudioCacheService service, String action, String uri) throws Exception {
		// Clearing first means sent() reports only the broadcasts this one command caused.
		shadowOf(app).clearBroadcastIntents();
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
		runStartedServices();
		return service;
	}

	private List<String> sent() {
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// Each action is cut to the part after the broadcast prefix, and a STATUS_CHANGE also
			// gets its STATUS extra, e.g. "STATUS_CHANGE QUEUED".
			if (action.startsWith(P + "AudioCache.broadcast.")) {
				sent.add(action.substring((P + "AudioCache.broadcast.").length())
						+ (action.endsWith("STATUS_CHANGE") ? " " + intent.getStringExtra(P + "extra.STATUS") : ""));
			}
		}
		return sent;
	}

	private AudioCacheService started(String cacheFile) throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.switchCache(cacheFile);
		runStartedServices();
		return service;
	}

	@Test
	public void downloadsKeepsAndDeletesATrack() throws Exception {
		AudioCacheService service = started("Audio224941_cache.dat");
		String url = base + "tone.wav";
		command(service, "DOWNLOAD", url);
		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent());
		assertTrue(service.isCached(url));
		File file = new File(service.getPath(url));
		assertTrue(file.exists());

		// A second DOWNLOAD of a cached URL reports only READY and ALREADY_IN_CACHE, with no
		// download broadcasts.
		command(service, "DOWNLOAD", url);
		assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), sent());

		command(service, "DELETE", url);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.DownloadStatus.READY, service.getStatus(url));

		// A delete that ends after the service is destroyed is still reported.
		command(service, "DOWNLOAD", url);
		// Deletes directly and destroys the service before the looper runs, so the deletion only
		// completes afterwards.
		service.deleteCachedFile(url);
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertTrue(sent().contains("DELETED"));
	}

	@Test
	public void aPageInsteadOfAudioIsAnError() throws Exception {
		AudioCacheService service = started("Audio224941_cache.dat");
		command(service, "DOWNLOAD", base + "index.html");
		assertEquals(CacheItem.DownloadStatus.ERROR, service.getStatus(base + "index.html"));
		assertFalse(new File(service.getPath(base + "index.html")).exists());
		assertTrue(sent().contains("ERROR"));
	}

	@Test
	public void eachScreenKeepsItsOwnRecordsAcrossInstances() throws Exception {
		AudioCacheService service = started("Audio224941_cache.dat");
		String url = base + "tone.wav";
		command(service, "DOWNLOAD", url);

		// Switching to another screen's records file hides the URL, and switching back shows it as
		// cached again.
		service.switchCache("Audio224945_cache.dat");
		runStartedServices();
		assertFalse(service.contains(url));
		service.switchCache("Audio224941_cache.dat");
		runStartedServices();
		assertTrue(service.isCached(url));

		// After onDestroy, a new service on the same records file still finds the URL, so the
		// records outlive the instance.
		service.onDestroy();
		runStartedServices();
		assertTrue(started("Audio224941_cache.dat").isCached(url));
	}
}
