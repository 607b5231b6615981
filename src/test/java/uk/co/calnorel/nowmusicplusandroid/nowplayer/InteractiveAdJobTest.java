/*
 * Registers a linear-acceleration sensor, sets the ad server to answer with the interactive ad,
 * and after three skips feeds strong sensor events while that ad plays. It checks that the shake
 * and its browse action are tracked and that the separate tap action is not.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.analytics.AdsManager;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** A shake while an interactive ad plays runs the shake's action only: its offer opens in the browser, and both are tracked. */
public class InteractiveAdJobTest extends PlayerTestBase {

    @Test
    public void aShakeDuringTheAdOpensItsOffer() throws Exception {
        BaseActivity main = logIn(false);
        assertTrue(app.waitUntil(() -> AdsManager.getInstance().getAdResponse() != null, 10000)); // home's ad, loaded at start
        assertEquals(204, app.request("POST", "/ads/answer-as?zone=interactive", null, "").code);
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);

        skipThrice(main);
        assertTrue(playUntil(() -> player().isAdPlayingNow() && player().isPlaying()));
        assertEquals(app.backend.url() + "/ads/media/ad-interactive.mp3", playingUri());
        // Held in an array so the lambda can advance it; it carries over between retries of the
        // condition, so timestamps keep rising. Timestamps are in nanoseconds: seven events 50 000
        // 000 ns apart span 0 to 300 ms.
        long[] time = {0};
        assertTrue(playUntil(() -> {
            // a shake: linear acceleration over the threshold for 300 ms
            for (int i = 0; i <= 6; i++, time[0] += 50000000L) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(motion)
                        .setValues(new float[] {20f, 20f, 20f}).setTimestamp(time[0]).build());
            }
            return adServerPings().contains("ad=ad-interactive&event=browseStarted");
        }));
        assertTrue(adServerPings().contains("GET /ads/track?ad=ad-interactive&event=shakeDetected"));
        // the shake fires the shake's action only: the tap's (a call) waits for a tap of its own
        app.settle(1000);
        // The second of settling before this check gives any tap action time to reach the ad
        // server's log.
        assertFalse(adServerPings(), adServerPings().contains("event=tapDetected"));
    }
}
