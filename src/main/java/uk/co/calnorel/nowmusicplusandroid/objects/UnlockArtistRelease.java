/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

public class UnlockArtistRelease {
}
