package nowmusic.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the install-attribution tracker host (setting nowmusic.trackerUrl): POST /track/kvinit answers the
 * tracker's settings (what KvInitParams parses); POST /track/json takes the install / event payloads. Every body
 * posted is kept, newest last, in {@link #trackerPosts}.
 */
public final class AnalyticsEndpoints {
    public static final List<String> trackerPosts = Collections.synchronizedList(new ArrayList<>());

    private static final String KVINIT = "{\"flags\":{\"session_tracking\":\"full\",\"resend_initial\":false,"
            + "\"delay_for_referrer_data\":0,\"kvinit_wait\":60,\"kvtracker_wait\":60,\"getattribution_wait\":7,"
            + "\"location_accuracy\":50,\"location_timeout\":15,\"location_staleness\":15,\"send_id_updates\":false},"
            + "\"blacklist\":[],\"whitelist\":[],\"eventname_blacklist\":[],\"msg\":[]}";

    private AnalyticsEndpoints() {
    }

    public static void register(HttpServer server) {
        server.createContext("/track/kvinit", exchange -> answer(exchange, KVINIT));
        server.createContext("/track/json", exchange -> answer(exchange, "{\"success\":\"1\"}"));
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        trackerPosts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
