/*
 * Maps ErrorCode and RequestType constants to small case numbers by ordinal, so code can switch on
 * plain ints. Both tables are filled once, when the class loads.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.chart;

import app.analytics.transport.ErrorCode;
import app.analytics.transport.RequestType;

/**
 * Ordinal lookup tables for switches over the error and request type enums.
 */

public final class EnumSwitchMaps {
    /**
     * Sized to fit every ErrorCode. The six listed constants get cases 1 to 6, and any other
     * constant stays 0.
     */
    public static final int[] $SwitchMap$app$analytics$transport$ErrorType = new int[ErrorCode.values().length];
    public static final int[] $SwitchMap$app$analytics$transport$RequestType;

    static {
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.TIMEOUT_EXCEPTION.ordinal()] = 2;
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 3;
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.NO_LOGGED_IN_USER.ordinal()] = 4;
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.LOGIN_REQUIRED.ordinal()] = 5;
        $SwitchMap$app$analytics$transport$ErrorType[ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET.ordinal()] = 6;
        // Built inside the static block after the error table. GET_MY_CHART maps to 1 through
        // GET_CHART_AVAILABLE to 4, and other request types stay 0.
        $SwitchMap$app$analytics$transport$RequestType = new int[RequestType.values().length];
        $SwitchMap$app$analytics$transport$RequestType[RequestType.GET_MY_CHART.ordinal()] = 1;
        $SwitchMap$app$analytics$transport$RequestType[RequestType.GET_TRENDING_CHART.ordinal()] = 2;
        $SwitchMap$app$analytics$transport$RequestType[RequestType.GET_CHART_COLLECTION.ordinal()] = 3;
        $SwitchMap$app$analytics$transport$RequestType[RequestType.GET_CHART_AVAILABLE.ordinal()] = 4;
    }
}
