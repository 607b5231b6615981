/*
 * Gson model holding only an artist name read from the "name" field.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

public class ArtistNameRadio {

    @SerializedName("name")
    String name;

    public String getName() {
        return name;
    }
}
