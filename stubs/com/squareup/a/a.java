package com.squareup.a;

/**
 * Stand-in for the obfuscated Square library class that the application keeps alive: a plain
 * singleton.
 */
public final class a {

	public static final a a = new a();

	private a() {
	}
}
