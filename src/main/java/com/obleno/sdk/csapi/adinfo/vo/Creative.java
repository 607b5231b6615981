/*
 * Shared fields for one parsed creative: type, format, duration, linear and skippable flags, plus
 * click, impression and click-through lists and a tracking-event map, all unset until filled.
 */
package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.tracking.UrlTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class Creative {
	public String creativeType;
	public String format;
	public boolean linear;
	public String apiFramework;
	public int duration;
	public String mediaType;
    public String contentId;
	public ArrayList<UrlTracker> clickTrackers;
	public ArrayList<UrlTracker> impressionTrackers;
	public ArrayList<String> clickThroughUrls;
	public HashMap<String, Object> trackingEvents;
	public boolean skippable;
}
