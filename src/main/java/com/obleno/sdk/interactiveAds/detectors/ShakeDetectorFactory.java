/*
 * Picks a shake detector for an ad. Only the TAP and SHAKE interaction types get one. The SDK's ad
 * source type then decides whether detection runs in a WebView script, on local sensor readings,
 * or on a remote service fed over a WebSocket. Every other case, including a null interaction type
 * or an unmatched source type, returns null, so callers must check the result.
 */
package com.obleno.sdk.interactiveAds.detectors;

import android.content.Context;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.data.sensors.SensorCollector;

public class ShakeDetectorFactory {

    public static ShakeDetector
        create(Context                context,
               InteractionDetails     interactionDetails,
               ShakeDetectorSettings  settings) {
           // create reads the source type from the SdkConfig singleton; createForSource lets the
           // caller supply it.
           return
               createForSource(SdkConfig.getInstance().getAdSourceType(),
                                  context,
                                  interactionDetails,
                                  settings);
    }

    public static ShakeDetector
    createForSource(SdkConfig.AdSourceType sourceType,
                    Context                context,
                    InteractionDetails     interactionDetails,
                    ShakeDetectorSettings  settings) {
        // The null check is needed because a switch on a null enum throws NullPointerException.
        if(interactionDetails.getMethod().getInteractionType() != null) {
            switch (interactionDetails.getMethod().getInteractionType()) {
                case TAP:
                case SHAKE:
                    switch (sourceType) {
                        case JAVASCRIPT:
                            // settings is used only by the NATIVE branch; the other branches take
                            // their endpoint from the config.
                            return new WebViewShakeDetector(context, interactionDetails,
                                    SdkConfig.getInstance().getJavascriptUrl());
                        case NATIVE:
                            return new SensorShakeDetector(SensorCollector.getInstance(context),
                                    interactionDetails, settings);
                        // This branch also passes the config's upload interval, in milliseconds,
                        // to the detector.
                        case GR_SERVICE:
                            return
                                    new WebSocketShakeDetector(context,
                                            SensorCollector.getInstance(context),
                                            interactionDetails,
                                            SdkConfig.getInstance().getSocketUrl(),
                                            SdkConfig.getInstance().getUploadIntervalMillis());
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }
}
