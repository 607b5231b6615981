/*
 * Holds tracker settings taken from an init response, each starting at a built-in default. decode
 * takes either a fresh payload or the copy saved under "kvinit_pref", restores defaults, then
 * reads the "flags" object and rule lists through the Utils2 converters, clamping each numeric
 * flag to a fixed range. A fresh payload is saved back under that key, so a later call with
 * fromPref true rebuilds the same state.
 */
package com.kochava.android.tracker;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores configuration parameters provided via the init response. */
final class KvInitParams
{
    String appId = null;
    boolean sessionTracking = true;
    boolean resendInitial = false;
    int delayForReferrer = 60;
    int locationAccuracy = 50;
    int locationTimeout = 15;
    int locationStaleness = 15;
    int kvinitWait = 60;
    int kvtrackerWait = -1;
    int getattributionWait = 7;
    boolean sendIdUpdates=false;

    Config.FilterRule[] blacklist = null;
    JSONArray whitelist = null;
    Config.FilterRule[] whitelistItems = null;
    String[] eventNameBlacklist = null;
    boolean resonanceCascade = false;

    private boolean decoded = false;

    KvInitParams()
    {}

    /**
     * Restores defaults so a key missing from the new payload gets its default instead of a value
     * from an earlier decode; decoded stays false until the new decode finishes.
     */
    private void reset()
    {
        appId = null;
        sessionTracking = true;
        resendInitial = false;
        delayForReferrer = 60;
        locationAccuracy = 50;
        locationTimeout = 15;
        locationStaleness = 15;
        kvinitWait = 60;
        kvtrackerWait = -1;
        getattributionWait = 7;
        sendIdUpdates=false;

        blacklist = null;
        whitelistItems = null;
        eventNameBlacklist = null;
        resonanceCascade = false;

        decoded = false;
    }

    /**
     * Reads "msg" as a string array. resonanceCascade is true only if that array holds the exact
     * string "resonance_cascade"; a missing or unparsable "msg" leaves it false.
     */
    final void decodeMessage(final JSONObject payload) {
        resonanceCascade = Utils2.containsString(Utils2.toStringArray(Utils2.toJsonArray(payload.opt("msg"))), "resonance_cascade");
    }

    /**
     * With fromPref true the passed payload is ignored and replaced by the stored one; a null or
     * unparsable result returns early, leaving all fields and decoded unchanged.
     */
    final void decode(JSONObject payload,
                      final boolean fromPref,
                      final PrefStore prefStore)
    {
        if (fromPref)
        {
            payload = Utils2.toJsonObject(prefStore.get("kvinit_pref"));
        }

        if (payload == null)
        {
            Utils2.logDebug("KvInitParams", "Decode", "No Payload. Returning.");

            return;
        }

        Utils2.logConfig("KvInitParams", "decode", "DEFAULT: ");

        Utils2.logConfig("KvInitParams", "decode", "PAYLOAD: " + payload.toString());

        reset();

        JSONObject flags = Utils2.toJsonObject(payload.opt("flags"));

        if (flags != null) {
            appId = Utils2.optString(flags.opt(Config.ConfigKey.APP_ID.keyName), appId);

            // Tracking stays on unless the value is "none" in any case; a missing or non-string
            // value gives null, which keeps it true.
            sessionTracking = !"none".equalsIgnoreCase(
                    Utils2.optString(flags.opt("session_tracking"), null));

            resendInitial = Utils2.optBoolean(flags.opt("resend_initial"), resendInitial);

            // A non-numeric value keeps the default; e.g. 300 becomes 120, and the string "30"
            // parses to 30.
            delayForReferrer = Utils2.clampInt(0, 120,
                    Utils2.optInt(flags.opt("delay_for_referrer_data"), delayForReferrer)
            );

            locationAccuracy = Utils2.clampInt(10, 10000,
                    Utils2.optInt(flags.opt("location_accuracy"), locationAccuracy)
            );

            locationTimeout = Utils2.clampInt(3, 60,
                    Utils2.optInt(flags.opt("location_timeout"), locationTimeout)
            );

            locationStaleness = Utils2.clampInt(1, 10080,
                    Utils2.optInt(flags.opt("location_staleness"), locationStaleness)
            );

            // kvtrackerWait is clamped only when the flag differs from the current -1, so an
            // absent flag keeps -1 unclamped, while 5 becomes 15.
            int newTrackerWait = Utils2.optInt(flags.opt("kvtracker_wait"), kvtrackerWait);

            if (newTrackerWait != kvtrackerWait) {
                kvtrackerWait = Utils2.clampInt(15, 86400, newTrackerWait);
            }

            kvinitWait = Utils2.clampInt(15, 604800,
                    Utils2.optInt(flags.opt("kvinit_wait"), kvinitWait)
            );

            getattributionWait = Utils2.clampInt(1, 30,
                    Utils2.optInt(flags.opt("getattribution_wait"), getattributionWait)
            );

            sendIdUpdates = Utils2.optBoolean(flags.opt("send_id_updates"), sendIdUpdates);
        }

        // Rule lists are read even without "flags"; an absent or unparsable list leaves the field
        // null, not empty.
        blacklist = Utils2.parseRules(Utils2.toJsonArray(payload.opt("blacklist")), true);

        whitelist = Utils2.toJsonArray(payload.opt("whitelist"));

        whitelistItems = Utils2.parseRules(whitelist, true);

        eventNameBlacklist = Utils2.toStringArray(Utils2.toJsonArray(payload.opt("eventname_blacklist")));

        decodeMessage(payload);

        // A reload from storage never asks for a resend, and only a fresh payload is written back.
        if (fromPref) {
            resendInitial = false;
        } else {
            prefStore.put("kvinit_pref", payload);
        }

        decoded = true;

        Utils2.logDetail("KvInitParams", "decode", "DECODED: ");
    }

    final boolean getDecoded() {
        return decoded;
    }
}
