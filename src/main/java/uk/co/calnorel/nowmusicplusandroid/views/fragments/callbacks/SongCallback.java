/*
 * Callback a listener implements to hear which song was selected.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/**
 * Song callback interface.
 */
public interface SongCallback {

    void onSongSelected(Song song);
}
