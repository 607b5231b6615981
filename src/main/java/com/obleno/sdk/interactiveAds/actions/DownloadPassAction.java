/*
 * Opens a pass file URL with its given MIME type in an app that handles it; when no such app
 * exists, it hands the same action to DownloadImageAction to fetch fallbackImageURL instead.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class DownloadPassAction extends InteractiveAction {
    /**
     * The fallback shares this action's event and listener, so its statuses reach the same
     * listener.
     */
    InteractiveAction fallbackAction;

    DownloadPassAction(ActionEvent action){
        super(action);
    }

    private void runImageFallback(Context c) {
        fallbackAction = new DownloadImageAction(action);
        fallbackAction.setListener(listener);
        fallbackAction.execute(c);
    }

    @Override
    public void execute(Context c) {
        String passFileType;

        // Both passMimeType and passFileURL are required; without either one, the action finishes
        // with error at once.
        if(action.getParams().containsKey("passMimeType") && action.getParams().containsKey("passFileURL")) {
            passFileType = action.getParams().get("passMimeType");
        } else {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "passMimeType or passFileURL missing");
            finishWithStatus("error");
            return;
        }

        Uri url = Uri.parse(action.getParams().get("passFileURL"));

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE limits matches to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setDataAndType(url, passFileType);

        if(intent.resolveActivity(c.getPackageManager()) != null){
            c.startActivity(intent);
            reportStatus("presented");
        } else if(action.getParams().get("fallbackImageURL") != null) {
            reportStatus("fallback");
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No passfile applications found");
            runImageFallback(c);
        } else {
            reportStatus("error");            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No passfile applications found & no image fallback set");
        }

        notifyListener(this);

    }
}
