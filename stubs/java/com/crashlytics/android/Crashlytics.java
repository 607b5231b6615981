// Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics (not served here): with no
// crash-report service to send to, logged messages and exceptions go to the Android log, the
// exceptions with the user set by setUserIdentifier / setUserEmail / setUserName.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception (user " + userIdentifier + ", " + userEmail + ", " + userName + ")", throwable);
    }

}
