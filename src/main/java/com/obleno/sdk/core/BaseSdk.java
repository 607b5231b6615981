/*
 * Holds SDK-wide constants, the key names used for request parameters, and the process-wide GDPR
 * consent value that other classes read directly.
 */
package com.obleno.sdk.core;

import com.obleno.sdk.OblenoSDKConfig;

public class BaseSdk {
    public final static String OBLENO_TAG = "OblenoSDK";
    public final static String VERSION = "5.1.44";
    public final static boolean BUILD_LITE_VERSION = false;

    /**
     * Keeps the version up to its second dot: for "5.1.44", indexOf(".", 2) is 3, so the agent
     * becomes "AW_SDK/5.1/Android".
     */
    protected static final String userAgent = "AW_SDK/" + VERSION.substring(0, VERSION.indexOf(".", 2)) + "/Android";
    public static final String PARAM_aw0_listenerid = "aw_0_awz.listenerid";
    public static final String PARAM_aw0_context = "context";
    public static final String PARAM_aw0_zoneId = "zoneId";
    public static final String PARAM_aw0_zoneAlias = "zone_alias";
    public static final String PARAM_aw0_protocolAnswer = "protocolAnswer";
    public static final String PARAM_aw0_protocolVersion = "protocolVersion";
    public static final String PARAM_aw0_sessionId = "sessionId";
    public static final String PARAM_aw0_referrer = "referrer";
    public static final String PARAM_aw0_companionZones = "companionZones";
    public static final String PARAM_aw0_reqType = "reqType";
    public static final String PARAM_aw0_duration = "duration";
    public static final String PARAM_aw0_cb = "cb";
    public static final String PARAM_aw0_adid = "adId";
    public static final String PARAM_aw0_tagsArray = "tagsArray";
    /**
     * Static and null until assigned elsewhere; both methods below treat null, or any value other
     * than GRANTED and DENIED, as not asked.
     */
    public static OblenoSDKConfig.GDPRConsent gdprConsentValue;

    /**
     * Returns the query fragment for a granted or denied choice and null otherwise, so callers
     * must skip appending when they get null.
     */
    public static String getGDPRQueryItem() {
        if (gdprConsentValue == OblenoSDKConfig.GDPRConsent.GRANTED)
            return "aw_0_req.gdpr=true";
        else if (gdprConsentValue == OblenoSDKConfig.GDPRConsent.DENIED)
            return "aw_0_req.gdpr=false";
        else
            return null;
    }

    public static boolean isGDPRConsentAsked() {
        return gdprConsentValue == OblenoSDKConfig.GDPRConsent.GRANTED || gdprConsentValue == OblenoSDKConfig.GDPRConsent.DENIED;
    }
}
