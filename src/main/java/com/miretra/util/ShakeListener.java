package com.miretra.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer. It tells of a shake (three jolts, each within half a second of the
 * one before), of each jolt as a flick, and of the device's rotation in steps of 90 degrees:
 * 0 = landscape with its top to the left, 90 = upright portrait, 180 = landscape with its top to
 * the right, 270 = upside-down portrait.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();

		void onRotationChange(int rotation);

		/**
		 * A jolt: direction is the axis of the largest change (0 x, 1 y, 2 z), dx, dy, dz the
		 * change since the reading before, in m/s².
		 */
		void onFlick(int direction, float dx, float dy, float dz);
	}

	/** Acceleration beyond gravity, in m/s², that counts as a jolt. */
	private static final float JOLT_THRESHOLD = 8f;
	private static final long MIN_JOLT_GAP_NS = 100000000L;
	private static final long MAX_JOLT_GAP_NS = 500000000L;
	private static final int JOLTS_PER_SHAKE = 3;
	/** Degrees from a step of 90 within which a steady device counts as turned to that step. */
	private static final double ROTATION_TOLERANCE = 30;

	private final SensorManager sensorManager;
	private OnShakeListener listener;
	private int rotation;
	private int jolts;
	private long lastJoltTime = Long.MIN_VALUE / 2;
	private float[] lastValues;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	/** Starts listening; throws UnsupportedOperationException when there is no accelerometer. */
	public void resume() {
		Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null
				|| !sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
			throw new UnsupportedOperationException("No accelerometer");
		}
	}

	public void pause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/** The last rotation seen, in degrees (0 = landscape). */
	public int getRotation() {
		return rotation;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double force = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
		if (force > JOLT_THRESHOLD) {
			onJolt(event.timestamp, x, y, z);
		} else if (Math.abs(z) < SensorManager.GRAVITY_EARTH / 2) {
			// Held up rather than lying flat: gravity gives the rotation.
			double angle = Math.toDegrees(Math.atan2(y, x));
			int step = (int) Math.round(angle / 90) * 90;
			int newRotation = (step + 360) % 360;
			if (Math.abs(angle - step) <= ROTATION_TOLERANCE && newRotation != rotation) {
				rotation = newRotation;
				if (listener != null) {
					listener.onRotationChange(rotation);
				}
			}
		}
		lastValues = new float[] { x, y, z };
	}

	private void onJolt(long time, float x, float y, float z) {
		if (time - lastJoltTime < MIN_JOLT_GAP_NS) {
			return;
		}
		jolts = (time - lastJoltTime <= MAX_JOLT_GAP_NS) ? jolts + 1 : 1;
		lastJoltTime = time;
		if (listener == null) {
			return;
		}
		if (lastValues != null) {
			float dx = x - lastValues[0];
			float dy = y - lastValues[1];
			float dz = z - lastValues[2];
			int direction = Math.abs(dx) >= Math.abs(dy) ? (Math.abs(dx) >= Math.abs(dz) ? 0 : 2) : (Math.abs(dy) >= Math.abs(dz) ? 1 : 2);
			listener.onFlick(direction, dx, dy, dz);
		}
		if (jolts >= JOLTS_PER_SHAKE) {
			jolts = 0;
			listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
