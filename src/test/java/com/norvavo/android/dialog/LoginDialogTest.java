/*
 * Exercises the login dialog against a QA server: quick login from the user list, the manual page
 * shown before identify answers, three ways to sign in anonymously, cached credentials and their
 * removal after a refused password, and an unknown app key. Each test calls startHost and polls
 * background work with waitUntil. shownPage reads the flipper, where the tests expect 0 for the
 * quick-login list and 1 for the manual page.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.norvavo.android.HostApp;
import com.norvavo.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LoginDialogTest extends HostApp {

	private static EditText field(LoginDialog login, int id) {
		return login.findViewById(id);
	}

	private static int shownPage(LoginDialog login) {
		return ((ViewFlipper) login.findViewById(R.id.applause_login_layouts_flipper)).getDisplayedChild();
	}

	@Test
	public void quickLoginSignsInTheChosenUser() {
		final ListView users = startHost(APP_KEY).findViewById(R.id.applause_login_users_list);
		// The list fills once identify has answered; three is the user count these tests expect
		// from the host's server.
		waitUntil(() -> users.getCount() == 3);
		assertEquals(0, shownPage((LoginDialog) dialog()));
		assertFalse(shakeDetectorOn());

		// A null view at position 1 picks the second user. The list must be empty at once, checked
		// before waiting for the session.
		users.performItemClick(null, 1, 1);
		assertEquals(0, users.getCount());
		waitUntil(() -> session().getEmail() != null);
		assertEquals("reviewer@qa.example", session().getEmail());
		assertTrue(shakeDetectorOn());
		assertNull(dialog());
	}

	@Test
	public void theManualPageShowsWithoutWaitingForIdentifyAndTheQuickListOnceItAnswers() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean answered = new AtomicBoolean();
		// Port 0 with a backlog of 1 on loopback gives a free port. The thread below holds the
		// identify answer until release counts down or 5 seconds pass.
		try (ServerSocket slowServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket identify = slowServer.accept()) {
					release.await(5, TimeUnit.SECONDS);
					answered.set(true);
					// A bare HTTP/1.0 reply with no Content-Length, so the body ends when the
					// socket closes. Its single e-mail is why the list later counts 1.
					identify.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\ntester@qa.example".getBytes(StandardCharsets.UTF_8));
				} catch (IOException | InterruptedException e) {
					throw new AssertionError(e);
				}
			}).start();
			final LoginDialog login = startHost(APP_KEY,
					"http://" + slowServer.getInetAddress().getHostAddress() + ":" + slowServer.getLocalPort());
			// Still false here, so startHost returned and page 1 was showing without waiting for
			// identify.
			assertFalse(answered.get());
			assertEquals(1, shownPage(login));

			release.countDown();
			final ListView users = login.findViewById(R.id.applause_login_users_list);
			waitUntil(() -> users.getCount() == 1);
			assertEquals(0, shownPage(login));
		}
	}

	@Test
	public void anonymousLoginByItsButtonTheBackKeyOrAClickOutside() {
		// Way 0 taps the anonymous button, 1 sends the back key and 2 clicks child 0; each pass
		// calls startHost again.
		for (int way = 0; way < 3; way++) {
			final LoginDialog login = startHost(APP_KEY);
			if (way == 0) {
				login.findViewById(R.id.applause_login_btn_anon_login).performClick();
			} else if (way == 1) {
				login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				login.getChildAt(0).performClick();
			}
			waitUntil(() -> session().getEmail() != null);
			assertEquals(LoginDialog.ANONYMOUS_EMAIL, session().getEmail());
			assertNull(dialog());
		}
	}

	@Test
	public void manualLoginCachesTheFieldsEncryptedAndAWrongPasswordClearsThem() {
		LoginDialog login = startHost(APP_KEY);
		field(login, R.id.applause_login_email_edit).setText("lead@qa.example");
		field(login, R.id.applause_login_password_edit).setText("secret3");
		login.findViewById(R.id.applause_login_btn_login).performClick();
		waitUntil(() -> session().getEmail() != null);
		assertEquals("lead@qa.example", session().getEmail());
		assertNull(dialog());
		// Exactly two entries, and their text may show neither the password nor the word
		// "password", so keys and values are not kept as plain text.
		final Map<String, ?> cached = app().getSharedPreferences("cachedlogin", Context.MODE_PRIVATE).getAll();
		assertEquals(2, cached.size());
		assertFalse(cached.toString().contains("secret3") || cached.toString().contains("password"));

		login = startHost(APP_KEY);
		assertEquals("lead@qa.example", field(login, R.id.applause_login_email_edit).getText().toString());
		assertEquals("secret3", field(login, R.id.applause_login_password_edit).getText().toString());
		// A password the test expects to be refused. It must keep this dialog, leave the session
		// without an e-mail and empty the whole cache, not just the password.
		field(login, R.id.applause_login_password_edit).setText("secret1");
		login.findViewById(R.id.applause_login_btn_login).performClick();
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.applause_toast_bad_credentials)));
		assertSame(login, dialog());
		assertNull(session().getEmail());
		assertTrue(app().getSharedPreferences("cachedlogin", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void unknownAppKeyOffersTheManualPageAndShowsTheCantRunAlert() {
		final LoginDialog login = startHost("unknown-app");
		assertEquals(1, shownPage(login));

		login.findViewById(R.id.applause_login_btn_anon_login).performClick();
		// The login answer arrives in the background. The alert then replaces the login dialog as
		// the current one, and the session stays empty.
		waitUntil(() -> dialog() instanceof AlertDialog);
		final AlertDialog alert = (AlertDialog) dialog();
		assertEquals(app().getString(R.string.applause_alert_cant_run_title), alert.title.getText().toString());
		assertNull(session().getEmail());

		// The positive button must close the alert and bring back the same login dialog.
		alert.positiveBtn.performClick();
		assertSame(login, dialog());
	}
}
