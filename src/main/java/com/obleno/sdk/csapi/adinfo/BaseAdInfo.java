/*
 * Holds one Ad element of a VAST or DAAST response and turns its creatives into value objects for
 * AdDetails. The constructor stores the element and reads its id. toVoAd and toVoList convert the
 * linearAds and nonLinearAds lists, which this class creates empty and never fills. The remaining
 * getters read AdSystem, AdTitle and Extensions from the XML, or log and return a default (null,
 * -1, "" or an empty list). AdInfoSingle.collectAds and CompositeAdInfo.mergeAd read these
 * defaults as ordinary values.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.request.AdRequestWrapper;
import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.InteractiveAdInfo;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionEventList;
import com.obleno.sdk.csapi.settings.audio.VolumeSettings;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * base class that defines the ad content
 */
public class BaseAdInfo {
	
	@SuppressWarnings("hiding")
	private static final String logTag = "a";

	/**
	 * The Ad element passed to the constructor; getExtensions, getAdSystem and getAdTitle all
	 * search beneath it.
	 */
	protected Element adXml;
	/**
	 * The Ad element's "id" attribute, or "-" when it is missing or empty; stays null when no
	 * element was given.
	 */
	protected String adId;
	/**
	 * getImpressions returns this as it stands, and this class never assigns it.
	 */
	protected ArrayList<com.obleno.sdk.csapi.tracking.UrlTracker> impressions; 
	protected ArrayList<com.obleno.sdk.csapi.tracking.UrlTracker> fallbackImpressions;
	protected String clickThrough;
	protected int duration;
	/**
	 * Entries are cast to LinearCreative in toVoAd, so only that type may be added here.
	 */
	protected ArrayList<AdCreative> linearAds = new ArrayList<AdCreative>(); //Linear type Ads
	/**
	 * Entries are cast to NonLinearCreative in toVoList.
	 */
	protected ArrayList<AdCreative> nonLinearAds = new ArrayList<AdCreative>();
	protected ArrayList<CompanionAd> companions = new ArrayList<CompanionAd>();
	protected InteractionEventList interactive;
	
	/**
	 * stores the ad element and reads its id ("-" when missing)
	 * @param adXml
	 */
	public BaseAdInfo(Element adXml) {
		this.adXml = adXml;
		if(this.adXml!=null) {
			// DOM getAttribute returns an empty string for an absent attribute, so a missing id
			// and an empty one both become "-".
			adId = adXml.getAttribute("id");
			if (adId == null || adId.equals("")) adId = "-";
		} else {
			Logger.log(LoggingBehavior.ERRORS, logTag, "adXml is null");
		}
	}


	/**
	 * convert the first Linear ad into its value object
	 */
	public com.obleno.sdk.csapi.adinfo.vo.LinearCreative toVoAd(AdInfoSource source) {
		// Returns null when there is no linear creative. Otherwise only the creative at index 0 is
		// converted, and any later ones are ignored.
		com.obleno.sdk.csapi.adinfo.vo.LinearCreative lc = null;
		if (linearAds.size() > 0) {
			lc = new com.obleno.sdk.csapi.adinfo.vo.LinearCreative();
			new AdRequestWrapper(source);
			LinearCreative c = (LinearCreative) linearAds.get(0);
			// The first entry of getMediaFiles wins when that list is non-empty, otherwise
			// getMediaFile is used. If both are absent, mediaFile stays null.
			if (c.getMediaFiles() != null && c.getMediaFiles().size() > 0) {
				lc.mediaFile = c.getMediaFiles().get(0);

			} else if (c.getMediaFile() != null) {
				lc.mediaFile = c.getMediaFile();
			}
			lc.format = c.getAdParameters();
			lc.clickThroughUrls = c.getClickThroughUrls();
			lc.clickTrackers = c.getClicks();
			lc.impressionTrackers = c.getCustomClicks();
			lc.duration = c.getDuration();
			lc.creativeType = c.getSessionId();
			lc.trackingEvents = c.getTrackingEvents();
			lc.mediaType = c.getVisitorCookie();
			lc.apiFramework = c.getZone();
			lc.skippable = lc.mediaFile != null && lc.mediaFile.source != null && lc.mediaFile.source != null;
			lc.contentId = c.adId;
		}
		return lc;
	}
	public NodeList getExtensions() {
		NodeList extns = null;
		// Only the first Extensions element is read. The result is null when there is none,
		// otherwise the Extension elements found under it.
		if (adXml.getElementsByTagName("Extensions") != null && adXml.getElementsByTagName("Extensions").getLength() > 0) {
			extns = XmlUtils.getElementsByTagName((Element) adXml.getElementsByTagName("Extensions").item(0), "Extension", true);
		}
		return extns;
	}

	public String getAdId() {
		return adId;
	}

	/**
	 * Convert Non Linear ads into their value objects
	 */
	public ArrayList<com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative> toVoList(AdInfoSource source) {
		// Returns null rather than an empty list when there are no non-linear creatives;
		// CompositeAdInfo.mergeAd checks for that null.
		if (nonLinearAds.size() > 0) {
			new AdRequestWrapper(source);
			ArrayList<AdCreative> creatives = nonLinearAds;
			if(creatives.size() == 0) {
				int mindiff = 100000;
				int index = 0;
				if (this instanceof InteractiveAdInfo) {
					for (int i = 0; i < nonLinearAds.size(); i++) {
						NonLinearCreative c = (NonLinearCreative) nonLinearAds.get(i);
						int max = c.getNonLinearResource().maxVolume;
						int diff = max - Math.round(VolumeSettings.volume / 5);
						if (diff < mindiff && diff > 0) {
							mindiff = diff;
							index = i;
						}
					}
				}
				creatives = new ArrayList<AdCreative>();
				creatives.add(nonLinearAds.get(index));
			}

			ArrayList<com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative> creativesLite = new ArrayList<com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative>();
			// Each non-linear creative yields one value object, kept in the same order as the
			// list.
			for (int i = 0; i < creatives.size(); i++) {
				NonLinearCreative creative = (NonLinearCreative) creatives.get(i);
				com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative lc = new com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative();
				lc.contentId = creative.adId;
				lc.format = creative.getAdParameters();
				lc.clickThroughUrls = creative.getClickThroughUrls();
				lc.clickTrackers = creative.getClicks();
				lc.impressionTrackers = creative.getCustomClicks();
				lc.duration = creative.getDuration();
				lc.creativeType = creative.getSessionId();
				// Unlike toVoAd, which uses getTrackingEvents, tracking here comes from
				// parseCustomTrackings.
				lc.trackingEvents = creative.parseCustomTrackings();
				lc.mediaType = creative.getVisitorCookie();
				lc.apiFramework = creative.getZone();
				lc.companion = creative.getNonLinearResource();
				lc.clickThrough = creative.getResourceUrl();
				lc.hint = creative.getClickThroughUrl();
				lc.resourceUrl = creative.getClickThroughUrl();
				// Set only when both a resource URL and a non-linear resource are present.
				lc.skippable = creative.getResourceUrl() != null && creative.getNonLinearResource() != null;
				creativesLite.add(lc);
			}
			return creativesLite;
		}
		return null;
	}

	public ArrayList<CompanionAd> getCompanions() {
    		return companions;
	}

	public ArrayList<UrlTracker> getExternalImpressions() {
		// Returns a fresh empty list rather than null, so CompositeAdInfo.mergeAd always has a
		// list to merge.
		Logger.log(LoggingBehavior.ERRORS, logTag, "External tag impression requested from an ad (VAST) which is not implementing it");
		return new ArrayList<UrlTracker>();
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public ArrayList<UrlTracker> getImpressions() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "229 Override! impressions has to be present");
		return impressions;
	}

	public String getAdSystem() {
		// If XmlUtils finds non-empty text, the result is the text content of the first AdSystem
		// element in document order; otherwise it logs and returns null.
		String adsys = XmlUtils.getTextByTag(adXml, "AdSystem", true);
		if ((adsys != null) && CoordinateFormatter.isNotEmpty(adsys))
			adsys = adXml.getElementsByTagName("AdSystem").item(0).getTextContent();
		else {
			Logger.log(LoggingBehavior.ERRORS, logTag, "There is no AdSystem!");
			return null;
		}
		return adsys;
	}

	public String getAdTitle() {
		// Same lookup as getAdSystem, applied to the first AdTitle element; null when it is
		// missing or empty.
		String adtitle = XmlUtils.getTextByTag(adXml, "AdTitle", true);
		if ((adtitle != null) && CoordinateFormatter.isNotEmpty(adtitle))
			adtitle = adXml.getElementsByTagName("AdTitle").item(0).getTextContent();
		else {
			Logger.log(LoggingBehavior.ERRORS, logTag, "There is no AdSystem!");
			return null;
		}
		return adtitle;
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public int getMaxNonLinearDuration() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "252 Override! maxNonLinearDuration was requested from an ad which is not implementing it");
		// CompositeAdInfo.mergeAd uses this -1 as the sequence when the child's own sequence is
		// not positive.
		return (-1);
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public ArrayList<com.obleno.sdk.csapi.tracking.UrlTracker> getFallbackImpressions() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "259 Override!");
		// Null means no fallback impressions. CompositeAdInfo then keeps the child's fallbackImpressions.
		return null;
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public String getFallbackUrl() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "265 Override!");
		// CompositeAdInfo.attachBaseAd copies this into its fallbackUrl.
		return null;
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public String getWrapperUrl() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "279 Override!");
		// CompositeAdInfo.attachBaseAd copies this into wrapperUrl, which its load method passes
		// to the fetcher.
		return null;
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public String getMediaType() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "286 Override!");
		// AdInfoSingle.collectAds stores this value as clickUrl, so the base result is an empty
		// string.
		return "";
	}

	/**
	 * Provide implementation on overriding classes
	 */
	public int getPosition() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "286 Override!");
		// AdInfoSingle.collectAds copies this -1 into the ad's position.
		return (-1);
	}
	
	/**
	 * Provide implementation on overriding classes
	 */
	public InteractionEventList getInteractive() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "229 Override! interactive has to be present");
		// Returns the field as it stands; this class never assigns interactive.
		return interactive;
	}
}
