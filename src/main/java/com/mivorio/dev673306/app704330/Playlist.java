package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode.
 *
 * <p>A playlist is made from four resource arrays of the same length: files, titles, descriptions
 * and track types. A track type is one of:
 * <ul>
 * <li>{@code asset}: the file is bundled in the assets, under the playlist's folder;</li>
 * <li>{@code file}: the file is an audio file's web address;</li>
 * <li>{@code stream}: the file is a live stream's web address;</li>
 * <li>{@code m3u}: the file is the web address of an M3U playlist, whose entries become the tracks
 * (an entry of duration -1 is a live stream, any other a file). Fetching it is the expansion that
 * the playlist manager does in the background; a list with such a row is expandable.</li>
 * </ul>
 * The storage key names the playlist; its part before the first '/' is the asset folder.
 */
class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * AUTOMATIC is the only mode and the Builder's default.
	 */
	enum ExpandMode { AUTOMATIC }

	/** Why the list moves on: a user's request, or the end of the track. */
	enum AdvanceReason { MANUAL, COMPLETED }

	static final String TYPE_M3U = "m3u";

	String id;
	String name;
	String title;
	String author;
	String artist;
	String album;
	String year;
	String description;
	String imageUrl;
	String link;
	String folder;
	String ownerClassName;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state when the list was last handed over. */
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * Shared by all playlists. reset replaces it, which changes the order of later shuffles.
	 */
	private static Random random = new Random();
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. The constructor leaves it at -1 only for an empty list.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// The list is kept, not copied, and shuffle reorders it in place.
		this.items = items;
		// An id of "rock/live" gives the folder "rock". An id with no '/' gives "".
		this.folder = id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
		if (!items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/** Whether the track types hold a row that only the playlist manager can expand. */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		// An empty files array is never expandable, even when the types array holds "m3u".
		return resources.getStringArray(filesResId).length > 0
				&& Arrays.asList(resources.getStringArray(trackTypesResId)).contains(TYPE_M3U);
	}

	/** Starts a new random order for the shuffles that follow. */
	static void reset() {
		random = new Random();
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** Whether the other list is the same logical playlist, though maybe another copy of it. */
	boolean matches(Playlist other) {
		// Compares ids only. The tracks and their order are not compared, and null never matches.
		return other != null && id.equals(other.id);
	}

	boolean isIdenticalTo(Playlist other) {
		// Reference identity: two equal copies are not identical.
		return this == other;
	}

	/** Whether the other list holds the same tracks in the same order. */
	boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// Not range-checked. An out-of-range index makes getCurrentItem return null.
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			// Exact URI comparison, unlike indexOf, which uses AudioItem.matches. The first match
			// wins.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the next track and tells whether there is one. At the end of a completed track,
	 * ONE_TRACK repeats it; past the last track only ALL_TRACKS wraps to the first.
	 */
	boolean advance(AdvanceReason reason) {
		// An empty list never moves, whatever the repeat mode.
		if (size() == 0) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// The index stays put. A manual advance under ONE_TRACK moves on as usual.
			return isValidIndex(currentIndex);
		}
		// With 3 tracks at index 2, ALL_TRACKS goes to 0. Otherwise the index stays at 2 and false
		// is returned.
		if (currentIndex + 1 < size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the previous track; before the first only ALL_TRACKS wraps to the last. */
	void previous() {
		// At index 0 without ALL_TRACKS the index stays at 0.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
			currentIndex = size() - 1;
		}
	}

	/** Puts the tracks in a random order; the current track stays current. */
	void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			// Found by equals, and the same object is still in the list. An equal item placed
			// earlier would be found first.
			currentIndex = items.indexOf(current);
		}
	}

	/** Adds the rows of the four arrays; an M3U row is fetched only when expanding. */
	private static void addTracks(List<AudioItem> items, String[] files, String[] titles,
			String[] descriptions, String[] trackTypes, PlaylistExpander expander) throws IOException {
		for (int i = 0; i < files.length; i++) {
			// Cancel is checked once per row, so a running M3U fetch finishes first. Rows added
			// before the cancel stay.
			if (expander != null && expander.isCancelled()) {
				return;
			}
			// A row whose type gives no source is added only as an M3U row with an expander
			// fetching. Any other row is dropped.
			AudioItem.Source source = AudioItem.Source.of(trackTypes[i]);
			if (source != null) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
			} else if (TYPE_M3U.equals(trackTypes[i]) && expander != null) {
				addM3uTracks(items, files[i], descriptions[i]);
			}
		}
	}

	private static void addM3uTracks(List<AudioItem> items, String url, String description) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// An HTTP error status makes getInputStream throw, which fails the whole expansion.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			String info = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// An #EXTINF line applies only to the next URI line. It is cleared once used.
					info = line.substring("#EXTINF:".length());
				} else if (line.length() > 0 && !line.startsWith("#")) {
					boolean live = info != null && info.startsWith("-1");
					// "#EXTINF:-1,Radio" followed by a URI gives a live stream titled "Radio".
					// Without an #EXTINF line, or without a comma, the title is the URI itself.
					String title = info != null && info.contains(",") ? info.substring(info.indexOf(',') + 1) : line;
					items.add(new AudioItem(line, title, description,
							live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
					info = null;
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Makes a playlist in the screen, straight from the resource arrays when it is not expandable. */
	static class Builder {
		String storageKey;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
		}

		Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			try {
				// With no expander, M3U rows are dropped and nothing is fetched.
				addTracks(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
						resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), null);
			} catch (IOException e) {
				// Nothing is fetched without an expander.
			}
			return this;
		}

		Playlist build() {
			// The name is the key after the first '/': "rock/live" gives "live". A key with no '/'
			// is used whole, since indexOf gives -1. storageKey must be set before build.
			Playlist playlist = new Playlist(storageKey, storageKey.substring(storageKey.indexOf('/') + 1), items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// Shuffled after the constructor made index 0 current, so the first row stays current
			// at its new position.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Makes a playlist in the playlist manager, fetching the M3U rows. */
	static class PlaylistExpander {
		final String id;
		final String name;
		String title;
		String author;
		String artist;
		String album;
		String year;
		String description;
		String imageUrl;
		String link;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile, so a cancel from another thread is seen by the checks in addTracks.
		 */
		private volatile PlaylistStorage.PlaylistStoreState state = PlaylistStorage.PlaylistStoreState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			this.title = name;
		}

		/** Adds the arrays' tracks; a failed fetch leaves the expander failed and builds nothing. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Runs only once. A later call returns the expander unchanged.
			if (state == PlaylistStorage.PlaylistStoreState.PENDING) {
				state = PlaylistStorage.PlaylistStoreState.RUNNING;
				try {
					addTracks(items, files, titles, descriptions, trackTypes, this);
					// A cancel during the run leaves the state CANCELLED, so build returns null.
					if (!isCancelled()) {
						state = PlaylistStorage.PlaylistStoreState.DONE;
					}
				} catch (IOException e) {
					// Rows added before the failure stay in items, but build refuses them.
					state = PlaylistStorage.PlaylistStoreState.FAILED;
				}
			}
			return this;
		}

		/** The expanded playlist, null unless the expansion finished. */
		Playlist build() {
			if (state != PlaylistStorage.PlaylistStoreState.DONE) {
				return null;
			}
			// The expander's list is handed over, not copied.
			Playlist playlist = new Playlist(id, name, items);
			playlist.title = title;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			return playlist;
		}

		boolean isPending() {
			return state == PlaylistStorage.PlaylistStoreState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistStorage.PlaylistStoreState.RUNNING;
		}

		void cancel() {
			state = PlaylistStorage.PlaylistStoreState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistStorage.PlaylistStoreState.CANCELLED;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's files folder. */
	static class PlaylistStorage {

		enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		long timestamp;
		private JSONObject json;

		PlaylistStorage() {
		}

		PlaylistStorage(Playlist playlist) {
			json = toJson(playlist);
		}

		/** Reads the file; FileNotFoundException when there is none. */
		void open(Context context, String filename) throws IOException {
			state = PlaylistStoreState.RUNNING;
			byte[] data;
			// A missing file throws FileNotFoundException and leaves the state RUNNING.
			try (FileInputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
				data = in.readAllBytes();
			}
			// A cancel during the read skips parsing and leaves json as it was.
			if (state == PlaylistStoreState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				// A file with no timestamp makes getLong throw, so it counts as failed.
				timestamp = json.getLong("timestamp");
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.FAILED;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = PlaylistStoreState.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				// The timestamp is written into the stored json itself. save needs json from the
				// playlist constructor or from open.
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.FAILED;
				// Rethrown as IOException, so callers handle a single exception type.
				throw new IOException(e);
			}
		}

		boolean isPending() {
			return state == PlaylistStoreState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistStoreState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistStoreState.CANCELLED;
		}

		boolean hasFailed() {
			return state == PlaylistStoreState.FAILED;
		}

		/** The playlist that open read. */
		Playlist readPlaylist(Context context) {
			List<AudioItem> items = new ArrayList<>();
			// A file with no items gives an empty playlist with no current track.
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
						track.optString("description"), AudioItem.Source.valueOf(track.optString("source")));
				// Absent keys read back as null, not as "".
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				item.author = track.optString("author", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.optString("id"), json.optString("name", null), items);
			playlist.title = json.optString("title", null);
			playlist.author = json.optString("author", null);
			playlist.artist = json.optString("artist", null);
			playlist.album = json.optString("album", null);
			playlist.year = json.optString("year", null);
			playlist.description = json.optString("description", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.link = json.optString("link", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			// An index outside the tracks read is ignored. The constructor's 0 or -1 stays.
			if (playlist.isValidIndex(json.optInt("currentIndex", -1))) {
				playlist.currentIndex = json.optInt("currentIndex");
			}
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist) {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// put with a null value removes the key, so null fields are left out and read
					// back as null.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("artist", item.artist).put("album", item.album).put("year", item.year)
							.put("author", item.author).put("description", item.description)
							.put("source", item.source.name()));
				}
				return new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("author", playlist.author).put("artist", playlist.artist)
						.put("album", playlist.album).put("year", playlist.year)
						.put("description", playlist.description).put("imageUrl", playlist.imageUrl)
						.put("link", playlist.link).put("ownerClassName", playlist.ownerClassName)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", tracks);
			} catch (JSONException e) {
				// Rethrown unchecked, so the constructor declares no exception.
				throw new IllegalArgumentException(e);
			}
		}
	}
}
