/*
 * Base class for Robolectric tests that run the SDK end to end against a local QaServer. Before
 * each test, a server is created with port 0 and the shadow sensor manager gets an accelerometer;
 * after each test the server stops. startHost launches HostActivity, whose onCreate calls
 * Applause.startNewSession, and returns the login dialog found among the window manager's views.
 * The helpers then act as the user by signing in, shaking and clicking. waitUntil drives the main
 * looper so that results posted by the SDK's background threads get handled.
 */
package com.norvavo.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavo.android.dialog.ApplauseDialog;
import com.norvavo.android.dialog.LoginDialog;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.ui.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import qaserver.QaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test harness: a host app that starts the SDK against the QA server stand-in, and the hands of
 * its user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostApp {

	protected static final String APP_KEY = "test-app";

	protected QaServer server;
	protected ActivityController<HostActivity> host;

	/** The host app's activity: it starts the SDK as a host app does. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final TextView content = new TextView(this);
			content.setText("Host app");
			setContentView(content);
			// The key and URL arrive as intent extras, so tests can start the SDK with any key or
			// server.
			Applause.startNewSession(this, getIntent().getStringExtra("appKey"), getIntent().getStringExtra("serverUrl"));
		}
	}

	@Before
	public void startServer() throws IOException {
		// The stub users file path is relative to the working directory of the test run.
		server = new QaServer(0, APP_KEY, Paths.get("stubs/users.txt"));
		// Registers an accelerometer with the shadow sensor manager, so ShakeDetector.enable and
		// shake find one.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the host app, which shows the login dialog. */
	protected LoginDialog startHost(String appKey) {
		return startHost(appKey, server.url());
	}

	protected LoginDialog startHost(String appKey, String serverUrl) {
		final Intent intent = new Intent(app(), HostActivity.class).putExtra("appKey", appKey)
				.putExtra("serverUrl", serverUrl);
		// setup runs create, start, postCreate, resume and visible, so the SDK starts and the
		// client sees the resume.
		host = Robolectric.buildActivity(HostActivity.class, intent).setup();
		// The cast expects the login dialog to be the topmost overlay right after start.
		return (LoginDialog) dialog();
	}

	/** Starts the host app and picks the first user of the quick-login list. */
	protected void signIn() {
		final ListView users = startHost(APP_KEY).findViewById(R.id.applause_login_users_list);
		// The list fills once the identify answer arrives from its background thread.
		waitUntil(() -> users.getCount() > 0);
		// Row 0 is the first user listed in the stub file.
		users.performItemClick(null, 0, 0);
		// Only a successful login sets the e-mail, and that happens on the main thread that
		// waitUntil drives.
		waitUntil(() -> session().getEmail() != null);
	}

	protected static QaSession session() {
		return Applause.getClient().getActiveSession();
	}

	/** @return The topmost overlay dialog, or null when none is shown. */
	protected static ApplauseDialog dialog() {
		// Keeps the last ApplauseDialog in the window manager's list, taking the last one as
		// topmost.
		ApplauseDialog top = null;
		final ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view instanceof ApplauseDialog) {
				top = (ApplauseDialog) view;
			}
		}
		return top;
	}

	/** Runs the main looper while the background requests finish, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Allows at most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds,
		// before the final assert fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling runs the Runnables posted to the main looper, such as QaLoginHandler's
			// finishLogin.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static SensorManager sensorManager() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	protected static boolean shakeDetectorOn() {
		// True while the client's ShakeDetector is registered: after a successful login and until
		// sendFeedback disables it.
		return shadowOf(sensorManager()).hasListener(Applause.getClient().getShakeDetector());
	}

	protected static void shake() {
		// These values give about 32.0 m/s², roughly 3.26 g, which is above ShakeDetector's 2.5
		// threshold, so the report dialog opens.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {12f, 28f, 9.8f}).setTimestamp(1).build());
	}

	/** @return The feedback screen's screenshot thumbnail. */
	protected static ImageView thumbnail(FeedbackActivity feedback) {
		// Assumes the thumbnail is the first child of the screenshot container.
		return (ImageView) ((ViewGroup) feedback.findViewById(R.id.applause_feedback_screenshot)).getChildAt(0);
	}

	/** Shakes, clicks a button of the report dialog, and returns the feedback screen's intent. */
	protected static Intent openFeedbackScreen(int buttonId) {
		shake();
		// dialog() finds the report dialog that the shake just opened.
		dialog().findViewById(buttonId).performClick();
		// Robolectric records started activities instead of launching them, so the test inspects
		// the intent rather than a running screen.
		return shadowOf(app()).getNextStartedActivity();
	}
}
