/*
 * Holds one linear media file's attributes in public fields that start at null, 0 or false until
 * filled.
 */
package com.obleno.sdk.csapi.adinfo.vo;

/**
 * A VAST MediaFile of a linear creative: the audio the player plays.
 */
public class MediaFile {
	public String source;
	public String type;
	public String delivery;
	public String apiFramework;
	public String id;
	public int width;
	public int height;
	public int bitrate;
	public boolean maintainAspectRatio;
	public boolean scalable;
}
