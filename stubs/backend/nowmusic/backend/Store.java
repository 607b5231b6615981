package nowmusic.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
    static final int PLAYLIST_LIMIT = 20;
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
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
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

    void removeDevice(User u, Device d) {
        u.devices.remove(d);
        if (u.activeDevice == d) u.activeDevice = null;
        tokens.values().removeIf(s -> s.device == d);
    }

    // ---- JSON shapes the app's object classes parse

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("mobile_number", u.mobileNumber);
        o.addProperty("name", u.name);
        o.addProperty("expiry_date", u.expiryDate);
        o.addProperty("created_at", u.createdAt);
        o.addProperty("optin_push_releases", u.optinPush);
        o.addProperty("optin_newsletter", u.optinNewsletter);
        o.addProperty("first_subscribed_at", u.firstSubscribedAt);
        o.addProperty("gender", u.gender);
        o.addProperty("birth_date", u.birthDate);
        o.addProperty("month_index", 0);
        o.addProperty("unlock_limit", 0);
        o.addProperty("subscription_name", u.subscriptionName);
        o.addProperty("current_subscription_state", u.subscriptionState);
        o.addProperty("listening_points_total", 0);
        o.addProperty("milestone", 0);
        o.addProperty("password_set", u.password != null);
        JsonObject test = new JsonObject();
        test.addProperty("name", "subscription-prompt");
        test.addProperty("option", u.id % 2 == 1 ? "A" : "B");
        JsonArray tests = new JsonArray();
        tests.add(test);
        o.add("abtests", tests);
        return o;
    }

    static JsonObject deviceJson(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("device_id", d.deviceId);
        o.addProperty("friendly_name", d.friendlyName);
        return o;
    }

    static JsonObject image(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("mimetype", "image/jpeg");
        o.addProperty("ratio", 1);
        o.addProperty("extension", "jpg");
        return o;
    }

    String artistName(long id) {
        JsonObject a = artists.get(id);
        return a == null ? "Various Artists" : a.get("name").getAsString();
    }

    JsonObject artistJson(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", artistName(id));
        if (artists.containsKey(id)) o.add("image", image(artists.get(id).get("image").getAsLong()));
        return o;
    }

    /** Song as Song.java maps it; chart fields are added by the chart builder. */
    JsonObject songJson(long id) {
        JsonObject s = songs.get(id);
        if (s == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", s.get("name").getAsString());
        o.addProperty("display_artist", artistName(s.get("artist").getAsLong()));
        o.addProperty("isrc", String.format("GBNOW24%05d", id));
        o.addProperty("cline", "© 2024 Example Records");
        o.addProperty("pline", "℗ 2024 Example Records");
        o.addProperty("320_filesize", Media.mp3().length);
        o.add("image", image(s.get("image").getAsLong()));
        return o;
    }

    JsonArray songsJson(Iterable<? extends JsonElement> ids) {
        JsonArray a = new JsonArray();
        for (JsonElement e : ids) {
            JsonObject s = songJson(e.getAsLong());
            if (s != null) a.add(s);
        }
        return a;
    }

    JsonArray songsJson(List<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            JsonObject s = songJson(id);
            if (s != null) a.add(s);
        }
        return a;
    }

    /** Release as Release.java maps it, with its playlist of tracks. */
    JsonObject releaseJson(long id) {
        JsonObject r = releases.get(id);
        if (r == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", r.get("title").getAsString());
        o.addProperty("type", r.get("type").getAsString());
        o.addProperty("premium", r.has("premium") && r.get("premium").getAsBoolean());
        o.addProperty("freemium_unrestricted_playback", r.has("freemium_unrestricted_playback") && r.get("freemium_unrestricted_playback").getAsBoolean());
        o.addProperty("plays", r.get("plays").getAsString());
        o.add("image", image(r.get("image").getAsLong()));
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", id);
        playlist.addProperty("name", r.get("title").getAsString());
        playlist.add("tracks", songsJson(r.getAsJsonArray("tracks")));
        o.add("playlist", playlist);
        return o;
    }

    /** A chart category's latest chart: {id, chart_tracks[Song + position, previous, weeks]}. */
    JsonObject chartJson(JsonObject category) {
        JsonObject chart = new JsonObject();
        chart.addProperty("id", category.get("chart_id").getAsLong());
        JsonArray tracks = new JsonArray();
        int position = 1;
        for (JsonElement e : category.getAsJsonArray("tracks")) {
            JsonArray t = e.getAsJsonArray();
            JsonObject s = songJson(t.get(0).getAsLong());
            s.addProperty("position", position++);
            s.addProperty("previous_chart_position", t.get(1).getAsInt());
            s.addProperty("weeks_in_chart", t.get(2).getAsInt());
            tracks.add(s);
        }
        chart.add("chart_tracks", tracks);
        return chart;
    }

    JsonObject chartCategoryJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.get("id").getAsLong());
        o.addProperty("name", c.get("name").getAsString());
        o.addProperty("colour_1", c.get("colour_1").getAsString());
        o.addProperty("colour_2", c.get("colour_2").getAsString());
        o.add("image", image(c.get("image").getAsLong()));
        JsonObject latest = new JsonObject();
        latest.add("chart", chartJson(c));
        o.add("latest_chart", latest);
        return o;
    }

    JsonObject playlistJson(Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("client_uuid", p.clientUuid);
        o.addProperty("title", p.title);
        o.add("tracks", songsJson(p.tracks));
        return o;
    }

    List<Playlist> playlistsOf(User u) {
        List<Playlist> list = new ArrayList<>();
        for (Playlist p : playlists.values()) if (p.userId == u.id) list.add(p);
        return list;
    }
}
