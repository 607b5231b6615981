/*
 * Wraps one raw HTTP response body as a parsed JSONObject and exposes typed getters that pull
 * parts of its "data" member, mapping them to app model objects with Gson or by hand. The
 * constructor parses once into the shared json field, and every getter reads that field. Most
 * getters first check isSuccessful, which needs both "status" and a 2xx "status_code". Getters
 * gated on getStatus() != null instead run only on error responses, and getStatus writes the
 * access token, bearer token and current user into static fields on NowMusicApi for a successful
 * response. JSONException is caught in each getter, which then returns its default: null, false,
 * an empty list or a fresh object.
 */
package app.analytics.transport;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import io.realm.RealmList;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calnorel.nowmusicplusandroid.objects.AWSCredentialsData;
import uk.co.calnorel.nowmusicplusandroid.objects.AccessToken;
import uk.co.calnorel.nowmusicplusandroid.objects.CategoryTerm;
import uk.co.calnorel.nowmusicplusandroid.objects.Chart;
import uk.co.calnorel.nowmusicplusandroid.objects.ChartObject;
import uk.co.calnorel.nowmusicplusandroid.objects.EndpointHashes;
import uk.co.calnorel.nowmusicplusandroid.objects.FreemiumPopup;
import uk.co.calnorel.nowmusicplusandroid.objects.LatestChart;
import uk.co.calnorel.nowmusicplusandroid.objects.NowPlaylists;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Radio;
import uk.co.calnorel.nowmusicplusandroid.objects.RadioObject;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.SearchTerm;
import uk.co.calnorel.nowmusicplusandroid.objects.UnlockArtist;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import uk.co.calnorel.nowmusicplusandroid.objects.UserDevices;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * API Response
 */
public class ApiResponse {

    /**
     * Starts as an empty object and is replaced only when the body parses. A null body, the
     * timeout marker, an empty body, a download-link response or unparsable text therefore leave
     * it with no keys, so isSuccessful is false and getError returns CANNOT_CONNECT_TO_HOST.
     */
    private JSONObject json = new JSONObject();

    /**
     * Parses the body eagerly so every later getter works on the same JSONObject instead of
     * reparsing the string.
     */
    public ApiResponse(RequestType requestType, String response) {
        NOWLog.logDebug("Response " + response);
        // "TIMEOUT_EXCEPTION" is compared as a literal sentinel body, so a timed-out request is
        // treated like having no body at all.
        if (response != null && !response.equals("TIMEOUT_EXCEPTION")) {
            // For DOWNLOADED_URL_LINK requests the body is not parsed as JSON, and json stays
            // empty.
            if (requestType != RequestType.DOWNLOADED_URL_LINK) {
                try {
                    NOWLog.logDebug("Response " + response);
                    // An empty string would make the JSONObject constructor throw, so it is
                    // skipped and treated as a response with no keys.
                    if(!response.isEmpty()) {
                        json = new JSONObject(response);
                    }
                } catch (JSONException e) {
                    // On a parse failure the raw text is logged before the exception, the error is
                    // reported to the analytics tracker, and construction still completes with the
                    // empty object.
                    Crashlytics.log("Response that should have been json is: " + response);
                    Crashlytics.logException(e);
                    AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when both "status" and "status_code" are present and the code falls in 2xx. A
     * missing key or a non-integer code gives false, and a non-integer code is also logged.
     */
    private boolean isSuccessful() {
        try {
            if (json != null && json.has("status") && json.has("status_code")) {
                int statusCode = json.getInt("status_code");
                return isSuccessStatus(statusCode);
            } else {
                return false;
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Half-open range, so for example 200 and 299 pass, while 199 and 300 fail.
     */
    private boolean isSuccessStatus(int statusCode) {
        return (statusCode >= 200 && statusCode < 300);
    }

    /**
     * Always returns a chart object with id 0, the "My Chart" name and the two fixed colours. A
     * LatestChart is attached only when a successful response carries data.chart, so callers must
     * allow for a null latest chart.
     */
    public ChartObject getDefaultChart() {
        ChartObject chartObject = new ChartObject();
        chartObject.setId((long)0);
        chartObject.setName("My Chart");
        chartObject.setColour1("#0f7f58");
        chartObject.setColour2("#275b54");
        // Only JSONException is caught here, so a Gson syntax error in data.chart propagates to
        // the caller.
        if(isSuccessful()) {
            try {
                Gson gson = new Gson();
                if(json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null) {
                        if(data.has("chart")) {
                            LatestChart latestChart = new LatestChart();
                            latestChart.setChart(gson.fromJson(data.get("chart").toString(), Chart.class));
                            chartObject.setLatestChart(latestChart);
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return chartObject;
    }

    /**
     * Returns the playlist parsed from data.playlist. If the response failed, the key is missing,
     * or parsing throws, it returns a new empty OnlinePlaylist instead of null.
     */
    public OnlinePlaylist getPlaylist() {
        OnlinePlaylist playlist = new OnlinePlaylist();
        try {
            if(isSuccessful()) {
                if(json.has("data")) {
                    JSONObject nowPlaylist = json.getJSONObject("data");
                    if(nowPlaylist.has("playlist")) {
                        // Only fields marked @Expose in OnlinePlaylist are filled from the JSON,
                        // so adding a field without that annotation leaves it at its default.
                        // Pretty printing affects only output, not this parse.
                        Gson gson = new GsonBuilder()
                                //Skip fields without the @Expose annotation
                                .excludeFieldsWithoutExposeAnnotation()
                                .setPrettyPrinting()
                                .create();
                        return gson.fromJson(nowPlaylist.getJSONObject("playlist").toString(), OnlinePlaylist.class);
                    }
                }
            }
        } catch (IllegalStateException | JsonSyntaxException e) {
            RuntimeException exception = e;
            Crashlytics.logException(exception);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            exception.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playlist;
    }

    /**
     * Returns null unless a successful response has data.device, which is mapped whole onto
     * UserDevices.
     */
    public UserDevices getDevice() {
        UserDevices userDevices = null;
        if(isSuccessful()) {
            try {
                Gson gson = new Gson();
                if(json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null) {
                        if(data.has("device")) {
                            userDevices = gson.fromJson(data.get("device").toString(), UserDevices.class);
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return userDevices;
    }

    /**
     * Maps each element of data.tag_groups onto a CategoryTerm in array order. An empty list means
     * failure or no groups. A JSONException partway through keeps the terms already added.
     */
    public ArrayList<CategoryTerm> getCategoryTerms() {
        ArrayList<CategoryTerm> response = new ArrayList<>();
        if(isSuccessful()) {
            try {
                Gson gson = new Gson();
                if(json != null && json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null && data.has("tag_groups")) {
                        // The array is looked up again on each pass and for each element. It is
                        // the same array each time, so the count and order follow the response.
                        for(int i = 0; i < data.getJSONArray("tag_groups").length(); i++) {
                            CategoryTerm categoryTerm = null;
                            categoryTerm = gson.fromJson(data.getJSONArray("tag_groups").get(i).toString(), CategoryTerm.class);
                            response.add(categoryTerm);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Runs only for a non-2xx status, where data holds a password-related message rather than a
     * password. It returns null on success, when data is missing, or when none of the three keys
     * is present.
     */
    public String getPassword() {
        String password = null;
        try {
            if(json.has("status")) {
                if(json.has("status_code")) {
                    if(!isSuccessStatus(json.getInt("status_code"))) {
                        if(json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            // The keys are checked in a fixed order, and the first one present
                            // wins. If both password and current_password exist, only password is
                            // read.
                            if(data.has("password")) {
                                password = data.getString("password");
                            } else if (data.has("current_password")) {
                                password = data.getString("current_password");
                            } else if(data.has("password_confirmation")) {
                                password = data.getString("password_confirmation");
                            }
                        }
                        // getString on an array value yields its serialised text, so brackets and
                        // quotes are removed. For example, ["abc"] becomes abc. These characters
                        // are removed wherever they occur, including inside the message.
                        if(password != null) {
                            password = password.replace("[", "");
                            password = password.replace("\"", "");
                            password = password.replace("]", "");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * Returns the message stored under data.email on an error response, because getStatus is
     * non-null only for non-2xx codes. data may be one object or an array of objects.
     */
    public String getEmailFromData() {
        String email = null;
        try {
            // Calling getStatus here also runs its side effects on a successful response, although
            // the non-null check then fails.
            if(getStatus() != null && json.has("data")) {
                if(json.get("data") != null) {
                    if (json.get("data") instanceof  JSONObject) {
                        JSONObject data = (JSONObject)json.get("data");
                        // Assumes the serialised value is at least four characters long. For
                        // example, ["xy"] has length 6, and substring(2, 4) gives xy.
                        if(data.has("email")) {
                            // strips the surrounding [" and "] of the serialised array
                            email = data.get("email").toString().substring(2, data.get("email").toString().length() - 2);
                        }
                    } else if (json.get("data") instanceof  JSONArray) {
                        // Every element is visited, so when several elements carry email, the last
                        // one wins. Each element must be a JSONObject for the cast to hold.
                        JSONArray jsonArray = (JSONArray)json.get("data");
                        if(jsonArray.length() > 0) {
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = (JSONObject)jsonArray.get(i);
                                if (data.has("email")) {
                                    email = data.get("email").toString().substring(2, data.get("email").toString().length() - 2);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Reads data.birth_date as a string, but only when getStatus is non-null, which means only on
     * a non-2xx response. Otherwise it returns null.
     */
    public String getBirthDate() {
        String date = null;
        try {
            if(getStatus() != null && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("birth_date")) {
                    date = data.getString("birth_date");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Works like getEmailFromData but for mobile_number. It uses the same object-or-array
     * handling, the same last-wins rule and the same bracket stripping.
     */
    public String getMobileNumberFromData() {
        String mobileNumber = null;
        try {
            if(getStatus() != null && json.has("data")) {
                if(json.get("data") != null) {
                    if (json.get("data") instanceof  JSONObject) {
                        JSONObject data = (JSONObject)json.get("data");
                        if(data.has("mobile_number")) {
                            // strips the surrounding [" and "] of the serialised array
                            mobileNumber = data.get("mobile_number").toString().substring(2, data.get("mobile_number").toString().length() - 2);
                        }
                    } else if (json.get("data") instanceof  JSONArray) {
                        JSONArray jsonArray = (JSONArray)json.get("data");
                        if(jsonArray.length() > 0) {
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = (JSONObject)jsonArray.get(i);
                                if (data.has("mobile_number")) {
                                    mobileNumber = data.get("mobile_number").toString().substring(2, data.get("mobile_number").toString().length() - 2);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mobileNumber;
    }

    /**
     * Returns null, not an empty list, when the response failed or has no data.devices. An empty
     * devices array gives an empty list.
     */
    public ArrayList<UserDevices> getDevices() {
        ArrayList<UserDevices> userDevices = null;
        try {
            if(isSuccessful() && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("devices")) {
                    JSONArray objects = data.getJSONArray("devices");
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds UserDevices elements instead of generic maps.
                    Type type = new TypeToken<ArrayList<UserDevices>>() {}.getType();
                    userDevices = new Gson().fromJson(objects.toString(), type);
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return userDevices;
    }

    /**
     * With hashLevel1 true it returns the hash of element 0. Otherwise it joins the hashes of
     * elements 1 onward with no separator. For example, [a, b, c] gives "a" or "bc". It returns
     * null on failure or when hashes is absent.
     */
    public String getEndpointHashes(boolean hashLevel1) {
        if(isSuccessful()) {
            try {
                StringBuilder hashTokens = new StringBuilder();
                Gson gson = new Gson();
                if(json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null) {
                        if (data.has("hashes")) {
                            // An empty hashes array makes get(0) throw, which is caught, so null
                            // is returned.
                            if (hashLevel1) {
                                return gson.fromJson(data.getJSONArray("hashes").get(0).toString(), EndpointHashes.class).getHash();
                            } else {
                                // Starting at 1 skips the first-level hash. A one-element array
                                // therefore yields an empty string, not null.
                                for(int i = 1; i < data.getJSONArray("hashes").length(); i++) {
                                    EndpointHashes endpointHashes = gson.fromJson(data.getJSONArray("hashes").get(i).toString(), EndpointHashes.class);
                                    hashTokens.append(endpointHashes.getHash());
                                }
                                return hashTokens.toString();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps the whole data object onto NowPlaylists. On failure or missing data it returns a new
     * empty NowPlaylists.
     */
    public NowPlaylists getNowPlaylists() {
        NowPlaylists nowPlaylists = new NowPlaylists();
        try {
            if(isSuccessful() && json != null) {
                if(json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    return data != null ? new Gson().fromJson(data.toString(), NowPlaylists.class) : nowPlaylists;
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return nowPlaylists;
    }

    /**
     * Reads data.email as a plain string. Because of the getStatus gate, this happens only for
     * non-2xx responses. A JSONArray value is returned in its serialised form.
     */
    public String getEmail() {
        String email = null;
        try {
            if(getStatus() != null && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("email")) {
                    email = data.getString("email");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return email;
    }

    /**
     * Returns the "status" text only for a non-2xx code. For a 2xx code it returns null after
     * storing session data. Callers therefore use a non-null result as a sign of an error
     * response.
     */
    public String getStatus() {
        if(json.has("status")) {
            if(json.has("status_code")) {
                try {
                    // A non-integer status_code throws here, is reported, and leads to the final
                    // null.
                    if(!isSuccessStatus(json.getInt("status_code"))) {
                        if(json.has("status")) {
                            return json.getString("status");
                        }
                    }
                    else {
                        // Success path: updates shared static session state as a side effect of
                        // reading the status.
                        if(json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            // The custom User deserializer is registered on this Gson instance. It
                            // is used for the user object but not for AccessToken.
                            Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new User.UserDeserializer()).create();
                            if(data != null) {
                                if(data.has("access_token")) {
                                    NowMusicApi.accessToken = gson.fromJson(data.getJSONObject("access_token").toString(), AccessToken.class);
                                }
                                if(data.has("user")) {
                                    NowMusicApi.currentUser = gson.fromJson(data.getJSONObject("user").toString(), User.class);
                                }
                                // Crashlytics user identification is triggered only when the
                                // response actually carried a user, after currentUser has been
                                // replaced.
                                if(data.has("user")) {
                                    NowMusicApi.identifyCrashlyticsUser();
                                }
                                // Runs whenever data is present, even without access_token, so
                                // NowMusicApi.accessToken must already be set from this or an
                                // earlier response.
                                NowMusicApi.bearerToken = new StringBuilder(NowMusicApi.accessToken.getToken());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Replaces NowMusicApi.currentUser with the whole data object of a successful response, read
     * through the custom deserializer. On failure it leaves the current user unchanged.
     */
    public void updateCurrentUser() {
        if (isSuccessful()) {
            try {
                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new User.UserDeserializer()).create();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        NowMusicApi.currentUser = gson.fromJson(data.toString(), User.class);
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps data onto RadioObject on success. Otherwise, or on a JSON error, it returns a new empty
     * RadioObject, never null.
     */
    public RadioObject getRadioObject() {
        RadioObject radioObject = new RadioObject();
        try {
            if (isSuccessful() && json.has("data")) {
                return new Gson().fromJson(json.getJSONObject("data").toString(), RadioObject.class);
            } else {
                return radioObject;
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
            return radioObject;
        }
    }

    /**
     * Reads data.name as a string, and only on a non-2xx response because of the getStatus gate.
     * Otherwise it returns null.
     */
    public String getName() {
        String name = null;
        try {
            if(getStatus() != null && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("name")) {
                    name = data.getString("name");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Builds one UnlockArtist per element of data.artists through the registered
     * UnlockDeserializer, in array order. A JSONException partway through keeps the artists
     * already added.
     */
    public ArrayList<UnlockArtist> getUnlockArtists() {
        ArrayList<UnlockArtist> unlockArtistList = new ArrayList<>();
        if(isSuccessful()) {
            try {
                if(json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        if (data.has("artists")) {
                            for(int i = 0; i < data.getJSONArray("artists").length(); i++) {
                                Gson gson = new GsonBuilder().registerTypeAdapter(UnlockArtist.class, new UnlockArtist.UnlockDeserializer()).create();
                                unlockArtistList.add(gson.fromJson(data.getJSONArray("artists").get(i).toString(), UnlockArtist.class));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return unlockArtistList;
    }

    /**
     * Maps the whole data object through the custom User deserializer. Unlike updateCurrentUser,
     * it returns the result without touching shared state, and returns null on failure.
     */
    public User getUser() {
        User user = null;
        try {
            if(isSuccessful() && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new User.UserDeserializer()).create();
                user = gson.fromJson(data.toString(), User.class);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Builds one Radio per element of data.stations. Elements whose image is a JSON array are
     * built by hand, and the rest go through Gson.
     */
    public ArrayList<Radio> getRadios() {
        ArrayList<Radio> radios = new ArrayList<>();
        if (isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null) {
                        if (data.has("stations")) {
                            for (int i = 0; i < data.getJSONArray("stations").length(); i++) {
                                JSONObject jsonObject = (JSONObject) data.getJSONArray("stations").get(i);
                                // When image is an array, the station is built by hand from color,
                                // id and name, and the colour text goes into the caption. All
                                // three keys must exist, or the JSONException stops the loop with
                                // the stations so far.
                                if ((jsonObject.has("image") && (jsonObject.get("image") instanceof JSONArray))) {
                                    Radio station = new Radio();
                                    station.setCaption(jsonObject.getString("color"));
                                    station.setId(jsonObject.getInt("id"));
                                    station.setName(jsonObject.getString("name"));
                                    radios.add(station);
                                } else {
                                    radios.add(gson.fromJson(data.getJSONArray("stations").get(i).toString(), Radio.class));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return radios;
    }

    /**
     * Expects data to be an array of feature flags. If data is an object, getJSONArray throws, the
     * error is caught, and the result is false.
     */
    public boolean isUserChartsActive() {
        if (isSuccessful()) {
            try {
                if (json.has("data")) {
                    JSONArray array = json.getJSONArray("data");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array.get(i);
                            if (jsonObject.has("slug")) {
                                if (jsonObject.getString("slug") != null) {
                                    if (jsonObject.getString("slug").equals("user-charts")) {
                                        // Returns true on the first "user-charts" entry with
                                        // active true. An entry without "active" throws and ends
                                        // the search with false.
                                        if (jsonObject.getBoolean("active")) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds one OnlinePlaylist per element of data.playlists, either by hand or through Gson
     * depending on the shape of id.
     */
    public ArrayList<OnlinePlaylist> getPlaylists() {
        ArrayList<OnlinePlaylist> playlists = new ArrayList<>();
        if (isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null) {
                        if (data.has("playlists")) {
                            for (int i = 0; i < data.getJSONArray("playlists").length(); i++) {
                                JSONObject jsonObject = (JSONObject) data.getJSONArray("playlists").get(i);
                                // When id arrives as an array, Gson mapping is bypassed, and only
                                // the backend id, client UUID and title are set on a playlist with
                                // a new empty RealmList.
                                if (jsonObject.has("id") && jsonObject.get("id") instanceof JSONArray) {
                                    OnlinePlaylist onlinePlaylist = new OnlinePlaylist(new RealmList<>());
                                    // optInt takes the first array entry, or -1 when the array is
                                    // empty or that entry is not numeric. For example, [42] gives
                                    // 42 and [] gives -1.
                                    onlinePlaylist.setPlaylistBackEndId(jsonObject.getJSONArray("id").optInt(0, -1));
                                    onlinePlaylist.setUUID(jsonObject.getString("client_uuid"));
                                    onlinePlaylist.setName(jsonObject.getString("title"));
                                    playlists.add(onlinePlaylist);
                                } else {
                                    playlists.add(gson.fromJson(data.getJSONArray("playlists").get(i).toString(), OnlinePlaylist.class));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return playlists;
    }

    /**
     * Returns data.developer_payload as a string from a successful response, or null when it is
     * absent or the call failed.
     */
    public String getDeveloperPayload() {
        String devPayload = null;
        try {
            if(isSuccessful() && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    if (data.has("developer_payload")) {
                        devPayload = data.getString("developer_payload");
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return devPayload;
    }

    /**
     * Reads data.mobile_number as a plain string, and only on a non-2xx response. Unlike
     * getMobileNumberFromData, no bracket stripping is done.
     */
    public String getMobileNumber() {
        String mobileNumber = null;
        try {
            if(getStatus() != null && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("mobile_number")) {
                    mobileNumber = data.getString("mobile_number");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mobileNumber;
    }

    /**
     * Returns the top-level "message" only when getStatus is non-null, which means only for error
     * responses. Otherwise it returns null.
     */
    public String getErrorMessage() {
        String errorMessage = null;
        try {
            if(getStatus() != null && json.has("message") && json.has("message")) {
                errorMessage = json.getString("message");
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Gated on getStatus in the same way, so a message on a successful response is never returned.
     */
    public String getMessage() {
        String message = null;
        try {
            if(getStatus() != null && json.has("message")) {
                message = json.getString("message");
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Does not check the status. It reads data.used from any response, and returns false when data
     * is missing, not an object, or has no "used" key.
     */
    public boolean isUsed() {
        try {
            if(json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if(data.has("used")) {
                    return data.getBoolean("used");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs only for a failed response, and names the first credential field the server reported
     * under data. Email takes precedence over password, and null means neither key was present.
     */
    public String getMissingCredentialField() {
        try {
            if (!isSuccessful() && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data.has("email")) {
                    return "email";
                }
                if (data.has("password")) {
                    return "password";
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns data.release mapped onto Release for a successful response, or null when it is
     * missing or the response failed.
     */
    public Release getRelease() {
        Release release = null;
        try {
            if(isSuccessful()) {
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("release")) {
                        Gson gson = new Gson();
                        release = gson.fromJson(data.getJSONObject("release").toString(), Release.class);
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return release;
    }

    /**
     * Public alias for isSuccessful, with the same 2xx rule.
     */
    public boolean isResponseOk() {
        return isSuccessful();
    }

    /**
     * Turns the response into one ErrorCode. Missing status keys mean no server reply. A 2xx code,
     * an unknown status string, or a JSON error during the checks gives NO_ERROR.
     */
    public ErrorCode getError() {
        if(json != null) {
            // Checked before the status code, so an unparsed or empty body is treated as
            // CANNOT_CONNECT_TO_HOST.
            if (!json.has("status") || !json.has("status_code")) {
                return ErrorCode.CANNOT_CONNECT_TO_HOST;
            }
            NOWLog.logDebug("" + json.toString());
            try {
                if (!isSuccessStatus(json.getInt("status_code"))) {
                    // The status string is first mapped to a small integer, with -1 for any
                    // unlisted value. For example, "exception" becomes 2, which falls into the
                    // message checks below.
                    int status = -1;
                    String status_string = json.getString("status");
                    switch (status_string) {
                        case "login_required":
                            status = 1; break;
                        case "error":
                            status = 3; break;
                        case "too_many_devices":
                            status = 0; break;
                        case "exception":
                            status = 2; break;
                        case "validation_error":
                            status = 4; break;
                        default: break;
                    }
                    // too_many_devices wins without looking at the message.
                    if (status == 0) {
                        return ErrorCode.ERROR_TOO_MANY_DEVICES;
                    }
                    // For login_required, exception and error, the message is matched in order.
                    // The exact subscription text comes first, then two substrings for no
                    // logged-in user, then the territory text. A missing message key throws and
                    // ends with NO_ERROR.
                    if (status == 1 || status == 2 || status == 3) {
                        if (json.getString("message").equals("An active subscription is required")) {
                            return ErrorCode.ACTIVE_SUBSCRIPTION_REQUIRED;
                        }
                        if (json.getString("message").contains("No logged in user") || json.getString("message").contains("Unauthenticated")) {
                            return ErrorCode.NO_LOGGED_IN_USER;
                        }
                        if (json.getString("message").contains("No user logged in or territory set")) {
                            return ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET;
                        }
                        // With no message match, an empty bearer token means the client never
                        // logged in. Otherwise the failure is reported as USER_DOES_NOT_EXIST.
                        // bearerToken must be non-null here.
                        if (NowMusicApi.bearerToken.toString().isEmpty()) {
                            return ErrorCode.LOGIN_REQUIRED;
                        }
                        return ErrorCode.USER_DOES_NOT_EXIST;
                    }
                    // A validation_error always maps to USER_DOES_NOT_EXIST, whatever the message
                    // says.
                    if (status == 4) {
                        return ErrorCode.USER_DOES_NOT_EXIST;
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
                e.printStackTrace();
            }
            // Reached for 2xx codes, for unrecognised status strings, and after a caught JSON
            // error.
            return ErrorCode.NO_ERROR;
        } else {
            return ErrorCode.CANNOT_CONNECT_TO_HOST;
        }
    }

    /**
     * Alias for getError.
     */
    public ErrorCode getErrorCode() {
        return getError();
    }

    /**
     * Alias for isSuccessful.
     */
    public boolean hasSuccessStatus() {
        return isSuccessful();
    }

    /**
     * Alias for isSuccessful.
     */
    public boolean isSuccess() {
        return isSuccessful();
    }

    /**
     * Maps each element of data.popups onto a FreemiumPopup in order. It returns an empty list on
     * failure, when popups is absent, or when the array is empty.
     */
    public ArrayList<FreemiumPopup> getFreemiumPopups() {
        ArrayList<FreemiumPopup> popups = new ArrayList<>();
        if (isSuccessful()) {
            try {
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    Gson gson = new Gson();
                    if (data != null) {
                        if (data.has("popups")) {
                            for (int i = 0; i < data.getJSONArray("popups").length(); i++) {
                                popups.add(gson.fromJson(data.getJSONArray("popups").get(i).toString(), FreemiumPopup.class));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return popups;
    }

    /**
     * True only when data.playlist equals the exact limit text. Any other wording, a missing key,
     * or a non-object data gives false. The status code is not checked.
     */
    public boolean hasPlaylistLimitReached() {
        boolean hasErrors = false;
        try {
            if(json.has("data")) {
                // optJSONObject returns null instead of throwing when data is not an object, so an
                // array-shaped data is treated as no limit error.
                JSONObject data = json.optJSONObject("data");
                if(data != null) {
                    if (data.has("playlist")) {
                        if(data.getString("playlist").equals("No more playlists are permitted.")) {
                            hasErrors = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return hasErrors;
    }

    /**
     * Always returns a LatestChart. Its chart is set only when a successful response has
     * data.chart, so callers must handle a null chart.
     */
    public LatestChart getLatestChart() {
        LatestChart latestChart = new LatestChart();
        if (isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        if (data.has("chart")) {
                            latestChart.setChart(gson.fromJson(data.get("chart").toString(), Chart.class));
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return latestChart;
    }

    /**
     * Returns at most the first three entries of data.searches, mapped onto SearchTerm objects.
     */
    public ArrayList<SearchTerm> getSearchTerms() {
        ArrayList<SearchTerm> searchTerms = new ArrayList<>();
        if (isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        if (data.has("searches")) {
                            JSONArray jsonArray = data.getJSONArray("searches");
                            // The count is fixed at three. With fewer entries, get throws a
                            // JSONException, which is caught, so the terms already read are
                            // returned. For example, two entries give a list of two.
                            for(int i = 0; i < 3; i++) {
                                searchTerms.add(gson.fromJson(jsonArray.get(i).toString(), SearchTerm.class));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return searchTerms;
    }

    /**
     * Concatenates four arrays from data in a fixed order: chart_categories, collection_items,
     * library_releases, then library_resources. Any of them may be absent, and a JSONException
     * keeps the releases added so far.
     */
    public ArrayList<Release> getReleases() {
        ArrayList<Release> releases = new ArrayList<>();
        if (isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json != null && json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        if (data.has("chart_categories")) {
                            for (int i = 0; i < data.getJSONArray("chart_categories").length(); i++) {
                                Release release = gson.fromJson(data.getJSONArray("chart_categories").get(i).toString(), Release.class);
                                // Only chart_categories entries are flagged as charts. Entries
                                // from the other three arrays keep whatever flag Gson gives them.
                                release.setChart(true);
                                releases.add(release);
                            }
                        }
                        if (data.has("collection_items")) {
                            for (int i = 0; i < data.getJSONArray("collection_items").length(); i++) {
                                releases.add(gson.fromJson(data.getJSONArray("collection_items").get(i).toString(), Release.class));
                            }
                        }
                        if (data.has("library_releases")) {
                            for (int i = 0; i < data.getJSONArray("library_releases").length(); i++) {
                                releases.add(gson.fromJson(data.getJSONArray("library_releases").get(i).toString(), Release.class));
                            }
                        }
                        if (data.has("library_resources")) {
                            for (int i = 0; i < data.getJSONArray("library_resources").length(); i++) {
                                releases.add(gson.fromJson(data.getJSONArray("library_resources").get(i).toString(), Release.class));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return releases;
    }

    /**
     * Same flow as getCategoryTerms, but over data.spotlight_tag_groups.
     */
    public ArrayList<CategoryTerm> getSpotlightTagGroups() {
        ArrayList<CategoryTerm> response = new ArrayList<>();
        if(isSuccessful()) {
            try {
                Gson gson = new Gson();
                if(json != null && json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if(data != null && data.has("spotlight_tag_groups")) {
                        for(int i = 0; i < data.getJSONArray("spotlight_tag_groups").length(); i++) {
                            CategoryTerm categoryTerm = null;
                            categoryTerm = gson.fromJson(data.getJSONArray("spotlight_tag_groups").get(i).toString(), CategoryTerm.class);
                            response.add(categoryTerm);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Maps the whole data object onto AWSCredentialsData for a successful response. Otherwise it
     * returns a new empty instance, never null.
     */
    public AWSCredentialsData getAwsCredentials() {
        AWSCredentialsData awsCredentialsData = new AWSCredentialsData();
        try {
            if(isSuccessful() && json != null && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                return  data != null ? new Gson().fromJson(data.toString(), AWSCredentialsData.class) : awsCredentialsData;
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return awsCredentialsData;
    }

    /**
     * Follows data.stream_data.stream_url, and returns null when the response failed or any level
     * is missing.
     */
    public String getStreamUrl() {
        String url = null;
        try {
            if (isSuccessful() && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                if (data != null && data.has("stream_data")) {
                    JSONObject streamData = data.getJSONObject("stream_data");
                    if (streamData != null && streamData.has("stream_url")) {
                        url = streamData.getString("stream_url");
                    }
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            AnalyticsTracker.getInstance().noOpTrackFour(0, e.getMessage(), "Thrown to indicate a problem with the JSON API", e.toString());
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Expects data to be a top-level array and maps each element onto a ChartObject in order.
     */
    public ArrayList<ChartObject> getChartObjects() {
        ArrayList<ChartObject> chartObjects = new ArrayList<>();
        if(isSuccessful()) {
            try {
                Gson gson = new Gson();
                if (json.has("data")) {
                    // If data is an object rather than an array, this throws, the error is caught,
                    // and an empty list is returned.
                    JSONArray data = json.getJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            chartObjects.add(gson.fromJson(data.get(i).toString(), ChartObject.class));
                        }
                    }
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return chartObjects;
    }
}
