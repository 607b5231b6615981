package nowmusic.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the NOW Music backend API, its search service (Algolia), its lyrics service and
 * the media/image hosts, which cannot be had here: a small working server on the JDK's
 * com.sun.net.httpserver, over an in-memory store (Store) seeded from catalogue.json. It answers
 * in the envelope ApiResponse parses ({status, status_code, message, data}); routes are in Api
 * (API, lyrics, media, images, Kinesis) and Search (Algolia's shape). Run alone with
 * {@code BackendServer <port>}; tests use {@code BackendServer.start(0)}.
 *
 * All its routes hang off the one context "/", so endpoint classes of other helpers registered on
 * {@link #httpServer()} under their own paths take precedence for those paths.
 */
public final class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    final Store store = new Store();
    private final Api api = new Api(store);
    private final Search search = new Search(store);

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement could not start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpServer httpServer() {
        return server;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("NOW Music backend replacement listening on " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = Req.read(ex);
            String p = req.path;
            if (p.startsWith("/search/")) {
                synchronized (store) {
                    reply = search.handle(req);
                }
            } else {
                reply = api.handle(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "exception", "Server error: " + e, null);
        }
        reply.send(ex);
    }

    /** A request: method, path, headers and the merged parameters (query string, then JSON or form body). */
    static final class Req {
        String method, path, rawQuery, host;
        HttpExchange exchange;
        JsonObject params = new JsonObject();
        JsonElement body;

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.exchange = ex;
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
            r.rawQuery = ex.getRequestURI().getRawQuery();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
            form(r.rawQuery, r.params);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!text.isEmpty()) {
                if (text.startsWith("{") || text.startsWith("[") || type.contains("json")) {
                    try {
                        r.body = JsonParser.parseString(text);
                        if (r.body.isJsonObject()) r.body.getAsJsonObject().entrySet().forEach(e -> r.params.add(e.getKey(), e.getValue()));
                    } catch (RuntimeException e) {
                        r.body = new JsonPrimitive(text);
                    }
                } else {
                    form(text, r.params);
                }
            }
            // Laravel-style method spoofing: a POST form carrying _method=DELETE/PUT
            String spoof = r.str("_method");
            if (spoof != null && r.method.equals("POST")) r.method = spoof.toUpperCase();
            return r;
        }

        /** Form fields as strings; repeated keys and "key[]" become arrays. */
        private static void form(String query, JsonObject into) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                boolean list = k.endsWith("[]");
                if (list) k = k.substring(0, k.length() - 2);
                JsonElement old = into.get(k);
                if (old != null && old.isJsonArray()) old.getAsJsonArray().add(v);
                else if (old != null || list) {
                    JsonArray a = new JsonArray();
                    if (old != null) a.add(old);
                    a.add(v);
                    into.add(k, a);
                } else into.addProperty(k, v);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The first of the keys present as a non-blank text, or null. */
        String str(String... keys) {
            for (String k : keys) {
                JsonElement e = params.get(k);
                if (e != null && !e.isJsonNull()) {
                    String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                    if (!s.isBlank()) return s.trim();
                }
            }
            return null;
        }

        Boolean bool(String key) {
            String s = str(key);
            if (s == null) return null;
            return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes");
        }

        boolean has(String key) {
            return params.has(key);
        }

        /** Ids given as a JSON array, repeated form keys, or a comma-separated text; null if absent. */
        List<Long> longs(String... keys) {
            for (String key : keys) {
                JsonElement e = params.get(key);
                if (e == null || e.isJsonNull()) continue;
                List<Long> out = new ArrayList<>();
                if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("[")) e = JsonParser.parseString(e.getAsString());
                if (e.isJsonArray()) {
                    for (JsonElement x : e.getAsJsonArray()) addIds(x.getAsString(), out);
                } else addIds(e.getAsString(), out);
                return out;
            }
            return null;
        }

        private static void addIds(String text, List<Long> out) {
            for (String s : text.split("[,\\s]+")) if (!s.isBlank()) out.add(Long.parseLong(s.trim()));
        }
    }

    /** What a handler answers: an envelope, any JSON, or raw bytes. */
    static final class Reply {
        final int http;
        final byte[] bytes;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int http, byte[] bytes, String contentType) {
            this.http = http;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        static Reply json(int http, JsonElement body) {
            return new Reply(http, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply envelope(int http, String status, String message, JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            o.addProperty("status_code", http);
            o.addProperty("message", message);
            o.add("data", data == null ? new JsonObject() : data);
            return json(http, o);
        }

        static Reply ok(JsonElement data) {
            return envelope(200, "success", "OK", data);
        }

        static Reply created(JsonElement data) {
            return envelope(201, "success", "Created", data);
        }

        static Reply error(int http, String status, String message, JsonElement data) {
            return envelope(http, status, message, data);
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(http, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
            if (!head && bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
            ex.close();
        }
    }
}
