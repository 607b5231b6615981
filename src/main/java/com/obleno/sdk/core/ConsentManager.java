/*
 * Tracks whether the app has a resumed activity by receiving the application's activity lifecycle
 * callbacks. Each resume and pause is forwarded to the registered listeners as a foreground or
 * background event. It also exposes the GDPR consent state stored in BaseSdk. The single instance
 * exists only after register has been called.
 */
package com.obleno.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obleno.sdk.OblenoSDKConfig;

import java.util.ArrayList;
import java.util.List;

public class ConsentManager implements Application.ActivityLifecycleCallbacks {
    private List<LifecycleListener> listeners = new ArrayList<>();
    /**
     * Starts true, so the app counts as foreground before any activity has paused.
     */
    private boolean resumed = true;
    private static ConsentManager instance;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        // Null until register has run.
        return instance;
    }

    public static void register(Application application) {
        // Only the first call creates and registers the instance; later calls, even with another
        // Application, do nothing.
        if (ConsentManager.instance == null) {
            ConsentManager.instance = new ConsentManager();
            application.registerActivityLifecycleCallbacks(ConsentManager.instance);
        }
    }

    public void addListener(LifecycleListener listener) {
        // There is no duplicate check and no removal; null entries are allowed and are skipped
        // when events fire.
        listeners.add(listener);
    }

    /** Whether the user granted GDPR consent */
    public boolean isGiven() {
        return BaseSdk.gdprConsentValue == OblenoSDKConfig.GDPRConsent.GRANTED;
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;

        for (LifecycleListener listener : listeners) {
            if (listener != null) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
        for (LifecycleListener listener : listeners) {
            if (listener != null) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface LifecycleListener {
        void onForeground();

        void onBackground();
    }
}
