/*
 * Serves a song's audio from a disk LRU cache and downloads it into the cache when it is absent.
 * doInBackground hashes the song title into a cache key and returns a stream from an existing
 * entry. On a miss it opens an editor and hands it to downloadToStream, which copies the HTTP body
 * on an OkHttp thread and reports back through CacheDownloadCallback. The shared downloading flag
 * decides who tells the CacheCallback: onPostExecute when no download started, the download
 * callback otherwise. isCached runs the same key lookup without downloading.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import android.content.Context;
import android.os.AsyncTask;

import com.jakewharton.disklrucache.DiskLruCache;

import com.crashlytics.android.Crashlytics;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import okio.BufferedSink;
import okio.Buffer;
import okio.Okio;
import okio.Source;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.analytics.NowMusicApi;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.application.NOWApplication;

/**
 * Takes URL strings, of which only the first is used, and publishes no progress; the result is a
 * stream over index 0 of the cache entry, or null.
 */
class SongCacheTask extends AsyncTask<String, Void, FileInputStream> {

    private Context context = null;
    private String songTitle = null;
    /**
     * When true, a cache miss returns null instead of starting a download.
     */
    private boolean cacheOnly = false;
    private CacheCallback callback = null;
    /**
     * Set to true when a download is enqueued and cleared only after a successful commit; while it
     * is true, onPostExecute stays silent and the download callback reports instead.
     */
    private boolean downloading = false;

    interface CacheDownloadCallback {

        void onDownloadResult(boolean success, FileInputStream inputStream);
    }

    /**
     * Sets only the context, which is all isCached needs.
     */
    SongCacheTask(Context context) {
        new NowMusicApi();
        cacheOnly = false;
        this.context = context;
    }

    SongCacheTask(String title, Context con, CacheCallback back) {
        new NowMusicApi();
        this.cacheOnly = false;
        this.context = con;
        this.callback = back;
        this.songTitle = title;
        cacheOnly = false;
    }

    SongCacheTask(String title, Context con, boolean cache, CacheCallback back) {
        new NowMusicApi();
        this.cacheOnly = false;
        this.context = con;
        this.callback = back;
        this.songTitle = title;
        this.cacheOnly = cache;
    }

    private String logTag() {
        return SongCacheTask.class.getSimpleName();
    }

    /**
     * Writes each byte as two lowercase hex digits: b & 0xFF makes the byte unsigned, and single
     * digits get a leading zero, so -1 gives "ff" and 10 gives "0a".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            String s = Integer.toHexString(b&0xFF);
            if (s.length()==1) sb.append('0');
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Returns at once because OkHttp's enqueue runs the request asynchronously; callback fires
     * later on an OkHttp thread, with false on network failure, a non-success status or a copy
     * error, and true after the body is fully written to output.
     */
    private void downloadToStream(String url, OutputStream output, CacheDownloadCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        downloading = true;
        NOWApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onDownloadResult(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    callback.onDownloadResult(false, null);
                    throw new IOException("Unexpected code " + response);
                } else {
                    InputStream inputStream = null;
                    try {
                        ResponseBody responseBody = response.body();
                        inputStream = responseBody.byteStream();
                        Source source = responseBody.source();
                        BufferedSink sink = Okio.buffer(Okio.sink(output));
                        Buffer sinkBuffer = sink.buffer();

                        // Reads up to 8192 bytes at a time into the sink's own buffer and writes
                        // out only complete segments, so memory stays bounded however large the
                        // file is.
                        while (source.read(sinkBuffer, 8192) != -1) {
                            sink.emitCompleteSegments();
                        }
                        // Flushing and closing before reporting success puts the remaining
                        // buffered bytes into the editor's stream before the caller commits it.
                        sink.flush();
                        sink.close();
                        source.close();
                        callback.onDownloadResult(true, null);
                        NOWLog.logDebug("OnResponse " + inputStream);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                        callback.onDownloadResult(false, null);
                    } finally {
                        // Closing the response releases the connection whether the copy succeeded
                        // or failed.
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * Derives the cache key as the 32-character MD5 hex of the title's bytes in the platform
     * charset, so the same title always maps to the same key; if MD5 is unavailable, it falls back
     * to the decimal String.hashCode, which may begin with a minus sign.
     */
    private String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHex(digest.digest());
            NOWLog.logError(logTag() + " returning cachekey " + key);
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        NOWLog.logError(logTag() + " returning hashkey " + key);
        return cacheKey;
    }


    @Override
    protected FileInputStream doInBackground(final String... songURL) {

        final String url = songURL[0];

        // With no cache or an empty title there is nothing to look up, so null is returned and
        // onPostExecute reports onCacheUnavailable.
        DiskLruCache cache = NOWApplication.getDiskCache(context);
        if(cache == null) {
            return null;
        }
        NOWLog.logError(logTag() + " songtoplaytitle as key " + songTitle);
        if (songTitle.isEmpty()) {
            return null;
        }
        final String key = hashKey(songTitle);
        NOWLog.logError(logTag() + " hashkey " + key);
        long maxSize = cache.getMaxSize();
        long size = cache.size();
        // The fill percentage is only logged: for example, 50 MB used of 200 MB gives 25.
        float fillPercent = (size * 100f) / maxSize;
        fillPercent = Math.round(fillPercent);
        NOWLog.logError(logTag() + " Cache size " + maxSize + " fill percentage " + fillPercent);

        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {

                if (cacheOnly) {
                    return null;
                }
                NOWLog.logError(logTag() + " Snapshot is not available downloading...");
                // edit returns null while another editor holds this key; in that case no download
                // starts, downloading stays false, and the re-read below decides the result.
                final DiskLruCache.Editor editor = cache.edit(key);
                if (editor != null) {
                    downloadToStream(url, editor.newOutputStream(0), new CacheDownloadCallback() {
                        @Override
                        public void onDownloadResult(boolean success, FileInputStream inputStream) {
                            if (success) {
                                try {
                                    NOWLog.logError(logTag() + " cache download callback success");
                                    // commit publishes the written entry so that the fresh get
                                    // below can read it, and downloading is cleared once the entry
                                    // is committed.
                                    editor.commit();
                                    downloading = false;
                                    DiskLruCache.Snapshot snapshot = NOWApplication.getDiskCache(context).get(key);
                                    if (snapshot != null) {
                                        callback.onStreamReady(((FileInputStream) snapshot.getInputStream(0)));
                                    } else {
                                        callback.onCacheUnavailable();
                                    }
                                } catch (IOException ie) {
                                    NOWLog.logError(logTag() + " cache download callback failed");
                                    ie.printStackTrace();
                                    callback.onCacheUnavailable();
                                }
                            } else {
                                try {
                                    NOWLog.logError(logTag() + " cache download callback failed");
                                    // abort discards the partial file, so the key stays absent and
                                    // a later request downloads it again.
                                    editor.abort();
                                    callback.onCacheUnavailable();
                                } catch (IOException ie) {
                                    NOWLog.logError(logTag() + " cache download callback failed");
                                    ie.printStackTrace();
                                    callback.onCacheUnavailable();
                                }
                            }
                        }
                    });
                }
                // Finds an entry only if the download has already been committed; otherwise null
                // goes to onPostExecute, which stays silent while downloading is true.
                snapshot = cache.get(key);
            } else {
                NOWLog.logError(logTag() + " Snapshot found sending");
            }
            if (snapshot != null) {
                // The cast assumes the snapshot stream is a FileInputStream; any other stream type
                // would throw ClassCastException.
                return ((FileInputStream) snapshot.getInputStream(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        NOWLog.logError(logTag() + " File stream is null");
        return null;
    }

    @Override
    protected void onPostExecute(FileInputStream fileInputStream) {
        super.onPostExecute(fileInputStream);
        // Runs on the main thread and reports only when no download is pending, then drops the
        // references to callback, context and title.
        if (callback != null && !downloading) {
            if (fileInputStream != null) {
                NOWLog.logError(logTag() + " on post execute callback - fileinputstream");
                callback.onStreamReady(fileInputStream);
            } else {
                callback.onCacheUnavailable();
            }
            downloading = false;
            callback = null;
            context = null;
            songTitle = null;
        }
    }

    /**
     * Uses the same key derivation as doInBackground; returns true only when an entry exists, and
     * false when there is no cache, the title is empty or the read fails.
     */
    boolean isCached(String title) {
        DiskLruCache cache = NOWApplication.getDiskCache(context);
        if(cache == null) {
            return false;
        }
        if (title.isEmpty()) {
            return false;
        }

        final String key = hashKey(title);
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            return (snapshot != null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
