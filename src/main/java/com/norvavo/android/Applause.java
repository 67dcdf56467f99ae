/*
 * Keeps the SDK's single QaClient in a static field. startNewSession builds and starts a new
 * client, replacing any earlier one, and getClient hands it to the rest of the code.
 */
package com.norvavo.android;

import android.content.Context;

import com.norvavo.android.logic.QaClient;

/**
 * The SDK's entry point: a host app starts a QA session with one call.
 */
public final class Applause {

	private static QaClient client;

	private Applause() {
		// No-op, just to prevent instantiation
	}

	/**
	 * Starts a session against the QA server and shows the login dialog.
	 * @param serverUrl The QA server's address, e.g. http://qa.example:8080
	 */
	public static void startNewSession(Context context, String appKey, String serverUrl) {
		// The client is stored before start() runs, so getClient already returns it while start
		// shows the login dialog.
		client = new QaClient(context, appKey, serverUrl);
		client.start();
	}

	/**
	 * @return The client of the session started last, or null before the first start.
	 */
	public static QaClient getClient() {
		return client;
	}
}
