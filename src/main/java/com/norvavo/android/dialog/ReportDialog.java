/*
 * Offers a choice between reporting a problem and sending feedback; each dismisses the overlay and
 * hands off to the QaClient. The shake detector is disabled in show and enabled again in dismiss,
 * so a rotation's dismiss and show leave it disabled.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;

public class ReportDialog extends ApplauseDialog {

	private QaClient qaClient;

	public ReportDialog(Context context, QaClient qaClient) {
		super(context, R.layout.applause_report);

		this.qaClient = qaClient;
	}

	public void show() {
		super.show();

		Applause.getClient().getShakeDetector().disable();

		findViewById(R.id.applause_report_dialog_bug).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						qaClient.reportProblem();
					}
				});

		findViewById(R.id.applause_report_dialog_feedback).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						qaClient.sendFeedback(null);
					}
				});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The base class then dismisses again and consumes the key, so enable runs more than
			// once.
			dismiss();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		Applause.getClient().getShakeDetector().enable();
	}
}
