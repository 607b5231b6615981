/*
 * Wraps an Ad element that has a Wrapper child. The inner Wrapper reads its creatives and
 * impression trackers with the same InlineAdInfo helpers as InLine ads and exposes the ad tag URI.
 * It is attached as the composite's base ad.
 */
package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.BaseAdInfo;
import com.obleno.sdk.csapi.adinfo.CompositeAdInfo;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.util.CoordinateFormatter;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * A VAST/DAAST Ad with a Wrapper: the ad named by VASTAdTagURI is loaded, and the wrapper's own
 * impressions and tracking events are merged into it.
 */
public class WrapperAdInfo extends CompositeAdInfo {

	public WrapperAdInfo(Element ad) {
		super();
		attachBaseAd(new Wrapper(ad, XmlUtils.findElementByTag(ad, "Wrapper")));
	}

	static class Wrapper extends BaseAdInfo {

		private final Element body;

		Wrapper(Element ad, Element body) {
			super(ad);
			this.body = body;
			InlineAdInfo.readCreatives(body, adId, linearAds, nonLinearAds, companions);
			impressions = InlineAdInfo.impressionTrackers(body);
		}

		@Override
		public String getWrapperUrl() {
			// Drops line breaks and tabs from the VASTAdTagURI text and trims it, so a URI split
			// across XML lines still forms one URL.
			return CoordinateFormatter.sanitize(XmlUtils.getTextByTag(body, "VASTAdTagURI"));
		}

		@Override
		public ArrayList<UrlTracker> getImpressions() {
			return impressions;
		}
	}
}
