/*
 * Maps six ErrorCode constants to case numbers 1 to 6 by ordinal, so a switch over error codes can
 * branch on plain ints; every other code stays at the array default 0.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.chart;

import app.analytics.transport.ErrorCode;

public final class ErrorTypeMapping {
   /**
    * Sized from ErrorCode.values(), so any ordinal is a valid index.
    */
   public static final int[] $EnumSwitchMapping$0 = new int[ErrorCode.values().length];

   static {
      $EnumSwitchMapping$0[ErrorCode.ERROR_TOO_MANY_DEVICES.ordinal()] = 1;
      $EnumSwitchMapping$0[ErrorCode.TIMEOUT_EXCEPTION.ordinal()] = 2;
      $EnumSwitchMapping$0[ErrorCode.CANNOT_CONNECT_TO_HOST.ordinal()] = 3;
      $EnumSwitchMapping$0[ErrorCode.NO_LOGGED_IN_USER.ordinal()] = 4;
      $EnumSwitchMapping$0[ErrorCode.LOGIN_REQUIRED.ordinal()] = 5;
      $EnumSwitchMapping$0[ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET.ordinal()] = 6;
   }
}
