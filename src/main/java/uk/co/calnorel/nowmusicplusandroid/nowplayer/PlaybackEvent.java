/*
 * Describes one playback change as a type (resumed, paused, stopped, track changed or source
 * changed) plus a Song; the one-argument constructor leaves song null.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import uk.co.calnorel.nowmusicplusandroid.objects.Song;

/**
 * Playback event model
 */

public class PlaybackEvent {

    public enum PlaybackEventType {PLAYBACK_RESUMED, PLAYBACK_PAUSED, PLAYBACK_STOPPED, PLAYBACK_TRACK_CHANGED, PLAYBACK_SOURCE_CHANGED};

    public PlaybackEventType type = null;
    public Song song = null;

    public PlaybackEvent(PlaybackEventType eventType) {
        type = eventType;
    }

    public PlaybackEvent(PlaybackEventType type, Song songId) {
        this.type = type;
        song = songId;
    }

    public Song getSong() {
        return song;
    }

    public PlaybackEventType getType() {
        return type;
    }
}
