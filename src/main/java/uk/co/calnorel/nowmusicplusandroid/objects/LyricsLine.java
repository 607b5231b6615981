/*
 * A single timed lyric line that Gson, Realm and Parcel all read and write. LyricsLineTypeAdapter
 * fills the four exposed string fields from JSON and derives timestamp and lyricIdentifier. The
 * Parcel path copies five fields through the realmGet$/realmSet$ accessors but leaves out
 * lyricIdentifier, so an unparceled line has a null primary key.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;

public class LyricsLine extends RealmObject implements Parcelable {
    @Expose
    public String lrc_timestamp;
    @Expose
    public String milliseconds;
    @Expose
    public String duration;
    @Expose
    public String line;

    /**
     * Realm primary key; the adapter adds a random suffix, so each parsed line gets a fresh key
     * even when its text and timing repeat.
     */
    @io.realm.annotations.PrimaryKey
    public String lyricIdentifier;

    public String timestamp;

    public LyricsLine() {

    }

    /**
     * Sets only the text and milliseconds; every other field, including the primary key, stays
     * null.
     */
    public LyricsLine(String line, String milliSeconds){
        realmSet$line(line);
        realmSet$milliseconds(milliSeconds);
    }

    /**
     * Reads in the same order writeToParcel writes: lrc_timestamp, milliseconds, duration, line,
     * timestamp.
     */
    public LyricsLine(Parcel in) {
        realmSet$lrc_timestamp(in.readString());
        realmSet$milliseconds(in.readString());
        realmSet$duration(in.readString());
        realmSet$line(in.readString());
        realmSet$timestamp(in.readString());
    }

    public static final Creator<LyricsLine> CREATOR = new Creator<LyricsLine>() {
        @Override
        public LyricsLine createFromParcel(Parcel in) {
            return new LyricsLine(in);
        }

        @Override
        public LyricsLine[] newArray(int size) {
            return new LyricsLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$lrc_timestamp());
        dest.writeString(realmGet$milliseconds());
        dest.writeString(realmGet$duration());
        dest.writeString(realmGet$line());
        dest.writeString(realmGet$timestamp());
    }

    public String realmGet$duration() {
        return duration;
    }

    public String realmGet$line() {
        return line;
    }

    public String realmGet$lrc_timestamp() {
        return lrc_timestamp;
    }

    public String realmGet$lyricIdentifier() {
        return lyricIdentifier;
    }

    public String realmGet$milliseconds() {
        return milliseconds;
    }

    public String realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$duration(String duration) {
        this.duration = duration;
    }

    public void realmSet$line(String line) {
        this.line = line;
    }

    public void realmSet$lrc_timestamp(String lrc_timestamp) {
        this.lrc_timestamp = lrc_timestamp;
    }

    public void realmSet$lyricIdentifier(String lyricIdentifier) {
        this.lyricIdentifier = lyricIdentifier;
    }

    public void realmSet$milliseconds(String milliseconds) {
        this.milliseconds = milliseconds;
    }

    public void realmSet$timestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
