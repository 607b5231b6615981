package com.kochava.android.tracker;

import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import nowmusic.backend.AnalyticsEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KochavaTrackerTest {

    @Test
    public void firstStartPostsTheInstallPayload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AnalyticsEndpoints.register(server);
        server.start();
        System.setProperty("nowmusic.trackerUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            KochavaTracker.start(ApplicationProvider.getApplicationContext(), "kotest-app");
            JSONObject install = null;
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(50);
                synchronized (AnalyticsEndpoints.trackerPosts) {
                    for (String body : AnalyticsEndpoints.trackerPosts) {
                        JSONObject json = new JSONObject(body);
                        if ("initial".equals(json.optString("action"))) install = json;
                    }
                }
            }
            assertTrue("no install payload", install != null);
            assertTrue(install.optString("kochava_device_id").startsWith("KA"));
            assertTrue("kotest-app".equals(install.optString("kochava_app_id")));
            assertTrue("android".equals(install.getJSONObject("data").optString("platform")));
        } finally {
            System.clearProperty("nowmusic.trackerUrl");
            server.stop(0);
        }
    }
}
