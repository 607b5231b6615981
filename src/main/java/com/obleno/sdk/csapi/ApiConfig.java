package com.obleno.sdk.csapi;

/**
 * Process-wide static settings. loadState starts at -1.
 */
public class ApiConfig {

	/**
	 * The load status of the SDK
	 */
	public static int loadState = -1;

	/**
	 * http user agent
	 */
	public static String userAgent;

	/**
	 * proxy for the ad requests, set by AdsLoader.setProxy; null means none
	 */
	public static String proxyHost;
	public static int proxyPort;
}
