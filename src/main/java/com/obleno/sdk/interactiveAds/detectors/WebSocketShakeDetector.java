/*
 * Streams raw sensor readings to a remote service over a WebSocket and lets that service decide
 * when a shake happened. The constructor starts the connection. When it opens, a device report is
 * sent first, then a timer starts uploading the readings gathered since the last upload as one
 * serialized batch every uploadIntervalMillis. Sensor callbacks append to the shared batch
 * builder, and a one-permit semaphore keeps each append from interleaving with an upload's
 * build-and-clear. A text reply that parses as true, or equals ShakeDetected in any case, notifies
 * the listener; errors and abnormal closes are reported as detector errors.
 */
package com.obleno.sdk.interactiveAds.detectors;

import android.content.Context;
import android.hardware.SensorEvent;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.csapi.adinfo.vo.interactive.MethodEvent;
import com.obleno.sdk.device.SonarDeviceInfo;
import com.obleno.sdk.data.sensors.SensorCollector;
import com.obleno.sdk.data.sensors.SensorListener;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.sensors.InteractionRule;
import com.obleno.sdk.sensors.SensorType;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketShakeDetector implements SensorListener, ShakeDetector
{
	static private final String logTag = "d";

	private final boolean active = true;

	private Context	context;
	private InteractionDetails adInfo;

	private SensorCollector	collector;
	private HashMap<String, ArrayList<Object>> pendingData;
	private SonarData.Batch.Builder dataBuilder;
	private int uploadIntervalMillis;

	private Timer uploadTimer;
	/**
	 * Guards dataBuilder between the sensor thread and the executor thread that uploads.
	 */
	private final Semaphore uploadLock = new Semaphore(1);

	private ShakeDetectorListener
					listener;

	/**
	 * Stays null when the address is empty or not a valid URI; start then reports an error instead
	 * of registering.
	 */
	WebSocketClient socket;

	public WebSocketShakeDetector(Context context, SensorCollector collector, final InteractionDetails
			adInfo, String address, int uploadIntervalMillis)
	{
		this.context = context;
		this.collector = collector;
		this.adInfo = adInfo;
		pendingData = new HashMap<>();
		this.uploadIntervalMillis = uploadIntervalMillis;
		dataBuilder = SonarData.Batch.newBuilder();

		URI uri = null;
		try
		{
			uri = new URI(address);
		}
		catch(Exception ex)
		{
			Logger.log(LoggingBehavior.ERRORS, logTag, ex.getClass().getSimpleName() + ": " + ex.getMessage());
		}
		// A null address makes the URI constructor throw, leaving uri null, so the short-circuit
		// keeps isEmpty from running on null.
		if (uri == null || address.isEmpty())
		{
			return;
		}

		Map<String, String> headers = new HashMap<>();
		headers.put("Origin", "http://sdk-origin.example");
		// 10 second connect timeout
		socket = new WebSocketClient(uri, new Draft_6455(), headers,10000) {

			// The device report goes out before the timer starts, so the server receives it ahead
			// of any reading batch.
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket Opened");

				try
				{
					byte[] init = SonarDeviceInfo.collectReport(context, adInfo).toByteArray();
					Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket initMessage data.length=" + init.length);
					socket.send(init);
					startUploadTimer();
				}
				catch(Exception kex)
				{
					Logger.log(LoggingBehavior.ERRORS, logTag, kex.getClass().getSimpleName() + ": " + kex.getMessage());
				}
			}

			@Override
			public void onMessage(String message) {
				Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "WebSocket receivedMessage=" + message);
				// parseBoolean ignores case, so "TRUE" and "shakedetected" both count as a shake.
				if (Boolean.parseBoolean(message) || message.equalsIgnoreCase("ShakeDetected")) {
					listener.onShakeDetected(WebSocketShakeDetector.this);
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				Logger.log(LoggingBehavior.ERRORS, logTag, "WebSocket Close - code: " + code + " reason: " + reason);
				// 1000 is the WebSocket normal-closure code; any other close is reported as a
				// detector error.
				if (code != 1000)
				{
					listener.onDetectorError(WebSocketShakeDetector.this, new Error (reason));
				}
			}

			@Override
			public void onError(Exception ex) {
				Logger.log(LoggingBehavior.ERRORS, logTag, "WebSocket Error " + ex.getMessage());
				listener.onDetectorError(WebSocketShakeDetector.this, new Error (ex));
			}
		};

		// The library's connect returns at once; the callbacks above run on the client's own
		// thread.
		socket.connect();
	}

	/**
	 * Copies the first three values, the accuracy, the timestamp and a background flag. Any
	 * exception is swallowed and a partly filled reading is returned.
	 */
	public static SonarData.Batch.Reading toSensorData(SensorEvent event)
	{
		SonarData.Batch.Reading.Builder builder = SonarData.Batch.Reading.newBuilder();
		try
		{
			builder.setX(event.values[0]);
			builder.setY(event.values[1]);
			builder.setZ(event.values[2]);
			builder.setAccuracy(event.accuracy);
			builder.setTimestamp(event.timestamp);
			builder.setBackground(!OblenoSDK.isAppOnForeground());
		}
		catch (Exception ex)
		{
		}
		return builder.build();
	}

	private void sendBytes(byte[] bytes)
	{
		// Sends only while the socket is open; a batch built before opening or after closing is
		// dropped.
		if (socket != null && socket.getReadyState() == WebSocket.READYSTATE.OPEN) {
			try {
				socket.send(bytes);
			} catch (Exception kex) {
				Logger.log(LoggingBehavior.ERRORS, logTag, "WebSocket ex=", kex.getMessage());
			}
		}
	}

	/**
	 * Runs the upload on the SDK executor rather than on the timer thread.
	 */
	private void uploadData2() {
		try {
			OblenoSDK.OBLENO_SONAR_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					SonarData.Batch batch;
					try {
						// Building and clearing under the lock puts each reading in exactly one
						// batch; sending happens after release, so sensor callbacks are not held
						// up by the network.
						uploadLock.acquire();
						try {
							batch = dataBuilder.build();
							dataBuilder.clear();
						} finally {
							uploadLock.release();
						}
						sendBytes(batch.toByteArray());
					} catch (Exception ex) {
						Logger.log(LoggingBehavior.ERRORS, logTag, "uploadData() " + ex.getClass().getSimpleName() + "= " + ex.getMessage());
					}
				}
			});
		} catch (Exception ex) {
			Logger.log(LoggingBehavior.ERRORS, logTag, "uploadData() " + ex.getClass().getSimpleName() + "= " + ex.getMessage());
		}
	}

	private void startUploadTimer()
	{
		// The null check keeps a single timer even if onOpen fires again.
		if (uploadTimer == null) {
			uploadTimer = new Timer();
			// The first upload runs one interval after opening, then at a fixed rate.
			uploadTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					uploadData2();
				}
			}, uploadIntervalMillis, uploadIntervalMillis);
		}
	}

	@Override
	public void start() {
		MethodEvent methodEvent = adInfo.getMethod();
		InteractionRule rule = SdkConfig.getInstance().getInteractionRule(methodEvent.getInteractionType());
		if ((collector == null) || (socket == null)) {
			listener.onDetectorError(this, new Error(collector == null ? "Collector is null" : "WebSocket is null"));
		} else {
			collector.register(rule.getSensors(), this);
		}
	}

	@Override
	public void onSensorChanged(SensorType sensor, SensorEvent data)
	{
		try
		{
			// Blocks the sensor callback while an upload is building and clearing the batch.
			uploadLock.acquire();
			dataBuilder.addReading(toSensorData(data));
		}
		catch(Exception kex)
		{
			Logger.log(LoggingBehavior.ERRORS, logTag, kex.getClass().getSimpleName() + ": " + kex.getMessage());
		}
		finally
		{
			uploadLock.release();
		}
	}

	@Override
	public void onAccuracyChanged(SensorType sensor, int accuracy) {

	}

	@Override
	public void setListener(ShakeDetectorListener listener) {
		this.listener = listener;
	}

	@Override
	public void stop() {

		MethodEvent methodEvent = adInfo.getMethod();
		InteractionRule rule = SdkConfig.getInstance().getInteractionRule(methodEvent.getInteractionType());
		if (collector != null)
		{
			collector.stop(rule.getSensors());
			collector.unregister(this);
		}

		if (uploadTimer != null)
		{
			// cancel stops further runs and purge removes the cancelled task; an upload already
			// handed to the executor may still run, but sendBytes skips it once socket is null.
			uploadTimer.cancel();
			uploadTimer.purge();
			uploadTimer = null;
		}

		if (socket != null)
		{
			socket.close();
			socket = null;
		}
	}

	@Override
	public InteractionDetails getAdInfo() {
		return adInfo;
	}
}
