/*
 * A Gson-mapped playlist whose getTracks stamps every song with this playlist's id and name before
 * returning the list.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Playlist {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    public String name;

    @SerializedName("tracks")
    private ArrayList<Song> tracks;

    public ArrayList<Song> getTracks(){
        // Returns null and stamps nothing when the JSON had no tracks; repeated calls write the
        // same values again.
        if(tracks != null) {
            for(Song song: tracks){
                song.realmSet$playlistId(id);
                song.realmSet$playlistName(name);
            }
        }
        return tracks; }
}
