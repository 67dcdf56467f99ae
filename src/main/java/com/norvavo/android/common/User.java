/*
 * Holds the e-mail of one quick-login user, taken from one line of the identify answer.
 */
package com.norvavo.android.common;

/**
 * A user the QA server offers for quick login on this device.
 */
public class User {

	private final String email;

	public User(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
