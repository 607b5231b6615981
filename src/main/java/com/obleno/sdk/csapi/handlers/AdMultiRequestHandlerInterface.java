/*
 * Defines the callbacks for a request that yields many ads: one method takes the list of
 * responses, the other the SDK error.
 */
package com.obleno.sdk.csapi.handlers;

import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdResponse;

import java.util.ArrayList;

/**
 * Receives all ads of a request, or its error, on the main thread.
 */
public interface AdMultiRequestHandlerInterface {
	void onMultiResponseReady(ArrayList<AdResponse> responses);

	void onResponseError(OblenoSDKError error);
}
