/*
 * Checks the player's error path for a refused stream. A handler on the backend's HTTP server
 * answers every song request with a 403 JSON error, and a row is tapped. Three results are then
 * checked: a toast using the start_stream_failed string, a SERVICE_ERROR broadcast carrying the
 * code for an active subscription being required, and a player that is not playing.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import app.analytics.transport.ErrorCode;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** A stream the server refuses takes the player's error path. */
public class StreamErrorJobTest extends PlayerTestBase {

    @Test
    public void refusedStreamTakesTheErrorPath() throws Exception {
        // The server refuses every stream: an active subscription is required.
        app.backend.httpServer().createContext("/api/v1/songs/", exchange -> {
            // The body follows the server's JSON error form: status, status_code, message and an
            // empty data object.
            byte[] body = "{\"status\":\"error\",\"status_code\":403,\"message\":\"An active subscription is required\",\"data\":{}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is passed, so the client reads exactly that many body bytes.
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        BaseActivity main = logIn(true);
        RecyclerView rows = openRelease(main, 0).getView().findViewById(R.id.playingRecyclerView);
        tapRow(rows, 1);

        // The toast text must match the app's own string resource, so a change to the wording does
        // not break the check.
        assertTrue(playUntil(() -> main.getString(R.string.start_stream_failed).equals(ShadowToast.getTextOfLatestToast())));
        Intent error = null;
        // Every SERVICE_ERROR broadcast is read, and the last one wins.
        for (Intent i : shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents()) {
            if ("SERVICE_ERROR".equals(i.getAction())) error = i;
        }
        // -1 is the default if the extra is missing, so a broadcast without a code fails the
        // check.
        assertEquals(ErrorCode.ACTIVE_SUBSCRIPTION_REQUIRED.getValue(), error.getIntExtra("SERVICE_ERROR", -1));
        assertTrue(!app.player.getPlayer().isPlaying());
    }
}
