/*
 * Builds, at class load, a table from ErrorCode ordinal to case number, with too-many-devices as 1
 * and cannot-connect as 2.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.ErrorCode;

public final class ConnectErrorSwitchMap {
    public static final int[] WhenMappings;

    static {
        int[] valuesCustom = new int[ErrorCode.values().length];
        valuesCustom[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
        valuesCustom[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 2;
        WhenMappings = valuesCustom;
    }
}
