package com.obleno.sdk.core;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.MetricsRequestParameters;
import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.son.SonTracker;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.data.AdDataImpl;
import com.obleno.sdk.data.adbreak.AdBreakManager;
import com.obleno.sdk.data.adbreak.CompanionAdManager;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsController;
import com.obleno.sdk.util.CoordinateFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for players: sends metrics pings to the Obleno server and handles stream metadata,
 * location updates and ad events.
 */
public class SdkSessionController extends BaseSdk implements OblenoAdEvent.AdEventListener, OblenoLocationListener {

	/** Application context */
	private Context appContext;

	/** Things to be kept for the lifetime of a session */
	public static class SessionState {
		/** Player id sent with the pings */
		public String playerId;
		/** Parameter to the pings, obtained on startup */
		public AtomicReference<String> listenerId = new AtomicReference<String>("");
		/** Parameter to the pings, obtained on startup */
		public boolean adTrackingEnabled;
		/** Parameter to the pings */
		public double latitude, longitude;
		/** Location parameters status text, set by location listener/provider */
		public String locationStatus;
		/** Config name loaded on startup */
		public String configName;

		/**
		 * MAX_VALUE marks the coordinates as unknown until a first location arrives. decorateUrl
		 * checks for this value.
		 */
		protected SessionState() {
			this.latitude = Double.MAX_VALUE;
			this.longitude = Double.MAX_VALUE;
			this.listenerId = new AtomicReference<String>("");
		}
	}

	protected SessionState state;
	/** Whether ping task is running (it can be paused via Timer cancelation too) */
	protected boolean pingActive;
	/** Url whose query is appended to the metrics url */
	protected String baseUrl;
	/** Metrics request parameters for content type and download type */
	protected MetricsRequestParameters metricsParameters = null;
	/** The modified URL after redirection */
	protected URL pingUrl;
	/** Listening session ID obtained from redirection */
	protected String listeningSessionId;
	/** Ping request Timer , Ping task*/
	protected java.util.Timer pingTimer;
    /** Cookie Manager to keep track of cookies in order to send correct sequence of ping requests **/
    CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/** Millis when a player has been set active */
	protected long sessionStartTime;
	/** Timestamp (SystemClock.elapsedRealtime) of last ping, used to distribute pings uniformly */
	protected long lastPingTime;
	/** Ad assembled from container metadata */
	protected AdDataImpl pendingAd;
	/** the most recent ad created from an ad response */
	protected WeakReference<AdDataImpl> currentAdRef;
	/** registers all tracking events for the most recent ad */
	protected AdBreakManager adEventDispatcher;
	/** manager responsible for companion ads */
	protected CompanionAdManager adBreakTracker;
	/** Ping HTTP connection */
    HttpURLConnection pingConnection;
	/** Delivers location updates */
	private LocationUpdater locationUpdater;
	/** Obleno Resource Ad Server object to fetch ads */
	protected AdsLoader adsLoader;
	/** Obleno Ad Server object */
	protected OblenoSDKServer sdkServer = null;
	/** Response stream of the last ping */
	InputStream responseStream = null;
	/** Manager for interactive ads */
	protected InteractiveAdsController interactiveAdsManager;
	/** Ad event callback for player user */
	protected WeakReference<OblenoAdEvent.AdEventListener> adEventListenerRef = null;
	/** Location update listener */
	protected OblenoLocationListener locationListener;
	/** Sdk settings from the config file */
	protected SdkConfig sdkSettings;

	protected boolean adsPaused =false;
	protected boolean adsEnabled =true;

	/** Location parameters */
	protected OblenoSDKConfig.LocationParameters locationParameters;
	/** Metrics ping interval, seconds, unit of seconds */
	protected int pingInterval;
	/** Disables profile data, and with it SON */
	protected boolean profileDataDisabled;
	/** adwData was received */
	protected boolean adwDataFound;

	protected SdkSessionController() {
	}

	/**
	 * Constructor sets some internal variables to defaults.
	 */
	protected SdkSessionController(Application application, OblenoSDKConfig oblenoSettings) {
		this.appContext = application.getApplicationContext();

		this.state = new SessionState();
		this.state.locationStatus = "LOC_NOI";
		this.pingActive = false;
		this.baseUrl = null;
		this.pingUrl = null;
		this.listeningSessionId = null;
		this.pingTimer = null;
		this.lastPingTime = 0;
		this.adwDataFound = false;

		// A null config falls back to the defaults of OblenoSDKConfig.
		if (oblenoSettings == null) {
			oblenoSettings = new OblenoSDKConfig();
		}

		this.locationParameters = oblenoSettings.locationParameters;
		this.pingInterval = oblenoSettings.metricsPingInterval;
		this.profileDataDisabled = oblenoSettings.profileDataDisable;

        BaseSdk.gdprConsentValue = oblenoSettings.gdprConsentValue;

		this.pendingAd = new AdDataImpl();
		this.adBreakTracker = new CompanionAdManager();
		this.adEventDispatcher = new AdBreakManager();
		this.adEventDispatcher.addListener(new AdBreakManager.AdBreakListener() {
			@Override
			public void onAdStarted(final AdDataImpl ad) {
				SdkSessionController.this.adBreakTracker.showCompanion(ad, null);
				// send callback
				if (SdkSessionController.this.getAdEventListener() != null) {
					// post message on UiThread since we don't know on which thread we have been called here..
					(new Handler(Looper.getMainLooper())).post(new Runnable() {
						@Override
						public void run() {
							OblenoAdEvent.AdEventListener adEventListener = getAdEventListener();

							if (adEventListener != null) {
								try {
									adEventListener.onAdEvent(new OblenoAdEvent() {
										@Override
										public OblenoAdEvent.AdEventType getType() {
											return OblenoAdEvent.AdEventType.AD_BREAK_STARTED;
										}

										@Override
										public AdData getAdData() {
											return ad;
										}
									});
								} catch (Throwable ignored) {
								}
							}
						}
					});
				}
			}

			@Override
			public void onAdFinished(boolean isEndMarker) {
				SdkSessionController.this.adBreakTracker.scheduleRefresh(isEndMarker);
				// send callback
				if (SdkSessionController.this.getAdEventListener() != null) {
					// post message on UiThread since we don't know on which thread we have been called here..
					(new Handler(Looper.getMainLooper())).post(new Runnable() {
						@Override
						public void run() {
							OblenoAdEvent.AdEventListener adEventListener = getAdEventListener();

							if (adEventListener != null) {
								try {
									adEventListener.onAdEvent(new OblenoAdEvent() {
										@Override
										public OblenoAdEvent.AdEventType getType() {
											return OblenoAdEvent.AdEventType.AD_BREAK_ENDED;
										}

										@Override
										public AdData getAdData() {
											return null;
										}
									});
								} catch (Throwable ignored) {
								}
							}
						}
					});
				}
			}
		});
		this.interactiveAdsManager = new InteractiveAdsController(appContext);
		this.sdkSettings = SdkConfig.getInstance();
	}

	private OblenoAdEvent.AdEventListener getAdEventListener() {
		return adEventListenerRef != null ? adEventListenerRef.get() : null;
	}

	/** Builds the repkey value: the XOR-masked current time in seconds, Base64-encoded */
	protected static String buildRepKey () {
		long timeInSeconds = System.currentTimeMillis()/1000L;
		// The seconds value is XOR-masked with a fixed constant, turned into decimal text, and
		// then Base64-encoded. If UTF-8 is unavailable, the result is null.
		long tim2 = (timeInSeconds ^ 0xce598f0dL);
		String repKey = null;
		try {
			repKey = Base64.encodeToString(Long.toString(tim2).getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Logger.log(LoggingBehavior.ERRORS, "getBase64XORTimestamp", "error: " + e);
		}
	    
		return repKey;
	}

	private final void obtainListenerId2() {
		// On the main thread, the advertising id lookup is moved to the SDK executor, so the id
		// and tracking flag are set later. On other threads they are set before this returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// ASSERT: we are running on UI thread
			try {
				// fetch the advertising id on a worker thread
				Runnable thread = new Runnable() {
					@Override
					public void run() {
						state.listenerId.set(AdvertisingIdProvider.getListenerId(appContext));
						state.adTrackingEnabled = !AdvertisingIdProvider.isLimitAdTrackingEnabled(appContext);
					}
				};
				OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(thread);
			} catch (Exception e) {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "obtainListenerId() exception=" + e.toString());
			}
		} else {
			// ASSERT: we already are on worker thread
			state.listenerId.set(AdvertisingIdProvider.getListenerId(appContext));
			state.adTrackingEnabled = !AdvertisingIdProvider.isLimitAdTrackingEnabled(appContext);
		}
	}

	private final void startSonTracking() {
		if (isSonDisabled()) {
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "son is disabled");
			return;
		}

		SonTracker.SonTrackingParams params = SonTracker.getInstance().new SonTrackingParams();
		params.prediction = sdkSettings.isPredictionEnabled();
		params.dynamic = sdkSettings.getDynamicInterval() > 0;
		params.hasTrackInterval = sdkSettings.getTrackInterval() > 0;
		params.track = sdkSettings.isTrackingEnabled();
		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "son is enabled, pred is " + params.prediction + ", dyn is " + params.dynamic + ", track is " + params.track );
		SonTracker.getInstance().start(appContext, adEventDispatcher, params);
	}

	private final void startSession() {
		// we may proceed with starting the session now
		startSonTracking();

		startLocationUpdates();
	}

	private final void initialize() {
		long updateInterval = this.locationParameters != null ? this.locationParameters.getUpdateInterval() : -1;
		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Init called: GpsUpdateInterval=" + updateInterval + ", pingInterval=" + this.pingInterval + ", metricsURL=" + sdkSettings.getMetricsUrl());

		this.adBreakTracker.setRequestParameters(sdkSettings.getCompanionRequestParameters());
		this.adBreakTracker.setRefreshPeriod(sdkSettings.getRefreshPeriod());

		startSession();
	}

	/** Whether SON is disabled by the config or by the SDK settings */
	private boolean isSonDisabled() {
		return profileDataDisabled || !sdkSettings.isSonEnabled();
	}

	/**
	 * Queries system for a more recent location fix. Also makes a call of updateLocation
	 * in case there is a location fix available
	 */
	private void updateLocationFromSystem() {
		if (LocationUpdater.isEnabled(appContext)) {
			Location newLoc = LocationUpdater.getLastKnownLocation(appContext);
			if (newLoc != null) {
				updateLocation(newLoc);
			}
		} else {
			this.state.locationStatus = "LOC_NOE";
		}
	}

	/** Whether location is disabled: no location parameters, a negative update interval, or disabled in the SDK settings */
	private boolean isLocationDisabled() {
		// A null parameter set or a negative update interval turns location off, and so does the
		// SDK setting.
		return !(this.locationParameters != null && this.locationParameters.getUpdateInterval() >= 0) || !sdkSettings.isLocationEnabled();
	}

	/** Called when AdsLoader receives an ad response */
	protected AdData processAdResponse(AdResponse adResponse) {
		final AdDataImpl newAd = AdDataImpl.fromAdResponse(adResponse);
		// The ad is held weakly, so getCurrentAd may return null once the dispatcher and other
		// holders let it go.
		currentAdRef = new WeakReference<AdDataImpl>(newAd);
		newAd.setCompanionZoneId(this.adBreakTracker.getZoneId());
		this.adEventDispatcher.startAd(newAd);

		if (sdkSettings.isInteractiveEnabled()) {
			this.interactiveAdsManager.startAd(newAd);
		}

		SonTracker.getInstance().flushEvents();
		return newAd;
	}

	/** Checks some possible variations of the adwData key and returns the modified MetadataItem.
	 * Additionally instantiates {@link AdData} when relevant metadata arrives.
	 */
	protected final MetadataItem processMetadataItem(MetadataItem metadata) {
		try {

			/* Find adwData key.
			 *
			 * First test, whether the metadata value contains an "adwData=" substring
			 * Second, test whether the metadata key contains an "adwData" substring
			 *
			 * The last occurrence is used (via lastIndexOf) */

			int keyAdstudioSubstring = metadata.value != null ? metadata.value.lastIndexOf("adwData=") : -1;
			int keyAdstudioSubstring2 = metadata.key != null ? metadata.key.lastIndexOf("adwData") : -1;

			if (keyAdstudioSubstring < 0 && keyAdstudioSubstring2 < 0) {
				if (!adwDataFound) {
					// no adwData seen so far: look for other ad markers
					String comment = null;
					if (metadata.key != null) {
						// Here value is dereferenced while only key was null-checked. A null value
						// throws, and the outer catch returns the item unchanged. The raw value's
						// index only tells whether a context is there; the context is cut from the
						// decoded text at its own index.
						int commentIdx = metadata.value.lastIndexOf("oblenoContext=");
						if (metadata.key.equalsIgnoreCase("comm") && commentIdx >= 0) {
							try {
								comment = URLDecoder.decode(metadata.value, "UTF-8");
								comment = comment.substring(comment.lastIndexOf("oblenoContext=") + "oblenoContext=".length(), comment.length());
							}
							catch (Exception ignored) {
							}
							if (comment != null) {
								try {
									AdDataImpl newAd = AdDataImpl.fromContextString(comment);
									newAd.setCompanionZoneId(adBreakTracker.getZoneId());
									adEventDispatcher.updateAd(newAd);
								} catch (Exception e) {
									Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "onMetadata exception e=" + e.toString());
								}
							}
						} else if (metadata.key.equalsIgnoreCase("metadata")) {
							if (commentIdx >= 0) {
								try {
									comment = URLDecoder.decode(metadata.value, "UTF-8");
									comment = comment.substring(comment.lastIndexOf("oblenoContext=") + "oblenoContext=".length(), comment.length());
									// Only the context token is kept, up to the first ';' or '&'.
									// For example "abc;x&y" gives "abc".
									comment = comment.split(";")[0];
									comment = comment.split("&")[0];
								} catch (Exception e) {
									Logger.log(LoggingBehavior.ERRORS, "KEY_OBLENO_METADATA_KEY exception = ", "" + e);
								}
								if (comment != null) {
									this.pendingAd.processKeyValueString("ctx=" + comment);
								}
							}
						} else if (metadata.key.equalsIgnoreCase("adw_ad")) {
							// not handled
						} else if (metadata.key.equalsIgnoreCase("durationMilliseconds")) {
							this.pendingAd.processKeyValueString("duration=" + metadata.value);
						} else if (metadata.key.equalsIgnoreCase("insertionType")) {
							// report the pending ad
							this.pendingAd.setCompanionZoneId(this.adBreakTracker.getZoneId());
							// insertionType ends the assembly of the pending ad from earlier
							// items, so items must arrive as context and duration first, then
							// insertionType.
							this.adEventDispatcher.startAd(this.pendingAd);
							// reset the pending ad for the next one
							this.pendingAd.reset();
						}
					}
				}
				return metadata;
			}

			// Once any adwData has been seen, the other markers (comm, metadata, insertionType)
			// are ignored for the rest of the controller's life.
			this.adwDataFound = true;
			String adwStringData;
			if (keyAdstudioSubstring >= 0) {
				adwStringData = metadata.value.substring(keyAdstudioSubstring + "adwData=".length(), metadata.value.length());
			} else {
				// When only the key names adwData, the whole trimmed value is the payload.
				adwStringData = metadata.value != null ? metadata.value.trim() : "";
			}

			Logger.log(LoggingBehavior.INFORMATIONAL, "adwStringData", adwStringData);

			// uses AdDataImpl static constructor to create a new instance
			AdDataImpl adDataImpl = AdDataImpl.fromEncodedParts(adwStringData);

			this.adEventDispatcher.startAd(adDataImpl);

			if (sdkSettings.isInteractiveEnabled()) {
				this.interactiveAdsManager.startAd(adDataImpl);
			}

			// The adwData part is removed from the item returned to the player. A key match clears
			// the value completely.
			if (keyAdstudioSubstring >= 0) {
				// ...we keep only the part of the value before the adwData
				metadata.value = metadata.value.substring(0, keyAdstudioSubstring);
			} else {
				metadata.value = "";
			}

			return metadata;
		}
		catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "onMetadata exception e=" + e.toString());
			return metadata;
		}
	}

	protected final List<MetadataItem> processMetadataList(List<MetadataItem> list) {
		// The output has the same order and size as the input. Each item is processed in place, so
		// the returned items are the same objects as the input items.
		List<MetadataItem> res = new ArrayList<MetadataItem>(list.size());
		for (Iterator<MetadataItem> iterator = list.iterator(); iterator.hasNext();) {
			MetadataItem metadataItem = iterator.next();
			res.add(processMetadataItem(metadataItem));
		}
		return res;
	}

	/**
	 * This is synchronized because location callbacks and ping building can update the coordinates
	 * from different threads.
	 */
	protected synchronized void updateLocation(Location l) {
		if (l != null) {
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Location updated to: PROVIDER = " + l.getProvider() +
					" LON = " + l.getLongitude() + " LAT = " + l.getLatitude() + " ALT = " + l.getAltitude() + " SPD = " + l.getSpeed() +
					" BRG = " + l.getBearing() + " ACC = " + l.getAccuracy());
			this.state.locationStatus = "LOC_OK";
			this.state.longitude = l.getLongitude();
			this.state.latitude = l.getLatitude();

			if (locationListener != null) {
				locationListener.onLocationChanged(l);
			}
		}
	}

	protected AdDataImpl getCurrentAd() {
		return currentAdRef != null ? currentAdRef.get() : null;
	}

	/** Appends the common ping parameters to the given url */
	protected final String decorateUrl(String baseUrlParameter) {
		String returnValue = baseUrlParameter;
		try {
			String session_s = "SON_NOI";

			// This makes sure the parameters follow a '?' or an '&'. For example "u" becomes "u?"
			// and "u?a=1" becomes "u?a=1&".
			if (!baseUrlParameter.contains("?")) {
				baseUrlParameter += "?";
			}

			if (!baseUrlParameter.endsWith("?")) {
				baseUrlParameter += "&";
			}

			baseUrlParameter += "aw_0_1st.version=" + URLEncoder.encode(OblenoSDK.getInternalVersion(), "UTF-8") + "&";

			baseUrlParameter += "version=" + URLEncoder.encode(OblenoSDK.getInternalVersion(), "UTF-8") + "&";

			baseUrlParameter += "repkey=" + URLEncoder.encode(SdkSessionController.buildRepKey(), "UTF-8") + "&";
			baseUrlParameter += "aw_0_1st.ts=" + URLEncoder.encode((System.currentTimeMillis() / 1000) + "", "UTF-8") + "&";

			// Empty ids are left out. The listener id starts as "" and is filled in
			// asynchronously, so early pings may not include it.
			if (this.state.playerId != null && !this.state.playerId.isEmpty()) {
				baseUrlParameter += "aw_0_1st.playerid=" + URLEncoder.encode(this.state.playerId, "UTF-8") + "&";
			}
			if (this.state.listenerId != null && !this.state.listenerId.get().isEmpty()) {
				baseUrlParameter += "aw_0_awz.listenerid=" + URLEncoder.encode(this.state.listenerId.get(), "UTF-8") + "&";
				baseUrlParameter += "aw_0_req.lmt=" + ((this.state.adTrackingEnabled) ? "0" : "1") + "&";
			}
			if (!isLocationDisabled()) {
				updateLocationFromSystem();
				// Double.MAX_VALUE is the "no fix yet" marker set in SessionState. Coordinates are
				// sent only after a real location has been stored.
				if (this.state.latitude == Double.MAX_VALUE || this.state.longitude == Double.MAX_VALUE) {
					Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "GPS location unknown, skipping parameters");
				} else {
					int precision = SdkConfig.getInstance().getCoordinatePrecision();
					baseUrlParameter += "aw_0_1st.gpslat=" + URLEncoder.encode(CoordinateFormatter.format(this.state.latitude, precision), "UTF-8") + "&";
					baseUrlParameter += "aw_0_1st.gpslong=" + URLEncoder.encode(CoordinateFormatter.format(this.state.longitude, precision), "UTF-8") + "&";
				}
			}
			if (BaseSdk.isGDPRConsentAsked()) {
				baseUrlParameter += BaseSdk.getGDPRQueryItem() + "&";
			}
			// append companion ad param
			if (adBreakTracker.hasActiveViews()) {
				baseUrlParameter += "companionAds=true&";
			}


			// SON_NOA means SON is on but added no parameters. SON_OK means SonTracker returned a
			// new url. suppstatus combines this with the location status, for example
			// "LOC_OK-SON_OK".
			if (!isSonDisabled()) {
				session_s = "SON_NOA";
				String sonUrl = SonTracker.getInstance().appendSonParams(baseUrlParameter);

				if (sonUrl != null) {
					session_s = "SON_OK";
					baseUrlParameter = sonUrl;
				}
			}

			if (sdkSettings.isInteractiveEnabled()) {
				String interactiveUrl = this.interactiveAdsManager.appendRequestParams(baseUrlParameter);
				if (interactiveUrl != null) {
					baseUrlParameter = interactiveUrl;
				}
			}

			baseUrlParameter += "suppstatus=" + URLEncoder.encode(this.state.locationStatus, "UTF-8") + "-" + URLEncoder.encode(session_s, "UTF-8") + "&";
			returnValue = baseUrlParameter;
		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Could not decorate url with reason:" + e.getMessage());
			// keep what has been appended so far
			returnValue = baseUrlParameter;
		}

		// This also trims a trailing '&' left after an exception partway through building. It
		// assumes a non-empty result, because charAt(-1) would throw.
		if (returnValue.charAt(returnValue.length()-1) == '&') {
			// Drop a trailing ampersand
			returnValue = returnValue.substring(0, returnValue.length()-1);
		}

		if (!isSonDisabled() && sdkSettings.isSonUploadEnabled()) {
			SonTracker.getInstance().trackUrl(returnValue);
		}

		Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "decorateURL: " + returnValue);
		return returnValue;
	}

	/** Loads the configuration file */
	protected final void loadConfig() {
		obtainListenerId2();
		this.sdkSettings.init(this.appContext);
		this.sdkSettings.load(this.state.configName + ".xml", new SdkConfig.ConfigLoadListener() {

			@Override
			public void onConfigLoaded() {
				initialize();
			}

			@Override
			public void onConfigLoadFailed(Exception ex) {
				initialize();
			}
		});
	}

	/**
	 * Starts a listening session and, when metrics are enabled, the ping timer.
	 */
	protected final void startPinging(String baseUrl) {

		this.sessionStartTime = System.currentTimeMillis();
		this.pingActive = true;

		this.baseUrl = baseUrl;
		if (this.sdkSettings.isMetricsEnabled()) {
			// Each new session drops the old redirect target, session id, timing and cookies, so
			// the first ping goes back to the metrics url.
			this.pingUrl = null;
			this.listeningSessionId = null;
			this.lastPingTime = 0;
			this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			schedulePings();
		} else {
			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Metrics disabled, pings are not sent.");
		}

		this.adBreakTracker.startDelayedRefresh();
		// flush pending SON events
		SonTracker.getInstance().flushEvents();
	}

	/**
	 * Stops pings and the current ad */
	protected final void stopPinging() {
		this.pingActive = false;
		if (this.pingTimer != null) {
			this.pingTimer.cancel();
			this.pingTimer = null;
		}

		// schedule an out of context update
		this.adBreakTracker.scheduleOutOfContextCheck();

		this.adEventDispatcher.stopAd();
	}

	/** It is fine to resume a paused timer */
	protected final void resumePinging() {
		// A resume only happens when a listening session was set up by a redirect and pinging is
		// currently stopped.
		if (this.listeningSessionId != null && !this.pingActive) {
			schedulePings();
		}
	}

	protected void onPause() {
		this.adEventDispatcher.pause();

		if (this.sdkSettings.isInteractiveEnabled()) {
			this.interactiveAdsManager.stop();
		}
	}

	protected void onResume() {
		this.adEventDispatcher.resume();
		SonTracker.getInstance().flushEvents();
	}

	/**
	 * Starts the timer that checks every pingInterval seconds whether a ping is due */
	protected void schedulePings() {
		// Any earlier timer is cancelled first, so only one ping task ever runs for this
		// controller.
		if (this.pingTimer != null) {
			this.pingTimer.cancel();
			this.pingTimer = null;
		}
        // This flag is set again here because resumePinging calls this method directly, without
        // startPinging.
        this.pingActive = true;
		this.pingTimer = new java.util.Timer();

		// The first tick comes after 100 ms. A pingInterval of zero or less makes the period
		// non-positive, and Timer then throws IllegalArgumentException.
		this.pingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                SdkSessionController.this.checkPingDue();
			}
		}, 100, pingInterval*1000);
	}

    /**
     * We must check on each tick, whether we can send ping request or not */
	protected void checkPingDue () {
        if (this.pingActive) {
            //ensure at least pingInterval seconds between two requests (tolerance is 1 second)
            if (this.lastPingTime == 0 || (SystemClock.elapsedRealtime() - this.lastPingTime) > (pingInterval-1) * 1000) {
                sendPing();
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "PING REQUEST: " + this.pingUrl);
                // The timestamp is taken after sendPing returns, so the time spent on slow
                // requests and retries pushes the next ping back.
                this.lastPingTime = SystemClock.elapsedRealtime();
            }
            return;
        } else {
            // pinging stopped: cancel the repetitive task
            if (this.pingTimer != null) {
                this.pingTimer.cancel();
            }
            this.pingTimer = null;
            return;
        }
    }

	/** Sends a ping synchronously, repeating the request (at most five times)
	 * while attemptPing() reports a redirect or an unusable url. */
	protected void sendPing () {
		// sendPing makes at most five attempts, so a chain of redirects longer than that is cut
		// short, and the last stored pingUrl is used by the next tick.
		int retry = 0;
		final int maxResend = 5;
		while (retry < maxResend)
		{
			if(attemptPing())
			{
				// no redirect: done
				break;
			}
			retry++;
		}

	}

	protected boolean attemptPing() {

		if(null == this.metricsParameters) {
			Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "OblenoSDK", "Call OblenoSDK.setMetricsRequestParameters() in order to use metrics properly.");
		}
		boolean acceptRedirectResult = true;
		try {

			URL urlToUse = this.pingUrl;
			// Without a redirect target, the url is the metrics url plus the query of baseUrl.
			// Example: metrics "m?a=1" and base "s?b=2" give "m?a=1&b=2", while metrics "m" gives
			// "m?b=2". A baseUrl with no '?' adds no query: "m?a=1&" or "m?".
			if (this.pingUrl == null) {
				String urlstr = this.sdkSettings.getMetricsUrl();
				String query = this.baseUrl.contains("?") ? this.baseUrl.substring(this.baseUrl.indexOf("?") + 1) : "";
				if (urlstr.contains("?")) {
					urlstr += "&"  + query;
				} else {
					urlstr += "?" + query;
				}

				if(null != this.metricsParameters) {
					// The separator is added only when needed, so the url never contains "&&"
					// or "?&" before the content and download types.
					if(!urlstr.endsWith("&") && !urlstr.endsWith("?")){
						urlstr +="&";
					}
					urlstr += "contenttype=" + this.metricsParameters.contentType.getValue() + "&";
					urlstr += "downloadtype=" + this.metricsParameters.downloadType.getValue();
				}

				urlToUse = new URL(urlstr);
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "urlstr: " + urlstr);

			}

			// An unencoded space gives an unusable request. Returning false makes sendPing retry,
			// but the url is rebuilt the same way each time, so all five attempts fail alike.
			if (urlToUse.toString().contains(" ")) {
				Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Ping URL contains whitespaces, cancelling request");
				return false;
			}
			this.pingConnection = (HttpURLConnection) urlToUse.openConnection();

            // Cookies stored from earlier responses are replayed by hand, because this connection
            // does not use a default CookieHandler. Values with the same header name are joined
            // with ';'.
            Map<String, List<String>> cookies = this.cookieManager.get(urlToUse.toURI(), new TreeMap<String, List<String>>());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                StringBuilder sb = new StringBuilder();
                for (String item : entry.getValue()) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(item);
                }
                this.pingConnection.addRequestProperty(entry.getKey(), sb.toString());
            }

			this.pingConnection.setRequestProperty("connection", "close");

			this.pingConnection.addRequestProperty("User-Agent", BaseSdk.userAgent);
			/* set timeout for reading InputStream */
			this.pingConnection.setReadTimeout(10000);

			// Redirects are handled by hand so that the listeningSessionID can be read from the
			// Location header and the target kept for later pings.
			this.pingConnection.setInstanceFollowRedirects(false);
			this.pingConnection.connect();

			Map headersMap = this.pingConnection.getHeaderFields();
			// Response cookies are stored before the status is checked, so cookies set by a
			// redirect response are sent on the follow-up request.
			this.cookieManager.put(urlToUse.toURI(), headersMap);

			int response = this.pingConnection.getResponseCode();
			String loc = this.pingConnection.getHeaderField("Location");

			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", (loc == null) ? "Null Location header" : "Location header is " + loc);

			// Only 301, 302 and 303 count as redirects. A Location header on any other status is
			// ignored and the attempt counts as done.
			if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER ) {
				if (loc != null) {
					Uri locUri = Uri.parse(loc);
					// The session id is overwritten on every redirect, even with null. A null id
					// leaves pingUrl unchanged, and resumePinging then refuses to restart.
					this.listeningSessionId = locUri.getQueryParameter("listeningSessionID");
					if (this.listeningSessionId != null) {
						// From here on, pings go straight to the redirect target, so the metrics
						// url and baseUrl query are not rebuilt until startPinging clears pingUrl.
						this.pingUrl = new URL(loc);
						Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "New listeningSessionID is " + this.listeningSessionId);
					} else {
						Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Null received listeningSessionID");
					}
					acceptRedirectResult = false;
				}
			}

			/* open the InputStream */
			responseStream = this.pingConnection.getInputStream();

			Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "HTTP connection response: " + response);

		} catch (Exception e) {
			Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException ignored) {
				}
			}
			if (this.pingConnection != null) {
				this.pingConnection.disconnect();
			}
		}
		return acceptRedirectResult;
	}

	protected boolean isConsentGiven() {
		return ConsentManager.getInstance().isGiven();
	}

	protected void stopLocationUpdates() {
		if (this.locationUpdater != null) {
			this.locationUpdater.stopLocationUpdates();
			this.locationUpdater = null;
		}
		this.state.locationStatus = "LOC_NOI";
	}

	protected void startLocationUpdates() {

		if (isLocationDisabled()) {
			this.state.locationStatus = "LOC_NOI";
			return; // leave without starting
		}

		if (LocationUpdater.isEnabled(this.appContext)) {
			Location newLoc = LocationUpdater.getLastKnownLocation(this.appContext);
			if (newLoc != null) {
				updateLocation(newLoc);
			}
		} else {
			this.state.locationStatus = "LOC_NOE";
		}

		if (this.locationUpdater == null) {

			// The system update interval is capped at the configured maximum.
			long effectiveUpdateInterval = Math.min(this.locationParameters.getUpdateInterval(), SdkConfig.getInstance().getMaxLocationInterval());

			// then we register ourself as a location listener in the system...
			this.locationUpdater = new LocationUpdater(this.appContext, this,
					effectiveUpdateInterval,
					this.locationParameters.getCriteria());
		}
	}

	/** Event callback for player user */
	@Override
	public void onAdEvent(final OblenoAdEvent oblenoAdEvent) {
		if (getAdEventListener() != null) {
			// post message on UiThread since we don't know which thread we have been called here..
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					OblenoAdEvent.AdEventListener adEventListener = getAdEventListener();

					if (adEventListener != null) {
						try {
							adEventListener.onAdEvent(oblenoAdEvent);
						} catch (Throwable ignored) {
						}
					}
				}
			});
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}
}
