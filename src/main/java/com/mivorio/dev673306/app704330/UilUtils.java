package com.mivorio.dev673306.app704330;

/**
 * Image-loading helper, one instance for the app, made when its holder is first touched.
 */
final class UilUtils {

	/**
	 * Holder is initialised lazily and thread-safely by the JVM, so instance is made once, on
	 * first access.
	 */
	static final class Holder {
		static final UilUtils instance = new UilUtils();
	}

	private UilUtils() {
	}
}
