/*
 * Holds the type and version strings of an ad document; they are set once in the constructor and
 * only read afterwards.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * Type (VAST, DAAST, ...) and version of an ad document.
 */
public class AdVersionInfo {

	private final String type;
	private final String version;

	public AdVersionInfo(String type, String version) {
		this.type = type;
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}
}
