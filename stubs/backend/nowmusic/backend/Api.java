package nowmusic.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nowmusic.backend.BackendServer.Reply;
import nowmusic.backend.BackendServer.Req;
import nowmusic.backend.Store.Device;
import nowmusic.backend.Store.Playlist;
import nowmusic.backend.Store.Session;
import nowmusic.backend.Store.User;

import static nowmusic.backend.Store.obj;

/**
 * The backend replacement's routes other than search: the API under /oauth and /api/v1 (paths of
 * ApiEndpoints plus the shared contract's stream, download, release, popup and lyrics paths), the
 * lyrics service, media and image hosts, and a Kinesis stand-in. Errors come in the forms
 * ApiResponse.getError maps: validation_error with per-field message arrays, login_required with
 * "Unauthenticated.", too_many_devices, and error with "An active subscription is required".
 */
final class Api {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^(?:0|\\+?44)(?:\\d\\s?){9,10}$");
    private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)(?:\\.\\w+)?$");

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    Reply handle(Req r) {
        String p = r.path;
        if (p.startsWith("/images/")) {
            Matcher m = LAST_NUMBER.matcher(p);
            return new Reply(200, Media.png(p.replaceAll("/\\d+\\.\\w+$", ""), m.find() ? Integer.parseInt(m.group(1)) : 300), "image/png");
        }
        if (p.matches("/media/\\d+\\.mp3")) return media(r);
        synchronized (store) {
            if (p.equals("/lyrics")) return lyrics(r);
            if (p.startsWith("/kinesis/")) return kinesis(r, p.substring("/kinesis/".length()));
            if (p.equals("/oauth/token")) return login(r);
            if (p.startsWith("/api/v1/")) return api(r, p.substring("/api/v1".length()));
        }
        return notFound();
    }

    private static Reply notFound() {
        return Reply.error(404, "error", "Not found", null);
    }

    private static Reply unauthenticated() {
        return Reply.error(401, "login_required", "Unauthenticated.", null);
    }

    private static Reply invalid(JsonObject errors) {
        return Reply.error(422, "validation_error", "The given data was invalid.", errors);
    }

    private static Reply invalid(String field, String message) {
        return invalid(obj(field, Store.array(List.of(message))));
    }

    private static void fail(JsonObject errors, String field, String message) {
        if (!errors.has(field)) errors.add(field, new JsonArray());
        errors.getAsJsonArray(field).add(message);
    }

    // ---- media, lyrics, Kinesis

    /** The generated MP3, honouring a "bytes=start-[end]" range (players seek with Range requests). */
    private static Reply media(Req r) {
        byte[] all = Media.mp3();
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.header("Range")));
        int start = m.matches() ? Math.min(Integer.parseInt(m.group(1)), all.length) : 0;
        int end = m.matches() && !m.group(2).isEmpty() ? Math.min(all.length - 1, Integer.parseInt(m.group(2))) : all.length - 1;
        byte[] part = java.util.Arrays.copyOfRange(all, start, Math.max(start, end + 1));
        Reply reply = new Reply(m.matches() ? 206 : 200, part, "audio/mpeg");
        reply.headers.put("Accept-Ranges", "bytes");
        if (m.matches()) reply.headers.put("Content-Range", "bytes " + start + "-" + (start + part.length - 1) + "/" + all.length);
        return reply;
    }

    /**
     * Lyrics service: q is "artistname:A,trackname:T" or "isrc:X". Answers the raw
     * {track:{writer, copyright, lrc:[{lrc_timestamp, milliseconds, duration, line}]}} that
     * LyricsResponse parses, or a 404 envelope when the song or its lyrics are unknown.
     */
    private Reply lyrics(Req r) {
        String q = r.str("q");
        Long songId = null;
        if (q != null && q.startsWith("isrc:")) {
            String isrc = q.substring(5).trim();
            for (long id : store.songs.keySet()) if (String.format("GBNOW24%05d", id).equalsIgnoreCase(isrc)) songId = id;
        } else if (q != null && q.startsWith("artistname:") && q.contains(",trackname:")) {
            int cut = q.indexOf(",trackname:");
            String artist = q.substring("artistname:".length(), cut).trim(), track = q.substring(cut + ",trackname:".length()).trim();
            for (JsonObject s : store.songs.values()) {
                if (s.get("name").getAsString().equalsIgnoreCase(track) && store.artistName(s.get("artist").getAsLong()).equalsIgnoreCase(artist)) {
                    songId = s.get("id").getAsLong();
                }
            }
        }
        JsonObject lyrics = store.data.getAsJsonObject("lyrics");
        if (songId == null || !lyrics.has(String.valueOf(songId))) return Reply.error(404, "error", "No lyrics found", null);
        JsonObject l = lyrics.getAsJsonObject(String.valueOf(songId));
        JsonArray lines = l.getAsJsonArray("lines"), lrc = new JsonArray();
        for (int i = 0; i < lines.size(); i++) {
            long ms = lines.get(i).getAsJsonArray().get(0).getAsLong();
            long next = i + 1 < lines.size() ? lines.get(i + 1).getAsJsonArray().get(0).getAsLong() : ms + 4000;
            lrc.add(obj("lrc_timestamp", String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms % 1000 / 10),
                    "milliseconds", String.valueOf(ms), "duration", String.valueOf(next - ms),
                    "line", lines.get(i).getAsJsonArray().get(1).getAsString()));
        }
        return Reply.json(200, obj("track", obj("writer", l.get("writer").getAsString(),
                "copyright", l.get("copyright").getAsString(), "lrc", lrc)));
    }

    /**
     * Kinesis stand-in: POST stores records ({"records":[base64...]} or Firehose's
     * {"Records":[{"Data":base64}]}), GET lists the stream's decoded records.
     */
    private Reply kinesis(Req r, String stream) {
        List<String> records = store.kinesis.computeIfAbsent(stream, k -> new ArrayList<>());
        if (r.method.equals("GET")) return Reply.json(200, obj("stream", stream, "records", Store.array(records)));
        JsonArray in = r.params.has("records") ? r.params.getAsJsonArray("records") : r.params.has("Records") ? r.params.getAsJsonArray("Records") : new JsonArray();
        JsonArray responses = new JsonArray();
        for (JsonElement e : in) {
            String b64 = e.isJsonObject() ? e.getAsJsonObject().get("Data").getAsString() : e.getAsString();
            records.add(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
            responses.add(obj("RecordId", Store.randomHex(16)));
        }
        return Reply.json(200, obj("FailedPutCount", 0, "Encrypted", false, "RequestResponses", responses));
    }

    // ---- auth

    private Session session(Req r) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : r.str("access_token", "token");
        if (token == null && r.rawQuery != null) token = r.rawQuery.split("&")[0]; // /hashes?<token>
        return token == null ? null : store.tokens.get(token);
    }

    private static String deviceId(Req r) {
        String id = r.str("device_id", "android_id", "uuid");
        return id != null ? id : r.header("X-Device-Id");
    }

    /**
     * Logs the user in and registers the request's device (device_id); a new device past the
     * limit answers too_many_devices with the user's devices.
     */
    private Reply signIn(User u, Req r, int http) {
        Device device = null;
        String deviceId = deviceId(r);
        if (deviceId != null) {
            device = store.addDevice(u, deviceId, r.str("friendly_name", "device_name", "device_model"));
            if (device == null) {
                return tooManyDevices(u);
            }
            u.activeDevice = device;
        }
        String token = store.issueToken(u, device);
        JsonObject data = obj("access_token", obj("id", token, "token_type", "Bearer"), "user", store.userJson(u));
        return Reply.envelope(http, "success", http == 201 ? "Created" : "OK", data);
    }

    private Reply tooManyDevices(User u) {
        return Reply.error(403, "too_many_devices", "You have reached the maximum of " + Store.DEVICE_LIMIT + " devices. Remove a device to continue.", obj("devices", store.devicesJson(u)));
    }

    private Reply login(Req r) {
        JsonObject errors = new JsonObject();
        String email = r.str("email", "username"), password = r.str("password");
        if (email == null) fail(errors, "email", "The email field is required.");
        if (password == null) fail(errors, "password", "The password field is required.");
        if (errors.size() > 0) return invalid(errors);
        User u = store.userByEmail(email);
        if (u == null) return invalid("email", "These credentials do not match our records.");
        if (!Store.checkPassword(u, password)) return invalid("password", "The password is incorrect.");
        return signIn(u, r, 200);
    }

    /** Validates the profile fields present in the request (all of them when registering). */
    private void validateProfile(Req r, User self, boolean register, JsonObject errors) {
        String name = r.str("name"), email = r.str("email"), phone = r.str("mobile_number"), gender = r.str("gender");
        if (register || r.has("name")) {
            if (name == null) fail(errors, "name", "The name field is required.");
            else if (name.length() > 255) fail(errors, "name", "The name may not be greater than 255 characters.");
        }
        if (register || email != null) {
            if (email == null) fail(errors, "email", "The email field is required.");
            else if (!EMAIL.matcher(email).matches()) fail(errors, "email", "The email must be a valid email address.");
            else if (store.userByEmail(email) != null && store.userByEmail(email) != self) fail(errors, "email", "The email has already been taken.");
        }
        if (register) {
            String password = r.str("password");
            if (password == null) fail(errors, "password", "The password field is required.");
            else if (password.length() < 8) fail(errors, "password", "The password must be at least 8 characters.");
        }
        if (register || r.has("birth_date")) {
            String birth = r.str("birth_date");
            LocalDate date = birth == null ? null : parseDate(birth);
            if (birth == null) fail(errors, "birth_date", "The birth date field is required.");
            else if (date == null) fail(errors, "birth_date", "The birth date does not match the format Y-m-d.");
            else if (date.plusYears(13).isAfter(LocalDate.now())) fail(errors, "birth_date", "You must be at least 13 years old.");
        }
        if (phone != null) {
            if (!PHONE.matcher(phone).matches()) fail(errors, "mobile_number", "The mobile number format is invalid.");
            else for (User u : store.users.values()) {
                if (u != self && phone.replaceAll("\\s", "").equals(u.mobileNumber)) fail(errors, "mobile_number", "The mobile number has already been taken.");
            }
        }
        if (gender != null && !gender.matches("[MFU]")) fail(errors, "gender", "The selected gender is invalid.");
    }

    private static LocalDate parseDate(String s) {
        for (String f : new String[]{"yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy"}) {
            try {
                return LocalDate.parse(s, DateTimeFormatter.ofPattern(f));
            } catch (RuntimeException ignored) {
                // next format
            }
        }
        return null;
    }

    private static void applyProfile(Req r, User u) {
        if (r.str("name") != null) u.name = r.str("name");
        if (r.str("email") != null) u.email = r.str("email").toLowerCase();
        if (r.str("mobile_number") != null) u.mobileNumber = r.str("mobile_number").replaceAll("\\s", "");
        if (r.str("gender") != null) u.gender = r.str("gender");
        if (r.str("birth_date") != null) u.birthDate = parseDate(r.str("birth_date")).toString();
        if (r.bool("optin_push_releases") != null) u.optinPush = r.bool("optin_push_releases");
        if (r.bool("optin_newsletter") != null) u.optinNewsletter = r.bool("optin_newsletter");
        if (r.bool("optins") != null) u.optinPush = u.optinNewsletter = r.bool("optins");
    }

    private Reply register(Req r) {
        JsonObject errors = new JsonObject();
        validateProfile(r, null, true, errors);
        if (errors.size() > 0) return invalid(errors);
        User u = new User();
        u.id = store.nextUserId++;
        Store.setPassword(u, r.str("password"));
        u.createdAt = Store.now();
        applyProfile(r, u);
        store.users.put(u.id, u);
        return signIn(u, r, 201);
    }

    /**
     * Facebook can't be reached: the token given stands for the Facebook account. Its first use
     * creates a user without a password (with the email given, if free).
     */
    private Reply facebookLogin(Req r) {
        String fbToken = r.str("access_token", "fb_token", "facebook_token", "token"), email = r.str("email");
        if (fbToken == null) return invalid("access_token", "The access token field is required.");
        for (User x : store.users.values()) if (fbToken.equals(x.facebookToken)) return signIn(x, r, 200);
        if (email != null && (!EMAIL.matcher(email).matches() || store.userByEmail(email) != null)) return invalid("email", "The email has already been taken.");
        User u = new User();
        u.id = store.nextUserId++;
        u.createdAt = Store.now();
        u.email = email != null ? email.toLowerCase() : "fb" + Store.sha1(fbToken).substring(0, 12) + "@facebook.invalid";
        u.name = r.str("name") != null ? r.str("name") : "Facebook user";
        u.facebookToken = fbToken;
        store.users.put(u.id, u);
        return signIn(u, r, 201);
    }

    // ---- /api/v1

    private Reply api(Req r, String p) {
        String m = r.method;
        switch (p) {
            case "/register": return register(r);
            case "/register/check-email": {
                String email = r.str("email");
                return Reply.ok(obj("email", email, "used", store.userByEmail(email) != null));
            }
            case "/fblogin": return facebookLogin(r);
            case "/users/password/remind": {
                String email = r.str("email");
                if (email == null) return invalid("email", "The email field is required.");
                if (store.userByEmail(email) == null) return invalid("email", "We can't find a user with that e-mail address.");
                store.passwordResets.add(obj("email", email, "token", Store.randomHex(16), "created_at", Store.now()));
                return Reply.ok(obj("email", email));
            }
            case "/users/password/resets": { // test-only: the reset requests recorded for an email (the mail the server would send)
                JsonArray sent = new JsonArray();
                for (JsonObject x : store.passwordResets) if (x.get("email").getAsString().equalsIgnoreCase(r.str("email"))) sent.add(x);
                return Reply.ok(obj("password_resets", sent));
            }
            default:
                break;
        }
        Session s = session(r);
        if (s == null) return unauthenticated();
        User u = s.user;
        // a device removed from the account (from another device) is refused, as log in refuses it, while the account is
        // at its limit; the devices list and log out stay open to it (the device-limit screen leads there)
        if (s.device != null && !u.devices.contains(s.device) && u.devices.size() >= Store.DEVICE_LIMIT
                && !p.startsWith("/users/me/devices") && !p.equals("/users/me/logout")) {
            return tooManyDevices(u);
        }
        String[] seg = p.substring(1).split("/");
        switch (p) {
            case "/users/me":
                return m.equals("GET") ? Reply.ok(store.userJson(u)) : updateUser(r, u);
            case "/users/me/password": return updatePassword(r, u);
            case "/users/me/devices": return Reply.ok(obj("devices", store.devicesJson(u)));
            case "/users/me/set-active-device": {
                String deviceId = deviceId(r);
                if (deviceId == null && s.device != null) deviceId = s.device.deviceId;
                if (deviceId == null) return invalid("device_id", "The device id field is required.");
                Device d = store.addDevice(u, deviceId, r.str("friendly_name", "device_name"));
                if (d == null) return Reply.error(403, "too_many_devices", "You have reached the maximum of " + Store.DEVICE_LIMIT + " devices.", null);
                u.activeDevice = d;
                return Reply.ok(obj("device", Store.deviceJson(d)));
            }
            case "/users/me/push-tokens": {
                if (m.equals("GET")) return Reply.ok(obj("push_tokens", Store.array(u.pushTokens.values())));
                String token = r.str("token");
                if (token == null) return invalid("token", "The token field is required.");
                String deviceId = deviceId(r);
                u.pushTokens.put(deviceId != null ? deviceId : "", token);
                return Reply.ok(obj("token", token));
            }
            case "/users/active-device":
                return Reply.ok(u.activeDevice == null ? new JsonObject() : obj("device", Store.deviceJson(u.activeDevice)));
            case "/users/me/logout":
                store.tokens.values().removeIf(x -> x == s);
                return Reply.ok(null);
            // user-charts is on for every user (the charts row and My Chart's free-tier state); My Chart's songs stay premium (myChart).
            case "/users/me/features": return Reply.ok(Store.array(List.of(obj("slug", "user-charts", "active", true))));
            case "/users/me/chart": return myChart(u);
            case "/users/me/playlists":
                return m.equals("GET") ? Reply.ok(obj("playlists", playlistsJson(u))) : savePlaylist(r, u, null);
            case "/users/me/playlists/batch": return batch(r, u);
            case "/users/me/add-subscription": {
                if (!m.equals("POST")) return notFound();
                Integer state = r.str("current_subscription_state") != null ? Integer.valueOf(r.str("current_subscription_state")) : null;
                u.subscriptionState = state != null ? state : 2 | 4;
                u.expiryDate = r.str("expiry_date") != null ? r.str("expiry_date") : LocalDateTime.now(ZoneOffset.UTC).plusDays(30).format(Store.DATE_TIME);
                u.subscriptionName = "Monthly";
                if (u.firstSubscribedAt == null) u.firstSubscribedAt = Store.now();
                return Reply.ok(store.userJson(u));
            }
            case "/users/me/remove-subscription":
                if (!m.equals("POST")) return notFound();
                u.subscriptionState = 0;
                u.expiryDate = null;
                u.subscriptionName = null;
                return Reply.ok(store.userJson(u));
            case "/feedback": {
                if (m.equals("GET")) {
                    JsonArray mine = new JsonArray();
                    for (JsonObject f : store.feedback) if (f.get("user_id").getAsInt() == u.id) mine.add(f);
                    return Reply.ok(obj("feedback", mine));
                }
                String text = r.str("text", "message", "feedback", "body");
                if (text == null) return invalid("text", "The text field is required.");
                JsonObject f = obj("id", store.feedback.size() + 1, "user_id", u.id, "text", text, "created_at", Store.now());
                store.feedback.add(f);
                return Reply.created(obj("feedback", f));
            }
            case "/analytics/credentials": return Reply.ok(obj(
                    "appDeliveryStream", "app-analytics-musicservice.example-prod",
                    "backendDeliveryStream", "analytics-musicservice.example-prod",
                    "credentials", obj("key", "ASIA" + Store.randomChars(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"),
                            "secret", Store.randomChars(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"),
                            "token", Base64.getEncoder().encodeToString(Store.randomHex(96).getBytes(StandardCharsets.US_ASCII)),
                            "expiration", LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(Store.DATE_TIME))));
            case "/presubscription":
                u.developerPayload = Store.randomHex(16);
                return Reply.ok(obj("developer_payload", u.developerPayload));
            case "/subscription":
                // Purchases can't be verified with the store here, so none is accepted; only the
                // test add-subscription call changes a user's subscription.
                return Reply.error(422, "error", "The purchase could not be verified.", null);
            case "/popups/trial": return Reply.ok(obj("popups", withImages("popups")));
            case "/collection": return Reply.ok(collection());
            case "/hashes": {
                String collection = BackendServer.GSON.toJson(collection()), charts = BackendServer.GSON.toJson(chartCategories());
                return Reply.ok(obj("hashes", Store.array(List.of(obj("hash", Store.sha1(collection + charts)),
                        obj("hash", Store.sha1(collection)), obj("hash", Store.sha1(charts))))));
            }
            case "/chart/categories": return Reply.ok(chartCategories());
            case "/artists/unlockable": return Reply.ok(obj("artists", unlockable()));
            case "/search/popular": {
                List<Map.Entry<String, Integer>> terms = new ArrayList<>(store.searchCounts.entrySet());
                terms.sort((a, b) -> b.getValue() - a.getValue());
                JsonArray searches = new JsonArray();
                terms.forEach(e -> searches.add(obj("term", e.getKey(), "count", e.getValue())));
                return Reply.ok(obj("searches", searches));
            }
            case "/content-lenses": {
                JsonArray tags = new JsonArray(), spotlight = new JsonArray();
                for (JsonObject l : store.lenses.values()) (Store.flag(l, "spotlight") ? spotlight : tags).add(term(l));
                return Reply.ok(obj("tag_groups", tags, "spotlight_tag_groups", spotlight));
            }
            case "/radio": {
                JsonArray stations = new JsonArray();
                for (JsonObject st : store.stations.values()) {
                    Set<String> names = new LinkedHashSet<>();
                    st.getAsJsonArray("tracks").forEach(t -> names.add(store.artistName(store.songs.get(t.getAsLong()).get("artist").getAsLong())));
                    JsonArray artists = new JsonArray();
                    names.forEach(n -> artists.add(obj("name", n)));
                    stations.add(obj("id", st.get("id").getAsInt(), "name", st.get("name").getAsString(), "description", st.get("description").getAsString(),
                            "color", st.get("color").getAsString(), "image", Store.image(st.get("image").getAsLong()), "artists", artists));
                }
                return Reply.ok(obj("stations", stations));
            }
            default:
                break;
        }
        // paths with an id
        if (p.startsWith("/users/me/devices/") && seg.length == 4) {
            for (Device d : u.devices) {
                if (String.valueOf(d.id).equals(seg[3]) || d.deviceId.equals(seg[3])) {
                    store.removeDevice(u, d);
                    return Reply.ok(null);
                }
            }
            return notFound();
        }
        if (p.startsWith("/users/me/playlists/") && seg.length == 4) {
            Playlist pl = seg[3].matches("\\d+") ? store.playlists.get(Integer.parseInt(seg[3])) : null;
            if (pl == null || pl.userId != u.id) return notFound();
            if (m.equals("GET")) return Reply.ok(obj("playlist", store.playlistJson(pl)));
            if (!m.equals("DELETE")) return savePlaylist(r, u, pl);
            store.playlists.remove(pl.id);
            return Reply.ok(null);
        }
        if (seg.length == 2 && seg[0].equals("releases")) {
            JsonObject release = seg[1].matches("\\d+") ? store.releaseJson(Long.parseLong(seg[1])) : null;
            return release == null ? notFound() : Reply.ok(obj("release", release));
        }
        if (seg.length == 2 && seg[0].equals("chart")) {
            JsonObject c = seg[1].matches("\\d+") ? store.charts.get(Long.parseLong(seg[1])) : null;
            return c == null ? notFound() : Reply.ok(obj("chart", store.chartJson(c)));
        }
        if (seg.length == 2 && seg[0].equals("content-lenses")) return lens(seg[1]);
        if (seg.length == 2 && seg[0].equals("radio")) return station(r, seg[1]);
        if (seg.length == 3 && seg[0].equals("songs") && seg[1].matches("\\d+") && store.songs.containsKey(Long.parseLong(seg[1]))) {
            if (seg[2].equals("stream")) {
                return Reply.ok(obj("stream_data", obj("stream_url", "http://" + r.host + "/media/" + seg[1] + ".mp3", "expires_at",
                        LocalDateTime.now(ZoneOffset.UTC).plusHours(1).format(Store.DATE_TIME))));
            }
            if (seg[2].equals("download")) return new Reply(200, Media.mp3(), "audio/mpeg");
        }
        return notFound();
    }

    private Reply updateUser(Req r, User u) {
        JsonObject errors = new JsonObject();
        validateProfile(r, u, false, errors);
        if (errors.size() > 0) return invalid(errors);
        String email = r.str("email");
        if (email != null && !email.equalsIgnoreCase(u.email) && u.password != null) {
            String current = r.str("current_password", "password");
            if (current == null) return Reply.error(403, "error", "You must enter your current password to update your password or email address", null);
            if (!Store.checkPassword(u, current)) return invalid("current_password", "The current password is incorrect.");
        }
        applyProfile(r, u);
        return Reply.ok(store.userJson(u));
    }

    private Reply updatePassword(Req r, User u) {
        JsonObject errors = new JsonObject();
        String current = r.str("current_password", "old_password"), password = r.str("password", "new_password"),
                confirmation = r.str("password_confirmation");
        if (u.password != null) {
            if (current == null) fail(errors, "current_password", "The current password field is required.");
            else if (!Store.checkPassword(u, current)) fail(errors, "current_password", "The current password is incorrect.");
        }
        if (password == null) fail(errors, "password", "The password field is required.");
        else if (password.length() < 8) fail(errors, "password", "The password must be at least 8 characters.");
        else if (confirmation != null && !confirmation.equals(password)) fail(errors, "password_confirmation", "The password confirmation does not match.");
        if (errors.size() > 0) return invalid(errors);
        Store.setPassword(u, password);
        return Reply.ok(store.userJson(u));
    }

    /** My Chart (premium): the songs of the user's playlists ranked by how often they appear, then the top chart. */
    private Reply myChart(User u) {
        if (!Store.isPremium(u)) return Reply.error(403, "error", "An active subscription is required", null);
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Playlist pl : store.playlistsOf(u)) for (long id : pl.tracks) counts.merge(id, 1, Integer::sum);
        List<Long> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        for (JsonElement t : store.charts.values().iterator().next().getAsJsonArray("tracks")) {
            if (ids.size() < 10 && !ids.contains(t.getAsJsonArray().get(0).getAsLong())) ids.add(t.getAsJsonArray().get(0).getAsLong());
        }
        JsonArray tracks = store.songsJson(ids);
        for (int i = 0; i < tracks.size(); i++) tracks.get(i).getAsJsonObject().addProperty("position", i + 1);
        return Reply.ok(obj("chart", obj("id", 1000 + u.id, "chart_tracks", tracks)));
    }

    /** Creates (id null) or updates a playlist; a create with a known client_uuid updates that one. */
    private Reply savePlaylist(Req r, User u, Playlist pl) {
        if (pl == null && r.str("client_uuid") != null) {
            for (Playlist x : store.playlistsOf(u)) if (x.clientUuid.equals(r.str("client_uuid"))) pl = x;
        }
        JsonObject errors = new JsonObject();
        String title = r.str("title", "name");
        List<Long> tracks = r.longs("library_resource_ids", "tracks", "track_ids");
        if (pl == null && title == null) fail(errors, "title", "The title field is required.");
        if (title != null && title.length() > 255) fail(errors, "title", "The title may not be greater than 255 characters.");
        if (tracks != null) for (long id : tracks) {
            if (!store.songs.containsKey(id)) fail(errors, "library_resource_ids", "The selected library resource id " + id + " is invalid.");
        }
        if (errors.size() > 0) return invalid(errors);
        boolean create = pl == null;
        if (create) {
            if (store.playlistsOf(u).size() >= Store.PLAYLIST_LIMIT) {
                return Reply.error(422, "validation_error", "No more playlists are permitted.", obj("playlist", "No more playlists are permitted."));
            }
            pl = new Playlist();
            pl.id = store.nextPlaylistId++;
            pl.userId = u.id;
            pl.clientUuid = r.str("client_uuid") != null ? r.str("client_uuid") : java.util.UUID.randomUUID().toString();
            store.playlists.put(pl.id, pl);
        }
        if (title != null) pl.title = title;
        if (tracks != null) pl.tracks = new ArrayList<>(tracks);
        JsonObject data = obj("playlist", store.playlistJson(pl));
        return create ? Reply.created(data) : Reply.ok(data);
    }

    /** {"playlists":[{id?, title, client_uuid, library_resource_ids}]}: each saved as by savePlaylist. */
    private Reply batch(Req r, User u) {
        JsonElement list = r.body != null && r.body.isJsonArray() ? r.body : r.params.get("playlists");
        if (list != null && list.isJsonPrimitive()) list = JsonParser.parseString(list.getAsString());
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                Req one = new Req();
                one.exchange = r.exchange;
                one.method = "POST";
                one.params = e.getAsJsonObject();
                Playlist pl = one.str("id") != null && one.str("id").matches("\\d+") ? store.playlists.get(Integer.parseInt(one.str("id"))) : null;
                if (pl != null && pl.userId != u.id) return notFound();
                Reply reply = savePlaylist(one, u, pl);
                if (reply.http >= 300) return reply;
            }
        }
        return Reply.ok(obj("playlists", playlistsJson(u)));
    }

    private JsonArray playlistsJson(User u) {
        JsonArray a = new JsonArray();
        store.playlistsOf(u).forEach(pl -> a.add(store.playlistJson(pl)));
        return a;
    }

    // ---- catalogue

    /** The catalogue's entries under key, with each image id expanded to an image object. */
    private JsonArray withImages(String key) {
        JsonArray a = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.add("image", Store.image(o.get("image").getAsLong()));
            a.add(o);
        }
        return a;
    }

    /** A lens as CategoryTerm maps it. */
    private static JsonObject term(JsonObject l) {
        return obj("id", l.get("id").getAsInt(), "name", l.get("name").getAsString(), "color", l.get("color").getAsString(), "image", Store.image(l.get("image").getAsLong()));
    }

    private JsonObject collection() {
        JsonArray categories = new JsonArray(), spotlight = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray releases = new JsonArray();
            for (JsonElement id : c.getAsJsonArray("releases")) releases.add(store.releaseJson(id.getAsLong()));
            categories.add(obj("id", c.get("id").getAsInt(), "name", c.get("name").getAsString(), "releases", releases));
        }
        for (JsonObject l : store.lenses.values()) if (Store.flag(l, "spotlight")) spotlight.add(term(l));
        return obj("promo", withImages("promos"), "spotlight_tag_groups", spotlight, "categories", categories);
    }

    private JsonArray chartCategories() {
        JsonArray a = new JsonArray();
        store.charts.values().forEach(c -> a.add(store.chartCategoryJson(c)));
        return a;
    }

    private JsonArray unlockable() {
        JsonArray a = new JsonArray();
        for (JsonElement e : store.data.getAsJsonArray("unlockable_artists")) {
            JsonObject x = e.getAsJsonObject();
            JsonObject artist = store.artistJson(x.get("artist").getAsLong());
            artist.addProperty("album_count", x.get("album_count").getAsInt());
            artist.addProperty("color", x.get("color").getAsString());
            artist.addProperty("updated_at", Store.now());
            a.add(artist);
        }
        return a;
    }

    /** A content lens: its chart categories (as releases), collection items and library releases. */
    private Reply lens(String id) {
        JsonObject l = id.matches("\\d+") ? store.lenses.get(Long.parseLong(id)) : null;
        if (l == null) return notFound();
        JsonArray charts = new JsonArray(), items = new JsonArray(), library = new JsonArray();
        for (JsonElement c : l.getAsJsonArray("chart_categories")) {
            JsonObject cat = store.charts.get(c.getAsLong());
            charts.add(obj("id", cat.get("id").getAsLong(), "title", cat.get("name").getAsString(), "type", "chart",
                    "image", Store.image(cat.get("image").getAsLong()), "premium", false, "freemium_unrestricted_playback", false));
        }
        for (JsonElement c : l.getAsJsonArray("collection_items")) items.add(store.releaseJson(c.getAsLong()));
        for (JsonElement c : l.getAsJsonArray("library_releases")) library.add(store.releaseJson(c.getAsLong()));
        return Reply.ok(obj("id", l.get("id").getAsInt(), "name", l.get("name").getAsString(), "chart_categories", charts,
                "collection_items", items, "library_releases", library, "library_resources", new JsonArray()));
    }

    /**
     * A radio station's next tracks, shuffled, without the recently played ones (ids in
     * recently_played / recent / exclude) while more than two remain. The station is found by id,
     * else by its position in the list.
     */
    private Reply station(Req r, String idx) {
        JsonObject st = idx.matches("\\d+") ? store.stations.get(Long.parseLong(idx)) : null;
        if (st == null && idx.matches("\\d+") && Integer.parseInt(idx) < store.stations.size()) {
            st = new ArrayList<>(store.stations.values()).get(Integer.parseInt(idx));
        }
        if (st == null) return notFound();
        List<Long> ids = new ArrayList<>();
        st.getAsJsonArray("tracks").forEach(e -> ids.add(e.getAsLong()));
        List<Long> recent = null;
        try {
            recent = r.longs("recently_played", "recent", "exclude");
        } catch (RuntimeException ignored) {
            // not a list of ids: nothing to leave out
        }
        if (recent != null) {
            List<Long> rest = new ArrayList<>(ids);
            rest.removeAll(recent);
            if (rest.size() > 2) ids.retainAll(rest);
        }
        Collections.shuffle(ids, new Random());
        return Reply.ok(obj("id", st.get("id").getAsInt(), "name", st.get("name").getAsString(), "tracks", store.songsJson(ids)));
    }

}
