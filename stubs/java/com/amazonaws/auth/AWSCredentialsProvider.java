// Stand-in for com.amazonaws.auth.AWSCredentialsProvider (aws-android-sdk-core; not served by the registry): only
// the member the app calls.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();
}
