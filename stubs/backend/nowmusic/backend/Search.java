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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nowmusic.backend.BackendServer.Reply;
import nowmusic.backend.BackendServer.Req;

import static nowmusic.backend.Store.obj;

/**
 * Stands in for the app's search service (Algolia) over the catalogue. Two indices: "search"
 * (releases as audiorelease / nowrelease objects and charts, with artist and tracks) and
 * "suggest" (songs as audioresource / track objects). POST /search/{index} takes {query, page,
 * hitsPerPage, filters, facetFilters, restrictSearchableAttributes} (or an Algolia "params"
 * string) and answers in Algolia's shape: {hits[... _highlightResult], nbHits, page, nbPages,
 * hitsPerPage, query}; POST /search/queries takes {"requests":[{indexName, ...}]} and answers
 * {results:[...]}. Texts searched on "search" count towards popular searches.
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
            JsonObject rec = obj("objectID", "release_" + r.get("id").getAsLong(), "id", r.get("id").getAsString(), "object", r.get("object").getAsString(),
                    "type", r.get("type").getAsString(), "name", r.get("title").getAsString(), "premium", Store.flag(r, "premium"),
                    "freemium_unrestricted_playback", Store.flag(r, "freemium_unrestricted_playback"), "image", Store.image(r.get("image").getAsLong()),
                    "tracks", tracks(r.getAsJsonArray("tracks"), false));
            if (r.has("artist")) rec.add("artist", store.artistJson(r.get("artist").getAsLong()));
            search.add(rec);
        }
        for (JsonObject c : store.charts.values()) {
            search.add(obj("objectID", "chart_" + c.get("id").getAsLong(), "id", c.get("id").getAsString(), "object", "chart", "type", "chart",
                    "name", c.get("name").getAsString(), "premium", false, "freemium_unrestricted_playback", false,
                    "image", Store.image(c.get("image").getAsLong()), "tracks", tracks(c.getAsJsonArray("tracks"), true)));
        }
        for (JsonObject s : store.songs.values()) {
            suggest.add(obj("objectID", "track_" + s.get("id").getAsLong(), "id", s.get("id").getAsLong(), "object", "audioresource", "type", "track",
                    "name", s.get("name").getAsString(), "artist", store.artistJson(s.get("artist").getAsLong()), "image", Store.image(s.get("image").getAsLong())));
        }
        indices.put("search", search);
        indices.put("suggest", suggest);
    }

    private JsonArray tracks(JsonArray ids, boolean chartRows) {
        JsonArray a = new JsonArray();
        for (JsonElement e : ids) {
            long id = chartRows ? e.getAsJsonArray().get(0).getAsLong() : e.getAsLong();
            a.add(obj("id", id, "name", store.songs.get(id).get("name").getAsString(), "artist", store.artistName(store.songs.get(id).get("artist").getAsLong())));
        }
        return a;
    }

    Reply handle(Req r) {
        String index = r.path.substring("/search/".length());
        if (index.equals("queries")) {
            JsonArray results = new JsonArray();
            JsonElement requests = r.params.get("requests");
            if (requests != null) for (JsonElement e : requests.getAsJsonArray()) {
                JsonObject q = params(e.getAsJsonObject());
                if (!indices.containsKey(text(q, "indexName"))) return unknownIndex(text(q, "indexName"));
                results.add(search(text(q, "indexName"), q));
            }
            return Reply.json(200, obj("results", results));
        }
        return indices.containsKey(index) ? Reply.json(200, search(index, params(r.params))) : unknownIndex(index);
    }

    /** Runs the query; a text searched on "search" counts once towards popular searches (repeats within 2 s don't). */
    private JsonObject search(String index, JsonObject q) {
        String text = text(q, "query");
        if (index.equals("search") && !text.isEmpty() && (!text.equals(lastCounted) || System.currentTimeMillis() - lastCountedAt > 2000)) {
            count(text);
        }
        return query(index, q);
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
        return Reply.json(404, obj("message", "Index " + name + " does not exist", "status", 404));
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
        // Any hitsPerPage is taken as given here, with no upper bound; Algolia allows at most 1000
        // hits per page.
        int perPage = text(q, "hitsPerPage").isEmpty() ? 20 : Integer.parseInt(text(q, "hitsPerPage"));
        JsonArray restrict = array(q, "restrictSearchableAttributes");
        List<String> attributes = new ArrayList<>();
        if (restrict != null) restrict.forEach(a -> attributes.add(a.getAsString()));
        else attributes.addAll(List.of("name", "artist.name", "tracks.name", "tracks.artist"));
        JsonArray facetFilters = array(q, "facetFilters");
        String filters = text(q, "filters");
        // The indices' highlight tags are {{ and }} (what the app's suggestion rows mark up), unless a query sets its own.
        String pre = q.has("highlightPreTag") ? text(q, "highlightPreTag") : "{{", post = q.has("highlightPostTag") ? text(q, "highlightPostTag") : "}}";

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
        // Hits whose name matches all the words come first, then the rest, each group in catalogue
        // order; Algolia instead sorts hits by its ranking criteria, such as typos, word
        // proximity, attribute order and exactness.
        nameHits.addAll(otherHits);
        JsonArray hits = new JsonArray();
        for (int i = page * perPage; i < Math.min(nameHits.size(), (page + 1) * perPage); i++) {
            JsonObject hit = nameHits.get(i).deepCopy();
            // Only name and artist.name get a _highlightResult here, and the tags default to {{
            // and }}; Algolia highlights every searchable attribute by default and uses <em> and
            // </em> unless other tags are set.
            JsonObject highlight = obj("name", highlight(hit.get("name").getAsString(), words, pre, post));
            if (hit.has("artist")) highlight.add("artist", obj("name", highlight(hit.getAsJsonObject("artist").get("name").getAsString(), words, pre, post)));
            hit.add("_highlightResult", highlight);
            hits.add(hit);
        }
        // processingTimeMS is always 1 and params echoes only the query text; Algolia reports the
        // measured time and the full parameter string it received.
        return obj("hits", hits, "nbHits", nameHits.size(), "page", page, "nbPages", perPage == 0 ? 0 : (nameHits.size() + perPage - 1) / perPage,
                "hitsPerPage", perPage, "processingTimeMS", 1, "query", text, "params", "query=" + text, "index", index);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    /** Algolia's prefix matching: every query word starts some word of one of the values. */
    private static boolean matchesAll(List<String> values, List<String> query) {
        // Every query word is matched as a prefix, with no typo tolerance. With Algolia's
        // defaults, only the last word is a prefix and near-misses by a typo or two also match.
        if (query.isEmpty()) return true;
        for (String v : values) {
            List<String> vw = words(v);
            boolean all = true;
            for (String q : query) all &= vw.stream().anyMatch(w -> w.startsWith(q));
            if (all) return true;
        }
        return false;
    }

    private static JsonObject highlight(String value, List<String> query, String pre, String post) {
        StringBuilder out = new StringBuilder();
        JsonArray matched = new JsonArray();
        int full = 0;
        for (String token : value.split("(?<=[^\\p{L}\\p{N}])|(?=[^\\p{L}\\p{N}])")) {
            String lower = token.toLowerCase(Locale.ROOT);
            String hit = null;
            for (String q : query) if (!q.isEmpty() && lower.startsWith(q) && (hit == null || q.length() > hit.length())) hit = q;
            if (hit != null) {
                out.append(pre).append(token, 0, hit.length()).append(post).append(token.substring(hit.length()));
                if (!contains(matched, hit)) matched.add(hit);
            } else out.append(token);
        }
        for (String q : query) if (contains(matched, q)) full++;
        return obj("value", out.toString(), "matchLevel", matched.size() == 0 ? "none" : full == query.size() ? "full" : "partial", "matchedWords", matched);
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

    /**
     * Any attribute path in the record can be filtered on here; Algolia accepts facet filters only
     * on attributes declared in attributesForFaceting.
     */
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
            // A token that is not attr:value, or a missing term, gives false here and no error;
            // Algolia rejects malformed filters with a 400 error. Numeric comparisons and ranges,
            // which Algolia supports, are read only as plain attr:value text.
            return pos < tokens.size() && facet(rec, tokens.get(pos++));
        }
    }
}
