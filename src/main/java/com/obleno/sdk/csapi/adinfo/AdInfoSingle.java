package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * An extension of {@link AdInfo}, serving as a container for a single advert component or type
 *
 */
public class AdInfoSingle extends AdInfo {
	/**
	 * Must be set before collectAds, since every call reads it.
	 */
	protected BaseAdInfo baseAd;
	
	@Override
	public ArrayList<AdDetails> collectAds(AdInfoSource source) {
		// Always returns a one-element list. adSystem takes the AdSystem text and adTitle takes the
		// AdTitle text.
		AdDetails ai = new AdDetails();
		ai.nonLinearCreatives = baseAd.toVoList(source);
		ai.linearCreative = baseAd.toVoAd(source);
		ai.trackers = baseAd.getImpressions();
		ai.clickUrl = baseAd.getMediaType();
		ai.position = baseAd.getPosition();
		ai.externalImpressions = baseAd.getExternalImpressions();
		ai.pixels.add(baseAd.getAdSystem());
		ai.extensionText = XmlUtils.getText(baseAd.getExtensions() != null ? (Element) baseAd.getExtensions().item(0) : null);
		ai.fallbackImpressions = baseAd.getFallbackImpressions();
		ai.interactions = baseAd.getInteractive();
		ai.companions = baseAd.getCompanions(); 
		ai.adId = baseAd.getAdId();
		ai.adSystem = baseAd.getAdSystem();
		ai.adTitle = baseAd.getAdTitle();
		ArrayList<AdDetails> list = new ArrayList<AdDetails>();
		list.add(ai);
		return list;
	}
}
