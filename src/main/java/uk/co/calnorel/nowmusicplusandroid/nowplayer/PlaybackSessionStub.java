/*
 * Declares an empty public class with no fields or methods.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

public class PlaybackSessionStub {
}
