/*
 * Abstract event pairing an AdEventType with the AdData it concerns; listeners implement the
 * single AdEventListener callback to receive them.
 */
package com.obleno.sdk;

/**
 * An ad event delivered to the player's listener.
 */
public abstract class OblenoAdEvent {

	public enum AdEventType {
		AD_BREAK_STARTED,
		AD_BREAK_ENDED,
		IMPRESSION,
		STARTED,
		FIRST_QUARTILE,
		MIDPOINT,
		THIRD_QUARTILE,
		COMPLETED,
		CLICKED,
		INTERACTION_DETECTED
	}

	public interface AdEventListener {
		void onAdEvent(OblenoAdEvent event);
	}

	public abstract AdEventType getType();

	public abstract AdData getAdData();
}
