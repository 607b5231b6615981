/*
 * Lists the log kinds Logger can enable; ERRORS and DEVELOPER_ERRORS start enabled and go to
 * Log.e.
 */
package com.obleno.sdk.debug;

/**
 * Kinds of SDK log output; Logger writes a message only when its kind is enabled.
 */
public enum LoggingBehavior {
	ERRORS,
	INFORMATIONAL,
	DEVELOPER_ERRORS,
	NETWORK_REQUESTS
}
