/*
 * Drives the whole app under Robolectric through AppDriver to check when queued analytics records
 * reach the backend's stream endpoint. The test fails a login, logs in, plays a song and pauses it
 * from the list header, then pauses and stops the main activity. It checks that the pause record
 * is absent before that step and present after it. record() reads the stored records back over
 * HTTP and finds one by type and, optionally, UI element. playUntil moves the main looper's clock
 * so the player's position can advance.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.ShadowTransportControls;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.LoginActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;

/**
 * Records leave when the app goes to the background, from the app's start against the backend replacement. A class
 * of its own (a JVM of its own): it plays a song, and the time to the first play is sent once a process, which
 * AnalyticsJobsTest's play checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTransportControls.class, ShadowTransportControls.ShadowSession.class})
public class BackgroundSendJobTest {

    // A new driver for each test; it holds the screen on display, the bound player service and the
    // backend.
    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        // Only the backend is stopped; the activities and player service opened during the test
        // are not torn down here.
        app.stop();
    }

    /** The record of this type (and UI element, when given) the app's Kinesis stream holds, or null. */
    private JSONObject record(String type, String element) {
        try {
            // The endpoint answers with a JSON object whose records array holds each record as a
            // JSON string, so every entry is parsed a second time below.
            JSONArray records = new JSONObject(app.read("GET", "/kinesis/app-analytics-musicservice.example-prod", null, null))
                    .getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = new JSONObject(records.getString(i));
                // With a null element, any record of the type matches; optString keeps a record
                // that lacks the ui_element_name attribute from throwing.
                if (r.getString("type").equals(type)
                        && (element == null || element.equals(r.getJSONObject("attributes").optString("ui_element_name")))) {
                    return r;
                }
            }
            // Null when nothing matches yet, which the test uses to show that the pause record has
            // not been sent.
            return null;
        } catch (Exception e) {
            // A read or parse failure, including an HTTP error that the driver turns into an
            // IOException, fails the test instead of counting as not found.
            throw new AssertionError(e);
        }
    }

    /** Runs the app with its clock moving (the player keeps time by it) until the condition holds; false after 10 s. */
    private boolean playUntil(BooleanSupplier condition) throws Exception {
        return app.waitUntil(() -> {
            // Adds 50 ms of looper time to the driver's own 20 ms step, so each poll moves the
            // player's clock on by 70 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * A refused log-in and the header's pause are queued (fewer than the 30 that send a batch); sending the app to
     * the background delivers them to the Kinesis endpoint, with the app's version.
     */
    @Test
    public void goingToTheBackgroundSendsTheQueuedRecords() throws Exception {
        // The launch screens must stay unchanged for 500 ms before the login form is looked up.
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_email)).setText("nobody@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong-password");
        // A wrong password comes first, so a user.login_failed record is already queued before the
        // real login.
        login.findViewById(R.id.login_button).performClick();
        // The error view turning visible shows that the refusal came back and was handled.
        assertTrue(app.waitUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 10000));
        BaseActivity main = MoneyJobsTest.logIn(app, true);
        // Row 1 is tapped because position 0 is the header that holds the pause button.
        RecyclerView songs = MoneyJobsTest.openRelease(app, main, 302).getView().findViewById(R.id.playingRecyclerView);
        MoneyJobsTest.tapRow(app, songs, 1);
        MediaPlayerHelper player = app.player.getPlayer();
        // A position above zero shows that playback really started, not only that it was
        // requested.
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getCurrentPosition() > 0));
        // After playing, the header may be off screen with no view holder, so the list is scrolled
        // back and the holder is awaited.
        songs.scrollToPosition(0);
        assertTrue(app.waitUntil(() -> songs.findViewHolderForAdapterPosition(0) != null, 5000));
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.headerPauseBtn).performClick();
        // Both conditions must hold: the player has stopped and will not resume on its own.
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
        // Two records are below the batch size of 30, so nothing may have been delivered yet.
        assertNull(record("ui.interaction", "cta_pause"));

        // onPause and then onStop are called in the order the system uses when the app leaves the
        // foreground.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Delivery is asynchronous, so the driver keeps stepping the app until the record shows
        // up.
        assertTrue(app.waitUntil(() -> record("ui.interaction", "cta_pause") != null, 10000));
        // Looked up only now, so it fails if the earlier refused login did not reach the stream
        // along with the pause.
        JSONObject refused = record("user.login_failed", null).getJSONObject("attributes");
        assertEquals("email", refused.getString("auth_method"));
        assertEquals("1.0", refused.getString("app_version"));
    }
}
