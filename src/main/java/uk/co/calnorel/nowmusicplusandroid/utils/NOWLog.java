/*
 * Static logging calls with empty bodies, so any message, including null, is dropped without
 * effect.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

public class NOWLog {
    private final static String TAG = "TUNEBOX";

    // Logging is disabled.
    public static void logDebug(String message) {
    }

    public static void logInfo(String message) {
    }

    public static void logError(String message) {
    }

}
