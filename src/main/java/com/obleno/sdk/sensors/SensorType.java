/*
 * Lists sensor kinds by lowercase label and maps them to integer codes whose availability depends
 * on the running Android API level. The code map is built once when the enum class loads, and both
 * fromCode and getCode read it, while fromLabel matches labels without regard to case.
 * TILT_DETECTOR, WAKE_GESTURE, GLANCE_GESTURE and PICK_UP_GESTURE get no code at any level, so
 * getCode returns -2 for them and fromCode never yields them.
 */
package com.obleno.sdk.sensors;

import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.obleno.sdk.util.CoordinateFormatter;

public enum SensorType {
    ACCELEROMETER("accelerometer"),
    LINEAR_ACCELEROMETER("linear_accelerometer"),
    MAGNETIC_FIELD("magnetic_field"),
    ORIENTATION("orientation"),
    GYROSCOPE("gyroscope"),
    LIGHT("light"),
    PRESSURE("pressure"),
    TEMPERATURE("temperature"),
    PROXIMITY("proximity"),
    GRAVITY("gravity"),
    ROTATION_VECTOR("rotation_vector"),
    RELATIVE_HUMIDITY("relative_humidity"),
    AMBIENT_TEMPERATURE("ambient_temperature"),
    MAGNETIC_FIELD_UNCALIBRATED("magnetic_field_uncalibrated"),
    GAME_ROTATION_VECTOR("game_rotation_vector"),
    GYROSCOPE_UNCALIBRATED("gyroscope_uncalibrated"),
    SIGNIFICANT_MOTION("significant_motion"),
    STEP_DETECTOR("step_detector"),
    STEP_COUNTER("step_counter"),
    GEOMAGNETIC_ROTATION_VECTOR("geomagnetic_rotation_vector"),
    HEART_RATE("heart_rate"),
    TILT_DETECTOR("tilt_detector"),
    WAKE_GESTURE("wake_gesture"),
    GLANCE_GESTURE("glance_gesture"),
    PICK_UP_GESTURE("pick_up_gesture");


    // Sensor type codes available on the running API level
    private static final Map<Integer, SensorType> typesByCode;
    static {
        // Codes 1 to 13 are always present; 14 to 17 need API 18, 18 to 20 need API 19, and 21
        // needs API 20.
        Map<Integer, SensorType> tmp = new HashMap<>();
        tmp.put(1, ACCELEROMETER);
        tmp.put(10, LINEAR_ACCELEROMETER);
        tmp.put(2, MAGNETIC_FIELD);
        tmp.put(3, ORIENTATION);
        tmp.put(4, GYROSCOPE);
        tmp.put(5, LIGHT);
        tmp.put(6, PRESSURE);
        tmp.put(7, TEMPERATURE);
        tmp.put(8, PROXIMITY);
        tmp.put(9, GRAVITY);
        tmp.put(11, ROTATION_VECTOR);
        tmp.put(12, RELATIVE_HUMIDITY);
        tmp.put(13, AMBIENT_TEMPERATURE);
        if (Build.VERSION.SDK_INT >= 18) {
            tmp.put(14, MAGNETIC_FIELD_UNCALIBRATED);
            tmp.put(15, GAME_ROTATION_VECTOR);
            tmp.put(16, GYROSCOPE_UNCALIBRATED);
            tmp.put(17, SIGNIFICANT_MOTION);
            if (Build.VERSION.SDK_INT >= 19) {
                tmp.put(18, STEP_DETECTOR);
                tmp.put(19, STEP_COUNTER);
                tmp.put(20, GEOMAGNETIC_ROTATION_VECTOR);
                if (Build.VERSION.SDK_INT >= 20) {
                    tmp.put(21, HEART_RATE);
                }
            }
        }
        // Wrapped as unmodifiable so the shared lookup cannot be changed after class loading.
        typesByCode = Collections.unmodifiableMap(tmp);
    }

    private String label;
    /**
     * -1 means not yet looked up; a -2 result is not stored, so types without a code rescan the
     * map on every call.
     */
    private int cachedCode = -1;

    SensorType(String label) {
        this.label = label;
    }

    public static SensorType fromCode(int code) {
        return typesByCode.get(Integer.valueOf(code));
    }

    public static SensorType fromLabel(String label) {
        // A null or empty normalized label returns null without scanning; matching ignores case,
        // so a normalized "GYROSCOPE" matches the label "gyroscope".
        String sl = CoordinateFormatter.normalize(label);

        if (sl != null && !sl.isEmpty()) {
            for (SensorType type: SensorType.values()) {
                if (sl.equalsIgnoreCase(type.label)) return type;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    // Returns -2 when the type has no code on this API level
    public int getCode() {
        // A stored code of 0 or more skips the map scan.
        if (cachedCode >= 0) return cachedCode;
        else {
            // Linear scan of at most 21 entries; on API 19, HEART_RATE has no entry, so it falls
            // through to -2.
            for (Map.Entry<Integer, SensorType> entry : typesByCode.entrySet()) {
                if (this == entry.getValue()) {
                    cachedCode = entry.getKey();
                    return cachedCode;
                }
            }
        }
        return -2;
    }
}
