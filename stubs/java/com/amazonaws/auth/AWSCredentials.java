// Stand-in for com.amazonaws.auth.AWSCredentials (aws-android-sdk-core; not served by the registry).
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
