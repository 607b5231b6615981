/*
 * Holds an artist that can be unlocked (id, name, album count, colour and a flag), passes it
 * between components as a Parcelable, and reads it from JSON. The nested deserializer picks a
 * parse path by the type of the "image" key. An object or missing key goes through plain Gson. An
 * array is read field by field.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class UnlockArtist implements Parcelable {
    @SerializedName("id")
    private long artistId;
    @SerializedName("name")
    private String artistName;
    @SerializedName("album_count")
    private int albumCount;
    @SerializedName("color")
    private String color;
    /**
     * Has no setter. It is only filled from a parcel, or by Gson from a "flag" key.
     */
    private boolean flag;

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public void setUpdatedAt(String updatedAt) {
    }

    public void setImage(Image image) {
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public long getArtistId() {
        return artistId;
    }

    public UnlockArtist() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Identity only: two separately built artists with the same id are not equal. hashCode is left
     * as Object's, which stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read these five values back in this same order.
        dest.writeLong(this.artistId);
        dest.writeString(this.artistName);
        dest.writeInt(this.albumCount);
        dest.writeString(this.color);
        dest.writeByte(this.flag ? (byte) 1 : (byte) 0);
    }

    protected UnlockArtist(Parcel in) {
        this.artistId = in.readLong();
        this.artistName = in.readString();
        this.albumCount = in.readInt();
        this.color = in.readString();
        this.flag = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UnlockArtist> CREATOR = new Parcelable.Creator<UnlockArtist>() {
        @Override
        public UnlockArtist createFromParcel(Parcel source) {
            return new UnlockArtist(source);
        }

        @Override
        public UnlockArtist[] newArray(int size) {
            return new UnlockArtist[size];
        }
    };

    /**
     * Register this with a GsonBuilder so that payloads whose "image" is an array do not break
     * default parsing.
     */
    public static class UnlockDeserializer implements JsonDeserializer<UnlockArtist> {

        @Override
        public UnlockArtist deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A JSON value that is not an object throws ClassCastException here.
            JsonObject object = (JsonObject) json;
            UnlockArtist unlock ;
            // object.get("image") returns null when the key is absent; that case takes the
            // object path, which then skips the image through the has("image") test.
            if (object.get("image") == null || !object.get("image").isJsonArray()) {
                // A plain Gson maps id, name, album_count and color through @SerializedName.
                unlock = new Gson().fromJson(json, UnlockArtist.class);
                JsonObject jsonObject = json.getAsJsonObject();
                if (jsonObject.has("image")) {
                    JsonElement elem = jsonObject.get("image");
                    // An explicit JSON null for image is skipped.
                    if (elem != null && !elem.isJsonNull()) {
                        if (!json.getAsJsonObject().get("image").isJsonArray())
                            unlock.setImage(new Gson().fromJson(json.getAsJsonObject().getAsJsonObject("image").toString(), Image.class));
                        else
                            unlock.setImage((Image)null);
                    }
                }
            }
            else {
                // The array path reads each field by hand. Missing id, name, album_count or
                // updated_at keys throw NullPointerException.
                unlock = new UnlockArtist();
                unlock.setArtistId(object.get("id").getAsLong());
                unlock.setArtistName(object.get("name").getAsString());
                unlock.setAlbumCount(object.get("album_count").getAsInt());
                unlock.setUpdatedAt(object.get("updated_at").getAsString());
                // color is optional here, and stays null when it is absent or JSON null.
                if (object.has("color") && !object.get("color").isJsonNull())
                    unlock.color = object.get("color").getAsString();
                // Only an empty image array is acted on. A non-empty array is not read.
                if (object.get("image").getAsJsonArray().size()== 0)
                    unlock.setImage((Image)null);
            }
            return unlock;
        }
    }

    public class UpdatedAt {

    }


}
