/*
 * Turns an Ad element's InLine into ad info: the constructor picks InteractiveAdInfo when the
 * InLine has interactions and Inline otherwise, storing the choice as baseAd. Inline fills its
 * inherited lists through the static helpers readCreatives and impressionTrackers, which walk the
 * DOM and append creatives and trackers in document order.
 */
package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.AdCreative;
import com.obleno.sdk.csapi.adinfo.AdInfoSingle;
import com.obleno.sdk.csapi.adinfo.BaseAdInfo;
import com.obleno.sdk.csapi.adinfo.LinearCreative;
import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.csapi.tracking.vast.VastImpressionTracker;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A VAST/DAAST Ad with an InLine: one ad whose creatives come from the document itself.
 */
public class InlineAdInfo extends AdInfoSingle {

	public InlineAdInfo(Element ad) {
		Element inLine = XmlUtils.findElementByTag(ad, "InLine");
		baseAd = InteractiveAdInfo.hasInteractions(inLine) ? new InteractiveAdInfo(ad, inLine) : new Inline(ad, inLine);
	}

	/**
	 * The InLine's content: impressions, and the Linear, NonLinear and Companion creatives.
	 */
	public static class Inline extends BaseAdInfo {

		protected final Element body;

		public Inline(Element ad, Element body) {
			super(ad);
			this.body = body;
			// Creatives are read before impressions; both come from the InLine, not the outer Ad
			// element.
			readCreatives(body, adId, linearAds, nonLinearAds, companions);
			impressions = impressionTrackers(body);
		}

		@Override
		public ArrayList<UrlTracker> getImpressions() {
			return impressions;
		}

		/** The MIME type of the first media file, "" when there is none */
		@Override
		public String getMediaType() {
			// Only the first media file of each linear creative is checked; the first creative
			// whose first file has a type wins.
			for (AdCreative creative : linearAds) {
				ArrayList<MediaFile> files = ((LinearCreative) creative).getMediaFiles();
				if (files != null && files.size() > 0 && files.get(0).type != null) return files.get(0).type;
			}
			return "";
		}

		/** The ad's position (s): an InLine ad is placed at the start of what it comes with */
		@Override
		public int getPosition() {
			return 0;
		}
	}

	/** The Impression elements of an InLine or Wrapper */
	static ArrayList<UrlTracker> impressionTrackers(Element body) {
		ArrayList<UrlTracker> list = new ArrayList<UrlTracker>();
		// Impression elements at any depth under the body count, in document order; blank ones are
		// skipped.
		NodeList nodes = body.getElementsByTagName("Impression");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element impression = (Element) nodes.item(i);
			String url = XmlUtils.getText(impression);
			if (url != null && !url.trim().isEmpty()) list.add(new VastImpressionTracker(url, impression.getAttribute("id")));
		}
		return list;
	}

	/** Fills the creative lists of an ad from the Creatives of its InLine or Wrapper */
	static void readCreatives(Element body, String adId, ArrayList<AdCreative> linearAds, ArrayList<AdCreative> nonLinearAds, ArrayList<CompanionAd> companions) {
		// The same Extensions element is handed to every creative built below.
		Element extensions = XmlUtils.findElementByTag(body, "Extensions");
		// Creative elements are matched at any depth; for each, only its direct element children
		// are examined.
		NodeList creatives = body.getElementsByTagName("Creative");
		for (int i = 0; i < creatives.getLength(); i++) {
			NodeList parts = creatives.item(i).getChildNodes();
			for (int j = 0; j < parts.getLength(); j++) {
				// Text, comments and other non-element nodes between tags are skipped.
				if (parts.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
				Element part = (Element) parts.item(j);
				String name = part.getTagName();
				// Tag names compare case-sensitively, and any other child name is ignored.
				if (name.equals("Linear")) {
					linearAds.add(AdCreative.create(part, "vast1linear", adId, extensions));
				} else if (name.equals("NonLinearAds")) {
					// One NonLinearAds container can yield several creatives, one per NonLinear.
					NodeList nonLinears = part.getElementsByTagName("NonLinear");
					for (int k = 0; k < nonLinears.getLength(); k++) {
						nonLinearAds.add(AdCreative.create((Element) nonLinears.item(k), "vast2nonLinear", adId, extensions));
					}
				} else if (name.equals("CompanionAds")) {
					NodeList companionNodes = part.getElementsByTagName("Companion");
					for (int k = 0; k < companionNodes.getLength(); k++) {
						// The cast assumes AdCreative.create returns a CompanionAd for companions;
						// otherwise ClassCastException propagates to the constructor's caller.
						companions.add((CompanionAd) AdCreative.create((Element) companionNodes.item(k), "vast2companion", adId, extensions));
					}
				}
			}
		}
	}
}
