package com.mivorio.dev673306.app704330;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Holds the app's in-memory image cache, an eighth of the heap, made once at start-up.
 */
final class ImageLoader {

	static LruCache<String, Bitmap> memoryCache;

	private ImageLoader() {
	}

	static void initialize() {
		if (memoryCache == null) {
			// The limit is in bytes: a 256 MB heap gives a 32 MB cache.
			memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in bytes so that it matches the byte limit above.
					return bitmap.getByteCount();
				}
			};
		}
	}
}
