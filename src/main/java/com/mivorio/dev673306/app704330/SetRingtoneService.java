/*
 * Runs on the IntentService worker thread: it reads the track, an optional asset folder and a
 * ringtone type from extras named with prefix P. It inserts a MediaStore audio row in the public
 * folder for that type, streams the track's bytes into it, then makes that row the default sound.
 * One broadcast is always sent at the end, limited to this package. Its action is RINGTONE_SET, or
 * ERROR if any step threw, in which case a partly written row is deleted.
 */
package com.mivorio.dev673306.app704330;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds a copy of it (a bundled
 * asset, or a file from its URL) to the media store, in the public folder of its kind, and sets it.
 * Reports RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix shared by every extra key and broadcast action this service uses.
	 */
	private static final String P = "com.mivorio.dev673306.app704330.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Built before the work so both outcomes send one broadcast; setPackage keeps it inside
		// this app.
		Intent result = new Intent(P + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
		Uri uri = null;
		try {
			// Any type other than alarm or notification goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// Text after the last '/', e.g. "a/b/tone.wav" gives "tone.wav"; with no slash,
			// lastIndexOf is -1 and the whole uri is kept.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The folder only prefixes asset paths; a URL track is opened from item.uri unchanged.
			String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
			// The source is opened before the row is inserted, so a source that cannot be opened
			// adds nothing to the media store.
			try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					in.transferTo(out);
				}
			}
			// Reached only after the copy finished, so the default never points at a half-written
			// row.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// A non-null uri means the row was already inserted; deleting it keeps a failed copy
			// out of the media store.
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			// String.valueOf turns a null exception message into the text "null" instead of
			// leaving the extra null.
			result.setAction(P + "ERROR").putExtra(P + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		sendBroadcast(result);
	}
}
