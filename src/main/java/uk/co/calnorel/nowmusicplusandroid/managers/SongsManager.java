/*
 * Gives the song lists one static call that hands their songs to MusicLibrary.markSavedSongs and
 * returns whatever list that call gives back.
 */
package uk.co.calnorel.nowmusicplusandroid.managers;

import java.util.ArrayList;

import app.analytics.MusicLibrary;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/**
 * MusicLibrary under the name its callers here use.
 */
public class SongsManager extends MusicLibrary {

    public static ArrayList<Song> checkIfSaved(ArrayList<Song> songs) {
        return markSavedSongs(songs);
    }
}
