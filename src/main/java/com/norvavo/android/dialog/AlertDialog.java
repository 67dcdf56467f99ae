/*
 * Shows a generic message dialog with an optional title, body and up to two buttons, each given as
 * a string resource id. The base constructor calls attachViews, which finds the four views and
 * hides them all. Each setter fills one view, makes it visible and records its id, so show can
 * apply the texts and listeners again after the base class rebuilds the views on rotation.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavo.android.R;

public class AlertDialog extends ApplauseDialog {

	TextView title;
	TextView body;
	Button positiveBtn;
	Button negativeBtn;
	
	/**
	 * A resource id of 0 marks a part as never set, since show only re-applies ids greater than 0.
	 */
	private int titleResId;
	private int bodyResId;
	private int positiveBtnResId;
	private OnClickListener positiveBtnOnClickListener;
	private int negativeBtnResId;
	private OnClickListener negativeBtnOnClickListener;
	
	public AlertDialog(Context context) { 
		super(context, R.layout.applause_dialog_generic);
	}
	
	/**
	 * The view is added to the window first, then every recorded part is applied again, so views
	 * that attachViews has just rebuilt and hidden get their text back.
	 */
	public void show() {
		super.show();
		if (titleResId > 0) setTitleText(titleResId);
		if (bodyResId > 0) setBodyText(bodyResId);
		if (positiveBtnResId > 0) setPositiveButton(positiveBtnResId, positiveBtnOnClickListener);
		if (negativeBtnResId > 0) setNegativeButton(negativeBtnResId, negativeBtnOnClickListener);
	}
	
	@Override
	void attachViews() {
		super.attachViews();

		title = (TextView) findViewById(R.id.applause_generic_dialog_title);
		title.setVisibility(View.GONE);
		
		body = (TextView) findViewById(R.id.applause_generic_dialog_body);
		body.setVisibility(View.GONE);
		
		positiveBtn = (Button) findViewById(R.id.applause_generic_dialog_positive_btn);
		positiveBtn.setVisibility(View.GONE);
		
		negativeBtn = (Button) findViewById(R.id.applause_generic_dialog_negative_btn);
		negativeBtn.setVisibility(View.GONE);
	}

	public void setTitleText(int resId) {
		titleResId = resId;
		title.setText(resId);
		title.setVisibility(View.VISIBLE);
	}

	public void setBodyText(int resId) {
		bodyResId = resId;
		body.setText(resId);
		body.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(int resId, OnClickListener onClickListener) {
		positiveBtnResId = resId;
		positiveBtnOnClickListener = onClickListener;
		// Throws IllegalArgumentException before the button is touched, so a rejected call leaves
		// the button as it was.
		if (onClickListener == null) {
			throw new IllegalArgumentException ("Button onClickListener can't be null");
		}
		positiveBtn.setText(resId);
		positiveBtn.setVisibility(View.VISIBLE);
		positiveBtn.setOnClickListener(onClickListener);
	}

	public void setNegativeButton(int resId, OnClickListener onClickListener) {
		negativeBtnResId = resId;
		negativeBtnOnClickListener = onClickListener;
		if (onClickListener == null) {
			throw new IllegalArgumentException ("Button onClickListener can't be null");
		}
		negativeBtn.setText(resId);
		negativeBtn.setVisibility(View.VISIBLE);
		negativeBtn.setOnClickListener(onClickListener);
	}
}
