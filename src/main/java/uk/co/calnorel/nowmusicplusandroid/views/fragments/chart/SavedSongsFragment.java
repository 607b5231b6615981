/*
 * Shows the saved (offline) songs as a list under a header with play, pause, shuffle and repeat
 * controls, a search bar that filters by artist or title, a packshot banner of up to 16 songs, a
 * total-duration label and a progress bar for songs still being saved. The local savedSongs list
 * is filled from MusicLibrary when the adapter is first built, and it feeds the adapter, the
 * banner and the duration sum; the removal paths update it together with MusicLibrary and the
 * activity. Download callbacks count pendingCount down to zero, while a one-second Timer, started
 * from the debounced scheduleAdapterRefresh, redraws the progress bar while the page is visible.
 * onCreateView must run initViews before any method that touches views, and setMenuVisibility
 * drives refreshes and timer cancellation as the pager page is shown or left.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.chart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.search.adapters.SavedSongsAdapter;
import app.playlist.adapters.SongPackshotAdapter;
import app.radio.ui.touch.DragStartListener;
import app.radio.ui.touch.RadioItemTouchCallback;
import app.analytics.AnalyticsTracker;
import app.analytics.PlayerController;
import app.analytics.NowMusicApi;
import app.analytics.MusicLibrary;
import app.analytics.transport.SongListener;
import app.billing.BillingManager;
import app.prefs.UserPreferences;
import app.realm.RealmManager;
import common.handler.DelayHandler;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.ToastDialog;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackEvent;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * One instance handles header taps, search text edits, drag starts and SongListener download
 * callbacks, so all of these reach the same fields below.
 */
public class SavedSongsFragment extends BaseFragment implements View.OnClickListener, SongListener, DragStartListener, TextWatcher {

    /**
     * Songs still waiting to be saved and the size of the current batch; the progress bar shows
     * maxCount - pendingCount of maxCount, so 2 pending out of 5 reads "Saving 3 of 5". The
     * download callbacks reset both to 0 once the last pending song finishes.
     */
    public int pendingCount;
    public int maxCount;
    /**
     * Total length in seconds: formatTotalDuration divides it by 3600 and 60.
     * calculatePlaylistDuration's background sum fills it, and addSongDuration and onSongRemoved2
     * adjust it per song.
     */
    private long playlistDuration;
    /**
     * Set through setSearchActive from afterTextChanged; while true, refreshEmptyState shows the
     * no-results layout instead of the full empty state.
     */
    private boolean searching;
    private CustomRecyclerView recyclerView;
    private CustomRecyclerView.PreCachingLayoutManager layoutManager;
    private SavedSongsAdapter songAdapter;
    private EditText searchBar;
    private ConstraintLayout noResultsLayout;
    private ItemTouchHelper swipeHelper;
    private TextView downloadingText;
    private RecyclerView bannerRecyclerView;
    private TextView totalDurationText;
    private ProgressBar downloadProgressBar;
    private LinearLayout pausedContainer;
    private RelativeLayout menuEditContainer;
    private RelativeLayout parentContainer;
    /**
     * Guard for scheduleAdapterRefresh: it becomes true when the delayed refresh runs, so later
     * calls return at once until setMenuVisibility(false) or scrollToSong clears it.
     */
    private boolean scheduled = false;
    /**
     * Debounces the 100 ms refresh in scheduleAdapterRefresh: each call removes the earlier
     * pending run before posting a new one.
     */
    private DelayHandler refreshDebouncer = new DelayHandler();
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView headerHollowButton;
    private ProgressBar headerProgressBar;
    /**
     * Reset from computeVerticalScrollOffset on every scroll state change and advanced by dy in
     * onScrolled between changes.
     */
    private int scrollOffset = 0;
    /**
     * Holds the 5-second delayed discardSongs posted by removeAllSongs; the undo listener cancels
     * it.
     */
    private DelayHandler undoDebouncer;
    /**
     * Becomes true once a fling has animated the search bar to 40dp; collapseSearchBar sets it
     * back to false with zero height, so the next fling runs the animation again.
     */
    private boolean searchBarCollapsed = false;
    /**
     * Read by discardSongs: false commits the removal, true restores the removed rows instead. The
     * undo listener sets it to true and removeAllSongs sets it to false.
     */
    private boolean removeAllPending = false;
    private View lineBelowProgress;
    private RelativeLayout headerControls;
    private ConstraintLayout noOfflineSongsLayout;
    private RelativeLayout playlistBanner;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * Snapshot of the adapter's real songs taken by removeAllSongs; the undo listener puts it back
     * and discardSongs removes it for good.
     */
    private ArrayList<Song> removedSongs;
    /**
     * At most one timer runs, since startProgressTimer returns while this is non-null; it is
     * cancelled and nulled when the last pending song finishes, when the page is hidden and in
     * onDestroy.
     */
    private Timer progressTimer;
    private View rootView;
    /**
     * pendingUpdate and pendingSong record a scrollToSong call made before listReady;
     * setupRecyclerView replays it once the list is attached.
     */
    private boolean pendingUpdate = false;
    private boolean listReady = false;
    private Song pendingSong;
    /**
     * Copied from setMenuVisibility; scheduleAdapterRefresh starts the progress timer only while
     * this is true.
     */
    private boolean visibleToUser;
    private ArrayList<Song> savedSongs = new ArrayList<>();

    /**
     * Returns the selected song's index in getRealSongs, or 0 when there is no adapter or no
     * selection. indexOf gives -1 if the selected song is not among the real songs.
     */
    private int getCurrentSongPosition() {
        Song currentSong = songAdapter != null ? songAdapter.getSelectedSong() : null;

        if (currentSong != null) {
            return songAdapter.getRealSongs().indexOf(currentSong);
        }

        return 0;
    }

    /**
     * Sets the search bar height to 0 and clears searchBarCollapsed, so the next fling in the
     * scroll listener grows it back to 40dp.
     */
    private void collapseSearchBar() {
        searchBarCollapsed = false;

        ViewGroup.LayoutParams layoutParams = searchBar.getLayoutParams();
        layoutParams.height = 0;

        searchBar.setLayoutParams(layoutParams);
        searchBar.invalidate();


    }

    /**
     * setupRecyclerView runs before noOfflineSongsLayout is looked up, so its setEmptyState call
     * returns without effect on this pass. The empty or filled look is applied later by
     * setMenuVisibility, refreshEmptyState and the download callbacks.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recycler);

        recyclerView.setNestedScrollingEnabled(true);
        setupRecyclerView();

        RelativeLayout backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        menuEditContainer = rootView.findViewById(R.id.menu_edit_container);
        menuEditContainer.setOnClickListener(this);

        // lineBelowProgress is looked up only on tablets, and each later use of it is behind the
        // same isTablet check.
        if (Utils.isTablet(getActivity())) {
            lineBelowProgress = rootView.findViewById(R.id.line_below_saved_progressbar);
        }

        downloadProgressBar = rootView.findViewById(R.id.progressbar_saved_songs);
        downloadingText = rootView.findViewById(R.id.downloading_progressbar_text);
        pausedContainer = rootView.findViewById(R.id.download_paused_container);
        pausedContainer.setVisibility(View.GONE);

        parentContainer = rootView.findViewById(R.id.parent);
        parentContainer.setVisibility(View.GONE);


        searchBar = rootView.findViewById(R.id.search_bar_offline);
        searchBar.addTextChangedListener(this);
        downloadingText = rootView.findViewById(R.id.downloading_progressbar_text);
        RelativeLayout downloadingConnectionContainer = rootView.findViewById(R.id.downloading_connection_container);

        headerControls = rootView.findViewById(R.id.header_offline_controls);

        // appBarLayout and toolbar exist only on phones; every use in this class sits behind a
        // !isTablet check, so on tablets they stay null.
        if (!Utils.isTablet(activity)) {
            appBarLayout = rootView.findViewById(R.id.app_bar_layout);
            appBarLayout.setExpanded(true, true);
            toolbar = rootView.findViewById(R.id.toolbar);
        }

        playlistBanner = rootView.findViewById(R.id.playlist_banner);
        TextView playlistName = playlistBanner.findViewById(R.id.playlist_name_in_offline);
        totalDurationText = rootView.findViewById(R.id.libraryOfflineTotalText);
        // The background duration sum started in setupRecyclerView may still be running, so this
        // shows only what has been added so far; the sum's completion updates the tab label.
        totalDurationText.setText(formatTotalDuration());

        updateHeaderAlpha();

        noResultsLayout = rootView.findViewById(R.id.no_results_layout);

        bannerRecyclerView = rootView.findViewById(R.id.banner);

        noResultsLayout.setVisibility(View.GONE);

        noOfflineSongsLayout = rootView.findViewById(R.id.no_offline_songs);

        shuffleButton = headerControls.findViewById(R.id.headerShuffleBtn);
        shuffleButton.setOnClickListener(this);

        repeatButton = headerControls.findViewById(R.id.headerRepeatBtn);
        repeatButton.setOnClickListener(this);

        playButton = headerControls.findViewById(R.id.headerPlayBtn);
        playButton.setOnClickListener(this);
        pauseButton = headerControls.findViewById(R.id.headerPauseBtn);
        pauseButton.setOnClickListener(this);

        headerProgressBar = headerControls.findViewById(R.id.headerProgressBar);

        headerHollowButton = headerControls.findViewById(R.id.headerHollowBtn);

        totalDurationText.setText(formatTotalDuration());

        if (!Utils.isTablet(activity)) {
            // Fades the banner as the app bar collapses: with a scroll range of 300 and an offset
            // of -150, alpha is 1 - 150/300 = 0.5. Fully collapsed gives 0 and fully expanded
            // gives 1.
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
                if (Math.abs(verticalOffset) == appBarLayout1.getTotalScrollRange()) {
                    playlistBanner.setAlpha(0);
                } else if (verticalOffset == 0) {
                    playlistBanner.setAlpha(1);
                } else {
                    double alpha = 1 - ((double) Math.abs(verticalOffset) / appBarLayout1.getTotalScrollRange());
                    playlistBanner.setAlpha((float) alpha);
                }
            });
        }


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only SCROLL_STATE_SETTLING, the fling that follows a release, starts the
                // animations; a plain drag does not.
                boolean scrolling = newState == RecyclerView.SCROLL_STATE_SETTLING;

                // Runs once per collapse cycle because searchBarCollapsed stays true until
                // collapseSearchBar; an empty list never grows the search bar.
                if (scrolling && !searchBarCollapsed && savedSongs != null && !savedSongs.isEmpty()) {
                    searchBarCollapsed = true;
                    // Animates the bar from its current measured height to 40dp over 400 ms by
                    // rewriting the layout height on each frame.
                    ValueAnimator anim = ValueAnimator.ofInt(searchBar.getMeasuredHeight(), (int) Utils.dpToPx(40f, activity));
                    anim.addUpdateListener(valueAnimator -> {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = searchBar.getLayoutParams();
                        layoutParams.height = val;

                        // On tablets the bar is also made visible on each frame, since its height
                        // alone may not show it there.
                        if (Utils.isTablet(activity)) {
                            searchBar.setVisibility(View.VISIBLE);
                        }

                        searchBar.setLayoutParams(layoutParams);
                    });
                    anim.setDuration(400);
                    anim.start();

                    if (!Utils.isTablet(activity)) {
                        // On phones the header controls move from a 165dp to a 205dp top margin
                        // and the banner from 60dp to 100dp, both 40dp lower, which matches the
                        // height the search bar grows to.
                        ValueAnimator animMargins = ValueAnimator.ofInt((int) Utils.dpToPx(165f, activity), (int) Utils.dpToPx(205f, activity));
                        animMargins.addUpdateListener(valueAnimator -> {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) headerControls.getLayoutParams();
                            layoutParams.setMargins(0, val, 0, 0);
                            headerControls.setLayoutParams(layoutParams);

                        });

                        animMargins.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                LinearLayout infoLayout = rootView.findViewById(R.id.info_container);
                                CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) infoLayout.getLayoutParams();

                                layoutParams.setMargins(0, (int) Utils.dpToPx(300f, activity), 0, 0);
                                infoLayout.setLayoutParams(layoutParams);
                            }
                        });

                        animMargins.setDuration(400);
                        animMargins.start();


                    }


                    if (!Utils.isTablet( activity)) {
                        ValueAnimator animBanner = ValueAnimator.ofInt((int) Utils.dpToPx(60f, activity), (int) Utils.dpToPx(100f, activity));
                        animBanner.addUpdateListener(valueAnimator -> {
                            int val = (Integer) valueAnimator.getAnimatedValue();
                            CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) playlistBanner.getLayoutParams();
                            layoutParams.setMargins(0, val, 0, 0);
                            playlistBanner.setLayoutParams(layoutParams);

                        });

                        animBanner.setDuration(400);
                        animBanner.start();
                    }
                }

                // keep track of the scroll offset
                scrollOffset = recyclerView.computeVerticalScrollOffset();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Keeps scrollOffset current between state changes by adding each vertical delta.
                scrollOffset += dy;
            }
        });
    }

    /**
     * Zeroes the running total; the duration label changes only when a caller next formats it.
     */
    private void resetDuration() {
        playlistDuration = 0;
    }


    /**
     * The first tick runs at once (delay 0) and then every 1000 ms on the Timer thread; each tick
     * posts its view work to the UI thread and skips it while the activity is finishing.
     */
    private void startProgressTimer() {

        if (progressTimer != null)
            return;

        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        // With nothing pending, the progress area is hidden and maxCount reset,
                        // but the timer keeps ticking until someone cancels it.
                        if (pendingCount == 0) {
                            parentContainer.setVisibility(View.GONE);
                            maxCount = 0;

                            pausedContainer.setVisibility(View.GONE);

                            if (Utils.isTablet(getActivity())) {
                                lineBelowProgress.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // With maxCount 5 and pendingCount 2 the bar shows 3 of 5.
                            downloadProgressBar.setMax(maxCount);
                            downloadProgressBar.setProgress(maxCount - pendingCount);

                            // The network check picks the "Saving" or "Paused" wording on each
                            // tick, so the text follows connectivity changes within a second.
                            if (NowMusicApi.hasInternet((Activity) activity)) {
                                showSavingProgress();
                            } else {
                                showPausedProgress();
                            }
                        }
                    });
                }

            }
        }, 0, 1000);
    }

    /**
     * Applies the same banner fade as initViews, but only on phones with at least one saved song.
     * Each call registers one more listener on the app bar.
     */
    private void updateHeaderAlpha() {
        if (!Utils.isTablet(activity) && savedSongs != null && !savedSongs.isEmpty()) {
            appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
                if (Math.abs(verticalOffset) == appBarLayout1.getTotalScrollRange()) {
                    playlistBanner.setAlpha(0);
                } else if (verticalOffset == 0) {
                    playlistBanner.setAlpha(1);
                } else {
                    double alpha = 1 - ((double) Math.abs(verticalOffset) / appBarLayout1.getTotalScrollRange());
                    playlistBanner.setAlpha((float) alpha);
                }
            });
        }
    }

    private void showSavingProgress() {
        if (downloadingText != null) {
            // Locale.US keeps the numbers in ASCII digits whatever the device locale.
            downloadingText.setText(String.format(Locale.US, "Saving %d of %d", maxCount - pendingCount, maxCount));
        }
    }

    private void showPausedProgress() {
        if (downloadingText != null) {
            downloadingText.setText(String.format(Locale.US, "Paused %d of %d", maxCount - pendingCount, maxCount));
        }
    }

    /**
     * Adds a second touch helper that allows left swipes only, with drag directions 0, and draws
     * its own background and remove icon behind the row.
     */
    private void setupSwipeToRemove() {
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {

            Drawable background, removeIcon;
            Paint paint = new Paint();
            int screenWidth;
            boolean initialized;

            // Runs on the first onChildDraw, not at setup, so the drawables and screen width come
            // from the activity only when a swipe actually starts.
            private void initialize() {

                // set background color
                background = ContextCompat.getDrawable(activity, R.drawable.global_background);

                // set "Remove icon"
                removeIcon = ContextCompat.getDrawable(activity, R.drawable.remove_song);
                if (removeIcon != null) {
                    removeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                activity.getResources().getDimension(R.dimen.ic_clear_margin);

                paint.setColor(Color.WHITE);
                paint.setTextSize(16);

                // The screen width is kept so that onChildDraw can tell when a row has been swiped
                // fully off screen.
                Display display = activity.getWindowManager()
                        .getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                screenWidth = point.x;
                initialized = true;
            }

            // Returning false means this helper never reorders rows; dragging goes through
            // swipeHelper instead.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                final int swipedPosition = viewHolder.getAdapterPosition();

                SavedSongsAdapter adapter = (SavedSongsAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    // With undo on, the adapter only schedules the removal and keeps the row;
                    // otherwise the song is removed at once, the removal animated, and the player
                    // asked to refresh its queue when one exists.
                    boolean undoOn = adapter.isUndoEnabled();
                    NOWLog.logDebug("SavedSongsFragment - onSwiped - undoOn= " + undoOn);
                    AnalyticsTracker.getInstance().trackUiInteraction("swipe_remove_track", "NOW Saved", "Swipe");
                    if (undoOn) {
                        NOWLog.logDebug("SavedSongsFragment - adapter.pendingRemoval(swipedPosition)");
                        adapter.scheduleRemoval(swipedPosition);
                    } else {
                        adapter.removeSong(swipedPosition);
                        adapter.notifyItemRemoved(swipedPosition);
                        if (activity.getPlayerManager().player != null)
                            activity.getPlayerManager().player.refreshQueue();
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // -1 is RecyclerView.NO_POSITION: the holder is no longer bound to an item, so
                // nothing is drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                if (!initialized) {
                    initialize();
                }

                // A leftward swipe (negative dX) tints the row; any other state clears the tint so
                // recycled rows do not keep it.
                if (dX < 0) {
                    if (getContext() != null) {
                        viewHolder.itemView.setBackground(getContext().getResources().getDrawable(R.color.white_12_opacity));
                    }
                } else {
                    viewHolder.itemView.setBackground(null);
                }

                // Set location of the background
                background.setBounds(itemView.getRight() + (int) dX,
                        itemView.getTop() + 3, itemView.getRight(),
                        itemView.getBottom() + 3);
                // Draw the background
                background.draw(c);

                // The icon is drawn only once the row has moved more than 10px left, stretched
                // over the row's bounds.
                if (dX < -10) {
                    // Draw the remove icon
                    removeIcon.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    removeIcon.draw(c);
                }

                // When the row has travelled exactly one screen width, super.onChildDraw is
                // skipped, so the helper does not translate the row for that frame.
                if (Math.abs(dX) == screenWidth) {
                    return;
                }

                super.onChildDraw(c, recyclerView, viewHolder, dX,
                        dY, actionState, isCurrentlyActive);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returns 0 (no swipe) for the position equal to the item count, for footer,
                // instructions and header holders, for rows pending removal, for rows whose
                // disabler is visible, and whenever isCancelledSubscriber is false. In every other
                // case the LEFT direction from the constructor applies.
                int swipeFlags = 0;

                int position = viewHolder.getAdapterPosition();
                SavedSongsAdapter adapter = (SavedSongsAdapter) recyclerView.getAdapter();

                if (adapter != null && position == adapter.getItemCount()) {
                    return swipeFlags;
                }
                if (viewHolder instanceof SavedSongsAdapter.SavedSongsFooterHolder
                        || viewHolder instanceof SavedSongsAdapter.InstructionsHolder
                        || viewHolder instanceof SavedSongsAdapter.SavedSongsHeaderHolder) {
                    return swipeFlags;
                }

                if (adapter != null) {
                    if (adapter.isPendingRemoval(position)) {
                        return swipeFlags;
                    }
                }

                // Reaching this cast assumes that every remaining holder is a SongViewHolder; any
                // other holder type would throw a ClassCastException here.
                if (((SavedSongsAdapter.SongViewHolder) viewHolder).disabler.getVisibility() == View.VISIBLE) {
                    return 0;
                } else if (BillingManager.isCancelledSubscriber()) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return swipeFlags;
                }
            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    private void setupRecyclerView() {
        // The adapter and savedSongs are built only on the first call; when the view is recreated
        // later, the existing adapter is reattached and the duration is not summed again.
        if (songAdapter == null) {
            savedSongs.addAll(MusicLibrary.getInstance().getSavedSongs());
            songAdapter = new SavedSongsAdapter(getContext(), this, savedSongs, this);
            calculatePlaylistDuration(savedSongs);
            if (savedSongs.size() == 0) {
                setEmptyState(true);
            } else {
                setEmptyState(false);
            }
       }

        // A new layout manager is created on each call because the RecyclerView comes from a
        // freshly inflated view.
        layoutManager = recyclerView.new PreCachingLayoutManager(activity);

        layoutManager.setItemPrefetchEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(songAdapter);
        NOWLog.logDebug("SS testing200 : saved songs set adapter");
        if (recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().setAddDuration(400);
            recyclerView.getItemAnimator().setRemoveDuration(500);
            // A zero change duration makes notifyItemChanged rebinds show at once instead of
            // crossfading.
            recyclerView.getItemAnimator().setChangeDuration(0L);
        }
        // With a view cache of 0, rows leaving the screen go to the recycled pool and are rebound
        // whenever they come back.
        recyclerView.setItemViewCacheSize(0);
        // swipeHelper uses the adapter's RadioItemTouchCallback and serves startDrag;
        // setupSwipeToRemove then attaches a separate helper for swipe removal.
        RadioItemTouchCallback callback = new RadioItemTouchCallback(songAdapter);
        swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(recyclerView);
        recyclerView.setHasFixedSize(false);

        recyclerView.setDrawingCacheEnabled(true);

        // Action 2 is MotionEvent.ACTION_MOVE: during a move, parents are asked not to intercept
        // touches, and any other action lifts that request. Returning false leaves the
        // RecyclerView's own handling untouched.
        recyclerView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            switch (action) {
                case 2:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                default:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        setupSwipeToRemove();

        // From here scrollToSong can act directly; a song it stored earlier is replayed now.
        listReady = true;

        if (pendingUpdate) {
            pendingUpdate = false;
            scrollToSong(pendingSong);
        }
    }

    /**
     * Uses the first 16 saved songs. Fewer than 10 give a single horizontal row, otherwise two
     * rows, so 12 songs lay out as 2 rows of 6 columns.
     */
    private void updateBanner() {
        int maxBannerItems = 16;
        List<Song> bannerSongs;
        if (savedSongs.size() > maxBannerItems) {
            bannerSongs = savedSongs.subList(0, maxBannerItems);
        } else {
            bannerSongs = savedSongs.subList(0, savedSongs.size());
        }
        // The subList is a view over savedSongs, so it is copied to keep the banner adapter
        // independent of later changes to that list.
        ArrayList<Song> bannerSongsArray = new ArrayList<>(bannerSongs);

        SongPackshotAdapter songPackshotAdapter = new SongPackshotAdapter(activity, bannerSongsArray, true);

        GridLayoutManager manager;

        if (bannerSongsArray.size() < 10) {
            manager = new GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false);
        } else {
            manager = new GridLayoutManager(activity, 2, GridLayoutManager.HORIZONTAL, false);
        }

        bannerRecyclerView.setLayoutManager(manager);
        bannerRecyclerView.setAdapter(songPackshotAdapter);
    }

    /**
     * Case-insensitive substring match on artist or title: "ed" keeps both "Ed Sheeran" and "Red".
     * The adapter shows only the matches, while savedSongs itself is left whole.
     */
    private void filterSongs(String s) {
        ArrayList<Song> filteredSongs = new ArrayList<>();
        for (Song song : savedSongs) {
            if (song.getArtistName().toLowerCase().contains(s.toLowerCase()) || song.getTitle().toLowerCase().contains(s.toLowerCase())) {
                filteredSongs.add(song);
            }
        }
        songAdapter.replaceSongs(filteredSongs);

        if (filteredSongs.size() == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
        } else {
            noResultsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 5 seconds after removeAllSongs. With removeAllPending false it commits the removal:
     * analytics, empty state, zero duration, lists and storage cleared, and offline playback
     * stopped. Otherwise it puts the removed rows back into the adapter.
     */
    private void discardSongs(ArrayList<Song> removedSongs) {

        if (!removeAllPending) {
            AnalyticsTracker.getInstance().trackUiInteraction("cta_remove_all_tracks_saved", "NOW Saved", "Tap");
            AnalyticsTracker.getInstance().trackRemoveAllTracks();
            setEmptyState(true);
            resetDuration();
            playlistDuration = 0;
            activity.onAllSongsRemoved();

            // The Saved tab label is set straight to the zero-minutes string rather than
            // recomputed, since the total has just been cleared.
            activity.getTabsManager().getSavedTab().setDuration(getResources().getString(R.string.zero_minutes_label));

            collapseSearchBar();

            removeSongs(removedSongs);

            if (activity != null) {
                UserPreferences prefs = new UserPreferences(activity);
                // The stored saved-songs reference in UserPreferences is overwritten, so it no
                // longer points at the removed songs.
                prefs.saveSavedSongsReference("");

                // Playback is stopped only if the player is running the offline list; the player
                // view is reset, the playing flag cleared and the category reset, so other sources
                // keep playing.
                if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
                    activity.stopPlayback();
                    activity.playerView.reset();
                    if (activity.getPlayerManager().getPlayingSong() != null)
                        activity.getPlayerManager().getPlayingSong().setPlaying(false);
                    PlayerController.resetCategory();

                }

                removeAllPending = false;
            }

        } else {
            if (removedSongs != null) {
                songAdapter.setSongs(removedSongs);
            }
            songAdapter.updateFooterVisibility();
        }
    }

    /**
     * Rebinds the player's current song row, found by positionOf, and then the row at pos; each is
     * skipped when the adapter is missing or the index is negative.
     */
    private void refreshItem(int pos) {
        Song currentSong = null;
        if (activity != null && activity.getPlayerManager() != null)
            currentSong = activity.getPlayerManager().getCurrentSong();

        if (songAdapter != null) {
            int index = songAdapter.positionOf(currentSong);
            if (index >= 0 && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyItemChanged(index);
            }
        }

        if (recyclerView.getAdapter() != null) {

            recyclerView.getAdapter().notifyItemChanged(pos);
        }
    }

    private void calculatePlaylistDuration(ArrayList<Song> savedSongs) {

        // copyFromRealm makes detached copies on the calling thread, which lets the worker thread
        // read songs outside Realm's thread confinement.
        List<Song> songs = RealmManager.getRealm().copyFromRealm(savedSongs);

        // Sum the durations off the UI thread
        Thread calcThread = new Thread(() -> {

            NOWLog.logDebug("SS testing200 : setPlaylistInitialDuration initial " + playlistDuration);

            for (Song song : songs) {
                // Songs still downloading are skipped. For the others the length comes from the
                // stored duration if positive, else from the file-size estimate, else from
                // Utils.getSongDuration divided by 1000.
                if (!song.getDownloading()) {

                    int durationEstimate;

                    if (song.getSongDuration() > 0) {
                        durationEstimate = song.getSongDuration();
                        NOWLog.logDebug("SS testing200 : add from song.getSongDuration() " + song.getSongDuration());
                    } else {
                        durationEstimate = getSongDurationEstimate(song);

                        if (durationEstimate != 0) {
                            NOWLog.logDebug("SS testing200 : add from song bytes " + durationEstimate);
                        } else {
                            durationEstimate = Utils.getSongDuration(song) / 1000;
                            NOWLog.logDebug("SS testing200 : add from Utils " + durationEstimate);
                        }



                    }

                    playlistDuration += durationEstimate;

                    if (activity != null) {
                        int finalDurationEstimate = durationEstimate;
                        // The estimate is written on the UI thread onto the detached copy; indexOf
                        // finds that same element in songs.
                        activity.runOnUiThread(() -> {
                            Song listSong = songs.get(songs.indexOf(song));
                            listSong.setSongDuration(finalDurationEstimate);
                        });
                    }

                    NOWLog.logDebug("SS testing200 : after " + playlistDuration);

                }
            }

            if (activity != null) {
                activity.runOnUiThread(() -> {

                    // The tab label is always updated. The header row (index 0) and the adapter's
                    // durations are refreshed only when the first visible item is 0, so a list
                    // scrolled further down keeps its rows as they are.
                    activity.getTabsManager().getSavedTab().setDuration(formatTotalDuration());

                    //notify the header change at index 0
                    if (recyclerView != null && songAdapter != null && layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0) {
                        NOWLog.logDebug("SS testing200 : setPlaylistInitialDuration notify saved songs header change");
                        songAdapter.notifyItemChanged(0);
                        songAdapter.updateDurations(songs);
                    }
                });
            }

        });

        calcThread.start();
    }

    /**
     * Adds only the file-size estimate, and only if it is non-zero and the song is not
     * downloading; the label is reformatted either way.
     */
    private void addSongDuration(Song song) {
        if (getSongDurationEstimate(song) != 0 && !song.getDownloading()) {
            playlistDuration += getSongDurationEstimate(song);
        }
        if (totalDurationText != null)
            totalDurationText.setText(formatTotalDuration());
    }

    /**
     * Integer division: 8,000,000 bytes gives 8,000,000 / 1000 = 8000, then 8000 / 40 = 200
     * seconds. Files under 40,000 bytes give 0, which callers treat as no estimate.
     */
    private int getSongDurationEstimate(Song song) {
        return (song.getFileSize() / 1000 / 40) ;
    }

    /**
     * Takes no arguments; all state is built in onCreateView and setMenuVisibility.
     */
    public static SavedSongsFragment newInstance() {
        SavedSongsFragment fragment = new SavedSongsFragment();
        return fragment;
    }

    /**
     * Before the list is ready, only the song is stored. After that, once 1500 ms have passed, it
     * finds the song by id in the adapter's deduplicated list and taps its row through
     * onSongClicked. Duplicates are matched by the last occurrence, since the loop does not stop
     * early.
     */
    private void scrollToSong(Song song) {

        if (!listReady) {
            pendingSong = song;
            pendingUpdate = true;
        } else {
            recyclerView.postDelayed(() -> {
                int position = -1;
                ArrayList<Song> allSongs = songAdapter.removeDuplicateSongs();
                int counter = -1;

                for (Song song1 : allSongs) {
                    counter++;
                    if (song.getId() == song1.getId()) {
                        position = counter;
                    }
                }

                if (position != -1) {
                    // Adapter position is list index + 1 because row 0 holds the header. The
                    // holder exists only if that row is laid out, so an off-screen song is not
                    // tapped.
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position + 1);
                    if (holder instanceof SavedSongsAdapter.SongViewHolder) {
                        songAdapter.onSongClicked((SavedSongsAdapter.SongViewHolder) holder, song);
                        // Clearing scheduled before scheduleAdapterRefresh lets that refresh run
                        // even if one already ran.
                        scheduled = false;
                        scheduleAdapterRefresh();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Used for a failed download: the row is removed and the pending count drops. If pendingCount
     * is still above 0 the progress stays; otherwise it is hidden, the timer cancelled and the
     * counters zeroed.
     */
    private void removeDownloadingSong(Song song) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (songAdapter != null) {
                    songAdapter.removeSong(songAdapter.positionOf(song));
                    pendingCount--;
                    if (parentContainer != null) {
                        if (pendingCount > 0) {
                            parentContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentContainer.setVisibility(View.GONE);
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer = null;
                            }
                            pendingCount = 0;
                            maxCount = 0;
                        }
                    }
                }

                // With subtractPending false, only the adapter's header state is refreshed; the
                // empty state is left alone.
                refreshEmptyState(false);
            });
        }
    }

    /**
     * Shows the paused text and panel. On tablets the divider under the progress bar is hidden
     * while the panel shows.
     */
    public void showDownloadPaused() {
        showPausedProgress();
        if (pausedContainer != null) {
            pausedContainer.setVisibility(View.VISIBLE);

            if (Utils.isTablet(getActivity())) {
                lineBelowProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The pause button shows only while the offline list is the playing source and playback is
     * running; every other case shows play.
     */
    public void updatePlayPauseState() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) && isPlaying()) {
                    Utils.showPauseState(activity, playButton, pauseButton, headerProgressBar);
                } else {
                    Utils.showPlayState(activity, playButton, pauseButton, headerProgressBar);
                }
            });
        }
    }

    /**
     * swipeHelper is created in setupRecyclerView, so drags can only start once the list has been
     * set up.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder rv) {
        swipeHelper.startDrag(rv);
    }

    /**
     * Removes the songs from the activity, the local list and MusicLibrary's list, then rebuilds
     * the banner. The adapter's rows are not touched here.
     */
    public void removeSongs(ArrayList<Song> removedSongs) {
        activity.removeSavedSongs(removedSongs);
        savedSongs.removeAll(removedSongs);
        MusicLibrary.getInstance().getSavedSongs().removeAll(removedSongs);
        updateBanner();
    }

    @Override
    public void onSongChosen(Song song) {
        // In this class the callback is handled as a failed download: the row is removed, the
        // adapter marks the song failed and the activity is told.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                NOWLog.logDebug("download failed saved songs fragment " + song.getId());
                removeDownloadingSong(song);
                getSongAdapter().markDownloadFailed(song);
                activity.onDownloadFailed();
            });
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // On phones, any text collapses the app bar, drops the toolbar's bottom margin from 80dp
        // to 0 and hides the header controls; clearing the text reverses all of this and hides the
        // no-results layout.
        if (!Utils.isTablet(activity)) {
            if (searchBar.getText().length() > 0) {
                appBarLayout.setExpanded(false, true);
                appBarLayout.setActivated(false);
                CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, (int) Utils.dpToPx(0f, activity));
                toolbar.setLayoutParams(layoutParams);
                headerControls.setVisibility(View.GONE);
            } else {
                appBarLayout.setExpanded(true, true);
                appBarLayout.setActivated(true);
                CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, (int) Utils.dpToPx(80f, activity));
                toolbar.setLayoutParams(layoutParams);
                headerControls.setVisibility(View.VISIBLE);
                noResultsLayout.setVisibility(View.GONE);
            }
        }

        // Non-empty text filters the list; empty text gives the adapter back the whole savedSongs
        // list and ends search mode.
        if (!editable.toString().isEmpty()) {
            filterSongs(editable.toString());
            setSearchActive(true);
        } else {
            songAdapter.replaceSongs(savedSongs);
            setSearchActive(false);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        super.onIndexChanged(index);
        // The index is passed on as the repeat mode, so only values 1, 2 and 3 change the icon.
        updateRepeatIcon(index);
    }

    /**
     * Replaces the local list's contents and the banner; the adapter's rows are left as they are.
     */
    public void replaceSongs(ArrayList<Song> filteredSongs) {
        savedSongs.clear();
        savedSongs.addAll(filteredSongs);
        updateBanner();
    }

    @Override
    public void onSongRemoved(Song song) {
        // A downloading row is added to the adapter on the UI thread, and the empty state is
        // cleared first so the list is visible to show it.
        super.onSongRemoved(song);
        setEmptyState(false);

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (songAdapter != null)
                    songAdapter.addDownloadingSong(song);
            });
        }
    }

    public void setSearchActive(boolean searchActive) {
        this.searching = searchActive;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Modes 1, 2 and 3 pick the off, all and one icons; any other value leaves the icon unchanged.
     */
    public void updateRepeatIcon(int repeatMode) {
        switch (repeatMode) {
            case 1:
                Utils.setRepeatOffIcon(getActivity(), repeatButton);
                break;
            case 2:
                Utils.setRepeatAllIcon(getActivity(), repeatButton);
                break;
            case 3:
                Utils.setRepeatOneIcon(getActivity(), repeatButton);
                break;
        }
    }

    @Override
    public void onSongUpdated(Song song) {
        // For a finished download, the row is marked downloaded and the pending count drops: 1
        // pending becomes 0, which hides the progress, cancels the timer and zeroes both counters.
        super.onSongUpdated(song);

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (songAdapter != null) {
                    songAdapter.markDownloaded(song);
                    pendingCount--;
                    if (parentContainer != null) {
                        if (pendingCount > 0) {
                            setEmptyState(false);
                            parentContainer.setVisibility(View.VISIBLE);
                        } else {
                            parentContainer.setVisibility(View.GONE);
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer = null;
                            }
                            pendingCount = 0;
                            maxCount = 0;
                        }
                    }
                }

                refreshEmptyState(false);
            });
        }
    }

    /**
     * Needs recyclerView, which exists only after initViews; setEmptyState is its caller here.
     */
    public void setNestedScrollingEnabled(boolean isEnabled) {
        recyclerView.setNestedScrollingEnabled(isEnabled);
    }

    @Override
    public void onSongPlay(Song song) {
        super.onSongPlay(song);
        // Clears pending messages on the base handler so earlier delayed work does not run against
        // this new play.
        handler.removeCallbacksAndMessages(null);

        // If the offline list is not the current source, or the song is not queued, all of
        // savedSongs is loaded as the queue from index 0 before playing. An empty adapter returns
        // without playing anything.
        if (!PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) || !activity.isSongQueued(song)) {

            if (songAdapter.getRealSongs().size() <= 0) {
                return;
            }

            activity.setStartSong(song);
            activity.getPlayerManager().playSongs(savedSongs, FromCategory.FROM_OFFLINE, 0, "OFFLINE");
        }
        activity.playSong(song);
    }

    /**
     * Does nothing until noOfflineSongsLayout exists. true hides the list (INVISIBLE, so it keeps
     * its layout space), shows "0m" and disables the controls; false shows the list with the
     * current total and enables them.
     */
    public void setEmptyState(boolean state) {
        if (noOfflineSongsLayout != null) {
            if (state) {
                setNestedScrollingEnabled(false);
                noOfflineSongsLayout.setVisibility(View.VISIBLE);
                menuEditContainer.setVisibility(View.GONE);
                totalDurationText.setText("0m");
                Utils.showPlayState(activity, playButton, pauseButton, headerProgressBar);
                Utils.disablePlayControls(activity, playButton, pauseButton, shuffleButton, repeatButton);

                if (recyclerView != null && recyclerView.getVisibility() != View.INVISIBLE)
                    recyclerView.setVisibility(View.INVISIBLE);

                activity.getTabsManager().getSavedTab().setDuration("0m");
            } else {
                setNestedScrollingEnabled(true);

                if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE)
                    recyclerView.setVisibility(View.VISIBLE);

                updateHeaderAlpha();
                menuEditContainer.setVisibility(View.VISIBLE);
                noOfflineSongsLayout.setVisibility(View.GONE);
                totalDurationText.setText(formatTotalDuration());

                Utils.enablePlayControls(activity, this, playButton, pauseButton, shuffleButton, repeatButton);
            }
        }
    }

    public void updateShuffleIcon(boolean shuffleModeOn) {
        if (shuffleModeOn) {
            Utils.setShuffleOnIcon(activity, shuffleButton);
        } else {
            Utils.setShuffleOffIcon(activity, shuffleButton);
        }
    }

    /**
     * Only when subtractPending is true and the adapter has no real songs: a search shows
     * no-results, otherwise the empty state shows if nothing is pending, and the activity is told
     * in both cases. The header state is refreshed in every case.
     */
    public void refreshEmptyState(boolean subtractPending) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                if (songAdapter != null) {
                    if (songAdapter.getRealSongs().size() == 0 && subtractPending) {
                        if (isSearching()) {
                            noResultsLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (pendingCount == 0) { //empty state when no pending songs to save
                                collapseSearchBar();
                                setEmptyState(true);
                            }
                        }
                        activity.onSavedSongsEmptied();
                    }
                    songAdapter.refreshHeaderState();
                }
            });
        }
    }

    /**
     * onEvent also calls this on PLAYBACK_PAUSED. The current song is marked and its row rebound,
     * and when the offline list is playing the header shows the play button.
     */
    @Override
    public void onShown() {
        super.onShown();

        if (songAdapter != null)
            songAdapter.markCurrentPlaying();

        refreshItem(getCurrentSongPosition());

        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            Utils.showPlayState(activity, playButton, pauseButton, headerProgressBar);
        }

        headerHollowButton.setVisibility(View.GONE);
    }

    /**
     * onEvent also calls this on PLAYBACK_RESUMED; when the offline list is playing, the header
     * switches to the pause button.
     */
    @Override
    public void onHidden() {
        super.onHidden();
        songAdapter.updateOfflinePlayback();

        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            Utils.showPauseState(activity, playButton, pauseButton, headerProgressBar);
        }

        headerHollowButton.setVisibility(View.GONE);
    }

    /**
     * Reached when playback stops or another source is playing; the adapter's playing marker is
     * cleared and the save progress bar hidden.
     */
    @Override
    public void onRefresh() {

        super.onRefresh();

        if (songAdapter != null) {
            songAdapter.stopPlaying();
        }

        downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * The shuffle icon follows PlayerController.isUnlocked, as it does in setMenuVisibility.
     */
    @Override
    public void onReload() {
        super.onReload();
        updateShuffleIcon(PlayerController.isUnlocked());
    }

    /**
     * Runs the category-specific step (song menu for offline, playlist add for online playlists),
     * then marks success, adds the size estimate to the total and adds the song to the local list
     * and banner if it is missing.
     */
    public void onSongDownloaded(Song song) {

        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            getSongAdapter().openSongMenu(song);
        }

        if (PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS)) {
            getSongAdapter().addToPlaylist(song, song.getFirstSavedToPlaylistId());
        }

        if (totalDurationText != null)
            totalDurationText.setText(formatTotalDuration());

        song.onDownloadSuccess();
        addSongDuration(song);

        if (getSongAdapter() != null) {
            getSongAdapter().clearDownloadState(song);
            if (!savedSongs.contains(song)) {
                savedSongs.add(song);
            }
            updateBanner();
        }

    }

    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * Subtracts the same estimate that addSongDuration adds, under the same conditions, so an add
     * and a remove of one song cancel out.
     */
    public void onSongRemoved2(Song song) {
        if (getSongDurationEstimate(song) != 0 && !song.getDownloading()) {
            playlistDuration -= getSongDurationEstimate(song);
            if (totalDurationText != null)
                totalDurationText.setText(formatTotalDuration());
        }
    }

    /**
     * Seconds are dropped and single digits padded: 3725 s gives 1 h, 125 % 60 left over as 2 m,
     * so "01h 02m"; 36600 s gives "10h 10m"; 300 s gives "05m"; anything under 60 s gives "0m".
     */
    public String formatTotalDuration() {
        long hours = playlistDuration / 3600;
        long minutes = (playlistDuration % 3600) / 60;

        if (hours != 0) {
            if (hours >= 10) {
                if (minutes < 10) {
                    return hours + "h 0" + minutes + "m";
                }
                return hours + "h " + minutes + "m";
            }

            if (minutes < 10) {
                return "0" + hours + "h 0" + minutes + "m";
            }
            return "0" + hours + "h " + minutes + "m";
        } else {
            if (minutes != 0) {
                if (minutes < 10) {
                    return "0" + minutes + "m";
                }
                return minutes + "m";
            } else {
                return "0m";
            }
        }
    }

    /**
     * Removes the song from the activity by id and from both lists, then rebuilds the banner; the
     * adapter's rows are left to the caller.
     */
    public void deleteSong(Song removedSong) {
        activity.removeSavedSong(removedSong.getId());
        savedSongs.remove(removedSong);
        MusicLibrary.getInstance().getSavedSongs().remove(removedSong);
        updateBanner();
    }

    /** A song taken off elsewhere (its row's control, the track menu) leaves the list as a swipe takes a row off: banner, duration and empty state follow. */
    public void removeSong(Song song) {
        // List.remove returns true only if the song was present, so the banner is rebuilt only
        // when something changed. The adapter row is removed by positionOf either way.
        if (savedSongs.remove(song)) updateBanner();
        if (songAdapter != null) songAdapter.removeSong(songAdapter.positionOf(song));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SavedSongsAdapter getSongAdapter() {
        return songAdapter;
    }

    /**
     * Acts only while the pager shows item 1, the index that setMenuVisibility selects for this
     * page. Repeated calls within 100 ms collapse into one run, and after a run the scheduled flag
     * blocks further calls.
     */
    public void scheduleAdapterRefresh() {
        if (scheduled)
            return;

        if (activity != null && activity.getViewPager().getCurrentItem() == 1) {
            refreshDebouncer.removeCallbacksAndMessages(null);
            refreshDebouncer.postDelayed(() -> {
                scheduled = true;
                if (activity != null && activity.getViewPager().getCurrentItem() == 1) {
                    if (songAdapter != null) {
                        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
                            // When the player's queue size differs from the adapter's real songs,
                            // the queue is rebuilt from them before the playing marker is set.
                            if (activity.getQueueSize() != songAdapter.getRealSongs().size()) {
                                activity.getPlayerManager().playSongs(songAdapter.getRealSongs(), FromCategory.FROM_OFFLINE, 0, "OFFLINE");
                            }

                            if (activity.getPlayerManager().player != null && activity.getPlayerManager().getPlayingSong() != null) {
                                // The second argument is true when the player is not playing, so
                                // the marked row can show a paused state.
                                songAdapter.setPlayingId(activity.getPlayerManager().getPlayingSong().getId(), !activity.getPlayerManager().isPlaying());
                            } else {
                                songAdapter.stopPlaying();
                            }
                        } else {
                            songAdapter.stopPlaying();
                        }
                    }

                    if (songAdapter != null) {
                        songAdapter.refreshList(isPlaying() && PlayerController.isFromCategory(FromCategory.FROM_OFFLINE));
                    }

                    refreshEmptyState(true);

                    if (visibleToUser) {
                        startProgressTimer();
                    }

                    if (parentContainer != null) {
                        // The save progress is visible exactly when the activity's download queue
                        // is non-empty, and a visible progress also clears the empty state.
                        parentContainer.setVisibility(activity.getDownloadQueue().size() > 0 ? View.VISIBLE : View.GONE);
                        if (parentContainer.getVisibility() == View.VISIBLE) {
                            setEmptyState(false);
                        }
                    }
                }

                NOWLog.logDebug("Saved Songs fragment dismissing dialog");

                // The loading dialog is dismissed even when the page check above failed, so it
                // does not stay up after the refresh.
                if (activity != null && activity.getLoadingDialog() != null) {
                    activity.getLoadingDialog().dismiss();
                }

            }, 100);

            // Runs at once, not after the delay: when songs exist and none are pending, the
            // current and playing rows are rebound.
            if (activity != null && songAdapter != null && songAdapter.getSongCount() > 0 && pendingCount == 0) {
                if (activity.getPlayerManager() != null) {

                    if (activity.getPlayerManager().getCurrentSong() != null) {
                        songAdapter.notifyItemChanged(songAdapter.positionOf(activity.getPlayerManager().getCurrentSong()));
                    }
                    if (activity.getPlayerManager().getPlayingSong() != null) {
                        songAdapter.notifyItemChanged(songAdapter.positionOf(activity.getPlayerManager().getPlayingSong()));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play and pause both go to onPlayAllClicked, which pauses or starts depending on the
        // player state. Repeat cycles 1 → 2 → 3 → 1 and then rereads the mode for the icon.
        switch (view.getId()) {
            case R.id.backButton:
                activity.onSearchBackPressed();
                searchBar.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                break;
            case R.id.headerPlayBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_play", "NOW Saved", "Tap");
                onPlayAllClicked();
                break;
            case R.id.headerPauseBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_pause", "NOW Saved", "Tap");
                onPlayAllClicked();
                break;
            case R.id.headerShuffleBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_shuffle", "NOW Saved", "Tap");
                // The shuffle tap is handed to the player manager's onPlaybackEnded.
                activity.getPlayerManager().onPlaybackEnded();
                break;
            case R.id.headerRepeatBtn:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_repeat", "NOW Saved", "Tap");
                int repeatMode = PlayerController.getRepeatMode();
                switch (repeatMode) {
                    case 1:
                        activity.getPlayerManager().setRepeatMode(2);
                        break;
                    case 2:
                        activity.getPlayerManager().setRepeatMode(3);
                        break;
                    case 3:
                        activity.getPlayerManager().setRepeatMode(1);
                        break;

                }
                updateRepeatIcon(PlayerController.getRepeatMode());
                break;
            case R.id.menu_edit_container: {
                showRemoveAllDialog();
                break;
            }
            case R.id.titleBarLayout: {
                AnalyticsTracker.getInstance().trackUiInteraction("title_bar", "NOW Saved", "Tap");
                if (recyclerView != null) {
                    // In a long list scrolled past row 20, the list first jumps to row 20 so that
                    // the smooth scroll to the top covers at most 20 rows.
                    if (recyclerView.getAdapter().getItemCount() >= 20) {
                        if (layoutManager.findFirstVisibleItemPosition() > 20) {
                            recyclerView.scrollToPosition(20);
                        }
                    }
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter outlives the view: initViews attaches the existing adapter to the new
        // RecyclerView instead of building another.
        rootView = inflater.inflate(R.layout.fragment_saved_songs, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume; the timer is also stopped so it posts no more
        // UI updates after destruction.
        EventBus.getDefault().unregister(this);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * While the offline list is playing, resumed maps to onHidden, paused to onShown and stopped
     * to onRefresh; for any other source every event goes to onRefresh.
     */
    @Subscribe
    public void onEvent(PlaybackEvent event) {
        NOWLog.logDebug("getting event bus in Saved Songs");

        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_RESUMED) {
                onHidden();
            }
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_PAUSED) {
                onShown();
            }
            if (event.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED) {
                onRefresh();
            }
        } else {
            onRefresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        NOWLog.logDebug("DEBUG_RESTORE_STATE - SavedSongsFragment onHiddenChanged: " + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws when a subscriber registers twice, so the check lets onResume run
        // repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public boolean isSearching() {
        return searching;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Used as the page-visible signal from the pager. On show it updates the controls,
        // analytics, tab, banner and empty state and ends any search; on hide it stops the timer.
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            updatePlayPauseState();
            if (activity != null) {
                AnalyticsTracker.getInstance().trackScreenName("NOW Saved");
                activity.selectTab(1);
                activity.getFirebaseAnalytics().setCurrentScreen(activity, "NOW Saved", null);
                if (bannerRecyclerView != null && bannerRecyclerView.getAdapter() == null) {
                    updateBanner();
                }
            }
            if ((savedSongs != null && !savedSongs.isEmpty()) || pendingCount > 0) {
                setEmptyState(false);
            }

            // Clearing the text runs afterTextChanged, which gives the adapter back the full list.
            if (searching) {
                setSearchActive(false);
                searchBar.getText().clear();
                noResultsLayout.setVisibility(View.GONE);
            }
        }

        // Recorded before the activity check, so scheduleAdapterRefresh sees the latest visibility
        // even if it returns early here.
        visibleToUser = menuVisible;

        if (activity == null) {
            return;
        }

        // The online playlists navigation stack is cleared both on show and on hide.
        activity.getViewPager().getOnlinePlaylistsNavigationStack().clear();
        if (menuVisible) {
            scheduleAdapterRefresh();


            if (activity != null) {
                activity.onSavedSongsShown();

                // With no connection and items still queued, the paused panel shows at once
                // instead of waiting for the timer's first tick.
                if (!NowMusicApi.hasInternet((Activity) activity)) {
                    if (activity.getDownloadQueue().size() > 0) {
                        showDownloadPaused();
                    }
                }

                if (activity.getPlayerManager() != null) {
                    updateRepeatIcon(PlayerController.getRepeatMode());
                    updateShuffleIcon(PlayerController.isUnlocked());
                }
            }

        } else {
            // Leaving the page stops the timer, removes the adapter's dummy rows and clears
            // scheduled, so the next show runs a full refresh.
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (songAdapter != null)
                songAdapter.removeDummyRows();

            scheduled = false;
        }
    }

    public void notifyDataChanged() {
        if (recyclerView != null && songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opened from the saved songs limit screen: scrolls to the end of the list, where the adapter
     * keeps the limit instructions row until it is dismissed.
     */
    public void showSavedSongsInfo() {
        if (recyclerView != null && songAdapter != null) {
            recyclerView.scrollToPosition(songAdapter.getItemCount() - 1);
        }
    }

    public void onPlayAllClicked() {

        // Only when isCancelledSubscriber is true does playback start; otherwise playback is
        // blocked and the subscription screen opens.
        if (BillingManager.isCancelledSubscriber()) {
            if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {

                // When the offline list is already the source, the tap toggles: a playing list is
                // paused and returns early, otherwise playback restarts.
                if (isPlaying()) {
                    activity.getPlayerManager().pausePlaybackIfPlaying();
                    return;
                }
                activity.getPlayerManager().startPlayback();
            } else {
                if (songAdapter == null || songAdapter.getRealSongs() == null
                        || songAdapter.getRealSongs().isEmpty()) {
                    return;
                }

                Random rand = new Random();
                int randomInt = 0;

                // One song leaves randomInt at 0; five songs draw from 0 to 4. The random pick is
                // used only when isUnlocked, otherwise the first song plays.
                if (songAdapter.getRealSongs().size() - 1 > 0) {
                    randomInt = rand.nextInt(songAdapter.getRealSongs().size());
                }

                activity.getPlayerManager().setAnalyticsValues(
                        new AnalyticsSongValues(ParentSubcategory.FROM_OFFLINE, "Offline Playlist", -1L)
                );
                onSongPlay(PlayerController.isUnlocked() ? songAdapter.getRealSongs().get(randomInt) : songAdapter.getRealSongs().get(0));
            }
            // The loading state and hollow button stay until a later playback update calls onShown
            // or onHidden, which hide the button again.
            Utils.showLoadingState(activity, playButton, pauseButton, headerProgressBar);
            headerHollowButton.setVisibility(View.VISIBLE);


        } else {
            activity.setPlaybackAllowed(false);
            activity.showSubscriptionScreen();
        }
    }

    /**
     * Detaches the adapter and layout manager and clears the recycled pool, then reattaches the
     * same objects, so every row is created and bound again.
     */
    public void resetAdapter() {
        if (recyclerView != null && songAdapter != null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
            recyclerView.getRecycledViewPool().clear();
            recyclerView.swapAdapter(songAdapter, false);
            recyclerView.setLayoutManager(layoutManager);
            songAdapter.notifyDataSetChanged();
        }

    }

    public void removeAllSongs() {
        // Clears the rows at once but defers the real removal by 5 seconds. Undo within that time
        // cancels the discard and restores the snapshot; otherwise discardSongs removes the songs
        // from storage.
        if (BillingManager.isCancelledSubscriber()) {
            removedSongs = new ArrayList<>();
            removedSongs.addAll(songAdapter.getRealSongs());
            AnalyticsTracker.getInstance().trackUiInteraction("cta_remove_all_tracks_saved", "NOW Saved", "Tap");
            songAdapter.hideFooterBar();
            songAdapter.refreshHeaderState();

            if (parentContainer != null)
                parentContainer.setVisibility(View.GONE);

            // Reset so that the delayed discardSongs commits unless the undo listener sets it
            // again.
            removeAllPending = false;

            if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE)) {
                activity.getPlayerManager().pausePlaybackIfPlaying();
            }

            ToastDialog toastDialog = new ToastDialog(activity, 1, 3, "Red");
            toastDialog.setUndoListener(() -> {
                removeAllPending = true;
                if (undoDebouncer != null) {
                    undoDebouncer.removeCallbacksAndMessages(null);
                }
                songAdapter.setSongs(removedSongs);
                songAdapter.updateFooterVisibility();
                refreshEmptyState(true);
            });

            if (!activity.isFinishing()) {
                toastDialog.showMessage(getString(R.string._songs_removed), true);
            }

            songAdapter.clearSongs();

            if (undoDebouncer != null) {
                undoDebouncer.removeCallbacksAndMessages(null);
            }

            // Any earlier pending discard is cancelled and a new handler posted, so only the
            // latest remove-all runs its discard.
            undoDebouncer = new DelayHandler();
            undoDebouncer.postDelayed(() -> {
                discardSongs(removedSongs);
            }, 5000);
        } else {
            activity.setPlaybackAllowed(false);
            activity.showSubscriptionScreen();
        }
    }

    /**
     * Asks for confirmation before a remove-all. Yes calls removeAllSongs only when real songs
     * exist, and both buttons dismiss the dialog. The window background is made transparent so
     * only the inflated layout shows.
     */
    public void showRemoveAllDialog() {

        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_remove_or_delete_playlist, null);
        TextView deletePlaylistTx = view.findViewById(R.id.delete_playlist_or_tracks_tv);
        TextView explainTx = view.findViewById(R.id.explanation_tv);
        TextView cancelTx = view.findViewById(R.id.cancel_button);
        RelativeLayout yesBtn = view.findViewById(R.id.yes_or_delete_container);
        TextView yesTx = view.findViewById(R.id.yes_or_delete_tv);

        if (Utils.isTablet(activity)) {
            deletePlaylistTx.setText(getContext().getResources().getString(R.string.tablet_are_you_sure_remove_tracks));
        } else {
            deletePlaylistTx.setText(getContext().getResources().getString(R.string.are_you_sure_remove_tracks));
        }
        explainTx.setText(getContext().getResources().getString(R.string.remove_tracks_explanation));
        yesTx.setText(getResources().getString(R.string.yes));

        alert.setView(view);
        AlertDialog dialog = alert.create();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);
        }

        cancelTx.setOnClickListener(v -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        yesBtn.setOnClickListener(v -> {
            if (songAdapter != null && songAdapter.getRealSongs().size() > 0) {
                removeAllSongs();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Undoes showDownloadPaused: the saving text returns, the panel is hidden and the tablet
     * divider shown again.
     */
    public void resumeDownloadProgress() {
        showSavingProgress();
        if (pausedContainer != null) {
            pausedContainer.setVisibility(View.GONE);

            if (Utils.isTablet(getActivity())) {
                lineBelowProgress.setVisibility(View.VISIBLE);
            }
        }
    }
}
