package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.search.adapters.LyricsAdapter;
import nowmusic.backend.BackendServer;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLine;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLineTypeAdapter;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsResponse;
import uk.co.calnorel.nowmusicplusandroid.utils.CenterLayoutManager;
import uk.co.calnorel.nowmusicplusandroid.utils.PhoneCallReceiver;

/**
 * Player jobs that run through the app's own code without BaseActivity. MediaPlayerHelper,
 * AudioPlayerService and PlayerBarFragment are still out of the build (they need BaseActivity,
 * BillingManager, NowMusicApi), so these stop at the call the player would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /** Lyrics the server holds, parsed as PlayerBarFragment parses them; a tapped line asks to seek to its time. */
    @Test
    public void tappedLyricsLineSeeksToItsTime() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            String q = URLEncoder.encode("artistname:Ella Marsh,trackname:Golden Hour", "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/lyrics?q=" + q).openConnection();
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                body = scanner.next();
            }
            LyricsResponse response = new GsonBuilder().registerTypeAdapter(LyricsLine.class, new LyricsLineTypeAdapter())
                    .create().fromJson(body, LyricsResponse.class);
            List<LyricsLine> lines = response.track.lines;
            assertTrue(lines.size() > 2);

            List<Integer> seeks = new ArrayList<>();
            Context context = ApplicationProvider.getApplicationContext();
            LyricsAdapter adapter = new LyricsAdapter(context, linePosition ->
                    seeks.add(Integer.valueOf(lines.get(linePosition).realmGet$milliseconds())));
            adapter.setLines(lines);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new CenterLayoutManager(activity));
            list.setAdapter(adapter);
            activity.setContentView(list);
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            list.scrollToPosition(1);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            assertTrue("laid out rows: " + list.getChildCount(), list.findViewHolderForAdapterPosition(1) != null);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();

            assertEquals(1, seeks.size());
            assertEquals(5200, seeks.get(0).intValue());
        } finally {
            server.stop();
        }
    }

    /** A ringing phone reaches the listener the audio service sets on PhoneCallReceiver (which pauses playback). */
    @Test
    public void ringingPhoneIsReported() {
        Context context = ApplicationProvider.getApplicationContext();
        List<Integer> states = new ArrayList<>();
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        receiver.setCallStateListener(states::add);
        receiver.onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        ShadowLooper.idleMainLooper();
        assertTrue(states.contains(TelephonyManager.CALL_STATE_RINGING));
    }
}
