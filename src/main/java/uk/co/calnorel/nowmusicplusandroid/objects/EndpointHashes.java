/*
 * Gson model holding a single hash string read from the "hash" field.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class EndpointHashes {

    @SerializedName("hash")
    String hash;

    public String getHash() {
        return hash;
    }
}
