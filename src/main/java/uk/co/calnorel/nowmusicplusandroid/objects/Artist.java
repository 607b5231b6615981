/*
 * Artist record stored by Realm with id as its primary key, filled by Gson from "id" and "name",
 * and passed between Android components as a Parcelable.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class Artist extends RealmObject implements Parcelable {


    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    @SerializedName("name")
    public String name;
    @SerializedName("id")
    @io.realm.annotations.PrimaryKey
    public long id;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Artist() {}

    /**
     * Reads fields in the order writeToParcel writes them, id then name; changing one order
     * without the other corrupts the values.
     */
    protected Artist(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }
}
