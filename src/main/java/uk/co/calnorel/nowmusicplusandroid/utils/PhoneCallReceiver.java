/*
 * On each broadcast, hands the current call-state callback to one shared MyPhoneStateListener and
 * registers that listener with TelephonyManager for call-state changes. Any exception is reported
 * to Crashlytics instead of propagating.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

public class PhoneCallReceiver extends BroadcastReceiver {

    private CallStateChangedInterface callStateChangedInterface;
    /**
     * Static, so every receiver instance shares one listener, and the receiver that last ran
     * onReceive decides which callback it uses.
     */
    private static MyPhoneStateListener phoneStateListener;

    /**
     * Must be set before onReceive runs, otherwise the shared listener is given null.
     */
    public void setCallStateListener(CallStateChangedInterface callStateChangedInterface){
        this.callStateChangedInterface = callStateChangedInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            NOWLog.logDebug("PhoneCallReceiver>" + " onReceive");
            /* Set the listener for when call states change */
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneStateListener == null) {
                phoneStateListener = new MyPhoneStateListener();
            }
            phoneStateListener.setCallStateListener(callStateChangedInterface);
            if (telephony != null) {
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }
    }
}
