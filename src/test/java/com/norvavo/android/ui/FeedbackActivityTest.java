/*
 * Drives FeedbackActivity after sign-in. Its send helper fills the message and rating, taps Next
 * and returns the latest toast. One test checks that an accepted report reaches the server after
 * the host resumes and is sent only once. The other checks the refusals and that back clears the
 * stored report.
 */
package com.norvavo.android.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.norvavo.android.HostApp;
import com.norvavo.android.R;
import com.norvavo.android.messages.Report;
import com.norvavo.android.util.InterprocessPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FeedbackActivityTest extends HostApp {

	private FeedbackActivity openFeedback() {
		signIn();
		host.pause();
		return Robolectric.buildActivity(FeedbackActivity.class,
				openFeedbackScreen(R.id.applause_report_dialog_bug)).setup().get();
	}

	/** Types the message, sets the rating and taps Next; returns the toast it gave, if any. */
	private static String send(FeedbackActivity feedback, String message, int rating) {
		// Reset first so that a toast from an earlier send is not taken for this one; null then
		// means Next showed no toast.
		ShadowToast.reset();
		((EditText) feedback.findViewById(R.id.applause_feedback_message_edit)).setText(message);
		((RatingBar) feedback.findViewById(R.id.applause_feedback_rating_bar)).setRating(rating);
		feedback.findViewById(R.id.applause_feedback_btn_next).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aSentReportReachesTheServerOnce() {
		final FeedbackActivity feedback = openFeedback();
		assertNull(send(feedback, "The list jumps back to the top.", 4));
		assertTrue(feedback.isFinishing());
		assertTrue(shakeDetectorOn());

		// The test looks for the upload only after resuming the host, which openFeedback paused.
		host.resume();
		waitUntil(() -> server.reports.size() == 1);
		final Map<String, String> report = server.reports.get(0);
		assertEquals("The list jumps back to the top.", report.get("description"));
		assertEquals("4", report.get("rating"));
		assertEquals("tester@qa.example", report.get("email"));

		// A second pause and resume, with the main looper idled, must not send the report again.
		host.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, server.reports.size());
	}

	@Test
	public void shortOrEmptyMessagesAndNoRatingAreRefusedAndBackClearsTheReportWhichReopensWithoutAThumbnail() throws Exception {
		final FeedbackActivity feedback = openFeedback();
		final String noMessage = app().getString(R.string.applause_problem_toast_no_message);
		final String noRating = app().getString(R.string.applause_feedback_toast_no_rating);
		// "Too short", nine characters, gets the same toast as an empty message. A long enough
		// message with rating 0 gets the rating toast instead. None of these finishes the
		// activity.
		assertEquals(noMessage, send(feedback, "Too short", 4));
		assertEquals(noRating, send(feedback, "The list jumps back to the top.", 0));
		assertEquals(noMessage, send(feedback, "", 4));
		assertFalse(feedback.isFinishing());

		feedback.onBackPressed();
		// Back must clear the description and screenshots and leave ready false in the report
		// stored under "applause".
		final Report report = (Report) new InterprocessPreferences(app(), "applause").read();
		assertNull(report.description);
		assertTrue(report.screenshots.isEmpty());
		assertFalse(report.ready);
		assertTrue(feedback.isFinishing());

		// Built with no intent, the reopened screen must hide the thumbnail now that the stored
		// report has no screenshots.
		final FeedbackActivity reopened = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(View.GONE, thumbnail(reopened).getVisibility());
	}
}
