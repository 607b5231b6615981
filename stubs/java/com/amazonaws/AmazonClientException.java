// Stand-in for com.amazonaws.AmazonClientException (AWS SDK for Android, aws-android-sdk-core; not served by the
// registry): the failure a client call reports.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
