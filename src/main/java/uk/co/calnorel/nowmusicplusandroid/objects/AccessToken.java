/*
 * Gson model with a single "id" field; getId and getToken both return it.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class AccessToken {
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public String getToken() {
        return id;
    }

}
