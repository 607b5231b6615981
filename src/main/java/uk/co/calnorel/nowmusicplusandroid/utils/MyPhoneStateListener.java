/*
 * Receives telephony call state changes and hands only the state int to one registered
 * CallStateChangedInterface. The listener can be set or replaced at any time. Changes that arrive
 * while no listener is set are only logged.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.telephony.PhoneStateListener;

/**
 * Passes call state changes on to the listener PhoneCallReceiver sets.
 */
public class MyPhoneStateListener extends PhoneStateListener {

    private CallStateChangedInterface callStateChangedInterface;

    public void setCallStateListener(CallStateChangedInterface callStateChangedInterface) {
        this.callStateChangedInterface = callStateChangedInterface;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        NOWLog.logDebug("MyPhoneStateListener> call state " + state);
        if (callStateChangedInterface != null) {
            callStateChangedInterface.onCallStateChanged(state);
        }
    }
}
