// Stand-in for Algolia's com.algolia.search.saas.CompletionHandler (algoliasearch-android 3.x, not
// served here).
package com.algolia.search.saas;

import org.json.JSONObject;

public interface CompletionHandler {
    void requestCompleted(JSONObject content, AlgoliaException error);
}
