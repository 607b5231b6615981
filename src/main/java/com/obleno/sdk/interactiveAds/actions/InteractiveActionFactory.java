/*
 * Maps an event's action type to the matching action subclass; for a null, unknown or unhandled
 * type it returns null and logs the reason.
 */
package com.obleno.sdk.interactiveAds.actions;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class InteractiveActionFactory {

    public static InteractiveAction createAction(ActionEvent action) {
        // This default message covers a null action type, because the switch is skipped in that
        // case.
        String missingInfo = "Received NULL action!";

        if(action.getActionType() != null) {
            switch (action.getActionType()) {
                case BROWSE:
                    return new BrowseAction(action);
                case NAVIGATE:
                    return new NavigateAction(action);
                case SEND_EMAIL:
                    return new SendEmailAction(action);
                case CALL:
                    return new CallAction(action);
                case DOWNLOAD_IMAGE_FILE:
                    return new DownloadImageAction(action);
                case DOWNLOAD_PASS_FILE:
                    return new DownloadPassAction(action);
                case UNKNOWN:
                    missingInfo = "Received unknown action! Do nothing...";
                    break;
                // Reached for enum constants that have no case here.
                default:
                    missingInfo = "Interactive Action not defined";
                    break;
            }
        }
        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", missingInfo);

        // Callers must handle a null result; every path that reaches this line has logged why.
        return null;

    }

}
