/*
 * Immutable holder: the source is fixed at construction and read directly as a public final field.
 */
package com.obleno.sdk.csapi.adinfo.request;

import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;

/**
 * Binds an ad conversion to the load it belongs to.
 */
public class AdRequestWrapper {

	public final AdInfoSource source;

	public AdRequestWrapper(AdInfoSource source) {
		this.source = source;
	}
}
