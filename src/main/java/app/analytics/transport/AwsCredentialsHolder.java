/*
 * Adapts AWSCredentialsData to the AWS SDK's credential interface, copying key, secret and session
 * token into public fields.
 */
package app.analytics.transport;

import com.amazonaws.auth.AWSCredentials;

import uk.co.calnorel.nowmusicplusandroid.objects.AWSCredentialsData;

public class AwsCredentialsHolder implements AWSCredentials {
    public String accessKey;
    public String secretKey;
    public String sessionToken;

    public AwsCredentialsHolder(AWSCredentialsData data ) {

        // With null data, or no credentials inside it, all three values stay null.
        if(data != null && data.getCredentials() != null) {
            accessKey = data.getCredentials().getKey();
            secretKey = data.getCredentials().getSecret();
            sessionToken = data.getCredentials().getToken();
        }
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }
    public String getSessionToken(){ return  sessionToken; }
}
