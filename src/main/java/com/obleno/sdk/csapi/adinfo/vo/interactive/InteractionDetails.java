/*
 * Holds the two halves of one interaction parsed from its JSON object: the "method" object becomes
 * a MethodEvent and the "actionType" object becomes an ActionEvent. Either stays null when its key
 * is absent.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONObject;

public class InteractionDetails {
    private MethodEvent method;
    private ActionEvent action;

    public static int count = 0;

    public InteractionDetails(JSONObject json) {
        try {
            if (json.has("method")){
                JSONObject methodDetails = json.getJSONObject("method");
                method = new MethodEvent(methodDetails);
            }

            // This is parsed inside the same try as method, so a "method" value that is not an
            // object throws first and leaves action unparsed too.
            if (json.has("actionType")) {
                JSONObject actionTypeDetails = json.getJSONObject("actionType");
                action = new ActionEvent(actionTypeDetails);
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());

        }
    }

    public MethodEvent getMethod() {
        return method;
    }

    public ActionEvent getAction() {
        return action;
    }

}
