/*
 * isFailure counts every value except SUCCESS, so BAD_CREDENTIALS and CANT_RUN are both failures.
 */
package com.norvavo.android.session;

/**
 * The outcome of a login request, named as the QA server answers it.
 */
public enum LoginResult {
	SUCCESS,
	BAD_CREDENTIALS,
	CANT_RUN;

	public boolean isFailure() {
		return this != SUCCESS;
	}
}
