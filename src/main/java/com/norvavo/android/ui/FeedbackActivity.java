/*
 * Shows a feedback form for a report read from interprocess preferences: a message field, a star
 * rating and a thumbnail of the first screenshot path, which can be expanded into an animated
 * full-size preview. The report object is shared state that the rating listener, sendReport and
 * the back handler each change before writing it back. Submitting through the next button checks
 * the message and rating, marks the report ready, stores it and finishes. Pressing back with the
 * preview closed clears the description, screenshots and overlays, stores that, and leaves.
 * onResume hides the preview each time, and finish re-enables the client's shake detector.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.util.InterprocessPreferences;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends LockedActivity {
	/**
	 * Used by both the show and hide animation sets, so opening and closing the preview each take
	 * half a second.
	 */
	private static final int animationDuration = 500; //in ms
	public static final String TAG = FeedbackActivity.class.getSimpleName();
	public static final String STATE_MESSAGE = "message";

	private ImageButton btnNext;
	private EditText etxMessage;
	private EditText messageEdit;
	private Bitmap bitmap;
	private TextView txtIncludesScreen;
	private ImageView previewLayout;
	
	private DisplayMetrics displayMetrics;

	/**
	 * Launches this screen as a new single-top task without animation, carrying the anonymous
	 * flag, through the base class helper.
	 */
	public static void start(QaClient client, boolean anonymous) {
        startActivity(client, anonymous, FeedbackActivity.class);
    }
	
	/**
	 * Form state read in onCreate; the rating listener, sendReport and onBackPressed change it,
	 * and each of them writes it back to the same preferences store.
	 */
	Report report;
	
	List<Bitmap> bigBitmap=new ArrayList<Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// The title feature has to be requested before setContentView below, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The stored report is read back as one object and cast to Report; a
		// ClassNotFoundException is only printed.
		InterprocessPreferences preferences = new InterprocessPreferences(this, "applause");
		try {
			report=(Report)preferences.read();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		displayMetrics = getResources().getDisplayMetrics();

		View problem = getLayoutInflater().inflate(R.layout.applause_feedback, null);
		setContentView(problem);

		messageEdit = (EditText) problem.findViewById(R.id.applause_feedback_message_edit);
		messageEdit.setText(report.description);
		messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {

		        // The keyboard closes whenever the message loses focus; dispatchTouchEvent clears
		        // that focus on taps outside the field, so tapping elsewhere hides the keyboard.
		        if(!hasFocus) {

		            InputMethodManager imm = (InputMethodManager)messageEdit.getContext().getSystemService(
		             Context.INPUT_METHOD_SERVICE);
		               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        }
		    }
		});
		
		//set rating bar
		RatingBar ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		ratingBar.setRating(0);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is truncated to an int, so 3.5 is stored as 3; 0 counts as "not
				// rated" and sendReport rejects it.
				report.rating=(int)rating;
								
			}
		});
		
		//keep the keyboard hidden when the window opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		btnNext = (ImageButton) findViewById(R.id.applause_feedback_btn_next);
		etxMessage = (EditText) findViewById(R.id.applause_feedback_message_edit);
		etxMessage.setText(report.description);
		final ViewGroup screenshot = (ViewGroup) problem.findViewById(R.id.applause_feedback_screenshot);
		screenshot.setClickable(true);
		final ImageView imgScreenshot = (ImageView) screenshot.getChildAt(0);
		screenshot.setOnClickListener(buttonsListener);
		screenshot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showScreenshotEditor(false);				
			}
		});
		
		
		// Only the first screenshot path is shown as the thumbnail; with none, it is hidden.
		if(!report.screenshots.isEmpty() && report.screenshots.get(0)!=null){
			try {
				// Only the first path is decoded, at full size.
				bitmap = BitmapFactory.decodeFile(report.screenshots.get(0));
			} catch (OutOfMemoryError mem) {
				// On OutOfMemoryError the warning icon is used instead, so the sizing code below
				// still has a bitmap to measure.
				bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.applause_ic_warn);
			}

			// Target length of the thumbnail's longer side in dp: 118 when the display is wider
			// than tall, 140 otherwise.
			float size = getWindow().getWindowManager().getDefaultDisplay().getWidth() > getWindow().getWindowManager().getDefaultDisplay().getHeight() ? 118 : 140;
			// The longer side gets the full size and the other side keeps the aspect ratio. For
			// example, a 1280x720 image in portrait gets 140 x 78.75 dp, which is 280 x 158 px at
			// density 2.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				RelativeLayout.LayoutParams screenshotLayoutParams = (RelativeLayout.LayoutParams) screenshot.getLayoutParams();
				RelativeLayout.LayoutParams newScreenshotLayoutParams = new RelativeLayout.LayoutParams(screenshotLayoutParams);
				newScreenshotLayoutParams.width = dipsToPixels(size);
				newScreenshotLayoutParams.height = dipsToPixels(size * bitmap.getHeight() / bitmap.getWidth());
				screenshot.setLayoutParams(newScreenshotLayoutParams);
			} else {
				RelativeLayout.LayoutParams screenshotLayoutParams = (RelativeLayout.LayoutParams) screenshot.getLayoutParams();
				RelativeLayout.LayoutParams newScreenshotLayoutParams = new RelativeLayout.LayoutParams(screenshotLayoutParams);
				newScreenshotLayoutParams.width = dipsToPixels(size * bitmap.getWidth() / bitmap.getHeight());
				newScreenshotLayoutParams.height = dipsToPixels(size);
				screenshot.setLayoutParams(newScreenshotLayoutParams);
			}

			imgScreenshot.setBackgroundColor(Color.BLACK);
			imgScreenshot.setImageBitmap(bitmap);
		} else{
			imgScreenshot.setVisibility(View.GONE);
		}
		
		btnNext.setOnClickListener(buttonsListener);
		
		// A saved message overrides the report description that was set above.
		if(savedInstanceState != null) {
			etxMessage.setText(savedInstanceState.getString(STATE_MESSAGE));
		}
		
		try{
			//preview image, shown with an animation
			previewLayout = (ImageView) findViewById(R.id.applause_screenshot_preview);
			// The preview shows the same bitmap as the thumbnail, so no second decode is needed.
			previewLayout.setImageBitmap(bitmap);
		}
		catch (OutOfMemoryError mem) {
			Toast.makeText(this, "There was not enough memory to start problem reporting tool", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Converts dp to pixels and rounds to the nearest pixel. For example, 7 dp at density 1.5
	 * gives 10.5 + 0.5, which is 11 px.
	 */
	protected int dipsToPixels(float dips) {
		return (int)(dips * displayMetrics.density + 0.5f);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(etxMessage != null) {
			// Saves the typed message, the rating as an int and the screenshot checkbox, under the
			// keys that onRestoreInstanceState reads.
			outState.putString(STATE_MESSAGE, etxMessage.getText().toString());
		}
		
		//save rating bar
		RatingBar ratingBar=(RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		outState.putInt("rating", (int)ratingBar.getRating());
		//save check box send screenshot
		CheckBox checkBox=(CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
		outState.putBoolean("sendScreenshot", checkBox.isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		String txt = savedInstanceState.getString(STATE_MESSAGE);
		// A missing message becomes an empty string. A missing checkbox value defaults to checked.
		etxMessage.setText(txt != null ? txt : "");
		//restore rating bar
		RatingBar ratingBar = (RatingBar) findViewById(R.id.applause_feedback_rating_bar);
		ratingBar.setRating(savedInstanceState.getInt("rating", 0));
		//restore check box send screenshot
		CheckBox checkBox = (CheckBox) findViewById(R.id.applause_feedback_include_screenshot_check_box);
		checkBox.setChecked(savedInstanceState.getBoolean("sendScreenshot", true));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// ignore item 1 while the preview is shown
		if(item.getItemId() == 1 && previewLayout.getVisibility() == View.VISIBLE)
			return true;
			
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// the menu is shown only while the preview is visible
		return previewLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onBackPressed(){
		// While the preview is open, back only animates it closed and stays on this screen.
		if(previewLayout.getVisibility() == View.VISIBLE) {
			hideScreenshotEditor();
		} else{
			InterprocessPreferences preferences = new InterprocessPreferences(this, "applause");
			// Discards the draft so the other process reads an empty report; the ready flag is
			// left as it was read.
			report.description=null;
			report.screenshots.clear();
			report.overlays.clear();
			
			CheckBox sendScreenshotCheckBox=(CheckBox)findViewById(R.id.applause_feedback_include_screenshot_check_box);
			if(!sendScreenshotCheckBox.isChecked()){
				report.screenshots.clear();
			}
			preferences.write(report);
			
			// The default back handling calls finish, so the shake detector is re-enabled here
			// too.
			super.onBackPressed();
		}
	}
	
	
	private void sendReport() {
		String message = etxMessage.getText().toString();

		// The checks run in order: a message of 1 to 9 characters fails first, then a zero rating,
		// then an empty message. So an empty message with no rating shows the rating toast, and a
		// 10-character message passes.
		if(message != null && message.length() > 0 && message.length() < 10) {
			Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
			return;
		}
		if (report.rating==0){
			Toast.makeText(this, R.string.applause_feedback_toast_no_rating, Toast.LENGTH_LONG).show();
			return;
		}
		if(message.length()==0){
			Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
			return;
		}
		report.description = message;
		// The report is marked ready before it is written, so the reader sees a finished
		// submission.
		report.ready=true;
					
		writeReportToSharedPreferences();
		finish(); //close activity_feedback
	}
	
	/**
	 * With fast set, the preview simply appears. Otherwise it grows from the thumbnail's size
	 * ratio to full size, for example 280/1080 ≈ 0.26, while it slides from the thumbnail's window
	 * position to its own place.
	 */
	private void showScreenshotEditor(boolean fast) {
	    final View big = previewLayout;
	    final View small = findViewById(R.id.applause_feedback_screenshot);

	   if(fast){
	    //show preview layout
	    big.setVisibility(View.VISIBLE);
	    big.invalidate();
	   }
	   else
	   {
	    //animate preview layout
	    ScaleAnimation scaleAnimation = new ScaleAnimation((float)small.getWidth() / big.getWidth(), 1.0f, (float)small.getHeight() / big.getHeight(), 1.0f);
	    scaleAnimation.setDuration(animationDuration);
	    scaleAnimation.setFillEnabled(true);
	    // Fill-before holds the first, thumbnail-sized frame from the start, so the preview never
	    // flashes at full size; fill-after keeps the final frame.
	    scaleAnimation.setFillBefore(true);
	    scaleAnimation.setFillAfter(true);

	    //-----
	    // calculate correct places
	    int location[] = new int[2];
	    small.getLocationInWindow(location);

	    // The start offsets are the thumbnail's position in the window plus its padding, so the
	    // preview starts over the thumbnail's content.
	    TranslateAnimation translateAnimation = new TranslateAnimation(location[0] + small.getPaddingLeft(), 0, location[1] + small.getPaddingTop(), 0);
	    translateAnimation.setDuration(animationDuration);
	    translateAnimation.setFillEnabled(true);
	    translateAnimation.setFillBefore(true);
	    translateAnimation.setFillAfter(true);
	    //---------

	    AnimationSet animationSet = new AnimationSet(true);
	    animationSet.addAnimation(scaleAnimation);
	    animationSet.addAnimation(translateAnimation);
	    animationSet.setFillEnabled(true);
	    animationSet.setFillBefore(true);
	    animationSet.setFillAfter(true);
	    animationSet.setAnimationListener(new Animation.AnimationListener() {

	     @Override
	     public void onAnimationStart(Animation animation) {
	      //show screen
	      big.setVisibility(View.VISIBLE);
	      big.invalidate();
	      // show border
	      big.setPadding(1, 1, 1, 1);
	     }

	     @Override
	     public void onAnimationRepeat(Animation animation) {
	     }

	     @Override
	     public void onAnimationEnd(Animation animation) {
	      // disable the border
	      big.setClickable(true);
	      big.setAnimation(null);
	      big.setPadding(0, 0, 0, 0);
	     }
	    });
	    
	    big.startAnimation(animationSet);
	    
	   }
	  }


	
	/**
	 * Reverses showScreenshotEditor: the preview shrinks and slides back onto the thumbnail, and
	 * only at the end is it set to GONE, which lets onBackPressed and the menu checks treat it as
	 * closed.
	 */
	private void hideScreenshotEditor() {
		final View big = previewLayout;
		final View small = findViewById(R.id.applause_feedback_screenshot);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, (float)small.getWidth() / big.getWidth(), 1.0f, (float)small.getHeight() / big.getHeight());
		scaleAnimation.setDuration(animationDuration);
		scaleAnimation.setFillEnabled(true);
		scaleAnimation.setFillAfter(true);

		//-----
		// calculate correct places
		int location[] = new int[2];
		small.getLocationInWindow(location);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, location[0] + small.getPaddingLeft(), 0, location[1] + small.getPaddingTop());
		translateAnimation.setDuration(animationDuration);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);
		//---------

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setFillEnabled(true);
		animationSet.setFillAfter(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// we want to switch off user interaction during animation
				big.setClickable(false);
				big.setPadding(1, 1, 1, 1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				big.setVisibility(View.GONE);
				big.setAnimation(null);
				big.setPadding(0, 0, 0, 0);
			}
		});
		big.startAnimation(animationSet);
	}
	
	private final View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the next button's id leads to sendReport; any other view using this listener is
			// ignored.
			if (v.getId() == R.id.applause_feedback_btn_next) {
				sendReport();
			}
		}
	};
		
	private void writeReportToSharedPreferences(){
		InterprocessPreferences sharedPreferences = new InterprocessPreferences(this, "applause");
		// messageEdit is the same view id as etxMessage, so this stores the text that sendReport
		// has just checked.
		report.description=messageEdit.getText().toString();
		sharedPreferences.write(report);		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Compares the touch point with the field's visible rectangle and clears focus on any
		// touch outside it while the field is focused.
		Rect r = new Rect();
		etxMessage.getGlobalVisibleRect(r);
		if(etxMessage.hasFocus() && !r.contains((int)ev.getX(), (int)ev.getY())) {
			etxMessage.clearFocus();
		}

		// The event is always passed on, so the touch still reaches its target.
		return super.dispatchTouchEvent(ev);
	}


	@Override
	protected void onResume() {
		super.onResume();
		final View big = previewLayout;
		// Every resume starts with the preview hidden and cleared of leftover animation and
		// border, whatever state it was in when the screen was paused.
		big.setVisibility(View.INVISIBLE);
		big.setAnimation(null);
		big.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void finish() {
	   super.finish();
	   // Re-arms shake detection on every way of closing: submit, back and the out-of-memory path.
	   Applause.getClient().getShakeDetector().enable();
	}
}
