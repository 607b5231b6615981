/*
 * Delivers impression URLs over HTTP on a background thread that the constructor starts, and
 * retries failures with exponential backoff. enqueue appends to a pending list under the
 * dispatcher's monitor and wakes the loop. The loop moves pending requests into ImpressionQueue,
 * then walks the queue with its iterator. It drops expired requests, sends the rest, and removes
 * each one that gets HTTP 200. The same monitor guards pending and is what the loop waits on
 * between sends.
 */
package com.obleno.sdk.tracking;

import android.content.Context;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImpressionDispatcher {

    /**
     * Runs forever on the dispatcher's thread; its fields are volatile so other threads see
     * current values.
     */
    private class SendLoop implements Runnable {

        /**
         * Snapshot of ImpressionQueue.size(), refreshed after each change the loop makes to the
         * queue.
         */
        volatile int queueSize;

        /**
         * In System.nanoTime units; the loop sleeps until this point before sending another queued
         * request, unless new requests arrive.
         */
        volatile long nextSendTime;

        /**
         * Zero after a success. The first failure sets one second, and each further failure
         * doubles it up to the configured maximum.
         */
        volatile long backoffNanos;

        @Override
        public void run() {
            ImpressionRequest request;
            Iterator<ImpressionRequest> iter = null;
            List<ImpressionRequest> newRequests = null;

            // Starting at now lets the first request go out without waiting.
            nextSendTime = System.nanoTime();
            backoffNanos = 0;
            // Hosts already tried in the current pass over the queue; consulted only while backoff
            // is at or above the threshold.
            Map<String, Boolean> sentToHosts = new HashMap<String, Boolean>();
            queueSize = ImpressionQueue.size();
            for (;;) {
                // An exhausted iterator starts a new pass, newest request first, and the per-host
                // record is reset for it.
                if (iter == null || !iter.hasNext()) {
                    iter = ImpressionQueue.newIterator();
                    sentToHosts.clear();
                }
                newRequests = null;
                // Taking the list and nulling it under the lock means enqueue never appends to a
                // list that has been handed off; the next enqueue starts a fresh one.
                synchronized (ImpressionDispatcher.this) {
                    if (pending != null && !pending.isEmpty()) {
                        newRequests = pending;
                        pending = null;
                    }
                    // Sleeps when nothing new arrived and either the pass is done or backoff has
                    // not elapsed. waitMillis 0 makes Object.wait block until notified, so a
                    // remaining delay that rounds to 0 (say 0.4 ms) is raised to 1 ms to avoid an
                    // indefinite wait.
                    if (newRequests == null && (!iter.hasNext() || System.nanoTime() < nextSendTime)) {
                        long waitMillis = 0;
                        if (iter.hasNext()) {
                            waitMillis = (nextSendTime - System.nanoTime()) / (1000 * 1000);
                            if (waitMillis == 0) {
                                waitMillis = 1;
                            }
                        }
                        Logger.log(LoggingBehavior.INFORMATIONAL,
                                   "SafeReporting",
                                   String.format(Locale.ROOT, "Sleeping for %dms", waitMillis));
                        try {
                            ImpressionDispatcher.this.wait(waitMillis);
                        } catch (InterruptedException ex) {
                            // no action
                        }
                        // Wakeups from enqueue, a timeout or an interrupt all come back here to
                        // recheck pending and timing.
                        continue;
                    }
                }
                // addRequests changes the list structurally, so the old ListIterator cannot be
                // used and a fresh pass starts. This path skips the nextSendTime check, so a new
                // request triggers a send even during backoff.
                if (newRequests != null) {
                    ImpressionQueue.addRequests(newRequests);
                    queueSize = ImpressionQueue.size();
                    iter = ImpressionQueue.newIterator();
                }
                request = iter.next();
                // Expired requests leave the queue without being sent.
                if (request.isExpired()) {
                    iter.remove();
                    queueSize = ImpressionQueue.size();
                }
                else {
                    // The threshold is in milliseconds and backoff in nanoseconds. Once backoff
                    // reaches it (threshold 4000: after failures of 1 s, 2 s, then 4 s), only the
                    // first request per host in each pass is tried and the others are skipped
                    // without waiting.
                    if (backoffNanos >= 1000 * 1000 * (long) SdkConfig.getInstance().getHostBackoffThresholdMillis()) {
                        String hostname = request.getUrl().getHost();
                        if (Boolean.TRUE.equals(sentToHosts.get(hostname))) {
                            continue;
                        }
                        sentToHosts.put(hostname, true);
                    }
                    // A success removes the request from the persisted queue and clears backoff.
                    if (sendRequest(request)) {
                        iter.remove();
                        queueSize = ImpressionQueue.size();
                        backoffNanos = 0;
                    }
                    else {
                        // With a 60000 ms maximum, the delays run 1, 2, 4, 8, 16, 32, then 60 s.
                        if (backoffNanos == 0) {
                            backoffNanos = 1000 * 1000 * 1000L;
                        }
                        else {
                            backoffNanos *= 2;
                            if (backoffNanos > SdkConfig.getInstance().getMaxBackoffMillis() * 1000L * 1000L) {
                                backoffNanos = SdkConfig.getInstance().getMaxBackoffMillis() * 1000L * 1000L;
                            }
                        }
                        // The failed request stays queued. The iterator has already moved past it,
                        // so the next attempt is the next older request, and this one is retried
                        // on a later pass.
                        nextSendTime = System.nanoTime() + backoffNanos;
                    }
                }
            }
        }
    }

    /**
     * Guarded by this dispatcher's monitor; null or a non-empty list of requests not yet moved
     * into ImpressionQueue.
     */
    private List<ImpressionRequest> pending;

    private SendLoop sendLoop = new SendLoop();

    /**
     * The queue must be initialised before the thread starts, because the loop reads its size at
     * once.
     */
    public ImpressionDispatcher(Context context) {
        ImpressionQueue.init(context);
        new Thread(sendLoop).start();
    }

    // Returns true on successful delivery
    private boolean sendRequest(ImpressionRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setConnectTimeout(SdkConfig.getInstance().getRequestTimeoutMillis());
            connection.setReadTimeout(SdkConfig.getInstance().getRequestTimeoutMillis());
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log(LoggingBehavior.ERRORS,
                           "SafeReporting",
                           String.format(Locale.ROOT, "Impression request failed: got HTTP %d",
                                         connection.getResponseCode()));
                return false;
            }
        } catch (IOException ex) {
            Logger.log(LoggingBehavior.ERRORS,
                       "SafeReporting",
                       String.format(Locale.ROOT, "Could not send impression request: %s",
                                     ex.getMessage()));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return true;
    }

    /**
     * notifyAll wakes the send loop out of wait, including a backoff sleep, so the request reaches
     * the persistent queue promptly.
     */
    public synchronized void enqueue(ImpressionRequest request) {
        if (pending == null) {
            pending = new ArrayList<ImpressionRequest>();
        }
        pending.add(request);
        this.notifyAll();
    }
}
