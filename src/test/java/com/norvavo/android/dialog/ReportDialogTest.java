/*
 * Checks the report dialog after sign-in: a shake shows it and turns shake detection off. Its bug
 * choice closes it and opens FeedbackActivity with a screenshot, which is saved in the "applause"
 * report and shown as a thumbnail; its feedback choice opens the screen without one. Detection
 * stays off until the screen finishes.
 */
package com.norvavo.android.dialog;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import com.norvavo.android.HostApp;
import com.norvavo.android.R;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.util.InterprocessPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportDialogTest extends HostApp {

	@Test
	public void shakeShowsItAndBugOrFeedbackOpenTheFeedbackScreen() throws Exception {
		signIn();
		shake();
		assertTrue(dialog() instanceof ReportDialog);
		assertFalse(shakeDetectorOn());

		dialog().findViewById(R.id.applause_report_dialog_bug).performClick();
		assertNull(dialog());
		final Intent bug = shadowOf(app()).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), bug.getComponent().getClassName());
		final Report report = (Report) new InterprocessPreferences(app(), "applause").read();
		// A pixel value of 0 is fully transparent black, so a non-zero value at (160, 235) shows
		// the saved screenshot holds drawn content.
		assertNotEquals(0, BitmapFactory.decodeFile(report.screenshots.get(0)).getPixel(160, 235));
		assertFalse(shakeDetectorOn());
		final FeedbackActivity withScreenshot = Robolectric.buildActivity(FeedbackActivity.class, bug).setup().get();
		assertNotNull(thumbnail(withScreenshot).getDrawable());
		// Finishing the screen is what must bring detection back.
		withScreenshot.finish();
		assertTrue(shakeDetectorOn());

		final Intent feedback = openFeedbackScreen(R.id.applause_report_dialog_feedback);
		assertFalse(shakeDetectorOn());
		final FeedbackActivity without = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
		assertEquals(View.GONE, thumbnail(without).getVisibility());
	}
}
