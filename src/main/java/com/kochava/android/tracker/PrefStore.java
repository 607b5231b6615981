/*
 * Each put also writes a companion key holding the write time as epoch milliseconds in a Double;
 * isCacheValid reads it back to judge a value's age.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's persistent store (SharedPreferences through Utils2.getPref / putPref): cached data points with the
 * time each was written, flags for values changed since last sent, and the saved init payload.
 */
final class PrefStore
{
    private static final String TIME = "time::";
    private static final String CHANGED = "changed::";

    private final SharedPreferences preferences;

    PrefStore(final Context context)
    {
        preferences = context.getSharedPreferences("kochava_tracker", Context.MODE_PRIVATE);
    }

    Object get(final String key)
    {
        return Utils2.getPref(preferences, key);
    }

    /** A null value removes the key. */
    void put(final String key, final Object value)
    {
        if (value == null) {
            // Removes the value and its time together but leaves any changed flag in place; apply
            // updates memory at once and writes to disk in the background.
            preferences.edit().remove(key).remove(TIME + key).apply();
            return;
        }
        Utils2.putPref(preferences, key, value);
        Utils2.putPref(preferences, TIME + key, (double) System.currentTimeMillis());
    }

    boolean has(final String key)
    {
        // Checks only the value key, not its time.
        return preferences.contains(key);
    }

    void markChanged(final String key)
    {
        Utils2.putPref(preferences, CHANGED + key, true);
    }

    boolean isChanged(final String key)
    {
        return Boolean.TRUE.equals(get(CHANGED + key));
    }

    void clearChanged(final String key)
    {
        preferences.edit().remove(CHANGED + key).apply();
    }

    /** A stored value is valid while younger than timeout ms; when kept persistent, for as long as it is stored. */
    boolean isCacheValid(final String key, final long timeout, final boolean keepPersistent)
    {
        if (!has(key)) {
            return false;
        }
        Object written = get(TIME + key);
        // A persistent key counts as valid even without a time; otherwise, e.g., timeout 3600000
        // with a write 1000 ms ago is valid, and a missing or non-Double time is not.
        return keepPersistent || (written instanceof Double
                && System.currentTimeMillis() - (Double) written < timeout);
    }
}
