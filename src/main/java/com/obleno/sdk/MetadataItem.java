/*
 * Plain mutable holder: both public fields are set as given, without checks.
 */
package com.obleno.sdk;

/**
 * One stream metadata entry (key and value) as the player receives it.
 */
public class MetadataItem {

	public String key;
	public String value;

	public MetadataItem(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
