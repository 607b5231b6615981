/*
 * Drives a radio-station screen built from two looping horizontal lists kept in step: a large
 * scaled carousel of stations and a smaller indicator strip below a description panel. initViews
 * requests the station list through NowMusicApi. onResponse then sizes the carousel from the
 * screen and resource coefficients, installs both adapters and seeds per-station fetch times; a
 * single-station reply caches its tracks in MusicLibrary and calls playCurrentStation. Scroll
 * listeners copy whichever list the user drags onto the other through scaleFactor, and page-change
 * listeners update the play button, the description and the other list's position. Playback events
 * arrive through EventBus, registered in onResume and unregistered in onDestroy, and are routed to
 * onShown, onHidden or onRefresh; onHidden refetches a station when shouldRefreshStation finds its
 * cache stale.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leochuan.ScaleLayoutManager;
import com.leochuan.ViewPagerLayoutManager;
import com.leochuan.CenterSnapHelper;
import com.leochuan.ScrollHelper;

import java.util.ArrayList;
import java.util.Objects;

import app.search.adapters.RadioCarouselAdapter;
import app.search.adapters.RadioIndicatorAdapter;
import app.billing.BillingManager;
import app.analytics.AnalyticsTracker;
import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackEvent;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Radio;
import uk.co.calnorel.nowmusicplusandroid.objects.RadioObject;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.MeasureInterface;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * Handles clicks on its own play button and title bar in onClick, and receives API replies as the
 * RequestListener that initViews hands to radioPresenter.
 */
public class NowRadioFragment extends BaseFragment implements View.OnClickListener, RequestListener {

    private RadioCarouselAdapter carouselAdapter;
    private RadioIndicatorAdapter indicatorAdapter;
    private LinearLayoutManager linearLayoutManager;
    private ScaleLayoutManager carouselManager;
    private ScaleLayoutManager indicatorManager;
    private RecyclerView carouselRecycler;
    private RecyclerView indicatorRecycler;
    private View rootView;
    private View scrollIndicator;
    private View descriptionContainer;
    private TextView descriptionText;
    private TextView artistsText;
    /**
     * Stations in the order the list reply gave them; index i here is page i in both lists, and
     * the field stays null until that reply arrives.
     */
    private ArrayList<Radio> radios;
    private NowMusicApi radioPresenter;
    private RadioObject radioObject;
    /**
     * Maps each station id to the epoch second of its last track fetch; 0 means never fetched or
     * reset after a failure, which makes shouldRefreshStation ask for a new fetch.
     */
    private SparseArray<Long> stationTimes;
    /**
     * Holds the latest description scale animation so that a new drag or a page selection can
     * cancel it before starting another.
     */
    private ValueAnimator scrollAnimator;
    private MusicLibrary stationCache;
    /**
     * Records which list the user is dragging; at most one flag is set at a time, because each is
     * raised only while the other is false, and page selection clears it.
     */
    private boolean scrollingCarousel;
    private boolean scrollingIndicator;
    /**
     * Set when a drag starts shrinking the description; cleared by the first sideways scroll that
     * nudges the arrow.
     */
    private boolean pendingScale;
    /**
     * Allows one automatic retry of a failed station-list request, made in onFailure.
     */
    private boolean firstLoad = true;
    private ImageButton playButton;
    private ProgressBar progressBar;
    private View progressBackground;
    /**
     * Placeholder sizes until onCreateView reads the real display; carouselWidth and
     * carouselItemSize stay 0 until the two adapters report their item sizes.
     */
    private int screenWidth = 500, screenHeight = 1000, carouselWidth = 0, carouselItemSize = 0;
    /**
     * Ratio of carousel item size to indicator item size, used to turn a scroll distance in one
     * list into the matching distance in the other; 0.75 applies until both sizes are known.
     */
    private float scaleFactor = 0.75f;
    private int indicatorWidth = 0;
    /**
     * Id of the station last handed to the player, compared with carouselAdapter.getSelectedId();
     * setMenuVisibility sets it to -1 when the player's source is not radio.
     */
    public int currentStationIndex;
    /**
     * Receives the carousel item size; the ratio is recomputed only once the other size is also
     * non-zero, so the divisor is never 0. Example: carousel 300 and indicator 60 give 5.0.
     */
    private MeasureInterface carouselMeasure = new MeasureInterface() {
        @Override
        public void onItemSizeChanged(int itemSize) {
            carouselWidth = itemSize;
            if (carouselItemSize != 0) {
                scaleFactor = carouselWidth / (carouselItemSize * 1.0f);
            }
            NOWLog.logDebug("measure interface called ");
        }
    };
    /**
     * Receives the indicator item size, which is stored in carouselItemSize, then calls
     * resetScroll to recheck room for the description and return the carousel to its first page.
     */
    private MeasureInterface indicatorMeasure = new MeasureInterface() {
        @Override
        public void onItemSizeChanged(int itemSize) {
            carouselItemSize = itemSize;
            if (carouselWidth != 0) {
                scaleFactor = carouselWidth / (carouselItemSize * 1.0f);
            }
            NOWLog.logDebug("measure interface called ");
            resetScroll();
        }
    };
    /**
     * Set when a fresh track list for the selected station has been cached, so that
     * playCurrentStation hands it to the player once instead of only resuming.
     */
    private boolean pendingPlay = false;
    /**
     * Carousel side of the two-way sync; indicatorScroll below does the same with the roles
     * swapped.
     */
    private RecyclerView.OnScrollListener carouselScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            NOWLog.logDebug("NowRadioFragment - newState: " + newState);
            // At drag start the indicator highlight is cleared, any running description animation
            // is stopped, and the description shrinks to 0.8 so the arrow nudge can follow.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (indicatorAdapter != null) {
                    indicatorAdapter.setPlayingRadio(null);
                }
                // Claims the drive only when the indicator is not already driving, which keeps at
                // most one list in charge.
                if (!scrollingIndicator) {
                    scrollingCarousel = true;
                }
                if (scrollAnimator != null && scrollAnimator.isStarted() && scrollAnimator.isRunning()) {
                    scrollAnimator.cancel();
                }
                if (descriptionContainer.getScaleX() != 0.8f) {
                    animateScale(descriptionContainer.getScaleX(), 0.8f);
                    pendingScale = true;
                }

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only the driving list copies its motion; the scrollBy it causes fires the other
            // list's onScrolled with that list's flag false, so the motion does not bounce back.
            // Example: with scaleFactor 5, a carousel dx of 100 scrolls the indicator by 20.
            if (scrollingCarousel) {
                indicatorRecycler.scrollBy((int) (dx / scaleFactor), dy);
            }
            // Once per drag, the first sideways movement while the arrow rests at 0 pushes the
            // arrow half its width against the direction of travel; animateTranslationX then
            // brings it back.
            if (scrollIndicator.getTranslationX() == 0.f && pendingScale) {
                if (dx > 0) {
                    pendingScale = false;
                    animateTranslationX(-indicatorWidth / 2f);
                } else if (dx < 0) {
                    pendingScale = false;
                    animateTranslationX(indicatorWidth / 2f);
                }
            }
        }
    };
    /**
     * Counterpart of carouselScroll for drags that start on the indicator strip.
     */
    private RecyclerView.OnScrollListener indicatorScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Has no null check, unlike the carousel side, so indicatorAdapter must exist
                // whenever the strip can be dragged.
                indicatorAdapter.setPlayingRadio(null);
                if (!scrollingCarousel) {
                    scrollingIndicator = true;
                }
                if (scrollAnimator != null && scrollAnimator.isStarted() && scrollAnimator.isRunning()) {
                    scrollAnimator.cancel();
                }
                if (descriptionContainer.getScaleX() != 0.8f) {
                    animateScale(descriptionContainer.getScaleX(), 0.8f);
                    pendingScale = true;
                }

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollingIndicator) {
                // The indicator distance is scaled back up: with scaleFactor 5, an indicator dx of
                // 20 scrolls the carousel by 100.
                carouselRecycler.scrollBy((int) (dx * scaleFactor), dy);
            }
            if (scrollIndicator.getTranslationX() == 0.f && pendingScale) {
                if (dx > 0) {
                    pendingScale = false;
                    animateTranslationX(-indicatorWidth / 2f);
                } else if (dx < 0) {
                    pendingScale = false;
                    animateTranslationX(indicatorWidth / 2f);
                }
            }
        }
    };

    /**
     * Animate the arrow indicator on the desciption root container.
     * A followup animation makes it return to the inital position.
     *
     * @param position The position where to translate the view to.
     */
    private void animateTranslationX(final float position) {
        // With a single value, the animator runs from the view's current translationX to position.
        final ObjectAnimator animation = ObjectAnimator.ofFloat(scrollIndicator, "translationX", position);

        animation.setDuration(320);
        animation.start();
        // When a nudge ends away from 0, a second 320 ms animation returns the arrow to 0; that
        // one ends at 0, so the chain stops after two steps.
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (scrollIndicator.getTranslationX() != 0) {
                    animateTranslationX(0);
                }
            }
        });

    }

    /**
     * Animate the scale and alpha of the description container of the radio.
     *
     * @param initialScale Where the scaling should start from when the animation begins
     * @param endScale     Where the scaling should end up when the animation finishes.
     */
    private void animateScale(float initialScale, float endScale) {

        // Stored in scrollAnimator so the scroll listeners and page selection can cancel it. One
        // animated value drives scale X, scale Y and alpha together, so at scale 0.8 the panel is
        // also 80% opaque.
        scrollAnimator = ValueAnimator.ofFloat(initialScale, endScale);
        scrollAnimator.setDuration(100);
        scrollAnimator.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            descriptionContainer.setScaleX(animatedValue);
            descriptionContainer.setScaleY(animatedValue);
            descriptionContainer.setAlpha(animatedValue);
        });
        scrollAnimator.start();
    }

    /**
     * Check whether the gap between the bottom of the first view and the top of the second view
     * on the screen is larger than twice the player height.
     */
    private boolean hasSpaceBetween(View firstView, View secondView) {
        int[] firstLocationOnScreen = new int[2];
        int[] secondLocationOnScreen = new int[2];

        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the view's
        // unconstrained wanted height, not its laid-out height.
        firstView.measure(0, 0);
        firstView.getLocationOnScreen(firstLocationOnScreen);
        secondView.measure(0, 0);
        secondView.getLocationOnScreen(secondLocationOnScreen);
        // At density 2, playerHeight is 160. A first view at y 200 measuring 600 ends at 800; a
        // second view at y 1200 leaves a 400 px gap, which is above 320, so the result is true.
        int playerHeight = (int) Utils.dpToPx(80f, activity);
        NOWLog.logDebug("second pos y " + secondLocationOnScreen[1]);
        NOWLog.logDebug("first pos y " + firstLocationOnScreen[1]);
        NOWLog.logDebug("firstView.getMeasuredHeight pos y " + firstView.getMeasuredHeight());
        NOWLog.logDebug("playerHeight " + playerHeight);
        return secondLocationOnScreen[1] - (firstLocationOnScreen[1] + firstView.getMeasuredHeight()) > 2 * playerHeight;
    }

    public static NowRadioFragment newInstance() {
        NowRadioFragment fragment = new NowRadioFragment();
        return fragment;
    }

    /**
     * Set up the list of stations in carousel form and the indicator list,
     * keeping the scrolling of both in sync.
     */
    private void setupCarousels() {
        // The carousel manager loops its pages, keeps up to 15 items on tablets and 5 on phones,
        // and shrinks off-center items to 0.8.
        carouselManager = new
                ScaleLayoutManager(getContext(),
                0);
        carouselManager.setInfinite(true);
        if (Utils.isTablet(activity)) {
            carouselManager.setMaxVisibleItemCount(15);
        } else {
            carouselManager.setMaxVisibleItemCount(5);
        }
        carouselManager.setMinScale(0.8f);
        carouselManager.setMoveSpeed(0.5f);

        carouselManager.setItemSpace(-5);
        carouselManager.setOrientation(0);

        carouselRecycler.setLayoutManager(carouselManager);

        // Each list gets its own center snap helper, so a fling settles with one page centered.
        CenterSnapHelper carouselSnapHelper = new CenterSnapHelper();
        carouselSnapHelper.attachToRecyclerView(carouselRecycler);

        // The indicator manager also loops but keeps every item at full size (min scale 1);
        // onResponse sets its visible item count once the adapter exists.
        indicatorManager = new ScaleLayoutManager(getContext(), 0);
        indicatorManager.setInfinite(true);
        indicatorManager.setMinScale(1f);

        indicatorManager.setMoveSpeed(0.5f);
        indicatorManager.setOrientation(0);

        indicatorRecycler.setLayoutManager(indicatorManager);

        CenterSnapHelper indicatorSnapHelper = new CenterSnapHelper();
        indicatorSnapHelper.attachToRecyclerView(indicatorRecycler);

        carouselManager.setOnPageChangeListener(new ViewPagerLayoutManager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                String positions = "Carousel on page selected: " + position + " " + indicatorManager.getCurrentPosition();
                // The play button appears on the first page change. It shows pause only when the
                // centered page is the selected station and the player is playing radio; otherwise
                // any load spinner is hidden and play is shown.
                if (playButton.getVisibility() != View.VISIBLE) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (position == carouselAdapter.getSelectedPosition() && activity.getPlayer().isPlaying() && PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
                    playButton.setImageResource(R.drawable.ic_pause);
                } else {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                        progressBackground.setVisibility(View.GONE);
                    }
                    playButton.setImageResource(R.drawable.ic_play);
                }
                // Only a user-driven carousel page change moves the indicator. Clearing the flag
                // ends the drive and lets indicator touches through again, and the description
                // grows back to full size.
                if (scrollingCarousel) {
                    scrollingCarousel = false;

                    if (descriptionContainer.getScaleX() != 1f && scrollAnimator != null) {
                        scrollAnimator.cancel();
                    }
                    animateScale(descriptionContainer.getScaleX(), 1.f);
                    // If the matching indicator view is laid out, it is smooth-scrolled to center.
                    // Otherwise the strip jumps by whole items toward it, and one second later the
                    // view is looked up again and centered if it now exists.
                    int indicatorPos = indicatorManager.getCurrentPosition();
                    View pos = indicatorManager.findViewByPosition(position);
                    if (pos != null) {
                        ScrollHelper.smoothScrollToTargetView(indicatorRecycler, pos);
                    } else {
                        // Picks between a wrap-around step count and the direct one. With 7
                        // stations, indicator at 5 and target 1: |5-1| = 4 is larger than 7-1-5+1
                        // = 2, so the strip scrolls 2 items. With indicator at 2 and target 4: 2
                        // is not larger than 8, so it scrolls 1.5 items.
                        if (Math.abs(indicatorPos - position) > radios.size() - 1 - indicatorPos + position) {
                            int diff = radios.size() - 1 - indicatorPos + position;
                            indicatorRecycler.scrollBy(diff * carouselItemSize, 0);
                        } else {
                            int diff = position - indicatorPos;
                            indicatorRecycler.scrollBy((int) ((diff - 0.5f) * carouselItemSize), 0);
                        }
                        new Handler().postDelayed(() -> {
                            View newView = indicatorManager.findViewByPosition(position);
                            if (newView != null) {
                                ScrollHelper.smoothScrollToTargetView(indicatorRecycler, newView);
                            }
                        }, 1000);
                    }
                }
            }
        });

        indicatorManager.setOnPageChangeListener(new ViewPagerLayoutManager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                String positions = "Carousel - Indicator on page selected: " + position + " " + carouselManager.getCurrentPosition();
                // Text follows the indicator's page, with empty text when description or artists
                // are missing, and the centered radio becomes the indicator's highlighted one; the
                // size check guards positions past the station list.
                if (position < radios.size()) {
                    Radio radio = radios.get(position);
                    indicatorAdapter.setPlayingRadio(radio);
                    if (radio != null) {
                        if (radio.getDescription() != null) {
                            descriptionText.setText(radio.getDescription());
                        } else {
                            descriptionText.setText("");
                        }
                        if (radio.getArtistNames() != null && !radio.getArtistNames().isEmpty()) {
                            artistsText.setText(radio.getArtistNames());
                        } else {
                            artistsText.setText("");
                        }
                    }
                }
                if (playButton.getVisibility() != View.VISIBLE) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (position == carouselAdapter.getSelectedPosition() && activity.getPlayer().isPlaying() && PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
                    playButton.setImageResource(R.drawable.ic_pause);
                } else {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                        progressBackground.setVisibility(View.GONE);
                    }
                    playButton.setImageResource(R.drawable.ic_play);
                }
                // Same hand-off as the carousel listener with the lists swapped, using
                // carouselWidth as the step per item.
                if (scrollingIndicator) {
                    scrollingIndicator = false;

                    if (descriptionContainer.getScaleX() != 1f && scrollAnimator != null) {
                        scrollAnimator.cancel();
                    }
                    animateScale(descriptionContainer.getScaleX(), 1.f);
                    int carouselPos = carouselManager.getCurrentPosition();
                    View pos = carouselManager.findViewByPosition(position);
                    if (pos != null) {
                        ScrollHelper.smoothScrollToTargetView(carouselRecycler, pos);
                    } else {
                        if (Math.abs(carouselPos - position) > radios.size() - 1 - carouselPos + position) {
                            int diff = radios.size() - 1 - carouselPos + position;
                            carouselRecycler.scrollBy(diff * carouselWidth, 0);
                        } else {
                            int diff = position - carouselPos;
                            carouselRecycler.scrollBy((int) ((diff - 0.5f) * carouselWidth), 0);
                        }
                        new Handler().postDelayed(() -> {
                            View newView = carouselManager.findViewByPosition(position);
                            if (newView != null) {
                                ScrollHelper.smoothScrollToTargetView(carouselRecycler, newView);
                            }
                        }, 1000);
                    }
                }

            }
        });

        carouselRecycler.setLayoutManager(carouselManager);
        // While one list is driving, touches on the other list are consumed by returning true, so
        // the user cannot drag both lists at once.
        carouselRecycler.setOnTouchListener((view, motionEvent) -> {
            return scrollingIndicator;
        });
        indicatorRecycler.setOnTouchListener((view, motionEvent) -> {
            return scrollingCarousel;
        });
        carouselRecycler.addOnScrollListener(carouselScroll);
        indicatorRecycler.addOnScrollListener(indicatorScroll);
    }

    @Override
    public void onResponse(RequestType requestType, String body, Object tag) {
        // The reply is parsed on the calling thread; all view work is posted to the UI thread and
        // skipped once the activity is gone or finishing.
        final ApiResponse response = new ApiResponse(requestType, body);

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                switch (requestType) {
                    case GET_AVAILABLE_RADIO_STATIONS:
                        radios = response.getRadios();


                        TypedValue widthCoefficient = new TypedValue();
                        TypedValue heightCoefficient = new TypedValue();
                        // Free-tier tablets read a separate pair of sizing coefficients; every
                        // other case uses the default pair.
                        if (Utils.isTablet(activity) && !BillingManager.isPremium()) {
                            getResources().getValue(R.dimen.radio_carousel_width_coefficient_freemium, widthCoefficient, true);
                            getResources().getValue(R.dimen.radio_carousel_height_coefficient_freemium, heightCoefficient, true);
                        } else {
                            getResources().getValue(R.dimen.radio_carousel_width_coefficient, widthCoefficient, true);
                            getResources().getValue(R.dimen.radio_carousel_height_coefficient, heightCoefficient, true);
                        }

                        float wCoefficient = widthCoefficient.getFloat();
                        float hCoefficient = heightCoefficient.getFloat();

                        int maxHeight;
                        int maxWidth;
                        // Tablets size from screenHeight, the shorter side per onCreateView:
                        // height = screenHeight / hCoefficient and width = height / wCoefficient.
                        // Phones size both from the width: screenWidth 1080 with coefficients 2
                        // and 1.5 gives maxWidth 540 and maxHeight 720.
                        if (Utils.isTablet(activity)) {
                            NOWLog.logDebug("NowRadioFragment - width and height coefficint: " + wCoefficient + " " + hCoefficient);
                            maxHeight = (int) (screenHeight / hCoefficient);
                            maxWidth = (int) (maxHeight / wCoefficient);
                        } else {
                            NOWLog.logDebug("NowRadioFragment - width and height coefficint: " + wCoefficient + " " + hCoefficient);
                            maxWidth = (int) (screenWidth / wCoefficient);
                            maxHeight = (int) (screenWidth / hCoefficient);
                        }

                        ViewGroup.LayoutParams layoutParams = carouselRecycler.getLayoutParams();
                        layoutParams.height = maxHeight;
                        carouselRecycler.setLayoutParams(layoutParams);

                        ConstraintLayout container = rootView.findViewById(R.id.rv_controls_container);
                        ViewGroup.LayoutParams paramsControls = container.getLayoutParams();
                        // The control container becomes a square of side maxWidth / 1.8, so a
                        // maxWidth of 540 gives 300 px.
                        paramsControls.width = paramsControls.height = (int) (maxWidth / 1.8);
                        container.setLayoutParams(paramsControls);

                        NOWLog.logDebug("NowRadio - screen height: " + screenHeight + " max item height " + maxHeight);
                        // Each adapter gets the measure callback that fills its side of
                        // scaleFactor: carouselMeasure here and indicatorMeasure for the strip
                        // below.
                        carouselAdapter = new RadioCarouselAdapter(activity, NowRadioFragment.this, radios, carouselMeasure, maxWidth, maxHeight);
                        carouselRecycler.setAdapter(carouselAdapter);
                        // With no item animator, no change animation plays when selections are
                        // redrawn.
                        carouselRecycler.setItemAnimator(null);

                        // The panel starts with the first station's text, since page 0 is the one
                        // shown first.
                        if (radios.size() > 0) {
                            if (radios.get(0).getDescription() != null && !radios.get(0).getDescription().isEmpty()) {
                                descriptionText.setText(radios.get(0).getDescription());
                            }
                            if (radios.get(0).getArtistNames() != null && !radios.get(0).getArtistNames().isEmpty()) {
                                artistsText.setText(radios.get(0).getArtistNames());
                            }
                            descriptionText.setText(radios.get(0).getDescription());
                            artistsText.setText(radios.get(0).getArtistNames());
                        }

                        indicatorAdapter = new RadioIndicatorAdapter(radios, indicatorMeasure);

                        ScaleLayoutManager indicatorManager = (ScaleLayoutManager) Objects.requireNonNull(indicatorRecycler.getLayoutManager());
                        // Lets the strip lay out as many items as there are stations.
                        indicatorManager.setMaxVisibleItemCount(indicatorAdapter.getItemCount());
                        indicatorRecycler.setAdapter(indicatorAdapter);


                        // Tapping a station centers it in both lists; requireNonNull throws if the
                        // indicator has no view holder at that adapter position.
                        carouselAdapter.setOnRadioClickListener((view1, pos) -> {
                            ScrollHelper.smoothScrollToTargetView(carouselRecycler, view1);
                            ScrollHelper.smoothScrollToTargetView(indicatorRecycler, Objects.requireNonNull(indicatorRecycler.findViewHolderForAdapterPosition(pos)).itemView);
                        });

                        // Every station starts with fetch time 0, so its first check in
                        // shouldRefreshStation counts it as stale.
                        stationTimes = new SparseArray<>();
                        for (int c = 0; c < carouselAdapter.getItemCount(); c++) {
                            stationTimes.put(radios.get(c).getId(), new Long(0));
                        }

                        scrollIndicator.setVisibility(View.VISIBLE);
                        container.setVisibility(View.VISIBLE);

                        // Small phones drop the description panel; resetScroll can also hide it
                        // later when it lacks room.
                        if (Utils.isSmallScreen(activity) && !Utils.isTablet(activity)) {
                            descriptionContainer.setVisibility(View.GONE);
                        } else {
                            descriptionContainer.setVisibility(View.VISIBLE);
                        }
                        resetScroll();
                        // A deep link that came before the stations (the page was shown first) is
                        // applied once they are laid out.
                        if (isMenuVisible()) carouselRecycler.post(() -> setMenuVisibility(true));
                        break;
                    case GET_RADIO_STATION:

                        // More than two tracks counts as a usable list: the fetch time is stamped
                        // in seconds, the playing song is removed, saved songs are marked, the
                        // list is cached for the selected station, and pendingPlay is raised.
                        radioObject = response.getRadioObject();
                        if (radioObject.getTracks() != null && radioObject.getTracks().size() > 2) {
                            stationTimes.put(carouselAdapter.getSelectedId(), System.currentTimeMillis() / 1000);
                            Song selectedSong = null;
                            if (activity.getPlayer() != null) {
                                selectedSong = activity.getPlayer().getCurrentSong();
                            }
                            if (activity.getPlayer() != null && selectedSong != null) {
                                // Removal goes by equality, so only a Song equal to the playing
                                // one is dropped; afterPlayingSong later puts the playing song
                                // back at the front.
                                radioObject.getTracks().remove(selectedSong);
                            }
                            ArrayList<Song> tracks = radioObject.getTracks();
                            MusicLibrary.markSavedSongs(tracks);
                            stationCache.setSongList(tracks, carouselAdapter.getSelectedId());
                            pendingPlay = true;
                        } else if (currentStationIndex != carouselAdapter.getSelectedId() && PlayerController.isFromCategory(FromCategory.FROM_RADIO) && activity.getPlayer().playing) {
                            carouselAdapter.clearSelections();
                            carouselAdapter.notifyItemRangeChanged(0, radios.size());
                            playButton.setImageResource(R.drawable.ic_play);
                            if (currentStationIndex > 0 && currentStationIndex <= carouselAdapter.getItemCount()) {
                                carouselAdapter.onRadioClicked(currentStationIndex);
                                if (currentStationIndex < radios.size()) {
                                    indicatorAdapter.setSelectedRadio(radios.get(currentStationIndex));
                                }
                            }
                            RadioCarouselAdapter.RadioViewHolder holder = (RadioCarouselAdapter.RadioViewHolder) carouselRecycler.findViewHolderForAdapterPosition(carouselAdapter.findPositionById(carouselAdapter.getSelectedId()));
                            carouselAdapter.showOverlay(holder);
                        }
                        // Runs in both branches; for a new station whose cache is empty it does
                        // nothing.
                        playCurrentStation();
                        break;
                }
            });
        }
    }


    @Override
    public void onFailure(RequestType requestType, String errorMessage, Object tag) {
        // Session errors log the user out before any UI work.
        ApiResponse response = new ApiResponse(requestType, errorMessage);
        switch (response.getError()) {
            case NO_LOGGED_IN_USER:
            case LOGIN_REQUIRED:
            case NO_LOGGED_IN_USER_OR_TERRITORY_SET:
                activity.logout(true);
                break;
        }
        // On the UI thread, the selected station's fetch time is reset to 0 so the next check
        // refetches, its overlay is shown again and loading is hidden.
        if (activity != null && !activity.isFinishing() && carouselAdapter != null) {
            activity.runOnUiThread(() -> {
                stationTimes.put(carouselAdapter.getSelectedId(), new Long(0));
                RadioCarouselAdapter.RadioViewHolder holder = (RadioCarouselAdapter.RadioViewHolder) carouselRecycler.findViewHolderForAdapterPosition(carouselAdapter.getSelectedId());
                carouselAdapter.showOverlay(holder);
                activity.showLoading(false);
            });
        }

        // The first failed station-list request is retried once; later failures are not.
        if (requestType == RequestType.GET_AVAILABLE_RADIO_STATIONS && firstLoad) {
            firstLoad = false;
            radioPresenter.getAvailableRadioStations();
        }
    }

    /**
     * Analytics fire only when the index differs from currentStationIndex and stations are loaded;
     * the if has no braces, so the station request below is sent every time.
     */
    public void selectStation(int index) {
        if (index != currentStationIndex && carouselAdapter != null)
            AnalyticsTracker.getInstance().trackRadioStation(getStationId());
        radioPresenter.getRadioStation(String.valueOf(index), activity.getRecentlyPlayed());
    }

    /**
     * Check if the songs of a radio station should be fetched again: this is the case when the
     * last fetch is at least 30 minutes old or no more than 5 songs of the station are cached.
     *
     * @param stationId the int ID of the station we are trying to play
     * @return true if the station should be fetched again
     */
    public boolean shouldRefreshStation(int stationId) {
        // Recreates the timing map if stations are loaded but the map is missing, seeding this
        // station as never fetched.
        if (carouselAdapter != null && stationTimes == null) {
            stationTimes = new SparseArray<>();
            stationTimes.put(stationId, new Long(0));
        }
        // While stations are loaded, ids below 1 are never refreshed.
        if (carouselAdapter != null && stationId < 1) {
            return false;
        }
        // Example: fetched at second 1000 and checked at second 2000, 1000 s is under 1800, so
        // with 10 cached songs the result is false; with 5 cached songs, or when checked at second
        // 3000, it is true.
        long selectedStationLastPlayed = stationTimes.get(stationId, new Long(0));
        long totalSeconds = System.currentTimeMillis() / 1000;
        boolean isTimeEnough = (totalSeconds - selectedStationLastPlayed) < 1800L;
        return !(isTimeEnough && stationCache.getSongList(stationId).size() > 5);
    }

    @Override
    public void onShown() {
        super.onShown();
        // Reached when playback pauses (see onEvent). If radio is the source and stations exist,
        // the spinner is hidden, selections are cleared and a centered selected page shows play.
        if (PlayerController.isFromCategory(FromCategory.FROM_RADIO) && carouselAdapter != null) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBackground.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            carouselAdapter.clearSelections();
            if (playButton.getVisibility() != View.VISIBLE) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (carouselManager.getCurrentPosition() == carouselAdapter.getSelectedPosition()) {
                playButton.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // Reached when playback resumes (see onEvent); the spinner is hidden first, even before
        // stations load.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBackground.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        if (carouselAdapter == null) {
            return;
        }
        // For radio or no source, a centered selected page shows pause, a stale station is
        // refetched with loading shown, and the playing station is re-enabled if disabled. Any
        // other source clears the selection and shows play.
        if (PlayerController.isFromCategory(FromCategory.FROM_RADIO) || PlayerController.isFromCategory(FromCategory.FROM_NO_FRAGMENT)) {
            if (playButton.getVisibility() != View.VISIBLE) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (carouselManager.getCurrentPosition() == carouselAdapter.getSelectedPosition() && PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
                playButton.setImageResource(R.drawable.ic_pause);
            }
            if (shouldRefreshStation(getCurrentPosition())) {
                // The recently played list is filled first if empty, because it is sent with the
                // station request.
                if (activity.getRecentlyPlayed().isEmpty()) {
                    activity.initRecentlyPlayed();
                }
                radioPresenter.getRadioStation(String.valueOf(getCurrentPosition()), activity.getRecentlyPlayed());
                activity.showLoading(true);
            }
            // findPositionById turns the selected station id into the adapter index used for
            // radios.
            if (currentStationIndex == getCurrentPosition() && !radios.get(carouselAdapter.findPositionById(getCurrentPosition())).isEnabled()) {
                radios.get(carouselAdapter.findPositionById(getCurrentPosition())).setEnabled(true);
            }
        } else {
            carouselAdapter.clearSelections();
            playButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * After the next layout, hides the description if the carousel and indicator leave no room for
     * it, then sends the carousel back to page 0.
     */
    public void resetScroll() {
        if (descriptionContainer != null && descriptionContainer.getVisibility() == View.VISIBLE) {
            descriptionContainer.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                                         ViewTreeObserver.OnGlobalLayoutListener() {
                                                                                             @Override
                                                                                             public void onGlobalLayout() {
                                                                                                 // The listener removes itself, so the check runs
                                                                                                 // only on the first layout after each call.
                                                                                                 descriptionContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                                                 if (!hasSpaceBetween(carouselRecycler, indicatorRecycler)) {
                                                                                                     NOWLog.logDebug(" VIEW OVERLAPPING ");
                                                                                                     descriptionContainer.setVisibility(View.GONE);
                                                                                                 }
                                                                                             }
                                                                                         });
        }

        if (carouselRecycler != null) {
            carouselRecycler.scrollToPosition(5);
            carouselRecycler.scrollToPosition(0);
            NOWLog.logDebug("scrolling to position 5 and 0 in RADIO");
        }
    }

    public String getStationId() {
        if (carouselAdapter != null) {
            return carouselAdapter.getSelectedName();
        }
        return "";
    }

    /**
     * Returns the selected station's id, not a carousel index, or -8 before stations load.
     */
    public int getCurrentPosition() {
        if (carouselAdapter != null) {
            return carouselAdapter.getSelectedId();
        }
        return -8;
    }

    /**
     * Views are looked up before setupCarousels wires them. The station list is requested here
     * only with a connection, and setMenuVisibility requests it again while none has loaded.
     */
    public void initViews() {
        RelativeLayout titleBarLayout = rootView.findViewById(R.id.titleBarLayout);
        titleBarLayout.setOnClickListener(this);
        carouselRecycler = rootView.findViewById(R.id.rv_radio_carousel);
        Objects.requireNonNull(carouselRecycler.getItemAnimator()).setChangeDuration(0);
        progressBar = rootView.findViewById(R.id.headerProgressBar);
        progressBackground = rootView.findViewById(R.id.progressbar_background);
        progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.navigation_container_color), PorterDuff.Mode.SRC_IN);
        indicatorRecycler = rootView.findViewById(R.id.rv_radio_indicator);
        descriptionContainer = rootView.findViewById(R.id.cl_description_container);
        descriptionText = rootView.findViewById(R.id.tv_radio_description);
        artistsText = rootView.findViewById(R.id.tv_radio_artists);
        playButton = rootView.findViewById(R.id.ib_play_station);
        playButton.setImageResource(R.drawable.ic_play);
        playButton.setOnClickListener(this);
        scrollIndicator = rootView.findViewById(R.id.iv_scroll_indicator);
        linearLayoutManager = new LinearLayoutManager(getContext());

        radioPresenter = new NowMusicApi(getContext());
        radioPresenter.setResponseListener(this);
        if (NowMusicApi.hasInternet(activity)) {
            radioPresenter.getAvailableRadioStations();
        }

        radioObject = new RadioObject();
        stationCache = MusicLibrary.getInstance();

        setupCarousels();

        // The arrow's width is read after its first layout, because getWidth returns 0 before
        // then; scroll nudges move the arrow by half of it.
        scrollIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                indicatorWidth = scrollIndicator.getWidth();
            }
        });

        boolean isPremium = BillingManager.isPremium();
        boolean showArtists = getResources().getBoolean(R.bool.radio_show_artists);

        // Artist text takes two lines only for premium users when the resource flag is on.
        if (isPremium && showArtists) {
            artistsText.setLines(2);
        } else {
            artistsText.setLines(1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_play_station: {
                if (carouselAdapter != null) {
                    // The play button selects the centered carousel page and marks the matching
                    // indicator radio; the size check guards the radios index.
                    carouselAdapter.onRadioClicked(carouselManager.getCurrentPosition());
                    if (carouselManager.getCurrentPosition() < radios.size()) {
                        indicatorAdapter.setSelectedRadio(radios.get(carouselManager.getCurrentPosition()));
                    }
                }
                break;
            }
            case R.id.titleBarLayout: {
                // A title bar tap is only tracked.
                AnalyticsTracker.getInstance().trackUiInteraction("title_bar", "NOW Radio", "Tap");
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Utils.isTablet(activity)) {
            rootView = inflater.inflate(R.layout.tablet_fragment_radio_update, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_radio_update, container, false);
        }
        // The real size includes system bars. Tablets store the longer side as screenWidth in
        // either rotation; phones keep the current orientation's values.
        Display display = Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        if (Utils.isTablet(activity)) {
            if (point.x > point.y) {
                screenWidth = point.x;
                screenHeight = point.y;
            } else {
                screenHeight = point.x;
                screenWidth = point.y;
            }
        } else {
            screenWidth = point.x;
            screenHeight = point.y;
        }
        // Screen sizes are set before initViews, so the station-list reply, which sizes the
        // carousel from them, sees real values.
        initViews();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        EventBus.getDefault().unregister(this);
    }


    /**
     * No thread mode is given, so EventBus delivers on the posting thread.
     */
    @Subscribe
    public void onEvent(PlaybackEvent playbackEvent) {
        // Events not from radio trigger onRefresh; for radio, resumed maps to onHidden, paused to
        // onShown and stopped to onRefresh.
        if (!PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
            onRefresh();
            return;
        } else if (playbackEvent.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_RESUMED) {
            onHidden();
        } else if (playbackEvent.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_PAUSED) {
            onShown();
        } else if (playbackEvent.getType() == PlaybackEvent.PlaybackEventType.PLAYBACK_STOPPED) {
            onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check avoids the exception EventBus throws when a subscriber registers
        // twice, since onResume runs on every return to the screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Needs carouselAdapter set. Resuming the same radio station returns early; starting a station
     * from a non-empty cache shows the spinner, plays the list, records currentStationIndex and
     * reaches onTrackChanged at the end. An empty cache does nothing.
     */
    public void playCurrentStation() {
        if (BillingManager.isPremium()) {
            // The same station from radio is simply resumed. If a fresh list was just fetched, it
            // is handed to the player after the song playing (see afterPlayingSong).
            if (PlayerController.isFromCategory(FromCategory.FROM_RADIO) && carouselAdapter.getSelectedId() == currentStationIndex) {
                activity.getPlayer().startPlayback();
                if (pendingPlay) {
                    pendingPlay = false;
                    activity.getPlayer().playSongs(afterPlayingSong(stationCache.getSongList(carouselAdapter.getSelectedId())), FromCategory.FROM_RADIO, carouselAdapter.getSelectedId(), carouselAdapter.getSelectedName());
                    return;
                } else {
                    return;
                }
            } else {
                // Starting a station on premium also opens the now-playing view with the first
                // cached song.
                if (stationCache.getSongList(carouselAdapter.getSelectedId()) != null && !stationCache.getSongList(carouselAdapter.getSelectedId()).isEmpty()) {
                    playButton.setVisibility(View.INVISIBLE);
                    progressBackground.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    activity.getPlayer().playSongs(stationCache.getSongList(carouselAdapter.getSelectedId()), FromCategory.FROM_RADIO, carouselAdapter.getSelectedId(), carouselAdapter.getSelectedName());
                    currentStationIndex = carouselAdapter.getSelectedId();
                    activity.onRadioStarted();
                    activity.showNowPlaying(stationCache.getSongList(carouselAdapter.getSelectedId()).get(0));
                } else {
                    return;
                }
            }
        } else {
            // The free path follows the premium one, but it also calls onRadioStarted when
            // resuming and can show an ad before starting a new station.
            if (PlayerController.isFromCategory(FromCategory.FROM_RADIO) && carouselAdapter.getSelectedId() == currentStationIndex) {
                activity.getPlayer().startPlayback();
                activity.onRadioStarted(); // the free user's tap hid the bar (RadioCarouselAdapter.onRadioClicked)
                if (pendingPlay) {
                    pendingPlay = false;
                    activity.getPlayer().playSongs(afterPlayingSong(stationCache.getSongList(carouselAdapter.getSelectedId())), FromCategory.FROM_RADIO, carouselAdapter.getSelectedId(), carouselAdapter.getSelectedName());
                    return;
                } else {
                    return;
                }
            } else {
                if (stationCache.getSongList(carouselAdapter.getSelectedId()) != null && !stationCache.getSongList(carouselAdapter.getSelectedId()).isEmpty()) {
                    if (!BillingManager.isPremium()) {
                        // An ad is shown only when the player already has a current item and no ad
                        // is on screen.
                        if (activity.getPlayer().player != null && activity.getPlayer().player.getCurrentItem() != null && !activity.isAdShowing()) {
                            activity.getAdManager().showAd(activity, false);
                        }
                    }
                    playButton.setVisibility(View.INVISIBLE);
                    progressBackground.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    activity.getPlayer().playSongs(stationCache.getSongList(carouselAdapter.getSelectedId()), FromCategory.FROM_RADIO, carouselAdapter.getSelectedId(), carouselAdapter.getSelectedName());
                    currentStationIndex = carouselAdapter.getSelectedId();
                    activity.onRadioStarted();
                } else {
                    return;
                }
            }
        }
        // Reached only after a new station has started; the resume and empty-cache branches return
        // earlier.
        activity.getPlayer().onTrackChanged(stationCache.getSongList(carouselAdapter.getSelectedId()).get(0));
    }

    /** The fresh list leaves out the song playing: the queue keeps it first, so the player shows it and the list follows it. */
    private ArrayList<Song> afterPlayingSong(ArrayList<Song> songs) {
        // Works on a copy, so the cached list keeps its order. Example: cache [B, C, D] with A
        // playing gives [A, B, C, D]; with C playing it gives [C, B, D].
        ArrayList<Song> queue = new ArrayList<>(songs);
        Song playing = activity.getPlayer().getCurrentSong();
        if (playing != null) {
            queue.remove(playing);
            queue.add(0, playing);
        }
        return queue;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // On becoming visible, tracks the screen, requests stations if none are loaded,
        // initialises recently played, and refreshes the player bar while radio is playing.
        if (menuVisible) {
            if (activity != null) {
                AnalyticsTracker.getInstance().trackScreenName("NOW Radio");
                if (radios == null || radios.isEmpty()) {
                    radioPresenter.getAvailableRadioStations();
                }
                activity.initRecentlyPlayed();
                NOWLog.logDebug("DEBUG_RADIO_RESTORE init recently play from radio");
                if (PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
                    if (activity.playerController != null && activity.playerController.playing) {
                        activity.refreshPlayerBar(false, false);
                    }
                }
            }
            // When radio is not the source, selections are cleared and currentStationIndex becomes
            // -1, so the next play is treated as a new station.
            if (!PlayerController.isFromCategory(FromCategory.FROM_RADIO)) {
                if (carouselAdapter != null) {
                    carouselAdapter.clearSelections();
                    playButton.setImageResource(R.drawable.ic_play);
                }
                currentStationIndex = -1;
            }
            // Needs at least two deep-link params, including the optional first one, which must
            // parse to 1 to 7; it becomes a zero-based page, so "3" scrolls both lists to 2. The
            // station is selected only if its view holder is laid out, and any parsed number
            // clears the params.
            if (activity != null && activity.getDeepLinkParams() != null && activity.getDeepLinkParams().size() >= 2) {
                if (activity.getDeepLinkParams().containsKey("key_first_optional_param")) {
                    String firstParam = (String) activity.getDeepLinkParams().get("key_first_optional_param");
                    if (firstParam != null && !firstParam.isEmpty()) {
                        try {
                            int position = Integer.parseInt(firstParam);
                            if (position >= 1 && position <= 7) {
                                carouselRecycler.smoothScrollToPosition(position - 1);
                                indicatorRecycler.smoothScrollToPosition(position - 1);
                                position--;
                                if (carouselAdapter != null && carouselRecycler.findViewHolderForAdapterPosition(position) != null) {
                                    carouselAdapter.onRadioClicked(position);
                                    if (position < radios.size()) {
                                        indicatorAdapter.setSelectedRadio(radios.get(position));
                                    }
                                }
                                activity.getDeepLinkParams().clear();
                            } else {
                                activity.getDeepLinkParams().clear();
                            }
                        } catch (NumberFormatException e) {
                            if (activity.getDeepLinkListener() != null) {
                                activity.getDeepLinkListener().onInvalidDeepLink();
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
