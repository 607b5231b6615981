/*
 * Action half of an interaction. The base constructor parses params, tracking events and
 * notifications, and then the JSON "id" becomes an ActionType. A lone "notification" object is
 * stored under "finished", the value getType returns.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONObject;

public class ActionEvent extends InteractiveEventBase {

    private ActionType actionType;

    ActionEvent(JSONObject json) {
        super(json);
        try {
            actionType = ActionType.fromValue(json.getString("id"));
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getMessage());
        }
    }

    @Override
    protected String getType() {
        return "finished";
    }

    public ActionType getActionType() {
        return actionType;
    }

}
