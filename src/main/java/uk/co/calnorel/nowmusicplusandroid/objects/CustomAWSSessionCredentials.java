/*
 * Gson model for temporary session credentials: a key, a secret, a token and an expiration kept as
 * the raw JSON string, with no parsing or checking done here.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomAWSSessionCredentials {
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("secret")
    @Expose
    private String secret;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("expiration")
    @Expose
    private String expiration;

    /**
     * Returned exactly as received, so callers must interpret its format themselves.
     */
    public String getExpiration() {
        return expiration;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }
}
