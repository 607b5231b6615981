// Stand-in for Algolia's com.algolia.search.saas.Client (algoliasearch-android 3.x, not served here).
// Searches go to the search service set by the nowmusic.searchUrl setting (default: nowmusic.baseUrl,
// else http://localhost:8080) as POST {searchUrl}/search/{indexName} with the query parameters as a
// JSON body, over OkHttp on a background thread; the handler is called on the main thread, as the
// real client does. A multiple-queries request sends each query in turn and answers {"results":[...]}.
package com.algolia.search.saas;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {
    public enum MultipleQueriesStrategy {
        NONE,
        STOP_IF_ENOUGH_MATCHES
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ExecutorService SEARCH_EXECUTOR = Executors.newFixedThreadPool(4);

    private final String applicationID;
    private final String apiKey;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Client(String applicationID, String apiKey) {
        if (applicationID == null || applicationID.isEmpty()) {
            throw new IllegalArgumentException("An application ID is required.");
        }
        this.applicationID = applicationID;
        this.apiKey = apiKey;
    }

    public Index initIndex(String indexName) {
        return new Index(this, indexName);
    }

    public Request multipleQueriesAsync(final List<IndexQuery> queries, final MultipleQueriesStrategy strategy, CompletionHandler completionHandler) {
        return run(() -> {
            JSONArray results = new JSONArray();
            for (IndexQuery query : queries) {
                JSONObject result = search(query.getIndexName(), query.getQuery());
                result.put("index", query.getIndexName());
                results.put(result);
                Integer wanted = query.getQuery().getHitsPerPage();
                if (strategy == MultipleQueriesStrategy.STOP_IF_ENOUGH_MATCHES && result.optInt("nbHits") >= (wanted != null ? wanted : 20)) {
                    break;
                }
            }
            return new JSONObject().put("results", results);
        }, completionHandler);
    }

    static String searchUrl() {
        return System.getProperty("nowmusic.searchUrl", System.getProperty("nowmusic.baseUrl", "http://localhost:8080"));
    }

    JSONObject search(String indexName, Query query) throws AlgoliaException {
        // Each search is one attempt against one host; the real client retries other hosts after a
        // network failure.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(searchUrl() + "/search/" + indexName)
                .header("X-Algolia-Application-Id", applicationID)
                .header("X-Algolia-API-Key", apiKey != null ? apiKey : "")
                .post(RequestBody.create(JSON, query.toJSON().toString()))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                String message = body;
                try {
                    message = new JSONObject(body).optString("message", body);
                } catch (JSONException ignored) {
                }
                throw new AlgoliaException(message, response.code());
            }
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            throw new AlgoliaException(e.getMessage());
        }
    }

    interface SearchCall extends Callable<JSONObject> {
    }

    Request run(final SearchCall call, final CompletionHandler completionHandler) {
        final Request request = new Request();
        request.future = SEARCH_EXECUTOR.submit(() -> {
            JSONObject content = null;
            AlgoliaException error = null;
            try {
                content = call.call();
            } catch (AlgoliaException e) {
                error = e;
            } catch (Exception e) {
                error = new AlgoliaException(e.getMessage());
            }
            final JSONObject finalContent = content;
            final AlgoliaException finalError = error;
            mainHandler.post(() -> {
                if (!request.isCancelled() && completionHandler != null) {
                    completionHandler.requestCompleted(finalContent, finalError);
                }
            });
        });
        return request;
    }
}
