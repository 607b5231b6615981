/*
 * Holds a user playlist stored by Realm, with a RealmList of songs, an index read from JSON "id"
 * and a title. Equality and hashing use only index and title, so two instances with different
 * songs or realmId still count as equal. getPlaylistSongs returns a detached copy, while
 * getPlaylistRealmSongs returns the live list. playlistOpen and playlistSizeInSeconds are plain
 * fields that callers set or reset.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.uk_co_calnorel_nowmusicplusandroid_objects_UserPlaylistRealmProxyInterface;

import java.util.ArrayList;

public class UserPlaylist extends RealmObject implements uk_co_calnorel_nowmusicplusandroid_objects_UserPlaylistRealmProxyInterface {


    @SerializedName("realmId")
    private int realmId;


    @Expose
    @SerializedName("id")
    private int index;

    @Expose
    @SerializedName("playlistTitle")
    private String playlistTitle;
    private long playlistSizeInSeconds;
    private RealmList<Song> playlistSongs;

    private boolean playlistOpen;

    public UserPlaylist() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$playlistSongs(new RealmList<>());
    }

    public UserPlaylist(
            RealmList<Song> songs
    ) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The second call replaces the new empty list with the argument, so passing null leaves
        // the song list null; getPlaylistSongs tolerates that.
        realmSet$playlistSongs(new RealmList<>());
        realmSet$playlistSongs(songs);
    }


    /**
     * Integer division twice: a file size of 4,000,000 gives 4000, then 100.
     */
    private int getSongDurationFromBytes(Song song) {
        int kbit = (song.getFileSize() / 1000) / 40;
        return kbit;
    }

    public boolean isPlaylistOpen() {
        return playlistOpen;
    }

    public long getPlaylistSizeInSeconds() {
        return this.playlistSizeInSeconds;
    }

    /**
     * Only this method and the field's default set the value, so getPlaylistSizeInSeconds returns
     * 0 unless some other code assigns it.
     */
    public void resetPlaylistLength() {
        this.playlistSizeInSeconds = 0;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal playlists hash alike; for example, index 3 with
        // title "Chill" gives 31 * 3 + "Chill".hashCode(), and a null title adds 0.
        int result = realmGet$index();
        result = 31 * result + (realmGet$playlistTitle() != null ? realmGet$playlistTitle().hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserPlaylist)) return false;

        UserPlaylist e = (UserPlaylist) o;

        // realmId and the songs play no part here, so two playlists with the same index and title
        // are equal even when their contents differ.
        if (realmGet$index() != e.realmGet$index()) return false;
        if (realmGet$playlistTitle() != null ? !realmGet$playlistTitle().equals(e.realmGet$playlistTitle()) : e.realmGet$playlistTitle() != null)
            return false;

        return true;
    }

    /**
     * Returns a new ArrayList copy, so changes to it do not touch the stored songs; a null song
     * list gives an empty list rather than null.
     */
    public ArrayList<Song> getPlaylistSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        if (realmGet$playlistSongs() != null) {
            songs.addAll(realmGet$playlistSongs());
        }
        return songs;
    }

    /**
     * Returns the stored list itself, which may be null, and changes made to it change this
     * playlist.
     */
    public RealmList<Song> getPlaylistRealmSongs() {
        return realmGet$playlistSongs();
    }

    public String getPlaylistTitle() {
        return realmGet$playlistTitle();
    }

    public void setPlaylistTitle(String playlistTitle) {
        realmSet$playlistTitle(playlistTitle);
    }

    public void setPlaylistOpen(boolean playlistOpen) {
        this.playlistOpen = playlistOpen;
    }

    public int getIndex() {
        return realmGet$index();
    }

    public void setIndex(int index) {
        realmSet$index(index);
    }

    public int getRealmId() {
        return realmGet$realmId();
    }

    public void setRealmId(int realmId) {
        realmSet$realmId(realmId);
    }

    @Override
    public int realmGet$realmId() {
        return realmId;
    }

    @Override
    public void realmSet$realmId(int realmId) {
        this.realmId = realmId;
    }

    @Override
    public int realmGet$index() {
        return index;
    }

    @Override
    public void realmSet$index(int index) {
        this.index = index;
    }

    @Override
    public String realmGet$playlistTitle() {
        return playlistTitle;
    }

    @Override
    public void realmSet$playlistTitle(String playlistTitle) {
        this.playlistTitle = playlistTitle;
    }

    @Override
    public RealmList realmGet$playlistSongs() {
        return playlistSongs;
    }

    @Override
    public void realmSet$playlistSongs(RealmList playlistSongs) {
        this.playlistSongs = playlistSongs;
    }
}
