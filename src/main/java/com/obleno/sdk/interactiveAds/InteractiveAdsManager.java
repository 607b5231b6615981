/*
 * Lets callers set interactive-ad notification feedback, the notification small icon and shake
 * detector settings, and holds the shared log tag.
 */
package com.obleno.sdk.interactiveAds;

import com.obleno.sdk.interactiveAds.detectors.ShakeDetectorSettings;

public interface InteractiveAdsManager {

    String TAG = "InteractiveAds";

    NotificationType getNotificationType();
    void setNotificationSmallIcon(int drawableId);
    void setNotificationType(NotificationType value);
    void setShakeDetectorSettings(ShakeDetectorSettings value);
    enum NotificationType {
        NONE, VIBRATE, SOUND, SOUND_AND_VIBRATE
    }
}
