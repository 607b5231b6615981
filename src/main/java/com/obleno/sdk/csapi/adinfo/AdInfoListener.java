/*
 * Callback pair through which a load reports completion or an error description.
 */
package com.obleno.sdk.csapi.adinfo;

public interface AdInfoListener {

	public void onCompleted();
	
	public void onError(String errorDescription);
}
