/*
 * Checks that the app's first start posts a tracker install payload, by reading the posts the test
 * backend has collected in a shared list. The list is polled up to 200 times, 50 ms apart, about
 * 10 s. Then the payload's device id prefix, app id and platform are checked.
 */
package com.kochava.android.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import nowmusic.backend.AnalyticsEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KochavaTrackerTest {

    /** The app's first start (NOWApplication) posts the install payload to the tracker host. */
    @Test
    public void firstStartPostsTheInstallPayload() throws Exception {
        JSONObject install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            // The list is locked while it is read, so posts added meanwhile cannot break the
            // iteration.
            synchronized (AnalyticsEndpoints.trackerPosts) {
                for (String body : AnalyticsEndpoints.trackerPosts) {
                    JSONObject json = new JSONObject(body);
                    // If several posts have the action initial, the last one kept wins; posts with
                    // other actions are skipped.
                    if ("initial".equals(json.optString("action"))) install = json;
                }
            }
        }
        assertTrue("no install payload", install != null);
        assertTrue(install.optString("kochava_device_id").startsWith("KA"));
        assertEquals(ApplicationProvider.getApplicationContext().getPackageName(), install.optString("kochava_app_id"));
        assertEquals("android", install.getJSONObject("data").optString("platform"));
    }
}
