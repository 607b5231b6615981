/*
 * Opens the action's url parameter in whatever activity handles ACTION_VIEW, reports started or
 * error, and then signals completion to the listener.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class BrowseAction extends InteractiveAction {


    BrowseAction(ActionEvent action){
        super(action);
    }

    @Override
    public void execute(Context c) {
        // Without a url key no intent is built and the action finishes with error at once.
        if (action.getParams().containsKey("url"))  {
            String targetUrl = action.getParams().get("url");
            try {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(targetUrl));
                // The context passed to execute may not be an activity, and starting an activity
                // from such a context requires a new task.
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(browser);
                reportStatus("started");
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Browser app missing or scheme missing from url");
                reportStatus("error");
            }
            // Reached after both success and failure, so the listener is finished once whenever a
            // url is present.
            notifyListener(this);

        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "url missing");
            finishWithStatus("error");
        }

    }
}
