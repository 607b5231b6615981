/*
 * Static helpers shared by the tracker: logging gated by the verbose, logEnabled and logErrors
 * switches, and lenient converters that turn loosely typed JSON or preference values into Boolean,
 * Integer, String, JSONObject or JSONArray, returning null on mismatch, with opt* wrappers that
 * swap that null for a fallback. Further groups compare JSON values structurally, build and filter
 * FilterRule arrays, post JSON over HTTP, and store typed values in SharedPreferences with a type
 * tag that getPref reverses. The only shared state is the three logging flags.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Private class that contains static, general purpose utility methods.
 */
final class Utils2
{

    /**
     * When set, logWarning and logErrorWithTrace emit even if logErrors is cleared; it also gates
     * logVerbose, logTrace and logDetail.
     */
    static boolean verbose = false;

    /**
     * Gates the IfEnabled warning and error variants along with logDebug, logConfig and logInfo.
     */
    static boolean logEnabled = false;

    /**
     * Defaults to true, so logWarning and logErrorWithTrace write to the Android log with no
     * switch turned on.
     */
    static boolean logErrors = true;

    static void logDebug(final String prefix, final String method, final String msg) {
        if (logEnabled) {
            String tag = "KochavaTracker/" + prefix;

            String content = method + ": " + msg;
        }
    }

    static void logConfig(final String javaFile, final String Method, final String Message){
        if (logEnabled) {
            String tag = "KochavaTracker/" + javaFile;

            String content = Method + ": " + Message;
        }
    }

    static void logInfo(final String prefix, final String method, final String msg) {
        if (logEnabled) {
            String tag = "KochavaTracker/" + prefix;

            String content = method + ": " + msg;
        }
    }

    /**
     * The throwable's full stack trace is appended when one is given; a null throwable adds
     * nothing.
     */
    static void logWarning(final String prefix, final String method,
                           final String msg, final Throwable throwError) {
        if (verbose || logErrors) {
            String tag = "KochavaTracker/" + prefix;

            String trace = (throwError == null) ? "" : ": StackTrace: " +
                    Log.getStackTraceString(throwError);

            String content = method + ": " + msg + trace;

            Log.w(tag, content);
        }
    }

    static void logWarningIfEnabled(final String prefix, final String method,
                                    final String msg, final Throwable throwError) {
        if (logEnabled) {
            String tag = "KochavaTracker/" + prefix;

            String trace = (throwError == null) ? "" : ": StackTrace: " +
                    Log.getStackTraceString(throwError);

            String content = method + ": " + msg + trace;

            Log.w(tag, content);
        }
    }

    static void logErrorWithTrace(final String prefix, final String method,
                                  final String msg, final Throwable throwError) {
        if (verbose || logErrors) {
            String tag = "KochavaTracker/" + prefix;

            String trace = (throwError == null) ? "" : ": StackTrace: " +
                    Log.getStackTraceString(throwError);

            String content = method + ": " + msg + trace;

            Log.e(tag, content);
        }
    }

    static void logErrorIfEnabled(final String prefix, final String method,
                                  final String msg, final Throwable throwError) {
        if (logEnabled) {
            String tag = "KochavaTracker/" + prefix;

            String trace = (throwError == null) ? "" : ": StackTrace: " +
                    Log.getStackTraceString(throwError);

            String content = method + ": " + msg + trace;

            Log.e(tag, content);
        }
    }

    static void logVerbose(final String prefix, final String method, final String msg) {
        if (verbose) {
            String tag = "KochavaTracker/" + prefix;

            String content = method + ": " + msg;
        }
    }

    static void logTrace(final String prefix, final String method, final String msg) {
        if (verbose) {
            String tag = "KochavaTracker/" + prefix;

            String content = method + ": " + msg;
        }
    }

    static void logDetail(final String prefix, final String method, final String msg) {
        if (verbose) {
            String tag = "KochavaTracker/" + prefix;

            String content = method + ": " + msg;
        }
    }

    /**
     * Accepts a Boolean or the strings "true"/"false" in any case; anything else, such as "yes" or
     * the number 1, gives null so callers can tell missing from false.
     */
    static Boolean toBoolean(final Object object) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof String) {
            String value = (String) object;

            if ("true".equalsIgnoreCase(value)) {
                return true;
            }

            if ("false".equalsIgnoreCase(value)) {
                return false;
            }
        }

        return null;
    }

    /**
     * Any Number is truncated by intValue, so 7.9 gives 7, while a String must parse as a whole
     * integer: "7.5" or " 7" gives null.
     */
    static Integer toInteger(final Object object) {
        if (object instanceof Number) {
            return ((Number) object).intValue();
        }
        if (object instanceof String) {
            try {
                return Integer.parseInt((String) object);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }

        return null;
    }

    /**
     * Only strings and JSON containers convert; numbers and booleans give null, so optString on a
     * numeric value returns its fallback.
     */
    static String toStringValue(final Object object) {
        if (object instanceof String) {
            return (String) object;
        }

        if (object instanceof JSONObject) {
            return object.toString();
        }

        if (object instanceof JSONArray) {
            return object.toString();
        }

        return null;
    }

    /**
     * Accepts an already parsed object or its JSON text; text that does not parse gives null.
     */
    static JSONObject toJsonObject(final Object object) {
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        }

        if (object instanceof String) {
            try {
                return new JSONObject((String) object);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    static JSONArray toJsonArray(final Object object) {
        if (object instanceof JSONArray) {
            return (JSONArray) object;
        }

        if (object instanceof String) {
            try {
                return new JSONArray((String) object);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }


    // Compares two values of the same supported type. Returns false if either is null.
    static boolean valuesEqual(final Object first, final Object second) {
        if (first == null || second == null) {
            return false;
        }

        // Both classes must match exactly, so Integer 1 against Long 1 or Double 1.0 is unequal,
        // and any type not listed here falls through to false.
        if (first.getClass().equals(Boolean.class) && second.getClass().equals(Boolean.class)) {
            return first.equals(second);
        }

        if (first.getClass().equals(Integer.class) && second.getClass().equals(Integer.class)) {
            return first.equals(second);
        }

        // Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0.
        if (first.getClass().equals(Double.class) && second.getClass().equals(Double.class)) {
            return Double.compare((Double) first, (Double) second) == 0;

        }

        if (first.getClass().equals(String.class) && second.getClass().equals(String.class)) {
            return first.equals(second);
        }

        if (first.getClass().equals(JSONObject.class) && second.getClass().equals(JSONObject.class)) {
            return jsonObjectsEqual((JSONObject) first, (JSONObject) second);
        }

        if (first.getClass().equals(JSONArray.class) && second.getClass().equals(JSONArray.class)) {
            return jsonArraysEqual((JSONArray) first, (JSONArray) second);
        }

        return false;
    }

    // Helper method to determine if two JSONObjects are "functionally" equal.
    // Case-sensitive key matching, but type sensitive value matching.
    static boolean jsonObjectsEqual(final JSONObject first, final JSONObject second) {
        // Equal sizes plus every key of first matching make the key sets identical, since a key
        // absent from second yields null and fails valuesEqual.
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }

        if (first.length() == 0) {
            return true;
        }

        Iterator<String> firstKeys = first.keys();

        while (firstKeys.hasNext()) {
            String key = firstKeys.next();

            Object firstValue = first.opt(key);
            Object secondValue = second.opt(key);

            if (!valuesEqual(firstValue, secondValue)) {
                return false;
            }
        }

        return true;
    }

    // Helper method to determine if two JSONArrays are "functionally" equal.
    // Type sensitive value matching; items may appear in any order.
    static boolean jsonArraysEqual(final JSONArray first, final JSONArray second) {
        if (first == null || second == null || first.length() != second.length()) {
            return false;
        }

        if (first.length() == 0) {
            return true;
        }

        // found marks elements of second already paired so each is used once; the greedy pass
        // takes the first free match, e.g. [1,1,2] against [1,2,2] fails because the second 1
        // finds no free 1.
        boolean[] found = new boolean[first.length()];

        for (int i = 0; i < first.length(); i++) {
            boolean matched = false;

            for (int j = 0; j < second.length(); j++) {
                if (!found[j]) {
                    if (valuesEqual(first.opt(i), second.opt(j))) {
                        found[j] = true;
                        matched = true;

                        break;
                    }
                }
            }

            if (!matched) {
                return false;
            }
        }

        return true;
    }

    /**
     * Assumes min <= max; e.g. clampInt(15, 86400, 5) is 15 and clampInt(1, 30, 7) stays 7.
     */
    final static int clampInt(final int min, final int max, final int target) {
        if (target < min) {
            return min;
        }
        if (target > max) {
            return max;
        }

        return target;
    }

    final static double clampDouble(final double min, final double max, final double target) {
        if (target < min) {
            return min;
        }
        if (target > max) {
            return max;
        }

        return target;

    }

    // Check whether an email address has a valid syntax
    static boolean isValidEmail(final String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);
        Matcher emailMatcher = pattern.matcher(email);

        return emailMatcher.matches();
    }

    /**
     * Membership is by reference identity, not equals, so a rule parsed separately with the same
     * content is not found; a null array or rule gives false.
     */
    static boolean containsRule(final Config.FilterRule[] rules,
                                final Config.FilterRule compare) {
        if (rules == null || compare == null) {
            return false;
        }

        for (Config.FilterRule rule : rules) {
            if (rule != null) {
                if (rule == compare) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Case-sensitive equals match; a null array or value gives false and null entries are skipped.
     */
    static boolean containsString(final String[] rules,
                                  final String compare) {
        if (rules == null || compare == null) {
            return false;
        }

        for (String rule : rules) {
            if (rule != null) {
                if (rule.equals(compare)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Output keeps primary rules first, in order, then qualifying whitelist rules; a whitelist
     * rule must be the very instance held in whitelistable because containsRule compares
     * references.
     */
    static Config.FilterRule[] mergeRules(final Config.InitPayload initPayload,
                                          final Config.FilterRule[] blacklist,
                                          final Config.FilterRule[] eventNameBlacklist,
                                          final Config.FilterRule[] d2aWhitelist) {
        ArrayList<Config.FilterRule> output = new ArrayList<>();

        // Add all items for processing rules that are not themselves in a blacklist
        for (Config.FilterRule rule : initPayload.payload.primary) {
            if (rule != null) {
                if (!containsRule(blacklist, rule) &&
                        !containsRule(eventNameBlacklist, rule)) {
                    output.add(rule);
                }
            }
        }

        // Add all items explicitly in init whitelist for processing their respective rules.
        // Whitelisted items must have corresponding whitelist item.
        // Whitelisted item rules must not be in either blacklist.
        // Do not add item rules that have already been added.
        for (Config.FilterRule rule : d2aWhitelist) {
            if (rule != null) {
                if (containsRule(initPayload.payload.whitelistable, rule) &&  // whitelist item
                        !containsRule(blacklist, rule) &&  // generic blacklist
                        !containsRule(eventNameBlacklist, rule) &&  // event name blacklist
                        !containsRule(initPayload.payload.primary, rule)) {  // already included
                    output.add(rule);
                }
            }
        }

        return output.toArray(new Config.FilterRule[output.size()]);
    }

    /**
     * A null array gives null while an empty one gives an empty array, so callers can tell absent
     * from empty. Each entry goes through toStringValue, so non-string items reach
     * FilterRule.parse as null, and one entry may add several rules since parse returns a
     * collection.
     */
    static Config.FilterRule[] parseRules(final JSONArray array, final boolean useEquals)
    {
        if (array == null)
        {
            return null;
        }

        List<Config.FilterRule> rules = new ArrayList<>();

        for (int i = 0; i < array.length(); i++)
        {
            rules.addAll(
                    Config.FilterRule.parse(Utils2.toStringValue(array.opt(i)), useEquals));
        }

        return rules.toArray(new Config.FilterRule[rules.size()]);
    }

    /**
     * The result keeps the input's length and positions; entries that are not strings or JSON
     * containers become null, e.g. ["a", 3] gives {"a", null}.
     */
    static String[] toStringArray(final JSONArray array) {
        if (array == null) {
            return null;
        }

        String[] result = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            result[i] = toStringValue(array.opt(i));
        }

        return result;
    }

    /**
     * The fallback applies only when conversion fails, not for 0 or false: optInt("abc", 60) is 60
     * but optInt(0, 60) is 0.
     */
    static int optInt(final Object value, final int fallback) {
        Integer result = toInteger(value);

        return result != null ? result : fallback;
    }

    static String optString(final Object value, final String fallback) {
        String result = toStringValue(value);

        return result != null ? result : fallback;
    }

    static boolean optBoolean(final Object value, final boolean fallback) {
        Boolean result = toBoolean(value);

        return result != null ? result : fallback;
    }

    /**
     * The checked view throws ClassCastException on a non-String key or value; the catch turns
     * that into null, so callers get every entry or nothing.
     */
    static Map<String, String> toStringMap(final Object object) {
        if (object instanceof Map) {
            try {
                Map<String, String> stringMap = new HashMap<String, String>();

                Collections.checkedMap(stringMap, String.class, String.class).putAll(
                        (Map<? extends String, ? extends String>) object);

                return stringMap;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Null keys are skipped; a null value passed to JSONObject.put removes the key, so it is
     * absent from the result.
     */
    static JSONObject mapToJson(final Map<String, String> map) {
        if (map == null) {
            return null;
        }

        try {
            JSONObject result = new JSONObject();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();

                if (key == null) {
                    continue;
                }

                String value = entry.getValue();

                result.put(key, value);
            }

            return result;
        } catch (JSONException e) {
            logWarningIfEnabled("Utils", "convertMapToJsonObject", "", e);

            return null;
        }
    }

    /**
     * Attempt to read in page via stream, returning as a String.
     */
    static String readStream(InputStream input) throws IOException {
        // readLine drops line terminators and none are re-added, so "a\nb" comes back as "ab";
        // bytes use the platform default charset, and closing the reader also closes input.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(input)
        );

        StringBuilder sb = new StringBuilder();

        String line;

        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        in.close();

        return sb.toString();
    }

    /**
     * Write a JSON string using the supplied url.
     */
    static String postJsonPayload(Context context, String urlString, String payload)
            throws IOException {
        Utils2.logDebug("Utils", "postJsonPayloadString", " Send: " + urlString +
                " Payload: " + payload);

        // Headers, method and timeouts must be set before connect, since HttpURLConnection rejects
        // request changes once connected.
        URL url = new URL(urlString);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        String userAgentString = Utils2.getUserAgent(context);

        // getUserAgent returns an empty string rather than null, so the header is skipped when no
        // agent was found.
        if (!userAgentString.isEmpty()) {
            urlConnection.setRequestProperty("User-Agent", userAgentString);
        }

        urlConnection.setRequestProperty("Content-Type",
                "application/json; charset=UTF-8");

        urlConnection.setRequestMethod("POST");

        // Milliseconds: 30 seconds to connect and 30 for each read.
        urlConnection.setConnectTimeout(30000);
        urlConnection.setReadTimeout(30000);

        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        urlConnection.connect();

        OutputStreamWriter writer = new OutputStreamWriter(
                urlConnection.getOutputStream());

        writer.write(payload);

        // Closing the writer ends the request body before the response is read; getInputStream
        // throws IOException on error status codes, which reaches the caller.
        writer.close();

        String result = readStream(urlConnection.getInputStream());

        Utils2.logDebug("Utils", "postJsonPayloadString", " Result: " + result);

        return result;
    }

    static JSONObject postJsonObject(final Context context, String urlString, String payload)
            throws IOException, JSONException {
        // Throws JSONException when the body is not a single JSON object, e.g. an array or empty
        // text.
        return new JSONObject(postJsonPayload(context, urlString, payload));
    }

    /**
     * Combine various parts of the Post REST API URL.
     */
    final static String buildUrl(String prefix, String suffix, boolean ssl) {
        // A null or blank prefix falls back to a built-in host; suffix is appended verbatim, so
        // any leading slash must come from it.
        if (prefix == null || prefix.trim().isEmpty()) {
            prefix = "control.tracker.example";
        }

        return (ssl ? "https://" : "http://") + prefix + suffix;
    }

    static String getUserAgent(Context context) {
        String result = null;

        // The http.agent property is tried first; WebSettings.getDefaultUserAgent, available from
        // API 17, runs only when that is empty, and an exception keeps whatever was found so far.
        try {
            result = System.getProperty("http.agent");

            if ((result == null || result.isEmpty()) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result = WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
            logWarningIfEnabled("Utils", "GetUserAgent", " Failed. Cause: ", e);
        }

        if (result == null) {
            logWarningIfEnabled("Utils", "GetUserAgent", " Returning Empty String: ", null);

            result = "";
        }

        return result;
    }

    /**
     * Reverses putPref: Boolean and Integer pass through, a Long is read as the raw bits of a
     * Double, and strings carry a five-character tag choosing String, JSONObject or JSONArray. An
     * untagged string, other type, or tagged JSON that fails to parse gives null.
     */
    static Object getPref(final SharedPreferences preferences, String key) {
        try {
            Object result = preferences.getAll().get(key);

            if (result == null) {
                return null;
            }

            if (Boolean.class.equals(result.getClass())) {
                return result;
            }

            if (Integer.class.equals(result.getClass())) {
                return result;
            }

            if (Long.class.equals(result.getClass())) {
                return Double.longBitsToDouble((Long) result);
            }

            if (String.class.equals(result.getClass())) {
                String resultStr = (String) result;

                if (resultStr.startsWith("STR::")) {
                    return resultStr.substring(5);
                }

                if (resultStr.startsWith("JSO::")) {
                    return new JSONObject(resultStr.substring(5));
                }

                if (resultStr.startsWith("JSA::")) {
                    return new JSONArray(resultStr.substring(5));
                }
            }
        } catch (Exception e) {
            logWarningIfEnabled("Utils", "get", " Failed. Cause: " + key, e);
        }

        return null;
    }

    /**
     * Only Boolean, Integer, Double, String, JSONObject and JSONArray are stored; any other type,
     * Long included, returns false without writing. Doubles are kept as raw long bits and the rest
     * as tagged strings so getPref restores the exact type.
     */
    static boolean putPref(final SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor;

        if (Boolean.class.equals(value.getClass())) {
            editor = preferences.edit().putBoolean(key, (Boolean) value);

        } else if (Integer.class.equals(value.getClass())) {
            editor = preferences.edit().putInt(key, (Integer) value);

        } else if (Double.class.equals(value.getClass())) {
            editor = preferences.edit().putLong(key, Double.doubleToRawLongBits((Double) value));

        } else if (String.class.equals(value.getClass())) {
            editor = preferences.edit().putString(key, "STR::" + value);

        } else if (JSONObject.class.equals(value.getClass())) {
            editor = preferences.edit().putString(key, "JSO::" + value.toString());

        } else if (JSONArray.class.equals(value.getClass())) {
            editor = preferences.edit().putString(key, "JSA::" + value.toString());

        } else {
            return false;
        }

        // apply updates memory at once and writes to disk in the background, so true does not mean
        // the value is on disk yet.
        editor.apply();

        return true;
    }
}
