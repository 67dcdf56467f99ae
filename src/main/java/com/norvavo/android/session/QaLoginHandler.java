/*
 * Runs a login on a background thread through QaClient.request and turns the answer into a
 * LoginResult. The result is posted to the main looper, where finishLogin updates the session,
 * enables shakes and notifies listeners in the order they were added. Listeners and the
 * interactive flag are read only when the result arrives, so changes made before then still apply.
 */
package com.norvavo.android.session;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.norvavo.android.R;
import com.norvavo.android.dialog.AlertDialog;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.variant.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a login request in the background and tells its listeners the result on the main thread.
 */
public class QaLoginHandler {

	public interface OnLoginFinishedListener {
		void onLoginFinished(LoginResult loginResult);
	}

	private final QaClient qaClient;
	private final List<OnLoginFinishedListener> listeners = new ArrayList<OnLoginFinishedListener>();
	/**
	 * Bound to the main looper, so finishLogin, the alert and the listeners run on the UI thread
	 * whichever thread called login.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean interactive;

	public QaLoginHandler(QaClient qaClient) {
		this.qaClient = qaClient;
	}

	/**
	 * @param interactive Whether a login that can't run is also shown to the user.
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public void addOnLoginFinishedListener(OnLoginFinishedListener listener) {
		listeners.add(listener);
	}

	/**
	 * @param password Null for a login by e-mail alone.
	 */
	public void login(final QaSession session, final String email, final String password, final String appId,
			final Version version) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LoginResult result;
				try {
					// The trimmed answer must match a constant name exactly, so "SUCCESS\n"
					// becomes SUCCESS. A null e-mail or password leaves its pair out of the query.
					result = LoginResult.valueOf(qaClient.request("GET", "/login", null, "appKey", appId, "deviceId",
							session.getDeviceId(), "email", email, "password", password, "version",
							String.valueOf(version.getNumber())).trim());
				} catch (IOException | IllegalArgumentException e) {
					// Network errors, a non-200 status and an unknown answer such as "success" all
					// become CANT_RUN.
					result = LoginResult.CANT_RUN;
				}
				final LoginResult loginResult = result;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						finishLogin(session, email, loginResult);
					}
				});
			}
		}, "Applause Login").start();
	}

	private void finishLogin(QaSession session, String email, LoginResult loginResult) {
		if (loginResult == LoginResult.SUCCESS) {
			session.setEmail(email);
			qaClient.getShakeDetector().enable();
		} else if (loginResult == LoginResult.CANT_RUN && interactive) {
			showCantRunAlert();
		}
		// Listeners are called for every result, after the session and detector are updated, so on
		// success a listener already sees the new e-mail.
		for (OnLoginFinishedListener listener : listeners) {
			listener.onLoginFinished(loginResult);
		}
	}

	private void showCantRunAlert() {
		final AlertDialog alert = new AlertDialog(qaClient.getContext());
		alert.setTitleText(R.string.applause_alert_cant_run_title);
		alert.setBodyText(R.string.applause_alert_cant_run_body);
		alert.setPositiveButton(R.string.applause_alert_ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		alert.show();
	}
}
