/*
 * Opens a map or navigation app for an interactive ad action, using the action's parameters to
 * build a view intent. execute takes either a free-form query or a latitude/longitude pair with an
 * optional label as the intent data, and restricts the intent to the package that
 * navigationPackageFor maps from the optional app name. If no activity resolves, the package
 * restriction is dropped and an optional fallbackUri replaces the data. Status strings are
 * reported along the way, and the listener is notified unless the first parameter check fails.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obleno.sdk.csapi.adinfo.vo.interactive.ActionEvent;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class NavigateAction extends InteractiveAction {

    NavigateAction(ActionEvent action){
        super(action);
    }

    /**
     * Names match ignoring case; null or unknown names yield null, so the later setPackage(null)
     * leaves the intent open to any app.
     */
    private String navigationPackageFor(String navigationAppString) {
        String navigationPackage = null;

        if(navigationAppString == null) {
            return null;
        }
        if (navigationAppString.equalsIgnoreCase("here")) {
            navigationPackage = "com.here.app.maps";
        } else if (navigationAppString.equalsIgnoreCase("waze")) {
            navigationPackage = "com.waze";
        } else if (navigationAppString.equalsIgnoreCase("osm")) {
            navigationPackage = "net.osmand";
        } else if (navigationAppString.equalsIgnoreCase("gmaps")) {
            navigationPackage = "com.google.android.apps.maps";
        } else if (navigationAppString.equalsIgnoreCase("sygic")) {
            navigationPackage = "com.sygic.aura";
        } else if (navigationAppString.equalsIgnoreCase("igo")) {
            navigationPackage = "com.nng.igo.primong.igoworld";
        }

        return navigationPackage;
    }

    @Override
    public void execute(Context c) {
        String intentData;
        // Only key presence is checked here, so a map with just latitude fails, while empty values
        // are caught further down.
        if ( !action.getParams().containsKey("query") && (!action.getParams().containsKey("latitude") || !action.getParams().containsKey("longitude")) ) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "latitude,longitude and/or query missing");
            finishWithStatus("error");
            return;
        }

        if(action.getParams().containsKey("query")) {
            // The query wins over coordinates when both exist; concatenating with "" turns a null
            // value into the text "null".
            intentData = "" + action.getParams().get("query");
        } else {
            String latitude = action.getParams().get("latitude");
            String longitude = action.getParams().get("longitude");
            // Execution continues after this error; the null intentData skips the launch, but the
            // listener is still notified.
            if(latitude == null || latitude.isEmpty() || longitude == null || longitude.isEmpty()) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "latitude or longitude are null or empty");
                reportStatus("error");
                intentData = null;
            } else {
                String coordinates = latitude + "," + longitude;
                // For latitude 48.1, longitude 11.5 and label "Main St", this gives
                // geo:0,0?q=48.1,11.5(Main%20St).
                intentData = "geo:0,0?q=" + coordinates;
                String placeName = action.getParams().get("label");
                if (placeName != null && !placeName.isEmpty()) {
                    intentData = intentData + "(" + Uri.encode(placeName) + ")";
                }
            }
        }

        if (intentData != null && !intentData.isEmpty()) {

            String navigationPackage = navigationPackageFor(action.getParams().get("navigationApp"));

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));
            intent.setPackage(navigationPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Resolving first avoids starting an intent that no installed activity can handle.
            if(intent.resolveActivity(c.getPackageManager()) != null){
                c.startActivity(intent);
                reportStatus("started");
            } else {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Requested navigation app missing. Fallback to default navigation app");
                String fallbackUri = action.getParams().get("fallbackUri");
                // Without a package, any app may handle the data. A non-empty fallbackUri replaces
                // it, and "fallback" is reported before resolution is checked.
                intent.setPackage(null);
                if (fallbackUri != null && !fallbackUri.isEmpty()) {
                    reportStatus("fallback");
                    intent.setData(Uri.parse(fallbackUri));
                }
                if (intent.resolveActivity(c.getPackageManager()) != null){
                    c.startActivity(intent);
                } else {
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Error starting navigation intent");
                    reportStatus("error");
                }
            }
        }

        // Reached on success, on fallback and on the later error paths.
        notifyListener(this);
    }

}
