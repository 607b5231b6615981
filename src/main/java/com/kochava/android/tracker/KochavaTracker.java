/*
 * Performs a once-per-process attribution exchange on a worker thread: start builds the singleton,
 * run settles the init settings in initParams and then sends the install payload, and post carries
 * each request. Settings, the fetch time and the sent flag persist in prefStore, so later
 * processes skip work already done.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install-attribution tracker. start() runs it once per process: on a worker thread it fetches the tracker's
 * settings (kvinit, at most once per kvinit_wait seconds, else the saved ones) and, on the first start or when the
 * settings ask for a resend, posts the install payload (initial) with the device data points. Its host is the
 * setting nowmusic.trackerUrl (default: nowmusic.baseUrl).
 */
public final class KochavaTracker
{
    private static KochavaTracker instance;

    private final Context context;
    private final PrefStore prefStore;
    private final DataPoints dataPoints;
    private final KvInitParams initParams = new KvInitParams();

    private KochavaTracker(final Context context, final String appId)
    {
        this.context = context;
        prefStore = new PrefStore(context);
        dataPoints = new DataPoints(context, prefStore);
        dataPoints.setAppId(appId, false);
        dataPoints.updateStateTime();
    }

    /** Starts the tracker for this app id; later calls return the running tracker. */
    public static synchronized KochavaTracker start(final Context context, final String appId)
    {
        if (instance == null) {
            // The application context outlives any calling activity, so the static instance holds
            // no shorter-lived context; later calls ignore their context and appId.
            instance = new KochavaTracker(context.getApplicationContext(), appId);
            new Thread(instance::run, "KochavaTracker").start();
        }
        return instance;
    }

    private void run()
    {
        try {
            initParams.decode(null, true, prefStore);
            final Object lastInit = prefStore.get("kvinit_time");
            // A fetch is forced when decoding gave nothing, when no Double time is saved, or when
            // the wait has passed; e.g. kvinitWait 60 gives 60000 ms, so a fetch 61000 ms ago is
            // redone.
            if (!initParams.getDecoded() || !(lastInit instanceof Double)
                    || System.currentTimeMillis() - (Double) lastInit > initParams.kvinitWait * 1000L) {
                initParams.decode(post(Config.InitPayload.KVINIT, new JSONObject()), false, prefStore);
                // Written only after post returns, so a failed fetch keeps the old time and the
                // next process start tries again.
                prefStore.put("kvinit_time", (double) System.currentTimeMillis());
            }
            if (!Boolean.TRUE.equals(prefStore.get("initial_sent")) || initParams.resendInitial) {
                final JSONObject data = new JSONObject();
                final Bundle options = new Bundle();
                DataPoints.putLocationOptions(options, initParams.locationAccuracy, initParams.locationTimeout,
                        initParams.locationStaleness);
                dataPoints.putDataPayload(Utils2.mergeRules(Config.InitPayload.INITIAL, initParams.blacklist, null,
                        initParams.whitelistItems != null ? initParams.whitelistItems : new Config.FilterRule[0]),
                        data, false, options);
                dataPoints.putCustomPayload(data, initParams.whitelist);
                post(Config.InitPayload.INITIAL, data);
                // Set only after a successful post; if posting throws, the flag stays unset and
                // the payload goes out on the next start.
                prefStore.put("initial_sent", true);
            }
        } catch (Exception e) {
            // Any failure ends the thread after logging; nothing retries within this process.
            Utils2.logErrorWithTrace("KochavaTracker", "run", " Failed. Cause: ", e);
        }
    }

    /** Posts the action's envelope with the data and the times; returns the host's answer. */
    private JSONObject post(final Config.InitPayload action, final JSONObject data) throws IOException, JSONException
    {
        final JSONObject body = new JSONObject();
        dataPoints.putEnvelope(body, action);
        // putTimes writes into the caller's data object before it is attached, so the stamped
        // times travel in the body.
        dataPoints.putTimes(data);
        body.put("data", data);
        final String host = System.getProperty("nowmusic.trackerUrl",
                System.getProperty("nowmusic.baseUrl", "http://localhost:8080"));
        dataPoints.updateLastPostTimeStart();
        final JSONObject result = Utils2.postJsonObject(context, Utils2.buildUrl(host.replaceFirst("^https?://", ""),
                action.path, host.startsWith("https://")), body.toString());
        // Skipped when postJsonObject throws, so only completed posts update the end and last-call
        // times.
        dataPoints.updateLastPostTimeEnd();
        dataPoints.updateLastCallTime();
        return result;
    }
}
