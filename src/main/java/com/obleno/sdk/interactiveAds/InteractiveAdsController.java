/*
 * Runs interactive ads on the device. startAd takes an ad; a client-side ad builds sensor
 * detectors straight from its own response, while a server-side ad first fetches a response from
 * its direct-selection URL and then does the same. Each detector reports back through
 * onShakeDetected or onDetectorError. A detection plays feedback, fires "detected" tracking URLs
 * on a background pool, runs the event's action and tells the event listener. Actions report
 * progress through onActionStatus and onActionFinished. The detectors list, the start time and the
 * handler-based stop are shared state, and stopDetectors clears them when the ad's duration ends
 * or stop is called.
 */
package com.obleno.sdk.interactiveAds;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.csapi.AdRequest;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEventBase;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.actions.ActionEventListener;
import com.obleno.sdk.interactiveAds.actions.InteractiveAction;
import com.obleno.sdk.interactiveAds.actions.InteractiveActionFactory;
import com.obleno.sdk.interactiveAds.detectors.ShakeDetector;
import com.obleno.sdk.interactiveAds.detectors.ShakeDetectorFactory;
import com.obleno.sdk.interactiveAds.detectors.ShakeDetectorListener;
import com.obleno.sdk.interactiveAds.detectors.ShakeDetectorSettings;
import com.obleno.sdk.sensors.InteractionRule;
import com.obleno.sdk.util.CoordinateFormatter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractiveAdsController implements InteractiveAdsManager, ActionEventListener, ShakeDetectorListener {
    private Context context;
    /**
     * Detectors currently running; an entry leaves the list when it detects, fails or is stopped.
     */
    private List<ShakeDetector> detectors = new ArrayList<>();
    /**
     * Actions started after a detection, held until onActionFinished removes them.
     */
    private List<InteractiveAction> actions = new ArrayList<>();
    /**
     * Static, so the chosen feedback type is shared by every controller in the process.
     */
    private static InteractiveAdsManager.NotificationType notificationType = InteractiveAdsManager.NotificationType.SOUND_AND_VIBRATE;
    /**
     * Passed as is to the notification helper; -1 means no icon was set.
     */
    private int notificationSmallIcon = -1;
    private static String SHAKE_TIME_OFFSET_KEY = "shakeTimeOffset";
    /**
     * Reset each time a detector starts, so with several detectors it holds the last one's start
     * time.
     */
    private long startTimeMillis;
    /**
     * Milliseconds from that start to the latest detection, sent as shakeTimeOffset; a start at
     * 10000 and a detection at 12500 gives shakeTimeOffset=2500.
     */
    private long detectionOffset;
    private ShakeDetectorSettings shakeSettings;
    private AdDataImpl currentAd;
    protected OblenoAdEvent.AdEventListener eventListener = null;
    private Handler handler;
    /**
     * Reused across reschedules until stopDetectors sets it and the handler back to null.
     */
    private Runnable stopRunnable;

    public InteractiveAdsController(Context context) {
        this.context = context;
        this.shakeSettings = new ShakeDetectorSettings();
    }

    public void stop() {
        stopDetectors();
    }

    /**
     * Cancels any pending stop before posting, so only the latest duration counts; e.g. calling
     * with 30000 and then with 5000 stops after 5 s. The handler uses the main looper, so
     * stopDetectors runs on the main thread.
     */
    private void scheduleStop(long durationMillis) {
        if (handler != null && stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (stopRunnable == null) {
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    stopDetectors();
                }
            };
        }
        handler.postDelayed(stopRunnable, durationMillis);
    }

    public void setEventListener(OblenoAdEvent.AdEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Null and non-interactive ads are only logged; other ad sources are ignored. For server-side
     * ads the detectors start later, from the request callback. currentAd is what later
     * INTERACTION_DETECTED events report.
     */
    public void startAd(AdDataImpl ad) {
        if (ad != null && ad.isInteractiveAd()) {
            this.currentAd = ad;
            if (ad.getAdType() == AdData.AdDataSource.CLIENT_SIDE) {
                startDetectors(ad.getAdResponse(), ad.getDurationMilliseconds());
            } else if (ad.getAdType() == AdData.AdDataSource.SERVER_SIDE) {
                requestServerSideAd(ad);
            }
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, InteractiveAdsManager.TAG, "Not an interactive ad");
        }
    }

    /**
     * Creates one detector per event whose interaction rule exists and names all its sensors;
     * other events are logged and skipped. A null from the factory is skipped silently. Any
     * exception is logged and ends the loop, skipping the scheduled stop.
     */
    private void startDetectors(AdResponse adResponse, long durationMillis) {
        try {
            if (adResponse.interactiveAd == null || adResponse.interactiveAd.getEvents().size() == 0) {
                Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "No interactiveInfo object!");
                return;
            }
            for (InteractionDetails i : adResponse.interactiveAd.getEvents()) {
                InteractionRule rule = SdkConfig.getInstance().getInteractionRule(i.getMethod().getInteractionType());
                if (rule == null || rule.allSensorsNamed() == false) {
                    Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "Could not start detector for event with " + i.getMethod().getInteractionType());
                    continue;
                }
                //create a detector for each interaction object
                ShakeDetector detector = ShakeDetectorFactory.create(context, i, shakeSettings);
                if (detector != null) {
                    startTimeMillis = System.currentTimeMillis();
                    detectors.add(detector);
                    // The listener is set before start so the first callback already reaches this
                    // controller.
                    detector.setListener(this);
                    detector.start();
                    showNotification(i.getMethod().getNotification("started"));

                }
            }
            // Scheduled even when no detector was created, as long as the event list was not
            // empty.
            this.scheduleStop(durationMillis);

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "Exception " + e.toString());
        }
    }

    /**
     * Returns early when there is nothing to send; otherwise the requests run on the AsyncTask
     * thread pool, off the calling thread. Each map holding eventName yields one request, so a
     * single event can hit several URLs. A failure on one URL is logged and the loop moves on.
     */
    private void sendTrackingEvents(final String eventName, final InteractiveEventBase events) {
        if (events == null || events.getTrackingEvents() == null || events.getTrackingEvents().size() == 0) {
            Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "Invalid trackingEvents!");
            return;
        }
        Runnable sender = new Runnable() {
            @Override
            public void run() {
                ArrayList<Map<String, String>> trackingEvents = events.getTrackingEvents();
                for (int i = 0; i < trackingEvents.size(); i++) {
                    if (!trackingEvents.get(i).containsKey(eventName)) continue;
                    String url = trackingEvents.get(i).get(eventName);
                    if (eventName.equalsIgnoreCase("detected")) {
                        // detectionOffset is read when the task runs, not when it was queued.
                        url = CoordinateFormatter.appendQueryParameter(url, SHAKE_TIME_OFFSET_KEY + "=" + detectionOffset);
                    }
                    URL evUrl = null;
                    try {
                        // A malformed URL leaves evUrl null, so no connection is tried for it.
                        evUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "MalformedURLException", new Object[]{e.getMessage()});
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "Exception", new Object[]{e.getMessage()});
                    }
                    java.net.HttpURLConnection urlConnection = null;
                    if (evUrl != null) {
                        try {
                            urlConnection = (java.net.HttpURLConnection) evUrl.openConnection();
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setInstanceFollowRedirects(true);
                        } catch (IOException ex) {
                            Logger.log(LoggingBehavior.NETWORK_REQUESTS, InteractiveAdsManager.TAG, "HttpURLConnection IOException::", new Object[]{ex.getMessage()});
                        } catch (Exception ex) {
                            Logger.log(LoggingBehavior.NETWORK_REQUESTS, InteractiveAdsManager.TAG, "HttpURLConnection Exception::" + ex.getMessage());
                        }
                    }

                    if (urlConnection != null) {
                        int responseCode = 0;
                        try {
                            // Reading the response code sends the request; the body is never read.
                            responseCode = urlConnection.getResponseCode();
                            Logger.log(LoggingBehavior.INFORMATIONAL, InteractiveAdsManager.TAG, "Response:" + responseCode + " on:" + url);
                        } catch (IOException ex) {
                            Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "IOException::response code=" + responseCode + " url:" + url + " error message:" + ex.getMessage());
                        } catch (Exception ex) {
                            Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "Exception urlConnection.getResponseCode() ::response code=" + responseCode + " error message:" + ex.getMessage());
                        } finally {
                            // Runs even if reading the response fails, so every opened connection
                            // is released.
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        };
        AsyncTask.THREAD_POOL_EXECUTOR.execute(sender);
    }

    /**
     * Shown only while the app is in the background; reads the text, title and bigIconURL keys.
     */
    private void showNotification(Map<String, String> parameters) {
        if (parameters != null && !OblenoSDK.isAppOnForeground()) {
            CoordinateFormatter.showNotification(context, parameters.get("text"), parameters.get("title"), parameters.get("bigIconURL"), notificationSmallIcon);
        }
    }

    /**
     * Returns if the ad has no direct-selection URL. The request carries that URL and the ad's
     * source type. A successful response first stops any running detectors, then starts new ones
     * from the first response with the original ad's duration; extra responses are logged but
     * unused. Errors are only logged.
     */
    private void requestServerSideAd(final AdDataImpl adData) {
        try {
            if (adData.getInteractiveData().getDirectSelectionUrl() == null || adData.getInteractiveData().getDirectSelectionUrl().isEmpty()) {
                Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "No DirectSelection url for an InteractiveAd !?!?!?!?");
                return;
            }
            AdRequest adRequest = new AdRequest();
            adRequest.url = adData.getInteractiveData().getDirectSelectionUrl();
            adRequest.requestSource = adData.getAdType();
            OblenoSDK.getAdsLoader().requestAd(adRequest, new AdMultiRequestHandlerInterface() {
                @Override
                public void onMultiResponseReady(ArrayList<AdResponse> responses) {
                    stopDetectors();
                    if (responses.size() > 0) {
                        AdResponse adResponse = responses.get(0);
                        startDetectors(adResponse, adData.getDurationMilliseconds());
                    }
                    if (responses.size() > 1) {
                        Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "We should receive only one ad for Direct Selection");
                    }
                }

                @Override
                public void onResponseError(OblenoSDKError error) {
                    Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, "ObleNoServer response error: ", error);
                }
            });
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, InteractiveAdsManager.TAG, e.getMessage());
        }
    }

    /**
     * Cancels the pending stop and drops the handler and runnable, so the next scheduleStop makes
     * new ones. Detectors are stopped from last to first until the list is empty; started actions
     * are left running.
     */
    private void stopDetectors() {
        if (handler != null && stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
            handler = null;
        }
        while (detectors.size() > 0) {
            ShakeDetector d = detectors.remove(detectors.size() - 1);
            d.stop();
        }
    }

    /**
     * Vibration lasts 500 ms; NONE gives no feedback.
     */
    private void playFeedback() {
        switch (notificationType) {
            case VIBRATE:
                CoordinateFormatter.vibrate(context, 500);
                break;
            case SOUND:
                CoordinateFormatter.playSound(context);
                break;
            case SOUND_AND_VIBRATE:
                CoordinateFormatter.playSound(context);
                CoordinateFormatter.vibrate(context, 500);
                break;
            default:
                break;
        }
    }

    /**
     * Adds "&" if the path lacks it, then appends capability flags. For example "a=1" becomes
     * "a=1&sdkiad=1&", followed by "call=1&" if the device has a phone radio, "wrt_ext_storage=1&"
     * if external-storage write is granted and "pkpass=1&" if some app handles pkpass files. The
     * result always ends with "&".
     */
    public String appendRequestParams(String path) {
        String modifiedPath = path;
        if (!modifiedPath.endsWith("&")) { modifiedPath += "&"; }
        modifiedPath += "sdkiad=1&";
        TelephonyManager telephonyManager = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            modifiedPath += "call=1&";
        }
        int hasWriteExternalStoragePermission = this.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            modifiedPath += "wrt_ext_storage=1&";
        }
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The URI and MIME type only let the package manager check for a browsable handler; the
        // intent is never started.
        intent.setDataAndType(Uri.parse("http://0.0.0.0/0.pkpass"), "application/vnd.apple.pkpass");
        ComponentName cn = intent.resolveActivity(this.context.getPackageManager());
        if (cn != null) {
            modifiedPath += "pkpass=1&";
        }

        return modifiedPath;
    }
    // ActionEventListener method
    @Override
    public void onActionFinished(InteractiveAction action) {
        // The "finished" notification appears before the action leaves the list.
        showNotification(action.getAction().getNotification("finished"));
        actions.remove(action);
    }

    // ShakeDetectorListener methods
    @Override
    public void onShakeDetected(ShakeDetector detector) {
        // Feedback and the "detected" notification come first, then the detector is retired, the
        // tracking is sent, the action runs and the listener is told.
        playFeedback();
        showNotification(detector.getAdInfo().getMethod().getNotification("detected"));
        Logger.log(LoggingBehavior.INFORMATIONAL, InteractiveAdsManager.TAG, "onDetected: " + detector.getAdInfo().getMethod().getInteractionType().getValue());
        // Stopping and removing the detector means each detector reports at most one detection.
        detector.stop();
        detectors.remove(detector);
        // Set before the tracking task is queued, so the "detected" URLs carry this offset.
        detectionOffset = System.currentTimeMillis() - startTimeMillis;
        InteractionDetails details = detector.getAdInfo();
        sendTrackingEvents("detected", detector.getAdInfo().getMethod());
        // Runs only when the event defines an action; the factory may still return null.
        if (details != null && details.getAction() != null) {
            InteractiveAction action = InteractiveActionFactory.createAction(details.getAction());
            if (action != null) {
                action.setListener(this);
                try {
                    // Added before execute, so a finish reported during execute finds it in the
                    // list.
                    actions.add(action);
                    action.execute(context);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Action " + action.getClass().getSimpleName() + " failed to start with reason: " + e.getMessage());
                }
            }
        }
        // The listener hears about the detection even if the action failed to start.
        if (eventListener != null) {
            eventListener.onAdEvent(new OblenoAdEvent() {
                @Override
                public AdData getAdData() {
                    return currentAd;
                }

                @Override
                public AdEventType getType() {
                    return AdEventType.INTERACTION_DETECTED;
                }
            });
        }
    }

    /**
     * The failing detector is stopped, removed and reported as "error". For SHAKE events a
     * native-source detector replaces it for the same event; it joins the list, so the pending
     * scheduled stop covers it too. Other interaction types stay stopped.
     */
    @Override
    public void onDetectorError(ShakeDetector detector, Error error) {
        detector.stop();
        detectors.remove(detector);
        sendTrackingEvents("error", detector.getAdInfo().getMethod());

        switch (detector.getAdInfo().getMethod().getInteractionType()) {
            case SHAKE:
                // retry with a native shake detector
                ShakeDetector newDetector = ShakeDetectorFactory.createForSource(SdkConfig.AdSourceType.NATIVE, context, detector.getAdInfo(), shakeSettings);
                if (newDetector != null) {
                    detectors.add(newDetector);
                    newDetector.setListener(this);
                    newDetector.start();
                }
                break;
            default:
                //do nothing
                break;
        }
    }

    @Override
    public void onActionStatus(String eventName, ActionEvent action) {
        // Forwards eventName to the tracking URLs of the action's event.
        Logger.log(LoggingBehavior.INFORMATIONAL, InteractiveAdsManager.TAG, "Received " + "onActionEvent" + " with eventName: " + action.getActionType().toString() + " action:" + eventName);
        sendTrackingEvents(eventName, action);
    }

    @Override
    public NotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public void setNotificationSmallIcon(int drawableId) {
        // Used by every notification shown after this call.
        notificationSmallIcon = drawableId;
    }

    @Override
    public void setNotificationType(NotificationType value) {
        // Writes the static field, so every controller uses the new type.
        notificationType = value;
    }

    @Override
    public void setShakeDetectorSettings(ShakeDetectorSettings value) {
        // Null is ignored; new settings apply only to detectors created afterwards.
        if (value != null) {
            shakeSettings = value;
        }
    }

}
