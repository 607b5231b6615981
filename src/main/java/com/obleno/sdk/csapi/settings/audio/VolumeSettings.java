/*
 * Keeps one process-wide volume in a static field that any code may read or write.
 */
package com.obleno.sdk.csapi.settings.audio;

/**
 * The player's volume, as used by the [volume] tracking macro and non-linear creative choice.
 */
public class VolumeSettings {
	public static int volume;
}
