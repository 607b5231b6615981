package com.obleno.sdk.csapi;

import com.obleno.sdk.AdData;

/**
 * Request parameters plus ad type. The source defaults to CLIENT_SIDE.
 */
public class AdRequest extends AdRequestParameters {

	/**
	 * the ad type
	 */
	public String adType;

	/**
	 * a URL loaded as given instead of building one from the parameters
	 */
	public String url;

	/**
	 * the request source
	 */
	public AdData.AdDataSource requestSource = AdData.AdDataSource.CLIENT_SIDE;
}
