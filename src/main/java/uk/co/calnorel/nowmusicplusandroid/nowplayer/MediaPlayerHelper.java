/*
 * Plays songs through one ExoPlayer instance and keeps a MediaSessionCompat, the playback
 * notification, the progress views and a song queue in step with it. A song starts in playSong,
 * which picks a local file, the disk cache or a StreamApi URL request. For a URL request,
 * onResponse either asks for an ad through requestAd, which ends in resumeAfterAd, or calls
 * playUrl directly. The player listener then handles prepare, ready, end and error events: it
 * rebuilds playbackState and pushes it to the session, refreshes the notification and restarts the
 * progress loop. playbackState is the shared view that onPlay, onPause, isPlaying and the
 * notification read. recentSongs, which holds at most two prepared songs, backs getCurrentSong and
 * the listening-time report, and a one-second timer pre-caches the next song after sixty seconds
 * of play.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackException;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.adinfo.vo.MediaFile;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.analytics.Analytics;

import app.billing.BillingManager;
import app.analytics.AdsManager;
import app.analytics.AnalyticsTracker;
import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.core.common.lib.managers.StreamApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.ErrorCode;
import app.analytics.transport.ImageUrls;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;
import app.prefs.CredentialCipher;
import app.prefs.UserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLine;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.activities.SplashScreenActivity;

/*
 * Controls playback through ExoPlayer, together with the media session and the
 * playback notification.
 **/

public class MediaPlayerHelper implements RequestListener {


    /**
     * Shared by every instance. The session callback, the ad handler and the player listener reach
     * the activity through it, and several of those paths call it directly, so it needs to be set
     * before playback begins.
     */
    public static PlayerController controller;
    /**
     * Set by skipByOffset when a list other than radio runs past its end without wrapping. The
     * ready-state handler clears it once it has paused that first song, and cast loads use its
     * negation as their play flag.
     */
    public static boolean playlistEnded;
    /**
     * The last stream URL accepted by onResponse. resumeAfterAd plays it again after an ad when
     * the song is not in the disk cache.
     */
    public static String currentStreamUrl;
    /*-------------------------------------------------------------------------*/

    int urlRetryCount;
    /**
     * Id of the song last sent for pre-caching. The listening timer compares against it so that
     * one song is queued only once, and NextSongCacheCallback writes it again when the download
     * completes.
     */
    long lastCachedSongId;
    Context context;
    /**
     * The song the listening timer picked for pre-caching; NextSongUrlCallback reads it only to
     * name the song in its failure log.
     */
    Song nextSong;
    NotificationManager notificationManager;
    /**
     * Static copy of currentStreamUrl, written in onResponse together with it.
     */
    public static String streamUrl = "";
    /*-------------------------------------------------------------------------*/
    private File tempFile;
    private SimpleExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    /**
     * Session-facing state. onPlay, onPause, isPlaying and showNotification all branch on it, so
     * code that changes playback rebuilds it with PlaybackStateCompat.Builder and then hands it to
     * mediaSession.
     */
    private PlaybackStateCompat playbackState;
    /**
     * The last cover loaded by updateNotification. createMetadata uses it, and falls back to the
     * placeholder drawable when it is null.
     */
    private Bitmap albumArt;
    /**
     * The song whose URL was last requested, or that is playing from cache or file. onResponse and
     * resumeAfterAd pass it to the cast load.
     */
    private Song pendingSong;
    /**
     * Set by skipByOffset on a wrap-around. The next ready state pauses playback once and clears
     * it.
     */
    private boolean pendingPlay = false;
    /**
     * URL retries after source errors. onPlayerError retries while it is below 2, and it returns
     * to 0 when a new song's listening time is reported.
     */
    private int errorRetryCount = 0;
    /**
     * The song chosen by playSong, set at once. getCurrentSong reads recentSongs instead, which
     * changes only after the new song is prepared, so the two can differ for a moment.
     */
    private Song currentSong;
    private boolean isAdPlaying = false;
    /*-------------------------------------------------------------------------*/
    private FirebaseAnalytics firebaseAnalytics;
    private NotificationCompat.Builder notificationBuilder;
    /*-------------------------------------------------------------------------*/
    private com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter;
    private CacheDataSource.Factory cacheDataSourceFactory;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private com.google.android.exoplayer2.upstream.cache.SimpleCache simpleCache;
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    /**
     * Set when a source error leads to a fresh URL request. onResponse then resumes at
     * resumePosition instead of playing from the start, and clears the flag.
     */
    private boolean cacheFallback = false;
    /**
     * The last position passed to seekTo; playUrl puts it back to 0. Source-error recovery
     * restarts the song from here.
     */
    private long resumePosition = 0;
    /**
     * The previous ExoPlayer state seen by onPlayerStateChanged. With it, the ended state reports
     * onSongEnded once per transition and not on repeated callbacks in that state.
     */
    private int lastPlaybackState = -1;
    /**
     * A position in seconds to restore after preparing. onTimelineChanged uses it only when it is
     * non-zero and pendingSeekSongId matches the playing song; both values are reset after every
     * prepare.
     */
    private float pendingSeekSeconds = 0f;
    private float pendingSeekSongId = -1;
    /**
     * True while the audio comes from the disk cache or a local file. A stream URL that arrives
     * then is used only for cast, not for playback on the phone.
     */
    private boolean playingCachedSong = false;
    /**
     * Set by onCastConnected while playing from cache. The stream URL that follows is then loaded
     * on the cast device at the phone's current position and play state.
     */
    private boolean castLoadPending = false;
    /**
     * Receives transport controls and media-button intents for the session built in initPlayer.
     * Next and previous presses are held back for 100 ms and added up before anything plays.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        // Number of skip presses not yet acted on. Next and previous presses both add to it, and
        // each runnable moves that many songs and then resets it. Example: three next presses,
        // each less than 100 ms after the last, post a single skipByOffset(3).
        int skipOffset = 0;
        /*-------------------------------------------------------------------------*/
        Handler nextHandler = new Handler();
        // Runs 100 ms after the last next press and moves forward by the summed offset.
        Runnable nextRunnable = () -> {

            NOWLog.logDebug("service debug --- onSkipToNext ");
            skipByOffset(skipOffset);
            skipOffset = 0;
        };
        /*-------------------------------------------------------------------------*/
        Handler previousHandler = new Handler();
        // Moves back by the summed offset. Radio never goes back. An index before the start plays
        // the first song instead: at index 2 with an offset of 3, 2 - 3 = -1, so the song at index
        // 0 plays.
        Runnable previousRunnable = () -> {

            if (PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {

                return;
            }

            // indexOf gives -1 when the current song is not in the list, which always lands in the
            // fallback to the first song.
            int currentIndex = getActivePlaylist().indexOf(getCurrentSong());
            Song playThisSong = null;

            // Fall back to the start of the playlist if needed.
            if (currentIndex - skipOffset >= 0) {

                playThisSong = getActivePlaylist().get(currentIndex - skipOffset);
            } else if (getActivePlaylist().size() > 0) {

                playThisSong = getActivePlaylist().get(0);
            }

            if (playThisSong != null) {

                skipOffset = 0;
                playSong(playThisSong);
                NOWLog.logDebug("service debug --- onSkipToPrevious playThisSong " + playThisSong.getTitle());
            }
        };

        // Acts only on a key's first down event. Every path returns true, so the key is consumed
        // and the session's default media-button handling never runs.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            NOWLog.logDebug("service debug --- onMediaButtonEvent 1 " + mediaButtonEvent);

            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            NOWLog.logDebug("service debug --- onMediaButtonEvent 2  " + keyEvent.getKeyCode());

            // Key-up events and auto-repeats are consumed with no action, so holding a button
            // counts as a single press.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return true;
            if(keyEvent.getRepeatCount() != 0){
                return true;
            }


            // With no controller, every key is consumed and ignored.
            if(controller != null) {
                switch (keyEvent.getKeyCode()) {

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        NOWLog.logDebug("service debug --- onMediaButtonEvent Received Play event");
                        controller.startPlayback();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        NOWLog.logDebug("service debug --- onMediaButtonEvent Received Pause event from RemoteControlClient");
                        controller.pausePlaybackIfPlaying();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        NOWLog.logDebug("service debug --- onMediaButtonEvent Received Stop event from RemoteControlClient");
                        controller.pausePlaybackIfPlaying();
                        return true;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        NOWLog.logDebug("service debug --- onMediaButtonEvent Received Play/Pause event");
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            // Each press adds to headsetClickCount, but only the first one posts
                            // the runnable. The presses made within the next 800 ms therefore
                            // choose between play/pause, next and previous. Four or more presses
                            // match no case, and the runnable resets the count in every case.
                            headsetClickCount++;
                            final Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    if(headsetClickCount == 1) {
                                        NOWLog.logDebug("headset single click!");
                                        // playbackState, not the player itself, decides between
                                        // pausing and resuming.
                                        if(exoPlayer != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                            NOWLog.logDebug("service debug --- onMediaButtonEvent  pause music");
                                            controller.pausePlaybackIfPlaying();
                                        } else {
                                            controller.startPlayback();
                                            NOWLog.logDebug("service debug --- onMediaButtonEvent resume music");
                                        }
                                    }
                                    if(headsetClickCount == 2) {
                                        NOWLog.logDebug("headset double click!");
                                        if (controller != null) {

                                            controller.skipToNext();
                                        }
                                    }
                                    if(headsetClickCount == 3) {
                                        if (controller != null) {

                                            controller.skipToPrevious();
                                        }
                                        NOWLog.logDebug("headset triple click!");
                                    }
                                    headsetClickCount = 0;
                                }
                            };
                            if(headsetClickCount == 1){
                                // Collect clicks for 800 ms, then act on a single, double or triple click.
                                handler.postDelayed(r, 800);
                            }
                        }

                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // With no internet, next is ignored unless the offline or online-playlist
                        // category is active, since those can play from local storage.
                        NOWLog.logDebug("service debug --- onStartCommand next");

                        if (controller != null && controller.getActivity() != null) {

                            if (!StreamApi.hasInternet(controller.getActivity()) &&
                                    !PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) &&
                                    !PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS)) {

                                return true;
                            }
                        }

                        // The skip is tracked before any limit check, so a skip later refused by a
                        // limit or an ad is still counted as a skip here.
                        AnalyticsTracker.getInstance().trackSkip(
                                controller.getPlayingSong(),
                                "forward",
                                "Notification Controls");

                        // Cancelled subscribers, and activities that allow free skips, skip with
                        // no limit. Everyone else is subject to the skip and ad limits, which open
                        // a dialog when reached, and a press while an ad plays does nothing.
                        if (BillingManager.isCancelledSubscriber() || ((BaseActivity) controller.getActivity()).canSkipFreely()) {

                            getMediaController().getTransportControls().skipToNext();
                        } else if (controller != null && controller.getActivity() != null) {

                            if (((BaseActivity) controller.getActivity()).isSkipLimitReached() ||
                                    ((BaseActivity) controller.getActivity()).getAdController().isLimitReached()) {

                                ((BaseActivity) controller.getActivity()).showSkipLimitDialog();
                            } else if (!isAdPlayingNow()) {

                                // The ad controller hears of the skip before it happens, and the
                                // skip count is then raised outside offline mode.
                                UserPreferences userPreferences = new UserPreferences(controller.getActivity());
                                ((BaseActivity) controller.getActivity()).getAdController().onSkip(controller.getActivity(), true);
                                getMediaController().getTransportControls().skipToNext();

                                if (!PlayerController.isOfflineMode()) {

                                    // The stored skip count is a string, and an empty value counts
                                    // as 0. Example: "4" is parsed, raised to 5 and stored as "5".
                                    String numberOfSkipsPlayed = userPreferences.getNumberOfSkips();
                                    int tempNumberOfSkips = 0;

                                    if (!numberOfSkipsPlayed.equals("") && userPreferences.getNumberOfSkips() != null) {

                                        tempNumberOfSkips = Integer.parseInt(userPreferences.getNumberOfSkips());
                                    }

                                    tempNumberOfSkips++;
                                    userPreferences.setNumberOfSkips(String.valueOf(tempNumberOfSkips));
                                    ((BaseActivity) controller.getActivity()).updateSkipState(false, true);
                                }
                            }
                        }
                        return true;
                    // Previous is not limited the way next is: it goes straight to the controller
                    // and is then tracked.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (controller != null) {

                            controller.skipToPrevious();
                            AnalyticsTracker.getInstance().trackSkip(
                                    controller.getPlayingSong(),
                                    "back",
                                    "Notification Controls");
                        }
                        return true;
                    default:
                        NOWLog.logDebug("service debug --- onMediaButtonEvent Received UNRECOGNISED EVENT!!!");
                        return true;
                }
            }

            return true;
        }


        // Presses counted in the current 800 ms window; the delayed runnable reads it and sets it
        // back to 0.
        private int headsetClickCount = 0;

        // A device mismatch that the controller handles itself ends the call. Otherwise only a
        // paused or stopped session resumes, so play in NONE or CONNECTING does nothing here.
        @Override
        public void onPlay() {

            NOWLog.logDebug("service debug --- onPlay " + playbackState.getState());
            if (controller != null) {

                boolean didResume = controller.handleDeviceMismatch();

                if (didResume) return;
            }

            if (playbackState.getState() == PlaybackStateCompat.STATE_PAUSED ||
                    playbackState.getState() == PlaybackStateCompat.STATE_STOPPED) {
                resumePlayer();

                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                // The position is reported as 0 here. The ready-state listener rebuilds the state
                // with the player's real position once the player reports ready.
                builder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1);
                playbackState = builder.build();

                if (mediaSession != null) {

                    mediaSession.setPlaybackState(playbackState);
                }

                scheduleProgressUpdate();
                updateNotification();
            }
        }


        @Override
        public void onPause() {

            NOWLog.logDebug("service debug --- onPause");
            // Only a playing session pauses; a pause in any other state changes nothing and does
            // not ask about the active device.
            if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                pausePlayer();

                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                builder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1);
                playbackState = builder.build();
                NOWLog.logDebug("service debug --- onPause " + playbackState.getState());

                if (mediaSession != null) {

                    mediaSession.setPlaybackState(playbackState);
                }

                updateNotification();
                // another device may make itself active meanwhile: the next play checks it (handleDeviceMismatch)
                songUrlFetcher.getActiveDevice();
            }
        }


        @Override
        public void onStop() {

            super.onStop();
            // stopPlayback swaps the player notification for the plain status one.
            stopPlayback();
        }


        @Override
        public void onSkipToNext() {
            super.onSkipToNext();

            if (controller != null) {

                boolean didResume = controller.handleDeviceMismatch();

                if (didResume) return;
                // Asking again here lets onResponse run the device check a second time when the
                // answer arrives.
                askActiveDeviceAtSkip();
            }

            // Removing and then reposting the runnable restarts the 100 ms window on each press,
            // so a burst of presses becomes one skipByOffset call with the summed offset.
            nextHandler.removeCallbacks(nextRunnable);
            skipOffset++;
            NOWLog.logDebug("service debug --- onSkipToNext " + playbackState.getState());

            // With no list, or an empty one, every notification is cleared instead of skipping,
            // and the counted press stays in skipOffset.
            if ((context != null && getActivePlaylist() == null) ||
                    (getActivePlaylist() != null && getActivePlaylist().size() == 0)) {

                notificationManager = getNotificationManager();

                if (notificationManager != null) {

                    notificationManager.cancelAll();
                }
            } else {

                nextHandler.postDelayed(nextRunnable, 100);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();

            if (controller != null) {

                boolean didResume = controller.handleDeviceMismatch();

                if (didResume) return;
                askActiveDeviceAtSkip();
            }

            NOWLog.logDebug("service debug --- onSkipToPrevious");
            // Same debounce as next, with the shared skipOffset counter, so mixed next and
            // previous presses add together.
            previousHandler.removeCallbacks(previousRunnable);
            skipOffset++;

            if (getActivePlaylist() != null && getActivePlaylist().size() != 0) {

                previousHandler.postDelayed(previousRunnable, 100);
            } else {

                notificationManager = getNotificationManager();

                if (notificationManager != null) {

                    notificationManager.cancelAll();
                }
            }
        }
    };
    /*-------------------------------------------------------------------------*/
    private TextView elapsedTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    /**
     * Posted on the UI thread about every 16 ms through scheduleProgressUpdate, and reschedules
     * itself each run. It moves the seek and progress bars and the elapsed label; the loop ends
     * when exoPlayer is null or scheduleProgressUpdate finds no activity.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (exoPlayer == null) return;

            // trackDuration stays 0 until updateDurationFromPlayer runs, so no view is touched
            // before the first ready state.
            long elapsedMs = exoPlayer.getCurrentPosition();

            if (trackDuration > 0) {

                int elapsedSec = (int) elapsedMs / 1000;

                // Update the activity's progress bar.
                ((BaseActivity) controller.getActivity()).updateProgress(elapsedSec);

                if (seekBar != null && progressBar != null) {

                    seekBar.setProgress(elapsedSec);
                    progressBar.setProgress(elapsedSec);
                }

                if (elapsedTimeView != null && elapsedSec <= trackDuration) {

                    elapsedTimeView.setText(formatTime(elapsedMs));
                }

                // A duration label still showing 00:00 means the length was not known when the
                // player became ready, so it is filled in here from the player.
                if (durationView != null && durationView.getText().equals("00:00")) {

                    updateDuration();
                }
            }

            scheduleProgressUpdate();
        }
    };
    /**
     * Songs in the order given to setPlaylist. shuffledSongs holds the same songs shuffled, with
     * the active one first, and addSong and removeSong change both lists.
     */
    private ArrayList<Song> playlistSongs;
    private ArrayList<Song> shuffledSongs;
    private StreamApi songUrlFetcher;
    private com.badoo.mobile.util.WeakHandler progressHandler = new com.badoo.mobile.util.WeakHandler();
    /**
     * Track length in milliseconds taken from exoPlayer.getDuration in updateDurationFromPlayer.
     * It is zero until then, which keeps progressUpdater away from the views.
     */
    private int trackDuration = 0;
    /**
     * The service that showNotification brings to the foreground. setAudioService always replaces
     * it, while showNotification stores its argument only when this is still null.
     */
    private AudioPlayerService audioService;
    /**
     * The list playSong last marked playing flags in, kept when getActivePlaylist returns null.
     */
    private ArrayList<Song> activeSongs;

    /*-------------------------------------------------------------------------*/
    private LimitedQueue2<Song> recentSongs = new LimitedQueue2<>(2);
    private Handler listeningHandler = new Handler();
    /**
     * Seconds of non-ad playback of the current song, counted by listeningTimeRunnable. It is set
     * to -2 after each report, so the next song's count reaches 0 after two ticks;
     * reportListeningTime raises any negative value to 0.
     */
    private long listeningSeconds = 0;
    /**
     * Runs once a second on listeningExecutor's thread and is restarted on each prepare. At
     * exactly 60 seconds it picks the song after the current one in the active list and pre-caches
     * it once. Example: at index 3 of 10 songs, the song at index 4 is cached; at index 9 nothing
     * is cached.
     */
    private Runnable listeningTimeRunnable = new Runnable() {
        @Override
        public void run() {

            if (isPlaying() && !isAdPlaying) {

                listeningSeconds++;

                if (listeningSeconds == 60) {

                    NOWLog.logDebug("trackListeningTimeRunnable , cache next song!!! ");

                    int currentIndex = getActivePlaylist().indexOf(getCurrentSong());
                    int playlistSize = getActivePlaylist().size();

                    if (playlistSize > currentIndex + 1) {

                        nextSong = getActivePlaylist().get(currentIndex + 1);

                        // Skips a song already queued for caching, which avoids a second download
                        // after a replay or re-prepare.
                        if (lastCachedSongId != nextSong.getId()) {

                            lastCachedSongId = nextSong.getId();
                            cacheNextSong(nextSong.getId());
                        }
                    }
                }
            }
        }
    };
    /**
     * Handle of the running listening timer, so that a new prepare or cancelListeningTimer can
     * stop it.
     */
    private ScheduledFuture listeningTimer;
    /**
     * A single thread, so listening ticks never overlap. The runnable runs here and not on the UI
     * thread.
     */
    private final ScheduledThreadPoolExecutor listeningExecutor = new ScheduledThreadPoolExecutor(1);

    /*-------------------------------------------------------------------------*/

    public MediaPlayerHelper(final Context context) {

        new Handler();
        this.context = context;
        // Builds the session, the player, the disk cache and the StreamApi that the other methods
        // use.
        initPlayer(context);

        NOWLog.logDebug("service debug --- MediaPlayerHelper");
    }

    /*-------------------------------------------------------------------------*/

    // Requests an audio ad when one is due, otherwise continues with the current song.
    private void requestAd() {

        // The ad-due flag lives on the activity. When it is clear, or no activity is known, the
        // method only clears isAdPlaying and falls through to resumeAfterAd.
        if (controller != null && controller.getActivity() != null && ((BaseActivity) controller.getActivity()).shouldPlayAd) {

            AdRequestParameters parameters = new AdRequestParameters();
            parameters.zoneId = "YOUR_AD_ZONE_ID";
            parameters.referrer = "http://melody-tunes.example";
            parameters.protocolVersion = "2.0";

            // Runs when the ad SDK answers. A usable media URL is played through playUrl and
            // isAdPlaying is set, then the method returns without resumeAfterAd, so the song waits
            // for the ad to finish. Every other answer resumes the song at once.
            AdRequestHandlerInterface adRequestHandler = new AdRequestHandlerInterface() {

                @Override
                public void onResponseReady(AdResponse adResponse) {

                    MediaFile mediaFile = adResponse.mediaFile;

                    if (mediaFile != null && mediaFile.source != null) {

                        AdsManager.getInstance().adResponse = adResponse;
                        String url = mediaFile.source;
                        NOWLog.logDebug("AdRequestHandlerInterface --- onResponseReady, audio url: " + url);
                        Analytics.trackEvent("Obleno Ad Delivered");

                        if (url != null && !url.isEmpty()) {

                            try {

                                controller.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        updateNotification();
                                    }
                                });

                                // The ad replaces whatever was loaded, and STATE_CONNECTING is
                                // reported until the player becomes ready.
                                playUrl(url);

                                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                                builder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1);
                                playbackState = builder.build();

                                if (mediaSession != null) {

                                    mediaSession.setPlaybackState(playbackState);
                                }

                                setAdPlaying(true);
                                return;
                            } catch (IllegalStateException e) {

                                // If playUrl throws, the ad is dropped and the song resumes.
                                e.printStackTrace();
                                resumeAfterAd();
                                setAdPlaying(false);
                                return;
                            }
                        } else {

                            Analytics.trackEvent("Obleno Ad Missing");

                            if (isAdPlaying) {

                                setAdPlaying(false);
                            }
                        }
                    } else {

                        NOWLog.logDebug("AdRequestHandlerInterface --- onResponseReady, adresponse media file null !!!");
                        Analytics.trackEvent("Obleno Ad Missing");

                        if (isAdPlaying) {

                            setAdPlaying(false);
                        }
                    }

                    resumeAfterAd();
                }

                @Override
                public void onResponseError(OblenoSDKError oblenoSDKError) {

                    NOWLog.logDebug("AdRequestHandlerInterface --- onResponseError " + oblenoSDKError.toString());
                    Analytics.trackEvent("Obleno Ad Missing " + oblenoSDKError.toString());
                    resumeAfterAd();
                    setAdPlaying(false);
                }
            };

            try {

                NOWLog.logDebug("AdRequestHandlerInterface --- request for a new add !");

                // A live loader handles the rest through the handler above, so the method returns
                // at once.
                AdsLoader adsLoader = OblenoSDK.getAdsLoader();

                if (adsLoader != null) {

                    adsLoader.requestAd(parameters, adRequestHandler);
                    return;
                }

                NOWLog.logDebug("AdRequestHandlerInterface --- Ads loader is NULL !!!!!!!!!!");
                // Without a loader no ad can play, so the flag is cleared and the song continues.
                if (isAdPlaying) setAdPlaying(false);
                resumeAfterAd();
                return;
            } catch (IllegalArgumentException e) {

                // After an exception with no ad playing, the song resumes directly. With an ad
                // playing, control falls to the lines after the try, which clear the flag and then
                // resume.
                NOWLog.logDebug("AdRequestHandlerInterface --- IllegalArgumentException, ");
                e.printStackTrace();
                if (!isAdPlaying) {
                    resumeAfterAd();
                    return;
                }
            } catch (SecurityException e) {

                NOWLog.logDebug("AdRequestHandlerInterface --- SecurityException");
                e.printStackTrace();
                if (!isAdPlaying) {
                    resumeAfterAd();
                    return;
                }
            } catch (Exception e) {

                NOWLog.logDebug("AdRequestHandlerInterface --- other exception");
                e.printStackTrace();
                if (!isAdPlaying) {
                    resumeAfterAd();
                    return;
                }
            }

            setAdPlaying(false);
        } else if (isAdPlaying) {

            setAdPlaying(false);
        }

        resumeAfterAd();
    }

    /**
     * Reads the duration in milliseconds, sets the bar maxima in whole seconds, and stores it on
     * the song only when the song's stored duration is 0. Example: 215,400 ms gives a maximum of
     * 215 and the label 03:35.
     */
    private void updateDuration() {

        // Set up the duration on the progress indicator.
        long durationMs = exoPlayer.getDuration();
        int durationSec = (int) (durationMs / 1000L);

        if (seekBar != null){

            seekBar.setMax(durationSec);
        }

        if (progressBar != null){

            progressBar.setMax(durationSec);
        }

        if(getCurrentSong() != null) {

            if (getCurrentSong().realmGet$songDuration() == 0) {

                getCurrentSong().setSongDuration(durationSec);
            }
        }

        if (durationView != null){

            durationView.setText(formatTime(durationMs));
        }
    }

    /*-------------------------------------------------------------------------*/

    // Selects either the regular playlist or the shuffled playlist, to account for different
    // scenarios between unlocked and locked players.
    private ArrayList<Song> getActivePlaylist() {

        // Shuffled order is used for unlocked play outside radio, for the unlock category, and for
        // anyone who is not a cancelled subscriber outside offline mode. Only the remaining cases
        // use the list in its given order. Both getters return null until setPlaylist runs.
        if ((PlayerController.isUnlocked() && !PlayerController.isFromCategory(FromCategory.FROM_RADIO)) ||
                PlayerController.isFromCategory(FromCategory.FROM_UNLOCK) ||
                (!BillingManager.isCancelledSubscriber() && !PlayerController.isOfflineMode())) {

            return getShuffledPlaylist();
        } else {

            return getPlaylist();
        }
    }

    /**
     * Returns the head of recentSongs. With two entries that is the song before the current one;
     * with one entry it is the current song itself.
     */
    private Song getPreviousSong() {

        if (recentSongs != null && recentSongs.size() != 0) {

            return recentSongs.getFirst();
        }

        return null;
    }

    // Reset the progress bar UI.
    private void resetProgress(){

        // Only the bars are reset; the elapsed and duration labels keep their text.
        if(seekBar != null) {

            seekBar.setProgress(0);
        }

        if(progressBar != null) {

            progressBar.setProgress(0);
        }
    }

    /*-------------------------------------------------------------------------*/

    private void updateDurationFromPlayer() {

        // trackDuration keeps milliseconds while the seek bar's maximum is in whole seconds. The
        // call also restarts the progress loop.
        trackDuration = (int) exoPlayer.getDuration();

        if (durationView != null) {

            durationView.setText(formatTime(trackDuration));
        }

        if (seekBar != null) {

            seekBar.setMax((int) getExoPlayer().getDuration() / 1000);
        }

        scheduleProgressUpdate();
    }

    /**
     * Stops the player and reports STOPPED, so onPlay can later resume from this state.
     */
    private void stopPlayback() {

        if (exoPlayer != null) {

            exoPlayer.stop();
        }


        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
        playbackState = builder.build();

        if (mediaSession != null) {

            mediaSession.setPlaybackState(playbackState);
        }

        showEmptyNotification();
    }

    /*
     * re-build metadata lists...
     */
    private void updateMediaMetadata() {

        // Builds title, artist and duration, but hands them to the session only once Glide
        // delivers the artwork. With no current song or no image, nothing reaches the session from
        // here.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        if (currentSong != null && currentSong.getTitle() != null) {

            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSong.getTitle());
        }

        if (currentSong != null && currentSong.getImageId() != -1) {

            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, ImageUrls.getIconUrl(currentSong.getImageId(), "jpg"));
        }

        if (exoPlayer != null) {

            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, exoPlayer.getDuration());
        }

        if (currentSong != null) {

            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.getArtistName());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, currentSong.getArtistName());
        }

        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                String.valueOf(context.getResources().getDrawable(R.drawable.notification_icon)));

        // Sometimes we don't have an album cover or current song - stop on here!
        if (currentSong == null || currentSong.getImageId() == -1) return;

        // Load the album art and attach it to the metadata.
        com.bumptech.glide.RequestBuilder<Bitmap> bitmapRequestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
        bitmapRequestBuilder.load(Uri.parse(ImageUrls.getArtworkUrl(currentSong.getImageId(), "jpg")));
        // The callback runs later, so the builder is captured and mediaSession is read when the
        // bitmap arrives.
        bitmapRequestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {

                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);
                mediaSession.setMetadata(builder.build());
            }
        });
    }

    private void scheduleProgressUpdate() {

        if (controller != null && controller.getActivity() != null) {

            // Posting on the UI thread with a 16 ms delay gives about one update per frame. With
            // no activity nothing is posted and the loop ends.
            controller.getActivity().runOnUiThread(() -> progressHandler.postDelayed(progressUpdater, 16L));
        }
    }

    /**
     * Called from the constructor, and again by resumeAfterAd when the context or session is gone.
     * The session and playback state are rebuilt on each call, while the player, its listener and
     * the cache are created only while exoPlayer is null.
     */
    private void initPlayer(final Context context) {

        NOWLog.logDebug("service debug --- initService");

        /*
         * Initialize the player state.
         * */

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setState(PlaybackStateCompat.STATE_NONE, 0, 1);
        playbackState = builder.build();

        /*
         * Create a MediaSessionCompat
         * */

        mediaSession = new MediaSessionCompat(context, "Melody Player");

        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);

        mediaSession.setFlags(3);
        mediaSession.setPlaybackState(playbackState);

        // Tapping the session's UI opens BaseActivity.
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/,
                new Intent(context, BaseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        // Initialize the Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (exoPlayer == null) {

            /*
             * Create the player.
             * */
            // 1. Create a default TrackSelector
            bandwidthMeter = com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.getSingletonInstance(context);
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
            com.google.android.exoplayer2.upstream.DataSource.Factory mediaDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"), bandwidthMeter);
            dataSourceFactory = mediaDataSourceFactory;

            // 2. Disk cache for the streamed audio.
            final long maxDiskCacheSize = 100 * 1024L * 1024L;
            // The cache holds 100 * 1024 * 1024 = 104,857,600 bytes, with the least recently used
            // entries evicted first. A folder already locked by another SimpleCache instance is
            // skipped, so simpleCache can stay null.
            if (simpleCache == null) {

                File cacheDir = new File(context.getCacheDir(), "exoplayerCache");

                if (!com.google.android.exoplayer2.upstream.cache.SimpleCache.isCacheFolderLocked(cacheDir)) {

                    simpleCache = new com.google.android.exoplayer2.upstream.cache.SimpleCache(cacheDir, new com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor(maxDiskCacheSize));
                }
            }

            if (simpleCache != null) {

                // On a cache error, fall back to the network. If simpleCache is null
                // this factory stays null and playUrl cannot build a source.
                cacheDataSourceFactory =
                        new CacheDataSource.Factory().setCache(simpleCache).setUpstreamDataSourceFactory(dataSourceFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            }


            // 3. Create the player
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(context, videoTrackSelectionFactory);

            LoadControl loadControl = new com.google.android.exoplayer2.DefaultLoadControl();
            loadControl.shouldStartPlayback(0L, 0.0F, false, com.google.android.exoplayer2.C.TIME_UNSET);

            // The track selector and load control are set before build because the builder fixes
            // them for the player's lifetime.
            exoPlayer = new SimpleExoPlayer.Builder(
                    context,
                    new com.google.android.exoplayer2.DefaultRenderersFactory(context))
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();

            /*
             * Create the player listener.
             * */

            exoPlayer.addListener(
                    new Player.Listener() {
                        @Override
                        public void onRepeatModeChanged(int state) {

                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {

                        }

                        // Reason 0 is treated as a newly prepared item. It restarts the per-song
                        // bookkeeping in order: listening timer, notification, activity callback,
                        // cast muting, recents and report, then any pending seek.
                        @Override
                        public void onTimelineChanged(Timeline timeline,
                                      int reason) {
                            NOWLog.logDebug("EXOPLAYER player onTimelineChanged " + exoPlayer.getPlaybackState());

                            // Reason 0: the player has been prepared.
                            if (reason == 0) {

                                NOWLog.logDebug("service debug --- onPrepared");
                                NOWLog.logDebug("TRACK TIME LISTENED - Listened for " + listeningSeconds);
                                NOWLog.logDebug("TRACK TIME LISTENED - reset listening time " + listeningSeconds);
                                listeningHandler.removeCallbacks(null);

                                // The old timer is cancelled before a new one starts, so only one
                                // timer counts seconds at a time.
                                if (listeningTimer != null) {

                                    listeningTimer.cancel(true);
                                }

                                // The first tick runs at once, then one second after each previous
                                // tick ends.
                                listeningTimer = listeningExecutor.scheduleWithFixedDelay(listeningTimeRunnable, 0, 1, TimeUnit.SECONDS);

                                updateNotification();

                                if (controller != null && controller.getActivity() != null && controller.getActivity() instanceof BaseActivity) {

                                    ((BaseActivity) controller.getActivity()).onSongPrepared();
                                }

                                // With cast connected, the phone is muted and its volume handed to
                                // the cast device. A zero volume is not passed on, so a later
                                // prepare does not silence the cast device.
                                if (controller != null && (BaseActivity) controller.getActivity() != null && ((BaseActivity) controller.getActivity()).isCastConnected()) {

                                    if (exoPlayer.getVolume() != 0f) {

                                        ((BaseActivity) controller.getActivity()).setCastVolume(exoPlayer.getVolume());
                                    }

                                    exoPlayer.setVolume(0f);
                                }

                                // A song enters recents at most once while it is the newest of two
                                // entries, and ads never do. With two entries, the older one is
                                // the song just left, so its time is reported and the counter
                                // starts at -2 for the new song.
                                if (recentSongs != null &&
                                        (recentSongs.size() < 2 || recentSongs.getLast() != currentSong) &&
                                        !isAdPlaying) {

                                    // Add the current song to the recents before reporting listening time.
                                    if (currentSong != null) {

                                        NOWLog.logDebug("Analytics - adding in last listened songs " + currentSong.getTitle());
                                        currentSong.setStreamAnalyticsSongValues(PlayerController.getAnalyticsValues());
                                        recentSongs.add(currentSong);
                                    }

                                    // Report last song's listening time.
                                    if (recentSongs.size() > 1) {

                                        // Resetting errorRetryCount here gives the new song a
                                        // fresh pair of source-error retries.
                                        errorRetryCount = 0;
                                        reportListeningTime();
                                        listeningSeconds = -2;
                                    }
                                }

                                // Example: 30 s pending on a 200,000 ms track gives 30,000 /
                                // 200,000 = 0.15, so a bar with a maximum of 200 is set to 30. The
                                // song is paused at the restored spot and the controller is told
                                // through onSeekRestored.
                                if (pendingSeekSeconds != 0f &&
                                        controller.getPlayingSong() != null &&
                                        controller.getPlayingSong().getId() == pendingSeekSongId) {

                                    getExoPlayer().seekTo((long) ((int) (pendingSeekSeconds * 1000)));
                                    controller.pausePlaybackIfPlaying();
                                    float percentComplete = (pendingSeekSeconds * 1000) / getExoPlayer().getDuration();
                                    int progressBarProgress = (int) (progressBar.getMax() * percentComplete);

                                    if (seekBar != null) {

                                        seekBar.setProgress(progressBarProgress);
                                    }

                                    if (progressBar != null) {

                                        progressBar.setProgress(progressBarProgress);
                                    }

                                    if (elapsedTimeView != null) {

                                        elapsedTimeView.setText(formatTime((long) (pendingSeekSeconds * 1000)));
                                    }

                                    controller.onSeekRestored();
                                }

                                // Cleared on every prepare, so a pending seek meant for another
                                // song is dropped.
                                pendingSeekSeconds = 0f;
                                pendingSeekSongId = -1;
                            }
                        }

                        @Override
                        public void onPlayerError(PlaybackException playbackException) {
                            // Each error goes to crash reporting and analytics first. Only the
                            // type logged as TYPE_SOURCE attempts recovery; the other types are
                            // only logged.
                            ExoPlaybackException error = (ExoPlaybackException) playbackException;

                            String errorString = "";

                            Bundle bundle = new Bundle();
                            bundle.putString("PlayerError", error.getMessage());
                            Crashlytics.logException(error);
                            Crashlytics.log(error.getMessage());
                            Map<String, String> eventValues = new HashMap<>();
                            eventValues.put("Error ", error.getMessage());
                            Analytics.trackEvent("PlayerError", eventValues);

                            switch (error.type) {
                                // With internet, a source error plays the cached copy from
                                // resumePosition, or requests a new URL while errorRetryCount is 0
                                // or 1. After two retries, or with no internet, the controller
                                // stops and resets.
                                case 0:
                                    NOWLog.logInfo("EXOPLAYER TYPE_SOURCE: " + error.getSourceException().getMessage());

                                    if (StreamApi.hasInternet(controller.getActivity())) {

                                        SongCacheTask cache = new SongCacheTask(context);
                                        String songId = String.valueOf(getCurrentSong() != null ? getCurrentSong().getId() : null);

                                        if (cache.isCached(songId)) {

                                            NOWLog.logDebug("EXOPLAYER" + " on error, play via cache!");
                                            playCachedSong(getCurrentSong().getId(), resumePosition);
                                            playingCachedSong = true;
                                            pendingSong = getCurrentSong();

                                            // Cached playback has no stream URL, and cast needs
                                            // one, so it is requested alongside.
                                            if (((BaseActivity) controller.getActivity()).isCastConnected()) {

                                                songUrlFetcher.getSongStreamUrl(getCurrentSong().getId());
                                            }
                                        } else {

                                            // onResponse will resume the fresh URL at
                                            // resumePosition instead of the start.
                                            cacheFallback = true;
                                            NOWLog.logDebug("EXOPLAYER" + " on error, get url to stream again, cache not available!");

                                            if (getCurrentSong() != null && errorRetryCount < 2) {

                                                errorRetryCount += 1;
                                                pendingSong = getCurrentSong();
                                                songUrlFetcher.getSongStreamUrl(getCurrentSong().getId());
                                            } else {

                                                controller.stopAndReset();
                                            }
                                        }
                                    } else {

                                        controller.stopAndReset();
                                    }

                                    break;
                                case 1:
                                    errorString += "EXOPLAYER TYPE_RENDERER: ";
                                    errorString += error.getRendererException().getMessage();
                                    NOWLog.logInfo(errorString);
                                    break;
                                case 4:
                                    errorString += "EXOPLAYER TYPE_OUT_OF_MEMORY: ";
                                    errorString += error.getUnexpectedException().getMessage();
                                    NOWLog.logInfo(errorString);
                                    break;
                                case 3:
                                    errorString += "EXOPLAYER TYPE_REMOTE: ";
                                    errorString += error.getUnexpectedException().getMessage();
                                    NOWLog.logInfo(errorString);
                                    break;
                                case 2:
                                    errorString += "EXOPLAYER TYPE_UNEXPECTED: ";
                                    errorString += error.getUnexpectedException().getMessage();
                                    NOWLog.logInfo(errorString);
                                    break;
                            }

                            Crashlytics.log("ExoPlaybackException: " + error.getMessage() + " and type: " + error.type);
                        }

                        @Override
                        public void onTracksChanged(
                                      Tracks trackGroups) {

                            NOWLog.logDebug("EXOPLAYER player onTracksChanged " + exoPlayer.getPlaybackState());
                        }

                        @Override
                        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {

                            NOWLog.logDebug("EXOPLAYER player onPlaybackParametersChanged " + exoPlayer.getPlaybackState());
                        }

                        public void onSeekProcessed() {

                            NOWLog.logDebug("EXOPLAYER player onSeekProcessed " + exoPlayer.getPlaybackState());
                        }

                        @Override
                        public void onPositionDiscontinuity(int state) {

                            NOWLog.logDebug("EXOPLAYER player onPositionDiscontinuity " + exoPlayer.getPlaybackState());
                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady,
                                      int state) {

                            // lastPlaybackState is recorded at the end of every call, whichever
                            // case ran.
                            String exoLog = "";

                            // 1 idle, 2 buffering, 3 ready, 4 ended.
                            switch (state) {
                                case 2:

                                    exoLog = "EXOPLAYER player state buffering " + exoPlayer.getPlaybackState();
                                    NOWLog.logDebug(exoLog);
                                    break;
                                case 4:
                                    NOWLog.logDebug("EXOPLAYER player state ended");

                                    // Reports the end only on entering the ended state, not on
                                    // repeated callbacks in it.
                                    if (lastPlaybackState != state) {

                                        ((BaseActivity) controller.getActivity()).onSongEnded();
                                    }

                                    break;
                                case 1:
                                    exoLog = "EXOPLAYER player state idle";
                                    NOWLog.logDebug(exoLog);
                                    break;
                                // Ready with playWhenReady set means PLAYING at the player's
                                // position; ready without it means PAUSED. Both are followed by
                                // the session update, the duration setup and the notification.
                                case 3:

                                    NOWLog.logDebug("AndroidTV mediaPlayer start " + System.currentTimeMillis());

                                    if (playWhenReady) {

                                        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                                        builder.setState(PlaybackStateCompat.STATE_PLAYING,
                                                getExoPlayer().getCurrentPosition(), 1.0f);

                                        playbackState = builder.build();

                                        if (controller != null && controller.getActivity() != null) {

                                            if (((BaseActivity) controller.getActivity()).getAdController() != null) {

                                                AdResponse adResponse = ((BaseActivity) controller.getActivity()).getAdController().getAdResponse();

                                                if (adResponse != null) {

                                                    if (isAdPlaying) {

                                                        // A position under 200 ms counts as the ad's start;
                                                        // a later ready means the ad was paused and has
                                                        // resumed.
                                                        if (exoPlayer.getCurrentPosition() < 200) {

                                                            NOWLog.logDebug("ObleNo - onStartPlayingAd " + adResponse.adID);
                                                            OblenoSDK.onStartPlayingAd(adResponse);
                                                        } else {

                                                            NOWLog.logDebug("ObleNo - onResumePlayingAd !!!");
                                                            OblenoSDK.onResumePlayingAd();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {

                                        // The pause also tells the ad SDK when an ad is playing,
                                        // so ad tracking stops with the audio.
                                        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                                        builder.setState(PlaybackStateCompat.STATE_PAUSED,
                                                getExoPlayer().getCurrentPosition(), 1.0f);

                                        playbackState = builder.build();

                                        if (controller != null && controller.getActivity() != null
                                                && ((BaseActivity) controller.getActivity()).playerState.currentSong == null) {

                                            // The pause of a stop (PlayerController.stopPlayback clears the activity's song):
                                            // the screens hear it stopped, so no row is marked paused and a tap plays its song.
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new PlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED));
                                        } else if (controller != null) {

                                            // Playback paused: the screens (a list's header) hear of it, as of a resume.
                                            controller.pausePlayback();
                                        }

                                        if (isAdPlaying) {

                                            OblenoSDK.onPauseOrOnStopPlayingAd();
                                        }
                                    }

                                    if (mediaSession != null) {

                                        // An IllegalStateException here is logged, so the rest of
                                        // the ready handling still runs.
                                        try {

                                            mediaSession.setPlaybackState(playbackState);
                                            updateMediaMetadata();
                                        } catch (IllegalStateException e) {

                                            Crashlytics.logException(e);
                                        }
                                    }

                                    // A list's end (repeat off, skipByOffset) pauses its first song once, whether or not the
                                    // list's page is open; an ad that falls due there plays through, and the song waits after it.
                                    if (playWhenReady && playlistEnded && controller != null) {

                                        if (!isAdPlaying) {

                                            playlistEnded = false;
                                            controller.pausePlaybackIfPlaying();
                                        }
                                    } else if (playWhenReady && controller != null && controller.getActivity() != null) {

                                        // Playback started or resumed: the screens (radio's refill) hear of it once the
                                        // session reports PLAYING.
                                        controller.resumePlayback();
                                    }

                                    NOWLog.logDebug("MediaPlayerHelper - state ready, playWhenReady: " + playWhenReady +
                                            " at mediaPlayer position: " + getExoPlayer().getContentPosition() +
                                            " and player position: " + exoPlayer.getCurrentPosition() / 1000 +
                                            " playingSong: " + (getCurrentSong() != null ? getCurrentSong().getTitle() : " null") +
                                            " and duration: " + exoPlayer.getDuration());

                                    // Set up the duration on the progress indicator.
                                    long durationMs = exoPlayer.getDuration();
                                    int durationSec = (int) (durationMs / 1000L);

                                    if(seekBar != null){
                                        seekBar.setMax(durationSec);
                                    }
                                    if(progressBar != null) {
                                        progressBar.setMax(durationSec);
                                    }

                                    if(getCurrentSong() != null) {

                                        // A song with no stored duration takes the player's, but
                                        // only at position 0, so resuming mid-song does not write
                                        // it again. The write is posted to the UI thread.
                                        if (getCurrentSong().realmGet$songDuration() == 0 && exoPlayer.getCurrentPosition() == 0) {

                                            controller.getActivity().runOnUiThread(() -> getCurrentSong().setSongDuration(durationSec));
                                        }
                                    }

                                    // Also sets trackDuration, which lets progressUpdater start
                                    // moving the views.
                                    updateDurationFromPlayer();

                                    if (pendingPlay) {

                                        // Pause right away once a wrap-around asked for it.
                                        pendingPlay = false;

                                        if (controller != null) {

                                            controller.pausePlaybackIfPlaying();
                                        }
                                    }

                                    // Runs last so the notification button matches the
                                    // playbackState set above.
                                    updateNotification();

                                    break;
                            }

                            lastPlaybackState = state;
                        }
                    }
            );
        }

        /*
         * Initialize the Media Controller.
         * */

        try {

            // The media-button handler's skipToNext calls go through this controller. If creating
            // it fails, getMediaController returns null, and the error is logged with the song's
            // playlist id when a song is known.
            mediaController = new MediaControllerCompat(context, mediaSession.getSessionToken());
        } catch (Exception e) {

            Crashlytics.logException(e);
            if (currentSong != null) {

                AnalyticsTracker.getInstance().trackError((int) currentSong.realmGet$playlistId(), e.getMessage(),
                        "Media Controller", e.toString());
            }
            e.printStackTrace();
            NOWLog.logDebug("service debug --- initService RemoteException");
        }

        // URL and active-device answers for the player come back to onResponse and onFailure on
        // this instance.
        songUrlFetcher = new StreamApi();
        songUrlFetcher.setResponseListener(this);
    }

    /*-------------------------------------------------------------------------*/

    private MediaMetadataCompat createMetadata(String title, String artist) {

        // Builds session metadata for the notification path. The art falls back to the placeholder
        // drawable when albumArt is null, and onLoadFailed nulls albumArt first, so a failed load
        // gets the placeholder.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist);

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                (albumArt == null) ?
                        BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.error_placeholder_packshot_square) : albumArt);

        return metadataBuilder.build();
    }

    /**
     * Each action starts AudioPlayerService with its action string. All actions share request code
     * 1, but PendingIntent matching compares the intent action, so the play, pause, last and next
     * intents stay distinct. With no context the action carries no intent.
     */
    private NotificationCompat.Action createAction(int iconResId, String title, String intentAction) {

        Intent intent;
        PendingIntent pendingIntent = null;

        if (context != null) {

            intent = new Intent(context, AudioPlayerService.class);
            intent.setAction(intentAction);
            pendingIntent = PendingIntent.getService(context, 1, intent, 0);
        }

        return new NotificationCompat.Action(iconResId, title, pendingIntent);
    }

    /**
     * Builds the player notification from playbackState: a pause button while playing, a play
     * button otherwise. It returns early with no context, no active list, or a current song
     * outside that list, and brings the service to the foreground only while playing.
     */
    private void showNotification(Bitmap bitmap, AudioPlayerService service) {

        // Compose the title, artist and action button.
        int actionButtonIconResId;
        String actionButtonAction;

        // Add the state of the action button
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            actionButtonIconResId = R.drawable.img_pause;
            actionButtonAction = "pause";
        } else {
            actionButtonIconResId = R.drawable.img_play;
            actionButtonAction = "play";
        }

        NotificationCompat.Action pauseAction = createAction(actionButtonIconResId, "", actionButtonAction);

        NOWLog.logDebug("Build Notification - is playing = " + (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING));

        // A missing cover uses the placeholder artwork when an activity is known; otherwise the
        // bitmap stays null.
        if (bitmap == null && controller.getActivity() != null) {

            bitmap = BitmapFactory.decodeResource(controller.getActivity().getResources(),
                    R.drawable.error_placeholder_packshot_square);
        }

        if ((context == null) || (getActivePlaylist() == null)) return;

        notificationBuilder = new NotificationCompat.Builder(context, "playerNotificationId");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        androidx.core.app.TaskStackBuilder.create(context).addNextIntent(launchIntent);

        // getCurrentIndex is -1 before the first prepare or when the song has left the list, and
        // no notification is shown then.
        if ((getCurrentIndex() < 0) || (getCurrentIndex() >= getActivePlaylist().size())) return;

        configureNotification(pauseAction, bitmap);
        setMediaStyle(notificationBuilder);

        // Creating an existing channel again is allowed on Android 8 and later, and it keeps the
        // channel's user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel("playerNotificationId",
                            "Playback", NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }

        // Uses the same id as showEmptyNotification, so each notification replaces the other.
        getNotificationManager().notify(1879, notificationBuilder.build());

        NOWLog.logDebug("service debug --- onPostExecute ");

        if (service != null) {

            if(audioService == null) {

                NOWLog.logDebug("service debug --- onPostExecute AudioService Null");
                audioService = service;
            }

            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {

                // startForeground happens only while playing; a paused notification is posted but
                // the service is not promoted.
                service.startForeground(1879, notificationBuilder.build());
            }
        }
    }

    /**
     * Both branches set the same title, text and flags, with fixed ad labels replacing them during
     * an ad. Only the second branch, for cancelled subscribers or offline mode, adds a previous
     * button, so the actions run pause then next, or previous, pause, next.
     */
    private void configureNotification(NotificationCompat.Action pauseAction, Bitmap bitmap) {

        if (getCurrentSong() == null) return;

        if (!BillingManager.isCancelledSubscriber() && !PlayerController.isOfflineMode()) {

            // setOngoing follows playback, so the notification can be swiped away only when
            // paused.
            notificationBuilder.setContentTitle(!isAdPlayingNow() ? getCurrentSong().getTitle() : "Advertisement");
            notificationBuilder.setContentText(!isAdPlayingNow() ? getCurrentSong().getArtistName() : "Melody Tunes");
            notificationBuilder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setPriority(1);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setShowWhen(false);

            notificationBuilder.addAction(pauseAction);
        } else {

            notificationBuilder.setContentTitle(!isAdPlayingNow() ? getCurrentSong().getTitle() : "Advertisement");
            notificationBuilder.setContentText(!isAdPlayingNow() ? getCurrentSong().getArtistName() : "Melody Tunes");
            notificationBuilder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            notificationBuilder.setPriority(1);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setShowWhen(false);

            notificationBuilder.addAction(createAction(R.drawable.prev_track, "", "last"));
            notificationBuilder.addAction(pauseAction);
        }

        notificationBuilder.addAction(createAction(R.drawable.next_track, "", "next"));
        notificationBuilder.setLargeIcon(bitmap);

        // Tapping the notification opens the splash screen as a new launcher task.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, createLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The compact view shows actions 0 and 1 (pause, next) in the first case and 0 to 2 (previous,
     * pause, next) in the second. The condition is the same as in configureNotification, so the
     * indices match the actions added there.
     */
    private void setMediaStyle(NotificationCompat.Builder notificationBuilder) {

        if (mediaSession != null) {

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = null;

            if (!BillingManager.isCancelledSubscriber() && !PlayerController.isOfflineMode()) {

                mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                mediaStyle.setShowActionsInCompactView(new int[]{0, 1});
            } else {

                mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                mediaStyle.setMediaSession(mediaSession.getSessionToken());
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            }

            notificationBuilder.setStyle(mediaStyle);
        }
    }

    private static Intent createLaunchIntent(Context context) {

        // FLAG_ACTIVITY_NEW_TASK is needed because the intent can start from a non-activity
        // context.
        Intent launchIntent = new Intent(context, SplashScreenActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return launchIntent;
    }

    /**
     * Reads songId from the disk cache through SongCacheTask. A missing entry falls back to a
     * stream URL request, and a hit is copied to a temp file and played. A resumeFrom of -1 means
     * from the start; any other value resumes there.
     */
    private void playCachedSong(final long songId, final long resumeFrom) {

        CacheCallback cacheStreamCallback = new CacheCallback() {

            @Override
            public void onCacheUnavailable() {

                NOWLog.logInfo(getClass().getSimpleName() + ".MediaPlayer Play Via Cache No cache found - switching to streaming play");
                resetProgress();

                try {

                    songUrlFetcher.getSongStreamUrl(songId);
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onStreamReady(FileInputStream inputStream) {

                // Play an ad first when one is due.
                if (!BillingManager.isCancelledSubscriber() && controller.getActivity() != null && ((BaseActivity) controller.getActivity()).shouldPlayAd) {

                    // The cached stream is not played here. requestAd ends in resumeAfterAd, which
                    // opens the cache again for the song.
                    requestAd();
                } else {

                    if (inputStream != null) {

                        resetProgress();

                        try {

                            if (exoPlayer != null) {

                                // The cached stream is copied to a temp file so the player gets a
                                // file URI; deleteOnExit and finalize remove the file later.
                                tempFile = File.createTempFile("np+", "t");
                                tempFile.deleteOnExit();
                                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                                IOUtils.copyStream(inputStream, fileOutputStream);

                                if (resumeFrom == -1) {

                                    playUrl(Uri.fromFile(tempFile).toString());
                                } else {

                                    playUrlResuming(Uri.fromFile(tempFile).toString(), resumeFrom);
                                }

                                PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                                // The connecting state carries the resume position, so the session
                                // shows where playback will start.
                                builder.setState(PlaybackStateCompat.STATE_CONNECTING, resumeFrom == -1 ? 0 : resumeFrom, 1f);
                                playbackState = builder.build();

                                if (mediaSession != null) {

                                    mediaSession.setPlaybackState(playbackState);
                                }
                            }

                            NOWLog.logError(this.getClass().getSimpleName() + ".MediaPlayer Play via Cache file input stream valid");
                            inputStream.close();
                        } catch (IOException | IllegalStateException e) {

                            e.printStackTrace();
                        }
                    } else {

                        NOWLog.logInfo(getClass().getSimpleName() + ".MediaPlayer Play Via CachefileDescriptor is not valid");
                    }
                }
            }
        };

        SongCacheTask songCacheTask = new SongCacheTask(String.valueOf(songId), context, true, cacheStreamCallback);
        songCacheTask.execute("");
    }

    /*-------------------------------------------------------------------------*/

    private void playUrlResuming(final String url, final long resumeFrom) {

        // Works like playUrl, but seeks to resumeFrom before preparing, and seekTo leaves
        // resumePosition at resumeFrom instead of 0. It runs on the UI thread and does nothing
        // when no activity is known.
        NOWLog.logDebug("Playing song audio url, after error: " + url);

        if (controller != null && controller.getActivity() != null) {

            controller.getActivity().runOnUiThread(() -> {

                com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource =
                        new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));

                seekTo(resumeFrom);
                exoPlayer.prepare(mediaSource);
                exoPlayer.setPlayWhenReady(true);
            });
        }
    }

    /**
     * Requests the next song's URL on a separate StreamApi whose answers go to
     * NextSongUrlCallback, so they never reach this helper's onResponse. Offline lists skip the
     * request, though the retry count still rises.
     */
    void cacheNextSong(long songId) {

        urlRetryCount++;

        // Cache next song !!!
        StreamApi songUrlFetcher = new StreamApi(context);
        songUrlFetcher.setResponseListener(new NextSongUrlCallback(this, songId));

        if (!PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {

            songUrlFetcher.getSongStreamUrl(songId);
        }
    }

    /*
     * Play the song being fetched from local storage.
     **/
    private void playFromFile(String path) {

        // Play using background.
        HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();
        Looper looper = thread.getLooper();
        Handler handler = new Handler(looper);
        // On a new background thread, decrypts the stored file into a temp file and plays it. When
        // decryption yields nothing in offline mode, the song is marked failed and the library
        // list is refreshed on the UI thread.
        handler.post(() -> {

            try {

                File file = new File(path);
                tempFile = File.createTempFile("np+", "t");
                tempFile.deleteOnExit();
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);

                byte[] decrypted = CredentialCipher.decryptFile(file);

                if (decrypted != null) {

                    fileOutputStream.write(decrypted);
                    fileOutputStream.close();
                } else if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {

                    if (controller != null && controller.getActivity() != null) {

                        controller.getActivity().runOnUiThread(() -> {

                            MusicLibrary.getInstance().markSongFailedToDownload(currentSong.getId());
                            ((BaseActivity) controller.getActivity()).onSongUnavailable(currentSong);
                            NOWLog.logDebug("MediaPlayerHelper - notify user playlist and saved songs  data set changed");
                            ((BaseActivity) controller.getActivity()).getLibraryFragment().getAdapter().refresh();
                        });
                    }
                }

                FileInputStream inputStream = new FileInputStream(tempFile);

                if (exoPlayer != null) {

                    if (inputStream.getFD() != null) {

                        // A file URI goes through the same playUrl path as streams, so the ready
                        // and error listeners treat it alike.
                        playUrl(Uri.fromFile(tempFile).toString());

                        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                        builder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1);
                        playbackState = builder.build();

                        if (mediaSession != null) {

                            mediaSession.setPlaybackState(playbackState);
                        }

                        inputStream.close();
                    } else {

                        // With no valid descriptor, the song falls back to streaming through a URL
                        // request.
                        pendingSong = currentSong;
                        songUrlFetcher.getSongStreamUrl(currentSong.getId());
                    }
                }
            } catch (IOException e) {

                // Failures reset the progress bars and are logged; no other song is started.
                Crashlytics.logException(e);
                resetProgress();
                e.printStackTrace();
            } catch (IllegalArgumentException e) {

                Crashlytics.logException(e);
                resetProgress();
                NOWLog.logDebug("service debug --- playThisSong IllegalArgumentException");
                AnalyticsTracker.getInstance().trackError(0, e.getMessage(),
                        "Thrown when a method is invoked with an argument which it can not reasonably deal with.",
                        e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {

                Crashlytics.logException(e);
                resetProgress();
                AnalyticsTracker.getInstance().trackError(0, e.getMessage(),
                        "Thrown when an action is attempted at a time when the VM is not in the correct state",
                        e.toString());
                e.printStackTrace();
                NOWLog.logDebug("service debug --- playThisSong IllegalStateException");
            }
        });
    }

    private void playUrl(final String url) {


        if (controller != null && controller.getActivity() != null) {

            // Prepares url from the start on the UI thread, through cacheDataSourceFactory, and
            // puts resumePosition back to 0. Nothing happens when no activity is known.
            controller.getActivity().runOnUiThread(() -> {

                resumePosition = 0;

                NOWLog.logDebug("Playing song audio url: " + url);


                com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource =
                        new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));

                // The two true flags reset position and state, so the previous item's position
                // does not carry over.
                exoPlayer.prepare(mediaSource, true, true);
                exoPlayer.addAnalyticsListener(new com.google.android.exoplayer2.util.EventLogger(trackSelector));
                exoPlayer.setPlayWhenReady(true);
            });
        }
    }

    /**
     * Clears the activity's ad flag, rebuilds the session when destroy has removed it, then starts
     * the current song by the first path that applies: the disk cache, the last stream URL, or a
     * new URL request.
     */
    public void resumeAfterAd() {

        if (controller.getActivity() != null) {

            ((BaseActivity) controller.getActivity()).shouldPlayAd = false;
        }

        if ((context == null || mediaSession == null) && controller.getActivity() != null) {

            // The rebuild is posted to the UI thread and runs only while a service is attached.
            controller.getActivity().runOnUiThread(() -> {

                if (getAudioService() != null) {

                    initPlayer(controller.getActivity());
                }
            });
        }

        // The cache is checked first, so a cached song never waits for a URL.
        if (currentSong != null && new SongCacheTask(context).isCached(String.valueOf(currentSong.getId()))) {

            playCachedSong(currentSong.getId(), -1);
            pendingSong = currentSong;
            playingCachedSong = true;

            if (((BaseActivity) controller.getActivity()).isCastConnected()) {

                songUrlFetcher.getSongStreamUrl(currentSong.getId());
            }
        } else if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {

            playUrl(currentStreamUrl);

            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 1);
            playbackState = builder.build();

            if (mediaSession != null) {

                mediaSession.setPlaybackState(playbackState);
            }

            // A stream URL can be cast directly; an ended list loads on the cast device without
            // playing.
            if (((BaseActivity) controller.getActivity()).isCastConnected() && pendingSong != null) {

                ((BaseActivity) controller.getActivity()).loadCastMedia(0, !playlistEnded, pendingSong);
            }
        } else if (currentSong != null) {

            pendingSong = currentSong;
            songUrlFetcher.getSongStreamUrl(currentSong.getId());
        }
    }

    /*-------------------------------------------------------------------------*/

    public void reportListeningTime() {

        // Reports the older of the two recent songs with listeningSeconds, raised to 0 if still
        // negative. It is called from the prepare handler before the counter restarts, so the
        // seconds belong to the song just left.
        Song songPlayed = getPreviousSong();

        if (songPlayed != null) {

            NOWLog.logDebug("Analytics - Last playing song " + songPlayed.getTitle() + " for " + listeningSeconds + " seconds");
            NOWLog.logDebug("Analytics - Last playing songs " + recentSongs.getFirst().getTitle() + ", " + recentSongs.getLast().getTitle());

            if (listeningSeconds < 0) {

                listeningSeconds = 0;
            }

            AnalyticsTracker.getInstance().trackPlayback(listeningSeconds, songPlayed);
        }
    }

    public void resumePlayer() {

        // Setting playWhenReady lets the player start as soon as it is ready. The session state
        // comes from the caller and from the ready-state listener.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.getPlaybackState();
    }

    public synchronized void cancelListeningTimer() {

        // Stops both the handler copy and the executor task; cancel(true) interrupts a tick that
        // is running.
        listeningHandler.removeCallbacks(listeningTimeRunnable);

        if (listeningTimer != null) {
            listeningTimer.cancel(true);
        }
    }

    public void updateNotification() {

        // Loads the cover at 600 by 600 with Glide on the UI thread and shows the notification
        // when it arrives or fails. During an ad, the app icon and fixed ad labels are used
        // instead. With an activity but no application context, the placeholder is shown; with no
        // current song, every notification is cancelled.
        if (getCurrentSong() != null) {

            String albumCoverURL = (getCurrentSong().getImageId() != -1) ?
                    ImageUrls.getArtworkUrl(getCurrentSong().getImageId(), "jpg") :
                    "";

            if (controller != null && controller.getActivity() != null && controller.getActivity().getApplicationContext() != null) {

                if (!isAdPlayingNow()) {

                    controller.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            com.bumptech.glide.RequestBuilder<Bitmap> bitmapRequestBuilder =
                                    com.bumptech.glide.Glide.with(controller.getActivity().getApplicationContext())
                                            .asBitmap();
                            bitmapRequestBuilder.load(albumCoverURL);
                            bitmapRequestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(600, 600) {

                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {

                                    showNotification(resource, audioService);
                                    albumArt = resource;

                                    if (getCurrentSong() != null && mediaSession != null) {

                                        // The session metadata is set after albumArt, so
                                        // createMetadata picks up the new cover.
                                        mediaSession.setMetadata(createMetadata(getCurrentSong().getTitle(), getCurrentSong().getArtistName()));
                                    }

                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {

                                    albumArt = null;

                                    if (getCurrentSong() != null && mediaSession != null) {

                                        mediaSession.setMetadata(createMetadata(getCurrentSong().getTitle(), getCurrentSong().getArtistName()));
                                    }

                                    showNotification(null, audioService);

                                    super.onLoadFailed(errorDrawable);
                                }
                            });
                        }
                    });
                } else {

                    if (mediaSession != null) {

                        albumArt = BitmapFactory.decodeResource(controller.getActivity().getResources(),
                                R.drawable.icon);

                        mediaSession.setMetadata(createMetadata("Advertisement", "Melody Tunes"));
                    }

                    showNotification(BitmapFactory.decodeResource(controller.getActivity().getResources(), R.drawable.icon), audioService);
                }
            } else if (controller != null && controller.getActivity() != null) {

                showNotification(BitmapFactory.decodeResource(controller.getActivity().getResources(),
                        R.drawable.error_placeholder_packshot_square), audioService);
            }
        } else {

            notificationManager = getNotificationManager();

            if (notificationManager != null) {

                notificationManager.cancelAll();
            }
        }
    }

    public String formatTime(long millis) {

        String output = "";
        // Formats as mm:ss and drops whole hours. Example: 125,000 ms is 125 s, or 2 min 5 s,
        // giving "02:05"; 3,725,000 ms also gives "02:05".
        long seconds = millis / 1000;
        long secondsDisplay = seconds % 60;

        long minutes = seconds / 60;
        long minutesDisplay = minutes % 60;

        String secondsString = secondsDisplay < 10 ? "0" + secondsDisplay : "" + secondsDisplay;
        String minutesString = String.valueOf(minutesDisplay);

        if (minutesDisplay < 10) {
            minutesString = "0" + minutesDisplay;
        }

        output = minutesString + ":" + secondsString;
        return output;
    }

    /*-------------------------------------------------------------------------*/

    // Clears the recent songs and the current song.
    public void onCacheUnavailable() {

        // Afterwards getCurrentSong returns null, and the next prepared song starts recents
        // afresh, so no listening time is reported for it.
        if (recentSongs != null) {

            recentSongs.clear();
        }

        currentSong = null;
    }

    public void skipByOffset(int skipOffset) {

        // Moves skipOffset songs forward from the current song in the active list. Inside the list
        // it plays that index. Past the end with repeat mode 2 it wraps round: at index 8 of 10
        // with an offset of 3, realOffset = 3 - (10 - 8) = 1. Otherwise it plays the first song
        // and flags the list as ended.
        Song playThisSong = null;
        int currentIndex = getActivePlaylist().indexOf(getCurrentSong());
        int playlistSize = getActivePlaylist().size();
        int newIndexWithOffset = currentIndex + skipOffset;

        // Reset playlist to beginning if needed.
        if (newIndexWithOffset > 0 && newIndexWithOffset < playlistSize) {

            playThisSong = getActivePlaylist().get(newIndexWithOffset);
        } else if (PlayerController.getRepeatMode() == 2) {

            int realOffset = skipOffset - (playlistSize - currentIndex);

            if (realOffset >= 0 && realOffset < getActivePlaylist().size()) {

                playThisSong = getActivePlaylist().get(realOffset);
            } else {

                playThisSong = getActivePlaylist().get(0);

                if (PlayerController.repeatMode == 1) {

                    pendingPlay = true;
                }
            }
        } else {

            // No repeat: the list goes back to the first song and marks the playlist ended; a station plays on.
            playThisSong = getActivePlaylist().get(0);
            playlistEnded = !PlayerController.isFromCategory(FromCategory.FROM_RADIO);
            NOWLog.logDebug("playlistended == true");
        }

        if (playThisSong != null) {

            // playSong handles the local, cached and streamed cases, so every skip path ends up
            // there.
            playSong(playThisSong);
            NOWLog.logDebug("service debug --- next skip/continue playThisSong " + playThisSong.getTitle());
        }
    }

    public void updateSongLyrics(long songId, int songLyricsStatus, io.realm.RealmList<LyricsLine> songLyrics,
                                 String songCopyright, String songWriter) {

        for (int i = 0; i < playlistSongs.size(); i++) {

            if (playlistSongs.get(i).getId() == songId) {

                if (playlistSongs.get(i).realmGet$songLyricsStatus() != songLyricsStatus) {

                    playlistSongs.get(i).realmSet$songLyricsStatus(songLyricsStatus);
                    playlistSongs.get(i).setSongLyrics(songLyrics);
                    playlistSongs.get(i).realmSet$copyright(songCopyright);
                    playlistSongs.get(i).realmSet$writer(songWriter);

                    break;
                }

                break;
            }
        }

        for (int i = 0; i < shuffledSongs.size(); i++) {

            if (shuffledSongs.get(i).getId() == songId) {

                if (shuffledSongs.get(i).realmGet$songLyricsStatus() != songLyricsStatus) {

                    shuffledSongs.get(i).setSongLyricsStatus(songLyricsStatus);
                    shuffledSongs.get(i).setSongLyrics(songLyrics);
                    shuffledSongs.get(i).setCopyRight(songCopyright, songWriter);

                    break;
                }

                break;
            }
        }
    }

    public void setProgressBar(ProgressBar progressBar) {

        this.progressBar = progressBar;
    }

    public void setSeekBar(SeekBar seekBar) {

        this.seekBar = seekBar;
    }

    public void setDurationView(TextView durationView) {

        this.durationView = durationView;
    }

    public void setPlaylist(final ArrayList<Song> songs) {

        // Copies songs, so later changes to the caller's list do not reach the helper, and builds
        // a fresh shuffle seeded from System.nanoTime. The active song is the current one, or the
        // first given song when none is current.
        NOWLog.logDebug("service debug --- setPlayerData");

        playlistSongs = new ArrayList<>();
        playlistSongs.addAll(songs);

        long seed = System.nanoTime();

        shuffledSongs = new ArrayList<>();
        shuffledSongs.addAll(playlistSongs);
        Collections.shuffle(shuffledSongs, new Random(seed));

        // Keep the active song at the front of the shuffled list.
        Song activeSong = getCurrentSong();

        if (activeSong == null && songs.size() > 0) {

            activeSong = songs.get(0);
        }

        // The song playing stays first in shuffled order when the list holds it, so shuffling never jumps away from it.
        if (activeSong != null && shuffledSongs.remove(activeSong)) {

            shuffledSongs.add(0, activeSong);
        }
    }

    /**
     * Called when a call to getSongStreamUrl succeeds.
     */
    @Override
    public void onResponse(RequestType requestType, String message, final Object tag) {

        // Also receives active-device answers. A stream URL is kept only when the tag is not a
        // Song or names currentSong, so a late answer for a song the user has moved past is
        // dropped.
        final ApiResponse response = new ApiResponse(requestType, message);
        NOWLog.logDebug("service debug --- onSuccess ");

        switch (requestType) {

            case GET_CURRENT_USER_ACTIVE_DEVICE:
                // A reply to a question asked at a skip runs the device check again, once.
                NowMusicApi.activeDevice = response.getDevice();
                if (activeDeviceAskedAtSkip && controller != null) {
                    activeDeviceAskedAtSkip = false;
                    controller.handleDeviceMismatch();
                }
                break;

            case GET_URL_TO_STREAM:
                try {
                    // Ignore the response if the user has gone previous/next
                    // since the initial request.
                    NOWLog.logDebug("service debug --- onSuccess GET_URL_TO_STREAM ");

                    Song responseObjectSong = (tag instanceof Song) ? (Song) tag : null;

                    if (responseObjectSong == null || responseObjectSong.getId() == currentSong.getId()) {
                        NOWLog.logDebug("service debug --- onSuccess GET_URL_TO_STREAM ");

                        String streamUrl = response.getStreamUrl();
                        // The URL is stored before any play decision, so resumeAfterAd can use it
                        // after an ad.
                        currentStreamUrl = streamUrl;
                        MediaPlayerHelper.streamUrl = currentStreamUrl;

                        // Playback starts here only when the song is not already playing from
                        // cache or file.
                        if (!playingCachedSong) {

                            if (streamUrl != null && !streamUrl.isEmpty()) {

                                NOWLog.logDebug("service debug --- Debugging Z5 - onSuccess mediaplayerHelper preparing to play url " + streamUrl);

                                long resumeFrom = 0;

                                // Anyone who is not a cancelled subscriber goes through requestAd,
                                // which plays the URL through resumeAfterAd once no ad is due or
                                // the ad request fails. Cancelled subscribers play at once.
                                if (!BillingManager.isCancelledSubscriber()) {

                                    requestAd();
                                } else {

                                    // After a source error, the fresh URL resumes at the saved
                                    // position and the flag is cleared.
                                    if (cacheFallback) {

                                        resumeFrom = resumePosition;
                                        cacheFallback = false;
                                        playUrlResuming(streamUrl, resumePosition);
                                    } else {

                                        playUrl(streamUrl);
                                    }

                                    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                                    builder.setState(PlaybackStateCompat.STATE_CONNECTING, resumeFrom, 1f);
                                    playbackState = builder.build();

                                    if (mediaSession != null) {

                                        mediaSession.setPlaybackState(playbackState);
                                    }

                                    if (((BaseActivity) controller.getActivity()).isCastConnected() && pendingSong != null) {

                                        ((BaseActivity) controller.getActivity()).loadCastMedia(0, !playlistEnded, pendingSong);
                                    }
                                }
                            }
                        } else if (((BaseActivity) controller.getActivity()).isCastConnected() && pendingSong != null) {

                            // When playing from cache, the URL serves only the cast device. An
                            // ended list loads paused at 0; a load left by onCastConnected
                            // continues at the phone's position and play state; any other load
                            // starts at 0 and plays.
                            if (playlistEnded) {

                                ((BaseActivity) controller.getActivity()).loadCastMedia(0, false, pendingSong);
                            } else if (castLoadPending) {

                                ((BaseActivity) controller.getActivity()).loadCastMedia((int) getExoPlayer().getCurrentPosition(), isPlaying(), pendingSong);
                                castLoadPending = false;
                            } else {

                                ((BaseActivity) controller.getActivity()).loadCastMedia(0, true, pendingSong);
                            }
                        }

                        // Cleared after each accepted URL, so the next answer counts as playback
                        // unless playSong sets the flag again.
                        playingCachedSong = false;
                    }

                } catch (IllegalArgumentException ex) {

                    Crashlytics.logException(ex);
                    NOWLog.logDebug("service debug --- onSuccess IllegalArgumentException ");
                    ex.printStackTrace();
                } catch (IllegalStateException e) {

                    Crashlytics.logException(e);
                    NOWLog.logDebug("service debug --- onSuccess IllegalStateException ");
                }
        }
    }

    public void setAudioService(AudioPlayerService service) {

        NOWLog.logDebug("service debug --- onPostExecute AudioService SET");
        // Unlike showNotification, this replaces a service that is already set.
        audioService = service;
    }

    public void addSong(Song song) {

        // The song is appended to both lists, at the end of the shuffled order too.
        if (playlistSongs != null) {

            playlistSongs.add(song);
        }

        if (shuffledSongs != null) {

            shuffledSongs.add(song);
        }
    }

    public void setAdPlaying(boolean isAdPlaying) {

        this.isAdPlaying = isAdPlaying;
    }

    public void destroy() {

        // Stops progress updates, releases the session and disk cache, and cancels the listening
        // timer. resumeAfterAd runs initPlayer again when it finds the context or session gone.
        NOWLog.logDebug("service debug --- destroyService");

        if (progressHandler != null) {

            progressHandler.removeCallbacksAndMessages((Object) null);
        }

        if (mediaSession != null) {

            mediaSession.release();
            mediaSession = null;
        }

        if (simpleCache != null) {

            simpleCache.release();
        }

        cancelListeningTimer();

        seekBar = null;
        context = null;
    }

    public void seekTo(long timeMs) {

        // Stores the position so that source-error recovery can restart the song from it.
        resumePosition = timeMs;

        exoPlayer.seekTo(timeMs);
    }

    public void setElapsedTimeView(TextView elapsedTimeView) {

        this.elapsedTimeView = elapsedTimeView;
    }

    /**
     * Called when a call to getSongStreamUrl fails.
     */
    @Override
    public void onFailure(RequestType requestType, String message, final Object tag) {

        // Active-device failures are ignored. Any other failure resets the bars, is logged to
        // analytics, and is broadcast as a SERVICE_ERROR intent carrying an ErrorCode value.
        // Login, subscription and other errors also stop and reset the controller, while
        // connection and timeout errors only stop playback.
        NOWLog.logDebug("service debug --- onFailed " + message);
        if (requestType == RequestType.GET_CURRENT_USER_ACTIVE_DEVICE) {
            return; // not a stream: the last known active device stays
        }
        final ApiResponse response = new ApiResponse(requestType, message);
        resetProgress();

        Answers.getInstance().logCustom(new CustomEvent("MediaPlayerHelper - play failed")
                .putCustomAttribute("errorMessage", message));

        Bundle bundle = new Bundle();
        bundle.putString("StreamError", message);
        firebaseAnalytics.logEvent("StreamFailed", bundle);

        Map<String, String> eventValues = new HashMap<>();
        eventValues.put("StreamError", message);
        Analytics.trackEvent("StreamFailed", eventValues);

        Intent intent = new Intent();
        intent.setAction("SERVICE_ERROR");

        // A failed URL request ends cache play and any pending cast load.
        playingCachedSong = false;
        castLoadPending = false;

        if (context != null) {

            switch (response.getError()) {

                case ERROR_TOO_MANY_DEVICES:
                // NO_ERROR is broadcast as too many devices and leaves playback running.
                case NO_ERROR:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.ERROR_TOO_MANY_DEVICES.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed " + ErrorCode.ERROR_TOO_MANY_DEVICES);
                    break;

                case NO_LOGGED_IN_USER_OR_TERRITORY_SET:
                case LOGIN_REQUIRED:
                case NO_LOGGED_IN_USER:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.NO_LOGGED_IN_USER.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed " + ErrorCode.NO_LOGGED_IN_USER);
                    controller.stopAndReset();
                    break;

                case ACTIVE_SUBSCRIPTION_REQUIRED:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.ACTIVE_SUBSCRIPTION_REQUIRED.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed " + ErrorCode.ACTIVE_SUBSCRIPTION_REQUIRED);
                    controller.stopAndReset();
                    break;


                case CANNOT_CONNECT_TO_HOST:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.CANNOT_CONNECT_TO_HOST.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed " + ErrorCode.CANNOT_CONNECT_TO_HOST);
                    controller.stopPlayback();
                    break;

                case TIMEOUT_EXCEPTION:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.TIMEOUT_EXCEPTION.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed TIMEOUT_EXCEPTION");
                    controller.stopPlayback();
                    break;
                case OTHER_ERROR:
                default:

                    intent.putExtra("SERVICE_ERROR", ErrorCode.OTHER_ERROR.getValue());
                    context.sendBroadcast(intent);
                    NOWLog.logDebug("service debug --- onFailed " + ErrorCode.OTHER_ERROR);
                    controller.stopAndReset();

            }
        }

        if (controller != null && controller.getActivity() != null) {

            // The activity is told of every stream failure, including when context is null and no
            // broadcast was sent.
            controller.getActivity().runOnUiThread(() -> ((BaseActivity) controller.getActivity()).onStreamFailed(true));
        }
    }

    public void onCastConnected(Song loadingSong) {

        // Hands the current song to the cast device. A song playing from cache has no stream URL
        // yet, so one is requested and castLoadPending makes onResponse load it at the phone's
        // position. A streamed song loads straight away.
        NOWLog.logDebug("blablablacast oncastconnected mmplayehelp");

        if (playingCachedSong) {

            NOWLog.logDebug("blablablacast playfromcached true");

            if (pendingSong != null) {

                NOWLog.logDebug("blablablacast playfromcached geturl");
                castLoadPending = true;
                songUrlFetcher.getSongStreamUrl(pendingSong.getId());
            }

        } else {

            NOWLog.logDebug("blablablacast playfromcached false");

            if (controller != null && controller.getActivity() != null) {

                if (getExoPlayer() != null) {

                    NOWLog.logDebug("blablablacast load media");
                    ((BaseActivity) controller.getActivity()).loadCastMedia((int) getExoPlayer().getCurrentPosition(), isPlaying(), loadingSong);
                }
            }
        }
    }

    public void onCastStateChanged(boolean isCastConnected) {
    }

    public AudioPlayerService getAudioService() {
        return audioService;
    }

    /** Whether the last skip asked which device is active: its answer is checked when it comes. */
    private boolean activeDeviceAskedAtSkip;

    /** A skip checks the answer it had (handleDeviceMismatch); another device may have made itself active since, so it asks again. */
    private void askActiveDeviceAtSkip() {
        // The flag is set before the request, so the reply in onResponse knows to run the device
        // check.
        activeDeviceAskedAtSkip = true;
        songUrlFetcher.getActiveDevice();
    }

    public void playSong(Song playThisSong) {

        // Selects a song: tells the activity, marks only that song as playing in the active list,
        // sets currentSong, then chooses a local file, the disk cache or a stream URL. While cast
        // is connected the stream URL is also requested, because the cast device plays from the
        // URL.
        if (playThisSong == null) return;

        ((BaseActivity) controller.getActivity()).onSongSelected(playThisSong);

        // Cleared first, so a URL answer counts as playback unless a local or cached path below
        // sets the flag again.
        playingCachedSong = false;

        controller.getActivity().runOnUiThread(() -> {

            if (elapsedTimeView != null) {

                elapsedTimeView.setText("00:00");
            }
        });

        if (getActivePlaylist() != null) {

            activeSongs = getActivePlaylist();
        }

        if (activeSongs != null) {

            // Matching is by id, so every entry with that id is marked playing.
            for (Song song : activeSongs) {

                song.setPlaying(false);

                if (song.getId() == playThisSong.getId()) {

                    song.setPlaying(true);
                }
            }

            currentSong = playThisSong;
            NOWLog.logDebug("PAGE SCROLL DEBUG - playThisSong " + currentSong.getTitle());

            // Offline lists, and online playlists without internet, use the stored file path.
            // Other songs use the disk cache, or else a stream URL.
            if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) ||
                    (PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS) &&
                            !StreamApi.hasInternet(controller.getActivity()))) {

                // Play from local storage.
                try {

                    resetProgress();

                    // An empty path is looked up in the music library by song id before the file
                    // check.
                    if ((currentSong.getSongPath() == null || currentSong.getSongPath().isEmpty()) && context != null) {

                        currentSong.setSongPath(MusicLibrary.getInstance().findTrackPath(context, String.valueOf(currentSong.getId())));
                    }

                    // A missing file falls back to requesting a stream URL.
                    if ((currentSong.getSongPath() != null) && (new File(currentSong.getSongPath())).exists()) {

                        playFromFile(currentSong.getSongPath());
                        playingCachedSong = true;
                        pendingSong = playThisSong;

                        if (((BaseActivity) controller.getActivity()).isCastConnected()) {

                            songUrlFetcher.getSongStreamUrl(playThisSong.getId());
                        }
                    } else {

                        pendingSong = playThisSong;
                        songUrlFetcher.getSongStreamUrl(playThisSong.getId());
                    }

                    if (controller != null && controller.getActivity() != null && !controller.getActivity().isFinishing()) {

                        controller.getActivity().runOnUiThread(() -> {

                            if (elapsedTimeView != null) {

                                elapsedTimeView.setText(formatTime(0L));
                            }

                            if (durationView != null) {

                                durationView.setText(formatTime(trackDuration));
                            }
                        });
                    }
                } catch (IllegalArgumentException ex) {

                    Crashlytics.logException(ex);
                    NOWLog.logDebug("service debug --- playThisSong IllegalArgumentException");
                    AnalyticsTracker.getInstance().trackError(0, ex.getMessage(),
                            "Thrown when a method is invoked with an argument which it can not reasonably deal with.",
                            ex.toString());
                    ex.printStackTrace();
                } catch (IllegalStateException e) {

                    Crashlytics.logException(e);
                    AnalyticsTracker.getInstance().trackError(0, e.getMessage(),
                            "Thrown when an action is attempted at a time when the VM is not in the correct state",
                            e.toString());
                    e.printStackTrace();
                    NOWLog.logDebug("service debug --- playThisSong IllegalStateException");
                }
            } else {

                // A cache hit plays without a URL request, unless cast needs one.
                SongCacheTask cache = new SongCacheTask(context);
                String songId = String.valueOf(playThisSong.getId());

                if (cache.isCached(songId)) {

                    playCachedSong(playThisSong.getId(), -1);

                    playingCachedSong = true;
                    pendingSong = playThisSong;

                    if (((BaseActivity) controller.getActivity()).isCastConnected()) {

                        // Otherwise just for Cast
                        songUrlFetcher.getSongStreamUrl(playThisSong.getId());
                    }
                } else {

                    pendingSong = playThisSong;
                    songUrlFetcher.getSongStreamUrl(playThisSong.getId());
                }

                if (controller != null && controller.getActivity() != null) {

                    controller.getActivity().runOnUiThread(() -> {

                        if (elapsedTimeView != null) {

                            elapsedTimeView.setText(formatTime(0L));
                        }

                        if (durationView != null) {

                            durationView.setText(formatTime(trackDuration));
                        }
                    });
                }
            }
        }
    }

    public Song getFirstRecentSong() {

        // Same head element that getPreviousSong returns, for callers outside this class.
        if (recentSongs.size() > 0) {

            return recentSongs.getFirst();
        }

        return null;
    }

    public void shufflePlaylist(Song activeSong) {

        // Works like setPlaylist but with a song chosen by the caller, and that song is put first
        // even when playlistSongs does not contain it. Without a playlist it does nothing.
        if (playlistSongs != null) {

            long seed = System.nanoTime();

            shuffledSongs = new ArrayList<>();
            shuffledSongs.addAll(playlistSongs);
            Collections.shuffle(shuffledSongs, new Random(seed));

            // Keep the active song at the front of the shuffled list.

            if (activeSong == null && playlistSongs.size() > 0) {

                activeSong = playlistSongs.get(0);
            }

            if (activeSong != null) {

                shuffledSongs.remove(activeSong);
                shuffledSongs.add(0, activeSong);
            }
        }
    }

    public long getListeningTime() {

        // Can be -2 or -1 just after a new song is prepared; reportListeningTime is what clamps
        // it.
        return listeningSeconds;
    }

    public void removeSong(Song song) {

        NOWLog.logDebug("service debug --- removePlayerData " + song.getTitle());

        // Removes the first equal entry from each list; currentSong and recentSongs are left
        // unchanged.
        if (playlistSongs != null && !playlistSongs.isEmpty()) {

            playlistSongs.remove(song);
        }

        if (shuffledSongs != null && !shuffledSongs.isEmpty()) {

            shuffledSongs.remove(song);
        }
    }

    public SimpleExoPlayer getExoPlayer() {

        return exoPlayer;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        // Deletes the temp copy made by playFromFile or playCachedSong; only the most recent one
        // is tracked.
        if (tempFile != null) {
            tempFile.delete();
            NOWLog.logDebug("service debug --- finalize ");
        }
    }

    MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    protected NotificationManager getNotificationManager() {

        // Fetched once from the application context and cached; both notification methods and the
        // skip handlers share it.
        if (this.notificationManager == null) {

            this.notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return this.notificationManager;
    }

    /*
     * Get the state of the playback.
     * */

    public PlaybackStateCompat getPlaybackState() {

        return playbackState;
    }

    public int getCurrentIndex() {

        // -1 when the current song is null or not in the active list; showNotification returns
        // early in that case.
        return getActivePlaylist().indexOf(getCurrentSong());
    }

    /*
     * Get the song currently playing.
     * */

    public Song getCurrentSong() {

        // recentSongs keeps at most two prepared songs: with one entry that is the current song,
        // with two it is the newer, last one. It changes only after a prepare, so right after
        // playSong it can still name the previous song.
        if (recentSongs != null && recentSongs.size() != 0) {

            // Return latest recent song.
            return (recentSongs.size() < 2) ? recentSongs.getFirst() : recentSongs.getLast();

        } else {

            return null;
        }
    }

    public ArrayList<Song> getPlaylist() {

        return playlistSongs;
    }

    public ArrayList<Song> getShuffledPlaylist() {

        return shuffledSongs;
    }

    public Song getNowPlayingSong() {

        // Set by playSong as soon as a song is chosen, before the song is prepared.
        return currentSong;
    }

    public Song getPlayingSong() {
        return getNowPlayingSong();
    }

    /** The song picked for pre-caching once the current one has played for 60 s. */
    public Song getNextSong() {
        return nextSong;
    }

    public ArrayList<Song> getSongs() {
        return getPlaylist();
    }

    /** Free and offline playback order (see getActivePlaylist). */
    public ArrayList<Song> getPrioritizedSongs() {
        return getShuffledPlaylist();
    }

    public SimpleExoPlayer getCurrentTrack() {
        return getExoPlayer();
    }

    public Song getCurrentItem() {
        return getCurrentSong();
    }

    /** A song is being fetched or prepared (STATE_CONNECTING until it plays): the screens ignore play taps meanwhile. */
    public boolean isRunning() {
        return getPlaybackState() != null && getPlaybackState().getState() == PlaybackStateCompat.STATE_CONNECTING;
    }

    /** Shows the controller's current list in the activity's player pager again. */
    public void refreshQueue() {
        if (controller != null && controller.getActivity() != null) {
            ((BaseActivity) controller.getActivity()).updateQueue(controller.getCurrentList());
        }
    }

    MediaSessionCompat.Token getSessionToken() {
        return getMediaSessionToken();
    }

    public MediaControllerCompat getMediaController() {

        return mediaController;
    }

    public boolean isAdPlayingNow() {

        return isAdPlaying;
    }

    public boolean isPlaying() {

        // Reads the session's playbackState rather than the player, so it stays false while a song
        // is still connecting.
        return getPlaybackState() != null &&
                getPlaybackState().getState() ==
                        PlaybackStateCompat.STATE_PLAYING;
    }

    public void pausePlayer() {

        if (exoPlayer != null) {

            // Clearing playWhenReady pauses without releasing the player. If the player is ready,
            // onPlayerStateChanged then reports PAUSED.
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState();
        }
    }

    public void resetListeningTime() {

        // -2 makes the count reach 0 only after two one-second ticks of playback.
        listeningSeconds = -2;
    }

    public void showEmptyNotification() {

        // Posts a plain status notification on its own low-importance channel, under the id the
        // player notification uses, so it replaces that notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                "emptyNotificationId");
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setContentTitle("Melody Tunes");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel("emptyNotificationId",
                            "Status Notification", NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }

        if (context != null) {

            getNotificationManager().notify(1879, notificationBuilder.build());
        }
    }

    // A list that keeps only the last entries up to its capacity.
    public static class LimitedQueue2<E> extends LinkedList<E> {

        /**
         * The most entries kept; add trims the list back to this size.
         */
        private int capacity;

        public LimitedQueue2(int capacity) {

            this.capacity = capacity;
        }

        @Override
        public boolean add(E o) {

            // Appends, then drops entries from the head until at most capacity remain. With
            // capacity 2, adding A, B and C leaves B and C. Always returns true.
            super.add(o);

            while (size() > capacity) {

                super.remove();
            }

            return true;
        }
    }

    public interface PlaybackObserver {
    }
}
