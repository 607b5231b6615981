/*
 * Gson model for a category whose only content is its list of releases.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category {

    @SerializedName("releases")
    public ArrayList<Release> releases;
}
