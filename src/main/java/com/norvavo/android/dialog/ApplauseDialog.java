/*
 * Draws a full-screen overlay straight through the WindowManager: a half-transparent black
 * backdrop with a layout resource centred on top. The constructor builds the views, show adds this
 * view to the window and dismiss removes it. When both sides change size, as on rotation, the
 * dialog saves its state, removes itself, rebuilds, shows again and restores the state, with
 * subclasses supplying that state.
 */
package com.norvavo.android.dialog;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class ApplauseDialog extends FrameLayout {

	final WindowManager windowManager;

	protected final Application application;
	private int resId;
	/**
	 * Bound to the looper of the thread that builds the dialog, so rotate's rebuild runs on that
	 * thread.
	 */
	private final Handler uiHandler;
	
	PopupWindow.OnDismissListener onDismissListener;
	
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public boolean getDismissOnClickOutside() {
		return dismissOnClickOutside;
	}

	public void setDismissOnClickOutside(boolean dismissOnClickOutside) {
		this.dismissOnClickOutside = dismissOnClickOutside;
	}

	private boolean dismissOnClickOutside = true;

	public ApplauseDialog(Context context, int resId) { 
		super(context);	

		this.resId = resId;
		
		application = (Application) context.getApplicationContext();

		windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

		attachViews();

		uiHandler = new Handler(Looper.myLooper());
	}

	void attachViews() {
		// Clearing first lets a rotation replace the old views instead of stacking new ones on
		// top.
		removeAllViews();

		FrameLayout background = new FrameLayout(application);
		background.setBackgroundColor(Color.parseColor("#7F000000"));

		View content = LayoutInflater.from(application).inflate(resId, null);

		addView(background);

		LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		contentParams.setMargins(20, 20, 20, 20);
		addView(content, contentParams);

		background.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A backdrop tap notifies onDismissListener only here; dismiss itself never calls
				// the listener.
				if (dismissOnClickOutside) {
					if (onDismissListener!=null)
						onDismissListener.onDismiss();
					
					dismiss();
				}									
			}
		});
		// Consumes clicks on the content so they don't reach the background
		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first layout, where the old size is 0, and a change of one side only: 480x800
		// to 800x480 rotates, 480x800 to 480x700 does not.
		if (oldh != 0 && oldw != 0) {
			if (w != oldw && h != oldh) {
				rotate();
			}
		}
	}

	void rotate() {
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// State is read from the old views before they are removed and applied to the new
				// ones only after show has attached them.
				Bundle b = saveState();
				dismiss();
				attachViews();
				show();
				restoreState(b);
			}
		}, 10);
	}

	protected Bundle saveState() {
		Bundle b = new Bundle();
		return b;
	}

	protected void restoreState(Bundle state) {

	}

	public void show() {
		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(0);
		layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.format = PixelFormat.TRANSPARENT;

		windowManager.addView(this, layoutParams);
	}

	public void dismiss() {
		try {
			// Any exception, such as the one thrown when the view is not attached, is swallowed,
			// so a repeated dismiss does nothing.
			windowManager.removeViewImmediate(this);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only the key code is checked, so the down and up events of one back press each dismiss;
		// the second removal fails quietly.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
