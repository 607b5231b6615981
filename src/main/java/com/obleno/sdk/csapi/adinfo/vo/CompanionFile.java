/*
 * Holds the attributes of a companion or non-linear resource in public fields, which start at
 * null, 0 or false until something fills them.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * The resource of a companion or non-linear creative (MediaFile2 under its fuller name).
 */
public class CompanionFile {
	public String creativeType;
	public String apiFramework;
	public String id;
	public int width;
	public int height;
	public int expandedWidth;
	public int expandedHeight;
	public int minSuggestedDuration;
	public int maxVolume;
	public boolean maintainAspectRatio;
	public boolean scalable;
	public boolean initialized;
}
