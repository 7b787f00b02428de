/*
 * Takes a file name and an AudioCacheMap from the intent's extras, writes the map's parcel bytes
 * to that private app file, replacing what it held, and broadcasts SAVED or ERROR with the file
 * name, limited to this package. The parcel is recycled in the finally block whether the write
 * succeeds or fails.
 */
package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled AUDIO_CACHE to the FILENAME in the app's files folder and reports SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.mivorio.dev673306.app704330.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
		Parcel parcel = Parcel.obtain();
		String result = "SAVED";
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		// The result string completes the action name, giving the SAVED or ERROR broadcast.
		sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename));
	}
}
