/*
 * Adapts a linear creative element that carries no media to the LinearCreative getters. Each
 * getter builds its result from the stored element on its first call and keeps it in an inherited
 * field, so later calls return that same object and never re-read the XML. Only ClickTracking
 * entries under VideoClicks become click trackers. Tracking events are parsed from the element and
 * then combined with the custom tracking element given to the constructor.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.LinearCreative;
import com.obleno.sdk.csapi.adinfo.parser.vast.TrackerConfig;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.csapi.tracking.vast.VastClickTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Linear creative with no media: click-through URLs and custom clicks are always empty lists, so only
 * click trackers and tracking events come from the XML.
 */
public class EmptyLinearAd extends LinearCreative {

    private static final String logTag = "d";

    /**
     * Only stores its arguments; all XML reading is deferred to the getters.
     */
    public EmptyLinearAd(Element creative, String adId, Element customTrackingElement) {
        this.element = creative;
        this.customTrackingElement = customTrackingElement;
        this.adId = adId;
    }

    @Override
    public ArrayList<String> getClickThroughUrls() {
        if (clickThroughUrls == null) {
            clickThroughUrls = new ArrayList<String>();
        }

        return clickThroughUrls;
    }

    @Override
    public ArrayList<UrlTracker> getClicks() {
        Element videoClicks = null;

        // The null check is the cache guard: once the list exists, even empty, the XML is not
        // searched again, and a missing VideoClicks element yields an empty list.
        if (clicks == null) {
            clicks = new ArrayList<UrlTracker>();

            videoClicks = XmlUtils.findElementByTag(this.element, "VideoClicks");
            if (videoClicks != null) {
                NodeList clickTrackingList = XmlUtils.getElementsByTagName(videoClicks, "ClickTracking");
                if (clickTrackingList != null) {
                    for (int i = 0; i < clickTrackingList.getLength(); ++i) {
                        Element element = (Element) clickTrackingList.item(i);

                        // The check runs on the element's text, which the tracker gets along with
                        // its id attribute.
                        if (CoordinateFormatter.isValidUrl(XmlUtils.getText(element))) {
                            VastClickTracker clickTracker = new VastClickTracker(XmlUtils.getText(element), element.getAttribute("id"));
                            clicks.add(clickTracker);
                        } else {
                            // Entries whose text fails the URL check are logged and dropped, so
                            // the list can be shorter than the number of ClickTracking elements;
                            // with three entries and one blank, two trackers result.
                            Logger.log(LoggingBehavior.ERRORS, logTag, "No url for clicktracking");
                        }
                    }
                }
            }
        }

        return clicks;
    }

    @Override
    public ArrayList<UrlTracker> getCustomClicks() {
        if (customClicks == null) {
            customClicks = new ArrayList<UrlTracker>();
        }

        return customClicks;
    }

    @Override
    public HashMap<String,Object> getTrackingEvents() {
        // Parsing and merging happen together once; after the first call the merged map is
        // returned as is.
        if (trackingEvents == null) {
            trackingEvents = TrackerConfig.parseTrackingEvents(this.element);
            trackingEvents = mergeCustomTrackings(trackingEvents);
        }

        return this.trackingEvents;
    }
}
