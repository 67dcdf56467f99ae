/*
 * Checks the orientation lock on FeedbackActivity: while resumed it asks for the current
 * orientation, and once paused it asks for none. Also checks that LockedActivity.startActivity
 * with an undeclared activity shows a toast and turns shake detection back on.
 */
package com.norvavo.android.ui;

import android.content.pm.ActivityInfo;

import com.norvavo.android.Applause;
import com.norvavo.android.HostApp;
import com.norvavo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockedActivityTest extends HostApp {

	@Test
	public void orientationIsPinnedWhileResumedAndRestoredOnPause() {
		signIn();
		final ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class,
				openFeedbackScreen(R.id.applause_report_dialog_feedback)).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, feedback.get().getRequestedOrientation());
		feedback.pause();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, feedback.get().getRequestedOrientation());

		// The qualifiers change while the activity is paused, so the next resume must pin
		// landscape. The lock follows the configuration at each resume, not the first one.
		RuntimeEnvironment.setQualifiers("land");
		feedback.resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, feedback.get().getRequestedOrientation());
	}

	@Test
	public void anUndeclaredActivityGivesAToastAndTurnsShakeDetectionBackOn() {
		signIn();
		// Turned off first, so the final assert shows that the failed start turned it back on.
		Applause.getClient().getShakeDetector().disable();
		// Makes Robolectric refuse to start activities the manifest does not declare, as a device
		// would.
		shadowOf(app()).checkActivities(true);
		LockedActivity.startActivity(Applause.getClient(), false, LockedActivity.class);
		assertEquals("Activity LockedActivity not found in AndroidManifest.xml - did you forget to add it?",
				ShadowToast.getTextOfLatestToast());
		assertTrue(shakeDetectorOn());
	}
}
