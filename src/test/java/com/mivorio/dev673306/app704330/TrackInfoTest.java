/*
 * Tests the background tasks that fetch track information and the service that sets a default
 * sound. Tasks run inline and the main looper is then idled, so each result has been delivered
 * into the shared result array before it is checked.
 */
package com.mivorio.dev673306.app704330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String P = "com.mivorio.dev673306.app704330.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * result[0] gets the ShoutcastInfo or, on error, the URL; result[1] gets the error code.
	 */
	private final Object[] result = new Object[2];

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	private MetadataFetchTask.ResultListener listener() {
		return new MetadataFetchTask.ResultListener() {
			@Override
			public void onResult(ShoutcastInfo info) {
				result[0] = info;
			}

			@Override
			public void onError(String url, int code) {
				result[0] = url;
				result[1] = code;
			}
		};
	}

	private void fetch(String url) {
		new MetadataFetchTask(listener()).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
		// A one-element array lets the handler serve whatever page the test sets next; an empty
		// page is answered with 404 and no body.
		String[] page = { "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>" };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes();
			exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, page[0].isEmpty() ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html is served and the stream path itself never answers, yet the fields below
		// come back parsed from that page.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		fetch(stream);
		ShoutcastInfo info = (ShoutcastInfo) result[0];
		// The comma-separated values map in order to current, online, peak, max and unique
		// listeners, then bitrate; the rest, commas included, is the stream name.
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getStreamName());

		// A page without those fields gives ERROR_BAD_PAGE, the 404 gives ERROR_NO_PAGE and a
		// stopped server gives ERROR_CONNECTION.
		page[0] = "<html><body>Stream is down</body></html>";
		fetch(stream);
		assertEquals(List.of(stream, MetadataFetchTask.ERROR_BAD_PAGE), List.of(result));
		page[0] = "";
		fetch(stream);
		assertEquals(MetadataFetchTask.ERROR_NO_PAGE, result[1]);
		server.stop(0);
		fetch(stream);
		assertEquals(MetadataFetchTask.ERROR_CONNECTION, result[1]);
	}

	@Test
	public void aMissingLocalFileGivesNoTags() {
		// Presetting a value shows that the callback actually ran and delivered null.
		result[0] = "untouched";
		new LocalMetadataTask(found -> result[0] = found).execute("/missing.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(result[0]);
	}

	private Intent setSound(String file) {
		// Asks for an alarm sound from an asset in the Audio224941 folder and returns the first
		// broadcast the service sends.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Tone A", "", AudioItem.Source.ASSET))
				.putExtra(P + "AUDIO_FOLDER", "Audio224941")
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		return shadowOf(app).getBroadcastIntents().get(0);
	}

	@Test
	public void anAssetBecomesTheDefaultSound() {
		assertEquals(P + "RINGTONE_SET", setSound("tone_a.wav").getAction());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// An asset that does not exist gives an ERROR broadcast that carries a message.
		Intent error = setSound("missing.wav");
		assertEquals(P + "ERROR", error.getAction());
		assertNotNull(error.getStringExtra(P + "ERROR_MESSAGE"));
	}
}
