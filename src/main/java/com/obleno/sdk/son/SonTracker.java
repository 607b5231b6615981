/*
 * Holds one process-wide SON session. start creates the session id and the device-data collector
 * once, and appendSonParams tags URLs with that id. trackUrl queues requested URLs while tracking
 * is on, and flush sends the queue as one JSON POST to the base URL's /events path. Methods that
 * touch session state lock the singleton; the network send runs outside the lock.
 */
package com.obleno.sdk.son;

import android.content.Context;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.data.adbreak.AdBreakManager;
import com.obleno.sdk.data.sensors.SensorCollector;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.device.SonarDataCollector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SON (device data): starts the device-data collector, tags ad and ping URLs with the SON session,
 * and sends the tracked URLs and collected data as JSON to the device-data server
 * (SdkConfig.getBaseUrl()).
 */
public class SonTracker {

	private static final String TAG = "SonTracker";
	private static final SonTracker INSTANCE = new SonTracker();

	/** What the SON session does, from the SDK settings */
	public class SonTrackingParams {
		public boolean prediction;
		public boolean dynamic;
		public boolean hasTrackInterval;
		public boolean track;
	}

	private SonTrackingParams params;
	private SonarDataCollector collector;
	private String sessionId;
	private final List<JSONObject> pendingEvents = new ArrayList<JSONObject>();

	public static SonTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(Context context, AdBreakManager adBreakManager, SonTrackingParams params) {
		// Only the first call takes effect; later calls keep the original params, session id and
		// collector even with other arguments.
		if (collector != null) return;
		this.params = params;
		this.sessionId = UUID.randomUUID().toString();
		collector = new SonarDataCollector(context);
		// The shared SensorCollector singleton is the collector's data sink.
		collector.setDataSink(SensorCollector.getInstance(context));
		collector.registerAdListener(adBreakManager);
		collector.startCollecting();
		if (params.dynamic) {
			collector.startUploadLoop();
		}
	}

	/** The url with the SON session parameter, or null before SON has started */
	public synchronized String appendSonParams(String url) {
		if (sessionId == null) return null;
		// Appended as is, so url must already end in "?" or "&"; a URL ending "?" becomes URL +
		// "aw_0_son.sid=<id>&", ready for more parameters.
		return url + "aw_0_son.sid=" + sessionId + "&";
	}

	/** Keeps a requested URL to be sent with the next flush, when tracking is on */
	public synchronized void trackUrl(String url) {
		// Nothing is kept before start or while params.track is false.
		if (params == null || !params.track) return;
		JSONObject event = new JSONObject();
		try {
			event.put("url", url);
			event.put("ts", System.currentTimeMillis());
		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "trackUrl: " + e);
		}
		// Added even when a put failed, so an event may lack url or ts.
		pendingEvents.add(event);
	}

	/** Sends the kept URLs on the SON executor */
	public void flushEvents() {
		OblenoSDK.OBLENO_SONAR_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				flush();
			}
		});
	}

	/** Sends the kept URLs now */
	public void flush() {
		List<JSONObject> events;
		synchronized (this) {
			// Snapshot and clear under the lock so trackUrl can go on during the network send;
			// cleared events are not requeued if the send fails.
			if (pendingEvents.isEmpty()) return;
			events = new ArrayList<JSONObject>(pendingEvents);
			pendingEvents.clear();
		}
		HashMap<String, Object> body = new HashMap<String, Object>();
		attachParams(body);
		JSONObject json = new JSONObject(body);
		try {
			json.put("events", new JSONArray(events));
		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, TAG, "flush: " + e);
		}
		// Runs on the calling thread, blocking it for up to the connect and read timeouts.
		send(SdkConfig.getInstance().getBaseUrl() + "/events", json);
	}

	/** Adds the SON session and installation ids to outgoing data */
	public void attachParams(HashMap map) {
		// Empty strings are sent before start or when no installation id exists.
		map.put("sonSessionId", sessionId != null ? sessionId : "");
		map.put("installationId", OblenoSDK.getInstallationID() != null ? OblenoSDK.getInstallationID() : "");
	}

	/** POSTs the JSON to the url; runs on the calling (worker) thread */
	public static void send(String url, JSONObject json) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(SdkConfig.getInstance().getRequestTimeoutMillis());
			connection.setReadTimeout(SdkConfig.getInstance().getRequestTimeoutMillis());
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the request and reads the status; the line is logged only
			// when NETWORK_REQUESTS is enabled.
			Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "SON " + url + " -> " + connection.getResponseCode());
		} catch (Exception e) {
			// Failures are only logged; nothing is retried.
			Logger.log(LoggingBehavior.ERRORS, TAG, "SON send " + url + ": " + e);
		} finally {
			// Runs on every path, releasing the connection after success or failure.
			if (connection != null) connection.disconnect();
		}
	}
}
