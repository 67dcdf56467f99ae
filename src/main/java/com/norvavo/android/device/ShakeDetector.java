/*
 * Turns accelerometer readings into a shake signal. enable registers this listener, each reading's
 * magnitude is compared with a gravity threshold, and a shake opens a ReportDialog for the client.
 * The listener stays registered until disable is called.
 */
package com.norvavo.android.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.logic.QaClient;

/**
 * Listens to the accelerometer while enabled and shows the report dialog on a shake.
 */
public class ShakeDetector implements SensorEventListener {

	/** Acceleration, in multiples of gravity, above which a movement counts as a shake. */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

	private final QaClient client;
	private final SensorManager sensorManager;

	public ShakeDetector(QaClient client) {
		this.client = client;
		sensorManager = (SensorManager) client.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public void enable() {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void disable() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		// Divides the length of the acceleration vector by g. At rest this is about 1, and the 2.5
		// threshold needs roughly 24.5 m/s².
		final double gravities = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gravities > SHAKE_THRESHOLD_GRAVITY) {
			// A dialog is created for every reading above the threshold; this method keeps no
			// record of one already shown.
			new ReportDialog(client.getContext(), client).show();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
