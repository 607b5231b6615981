/*
 * Image metadata (id, ratio, MIME type and extension) that Gson reads and that is carried between
 * Android components as a Parcelable.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CategoryImage implements Parcelable {

    @SerializedName("id")
    public long id;
    @SerializedName("ratio")
    private int ratio;
    @SerializedName("mimetype")
    private String mimetype;
    @SerializedName("extension")
    public String extension;


    /**
     * Reads id, ratio, mimetype and extension in exactly the order writeToParcel writes them, so
     * the two methods must change together.
     */
    protected CategoryImage(Parcel in) {
        id = in.readLong();
        ratio = in.readInt();
        mimetype = in.readString();
        extension = in.readString();
    }

    public static final Creator<CategoryImage> CREATOR = new Creator<CategoryImage>() {
        @Override
        public CategoryImage createFromParcel(Parcel in) {
            return new CategoryImage(in);
        }

        @Override
        public CategoryImage[] newArray(int size) {
            return new CategoryImage[size];
        }
    };

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Id: " + id + ", ratio: "  + ratio + ", mimetype: "+ mimetype +  ", extension: " + extension;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(ratio);
        dest.writeString(mimetype);
        dest.writeString(extension);
    }
}
