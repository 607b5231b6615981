/*
 * Public mutable fields with defaults: location off, metrics pings every 60 seconds, profile data
 * on, and consent not yet asked.
 */
package com.obleno.sdk;

import android.location.Criteria;

/**
 * Start-up settings of the SDK, passed to {@link OblenoSDK#initialize}.
 */
public class OblenoSDKConfig {

	public enum GDPRConsent {
		GRANTED,
		DENIED,
		NOT_ASKED
	}

	/** How often and how precisely location is requested; null turns location off */
	public interface LocationParameters {
		long getUpdateInterval();

		Criteria getCriteria();
	}

	public LocationParameters locationParameters = null;
	/** Seconds between two metrics pings */
	public int metricsPingInterval = 60;
	/** Disables profile data, and with it SON */
	public boolean profileDataDisable = false;
	/**
	 * NOT_ASKED is the default, distinct from both GRANTED and DENIED.
	 */
	public GDPRConsent gdprConsentValue = GDPRConsent.NOT_ASKED;
}
