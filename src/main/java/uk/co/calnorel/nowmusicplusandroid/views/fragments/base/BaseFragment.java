/*
 * Common base for the app's fragments. onCreate picks up the hosting BaseActivity and its progress
 * dialog, and the helpers below use them only after null checks, so with any other host they do
 * nothing. The many empty methods are hooks for song, playback and visibility events that
 * subclasses override as needed.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.base;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * Base Fragment abstract class.
 */

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onCreate only when the host is a BaseActivity; otherwise it stays null.
     */
    public BaseActivity activity;
    public NowProgressDialog player;
    /** The same progress dialog as player, under the name the account screens use. */
    public NowProgressDialog progressDialog;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    protected Handler handler = new Handler();

    public void onSongSelected(final Song song, final boolean reset) {

    }

    public void onIndexChanged(final int index) {

    }

    /**
     * Returns false when there is no host or no player, rather than failing.
     */
    public boolean isPlaying() {
        return activity != null && activity.getPlayer() != null && activity.getPlayer().isPlaying();
    }

    public void onSongRemoved(Song song) {

    }

    protected void onSongUpdated(Song song) {

    }

    public void onSongPlay(Song song) {

    }

    /** Playback hooks for subclasses: paused, resumed and stopped. */
    public void onMusicPaused() {
    }

    public void onMusicResumed() {
    }

    public void onMusicStop() {
    }

    /**
     * Skipped while the fragment is detached; otherwise asks the host to refresh with both flags
     * off.
     */
    protected void updateActivity() {
        if (isAdded() && activity != null) {
            activity.updateState(false, false);
        }
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    public void onRefresh() {
    }

    public void onReload() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
            // Both fields point at the host's one dialog, so dismissing it through either field
            // hides it.
            player = activity.getProgressDialog();
            progressDialog = player;
        }
    }

    /** Shows the host's no-connection message. */
    public void showConnectionError() {
        if (activity != null) {
            activity.showConnectionError(false, false);
        }
    }

    /** Back to the state before a request: the progress dialog is hidden. */
    public void resetState() {
        if (progressDialog != null) {
            progressDialog.dismissSafely();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
