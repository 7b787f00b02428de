/*
 * Keeps one screen's cache records in a map keyed by URI and turns them into parcel bytes and
 * back. Lookups for an unknown URI fall back to CacheItem.empty() instead of null. setStatus is
 * the only setter that adds a record, so a URI needs a status before its progress, path or
 * completed flag can be stored. The parcel layout is a count, then for each entry the key, status
 * name, progress, path and completed flag, and CREATOR reads the fields back in that same order.
 */
package com.mivorio.dev673306.app704330;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one screen, kept in memory and parcelled to and from its cache file. The
 * files are kept in the app's folder of the external storage.
 */
class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * May stay null, so setStatus checks it before notifying.
	 */
	private CacheListener listener;

	/** Where a download is written until it is complete. */
	static String tempPathOf(String path) {
		return path + ".part";
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The fallback is not put in the map, so contains still reports the URI as unknown.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev673306.app704330/files/audio_cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		// An unknown URI is ignored here and the progress is dropped, not recorded.
		if (items.containsKey(fromUri)) {
			items.get(fromUri).progress = progress;
		}
	}

	@Override
	public void updateItem(String fromUri, int progress, CacheItem.DownloadStatus status) {
		// The status goes first because setStatus creates a missing record, which lets setProgress
		// store its value.
		setStatus(fromUri, status);
		setProgress(fromUri, progress);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.DownloadStatus status) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		// The listener hears only real changes, so setting the same status twice notifies once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setPath(String fromUri, String path) {
		if (items.containsKey(fromUri)) {
			items.get(fromUri).path = path;
		}
	}

	@Override
	public void setCompleted(String fromUri, boolean completed) {
		if (items.containsKey(fromUri)) {
			items.get(fromUri).completed = completed;
		}
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).completed;
	}

	@Override
	public CacheItem.DownloadStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getPath(String url) {
		return getItem(url).path;
	}

	@Override
	public String getTempPath(String fromUri) {
		// For example, the path "/cache/a.mp3" gives "/cache/a.mp3.part".
		return tempPathOf(getPath(fromUri));
	}

	/** A file in the cache folder named after the URI, kept apart from other URIs by its hash. */
	@Override
	public String generatePath(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getCachePath() + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// The status is stored by its enum name and read back with valueOf, so renaming a
			// DownloadStatus constant makes older cache files fail to load.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.path);
			out.writeInt(item.completed ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The record count comes first and the loop counts it down, so a count of zero or less
			// gives an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = new CacheItem();
				String uri = in.readString();
				item.status = CacheItem.DownloadStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.path = in.readString();
				item.completed = in.readInt() == 1;
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
