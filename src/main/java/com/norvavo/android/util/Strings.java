/*
 * randomString returns a random version-4 UUID in its 36-character text form on each call.
 */
package com.norvavo.android.util;

import java.util.UUID;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() {
		// No-op, just to prevent instantiation
	}

	/**
	 * @return A random identifier, different on every call.
	 */
	public static String randomString() {
		return UUID.randomUUID().toString();
	}
}
