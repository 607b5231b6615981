/*
 * Keeps pending impression requests in one in-memory list that is mirrored to a JSON file under
 * the app's files directory. init fixes the file paths and loads any saved list. addRequests
 * appends, trims the oldest entries while the total URL length is over the configured maximum,
 * then rewrites the file. The iterator walks newest to oldest, and its remove deletes from the
 * list, adjusts the length total and rewrites the file again. All access goes through static
 * methods on a single instance.
 */
package com.obleno.sdk.tracking;

import android.content.Context;

import com.obleno.sdk.SdkConfig;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Persists a queue of impressions on the local filesystem.
 */
public final class ImpressionQueue {

    /**
     * The one instance behind every static method.
     */
    private static final ImpressionQueue INSTANCE = new ImpressionQueue();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Null until init runs; save and load throw IllegalStateException while it is null.
     */
    private static File queueDir;

    private static File queueFile;

    /**
     * Replaced whole by load; the iterators work on this object's list directly.
     */
    private QueueData data = new QueueData();

    /**
     * Sum of the URL string lengths, in chars, of the queued requests; this is what
     * getMaxQueueLength is compared against.
     */
    private long totalBytes = 0;

    private ImpressionQueue() {
    }

    public static int size() {
        return INSTANCE.data.requests.size();
    }

    /**
     * Calling it again reloads from disk, replacing the in-memory list.
     */
    public static void init(Context context) {
        queueDir = new File(context.getFilesDir(), "obleno");
        queueFile = new File(queueDir, "impressionQueue.json");
        ImpressionQueue.load();
    }

    /**
     * Adds impressions.
     */
    public static void addRequests(Collection<ImpressionRequest> requests) {
        // New requests go at the end, so index 0 is always the oldest. With a maximum of 100,
        // queued URLs of 40 and 40, and a new one of 30, the total is 110, so the first 40 is
        // dropped to leave 70. At least one request is kept even if it alone exceeds the maximum.
        INSTANCE.data.requests.addAll(requests);
        for (ImpressionRequest request : requests) {
            INSTANCE.totalBytes += request.getUrl().toString().length();
        }
        while (INSTANCE.totalBytes > SdkConfig.getInstance().getMaxQueueLength() &&
               INSTANCE.data.requests.size() > 1) {
            INSTANCE.totalBytes -= INSTANCE.data.requests.get(0).getUrl().toString().length();
            INSTANCE.data.requests.remove(0);
        }
        // The whole list is rewritten on every add.
        save();
    }

    /**
     * Returns an iterator over the request queue.
     */
    public static Iterator<ImpressionRequest> newIterator() {
        // Each call gives a new cursor over the live list, not a copy.
        return new QueueIterator(INSTANCE.data.requests);
    }

    /**
     * Called after the iterator has already removed the request from the list; it only fixes the
     * total and persists.
     */
    private static void forgetRequest(ImpressionRequest request) {
        INSTANCE.totalBytes -= request.getUrl().toString().length();
        save();
    }

    /**
     * The date format applies to the request's added timestamp in the JSON.
     */
    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return builder.create();
    }

    /**
     * Saves the queue data to the filesystem.
     */
    private static void save() {
        if ((queueDir == null) || (queueFile == null)) {
            throw new IllegalStateException("setContext not called before save");
        }
        // The full queue is serialised each time.
        String json = createGson().toJson(INSTANCE.data);
        queueDir.mkdirs();
        // Writing to a temp file and then renaming replaces queueFile only after a complete write;
        // a failed write returns before the rename and leaves the old file in place.
        File tmpFile = new File(queueDir, "impressionQueue.json.tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmpFile);
            out.write(json.getBytes(UTF8));
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", String.format(Locale.ROOT, "Could not save request queue: %s", ex.getMessage()));
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    // Nothing to do with this one.
                }
            }
        }
        // A failed rename is only logged; the in-memory queue is unaffected.
        if (!tmpFile.renameTo(queueFile)) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", String.format(Locale.ROOT, "Could not write %s", queueFile.getAbsolutePath()));
        }
    }

    /**
     * On first run, or when the file cannot be read or parsed, the error is logged and the current
     * data and total are left as they were.
     */
    private static void load() {
        if (queueFile == null) {
            throw new IllegalStateException("setContext not called before save");
        }
        Gson gson = createGson();
        try {
            INSTANCE.data = gson.fromJson(new FileReader(queueFile), QueueData.class);
        } catch (Exception ex) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", String.format(Locale.ROOT, "Could not read request queue: %s", ex.getMessage()));
            return;
        }
        // the queue was replaced, so recount its size
        INSTANCE.totalBytes = 0;
        // The total is rebuilt from the loaded URLs, because it is not stored in the file.
        for (ImpressionRequest request : INSTANCE.data.requests) {
            INSTANCE.totalBytes += request.getUrl().toString().length();
        }
    }

    /**
     * Provides a read-write iterator for the impression queue.
     */
    private static final class QueueIterator implements Iterator<ImpressionRequest> {

        /**
         * Starts past the last element and moves backwards, so next() yields the newest request
         * first.
         */
        private final ListIterator<ImpressionRequest> cursor;

        /**
         * The element last returned, kept so remove can subtract its length.
         */
        private ImpressionRequest current = null;

        public QueueIterator(List<ImpressionRequest> requests) {
            cursor = requests.listIterator(requests.size());
        }

        public ImpressionRequest previous() {
            current = cursor.previous();
            return current;
        }

        @Override
        public boolean hasNext() {
            // Forward iteration is mapped onto the list's backward direction.
            return cursor.hasPrevious();
        }

        @Override
        public ImpressionRequest next() {
            return previous();
        }

        @Override
        public void remove() {
            // ListIterator.remove deletes the element last returned by previous; forgetRequest
            // then updates the total and saves.
            cursor.remove();
            forgetRequest(current);
        }
    }

    /**
     * Wrapper that gives the JSON a single requests array.
     */
    private static final class QueueData {
        @SerializedName("requests")
        private final ArrayList<ImpressionRequest> requests = new ArrayList<ImpressionRequest>();
    }
}
