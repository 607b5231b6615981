/*
 * Runs as a bound and started foreground service that owns a MediaPlayerHelper and turns
 * notification actions, media-button key events, audio-focus changes, phone-call state and
 * Bluetooth events into playback commands. onCreate builds the player, posts the foreground
 * notification, registers the Bluetooth and phone-call receivers, and prepares either an
 * AudioFocusRequest (API 26 and up) or a legacy focus listener. onDestroy unregisters the
 * receivers and releases the player. Play presses go through playOrResume, which asks for audio
 * focus before starting playback. Skips go through skipNext and skipPrevious, which apply
 * subscription, connectivity and skip-limit gates. Several paths act through the static
 * MediaPlayerHelper.controller rather than the player field, and call methods on it directly.
 */
package uk.co.calnorel.nowmusicplusandroid.nowplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import app.billing.BillingManager;
import app.prefs.UserPreferences;
import app.analytics.AnalyticsTracker;
import app.core.common.lib.analytics.NetworkUtils;
import app.analytics.PlayerController;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.PhoneCallReceiver;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class AudioPlayerService extends Service {
    /**
     * Created in onCreate with the application context and released at the end of onDestroy. It
     * supplies the playing state, session state, media controller, session token and current song.
     */
    private MediaPlayerHelper player;

    /**
     * Filled lazily by getNotificationManager. onDestroy looks up its own local manager instead of
     * using this field.
     */
    private NotificationManager notificationManager;
    /**
     * Shared by onCreate and the ACTION_START_FOREGROUND_SERVICE command. Both post it under the
     * same notification id, so the foreground notification is reused rather than duplicated.
     */
    private NotificationCompat.Builder notificationBuilder;


    private AudioManager audioManager;
    /**
     * Assigned only below API 26. It is passed to the legacy focus request and to
     * abandonAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Set when playback was ducked or paused by a transient loss. On a later gain, the legacy
     * listener uses it to decide whether to restart playback and restore the volume.
     */
    private boolean wasDucked = false;
    /**
     * Marks a pause caused by focus loss. The API 26 gain branch restarts playback only when this
     * is set, and then clears it.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * True only while the music stream has been lowered to a tenth, so the gain handler knows to
     * write savedVolume back.
     */
    private boolean volumeDucked = false;
    /**
     * Music stream volume read just before ducking. When it is zero or less, the legacy gain
     * branch falls back to half the stream maximum.
     */
    private int savedVolume = 0;

    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Guards the two flags below as a pair whenever the API 26 focus listener changes them.
     */
    private final Object focusLock = new Object();
    /**
     * Set when a request returned AUDIOFOCUS_REQUEST_DELAYED. The API 26 gain callback treats a
     * gain as a resume only when this flag or focusLostTransient is set.
     */
    boolean focusDelayed = false;
    boolean focusLostTransient = false;
    /**
     * Read by playOrResume on API 26 and up to choose between toggling playback directly and
     * asking for focus first. It is set on an immediate grant or a resuming gain, and cleared on a
     * failed or delayed request and on a permanent loss.
     */
    public boolean hasAudioFocus = false;


    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service,
     * which for a Service is the main thread. The API 26 focus callbacks and the legacy timeout
     * both run on it.
     */
    private Handler handler = new Handler();
    /**
     * Posted 45 seconds after a legacy permanent focus loss and cancelled by a legacy focus gain.
     * When it fires, it pauses only if the session still reports STATE_PLAYING, which catches
     * playback that restarted during the wait.
     */
    private Runnable focusLossTimeout = new Runnable() {
        @Override
        public void run() {
            // After timeout, pause playback
            if(player != null && player.getMediaController() != null && player.isPlaying()) {
                if(player.getPlaybackState() != null && player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                    NOWLog.logDebug("DEBUG AUDIO Audio FOCUS STOPPED PLAYBACK FROM RUNNABLE");
                }
            }
        }
    };

    /**
     * Forwards call state changes to the listener set in onCreate. It is registered there and
     * unregistered in onDestroy.
     */
    private final PhoneCallReceiver phoneCallReceiver = new PhoneCallReceiver();

    private IBinder binder = new LocalBinder();
    /**
     * Returned from onBind, so a client in the same process can cast the binder and call
     * getService to reach this instance, its player and its session token directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NOWLog.logDebug("service debug --- onCreate");
        NOWLog.logDebug("service debug --- onCreate new media player helper");

        // Fetched before any focus listener is built, since every focus request and every ducking
        // path reads it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Built before the receivers and focus listeners are set up, because all of their
        // callbacks read player.
        player = new MediaPlayerHelper(getApplicationContext());

        // The channel id matches the channel created just below on API 26 and up, which
        // startForeground requires there.
        notificationBuilder = new NotificationCompat.Builder(this, "emptyNotificationId");
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setContentTitle("Tune Player");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, with vibration and badges turned off, keeps the status notification
            // quiet. Creating a channel that already exists only updates its name.
            NotificationChannel notificationChannel = new NotificationChannel("emptyNotificationId", "Status Notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            getNotificationManager().createNotificationChannel(notificationChannel);
            getNotificationManager().notify(1879, notificationBuilder.build());
        }

        // Runs on every API level with the same id as the notify call above, so on API 26 and up
        // it takes over that notification rather than adding a second one.
        startForeground(1879, notificationBuilder.build());



        // Adapter state and device disconnects feed bluetoothReceiver, which pauses playback.
        // Connection-state changes are also registered, but they fall through to that receiver's
        // final return.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);

        // A ringing or answered call pauses playback, as a loss of audio focus does.
        phoneCallReceiver.setCallStateListener(state -> {
            // CALL_STATE_IDLE is the only state that leaves playback alone. Nothing here resumes
            // playback after the call ends.
            if (state != TelephonyManager.CALL_STATE_IDLE && player.isPlaying() && MediaPlayerHelper.controller != null) {
                MediaPlayerHelper.controller.pausePlaybackIfPlaying();
            }
        });
        registerReceiver(phoneCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));




        // On API 26 and up, one AudioFocusRequest is built here and reused by every
        // requestOreoAudioFocus call. Older releases get a plain listener instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // setAcceptsDelayedFocusGain lets a request return AUDIOFOCUS_REQUEST_DELAYED. The
            // later gain then arrives through this listener, dispatched on handler.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(
                            new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {

                                // Each case updates the shared focus flags before acting on
                                // playback, so a play press arriving afterwards sees the new
                                // hasAudioFocus value.
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:
                                        NOWLog.logDebug("DEBUG AUDIO OREO - AudioFocusGain");

                                            // Resume if focus was delayed or lost transiently
                                        if (focusDelayed || focusLostTransient) {
                                            // A gain that follows neither a delayed request nor a
                                            // transient loss changes nothing. When it does apply,
                                            // both flags are cleared together under focusLock.
                                            synchronized(focusLock) {
                                                focusDelayed = false;
                                                focusLostTransient = false;
                                            }
                                            hasAudioFocus = true;

                                            // Only a pause that this listener caused is undone. A
                                            // pause made by the user leaves pausedByFocusLoss
                                            // false, so playback stays paused.
                                            if (pausedByFocusLoss) {
                                                MediaPlayerHelper.controller.startPlayback();

                                                pausedByFocusLoss = false;
                                            }
                                        }
                                        break;

                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        NOWLog.logDebug("DEBUG AUDIO OREO - audiofocusloss");
                                        // A permanent loss clears both pending flags, so the gain
                                        // branch above resumes only if a new delayed request or
                                        // transient loss comes first.
                                        synchronized(focusLock) {
                                            focusLostTransient = false;
                                            focusDelayed = false;
                                        }
                                        hasAudioFocus = false;

                                        // The pause is issued, and pausedByFocusLoss set, only
                                        // when the session confirms STATE_PLAYING, so a later gain
                                        // never starts something that was already stopped.
                                        if (player.isPlaying() && player.getPlaybackState() != null &&
                                                player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                            pausedByFocusLoss = true;
                                            MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                                        }
                                        break;

                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        NOWLog.logDebug("DEBUG AUDIO OREO - AudioFocusLoss Transient");
                                        // Unlike a permanent loss, this case leaves hasAudioFocus
                                        // as it was. focusLostTransient lets the next gain resume
                                        // playback.
                                        synchronized(focusLock) {
                                            focusLostTransient = true;
                                            focusDelayed = false;
                                        }


                                        if (player.isPlaying() && player.getPlaybackState() != null &&
                                                player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                            pausedByFocusLoss = true;
                                            MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                                        }
                                        break;

                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                        NOWLog.logDebug("DEBUG AUDIO OREO - AudioFocusLoss Transient can duck");
                                        if (player.isPlaying() && player.getPlaybackState() != null &&
                                                player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                            if (audioManager != null) {
                                                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                // Integer division: a saved volume of 15 becomes 1,
                                                // and any level below 10 becomes 0, which silences
                                                // the stream until it is restored.
                                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 10, 0); // Reduce to a tenth
                                                wasDucked = true;
                                                volumeDucked = true;
                                            }
                                        }
                                        break;

                                }
                            }
                        }, handler)
                    .build();
        } else {
            // legacy audio focus
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Unlike the API 26 listener, this one never reads or writes focusDelayed,
                    // focusLostTransient or hasAudioFocus. Resuming depends on wasDucked alone.
                    switch(focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            NOWLog.logDebug("DEBUG AUDIO Audio FOCUS GAIN");

                            // Cancel the pause timeout
                            handler.removeCallbacks(focusLossTimeout);

                            if (player != null) {
                                // wasDucked covers both a transient pause and a duck. The same
                                // gain path therefore restarts stopped playback and also restores
                                // the volume when volumeDucked is set.
                                if (wasDucked) {
                                    if (!player.isPlaying()) {
                                        // Resume playback if it was paused due to duck/transient
                                        MediaPlayerHelper.controller.startPlayback();
                                    }
                                    wasDucked = false;

                                    if (volumeDucked && audioManager != null) {
                                        // Example: if the duck saved 0 and the stream maximum is
                                        // 15, the restored volume is 15 / 2 = 7.
                                        if (savedVolume <= 0) {
                                            savedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2; // fallback to 50%
                                        }
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                                        volumeDucked = false;
                                    }
                                }
                            }

                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            NOWLog.logDebug("DEBUG AUDIO Audio FOCUS LOSS");

                            // pause
                            if (player.isPlaying() && player.getPlaybackState() != null &&
                                    player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                // Only pausedByFocusLoss is set here, not wasDucked, so the legacy
                                // gain branch does not restart playback after a permanent loss.
                                pausedByFocusLoss = true;
                                MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                            }

                            // Schedule a further pause after 45 seconds
                            handler.postDelayed(focusLossTimeout, TimeUnit.SECONDS.toMillis(45));

                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            NOWLog.logDebug("DEBUG AUDIO Audio FOCUS LOSS TRANSIENT");

                            // pause
                            if (player.isPlaying() && player.getPlaybackState() != null &&
                                    player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                                // wasDucked is set only when a pause actually happened, so the
                                // next gain restarts only playback that this branch stopped.
                                wasDucked = true;
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            NOWLog.logDebug("DEBUG AUDIO Audio FOCUS LOSS TRANSIENT CAN DUCK");
                            if (player.isPlaying() && player.getPlaybackState() != null &&
                                    player.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                if (audioManager != null) {
                                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // Uses the same tenth-of-volume duck as the API 26 listener.
                                    // The saved level is written back on the next legacy gain.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 10, 0); // Reduce to a tenth
                                    wasDucked = true;
                                    volumeDucked = true;
                                }
                            }
                            break;
                    }
                }

            };
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NOWLog.logDebug("service debug --- onDestroy");



        // Free receivers
        if (bluetoothReceiver != null) {
            // Because the field is cleared in finally, a repeated teardown skips this block even
            // when unregistering threw.
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException ignore) {
                // Catches the "receiver not registered" error
            } finally {
                bluetoothReceiver = null;
            }
        }

        unregisterReceiver(phoneCallReceiver);

        // Cancel notifications
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // cancelAll removes every notification this app has posted, including the
                // foreground status notification.
                notificationManager.cancelAll();
            }
            abandonAudioFocus();


        // Stop the service
        stopSelf();

        // Released last, after the receivers that call into the player have been unregistered.
        player.destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NOWLog.logDebug("service debug --- onStartCommand 1");



        // START_STICKY lets the system restart the service after it is killed. Such a restart can
        // deliver a null intent, which is ignored here.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }



        // Media-button intents carry a KeyEvent and are routed separately. Every other action
        // string is matched below, and unknown actions do nothing.
        if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
            handleMediaButton(intent);
        } else {
            switch (intent.getAction()) {
                case "play":
                    playOrResume();
                    break;

                case "next":

                    skipNext();
                    break;

                case "last":

                    skipPrevious();
                    break;

                // Unlike play, pause does not touch audio focus, so focus stays held while
                // playback is paused.
                case "pause":
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_pause", "Notification Controls", "Tap");
                    NOWLog.logDebug("service debug --- onStartCommand pause");

                    MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                    break;

                // Rebuilds the builder only when it is missing, then promotes the service to the
                // foreground with the same notification id used in onCreate.
                case "ACTION_START_FOREGROUND_SERVICE":
                    NOWLog.logDebug("service debug --- onStartCommand start foreground service");

                    if (notificationBuilder == null) {
                        notificationBuilder = new NotificationCompat.Builder(this, "emptyNotificationId");
                        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
                        notificationBuilder.setContentTitle("Tune Player");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = new NotificationChannel("emptyNotificationId", "Status Notification", NotificationManager.IMPORTANCE_LOW);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setShowBadge(false);
                            getNotificationManager().createNotificationChannel(notificationChannel);
                            getNotificationManager().notify(1879, notificationBuilder.build());
                        }
                    }
                    startForeground(1879, notificationBuilder.build());
                    break;
            }
        }

        return START_STICKY;
    }

    public void handleMediaButton(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Only ACTION_DOWN is handled, so a press and its matching release trigger one command
        // rather than two.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;

        // Other key codes, including the separate play and pause keys, are ignored.
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                playOrResume();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                skipNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                skipPrevious();
                break;
        }
    }



    private void skipPrevious() {
        AnalyticsTracker.getInstance().trackUiInteraction("cta_previous_track", "Notification Controls", "Tap");

        NOWLog.logDebug("service debug --- onStartCommand previous");
        // The skip is reported to analytics before the subscription gate, so blocked attempts are
        // tracked too.
        if(player != null && player.getCurrentSong() != null) {
            AnalyticsTracker.getInstance().trackSkip(player.getCurrentSong(), "back", "Notification Controls");
        }

        // Free users can go back only while in offline mode.
        if(!BillingManager.hasSubscription() && !PlayerController.isOfflineMode()) {
            NOWLog.logDebug("service debug - on song previous pressed without a subscription!");
            return;
        }

        // At a listening time of three or more, the current song restarts; below that, the session
        // moves to the previous track. For example, 5 replays the song and 2 skips back.
        if ((player.getListeningTime() >= 3)) {
            player.playSong(player.getCurrentSong());
        } else {
            MediaControllerCompat mediaControllerCompat = player.getMediaController();
            MediaControllerCompat.TransportControls controls = mediaControllerCompat.getTransportControls();
            controls.skipToPrevious();
        }
    }

    private void skipNext() {
        AnalyticsTracker.getInstance().trackUiInteraction("cta_next_track", "Notification Controls", "Tap");

        NOWLog.logDebug("service debug --- onStartCommand next");

        // Without internet, only skip within offline or online playlists
        if (MediaPlayerHelper.controller != null
                && MediaPlayerHelper.controller.getActivity() != null
                && !NetworkUtils.hasInternet(MediaPlayerHelper.controller.getActivity())
                && !PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)
                && !PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS)) {

            // Skips blocked here return before trackSkip, unlike the skips blocked further down,
            // which are still tracked.
            return;
        }

        if(player != null && player.getCurrentSong() != null) {
            AnalyticsTracker.getInstance().trackSkip(player.getCurrentSong(), "forward", "Notification Controls");
        }

        // Subscribers and ad-free users skip at once, bypassing the skip limit, the ad check and
        // the stored skip counter.
        if(BillingManager.hasSubscription() || player == null || player.notificationManager == null || MediaPlayerHelper.controller.getActivity() == null || ((BaseActivity) MediaPlayerHelper.controller.getActivity()).isAdFree())
        {
            player.getMediaController().getTransportControls().skipToNext();
            return;
        }


        if(MediaPlayerHelper.controller == null || MediaPlayerHelper.controller.getActivity() == null) {
            return;
        }

        // A blocked skip, or a reached limit outside offline mode, shows the limit message instead
        // of skipping. Offline mode ignores the limit but not the block.
        if(((BaseActivity) MediaPlayerHelper.controller.getActivity()).isSkipBlocked() || (((BaseActivity) MediaPlayerHelper.controller.getActivity()).getSkipLimiter().isLimitReached() && !PlayerController.isOfflineMode())) {
            ((BaseActivity) MediaPlayerHelper.controller.getActivity()).showSkipLimitMessage();
            return;
        }

        // Skipping is refused while an ad is playing, and this check runs only after the limit
        // checks have passed.
        if(player.isAdPlayingNow()) {
            return;
        }

        UserPreferences userPreferences = new UserPreferences(MediaPlayerHelper.controller.getActivity());

        ((BaseActivity) MediaPlayerHelper.controller.getActivity()).getSkipLimiter().registerSkip(MediaPlayerHelper.controller.getActivity(), true);

        player.getMediaController().getTransportControls().skipToNext();

        // Offline skips stop here, so they never add to the stored skip count or trigger an
        // interstitial check.
        if(PlayerController.isOfflineMode()) {
            return;
        }

        int totalNumberOfSkips = 0;
        // The count is stored as a string preference, and an empty value reads as zero. Example: a
        // stored "4" becomes 5 and is written back as "5".
        if(userPreferences.getNumberOfSkips().equals("") || userPreferences.getNumberOfSkips() == null) {
            totalNumberOfSkips = 0;
        } else {
            String totalNumberOfSkipsAsString = userPreferences.getNumberOfSkips();
            totalNumberOfSkips = Integer.parseInt(totalNumberOfSkipsAsString);
        }
        totalNumberOfSkips++;

        NOWLog.logDebug("DEBUG_INTERSTITIAL_AD - songs skipped per hour: " + totalNumberOfSkips);

        userPreferences.setNumberOfSkips(String.valueOf(totalNumberOfSkips));
        ((BaseActivity) MediaPlayerHelper.controller.getActivity()).checkInterstitialAd(false, true);

    }

    private void playOrResume() {
        AnalyticsTracker.getInstance().trackUiInteraction("cta_play", "Notification Controls", "Tap");

        NOWLog.logDebug("service debug --- onStartCommand play");


        // Free users outside offline mode need a live controller activity before anything happens.
        // Past that check, their path matches the one below.
        if(!BillingManager.hasSubscription() && !PlayerController.isOfflineMode()) {
            if(MediaPlayerHelper.controller == null || MediaPlayerHelper.controller.getActivity() == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(hasAudioFocus) {
                    if (MediaPlayerHelper.controller.getCurrentSong() == null) {
                        player.getMediaController().getTransportControls().play();
                    } else {
                        if(!MediaPlayerHelper.controller.playing) {
                            MediaPlayerHelper.controller.startPlayback();
                        } else {
                            MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                        }
                    }
                } else {
                    requestOreoAudioFocus();
                }
            } else {
                requestLegacyAudioFocus();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // With focus already held, the press toggles: no current song starts the session's
            // play, a paused song resumes, and a playing song pauses. Without focus, the press
            // only requests focus, and the grant itself starts playback.
            if(hasAudioFocus) {
                if (MediaPlayerHelper.controller.getCurrentSong() == null) {
                    player.getMediaController().getTransportControls().play();
                } else {
                    if(!MediaPlayerHelper.controller.playing) {
                        MediaPlayerHelper.controller.startPlayback();
                    } else {
                        MediaPlayerHelper.controller.pausePlaybackIfPlaying();
                    }
                }
            } else {
                requestOreoAudioFocus();
            }
        } else {
            // Below API 26, each play press asks for focus again, and a grant always starts
            // playback rather than toggling. On these releases, play never pauses.
            requestLegacyAudioFocus();
        }
    }

    /**************************************************************************/
    /***** Bluetooth Receiver *************************************************/
    /**************************************************************************/

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the adapter turning fully off, or a device link dropping while playing, reaches
            // the pause at the end. Every other state or action returns early.
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default, so a missing extra lands in the default case and is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        NOWLog.logDebug("Bluetooth state changed: STATE_OFF");
                        if (!player.isPlaying()) {
                            return;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        NOWLog.logDebug("Bluetooth state changed: STATE_TURNING_ON");
                        return;
                    case BluetoothAdapter.STATE_ON:
                        NOWLog.logDebug("Bluetooth state changed: STATE_ON");
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        NOWLog.logDebug("Bluetooth state changed: STATE_TURNING_OFF");
                        return;
                    default:
                        return;
                }

            } else if (action != null && action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                NOWLog.logDebug("Bluetooth device state changed: ACTION_ACL_DISCONNECTED");

                if (!player.isPlaying()) {
                    return;
                }
            } else {
                return;
            }

            MediaPlayerHelper.controller.pausePlaybackIfPlaying();
        }
    };

    /**
     * Fetched lazily from the application context and cached in the field. onCreate and the
     * foreground command both use it to create the channel and post the notification.
     */
    protected NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops the service even though onStartCommand asked to be sticky.
        super.onTaskRemoved(rootIntent);
        // This is called when the user swipes the app from recents

        stopSelf();
    }


    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public void requestLegacyAudioFocus() {
        // The result is not recorded in hasAudioFocus. A grant starts playback immediately, and
        // any other result leaves playback untouched.
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Handle gaining audio focus
            if (MediaPlayerHelper.controller.getCurrentSong() == null) {
                player.getMediaController().getTransportControls().play();
            } else {
                MediaPlayerHelper.controller.startPlayback();
            }
        }
    }



    public void requestOreoAudioFocus() {
        NOWLog.logDebug("DEBUG AUDIO requesting audio focus method");

        // Returns without requesting when hasAudioFocus is already true, which leaves playback as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasAudioFocus) {
            int focusRequestResult = audioManager.requestAudioFocus(audioFocusRequest);

            switch (focusRequestResult) {
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    NOWLog.logDebug("DEBUG AUDIO requesting audio focus method granted");
                    // Audio focus granted immediately
                    hasAudioFocus = true;

                    // An immediate grant starts playback the same way the legacy path does: the
                    // session's play when there is no current song, otherwise the controller
                    // resumes the current one.
                    if (MediaPlayerHelper.controller.getCurrentSong() == null) {
                        player.getMediaController().getTransportControls().play();
                    } else {
                        MediaPlayerHelper.controller.startPlayback();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    NOWLog.logDebug("DEBUG AUDIO requesting audio focus method failed");

                    // Audio focus failed
                    hasAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
                    NOWLog.logDebug("DEBUG AUDIO requesting audio focus method delayed");

                    // The system delivers focus later through the listener
                    focusDelayed = true;
                    hasAudioFocus = false;
                    break;
            }
        }
    }


    /**
     * Hands bound clients the very player instance this service controls and later releases in
     * onDestroy.
     */
    public MediaPlayerHelper getPlayer() {
        return player;
    }

    /**
     * Exposes the player's session token, which a MediaControllerCompat needs in order to connect
     * to that session.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return player.getSessionToken();
    }
}
