/*
 * Method half of an interaction, describing how the user triggers it. After the base constructor
 * parses the shared sections, the JSON "id" becomes an InteractionMethod, which is null when the
 * id is missing or unmatched. A lone "notification" object is stored under "detected".
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionMethod;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONObject;

public class MethodEvent extends InteractiveEventBase {
    private InteractionMethod interactionType;

    MethodEvent(JSONObject json) {
        super(json);
        try {
            interactionType = InteractionMethod.fromValue(json.getString("id"));
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
    }

    @Override
    protected String getType() {
        return "detected";
    }

    public InteractionMethod getInteractionType() {
        return interactionType;
    }
}
