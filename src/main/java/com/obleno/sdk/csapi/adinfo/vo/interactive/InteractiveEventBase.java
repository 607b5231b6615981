/*
 * Parses the JSON shared by interaction method and action events into three parts: string params,
 * a list of tracking-event string maps, and notification maps keyed by type. Each part is parsed
 * in its own try block and errors are only logged, so one bad section leaves the others intact.
 * params and trackingEvents stay null when their section is missing or fails. The subclass
 * supplies getType, which names the key for a lone "notification" object, and callers look up any
 * notification through getNotification.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InteractiveEventBase {

    private Map<String, Map<String, String>> notifications;
    Map<String, String> params;
    ArrayList<Map<String, String>> trackingEvents;

    InteractiveEventBase(JSONObject json) {

        try {
            // parse out the params
            JSONObject jsonParams = json.getJSONObject("params");
            Map<String, String> interactionParams = new HashMap<>();
            for (Iterator<String> iter = jsonParams.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = jsonParams.getString(key);
                interactionParams.put(key, value);
            }
            // Assigned only after the loop finishes, so a missing "params" object or a failing
            // value leaves params null rather than half filled.
            params = interactionParams;
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        try {
            // parse out the tracking events
            JSONArray jsonTrackingEventsArray = json.getJSONArray("trackingEvents");
            ArrayList<Map<String, String>> interactionTrackingEvents = new ArrayList<>();
            for (int index = 0; index < jsonTrackingEventsArray.length(); ++index) {
                JSONObject trackingEventObject = jsonTrackingEventsArray.getJSONObject(index);
                Map<String, String> trackingEvent = new HashMap<>();
                for (Iterator<String> iter = trackingEventObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = trackingEventObject.getString(key);
                    trackingEvent.put(key, value);
                }
                interactionTrackingEvents.add(trackingEvent);
            }
            // Likewise set only after every element is copied; one bad element leaves
            // trackingEvents null.
            trackingEvents = interactionTrackingEvents;
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        // Always created, so notifications is never null, even when both notification sections are
        // absent or fail.
        Map<String, Map<String, String>> notificationMap = new HashMap<>();

        try {
            if (json.has("notification")) {
                JSONObject interactionNotification = json.getJSONObject("notification");
                // getType runs inside this constructor, before subclass fields are assigned, so an
                // override must not depend on them; both shown overrides return a literal.
                notificationMap.put(getType(), CoordinateFormatter.toStringMap(interactionNotification));
            }
        }catch (Exception e){
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }

        try {
            // This runs after the single notification, so a key equal to getType() replaces that
            // entry. When one key fails, entries already put are kept and the remaining keys are
            // skipped.
            if (json.has("notifications")) {
                JSONObject interactionNotifications = json.getJSONObject("notifications");
                for (Iterator<String> iter = interactionNotifications.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (key.endsWith("-ios")) {
                        // skip all ios notification arrays
                        continue;
                    }
                    JSONObject interactionNotificationOption = interactionNotifications.getJSONObject(key);
                    Map<String, String> interactionNotificationOptionParams = CoordinateFormatter.toStringMap(interactionNotificationOption);
                    String keyName = key;
                    // For example, "tap-android" is stored as "tap". If a plain "tap" is also
                    // present, whichever the iterator yields later wins.
                    if (key.endsWith("-android")) {
                        keyName = key.replace("-android", "");
                    }
                    notificationMap.put(keyName, interactionNotificationOptionParams);
                }
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
        notifications = notificationMap;
    }

    protected abstract String getType();

    public Map<String, String> getParams() {
        return params;
    }

    public ArrayList<Map<String, String>> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Returns null when no entry exists for the given type.
     */
    public Map<String, String> getNotification(String class_type) {
        return notifications.get(class_type);
    }

}
