/*
 * Holds a host string and a secure flag; fromSetting builds a fresh one from the system properties
 * on every call.
 */
package com.obleno.sdk;

import java.net.URI;

/**
 * The ad server: its host (with port when it has one) and protocol, read from the
 * nowmusic.adServerUrl setting (default: nowmusic.baseUrl, then http://localhost:8080).
 */
public class OblenoSDKServer {

	/** Host, and ":port" when the setting names one */
	public String server;
	public boolean secure;

	public OblenoSDKServer(String server, boolean secure) {
		this.server = server;
		this.secure = secure;
	}

	/** The server named by the nowmusic.adServerUrl setting */
	public static OblenoSDKServer fromSetting() {
		URI uri = URI.create(System.getProperty("nowmusic.adServerUrl",
				System.getProperty("nowmusic.baseUrl", "http://localhost:8080")));
		// getPort is -1 when the URL names no port, so only an explicit port is appended; e.g.
		// https with port 8443 gives host:8443 and secure true.
		String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
		return new OblenoSDKServer(host, "https".equalsIgnoreCase(uri.getScheme()));
	}

	/** Whether this is the server the setting names, so a configured host is accepted like an Obleno host */
	public boolean isConfigured() {
		// Compares host and port only, not the protocol.
		return server != null && server.equals(fromSetting().server);
	}

	public String getProtocolString() {
		return secure ? "https" : "http";
	}
}
