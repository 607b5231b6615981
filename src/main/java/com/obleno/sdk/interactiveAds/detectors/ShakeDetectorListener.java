/*
 * Callback through which a detector reports a shake or a failure.
 */
package com.obleno.sdk.interactiveAds.detectors;

public interface ShakeDetectorListener {
    void onShakeDetected(ShakeDetector shakeDetector);
    void onDetectorError(ShakeDetector shakeDetector, Error error);
}
