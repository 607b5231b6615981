/*
 * Adds nothing to Config, and its private constructor blocks instances.
 */
package com.kochava.android.tracker;

/** The name DataPoints uses for Config: the same keys and payload definitions. */
final class TrackerConfig extends Config
{
    private TrackerConfig()
    {}
}
