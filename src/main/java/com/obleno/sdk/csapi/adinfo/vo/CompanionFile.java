package com.obleno.sdk.csapi.adinfo.vo;

/**
 * The resource of a non-linear creative (the non-linear twin of MediaFile2, which companions fill).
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
