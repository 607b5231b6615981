/*
 * Maps ErrorCode ordinals to case numbers 1, 2 and 3 for too-many-devices, timeout and
 * cannot-connect; every other code reads as 0.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.ErrorCode;

public final class ErrorSwitchMap {
    public static final int[] WhenMappings;

    static {
        int[] valuesCustom = new int[ErrorCode.values().length];
        valuesCustom[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
        valuesCustom[ErrorCode.TIMEOUT_EXCEPTION.ordinal()] = 2;
        valuesCustom[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 3;
        WhenMappings = valuesCustom;
    }
}
