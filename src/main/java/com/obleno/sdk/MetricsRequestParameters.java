/*
 * Pairs a content type with a download type; each enum maps its constant to a lowercase string
 * through getValue.
 */
package com.obleno.sdk;

/**
 * Content type and download type sent with the listening-metrics pings.
 */
public class MetricsRequestParameters {

	public enum ContentType {
		LIVE("live"),
		PODCAST("podcast"),
		/**
		 * getValue yields ondemand here, not the constant name ON_DEMAND, so use getValue rather
		 * than name() for the string form.
		 */
		ON_DEMAND("ondemand");

		private final String value;

		ContentType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum DownloadType {
		STREAMING("streaming"),
		DOWNLOAD("download");

		private final String value;

		DownloadType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public ContentType contentType;
	public DownloadType downloadType;

	public MetricsRequestParameters(ContentType contentType, DownloadType downloadType) {
		this.contentType = contentType;
		this.downloadType = downloadType;
	}
}
