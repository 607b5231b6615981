/*
 * Each request method builds its JSON body with json, withDevice or playlistJson, then passes it
 * through get, post or send. Those add the headers, enqueue the call on the application's shared
 * OkHttp client and hand the outcome to deliver, which calls the listener on the main thread. Base
 * URLs, the bearer token and the session user and device are static, so every instance and every
 * subclass shares one copy. Set the listener before calling a request method, because send fixes
 * the listener at the moment the request starts. Fill bearerToken before any call that needs
 * authorization.
 */
package app.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.List;

import app.analytics.transport.ApiEndpoints;
import app.analytics.transport.ImageUrls;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import uk.co.calnorel.nowmusicplusandroid.objects.AccessToken;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.objects.UserDevices;
import uk.co.calnorel.nowmusicplusandroid.utils.NetworkUtils;
import uk.co.calnorel.nowmusicplusandroid.views.application.NOWApplication;

/**
 * The API client. Every request answers on the main thread through the RequestListener set with
 * setResponseListener: onResponse(type, body, tag) for a 2xx reply, otherwise onFailure(type,
 * body, tag), where the body is the server's reply, "TIMEOUT_EXCEPTION" after a timeout or "" when
 * the host could not be reached; ApiResponse parses it. The tag is the request's extra value (the
 * lyrics retry flag, the playlist save flag) or null. Each request method returns its OkHttp Call.
 *
 * The base URLs come from the system properties nowmusic.baseUrl, nowmusic.lyricsBaseUrl and
 * nowmusic.imageBaseUrl, read again whenever a client is built.
 */
public class NowMusicApi extends ApiEndpoints {

    /**
     * Read once when the class loads. applySettings reads the property again on every
     * construction, so a value set later still applies to clients built after it.
     */
    public static String baseUrl = System.getProperty("nowmusic.baseUrl", "http://localhost:8080");
    /**
     * Defaults to whatever baseUrl resolved to at class load.
     */
    public static String lyricsBaseUrl = System.getProperty("nowmusic.lyricsBaseUrl", baseUrl);
    public static String lyricsPath = "/lyrics?q=";

    /**
     * Mutable text shared by all clients. send reads it as each request is built and adds the
     * Authorization header only while it is non-empty, so clearing it affects later requests only.
     */
    public static StringBuilder bearerToken = new StringBuilder();
    /**
     * Static session state, so every client and every subclass sees the same token, user and
     * active device.
     */
    public static AccessToken accessToken;
    public static User currentUser;
    public static UserDevices activeDevice;
    /** The app's data directory followed by "/" (CacheManager.initDataDir). */
    public static String sessionId = "";
    private static boolean passwordSet;

    /**
     * The media type of every request body this class sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Application context, or null for clients built without one; null makes withDevice add
     * nothing.
     */
    private final Context context;
    /**
     * Null means results are dropped in deliver, while the requests themselves still run.
     */
    private RequestListener listener;

    public NowMusicApi() {
        // A client with no context: its requests carry no device_id or friendly_name.
        this(null);
    }

    public NowMusicApi(Context context) {
        // applySettings runs while the arguments of this(...) are evaluated, which Java does
        // before the implicit super() into ApiEndpoints; the boolean only carries that call.
        this(applySettings(), context);
    }

    // The settings are applied before ApiEndpoints builds its URLs from them.
    private NowMusicApi(boolean settingsApplied, Context context) {
        // Keeps the application context, so the client holds no Activity.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    private static boolean applySettings() {
        String base = System.getProperty("nowmusic.baseUrl");
        baseUrl = base != null ? base : baseUrl;
        // With nowmusic.baseUrl set to B and nothing else, lyricsBaseUrl becomes B and the image
        // base becomes B + "/images/"; an explicit nowmusic.lyricsBaseUrl or nowmusic.imageBaseUrl
        // still wins over B.
        lyricsBaseUrl = System.getProperty("nowmusic.lyricsBaseUrl", base != null ? base : lyricsBaseUrl);
        // Without nowmusic.baseUrl, each URL keeps its current value unless its own property is
        // set.
        ImageUrls.imageBaseUrl = System.getProperty("nowmusic.imageBaseUrl", base != null ? base + "/images/" : ImageUrls.imageBaseUrl);
        // The value is always true and is never read; it only lets this run inside the
        // constructor's this(...) call.
        return true;
    }

    public void setResponseListener(RequestListener listener) {
        // Only requests started after this call report to the new listener; requests already in
        // flight keep the old one.
        this.listener = listener;
    }

    // ---- shared state

    public static User getCurrentUser() {
        return currentUser;
    }

    public static boolean isPasswordSet() {
        return passwordSet;
    }

    public static void setPasswordSet(boolean set) {
        passwordSet = set;
    }

    public static void identifyCrashlyticsUser() {
        // Does nothing while no user is signed in.
        if (currentUser != null) {
            Crashlytics.setUserIdentifier(String.valueOf(currentUser.getId()));
            Crashlytics.setUserEmail(currentUser.getEmail());
            Crashlytics.setUserName(currentUser.getName());
        }
    }

    public static boolean hasInternet(Context context) {
        // A null context gives false without asking NetworkUtils.
        return context != null && NetworkUtils.isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return hasInternet(context);
    }

    public static void showNoConnectionDialog(Activity activity) {
        showMessage(activity, "The Internet connection appears to be offline.");
    }

    public static void showTimeoutError(Activity activity) {
        showMessage(activity, "The request timed out. Please try again.");
    }

    private static void showMessage(Activity activity, String message) {
        // Shows no dialog for a null or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    // ---- account

    public Call login(String email, String password) {
        // With a context, the body is {"email", "password", "device_id", "friendly_name"}, where
        // friendly_name is the manufacturer and model joined by a space.
        return post(RequestType.POST_CREATE_ACCESS_TOKEN, oauthTokenUrl, withDevice(json("email", email, "password", password)));
    }

    public Call register(String name, String email, String password, String birthDate, String gender, String mobileNumber, boolean optins) {
        // optins is boxed and always sent; string fields that are null are left out.
        return post(RequestType.POST_CREATE_NEW_USER, registerUrl, withDevice(json("name", name, "email", email, "password", password,
                "birth_date", birthDate, "gender", gender, "mobile_number", mobileNumber, "optins", optins)));
    }

    public Call facebookLogin(String facebookToken) {
        return post(RequestType.POST_FACEBOOK_LOGIN_REGISTER, facebookLoginUrl, withDevice(json("access_token", facebookToken)));
    }

    public Call checkEmail(String email) {
        // The email is URL-encoded; null becomes an empty value.
        return get(RequestType.GET_EMAIL_IS_VALID, checkEmailUrl + "?email=" + encode(email), null);
    }

    public Call requestPasswordReset(String email) {
        return post(RequestType.POST_EMAIL_RESET, passwordRemindUrl, json("email", email));
    }

    public Call fetchCurrentUser() {
        return get(RequestType.GET_CURRENT_USER, currentUserUrl, null);
    }

    /** Sends the profile fields that are not null; currentPassword is needed to change the email. */
    public Call updateUser(String name, String gender, String email, String currentPassword, String birthDate, String mobileNumber) {
        // For example, updateUser(null, null, "e", "p", null, null) sends only
        // {"email":"e","current_password":"p"}.
        return post(RequestType.POST_UPDATE_USER, userUrl, json("name", name, "gender", gender, "email", email,
                "current_password", currentPassword, "birth_date", birthDate, "mobile_number", mobileNumber));
    }

    public Call updateOptIns(boolean pushReleases, boolean newsletter) {
        return post(RequestType.POST_UPDATE_USER, userUrl, json("optin_push_releases", pushReleases, "optin_newsletter", newsletter));
    }

    public Call updatePassword(String currentPassword, String password, String confirmation) {
        return post(RequestType.POST_UPDATE_USER_PASSWORD, passwordUrl, json("current_password", currentPassword,
                "password", password, "password_confirmation", confirmation));
    }

    public Call getUserDevices() {
        return get(RequestType.GET_CURRENT_USER_DEVICES, userDevicesUrl, null);
    }

    public Call deleteDevice(int id) {
        // Sends an HTTP DELETE with no body to devicesUrl + "/" + id; the listener still receives
        // RequestType.POST_DELETE_DEVICE.
        return send(RequestType.POST_DELETE_DEVICE, new Request.Builder().url(devicesUrl + "/" + id).delete(), null);
    }

    public Call getActiveDevice() {
        return get(RequestType.GET_CURRENT_USER_ACTIVE_DEVICE, activeDeviceUrl, null);
    }

    /** Makes this device (its ANDROID_ID) the one that plays. */
    public Call setUserActiveDevice() {
        // The body holds only the device fields, so a client without a context sends "{}".
        return post(RequestType.POST_SET_USER_ACTIVE_DEVICE, setActiveDeviceUrl, withDevice(new JSONObject()));
    }

    public Call submitFeedback(String text) {
        return post(RequestType.POST_SUBMIT_USER_FEEDBACK, feedbackUrl, json("text", text));
    }

    public Call logout() {
        // Posts an empty JSON object.
        return post(RequestType.POST_LOGOUT_USER, logoutUrl, new JSONObject());
    }

    public Call getAwsCredentials() {
        return get(RequestType.GET_AWS_CREDENTIALS, analyticsCredentialsUrl, null);
    }

    /** Registers this device's push token (GCM / FCM) for the user. */
    public Call savePushToken(String token) {
        return post(RequestType.POST_SAVE_PUSH_NOTIFICATIONS, pushTokensUrl, withDevice(json("token", token)));
    }

    public Call presubscribe(String sku) {
        return post(RequestType.POST_PRESUBSCRIPTION, presubscriptionUrl, json("sku", sku));
    }

    /** Sends a Play purchase (its original JSON) with the payload presubscribe returned. */
    public Call subscribe(String purchaseJson, String developerPayload) {
        return post(RequestType.POST_SUBSCRIBE, subscriptionUrl, json("receipt", purchaseJson, "developer_payload", developerPayload));
    }

    public Call getFreemiumPopups() {
        return get(RequestType.GET_POPUP_TRIAL, popupTrialUrl, null);
    }

    // ---- catalogue

    public Call getCollection() {
        return get(RequestType.GET_COLLECTION, collectionUrl, null);
    }

    public Call getReleaseDetails(long id) {
        return get(RequestType.GET_SPECIFIC_RELEASE_DETAILS, releasesUrl + id, null);
    }

    public Call getChartCollection() {
        return get(RequestType.GET_CHART_COLLECTION, chartCategoriesUrl, null);
    }

    public Call getChartAvailable() {
        return get(RequestType.GET_CHART_AVAILABLE, userFeaturesUrl, null);
    }

    public Call getMyChart() {
        return get(RequestType.GET_MY_CHART, userChartUrl, null);
    }

    public Call getTrendingChart(String id) {
        return get(RequestType.GET_TRENDING_CHART, chartUrl + id, null);
    }

    public Call getUnlockableArtists() {
        return get(RequestType.GET_UNLOCKABLE_ARTISTS, unlockableArtistsUrl, null);
    }

    public Call getTrendingSearch() {
        return get(RequestType.GET_TRENDING_SEARCH, popularSearchUrl, null);
    }

    public Call getSearchCategories() {
        return get(RequestType.GET_SEARCH_CATEGORIES, contentLensesUrl, null);
    }

    public Call getSearchCategory(long id) {
        return get(RequestType.GET_SPECIFIC_SEARCH_CATEGORY, contentLensDetailUrl + id, null);
    }

    public Call getAvailableRadioStations() {
        return get(RequestType.GET_AVAILABLE_RADIO_STATIONS, radioUrl, null);
    }

    /** The station's next tracks; recentlyPlayed (songs or song ids) are left out where possible. */
    public Call getRadioStation(String index, List<?> recentlyPlayed) {
        // index is appended as given, without URL encoding.
        StringBuilder url = new StringBuilder(radioStationUrl).append(index);
        if (recentlyPlayed != null && !recentlyPlayed.isEmpty()) {
            url.append("?recently_played=");
            for (int i = 0; i < recentlyPlayed.size(); i++) {
                Object o = recentlyPlayed.get(i);
                // A Song contributes its id and anything else contributes its string form; for
                // example, a song with id 5 followed by 7L gives "?recently_played=5,7".
                url.append(i > 0 ? "," : "").append(o instanceof Song ? ((Song) o).getId() : o);
            }
        }
        return get(RequestType.GET_RADIO_STATION, url.toString(), null);
    }

    public Call getSongStreamUrl(long songId) {
        // The URL is songsUrl + songId + "/stream", so songsUrl must end with a separator.
        return get(RequestType.GET_URL_TO_STREAM, songsUrl + songId + "/stream", null);
    }

    /** query: "artistname:A,trackname:T" or "isrc:X"; the flag comes back as the tag. */
    public Call getSongLyrics(String query, int searchFlag) {
        // The query is URL-encoded, so "artistname:A,trackname:T" becomes
        // "artistname%3AA%2Ctrackname%3AT"; searchFlag reaches the listener as a boxed Integer.
        return get(RequestType.GET_SONG_LYRICS, defaultUrl + encode(query), searchFlag);
    }

    // ---- online playlists

    public Call getOnlinePlaylists() {
        return get(RequestType.GET_ALL_ONLINE_PLAYLISTS, playlistsUrl, null);
    }

    /** save comes back as the tag: the caller writes the playlist to the database when true. */
    public Call getOnlinePlaylist(int id, boolean save) {
        // save reaches the listener as a boxed Boolean.
        return get(RequestType.GET_SPECIFIC_ONLINE_PLAYLIST, playlistDetailUrl + id, save);
    }

    public Call createPlaylist(String title, String clientUuid, long[] songIds) {
        return post(RequestType.CREATE_OR_UPDATE_PLAYLIST, playlistsUrl, playlistJson(title, clientUuid, songIds));
    }

    public Call createOrUpdatePlaylist(int id, String title, String clientUuid, long[] songIds) {
        // Sends an HTTP PUT with the same body that createPlaylist posts.
        return send(RequestType.CREATE_OR_UPDATE_PLAYLIST, new Request.Builder().url(playlistUpdateUrl + id)
                .put(RequestBody.create(JSON, playlistJson(title, clientUuid, songIds).toString())), null);
    }

    public Call deletePlaylist(int id) {
        // Sends an HTTP DELETE with no body.
        return send(RequestType.DELETE_PLAYLIST, new Request.Builder().url(playlistDeleteUrl + id).delete(), null);
    }

    /** batchJson: {"playlists":[{id, title, client_uuid, library_resource_ids}]} (RealmHelper.toBatchJson). */
    public Call sendPlaylistBatch(String batchJson) {
        // The string is posted exactly as given; nothing checks that it is valid JSON.
        return send(RequestType.BATCH_UPDATE_OR_CREATE_PLAYLISTS, new Request.Builder().url(batchPlaylistsUrl)
                .post(RequestBody.create(JSON, batchJson)), null);
    }

    /** Tells the server there are no local playlists to migrate. */
    public Call skipPlaylistBatch() {
        // Uses the same endpoint and request type as a real batch, with an empty playlists array.
        return sendPlaylistBatch("{\"playlists\":[]}");
    }

    // ---- plumbing

    private JSONObject playlistJson(String title, String clientUuid, long[] songIds) {
        JSONArray ids = new JSONArray();
        // A null songIds gives an empty array, so library_resource_ids is always present.
        if (songIds != null) {
            for (long id : songIds) {
                ids.put(id);
            }
        }
        // A null title or clientUuid is left out of the body.
        JSONObject body = json("title", title, "client_uuid", clientUuid);
        try {
            body.put("library_resource_ids", ids);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers never need to handle it.
            throw new IllegalStateException(e);
        }
        return body;
    }

    /** A JSON object of the key/value pairs whose value is not null. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            // Arguments must alternate String key and value with an even count; an odd count reads
            // past the end of the array.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Null values are skipped, so json("a", 1, "b", null) gives {"a":1}.
                if (keysAndValues[i + 1] != null) {
                    o.put((String) keysAndValues[i], keysAndValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private JSONObject withDevice(JSONObject body) {
        if (context != null) {
            // putOpt leaves device_id out when ANDROID_ID comes back null.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                body.putOpt("device_id", deviceId);
                body.put("friendly_name", Build.MANUFACTURER + " " + Build.MODEL);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return body;
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string; spaces become "+", so "a b&c" encodes as "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Call get(RequestType type, String url, Object tag) {
        // GET requests are the only ones that pass a tag through to the listener.
        return send(type, new Request.Builder().url(url).get(), tag);
    }

    private Call post(RequestType type, String url, JSONObject body) {
        // POST always reports a null tag; body must not be null.
        return send(type, new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())), null);
    }

    private Call send(final RequestType type, Request.Builder request, final Object tag) {
        // Copied now so that a later setResponseListener does not redirect this response.
        final RequestListener listener = this.listener;
        if (bearerToken.length() > 0) {
            request.header("Authorization", "Bearer " + bearerToken);
        }
        // Sent on every request, with or without a token.
        request.header("Accept", "application/json");
        Call call = NOWApplication.getHttpClient().newCall(request.build());
        // enqueue returns at once; OkHttp calls back on its own thread, so deliver moves the
        // result to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A SocketTimeoutException becomes "TIMEOUT_EXCEPTION"; any other network error,
                // such as an unreachable host, becomes "".
                deliver(listener, type, false, e instanceof SocketTimeoutException ? "TIMEOUT_EXCEPTION" : "", tag);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body after string() has read it whole.
                try (ResponseBody body = response.body()) {
                    // isSuccessful is true for codes 200 to 299; for other codes, the server's
                    // error body goes to onFailure.
                    deliver(listener, type, response.isSuccessful(), body != null ? body.string() : "", tag);
                } catch (IOException e) {
                    // A read that fails part way becomes a failure, and a timeout while reading
                    // still reports "TIMEOUT_EXCEPTION".
                    onFailure(call, e);
                }
            }
        });
        // The call is returned before any answer arrives, so the caller can cancel it.
        return call;
    }

    private static void deliver(final RequestListener listener, final RequestType type, final boolean success, final String body, final Object tag) {
        if (listener == null) {
            return;
        }
        // Each result is posted to the main looper, so listener methods never run on OkHttp
        // threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                listener.onResponse(type, body, tag);
            } else {
                listener.onFailure(type, body, tag);
            }
        });
    }
}
