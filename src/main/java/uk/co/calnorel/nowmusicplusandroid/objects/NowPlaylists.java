/*
 * The Gson target for a playlists response holding promo items, spotlight tag groups and
 * categories; each list stays null when its key is absent.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NowPlaylists {

    @SerializedName("promo")
   public ArrayList<Promo> promo;
    @SerializedName("spotlight_tag_groups")
    public ArrayList<CategoryTerm> spotlightTagGroups;

    @SerializedName("categories")
    public ArrayList<Category> categories;
}
