/*
 * Holds the device id, fixed at creation, and the e-mail that QaLoginHandler sets after a
 * successful login.
 */
package com.norvavo.android.session;

/**
 * The session started with the SDK: the device's id and, once signed in, the user's e-mail.
 */
public class QaSession {

	private final String deviceId;
	/**
	 * volatile because it is written on the main thread and read by others, such as the report
	 * sender.
	 */
	private volatile String email;

	public QaSession(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @return The signed-in e-mail, or null before a successful login.
	 */
	public String getEmail() {
		return email;
	}

	void setEmail(String email) {
		this.email = email;
	}
}
