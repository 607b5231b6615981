// Stand-in for Algolia's com.algolia.search.saas.Index (algoliasearch-android 3.x, not served here).
package com.algolia.search.saas;

public class Index {
    private final Client client;
    private final String indexName;

    Index(Client client, String indexName) {
        this.client = client;
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public Request searchAsync(Query query, CompletionHandler completionHandler) {
        final Query q = query != null ? query : new Query();
        return client.run(() -> client.search(indexName, q), completionHandler);
    }
}
