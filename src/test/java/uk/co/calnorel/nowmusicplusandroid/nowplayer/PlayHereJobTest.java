/*
 * Plays as this phone while a second device logs in to the same account and becomes the server's
 * active device, then checks how the app reacts. activeDevice reads the server's view directly
 * through the tablet's token. The tablet's login is repeated to take over again, and the takeover
 * is only noticed at the player's next play or skip, so each takeover is followed by a pause/play
 * or a "next" action. The three rounds run in order on one release list: Play here from a paused
 * state, Play here during playback, and Continue playing on.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;

import org.junit.Test;

import app.search.adapters.PlayingAdapter;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.StartJobsTest;

/**
 * Another device of the account makes itself active while this phone plays: the phone's next play shows the
 * account-being-used screen, and "play here" makes this phone the active device on the server, and it plays again;
 * a takeover while it plays shows the screen at the very next skip, and after "play here" a tap on the song it
 * stopped plays that song; "Continue playing on" the other device pauses this phone, and Back then closes the release.
 */
public class PlayHereJobTest extends PlayerTestBase {

    /**
     * Reads the JSON path data.device.device_id from the server's answer; any missing level throws
     * and fails the test.
     */
    private String activeDevice(String token) throws Exception {
        return JsonParser.parseString(app.read("GET", "/api/v1/users/active-device", token, null)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("device").get("device_id").getAsString();
    }

    @Test
    public void playHereMakesThisPhoneTheActiveDeviceAndPlays() throws Exception {
        // ANDROID_ID is fixed before login, so the id the app reports as this phone is known and
        // can be compared with the server's later answer.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        BaseActivity main = logIn(true);
        RecyclerView rows = playFirstSong(main);
        String login = "{\"email\":\"sam@example.com\",\"password\":\"password1\",\"device_id\":\"tablet\",\"friendly_name\":\"Sam's tablet\"}";
        // Logging in with device_id "tablet" is what makes the tablet active, as the assertion
        // that follows shows.
        String body = app.read("POST", "/oauth/token", null, login);
        // The token used for the server reads is the id inside data.access_token of the login
        // answer.
        String tablet = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("access_token").get("id").getAsString();
        assertEquals("tablet", activeDevice(tablet));

        // this phone's next play: a pause (the player asks the server which device is active), then play
        header(rows).findViewById(R.id.headerPauseBtn).performClick();
        assertTrue(playUntil(() -> !player().isPlaying()));
        app.settle(500);

        header(rows).findViewById(R.id.headerPlayBtn).performClick();
        // The screen is found by its fragment tag within 10 s; the player must still be stopped
        // once it shows.
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") != null, 10000));
        app.settle(300);
        assertFalse(player().isPlaying());
        View screen = main.getSupportFragmentManager().findFragmentByTag("account_being_used").requireView();
        assertEquals("Sam's tablet", ((TextView) screen.findViewById(R.id.accountBeingUsedDeviceName)).getText().toString());
        View playHere = screen.findViewById(R.id.accountBeingUsedPlayHereBtn);
        assertEquals("Play here", StartJobsTest.seen(playHere, 40));

        playHere.performClick();
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") == null, 10000));
        // The same tablet token now reports this phone, so Play here changed the server's active
        // device and not only the app's state.
        assertEquals("this-phone", activeDevice(tablet));
        tapRow(rows, 1);
        // A position above 0 shows the stream really advances, not just that play was requested.
        assertTrue(playUntil(() -> player().isPlaying() && player().getExoPlayer().getCurrentPosition() > 0));

        // the tablet takes over again while this phone plays: the very next skip shows the screen
        app.read("POST", "/oauth/token", null, login);
        serviceAction("next");
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") != null, 10000));

        // play here stops the song playing behind the screen; a tap on that song's row plays it again
        assertTrue(playUntil(() -> player().isPlaying() && player().getExoPlayer().getCurrentPosition() > 0));
        // Captured while the screen is up, with the song still playing behind it; Play here must
        // then stop it.
        Song stopped = player().getPlayingSong();
        main.getSupportFragmentManager().findFragmentByTag("account_being_used").requireView().findViewById(R.id.accountBeingUsedPlayHereBtn).performClick();
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") == null, 10000));
        assertTrue(playUntil(() -> !player().isPlaying()));
        assertTrue(header(rows).findViewById(R.id.headerPlayBtn).isShown());
        // findPositionById maps the song's id to its adapter row, since row 0 is the header and
        // song rows do not line up with playlist indices.
        tapRow(rows, ((PlayingAdapter) rows.getAdapter()).findPositionById(stopped.getId()));
        assertTrue(playUntil(() -> player().isPlaying() && player().getPlayingSong().getId() == stopped.getId()));

        // "Continue playing on" the tablet closes the screen and pauses this phone
        app.read("POST", "/oauth/token", null, login);
        serviceAction("next");
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") != null, 10000));
        assertTrue(playUntil(() -> player().isPlaying()));
        // The tap goes to the whole layout view; the screen has no separate button for it here.
        main.getSupportFragmentManager().findFragmentByTag("account_being_used").requireView().findViewById(R.id.accountBeingUsedContinuePlayingLayout).performClick();
        assertTrue(app.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("account_being_used") == null, 10000));
        assertTrue(playUntil(() -> !player().isPlaying()));

        // the screen is gone: one Back closes the release page under it
        main.onBackPressed();
        app.settle(500);
        // The list being detached after a single Back shows the closed screen did not consume that
        // Back.
        assertFalse(rows.isAttachedToWindow());
    }
}
