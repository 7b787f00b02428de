package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache records of the FILENAME in the app's files folder and reports LOADED with them
 * (no records when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.mivorio.dev673306.app704330.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		// LOADED unless a read or parse fails; the FILENAME goes back either way, so callers can
		// match the reply.
		Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename);
		AudioCacheMap cache = new AudioCacheMap();
		try (FileInputStream in = openFileInput(filename)) {
			byte[] data = in.readAllBytes();
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			// A short or corrupt file throws a RuntimeException here, e.g. an unknown status name,
			// so ERROR is sent with the empty map.
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		} catch (FileNotFoundException e) {
			// A screen's first cache starts empty.
		} catch (IOException | RuntimeException e) {
			result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
		}
		// The cache extra is always attached, empty when nothing could be read.
		sendBroadcast(result.putExtra(P + "extra.AUDIO_CACHE", cache));
	}
}
