/*
 * OkHttp interceptor that makes at most two attempts at a request, sleeping on the calling thread
 * between them.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class RetryInterceptor implements Interceptor {
    private final int RETRY_BACKOFF_DELAY = 2000;
    private final int MAX_TRY_COUNT = 2;
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int maxRetryCount = MAX_TRY_COUNT;

        int tryCount = 1;
        while (tryCount <= maxRetryCount) {
            try {
                // Only exceptions trigger a retry; an error response such as a 500 is returned
                // straight away.
                return chain.proceed(request);
            } catch (Exception e) {
                // A cancelled call is rethrown at once, and a failure on the last attempt is
                // rethrown as well.
                if ("Canceled".equalsIgnoreCase(e.getMessage())) {
                    throw e;
                }
                if (tryCount >= maxRetryCount) {
                    throw e;
                }
            }

            try {
                // Waits 2000 ms times the attempt number, so 2000 ms after the first failure.
                Thread.sleep(RETRY_BACKOFF_DELAY * tryCount);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }
            tryCount++;
        }

        return null;
    }
}
