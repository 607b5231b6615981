/*
 * Supplies a placeholder ad result. collectAds ignores its source and returns a one-element list.
 * That element is an AdDetails of type "empty" with empty trackers, impression lists and click
 * URL, one empty pixel entry, and no creatives.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;

import java.util.ArrayList;

public class EmptyAdInfo extends AdInfo {

	@Override
	public ArrayList<AdDetails> collectAds(AdInfoSource adInfo) {
		ArrayList<AdDetails> adDetailsList;
		AdDetails adDetails;
		
		adDetails = new AdDetails();
		adDetails.adType = "empty";
		adDetails.trackers = new ArrayList<>();
		adDetails.clickUrl = "";
		adDetails.externalImpressions = new ArrayList<String>();
		adDetails.fallbackImpressions = new ArrayList<String>();
		// pixels is used without being assigned here, so AdDetails must create that list itself.
		adDetails.pixels.add("");
		adDetails.linearCreative = null;
		adDetails.nonLinearCreatives = null;
		adDetailsList = new ArrayList<AdDetails>();
		adDetailsList.add(adDetails);
		return adDetailsList;
	}
}
