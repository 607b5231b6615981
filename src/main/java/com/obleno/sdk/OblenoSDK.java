/*
 * Static facade over one SdkSessionController subclass instance. initialize wires the ads loader
 * and interactive manager to report back to the SDK, then loads settings; every other static
 * method checks the instance first and, before initialize, does nothing or returns null, false or
 * its input unchanged. Two shared executors supply daemon threads at maximum and normal priority.
 */
package com.obleno.sdk;

import android.app.Application;
import android.content.SharedPreferences;

import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.core.BaseSdk;
import com.obleno.sdk.core.ConsentManager;
import com.obleno.sdk.core.SdkSessionController;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.loader.PodcastAdsLoader;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Entry point of the SDK: the app calls {@link #initialize} once at start; the player then gets
 * the ads loader, reports ad playback, stream metadata and listening sessions here.
 */
public class OblenoSDK extends SdkSessionController {

	/**
	 * A cached pool: it adds a thread per concurrent task and reuses idle ones; all are daemon
	 * threads at maximum priority.
	 */
	public static final Executor OBLENO_MAX_PRIORITY_POOL_EXECUTOR = Executors.newCachedThreadPool(threads("ObleNoMax", Thread.MAX_PRIORITY));
	/**
	 * One worker, so tasks on it run one at a time in submission order.
	 */
	public static final Executor OBLENO_SONAR_POOL_EXECUTOR = Executors.newSingleThreadExecutor(threads("ObleNoSonar", Thread.NORM_PRIORITY));

	/**
	 * Volatile so the unsynchronized static accessors see the value written inside synchronized
	 * initialize.
	 */
	private static volatile OblenoSDK instance;
	private final Application application;

	private static ThreadFactory threads(final String name, final int priority) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// Daemon threads do not keep the VM from exiting.
				t.setDaemon(true);
				t.setPriority(priority);
				return t;
			}
		};
	}

	protected OblenoSDK(Application application, OblenoSDKConfig config) {
		super(application, config);
		this.application = application;
	}

	/**
	 * Starts the SDK once per process: registers the lifecycle tracker, makes the ads loader and
	 * loads the SDK settings (asset "obleno.xml" when present, defaults otherwise).
	 */
	public static synchronized void initialize(Application application, OblenoSDKConfig config) {
		// Repeated calls return at once, and their application and config are ignored.
		if (instance != null) return;
		ConsentManager.register(application);
		OblenoSDK sdk = new OblenoSDK(application, config);
		PodcastAdsLoader loader = new PodcastAdsLoader(application);
		loader.setAdEventListener(sdk);
		sdk.interactiveAdsManager.setEventListener(sdk);
		sdk.adsLoader = loader;
		sdk.state.configName = "obleno";
		// Assigned before loadConfig, so static accessors already find the SDK while settings
		// load.
		instance = sdk;
		sdk.loadConfig();
	}

	public static AdsLoader getAdsLoader() {
		return instance != null ? instance.adsLoader : null;
	}

	/** The ad server; the setting is read again on each call */
	public static OblenoSDKServer getOblenoServer() {
		return OblenoSDKServer.fromSetting();
	}

	public static String getInternalVersion() {
		return BaseSdk.VERSION;
	}

	public static String getListenerID() {
		return instance != null ? instance.state.listenerId.get() : null;
	}

	/** A random id made on first use and kept in the app's preferences */
	public static String getInstallationID() {
		if (instance == null) return null;
		SharedPreferences prefs = instance.application.getSharedPreferences("OblenoInstallation", 0);
		String id = prefs.getString("installationId", null);
		// The first call stores a random UUID; later calls return the stored one, so the id stays
		// fixed until the app's data is cleared.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("installationId", id).apply();
		}
		return id;
	}

	public static boolean isIDFAEnabled() {
		return instance != null && instance.state.adTrackingEnabled;
	}

	public static boolean isAppOnForeground() {
		// Independent of initialize: it depends only on whether ConsentManager has an instance
		// yet.
		return ConsentManager.getInstance() != null && ConsentManager.getInstance().isResumed();
	}

	public static String decorateURL(String url) {
		return instance != null ? instance.decorateUrl(url) : url;
	}

	public static void setAdEventListener(OblenoAdEvent.AdEventListener listener) {
		// Held weakly: the caller must keep its own reference, or the listener can be collected
		// and stop receiving events.
		if (instance != null) instance.adEventListenerRef = new WeakReference<OblenoAdEvent.AdEventListener>(listener);
	}

	/** A companion banner view: it shows the companions of the ads that play */
	public static boolean addCompanionView(OblenoCompanionView view) {
		return instance != null && instance.adBreakTracker.addView(view);
	}

	public static void setMetricsRequestParameters(MetricsRequestParameters parameters) {
		if (instance != null) instance.metricsParameters = parameters;
	}

	/** A client-side ad starts playing: tracking is scheduled over its duration */
	public static void onStartPlayingAd(AdResponse adResponse) {
		if (instance == null) return;
		// processAdResponse turns the response into AdData, and the PodcastAdsLoader that
		// initialize installed schedules its events.
		AdData ad = instance.processAdResponse(adResponse);
		((PodcastAdsLoader) instance.adsLoader).scheduleAdEvents(ad);
	}

	public static void onResumePlayingAd() {
		if (instance == null) return;
		((PodcastAdsLoader) instance.adsLoader).resume();
		// The loader resumes before the session's own onResume, and pause follows the same order.
		instance.onResume();
	}

	public static void onPauseOrOnStopPlayingAd() {
		if (instance == null) return;
		((PodcastAdsLoader) instance.adsLoader).pause();
		instance.onPause();
	}

	/** A stream starts: its url's query goes with the metrics pings */
	public static void onStreamStarted(String streamUrl) {
		if (instance != null) instance.startPinging(streamUrl);
	}

	public static void onStreamStopped() {
		if (instance != null) instance.stopPinging();
	}

	/** Stream metadata: ad markers start and end ad breaks; the item comes back without the ad payload */
	public static MetadataItem onMetadata(MetadataItem item) {
		return instance != null ? instance.processMetadataItem(item) : item;
	}
}
