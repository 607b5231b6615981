package nowmusic.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend replacement's in-memory store: the catalogue read from catalogue.json (songs,
 * releases, charts, lenses, stations, promos, popups, lyrics) and the state that requests build up
 * (users, tokens, devices, playlists, feedback, Kinesis records). It starts with no users. Callers
 * hold the store's lock (synchronized on it) while they read or change it.
 */
final class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int DEVICE_LIMIT = 3;
    static final int PLAYLIST_LIMIT = 50; // the app lets a user make 50 (PlaylistsDialogAdapter, BaseActivity.addSongToNewPlaylist)
    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject data;
    final Map<Long, JsonObject> artists = new LinkedHashMap<>(), songs = new LinkedHashMap<>(),
            releases = new LinkedHashMap<>(), charts = new LinkedHashMap<>(), lenses = new LinkedHashMap<>(),
            stations = new LinkedHashMap<>();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> tokens = new LinkedHashMap<>();
    final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    final Map<String, List<String>> kinesis = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>(), passwordResets = new ArrayList<>();
    int nextUserId = 1, nextDeviceId = 1, nextPlaylistId = 1;

    static final class User {
        int id;
        String email, password, name, mobileNumber, gender, birthDate, createdAt, expiryDate,
                firstSubscribedAt, subscriptionName, facebookToken, developerPayload;
        boolean optinPush, optinNewsletter;
        int subscriptionState;
        final List<Device> devices = new ArrayList<>();
        Device activeDevice;
        final Map<String, String> pushTokens = new LinkedHashMap<>(); // device id (or "") -> push token
    }

    static final class Device {
        int id;
        String deviceId, friendlyName;
    }

    static final class Session {
        final User user;
        final Device device;
        Session(User user, Device device) { this.user = user; this.device = device; }
    }

    static final class Playlist {
        int id, userId;
        String title, clientUuid;
        List<Long> tracks = new ArrayList<>();
    }

    Store() {
        data = load();
        index(data, "artists", artists);
        index(data, "songs", songs);
        index(data, "releases", releases);
        index(data, "charts", charts);
        index(data, "lenses", lenses);
        index(data, "stations", stations);
        for (JsonElement e : data.getAsJsonArray("popular_searches")) {
            searchCounts.put(e.getAsJsonObject().get("term").getAsString(), e.getAsJsonObject().get("count").getAsInt());
        }
    }

    /** catalogue.json from the class path (test resources), else from the source tree. */
    private static JsonObject load() {
        try (InputStream in = Store.class.getResourceAsStream("catalogue.json")) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            return JsonParser.parseString(Files.readString(Path.of("stubs/backend/nowmusic/backend/catalogue.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.json not found", e);
        }
    }

    private static void index(JsonObject data, String key, Map<Long, JsonObject> into) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            into.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String randomChars(int n, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String sha1(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    // ---- users, tokens, devices

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    String issueToken(User user, Device device) {
        String token = randomHex(20);
        tokens.put(token, new Session(user, device));
        return token;
    }

    static void setPassword(User u, String password) {
        u.password = sha1(u.id + ":" + password);
    }

    static boolean checkPassword(User u, String password) {
        return u.password != null && password != null && u.password.equals(sha1(u.id + ":" + password));
    }

    /** The premium gate the app applies (BillingManager.isCancelledSubscriber): bit 4 while not expired. */
    static boolean isPremium(User u) {
        if ((u.subscriptionState & 4) != 4) return false;
        return u.expiryDate == null || u.expiryDate.isEmpty()
                || LocalDateTime.parse(u.expiryDate, DATE_TIME).isAfter(LocalDateTime.now(ZoneOffset.UTC));
    }

    Device findDevice(User u, String deviceId) {
        for (Device d : u.devices) if (d.deviceId.equals(deviceId)) return d;
        return null;
    }

    /** Registers the device for the user; null when the user is at the device limit. */
    Device addDevice(User u, String deviceId, String friendlyName) {
        Device d = findDevice(u, deviceId);
        if (d != null) return d;
        if (u.devices.size() >= DEVICE_LIMIT) return null;
        d = new Device();
        d.id = nextDeviceId++;
        d.deviceId = deviceId;
        d.friendlyName = friendlyName == null || friendlyName.isBlank() ? "Android device" : friendlyName;
        u.devices.add(d);
        return d;
    }

    /** The device's sessions stay: its next requests are refused while the account is at its limit (Api). */
    void removeDevice(User u, Device d) {
        u.devices.remove(d);
        if (u.activeDevice == d) u.activeDevice = null;
    }

    // ---- JSON shapes the app's object classes parse

    /** A JSON object from key, value pairs (JSON elements, numbers, booleans, texts or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return o;
    }

    static JsonArray array(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object x : items) a.add(x instanceof JsonElement ? (JsonElement) x : new JsonPrimitive(x.toString()));
        return a;
    }

    /** User as User.UserDeserializer reads it (A/B test option alternating by id). */
    JsonObject userJson(User u) {
        return obj("id", u.id, "email", u.email, "mobile_number", u.mobileNumber, "name", u.name, "expiry_date", u.expiryDate,
                "created_at", u.createdAt, "optin_push_releases", u.optinPush, "optin_newsletter", u.optinNewsletter,
                "first_subscribed_at", u.firstSubscribedAt, "gender", u.gender, "birth_date", u.birthDate, "month_index", 0,
                "unlock_limit", 0, "subscription_name", u.subscriptionName, "current_subscription_state", u.subscriptionState,
                "listening_points_total", 0, "milestone", 0, "password_set", u.password != null,
                "abtests", array(List.of(obj("name", "subscription-prompt", "option", u.id % 2 == 1 ? "A" : "B"))));
    }

    static JsonObject deviceJson(Device d) {
        return obj("id", d.id, "device_id", d.deviceId, "friendly_name", d.friendlyName);
    }

    JsonArray devicesJson(User u) {
        JsonArray a = new JsonArray();
        u.devices.forEach(d -> a.add(deviceJson(d)));
        return a;
    }

    static JsonObject image(long id) {
        return obj("id", id, "mimetype", "image/jpeg", "ratio", 1, "extension", "jpg");
    }

    String artistName(long id) {
        JsonObject a = artists.get(id);
        return a == null ? "Various Artists" : a.get("name").getAsString();
    }

    JsonObject artistJson(long id) {
        JsonObject o = obj("id", id, "name", artistName(id));
        if (artists.containsKey(id)) o.add("image", image(artists.get(id).get("image").getAsLong()));
        return o;
    }

    /** Song as Song.java maps it; the chart builders add position, previous position and weeks. */
    JsonObject songJson(long id) {
        JsonObject s = songs.get(id);
        return s == null ? null : obj("id", id, "name", s.get("name").getAsString(), "display_artist", artistName(s.get("artist").getAsLong()),
                "isrc", String.format("GBNOW24%05d", id), "cline", "© 2024 Example Records", "pline", "℗ 2024 Example Records",
                "320_filesize", Media.mp3().length, "image", image(s.get("image").getAsLong()));
    }

    JsonArray songsJson(Iterable<?> ids) {
        JsonArray a = new JsonArray();
        for (Object id : ids) {
            JsonObject s = songJson(id instanceof JsonElement ? ((JsonElement) id).getAsLong() : (Long) id);
            if (s != null) a.add(s);
        }
        return a;
    }

    /** Release as Release.java maps it, with its playlist of tracks. */
    JsonObject releaseJson(long id) {
        JsonObject r = releases.get(id);
        if (r == null) return null;
        String title = r.get("title").getAsString();
        return obj("id", id, "title", title, "type", r.get("type").getAsString(), "premium", flag(r, "premium"),
                "freemium_unrestricted_playback", flag(r, "freemium_unrestricted_playback"), "plays", r.get("plays").getAsString(),
                "image", image(r.get("image").getAsLong()),
                "playlist", obj("id", id, "name", title, "tracks", songsJson(r.getAsJsonArray("tracks"))));
    }

    static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** A chart category's latest chart: {id, chart_tracks[Song + position, previous, weeks]}. */
    JsonObject chartJson(JsonObject category) {
        JsonArray tracks = new JsonArray();
        for (JsonElement e : category.getAsJsonArray("tracks")) {
            JsonArray t = e.getAsJsonArray();
            JsonObject s = songJson(t.get(0).getAsLong());
            s.addProperty("position", tracks.size() + 1);
            s.addProperty("previous_chart_position", t.get(1).getAsInt());
            s.addProperty("weeks_in_chart", t.get(2).getAsInt());
            tracks.add(s);
        }
        return obj("id", category.get("chart_id").getAsLong(), "chart_tracks", tracks);
    }

    JsonObject chartCategoryJson(JsonObject c) {
        return obj("id", c.get("id").getAsLong(), "name", c.get("name").getAsString(), "colour_1", c.get("colour_1").getAsString(),
                "colour_2", c.get("colour_2").getAsString(), "image", image(c.get("image").getAsLong()),
                "latest_chart", obj("chart", chartJson(c)));
    }

    JsonObject playlistJson(Playlist p) {
        return obj("id", p.id, "client_uuid", p.clientUuid, "title", p.title, "tracks", songsJson(p.tracks));
    }

    List<Playlist> playlistsOf(User u) {
        List<Playlist> list = new ArrayList<>();
        for (Playlist p : playlists.values()) if (p.userId == u.id) list.add(p);
        return list;
    }
}
