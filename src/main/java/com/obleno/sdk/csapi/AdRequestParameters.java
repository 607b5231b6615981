package com.obleno.sdk.csapi;

/**
 * holds request parameters of the AdRequest
 */
public class AdRequestParameters {


	/**
	 * Selects the protocol of the ad response; VAST is the default set on oblenoProtocolType.
	 */
	public enum OblenoProtocolType {
		/**
		 * the protocol used is VAST; this is the default value of
		 * {@link AdRequestParameters#oblenoProtocolType}
		 */
		VAST,
		
		/**
		 * the protocol used is DAAST
		 */
		DAAST,
		
		/**
		 * the protocol is unknown
		 */
		UNKNOWN
	}
	
	/**
	 * in which protocol the ad response should be returned from the server
	 */
	public OblenoProtocolType oblenoProtocolType = OblenoProtocolType.VAST;
	
	/**
	 * timeout when fetching the ad
	 */
	public int timeout = 3000;
	
	/**
	 * the protocol version
	 */
	public String protocolVersion = "2.0-compliant";
	
	public String protocolAnswer = "";
	
	/**
	 * zoneId to associate the ad with
	 */
	public String zoneId = "";
	
	
	/**
	 * zoneId alias
	 */
	public String zone_alias = "";
	
	/**
	 * Empty by default, like the other string parameters, so none of them start out null.
	 */
	public String companionZones = "";
	
	/**
	 * tag array
	 */
	public String tagsArray = "";
	
	
	/**
	 * the referrer used for the request
	 */
	public String referrer = "http://phantomTest";

	/**
	 * additional custom parameters of the request
	 */
	public String additionalCustomParameters = "";

	/**
	 * the duration in milliseconds
	 */
	public int durationInMilliseconds = 0;
}
