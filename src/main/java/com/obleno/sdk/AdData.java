/*
 * A read-only contract for the player; AdDataSource names the two origins an ad can have, and
 * getDurationMilliseconds reports length in milliseconds.
 */
package com.obleno.sdk;

import com.obleno.sdk.csapi.AdResponse;

/**
 * One ad as the player sees it: from a client-side ad response or from server-side stream
 * metadata.
 */
public interface AdData {

	enum AdDataSource {
		CLIENT_SIDE,
		SERVER_SIDE
	}

	String getAdID();

	AdResponse getAdResponse();

	String getOblenoContext();

	String getCompanionZoneId();

	long getDurationMilliseconds();

	boolean hasCompanionBanner();

	boolean isInteractiveAd();
}
