/*
 * Runs one SDK session. The constructor builds the session, the shake detector and the report
 * store; start then registers for activity callbacks, runs the identify request on its own thread
 * and shows the login dialog. request is the single HTTP path, used for identify, for reports and
 * by QaLoginHandler. A shake leads through reportProblem and sendFeedback, which write a new
 * Report to the shared file and open FeedbackActivity. On each later activity resume,
 * sendReadyReport reads the file back and posts the report once it is marked ready.
 */
package com.norvavo.android.logic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.norvavo.android.common.User;
import com.norvavo.android.device.DeviceUtils;
import com.norvavo.android.device.ShakeDetector;
import com.norvavo.android.dialog.LoginDialog;
import com.norvavo.android.messages.Report;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.util.InterprocessPreferences;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The SDK's client for one session: it talks to the QA server, keeps the app's resumed activity,
 * and leads from the shake to the report screen and from a ready report to the server.
 */
public class QaClient implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = QaClient.class.getSimpleName();

	private final Context context;
	private final String appKey;
	private final String serverUrl;
	private final QaSession activeSession;
	private final ShakeDetector shakeDetector;
	private final InterprocessPreferences reportPreferences;
	private final FutureTask<IdentifyResponse> identifyRequest;
	/**
	 * Set on resume and cleared on pause of the same activity, so it is null while no app activity
	 * is in front; reportProblem then takes no screenshot.
	 */
	private Activity resumedActivity;

	public QaClient(Context context, String appKey, String serverUrl) {
		// The cast to Application in start relies on this being the application context.
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		this.serverUrl = serverUrl;
		activeSession = new QaSession(DeviceUtils.getDeviceId(this.context));
		shakeDetector = new ShakeDetector(this);
		reportPreferences = new InterprocessPreferences(this.context, "applause");
		// The task is only built here. It runs once start hands it to a thread, and
		// retrieveIdentifyResponse blocks on its result.
		identifyRequest = new FutureTask<IdentifyResponse>(new Callable<IdentifyResponse>() {
			@Override
			public IdentifyResponse call() {
				return identify();
			}
		});
	}

	/**
	 * Watches the app's activities, sends the identify request in the background and shows the
	 * login dialog.
	 */
	public void start() {
		((Application) context).registerActivityLifecycleCallbacks(this);
		// Runs off the calling thread because request does blocking network I/O.
		new Thread(identifyRequest, "Applause Identify").start();
		new LoginDialog(this, null, null, appKey, appVersion()).show();
	}

	private Version appVersion() {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return new Version(info.versionName, info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Wrapped as an unchecked exception, so callers of appVersion need no handling.
			throw new IllegalStateException(e);
		}
	}

	public Context getContext() {
		return context;
	}

	public QaSession getActiveSession() {
		return activeSession;
	}

	public ShakeDetector getShakeDetector() {
		return shakeDetector;
	}

	/**
	 * Waits for the identify request sent at start.
	 */
	public IdentifyResponse retrieveIdentifyResponse() {
		try {
			// Blocks the caller until the background identify finishes; if start was never called,
			// the task never runs and this waits forever.
			return identifyRequest.get();
		} catch (InterruptedException | ExecutionException e) {
			// An interrupt or a failure inside identify gives the same empty answer as no quick
			// login.
			return new IdentifyResponse(null);
		}
	}

	private IdentifyResponse identify() {
		try {
			// A null device id leaves out its query pair, since request skips pairs with null
			// values.
			final String answer = request("GET", "/identify", null, "appKey", appKey, "deviceId",
					activeSession.getDeviceId()).trim();
			// An empty or whitespace-only answer means no quick login.
			if (answer.isEmpty()) {
				return new IdentifyResponse(null);
			}
			// The answer holds one e-mail per line. For "a@x\nb@x\n", the trim drops the last
			// newline and the split gives two users; a \r\n ending leaves a \r that the per-line
			// trim removes.
			final String[] emails = answer.split("\n");
			final User[] users = new User[emails.length];
			for (int i = 0; i < emails.length; i++) {
				users[i] = new User(emails[i].trim());
			}
			return new IdentifyResponse(users);
		} catch (IOException e) {
			LibLog.d(TAG, "Identify failed: " + e);
			return new IdentifyResponse(null);
		}
	}

	/**
	 * Sends one request to the QA server and returns its answer as text.
	 * @param params Name and value pairs of the query; a pair with a null value is left out.
	 * @throws IOException If the server can't be reached or doesn't answer 200.
	 */
	public String request(String method, String path, String body, String... params) throws IOException {
		final StringBuilder url = new StringBuilder(serverUrl).append(path);
		// Walks the params in pairs; a trailing name without a value is ignored, because i + 1
		// must stay inside the array.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				// The first kept pair opens the query with ?, and later ones join with &. For
				// appKey=k, email=null, rating=3 this gives ?appKey=k&rating=3. Only values are
				// URL-encoded; names go in as given.
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			connection.setRequestMethod(method);
			if (body != null) {
				// Output must be enabled before getOutputStream is called.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Any status other than 200, including other 2xx codes, is raised as IOException, so
			// callers see one failure type.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + path);
			}
			final ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				// Reads to the end of the stream, where read returns -1.
				for (int n; (n = in.read(buffer)) > 0; ) {
					answer.write(buffer, 0, n);
				}
			}
			return new String(answer.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on every exception, releasing the connection.
			connection.disconnect();
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Takes a screenshot of the resumed activity and opens the feedback screen with it.
	 */
	public void reportProblem() {
		String screenshot = null;
		// With no activity in front, no screenshot is taken and the feedback screen opens with
		// null.
		if (resumedActivity != null) {
			final View view = resumedActivity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if either side
			// is 0, as on a view not yet measured.
			final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// Each report overwrites the same cache file, so only the latest screenshot is kept.
			final File file = new File(context.getCacheDir(), "applause_screenshot.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// The path is set only when opening and writing the file threw no IOException.
				screenshot = file.getPath();
			} catch (IOException e) {
				LibLog.d(TAG, "Screenshot not saved: " + e);
			}
		}
		sendFeedback(screenshot);
	}

	/**
	 * Opens the feedback screen on a new report.
	 * @param screenshot The screenshot's path, or null for none.
	 */
	public void sendFeedback(String screenshot) {
		// Shakes are ignored while feedback is open. In this code the detector is switched on
		// again by a successful login in QaLoginHandler.
		shakeDetector.disable();
		final Report report = new Report();
		// The path is added even when null, so screenshots holds exactly one entry for a report
		// made here.
		report.screenshots.add(screenshot);
		// Overwrites any stored report, whether or not it was ready.
		reportPreferences.write(report);
		// Passes true only when the session's e-mail equals LoginDialog.ANONYMOUS_EMAIL; a null
		// e-mail before login passes false.
		FeedbackActivity.start(this, LoginDialog.ANONYMOUS_EMAIL.equals(activeSession.getEmail()));
	}

	/**
	 * Sends the stored report once FeedbackActivity has made it ready, and stores a fresh one in
	 * its place, so that it is sent once.
	 */
	private void sendReadyReport() {
		final Object stored;
		try {
			// read returns null for a missing or unreadable file, and the instanceof test below
			// rejects that.
			stored = reportPreferences.read();
		} catch (ClassNotFoundException e) {
			// A stored class that can't be loaded is left in the file untouched.
			return;
		}
		if (!(stored instanceof Report) || !((Report) stored).ready) {
			return;
		}
		final Report report = (Report) stored;
		// The fresh report is written before the upload starts, so a resume during the upload
		// finds ready false and does not send it twice. A failed upload is not retried.
		reportPreferences.write(new Report());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null description sends no body, and a null e-mail leaves out that query
					// pair.
					request("POST", "/report", report.description, "appKey", appKey, "deviceId",
							activeSession.getDeviceId(), "email", activeSession.getEmail(), "rating",
							String.valueOf(report.rating));
				} catch (IOException e) {
					LibLog.d(TAG, "Report not sent: " + e);
				}
			}
		}, "Applause Report").start();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedActivity = activity;
		// Every resume of an activity in this process checks the store, so a report marked ready
		// is sent on the next resume.
		sendReadyReport();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Only the tracked activity clears the field, so a late pause of an older activity, after
		// a newer one resumed, does not drop the newer one.
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
