/*
 * An image record that Gson fills from the JSON keys id, mimetype, ratio and extension, that Realm
 * stores keyed by id, and that Parcelable copies whole. writeToParcel and the Parcel constructor
 * both go through the realmGet$ and realmSet$ accessors and must keep the same order (long, float,
 * string, string), or values land in the wrong fields.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class Image extends RealmObject implements Parcelable {
    @Expose
    @SerializedName("id")
    @io.realm.annotations.PrimaryKey
    public long id;

    @Expose
    @SerializedName("mimetype")
    public String mimeType;

    @Expose
    @SerializedName("ratio")
    private float ratio;

    @Expose
    @SerializedName("extension")
    public String extension;

    /**
     * Empty public constructor; FreemiumPopup uses it to build an Image that holds only an id, and
     * Realm requires a public no-argument constructor.
     */
    public Image(){

    }

    protected Image(Parcel in) {
        realmSet$id(in.readLong());
        realmSet$ratio(in.readFloat());
        realmSet$mimeType(in.readString());
        realmSet$extension(in.readString());
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(realmGet$id());
        dest.writeFloat(realmGet$ratio());
        dest.writeString(realmGet$mimeType());
        dest.writeString(realmGet$extension());
    }

    public String realmGet$extension() {
        return extension;
    }

    public long realmGet$id() {
        return id;
    }

    public String realmGet$mimeType() {
        return mimeType;
    }

    public float realmGet$ratio() {
        return ratio;
    }

    public void realmSet$extension(String extension) {
        this.extension = extension;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void realmSet$ratio(float ratio) {
        this.ratio = ratio;
    }
}
