/*
 * A user playlist stored in Realm and mapped from JSON (client UUID, back-end id, title, tracks),
 * plus local fields for user, sync state and play length. Track edits go straight to the Realm
 * list: removeMultipleSongs and updateListOrder open their own write transaction, while addSong,
 * removeSong, setTracks and the like rely on the caller's. Length comes from two sources.
 * songsDuration, when set, wins in getPlaylistLengthText; otherwise totalSeconds is used, which
 * calculatePlaylistLength rebuilds on a worker thread and which addPlaylistSongLength and
 * removePlaylistSongLength adjust only after that call has marked the playlist open.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.realm.RealmManager;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.OnlinePlaylistFragment;

public class OnlinePlaylist extends RealmObject {

    @Expose
    @SerializedName("client_uuid")
    private String UUID;
    @Expose
    @SerializedName("id")
    private int playlistBackEndId;
    @Expose
    @SerializedName("title")
    private String name;
    @Expose
    @SerializedName("tracks")
    private RealmList<Song> tracks;

    /**
     * Realm primary key; getId and getIndex both return it, and equals and hashCode start from it.
     */
    @io.realm.annotations.PrimaryKey
    private int index;
    private int userId;
    private boolean synced;
    private boolean playlistOpen;
    private long songsDuration;
    private long totalSeconds;

    /**
     * The back-end id starts at -1 until setPlaylistBackEndId is called.
     */
    public OnlinePlaylist(){
        setPlaylistBackEndId(-1);
    }


    /**
     * A null argument leaves tracks unset rather than replacing it.
     */
    public OnlinePlaylist(RealmList<Song> tracks){
        setPlaylistBackEndId(-1);
        if(tracks != null){
            realmSet$tracks(tracks);
        }
    }

    /**
     * Appends in order to the live list; for a managed playlist this needs an open write
     * transaction.
     */
    public void addMultipleSongs(ArrayList<Song> songs){
        realmGet$tracks().addAll(songs);
    }

    /**
     * Adds the byte-size estimate, not getSongDuration, and only when the playlist has been
     * opened, the estimate is non-zero and the song isn't downloading. removePlaylistSongLength
     * applies the same test, so the two cancel out.
     */
    public void addPlaylistSongLength(Song song){
        if(isPlaylistOpen() && getSongDurationFromBytes(song) != 0 && !song.getDownloading()) {
            totalSeconds += getSongDurationFromBytes(song);
        }
    }

    public void addSong(Song song) {
        realmGet$tracks().add(song);
    }
    /**
     * The tracks are copied out of Realm on the calling thread before the worker starts, because
     * managed Realm objects can't cross threads. The worker resets totalSeconds and, for each
     * song, adds its stored duration, or the byte estimate if that isn't positive. It then passes
     * the total to the fragment from the worker thread, if the fragment and its activity are set.
     * playlistOpen becomes true right after start, so incremental adjustments are enabled while
     * the sum may still be running.
     */
    public void calculatePlaylistLength(OnlinePlaylistFragment onlinePlaylistFragment){
        final List<Song> songRealmList = RealmManager.getRealm().copyFromRealm(realmGet$tracks());

        Thread calculatePlaylistSongLengthThread = new Thread(() -> {
            totalSeconds = 0;

            NOWLog.logDebug("UP testing200 : calculatePlaylistLength initial "+ totalSeconds);
            for(Song song: songRealmList){
                int songDuration = 0;
                // Example: a song with getSongDuration 0 and fileSize 8,000,000 adds 8,000,000 /
                // 1000 / 40 = 200 seconds.
                if(song.getSongDuration() > 0 ){
                    songDuration = song.getSongDuration();
                    NOWLog.logDebug("UP testing200 : add from song.getSongDuration() "+ songDuration);
                }else {
                    songDuration = getSongDurationFromBytes(song);
                    if(songDuration != 0) {
                        NOWLog.logDebug("UP testing200 : add from song bytes " + songDuration);
                    }
                }
                totalSeconds += songDuration;
                NOWLog.logDebug("UP testing200 : after "+ totalSeconds);
            }
            if(onlinePlaylistFragment != null && onlinePlaylistFragment.activity != null){
                onlinePlaylistFragment.updateDuration(totalSeconds);
            }
        });
        calculatePlaylistSongLengthThread.start();
        setPlaylistOpen(true);

    }

    // Rough estimate of the song length in seconds from its file size
    private int getSongDurationFromBytes(Song song){
        // Integer division truncates, so 39,999 bytes give 0, which the add and remove methods
        // skip.
        int m = song.getFileSize() / 1000 / 40;
        return m;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OnlinePlaylist)) {
            return false;
        }
        OnlinePlaylist onlinePlaylist = ((OnlinePlaylist) obj);

        // Two instances match only if both are valid, share the index and a non-null UUID, hold
        // the same tracks list object (compared by reference) and have equal names.
        if (!onlinePlaylist.isValid() || !this.isValid() || !(this.realmGet$index() == onlinePlaylist.realmGet$index()))
            return false;

        else if (this.realmGet$UUID() == null || onlinePlaylist.realmGet$UUID() == null || !this.realmGet$UUID().equals(onlinePlaylist.realmGet$UUID()))
            return false;

        else if (this.realmGet$tracks() != onlinePlaylist.realmGet$tracks())
            return false;
        else if (!this.getName().equals(onlinePlaylist.getName()))
            return false;

        else if (!Objects.equals(this.realmGet$name(), onlinePlaylist.realmGet$name()))
            return false;
        return true;
    }

    public int getId(){
        return realmGet$index();
    }
    public int getIndex() {
        return realmGet$index();
    }

    public String getName() {
        return realmGet$name();
    }

    public int getPlaylistBackEndId() {
        return realmGet$playlistBackEndId();
    }

    /**
     * A non-zero duration argument wins. With zero, songsDuration is used if set, then
     * totalSeconds, and if both are 0 the result is "0m". Hours and minutes below 10 get a leading
     * zero, and seconds are dropped. Examples: 3725 gives "01h 02m", 39060 gives "10h 51m", and
     * 300 gives "05m".
     */
    public String getPlaylistLengthText(long duration){
        String playlistSize = "";
        long hours = 0, minutes = 0;

        if(duration == 0) {
            if (realmGet$songsDuration() != 0) {
                hours = realmGet$songsDuration() / 3600;
                minutes = realmGet$songsDuration() % 3600 / 60;
            }
            else if(totalSeconds == 0){

            }else {
                hours = totalSeconds / 3600;
                minutes = totalSeconds % 3600 / 60;
            }
        }else{
        hours = duration / 3600;
        minutes = duration % 3600 / 60;
    }
        // Calls getPlaylistSongs, so tracks must be non-null here.
        NOWLog.logDebug("testing200  getPlaylistLengthText SAVED COUNT: " + getPlaylistSongs().size() + " - size in seconds: " + totalSeconds + " - hours" + hours + " - minutes " + minutes);
        if(hours != 0){
            if(hours >= 10){
                if(minutes < 10){
                    playlistSize = hours + "h 0" + minutes + "m";
                }else {
                    playlistSize = hours + "h " + minutes + "m";
                }
            }else {
                if(minutes < 10){
                    playlistSize = "0"+hours + "h 0" + minutes + "m";
                }else {
                    playlistSize = "0"+hours + "h " + minutes + "m";
                }
            }
        }else if(minutes != 0){
            if(minutes < 10){
                playlistSize = "0"+minutes + "m";
            }else {
                playlistSize = minutes + "m";
            }
        }else{
            playlistSize = "0m";
        }
        return playlistSize;
    }

    public long getPlaylistSizeInSeconds() {
        return totalSeconds;
    }

    /**
     * Returns a new ArrayList holding the live Realm elements. getPlaylistSongsFromRealm below
     * holds unmanaged copies instead, which can be used away from the Realm's thread.
     */
    public ArrayList<Song> getPlaylistSongs() {
        ArrayList<Song> songs = new ArrayList<>();

        songs.addAll(realmGet$tracks());

        return songs;
    }
    public ArrayList<Song> getPlaylistSongsFromRealm() {
        ArrayList<Song> songs = new ArrayList<>();

        songs.addAll(RealmManager.getRealm().copyFromRealm(realmGet$tracks()));

        return songs;
    }
    public long getSongsDuration() {
        return realmGet$songsDuration();
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public RealmList<Song> getTracks() {
        return realmGet$tracks();
    }

    public String getUUID() {
        return realmGet$UUID();
    }

    public int getUserId() {
        return realmGet$userId();
    }

    @Override
    public int hashCode() {
        int result = 31;
        // Built only from index and name, both of which equals also compares, so equal playlists
        // hash equally; index 3 with a null name gives 34.
        return result + realmGet$index() + (this.realmGet$name() == null ? 0 : realmGet$name().hashCode());
    }

    public boolean isPlaylistOpen() {
        return playlistOpen;
    }

    public boolean isSynced() {
        return realmGet$synced();
    }

    public String realmGet$UUID() {
        return UUID;
    }

    public int realmGet$index() {
        return index;
    }

    public String realmGet$name() {
        return name;
    }

    public int realmGet$playlistBackEndId() {
        return playlistBackEndId;
    }

    public long realmGet$songsDuration() {
        return songsDuration;
    }

    public boolean realmGet$synced() {
        return synced;
    }

    public RealmList realmGet$tracks() {
        return tracks;
    }

    public int realmGet$userId() {
        return userId;
    }

    public void realmSet$UUID(String UUID) {
        this.UUID = UUID;
    }

    public void realmSet$index(int index) {
        this.index = index;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$playlistBackEndId(int playlistBackEndId) {
        this.playlistBackEndId = playlistBackEndId;
    }

    public void realmSet$songsDuration(long songsDuration) {
        this.songsDuration = songsDuration;
    }

    public void realmSet$synced(boolean synced) {
        this.synced = synced;
    }

    public void realmSet$tracks(RealmList tracks) {
        this.tracks = tracks;
    }

    public void realmSet$userId(int userId) {
        this.userId = userId;
    }

    public void removeAll(){
        realmGet$tracks().clear();
    }

    /**
     * Runs all removals in one write transaction; RealmList.remove drops only the first match of
     * each song.
     */
    public void removeMultipleSongs(ArrayList<Song> songs){
        RealmManager.getRealm().executeTransaction(realm -> {
        for(Song song: songs){
            realmGet$tracks().remove(song);
        }});
    }

    public void removePlaylistSongLength(Song song){
        if(isPlaylistOpen() && getSongDurationFromBytes(song) != 0 && !song.getDownloading()) {
            totalSeconds -= getSongDurationFromBytes(song);
        }
    }

    public void removeSong(Song song) {
        realmGet$tracks().remove(song);
    }

    /**
     * Resets only totalSeconds; songsDuration keeps its value.
     */
    public void resetLastUpdatedAllSongsRemoved(){
        resetPlaylistLength();
    }
    public void resetPlaylistLength(){
        totalSeconds = 0;
    }
    public void setName(String name) {
        realmSet$name(name);
    }

    public void setPlaylistBackEndId(int playlistBackEndId) {
        realmSet$playlistBackEndId(playlistBackEndId);
    }

    public void setPlaylistOpen(boolean playlistOpen) {
        this.playlistOpen = playlistOpen;
    }

    public void setSongsDuration(long songsDuration){
        realmSet$songsDuration(songsDuration);
    }

    public void setSynced(boolean synced) {
        realmSet$synced(synced);
    }

    public void setTotalSeconds(long totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    /**
     * Clears the live list and then refills it, so the argument must be a different list from this
     * playlist's own; needs an open write transaction when managed.
     */
    public void setTracks(RealmList<Song> tracks){
        realmGet$tracks().clear();
        realmGet$tracks().addAll(tracks);
    }

    public void setUUID(String UUID) {
        realmSet$UUID(UUID);
    }

    public void setUserId(int userId) {
        realmSet$userId(userId);
    }

    /**
     * The move and the sync callback run inside the Realm callback passed to executeTransaction. The fragment must
     * be non-null.
     */
    public void updateListOrder(int fromPosition, int toPosition, OnlinePlaylistFragment onlinePlaylistFragment) {
        RealmManager.getRealm().executeTransaction(realm -> {

        // Example: on [A, B, C], move(0, 2) gives [B, C, A]; the sync runs after the move, inside
        // the same transaction.
        realmGet$tracks().move(fromPosition, toPosition);
        onlinePlaylistFragment.syncPlaylist();
        });
    }
}
