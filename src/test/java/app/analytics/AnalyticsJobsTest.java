/*
 * Each test starts a fresh AppDriver and logs in through MoneyJobsTest. It then acts through real
 * views and intents and checks what the backend holds afterwards: analytics records, push tokens,
 * or the screen the app lands on. Helpers poll with app.waitUntil for up to 10 s, because answers
 * and UI updates arrive asynchronously.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.calnorel.nowmusicplusandroid.AppDriver;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.gcm.FirebaseInstanceIDService;
import uk.co.calnorel.nowmusicplusandroid.gcm.GCMPushReceiverService;
import uk.co.calnorel.nowmusicplusandroid.gcm.GCMRegistrationIntentService;
import uk.co.calnorel.nowmusicplusandroid.gcm.ParseDeepLinkActivity;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.MoneyJobsTest;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowRadioFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/** Analytics, push messages, deep links and share links, from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private AppDriver app;

    @Before
    public void setUp() {
        // A new AppDriver for every test; tearDown stops it, so each test has its own.
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** POSTs JSON to the backend replacement and answers the body. */
    /** The records a Kinesis stream of the backend replacement holds. */
    private List<JSONObject> records(String stream) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Each element of records is itself a JSON string, so it is read with getString and parsed
        // again; the list keeps the stream's order.
        JSONArray array = new JSONObject(app.read("GET", "/kinesis/" + stream, null, null)).getJSONArray("records");
        for (int i = 0; i < array.length(); i++) {
            found.add(new JSONObject(array.getString(i)));
        }
        return found;
    }

    /** A registered user (premium only when asked, through the test subscription call), logged in on the main screen. */
    private BaseActivity logIn(boolean premium) throws Exception {
        return MoneyJobsTest.logIn(app, premium);
    }

    private View item(View root, int recyclerId, int position) throws Exception {
        // A one-element array lets the lambda store the list it finds, because captured locals
        // must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        app.waitUntil(() -> {
            list[0] = root.findViewById(recyclerId);
            return list[0] != null && list[0].findViewHolderForAdapterPosition(position) != null;
        }, 10000);
        assertNotNull("no list " + recyclerId, list[0]);
        assertNotNull("no item " + position, list[0].findViewHolderForAdapterPosition(position));
        return list[0].findViewHolderForAdapterPosition(position).itemView;
    }

    /** The record of this type on the app's stream, or null. */
    private JSONObject record(String type, String element) throws Exception {
        for (JSONObject r : records("app-analytics-musicservice.example-prod")) {
            // The first record of the type wins. A null element matches any record, and optString
            // gives an empty string for a record without ui_element_name.
            if (r.getString("type").equals(type) && (element == null
                    || element.equals(r.getJSONObject("attributes").optString("ui_element_name")))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Logging in and playing a chart song are recorded with the user and device; the records reach the Kinesis
     * endpoint when the app sends its batch (more than 30 events: the user browses on).
     */
    @Test
    public void logInAndPlayReachTheAnalyticsStreams() throws Exception {
        Utils.hasStartedPlaying = false; // the app's start is a new process: its first play is this one, not another test's
        BaseActivity main = logIn(true);
        // Opens the first home chart, then taps the second row of the playing list; the loop below
        // waits for that play to be recorded as cta_play_direct.
        item(main.getWindow().getDecorView(), R.id.homeChartsRecycler, 0).performClick();
        app.settle(1000);
        item(main.getWindow().getDecorView(), R.id.playingRecyclerView, 1).performClick();
        app.settle(1000);
        // Switches the pager between pages 0 and 2 to produce more events, up to 60 times with 200
        // ms each, and stops once the play record has arrived.
        for (int i = 0; i < 60 && record("ui.interaction", "cta_play_direct") == null; i++) {
            main.navigationViewPager.setCurrentItem(i % 2 == 0 ? 0 : 2);
            app.settle(200);
        }
        // record answers null when nothing matched, so a missing record fails the test here with a
        // NullPointerException.
        JSONObject login = record("user.login", null).getJSONObject("attributes");
        assertEquals("email", login.getString("auth_method"));
        assertEquals(NowMusicApi.getCurrentUser().getId().intValue(), login.getInt("user.id"));
        assertEquals("android", login.getString("platform"));
        assertEquals(android.os.Build.MODEL, login.getString("device_model"));
        assertEquals(android.os.Build.VERSION.RELEASE, login.getString("os_version"));
        assertNotNull(record("session.start", null));
        // Only the sign of the time to first play is checked, because its size depends on the run.
        assertTrue(record("session.time_to_first_play", null).getJSONObject("attributes").getLong("time_elapsed") >= 0);
        JSONObject play = record("ui.interaction", "cta_play_direct").getJSONObject("attributes");
        assertEquals(android.os.Build.MANUFACTURER, play.getString("device_brand"));
        assertTrue(play.getLong("resource.id") > 0);
    }

    /**
     * Log-in registers the push token with the server; a push message naming the settings screen shows a notification,
     * and tapping it opens that screen.
     */
    @Test
    public void pushMessageOpensTheScreenItNames() throws Exception {
        logIn(false);
        Application context = ApplicationProvider.getApplicationContext();
        // Runs the registration service with the same intent the app started it with, as the
        // system would.
        Robolectric.buildService(GCMRegistrationIntentService.class, started(GCMRegistrationIntentService.class)).create().startCommand(0, 1);
        // Waits up to 10 s for the server to hold a token, then requires exactly one: the token
        // InstanceID gives for the same sender and scope.
        assertTrue(app.waitUntil(() -> !pushTokens().isEmpty(), 10000));
        assertEquals(List.of(InstanceID.getInstance(context).getToken("YOUR_GCM_SENDER_ID", "GCM", null)), pushTokens());

        // mp_message is the text that tapNotificationToSettings looks for; mp_cta is the path of
        // the screen to open.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, GCMPushReceiverService.class)
                .putExtra("from", "123").putExtra("mp_message", "New in settings").putExtra("mp_cta", "/settings");
        Robolectric.buildService(GCMPushReceiverService.class, message).create().startCommand(0, 1);
        tapNotificationToSettings("New in settings");
    }

    /** A push delivered through Firebase goes on as the GCM receive intent: its notification opens the screen it names. */
    @Test
    public void firebasePushOpensTheScreenItNames() throws Exception {
        logIn(false);
        Application context = ApplicationProvider.getApplicationContext();
        // handleIntent is called directly with a receive intent; the service must start
        // GCMPushReceiverService with it, which started() then finds.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123").putExtra("mp_message", "Settings via Firebase").putExtra("mp_cta", "/settings"));
        Intent forwarded = started(GCMPushReceiverService.class);
        // Checks that the manifest maps the forwarded action, limited to this package, to the
        // receiver service, so the system would deliver it there.
        ResolveInfo handler = context.getPackageManager().resolveService(new Intent(forwarded.getAction()).setPackage(context.getPackageName()), 0);
        assertEquals(GCMPushReceiverService.class.getName(), handler.serviceInfo.name);
        Robolectric.buildService(GCMPushReceiverService.class, forwarded).create().startCommand(0, 1);
        tapNotificationToSettings("Settings via Firebase");
    }

    /** The last intent the app started this service with (the system's part, running it, is the test's). */
    private static Intent started(Class<?> service) {
        Intent found = null;
        // Scans every service start recorded on the application. Later matches replace earlier
        // ones, and intents without an explicit component are skipped.
        for (Intent i : shadowOf((Application) ApplicationProvider.getApplicationContext()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found = i;
        }
        assertNotNull(service.getSimpleName() + " not started", found);
        return found;
    }

    /** The push tokens the backend replacement keeps for the logged-in user. */
    private List<String> pushTokens() {
        try {
            // Reads the user's tokens with the current bearer token. Any failure, JSON included,
            // becomes an AssertionError, so the method declares no checked exception.
            JSONArray tokens = new JSONObject(app.read("GET", "/api/v1/users/me/push-tokens", NowMusicApi.bearerToken.toString(), null))
                    .getJSONObject("data").getJSONArray("push_tokens");
            List<String> found = new ArrayList<>();
            for (int i = 0; i < tokens.length(); i++) found.add(tokens.getString(i));
            return found;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the notification with this text and taps it: the settings screen it names opens. */
    private void tapNotificationToSettings(String text) throws Exception {
        NotificationManager notifications = (NotificationManager) ApplicationProvider.<Application>getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] shown = new Notification[1];
        assertTrue(app.waitUntil(() -> {
            // Keeps the last notification whose content text equals the text; String.valueOf turns
            // a null text into "null" instead of throwing.
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (text.equals(String.valueOf(shadowOf(n).getContentText()))) shown[0] = n;
            }
            return shown[0] != null;
        }, 10000));
        // Firing the content intent is the tap; within 10 s a BaseActivity must then be current on
        // screen 29.
        shown[0].contentIntent.send();
        assertTrue(app.waitUntil(() -> app.current instanceof BaseActivity && ((BaseActivity) app.current).getCurrentScreen() == 29, 10000));
    }

    /** A link to radio station 3 opens the app on the radio page with that station selected and playing. */
    @Test
    public void deepLinkSelectsTheRadioStation() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone used by touch: no button holds focus
        logIn(false);
        Application context = ApplicationProvider.getApplicationContext();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tunebox.example/radio/3"));
        // Resolving the link through the package manager checks that the manifest's intent filter
        // leads to ParseDeepLinkActivity before the test starts it.
        ResolveInfo handler = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(ParseDeepLinkActivity.class.getName(), handler.activityInfo.name);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
        context.startActivity(link.setClassName(context, handler.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Screen 0 must come up with station index 3 selected, and the deep-link parameters must
        // then be empty, having been used up.
        assertTrue(app.waitUntil(() -> app.current instanceof BaseActivity && ((BaseActivity) app.current).getCurrentScreen() == 0, 10000));
        BaseActivity main = (BaseActivity) app.current;
        assertTrue(app.waitUntil(() -> main.pageAdapter.getRadioFragment().currentStationIndex == 3, 10000));
        assertTrue(main.getDeepLinkParams().isEmpty());
        // the page shows that station (the indicator's middle name); its Play, tapped after the station's 1.5 s load
        // lock, goes on with it
        NowRadioFragment radio = main.pageAdapter.getRadioFragment();
        RecyclerView names = radio.getView().findViewById(R.id.rv_radio_indicator);
        app.settle(1000);
        // The child under the indicator's centre point is the station shown in the middle.
        View middle = names.findChildViewUnder(names.getWidth() / 2f, names.getHeight() / 2f);
        assertEquals("Indie Radio", ((TextView) middle.findViewById(R.id.tv_radio_name)).getText().toString());
        // Advances the main looper's clock by 1.5 s to pass the load lock before Play is tapped.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        radio.getView().findViewById(R.id.ib_play_station).performClick();
        assertEquals("Indie Radio", radio.getStationId());
        app.settle(1000);
        // Playback must come from the radio category with id 3, and the player must be running.
        assertTrue(PlayerController.isFromCategoryWithId(FromCategory.FROM_RADIO, 3) && app.player.getPlayer().isPlaying());
    }

    /** A /charts/… and a /release/… link open that chart and that release over home, as a shared release song's
     *  /playlists/{release}/{song} does (the song playing); a bare /playlists link opens the playlists page. */
    @Test
    public void chartReleaseAndPlaylistsLinksOpenTheirScreens() throws Exception {
        logIn(true);
        // Each link must open its screen over home with the given title: chart 3, release 302, and
        // release 302 with song 116, which must then become the playing song.
        assertEquals(3, overHome(openLink("/charts/3"), ChartFragment.class, "INDIE CHART").getChartObjectId());
        assertEquals(302, overHome(openLink("/release/302"), PlaylistFragment.class, "NOW SUMMER").requireArguments().getLong("id"));
        assertEquals(116, overHome(openLink("/playlists/302/116"), PlaylistFragment.class, "NOW SUMMER").requireArguments().getLong("song_id"));
        assertTrue(app.waitUntil(() -> app.player.getPlayer().getPlayingSong() != null && app.player.getPlayer().getPlayingSong().getId() == 116, 10000));
        BaseActivity main = openLink("/playlists");
        // A bare /playlists link switches the pager to page 7, whose online playlists page must be
        // visible and have a height.
        assertTrue(app.waitUntil(() -> main.navigationViewPager.getCurrentItem() == 7, 10000));
        View page = main.pageAdapter.getOnlinePlaylistsFragment().requireView();
        assertTrue(page.isShown() && page.getHeight() > 0);
    }

    /** Opens a link as the system would hand it to the app; answers the main screen it leads to. */
    private BaseActivity openLink(String path) throws Exception {
        Application context = ApplicationProvider.getApplicationContext();
        // The activity current beforehand is kept, so the wait ends only on a new BaseActivity,
        // not the one already showing.
        Object before = app.current;
        // Aimed at ParseDeepLinkActivity explicitly, with NEW_TASK because the context is the
        // application.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tunebox.example" + path))
                .setClass(context, ParseDeepLinkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(app.waitUntil(() -> app.current != before && app.current instanceof BaseActivity, 10000));
        return (BaseActivity) app.current;
    }

    /** The screen of this class that home shows over its page, once its title is on screen. */
    private <T extends Fragment> T overHome(BaseActivity main, Class<T> screen, String title) throws Exception {
        List<T> found = new ArrayList<>();
        // Polls home's child fragments for one of the class whose title view is shown, laid out
        // and matching; the first one found is returned.
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments()) {
                TextView t = screen.isInstance(f) && f.getView() != null ? f.getView().findViewById(R.id.titleText) : null;
                if (t != null && t.isShown() && t.getWidth() > 0 && title.equals(t.getText().toString())) found.add(screen.cast(f));
            }
            return !found.isEmpty();
        }, 10000));
        return found.get(0);
    }

    /** The share button of a chart song's menu hands the song's chart link to a share intent. */
    @Test
    public void sharingAChartSongGivesItsChartLink() throws Exception {
        BaseActivity main = logIn(true);
        item(main.getWindow().getDecorView(), R.id.homeChartsRecycler, 0).performClick();
        ChartFragment[] chart = new ChartFragment[1];
        // Waits until a ChartFragment under home has a non-empty list, so the first song and the
        // chart id can be read.
        assertTrue(app.waitUntil(() -> {
            for (Fragment f : main.pageAdapter.getHomeFragment().getChildFragmentManager().getFragments()) {
                if (f instanceof ChartFragment && ((ChartFragment) f).getAdapter() != null
                        && !((ChartFragment) f).getAdapter().getCurrentList().isEmpty()) chart[0] = (ChartFragment) f;
            }
            return chart[0] != null;
        }, 10000));
        Song song = chart[0].getAdapter().getCurrentList().get(0);
        long chartId = chart[0].getChartObjectId();
        // Opens the song menu directly, with FROM_CHART values that carry the chart id.
        main.openAddToPlaylist(song, false, false, null, false,
                new AnalyticsSongValues(ParentSubcategory.FROM_CHART, "Official Top 10", chartId));
        app.settle(500);
        // The menu dialog is found by its tag.
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_to_playlist");
        menu.requireView().findViewById(R.id.shareTrackBtn).performClick();
        // Runs the main looper's pending work, so the share's activity start is recorded.
        ShadowLooper.idleMainLooper();
        // The share goes out as a chooser wrapping an ACTION_SEND intent. Its text is a URL whose
        // link query parameter must be the charts path with the chart id, then the song id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.tunebox.example/charts/" + chartId + "/" + song.getId(), link.getQueryParameter("link"));
    }
}
