/*
 * Reads a linear creative element with media into the LinearCreative view: click-through URLs,
 * click and custom-click trackers, tracking events, duration and media files. Every getter parses
 * lazily and caches in a field, so each part of the XML is read at most once per object. The click
 * getters look in VideoClicks and, if that is absent, in AudioInteractions. getMediaFiles also
 * picks the primary media file, so getMediaFile depends on it having run first.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.LinearCreative;
import com.obleno.sdk.csapi.adinfo.parser.vast.TrackerConfig;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.csapi.tracking.vast.VastClickTracker;
import com.obleno.sdk.csapi.tracking.vast.VastCustomClickTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinearAd extends LinearCreative {

    private MediaFile mediaFile;
    private ArrayList<MediaFile> mediaFiles;

    private static final String logTag = "b";

    /**
     * adId stays the one passed in; only the sequence is read from the parent element.
     */
    public LinearAd(Element creative, String adId, Element customTrackingElement) {
        this.element = creative;
        this.adId = adId;
        this.customTrackingElement = customTrackingElement;
        // The creative element must have an Element parent, since its parent node is cast without
        // a check.
        Element inLine = (Element)this.element.getParentNode();

        this.sequence = XmlUtils.getAttributeValue(inLine, "sequence");

    }

    @Override
    public ArrayList<String> getClickThroughUrls() {

        if (clickThroughUrls == null) {
            Element videoClicks = null;

            videoClicks = XmlUtils.findElementByTag(this.element, "VideoClicks");
            // AudioInteractions is the fallback container for click data when VideoClicks is
            // absent; the same fallback repeats in getClicks and getCustomClicks.
            if (videoClicks == null) {
                videoClicks = XmlUtils.findElementByTag(this.element, "AudioInteractions");
            }

            // The list is created before the container check, so with neither container the result
            // is an empty list and nothing is logged.
            clickThroughUrls = new ArrayList<String>();
            if (videoClicks != null) {
                String clickThrough = XmlUtils.getTextByTag(videoClicks, "ClickThrough");
                // At most one URL is kept; a null or empty ClickThrough is logged and leaves the
                // list empty.
                if (clickThrough != null && !clickThrough.equals("")) {
                    clickThroughUrls.add(clickThrough);
                } else {
                    Logger.log(LoggingBehavior.ERRORS, logTag, "No url for clickThrough!");
                }
            }
        }

        return clickThroughUrls;
    }

    @Override
    public ArrayList<UrlTracker> getClicks() {
        Element videoClicks = null;

        // Cached by the null check, so trackers are built once and later calls return the same
        // list.
        if (clicks == null) {
            clicks = new ArrayList<UrlTracker>();

            videoClicks = XmlUtils.findElementByTag(this.element, "VideoClicks");
            if (videoClicks == null) {
                videoClicks = XmlUtils.findElementByTag(this.element, "AudioInteractions");
            }
            if (videoClicks != null) {
                NodeList clickTrackingList = XmlUtils.getElementsByTagName(videoClicks, "ClickTracking");

                if (clickTrackingList != null) {
                    for (int i = 0; i < clickTrackingList.getLength(); ++i) {
                        Element item = (Element) clickTrackingList.item(i);
                        // Each ClickTracking text must pass the URL check to become a tracker,
                        // which also carries the element's id attribute; failures are logged and
                        // skipped.
                        if (CoordinateFormatter.isValidUrl(XmlUtils.getText(item))) {
                            VastClickTracker clickTracker = new VastClickTracker(XmlUtils.getText(item), item.getAttribute("id"));
                            clicks.add(clickTracker);
                        } else {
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
            Element videoClicks = null;
            videoClicks = XmlUtils.findElementByTag(this.element, "VideoClicks");

            if (videoClicks == null) {
                videoClicks = XmlUtils.findElementByTag(this.element, "AudioInteractions");
            }

            customClicks = new ArrayList<UrlTracker>();
            if (videoClicks != null) {
                NodeList customClickList = XmlUtils.getElementsByTagName(videoClicks, "CustomClick");
                if (customClickList != null) {
                    for (int i = 0; i < customClickList.getLength(); ++i) {
                        Element element = (Element) customClickList.item(i);

                        // Same filter as for click trackers, but matching entries become
                        // custom-click trackers.
                        if (CoordinateFormatter.isValidUrl(XmlUtils.getText(element))) {
                            VastCustomClickTracker customClick = new VastCustomClickTracker(XmlUtils.getText(element), element.getAttribute("id"));
                            customClicks.add(customClick);
                        } else {
                            Logger.log(LoggingBehavior.ERRORS, logTag, "No url for customClick");
                        }
                    }
                }
            }
        }

        // This runs on every call, cached or not, and prints the list through its toString.
        Logger.log(LoggingBehavior.INFORMATIONAL,logTag, "customClicks=" + customClicks);

        return customClicks;
    }

    @Override
    public HashMap<String,Object> getTrackingEvents() {
        if (trackingEvents == null) {
            trackingEvents = TrackerConfig.parseTrackingEvents(this.element);
            trackingEvents = mergeCustomTrackings(trackingEvents);
        }

        return this.trackingEvents;
    }

    @Override
    public int getDuration() {
        // Zero marks the value as not yet read; if parsing gives 0 again the next call re-reads
        // the XML, while a negative result is kept and logged only once.
        if (duration == 0) {
            duration = CoordinateFormatter.parseDuration(XmlUtils.getTextByTag(this.element, "Duration",true));
            if (duration <= 0) {
                Logger.log(LoggingBehavior.ERRORS,logTag, "Invalid duration!");
            }
        }

        return duration;
    }

    @Override
    public MediaFile getMediaFile() {
        // Set only as a side effect of getMediaFiles, so this returns null until that has been
        // called, or if no media file passed the URL check.
        return mediaFile;
    }

    @Override
    public ArrayList<MediaFile> getMediaFiles() {
        if (mediaFiles == null) {
            mediaFiles = new ArrayList<>();

            Element mediafiles = XmlUtils.findElementByTag(this.element,"MediaFiles");
            if (mediafiles != null) {
                // getElementsByTagName searches all descendants of MediaFiles, not only its direct
                // children, in document order.
                NodeList mediafileNodes = mediafiles.getElementsByTagName("MediaFile");
                if (mediafileNodes.getLength() > 0) {
                    for (int i = 0; i < mediafileNodes.getLength(); i++) {
                        if (mediafileNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element mediaFileElement = (Element) mediafileNodes.item(i);


                            MediaFile mediaFile = new MediaFile();
                            mediaFile.source = CoordinateFormatter.sanitize(XmlUtils.getText(mediaFileElement));
                            Logger.log(LoggingBehavior.INFORMATIONAL,logTag,mediaFile.source);
                            // A file whose sanitized text is null or fails the URL check is logged
                            // and left out of the list entirely.
                            if (mediaFile.source != null && CoordinateFormatter.isValidUrl(mediaFile.source)) {
                                mediaFile.type = XmlUtils.getAttributeValue(mediaFileElement, "type",true);
                                mediaFile.width = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileElement, "width",true));
                                mediaFile.height = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileElement, "height",true));
                                mediaFile.delivery = XmlUtils.getAttributeValue(mediaFileElement, "delivery",true);
                                mediaFile.bitrate = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(mediaFileElement, "bitrate", false));
                                mediaFile.apiFramework = XmlUtils.getAttributeValue(mediaFileElement, "apiFramework");
                                // Defaults to true: only the exact lowercase text false turns it
                                // off, so a missing attribute or FALSE gives true; scalable
                                // follows the same rule.
                                mediaFile.maintainAspectRatio = "false".equals(XmlUtils.getAttributeValue(mediaFileElement, "maintainAspectRatio")) ? false : true;
                                mediaFile.scalable = "false".equals(XmlUtils.getAttributeValue(mediaFileElement, "scalable")) ? false : true;
                                mediaFile.id = XmlUtils.getAttributeValue(mediaFileElement, "id");
                                // Adds to the list through getMediaFiles2, which returns the field
                                // assigned at the top of this method.
                                this.getMediaFiles2().add(mediaFile);
                                // The first valid media file in document order becomes the primary
                                // one; later ones only join the list.
                                if (this.mediaFile == null) {
                                    this.mediaFile = mediaFile;
                                }

                            } else {
                                Logger.log(LoggingBehavior.ERRORS,logTag, "Mediafile's URL is empty");
                            }

                        }
                    }
                }
            }
        }

        return this.mediaFiles;
    }

    /**
     * Returns the field without building it, so before getMediaFiles runs the result is null.
     */
    public ArrayList<MediaFile> getMediaFiles2() {
        return this.mediaFiles;
    }


}
