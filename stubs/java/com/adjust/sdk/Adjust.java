// Stand-in for Adjust's com.adjust.sdk.Adjust (adjust-android, not served here): with no attribution
// service to send to, tracked subscriptions go to the Android log.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackPlayStoreSubscription(AdjustPlayStoreSubscription subscription) {
        Log.i("Adjust", "Play Store subscription " + subscription);
    }
}
