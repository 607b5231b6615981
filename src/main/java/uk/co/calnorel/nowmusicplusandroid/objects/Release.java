/*
 * Release record filled by Gson from JSON and extended through setters with artist details and
 * chart, unlocked and audio flags. It can be passed through an Android Parcel. writeToParcel emits
 * values as strings, and the Parcel constructor, reached through CREATOR, reads them back in
 * sequence. Because every value travels as text, numbers are parsed back with Long.parseLong.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Release implements Parcelable {

    @SerializedName("id")
    public long id;

    @SerializedName("title")
    public String title;

    private String artistName;

    @SerializedName("premium")
    public boolean isPremium;

    @SerializedName("freemium_unrestricted_playback")
    public boolean isPremiumPlayback;

    private boolean isFromUnlocked;

    @SerializedName("plays")
    private String plays;

    private boolean isChart;

    @SerializedName("image")
    public Image image;

    public String type;

    @SerializedName("playlist")
    public Playlist playList;

    private boolean isAudioRelease;

    private long artistId;

    private String artistImageExtension;

    private long artistImageId;

    public Release(){
        super();
    }

    /**
     * Reads strings in queue order: the id is parsed as a long, then the title. The chart flag
     * starts false, the next two strings are read and dropped, and the one after that becomes
     * plays. A non-numeric id string makes parseLong throw NumberFormatException.
     */
    protected Release(Parcel in) {
        this.id = Long.parseLong(in.readString());
        this.title = in.readString();
        if (image != null) {
            image.realmSet$id(Long.parseLong(in.readString()));
        }
        this.isChart = false;
        in.readString();
        in.readString();
        this.plays = in.readString();
    }

    public void setNote(String note) {

    }

    public void setImage(Image imageUrl) {
        this.image = imageUrl;
    }

    public void setChart(boolean b) {
        this.isChart = b;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setFromUnlocked(boolean isFromUnlocked) {
        this.isFromUnlocked = isFromUnlocked;
    }

    public void setExternalId(long id) {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public void setAudioRelease(boolean isAudioRelease) {
        this.isAudioRelease = isAudioRelease;
    }

    public boolean isAudioRelease() {
        return isAudioRelease;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public void setArtistImageExtension(String artistImageExtension) {
        this.artistImageExtension = artistImageExtension;
    }

    public void setArtistImageId(long artistImageId) {
        this.artistImageId = artistImageId;
    }

    public void setItemCount(long count) {

    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPremiumPlayback(boolean isPremium) {
        this.isPremiumPlayback = isPremium;
    }

    /**
     * Returns 0 because no file descriptors are placed in the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Image getImage() {
        return image;
    }

    public boolean isChart() {
        return isChart;
    }


    public String getPlays() {
        return plays;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isFromUnlocked() {
        return isFromUnlocked;
    }

    /**
     * Factory the Android framework uses to rebuild releases: createFromParcel delegates to the
     * Parcel constructor, and newArray returns an array of the requested size filled with nulls.
     */
    public static final Creator<Release> CREATOR = new Creator<Release>() {
        @Override
        public Release createFromParcel(Parcel in) {
            return new Release(in);
        }

        @Override
        public Release[] newArray(int size) {
            return new Release[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The id goes out as decimal text, so 42 becomes "42", which the Parcel constructor turns
        // back into a long.
        parcel.writeString(String.valueOf(this.id));
        parcel.writeString(this.title);
        // The image id is written only when an image is attached, so this method emits two or
        // three strings.
        if (this.image != null) {
            parcel.writeString(String.valueOf(image.realmGet$id()));
        }
    }
}
