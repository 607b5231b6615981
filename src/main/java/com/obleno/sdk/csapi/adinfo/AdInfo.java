package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.AdData;
import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.vast.ads.InlineAdInfo;
import com.obleno.sdk.csapi.adinfo.vast.ads.WrapperAdInfo;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.adinfo.vo.AdVersionInfo;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 
 * Base class from which real instances might be derived:
 * @see WrapperAdInfo, @see InlineAdInfo, @see CompositeAdInfo
 * Responsible for creating the corresponding instance, see {@link #parseAdInfo}
 *
 */
public class AdInfo implements AdInfoListener {
	
	@SuppressWarnings("hiding")
	private static final String logTag = "b";

	/**
	 * Empty here. CompositeAdInfo sets it to "composite".
	 */
	public String adTag = "";
	
	protected boolean completed = false;
	/**
	 * Creates a complete set of ad details. In case the AdInfo consists of multiple ad pieces 
	 * this will result in an appended list of ad details they contain.
	 * @param source
	 */
	public ArrayList<AdDetails> collectAds(AdInfoSource source) {
		// The base class returns null. Only subclasses produce ad details.
		Logger.log(LoggingBehavior.ERRORS, logTag, "46 Override");
		return null;
	}
	
	/**
	 * Main entry point for ad processing and translation of plain (unformatted) vast into internal ad representation.
	 * Returns null if no ad could be created; several ads are returned within a {@link CompositeAdInfo}.
	 * @param vastDescription
	 * @param requestSource
	 */
	public static AdInfo parseAdInfo(Element vastDescription, AdData.AdDataSource requestSource) {
		// Any root tag other than VAST or DAAST ends in a null result.
		AdVersionInfo vinfo = getVersionInfo(vastDescription);
		if (vinfo.getType().equalsIgnoreCase("VAST") || (vinfo.getType().equalsIgnoreCase("DAAST"))) {
			boolean isDaast = vinfo.getType().equalsIgnoreCase("DAAST");
			// Only client-side DAAST requests fire the first Error URL here, before any ad is
			// built.
			if(isDaast && requestSource == AdData.AdDataSource.CLIENT_SIDE){
			      NodeList errorNodes = vastDescription.getElementsByTagName("Error");
			      if(errorNodes != null && errorNodes.getLength() >= 1) {
			         String url = null;
			         try{
			        	 // A failure reading the text is logged and url stays null.
			        	 url = errorNodes.item(0).getTextContent();
			         }catch(Exception ex){
			             Logger.log(LoggingBehavior.ERRORS, logTag, "Error getting error tag ");
			         }
			         UrlTracker.fireAndForget(url);
			      }
			}
			// Counts Ad elements at any depth, not only direct children.
			int numberOfAds = vastDescription.getElementsByTagName("Ad").getLength();
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "numberOfAds="+numberOfAds);
			// More than one Ad yields a CompositeAdInfo. For VAST other than 2.0 it is returned
			// without children.
			if (numberOfAds > 1) {
				CompositeAdInfo info2 = new CompositeAdInfo();
				if (vinfo.getType().equalsIgnoreCase("daast") || (vinfo.getVersion().equals("2.0") && vinfo.getType().equalsIgnoreCase("vast"))) {
					NodeList nodeList = vastDescription.getElementsByTagName("Ad");
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element node = (Element) nodeList.item(i);
						// Each Ad must hold a Wrapper or InLine child. Anything not named Wrapper
						// is built as inline.
						String definedName = XmlUtils.getSingleChildTagName(node, true, "Wrapper", "InLine");
						if (definedName.equalsIgnoreCase("Wrapper"))
							info2.addChild(new WrapperAdInfo(node));
						else
							info2.addChild(new InlineAdInfo(node));
					}
				}
				return info2;
			}
			if (numberOfAds <= 0) {
				Logger.log(LoggingBehavior.ERRORS, logTag, "No Ad tag found in the vast xml response!");
				return null;
			}
			// With exactly one Ad, the first Ad element found is used.
			Element adXML = XmlUtils.findElement(vastDescription, "Ad", true);
			Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "adXML="+adXML);
			if (vinfo.getType().equalsIgnoreCase("daast") || (vinfo.getVersion().equals("2.0") && vinfo.getType().equalsIgnoreCase("vast"))) {
				String definedName = XmlUtils.getSingleChildTagName(adXML, true, "Wrapper", "InLine");
				if (definedName.equalsIgnoreCase("Wrapper")){
					Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "Wrapper ad");
					return new WrapperAdInfo(adXML);
				}
				Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "InLine ad");
				// A NullPointerException while building the inline ad is logged and turned into a
				// null result.
				try {
					return new InlineAdInfo(adXML);
				} catch (NullPointerException exc) {
					Logger.log(LoggingBehavior.ERRORS, logTag, exc.getClass().getSimpleName() + ": " + exc.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Identify the delivered ad type
	 * @param vastResponse
	 */
	public static AdVersionInfo getVersionInfo(Element vastResponse) {
		AdVersionInfo result;
		// Compared case-insensitively: template gives VAST 1.1, vast gives VAST 2.0, daast gives
		// DAAST 1.0, anything else OBLENO 1.6. VAST 1.1 and OBLENO make parseAdInfo return null.
		if (vastResponse.getTagName().equalsIgnoreCase("template")) {
			result = new AdVersionInfo("VAST", "1.1");
		}  else if (vastResponse.getTagName().equalsIgnoreCase("vast")) {
			result = new AdVersionInfo("VAST", "2.0");
		} else if (vastResponse.getTagName().equalsIgnoreCase("daast")) {
			result = new AdVersionInfo("DAAST", "1.0");
		} else {
			result = new AdVersionInfo("OBLENO", "1.6");
		}
		return result;
	}

	/**
	 * The base listener methods only log. Classes that take part in loading override them.
	 */
	@Override
	public void onCompleted() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Override 213");
	}
	
	public void setListener(AdInfoListener listener) {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Override 224");
	}
	
	@Override
	public void onError(String err) {
		Logger.log(LoggingBehavior.ERRORS, logTag, "Override 219");
	}
}
