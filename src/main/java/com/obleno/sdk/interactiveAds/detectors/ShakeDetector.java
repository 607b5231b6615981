/*
 * Common contract for shake detectors: set a listener, start, stop, and return the ad details the
 * detector serves.
 */
package com.obleno.sdk.interactiveAds.detectors;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;

public interface ShakeDetector {
    void start();
    void setListener(ShakeDetectorListener shakeDetectorListener);

    void stop();

    InteractionDetails getAdInfo();
}
