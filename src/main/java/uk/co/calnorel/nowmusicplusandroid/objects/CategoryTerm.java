/*
 * Category term (id, name, colour string and image) that Gson fills and that is parcelled with its
 * CategoryImage nested as a Parcelable.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CategoryTerm implements Parcelable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;
    @SerializedName("image")
    private CategoryImage image;

    /**
     * Lets Gson and other callers build an instance with default field values, since the Parcel
     * constructor is protected.
     */
    public CategoryTerm() {

    }

    /**
     * Reads id, name, colour and image in the same order that writeToParcel writes them.
     */
    protected CategoryTerm(Parcel in) {
        id = in.readInt();
        name = in.readString();
        color = in.readString();
        // Reads the image with CategoryImage's class loader so that its CREATOR can be found; a
        // null image that was written comes back as null.
        image = in.readParcelable(CategoryImage.class.getClassLoader());
    }

    public static final Creator<CategoryTerm> CREATOR = new Creator<CategoryTerm>() {
        @Override
        public CategoryTerm createFromParcel(Parcel in) {
            return new CategoryTerm(in);
        }

        @Override
        public CategoryTerm[] newArray(int size) {
            return new CategoryTerm[size];
        }
    };

    public String getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public CategoryImage getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Id: " + id + ", name: "  + name + ", color: "+ color +  ", image: " + image;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(color);
        // Passes the flags through so the nested image is written with the same write flags.
        dest.writeParcelable(image, flags);
    }
}
