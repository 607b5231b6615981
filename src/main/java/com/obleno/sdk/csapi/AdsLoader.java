package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;

/**
 * This is the Obleno SDK CS ads loader interface
 */
public interface AdsLoader {
	
	
	
	/**
	 * Sets the proxy used for the requests.
	 * 
	 * @param host the hostname or IP address of the proxy.
	 * @param port the port that the proxy is running on.
	 */
	public void setProxy (String host, int port);
	
	
	/**
	 * This is the method to fire the ad request
	 * 
	 * @param adRequestParams	{@link AdRequestParameters} object that contains parameters for getting the ad
	 * @param requestHandler	{@link AdRequestHandlerInterface} that will notify of the events
	 */
	public void requestAd(AdRequestParameters adRequestParams, AdRequestHandlerInterface requestHandler);
	
	
	/**
	 * This is the method to fire the ad request with a multi request handler
	 * 
	 * @param adRequestParams	{@link AdRequestParameters} object that contains parameters for getting the ad
	 * @param requestHandler	{@link AdMultiRequestHandlerInterface} that will notify of the events
	 */
	@SuppressWarnings("rawtypes")
	public void requestAd(AdRequestParameters adRequestParams, AdMultiRequestHandlerInterface requestHandler);
}
