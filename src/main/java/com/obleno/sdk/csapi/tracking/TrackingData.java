/*
 * Holds an ad's tracking information as public fields with no behavior: lists of URL trackers by
 * kind, one tracking URL, an untyped list and two maps.
 */
package com.obleno.sdk.csapi.tracking;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackingData {

    public ArrayList<UrlTracker> impressionTrackers;
    public ArrayList<UrlTracker> trackingEventTrackers;
    public ArrayList<UrlTracker> impressions;
    public ArrayList<UrlTracker> externalImpressions;

    public String trackingUrl;

    public ArrayList unknownItems;
    public HashMap<String,Object> customData;
    public HashMap<String, Object> trackingEvents;

}
