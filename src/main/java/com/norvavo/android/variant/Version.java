/*
 * An immutable pair of the host app's versionName and versionCode; QaLoginHandler sends only the
 * number to the server.
 */
package com.norvavo.android.variant;

/**
 * The host app's version: its versionName and versionCode.
 */
public class Version {

	private final String name;
	private final int number;

	public Version(String name, int number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}
}
