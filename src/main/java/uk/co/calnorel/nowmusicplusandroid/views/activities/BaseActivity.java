/*
 * Runs the app's main screen. onCreate builds the PlayerController and two pagers, loads the
 * logged-in user's saved songs and playlists from Realm, and binds AudioPlayerService. The
 * service's MediaPlayerHelper reaches playerService and the controller only when serviceConnection
 * fires, so player calls must cope with it being null before that. Sub-screens are fragments added
 * over the pages and tracked in backStack: showSubScreen pushes, unregisterFragment drops, and
 * currentScreen and updateNavigation follow both. Playback, Cast, downloads, playlists and the
 * free tier's ad and skip rules all live on this one instance, and many public methods are aliases
 * for a single implementation.
 */
package uk.co.calnorel.nowmusicplusandroid.views.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obleno.sdk.csapi.AdResponse;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import app.analytics.AdsManager;
import app.analytics.AnalyticsTracker;
import app.analytics.CacheManager;
import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.analytics.RateDialogHelper;
import app.analytics.transport.ImageUrls;
import app.billing.BillingManager;
import app.prefs.UserPreferences;
import app.realm.RealmManager;
import io.realm.Realm;
import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.CustomViewPager;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowProgressDialog;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.AudioPlayerService;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NavigationPageAdapter;
import uk.co.calnorel.nowmusicplusandroid.utils.PlayerBarAdapter;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.AccountDetailsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.AccountBeingUsedFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.DeviceLimitFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.FeedbackFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.FreemiumDialogFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HelpFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PayWallFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlayerBarFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SettingsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.UserSettingsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.WebViewFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.RetryCallback;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation.OnBackPressListener;
import app.dialogs.AddToPlaylistDialog;
import app.analytics.transport.ErrorCode;
import app.analytics.transport.RequestListener;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestType;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.EditOnlinePlaylistFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.LibraryFragment;
import uk.co.calnorel.nowmusicplusandroid.objects.User;
import app.realm.RealmHelper;
import java.util.UUID;

/**
 * The main screen: the navigation pager with its eight pages (0 radio, 1 saved songs, 2 home,
 * 3 offline, 4 blank, 5 search, 6 library, 7 online playlists), the numbered sub-screens, the
 * player panel and the session. Fragments reach it through BaseFragment.activity.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Intent extra holding a link path such as /radio/3; readDeepLink also stores the path's first
     * segment in deepLinkParams under this key.
     */
    public static final String KEY_SCREEN = "key_screen";
    /**
     * This extra is read only when key_screen is absent, and before the intent's data URI is
     * tried.
     */
    public static final String MP_CTA = "mp_cta";
    /** Free users get this many skips in each 60-minute session. */
    private static final int SKIP_LIMIT = 6;
    /**
     * 3,600,000 ms. SkipLimiter clears the skip count once this much time has passed since the
     * stored session start.
     */
    private static final long SKIP_SESSION_MS = 60L * 60L * 1000L;
    /**
     * addRecentlyPlayed trims the radio history from its oldest end down to this many songs.
     */
    private static final int MAX_RECENTLY_PLAYED = 50;
    /**
     * Converted to pixels with the screen density for the collapsed player pages; at density 3 it
     * is 192 px.
     */
    private static final int PLAYER_BAR_HEIGHT_DP = 64;
    private static final int NAV_BACKGROUND = 0xFF111111;
    private static final int NAV_BACKGROUND_CHARTS = 0xFF0F7F58;

    /**
     * Static, so it reflects the latest instance: set to true in onCreate and to false in
     * onDestroy.
     */
    public static boolean isRunning = false;

    // Navigation
    public CustomViewPager navigationViewPager;
    public NavigationPageAdapter pageAdapter;
    public SlidingUpPanelLayout slidingLayout;
    /**
     * Link params for the pages. readDeepLink clears and refills the map for each new link, and
     * openOnHome clears it again once it has opened the chart or release.
     */
    public HashMap<String, Object> deepLinkParams = new HashMap<>();
    /**
     * Sub-screens shown over the pages, most recent on top. Whether it is empty decides whether
     * sub_screen_container shows and what Back closes. Fragments are pushed here, not on the
     * FragmentManager back stack, so this class handles their Back itself.
     */
    private final Stack<Fragment> backStack = new Stack<>();
    /**
     * One-shot: onBackPressed clears it before calling doBack, so a sub-screen that wants the next
     * Back too must set it again. unregisterFragment also drops it when its fragment goes.
     */
    private OnBackPressListener onBackPressListener;
    private RetryCallback retryCallback;
    /**
     * -1 means none. A screen that needed a connection waits here until retryLastAction finds one.
     */
    private int pendingScreen = -1;
    /**
     * Holds either a pager page (0-7) or a sub-screen code (15-31) and starts at home.
     * updateNavigation uses it only to light the settings tab for 29; the offline page reads it as
     * the page to name.
     */
    private int currentScreen = 2;
    /**
     * Shows a short toast when a link's ids can't be read (see openOnHome).
     */
    private final DeepLinkListener deepLinkListener = () ->
            Toast.makeText(this, R.string.start_deep_link_invalid, Toast.LENGTH_SHORT).show();

    // Chrome flags read and written by the screens
    public boolean freemiumDialogShowing;
    /**
     * These flags are public, and screens set and read them directly; nothing in this class reads
     * most of them.
     */
    public boolean freemiumPopupOpen;
    public boolean skipVideoOnExit;
    public boolean chartsNavBackground;
    public boolean recentlyPlayedNavBackground;
    public boolean isLoginRequired;
    private boolean skipPromptPending;
    private boolean scrobblingPromptPending;
    /**
     * The last freemium pop-up shown, or the one a screen handed over with setFreemiumDialog.
     */
    private FreemiumDialogFragment freemiumDialog;
    private Release currentRelease;

    // Player: one PlayerController under the names the callers use
    public PlayerController playerController;
    /**
     * onCreate stores one controller in all three fields; every player getter below returns that
     * same instance.
     */
    public PlayerController playerManager;
    public PlayerController player;
    /**
     * currentSong is set by setCurrentSong and cleared by resetPlayer; its paused flag follows
     * onPlaybackPaused and onPlaybackResumed.
     */
    public final PlayerState playerState = new PlayerState();
    public final PlayerView playerView = new PlayerView();
    /**
     * Both hold the current song's place in the player pager's list, or -1 when it is not in the
     * list or after resetPlayer. updateQueue updates only currentSongIndex.
     */
    public int playingIndex = -1;
    public int currentSongIndex = -1;
    /**
     * Holds the service's MediaPlayerHelper from onServiceConnected until onServiceDisconnected.
     * Seeking, the Cast hand-over and song-end handling all skip their work while it is null.
     */
    private final PlayerService playerService = new PlayerService();
    /**
     * Null until the service connects and again after it disconnects; playSong asks it for audio
     * focus only while it is set.
     */
    private AudioPlayerService audioService;
    /**
     * Set when bindService is called, not when the connection arrives. onDestroy and
     * releaseResources check it so the connection is never unbound twice, which unbindService
     * rejects.
     */
    private boolean serviceBound;
    private ViewPager playerPager;
    /**
     * showPlayerPages replaces this whenever the page size changes. Each new adapter gets the same
     * song list object, so changes made through getSongs() carry over.
     */
    private PlayerBarAdapter playerPagerAdapter;
    private PlayerBarFragment currentPlayerFragment;
    private final NowPlayingBar nowPlayingBar = new NowPlayingBar();
    private final MiniPlayer miniPlayer = new MiniPlayer();
    private boolean lyricsAvailable;
    /**
     * When false, playSong returns without doing anything.
     */
    private boolean playbackAllowed = true;
    private boolean castConnected;
    private CastContext castContext;
    private CastSession castSession;
    /**
     * Radio history, newest first, holding at most MAX_RECENTLY_PLAYED songs; it is mirrored as
     * JSON in UserPreferences.
     */
    private final ArrayList<Song> recentlyPlayed = new ArrayList<>();

    // Money
    public boolean shouldPlayAd;
    /**
     * Only playAd and AdManager.showAd write these flags; no method here plays an ad itself.
     */
    public boolean adPending;
    public boolean adPlaying;
    private final AdController adController = new AdController();
    private final AdManager adManager = new AdManager();
    private final SkipLimiter skipLimiter = new SkipLimiter();
    /**
     * Cached result of updateSkipState, which isSkipBlocked returns without recomputing.
     */
    private boolean skipBlocked;

    // Downloads
    public final LinkedHashSet<Song> downloadQueue = new LinkedHashSet<>();

    private NowProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Runs once the bindService call from onCreate or preparePlayback connects. The service's
     * player is wired to the service, then to playerService and finally to the controller, so
     * playerService.mediaPlayerHelper is null until then.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder can be cast to LocalBinder because the service runs in this app's
            // process.
            audioService = ((AudioPlayerService.LocalBinder) service).getService();
            MediaPlayerHelper helper = audioService.getPlayer();
            helper.setAudioService(audioService);
            playerService.mediaPlayerHelper = helper;
            playerController.setMediaController(helper.getMediaController());
            playerController.setPlayer(helper);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service's connection is gone, so both references are dropped and later calls see
            // null instead of a dead player.
            audioService = null;
            playerService.mediaPlayerHelper = null;
        }
    };

    /** A started or resumed Cast session takes the playing song; an ended one hands playback back to the phone. */
    private final SessionManagerListener<CastSession> castSessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // castSession is set first because setCastVolume, called below, uses it.
            castSession = session;
            castConnected = true;
            MediaPlayerHelper helper = playerService.mediaPlayerHelper;
            if (helper != null && helper.getPlayingSong() != null) {
                // The playing song moves to the device: the local player goes on muted, its volume to the session.
                if (helper.getExoPlayer().getVolume() != 0f) {
                    setCastVolume(helper.getExoPlayer().getVolume());
                }
                helper.getExoPlayer().setVolume(0f);
                helper.onCastConnected(helper.getPlayingSong());
            }
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is handled like a new one, so the playing song moves to the device
            // again; the null session id is never read.
            onSessionStarted(session, null);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            castSession = null;
            castConnected = false;
            if (playerService.mediaPlayerHelper != null) {
                // Local volume goes back to full, undoing the mute applied when the session
                // started.
                playerService.mediaPlayerHelper.getExoPlayer().setVolume(1f);
                playerService.mediaPlayerHelper.onCastStateChanged(false);
            }
        }

        // The other session transitions need no action.
        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStartFailed(CastSession session, int error) { }
        @Override public void onSessionEnding(CastSession session) { }
        @Override public void onSessionResuming(CastSession session, String sessionId) { }
        @Override public void onSessionResumeFailed(CastSession session, int error) { }
        @Override public void onSessionSuspended(CastSession session, int reason) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        setContentView(R.layout.activity_base);
        progressDialog = new NowProgressDialog(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The controller is created before it receives the views it drives, and before the service
        // connects and gives it a player.
        playerController = new PlayerController();
        playerManager = playerController;
        player = playerController;
        // setActivity gives the controller this activity to call back, as it does with updateQueue
        // when the queue changes.
        playerController.setActivity(this);
        playerController.setSeekBar((SeekBar) findViewById(R.id.player_seek_bar));
        playerController.setProgressBar((ProgressBar) findViewById(R.id.player_progress));
        playerController.setPositionText((TextView) findViewById(R.id.player_position));
        playerController.setDurationText((TextView) findViewById(R.id.player_duration));
        // The full-screen player's menu: the playing song's track options, with the values of the list it plays from.
        findViewById(R.id.player_menu).setOnClickListener(v -> {
            Song song = playerController.getPlayingSong();
            if (song != null) {
                openAddToPlaylist(song, true, false, null, song.isSaved(), song.getStreamAnalyticsSongValues());
            }
        });

        slidingLayout = findViewById(R.id.sliding_layout);
        // The panel stays hidden until something plays; showPlayerControls then collapses it to
        // the bar.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        playerPager = findViewById(R.id.player_pager);
        // The pager starts with an empty song list, which updateQueue fills once the controller
        // has a queue.
        playerPagerAdapter = new PlayerBarAdapter(getSupportFragmentManager(), new ArrayList<>(), PlayerBarAdapter.SMALL_PLAYER,
                (int) (PLAYER_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density));
        playerPager.setAdapter(playerPagerAdapter);

        navigationViewPager = findViewById(R.id.navigation_view_pager);
        navigationViewPager.setBaseActivity(this);
        pageAdapter = new NavigationPageAdapter(getSupportFragmentManager(), this);
        // A limit of 7 keeps all eight pages alive at once, so the page fragments the activity
        // reaches through pageAdapter (offline, saved songs, playlists) stay attached while they
        // are not shown.
        navigationViewPager.setOffscreenPageLimit(7);
        navigationViewPager.setAdapter(pageAdapter);
        // Home (page 2) is the first page shown, matching currentScreen's starting value.
        navigationViewPager.setCurrentItem(2);
        initTabs();

        // The logged-in user's row in the local database, and (once) the move of its old playlists online.
        RealmHelper.ensureUserExists();
        CacheManager.initDataDir(this);
        // Both loads read the rows for NowMusicApi.getCurrentUser()'s id and fall back to empty
        // data when there is no user. When online, the playlists load also asks the server.
        loadSavedSongs();
        loadOnlinePlaylists(true);
        UserPreferences preferences = new UserPreferences(this);
        // The move runs only while the preference says it hasn't happened yet, and only for a user
        // with an id.
        if (!preferences.hasMergedToOnlinePlaylists() && NowMusicApi.getCurrentUser() != null && NowMusicApi.getCurrentUser().getId() != null) {
            RealmHelper.migrateUsersToOnlinePlaylists(NowMusicApi.getCurrentUser().getId(), new NowMusicApi(this), preferences,
                    new uk.co.calnorel.nowmusicplusandroid.utils.MigrationInterface() {
                        public void onMigrationSuccess() {
                            // runOnUiThread puts the playlists page reload on the UI thread,
                            // whatever thread reports success.
                            runOnUiThread(() -> loadOnlinePlaylists(false));
                        }

                        public void onMigrationFailure() {
                        }
                    });
        }

        try {
            // getSharedInstance throws when Cast can't start. In that case the listener is never
            // added and castContext stays null, which onDestroy checks for.
            castContext = CastContext.getSharedInstance(this);
            castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
        } catch (RuntimeException e) {
            // No Play services Cast module (as on a phone without Play services): the app carries on without Cast.
        }
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), (MediaRouteButton) findViewById(R.id.media_route_button));

        // The launch intent may carry a link; onNewIntent handles links that arrive later.
        readDeepLink(getIntent());
        // BIND_AUTO_CREATE creates the service if needed. serviceBound is set now, although the
        // player only arrives in onServiceConnected.
        bindService(new Intent(this, AudioPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from within this app; the receiver is
        // unregistered in onDestroy.
        registerReceiver(serviceErrorReceiver, new IntentFilter(ErrorCode.SERVICE_ERROR), Context.RECEIVER_NOT_EXPORTED);
        RateDialogHelper.showRateDialog(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        readDeepLink(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Queued analytics events are sent whenever the screen leaves the foreground.
        AnalyticsTracker.getInstance().sendPendingEvents();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        // Teardown mirrors onCreate: the Cast listener, the service binding, the receiver and then
        // the progress dialog all go before super.onDestroy.
        if (castContext != null) {
            castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        unregisterReceiver(serviceErrorReceiver);
        progressDialog.dismissSafely();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- navigation

    private void initTabs() {
        // The tabs map to pages 0, 2, 5 and 6; settings is a sub-screen (29), not a page.
        findViewById(R.id.tab_radio).setOnClickListener(v -> setCurrentTab(0));
        findViewById(R.id.tab_home).setOnClickListener(v -> setCurrentTab(2));
        findViewById(R.id.tab_search).setOnClickListener(v -> setCurrentTab(5));
        findViewById(R.id.tab_library).setOnClickListener(v -> setCurrentTab(6));
        findViewById(R.id.tab_settings).setOnClickListener(v -> openScreen(29));
    }

    /** Shows a page of the navigation pager (offline page 3 when a page needs the network). */
    public void setCurrentTab(int page) {
        // hideSubScreen closes only the top sub-screen, so a deeper one stays over the new page.
        hideSubScreen();
        currentScreen = page; // the opened page's id, also under the offline page: its title follows it
        // Pages 1, 3, 6 and 7 show without a connection; any other page falls back to the offline
        // page 3. For example, when offline, setCurrentTab(0) shows page 3 while currentScreen
        // holds 0.
        boolean offlinePage = page == 1 || page == 3 || page == 7;
        if (!offlinePage && page != 6 && !NowMusicApi.hasInternet(this)) {
            page = 3;
        }
        navigationViewPager.setCurrentItem(page);
        // The offline page is refreshed each time it is chosen, whether directly or by the
        // fallback.
        if (page == 3) pageAdapter.getOfflineFragment().refresh();
        updateNavigation();
    }

    public void selectTab(int page) {
        setCurrentTab(page);
    }

    public void selectMenuItem(int item) {
        // Changes only the remembered screen, not the pager; of the tabs, only settings (29)
        // reacts to it.
        currentScreen = item;
        updateNavigation();
    }

    public void hideMenu() {
        findViewById(R.id.menu_button_container).setVisibility(View.GONE);
    }

    /** Marks the tab of the current page as selected. */
    public void updateNavigation() {
        // Showing the menu here undoes hideMenu, so any later navigation update brings the tab bar
        // back.
        findViewById(R.id.menu_button_container).setVisibility(View.VISIBLE);
        int page = navigationViewPager.getCurrentItem();
        findViewById(R.id.tab_radio).setSelected(page == 0);
        findViewById(R.id.tab_home).setSelected(page == 2);
        findViewById(R.id.tab_search).setSelected(page == 5);
        // The library tab covers saved songs (1), the library (6) and online playlists (7).
        findViewById(R.id.tab_library).setSelected(page == 6 || page == 1 || page == 7);
        findViewById(R.id.tab_settings).setSelected(currentScreen == 29);
    }

    public void refreshNavigation() {
        updateNavigation();
    }

    public void refreshActionBar() {
        updateNavigation();
    }

    public void refreshTheme() {
        // applyStyle with force set to true overrides the current theme's attributes; views that
        // are already inflated keep the values they read.
        getTheme().applyStyle(R.style.AppTheme, true);
        updateNavigation();
    }

    public void setDefaultNavBackground() {
        findViewById(R.id.menu_button_container).setBackgroundColor(NAV_BACKGROUND);
    }

    public void setChartsNavBackground() {
        findViewById(R.id.menu_button_container).setBackgroundColor(NAV_BACKGROUND_CHARTS);
    }

    public CustomViewPager getViewPager() {
        return navigationViewPager;
    }

    /**
     * This returns the same pager as getViewPager, under another name.
     */
    public CustomViewPager getNavigationViewPager() {
        return navigationViewPager;
    }

    public NavigationPageAdapter getPageAdapter() {
        return pageAdapter;
    }

    /**
     * This getter and the ones through getMainFragment all return the single pageAdapter made in
     * onCreate.
     */
    public NavigationPageAdapter getPagerAdapter() {
        return pageAdapter;
    }

    public NavigationPageAdapter getNavigationPageAdapter() {
        return pageAdapter;
    }

    public NavigationPageAdapter getFragmentProvider() {
        return pageAdapter;
    }

    public NavigationPageAdapter getMainController() {
        return pageAdapter;
    }

    public NavigationPageAdapter getMainFragment() {
        return pageAdapter;
    }

    public LibraryFragment getLibraryFragment() {
        return pageAdapter.getLibraryFragment();
    }

    /** The offline page's screen id: the page the user was on when the connection went. */
    public int getOfflineFragmentArgument() {
        return currentScreen;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /** The page shown in the navigation pager. */
    public ViewPager getSession() {
        return navigationViewPager;
    }

    /** The sub-screen on top of the pages, if any. */
    public Fragment getActiveSession() {
        // Stack.peek throws on an empty stack, hence the check.
        return backStack.isEmpty() ? null : backStack.peek();
    }

    public void onSessionPageSelected() {
        // Choosing another page drops every sub-screen, starting from the top.
        clearFragments();
    }

    public Navigator getNavigator() {
        // navigator, dataManager and tabsManager are final fields created with the activity, so
        // these getters never return null.
        return navigator;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public TabsManager getTabsManager() {
        return tabsManager;
    }

    // ---------------------------------------------------------------- sub-screens

    /**
     * Opens a numbered sub-screen: 15 my details, 16 devices, 18 feedback, 20 FAQ, 21 subscribe,
     * 22 privacy, 23 legal, 26 manage account, 29 settings, 30 help, 31 user settings.
     */
    public void openScreen(int code) {
        // Unknown codes return before currentScreen or the stack change.
        Fragment fragment;
        switch (code) {
            case 15:
            case 26:
                // Codes 15 and 26 open the same account screen; only currentScreen records which
                // one was asked for.
                fragment = AccountDetailsFragment.Companion.newInstance();
                break;
            case 16:
                // DevicesFragment lives with the account screens; it is made by name.
                fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
                        "uk.co.calnorel.nowmusicplusandroid.views.fragments.DevicesFragment");
                break;
            case 18:
                fragment = FeedbackFragment.newInstance();
                break;
            case 20:
                fragment = WebViewFragment.newInstance(getString(R.string.start_url_faq), getString(R.string.start_faq_title), false);
                break;
            case 21:
                // When offline, 21 is remembered. The no-connection dialog's retry calls
                // retryLastAction, which opens it once a connection is back.
                if (!NowMusicApi.hasInternet(this)) {
                    setPendingScreen(21);
                    showNoInternetMessage();
                    return;
                }
                fragment = PayWallFragment.newInstance();
                break;
            case 22:
                fragment = WebViewFragment.newInstance(getString(R.string.start_url_privacy), getString(R.string.start_privacy_title), false);
                break;
            case 23:
                fragment = WebViewFragment.newInstance(getString(R.string.start_url_legal), getString(R.string.start_legal_title), false);
                break;
            case 29:
                fragment = SettingsFragment.newInstance();
                break;
            case 30:
                fragment = HelpFragment.newInstance();
                break;
            case 31:
                fragment = UserSettingsFragment.newInstance();
                break;
            default:
                return;
        }
        // Set only after a fragment exists, so an unknown or offline request keeps the previous
        // screen id.
        currentScreen = code;
        // Tags are 'screen' plus the code, such as screen21.
        showSubScreen(fragment, "screen" + code);
        updateNavigation();
    }

    public void showScreen(int code) {
        openScreen(code);
    }

    public void openSubscription(int code) {
        openScreen(code);
    }

    /** RateUsDialog asks for screen 18 (feedback) through the framework's showDialog(int). */
    @Override
    @SuppressWarnings("deprecation")
    protected android.app.Dialog onCreateDialog(int id) {
        // showDialog(18) from the rating dialog arrives here and opens the feedback screen; no
        // framework dialog is returned.
        openScreen(id);
        return null;
    }

    public void setPendingScreen(int code) {
        pendingScreen = code;
    }

    /**
     * Both aliases store into pendingScreen.
     */
    public void setPendingSubscription(int code) {
        setPendingScreen(code);
    }

    public void setSubscriptionOrigin(int code) {
        setPendingScreen(code);
    }

    private void showSubScreen(Fragment fragment, String tag) {
        // The container is shown before the add so the fragment has a visible place;
        // unregisterFragment hides it again when the stack empties.
        findViewById(R.id.sub_screen_container).setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets a screen open even after state has been saved, but such a
        // transaction is not restored if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment)
                .add(R.id.sub_screen_container, fragment, tag)
                .commitAllowingStateLoss();
        // The fragment is pushed before the commit has run, so the stack can hold a fragment that
        // isn't added yet; onBackPressed runs pending transactions to tell these apart.
        backStack.push(fragment);
    }

    /** Closes the top sub-screen. */
    public void hideSubScreen() {
        if (!backStack.isEmpty()) {
            unregisterFragment(backStack.peek());
        }
    }

    public void setCurrentFragment(BaseFragment fragment) {
        // No duplicates are pushed, so a screen that registers again still closes with one Back.
        if (!backStack.contains(fragment)) {
            backStack.push(fragment);
        }
    }

    public void unregisterFragment(Fragment fragment) {
        // Stack.remove drops the fragment wherever it sits, not only at the top.
        backStack.remove(fragment);
        // A fragment that isn't added (never shown, or already gone) is only dropped from the
        // stack.
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // A closing screen's back listener goes with it, so Back never reaches a screen that is
        // gone.
        if (fragment == onBackPressListener) {
            onBackPressListener = null;
        }
        // When the last sub-screen closes, the container hides and currentScreen returns to the
        // pager's page, such as 2 on home.
        if (backStack.isEmpty()) {
            findViewById(R.id.sub_screen_container).setVisibility(View.GONE);
            currentScreen = navigationViewPager.getCurrentItem();
            updateNavigation();
        }
    }

    public void clearFragments() {
        // Each pass removes the fragment it peeked at, so the loop ends once every sub-screen is
        // gone.
        while (!backStack.isEmpty()) {
            unregisterFragment(backStack.peek());
        }
    }

    public void refreshCurrentScreen() {
        // Only a BaseFragment on top is refreshed; any other top fragment is left alone.
        if (!backStack.isEmpty() && backStack.peek() instanceof BaseFragment) {
            ((BaseFragment) backStack.peek()).onRefresh();
        }
    }

    public Collection<Fragment> getBackStack() {
        // Returns the live stack, not a copy, so callers see later pushes and removals.
        return backStack;
    }

    public void navigateToHome() {
        // Sub-screens are cleared first, so setCurrentTab's hideSubScreen has nothing left to
        // close.
        clearFragments();
        setCurrentTab(2);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        onBackPressListener = listener;
    }

    public void onOverlayShown() {
        // An overlay hides the tab bar; onOverlayClosed brings it back through updateNavigation.
        hideMenu();
    }

    public void onOverlayClosed() {
        updateNavigation();
    }

    public void prepareExit() {
        // Runs queued fragment transactions now, so removals already requested take effect before
        // the activity exits.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Back: a listening sub-screen first, then the top sub-screen, then the full-screen player,
     * then the page's own drill-downs, then the previous page; from home the app closes.
     */
    @Override
    public void onBackPressed() {
        // The listener is read and cleared first: it gets this one Back only and must register
        // again for the next.
        OnBackPressListener listener = onBackPressListener;
        onBackPressListener = null;
        // a listening sub-screen that has taken itself off (account being used, by its own buttons) is passed by
        if (listener != null && (!(listener instanceof Fragment) || ((Fragment) listener).isAdded())) {
            listener.doBack();
            return;
        }
        // executePendingTransactions returns true when it ran queued transactions, meaning a
        // sub-screen was still being added or removed when Back came.
        boolean closing = !backStack.isEmpty() && getSupportFragmentManager().executePendingTransactions();
        if (!closing) {
            // Iterates over a copy because unregisterFragment removes from backStack during the
            // loop.
            for (Fragment stale : backStack.toArray(new Fragment[0])) {
                if (!stale.isAdded()) unregisterFragment(stale); // sub-screens that took themselves off (the paywall, handing over to its screen): Back acts under them
            }
        }
        if (!backStack.isEmpty()) {
            // a back that comes while a sub-screen is still closing (a web page's back closes itself first) closes no other
            if (!closing) {
                hideSubScreen();
            }
            return;
        }
        // With no sub-screen left, an expanded player collapses to the bar before any page
        // navigation.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            closePlayer();
            return;
        }
        Fragment page = pageAdapter.getCurrentFragment();
        // Counts the current page's own drill-downs on its child fragment manager; a page that
        // isn't attached counts 0.
        int drillDowns = page != null && page.isAdded() ? page.getChildFragmentManager().getBackStackEntryCount() : 0;
        // the empty Playlists page's placeholder is the page itself, not a drill-down: Back leaves the page
        if (drillDowns > 0 && !"NoPlaylistsFragment".equals(page.getChildFragmentManager().getBackStackEntryAt(drillDowns - 1).getName())) {
            // One drill-down is undone per Back.
            page.getChildFragmentManager().popBackStack();
            return;
        }
        // Any other page goes to home first; only from home does super.onBackPressed finish the
        // activity.
        if (navigationViewPager.getCurrentItem() != 2) {
            setCurrentTab(2);
            return;
        }
        super.onBackPressed();
    }

    public void onBackButtonPressed() {
        onBackPressed();
    }

    public void onSearchBackPressed() {
        // While the search page allows it, Back clears the search instead of leaving the page.
        if (pageAdapter.isSearchBackAllowed()) {
            pageAdapter.clearSearch();
        } else {
            onBackPressed();
        }
    }

    public void openRelease(Release release) {
        setCurrentRelease(release);
        // MusicLibrary keys releases by int, so the id is narrowed when the release is stored.
        MusicLibrary.getInstance().putRelease((int) release.getId(), release);
    }

    public void setCurrentRelease(Release release) {
        currentRelease = release;
    }

    // ---------------------------------------------------------------- retry and deep links

    public void setRetryCallback(RetryCallback callback) {
        retryCallback = callback;
    }

    public void registerRetryCallback(RetryCallback callback) {
        setRetryCallback(callback);
    }

    /** Repeats the last failed action, then opens a screen that waited for the connection. */
    public void retryLastAction() {
        // The callback runs whatever the connection state; the pending screen below opens only
        // when online.
        if (retryCallback != null) {
            retryCallback.onRetry();
        }
        if (pendingScreen != -1 && NowMusicApi.hasInternet(this)) {
            int screen = pendingScreen;
            // The pending screen is cleared before opening, so openScreen can set it again if it
            // has to wait once more.
            pendingScreen = -1;
            openScreen(screen);
        }
    }

    public HashMap<String, Object> getDeepLinkParams() {
        return deepLinkParams;
    }

    public DeepLinkListener getDeepLinkListener() {
        return deepLinkListener;
    }

    /**
     * key_screen (or a push message's mp_cta) carries a link path such as /radio/3: the first
     * segment picks the page, the next two are the optional params the pages read.
     */
    private void readDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        // Sources are tried in order: the key_screen extra, the mp_cta extra, then the path of the
        // intent's data URI.
        String path = intent.getStringExtra(KEY_SCREEN);
        if (path == null) {
            path = intent.getStringExtra(MP_CTA);
        }
        if (path == null && intent.getData() != null) {
            path = intent.getData().getPath();
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        // getPathSegments splits on '/' and drops empty parts: /radio/3 gives [radio, 3], and /
        // gives no segments.
        List<String> segments = Uri.parse(path).getPathSegments();
        if (segments.isEmpty()) {
            return;
        }
        // Old params are cleared so a link without optional parts doesn't inherit a previous
        // link's values.
        deepLinkParams.clear();
        deepLinkParams.put(KEY_SCREEN, segments.get(0));
        if (segments.size() > 1) {
            deepLinkParams.put("key_first_optional_param", segments.get(1));
        }
        if (segments.size() > 2) {
            deepLinkParams.put("key_second_optional_param", segments.get(2));
        }
        // Most cases only pick a tab, and the pages read their own params from deepLinkParams. An
        // unknown first segment lands on home.
        switch (segments.get(0)) {
            case "radio":
                setCurrentTab(0);
                break;
            case "search":
                setCurrentTab(5);
                break;
            case "library":
                setCurrentTab(6);
                break;
            case "subscribe":
                openScreen(21);
                break;
            case "settings":
                openScreen(29);
                break;
            case "playlists":
                if (segments.size() == 1) {
                    // Once the pager has attached its pages (after the first layout on a cold start): the page reads its activity.
                    navigationViewPager.post(() -> setCurrentTab(7));
                    break;
                }
                // /playlists/{release id}[/{song id}] is a shared release song (ShareFirebaseDynamicLink): as /release/...
            case "charts":
            case "release":
                setCurrentTab(2);
                // Home opens the chart or release once its page is attached (after the first layout on a cold start).
                navigationViewPager.post(() -> openOnHome(segments));
                break;
            default:
                setCurrentTab(2);
        }
    }

    /** /charts/{id}[/{song id}] and /release/{id}[/{song id}] (or /playlists/...): the chart or release on home. */
    private void openOnHome(List<String> segments) {
        try {
            // A missing id (/charts alone) throws IndexOutOfBoundsException and a non-numeric one
            // throws NumberFormatException; both show the invalid-link toast.
            long id = Long.parseLong(segments.get(1));
            // songId is 0 when the link has no song id; for example, /release/12 gives id 12 and
            // songId 0.
            long songId = segments.size() > 2 ? Long.parseLong(segments.get(2)) : 0;
            // Params are cleared before opening, so the pages won't act on this link a second
            // time.
            deepLinkParams.clear();
            if (segments.get(0).equals("charts")) {
                pageAdapter.getHomeFragment().deepLinkOpenChart(id, songId);
            } else {
                pageAdapter.getHomeFragment().deepLinkOpenSpecificPlaylist(id, songId);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            deepLinkListener.onInvalidDeepLink();
        }
    }

    // ---------------------------------------------------------------- progress, messages

    public NowProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public NowProgressDialog getLoadingDialog() {
        // getLoadingDialog and getLoadingView return the same progress dialog as
        // getProgressDialog.
        return progressDialog;
    }

    public NowProgressDialog getLoadingView() {
        return progressDialog;
    }

    public void showLoading(boolean show) {
        if (show) {
            progressDialog.showSafely();
        } else {
            progressDialog.dismissSafely();
        }
    }

    public void hideLoading() {
        // hideLoadingDialog and dismissProgress below do the same.
        showLoading(false);
    }

    public void hideLoadingDialog() {
        showLoading(false);
    }

    public void dismissProgress() {
        showLoading(false);
    }

    public void closeDialogs() {
        // Also dismisses every DialogFragment held by the activity's own fragment manager (not
        // those nested in fragments), allowing state loss so this works after onSaveInstanceState.
        progressDialog.dismissSafely();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
                ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    public void closeAllDialogs() {
        closeDialogs();
    }

    /** The no-connection message, with retry; the flags say whether a playlist or a download failed. */
    public void showConnectionError(boolean playlistAction, boolean downloadAction) {
        // The progress indicator is dismissed so the dialog isn't shown under it.
        progressDialog.dismissSafely();
        // The download message wins when both flags are set; with neither flag set, the generic
        // message shows.
        int message = downloadAction ? R.string.start_no_connection_download : playlistAction
                ? R.string.start_no_connection_playlist : R.string.start_no_connection;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.start_retry, (d, w) -> retryLastAction())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void showNoConnectionMessage(boolean playlistAction, boolean downloadAction) {
        showConnectionError(playlistAction, downloadAction);
    }

    public void showNoInternetMessage() {
        showConnectionError(false, false);
    }

    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public FirebaseAnalytics getAnalytics() {
        return firebaseAnalytics;
    }

    /** Refreshes the current page after a change of state (login, subscription, connection). */
    public void updateState(boolean reload, boolean refresh) {
        // The visible page is fetched by the pager's current position. A page that isn't attached
        // is skipped, but the tabs are updated either way.
        BaseFragment page = pageAdapter.getItem(navigationViewPager.getCurrentItem());
        if (page != null && page.isAdded()) {
            if (reload) {
                // reload picks onReload; otherwise onRefresh runs.
                page.onReload();
            } else {
                page.onRefresh();
            }
        }
        updateNavigation();
    }

    // ---------------------------------------------------------------- session

    /** Ends the session (on the server too) and, when asked, shows the login screen. */
    public void logout(boolean showLogin) {
        // Playback stops first, so no stream keeps running under a session that is ending.
        stopPlayback();
        // The server is told only when a token is held and the device is online; otherwise the
        // session ends locally only.
        if (NowMusicApi.bearerToken.length() > 0 && NowMusicApi.hasInternet(this)) {
            new NowMusicApi(this).logout();
        }
        // Credentials are reset in preferences whether or not the server call was made.
        new UserPreferences(this).resetCredentials();
        clearSession();
        if (showLogin) {
            showLoginScreen();
        }
    }

    public void logout() {
        logout(false);
    }

    public void logOut() {
        logout(false);
    }

    public void signOut() {
        logout(false);
    }

    /** Settings has already ended the session on the server; the login screen comes next. */
    public void onLogout() {
        clearSession();
        showLoginScreen();
    }

    /** Forgets the token and the user held in memory. */
    public void clearSession() {
        // A fresh empty builder is set, so logout's length check sees no token.
        NowMusicApi.bearerToken = new StringBuilder();
        NowMusicApi.accessToken = null;
        NowMusicApi.currentUser = null;
        // The library's in-memory data and the player's category are cleared along with the user.
        MusicLibrary.getInstance().reset();
        PlayerController.resetCategory();
    }

    public void clearUserData() {
        clearSession();
    }

    /** Another device plays on the account: what is open closes; the login stays, for "play here" (AccountBeingUsedFragment). */
    public void clearUserSession() {
        clearState();
    }

    public void clearState() {
        clearFragments();
        closeDialogs();
    }

    public void releaseResources() {
        // Unbinds only once; preparePlayback binds again when something plays.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /** A session error from the player: 13 is "account in use on another device" ("play here" or log out). */
    public void handleSessionError(int code) {
        // Any code other than 13 leads to the login screen, which finishes this activity.
        if (code == 13) {
            showSubScreen(AccountBeingUsedFragment.newInstance(), "account_being_used");
        } else {
            showLoginScreen();
        }
    }

    public void showLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this task's activities, so Back from the login screen
        // can't return here; finish closes this activity at once.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void openLoginScreen() {
        showLoginScreen();
    }

    public void showLogin(boolean show) {
        // false does nothing; there is no matching hide.
        if (show) {
            showLoginScreen();
        }
    }

    public void showLoginPrompt(boolean show) {
        showLogin(show);
    }

    public void setRequiresLogin(boolean required) {
        isLoginRequired = required;
    }

    /** Too many devices on the account: the device-limit screen leads to the devices list. */
    public void showTooManyDevicesDialog() {
        showDeviceLimitFragment();
    }

    public void showDeviceLimitFragment() {
        // Shown as a sub-screen, so Back and the stack treat it like any other sub-screen.
        showSubScreen(DeviceLimitFragment.newInstance(), "device_limit");
    }

    /** The player's stream request answered too_many_devices (MediaPlayerHelper.onFailure): the device-limit screen. */
    private final BroadcastReceiver serviceErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra gives -1 and is ignored, as is any code other than too
            // many devices.
            if (intent.getIntExtra(ErrorCode.SERVICE_ERROR, -1) == ErrorCode.ERROR_TOO_MANY_DEVICES.getValue()) {
                showDeviceLimitFragment();
            }
        }
    };

    // ---------------------------------------------------------------- player

    public PlayerController getPlayer() {
        return playerController;
    }

    public PlayerController getPlayerController() {
        // This getter and the ones through getPlaybackController all return the one controller
        // made in onCreate.
        return playerController;
    }

    public PlayerController getPlayerManager() {
        return playerController;
    }

    public PlayerController getNowManager() {
        return playerController;
    }

    public PlayerController getPlaybackController() {
        return playerController;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    public PlayerService getPlaybackService() {
        return playerService;
    }

    public PlayerNavigator getNowPlayer() {
        // Returns the same PlayerNavigator that Navigator hands out.
        return playerNavigator;
    }

    /** Starts the audio service (bound in onCreate) so it outlives the screen while playing. */
    public void preparePlayback() {
        // startService is called on every play so the service keeps running once the screen
        // unbinds; the bind is only redone after releaseResources.
        startService(new Intent(this, AudioPlayerService.class));
        if (!serviceBound) {
            bindService(new Intent(this, AudioPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /** Plays a song of the queue the controller holds. */
    public void playSong(Song song) {
        // A null song, or playback switched off with setPlayerEnabled(false), ends here.
        if (!playbackAllowed || song == null) {
            return;
        }
        preparePlayback();
        // The pager moves to the song before the controller is told; audio focus, the radio
        // history and the bar follow in that order.
        setCurrentSong(song);
        playerController.onTrackChanged(song);
        // Before the service has connected there is nothing to ask for focus, so the request is
        // skipped.
        if (audioService != null) {
            audioService.requestOreoAudioFocus();
        }
        addRecentlyPlayed(song);
        showPlayerControls();
    }

    public void playSong(Song song, boolean fromFullScreenPlayer, boolean removeFromPlaylist, String playlistName,
                         boolean isSaved, AnalyticsSongValues analyticsSongValues) {
        // The analytics values are set before the song starts, so the controller already holds
        // them for it.
        playerController.setAnalyticsValues(analyticsSongValues);
        playSong(song);
    }

    public void pausePlayback() {
        playerController.pausePlaybackIfPlaying();
        playerController.pausePlayback();
    }

    public void stopPlayback() {
        playerController.stopAndReset();
    }

    public void stopMusic() {
        stopPlayback();
    }

    public void stopCurrentSong() {
        stopPlayback();
    }

    public void resetPlayer() {
        // Clears what the activity remembers about the song; the adapter's own list is emptied in
        // place and redrawn.
        playerState.currentSong = null;
        currentSongIndex = -1;
        playingIndex = -1;
        playerPagerAdapter.getSongs().clear();
        playerPagerAdapter.notifyDataSetChanged();
    }

    public void resetNowPlaying() {
        resetPlayer();
        hidePlayer();
    }

    public void clearNowPlaying() {
        resetNowPlaying();
    }

    public void setCurrentSong(Song song) {
        playerState.currentSong = song;
        ArrayList<Song> songs = playerPagerAdapter.getSongs();
        // indexOf uses Song's equals; a song outside the queue gives -1 and the pager stays where
        // it is.
        currentSongIndex = songs.indexOf(song);
        playingIndex = currentSongIndex;
        if (currentSongIndex >= 0) {
            // false jumps to the page without the scroll animation.
            playerPager.setCurrentItem(currentSongIndex, false);
        }
    }

    public void setSelectedSong(Song song) {
        setCurrentSong(song);
    }

    public void setStartSong(Song song) {
        setCurrentSong(song);
    }

    public void setNowPlayingSong(Song song) {
        setCurrentSong(song);
    }

    /** Redraws the player pages for the song now playing. */
    public void updateNowPlaying() {
        playerPagerAdapter.notifyDataSetChanged();
    }

    public void showNowPlaying(Song song) {
        setCurrentSong(song);
        showPlayerControls();
    }

    public void enqueueSong(Song song) {
        // The controller takes the song first; the pager is then rebuilt from the controller's
        // whole list.
        playerController.addSongToPlayer(song);
        updateQueue(playerController.getCurrentList());
    }

    public boolean isSongQueued(Song song) {
        ArrayList<Song> songs = playerController.getCurrentList();
        // The controller's list is null when it has no queue, and then nothing counts as queued.
        return songs != null && songs.contains(song);
    }

    public int getQueueSize() {
        ArrayList<Song> songs = playerController.getCurrentList();
        return songs == null ? 0 : songs.size();
    }

    public ArrayList<Song> getCurrentSongs() {
        return playerController.getCurrentList();
    }

    /** Called by PlayerController when the queue changes: the player pager shows it on fresh pages (a
     *  FragmentStatePagerAdapter can't move its pages to the songs' places in a new queue), on the song playing. */
    public void updateQueue(ArrayList<Song> songs) {
        ArrayList<Song> list = playerPagerAdapter.getSongs();
        // The adapter's list is refilled in place; showPlayerPages then builds a new adapter
        // around that same list.
        list.clear();
        if (songs != null) {
            list.addAll(songs);
        }
        // Gives -1 when the playing song isn't in the new queue, and showPlayerPages then doesn't
        // move the pager.
        currentSongIndex = list.indexOf(playerController.getPlayingSong());
        // Page size follows whether the full-screen player is open.
        showPlayerPages(playerExpanded ? PlayerBarAdapter.BIG_PLAYER : PlayerBarAdapter.SMALL_PLAYER);
    }

    public ArrayList<Song> getPlaylistSongs(long playlistId) {
        ArrayList<Song> songs = new ArrayList<>();
        // Matched against each playlist's getIndex(), not its UUID; an unknown value gives an
        // empty list.
        OnlinePlaylist playlist = findOnlinePlaylist(playlistId);
        if (playlist != null) {
            songs.addAll(playlist.getPlaylistSongs());
        }
        return songs;
    }

    public void seekTo(int positionMs) {
        // Free users cannot seek: the controller keeps the seek bar locked for them.
        if (BillingManager.isFreeUser()) {
            onSeekRestricted();
            return;
        }
        if (playerService.mediaPlayerHelper != null) {
            // Without a connected service the seek is dropped.
            playerService.mediaPlayerHelper.seekTo(positionMs);
        }
    }

    private boolean seekTouched;
    private boolean seeking;

    public void setSeekTouched(boolean touched) {
        seekTouched = touched;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public void onSeekRestricted() {
        // Only free users get the pop-up; anyone else is let through silently.
        if (BillingManager.isFreeUser()) {
            showFreemiumDialog();
        }
    }

    public void onSeekCompleted() {
        // Both seek flags clear together when a seek finishes.
        seeking = false;
        seekTouched = false;
    }

    public void onPlayerReady() {
        showPlayerControls();
    }

    public void onPlaybackPaused() {
        if (playerState.currentSong != null) {
            // The paused flag is kept on the song itself, so the pages draw it paused on the next
            // redraw.
            playerState.currentSong.setPaused(true);
        }
        updateNowPlaying();
    }

    public void onPlaybackResumed() {
        if (playerState.currentSong != null) {
            playerState.currentSong.setPaused(false);
        }
        updateNowPlaying();
    }

    public void updateRepeatMode(int repeatMode) {
        updateNowPlaying();
    }

    public void updateShuffleButton() {
        updateNowPlaying();
    }

    public void onSongPrepared() {
        // Runs for every prepared song: the first-play analytics call, then the loading indicator
        // is dismissed and the pages are redrawn.
        Utils.sendFirstPlayAnalytics();
        hideLoading();
        updateNowPlaying();
    }

    public void onSongEnded() {
        updateNowPlaying();
        // The queue moves on (PlayerController.repeatMode: 1 off, 2 all, any other value repeats the song).
        MediaPlayerHelper helper = playerService.mediaPlayerHelper;
        // An ad's end is handled first, so it neither counts towards the cadence nor moves the
        // queue.
        if (helper != null && helper.isAdPlayingNow()) {
            // The ad has played: the song it held back plays now, and the ad cadence starts over.
            helper.setAdPlaying(false);
            AdsManager.getInstance().resetAdCounters(this);
            AdsManager.getInstance().setSwipingDisabled(false);
            helper.resumeAfterAd();
            return;
        }
        // A song played to its end counts towards the ad cadence, as a skip does.
        checkInterstitialAd(true, false);
        if (helper != null && PlayerController.getRepeatMode() != 1 && PlayerController.getRepeatMode() != 2) {
            helper.playSong(helper.getPlayingSong());
        } else if (helper != null) {
            helper.skipByOffset(1);
        }
    }

    public void onSongUnavailable(Song song) {
        Toast.makeText(this, R.string.start_song_unavailable, Toast.LENGTH_SHORT).show();
    }

    public void onStreamFailed(boolean showMessage) {
        hideLoading();
        // The toast is optional; loading is hidden either way.
        if (showMessage) {
            Toast.makeText(this, R.string.start_stream_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void onSongSelected(Song song) {
        setCurrentSong(song);
        // Every attached BaseFragment hears of the change, not only the visible one.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && f.isAdded()) {
                ((BaseFragment) f).onSongSelected(song, false);
            }
        }
    }

    public void updateProgress(int elapsedSeconds) {
        // Only the registered player page follows the elapsed seconds, and only while it is
        // attached.
        if (currentPlayerFragment != null && currentPlayerFragment.isAdded()) {
            currentPlayerFragment.updateLyricsPosition(elapsedSeconds);
        }
    }

    public boolean isCastConnected() {
        return castConnected;
    }

    public void setCastVolume(float volume) {
        try {
            // castSession must be set, as the session listener does before calling here. A failing
            // call is printed and otherwise ignored.
            castSession.setVolume(volume);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /** Cast hands the song (its stream URL, title, artist and artwork) to the Cast device at the given position. */
    public void loadCastMedia(int positionMs, boolean autoPlay, Song song) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, song.getTitle());
        metadata.putString(MediaMetadata.KEY_ARTIST, song.getArtistName());
        // The artwork is the jpg URL that ImageUrls builds from the song's image id.
        metadata.addImage(new WebImage(Uri.parse(ImageUrls.getArtworkUrl(song.getImageId(), "jpg"))));
        // The stream is MediaPlayerHelper.currentStreamUrl, not taken from song, so it is whatever
        // stream the helper last set.
        MediaInfo media = new MediaInfo.Builder(MediaPlayerHelper.currentStreamUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("audio/mpeg").setMetadata(metadata).build();
        // setCurrentTime(positionMs) starts the device at that point; autoPlay decides whether it
        // plays right away.
        castSession.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
                .setMediaInfo(media).setAutoplay(autoPlay).setCurrentTime(positionMs).build());
    }

    public void showPlayerControls() {
        // An expanded player is left expanded; a hidden panel comes up as the bar.
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            findViewById(R.id.menu_container).getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT; // a hide stopped before it moved leaves the pages its full height
        }
    }

    public void hidePlayer() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    public void hidePlayerViews() {
        hidePlayer();
    }

    public void openFullScreenPlayer() {
        // The flag is set before the pages are rebuilt, so updateQueue and isLyricsModeOn see the
        // full-screen state.
        playerExpanded = true;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        showPlayerPages(PlayerBarAdapter.BIG_PLAYER);
        // In lyrics mode, the expanded song-info layout is not shown.
        if (currentPlayerFragment != null && currentPlayerFragment.isAdded() && !isLyricsModeOn()) {
            currentPlayerFragment.showExpandedLayout();
        }
    }

    private boolean playerExpanded;

    public void setPlayerExpanded(boolean expanded) {
        playerExpanded = expanded;
    }

    public void closePlayer() {
        // The pages go back to bar size, and lyrics mode ends because it needs playerExpanded.
        playerExpanded = false;
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        showPlayerPages(PlayerBarAdapter.SMALL_PLAYER);
    }

    /** The player pager shows the queue as bar pages (collapsed) or full-screen pages (packshot, lyrics). */
    private void showPlayerPages(int playerSize) {
        // A new adapter is made each time because page size is fixed per adapter. Full-screen
        // pages take the pager's current height and bar pages take 64 dp (176 px at density 2.75).
        playerPagerAdapter = new PlayerBarAdapter(getSupportFragmentManager(), playerPagerAdapter.getSongs(), playerSize,
                playerSize == PlayerBarAdapter.BIG_PLAYER ? playerPager.getHeight() : (int) (PLAYER_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density));
        playerPager.setAdapter(playerPagerAdapter);
        // Keeps the pager on the current song across the rebuild.
        if (currentSongIndex >= 0) {
            playerPager.setCurrentItem(currentSongIndex, false);
        }
    }

    public void setPlayerEnabled(boolean enabled) {
        playbackAllowed = enabled;
    }

    public void setPlayerVisible(boolean visible) {
        setPlayerEnabled(visible);
    }

    public void setPlaybackAllowed(boolean allowed) {
        setPlayerEnabled(allowed);
    }

    public void setPlayerState(boolean visible, boolean expanded) {
        // Hidden wins; when visible, expanded chooses between full screen and the bar.
        if (!visible) {
            hidePlayer();
        } else if (expanded) {
            openFullScreenPlayer();
        } else {
            showPlayerControls();
        }
    }

    public void setControlsVisible(boolean visible, boolean animate) {
        findViewById(R.id.player_controls).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public MiniPlayer getMiniPlayer() {
        return miniPlayer;
    }

    public void hideMiniPlayer() {
        hidePlayer();
    }

    public void refreshMiniPlayer() {
        // The bar comes back only when the controller has a song.
        if (playerController.getPlayingSong() != null) {
            showPlayerControls();
        }
    }

    public void refreshPlayerBar(boolean expanded, boolean animate) {
        refreshMiniPlayer();
        updateNowPlaying();
    }

    public NowPlayingBar getNowPlayingBar() {
        return nowPlayingBar;
    }

    /** The "playing from" label of a category of the player. */
    public String getCategoryLabel(long categoryId) {
        // Radio is checked first, then offline; every other category reads as a playlist.
        if (PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
            return getString(R.string.start_playing_from_radio);
        } else if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            return getString(R.string.start_playing_from_saved_songs);
        }
        return getString(R.string.start_playing_from_playlist);
    }

    public void setCurrentPlayerFragment(PlayerBarFragment fragment) {
        currentPlayerFragment = fragment;
    }

    public PlayerBarAdapter getPlayerPagerAdapter() {
        return playerPagerAdapter;
    }

    public ViewPager getPlayerPager() {
        return playerPager;
    }

    public boolean isLyricsModeOn() {
        // Lyrics mode needs both lyrics and the full-screen player; isSongInfoShown covers full
        // screen without lyrics.
        return lyricsAvailable && playerExpanded;
    }

    public void setLyricsAvailable(boolean available) {
        lyricsAvailable = available;
        // The full-screen player shows the lyrics once they are found (lyrics mode: expanded with lyrics).
        runOnUiThread(() -> {
            if (currentPlayerFragment != null && currentPlayerFragment.isAdded()) {
                currentPlayerFragment.setLyricsVisible(isLyricsModeOn());
            }
        });
    }

    public boolean isSongInfoShown() {
        return playerExpanded && !lyricsAvailable;
    }

    // ---------------------------------------------------------------- radio

    public ArrayList<Song> getRecentlyPlayed() {
        return recentlyPlayed;
    }

    /** Recently played radio songs, kept in preferences so a station does not repeat them. */
    public void initRecentlyPlayed() {
        // The list is replaced by what UserPreferences holds, not merged with it.
        recentlyPlayed.clear();
        String json = new UserPreferences(this).getRecentlyPlayedRadioSongs();
        if (json != null && !json.isEmpty()) {
            recentlyPlayed.addAll(MusicLibrary.getInstance().parseSongSet(json));
        }
    }

    private void addRecentlyPlayed(Song song) {
        // Only songs played from radio count.
        if (!PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
            return;
        }
        // A replayed song moves to the front: [A, B, C] with B played gives [B, A, C].
        recentlyPlayed.remove(song);
        recentlyPlayed.add(0, song);
        // With 51 songs the last one is dropped, leaving 50.
        while (recentlyPlayed.size() > MAX_RECENTLY_PLAYED) {
            recentlyPlayed.remove(recentlyPlayed.size() - 1);
        }
        // The whole list is written back as JSON with Gson after every radio play.
        new UserPreferences(this).saveRecentlyPlayedRadioSongs(new com.google.gson.Gson().toJson(recentlyPlayed));
    }

    public void onRadioStarted() {
        hideLoading();
        showPlayerControls();
    }

    public void setRadioActive(boolean active) {
        // Leaving radio resets the category only if radio was the current category.
        if (!active && PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
            PlayerController.resetCategory();
        }
    }

    public SongAnalytics getSongAnalytics() {
        return songAnalytics;
    }

    // ---------------------------------------------------------------- playlists

    /** The logged-in user's online playlists, as stored locally. */
    public List<OnlinePlaylist> getOnlinePlaylists() {
        Realm realm = RealmManager.getRealm();
        User user = NowMusicApi.getCurrentUser();
        // No Realm, or no user with an id, gives a new empty list.
        if (realm == null || user == null || user.getId() == null) {
            return new ArrayList<>();
        }
        // Realm results are live, so the returned list follows later writes to the user's
        // playlists.
        return realm.where(OnlinePlaylist.class).equalTo("userId", user.getId()).findAll();
    }

    public List<OnlinePlaylist> getPlaylists() {
        return getOnlinePlaylists();
    }

    public OnlinePlaylist findOnlinePlaylist(String uuid) {
        for (OnlinePlaylist playlist : getOnlinePlaylists()) {
            // A null uuid never matches, so the method returns null for it.
            if (uuid != null && uuid.equals(playlist.getUUID())) {
                return playlist;
            }
        }
        return null;
    }

    private OnlinePlaylist findOnlinePlaylist(long index) {
        for (OnlinePlaylist playlist : getOnlinePlaylists()) {
            if (playlist.getIndex() == index) {
                return playlist;
            }
        }
        return null;
    }

    /** Reloads the playlists page from the local store (and the server when asked). */
    public void loadOnlinePlaylists(boolean fromServer) {
        // The server is asked only when requested and online; its answer arrives later through the
        // listener.
        if (fromServer && NowMusicApi.hasInternet(this)) {
            NowMusicApi api = new NowMusicApi(this);
            api.setResponseListener(new RequestListener() {
                @Override
                public void onResponse(RequestType type, String response, Object tag) {
                    // New playlists from the answer are stored first, then the page reloads from
                    // the local store.
                    storeServerPlaylists(new ApiResponse(type, response).getPlaylists());
                    loadOnlinePlaylists(false);
                }

                // A failed fetch leaves the page showing its local list.
                @Override
                public void onFailure(RequestType type, String response, Object tag) {
                }
            });
            api.getOnlinePlaylists();
        }
        // The page gets the local list right away, so with fromServer it is set twice: now, and
        // again after the answer.
        if (pageAdapter.getOnlinePlaylistsFragment() != null && pageAdapter.getOnlinePlaylistsFragment().isAdded()) {
            pageAdapter.getOnlinePlaylistsFragment().setPlaylists(getOnlinePlaylists());
        }
    }

    /** Stores, for the logged-in user, each server playlist that is not kept locally yet (by its client UUID). */
    private void storeServerPlaylists(List<OnlinePlaylist> playlists) {
        Realm realm = RealmManager.getRealm();
        User current = NowMusicApi.getCurrentUser();
        if (realm == null || current == null || current.getId() == null) {
            return;
        }
        realm.executeTransaction(r -> {
            User user = r.where(User.class).equalTo("id", current.getId()).findFirst();
            for (OnlinePlaylist remote : playlists) {
                // Playlists without a UUID, and those whose UUID is already stored, are skipped,
                // so existing rows are never overwritten by the server copy.
                if (remote.getUUID() == null || r.where(OnlinePlaylist.class).equalTo("UUID", remote.getUUID()).findFirst() != null) {
                    continue;
                }
                // The primary key is one above the highest in use, taken from
                // RealmHelper.getLastPlaylistId.
                OnlinePlaylist playlist = r.createObject(OnlinePlaylist.class, RealmHelper.getLastPlaylistId(r) + 1);
                playlist.setName(remote.getName());
                playlist.setUUID(remote.getUUID());
                playlist.setPlaylistBackEndId(remote.getPlaylistBackEndId());
                // The playlist came from the server, so it starts as synced.
                playlist.setSynced(true);
                playlist.setUserId(current.getId());
                for (Song song : remote.getPlaylistSongs()) {
                    // Songs are stored or updated by primary key before being linked.
                    playlist.addSong(r.copyToRealmOrUpdate(song));
                }
                // The playlist is linked to the user's row only when that row exists.
                if (user != null) {
                    user.addOnlinePlaylist(playlist);
                }
            }
        });
    }

    /**
     * A new online playlist holding the song (the track menu's "new playlist"): stored locally for
     * the current user, then sent to the server. At most 50 playlists.
     */
    public void addSongToNewPlaylist(Song song, String name) {
        Realm realm = RealmManager.getRealm();
        User currentUser = NowMusicApi.getCurrentUser();
        if (realm == null || currentUser == null || currentUser.getId() == null) {
            return;
        }
        // With 50 playlists already, the limit message shows and nothing is created.
        if (getOnlinePlaylists().size() >= 50) {
            showAlertDialog(getString(R.string.start_playlist_limit_title), getString(R.string.start_playlist_limit));
            return;
        }
        // The UUID is made outside the transaction so that syncPlaylist can find the new playlist
        // by it afterwards.
        String uuid = UUID.randomUUID().toString();
        int userId = currentUser.getId();
        realm.executeTransaction(r -> {
            OnlinePlaylist playlist = r.createObject(OnlinePlaylist.class, RealmHelper.getLastPlaylistId(r) + 1);
            playlist.setName(name);
            playlist.setUUID(uuid);
            // The playlist is not synced until the server has it.
            playlist.setSynced(false);
            playlist.setUserId(userId);
            playlist.addSong(r.copyToRealmOrUpdate(song));
            User user = r.where(User.class).equalTo("id", Integer.valueOf(userId)).findFirst();
            if (user != null) {
                user.addOnlinePlaylist(playlist);
            }
        });
        // The page shows the new playlist before the server request is sent.
        navigator.getPlaylistController().refreshPlaylists();
        navigator.getPlaylistController().syncPlaylist(uuid);
    }

    public void onLastPlaylistDeleted() {
        // The library tab shows once the last playlist is gone.
        loadOnlinePlaylists(false);
        setCurrentTab(6);
    }

    /** The confirmation banner: saved songs (first flag) or a playlist; the second flag is "added". */
    public void onSongAddedToPlaylist(boolean savedSongs, boolean added, String playlistName) {
        // The two flags pick one of four messages, each formatted with playlistName.
        int message = savedSongs ? (added ? R.string.start_banner_saved : R.string.start_banner_removed_saved)
                : (added ? R.string.start_banner_added_playlist : R.string.start_banner_removed_playlist);
        Toast.makeText(this, getString(message, playlistName), Toast.LENGTH_SHORT).show();
    }

    public void showPlaylistMessage(boolean saved, boolean removed, String playlistName) {
        onSongAddedToPlaylist(saved, removed, playlistName);
    }

    public void showActionBanner(boolean saved, boolean removed, String playlistName) {
        onSongAddedToPlaylist(saved, removed, playlistName);
    }

    /** The track menu of a song. */
    public void openAddToPlaylist(Song song, boolean fromFullScreenPlayer, boolean removeFromPlaylist, String playlistName,
                                  boolean isSaved, AnalyticsSongValues analyticsSongValues) {
        Bundle bundle = new Bundle();
        // The whole song goes into the arguments, plus its title and artist as strings.
        bundle.putParcelable("song", song);
        bundle.putString("song_title", song.getTitle());
        bundle.putString("artist_name", song.getArtistName());
        bundle.putBoolean("from_fullscreen_player", fromFullScreenPlayer);
        bundle.putBoolean("remove_from_playlist", removeFromPlaylist);
        bundle.putString("playlist_name", playlistName);
        // The song counts as saved if either the caller or the song says so.
        bundle.putBoolean("is_saved", isSaved || song.isSaved());
        // The values go to both the controller and the song, so events from the menu carry them.
        playerController.setAnalyticsValues(analyticsSongValues);
        song.setEventsAnalyticsSongValues(analyticsSongValues);
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "add_to_playlist");
    }

    public void showSongMenu(Song song) {
        // Uses the values the controller holds now, since no list is given.
        openAddToPlaylist(song, false, false, null, song.isSaved(), PlayerController.getAnalyticsValues());
    }

    /** A snapshot of the screen for the blurred dialog backgrounds. */
    public Bitmap getBackgroundBitmap() {
        View root = getWindow().getDecorView().getRootView();
        // Before the first layout the root has no size, so no snapshot is made and callers get
        // null.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        // Makes a full-size ARGB_8888 copy: 1080 x 2340 takes about 10 MB before BlurBuilder
        // shrinks it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    public ArrayList<Release> getRecentlyPlayedReleases() {
        ArrayList<Release> releases = new ArrayList<>();
        // Parsed afresh from preferences on each call; an empty or missing value gives an empty
        // list.
        String json = new UserPreferences(this).getRecentlyPlayedPlaylists();
        if (json != null && !json.isEmpty()) {
            releases.addAll(MusicLibrary.getInstance().parseReleaseSet(json));
        }
        return releases;
    }

    /** Puts a played release first in the library's recently played (stored by UserPreferences). */
    public void addRecentlyPlayedRelease(Release release) {
        ArrayList<Release> releases = getRecentlyPlayedReleases();
        // Any older entry with the same id is removed, so the release appears once, at the front;
        // this list isn't capped.
        releases.removeIf(r -> r.id == release.id);
        releases.add(0, release);
        new UserPreferences(this).saveRecentlyPlayedPlaylists(new com.google.gson.Gson().toJson(releases));
    }

    // ---------------------------------------------------------------- downloads

    public Set<Song> getDownloadQueue() {
        // Returns the live queue, not a copy.
        return downloadQueue;
    }

    /** Saving needs Wi-Fi when the user asked for Wi-Fi-only downloads. */
    public boolean canDownload() {
        // Without the Wi-Fi-only setting, any connection will do.
        if (!new UserPreferences(this).isDownloadOverWifiOnly()) {
            return NowMusicApi.hasInternet(this);
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With Wi-Fi-only set, only a connected Wi-Fi network counts, so on mobile data this
        // returns false.
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    public void showDownloadWarning(String color) {
        Toast.makeText(this, R.string.start_download_wifi_only, Toast.LENGTH_LONG).show();
    }

    public void showOfflineLimitReached() {
        Toast.makeText(this, R.string.start_offline_limit_reached, Toast.LENGTH_LONG).show();
    }

    /** Queues a song for saving; the saved-songs limit of 200 stays in force. */
    public void downloadSong(Song song) {
        // Queued songs count as if saved. 199 saved with none queued still passes (199 > 199 is
        // false), making 200; 199 saved with 1 queued is refused.
        if (MusicLibrary.getInstance().getSavedSongCount() + downloadQueue.size() > 199) {
            showOfflineLimitReached();
            return;
        }
        // When storage is short, the dialog shows and nothing is queued.
        if (!CacheManager.getInstance().hasSpaceForDownload(this)) {
            CacheManager.showInsufficientStorageDialog(this);
            return;
        }
        // The queue is a set, so a song already queued makes add return false and no second
        // download starts; matching uses Song's equals.
        if (downloadQueue.add(song)) {
            // The saved songs page lists the song as being saved (its onSongRemoved adds a downloading row).
            if (pageAdapter.getSavedSongsFragment() != null && pageAdapter.getSavedSongsFragment().isAdded()) {
                pageAdapter.getSavedSongsFragment().onSongRemoved(song);
            }
            // The result comes back through onSongDownloaded or onSongDownloadFailed.
            SongDownloader.download(this, song);
        }
    }

    public void downloadCurrentSong() {
        if (playerController.getPlayingSong() != null) {
            downloadSong(playerController.getPlayingSong());
        }
    }

    /** Called by the downloader when a song is stored. */
    void onSongDownloaded(Song song) {
        // The order is: out of the queue, flagged as saved, added to the library, then stored for
        // the user.
        downloadQueue.remove(song);
        song.setSaved(true);
        MusicLibrary.addSavedSong(song);
        storeSavedSong(song, true);
        if (pageAdapter.getSavedSongsFragment() != null && pageAdapter.getSavedSongsFragment().isAdded()) {
            pageAdapter.getSavedSongsFragment().onSongDownloaded(song);
        }
        // A list's row shows the song saved (PlayingFragment's SavedStateEvent).
        EventBus.getDefault().post(new DownloadStateEvent(DownloadStateEvent.DownloadState.STATE_SAVED, (int) song.getId()));
    }

    void onSongDownloadFailed(Song song) {
        downloadQueue.remove(song);
        // The library records the failed song by id before the failure toast shows.
        MusicLibrary.getInstance().markSongFailedToDownload(song.getId());
        onDownloadFailed();
    }

    public void removeSongFromOffline(Song song) {
        // Also takes the song out of the queue if it was still being saved.
        downloadQueue.remove(song);
        MusicLibrary.getInstance().removeSavedSong(song);
        song.setSaved(false);
        storeSavedSong(song, false);
        // Both the downloader's file and the cached copy are deleted.
        SongDownloader.delete(this, song);
        CacheManager.getInstance().deleteCachedFile(song.getId());
        if (pageAdapter.getSavedSongsFragment() != null && pageAdapter.getSavedSongsFragment().isAdded()) {
            pageAdapter.getSavedSongsFragment().onRefresh();
            pageAdapter.getSavedSongsFragment().removeSong(song);
        }
    }

    /** Keeps (or drops) a saved song for the logged-in user in the local database: Song.savedByUsers and User.savedSongs. */
    private void storeSavedSong(Song song, boolean saved) {
        Realm realm = RealmManager.getRealm();
        User current = NowMusicApi.getCurrentUser();
        if (realm == null || current == null || current.getId() == null) {
            return;
        }
        realm.executeTransaction(r -> {
            User user = r.where(User.class).equalTo("id", current.getId()).findFirst();
            Song stored = r.where(Song.class).equalTo("id", song.getId()).findFirst();
            // With no user row, or when removing a song that was never stored, there is nothing to
            // change.
            if (user == null || (stored == null && !saved)) {
                return;
            }
            if (stored == null) {
                // On the first save of this song, it is copied into Realm.
                stored = r.copyToRealmOrUpdate(song);
            }
            // Links are removed first and re-added only when saved, so a repeated save never
            // doubles them.
            user.getSavedSongs().remove(stored);
            stored.getSavedByUsers().remove(user);
            if (saved) {
                user.getSavedSongs().add(stored);
                stored.getSavedByUsers().add(user);
            }
        });
    }

    /** The logged-in user's saved songs, as stored for the user in the local database, become the library's. */
    private void loadSavedSongs() {
        Realm realm = RealmManager.getRealm();
        User current = NowMusicApi.getCurrentUser();
        User user = realm == null || current == null || current.getId() == null ? null
                : realm.where(User.class).equalTo("id", current.getId()).findFirst();
        // copyFromRealm gives detached copies, so the library's songs don't depend on the Realm
        // instance; with no user, the library gets an empty list.
        MusicLibrary.getInstance().loadSavedSongs(user == null ? new ArrayList<>() : realm.copyFromRealm(user.getSavedSongs()));
    }

    public void removeCurrentSongFromOffline() {
        if (playerController.getPlayingSong() != null) {
            removeSongFromOffline(playerController.getPlayingSong());
        }
    }

    public void removeOfflineSong(Song song) {
        removeSongFromOffline(song);
    }

    public void removeSavedSong(long songId) {
        // Iterates over a copy of the library's songs, because removeSongFromOffline changes them.
        for (Song song : MusicLibrary.getInstance().copySavedSongs()) {
            if (song.getId() == songId) {
                removeSongFromOffline(song);
                return;
            }
        }
        // The saved-songs list has taken the song off already (SavedSongsAdapter.onSongRemoved): its record and files go.
        Song removed = new Song(String.valueOf(songId));
        storeSavedSong(removed, false);
        SongDownloader.delete(this, removed);
        CacheManager.getInstance().deleteCachedFile(songId);
    }

    public void removeSavedSongs(ArrayList<Song> songs) {
        // The list is copied so the caller's list may change while the songs are removed.
        for (Song song : new ArrayList<>(songs)) {
            removeSongFromOffline(song);
        }
    }

    public void onAllSongsRemoved() {
        // Every pending save is dropped, and offline playback stops because its songs are gone.
        downloadQueue.clear();
        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            stopPlayback();
        }
    }

    public void onSavedSongsEmptied() {
        onAllSongsRemoved();
    }

    public void onSavedSongsShown() {
        // 1 is the saved songs page, for which the library tab lights up.
        currentScreen = 1;
        updateNavigation();
    }

    public void onSavedSongsOpened() {
        onSavedSongsShown();
    }

    public void onDownloadFailed() {
        Toast.makeText(this, R.string.start_download_failed, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- money

    /** The paywall (screen 21). */
    public void showSubscriptionScreen() {
        openScreen(21);
    }

    public void showSubscribeScreen() {
        showSubscriptionScreen();
    }

    /** The freemium pop-up for a premium-only feature; subscribers never see it. */
    public void showFreemiumDialog() {
        // A second pop-up is never stacked on a shown one; the flag clears through
        // setFreemiumDialogFlag or setFreemiumDialog(null).
        if (BillingManager.isCancelledSubscriber() || freemiumDialogShowing) {
            return;
        }
        freemiumDialog = FreemiumDialogFragment.newInstance(true, this, new ArrayList<>());
        if (freemiumDialog == null) {
            // No server pop-up matches: the dialog shows this app's own title and subtitle (below).
            freemiumDialog = new FreemiumDialogFragment();
        }
        Bundle args = freemiumDialog.getArguments() != null ? freemiumDialog.getArguments() : new Bundle();
        // Defaults are filled in only when the arguments carry no title, so a server pop-up keeps
        // its own texts.
        if (!args.containsKey("title")) {
            args.putString("title", getString(R.string.start_freemium_title));
            args.putString("subtitle", getString(R.string.start_freemium_subtitle));
            args.putBoolean("premium", true);
            freemiumDialog.setArguments(args);
        }
        // The flag is set before show, so a second call while the pop-up is showing returns at
        // once.
        freemiumDialogShowing = true;
        freemiumDialog.show(getFragmentManager(), "freemium");
    }

    public void setFreemiumDialogFlag(boolean showing) {
        freemiumDialogShowing = showing;
    }

    public void setFreemiumPopupVisible(boolean visible) {
        setFreemiumDialogFlag(visible);
    }

    public void setFreemiumDialog(FreemiumDialogFragment dialog) {
        freemiumDialog = dialog;
        // Clearing the dialog also clears the showing flag.
        if (dialog == null) {
            freemiumDialogShowing = false;
        }
    }

    public boolean isSkipPromptPending() {
        return skipPromptPending;
    }

    public void setSkipPromptPending(boolean pending) {
        skipPromptPending = pending;
    }

    public boolean isScrobblingPromptPending() {
        return scrobblingPromptPending;
    }

    public void setScrobblingPromptPending(boolean pending) {
        scrobblingPromptPending = pending;
    }

    /** Rewarded ads are offered to free users once an ad response is at hand. */
    public boolean isRewardedAdAvailable() {
        return !BillingManager.isCancelledSubscriber() && AdsManager.getInstance().getAdResponse() != null;
    }

    public void showRewardedAd() {
        if (isRewardedAdAvailable()) {
            // playAd only flags the ad for the next song.
            playAd();
        }
    }

    public void loadRewardedAd() {
        adController.requestAd();
    }

    public boolean isRewardAdAvailable() {
        return isRewardedAdAvailable();
    }

    public void showRewardAd() {
        showRewardedAd();
    }

    public void loadRewardAd() {
        loadRewardedAd();
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public AdController getAdController() {
        return adController;
    }

    public boolean isAdShowing() {
        return adPlaying;
    }

    /** The pending audio ad plays before the next song. */
    public void playAd() {
        if (BillingManager.isCancelledSubscriber()) {
            // For these users the pending ad is dropped instead of scheduled.
            adPending = false;
            return;
        }
        shouldPlayAd = true;
        adPending = false;
    }

    public boolean isAdFree() {
        return BillingManager.isCancelledSubscriber();
    }

    /** After a skip or a played song, the ad cadence decides whether an ad is due. */
    public void checkInterstitialAd(boolean songEnded, boolean songSkipped) {
        if (isAdFree()) {
            return;
        }
        // AdsManager.checkIfAdShouldBeShown decides, given this activity and whether the song was
        // skipped.
        AdsManager.getInstance().checkIfAdShouldBeShown(this, songSkipped);
    }

    public boolean canSkipFreely() {
        // Skips are free for users for whom isCancelledSubscriber is true, in offline mode, and
        // for queues from FROM_UNLOCK.
        return BillingManager.isCancelledSubscriber() || PlayerController.isOfflineMode()
                || PlayerController.isFromCategory(FromCategory.FROM_UNLOCK);
    }

    public boolean isSkipLimitReached() {
        return skipLimiter.isLimitReached();
    }

    public void showSkipLimitDialog() {
        skipPromptPending = true;
        showFreemiumDialog();
    }

    public void showSkipLimitMessage() {
        showSkipLimitDialog();
    }

    public void updateSkipState(boolean reset, boolean skipped) {
        // Skips are blocked only when they aren't free and the hour's count has reached
        // SKIP_LIMIT.
        skipBlocked = !canSkipFreely() && skipLimiter.isLimitReached();
    }

    public boolean isSkipBlocked() {
        return skipBlocked;
    }

    public SkipLimiter getSkipLimiter() {
        return skipLimiter;
    }

    // ---------------------------------------------------------------- helpers the screens reach

    public interface DeepLinkListener {
        void onInvalidDeepLink();
    }

    /** The song the player holds. */
    public static class PlayerState {
        public Song currentSong;
    }

    /** The player panel. */
    public class PlayerView {
        public void reset() {
            resetPlayer();
        }
    }

    public class MiniPlayer {
        public boolean isVisible() {
            // Counts as visible only when collapsed to the bar; hidden and full screen both count
            // as not visible.
            return slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        }
    }

    /** The "playing from" line of the player bar. */
    public class NowPlayingBar {
        public void setPlayingFrom(String label, long categoryId, String categoryTitle) {
            // The category id and title go into PlayerController's static fields as well as into
            // the label.
            PlayerController.categoryId = categoryId;
            PlayerController.categoryTitle = categoryTitle;
            TextView playingFrom = findViewById(R.id.player_playing_from);
            // A null title leaves just the label and a space; with label 'Playing from' and title
            // 'Top 40' it reads 'Playing from Top 40'.
            playingFrom.setText(label + " " + (categoryTitle == null ? "" : categoryTitle));
        }
    }

    /** The audio service as the playlist screens drive it. */
    public class PlayerService {
        /**
         * serviceConnection sets and clears this field.
         */
        public MediaPlayerHelper mediaPlayerHelper;
        private final QueueInfo queueInfo = new QueueInfo();

        public void setQueue(List<Song> songs, int playlistIndex, String playlistName) {
            // The list is copied, so the caller may change its own afterwards; the queue is marked
            // as coming from online playlists.
            playerController.playSongs(new ArrayList<>(songs), FromCategory.FROM_ONLINE_PLAYLISTS, playlistIndex, playlistName);
        }

        /** The controller's shuffle toggle. */
        public void toggleShuffle() {
            playerController.onPlaybackEnded();
        }

        public void setRepeatMode(int repeatMode) {
            playerController.setRepeatMode(repeatMode);
        }

        public void pause() {
            playerController.pausePlaybackIfPlaying();
        }

        public void resume() {
            playerController.startPlayback();
        }

        public void setAnalyticsValues(AnalyticsSongValues values) {
            playerController.setAnalyticsValues(values);
        }

        public QueueInfo getQueueInfo() {
            return queueInfo;
        }
    }

    public static class QueueInfo {
        public void setPlaylistName(String name) {
            // Writes the controller's shared category title, the same field NowPlayingBar sets.
            PlayerController.categoryTitle = name;
        }
    }

    /**
     * These are created with the activity; the getters above return these same instances.
     */
    private final SongAnalytics songAnalytics = new SongAnalytics();
    private final PlayerNavigator playerNavigator = new PlayerNavigator();
    private final Navigator navigator = new Navigator();
    private final DataManager dataManager = new DataManager();
    private final TabsManager tabsManager = new TabsManager();

    /** The analytics values sent with the next song played. */
    public class SongAnalytics {
        public void setSongValues(AnalyticsSongValues values) {
            playerController.setAnalyticsValues(values);
        }
    }

    public class PlayerNavigator {
        public PlayerBarFragment getPlayerFragment() {
            // Null until a player page registers itself with setCurrentPlayerFragment.
            return currentPlayerFragment;
        }
    }

    public class Navigator {
        private final PlaylistController playlistController = new PlaylistController();
        private final Displayer displayer = new Displayer();

        public PlaylistController getPlaylistController() {
            return playlistController;
        }

        public PlayerNavigator getPlayerNavigator() {
            return playerNavigator;
        }

        public Displayer getDisplayer() {
            return displayer;
        }
    }

    /** The online playlists page as the playlist screens drive it. */
    public class PlaylistController {
        public void refreshPlaylists() {
            // Reloads from the local store only; no server request is made.
            loadOnlinePlaylists(false);
        }

        /** The rename / delete pop-up over the playlists page. */
        public void openPlaylistEditor(String uuid) {
            Fragment page = pageAdapter.getOnlinePlaylistsFragment();
            if (page != null && page.isAdded()) {
                // Added to the page's child back stack as EditOnlinePlaylistFragment, so
                // onBackPressed pops it as one of the page's drill-downs.
                page.getChildFragmentManager().beginTransaction()
                        .add(R.id.container_fragments_online_playlists, EditOnlinePlaylistFragment.newInstance(uuid))
                        .addToBackStack("EditOnlinePlaylistFragment")
                        .commitAllowingStateLoss();
            }
        }

        public void closePlaylist() {
            Fragment page = pageAdapter.getOnlinePlaylistsFragment();
            // Pops the page's top drill-down, if there is one.
            if (page != null && page.isAdded() && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
                page.getChildFragmentManager().popBackStack();
            }
        }

        /** Sends a playlist's name and track order to the server: created when it has no back-end id. */
        public void syncPlaylist(String uuid) {
            OnlinePlaylist playlist = findOnlinePlaylist(uuid);
            // For an unknown UUID or when offline, nothing is sent and the playlist's synced flag
            // stays as it is.
            if (playlist == null || !NowMusicApi.hasInternet(BaseActivity.this)) {
                return;
            }
            ArrayList<Song> songs = playlist.getPlaylistSongs();
            // Song ids are sent in playlist order, such as [12, 7, 40].
            long[] songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songIds[i] = songs.get(i).getId();
            }
            NowMusicApi api = new NowMusicApi(BaseActivity.this);
            // The playlists page gets the answer when it is a RequestListener; otherwise no
            // listener is set.
            if (pageAdapter.getOnlinePlaylistsFragment() instanceof RequestListener) {
                api.setResponseListener((RequestListener) pageAdapter.getOnlinePlaylistsFragment());
            }
            // A back-end id of -1 means the server has no copy yet, so the playlist is created;
            // otherwise it is updated by its back-end id.
            if (playlist.getPlaylistBackEndId() == -1) {
                api.createPlaylist(playlist.getName(), playlist.getUUID(), songIds);
            } else {
                api.createOrUpdatePlaylist(playlist.getPlaylistBackEndId(), playlist.getName(), playlist.getUUID(), songIds);
            }
        }
    }

    public class DataManager {
        public PlaylistController getPlaylistManager() {
            // Returns the same controller that the Navigator holds.
            return navigator.getPlaylistController();
        }
    }

    /** The total duration shown on the saved-songs tab. */
    public class Displayer {
        public void showTotalDuration(String duration) {
            // Goes through tabsManager to the saved-songs duration label.
            tabsManager.getSavedTab().setDuration(duration);
        }
    }

    public class TabsManager {
        private final SavedTab savedTab = new SavedTab();

        public SavedTab getSavedTab() {
            return savedTab;
        }
    }

    public class SavedTab {
        public void setDuration(String duration) {
            TextView label = findViewById(R.id.saved_songs_duration);
            label.setText(duration);
        }
    }

    /** The audio-ad cadence of the free tier (AdsManager's counters). */
    public class AdController {
        public boolean isLimitReached() {
            // The limit is reached while AdsManager has swiping disabled, for any user not covered
            // by isCancelledSubscriber.
            return !BillingManager.isCancelledSubscriber() && AdsManager.getInstance().getSwipingDisabled();
        }

        public void onSkip(android.app.Activity activity, boolean skipped) {
            checkInterstitialAd(false, skipped);
        }

        public AdResponse getAdResponse() {
            return AdsManager.getInstance().getAdResponse();
        }

        /** Loads a rewarded ad: the SDK's answer is kept for showRewardedAd, which plays it before the next song. */
        void requestAd() {
            com.obleno.sdk.csapi.AdsLoader loader = com.obleno.sdk.OblenoSDK.getAdsLoader();
            // No request is made when there is no loader, for a user without ads, or when an
            // answer is already held, so at most one answer waits.
            if (BillingManager.isCancelledSubscriber() || loader == null || AdsManager.getInstance().getAdResponse() != null) {
                return;
            }
            com.obleno.sdk.csapi.AdRequestParameters parameters = new com.obleno.sdk.csapi.AdRequestParameters();
            parameters.zoneId = "YOUR_AD_ZONE_ID";
            parameters.referrer = "http://melody-tunes.example";
            parameters.protocolVersion = "2.0";
            loader.requestAd(parameters, new com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface() {
                @Override
                public void onResponseReady(AdResponse adResponse) {
                    // The answer is kept in AdsManager, where isRewardedAdAvailable looks for it.
                    AdsManager.getInstance().adResponse = adResponse;
                }

                // An error leaves no answer stored, so the next loadRewardedAd call asks again.
                @Override
                public void onResponseError(com.obleno.sdk.OblenoSDKError error) {
                }
            });
        }
    }

    public class AdManager {
        /** Radio shows free users an ad before the station: it plays before the next song. */
        public void showAd(android.app.Activity activity, boolean rewarded) {
            if (BillingManager.isCancelledSubscriber()) {
                return;
            }
            // The ad is marked pending first; while an ad is already playing it stays pending
            // instead of being scheduled now.
            adPending = true;
            if (!adPlaying) {
                playAd();
            }
        }
    }

    /** Free users' skips: SKIP_LIMIT in each 60-minute session, counted in UserPreferences. */
    public class SkipLimiter {
        public boolean isLimitReached() {
            if (BillingManager.isCancelledSubscriber()) {
                return false;
            }
            UserPreferences prefs = new UserPreferences(BaseActivity.this);
            // An hour that has run out is reset before counting, so an old count doesn't block.
            resetSessionIfOver(prefs);
            String skips = prefs.getNumberOfSkips();
            // A missing or empty count reads as 0; once 6 skips are counted, the limit is reached.
            int count = skips == null || skips.isEmpty() ? 0 : Integer.parseInt(skips);
            return count >= SKIP_LIMIT;
        }

        /** Starts the hour on the first skip; the skip itself is counted by the caller. */
        public void registerSkip(Context context, boolean skipped) {
            UserPreferences prefs = new UserPreferences(context);
            resetSessionIfOver(prefs);
            String start = prefs.getStartSessionTime();
            // The hour starts at the first skip after a reset, not at every skip.
            if (start == null || start.isEmpty()) {
                prefs.setStartSessionTime(String.valueOf(System.currentTimeMillis()));
            }
            // Refreshes the cached skipBlocked.
            updateSkipState(false, skipped);
        }

        private void resetSessionIfOver(UserPreferences prefs) {
            String start = prefs.getStartSessionTime();
            // For example, with a start of 1,000,000 ms and now at 4,600,000 ms, 3,600,000 ms have
            // passed, so the start and the count are cleared and the next skip begins a new hour.
            if (start != null && !start.isEmpty() && System.currentTimeMillis() - Long.parseLong(start) >= SKIP_SESSION_MS) {
                prefs.setStartSessionTime("");
                prefs.setNumberOfSkips("0");
            }
        }
    }
}
