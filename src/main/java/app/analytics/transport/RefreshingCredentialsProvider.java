/*
 * Supplies the AWS SDK with session credentials and renews them through NowMusicApi, registering
 * itself as the listener for that request. getCredentials builds a new credential object from the
 * current holder on each call; a GET_AWS_CREDENTIALS reply replaces the holder and also stores the
 * data in AnalyticsTracker, while a failure only logs, and the previous credentials stay in use.
 */
package app.analytics.transport;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;

import uk.co.calnorel.nowmusicplusandroid.objects.AWSCredentialsData;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

public class RefreshingCredentialsProvider implements AWSCredentialsProvider,RequestListener {

    AwsCredentialsHolder credentials;
    NowMusicApi endpoints = new NowMusicApi();

    public RefreshingCredentialsProvider(AWSCredentialsData data) {
        credentials = new AwsCredentialsHolder(data);
        endpoints.setResponseListener(this);
    }

    @Override
    public AWSCredentials getCredentials() {
        return new BasicSessionCredentials(credentials.getAWSAccessKeyId(),credentials.getAWSSecretKey(), credentials.getSessionToken());
    }


    public void refreshCredentials() {
        NOWLog.logDebug("aws refresh is called ");
        // No request is made without a bearer token; new credentials take effect only once
        // onResponse handles the reply.
        if(!NowMusicApi.bearerToken.toString().isEmpty()) {
            endpoints.getAwsCredentials();
        }
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {

        // Replies to other request types are ignored.
        if(requestType == RequestType.GET_AWS_CREDENTIALS){
            ApiResponse apiResponse = new ApiResponse(requestType, body);
            NOWLog.logDebug("getting refreshed aws credentials");
            AnalyticsTracker.getInstance().credentials = apiResponse.getAwsCredentials();
            AWSCredentialsData data = apiResponse.getAwsCredentials();
            credentials = new AwsCredentialsHolder(data);
        }

    }

    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        NOWLog.logDebug("failed getting refreshed aws credentials");

    }
}
