/*
 * Creative with one media file; its constructor sets linear to true.
 */
package com.obleno.sdk.csapi.adinfo.vo;

public class LinearCreative extends Creative {
	public MediaFile mediaFile;

	public LinearCreative() {
		linear = true;
	}
}
