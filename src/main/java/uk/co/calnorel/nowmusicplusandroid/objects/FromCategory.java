/*
 * BaseActivity checks FROM_RADIO, FROM_OFFLINE and FROM_UNLOCK to choose the playing-from label,
 * the radio history, the offline stop and free skips.
 */
package uk.co.calnorel.nowmusicplusandroid.objects;

/**
 * Where the player's queue came from (PlayerController.isFromCategory).
 */
public enum FromCategory {
    FROM_NO_FRAGMENT,
    FROM_NOW_PLAYLISTS,
    FROM_CHART,
    FROM_RADIO,
    FROM_ONLINE_PLAYLISTS,
    FROM_OFFLINE,
    FROM_UNLOCK
}
