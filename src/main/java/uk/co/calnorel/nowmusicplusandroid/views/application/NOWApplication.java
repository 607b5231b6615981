/*
 * Sets up the process and holds the resources it shares. onCreate runs once per process and starts
 * sign-in, the database, analytics and the other reporting SDKs in a fixed order. getHttpClient
 * and getDiskCache are static, synchronized and lazy, so every caller shares one OkHttpClient and
 * one DiskLruCache, created on first use.
 */
package uk.co.calnorel.nowmusicplusandroid.views.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.kochava.android.tracker.KochavaTracker;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsTracker;
import app.analytics.RateDialogHelper;
import app.realm.RealmManager;
import io.realm.Realm;
import okhttp3.OkHttpClient;
import uk.co.calnorel.nowmusicplusandroid.utils.RetryInterceptor;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

/**
 * The application: starts the database and the reporting services, and holds the one HTTP client and the disk cache
 * of songs (SongCacheTask).
 */
public class NOWApplication extends Application {

    /**
     * 200 MiB, that is 209,715,200 bytes: the most the song cache keeps before DiskLruCache evicts
     * its least recently used entries.
     */
    private static final long DISK_CACHE_SIZE = 200L * 1024 * 1024;

    private static OkHttpClient httpClient;
    private static DiskLruCache diskCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Facebook sign-in, the local database (held open for the process), then the services the app reports to:
        // analytics (with the app's version), the ads SDK and install attribution; the launch counts towards the
        // rate-us prompt (shown by the main screen).
        FacebookSdk.sdkInitialize(this);
        // Realm.init must run before RealmManager touches the database.
        Realm.init(this);
        RealmManager.init();
        RealmManager.acquire();
        // If the package info cannot be read, the error is printed and startup carries on to
        // trackSessionStart.
        try {
            AnalyticsTracker.getInstance().initialize(getPackageManager().getPackageInfo(getPackageName(), 0), this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.getInstance().trackSessionStart();
        Utils.recordAppOpenTime();
        OblenoSDK.initialize(this, new OblenoSDKConfig());
        KochavaTracker.start(this, getPackageName());
        RateDialogHelper.incrementLaunchCount(this);
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Built once: 15 s to connect, 30 s per read, and every request passes through
            // RetryInterceptor.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new RetryInterceptor())
                    .build();
        }
        return httpClient;
    }

    /**
     * The cache of songs under the app's cache dir, or null when it cannot be opened.
     */
    public static synchronized DiskLruCache getDiskCache(Context context) {
        // A closed cache is opened again, so the cache can be used after a caller has closed it.
        if (diskCache == null || diskCache.isClosed()) {
            try {
                // App version 1 and one value per entry; DiskLruCache discards existing entries
                // when the version argument changes.
                diskCache = DiskLruCache.open(new File(context.getCacheDir(), "songs"), 1, 1, DISK_CACHE_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the field stays as it was, so the next call tries to open the cache
                // again.
                return null;
            }
        }
        return diskCache;
    }
}
