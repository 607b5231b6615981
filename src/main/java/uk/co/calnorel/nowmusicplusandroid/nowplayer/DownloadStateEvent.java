/*
 * Carries a download state (downloading, removed or saved) and an integer progress value in public
 * fields that are also exposed through getters.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

public class DownloadStateEvent {

    public enum DownloadState {STATE_DOWNLOADING, STATE_REMOVED, STATE_SAVED}


    public DownloadState state = null;
    public int progress = 0;

    public DownloadStateEvent(DownloadState newState, int downloadProgress) {
        progress = downloadProgress;
        state = newState;
    }
    public int getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }
}
