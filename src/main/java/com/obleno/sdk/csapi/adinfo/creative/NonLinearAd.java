/*
 * Reads a non-linear creative element: the constructor picks the resource type and URL and fills
 * ids from the grandparent element, while getters supply tracking events, the click-through text
 * and a resource descriptor. Tracking events and the descriptor are built on first call and then
 * reused. The descriptor may already exist from the constructor when the chosen type is
 * StaticResource, carrying its creativeType into the getter.
 */
package com.obleno.sdk.csapi.adinfo.creative;

import com.obleno.sdk.csapi.adinfo.NonLinearCreative;
import com.obleno.sdk.csapi.adinfo.parser.vast.TrackerConfig;
import com.obleno.sdk.csapi.adinfo.vo.CompanionFile;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class NonLinearAd extends NonLinearCreative {

    private CompanionFile nonLinearResource;
    private String resourceUrl;

    public NonLinearAd(Element creative, String adId, Element customTrackingElement) {
        this.element = creative;
        this.adId = adId;
        this.customTrackingElement = customTrackingElement;

        // Resource detection runs only when the local name is NonLinear; with a parser that is not
        // namespace aware the local name is null, and resourceType and resourceUrl stay unset.
        if (this.element.getLocalName() != null && this.element.getLocalName().equalsIgnoreCase("NonLinear")) {

            // find correct creativeType
            List<String> crTypes = new ArrayList<String>();
            // Order sets priority: an element holding both StaticResource and HTMLResource is
            // reported as StaticResource.
            crTypes.add("StaticResource");
            crTypes.add("IFrameResource");
            crTypes.add("HTMLResource");


            for (int i = 0; i < crTypes.size(); ++i) {
                String crType = crTypes.get(i);

                this.resourceUrl = XmlUtils.getTextByTag(this.element, crType);
                // Any non-null text ends the search; if no type matches, resourceUrl ends as null
                // from the last lookup.
                if (this.resourceUrl != null) {
                    if (crType == "StaticResource") {
                        this.nonLinearResource = new CompanionFile();
                        // The creativeType is read from the first StaticResource descendant and
                        // kept in the descriptor that getNonLinearResource later completes.
                        this.nonLinearResource.creativeType = XmlUtils.getAttributeValue((Element) this.element.getElementsByTagName("StaticResource").item(0), "creativeType", true);
                    }
                    this.resourceType = crType;
                    break;
                }
            }
        }

        // AdID, sequence and id all come from the grandparent element, and the AdID replaces the
        // adId passed in.
        this.adId = XmlUtils.getAttributeValue((Element) element.getParentNode().getParentNode(), "AdID");
        // The element needs at least two element ancestors, as both casts are unchecked.
        this.sequence = XmlUtils.getAttributeValue((Element) element.getParentNode().getParentNode(), "sequence");
        this.creativeId = XmlUtils.getAttributeValue((Element) element.getParentNode().getParentNode(), "id");

    }

    @Override
    public HashMap<String,Object> getTrackingEvents() {
        if (this.trackingEvents == null) {
            this.trackingEvents = TrackerConfig.parseTrackingEvents(this.element);
            this.trackingEvents = mergeCustomTrackings(trackingEvents);
        }

        return this.trackingEvents;
    }

    @Override
    public String getClickThroughUrl() {
        // Returns the raw text with no sanitizing or URL check.
        return XmlUtils.getTextByTag(this.element, "NonLinearClickThrough");
    }

    @Override
    public CompanionFile getNonLinearResource() {
        if (this.nonLinearResource == null) {
            this.nonLinearResource = new CompanionFile();
        }

        // The initialized flag makes the attributes be read only once, while a descriptor made in
        // the constructor keeps its creativeType.
        if (!this.nonLinearResource.initialized) {
            this.nonLinearResource.apiFramework = XmlUtils.getAttributeValue(this.element,"apiFramework");
            this.nonLinearResource.width = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "width",true));
            this.nonLinearResource.height = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "height",true));
            // Only the exact text false disables these two flags; anything else, including a
            // missing attribute, gives true.
            this.nonLinearResource.maintainAspectRatio = "false".equals(XmlUtils.getAttributeValue(this.element,"maintainAspectRatio")) ? false : true;
            this.nonLinearResource.scalable = "false".equals(XmlUtils.getAttributeValue(this.element,"scalable")) ? false: true;
            this.nonLinearResource.expandedHeight = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "expandedHeight"));
            this.nonLinearResource.expandedWidth = XmlUtils.parseIntSafe(XmlUtils.getAttributeValue(this.element, "expandedWidth"));
            this.nonLinearResource.minSuggestedDuration = CoordinateFormatter.parseDuration(XmlUtils.getAttributeValue(this.element, "minSuggestedDuration"));
            this.nonLinearResource.id = XmlUtils.getAttributeValue(this.element,"id");
            this.nonLinearResource.initialized = true;
        }

        return this.nonLinearResource;
    }

    @Override
    public String getResourceUrl() {
        return this.resourceUrl;
    }

}
