/*
 * Reports the screen orientation by reading the context's current resource configuration on each
 * call, so the answer follows rotations.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the screen's state from the current configuration.
 */
public class ScreenCondition {

	private final Context context;

	public ScreenCondition(Context context) {
		this.context = context;
	}

	/**
	 * @return "landscape" or "portrait".
	 */
	public String getScreenOrientation() {
		final int orientation = context.getResources().getConfiguration().orientation;
		// Any value other than landscape, including undefined or square, is reported as portrait.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}
}
