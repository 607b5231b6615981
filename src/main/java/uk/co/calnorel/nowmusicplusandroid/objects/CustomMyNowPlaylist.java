/*
 * Declares an empty public class with no fields or methods.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

public class CustomMyNowPlaylist {
}
