/*
 * Tuning for the sensor-based shake window, held in public mutable fields, with presets for the
 * threshold and the interval lengths.
 */
package com.obleno.sdk.interactiveAds.detectors;

public class ShakeDetectorSettings {

    /**
     * Thresholds are compared against the magnitude of the three sensor values, in the sensor's
     * own units.
     */
    public static final int
            /*
             * Various presets of detection accuracy
             */
            SENSITIVITY_VERY_LIGHT = 9,
            SENSITIVITY_LIGHT      = 11,
            SENSITIVITY_MEDIUM     = 13,
            SENSITIVITY_HARD       = 15
    ;

    /**
     * Intervals are in nanoseconds to match sensor event timestamps.
     */
    public static final int
            /*
             * Common interval presets
             */
            HALF_SECOND_NANO       = 500_000_000,
            QUARTER_SECOND_NANO    = 250_000_000
    ;

    /*
     * public interface (configurable options)
     */
    public int             accelerationThreshold  = SENSITIVITY_HARD;
    public long            maxWindowSize          = HALF_SECOND_NANO;
    public long            minWindowSize          = QUARTER_SECOND_NANO;
    /**
     * Minimum number of samples kept in the window regardless of their age.
     */
    public int             minQueueSize           = 4;
}
