/*
 * Gives MusicLibrary's saved-song marking under the method name checkIfSaved.
 */
package app.analytics;

import java.util.ArrayList;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/**
 * MusicLibrary under the name its callers here use.
 */
public class SongsManager extends MusicLibrary {

    public static ArrayList<Song> checkIfSaved(ArrayList<Song> songs) {
        return markSavedSongs(songs);
    }
}
