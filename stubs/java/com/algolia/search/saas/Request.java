// Stand-in for Algolia's com.algolia.search.saas.Request (algoliasearch-android 3.x, not served here):
// a search running in the background, whose handler is not called once it is cancelled.
package com.algolia.search.saas;

import java.util.concurrent.Future;

public class Request {
    volatile boolean cancelled;
    Future<?> future;

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
