/*
 * Having one abstract method, it can be implemented by a lambda.
 */
package com.obleno.sdk.core;

import android.location.Location;

/**
 * Receives location updates from LocationUpdater.
 */
public interface OblenoLocationListener {
	void onLocationChanged(Location location);
}
