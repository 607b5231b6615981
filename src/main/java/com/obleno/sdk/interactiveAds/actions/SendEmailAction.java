/*
 * Opens an email composer addressed to the email parameter, with an optional subject and body,
 * reports presented or error, and then finishes the action.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class SendEmailAction extends InteractiveAction {

        SendEmailAction(ActionEvent action){
                super(action);
            }

            @Override
            public void execute(Context c) {
                try {

                    if (!action.getParams().containsKey("email")) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "email missing");
                        finishWithStatus("error");
                        // The return skips the final notify, because finishWithStatus has already
                        // notified the listener.
                        return;
                    }

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A bare mailto: URI with ACTION_SENDTO limits matches to email apps; the
                    // recipient goes in EXTRA_EMAIL rather than in the URI.
                    emailIntent.setData(Uri.parse("mailto:"));
                    // EXTRA_EMAIL expects a string array, so a one-element array is used.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{action.getParams().get("email")});

                    if (action.getParams().containsKey("subject")) {
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, action.getParams().get("subject"));
                    }
                    if (action.getParams().containsKey("content")) {
                        emailIntent.putExtra(Intent.EXTRA_TEXT, action.getParams().get("content"));
                    }

                    // Checking resolveActivity first keeps startActivity from being called when no
                    // email app is installed.
                    if(emailIntent.resolveActivity(c.getPackageManager()) != null){
                        c.startActivity(emailIntent);
                        reportStatus("presented");
                    } else {
                        reportStatus("error");                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Did not find any applications that handle mailto:");
                    }


                } catch (Exception e) {
                    // After any exception, execution still reaches notifyListener below, so the
                    // action finishes with error.
                    reportStatus("error");                }

                notifyListener(this);

            }


}
