/*
 * Holds two lookup tables that turn an ErrorCode or a RequestType constant into a small case
 * number, indexed by the constant's ordinal. Each table is sized by values().length, so every
 * ordinal is a valid index. The listed constants get 1 to 5 and 1 to 4 in the order written. Any
 * constant not listed keeps the array default of 0.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import app.analytics.transport.ErrorCode;
import app.analytics.transport.RequestType;

public final class EnumOrdinalMap {
    public static final int[] $SwitchMap$app$core$common$lib$transport$RequestError = new int[ErrorCode.values().length];
    public static final int[] $SwitchMap$app$core$common$lib$transport$RequestType;

    static {
        $SwitchMap$app$core$common$lib$transport$RequestError[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
        $SwitchMap$app$core$common$lib$transport$RequestError[ErrorCode.TIMEOUT_EXCEPTION.ordinal()] = 2;
        $SwitchMap$app$core$common$lib$transport$RequestError[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 3;
        $SwitchMap$app$core$common$lib$transport$RequestError[ErrorCode.NO_ERROR.ordinal()] = 4;
        $SwitchMap$app$core$common$lib$transport$RequestError[ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET.ordinal()] = 5;
        // The second table is assigned here in the static initializer, after the first is filled,
        // because a final field without an inline value must be set here.
        $SwitchMap$app$core$common$lib$transport$RequestType = new int[RequestType.values().length];
        $SwitchMap$app$core$common$lib$transport$RequestType[RequestType.GET_CHART_COLLECTION.ordinal()] = 1;
        $SwitchMap$app$core$common$lib$transport$RequestType[RequestType.GET_CHART_AVAILABLE.ordinal()] = 2;
        $SwitchMap$app$core$common$lib$transport$RequestType[RequestType.GET_CONTENT_ENDPOINT_HASHES.ordinal()] = 3;
        $SwitchMap$app$core$common$lib$transport$RequestType[RequestType.GET_COLLECTION.ordinal()] = 4;
    }
}
