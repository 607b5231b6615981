/*
 * Parses a JSON string with an "events" array into a list of InteractionDetails, one per element
 * and in order. events is always non-null: malformed JSON or a missing "events" key leaves it
 * empty, and the error is logged.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractionEventList {
    List<InteractionDetails> events;

    public InteractionEventList(String eventspayload) {
        List<InteractionDetails> interactions = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(eventspayload);
            if (response.has("events")) {
                JSONArray eventsOobjects = response.getJSONArray("events");
                for (int i = 0; i < eventsOobjects.length(); i++) {
                    // An element that is not a JSON object throws here; items already added are
                    // kept and the rest are dropped.
                    JSONObject interactiveDetails = (JSONObject) eventsOobjects.get(i);
                    interactions.add(new InteractionDetails(interactiveDetails));
                }
            }

        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
        events = interactions;
    }

    public List<InteractionDetails> getEvents() {
        return events;
    }

}
