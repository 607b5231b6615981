package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;

import java.util.Arrays;

import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** The notification shows the playing song, and its Pause and Play pause and resume it; a transient loss of audio focus pauses it and the gain resumes it; a phone call pauses. */
public class NotificationJobTest extends PlayerTestBase {

    @Test
    public void notificationShowsThePlayingSongAndAPhoneCallPauses() throws Exception {
        BaseActivity main = logIn(true);
        playFirstSong(main);
        MediaPlayerHelper player = app.player.getPlayer();
        assertTrue(playUntil(() -> notification() != null
                && player.getPlayingSong().getTitle().equals(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())));
        // the notification's Pause, then its Play: the song resumes and the notification offers Pause again
        tapNotificationAction("pause");
        assertTrue(playUntil(() -> !player.getExoPlayer().getPlayWhenReady() && offers("play")));
        tapNotificationAction("play");
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady() && offers("pause")));

        Context context = ApplicationProvider.getApplicationContext();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady()));

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
    }

    private boolean offers(String action) {
        return Arrays.stream(notification().actions).anyMatch(a -> action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction()));
    }
}
