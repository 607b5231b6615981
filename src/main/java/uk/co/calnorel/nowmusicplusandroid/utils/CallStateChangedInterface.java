/*
 * Receives only the state; MyPhoneStateListener drops the phone number before it calls this.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

/**
 * Told of each phone call state change (TelephonyManager.CALL_STATE_*) that PhoneCallReceiver's
 * listener sees.
 */
public interface CallStateChangedInterface {
    void onCallStateChanged(int state);
}
