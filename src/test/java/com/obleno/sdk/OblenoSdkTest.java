package com.obleno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.tracking.PodcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;

/**
 * The SDK's jobs that the app's player doesn't reach, on the SDK as the app's start set it up (NOWApplication, pointed
 * at the ad-server stand-in): an ad's companion banner, stream-metadata ad breaks, listening-metrics pings and podcast
 * ad tracking. Playing,
 * tracking, shake and empty answers run from the player: AdPlaybackJobTest, InteractiveAdJobTest, EmptyAdAnswerJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class OblenoSdkTest {

	private AppDriver app;
	private String base;

	@Before
	public void setUp() {
		app = AppDriver.start();
		base = app.backend.url();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private AdResponse request(String zone) throws Exception {
		AdRequestParameters parameters = new AdRequestParameters();
		parameters.zoneId = zone;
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
		assertTrue(app.waitUntil(() -> result.get() != null, 10000));
		assertTrue("no ad: " + result.get(), result.get() instanceof AdResponse);
		return (AdResponse) result.get();
	}

	private String pings() {
		try {
			return app.read("GET", "/ads/pings", null, null);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.obleno.sdk.tracking.PodcastManager") // its System.nanoTime is the app's clock
	public void companionBannerMetadataAdBreaksAndMetricsPings() throws Exception {
		// the app's zone: a parsed 2 s audio ad with a companion banner
		AdResponse ad = request("YOUR_AD_ZONE_ID");
		assertEquals(base + "/ads/media/ad-audio-1.mp3", ad.mediaFile.source);
		assertEquals("audio/mpeg", ad.mediaFile.type);
		assertEquals(2, ad.duration);
		AdResponseImpl withCompanion = (AdResponseImpl) ad;
		assertEquals(1, withCompanion.ads.size());
		assertEquals(base + "/ads/banner.png", withCompanion.ads.get(0).getResourceUrl());
		assertEquals("StaticResource", withCompanion.ads.get(0).getResourceType());

		// played with no companion view (no screen of the app holds one): no companion creativeView is reported
		OblenoSDK.onStartPlayingAd(ad);
		assertTrue(app.waitUntil(() -> pings().contains("GET /ads/track?ad=ad-audio-1&event=firstQuartile"), 10000));
		assertFalse(pings().contains("event=companionView"));
		OblenoSDK.onPauseOrOnStopPlayingAd();

		// while it plays, the companion banner shows
		OblenoCompanionView banner = new OblenoCompanionView(ApplicationProvider.getApplicationContext());
		assertTrue(OblenoSDK.addCompanionView(banner));
		OblenoSDK.onStartPlayingAd(ad);
		assertTrue(app.waitUntil(() -> pings().contains("GET /ads/track?ad=ad-audio-1&event=companionView"), 10000));
		assertTrue(app.waitUntil(() -> banner.getChildCount() > 0
				&& shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL() != null, 10000));
		String shown = shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains(base + "/ads/banner.png"));
		OblenoSDK.onPauseOrOnStopPlayingAd();

		// stream metadata: context, duration and insertion type start an ad break that ends after its duration
		final List<OblenoAdEvent.AdEventType> events = new ArrayList<OblenoAdEvent.AdEventType>();
		final List<String> contexts = new ArrayList<String>();
		OblenoSDK.setAdEventListener(event -> { events.add(event.getType()); contexts.add(event.getAdData().getOblenoContext()); });
		OblenoSDK.onMetadata(new MetadataItem("metadata", "title=Song;oblenoContext=ctx42"));
		OblenoSDK.onMetadata(new MetadataItem("durationMilliseconds", "1000"));
		assertEquals("live", OblenoSDK.onMetadata(new MetadataItem("insertionType", "live")).value);
		assertTrue(app.waitUntil(() -> events.contains(OblenoAdEvent.AdEventType.AD_BREAK_STARTED), 10000));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the break's duration
		assertTrue(app.waitUntil(() -> events.contains(OblenoAdEvent.AdEventType.AD_BREAK_ENDED), 10000));
		assertEquals(Arrays.asList(OblenoAdEvent.AdEventType.AD_BREAK_STARTED, OblenoAdEvent.AdEventType.AD_BREAK_ENDED), events);
		// a comment's context after percent-encoded text is cut from the decoded text; an empty one ends its ad
		OblenoSDK.onMetadata(new MetadataItem("comm", "title=Song%20One;oblenoContext=ctx43"));
		assertTrue(app.waitUntil(() -> contexts.contains("ctx43"), 10000));
		OblenoSDK.onMetadata(new MetadataItem("comm", "oblenoContext="));
		assertTrue(app.waitUntil(() -> events.size() == 4, 10000));
		// ad data cut just before its closing comma is decoded when the comma comes (first call: nothing left pending)
		AdDataImpl.fromEncodedParts(",");
		assertNull(AdDataImpl.fromEncodedParts("YWRJZD1hMQ==")); // "adId=a1"
		assertEquals("a1", AdDataImpl.fromEncodedParts(",").getAdID());

		// a listening session: metrics pings, redirected once to carry the listening session id
		OblenoSDK.setMetricsRequestParameters(new MetricsRequestParameters(MetricsRequestParameters.ContentType.LIVE, MetricsRequestParameters.DownloadType.STREAMING));
		OblenoSDK.onStreamStarted("http://stream.example/live?station=1");
		assertTrue(app.waitUntil(() -> pings().contains("GET /metrics/ping?listeningSessionID="), 10000));
		OblenoSDK.onStreamStopped();
		String pings = pings();
		assertTrue(pings, pings.contains("GET /metrics/ping?station=1&"));
		assertTrue(pings, pings.contains("contenttype=live&downloadtype=streaming"));
		// a stream url with no query
		OblenoSDK.onStreamStarted("http://stream.example/live");
		assertTrue(app.waitUntil(() -> pings().contains("GET /metrics/ping?contenttype=live&downloadtype=streaming"), 10000));
		OblenoSDK.onStreamStopped();

		// a podcast's ad tracking, from its VAST (the stand-in's ad under another id), the list loading within the
		// millisecond the episode starts (PodcastManager's clock, the app's, stands still till the test runs the app on)
		String vast = app.read("GET", "/daastIndex?zoneId=podcast", null, null).replace("ad-audio-1", "podcast-ad");
		File cached = new File(PodcastManager.cachePathFor("episode-1.xml"));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), vast.getBytes(StandardCharsets.UTF_8));
		new PodcastManager(ApplicationProvider.getApplicationContext()).loadVast("episode-1.xml");
		Thread.sleep(1000);
		assertTrue(app.waitUntil(() -> pings().contains("GET /ads/track?ad=podcast-ad&event=firstQuartile"), 10000));
		for (String event : new String[] {"impression", "start"}) {
			assertEquals(event, 2, pings().split("ad=podcast-ad&event=" + event + "\n", -1).length);
		}
	}
}
