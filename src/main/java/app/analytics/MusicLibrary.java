/*
 * Holds the app's in-memory music state behind a lazily created singleton: song lists per sort
 * key, the play queue, releases by id, the chart list and a static ordered set of saved songs.
 * getInstance creates that saved-song set together with the instance, so it must run before the
 * static helpers addSavedSong and markSavedSongs touch the set. Gson turns releases, playlists and
 * song or release sets to and from JSON, and UserPreferences supplies cached release JSON and
 * stores playlist JSON. Saved-song changes reach Realm through updateSongLyrics and
 * AnalyticsTracker through removeSavedSong; reset empties the set and drops the instance.
 */
package app.analytics;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.realm.RealmManager;
import app.prefs.UserPreferences;

import uk.co.calnorel.nowmusicplusandroid.objects.ChartObject;
import uk.co.calnorel.nowmusicplusandroid.objects.Image;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLine;
import uk.co.calnorel.nowmusicplusandroid.objects.NowPlaylists;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.objects.UserPlaylist;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;

/**
 * Class designed for keeping singleton list of available songs.
 */
public class MusicLibrary {

    /**
     * Maps each sort option to its song list; songListFor creates a list on first request and the
     * library keeps it from then on, so callers holding a list see later setSongList contents.
     */
    private SparseArray<ArrayList<Song>> songsByKey = new SparseArray<ArrayList<Song>>();

    private ArrayList<Song> queue;
    /**
     * Release id to release; null until loadReleases, putRelease or hasRelease creates it, and
     * getRelease needs it to exist.
     */
    private HashMap<Integer, Release> releases;
    /**
     * Null until setCharts runs; every chart lookup below treats null as having no charts and
     * returns its not-found value.
     */
    private ArrayList<ChartObject> charts;

    private static MusicLibrary instance;

    /**
     * Static, so the static helpers and the instance methods share it; insertion order is kept,
     * and copySavedSongs and the JSON output follow that order. loadSavedSongs and
     * restoreSavedSongs swap in a new set rather than filling this one.
     */
    private static LinkedHashSet<Song> savedSongs;
    public static int selectedIndex = 0;


    public static void addSavedSong(Song savedSong){
        // Adds only while the set holds 200 or fewer songs, so it can reach 201, and after that
        // further songs are dropped without notice; a song equal to one already present is not
        // added twice.
        if(savedSongs.size() <= 200){
            savedSongs.add(savedSong);
        }
    }

    private ArrayList<Song> songListFor(int sortOption) {
        // indexOfKey is negative when the key is absent, so an empty list is stored first and the
        // get below never returns null.
        if (songsByKey.indexOfKey(sortOption) < 0) {
            songsByKey.put(sortOption, new ArrayList<Song>());
        }

        return songsByKey.get(sortOption);
    }


    public static ArrayList<Song> markSavedSongs(ArrayList<Song> list){
        for (Song s : list
             ) {
            // Each flag is cleared before the test, so a song no longer in the saved set loses a
            // stale saved mark; membership uses Song's equals and hashCode, and the same list
            // comes back, changed in place.
            s.setSaved(false);
            if(savedSongs.contains(s)) {
                s.setSaved(true);
            }
        }
        return list;
    }

    /**
     * Parse string into map of releases
     *
     * @param json string
     * @return {@link HashMap<Integer, Release></>}
     */
    private HashMap<Integer, Release> parseReleases(String json){
        HashMap<Integer, Release> releases = new HashMap<>();
        // Null or empty JSON yields an empty map rather than null; Gson reads the JSON object's
        // keys as Integer ids.
        if(json != null && !json.equals("")){
            Type typeA = new TypeToken<HashMap<Integer, Release>>(){}.getType();
            Gson gson = new Gson();
            releases = gson.fromJson(json, typeA);
        }

        return releases;
    }

    /**
     * Get instance of class
     *
     * @return instance of class
     */
    public static MusicLibrary getInstance(){
        // The instance is created lazily and without locking, and the saved-song set is made with
        // it, so the set starts empty.
        if (instance == null){
            instance = new MusicLibrary();
            savedSongs = new LinkedHashSet<>();
        }
        return instance;
    }

    /**
     * Matches only a file named "song" followed by filename, and returns its path. For example,
     * filename "42" returns "<filesDir>/song42" only if that file exists.
     * listFiles can return null, and the loop would then throw.
     */
    public String findTrackPath(Context c, String filename) {

        NOWLog.logDebug("recovering track path");

        File directory = c.getApplicationContext().getFilesDir();
        File[] contents = directory.listFiles();
        for (File f : contents
        ) {

            if(f.getName().equals("song"+filename)){
                return directory+"/song"+filename;
            }

        }
        return null;
    }

    /**
     * Returns song list from {@link #songsByKey} for the given sort option
     * @param sortOption option
     * @return {@link ArrayList<Song>}
     */
    public ArrayList<Song> getSongList(int sortOption){
        return songListFor(sortOption);
    }


    /**
     * Returns map of releases, parsing string from {@link UserPreferences#getPlaylistInCache()}
     * @param context context
     * @return {@link HashMap<>} HashMap of releases
     */
    public HashMap<Integer, Release> loadReleases(Context context){
        //here parsing releases

        if(this.releases == null){
            this.releases = new HashMap<>();
        }

        UserPreferences userPreferences = new UserPreferences(context);

        if(userPreferences.getPlaylistInCache() != null && !userPreferences.getPlaylistInCache().equals("")){
            // A non-empty cache replaces the whole map, so releases added earlier with putRelease
            // are discarded.
            this.releases = parseReleases(userPreferences.getPlaylistInCache());
        }


        return this.releases;
    }

    /**
     * Find chart by id
     *
     * @param chartId id of chart
     * @return chart if found
     */
    public ChartObject findChartById(long chartId){
        if(charts != null) {
            for (ChartObject o : charts
            ) {
                if (o.getId() == chartId) {
                    return o;
                }
            }
        }
        return null;
    }



    /**
     * Parse playlists from json
     *
     * @param json json string
     * @return {@link NowPlaylists} NowPlaylists
     */
    public NowPlaylists parsePlaylists(String json){
        NowPlaylists nowPlaylists = new NowPlaylists();
        // Null or empty JSON gives a fresh NowPlaylists instead of null.
        if(json != null && !json.equals("")){
            Type typeA = new TypeToken<NowPlaylists>(){}.getType();
            Gson gson = new Gson();
            nowPlaylists = gson.fromJson(json, typeA);
        }

        return nowPlaylists;
    }

    /**
     * Add my chart entry
     */
    public void addMyChartEntry() {
        // Inserting at index 1 needs at least one chart, which the size check ensures; for charts
        // [A, B] the result is [A, My Chart, B], and the entry matches what createDefaultChart
        // builds.
        if(charts != null && charts.size() >0) {
            ChartObject chartObject = new ChartObject();
            chartObject.setName("My Chart");
            chartObject.setId(0);
            chartObject.setColour1("#0f7f58");
            chartObject.setColour2("#275b54");
            charts.add(1, chartObject);
        }
    }

    public void putRelease(int id, Release release){
        if(releases == null){
            releases = new HashMap<>();
        }
        releases.put(id, release);
    }

    public void updateSongLyrics(long songId, int status, RealmList<LyricsLine> lyricsList, String copyrightString, String writerString){
        Realm realm =  RealmManager.getRealm();

        for (Song s: savedSongs
             ) {
            if(s == null){
                continue;
            }
            // Only the first saved song with this id counts: the loop breaks after it whether or
            // not an update is started.
            if(s.getId() == songId){
                if(s.realmGet$songLyricsStatus() != status){
                    // The transaction runs asynchronously, so this method returns before the
                    // stored Song is updated, and the in-memory saved song is not changed here.
                    realm.executeTransactionAsync(realm1 -> {

                        RealmList<LyricsLine> intermediateList;
                        // Copies the passed lines into a fresh RealmList, empty when none were
                        // given, which then replaces the stored list's contents.
                        if(!lyricsList.isEmpty()){
                            intermediateList = new RealmList<>(lyricsList.toArray(new LyricsLine[lyricsList.size()]));
                        }else{
                            intermediateList = new RealmList<LyricsLine>(new ArrayList<LyricsLine>().toArray(new LyricsLine[0]));
                        }

                        RealmQuery q = realm1.where(Song.class);

                        q.equalTo("id", songId);


                        Song w = (Song) q.findFirst();

                        // The record is looked up by id in the database, so when no stored Song
                        // has this id nothing is changed.
                        if(w != null){
                            w.realmSet$songLyricsStatus(status);
                            w.realmGet$lyricsList().clear();
                            w.realmGet$lyricsList().addAll(intermediateList);
                            w.realmSet$copyright(copyrightString);
                            w.realmSet$writer(writerString);
                        }
                    });

                }
                break;
            }
        }
    }

    /**
     * Fill chart from name
     *
     * @param chartName name of chart
     * @param whatChart instance of chosen chart, to be overridden
     */
    public void fillChartFromName(String chartName, ChartObject whatChart){
        if(charts != null &&!charts.isEmpty()){
            for (ChartObject cc: charts
                 ) {
                // Names match ignoring case, and the loop does not stop at a match, so when
                // several charts match the last one's colours win; with no match whatChart is left
                // as it was.
                if(cc.getName().toLowerCase().equals(chartName.toLowerCase())){
                    whatChart.setColour1(cc.getColour1());
                    whatChart.setColour2(cc.getColour2());
                }
            }
        }
    }

    public void setCharts(ArrayList<ChartObject> charts1){
        if(charts == null){
            charts = new ArrayList<>();
        }else{
            charts.clear();
        }
        // Copies the elements into the library's own list, so later changes to the charts1 list do
        // not alter it, though the chart objects themselves are shared.
        charts.addAll(charts1);
    }

    public void setSongList(ArrayList<Song> songList, int sortOption){
        if(songList != null) {
            // songListFor ensures a list exists before the songsByKey.get below; a non-empty list
            // is cleared, so the stored list ends up holding exactly songList's items while
            // staying the same list object. A null songList leaves the stored list as it was.
            if(songListFor(sortOption) == null || !songListFor(sortOption).isEmpty()) {
                songsByKey.get(sortOption).clear();
            }
            songsByKey.get(sortOption).addAll(songList);
        }
    }

    public void loadSavedSongs(List<Song> savedSongs1) {
        NOWLog.logDebug("loading "+savedSongs1.size()+" saved songs from db");

        // Each song's playing, paused and downloading flags are reset, so songs loaded from the
        // database start idle.
        savedSongs = new LinkedHashSet<>();
        
        for (Song s1: savedSongs1
        ) {
            s1.setPlaying(false);
            s1.setPaused(false);
            s1.setDownloading(false);
            savedSongs.add(s1);
            
        }
    }

    public void savePlaylists(NowPlaylists playlist, Context c){

        UserPreferences userPreferences = new UserPreferences(c);
        Gson gson = new Gson();
        String json = gson.toJson(playlist);
        userPreferences.savePlaylistsCollectionInCache(json);
    }

    public void removeSavedSong(Song song) {
        if(song != null){
            savedSongs.remove(song);

            // Tracked even when the song was not in the set; the count passed is the size after
            // removal.
            AnalyticsTracker.getInstance().trackFavouriteRemoved(song, getSavedSongCount());
        }
    }

    public long findChartIdByName(String chart) {
        if(charts != null && charts.size() > 0) {
            for (ChartObject o : charts
                    ) {
                // Unlike hasChartNamed, this is a case-insensitive substring test that returns the
                // first match, so "pop" matches a chart named "Top Pop"; -1 means no match.
                if (o.getName().toLowerCase().contains(chart.toLowerCase())) {
                    return o.getId();
                }
            }
        }
        return -1;
    }

    public ArrayList<Song> copySavedSongs(){
        ArrayList<Song> songs1 = new ArrayList<>();
        // A new list in saved order; the Song objects are shared with the set.
        songs1.addAll(savedSongs);
        return songs1;
    }

    public Release getRelease(int i) {
        return releases.get(i);
    }

    public void markSongFailedToDownload(long id){
        for (Song s : savedSongs) {
            if(s.getId() == id){
                s.setHasFailedToDownload(true);
                break;
            }
        }
    }

    public void setQueue(ArrayList<Song> list){
        // With a null list the queue stays as it was, or becomes an empty list if there was none;
        // otherwise the caller's list itself becomes the queue.
        if(queue == null){
            queue = new ArrayList<Song>();

        }
        if(list != null){
            queue = list;
        }
    }

    public String releasesToJson(ArrayList<Release> releases){
        ArrayList<Release> convertedReleases = new ArrayList<>();
        convertedReleases.addAll(releases);

        Gson gson = new Gson();

        return gson.toJson(convertedReleases);

    }

    public LinkedHashSet<Song>getSavedSongs(){
        return savedSongs;
    }

    public Image getChartImage(String categoryName){
        if(charts != null && !charts.isEmpty()) {
            for (ChartObject c : charts
            ) {
                if (c.getName().toLowerCase().equals(categoryName.toLowerCase())) {
                    return c.getImage();
                }
            }
        }
        return null;
    }

    public boolean hasRelease(int idOfRelease){
        if(this.releases == null){
            this.releases = new HashMap<>();
        }
        // Also creates the map when it is missing, so a later getRelease does not meet null.
        return releases.get(idOfRelease) != null;
    }

    public String userPlaylistsToJson(ArrayList<UserPlaylist> list){
        try {
            ArrayList<UserPlaylist> userPlaylists = new ArrayList<>();
            userPlaylists.addAll(list);
            // Only fields marked with Gson's @Expose are written; any exception yields the JSON
            // for an empty list.
            Gson g = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            return g.toJson(userPlaylists);


        } catch (Exception e){
            e.printStackTrace();
            return new Gson().toJson(new ArrayList<UserPlaylist>());

        }

    }


    public ChartObject createDefaultChart(){
        ChartObject defaultChart = new ChartObject();
        defaultChart.setName("My Chart");
        defaultChart.setId(0);
        defaultChart.setColour1("#0f7f58");
        defaultChart.setColour2("#275b54");
        return defaultChart;
    }

    public boolean hasChartNamed(String name) {
        if(charts != null && !charts.isEmpty()){
            for (ChartObject c: charts
                 ) {
                if(c.getName().toLowerCase().equals(name.toLowerCase())){
                    return true;
                }
            }
        }
        return false;
    }

    public Set<Song> getSongSet() {
        return savedSongs;
    }

    public Set<Song> parseSongSet(String json){
        Set<Song> r = new HashSet<>();
        if(json != null && !json.equals("")){
            Gson gson = new Gson();
            Type authenticationType = new TypeToken<Set<Song>>() {}.getType();
            r = gson.fromJson(json, authenticationType);
        }
        return r;
    }

    public void replaceSavedSongs(ArrayList<Song> target){
        savedSongs.clear();
        // Positions are set to 0, 1, 2 and so on in list order; the set is cleared in place, so
        // holders of getSavedSongs see the new contents.
        for (int i = 0; i< target.size(); i++) {
            Song s = target.get(i);
            s.setPositionInSavedSongs(i);
            savedSongs.add(s);
        }
    }

    public int getSavedSongCount(){
        return savedSongs.size();
    }

    public Set<Release> parseReleaseSet(String json){
        Set<Release> r = new HashSet<>();
        if(json != null && !json.equals("")){
            Gson gson = new Gson();
            Type authenticationType = new TypeToken<Set<Release>>() {}.getType();
            r = gson.fromJson(json, authenticationType);
        }
        return r;
    }

    public Set<Song> restoreSavedSongs(String data) {
        if(data != null && !data.equals("")){
            Gson gson = new Gson();
            Type authenticationType = new TypeToken<Set<Song>>() {}.getType();
            // Replaces the set with the parsed one, so references taken earlier from getSavedSongs
            // no longer follow it; null or empty data keeps the current set.
            savedSongs = gson.fromJson(data, authenticationType);
            for (Song s :savedSongs
                 ) {
                s.setPlaying(false);
                s.setPaused(false);
                s.realmSet$downloading(false);
            }
        }

        return savedSongs;
    }

    public void reset() {
        // Clearing before dropping the instance empties the set for anyone still holding it; the
        // next getInstance builds a new instance and a new set.
        savedSongs.clear();
        instance = null;
    }

    public String savedSongsToJson() {
        try {
            ArrayList<Song> songsVal = new ArrayList<>();
            songsVal.addAll(savedSongs);
            // Writes the same @Expose-only output, with the same empty-list fallback, as
            // userPlaylistsToJson.
            Gson g = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            return g.toJson(songsVal);

        } catch (Exception e){
            e.printStackTrace();
            return new Gson().toJson(new ArrayList<Song>());

        }

    }

    public Set<UserPlaylist> parseUserPlaylists(String userPlaylistsString) {

        Set<UserPlaylist> userPlaylists = new HashSet<>();
        try {
            if(userPlaylistsString != null && !userPlaylistsString.equals("")){
                Type typeA = new TypeToken<Set<UserPlaylist>>(){}.getType();
                Gson gson = new Gson();
                // Malformed JSON is logged and an empty set is returned, whereas the other parsers
                // here let Gson's exceptions reach the caller.
                userPlaylists = gson.fromJson(userPlaylistsString, typeA);
            }
        } catch (IllegalStateException | JsonSyntaxException exception){
            NOWLog.logInfo("INVALID USER PLAYLISTS JSON" + exception);
        }

        return userPlaylists;
    }
}
