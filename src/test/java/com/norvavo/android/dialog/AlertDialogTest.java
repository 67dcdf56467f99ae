/*
 * Checks AlertDialog's visibility rules through its package-visible views. After only a title is
 * set and the dialog shown, the title is visible while the body and positive button stay gone.
 */
package com.norvavo.android.dialog;

import android.view.View;

import com.norvavo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

	@Test
	public void partsStayHiddenUntilSetAndANullButtonListenerIsRefused() {
		final AlertDialog alert = new AlertDialog(RuntimeEnvironment.getApplication());
		alert.setTitleText(R.string.applause_alert_cant_run_title);
		alert.show();
		assertEquals(View.VISIBLE, alert.title.getVisibility());
		assertEquals(View.GONE, alert.body.getVisibility());
		assertEquals(View.GONE, alert.positiveBtn.getVisibility());

		try {
			// A null listener must be refused with IllegalArgumentException; fail runs only if the
			// listener was accepted.
			alert.setNegativeButton(R.string.applause_alert_ok, null);
			fail("a null listener was taken");
		} catch (IllegalArgumentException expected) {
			// The refused call must leave the negative button hidden, so a rejected setter changes
			// no view.
			assertEquals(View.GONE, alert.negativeBtn.getVisibility());
		}
	}
}
