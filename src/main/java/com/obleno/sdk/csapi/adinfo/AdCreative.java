/*
 * Builds ad creatives from VAST XML elements and gives them shared tracking support. The static
 * create factory picks a creative subclass by a case-insensitive type string. The base getters log
 * an error and return null, or -1 for duration, so callers only get real data from a subclass that
 * returns it. mergeCustomTrackings calls parseCustomTrackings to read CustomTracking extension
 * nodes under customTrackingElement. It then appends each URL found as a
 * VastCustomTrackingEventTracker to a tracking-events map keyed by event name.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.creative.EmptyLinearAd;
import com.obleno.sdk.csapi.adinfo.creative.LinearAd;
import com.obleno.sdk.csapi.adinfo.creative.NonLinearAd;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.csapi.tracking.vast.VastCustomTrackingEventTracker;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  class AdCreative {

	public String sequence, adId, creativeId;
	protected String creativeType;
	protected Element element;
	protected String resourceType = "";
 	protected int duration;
	protected ArrayList<String> clickThroughUrls;
	protected ArrayList<UrlTracker> clicks;
	protected Element customTrackingElement; //used for adding cuttom click/event pixels over original
	/**
	 * Values are lists, so code reading an entry must cast it, as mergeCustomTrackings does.
	 */
	protected HashMap<String, Object> trackingEvents;
	protected ArrayList<UrlTracker> customClicks;
	private static final String logTag = "f";


	/**
	 * Passes useEmptyLinear as false, so "vast1linear" always yields a LinearAd here.
	 */
	public static AdCreative create(Element element, String creativeType, String adId, Element customTrackings){
		return create(element, creativeType, adId, customTrackings, false);
	}
	
	/**
	 * creativeType must be non-null because equalsIgnoreCase is called on it; for example
	 * "VAST2Companion" still matches and gives a CompanionAd.
	 */
	public static AdCreative create(Element element, String creativeType, String adId, Element customTrackings, boolean useEmptyLinear) {
		// useEmptyLinear only matters for this type; the non-linear and companion branches ignore
		// it.
		if (creativeType.equalsIgnoreCase("vast1linear"))
			if (useEmptyLinear)	
				return new EmptyLinearAd(element, adId, customTrackings);
			else
				return new LinearAd(element, adId, customTrackings);
		if (creativeType.equalsIgnoreCase("vast2nonLinear"))
			return new NonLinearAd(element, adId, customTrackings);
		if (creativeType.equalsIgnoreCase("vast2companion"))
			return new CompanionAd(element, adId, customTrackings);
		// Any unrecognised type yields null, so callers must check the result before use.
		return null;
	}


	/**
	 * @return the clickThroughUrls
	 */
	public ArrayList<String> getClickThroughUrls() {
		// The base class holds no click-through URLs, so callers get null and must handle it.
		Logger.log(LoggingBehavior.ERRORS, logTag, "82 Override");
		return null;
	}
	
	/**
	 * @param trackingEvents the trackingEvents to set
	 */
	public void setTrackingEvents(HashMap<String, Object> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	/**
	 * @return the clicks
	 */
	public ArrayList<UrlTracker> getClicks() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "88 Override");
		return null;
	}
	
	/**
	 * Adds the custom tracking URLs to the given tracking events map, keyed by event name.
	 */
	protected HashMap<String, Object> mergeCustomTrackings(HashMap<String, Object> map) {
    	// The map passed in is changed in place and also returned; if no custom events exist, it
    	// comes back untouched.
    	HashMap<String, Object> trckCustEvents;
    	trckCustEvents = parseCustomTrackings();
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "trackingEvents="+map);
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "customTrckEvents="+trckCustEvents);
        if (trckCustEvents != null) {
        	for(Map.Entry<String, Object> entry : trckCustEvents.entrySet()) {
        		String trckName = entry.getKey();
        		// An event name not yet in the map gets a new list, while an existing entry must
        		// already be an ArrayList because it is cast and appended to. For example, custom
        		// {"start": [u1, u2]} on a map without "start" adds a list of two trackers.
        		if (map.get(trckName) == null)
        			map.put(trckName, new ArrayList<VastCustomTrackingEventTracker>());
        		ArrayList<VastCustomTrackingEventTracker> trckEvents = (ArrayList<VastCustomTrackingEventTracker>)map.get(trckName);
            	ArrayList<String> cstomUrls = (ArrayList<String>) entry.getValue();
            	for (int i = 0; i < cstomUrls.size(); i++)
            		trckEvents.add(new VastCustomTrackingEventTracker((String)cstomUrls.get(i), null));
        	}
        }
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "trackingEvents size="+map.size()+" trackingEvents="+map);
		return map;
	}

	/**
	 * @return the customClicks
	 */
	public ArrayList<UrlTracker> getCustomClicks() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Custom clicks Override");
		return null;
	}

	/**
	 * @return the trackingEvents
	 */
	public HashMap<String, Object> getTrackingEvents() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Tracking events Override");
		return null;
	}

	/**
	 * @return the visitorCookie
	 */
	public String getVisitorCookie() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Non obleno creative vas asked for visitor cookie!");
		return null;
	}

	/**
	 * @return the zone
	 */
	public String getZone() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Non obleno creative was asked for zone");
		return null;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Non obleno creative was asked for sessionId");
		return null;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Non obleno non linear is checking for this");
		// Minus one tells the caller that this creative gives no duration.
		return -1;
	}

	/**
	 * Reads the AdParameters text from the element this creative was built from, so element must
	 * already be set.
	 */
	public String getAdParameters() {
		return XmlUtils.getTextByTag(element, "AdParameters");
	}

	/**
	 * Collects the custom tracking URLs by event name, or null when there are none.
	 */
    protected HashMap<String, Object> parseCustomTrackings() {
    	NodeList tEvents;
    	ArrayList<Node> ll;
    	Element event;
    	HashMap<String, Object> map=null;
        // The result map is created only when at least one CustomTracking node exists. With nodes
        // but no Tracking children, the method returns an empty map; with no nodes, it returns
        // null.
        ll = XmlUtils.getExtensionNodes(customTrackingElement, "CustomTracking");
        if (ll.size() > 0) 
        	map = new HashMap<String, Object>();
        for(int i = 0; i < ll.size(); i++)
        {
        	Element el = (Element)ll.get(i);
            tEvents = el.getElementsByTagName("TrackingEvents");
            if (tEvents.getLength() > 0) {
            	for (int t=0; t < tEvents.getLength(); t++ ) {
            		event = (Element) tEvents.item(t);
            		NodeList lst = event.getElementsByTagName("Tracking");
            		for (int k=0; k < lst.getLength(); k++) {
            			// The event attribute is the key, and repeated events add to one list in
            			// document order; two Tracking entries with event="start" give "start" a
            			// list of two URLs.
            			if (map.get(((Element)lst.item(k)).getAttribute("event")) == null)
            				map.put(((Element)lst.item(k)).getAttribute("event"), new ArrayList<String>());
                        ((ArrayList<String>)map.get(((Element)lst.item(k)).getAttribute("event"))).add(XmlUtils.getText((Element) lst.item(k)));
                        Logger.log(LoggingBehavior.INFORMATIONAL, logTag,"~custom event: "+((Element)lst.item(k)).getAttribute("event")+"->"+XmlUtils.getText((Element) lst.item(k)));
            		}
            	}
            }
        }
        // A null result tells mergeCustomTrackings to skip merging altogether.
        if (map != null)
        	return map;
        else {
        	Logger.log(LoggingBehavior.ERRORS, logTag, "No Custom events for Custom Trackings");
        	return null;
        }
    }

}
