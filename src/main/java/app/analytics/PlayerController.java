/*
 * Sits between the player screens and the playback helper and media session. It queues song lists,
 * wires the seek bar and time views into the helper, and forwards transport commands. It also
 * posts playback and repeat events on the event bus and reports them to analytics. The category,
 * category id, title, offline flag, repeat mode and unlocked flag are static, so every controller
 * shares them. Lists queued before setPlayer wait in pendingSongs. setActivity and the view
 * setters must be called before setPlayer and setRepeatMode, which use them. Seeking by touch is
 * blocked for free users and in offline mode.
 */
package app.analytics;

import android.app.Activity;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.billing.BillingManager;
import app.prefs.UserPreferences;

import org.greenrobot.eventbus.EventBus;

import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackEvent;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackSessionStub;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.RepeatModeEvent;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class PlayerController implements SeekBar.OnSeekBarChangeListener {

    /**
     * Song saved by onTrackChanged while no player is attached. setPlayer then starts it on the
     * player.
     */
    public Song currentSong;
    public MediaPlayerHelper player;
    /**
     * Set to true by onTrackChanged and startPlayback, and cleared by pausePlaybackIfPlaying.
     */
    public boolean playing = false;

    /**
     * 1 means repeat off and 2 means repeat all. Any other value means repeat one, following
     * applyRepeatMode's mapping.
     */
    public static int repeatMode = 1;

    /**
     * Flipped on every onPlaybackEnded and copied into the shuffle preference. While it is true,
     * getCurrentList returns the full list.
     */
    private static boolean isUnlocked = false;

    private static AnalyticsSongValues analyticsValues;

    /**
     * Source of the current queue. playSongsWithOffline sets it and resetCategory clears it back
     * to no fragment.
     */
    private static FromCategory fromCategory = FromCategory.FROM_NO_FRAGMENT;

    public static long categoryId = 0;

    private static boolean offlineMode = false;

    /**
     * Songs queued while no player exists. setPlayer hands them over.
     */
    private ArrayList<Song> pendingSongs = new ArrayList<>();

    private TextView durationText;

    private TextView positionText;

    private SeekBar seekBar;

    private ProgressBar progressBar;

    private BaseActivity activity;

    private MediaControllerCompat mediaController;

    public static String categoryTitle;

    /**
     * Flips the flag and stores the new value as the shuffle preference, so the flag and the
     * preference match after each call.
     */
    private static void toggleUnlockedPreference(Activity activity) {
        isUnlocked = !isUnlocked;
        if (isUnlocked) {
            new UserPreferences(activity).setShufflePreference(true);
        } else {
            new UserPreferences(activity).setShufflePreference(false);
        }
    }

    public static void markUnlocked() {
        isUnlocked = true;
    }

    public static boolean isFromCategory(FromCategory category) {
        return fromCategory == category;
    }

    public static boolean isFromCategoryWithId(FromCategory category, long pCategoryId) {
        return fromCategory == category && categoryId == pCategoryId;
    }

    /**
     * Updates the activity and the fragment on the current pager page first. The repeat event and
     * the analytics call happen only when a song is playing.
     */
    private void applyRepeatMode(int newRepeatMode) {
        activity.updateRepeatMode(newRepeatMode);
        activity.getPlayerPagerAdapter().getFragmentAt(activity.getPlayerPager().getCurrentItem()).setRepeatMode(newRepeatMode);
        if (player != null && player.getPlayingSong() != null) {
            if (newRepeatMode == 1) {
                EventBus.getDefault().post(new RepeatModeEvent(RepeatModeEvent.RepeatMode.REPEAT_OFF));
                AnalyticsTracker.getInstance().trackRepeatOff(player.getPlayingSong());
            } else if (newRepeatMode == 2) {
                EventBus.getDefault().post(new RepeatModeEvent(RepeatModeEvent.RepeatMode.REPEAT_ALL));
                AnalyticsTracker.getInstance().trackRepeatAll(player.getPlayingSong());
            } else {
                EventBus.getDefault().post(new RepeatModeEvent(RepeatModeEvent.RepeatMode.REPEAT_ONE));
                AnalyticsTracker.getInstance().trackRepeatOne(player.getPlayingSong());
            }
        }
    }

    public static AnalyticsSongValues getAnalyticsValues() {
        return analyticsValues;
    }

    public static int getRepeatMode() {
        return repeatMode;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static boolean isUnlocked() {
        return isUnlocked;
    }

    public static void resetCategory() {
        fromCategory = FromCategory.FROM_NO_FRAGMENT;
    }

    /**
     * Runs on the UI thread because it changes views. It is skipped when there is no activity or
     * the activity is finishing.
     */
    public void stopPlayback() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                pausePlaybackIfPlaying();
                activity.resetPlayer();
                activity.hidePlayerViews();
                EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED));
            });
        }
    }

    /**
     * The static mode is stored only after applyRepeatMode returns, so if that call throws, the
     * old mode stays.
     */
    public void setRepeatMode(int newRepeatMode) {
        applyRepeatMode(newRepeatMode);
        repeatMode = newRepeatMode;
    }

    public void setMediaController(MediaControllerCompat mediaController) {
        this.mediaController = mediaController;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Registers this controller as the listener, so onProgressChanged and onStopTrackingTouch
     * receive this bar's events.
     */
    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
        this.seekBar.setOnSeekBarChangeListener(this);
    }

    public void setDurationText(TextView durationText) {
        this.durationText = durationText;
    }

    /**
     * Plays the given playlist songs; without internet only saved songs are queued.
     *
     * @param songs
     * @param artistId
     * @param artistName
     */
    public void playSongs(ArrayList<Song> songs, long artistId, String artistName) {
        // When offline and the playing song is not saved, finds the playing song's position in the
        // new list and plays the first saved song at or after it. Earlier songs are never
        // searched. If no saved song is found, playback stops and a toast is shown. If the playing
        // song is not in the list, nothing is played here.
        if (getActivity() != null) {
            if (NowMusicApi.hasInternet(getActivity()) == false && player != null && player.getPlayingSong() != null && player.getPlayingSong().realmGet$saved() == false) {
                int position = songs.indexOf(player.getPlayingSong());
                if (position != -1) {
                    boolean foundSavedSong = false;
                    for (int i = position; i < songs.size(); i++) {
                        if (songs.get(i).isSaved()) {
                            ((BaseActivity) getActivity()).playSong(songs.get(i));
                            foundSavedSong = true;
                            break;
                        }
                    }
                    if (foundSavedSong == false) {
                        stopAndReset();
                        Toast.makeText(getActivity(), " Check your internet connection or play one of the previous saved offline songs!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // Online the whole list is queued, offline only the saved songs. For example, offline
        // songs A (saved), B and C (saved) give a queue of A, C. The queue is tagged as an online
        // playlist, with the artist id and name as category.
        ArrayList<Song> list = new ArrayList<>();
        if (NowMusicApi.hasInternet(getActivity())) {
            list.addAll(songs);
        } else {
            for (Song song : songs) {
                if (song.isSaved()) {
                    list.add(song);
                }
            }
        }
        playSongs(list, FromCategory.FROM_ONLINE_PLAYLISTS, artistId, artistName);
    }

    public void playSongs(ArrayList<Song> songs, FromCategory category, long categoryId, String categoryTitle) {
        playSongsWithOffline(songs, category, categoryId, categoryTitle, false);
    }

    /**
     * Writes the category data into the shared static fields before queueing, so getCurrentList
     * already sees the new offline flag. Without a player the songs go to pendingSongs, and
     * repeated calls before setPlayer add to each other.
     */
    public void playSongsWithOffline(ArrayList<Song> songs, FromCategory category, long categoryId, String categoryTitle, boolean offlineMode) {
        ((BaseActivity) getActivity()).preparePlayback();
        fromCategory = category;
        PlayerController.categoryId = categoryId;
        PlayerController.categoryTitle = categoryTitle;
        PlayerController.offlineMode = offlineMode;
        if (player != null) {
            player.setPlaylist(songs);
            activity.updateQueue(getCurrentList());
        } else {
            pendingSongs.addAll(songs);
        }
    }

    /**
     * Makes this controller the helper's static controller, then hands the helper the views stored
     * by the setters. Touch seeking is blocked for free users or in offline mode, otherwise
     * enabled. Next it starts currentSong, which is still null if onTrackChanged has not run, and
     * refreshes the queue. Player controls are shown for every category except radio.
     */
    public void setPlayer(MediaPlayerHelper player) {
        this.player = player;
        MediaPlayerHelper.controller = this;
        this.player.setProgressBar(progressBar);
        if (BillingManager.isFreeUser() || offlineMode) {
            disableSeekTouch();
        } else {
            enableSeekTouch();
        }
        this.player.setSeekBar(seekBar);
        this.player.setElapsedTimeView(positionText);
        this.player.setDurationView(durationText);
        // The pending songs are handed to the player once (setPlaylist copies them) and then
        // cleared, so a later setPlayer with a new player does not reuse them. A screen started
        // again with none queued keeps the queue the service is playing.
        if (!pendingSongs.isEmpty()) {
            this.player.setPlaylist(pendingSongs);
            pendingSongs.clear();
        }
        this.player.playSong(currentSong);
        activity.updateQueue(getCurrentList());
        activity.onPlayerReady();
        if (!isFromCategory(FromCategory.FROM_RADIO)) {
            activity.showPlayerControls();
        }
    }

    public void setAnalyticsValues(AnalyticsSongValues values) {
        analyticsValues = values;
    }

    /**
     * Same as setAnalyticsValues. The values are held in a static field, so every controller
     * shares them.
     */
    public void setAnalyticsSongValues(AnalyticsSongValues values) {
        setAnalyticsValues(values);
    }

    /** Plays a song through the activity, which starts the audio service and passes it to onTrackChanged. */
    public void playSong(Song song) {
        ((BaseActivity) getActivity()).playSong(song);
    }

    public void loadSongs(ArrayList<Song> songs, FromCategory category, long categoryId, String categoryTitle) {
        playSongs(songs, category, categoryId, categoryTitle);
    }

    public void loadPlaylist(ArrayList<Song> songs, long playlistId, String playlistName) {
        playSongs(songs, playlistId, playlistName);
    }

    public void stop() {
        stopPlayback();
    }

    /**
     * Pauses the session only if it is playing. It then always tells the activity and posts a
     * paused event, even when nothing was playing.
     */
    public void pause() {
        pausePlaybackIfPlaying();
        pausePlayback();
    }

    public com.google.android.exoplayer2.SimpleExoPlayer getCurrentTrack() {
        return player != null ? player.getCurrentTrack() : null;
    }

    /** Called by the player once a restored position is applied: the activity shows it. */
    public void onSeekRestored() {
        if (activity != null) {
            activity.onSeekCompleted();
        }
    }

    /**
     * Does nothing when no player is attached.
     */
    public void addSongToPlayer(Song song) {
        if (player != null) {
            player.addSong(song);
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Removing the touch listener lets the seek bar handle touches normally again.
     */
    public void enableSeekTouch() {
        seekBar.setOnTouchListener(null);
    }

    public void setPositionText(TextView positionText) {
        this.positionText = positionText;
    }

    /**
     * Posts the track-changed event first. Without a player, the song is only remembered for
     * setPlayer to start later.
     */
    public void onTrackChanged(Song currentSong) {
        MediaPlayerHelper.playlistEnded = false; // an earlier list's end, whose first song was to wait paused, is not the chosen song's
        EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_TRACK_CHANGED, currentSong));
        if (player != null) {
            player.playSong(currentSong);
            playing = true;
        } else {
            this.currentSong = currentSong;
        }
    }

    /**
     * Installs the blocking listener only for free users or in offline mode. Otherwise any earlier
     * listener stays in place.
     */
    public void disableSeekTouch() {
        if (BillingManager.isFreeUser() || offlineMode) {
            // The installed listener consumes every touch (returns true) and reports a restricted
            // seek on release.
            seekBar.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((BaseActivity) getActivity()).setSeekTouched(true);
                    ((BaseActivity) getActivity()).setSeeking(false);
                    ((BaseActivity) getActivity()).onSeekRestricted();
                }
                return true;
            });
        }
    }

    /**
     * Passes the song to the player's shufflePlaylist. Nothing happens without a player.
     */
    public void setCurrentSong(Song currentSong) {
        if (player != null) {
            player.shufflePlaylist(currentSong);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Removes the song from the player's list. Nothing happens without a player.
     */
    public void queueSong(Song song) {
        if (player != null) {
            player.removeSong(song);
        }
    }

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public Song getCurrentSong() {
        return player != null ? player.getCurrentSong() : null;
    }

    /**
     * @return the prioritized list for free or offline playback outside unlocked mode, otherwise the full list; null without a player.
     */
    public ArrayList<Song> getCurrentList() {
        // For example, a free user outside unlocked mode and outside the unlock category gets the
        // prioritized songs. The same user, after onPlaybackEnded sets the unlocked flag, gets all
        // songs.
        if (player != null) {
            return !PlayerController.isUnlocked && !PlayerController.isFromCategory(FromCategory.FROM_UNLOCK) &&
                    ((BillingManager.isFreeUser()) || PlayerController.isOfflineMode()) ?
                    player.getPrioritizedSongs() : player.getSongs();
        }
        return null;
    }

    public Song getPlayingSong() {
        return player != null ? player.getPlayingSong() : null;
    }

    public Song getNextSong() {
        return player != null ? player.getNextSong() : null;
    }

    /**
     * Method used to check if logged in account is used on other device
     *
     * @return true if active device is different (device id is different from preference value)
     */
    public boolean handleDeviceMismatch() {
        // Compares the active device id with this device's Android ID. On a mismatch it clears the
        // session, hides the player and reports session error 13. It returns false when there is
        // no activity or no active device.
        if (activity != null && NowMusicApi.activeDevice != null && !NowMusicApi.activeDevice.getDeviceId().equals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))) {
            activity.clearUserSession();
            activity.hidePlayer();
            activity.handleSessionError(13);
            return true;
        }
        return false;
    }

    public void skipToNext() {
        if (mediaController != null && mediaController.getTransportControls() != null) {
            mediaController.getTransportControls().skipToNext();
        }
    }

    public void pausePlayback() {
        if (activity != null) {
            activity.onPlaybackPaused();
            EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_PAUSED));
        }
    }

    public void resumePlayback() {
        if (activity != null) {
            activity.onPlaybackResumed();
            EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_RESUMED));
        }
    }

    /**
     * Seeks the player when the seek bar is moved by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (player != null && fromUser) {
            // Progress is multiplied by 1000 for seekTo, so progress 90 seeks to 90000. Changes
            // made in code, not by the user, are ignored.
            player.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Needed for being implemented
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player != null && player.getCurrentTrack() != null) {
            AnalyticsTracker.getInstance().trackUiInteraction("Track Progress", "Full Screen Player", "Tap");
            // A zero duration seeks to 0. A zero bar maximum is skipped, since the division would
            // fail.
            if (player.getCurrentTrack().getDuration() == 0) {
                player.seekTo(0);
            } else {
                if (seekBar.getMax() != 0) {
                    // Scales the bar position to the track length, multiplying before dividing so
                    // integer division keeps precision. For example, progress 50 of max 100 on a
                    // duration of 200000 gives 50*200000/100 = 100000.
                    int newDuration = seekBar.getProgress() * (int) player.getCurrentTrack().getDuration() / seekBar.getMax();
                    player.seekTo(newDuration);
                    if (activity != null) {
                        activity.onSeekCompleted();
                    }
                    positionText.setText(player.formatTime(newDuration));
                }
            }
        }
    }

    /**
     * Acts only when the session reports playing. The song is marked paused, and pause is tracked,
     * only when there is a playing song.
     */
    public void pausePlaybackIfPlaying() {
        if (mediaController != null && mediaController.getPlaybackState() != null
                && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && mediaController.getTransportControls() != null) {
            mediaController.getTransportControls().pause();
            if (getPlayingSong() != null) {
                AnalyticsTracker.getInstance().trackPause();
                getPlayingSong().setPaused(true);
            }
            playing = false;
        }
    }

    public void skipToPrevious() {
        if (mediaController != null && mediaController.getTransportControls() != null) {
            mediaController.getTransportControls().skipToPrevious();
        }
    }

    /**
     * Applies only to online playlists. It fetches the songs for the stored category id again and
     * queues them through the offline-aware playSongs.
     */
    public void reloadPlaylist() {
        if (fromCategory == FromCategory.FROM_ONLINE_PLAYLISTS) {
            playSongs(activity.getPlaylistSongs(categoryId), categoryId, categoryTitle);
        }
    }

    /**
     * Sends play only when the session is paused or stopped. If a song is playing, its paused mark
     * is cleared. If none is playing and there is internet, it skips to the next song and restarts
     * the player from position 0. playing is set to true in every case.
     */
    public void startPlayback() {
        if (mediaController != null && mediaController.getPlaybackState() != null && (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED
                || mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED) && mediaController.getTransportControls() != null) {
            mediaController.getTransportControls().play();
            AnalyticsTracker.getInstance().trackPlay();
        }

        if (getPlayingSong() != null) {
            getPlayingSong().setPaused(false);
        } else if (activity != null & NowMusicApi.hasInternet((Activity) activity)) {
            skipToNext();
            if (player != null) {
                player.resumePlayer();
                player.seekTo(0);
            }
        }
        playing = true;
    }

    /**
     * On the UI thread it pauses, hides the player and shows an empty notification. It sets the
     * activity's current index to -1, posts a stopped event and stops the session. Last, it tells
     * the player the cache is unavailable.
     */
    public void stopAndReset() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                pausePlaybackIfPlaying();
                activity.hidePlayer();
                activity.onPlaybackPaused();
                if (player != null) {
                    player.showEmptyNotification();
                }
                activity.currentSongIndex = -1;

                EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED));

                if (mediaController != null && mediaController.getTransportControls() != null) {
                    mediaController.getTransportControls().stop();
                }

                if (player != null) {
                    player.onCacheUnavailable();
                }
            });
        }
    }

    /**
     * Each call flips the unlocked flag and the shuffle preference, refreshes shuffle on the
     * current page and posts a session stub event. For radio it returns before updating the
     * shuffle button and tracking. Analytics reports shuffle enabled when the flag is now true,
     * and disabled otherwise.
     */
    public void onPlaybackEnded() {
        toggleUnlockedPreference((Activity) activity);
        activity.getPlayerPagerAdapter().getFragmentAt(activity.getPlayerPager().getCurrentItem()).refreshShuffle();

        EventBus.getDefault().post(new PlaybackSessionStub());

        if (!isFromCategory(FromCategory.FROM_RADIO)) {
            activity.updateShuffleButton();
        } else {
            return;
        }

        if (activity != null && player != null && player.getPlayingSong() != null) {
            if (isUnlocked) {
                AnalyticsTracker.getInstance().trackShuffleEnabled(player.getPlayingSong());
            } else {
                AnalyticsTracker.getInstance().trackShuffleDisabled(player.getPlayingSong());
            }
        }
    }
}
