/*
 * A base activity that locks the screen orientation while it is in front. onResume saves the
 * requested orientation, then locks to portrait or landscape according to the screen condition.
 * onPause restores the saved value. Its static helper launches a subclass from a client's context.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.util.LibLog;

public class LockedActivity extends Activity{

	private int orientation;
	public static final String EXTRA_ANONYMOUS = "anonymous";
	
	@Override
	protected void onPause() {
		setRequestedOrientation(orientation);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Saved before the lock below replaces it, so onPause can restore it.
		orientation = getRequestedOrientation();

		//screen orientation
		ScreenCondition screenCondition = new ScreenCondition(this);
		final String screenOrientation = screenCondition.getScreenOrientation();
		
		// Any orientation name other than "portrait" locks to landscape.
		setRequestedOrientation(screenOrientation.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	protected static void startActivity(QaClient client, boolean anonymous, Class<? extends Activity> clazz) {
        Context context = client.getContext();

        Intent i = new Intent(context, clazz);
        // A new task is needed because the client's context may not be an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra(EXTRA_ANONYMOUS, anonymous);

        try {
            context.startActivity(i);
        } catch(ActivityNotFoundException e) {
            client.getShakeDetector().enable();
            String message = String.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?", clazz.getSimpleName());
            LibLog.d("Applause", message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }        
    }	
}
