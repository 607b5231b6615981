/*
 * Hands BaseActivity's private Cast listener a StandInCastSession, whose media client keeps every
 * load request, so the tests can read what the app sent to the device. The premium test checks the
 * first load, the phone's muting and the volume handed over, each next song, the wrap past the
 * list's end, and the restore when the session ends. The free-user test walks a shuffled list past
 * its end and then plays a station. The static helpers read the last load and match a song's
 * stream URL in it.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.analytics.PlayerController;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * A premium user casts the playing song: a Cast session starts and the device is handed each song the player plays. A free
 * user's songs reach it too, each after any ad the phone plays.
 */
public class CastJobTest extends PlayerTestBase {

    @Test
    public void castSessionTakesThePlayingSongAndTheNext() throws Exception {
        BaseActivity main = logIn(true);
        playFirstSong(main);
        Song first = player().getPlayingSong();
        // before and after bracket the moment the session starts, so the position handed to the
        // device must lie between them.
        long before = player().getExoPlayer().getCurrentPosition();

        SessionManagerListener<CastSession> listener = castListener(main);
        StandInCastSession session = new StandInCastSession(main);
        listener.onSessionStarted(session, "session-1");
        long after = player().getExoPlayer().getCurrentPosition();

        assertTrue(main.isCastConnected());
        assertEquals(1, session.client.loads.size());
        assertLoaded(session.client.loads.get(0), first, before, after);
        // While casting, the phone's own player is muted and the session volume is set to 1.0;
        // volume starts at -1, so 1.0 shows that setVolume was called.
        assertEquals(0f, player().getExoPlayer().getVolume(), 0f);
        assertEquals(1.0, session.volume, 0.0);

        serviceAction("next");
        assertTrue(playUntil(() -> session.client.loads.size() == 2));
        assertNotSame(first, player().getPlayingSong());
        assertLoaded(session.client.loads.get(1), player().getPlayingSong(), 0, 0);

        // Next up to and past the release's last song (repeat off): the device is handed its first song paused
        for (int songs = 0; player().getPlayingSong().getId() != first.getId(); songs++) {
            // Capped at ten steps, so a list that never wraps back to the first song fails instead
            // of looping forever.
            assertTrue(songs < 10);
            int loads = session.client.loads.size();
            serviceAction("next");
            assertTrue(playUntil(() -> session.client.loads.size() > loads));
        }
        assertTrue(loaded(session, first));
        // The wrap back to the first song is loaded without autoplay.
        assertFalse(lastLoad(session).getAutoplay());

        listener.onSessionEnded(session, 0);
        assertFalse(main.isCastConnected());
        // Ending the session must give the phone back its full volume.
        assertEquals(1f, player().getExoPlayer().getVolume(), 0f);
    }

    @Test
    public void aFreeUsersSongsReachTheDeviceAndAReleasesEndWaitsPausedThere() throws Exception {
        BaseActivity main = logIn(false);
        List<Song> order = playShuffled(main, 2, 1); // NOW Party, five songs, repeat off
        StandInCastSession session = new StandInCastSession(main);
        castListener(main).onSessionStarted(session, "session-1");
        // to the last song (two skips, then songs' ends) and past it: the device is handed each song,
        // then the list's first song paused
        for (int moves = order.size() - order.indexOf(player().getPlayingSong()), i = 0; i < moves; i++) {
            // moves goes one step past the list's end: five songs with the second one playing give
            // moves = 5 - 1 = 4, that is two skips and two song ends, the last of which lands on
            // the first song.
            Song before = player().getPlayingSong();
            if (i < 2) serviceAction("next");
            assertTrue(playUntil(() -> player().getPlayingSong() != before && loaded(session, player().getPlayingSong())));
            // Every load autoplays except the final one, the first song after the wrap.
            assertEquals(i < moves - 1, lastLoad(session).getAutoplay());
        }
        assertEquals(order.get(0), player().getPlayingSong());

        // a station, after any ad: the device is handed its song, and the next, to play
        radioPage(main).getView().findViewById(R.id.ib_play_station).performClick();
        // The condition below waits out any ad, so each song counted is the station's own.
        for (int songs = 0; songs < 2; songs++) {
            Song before = player().getPlayingSong();
            // Requiring the radio category and no ad playing keeps a leftover list song or an ad
            // from counting as the station's song.
            assertTrue(playUntil(() -> PlayerController.isFromCategory(FromCategory.FROM_RADIO) && player().getPlayingSong() != before
                    && !player().isAdPlayingNow() && loaded(session, player().getPlayingSong())));
            assertTrue(lastLoad(session).getAutoplay());
        }
    }

    /** The device's last load is the song's stream. */
    static boolean loaded(StandInCastSession session, Song song) {
        // The empty check keeps lastLoad from running on an empty list, where get(0 - 1) would
        // throw.
        return !session.client.loads.isEmpty() && lastLoad(session).getMediaInfo().getContentId().endsWith("/media/" + song.getId() + ".mp3");
    }

    /** What the device was last asked to load. */
    static MediaLoadRequestData lastLoad(StandInCastSession session) {
        return session.client.loads.get(session.client.loads.size() - 1);
    }

    /** BaseActivity's Cast session listener: Play services' session manager hands it each session started or ended. */
    @SuppressWarnings("unchecked")
    static SessionManagerListener<CastSession> castListener(BaseActivity main) throws Exception {
        // Read by reflection from the private field castSessionListener, so renaming that field
        // breaks these tests.
        java.lang.reflect.Field field = BaseActivity.class.getDeclaredField("castSessionListener");
        field.setAccessible(true);
        return (SessionManagerListener<CastSession>) field.get(main);
    }

    /** The device was handed the song's stream URL and title, to play from a position between min and max (ms). */
    private static void assertLoaded(MediaLoadRequestData load, Song song, long min, long max) {
        assertTrue(load.getMediaInfo().getContentId().endsWith("/media/" + song.getId() + ".mp3"));
        assertEquals(song.getTitle(), load.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(load.getCurrentTime() >= min && load.getCurrentTime() <= max);
        assertTrue(load.getAutoplay());
    }

    /** Stand-in for a Cast session with a Cast device (no Play services here): its media client records each load. */
    static class StandInCastSession extends CastSession {
        final StandInMediaClient client = new StandInMediaClient();
        /**
         * Stays -1 until the app sets a volume.
         */
        double volume = -1;

        StandInCastSession(Context context) {
            // The session id matches the one the tests pass to onSessionStarted.
            super(context, "cast", "session-1", null, null, null);
        }

        @Override
        public RemoteMediaClient getRemoteMediaClient() {
            return client;
        }

        @Override
        public void setVolume(double volume) {
            this.volume = volume;
        }
    }

    /** Stand-in for the device's media client: records what it is asked to load. */
    static class StandInMediaClient extends RemoteMediaClient {
        final List<MediaLoadRequestData> loads = new ArrayList<>();

        StandInMediaClient() {
            super(new com.google.android.gms.cast.internal.zzas(null)); // the framework's media channel, unused here
        }

        @Override
        public com.google.android.gms.common.api.PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
            // The request is only recorded; nothing is sent, and the caller gets null back.
            loads.add(request);
            return null;
        }
    }
}
