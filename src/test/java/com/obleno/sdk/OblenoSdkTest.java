package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.SensorManager;
import android.hardware.Sensor;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionDetails;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionMethod;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.interactiveAds.actions.BrowseAction;
import com.obleno.sdk.interactiveAds.actions.InteractiveActionFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import nowmusic.backend.AdServerEndpoints;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The SDK against the ad-server stand-in: request, parse, and tracking through its own classes. */
@RunWith(RobolectricTestRunner.class)
public class OblenoSdkTest {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AdServerEndpoints.register(server);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("nowmusic.adServerUrl", base);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("nowmusic.adServerUrl");
	}

	private static AdResponse request(String zone) throws Exception {
		AdRequestParameters parameters = new AdRequestParameters();
		parameters.zoneId = zone;
		Object result = request(parameters);
		assertTrue("no ad: " + result, result instanceof AdResponse);
		return (AdResponse) result;
	}

	/** The ad response or the error the SDK delivers */
	private static Object request(AdRequestParameters parameters) throws Exception {
		parameters.referrer = "http://melody-tunes.example";
		parameters.protocolVersion = "2.0";
		final AtomicReference<Object> result = new AtomicReference<Object>();
		OblenoSDK.getAdsLoader().requestAd(parameters, new AdRequestHandlerInterface() {
			@Override
			public void onResponseReady(AdResponse adResponse) {
				result.set(adResponse);
			}

			@Override
			public void onResponseError(OblenoSDKError error) {
				result.set(error);
			}
		});
		for (int i = 0; i < 500 && result.get() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result.get();
	}

	private static String pings() throws Exception {
		InputStream in = new URL(base + "/ads/pings").openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
		in.close();
		return out.toString("UTF-8");
	}

	/** Advances the main looper's clock, then waits until the ad's tracking event has reached the server */
	private static String awaitPing(String event, long advanceMillis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis));
		String pings = "";
		for (int i = 0; i < 500 && !pings.contains("ad=ad-audio-1&event=" + event + "\n"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			pings = pings();
		}
		assertTrue(pings, pings.contains("GET /ads/track?ad=ad-audio-1&event=" + event + "\n"));
		return pings;
	}

	@Test
	public void requestsParsesAndTracksAnAudioAd() throws Exception {
		OblenoSDK.initialize((Application) ApplicationProvider.getApplicationContext(), new OblenoSDKConfig());


		AdResponse ad = request("YOUR_AD_ZONE_ID");
		assertEquals(base + "/ads/media/ad-audio-1.mp3", ad.mediaFile.source);
		assertEquals("audio/mpeg", ad.mediaFile.type);
		assertEquals(2, ad.duration);
		assertEquals("ad-audio-1", ad.adID);
		AdResponseImpl withCompanion = (AdResponseImpl) ad;
		assertEquals(1, withCompanion.ads.size());
		assertEquals(base + "/ads/banner.png", withCompanion.ads.get(0).getResourceUrl());
		assertEquals("StaticResource", withCompanion.ads.get(0).getResourceType());
		assertNull(ad.interactiveAd);

		// playback of the 2 s ad: the companion banner shows; impression and start at once, then a
		// quartile every 500 ms
		Application app = (Application) ApplicationProvider.getApplicationContext();
		OblenoCompanionView banner = new OblenoCompanionView(app);
		assertTrue(OblenoSDK.addCompanionView(banner));
		OblenoSDK.onStartPlayingAd(ad);
		String pings = awaitPing("start", 0);
		assertTrue(pings, pings.contains("GET /ads/track?ad=ad-audio-1&event=impression"));
		int last = pings.indexOf("event=impression");
		for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
			pings = awaitPing(event, 500);
			assertTrue(pings, pings.indexOf("event=" + event) > last);
			last = pings.indexOf("event=" + event);
		}
		String shown = shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains(base + "/ads/banner.png"));

		// no ad in the answer: an error, and the player goes on
		AdRequestParameters empty = new AdRequestParameters();
		empty.zoneId = "empty";
		assertTrue(request(empty) instanceof OblenoSDKError);

		// stream metadata: context, duration and insertion type start an ad break that ends after
		// its duration
		final List<OblenoAdEvent.AdEventType> events = new ArrayList<OblenoAdEvent.AdEventType>();
		OblenoAdEvent.AdEventListener listener = new OblenoAdEvent.AdEventListener() {
			@Override
			public void onAdEvent(OblenoAdEvent event) {
				events.add(event.getType());
			}
		};
		OblenoSDK.setAdEventListener(listener);
		OblenoSDK.onMetadata(new MetadataItem("metadata", "title=Song;oblenoContext=ctx42"));
		OblenoSDK.onMetadata(new MetadataItem("durationMilliseconds", "1000"));
		assertEquals("live", OblenoSDK.onMetadata(new MetadataItem("insertionType", "live")).value);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(OblenoAdEvent.AdEventType.AD_BREAK_STARTED), events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList(OblenoAdEvent.AdEventType.AD_BREAK_STARTED, OblenoAdEvent.AdEventType.AD_BREAK_ENDED), events);

		// an interactive ad: its shake gesture maps to a browse action
		AdResponse interactive = request("interactive");
		assertNotNull(interactive.interactiveAd);
		InteractionDetails shake = interactive.interactiveAd.getEvents().get(0);
		assertEquals(InteractionMethod.SHAKE, shake.getMethod().getInteractionType());
		assertEquals(ActionType.BROWSE, shake.getAction().getActionType());
		assertTrue(InteractiveActionFactory.createAction(shake.getAction()) instanceof BrowseAction);
		assertEquals(base + "/ads/landing?ad=ad-interactive", shake.getAction().getParams().get("url"));

		// playing it: a shake (linear acceleration over the threshold for 300 ms) opens the landing
		// page and is tracked
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sensors).addSensor(motion);
		events.clear();
		OblenoSDK.onStartPlayingAd(interactive);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i <= 6; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion)
					.setValues(new float[] {20f, 20f, 20f}).setTimestamp(i * 50000000L).build());
		}
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(base + "/ads/landing?ad=ad-interactive", opened.getDataString());
		assertTrue(events.toString(), events.contains(OblenoAdEvent.AdEventType.INTERACTION_DETECTED));
		for (int i = 0; i < 500 && !pings.contains("event=shakeDetected"); i++) {
			Thread.sleep(20);
			pings = pings();
		}
		assertTrue(pings, pings.contains("GET /ads/track?ad=ad-interactive&event=shakeDetected&shakeTimeOffset="));

		// a listening session: metrics pings, redirected once to carry the listening session id
		OblenoSDK.setMetricsRequestParameters(new MetricsRequestParameters(MetricsRequestParameters.ContentType.LIVE, MetricsRequestParameters.DownloadType.STREAMING));
		OblenoSDK.onStreamStarted("http://stream.example/live?station=1");
		for (int i = 0; i < 500 && !pings.contains("/metrics/ping?listeningSessionID="); i++) {
			Thread.sleep(20);
			pings = pings();
		}
		OblenoSDK.onStreamStopped();
		assertTrue(pings, pings.contains("GET /metrics/ping?station=1&"));
		assertTrue(pings, pings.contains("contenttype=live&downloadtype=streaming"));
		assertTrue(pings, pings.contains("GET /metrics/ping?listeningSessionID="));

	}
}
