/*
 * Builds two lookup tables at class load that turn player enum constants into case numbers by
 * ordinal, one for repeat mode and one for download state.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.RepeatModeEvent;

public final class PlayerSwitchMaps {
    public static final int[] RepeatModeMappings;
    public static final int[] DownloadStateMappings;

    static {
        // Sized to the enum's constant count, so every ordinal is in range; for example,
        // REPEAT_ONE's slot reads 3.
        int[] valuesCustom = new int[RepeatModeEvent.RepeatMode.values().length];
        valuesCustom[RepeatModeEvent.RepeatMode.REPEAT_ALL.ordinal()] = 1;
        valuesCustom[RepeatModeEvent.RepeatMode.REPEAT_OFF.ordinal()] = 2;
        valuesCustom[RepeatModeEvent.RepeatMode.REPEAT_ONE.ordinal()] = 3;
        RepeatModeMappings = valuesCustom;
        // Unlisted download states keep the default slot value 0.
        int[] downloadStates = new int[DownloadStateEvent.DownloadState.values().length];
        downloadStates[DownloadStateEvent.DownloadState.STATE_DOWNLOADING.ordinal()] = 1;
        downloadStates[DownloadStateEvent.DownloadState.STATE_SAVED.ordinal()] = 2;
        downloadStates[DownloadStateEvent.DownloadState.STATE_REMOVED.ordinal()] = 3;
        DownloadStateMappings = downloadStates;
    }
}
