/*
 * Receives the index of the tapped line in the lyrics list.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

/**
 * Told which lyrics line was tapped (LyricsAdapter), so the player can seek to it.
 */
public interface LyricLinePressListener {
    void seekToLyricLine(int linePosition);
}
