package com.obleno.sdk.csapi.adinfo.vo;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionEventList;
import com.obleno.sdk.csapi.tracking.UrlTracker;

import java.util.ArrayList;

/**
 * Plain holder for one parsed ad. Fields start at their shown defaults: position -1, adType
 * "normal", empty advertiser and clickUrl, and empty pixel, tracker, external impression and
 * extension lists.
 */
public class AdDetails {
    public String adId;
    public int position = -1;
    public String extensionText;
    public String adType = "normal";
    public int sequence;
    public String adSystem;
    public String advertiser = "";
	public ArrayList fallbackImpressions;
	public ArrayList nonLinearCreatives;
	public ArrayList<CompanionAd> companions;
	public ArrayList pixels = new ArrayList();
    public ArrayList<UrlTracker> trackers = new ArrayList<UrlTracker>();
	public ArrayList externalImpressions = new ArrayList();
	public LinearCreative linearCreative;
	public InteractionEventList interactions;
    public String clickUrl = "";
    public String adTitle;
	public ArrayList extensions = new ArrayList();
}
