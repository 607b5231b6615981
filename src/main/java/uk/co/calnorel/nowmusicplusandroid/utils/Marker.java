package uk.co.calnorel.nowmusicplusandroid.utils;

/** Tag interface (SnappyLinearLayoutManager); it declares nothing. */
public interface Marker {
}
