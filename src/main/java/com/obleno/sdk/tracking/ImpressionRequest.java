/*
 * A tracking URL to be delivered, with the time it was first checked for expiry; age is counted in
 * whole hours against the configured limit.
 */
package com.obleno.sdk.tracking;

import com.obleno.sdk.SdkConfig;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Date;

public class ImpressionRequest {

    @SerializedName("url")
    private URL url;

    @SerializedName("added")
    private Date dateAdded;

    public ImpressionRequest(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The timestamp is set on the first call, not at construction, so age counts from the first
     * check. It reaches disk with the next save.
     */
    public boolean isExpired() {
        if (dateAdded == null) {
            dateAdded = new Date();
        }
        // Integer division truncates, so 23.9 hours counts as 23.
        long hoursSinceAdded = (System.currentTimeMillis() - dateAdded.getTime()) / (60 * 60 * 1000);
        return hoursSinceAdded >= SdkConfig.getInstance().getImpressionExpiryHours();
    }
}
