package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.AdCreative;
import com.obleno.sdk.csapi.adinfo.parser.vast.TrackerConfig;
import com.obleno.sdk.csapi.adinfo.vo.CompanionFile;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Creative built from a companion element; the resource type found first in the list order below
 * becomes its resource type.
 */
public class CompanionAd extends AdCreative {

    private CompanionFile staticResource;
    private String resourceUrl;

    public CompanionAd(Element creative, String adId, Element customTrackingElement) {
        this.element = creative;
        this.adId = adId;
        this.customTrackingElement = customTrackingElement;

        // the first resource type with a non-empty value wins
        List<String> crTypes = new ArrayList<String>();
        crTypes.add("HTMLResource");
        crTypes.add("StaticResource");
        crTypes.add("IFrameResource");

        // The parent of the creative element is read for sequence and id below, and its third
        // ancestor for the ad id.
        Element inLine = (Element)this.element.getParentNode();

        for (int i = 0; i < crTypes.size(); ++i) {
            String crType = crTypes.get(i);
            // The sanitized text of each tried type is stored, so when no type matches, the field
            // holds the value from the last type tried.
            this.resourceUrl = CoordinateFormatter.sanitize(XmlUtils.getTextByTag(this.element, crType));
            // A null or empty text moves on to the next type; only a non-empty one ends the
            // search.
            if ( XmlUtils.getTextByTag(this.element, crType) != null && !XmlUtils.getTextByTag(this.element, crType).equals("") ) {
                this.resourceType = crType;
                if (crType.equalsIgnoreCase("StaticResource")) {
                    this.staticResource = new CompanionFile();
                    // The mime type is taken from the first StaticResource element under this
                    // creative.
                    this.staticResource.creativeType = XmlUtils.getAttributeValue((Element) ((Element) this.element).getElementsByTagName(crType).item(0), "creativeType",true);
                }
                break;
            }
        }

        // This replaces the adId passed to the constructor.
        this.adId = XmlUtils.getAttributeValue((Element) inLine.getParentNode().getParentNode().getParentNode(), "id");
        this.sequence = XmlUtils.getAttributeValue(inLine, "sequence");
        this.creativeId = XmlUtils.getAttributeValue(inLine, "id", true);

    }

    @Override
    public HashMap<String,Object> getTrackingEvents() {

        // Parsed once and cached; later calls return the same map until the field is reset.
        if (this.trackingEvents == null) {
            this.trackingEvents = TrackerConfig.parseTrackingEvents(this.element);
            this.trackingEvents = mergeCustomTrackings(trackingEvents);
        }

        return this.trackingEvents;
    }

    public String getResourceType () {
        return this.resourceType;
    }

    public String getClickThroughUrl() {
        return CoordinateFormatter.sanitize(XmlUtils.getTextByTag(this.element, "CompanionClickThrough"));
    }

    /**
     * Reuses the object made in the constructor when the chosen type was StaticResource, so its
     * creative type is kept; the other fields are rewritten on every call.
     */
    public CompanionFile getStaticResourceInfo() {
        if (this.staticResource == null) {
            this.staticResource = new CompanionFile();
        }

        staticResource.apiFramework = XmlUtils.getAttributeValue(this.element, "apiFramework");
        staticResource.width = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "width",true));
        staticResource.height = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "height",true));
        staticResource.expandedHeight = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "expandedHeight"));
        staticResource.expandedWidth = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "expandedWidth"));

        return staticResource;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

}
