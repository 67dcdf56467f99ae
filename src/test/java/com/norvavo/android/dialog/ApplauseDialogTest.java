/*
 * Checks how ApplauseDialog closes. A click on child 0 closes it and calls the dismiss listener
 * only while outside-click dismissal is on, and the back key closes it without the listener. A
 * size change must keep the same login dialog and its typed text.
 */
package com.norvavo.android.dialog;

import android.view.KeyEvent;
import android.widget.EditText;

import com.norvavo.android.HostApp;
import com.norvavo.android.R;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class ApplauseDialogTest extends HostApp {

	/**
	 * A one-element array lets the listener lambda count into it, and JUnit makes a new test
	 * instance per method, so every count starts at 0.
	 */
	private final int[] dismissCalls = {0};

	private ApplauseDialog showDialog() {
		final ApplauseDialog dialog = new ApplauseDialog(app(), R.layout.applause_report);
		dialog.setOnDismissListener(() -> dismissCalls[0]++);
		dialog.show();
		assertSame(dialog, dialog());
		return dialog;
	}

	@Test
	public void clickOutsideCallsTheListenerAndClosesUnlessTurnedOff() {
		final ApplauseDialog dialog = showDialog();
		// Neither this click on child 1 nor the later click on child 0 with the flag off may close
		// the dialog or call the listener.
		dialog.getChildAt(1).performClick();
		dialog.setDismissOnClickOutside(false);
		dialog.getChildAt(0).performClick();
		assertSame(dialog, dialog());
		assertEquals(0, dismissCalls[0]);

		dialog.setDismissOnClickOutside(true);
		dialog.getChildAt(0).performClick();
		assertNull(dialog());
		assertEquals(1, dismissCalls[0]);
	}

	@Test
	public void backClosesWithoutTheListener() {
		showDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(dialog());
		assertEquals(0, dismissCalls[0]);
	}

	@Test
	public void rotationRebuildKeepsWhatTheLoginFieldsHeld() {
		final LoginDialog login = startHost(APP_KEY);
		((EditText) login.findViewById(R.id.applause_login_email_edit)).setText("typed@qa.example");
		// Swaps width and height, as turning a 320x470 view to 470x320 would; idleFor then runs
		// the tasks due on the dialog's looper in the next 10 ms.
		login.onSizeChanged(470, 320, 320, 470);
		shadowOf(login.getHandler().getLooper()).idleFor(Duration.ofMillis(10));

		assertSame(login, dialog());
		assertEquals("typed@qa.example",
				((EditText) login.findViewById(R.id.applause_login_email_edit)).getText().toString());
	}
}
