// Stand-in for Algolia's com.algolia.search.saas.Query (algoliasearch-android 3.x, not served here):
// the search parameters, sent as JSON to the search endpoint.
package com.algolia.search.saas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Query {
    private final JSONObject parameters = new JSONObject();

    public Query() {
    }

    public Query(String query) {
        setQuery(query);
    }

    private Query set(String name, Object value) {
        try {
            parameters.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Query setQuery(String query) {
        return set("query", query);
    }

    public Query setPage(Integer page) {
        return set("page", page);
    }

    public Query setHitsPerPage(Integer hitsPerPage) {
        return set("hitsPerPage", hitsPerPage);
    }

    public Integer getHitsPerPage() {
        return parameters.has("hitsPerPage") ? parameters.optInt("hitsPerPage") : null;
    }

    public Query setFilters(String filters) {
        return set("filters", filters);
    }

    public Query setFacetFilters(JSONArray facetFilters) {
        return set("facetFilters", facetFilters);
    }

    public Query setRestrictSearchableAttributes(String... attributes) {
        return set("restrictSearchableAttributes", attributes == null ? null : new JSONArray(java.util.Arrays.asList(attributes)));
    }

    JSONObject toJSON() {
        try {
            return new JSONObject(parameters.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
