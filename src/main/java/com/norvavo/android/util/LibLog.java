/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at debug, info and
 * verbose level, unchanged.
 */
package com.norvavo.android.util;

import android.util.Log;

/**
 * The library's logging, written to android.util.Log.
 */
public final class LibLog {

	private LibLog() {
		// No-op, just to prevent instantiation
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}
}
