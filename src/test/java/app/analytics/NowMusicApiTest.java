/*
 * Exercises the app's API client against a backend started locally, one request at a time, and
 * parses each reply with ApiResponse. setUp points the client at the server through a system
 * property and resets the client's static token and user fields, because those statics outlive a
 * single test. One listener records the last reply's type, its body and whether it came through
 * the success or the failure callback. call() sends a request, pumps the main looper until that
 * listener fires, then checks the outcome. The tests cover registration and login, a refused
 * password, catalogue reads, and creating, fetching and deleting a playlist.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.analytics.transport.ApiResponse;
import app.analytics.transport.ErrorCode;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import nowmusic.backend.BackendServer;
import uk.co.calnorel.nowmusicplusandroid.objects.Chart;
import uk.co.calnorel.nowmusicplusandroid.objects.NowPlaylists;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Radio;
import uk.co.calnorel.nowmusicplusandroid.objects.User;

/** NowMusicApi against the backend replacement, each reply parsed by ApiResponse as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class NowMusicApiTest {

    /**
     * Started for each test and stopped in tearDown; its url() is the base address that the client
     * is given.
     */
    private BackendServer server;
    private NowMusicApi api;
    /** The last reply: its type, body and whether it came through onResponse. */
    private RequestType type;
    private String body;
    /**
     * Boxed so that null can mean no answer yet; call() clears it before each request and polls
     * until it is set.
     */
    private Boolean ok;

    @Before
    public void setUp() {
        server = BackendServer.start(0);
        // Set before the client is built and cleared in tearDown, so the address does not carry
        // into other tests.
        System.setProperty("nowmusic.baseUrl", server.url());
        // These client fields are static, so without this reset a previous test's login would
        // still be in effect.
        NowMusicApi.bearerToken = new StringBuilder();
        NowMusicApi.accessToken = null;
        NowMusicApi.currentUser = null;
        api = new NowMusicApi(ApplicationProvider.getApplicationContext());
        api.setResponseListener(new RequestListener() {
            @Override
            public void onResponse(RequestType t, String b, Object tag) {
                // ok is written last because call() stops waiting as soon as it becomes non-null.
                type = t; body = b; ok = true;
            }

            @Override
            public void onFailure(RequestType t, String b, Object tag) {
                type = t; body = b; ok = false;
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("nowmusic.baseUrl");
        server.stop();
    }

    /** Runs one request and waits for its answer on the main looper. */
    private ApiResponse call(Function<NowMusicApi, ?> request, RequestType expected, boolean success) throws InterruptedException {
        // Cleared so that the previous reply cannot end the wait at once.
        ok = null;
        request.apply(api);
        // At most 400 polls with 25 ms sleeps, about 10 s, idling the main looper each time so a
        // posted callback can run; on timeout ok stays null and the outcome assertion fails.
        for (int i = 0; i < 400 && ok == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // type is not cleared between calls, so on timeout this compares the previous reply's
        // type.
        assertEquals(expected, type);
        // The body is the assertion message, so a wrong outcome shows what the server sent.
        assertEquals(body, success, ok);
        // Built from the same type and body the callback received, the way the screens parse a
        // reply.
        return new ApiResponse(type, body);
    }

    private void register(String email) throws InterruptedException {
        // A successful registration carries no status; a refusal fills it, as with
        // validation_error below.
        ApiResponse r = call(a -> a.register("Ann Tester", email, "secret-pass1", "1990-04-02", "F", null, true),
                RequestType.POST_CREATE_NEW_USER, true);
        assertNull(r.getStatus());
    }

    @Test
    public void registerLoginAndCurrentUser() throws Exception {
        register("ann@example.com");
        // Registration alone sets the static current user, with no separate fetch.
        assertEquals("ann@example.com", NowMusicApi.getCurrentUser().getEmail());
        // Emptied so that the login below has to fill the bearer token itself.
        NowMusicApi.bearerToken = new StringBuilder();

        ApiResponse login = call(a -> a.login("ann@example.com", "secret-pass1"), RequestType.POST_CREATE_ACCESS_TOKEN, true);
        assertNull(login.getStatus());
        assertFalse(NowMusicApi.bearerToken.toString().isEmpty());
        // A successful login stores the token both in the access token object and in the bearer
        // buffer.
        assertEquals(NowMusicApi.accessToken.getToken(), NowMusicApi.bearerToken.toString());

        User user = call(NowMusicApi::fetchCurrentUser, RequestType.GET_CURRENT_USER, true).getUser();
        assertEquals("Ann Tester", user.getName());
        assertEquals(NowMusicApi.getCurrentUser().getId(), user.getId());
        assertEquals(0, user.getCurrentSubscriptionState());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("bob@example.com");
        NowMusicApi.bearerToken = new StringBuilder();
        // Both are cleared after registration, so the final null check shows that the refused
        // login stored no token.
        NowMusicApi.accessToken = null;

        ApiResponse r = call(a -> a.login("bob@example.com", "not-the-password"), RequestType.POST_CREATE_ACCESS_TOKEN, false);
        assertEquals("validation_error", r.getStatus());
        // A wrong password for an existing account is reported with the user-does-not-exist code,
        // and the reply names password as the field at fault.
        assertEquals(ErrorCode.USER_DOES_NOT_EXIST, r.getError());
        assertEquals("password", r.getMissingCredentialField());
        assertNull(NowMusicApi.accessToken);
    }

    @Test
    public void catalogueReads() throws Exception {
        register("cat@example.com");

        // Each catalogue read runs on the session that register() set up; the first category must
        // hold a release with a positive id.
        NowPlaylists collection = call(NowMusicApi::getCollection, RequestType.GET_COLLECTION, true).getNowPlaylists();
        assertFalse(collection.promo.isEmpty());
        assertFalse(collection.categories.get(0).releases.isEmpty());
        assertTrue(collection.categories.get(0).releases.get(0).getId() > 0);

        Chart chart = call(a -> a.getTrendingChart("1"), RequestType.GET_TRENDING_CHART, true).getLatestChart().getChart();
        assertFalse(chart.getChartTracks().isEmpty());
        assertNotNull(chart.getChartTracks().get(0).getTitle());

        ArrayList<Radio> stations = call(NowMusicApi::getAvailableRadioStations, RequestType.GET_AVAILABLE_RADIO_STATIONS, true).getRadios();
        assertFalse(stations.isEmpty());
        assertNotNull(stations.get(0).getName());
        assertFalse(stations.get(0).getArtistNames().isEmpty());

        // The song id is taken from the chart, and the server builds its stream URL from its own
        // base address and that id.
        long songId = chart.getChartTracks().get(0).getId();
        String url = call(a -> a.getSongStreamUrl(songId), RequestType.GET_URL_TO_STREAM, true).getStreamUrl();
        assertEquals(server.url() + "/media/" + songId + ".mp3", url);
    }

    @Test
    public void playlistCreatedFetchedAndDeleted() throws Exception {
        register("pat@example.com");
        long[] songs = {101, 102};

        // The server assigns a positive backend id to the new playlist, and the fetch and delete
        // calls use that id.
        OnlinePlaylist created = call(a -> a.createPlaylist("Road trip", "uuid-1", songs), RequestType.CREATE_OR_UPDATE_PLAYLIST, true).getPlaylist();
        assertEquals("Road trip", created.getName());
        assertEquals("uuid-1", created.getUUID());
        int id = created.getPlaylistBackEndId();
        assertTrue(id > 0);

        OnlinePlaylist fetched = call(a -> a.getOnlinePlaylist(id, false), RequestType.GET_SPECIFIC_ONLINE_PLAYLIST, true).getPlaylist();
        assertEquals(id, fetched.getPlaylistBackEndId());
        assertEquals(2, fetched.getTracks().size());
        // Tracks come back in the order their ids were sent, so 101 comes first.
        assertEquals(101, fetched.getTracks().get(0).getId());

        assertTrue(call(a -> a.deletePlaylist(id), RequestType.DELETE_PLAYLIST, true).isResponseOk());
        assertTrue(call(NowMusicApi::getOnlinePlaylists, RequestType.GET_ALL_ONLINE_PLAYLISTS, true).getPlaylists().isEmpty());
        // After deletion the same fetch must come through onFailure; the reply itself is not
        // inspected.
        call(a -> a.getOnlinePlaylist(id, false), RequestType.GET_SPECIFIC_ONLINE_PLAYLIST, false);
    }
}
