/*
 * Gson target for one registered device, mapping JSON "id", "device_id" and "friendly_name" to its
 * fields.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class UserDevices {

    /**
     * Primitive int, so a missing "id" leaves 0 rather than null.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("friendly_name")
    private String friendlyName;


    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public int getId() {
        return id;
    }
}
