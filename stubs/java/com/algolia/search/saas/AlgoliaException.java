// Stand-in for Algolia's com.algolia.search.saas.AlgoliaException (algoliasearch-android 3.x, not
// served here).
package com.algolia.search.saas;

public class AlgoliaException extends Exception {
    private final int statusCode;

    public AlgoliaException(String message) {
        this(message, 0);
    }

    public AlgoliaException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
