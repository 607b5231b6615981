/*
 * Indexing this table by an ErrorCode ordinal yields 1 for too-many-devices, 2 for cannot-connect,
 * and 0 for every other code.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.ErrorCode;

public final class DeviceLimitSwitchMap {
    public static final int[] WhenMappings;

    static {
        int[] valuesCustom = new int[ErrorCode.values().length];
        valuesCustom[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
        valuesCustom[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 2;
        WhenMappings = valuesCustom;
    }
}
