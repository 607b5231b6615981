/*
 * Stateless utility with only a static method; the private constructor blocks instances.
 */
package com.obleno.sdk.csapi.adinfo.parser.vast;

import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.csapi.tracking.vast.VastTrackingEventTracker;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the VAST TrackingEvents of a creative.
 */
public final class TrackerConfig {

	private TrackerConfig() {
	}

	/** Each Tracking element under the creative, as a tracker listed under its lower-case event name */
	public static HashMap<String, Object> parseTrackingEvents(Element creative) {
		HashMap<String, Object> events = new HashMap<String, Object>();
		// Matches Tracking elements at any depth below the creative, in document order.
		NodeList trackings = creative.getElementsByTagName("Tracking");
		for (int i = 0; i < trackings.getLength(); i++) {
			Element tracking = (Element) trackings.item(i);
			String url = XmlUtils.getText(tracking);
			// Blank or empty URLs are skipped and add nothing to the map.
			if (url == null || url.trim().isEmpty()) continue;
			// Locale.US keeps lowercasing independent of the device locale, so firstQuartile
			// always becomes firstquartile.
			String event = tracking.getAttribute("event").toLowerCase(Locale.US);
			// Every map value is an ArrayList made here; repeated events append to the same list.
			ArrayList<UrlTracker> list = (ArrayList<UrlTracker>) events.get(event);
			if (list == null) {
				list = new ArrayList<UrlTracker>();
				events.put(event, list);
			}
			list.add(new VastTrackingEventTracker(url, tracking.getAttribute("id")));
		}
		return events;
	}
}
