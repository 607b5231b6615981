/*
 * Percent-encodes a whole path or URL as UTF-8 form data so that no separator is left: 'a/b c*'
 * becomes 'a%2Fb+c%2A'.
 */
package com.obleno.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns a path or URL into a single safe file name.
 */
public final class FileNameEncoder {

	private FileNameEncoder() {
	}

	public static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
