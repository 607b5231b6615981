/*
 * Non-linear creative base type that adds no fields to AdCreative. Its getters for a click-through
 * URL, a CompanionFile resource and a resource URL each log an error and return null.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vo.CompanionFile;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public class NonLinearCreative extends AdCreative {
	private static final String logTag = "i";

	public String getClickThroughUrl() {
		Logger.log(LoggingBehavior.ERRORS, logTag, "27 Override");
		return null;
	}

	public CompanionFile getNonLinearResource(){
		Logger.log(LoggingBehavior.ERRORS, logTag, "33 Override");
		return null;
	}

	public String getResourceUrl()
	{
		Logger.log(LoggingBehavior.ERRORS, logTag, "39 Override");
		return null;
	}

}
