/*
 * Runs one long playback scenario for a premium user and drives the player from outside the app:
 * the notification's own actions, a Bluetooth disconnect broadcast, audio-focus callbacks and a
 * phone state change. Each step is checked by polling with playUntil, and each pause must be seen
 * before the next resume is sent, since offers() reads whichever notification the service last
 * posted. The same MediaPlayerHelper is read throughout. actionsShowTheirWords inspects the action
 * icons twice: as decoded image files, and as buttons laid out in the notification's rebuilt big
 * view.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/** The notification shows the playing song, and its Pause and Play pause and resume it, Play also after a Bluetooth disconnect's pause; a transient loss of audio focus pauses it and the gain resumes it; a phone call pauses. */
public class NotificationJobTest extends PlayerTestBase {

    @Test
    public void notificationShowsThePlayingSongAndAPhoneCallPauses() throws Exception {
        BaseActivity main = logIn(true);
        playFirstSong(main);
        MediaPlayerHelper player = app.player.getPlayer();
        // The null check comes first so that notification().extras is never read before the
        // service has posted anything; the title extra must then match the playing song's title.
        assertTrue(playUntil(() -> notification() != null
                && player.getPlayingSong().getTitle().equals(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())));
        // the notification's Pause, then its Play: the song resumes and the notification offers Pause again
        actionsShowTheirWords();
        tapNotificationAction("pause");
        // A pause is recognised by playWhenReady turning false together with the notification now
        // carrying a play action in place of pause.
        assertTrue(playUntil(() -> !player.getExoPlayer().getPlayWhenReady() && offers("play")));
        actionsShowTheirWords();
        tapNotificationAction("play");
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady() && offers("pause")));
        // a Bluetooth headset's disconnect pauses; the notification's Play then resumes the song
        Context context = ApplicationProvider.getApplicationContext();
        // The broadcast carries no device extra; afterwards the test expects the same paused state
        // and Play action as after the notification's Pause.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertTrue(playUntil(() -> !player.getExoPlayer().getPlayWhenReady() && offers("play")));
        tapNotificationAction("play");
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady() && offers("pause")));

        // The shadow AudioManager keeps the last focus request the app made, so calling its
        // listener directly stands in for the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss must clear both isPlaying and playWhenReady, and the gain that follows
        // must set both again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playUntil(() -> player.isPlaying() && player.getExoPlayer().getPlayWhenReady()));

        // The broadcast is sent and the main looper is drained before the call state changes, so
        // whatever the broadcast sets up has already run when the ringing state arrives.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertTrue(playUntil(() -> !player.isPlaying() && !player.getExoPlayer().getPlayWhenReady()));
    }

    /** Each action's icon (Previous, Play or Pause, Next) shows its word: opaque pixels on a transparent ground, as the
     *  notification tints the opaque ones; not one solid block; and the whole word, in its button. */
    private void actionsShowTheirWords() throws Exception {
        // Each icon is decoded by ImageIO from the raw resource its action points to.
        for (Notification.Action action : notification().actions) {
            BufferedImage icon = ImageIO.read(app.player.getResources().openRawResource(action.getIcon().getResId()));
            int clear = 0;
            int opaque = 0;
            for (int x = 0; x < icon.getWidth(); x++) {
                for (int y = 0; y < icon.getHeight(); y++) {
                    // getRGB packs ARGB into one int, so an unsigned shift by 24 leaves the alpha
                    // as 0 to 255; partly transparent edge pixels count as neither clear nor
                    // opaque.
                    int alpha = icon.getRGB(x, y) >>> 24;
                    clear += alpha == 0 ? 1 : 0;
                    opaque += alpha == 255 ? 1 : 0;
                }
            }
            // Example: a 48×48 icon with 600 opaque and 1500 clear pixels passes, while a solid
            // square fails because its clear count is 0.
            assertTrue(opaque > 0 && clear > opaque);
        }
        // as the notification's big view draws them (centred in their button, cut at its padding): each icon fits, its word whole
        View shown = Notification.Builder.recoverBuilder(app.player, notification()).createBigContentView().apply(app.player, new FrameLayout(app.player));
        // The width is fixed at exactly 360 px and the height is left unbounded, so the buttons'
        // sizes do not depend on the test screen.
        shown.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        for (int i = 0; i < notification().actions.length; i++) {
            // The template's buttons carry framework ids action0, action1 and so on, so they are
            // looked up by name in the android package rather than in the app's R.
            ImageButton button = shown.findViewById(Resources.getSystem().getIdentifier("action" + i, "id", "android"));
            // Doubling the left and top padding takes the padding as even on both sides; an icon
            // larger than the inner size would be cut at the padding.
            assertTrue("action " + i, button.getDrawable().getIntrinsicWidth() <= button.getMeasuredWidth() - 2 * button.getPaddingLeft()
                    && button.getDrawable().getIntrinsicHeight() <= button.getMeasuredHeight() - 2 * button.getPaddingTop());
        }
    }
}
