/*
 * Immutable: the message is fixed at construction, and toString prefixes it with the class name.
 */
package com.obleno.sdk;

/**
 * Error handed to ad request handlers.
 */
public class OblenoSDKError {

	private final String message;

	public OblenoSDKError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "OblenoSDKError: " + message;
	}
}
