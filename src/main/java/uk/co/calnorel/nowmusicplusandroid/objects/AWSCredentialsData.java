/*
 * Gson model for a credentials response that holds two delivery stream names and a nested
 * CustomAWSSessionCredentials object. Only getters exist, so the values come from deserialisation,
 * and @Expose keeps every field for Gson builders set to skip unexposed fields.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AWSCredentialsData {

    @SerializedName("backendDeliveryStream")
    @Expose
    private String backendDeliveryStream;
    @SerializedName("appDeliveryStream")
    @Expose
    private String appDeliveryStream;
    @SerializedName("credentials")
    @Expose
    private CustomAWSSessionCredentials credentials;

    public String getAppDeliveryStream() {
        return appDeliveryStream;
    }

    public String getBackendDeliveryStream() {
        return backendDeliveryStream;
    }

    public CustomAWSSessionCredentials getCredentials() {
        return credentials;
    }
}
