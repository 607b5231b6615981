package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadTracker;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlayerQueue;

/**
 * Maps each enum ordinal to a small case number for switch dispatch; constants left unassigned
 * stay 0, which matches no case.
 */
public final class PlayerSwitchMaps {
    public static final int[] RepeatModeMappings;
    public static final int[] DownloadStateMappings;

    static {
        // Sized from values() so every current constant has a slot; reordering the enum is safe
        // because ordinal() is read here at load time.
        int[] valuesCustom = new int[PlayerQueue.RepeatMode.values().length];
        valuesCustom[PlayerQueue.RepeatMode.REPEAT_ALL.ordinal()] = 1;
        valuesCustom[PlayerQueue.RepeatMode.REPEAT_OFF.ordinal()] = 2;
        valuesCustom[PlayerQueue.RepeatMode.REPEAT_ONE.ordinal()] = 3;
        RepeatModeMappings = valuesCustom;
        int[] downloadStates = new int[DownloadTracker.DownloadState.values().length];
        downloadStates[DownloadTracker.DownloadState.STATE_DOWNLOADING.ordinal()] = 1;
        downloadStates[DownloadTracker.DownloadState.STATE_SAVED.ordinal()] = 2;
        downloadStates[DownloadTracker.DownloadState.STATE_REMOVED.ordinal()] = 3;
        DownloadStateMappings = downloadStates;
    }
}
