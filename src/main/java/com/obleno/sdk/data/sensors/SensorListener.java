/*
 * Receives events routed by SensorCollector, with the SDK's SensorType in place of the platform
 * type code.
 */
package com.obleno.sdk.data.sensors;

import android.hardware.SensorEvent;

import com.obleno.sdk.sensors.SensorType;

/**
 * Receives the sensor events that SensorCollector dispatches.
 */
public interface SensorListener {
	void onAccuracyChanged(SensorType sensor, int accuracy);

	void onSensorChanged(SensorType sensor, SensorEvent event);
}
