package com.norvavo.android.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.dialog.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import qaserver.QaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example of a host app, run under Robolectric: its activity starts the SDK with one call against
 * the QA server stand-in of stubs/, and a user signs in through the login dialog.
 * Run it with: mvn -B test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

	/**
	 * Static because Robolectric creates HostActivity itself. It must be set before buildActivity,
	 * since onCreate reads it during setup.
	 */
	static String serverUrl;

	/** The host app's activity. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Applause.startNewSession(this, "example-app", serverUrl);
		}
	}

	/** Runs the main looper while the SDK's requests finish in the background. */
	private static void runMainLooperUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds, and it returns quietly if the condition
		// never holds. The sleep gives background threads time, and idle() runs what they posted
		// to the main thread.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void signIn() throws Exception {
		final QaServer server = new QaServer(0, "example-app", Paths.get("stubs/users.txt"));
		serverUrl = server.url();
		try {
			Robolectric.buildActivity(HostActivity.class).setup();

			final WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.WINDOW_SERVICE);
			final ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
			final ListView users = windows.getViews().get(0).findViewById(R.id.applause_login_users_list);
			// The list fills once the server has answered the identify request.
			runMainLooperUntil(() -> users.getCount() > 0);
			System.out.println("Login dialog offers " + users.getCount() + " users for quick login");

			System.out.println("Signing in as " + ((User) users.getAdapter().getItem(0)).getEmail() + " ...");
			// A null view with position and id 0 selects the first row, the user whose e-mail was
			// just printed.
			users.performItemClick(null, 0, 0);
			runMainLooperUntil(() -> Applause.getClient().getActiveSession().getEmail() != null);
			System.out.println("Signed in as " + Applause.getClient().getActiveSession().getEmail()
					+ "; login dialog open: " + (windows.getViews().get(0) instanceof LoginDialog));
		} finally {
			server.stop();
		}
	}
}
