/*
 * Places or dials a phone call for an ad action, choosing between a direct ACTION_CALL and the
 * dialer's ACTION_DIAL. A direct call needs the directCall parameter set to true, CALL_PHONE
 * granted and a true result from isTelephonyReady; otherwise the dialer is opened. When a direct
 * call has started or stopped trackers and READ_PHONE_STATE is granted, a CallStateListener
 * reports started and stopped and finishes the action when the call ends. In every other case
 * execute finishes the action itself.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.util.Map;

public class CallAction extends InteractiveAction {
    /**
     * Kept as a field so the inner listener can unregister itself from the same manager.
     */
    private TelephonyManager telephonyManager;

    CallAction(ActionEvent action) {
        super(action);
    }

    /**
     * True when any tracking event map has a started or stopped key; null tracking events count as
     * none.
     */
    private Boolean containsCallTrackers(ActionEvent action){
        Boolean containsTrackers = false;
        if (action.getTrackingEvents() != null){
            for (Map<String, String> events : action.getTrackingEvents()){
                if (events.containsKey("started") || events.containsKey("stopped")){
                    containsTrackers = true;
                    break;
                }
            }
        }
        return containsTrackers;
    }

    @Override
    public void execute(Context c) {
        String number;
        if (action.getParams().containsKey("number")) {
            // For example, number 5551234 gives the URI tel:5551234.
            number = "tel:" + action.getParams().get("number");
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "number missing");
            finishWithStatus("error");
            return;
        }

        Boolean hasCallPermisson = c.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        Boolean hasReadPhoneStatePermission = c.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        Boolean containsCallTrackers = containsCallTrackers(this.action);
        Boolean directCall = false;
        if (action.getParams().containsKey("directCall")){
            // Boolean.valueOf gives true only for the text true in any letter case, and false for
            // anything else, including null.
            directCall = Boolean.valueOf(action.getParams().get("directCall"));
        }
        Intent callActivityIntent;
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        Boolean telephonyIsIdle = CoordinateFormatter.isTelephonyReady(telephonyManager);
        if (directCall && hasCallPermisson && telephonyIsIdle) {
            callActivityIntent = new Intent(Intent.ACTION_CALL);
            if (containsCallTrackers) {
                if (hasReadPhoneStatePermission){
                    try {
                        // Registering here hands the started and stopped statuses and the
                        // completion callback to CallStateListener; a failure to register is only
                        // logged.
                        telephonyManager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
                    }
                } else {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: android.permission.READ_PHONE_STATE required by PhoneStateListener");
                }
            }
        } else {
            // Fallback is reported only when a direct call was requested but could not be placed,
            // not when directCall is absent or false.
            if (directCall && (!hasCallPermisson || !telephonyIsIdle)) {
                if (!hasCallPermisson){
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: android.permission.CALL_PHONE required by intent");
                }
                reportStatus("fallback");
            }
            callActivityIntent = new Intent(Intent.ACTION_DIAL);
        }

        callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callActivityIntent.setData(Uri.parse(number));
        try {
            if (callActivityIntent.resolveActivity(c.getPackageManager()) != null) {
                // With trackers, started comes from the call-state listener instead, so it is
                // reported here only for direct calls without trackers.
                if (!containsCallTrackers && callActivityIntent.getAction().equals(Intent.ACTION_CALL)) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STARTED");
                    reportStatus("started");
                }
                if (callActivityIntent.getAction().equals(Intent.ACTION_DIAL)) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL DIALLED");
                    reportStatus("dialled");
                }
                c.startActivity(callActivityIntent);
            } else {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Did not find any applications that handle tel:");
                // Returns early because finishWithStatus has already notified the listener.
                finishWithStatus("error");
                return;
            }
        } catch (SecurityException e) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "InteractiveAds", "Missing permission: android.permission.CALL_PHONE required by intent");
            // The status is error, but execution still reaches the completion check below.
            reportStatus("error");
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error sending call");
            reportStatus("error");
        }
        // Notifies now unless the CallStateListener was registered, which happens only when
        // directCall, CALL_PHONE, idle telephony, trackers and READ_PHONE_STATE all hold; in that
        // case notification waits until the call ends.
        if (
                (!containsCallTrackers || (containsCallTrackers && !hasReadPhoneStatePermission) || (containsCallTrackers && hasReadPhoneStatePermission && !telephonyIsIdle) || !directCall || !hasCallPermisson)
        ) {
            notifyListener(this);
        }

    }

    /**
     * Turns call state changes into one started on the first OFFHOOK and one stopped on the first
     * IDLE after it, then unregisters itself and finishes the action.
     */
    class CallStateListener extends PhoneStateListener {
        /**
         * These flags make sure repeated OFFHOOK or IDLE callbacks report each status at most
         * once.
         */
        private boolean CallStarted = false;
        private boolean CallStopped = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                if (!CallStarted) {
                    CallStarted = true;
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STARTED");
                    reportStatus("started");
                }
            }
            // An IDLE that arrives before any OFFHOOK, such as the initial state, is ignored
            // because CallStarted is still false.
            if (state == TelephonyManager.CALL_STATE_IDLE && CallStarted && !CallStopped) {
                CallStopped = true;
                Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "CALL STOPPED");
                try {
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", CallStateListener.class.getSimpleName() + ": " + e.getMessage());
                }
                reportStatus("stopped");
                // The qualified this refers to the outer action, so the listener receives the
                // CallAction and not this inner listener.
                notifyListener(CallAction.this);
            }
        }
    }

}
