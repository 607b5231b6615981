// Stand-in for Algolia's com.algolia.search.saas.IndexQuery (algoliasearch-android 3.x, not served
// here): one query of a multiple-queries request.
package com.algolia.search.saas;

public class IndexQuery {
    private final String indexName;
    private final Query query;

    public IndexQuery(String indexName, Query query) {
        this.indexName = indexName;
        this.query = query;
    }

    public IndexQuery(Index index, Query query) {
        this(index.getIndexName(), query);
    }

    public String getIndexName() {
        return indexName;
    }

    public Query getQuery() {
        return query;
    }
}
