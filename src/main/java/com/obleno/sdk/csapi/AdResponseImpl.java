package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.creative.CompanionAd;

import java.util.ArrayList;

/**
 * Adds companion ads to AdResponse. The ads list starts out null.
 */
public class AdResponseImpl extends AdResponse {


	/**
	 * array of companions; Implementation specific Ad response
	 */
	public ArrayList<CompanionAd> ads;
}
