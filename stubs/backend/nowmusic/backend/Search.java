package nowmusic.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nowmusic.backend.BackendServer.Reply;
import nowmusic.backend.BackendServer.Req;

/**
 * Stands in for the app's search service (Algolia) over the catalogue. Two indices: "search"
 * (releases as audiorelease / nowrelease objects and charts, with artist and tracks) and
 * "suggest" (songs as audioresource / track objects). Routes: POST /search/{index} (contract) and
 * Algolia's /1/indexes/{index}/query, each with {query, page, hitsPerPage, filters, facetFilters,
 * restrictSearchableAttributes} as JSON fields or in an Algolia "params" string; multi-query
 * POST /search/queries and /1/indexes/* /queries with {"requests":[{indexName, ...}]}. Answers in
 * Algolia's shape: {hits[... _highlightResult], nbHits, page, nbPages, hitsPerPage, query}, and
 * {results:[...]} for multi-queries. Queries on the "search" index count towards popular searches.
 */
final class Search {

    private final Store store;
    private final Map<String, List<JsonObject>> indices = new LinkedHashMap<>();
    private String lastCounted = "";
    private long lastCountedAt;

    Search(Store store) {
        this.store = store;
        List<JsonObject> search = new ArrayList<>(), suggest = new ArrayList<>();
        for (JsonObject r : store.releases.values()) {
            long id = r.get("id").getAsLong();
            JsonObject rec = new JsonObject();
            rec.addProperty("objectID", "release_" + id);
            rec.addProperty("id", String.valueOf(id));
            rec.addProperty("object", r.get("object").getAsString());
            rec.addProperty("type", r.get("type").getAsString());
            rec.addProperty("name", r.get("title").getAsString());
            rec.addProperty("premium", r.has("premium") && r.get("premium").getAsBoolean());
            rec.addProperty("freemium_unrestricted_playback", r.has("freemium_unrestricted_playback") && r.get("freemium_unrestricted_playback").getAsBoolean());
            rec.add("image", Store.image(r.get("image").getAsLong()));
            if (r.has("artist")) rec.add("artist", store.artistJson(r.get("artist").getAsLong()));
            rec.add("tracks", tracks(r.getAsJsonArray("tracks"), false));
            search.add(rec);
        }
        for (JsonObject c : store.charts.values()) {
            JsonObject rec = new JsonObject();
            rec.addProperty("objectID", "chart_" + c.get("id").getAsLong());
            rec.addProperty("id", c.get("id").getAsString());
            rec.addProperty("object", "chart");
            rec.addProperty("type", "chart");
            rec.addProperty("name", c.get("name").getAsString());
            rec.addProperty("premium", false);
            rec.addProperty("freemium_unrestricted_playback", false);
            rec.add("image", Store.image(c.get("image").getAsLong()));
            rec.add("tracks", tracks(c.getAsJsonArray("tracks"), true));
            search.add(rec);
        }
        for (JsonObject s : store.songs.values()) {
            JsonObject rec = new JsonObject();
            rec.addProperty("objectID", "track_" + s.get("id").getAsLong());
            rec.addProperty("id", s.get("id").getAsLong());
            rec.addProperty("object", "audioresource");
            rec.addProperty("type", "track");
            rec.addProperty("name", s.get("name").getAsString());
            rec.add("artist", store.artistJson(s.get("artist").getAsLong()));
            rec.add("image", Store.image(s.get("image").getAsLong()));
            suggest.add(rec);
        }
        indices.put("search", search);
        indices.put("suggest", suggest);
    }

    private JsonArray tracks(JsonArray ids, boolean chartRows) {
        JsonArray a = new JsonArray();
        for (JsonElement e : ids) {
            long id = chartRows ? e.getAsJsonArray().get(0).getAsLong() : e.getAsLong();
            JsonObject s = store.songs.get(id), t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("name", s.get("name").getAsString());
            t.addProperty("artist", store.artistName(s.get("artist").getAsLong()));
            a.add(t);
        }
        return a;
    }

    Reply handle(Req r) {
        String[] seg = r.path.substring(1).split("/");
        String index = r.path.startsWith("/1/indexes/") ? (seg.length > 2 ? seg[2] : "") : (seg.length > 1 ? seg[1] : "");
        if (r.params.has("requests") || index.equals("queries") || (seg.length > 3 && seg[3].equals("queries"))) {
            JsonArray results = new JsonArray();
            Set<String> counted = new LinkedHashSet<>();
            JsonElement requests = r.params.get("requests");
            if (requests != null) for (JsonElement e : requests.getAsJsonArray()) {
                JsonObject q = params(e.getAsJsonObject());
                String name = q.has("indexName") ? q.get("indexName").getAsString() : "search";
                if (!indices.containsKey(name)) return unknownIndex(name);
                results.add(query(name, q));
                if (name.equals("search") && !text(q, "query").isEmpty()) counted.add(text(q, "query"));
            }
            counted.forEach(this::count);
            JsonObject out = new JsonObject();
            out.add("results", results);
            return Reply.json(200, out);
        }
        if (!indices.containsKey(index)) return unknownIndex(index);
        JsonObject q = params(r.params);
        if (r.rawQuery != null && !q.has("query") && r.method.equals("GET") && r.params.has("q")) q.add("query", r.params.get("q"));
        String text = text(q, "query");
        if (index.equals("search") && !text.isEmpty() && (!text.equals(lastCounted) || System.currentTimeMillis() - lastCountedAt > 2000)) {
            count(text);
        }
        return Reply.json(200, query(index, q));
    }

    private void count(String term) {
        lastCounted = term;
        lastCountedAt = System.currentTimeMillis();
        for (String known : new ArrayList<>(store.searchCounts.keySet())) {
            if (known.equalsIgnoreCase(term)) term = known;
        }
        store.searchCounts.merge(term, 1, Integer::sum);
    }

    private static Reply unknownIndex(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("message", "Index " + name + " does not exist");
        o.addProperty("status", 404);
        return Reply.json(404, o);
    }

    /** The request's fields, with an Algolia "params" string (url-encoded) unpacked into them. */
    private static JsonObject params(JsonObject in) {
        JsonObject q = in.deepCopy();
        if (q.has("params") && q.get("params").isJsonPrimitive()) {
            for (String pair : q.get("params").getAsString().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String text(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** A JSON array given as an array or as its text ("a,b" text for attribute lists). */
    private static JsonArray array(JsonObject q, String key) {
        JsonElement e = q.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return e.getAsJsonArray();
        String s = e.getAsString().trim();
        if (s.isEmpty()) return null;
        if (s.startsWith("[")) return JsonParser.parseString(s).getAsJsonArray();
        JsonArray a = new JsonArray();
        for (String part : s.split(",")) a.add(part.trim());
        return a;
    }

    private JsonObject query(String index, JsonObject q) {
        String text = text(q, "query");
        List<String> words = words(text);
        int page = text(q, "page").isEmpty() ? 0 : Integer.parseInt(text(q, "page"));
        int perPage = text(q, "hitsPerPage").isEmpty() ? 20 : Integer.parseInt(text(q, "hitsPerPage"));
        JsonArray restrict = array(q, "restrictSearchableAttributes");
        List<String> attributes = new ArrayList<>();
        if (restrict != null) restrict.forEach(a -> attributes.add(a.getAsString()));
        else attributes.addAll(List.of("name", "artist.name", "tracks.name", "tracks.artist"));
        JsonArray facetFilters = array(q, "facetFilters");
        String filters = text(q, "filters");

        List<JsonObject> nameHits = new ArrayList<>(), otherHits = new ArrayList<>();
        for (JsonObject rec : indices.get(index)) {
            if (!filters.isEmpty() && !new Filter(filters).matches(rec)) continue;
            if (facetFilters != null && !facetsMatch(rec, facetFilters)) continue;
            boolean inName = attributes.contains("name") && matchesAll(values(rec, "name"), words);
            boolean any = inName;
            for (String attribute : attributes) any = any || matchesAll(values(rec, attribute), words);
            if (!any) continue;
            (inName ? nameHits : otherHits).add(rec);
        }
        nameHits.addAll(otherHits);
        JsonArray hits = new JsonArray();
        for (int i = page * perPage; i < Math.min(nameHits.size(), (page + 1) * perPage); i++) {
            JsonObject hit = nameHits.get(i).deepCopy();
            JsonObject highlight = new JsonObject();
            highlight.add("name", highlight(hit.get("name").getAsString(), words));
            if (hit.has("artist")) {
                JsonObject artist = new JsonObject();
                artist.add("name", highlight(hit.getAsJsonObject("artist").get("name").getAsString(), words));
                highlight.add("artist", artist);
            }
            hit.add("_highlightResult", highlight);
            hits.add(hit);
        }
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        out.addProperty("nbHits", nameHits.size());
        out.addProperty("page", page);
        out.addProperty("nbPages", perPage == 0 ? 0 : (nameHits.size() + perPage - 1) / perPage);
        out.addProperty("hitsPerPage", perPage);
        out.addProperty("processingTimeMS", 1);
        out.addProperty("query", text);
        out.addProperty("params", "query=" + text);
        out.addProperty("index", index);
        return out;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    /** Algolia's prefix matching: every query word starts some word of one of the values. */
    private static boolean matchesAll(List<String> values, List<String> query) {
        if (query.isEmpty()) return true;
        for (String v : values) {
            List<String> vw = words(v);
            boolean all = true;
            for (String q : query) all &= vw.stream().anyMatch(w -> w.startsWith(q));
            if (all) return true;
        }
        return false;
    }

    private static JsonObject highlight(String value, List<String> query) {
        StringBuilder out = new StringBuilder();
        JsonArray matched = new JsonArray();
        int full = 0;
        for (String token : value.split("(?<=[^\\p{L}\\p{N}])|(?=[^\\p{L}\\p{N}])")) {
            String lower = token.toLowerCase(Locale.ROOT);
            String hit = null;
            for (String q : query) if (!q.isEmpty() && lower.startsWith(q) && (hit == null || q.length() > hit.length())) hit = q;
            if (hit != null) {
                out.append("<em>").append(token, 0, hit.length()).append("</em>").append(token.substring(hit.length()));
                if (!contains(matched, hit)) matched.add(hit);
            } else out.append(token);
        }
        for (String q : query) if (contains(matched, q)) full++;
        JsonObject o = new JsonObject();
        o.addProperty("value", out.toString());
        o.addProperty("matchLevel", matched.size() == 0 ? "none" : full == query.size() ? "full" : "partial");
        o.add("matchedWords", matched);
        return o;
    }

    private static boolean contains(JsonArray a, String s) {
        return a.contains(new JsonPrimitive(s));
    }

    /** Every value at a dotted path, through arrays (tracks.artist = each track's artist). */
    static List<String> values(JsonElement e, String path) {
        List<String> out = new ArrayList<>();
        collect(e, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(JsonElement e, String[] path, int i, List<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collect(x, path, i, out);
        } else if (i == path.length) {
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        } else if (e.isJsonObject()) {
            collect(e.getAsJsonObject().get(path[i]), path, i + 1, out);
        }
    }

    /** facetFilters: the top-level entries are ANDed, a nested array's entries ORed; "attr:value", "attr:-value" negates. */
    private static boolean facetsMatch(JsonObject rec, JsonArray filters) {
        for (JsonElement f : filters) {
            if (f.isJsonArray()) {
                boolean any = false;
                for (JsonElement x : f.getAsJsonArray()) any |= facet(rec, x.getAsString());
                if (!any) return false;
            } else if (!facet(rec, f.getAsString())) return false;
        }
        return true;
    }

    static boolean facet(JsonObject rec, String filter) {
        int colon = filter.indexOf(':');
        if (colon < 0) return false;
        String attribute = filter.substring(0, colon).trim(), value = filter.substring(colon + 1).trim();
        boolean negate = value.startsWith("-");
        if (negate) value = value.substring(1);
        value = value.replaceAll("^\"|\"$", "");
        boolean found = false;
        for (String v : values(rec, attribute)) found |= v.equalsIgnoreCase(value);
        return found != negate;
    }

    /** Algolia's filters syntax: attr:value terms with NOT, AND, OR and parentheses (AND binds tighter). */
    private static final class Filter {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private JsonObject rec;

        Filter(String text) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(|\\)|\"[^\"]*\"|[^\\s()]+(?:\"[^\"]*\")?").matcher(text);
            while (m.find()) tokens.add(m.group());
        }

        boolean matches(JsonObject record) {
            rec = record;
            pos = 0;
            return or();
        }

        private boolean or() {
            boolean v = and();
            while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
                pos++;
                v |= and();
            }
            return v;
        }

        private boolean and() {
            boolean v = not();
            while (pos < tokens.size() && tokens.get(pos).equals("AND")) {
                pos++;
                v &= not();
            }
            return v;
        }

        private boolean not() {
            if (pos < tokens.size() && tokens.get(pos).equals("NOT")) {
                pos++;
                return !not();
            }
            if (pos < tokens.size() && tokens.get(pos).equals("(")) {
                pos++;
                boolean v = or();
                if (pos < tokens.size() && tokens.get(pos).equals(")")) pos++;
                return v;
            }
            return pos < tokens.size() && facet(rec, tokens.get(pos++));
        }
    }
}
