/*
 * Callback that receives a Song once one has been chosen.
 */
package app.analytics.transport;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

public interface SongListener
{

    void onSongChosen(Song chosenSong);
}
