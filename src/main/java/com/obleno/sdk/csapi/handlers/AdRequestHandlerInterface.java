/*
 * Defines the callbacks for a single-ad request: one method takes the response, the other the SDK
 * error.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

/**
 * Receives the first ad of a request, or its error, on the main thread.
 */
public interface AdRequestHandlerInterface {
	void onResponseReady(AdResponse adResponse);

	void onResponseError(OblenoSDKError error);
}
