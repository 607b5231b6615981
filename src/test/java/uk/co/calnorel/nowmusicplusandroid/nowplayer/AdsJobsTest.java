/*
 * Checks, from a full app start, that a free user's home screen loads an ad through the ad
 * manager, and that showing it is what marks an ad to play. Each test gets its own AppDriver,
 * stopped afterwards, so the next test starts from a fresh app and backend.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.analytics.AdsManager;
import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;

/** Audio ads for free users, from the app's start against the backend replacement and its ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A free user's home loads a rewarded ad through OblenoSDK from the ad server; it is not queued before the next song until shown. */
    @Test
    public void freeUsersHomeLoadsAnAdThroughTheSdk() throws Exception {
        BaseActivity main = MoneyJobsTest.logIn(app, false);
        // Gives the asynchronous load up to ten seconds.
        assertTrue(app.waitUntil(() -> AdsManager.getInstance().getAdResponse() != null, 10000));
        assertEquals(app.backend.url() + "/ads/media/ad-audio-1.mp3", AdsManager.getInstance().getAdResponse().mediaFile.source);
        assertTrue(main.isRewardedAdAvailable());
        // While the ad is loaded but not yet shown, nothing is marked to play before the next
        // song.
        assertTrue(!main.shouldPlayAd);
        main.showRewardedAd();
        assertTrue(main.shouldPlayAd);
    }
}
