/*
 * Carries the quick-login users from the identify request. QaClient builds it with a null array
 * both when the server offers none and when the request fails.
 */
package com.norvavo.android.logic;

import com.norvavo.android.common.User;

/**
 * The QA server's answer to the identify request.
 */
public class IdentifyResponse {

	private final User[] users;

	public IdentifyResponse(User[] users) {
		this.users = users;
	}

	/**
	 * @return The users offered for quick login, or null when there is no quick login.
	 */
	public User[] getUsers() {
		return users;
	}
}
