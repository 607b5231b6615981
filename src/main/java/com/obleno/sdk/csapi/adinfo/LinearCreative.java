/*
 * Linear-creative base type that adds no state to AdCreative. Both media-file getters log an error
 * and return null, so callers must handle null.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.ArrayList;

public class LinearCreative extends AdCreative {
	
	private static final String logTag = "h";

	public LinearCreative() {
	}

	/**
	 * 
	 * @return mediaFile
	 */
	public MediaFile getMediaFile() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "28 Override");
		return null;
	}

	public ArrayList<MediaFile> getMediaFiles() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "28 Override");
		return null;
	}

}
