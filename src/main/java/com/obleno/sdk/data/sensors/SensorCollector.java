/*
 * Shares the device sensors among listeners. register starts each sensor type at most once and
 * records which sensors each listener asked for. The callbacks forward every event to the
 * listeners whose config lists include its type. The SON sink owns one listener slot and one
 * config list, replaced through setSensorInfos and setListener. The started set is shared by all
 * listeners, so stop turns a sensor off for everyone while their map entries stay.
 */
package com.obleno.sdk.data.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obleno.sdk.sensors.SensorConfig;
import com.obleno.sdk.sensors.SensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one hub of the device sensors: starts each configured sensor at its sampling rate and
 * hands each event to the registered listeners that asked for its sensor (shake detectors, and
 * the SON data sink's listener set with setListener/setSensorInfos).
 */
public class SensorCollector implements SensorEventListener {

	private static SensorCollector instance;

	private final SensorManager sensorManager;
	/**
	 * Concurrent because the sensor callbacks iterate it outside the object lock while the
	 * synchronized methods change it.
	 */
	private final Map<SensorListener, List<SensorConfig>> listeners = new ConcurrentHashMap<SensorListener, List<SensorConfig>>();
	/**
	 * Type codes registered with the SensorManager; it is only changed inside synchronized
	 * methods.
	 */
	private final Set<Integer> started = new HashSet<Integer>();
	private List<SensorConfig> sinkInfos = new ArrayList<SensorConfig>();
	private SensorListener sinkListener;

	private SensorCollector(Context context) {
		// Only the SensorManager is kept; getInstance ignores the contexts of later callers.
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static synchronized SensorCollector getInstance(Context context) {
		if (instance == null) instance = new SensorCollector(context);
		return instance;
	}

	/** Starts the sensors and adds the listener, for the events of these sensors */
	public synchronized void register(List<SensorConfig> configs, SensorListener listener) {
		// A null listener only starts sensors; putting an existing listener replaces its earlier
		// config list.
		if (listener != null) listeners.put(listener, configs);
		for (SensorConfig config : configs) {
			SensorType type = config.getSensorType();
			// A type already started is skipped, so the first config's rate stays in effect for
			// the same sensor.
			if (type == null || type.getCode() < 0 || started.contains(type.getCode())) continue;
			Sensor sensor = sensorManager.getDefaultSensor(type.getCode());
			if (sensor == null) continue;
			int frequency = config.getRate() != null ? config.getRate().frequency : 0;
			// E.g. 50 Hz gives 1000000 / 50 = 20000 µs between samples; without a positive
			// frequency the platform's normal delay constant is passed.
			int periodUs = frequency > 0 ? 1000000 / frequency : SensorManager.SENSOR_DELAY_NORMAL;
			int latencyUs = config.getRate() != null ? config.getRate().latency : 0;
			// Recorded only on success, so a refused sensor is tried again on the next register.
			if (sensorManager.registerListener(this, sensor, periodUs, latencyUs)) started.add(type.getCode());
		}
	}

	/** Stops the sensors for every listener */
	public synchronized void stop(List<SensorConfig> configs) {
		for (SensorConfig config : configs) {
			SensorType type = config.getSensorType();
			// Skips types this collector never started; remove both tests and clears the mark.
			if (type == null || !started.remove(type.getCode())) continue;
			Sensor sensor = sensorManager.getDefaultSensor(type.getCode());
			if (sensor != null) sensorManager.unregisterListener(this, sensor);
		}
	}

	public synchronized void unregister(SensorListener listener) {
		listeners.remove(listener);
	}

	/** The SON sink: samples the given sensors for the listener */
	public synchronized void start(List<SensorConfig> configs, SensorListener listener) {
		// Sensors switch first, so the new listener is then added with the new list already in
		// sinkInfos.
		setSensorInfos(configs);
		setListener(listener);
	}

	/** The sensors the SON sink samples: the earlier ones stop, these start */
	public synchronized void setSensorInfos(List<SensorConfig> configs) {
		stop(sinkInfos);
		sinkInfos = new ArrayList<SensorConfig>(configs);
		// The current sink listener's map entry now points at the new list; with no sink listener
		// only the sensors start.
		register(sinkInfos, sinkListener);
	}

	/** The listener of the SON sink, in place of the earlier one */
	public synchronized void setListener(SensorListener listener) {
		// The old sink listener gets no more events, but the sensors it used stay on.
		if (sinkListener != null) listeners.remove(sinkListener);
		sinkListener = listener;
		if (listener != null) listeners.put(listener, sinkInfos);
	}

	/** A sensor event as plain data: timestamp (ns), accuracy and values */
	public static Object convertEvent(SensorEvent event) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ts", event.timestamp);
		map.put("acc", event.accuracy);
		List<Float> values = new ArrayList<Float>();
		for (float v : event.values) values.add(v);
		map.put("values", values);
		return map;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		SensorType type = SensorType.fromCode(event.sensor.getType());
		for (Map.Entry<SensorListener, List<SensorConfig>> entry : listeners.entrySet()) {
			if (asked(entry.getValue(), type)) entry.getKey().onSensorChanged(type, event);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		SensorType type = SensorType.fromCode(sensor.getType());
		for (Map.Entry<SensorListener, List<SensorConfig>> entry : listeners.entrySet()) {
			if (asked(entry.getValue(), type)) entry.getKey().onAccuracyChanged(type, accuracy);
		}
	}

	private static boolean asked(List<SensorConfig> configs, SensorType type) {
		for (SensorConfig config : configs) {
			if (config.getSensorType() == type) return true;
		}
		return false;
	}
}
