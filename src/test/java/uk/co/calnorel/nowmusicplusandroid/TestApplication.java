/*
 * Stands in for the app's Application in tests. onCreate starts the backend, adds the analytics
 * and ad-server endpoints to its HTTP server, and publishes its URL as a system property, all
 * before the app's own start-up runs.
 */
package uk.co.calnorel.nowmusicplusandroid;

import nowmusic.backend.AdServerEndpoints;
import nowmusic.backend.AnalyticsEndpoints;
import nowmusic.backend.BackendServer;
import uk.co.calnorel.nowmusicplusandroid.views.application.NOWApplication;

/**
 * The app as the tests' host starts it (robolectric.properties): the backend replacement runs on a free localhost port
 * and the app is pointed at it before NOWApplication starts its services, as a device is set up before the app runs.
 */
public class TestApplication extends NOWApplication {

    /**
     * Static so that tests can reach the running server; each onCreate replaces it.
     */
    static BackendServer backend;

    @Override
    public void onCreate() {
        backend = BackendServer.start(0);
        AnalyticsEndpoints.register(backend.httpServer());
        AdServerEndpoints.register(backend.httpServer());
        System.setProperty("nowmusic.baseUrl", backend.url());
        super.onCreate();
    }
}
