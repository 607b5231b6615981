package uk.co.calnorel.nowmusicplusandroid.objects;

/**
 * Has no fields, so Gson maps it to an empty object.
 */
public class LyricsArtist {
}
