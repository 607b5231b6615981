/*
 * FilterRule names each data point and derives its payload key from its constant name. ConfigKey,
 * TimeKey and SessionState give fixed key strings. Payload turns two EnumSets into arrays, and
 * InitPayload pairs each action's name and URL path with such a Payload. FilterRule.parse maps
 * blacklist or whitelist text onto the rules.
 */
package com.kochava.android.tracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * The tracker's keys and payload definitions: the data points it may gather (FilterRule), the envelope and time
 * keys, the session states and what each action sends (InitPayload). TrackerConfig is the same class.
 */
class Config
{
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    static final long DAY_MS = 86400000L;

    /** A data point: its key in the payload and how long (ms) a gathered value stays valid in the PrefStore. */
    enum FilterRule
    {
        STATE(0), PARTNER_NAME(DAY_MS), CONVERSION_TYPE(DAY_MS), CONVERSION_DATA(DAY_MS), APP_LIMIT_TRACKING(DAY_MS),
        VOLUME(0), IDENTITY_LINK(DAY_MS), OS_VERSION(DAY_MS), NETWORK_CONN_TYPE(0), SSID(0), BSSID(0), CARRIER_NAME(0),
        DEVICE_ORIENTATION(0), MANUFACTURER(DAY_MS), ARCHITECTURE(DAY_MS), PRODUCT_NAME(DAY_MS), PACKAGE(DAY_MS),
        ADID(DAY_MS), PLATFORM(DAY_MS), DEVICE(DAY_MS), APP_VERSION(DAY_MS), APP_SHORT_STRING(DAY_MS), ANDROID_ID(DAY_MS),
        DISP_H(DAY_MS), DISP_W(DAY_MS), SCREEN_DPI(DAY_MS), SCREEN_BRIGHTNESS(0), SCREEN_INCHES(DAY_MS),
        BATTERY_LEVEL(0), BATTERY_STATUS(0), IDS(DAY_MS), LOCATION(0), DEVICE_CORES(DAY_MS), LANGUAGE(DAY_MS),
        DEVICE_LIMIT_TRACKING(DAY_MS), FB_ATTRIBUTION_ID(DAY_MS), FIRE_ADID(DAY_MS);

        final String keyName;
        final long timeout;

        FilterRule(final long timeout)
        {
            // The key is the constant name in lower case, so APP_LIMIT_TRACKING becomes
            // "app_limit_tracking", and renaming a constant changes its payload key. Locale.US
            // keeps the result the same on devices with a Turkish locale, where a default
            // lower-casing would produce a dotless i.
            this.keyName = name().toLowerCase(Locale.US);
            this.timeout = timeout;
        }

        /**
         * The rules a blacklist / whitelist entry names: with useEquals the rule whose key is the entry, otherwise
         * every rule whose key starts with it. Null or unknown entries give none.
         */
        static List<FilterRule> parse(final String entry, final boolean useEquals)
        {
            List<FilterRule> rules = new ArrayList<>();
            if (entry != null) {
                for (FilterRule rule : values()) {
                    // The entry is trimmed in both modes, but only the equals mode ignores case.
                    // parse("SCREEN_DPI", true) finds screen_dpi; parse("screen", false) finds
                    // screen_dpi, screen_brightness and screen_inches; parse("SCREEN", false)
                    // finds nothing.
                    if (useEquals ? rule.keyName.equalsIgnoreCase(entry.trim()) : rule.keyName.startsWith(entry.trim())) {
                        rules.add(rule);
                    }
                }
            }
            return rules;
        }
    }

    /** Keys of the envelope every request carries. */
    enum ConfigKey
    {
        /**
         * Unlike FilterRule, these keys are written out, so renaming a constant leaves the payload
         * key unchanged.
         */
        ACTION("action"), APP_ID("kochava_app_id"), DEVICE_ID("kochava_device_id"), SDK_VERSION("sdk_version"),
        SDK_PROTOCOL("sdk_protocol"), VERSION_EXTENSION("version_extension");

        final String keyName;

        ConfigKey(final String keyName)
        {
            this.keyName = keyName;
        }
    }

    enum TimeKey
    {
        USERTIME("usertime"), UPTIME("uptime"), UPDELTA("updelta"), LAST_POST_TIME("last_post_time");

        final String keyName;

        TimeKey(final String keyName)
        {
            this.keyName = keyName;
        }
    }

    enum SessionState
    {
        LAUNCH("launch"), EXIT("exit");

        final String keyName;

        SessionState(final String keyName)
        {
            this.keyName = keyName;
        }
    }

    /** Which data points an action sends always (primary) and which only when the init whitelist names them. */
    static final class Payload
    {
        final FilterRule[] primary;
        final FilterRule[] whitelistable;

        Payload(final EnumSet<FilterRule> primary, final EnumSet<FilterRule> whitelistable)
        {
            // An EnumSet iterates in declaration order, so both arrays list their rules in the
            // order FilterRule declares them.
            this.primary = primary.toArray(new FilterRule[0]);
            this.whitelistable = whitelistable.toArray(new FilterRule[0]);
        }
    }

    /** The actions the tracker posts: kvinit fetches its settings, initial reports the install. */
    enum InitPayload
    {
        /**
         * kvinit carries no data points, only the envelope.
         */
        KVINIT("kvinit", "/track/kvinit", EnumSet.noneOf(FilterRule.class), EnumSet.noneOf(FilterRule.class)),
        /**
         * complementOf makes every other rule primary: 31 of the 37, plus any rule added later.
         * The five whitelistable rules are the excluded ones except STATE, which initial never
         * sends.
         */
        INITIAL("initial", "/track/json",
                EnumSet.complementOf(EnumSet.of(FilterRule.STATE, FilterRule.IDS, FilterRule.LOCATION,
                        FilterRule.SSID, FilterRule.BSSID, FilterRule.FB_ATTRIBUTION_ID)),
                EnumSet.of(FilterRule.IDS, FilterRule.LOCATION, FilterRule.SSID, FilterRule.BSSID,
                        FilterRule.FB_ATTRIBUTION_ID));

        final String name;
        final String path;
        final Payload payload;

        InitPayload(final String name, final String path, final EnumSet<FilterRule> primary,
                    final EnumSet<FilterRule> whitelistable)
        {
            this.name = name;
            this.path = path;
            this.payload = new Payload(primary, whitelistable);
        }
    }
}
