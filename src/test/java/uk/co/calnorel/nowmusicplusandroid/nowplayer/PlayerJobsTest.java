package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Scanner;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.LoginActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/** The player's jobs from the app's start: a logged-in user opens a release from home and plays from it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Calls the backend replacement as a client would; answers the parsed reply. */
    private JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.backend.url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }

    /** Registers a user (premium through the test's own add-subscription call when asked), logs in from the start. */
    private BaseActivity logIn(boolean premium) throws Exception {
        JsonObject reg = call("POST", "/api/v1/register", null, "{\"name\":\"Sam\",\"email\":\"sam@example.com\","
                + "\"password\":\"password1\",\"birth_date\":\"1990-01-01\",\"gender\":\"U\"}");
        if (premium) {
            String token = reg.getAsJsonObject("data").getAsJsonObject("access_token").get("id").getAsString();
            call("POST", "/api/v1/users/me/add-subscription", token, "{}");
        }
        app.launch(500);
        LoginActivity login = app.waitFor(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_button).performClick();
        BaseActivity main = app.waitFor(BaseActivity.class, 10000);
        assertNotNull(main);
        app.settle(1000);
        return main;
    }

    /** Taps the first release of home's "latest" row; answers the release screen once its songs are listed. */
    private PlaylistFragment openRelease(BaseActivity main) throws Exception {
        RecyclerView row = main.findViewById(R.id.homePlaylistsRecyclerView);
        assertTrue(app.waitUntil(() -> row.getChildCount() > 0, 10000));
        row.getChildAt(0).performClick();
        PlaylistFragment[] found = new PlaylistFragment[1];
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of()) {
                    if (c instanceof PlaylistFragment) found[0] = (PlaylistFragment) c;
                }
                if (f instanceof PlaylistFragment) found[0] = (PlaylistFragment) f;
            }
            if (found[0] == null || found[0].getView() == null) return false;
            RecyclerView songs = found[0].getView().findViewById(R.id.playingRecyclerView);
            return songs.getAdapter() != null && songs.getAdapter().getItemCount() > 2;
        }, 10000));
        return found[0];
    }

    /** Scrolls the list to a row, as a user would, and taps it. */
    private void tapRow(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        assertTrue(app.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Runs the app with its clock moving (50 ms a turn: Robolectric's clock stands still otherwise, and ExoPlayer's
     * playback thread keeps time by it) until the condition holds; false after 10 s.
     */
    private boolean playUntil(BooleanSupplier condition) throws Exception {
        return app.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 10000);
    }

    @Test
    public void tappedSongPlaysInThePlayerBar() throws Exception {
        BaseActivity main = logIn(true);
        RecyclerView songs = openRelease(main).getView().findViewById(R.id.playingRecyclerView);
        tapRow(songs, 1);
        MediaPlayerHelper player = app.player.getPlayer();
        assertTrue(app.waitUntil(() -> player.getPlayingSong() != null, 10000));
        Song song = player.getPlayingSong();
        assertTrue(playUntil(() -> player.getExoPlayer().getCurrentPosition() > 1000));

        View bar = main.getPlayerPagerAdapter().getFragmentAt(main.getPlayerPager().getCurrentItem()).getView();
        assertEquals(song.getTitle(), ((TextView) bar.findViewById(R.id.itemSongTitle)).getText().toString());
    }
}
