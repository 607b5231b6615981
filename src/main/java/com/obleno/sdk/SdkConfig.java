/*
 * Process-wide singleton: init must supply a context before load, or the resulting exception
 * reaches onConfigLoadFailed. load copies each top-level element's trimmed text into values under
 * its tag name, and replaces the interaction and sensor lists when the document has them. Each
 * getter looks its key up on every call and falls back to a default; URL defaults are rebuilt from
 * the ad server property each time.
 */
package com.obleno.sdk;

import android.content.Context;

import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionMethod;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensors.InteractionRule;
import com.obleno.sdk.sensors.SensorConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SDK settings: defaults, overridden by the config file (an XML asset of the app whose child
 * elements of the root are named after the settings, e.g. &lt;metricsEnabled&gt;true&lt;/metricsEnabled&gt;,
 * plus &lt;sdk-ad-interactions&gt; and &lt;sensors&gt;). Server addresses derive from the
 * nowmusic.adServerUrl setting (default: nowmusic.baseUrl, then http://localhost:8080).
 */
public class SdkConfig {

	public enum AdSourceType {
		JAVASCRIPT,
		NATIVE,
		GR_SERVICE
	}

	public interface ConfigLoadListener {
		void onConfigLoaded();

		void onConfigLoadFailed(Exception ex);
	}

	private static final SdkConfig INSTANCE = new SdkConfig();

	private Context context;
	/**
	 * Guarded by its own lock; filled by load and never cleared, so keys from an earlier load
	 * remain after a later one.
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	private List<InteractionRule> interactionRules = InteractionRule.defaultInteractions();
	private List<SensorConfig> sensorInfos = SensorConfig.defaultSensors();

	public static SdkConfig getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
	}

	/** Reads the named config asset; on any failure the defaults stay */
	public void load(String configName, ConfigLoadListener listener) {
		try {
			InputStream in = context.getAssets().open(configName);
			Element root;
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
			NodeList children = root.getChildNodes();
			// Entries are stored only after the whole document parsed, so a parse error leaves
			// values untouched.
			synchronized (values) {
				for (int i = 0; i < children.getLength(); i++) {
					Node n = children.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						values.put(n.getNodeName(), n.getTextContent().trim());
					}
				}
			}
			// getElementsByTagName matches at any depth, not only direct children of the root.
			if (root.getElementsByTagName("sdk-ad-interactions").getLength() > 0) {
				interactionRules = InteractionRule.parseInteractions(root.getElementsByTagName("sdk-ad-interactions"));
			}
			// Each direct child named sensors triggers a parse of every sensors element in the
			// document; the last result is kept.
			for (int i = 0; i < children.getLength(); i++) {
				if ("sensors".equals(children.item(i).getNodeName())) {
					sensorInfos = SensorConfig.parseSensors(((Element) root).getElementsByTagName("sensors"));
				}
			}
			// A failure after the values were stored, e.g. in parseInteractions, still reports
			// onConfigLoadFailed while the new values stay in place.
			listener.onConfigLoaded();
		} catch (Exception e) {
			Logger.log(LoggingBehavior.INFORMATIONAL, "SdkConfig", "config " + configName + " not loaded, defaults kept: " + e);
			listener.onConfigLoadFailed(e);
		}
	}

	private String get(String key, String def) {
		synchronized (values) {
			String v = values.get(key);
			// An empty element counts as absent, so an element with no text keeps the default.
			return v == null || v.isEmpty() ? def : v;
		}
	}

	private boolean bool(String key, boolean def) {
		// parseBoolean yields true only for true in any letter case; any other text, including a
		// typo, gives false even when the default is true.
		return Boolean.parseBoolean(get(key, String.valueOf(def)));
	}

	private int integer(String key, int def) {
		// Non-numeric text throws NumberFormatException to the getter's caller; none of the
		// getters catch it.
		return Integer.parseInt(get(key, String.valueOf(def)));
	}

	private long number(String key, long def) {
		return Long.parseLong(get(key, String.valueOf(def)));
	}

	/** The ad server setting, without a trailing slash */
	private static String adServerUrl() {
		String url = System.getProperty("nowmusic.adServerUrl", System.getProperty("nowmusic.baseUrl", "http://localhost:8080"));
		// Drops one trailing slash, so the path suffixes below are appended without a doubled
		// slash.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String getMetricsUrl() {
		return get("metricsUrl", adServerUrl() + "/metrics/ping");
	}

	/** Base of the device-data (SON) server */
	public String getBaseUrl() {
		return get("baseUrl", adServerUrl() + "/son");
	}

	public String getJavascriptUrl() {
		return get("javascriptUrl", adServerUrl() + "/interactive/shake.html");
	}

	public String getSocketUrl() {
		// Replacing the leading http turns http into ws and https into wss, keeping the rest of
		// the address.
		return get("socketUrl", adServerUrl().replaceFirst("^http", "ws") + "/interactive/socket");
	}

	public boolean isMetricsEnabled() {
		return bool("metricsEnabled", true);
	}

	public boolean isSonEnabled() {
		return bool("sonEnabled", true);
	}

	public boolean isSonUploadEnabled() {
		return bool("sonUploadEnabled", true);
	}

	public boolean isPredictionEnabled() {
		return bool("predictionEnabled", false);
	}

	public boolean isTrackingEnabled() {
		return bool("trackingEnabled", true);
	}

	public boolean isLocationEnabled() {
		return bool("locationEnabled", true);
	}

	public boolean isInteractiveEnabled() {
		return bool("interactiveEnabled", true);
	}

	public int getDynamicInterval() {
		return integer("dynamicInterval", 0);
	}

	public int getTrackInterval() {
		return integer("trackInterval", 0);
	}

	/** Milliseconds between fallback companion refreshes */
	public int getRefreshPeriod() {
		// 30000 ms is thirty seconds.
		return integer("refreshPeriod", 30000);
	}

	public int getRefreshInterval() {
		return integer("refreshInterval", 60);
	}

	public int getCoordinatePrecision() {
		return integer("coordinatePrecision", 2);
	}

	public int getMaxCompositeDepth() {
		return integer("maxCompositeDepth", 5);
	}

	public int getUploadIntervalMillis() {
		return integer("uploadIntervalMillis", 200);
	}

	public int getRequestTimeoutMillis() {
		return integer("requestTimeoutMillis", 10000);
	}

	public int getHostBackoffThresholdMillis() {
		return integer("hostBackoffThresholdMillis", 60000);
	}

	public int getImpressionExpiryHours() {
		return integer("impressionExpiryHours", 24);
	}

	/** Bytes */
	public int getMaxQueueLength() {
		// 512 * 1024 = 524288 bytes.
		return integer("maxQueueLength", 512 * 1024);
	}

	public long getMaxLocationInterval() {
		return number("maxLocationInterval", 15 * 60 * 1000L);
	}

	public long getMaxBackoffMillis() {
		// 30 * 60 * 1000 = 1800000 ms, thirty minutes.
		return number("maxBackoffMillis", 30 * 60 * 1000L);
	}

	public long getSensorPeriod() {
		return number("sensorPeriod", 1000L);
	}

	public long getPollingPeriod() {
		return number("pollingPeriod", 5 * 60 * 1000L);
	}

	public long getAdPollingPeriod() {
		return number("adPollingPeriod", 30 * 1000L);
	}

	public long getUploadPeriod() {
		return number("uploadPeriod", 60 * 1000L);
	}

	public long getSendDelay() {
		return number("sendDelay", 2000L);
	}

	public List<SensorConfig> getSensorInfos() {
		return sensorInfos;
	}

	public CompanionViewRequestParameters getCompanionRequestParameters() {
		return CompanionViewRequestParameters.createRequestParameters(get("companionZoneId", ""), get("companionFallbackZoneId", ""), bool("companionAlwaysDisplayAds", false));
	}

	/** The rule for an interaction method, or null when none is configured */
	public InteractionRule getInteractionRule(InteractionMethod method) {
		for (InteractionRule rule : interactionRules) {
			// The first rule with a matching type wins; later ones for the same method are
			// ignored.
			if (rule.getInteractionType() == method) return rule;
		}
		return null;
	}

	public AdSourceType getAdSourceType() {
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// constant.
		return AdSourceType.valueOf(get("adSourceType", AdSourceType.NATIVE.name()));
	}
}
