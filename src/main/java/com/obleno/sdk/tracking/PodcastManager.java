/*
 * Sends ad tracking URLs for a podcast episode by following the playback position against ad
 * breaks read from a cached VAST file. loadVast starts a VastLoader thread that builds the Ad
 * list; until it finishes, seekTo and pause record the stretches already played, and the loader
 * fires events for them. During playback a java.util.Timer runs a chain of AdEventTask: each sends
 * one event's URLs and schedules the next (start, three quartiles, complete, then the next ad's
 * start). Position is savedPosition plus the time since playStartNanos. play, seekTo and pause
 * replace the timer. URLs are handed to an ImpressionDispatcher.
 */
package com.obleno.sdk.tracking;

import android.content.Context;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.loader.PodcastAdsLoader;
import com.obleno.sdk.csapi.tracking.UrlTracker;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.util.FileNameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastManager {

    // list of ads, in chronological order
    private ArrayList<Ad> ads = null;

    /**
     * Ordinals index Ad.eventUrls; NUM_TYPES only sizes that array.
     */
    private enum AdEvent {
        AD_IMPRESSION,
        AD_START,
        AD_FIRST_QUARTILE,
        AD_MID_POINT,
        AD_THIRD_QUARTILE,
        AD_COMPLETE,
        NUM_TYPES
    }

    /**
     * Being non-generic, it can serve as the element type of the eventUrls array.
     */
    private static class EventUrls extends ArrayList<String> { }

    /**
     * Times are milliseconds from the episode start. A slot is null when the ad defines no
     * trackers for that event.
     */
    private class Ad {
        long startMillis;
        long durationMillis;
        EventUrls eventUrls[] = new EventUrls[AdEvent.NUM_TYPES.ordinal()];
    }

    private ImpressionDispatcher dispatcher;

    /**
     * Non-null while a VAST load is in progress; a successful load clears it under the lock.
     */
    private VastLoader loader;

    /**
     * Null while paused or before play; seekTo and pause return early in that state.
     */
    private Timer timer = null;

    /**
     * The ad whose impression has already been sent, compared so each impression goes out once per
     * entry into the ad.
     */
    private Ad currentAd = null;

    /**
     * Position in ms at which the clock last restarted; -1 after pause or loadVast, meaning no
     * played range to record.
     */
    private long savedPosition = -1;

    private long playStartNanos = -1;

    public PodcastManager(Context context) {
        ImpressionQueue.init(context);
        dispatcher = new ImpressionDispatcher(context);
    }

    private class AdEventTask extends TimerTask {

        public final long delayMillis;

        private final Ad ad;

        private final AdEvent event;

        private Timer timer;

        /**
         * Ad at 60000 ms lasting 30000: quartile 7500, third quartile at 82500. If 80000 has
         * elapsed, the delay is 2500; if the moment has already passed, the delay is 0 and the
         * task runs at once. Impression and start both use the ad's start.
         */
        public AdEventTask(Timer timer, Ad ad, AdEvent event) {
            this.timer = timer;
            this.ad = ad;
            this.event = event;
            long eventMillis = ad.startMillis;
            long quartileMillis = ad.durationMillis / 4;
            switch (event) {
            case AD_IMPRESSION:
                break;
            case AD_START:
                break;
            case AD_FIRST_QUARTILE:
                eventMillis += quartileMillis;
                break;
            case AD_MID_POINT:
                eventMillis += 2 * quartileMillis;
                break;
            case AD_THIRD_QUARTILE:
                eventMillis += 3 * quartileMillis;
                break;
            case AD_COMPLETE:
                eventMillis += ad.durationMillis;
                break;
            default:
                break;
            }
            // The delay is fixed when the task is built, so a successor built inside run is timed
            // from that moment.
            long elapsedMillis = elapsedMillis();
            if (elapsedMillis < eventMillis) {
                delayMillis = eventMillis - elapsedMillis;
            }
            else {
                delayMillis = 0;
            }
        }

        /**
         * Each task schedules its successor on the same timer, so the chain runs until the last ad
         * completes and taskAfter returns null.
         */
        @Override
        public void run() {
            // schedule the next event
            AdEventTask nextTask = null;
            switch (event) {
            case AD_START:
                // The impression is skipped when findTaskAt or an earlier range already marked
                // this ad current.
                if (currentAd != ad) {
                    dispatchEvents(ad.eventUrls[AdEvent.AD_IMPRESSION.ordinal()]);
                    currentAd = ad;
                }
                dispatchEvents(ad.eventUrls[AdEvent.AD_START.ordinal()]);
                nextTask = new AdEventTask(timer, ad, AdEvent.AD_FIRST_QUARTILE);
                break;
            case AD_FIRST_QUARTILE:
                dispatchEvents(ad.eventUrls[AdEvent.AD_FIRST_QUARTILE.ordinal()]);
                nextTask = new AdEventTask(timer, ad, AdEvent.AD_MID_POINT);
                break;
            case AD_MID_POINT:
                dispatchEvents(ad.eventUrls[AdEvent.AD_MID_POINT.ordinal()]);
                nextTask = new AdEventTask(timer, ad, AdEvent.AD_THIRD_QUARTILE);
                break;
            case AD_THIRD_QUARTILE:
                dispatchEvents(ad.eventUrls[AdEvent.AD_THIRD_QUARTILE.ordinal()]);
                nextTask = new AdEventTask(timer, ad, AdEvent.AD_COMPLETE);
                break;
            case AD_COMPLETE:
                dispatchEvents(ad.eventUrls[AdEvent.AD_COMPLETE.ordinal()]);
                nextTask = taskAfter(ad);
                // Clearing lets the next ad's start send its impression.
                currentAd = null;
                break;
            }
            if (nextTask != null) {
                timer.schedule(nextTask, nextTask.delayMillis);
            }
        }
    }

    /**
     * Played stretch of the episode in ms; both ends count as inside.
     */
    private static class TimeRange {

        final long start;

        final long end;

        TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Runs on its own thread; loadVast sets cancelled under the manager's lock when a newer load
     * replaces this one.
     */
    private class VastLoader implements Runnable {

        final private String vastPath;

        /**
         * Filled by seekTo and pause under the lock while the load runs. Once run clears
         * mgr.loader, no more ranges are added, so fireRangeEvents can read the list outside the
         * lock.
         */
        ArrayList<TimeRange> pendingRanges = new ArrayList<TimeRange>();

        boolean cancelled = false;

        VastLoader(String vastPath) {
            this.vastPath = vastPath;
        }

        /**
         * Ads are in chronological order. For each range, ads ending before it are skipped and the
         * walk stops at the first ad starting after it. An overlapping ad gets its impression (if
         * not already current) and its milestones inside the range, and stops being current if it
         * ended within the range. Example: range 0 to 70000 with an ad at 60000 lasting 30000
         * fires start (60000) and first quartile (67500).
         */
        void fireRangeEvents() {

            PodcastManager mgr = PodcastManager.this;
            for (TimeRange range : pendingRanges) {
                for (Ad ad : mgr.ads) {
                    if (ad.startMillis + ad.durationMillis < range.start) {
                    }
                    else if (range.end < ad.startMillis) {
                        break;
                    }
                    else {
                        if (ad != mgr.currentAd) {
                            dispatchEvents(ad.eventUrls[AdEvent.AD_IMPRESSION.ordinal()]);
                            mgr.currentAd = ad;
                        }
                        fireEventsInRange(ad, range);
                        if (ad.startMillis + ad.durationMillis <= range.end) {
                            mgr.currentAd = null;
                        }
                    }
                }
            }
        }

        /**
         * Milestones i = 0 to 3 sit at start plus i quartiles, and i = 4 at start plus duration;
         * those outside the range are skipped.
         */
        void fireEventsInRange(Ad ad, TimeRange range) {
            long quartileMillis = ad.durationMillis / 4;
            for (int i = 0; i < 5; ++i) {
                long millis = ad.startMillis + (i < 4 ? quartileMillis * i : ad.durationMillis);
                if (millis < range.start || range.end < millis) {
                    continue;
                }
                EventUrls eventUrls = null;
                switch (i) {
                case 0: eventUrls = ad.eventUrls[AdEvent.AD_START.ordinal()]; break;
                case 1: eventUrls = ad.eventUrls[AdEvent.AD_FIRST_QUARTILE.ordinal()]; break;
                case 2: eventUrls = ad.eventUrls[AdEvent.AD_MID_POINT.ordinal()]; break;
                case 3: eventUrls = ad.eventUrls[AdEvent.AD_THIRD_QUARTILE.ordinal()]; break;
                case 4: eventUrls = ad.eventUrls[AdEvent.AD_COMPLETE.ordinal()]; break;
                }
                dispatchEvents(eventUrls);
            }
        }

        void addRange(TimeRange range) {
            pendingRanges.add(range);
        }

        @Override
        public void run() {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(cachePathFor(vastPath));

            } catch (FileNotFoundException e) {
                Logger.log(LoggingBehavior.ERRORS, "PodcastManager",
                           "Could not find VAST file (" + cachePathFor(vastPath)
                           + ") for podcast " + vastPath);
                return;
            }

            // An empty or null result clears ads unless this loader was cancelled.
            ArrayList<AdResponse> responses = ((PodcastAdsLoader) OblenoSDK.getAdsLoader()).loadAdFromStream(stream, AdData.AdDataSource.CLIENT_SIDE);

            if (responses == null || responses.isEmpty()) {
                Logger.log(LoggingBehavior.ERRORS, "PodcastManager", "no ads found");
                synchronized (PodcastManager.this) {
                    if (!cancelled) {
                        ads = null;
                    }
                }
                return;
            }
            ArrayList<Ad> newAds = new ArrayList<Ad>();
            for (AdResponse resp : responses) {
                Ad ad = new Ad();
                // position and duration are scaled by 1000 into milliseconds.
                ad.startMillis = resp.position * 1000;
                ad.durationMillis = resp.duration * 1000;
                {
                    EventUrls eventUrls = new EventUrls();
                    // Impression trackers with a null URL are left out.
                    for (UrlTracker tracker : resp.getTrackingInfo().ad.impressions) {
                        if (tracker.getUrl() != null) {
                            eventUrls.add(tracker.getUrl());
                        }
                    }
                    ad.eventUrls[AdEvent.AD_IMPRESSION.ordinal()] = eventUrls;
                }
                // Only the five exact lowercase keys are used; any other tracking event is
                // ignored.
                for (Map.Entry<String, Object> entry : resp.getTrackingInfo().ad.trackingEvents.entrySet()) {
                    AdEvent event;
                    switch (entry.getKey()) {
                    case "start": event = AdEvent.AD_START; break;
                    case "firstquartile": event = AdEvent.AD_FIRST_QUARTILE; break;
                    case "midpoint": event = AdEvent.AD_MID_POINT; break;
                    case "thirdquartile": event = AdEvent.AD_THIRD_QUARTILE; break;
                    case "complete": event = AdEvent.AD_COMPLETE; break;
                    default: continue;
                    }
                    EventUrls eventUrls = new EventUrls();
                    // The map value is treated as a list of UrlTracker.
                    for(UrlTracker tracker : (ArrayList<UrlTracker>) entry.getValue()) {
                        eventUrls.add(tracker.getUrl());
                    }
                    ad.eventUrls[event.ordinal()] = eventUrls;
                }
                newAds.add(ad);
            }

            {
                // A loader replaced by a newer loadVast must not set the ads, clear the new loader
                // or schedule events.
                synchronized (PodcastManager.this) {
                    // The cancelled check and the publish share the lock with loadVast, so a
                    // replaced loader never overwrites the newer load's state.
                    if (cancelled) {
                        return;
                    }
                    PodcastManager mgr = PodcastManager.this;
                    mgr.ads = newAds;
                    mgr.loader = null;
                    long pos = mgr.elapsedMillis();
                    // Covers play since the last restart of the clock: savedPosition 10000 with
                    // 15000 elapsed records 10000 to 15000. scheduleNext then does nothing if
                    // paused.
                    if (mgr.savedPosition != -1 && mgr.savedPosition < pos) {
                        // record the range played while the VAST was loading
                        addRange(new TimeRange(mgr.savedPosition, pos));
                    }
                    mgr.scheduleNext(pos);
                }
            }

            // Outside the lock, because it enqueues to the dispatcher, which takes its own
            // monitor.
            fireRangeEvents();
        }
    }

    /**
     * The cache directory of the PodcastAdsLoader plus the encoded VAST path.
     */
    public static String cachePathFor(String vastPath) {
        return ((PodcastAdsLoader)OblenoSDK.getAdsLoader()).cacheDir + "/" + FileNameEncoder.encode(vastPath);
    }

    /**
     * Ends with seekTo(0). Since loader is now set and savedPosition is -1, that call restarts the
     * clock at 0, records no range and schedules nothing until the load completes.
     */
    public synchronized void loadVast(String vastPath) {
        if (loader != null) {
            loader.cancelled = true;
        }
        loader = new VastLoader(vastPath);
        new Thread(loader).start();
        cancelTimer();
        ensureTimer();
        currentAd = null;
        savedPosition = -1;
        seekTo(0);
    }

    /**
     * Deletes both the given path and its cached copy; the delete results are ignored.
     */
    public void deleteCachedVast(String vastPath) {
        new File(vastPath).delete();
        new File(cachePathFor(vastPath)).delete();
    }

    // Must hold lock
    private void ensureTimer() {
        if (timer == null) {
            timer = new Timer();
        }
    }

    /**
     * Each URL string becomes an ImpressionRequest handed to the dispatcher.
     */
    private void dispatchEvents(EventUrls eventUrls) {
        // the ad may define no trackers for this event
        if (eventUrls == null) {
            return;
        }
        for (String urlStr : eventUrls) {
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (Exception ex) {
                Logger.log(LoggingBehavior.ERRORS, "PodcastManager", ex.getClass().getSimpleName() + ": " + ex.getMessage());
                return;
            }
            dispatcher.enqueue(new ImpressionRequest(url));
        }
    }

    /**
     * The start task for the ad after refAd in the list, or null when refAd is last or not found.
     */
    private AdEventTask taskAfter(Ad refAd) {
        boolean accept = false;
        for (Ad ad : ads) {
            if (accept) {
                return new AdEventTask(timer, ad, AdEvent.AD_START);
            }
            if (refAd == ad) {
                accept = true;
            }
        }
        return null;
    }

    // must hold lock
    private void cancelTimer() {
        if (timer == null) {
            return;
        }
        final Timer t = timer;
        timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                }
            }, 0);
        timer = null;
    }

    // must hold lock
    private void scheduleNext(long positionMillis) {
        if (ads == null || timer == null) {
            return;
        }
        AdEventTask nextTask = findTaskAt(positionMillis);
        if (nextTask == null) {
            return;
        }
        timer.schedule(nextTask, nextTask.delayMillis);
    }

    // must hold lock
    private AdEventTask findTaskAt(long positionMillis) {
        for (Ad ad : ads) {
            if (positionMillis <= ad.startMillis) {
                if (positionMillis < ad.startMillis) {
                    currentAd = null;
                }
                return new AdEventTask(timer, ad, AdEvent.AD_START);
            }
            else if (positionMillis <= ad.startMillis + ad.durationMillis) {
                if (currentAd != ad) {
                    currentAd = ad;
                    dispatchEvents(ad.eventUrls[AdEvent.AD_IMPRESSION.ordinal()]);
                }
                long quartileMillis = ad.durationMillis / 4;
                switch ((int) ((positionMillis - ad.startMillis) / quartileMillis)) {
                case 0: return new AdEventTask(timer, ad, AdEvent.AD_FIRST_QUARTILE);
                case 1: return new AdEventTask(timer, ad, AdEvent.AD_MID_POINT);
                case 2: return new AdEventTask(timer, ad, AdEvent.AD_THIRD_QUARTILE);
                default: return new AdEventTask(timer, ad, AdEvent.AD_COMPLETE);
                }
            }
        }
        currentAd = null;
        return null;
    }

    /**
     * Creating the timer first keeps seekTo from returning early.
     */
    public synchronized void play(long millis) {
        ensureTimer();
        seekTo(millis);
    }

    /**
     * savedPosition 10000 with 2500 ms since playStartNanos gives 12500.
     */
    private long elapsedMillis() {
        return savedPosition + (System.nanoTime() - playStartNanos) / (1000 * 1000);
    }

    /**
     * Ignored while paused. During a load, the stretch from the old position to the old elapsed
     * time is recorded (start at 0, seek at 5000 gives 0 to 5000). Otherwise the next event is
     * scheduled from the new position.
     */
    public synchronized void seekTo(long millis) {
        if (timer == null) {
            return;
        }
        cancelTimer();
        ensureTimer();
        long oldPosition = savedPosition;
        long oldElapsed = elapsedMillis();
        savedPosition = millis;
        playStartNanos = System.nanoTime();
        if (loader != null) {
            if (oldPosition != -1) {
                loader.addRange(new TimeRange(oldPosition, oldElapsed));
            }
        }
        else {
            scheduleNext(millis);
        }
    }

    /**
     * millis is the position at which playback stopped. The played stretch is recorded only during
     * a load, and savedPosition -1 keeps a later seek from recording it again.
     */
    public synchronized void pause(long millis) {
        if (timer == null) {
            return;
        }
        cancelTimer();
        if (loader != null && savedPosition != -1) {
            loader.addRange(new TimeRange(savedPosition, millis));
            savedPosition = -1;
        }
    }
}
