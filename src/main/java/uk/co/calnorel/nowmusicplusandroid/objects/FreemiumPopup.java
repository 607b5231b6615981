/*
 * A popup record that Gson fills from JSON and that can also travel in a Parcel, but only id,
 * title and the image's id cross the Parcel. writeToParcel writes those three as strings, and the
 * Parcel constructor reads them back in the same order, rebuilding a bare Image that carries just
 * its id. Name, slug, disclaimer and subtitle come only from JSON and are null after unparceling.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FreemiumPopup implements Parcelable {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("slug")
    public String slug;
    @SerializedName("title")
    public String title;
    @SerializedName("disclaimer")
    public String disclaimer;
    @SerializedName("subtitle")
    public String subtitle;
    @SerializedName("image")
    public Image image;

    /**
     * Long.parseLong throws NumberFormatException if either numeric string is not a number, and
     * the read order must match writeToParcel exactly.
     */
    public FreemiumPopup(Parcel in) {
        id = Long.parseLong(in.readString());
        title = in.readString();
        image = new Image();
        image.realmSet$id(Long.parseLong(in.readString()));
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public long getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }


    public static final Creator<FreemiumPopup> CREATOR = new Creator<FreemiumPopup>() {
        @Override
        public FreemiumPopup createFromParcel(Parcel in) {
            return new FreemiumPopup(in);
        }

        @Override
        public FreemiumPopup[] newArray(int size) {
            return new FreemiumPopup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // image must be non-null here because its id is read unconditionally; String.valueOf turns
        // an id of 42 into "42".
        dest.writeString(String.valueOf(this.id));
        dest.writeString(this.title);
        dest.writeString(String.valueOf(this.image.realmGet$id()));
    }
}
