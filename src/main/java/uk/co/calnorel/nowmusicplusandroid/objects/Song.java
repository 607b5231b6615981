/*
 * Models one song as a Realm-stored record that can also be passed between Android components as a
 * Parcelable, with its JSON keys mapped through Gson annotations. Most public setters open a
 * synchronous transaction on the Realm from RealmManager.getRealm() and call the matching
 * realmSet$ accessor inside it. setPreviousChartPosition, setFileSize, setPlaylistId,
 * setPlaylistName and setImageId write directly with no transaction. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. Equality and hashing use only id and
 * title, so two copies of one stored song compare equal.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.exceptions.RealmException;
import io.realm.uk_co_calnorel_nowmusicplusandroid_objects_SongRealmProxyInterface;

import java.util.ArrayList;

import app.realm.RealmManager;

import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * Every realmGet$/realmSet$ method declared below reads or writes its field directly, and the
 * public getters and setters reach the fields through them.
 */
public class Song extends RealmObject implements Parcelable, uk_co_calnorel_nowmusicplusandroid_objects_SongRealmProxyInterface {

    /**
     * Primary key. equals and hashCode use it, and setSongDuration uses it to find the stored copy
     * of an unmanaged song.
     */
    @Expose
    @SerializedName("id")
    @io.realm.annotations.PrimaryKey
    private long id;
    @Expose
    @SerializedName("name")
    private String title;
    @Expose
    @SerializedName("cline")
    private String cLine;
    @Expose
    @SerializedName("pline")
    private String pLine;
    public String writer;
    public String copyright;
    @Expose
    @SerializedName("isrc")
    private String isrc;
    @Expose(deserialize = false, serialize = false)
    public boolean downloading;
    @Expose
    public boolean saved;
    @Expose
    @SerializedName("320_filesize")
    private int fileSize;
    /**
     * No constructor sets this list, so it stays null until something assigns it, and it is not
     * parcelled.
     */
    public RealmList<OnlinePlaylist> savedInOnlinePlaylists;

    private boolean downloadFailed;
    public boolean isPlaying;
    @Expose
    public boolean isPaused;
    public int songDuration;
    @Expose
    @SerializedName("position")
    private int topPosition;
    @Expose
    @SerializedName("display_artist")
    private String artistName;

    @Expose
    @SerializedName("weeks_in_chart")
    private int weeksInChart;
    @Expose
    @SerializedName("previous_chart_position")
    private int previousChartPosition;
    @Expose
    private int from;
    @Expose
    private int positionInSavedSongs;
    public long playlistId;
    @Expose
    public String songPath;
    public String playlistName;
    private boolean isPendingRemoval;
    @Expose
    public int imageId;
    @Expose
    @SerializedName("image")
    private Image image;
    /**
     * These two are plain fields with no Realm accessor, and they are not parcelled. They are read
     * and written directly by the getters and setters below.
     */
    private AnalyticsSongValues streamAnalyticsSongValues, eventsAnalyticsSongValues;
    private int firstSavedToPlaylistId;
    public RealmList<LyricsLine> lyricsList;
    public int songLyricsStatus;

    /**
     * Not parcelled and not set by any constructor, so getSavedByUsers returns null until
     * something assigns it.
     */
    public RealmList<User> savedByUsers;

    /**
     * Every constructor sets the same defaults, but only this one creates an Image. imageId -1
     * means "not yet taken from image", which getImageId relies on.
     */
    public Song() {
        super();
        downloading = false;
        imageId = -1;
        downloadFailed = false;
        lyricsList = new RealmList<>();
        songLyricsStatus = 0;
        firstSavedToPlaylistId = -1;
        image = new Image();
    }

    /**
     * Long.valueOf parses the text, so a null or non-numeric id throws NumberFormatException.
     * image is left null here.
     */
    public Song(String id) {
        super();
        downloading = false;
        imageId = -1;
        downloadFailed = false;
        lyricsList = new RealmList<>();
        songLyricsStatus = 0;
        firstSavedToPlaylistId = -1;
        realmSet$id(Long.valueOf(id));
    }

    public Song(String title, boolean saved) {
        super();
        downloading = false;
        imageId = -1;
        downloadFailed = false;
        lyricsList = new RealmList<>();
        songLyricsStatus = 0;
        firstSavedToPlaylistId = -1;
        this.title = title;
        this.saved = saved;
    }

    public Song(String title, boolean saved, int topPosition) {
        super();
        downloading = false;
        imageId = -1;
        downloadFailed = false;
        lyricsList = new RealmList<>();
        songLyricsStatus = 0;
        firstSavedToPlaylistId = -1;
        this.title = title;
        this.saved = saved;
        this.topPosition = topPosition;
    }

    /**
     * Reads must follow the exact order used by writeToParcel. Fields that are never written, such
     * as writer, isrc, fileSize, downloadFailed and the lyrics, come back with their defaults, so
     * lyricsList is empty and songLyricsStatus is 0.
     */
    protected Song(Parcel in) {
        super();
        downloading = false;
        imageId = -1;
        downloadFailed = false;
        lyricsList = new RealmList<>();
        songLyricsStatus = 0;
        firstSavedToPlaylistId = -1;
        // The defaults set above only survive for fields the parcel does not carry. imageId and
        // firstSavedToPlaylistId are overwritten from the stream right after.
        image = in.readParcelable(Image.class.getClassLoader());
        imageId = in.readInt();
        id = in.readLong();
        title = in.readString();
        topPosition = in.readInt();
        isPlaying = in.readByte() != 0;
        pLine = in.readString();
        cLine = in.readString();
        weeksInChart = in.readInt();
        previousChartPosition = in.readInt();
        saved = in.readByte() != 0;
        songPath = in.readString();
        from = in.readInt();
        isPaused = in.readByte() != 0;
        downloading = in.readByte() != 0;
        playlistId = in.readLong();
        playlistName = in.readString();
        isPendingRemoval = in.readByte() != 0;
        songDuration = in.readInt();
        positionInSavedSongs = in.readInt();
        firstSavedToPlaylistId = in.readInt();
        artistName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding or moving a field here needs the same change in the Parcel constructor, otherwise
        // every later value is read into the wrong field.
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.imageId);
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.topPosition);
        dest.writeByte(this.isPlaying ? (byte) 1 : (byte) 0);
        dest.writeString(this.pLine);
        dest.writeString(this.cLine);
        dest.writeInt(this.weeksInChart);
        dest.writeInt(this.previousChartPosition);
        dest.writeByte(this.saved ? (byte) 1 : (byte) 0);
        dest.writeString(this.songPath);
        dest.writeInt(this.from);
        dest.writeByte(this.isPaused ? (byte) 1 : (byte) 0);
        dest.writeByte(this.downloading ? (byte) 1 : (byte) 0);
        dest.writeLong(playlistId);
        dest.writeString(this.playlistName);
        dest.writeByte(this.isPendingRemoval ? (byte) 1 : (byte) 0);
        dest.writeInt(this.songDuration);
        dest.writeInt(this.positionInSavedSongs);
        dest.writeInt(this.firstSavedToPlaylistId);
        dest.writeString(this.artistName);
    }

    /**
     * Rebuilds songs from parcels through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * Songs are equal when ids match and titles match, with two null titles counting as a match.
     * Because of instanceof, a subclass instance can equal a Song.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (!(obj instanceof Song)) {
            return false;
        }
        Song song = (Song) obj;

        if (this.id != song.id) {
            return false;
        }

        return (this.title != null) ? this.title.equals(song.title) : song.title == null;
    }

    @Override
    public int hashCode() {
        // The long id is cast to int before the multiply, so only its low 32 bits count. For id 2
        // with a null title the result is 2 * 31 + 0 = 62. Equal songs always get equal hashes.
        return (int) id * 31 + (title != null ? title.hashCode() : 0);
    }



    public long getId() {
        return realmGet$id();
    }

    /**
     * Each setter in this pattern runs its write synchronously inside executeTransaction. Realm
     * does not nest transactions, so calling one from inside another transaction on the same Realm
     * fails.
     */
    public void setId(long id) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$id(id);
        });
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$title(title);
        });
    }

    public String getpLine() {
        return realmGet$pLine();
    }

    public void setpLine(String pLine) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$pLine(pLine);
        });
    }

    public String getcLine() {
        return realmGet$cLine();
    }

    public void setcLine(String cLine) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$cLine(cLine);
        });
    }

    public void setCopyRight(String copyright, String writer) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$copyright(copyright);
            realmSet$writer(writer);
        });
    }

    public int getWeeksInChart() {
        return realmGet$weeksInChart();
    }

    public void setWeeksInChart(int weeksInChart) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$weeksInChart(weeksInChart);
        });
    }

    public int getTopPosition() {
        return realmGet$topPosition();
    }

    public void setTopPosition(int topPosition) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$topPosition(topPosition);
        });
    }

    public int getPreviousChartPosition() {
        return realmGet$previousChartPosition();
    }

    /**
     * Unlike most setters, this writes with no transaction. On a managed song the caller must
     * already be inside a write transaction.
     */
    public void setPreviousChartPosition(int previousChartPosition) {
        realmSet$previousChartPosition(previousChartPosition);
    }

    public boolean isSaved() {
        return realmGet$saved();
    }

    public void setSaved(boolean saved) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$saved(saved);
        });
    }

    public int getFileSize() {
        return realmGet$fileSize();
    }

    public void setFileSize(int fileSize) {
        // Writes directly with no transaction, the same as setPreviousChartPosition.
        realmSet$fileSize(fileSize);
    }

    public String getSongPath() {
        return realmGet$songPath();
    }

    public void setSongPath(String audioPath) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$songPath(audioPath);
        });
    }

    public boolean isDownloading() {
        return realmGet$downloading();
    }

    /**
     * Alias of isDownloading, for callers that expect a get-prefixed name.
     */
    public boolean getDownloading() {
        return isDownloading();
    }

    public void setDownloading(boolean downloading) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$downloading(downloading);
        });
    }

    public String getArtistName() {
        // Never returns null: a null or empty stored name both give "". For example, a song parsed
        // without a display_artist key returns "".
        return realmGet$artistName() != null && !realmGet$artistName().isEmpty() ? realmGet$artistName() : "";
    }

    public void setArtistName(String artistName) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$artistName(artistName);
        });

    }

    public long getPlaylistId() {
        return realmGet$playlistId();
    }

    public void setPlaylistId(long playlistId) {
        // Writes directly with no transaction, so a managed song needs an open write transaction.
        realmSet$playlistId(playlistId);
    }

    public String getPlaylistName() {
        return realmGet$playlistName();
    }

    public void setPlaylistName(String playlistName) {
        // Writes directly with no transaction, so a managed song needs an open write transaction.
        realmSet$playlistName(playlistName);
    }

    public boolean hasFailedToDownload() {
        return realmGet$downloadFailed();
    }

    public void setHasFailedToDownload(boolean downloadFailed) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$downloadFailed(downloadFailed);
        });

    }

    public boolean isPendingRemoval() {
        return realmGet$isPendingRemoval();
    }

    public void setPendingRemoval(boolean pendingRemoval) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$isPendingRemoval(pendingRemoval);
        });
    }

    public boolean isPlaying() {
        return realmGet$isPlaying();
    }

    /** A song loaded for a user without paid access plays under the freemium rules. */
    public boolean isFreemium() {
        // The result comes only from BillingManager.isCancelledSubscriber. It reads no field of
        // this song, so every Song returns the same value at a given moment.
        return !app.billing.BillingManager.isCancelledSubscriber();
    }

    public void setPlaying(boolean playing) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$isPlaying(playing);
        });
    }

    /**
     * Clears both the downloading and failed flags and marks the song saved in a single
     * transaction, so no reader sees a half-updated state.
     */
    public void onDownloadSuccess() {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$downloading(false);
            realmSet$saved(true);
            realmSet$downloadFailed(false);
        });
    }

    public boolean isPaused() {
        return realmGet$isPaused();
    }

    public void setPaused(boolean paused) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$isPaused(paused);
        });
    }

    public int getPositionInSavedSongs() {
        return realmGet$positionInSavedSongs();
    }

    public void setPositionInSavedSongs(int positionInSavedSongs) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$positionInSavedSongs(positionInSavedSongs);
        });
    }

    public AnalyticsSongValues getStreamAnalyticsSongValues() {
        // Returns the plain field, which is not stored through Realm and is lost when the song is
        // parcelled.
        return streamAnalyticsSongValues;
    }

    public void setStreamAnalyticsSongValues(AnalyticsSongValues streamAnalyticsSongValues) {
        this.streamAnalyticsSongValues = streamAnalyticsSongValues;
    }

    public AnalyticsSongValues getEventsAnalyticsSongValues() {
        return eventsAnalyticsSongValues;
    }

    public void setEventsAnalyticsSongValues(AnalyticsSongValues eventsAnalyticsSongValues) {
        this.eventsAnalyticsSongValues = eventsAnalyticsSongValues;
    }

    public int getSongDuration() {
        return realmGet$songDuration();
    }

    /**
     * Handles both live stored songs and detached copies.
     */
    public void setSongDuration(int durationInSecs) {
        NOWLog.logDebug("Song: set song duration " + durationInSecs + " isManaged " + this.isManaged() + " isValid "+this.isValid());
        Realm realm = RealmManager.getRealm();
        Realm.Transaction transaction = null;
        // A managed, valid object can be written inside the transaction directly.
        if (this.isManaged() && this.isValid()) {
            transaction = realmTransaction -> realmSet$songDuration(durationInSecs);
        } else {
            // Not a live managed object: set the value locally, then update the stored song by id
            final int songId = (int) realmGet$id();
            // The local write may throw a RealmException. It is logged to Crashlytics and then
            // ignored so that the stored update below still runs.
            try {
               realmSet$songDuration(durationInSecs);
            } catch (RealmException ex){
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            // If no stored song has this id, the transaction changes nothing and only the local
            // value set above remains.
            transaction = realmTransaction -> {
                RealmQuery<Song> query = realmTransaction.where(Song.class);
                query.equalTo("id", songId);
                Song song = query.findFirst();
                if (song != null) {
                    song.realmSet$songDuration(durationInSecs);
                }
            };
        }
        // Both paths end in exactly one transaction.
        realm.executeTransaction(transaction);
    }

    public int getFirstSavedToPlaylistId() {
        return realmGet$firstSavedToPlaylistId();
    }

    public void setFirstSavedToPlaylistId(int firstSavedToPlaylist) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$firstSavedToPlaylistId(firstSavedToPlaylist);
        });
    }

    public RealmList<LyricsLine> getSongLyrics() {
        return realmGet$lyricsList();
    }

    /**
     * Replaces the stored lyric lines with the given ones. A null argument fails at isEmpty inside
     * the transaction.
     */
    public void setSongLyrics(RealmList<LyricsLine> lyrics) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            RealmList<LyricsLine> tempLyricsList;
            // Copying into a new list before clearing keeps the lines intact even when lyrics is
            // the stored list itself. An empty argument simply leaves the stored list empty.
            if (lyrics.isEmpty())
                tempLyricsList = new RealmList(new ArrayList<LyricsLine>().toArray(new LyricsLine[0]));
            else
                tempLyricsList = new RealmList<>(lyrics.toArray(new LyricsLine[lyrics.size()]));
            realmGet$lyricsList().clear();
            realmGet$lyricsList().addAll(tempLyricsList);
        });

    }

    public void setSongLyricsStatus(int songLyricsStatus) {
        Realm realm = RealmManager.getRealm();
        realm.executeTransaction(realmTransaction -> {
            realmSet$songLyricsStatus(songLyricsStatus);
        });
    }

    public RealmList<User> getSavedByUsers() {
        return realmGet$savedByUsers();
    }

    public String getIsrc() {
        return realmGet$isrc();
    }

    /**
     * Fills imageId from the attached image on first use while imageId is still -1. A null image,
     * or an image whose id is also -1, leaves it at -1.
     */
    public int getImageId() {
        if (imageId == -1){
            if (image != null && image.realmGet$id() != imageId){
                Realm realm = RealmManager.getRealm();
                realm.executeTransaction(realmTransaction -> {
                    // The field is assigned directly inside the transaction, and the value is read
                    // back through the accessor below.
                    imageId = (int) image.realmGet$id();
                });
            }
        }
        return realmGet$imageId();
    }

    public void setImageId(int imageId) {
        // Writes directly with no transaction, so a managed song needs an open write transaction.
        realmSet$imageId(imageId);
    }

    public Image getImage() {
        // May be null for songs built by any constructor other than the no-argument one.
        return image;
    }

    @Override
    public String realmGet$copyright() {
        return copyright;
    }

    @Override
    public void realmSet$copyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public boolean realmGet$downloadFailed() {
        return downloadFailed;
    }

    @Override
    public void realmSet$downloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    @Override
    public boolean realmGet$downloading() {
        return downloading;
    }

    @Override
    public void realmSet$downloading(boolean downloading) {
        this.downloading = downloading;
    }

    @Override
    public String realmGet$writer() {
        return writer;
    }

    @Override
    public void realmSet$writer(String writer) {
        this.writer = writer;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$cLine() {
        return cLine;
    }

    @Override
    public void realmSet$cLine(String cLine) {
        this.cLine = cLine;
    }

    @Override
    public String realmGet$pLine() {
        return pLine;
    }

    @Override
    public void realmSet$pLine(String pLine) {
        this.pLine = pLine;
    }

    @Override
    public boolean realmGet$saved() {
        return saved;
    }

    @Override
    public void realmSet$saved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public int realmGet$fileSize() {
        return fileSize;
    }

    @Override
    public void realmSet$fileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public boolean realmGet$isPlaying() {
        return isPlaying;
    }

    @Override
    public void realmSet$isPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public boolean realmGet$isPaused() {
        return isPaused;
    }

    @Override
    public void realmSet$isPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    @Override
    public int realmGet$songDuration() {
        return songDuration;
    }

    @Override
    public void realmSet$songDuration(int songDuration) {
        this.songDuration = songDuration;
    }

    @Override
    public int realmGet$topPosition() {
        return topPosition;
    }

    @Override
    public void realmSet$topPosition(int topPosition) {
        this.topPosition = topPosition;
    }

    @Override
    public int realmGet$weeksInChart() {
        return weeksInChart;
    }

    @Override
    public void realmSet$weeksInChart(int weeksInChart) {
        this.weeksInChart = weeksInChart;
    }

    @Override
    public int realmGet$previousChartPosition() {
        return previousChartPosition;
    }

    @Override
    public void realmSet$previousChartPosition(int previousChartPosition) {
        this.previousChartPosition = previousChartPosition;
    }

    @Override
    public int realmGet$from() {
        return from;
    }

    @Override
    public void realmSet$from(int from) {
        this.from = from;
    }

    @Override
    public int realmGet$positionInSavedSongs() {
        return positionInSavedSongs;
    }

    @Override
    public void realmSet$positionInSavedSongs(int positionInSavedSongs) {
        this.positionInSavedSongs = positionInSavedSongs;
    }

    /**
     * Raw RealmList types here pair with the typed lyricsList field, which is why getSongLyrics
     * returns it unchecked.
     */
    @Override
    public RealmList realmGet$lyricsList() {
        return lyricsList;
    }

    @Override
    public void realmSet$lyricsList(RealmList lyricsList) {
        this.lyricsList = lyricsList;
    }

    @Override
    public int realmGet$songLyricsStatus() {
        return songLyricsStatus;
    }

    @Override
    public void realmSet$songLyricsStatus(int songLyricsStatus) {
        this.songLyricsStatus = songLyricsStatus;
    }

    @Override
    public int realmGet$firstSavedToPlaylistId() {
        return firstSavedToPlaylistId;
    }

    @Override
    public void realmSet$firstSavedToPlaylistId(int firstSavedToPlaylistId) {
        this.firstSavedToPlaylistId = firstSavedToPlaylistId;
    }

    @Override
    public String realmGet$artistName() {
        return artistName;
    }

    @Override
    public void realmSet$artistName(String artistName) {
        this.artistName = artistName;
    }

    @Override
    public long realmGet$playlistId() {
        return playlistId;
    }

    @Override
    public void realmSet$playlistId(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public String realmGet$playlistName() {
        return playlistName;
    }

    @Override
    public void realmSet$playlistName(String playlistName) {
        this.playlistName = playlistName;
    }

    @Override
    public boolean realmGet$isPendingRemoval() {
        return isPendingRemoval;
    }

    @Override
    public void realmSet$isPendingRemoval(boolean isPendingRemoval) {
        this.isPendingRemoval = isPendingRemoval;
    }

    @Override
    public void realmSet$imageId(int imageId) {
        this.imageId = imageId;
    }

    @Override
    public int  realmGet$imageId() {
        return imageId;
    }

    @Override
    public RealmList realmGet$savedInOnlinePlaylists() {
        return savedInOnlinePlaylists;
    }

    @Override
    public void realmSet$savedInOnlinePlaylists(RealmList savedInOnlinePlaylists) {
        this.savedInOnlinePlaylists = savedInOnlinePlaylists;
    }

    @Override
    public RealmList realmGet$savedByUsers() {
        return savedByUsers;
    }

    @Override
    public void realmSet$savedByUsers(RealmList savedByUsers) {
        this.savedByUsers = savedByUsers;
    }

    @Override
    public String realmGet$isrc() {
        return isrc;
    }

    @Override
    public void realmSet$isrc(String isrc) {
        this.isrc = isrc;
    }

    @Override
    public void realmSet$songPath(String songPath) {
        this.songPath = songPath;
    }

    @Override
    public String realmGet$songPath() {
        return songPath;
    }
}
