package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionEventList;
import com.obleno.sdk.csapi.tracking.EventTracker;

/**
 * Public value holder for one returned ad. Only the tracking info sits behind accessors.
 */
public class AdResponse {

	/**
	 * the InteractionEventList
	 */
	public InteractionEventList interactiveAd;


	/**
	 * the click through url
	 */
	public String clickThru;

	/**
	 * the media file {@link MediaFile}
	 */
	public MediaFile mediaFile;

	public String context;

	/**
	 * the duration of the ad
	 */
	public int duration;

	/**
	 * unique identifier of the ad
	 */
	public String adID;


	/**
	 * the ad title
	 */
	public String adTitle;

	/**
	 * the ad system
	 */
	public String adSystem;

	/**
	 * the tracking info of the ad
	 */
	protected EventTracker trackingInfo;
	
	
	/**
	 * position in the ad pod
	 */
	public int position;
	
	/**
	 * Returns null until setTrackingInfo has been called.
	 */
	public EventTracker getTrackingInfo() {
		return trackingInfo;
	}

	public void setTrackingInfo(EventTracker trackingInfo) {
		this.trackingInfo = trackingInfo;
	}
	
}
