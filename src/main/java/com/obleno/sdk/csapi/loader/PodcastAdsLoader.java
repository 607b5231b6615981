/*
 * Requests audio ads over the VAST or DAAST protocol, turns the parsed ad details into AdResponse
 * objects, and drives the playback tracking events for the ad being played. A request either uses
 * a caller-supplied URL or builds one from the request parameters, the server settings and a
 * session id kept in SharedPreferences. It then runs the load on a background worker and reports
 * the result through the single-response or multi-response handler. Loads are serialized by
 * loadLock because the fetcher's listener writes into the shared responses field. scheduleAdEvents
 * posts impression, quartile and completion runnables on a main-thread Handler, and pause and
 * resume shift the remaining delays by the time already played.
 */
package com.obleno.sdk.csapi.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.csapi.AdRequest;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdRequestParameters.OblenoProtocolType;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.ApiConfig;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.request.source.AdInfoSource;
import com.obleno.sdk.csapi.adinfo.fetch.AdInfoFetcher;
import com.obleno.sdk.csapi.adinfo.vo.AdDetails;
import com.obleno.sdk.csapi.worker.RequestWorker;
import com.obleno.sdk.csapi.tracking.AdStateInfo;
import com.obleno.sdk.csapi.tracking.TrackingData;
import com.obleno.sdk.csapi.tracking.TrackingEvent;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.csapi.tracking.EventTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.CoordinateFormatter;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

/**
 * @exclude
 */
public class PodcastAdsLoader implements AdsLoader {

    /**
     * Static and reset to false by every constructor, so the first session-id lookup after any
     * loader is created writes a new id; resolveSessionId sets it to true afterwards.
     */
    private static boolean sessionStarted;
    /**
     * Log tag for most messages here; the scheduling, pause and resume code logs under its own
     * literal tag instead.
     */
    private static final String TAG = "b";
    /**
     * Path of the per-app files subfolder created in the constructor.
     */
    public String cacheDir;
    /**
     * Wall-clock milliseconds at which playback last started or resumed; pause measures the played
     * interval from it.
     */
    private long playStartTime;
    private Context context;
    /**
     * sessionId is overwritten with a fresh candidate on every resolveSessionId call, and may then
     * be replaced by the stored value.
     */
    private String sessionId = "", ignoredField = "";
    private OblenoAdEvent.AdEventListener adEventListener = null;
    private AdData currentAd = null;
    /**
     * Result slot for the current load: written by the fetcher listener and returned by the load
     * methods while they hold loadLock; null means no ads or an error.
     */
    private ArrayList<AdResponse> responses;
    private AdInfoFetcher adInfoFetcher;
    /**
     * Guards the load methods so one load's fetcher, store and responses are not replaced by
     * another load while it runs.
     */
    private final Object loadLock = new Object();
    private AdInfoSource adInfoStore;
    /**
     * Bound to the main looper, so every tracking runnable runs on the main thread; pause and
     * resume also synchronize on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Thread requestThread;
    /**
     * Milliseconds of playback accumulated across pauses since the last scheduleAdEvents; reset
     * clears it to 0.
     */
    private long totalPlayedTime;
    private volatile boolean paused = false;
    /**
     * Static, so shared by all loader instances: each scheduled event stays here until its
     * runnable runs and removes itself, and resume reposts whatever is left.
     */
    private static ArrayList<DelayedRunnable> pendingTasks = new ArrayList<DelayedRunnable>();


    /**
     * Creates the files-dir subfolder if needed (mkdirs does nothing when it exists) and clears
     * the static session flag.
     */
    public PodcastAdsLoader(Context ctx) {
        sessionStarted = false;
        context = ctx;

        File oblenoDirectory = new File(ctx.getFilesDir(), "obleno/podcastVast");
        oblenoDirectory.mkdirs();
        cacheDir = oblenoDirectory.getPath();

    }

    /**
     * Returns a session id and keeps SharedPreferences up to date. The first call after
     * construction always stores a new id. Later calls reuse the stored id when it differs from
     * the fresh candidate and refresh its timestamp. Otherwise they store the candidate.
     */
    private String resolveSessionId(Context c) {

        long diff, _sessionTime;
        // This is string concatenation, not a sum: a clock value of 5000 and a random value of 42
        // give "500042".
        sessionId = "" + System.currentTimeMillis() + (new Random().nextInt(1000));

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = c.getSharedPreferences("OblenoSessionId", 0);
        SharedPreferences prefsTime = c.getSharedPreferences("OblenoTimeId", 0);


        // Defaults to the current time when nothing is stored, so diff is then 0; diff is only
        // logged.
        _sessionTime = prefsTime.getLong("OblenoTimeId", System.currentTimeMillis());
        diff = System.currentTimeMillis() - _sessionTime;

        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "_sessionTime=" + _sessionTime);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "diff=" + diff);

        if (!sessionStarted) {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "_sessionId generate new value");

            editor = prefs.edit();
            editor.remove("OblenoSessionId");
            editor.putString("OblenoSessionId", sessionId);
            editor.apply();

            editor = prefsTime.edit();
            editor.remove("OblenoTimeId");
            editor.putLong("OblenoTimeId", System.currentTimeMillis());
            editor.apply();
            sessionStarted = true;
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "_sessionId read last value");

            // The fresh candidate is the default, so with nothing stored the ids compare equal and
            // the else branch stores the candidate as new.
            String _sessionId = prefs.getString("OblenoSessionId", sessionId);
            if (!_sessionId.equals(sessionId)) {
                sessionId = _sessionId;
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "we use the last sessionId:" + sessionId);
                long _sessionTime2 = System.currentTimeMillis();
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "we update the currentTimeMillis:" + _sessionTime2);
                editor = prefsTime.edit();
                editor.remove("OblenoTimeId");
                editor.putLong("OblenoTimeId", _sessionTime2);
                editor.apply();

            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "_sessionId write new value");
                editor = prefs.edit();
                editor.remove("OblenoSessionId");
                editor.putString("OblenoSessionId", sessionId);
                editor.apply();
                editor = prefsTime.edit();
                editor.remove("OblenoTimeId");
                editor.putLong("OblenoTimeId", System.currentTimeMillis());
                editor.apply();
            }
        }
        return sessionId;
    }

    /**
     * Maps the protocol to the reqType value; any other type yields null, which concatenates into
     * the URL as the text "null".
     */
    private String requestTypeName(OblenoProtocolType type) {
        if (type == AdRequestParameters.OblenoProtocolType.VAST) {
            return "AdsSetup";
        } else if (type == AdRequestParameters.OblenoProtocolType.DAAST) {
            return "AdRequest";
        }
        return null;
    }


    /**
     * Returns null, which dispatchRequest reports as an error, when the referrer has no http or
     * https scheme, when neither a zone id nor a zone alias is given, or when the server check
     * fails. An exception from URL encoding propagates to process.
     */
    private ArrayList<AdResponse> buildAdResponses(final AdRequestParameters altParams, Context ctx) throws UnsupportedEncodingException {
        String url = null;
        AdData.AdDataSource dataSrc = AdData.AdDataSource.CLIENT_SIDE;


        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "requestAd");

        // Non-standard ad params

        AdRequest adRequest = null;

        if (altParams instanceof AdRequest) {
            adRequest = ((AdRequest) altParams);
        }

        // An explicit URL skips all parameter validation, the session id and decoration, and takes
        // its data source from the request.
        if (adRequest != null && adRequest.url != null && !adRequest.url.isEmpty()) {
            url = adRequest.url;
            dataSrc = adRequest.requestSource;
        } else {
            // indexOf matches the scheme anywhere in the string, not only as a prefix.
            if (altParams.referrer == null || (altParams.referrer.indexOf("http://") == -1 && altParams.referrer.indexOf("https://") == -1)) {
                return null;
            }
            // At least one of zoneId or zone_alias must be non-empty.
            if ((altParams.zoneId == null || altParams.zoneId.isEmpty()) && (altParams.zone_alias == null || altParams.zone_alias.isEmpty())) {
                return null;
            }

            OblenoSDKServer server = OblenoSDK.getOblenoServer();

            // server.server is read before the null check on server, so getOblenoServer must
            // never return null here. The server named by the nowmusic.adServerUrl setting is
            // accepted too; its host is used as given, since it may carry a port.
            if (server.server == null || server.server.isEmpty() || (server.server.indexOf(".obleno.com") == -1 && !server.isConfigured())) {
                return null;
            }
            // The scheme comes from the server settings, and the host follows unchanged.
            url = server.getProtocolString() + "://";

            OblenoProtocolType type = altParams.oblenoProtocolType;

            url = url.concat(server.server + endpointPath(type)
                    + "reqType=" + requestTypeName(type)
                    + "&protocolVersion=" + altParams.protocolVersion
                    + "&componentVersion=SDK_" + URLEncoder.encode(OblenoSDK.getInternalVersion(), "UTF-8")
            );

            if (altParams.zoneId != null && !altParams.zoneId.isEmpty()) {
                // Each optional parameter from here on ends with "&", so the next one can be
                // appended directly.
                url = url.concat("&zoneId=" + URLEncoder.encode(altParams.zoneId, "UTF8") + "&");
            }

            if (altParams.zone_alias != null && !altParams.zone_alias.isEmpty()) {
                // Without a zone id, the previous segment ends at componentVersion with no "&", so
                // a separator is added first.
                if (altParams.zoneId == null || altParams.zoneId.isEmpty()) {
                    url = url.concat("&");
                }
                url = url.concat("zone_alias=" + URLEncoder.encode(altParams.zone_alias, "UTF8") + "&");
            }

            // companionZones and tagsArray are compared without a null check, so both must be
            // non-null; an empty string leaves them out.
            if (!altParams.companionZones.equals("")) {
                url = url.concat("companionZones=" + URLEncoder.encode(altParams.companionZones, "UTF8") + "&");
            }
            url = url.concat("referrer=" + URLEncoder.encode(altParams.referrer, "UTF8") + "&");

            if (!altParams.tagsArray.equals("")) {
                url = url.concat("tagsArray=" + URLEncoder.encode(altParams.tagsArray, "UTF8") + "&");
            }

            // Appended without encoding, so the caller must supply already-encoded key=value
            // pairs.
            if (altParams.additionalCustomParameters != null && !altParams.additionalCustomParameters.equals("")) {
                url = url.concat(altParams.additionalCustomParameters + "&");
            }

            // Sent only when non-zero.
            if (altParams.durationInMilliseconds != 0) {
                url = url.concat("duration=" + URLEncoder.encode(String.valueOf(altParams.durationInMilliseconds), "UTF8") + "&");
            }

            // protocolAnswer is only sent for DAAST requests.
            if (altParams.oblenoProtocolType == OblenoProtocolType.DAAST && altParams.protocolAnswer != null && !altParams.protocolAnswer.isEmpty()) {
                url = url.concat("&protocolAnswer=" + URLEncoder.encode(altParams.protocolAnswer, "UTF8") + "&");
            }


            // The session id is resolved per request, which also writes SharedPreferences.
            url = url.concat("sessionId=" + resolveSessionId(context) + "&");
            // Cache-buster: milliseconds concatenated with a random value from 0 to 99, making the
            // URL differ on each call.
            url = url.concat("cb=" + System.currentTimeMillis() + new Random().nextInt(100));


            // Decoration is the last step, so it sees the complete parameter list.
            url = OblenoSDK.decorateURL(url);
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, OblenoSDK.getInternalVersion() + " ad Request requestUrl=" + url);
        }

        return loadAdFromUrl(url, dataSrc, altParams.timeout);
    }

    /**
     * Runs on the worker thread. It clears the result, installs a fresh fetcher and loads the URL.
     * It returns only what the listener has stored by the time loadUrl returns; otherwise the
     * result is null.
     */
    private ArrayList<AdResponse> loadAdFromUrl(String url, AdData.AdDataSource dataSrc,int timeout) {
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "request ad url=" + url);
        synchronized (loadLock) {
            responses = null;
            initFetcher(timeout);
            adInfoFetcher.loadUrl(url, dataSrc);
            return responses;
        }
    }


    /**
     * Builds the listener that converts parsed ads into responses. It also creates a fresh
     * AdInfoSource and fetcher, so no state carries over from an earlier load.
     */
    private void initFetcher(int timeout) {
        AdInfoListener listener = new AdInfoListener() {
            @Override
            public void onCompleted() {
                // Cleared first so that an earlier load's result is never returned alongside this
                // one.
                responses = null;

                // collectAds is called with the same store for every field below; each ad at index
                // i is mapped to one AdResponseImpl in the same order.
                if(adInfoFetcher.getAdInfo()!=null && adInfoFetcher.getAdInfo().collectAds(adInfoStore)!=null) {
                    int len = adInfoFetcher.getAdInfo().collectAds(adInfoStore).size();

                    // Zero ads leave responses null, which deliver reports as an error.
                    if (len > 0) {
                        responses = new ArrayList<AdResponse>();
                        for (int i = 0; i < len; i++) {
                            AdResponseImpl partialRes = new AdResponseImpl();
                            Logger.log(LoggingBehavior.ERRORS, TAG, "adResponseCompleted() length: " + len);
                            partialRes.mediaFile = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.mediaFile;
                            partialRes.duration = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.duration;
                            partialRes.clickThru = "";
                            // Only the first click-through URL is used, formatted by
                            // CoordinateFormatter; without one, clickThru stays the empty string.
                            if (((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.clickThroughUrls.size() > 0) {
                                partialRes.clickThru = CoordinateFormatter.format(((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.clickThroughUrls.get(0));
                            }
                            partialRes.context = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).clickUrl;
                            partialRes.position = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).position;
                            partialRes.interactiveAd = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).interactions;

                            // The tracker's URL is the formatted click-through, and its
                            // event-tracker list starts empty.
                            TrackingData trackingData = new TrackingData();
                            trackingData.trackingUrl = partialRes.clickThru;
                            trackingData.impressionTrackers = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.impressionTrackers;
                            trackingData.unknownItems = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.clickTrackers;
                            trackingData.trackingEventTrackers = new ArrayList<>();
                            trackingData.externalImpressions = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).externalImpressions;
                            trackingData.impressions = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).trackers;
                            trackingData.trackingEvents = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).linearCreative.trackingEvents;

                            // Companions are copied only when present; the custom tracking data
                            // then comes from the first companion only.
                            if (((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).companions.size() > 0) {
                                partialRes.ads = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).companions;
                                trackingData.customData = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).companions.get(0).getTrackingEvents();
                            }
                            partialRes.adID = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).adId;
                            partialRes.adSystem = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).adSystem;
                            partialRes.adTitle = ((AdDetails) adInfoFetcher.getAdInfo().collectAds(adInfoStore).get(i)).adTitle;


                            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "The impression tracking url =" + trackingData.impressions);

                            // trackEvent later reads this tracker back through getTrackingInfo.
                            partialRes.setTrackingInfo(new EventTracker(trackingData));

                            responses.add(partialRes);
                        }
                    }
                }
            }

            @Override
            public void onError(String reason) {
                // A failed parse or fetch yields a null result.
                responses = null;
            }

        };


        adInfoStore = new AdInfoSource();
        // reset the fetcher's shared state before a new load
        AdInfoFetcher.compositeDepth = 0;
        adInfoFetcher = new AdInfoFetcher();

        // Stream loads pass 0 here.
        adInfoFetcher.timeout=timeout;
        adInfoFetcher.setListener(listener);
    }

    /**
     * Does nothing when no listener is set; the anonymous event just returns the captured ad data
     * and type.
     */
    private void fireAdEvent(final AdData adData, final OblenoAdEvent.AdEventType type) {
        if (adEventListener != null)
            adEventListener.onAdEvent(new OblenoAdEvent() {
                @Override
                public AdEventType getType() {
                    return type;
                }

                @Override
                public AdData getAdData() {
                    return adData;
                }
            });
    }

    /**
     * Exactly one handler is non-null when called from requestAd. The task's process step builds
     * the responses, and its deliver step reports either an error or the result to whichever
     * handler is present.
     */
    private void dispatchRequest(final AdRequestParameters altParams, final AdMultiRequestHandlerInterface multiRequestHandler, final AdRequestHandlerInterface requestHandler) {
        final RequestTask requestTask = new RequestTask() {
            private OblenoSDKError error = null;
            private ArrayList<AdResponse> responses;

            public void process() {
                try {
                    responses = buildAdResponses(altParams, context);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
                    error = new OblenoSDKError(e.getClass().getSimpleName() + " e=" + e.toString());
                }
            }

            public void deliver() {
                // A null result without an exception becomes a generic error, so a handler always
                // receives either a response or an error.
                if (error != null || responses == null) {
                    if (error == null) {
                        error = new OblenoSDKError("no response from the ad request: the request timed out or host unreachable, etc");
                    }
                    if (requestHandler != null) {
                        requestHandler.onResponseError(error);
                    }
                    if (multiRequestHandler != null) {
                        multiRequestHandler.onResponseError(error);
                    }
                } else {
                    if (requestHandler != null) {
                        // The single-response handler gets only the first ad; the multi handler
                        // gets the whole list.
                        requestHandler.onResponseReady(responses.get(0));
                    }
                    if (multiRequestHandler != null) {
                        multiRequestHandler.onMultiResponseReady(responses);
                    }
                }
            }
        };

        // Off the main thread, starting the worker is posted to the main looper, so the thread is
        // started from the main thread in both branches.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startThread(requestTask, true, "RequestWizz");
                }
            });
        } else {
            startThread(requestTask, true, "RequestWizz");
        }
    }


    /**
     * Replaces requestThread with each new worker; as a daemon, the thread does not keep the
     * process alive on its own.
     */
    private void startThread(RequestTask requestTask, boolean daemon, String threadName) {
        requestThread = new Thread(new RequestWorker(requestTask));
        requestThread.setDaemon(daemon);

        requestThread.setName(threadName);
        requestThread.start();
    }

    /**
     * Matches by identity against the runnable a scheduled event wraps. When nothing matches,
     * removing null leaves the list unchanged.
     */
    private void removeTask(Runnable r) {

        DelayedRunnable runToRemove = null;
        for (DelayedRunnable delayedRun : pendingTasks) {
            if (delayedRun.task == r) {
                runToRemove = delayedRun;
                break;
            }
        }
        pendingTasks.remove(runToRemove);
    }


    /**
     * These are JVM-wide system properties, so they affect every plain HTTP connection in the
     * process, not just this loader.
     */
    private void setHttpProxy(String host, String port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
    }

    /**
     * Path with a trailing "?" for the protocol; any other type yields null, which concatenates as
     * "null".
     */
    private String endpointPath(OblenoProtocolType type) {
        if (type == AdRequestParameters.OblenoProtocolType.VAST) {
            return "/www/delivery/swfIndex.php?";
        } else if (type == AdRequestParameters.OblenoProtocolType.DAAST) {
            return "/daastIndex?";
        }
        return null;
    }

    /**
     * Cancels every callback on the shared handler, empties the static pending list and zeroes the
     * played time, so nothing from a previous ad can fire or be reposted.
     */
    private void reset(AdResponse _adResponse) {
        currentAd = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (pendingTasks != null) {
            pendingTasks.clear();
        }
        totalPlayedTime = 0;
    }

    /**
     * Works like loadAdFromUrl, but parses the given stream with no timeout; the result is null
     * unless parse triggers onCompleted with at least one ad.
     */
    public ArrayList<AdResponse> loadAdFromStream(InputStream inputStream, AdData.AdDataSource datasource) {
        synchronized (loadLock) {
            responses = null;
            initFetcher(0);
            adInfoFetcher.parse(inputStream, datasource);

            return responses;
        }
    }

    /**
     * Pause ad events
     */
    public void pause() {
        // Repeated pauses are ignored, so a played interval is never counted twice.
        if (paused) return;
        paused = true;

        // Posted runnables are cancelled, but pendingTasks still holds them so resume can repost
        // them.
        synchronized (handler) {
            handler.removeCallbacksAndMessages(null);
        }
        // For example, starting at 10000 ms and pausing at 13000 ms adds 3000 to the total.
        long currentPlayedTime = (System.currentTimeMillis() - playStartTime);

        totalPlayedTime += currentPlayedTime;

        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "xxxxxxxxxxxxxxxx <<<<<>>>>> AdTotalPlayedTime=" + totalPlayedTime);
    }


    /**
     * Schedule a list of ad events to be triggered with certain delay.
     *
     * @param adData custom data object, holding ad response inside
     */
    public void scheduleAdEvents(final AdData adData) {
        // duration is in seconds. An ad of 20 s gives 20000 ms, so events fire at 0, 5000, 10000,
        // 15000 and 20000 ms.
        paused = false;
        currentAd = adData;
        final AdResponse adResponse = adData.getAdResponse();

        int duration = adResponse.duration * 1000;

        // Returning here happens before reset, so events already scheduled for an earlier ad stay
        // in place.
        if (duration <= 0) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoCSAPI", "Ad duration should not be zero or negative!");
            return;
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "aData.getDurationMiliseconds()=" + adData.getDurationMilliseconds());

        final PodcastAdsLoader thisLoader = this;

        // Each runnable first sends its tracking call, then drops itself from pendingTasks so
        // resume won't repost it, and only then notifies the listener. This one sends both
        // impression and start, and fires IMPRESSION before STARTED.
        final Runnable impression = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdImpression");
                thisLoader.trackEvent(adResponse, "AdImpression");
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdVideoStart");
                thisLoader.trackEvent(adResponse, "AdVideoStart");
                removeTask(this);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.IMPRESSION);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.STARTED);
            }
        };

        final Runnable adTrackEvent15 = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdVideoFirstQuartile");
                thisLoader.trackEvent(adResponse, "AdVideoFirstQuartile");
                removeTask(this);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.FIRST_QUARTILE);
            }
        };


        final Runnable adTrackEvent2 = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdVideoMidpoint");
                thisLoader.trackEvent(adResponse, "AdVideoMidpoint");
                removeTask(this);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.MIDPOINT);
            }
        };


        final Runnable adTrackEvent35 = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdVideoThirdQuartile");
                thisLoader.trackEvent(adResponse, "AdVideoThirdQuartile");
                removeTask(this);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.THIRD_QUARTILE);
            }
        };

        final Runnable adTrackEvent4 = new Runnable() {
            @Override
            public void run() {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = " + "AdVideoComplete");
                thisLoader.trackEvent(adResponse, "AdVideoComplete");
                removeTask(this);
                fireAdEvent(adData, OblenoAdEvent.AdEventType.COMPLETED);

            }
        };

        // Clears the previous ad's posted events and played time before the new ones are queued.
        reset(null);

        // Baseline for the first pause's played-time measurement.
        playStartTime = System.currentTimeMillis();

        DelayedRunnable adTrackEvent1d = new DelayedRunnable(impression, 0);
        DelayedRunnable adTrackEvent15d = new DelayedRunnable(adTrackEvent15, duration / 4);
        DelayedRunnable adTrackEvent2d = new DelayedRunnable(adTrackEvent2, duration / 2);
        // The multiplication comes before the division to keep precision: for 10001 ms, 30003 / 4
        // = 7500.
        DelayedRunnable adTrackEvent35d = new DelayedRunnable(adTrackEvent35, duration * 3 / 4);
        DelayedRunnable adTrackEvent4d = new DelayedRunnable(adTrackEvent4, duration);


        pendingTasks.add(adTrackEvent1d);
        pendingTasks.add(adTrackEvent15d);
        pendingTasks.add(adTrackEvent2d);
        pendingTasks.add(adTrackEvent35d);
        pendingTasks.add(adTrackEvent4d);

        // The delays are relative to this moment, which matches playStartTime within a few
        // milliseconds.
        handler.postDelayed(adTrackEvent1d.task, adTrackEvent1d.delayMillis);
        handler.postDelayed(adTrackEvent15d.task, adTrackEvent15d.delayMillis);
        handler.postDelayed(adTrackEvent2d.task, adTrackEvent2d.delayMillis);
        handler.postDelayed(adTrackEvent35d.task, adTrackEvent35d.delayMillis);
        handler.postDelayed(adTrackEvent4d.task, adTrackEvent4d.delayMillis);

    }


    /**
     * @param adEventListener receives ad events
     */
    public void setAdEventListener(OblenoAdEvent.AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    /**
     * Tracks a click on the ad and notifies the ad event listener.
     *
     * @param adResponse the clicked ad's response
     */
    public void trackClick(AdResponse adResponse) {
        // The listener receives currentAd as the event data, not the adResponse passed in.
        trackEvent(adResponse, "AdClickTracking");
        fireAdEvent(currentAd, OblenoAdEvent.AdEventType.CLICKED);//Ad clicked

    }


    /**
     * Dispatches on the exact event name, and unknown names do nothing. AdImpression reports both
     * a creative view and an impression. The response must carry a tracker, which fetched
     * responses get from the load listener.
     */
    public void trackEvent(AdResponse adResponse, String eventName) {
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "TRACK EVENT eventName=" + eventName);

        EventTracker tracker = adResponse.getTrackingInfo();

        if (eventName.equals("AdImpression")) {
            tracker.trackCreativeView(new TrackingEvent("AdImpression"));
            tracker.trackImpression(new TrackingEvent("AdImpression"));
        }

        if (eventName.equals("AdClickTracking"))
            tracker.trackClick(new TrackingEvent("AdClickTracking", new AdStateInfo(0, true, 0)));

        if (eventName.equals("AdVideoStart"))
            tracker.trackVideoStart(new TrackingEvent("AdVideoStart"));

        if (eventName.equals("AdVideoFirstQuartile"))
            tracker.trackFirstQuartile(new TrackingEvent("AdVideoFirstQuartile"));

        if (eventName.equals("AdVideoMidpoint"))
            tracker.trackMidpoint(new TrackingEvent("AdVideoMidpoint"));

        if (eventName.equals("AdVideoThirdQuartile"))
            tracker.trackThirdQuartile(new TrackingEvent("AdVideoThirdQuartile"));

        if (eventName.equals("AdVideoComplete"))
            tracker.trackVideoComplete(new TrackingEvent("AdVideoComplete"));

        if (eventName.equals("AdReport"))
            tracker.trackFiveSeconds(new TrackingEvent("AdReport"));

        if (eventName.equals("AdCustomClick"))
            tracker.trackCustomClick(new TrackingEvent("AdCustomClick"));

    }

    /**
     * Reposts each event still pending at its original offset minus totalPlayedTime. For a 20000
     * ms ad paused after 6000 ms, the impression and first-quartile events have already run and
     * removed themselves, so midpoint, third quartile and completion get 4000, 9000 and 14000 ms.
     */
    public void resume() {
        if (!paused) return;
        paused = false;
        playStartTime = System.currentTimeMillis();
        synchronized (handler) {
            for (DelayedRunnable delayedRun : pendingTasks) {
                long newDelay = delayedRun.delayMillis - totalPlayedTime;

                // An overdue event is posted after 1 ms so it still fires; a delay of exactly 0 is
                // posted unchanged.
                if(newDelay<0){
                    newDelay=1;
                    Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Delay cannot be negative!");
                }

                handler.postDelayed(delayedRun.task, newDelay);
            }
        }
    }


    @Override
    public synchronized void requestAd(AdRequestParameters altParams, AdMultiRequestHandlerInterface requestHandler) {
        dispatchRequest(altParams, requestHandler, null);
    }

    @Override
    public synchronized void requestAd(AdRequestParameters altParams, AdRequestHandlerInterface requestHandler) {
        dispatchRequest(altParams, null, requestHandler);
    }

    @Override
    public void setProxy(String proxyHost, int proxyPort) {
        ApiConfig.proxyHost = proxyHost;
        ApiConfig.proxyPort = proxyPort;
        setHttpProxy(proxyHost, Integer.toString(proxyPort));
    }
}
