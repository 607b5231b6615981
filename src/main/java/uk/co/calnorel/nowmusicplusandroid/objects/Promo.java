/*
 * Gson data holder for a promotional item, mapping JSON keys such as id, link_id and
 * freemium_unrestricted_playback onto public fields, with a nested Image for the artwork.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class Promo {

    @SerializedName("id")
    public long promoId;

    @SerializedName("link_id")
    public long linkId;

    @SerializedName("title")
    public String title;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("description")
    public String description;

    @SerializedName("image")
    public Image image;

    @SerializedName("freemium_unrestricted_playback")
    public boolean freemiumUnrestrictedPlayback;

}
