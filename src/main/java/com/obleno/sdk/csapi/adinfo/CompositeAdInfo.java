package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.adinfo.fetch.AdInfoFetcher;
import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Inherits from AdInfo. Main point is to provide/borrow the listener interface to  internal components triggered on their completion
 * Implements AdInfoHandler interface within incorporated at ad list instance (stored in children).
 *
 */
public class CompositeAdInfo extends AdInfo implements AdInfoListener {
	
	@SuppressWarnings("hiding")
	private static final String logTag2 = "c";

	/**
	 * Child ads in insertion order. addChild drops null.
	 */
	protected ArrayList<AdInfo> children = new ArrayList<AdInfo>();
	private int childIndex = 0;
	public String wrapperUrl;
	public String fallbackUrl;

	private AdInfoListener listener;
	public AdInfoFetcher adRequestHandler;
	protected BaseAdInfo baseAd;
	/**
	 * Filled on the first collectAds call. Later calls return the same list even if children
	 * change.
	 */
	private ArrayList mergedAds;
	
	/**
	 * Set the ad tag to "composite"
	 */
	public CompositeAdInfo() {
		super();
		adTag = "composite";
	}

	/**
	 * Create new AdDetails by merging the child ad with the base ad
	 */
	private AdDetails mergeAd(AdDetails ad, AdInfoSource source) {
		// Requires baseAd. Combines wrapper-level tracking with the child ad, and mutates the
		// child's linear creative and non-linear creative list in place.
		AdDetails ai = new AdDetails();
		ai.trackers = CoordinateFormatter.mergeLists(baseAd.getImpressions(), ad.trackers);
		ai.externalImpressions = CoordinateFormatter.mergeLists(baseAd.getExternalImpressions(), ad.externalImpressions);
		ArrayList<String> mockStruct = new ArrayList<String>();
		mockStruct.add(baseAd.getAdSystem());
		ai.pixels = CoordinateFormatter.mergeLists(ad.pixels, mockStruct);
		ai.extensionText = (baseAd.getExtensions() != null)? ad.extensionText + baseAd.getExtensions().toString() : ad.extensionText;
		if (baseAd.getFallbackImpressions() != null) {
			for (int i = 0; i < baseAd.getFallbackImpressions().size(); i++) {
				// An empty child raises each fallback's attempts by 1. Otherwise it adds the
				// child's first fallback impression attempts, e.g. 0 + 2 = 2.
				if (ad.adType.equalsIgnoreCase("empty") || ad.fallbackImpressions.size() == 0) ((UrlTracker) baseAd.getFallbackImpressions().get(i)).attempts += 1; //empty Ad - increment attempts for fallbacks as well
				else {
					((UrlTracker) baseAd.getFallbackImpressions().get(i)).attempts += ((UrlTracker) ad.fallbackImpressions.get(0)).attempts;
				}
			}
			// When fallbacks exist they replace the child's fallbackImpressions entirely.
			ai.fallbackImpressions = new ArrayList<UrlTracker>();
			ai.fallbackImpressions.addAll(baseAd.getFallbackImpressions());
		} else {
			ai.fallbackImpressions = ad.fallbackImpressions;
		}

		//merge creative event trackings
		com.obleno.sdk.csapi.adinfo.vo.Creative adCreative = baseAd.toVoAd(source);
		com.obleno.sdk.csapi.adinfo.vo.Creative creat = ad.linearCreative;
		if (creat != null && adCreative != null) {
			// The wrapper creative's trackers are appended to the child's own lists.
			creat.clickThroughUrls.addAll(adCreative.clickThroughUrls);
			creat.clickTrackers.addAll(adCreative.clickTrackers);
			creat.impressionTrackers.addAll(adCreative.impressionTrackers);
			creat.trackingEvents = mergeMaps(adCreative.trackingEvents, creat.trackingEvents);
		}

		//merge nonLinear event trackings
		ArrayList<com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative> nonLinear = baseAd.toVoList(source);
		if (nonLinear != null) {
			for (com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative nl : nonLinear) {
				// Without a click-through, its tracking events are merged into every child
				// non-linear creative. With one, it is appended to the child's list.
				if (nl.clickThrough == null) {
					if (ad.nonLinearCreatives != null) {
						for (Object o : ad.nonLinearCreatives) {
							com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative n = (com.obleno.sdk.csapi.adinfo.vo.NonLinearCreative) o;
							n.trackingEvents = mergeMaps(nl.trackingEvents, n.trackingEvents);		
						}
					}
				} else {
					if (ad.nonLinearCreatives == null) ad.nonLinearCreatives = new ArrayList();
					ad.nonLinearCreatives.add(nl);
				}
			}
		}
		ai.linearCreative = ad.linearCreative;
		ai.nonLinearCreatives = ad.nonLinearCreatives;
		ai.advertiser = ad.advertiser;
		// A positive child sequence wins. Otherwise the wrapper's maximum non-linear duration is
		// used, -1 from the base class.
		ai.sequence = ad.sequence > 0 ? ad.sequence : baseAd.getMaxNonLinearDuration();
		ai.adType = ad.adType;
		ai.extensions = ad.extensions;
		ai.companions = ad.companions;
		ai.adId = ad.adId;
		ai.adSystem = ad.adSystem;
		ai.adTitle = ad.adTitle;
		return ai;
	}
	
	/**
	 * A null map stands for no entries, so the other map is returned as it is. Keys in both get the
	 * ad list appended to the base list, which is mutated. Example: base {start:[a]} and ad
	 * {start:[b], end:[c]} give {start:[a,b], end:[c]}.
	 */
	private HashMap<String, Object> mergeMaps(HashMap<String, Object> baseMap, HashMap<String, Object> adMap) {
		if (baseMap == null) return adMap;
		if (adMap == null) return baseMap;
		HashMap<String, Object> merged = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : baseMap.entrySet()) {
			if (adMap.get(entry.getKey()) != null) {
				((ArrayList)entry.getValue()).addAll((ArrayList)adMap.get(entry.getKey()));
				merged.put(entry.getKey(), entry.getValue());
			} else {
				merged.put(entry.getKey(), baseMap.get(entry.getKey()));
			}
		}
		for (Map.Entry<String, Object> entry : adMap.entrySet()) {
			if (merged.get(entry.getKey()) == null) {
				merged.put(entry.getKey(), adMap.get(entry.getKey()));
			}
		}
		return merged;
	}
	
	@Override
	public ArrayList<AdDetails> collectAds(AdInfoSource source) {
		if (mergedAds == null) {
			mergedAds = new ArrayList<AdDetails>();
			for (AdInfo ai : children) {
				ArrayList<AdDetails> ads = ai.collectAds(source);
				for (Object ad : ads) {
					// Children are merged with baseAd only when this composite wraps a base ad.
					if (baseAd != null) ad = mergeAd((AdDetails) ad, source);
					mergedAds.add((AdDetails) ad);
				}
			}
		}
		return mergedAds;
	}
	
	@Override
	public void onCompleted() {
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "adRequestCompleted");
		// No fetcher means a multi-ad composite. It completes only after every composite child
		// has, and listener must be non-null on this path.
		if(adRequestHandler==null){
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "adrequest null");
			boolean notYetCompleted = false;
			for (int i = 0; i < children.size(); i++) {
				if ((children.get(i) instanceof CompositeAdInfo) && !((CompositeAdInfo)children.get(i)).completed) {
					notYetCompleted = true;
					break;
				}
			}
			if(notYetCompleted) return;
			completed = true;
			listener.onCompleted();
		} else {
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "adRequest exists");
			// The fetched AdInfo becomes a child, ignored if null. Completion is reported only if
			// a listener is set.
			addChild(adRequestHandler.getAdInfo());
			completed = true;
			if (listener == null) return;
			listener.onCompleted();
		}
	}

	public void load(AdData.AdDataSource requestSource) {
		Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "AdInfoComposite load");
		if(adRequestHandler!=null) {
			 Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "have adRequest wrapperUrl="+wrapperUrl);
			adRequestHandler.loadUrl(wrapperUrl, requestSource);
		} else {
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "before multiple");
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "multiple children length="+children.size());
			// Each composite child must already have its fetcher, as set by attachBaseAd. Its
			// completion calls back into onCompleted here.
			for(int i=0; i<children.size(); i++) {
				if (children.get(i) instanceof CompositeAdInfo) {
					Logger.log(LoggingBehavior.INFORMATIONAL, logTag2, "AdInfoComposite");
					CompositeAdInfo ainfo = (CompositeAdInfo)children.get(i);
					ainfo.setListener(this);
					ainfo.adRequestHandler.loadUrl(ainfo.wrapperUrl, requestSource);
				}
			}
			// Finishes at once when no child is a composite. Otherwise it returns until the last
			// child reports.
			onCompleted();
		}
	}

	/**
	 * This composite becomes the fetcher's listener, so the wrapper URL result arrives through
	 * onCompleted.
	 */
	protected void attachBaseAd(BaseAdInfo ba) {
		baseAd = ba;
		wrapperUrl = ba.getWrapperUrl();
		fallbackUrl = ba.getFallbackUrl();
		adRequestHandler = new AdInfoFetcher();
		adRequestHandler.setListener(this);
	}

	public void addChild(AdInfo info) {
		if (info != null) children.add(info);
	}

	@Override
	public void setListener(AdInfoListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onError(String message) {
		if (listener != null) {
			listener.onError(message);
		}
	}
}
