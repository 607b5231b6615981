/*
 * Carries no state; without an equals override, instances compare by identity.
 */
package com.obleno.sdk.csapi.adinfo.request.source;

/**
 * Identifies one ad load: the loader makes one per request and asks the parsed ad info for the
 * ads of that source.
 */
public class AdInfoSource {

	public AdInfoSource() {
	}
}
