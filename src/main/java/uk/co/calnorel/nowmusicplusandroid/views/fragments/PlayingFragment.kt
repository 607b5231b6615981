/*
 * Base screen for a song list with a header of playback controls; subclasses fill in playlist
 * loading, analytics, the saved dialog and the UI refresh through the abstract hooks. On tablets
 * the header controls are looked up in the fragment's own view. On phones they live in the view
 * holder at adapter position 0, so each phone-side update quietly does nothing while that row is
 * not bound. Player, repeat, shuffle, download, search and subscription events arrive over
 * EventBus, which is registered in onResume and unregistered in onDestroyView, and they are routed
 * to onMusicPaused, onMusicResumed, onMusicStop or the icon updaters. Most control taps pass a
 * gate: when BillingManager.isCancelledSubscriber() and isPremiumPlayback are both false, the tap
 * opens the subscribe screen instead of acting.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.calnorel.nowmusicplusandroid.R
import app.search.adapters.PlayingAdapter
import app.billing.BillingManager
import app.analytics.AnalyticsTracker
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.PlayerController
import uk.co.calnorel.nowmusicplusandroid.managers.SongsManager
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackEvent as PlaybackStateEvent
import uk.co.calnorel.nowmusicplusandroid.nowplayer.RepeatModeEvent as RepeatStateEvent
import uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent as SavedStateEvent
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackSessionStub as ShuffleStateEvent
import uk.co.calnorel.nowmusicplusandroid.nowplayer.LabelValuePair as StickySearchEvent
import uk.co.calnorel.nowmusicplusandroid.nowplayer.PlaybackSessionPlaceholder as SubscribedEvent
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import uk.co.calnorel.nowmusicplusandroid.utils.CenterLayoutManager
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment
import java.util.Random

abstract class PlayingFragment : BaseFragment(), View.OnClickListener {

    lateinit var networkManager: NetworkManager
    /**
     * Main-looper handler created in onViewCreated; startUpdateUIThread posts to it and onDestroy
     * clears it, which is why onDestroy checks isInitialized first.
     */
    private lateinit var updateUiHandler: Handler
    /**
     * Created in initRecyclerView during onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException, so scroll, click and update paths need the view to
     * exist.
     */
    lateinit var centerLayoutManager: CenterLayoutManager
    /**
     * List position that animateSearchedItem is smooth-scrolling towards; -1 means no scroll is
     * pending, and the scroll listener resets it to -1 once scrolling goes idle.
     */
    var positionAnimateOnScrollEnd: Int = -1
    /**
     * Text from the sticky search event; findAndSetSongAnimatePosition compares it
     * case-insensitively with titles or artist names and then clears it.
     */
    private var searchedString: String = ""
    /**
     * Either "track" or "artist" selects the matching rule in findAndSetSongAnimatePosition; null
     * or empty turns matching off.
     */
    private var searchType:String? = ""
    var adapter:PlayingAdapter? = null
    /**
     * These flags are read from the fragment arguments in onCreate, and their setters are private,
     * so only this class changes them.
     */
    var fromSearch = false; private set
    var fromRecently = false; private set
    var fromContentLenses = false; private set
    /**
     * Set by initiateShuffleAnimation when the header is not at the top; the idle-scroll listener
     * reads it, shakes the shuffle view and clears it.
     */
    var scrollToAnimate = false
    /**
     * Read from the "premium_playback" argument; when true, the freemium gate lets controls act
     * even for a user who is not a cancelled subscriber.
     */
    var isPremiumPlayback = false
    var fromDeeplink = false; private set

    /**
     * Decides whether player events drive this list; when it returns false, playback events are
     * shown as a stopped state.
     */
    abstract fun isPlayingFromHere() : Boolean
    abstract fun setAnalytics()
    abstract fun loadPlaylist()
    abstract fun showSavedDialog(song:Song)
    abstract fun updateUI()

    abstract fun getAnalyticsScreenName() : String

    /**
     * Phone-only lookup of the header row: returns null on tablets, when the view is gone, or when
     * position 0 is not laid out, since findViewHolderForAdapterPosition only returns bound rows.
     * The cast requires the adapter to put a HeaderViewHolder at position 0.
     */
    private val headerViewHolder: PlayingAdapter.HeaderViewHolder?
        get() = if (!Utils.isTablet(activity) && (view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView) != null)) {
            view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView)!!.findViewHolderForAdapterPosition(0) as PlayingAdapter.HeaderViewHolder?
        } else {
            null
        }

    /**
     * Wires the tablet header buttons, then sets their icons from the current PlayerController
     * state, so the header matches the player when the view is created.
     */
    private fun initHeaderLayoutForTablets() {
        initPlayButton()
        initPauseButton()
        initProgressBar()

        initShuffleButton()
        initRepeatButton()

        updatePlayPauseBtn()
        updateShuffleButton(PlayerController.isUnlocked())
        updateRepeatButton(PlayerController.repeatMode)
    }

    /**
     * Pause and play behave the same: behind the freemium gate, both call performPlayFromHeader,
     * which decides between pausing and starting.
     */
    private fun initPauseButton() {
        requireView().findViewById<ImageView>(R.id.headerPauseBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                    showFreemiumDialog()
                } else {
                    performPlayFromHeader()
                }
            }
        })
    }

    private fun initPlayButton() {
        requireView().findViewById<ImageView>(R.id.headerPlayBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                    showFreemiumDialog()
                } else {
                    performPlayFromHeader()
                }
            }
        })
    }

    /**
     * Tints only the indeterminate drawable, so the spinner shown during loading uses the
     * navigation container colour.
     */
    private fun initProgressBar() {
        val progress: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
        val progressDrawable: Drawable = progress.indeterminateDrawable
        progressDrawable.setColorFilter(activity.resources.getColor(R.color.navigation_container_color), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Sets up the list once per view: a fresh view pool, the centring layout manager, no item
     * animator (so the notifyItemChanged calls elsewhere redraw rows without change animations),
     * touch handling and the scroll listener.
     */
    private fun initRecyclerView() {
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setRecycledViewPool(RecyclerView.RecycledViewPool())
        centerLayoutManager = CenterLayoutManager(activity)
        centerLayoutManager.setItemPrefetchEnabled(true)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setItemAnimator(null)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setLayoutManager(centerLayoutManager)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setHasFixedSize(false)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setNestedScrollingEnabled(false)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setDrawingCacheEnabled(true)
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
        // While the finger moves, keep the parent from taking over the touch stream
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).setOnTouchListener(View.OnTouchListener { v, event ->
                val action = event.action
                val parent: ViewParent = v.parent
                if (action == MotionEvent.ACTION_MOVE) {
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            // Returning false lets the RecyclerView still handle the event itself; the listener
            // only changes parent interception.
            return@OnTouchListener false
        })

        // Brings the shadow view to the front so it draws above the list when onScrolled makes it
        // visible.
        requireView().findViewById<ImageView>(R.id.dropShadowView).bringToFront()

        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so this runs when a fling or smooth
                // scroll comes to rest.
                if (newState == 0) {
                    // The shake waits until the header row is the first visible item, because the
                    // shuffle view lives inside that row on phones.
                    if (scrollToAnimate && centerLayoutManager.findFirstVisibleItemPosition() == 0) {
                        val headerHolder2: PlayingAdapter.HeaderViewHolder? = headerViewHolder
                        val dartView: ImageView? = headerHolder2?.itemView?.findViewById(R.id.header_controls_freemium_shuffle)
                        Utils.startShakeAnimation(activity, dartView)
                        scrollToAnimate = false
                    }
                    // The pending search scroll is over, so the marker returns to -1.
                    if (positionAnimateOnScrollEnd != -1) positionAnimateOnScrollEnd = -1
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Phones only: the shadow shows while the list is scrolled down at all, e.g. an
                // offset of 1 px shows it and 0 hides it.
                if (!Utils.isTablet(activity) && (view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView) != null)) {
                    if (view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView)!!.computeVerticalScrollOffset() > 0) {
                        requireView().findViewById<View>(R.id.dropShadowView).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<View>(R.id.dropShadowView).visibility = View.GONE
                    }
                }
            }

        })
    }

    /**
     * Behind the freemium gate, a tap advances the repeat cycle and redraws the icon from
     * PlayerController.repeatMode; RepeatStateEvent redraws it again when the player reports a
     * change.
     */
    private fun initRepeatButton() {
        requireView().findViewById<ImageView>(R.id.headerRepeatBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                    showFreemiumDialog()
                } else {
                    setPlaybackMode()
                    updateRepeatButton(PlayerController.repeatMode)
                }
            }
        })
    }

    /**
     * Behind the freemium gate, a tap calls onPlaybackEnded on the player controller, then redraws
     * the shuffle icon from PlayerController.isUnlocked().
     */
    private fun initShuffleButton() {
        requireView().findViewById<ImageView>(R.id.headerShuffleBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                    showFreemiumDialog()
                } else {
                    activity.getPlayerController().onPlaybackEnded()
                    updateShuffleButton(PlayerController.isUnlocked())
                }
            }
        })
    }

    /**
     * The icon reflects whether this list is the playing source; the tap goes straight to
     * performPlayFromHeader without the freemium gate check used by the other header buttons.
     */
    private fun initShufflePlayBtn() {
        if (isPlayingFromHere()) {
            Utils.setFreemiumPauseIcon(activity, requireView().findViewById<ImageView>(R.id.header_controls_freemium_shuffle))
        } else {
            Utils.setShuffleFreemiumIcon(activity, requireView().findViewById<ImageView>(R.id.header_controls_freemium_shuffle))
        }
        requireView().findViewById<ImageView>(R.id.header_controls_freemium_shuffle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                performPlayFromHeader()
            }
        })
    }

    /**
     * On tablets the freemium and full control panels are re-chosen first, so the subclass refresh
     * runs with the right panel showing.
     */
    private fun onSubscribed() {
        if (Utils.isTablet(activity)) {
            setFreemiumControlsForTablets()
        }
        updateUI()
    }

    /**
     * Puts the header into its loading state and shows the hollow button; on phones it returns
     * without change when the header row is not bound.
     */
    private fun onUrlToPlay() {
        val hollowBtn: ImageView
        if (Utils.isTablet(activity)) {
            Utils.showLoadingState(activity, requireView().findViewById<ImageView>(R.id.headerPlayBtn), requireView().findViewById<ImageView>(R.id.headerPauseBtn), requireView().findViewById<ProgressBar>(R.id.headerProgressBar))
            hollowBtn = requireView().findViewById(R.id.headerHollowBtn)
        } else {
            val headerHolder2: PlayingAdapter.HeaderViewHolder = headerViewHolder ?: return
            Utils.showLoadingState(activity, headerHolder2.itemView.findViewById(R.id.headerPlayBtn), headerHolder2.itemView.findViewById(R.id.headerPauseBtn), headerHolder2.itemView.findViewById(R.id.headerProgressBar))
            hollowBtn = headerHolder2.itemView.findViewById(R.id.headerHollowBtn)
        }
        hollowBtn.visibility = View.VISIBLE
    }

    /**
     * Scrolls the list to a matched search result once: after the next layout pass, it waits 500
     * ms and then scrolls only if the target lies outside the completely visible range.
     */
    private fun animateSearchedItem(listPosition: Int) {
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).getViewTreeObserver().addOnGlobalLayoutListener( (object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).postDelayed(Runnable {
                    val minCompletelyVisibleItemPosition = centerLayoutManager.findFirstCompletelyVisibleItemPosition()
                    val maxCompletelyVisibleItemPosition = centerLayoutManager.findLastCompletelyVisibleItemPosition()
                    // Example: completely visible 40..50 gives an average of 45; for a target of
                    // 10, 45 - 10 = 35 > 15, so the list jumps to (45 + 10) / 2 = 27 before
                    // smooth-scrolling to 10.
                    val averageVisibleList = (minCompletelyVisibleItemPosition + maxCompletelyVisibleItemPosition) / 2
                    // The null-safe lookup skips the scroll when the view was destroyed during the
                    // 500 ms delay.
                    view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView)?.apply {
                        if (listPosition < minCompletelyVisibleItemPosition) {
                            if ((averageVisibleList - listPosition) > 15)
                                scrollToPosition(((averageVisibleList + listPosition) / 2))
                            centerLayoutManager.setFastScroll(true)
                            requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).smoothScrollToPosition(listPosition)
                            positionAnimateOnScrollEnd = listPosition
                        } else if (listPosition > maxCompletelyVisibleItemPosition) {
                            if ((listPosition - averageVisibleList) > 15)
                                scrollToPosition(((averageVisibleList + listPosition) / 2))
                            centerLayoutManager.setFastScroll(true)
                            requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).smoothScrollToPosition(listPosition)
                            positionAnimateOnScrollEnd = listPosition
                        }
                    }
                }, 500)
                // Removed right away so the listener fires for one layout pass only; the delayed
                // runnable is already queued.
                requireView().findViewById<ViewGroup>(R.id.playingRecyclerView).getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }

        }))
    }

    /**
     * Defers the whole refresh to the next layout pass, then removes the listener so it runs once
     * per call.
     */
    fun onUpdateUI() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                    // Header icons are refreshed only while attached to an activity; on a
                    // deeplinked tablet screen the freemium panels are chosen here, because
                    // onViewCreated skipped that step.
                    if (activity != null) {
                        updatePlayerUI()
                        updateRepeatButton(PlayerController.repeatMode)
                        updateShuffleButton(PlayerController.isUnlocked())
                        if (fromDeeplink && Utils.isTablet(activity)) {
                            setFreemiumControlsForTablets()
                        }
                    }

                if (adapter != null) {
                    // When another source is playing, row highlighting is cleared, and on tablets
                    // the header goes back to the play state.
                    if (!isPlayingFromHere()) {
                        adapter!!.noPlayingSong()
                        if (Utils.isTablet(activity)) {
                            val btnPlay: ImageView = requireView().findViewById(R.id.headerPlayBtn)
                            val btnPause: ImageView = requireView().findViewById(R.id.headerPauseBtn)
                            val progressBar: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
                            Utils.showPlayState(activity, btnPlay, btnPause, progressBar)
                        }
                    }
                    val savedSongs = SongsManager.getInstance().savedSongs
                    // A copy of the saved songs is compared against each listed song's isSaved
                    // flag, so rows saved or removed elsewhere are corrected.
                    val savedSongssList: ArrayList<Song> = ArrayList(savedSongs)
                    for (song in adapter!!.getCurrentList()) {
                        // Matching uses Song equality through contains; a flag is flipped and its
                        // row redrawn only when findPositionById finds the song (not -1).
                        if (song.isSaved && !savedSongssList.contains(song)) {
                            val adapterPosition = adapter!!.findPositionById(song.id)
                            if (adapterPosition != -1) {
                                song.isSaved = false
                                adapter!!.notifyItemChanged(adapterPosition)
                            }
                        } else if (!song.isSaved && savedSongssList.contains(song)) {
                            val adapterPosition = adapter!!.findPositionById(song.id)
                            if (adapterPosition != -1) {
                                song.isSaved = true
                                adapter!!.notifyItemChanged(adapterPosition)
                            }
                        }
                    }
                    // Rebinds only the visible rows after marking the playing song, e.g. first 3
                    // and last 9 give notifyItemRangeChanged(3, 7).
                    val first = centerLayoutManager.findFirstVisibleItemPosition()
                    val last = centerLayoutManager.findLastVisibleItemPosition()
                    adapter!!.setPlayingSong()
                    adapter!!.notifyItemRangeChanged(first, (last - first) + 1)
                }

                requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView)!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Header play action: returns without acting when the player reports isRunning(). When this
     * list is the source, it toggles pause and start. Otherwise it loads this playlist and hands
     * one song to adapter.updateView with true.
     */
    open fun performPlayFromHeader() {
        adapter?.resetItemHighlight()
        if (activity.getPlayerController() != null && activity.getPlayerController().player != null && activity.getPlayerController().player.isRunning()) {
            return
        }

        if (isPlayingFromHere()) {
            if (isPlaying()) {
                activity.getPlayerController().pausePlaybackIfPlaying()
            } else {
                activity.getPlayerController().startPlayback()
            }
        } else {
            // Needs an adapter with at least one song; with no adapter or an empty list, nothing
            // is loaded or played.
            val adapter = adapter ?: return
            if (adapter.getCurrentList().isEmpty()) return
            loadPlaylist()
            val rand = Random()
            // A random song is picked when PlayerController.isUnlocked() is true or the freemium
            // gate applies; otherwise the first song. For a list of 5, nextInt(5) gives an index
            // from 0 to 4.
            if (PlayerController.isUnlocked() || (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback)) {
                if (adapter.getCurrentList().size > 0) {
                    val songToPlay = adapter.getCurrentList()[rand.nextInt(adapter.getCurrentList().size)]
                    adapter.updateView(songToPlay, true)
                }
            } else {
                if (adapter.getCurrentList().size > 0) {
                    val songToPlay = adapter.getCurrentList()[0]
                    adapter.updateView(songToPlay, true)
                }
            }
        }
    }

    /**
     * Tablets show either the freemium panel or the full header controls; INVISIBLE keeps the
     * hidden panel's space in the layout. Both branches re-init the shuffle-play view.
     */
    open fun setFreemiumControlsForTablets() {
        if (BillingManager.isCancelledSubscriber() || isPremiumPlayback) {
            requireView().findViewById<View>(R.id.playingPlaylistFreemiumControls).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.playingHeaderControls).visibility = View.VISIBLE
            initShufflePlayBtn()
        } else {
            requireView().findViewById<View>(R.id.playingPlaylistFreemiumControls).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.playingHeaderControls).visibility = View.INVISIBLE
            initShufflePlayBtn()
        }
    }

    // Cycles the repeat mode: off (1) -> all (2) -> one (3) -> off
    fun setPlaybackMode() {
        // Repeat mode values other than 1, 2 and 3 match no branch and leave the mode unchanged.
        when (PlayerController.repeatMode) {
            1 -> activity.getPlayerController().setRepeatMode(2)
            2 -> activity.getPlayerController().setRepeatMode(3)
            3 -> activity.getPlayerController().setRepeatMode(1)
        }
    }

    /**
     * Hides the freemium popup before opening the subscribe screen.
     */
    fun showFreemiumDialog() {
        activity.setFreemiumPopupVisible(false)
        activity.showSubscribeScreen()
    }

    /**
     * Posting to the main-looper handler makes updateUI run on the main thread whatever thread
     * calls this; callbacks still queued are dropped in onDestroy.
     */
    fun startUpdateUIThread() {
        val updateUIRunnable = object : Runnable {
            override fun run() {
                updateUI()
            }
        }
        updateUiHandler.post(updateUIRunnable)
    }

    /**
     * The pause state shows only when this list is the source and isPlaying() is true; in every
     * other case the play state shows. On phones it returns when the header row is not bound.
     */
    fun updatePlayPauseBtn() {
        if (Utils.isTablet(activity)) {
            val btnPlay: ImageView = requireView().findViewById(R.id.headerPlayBtn)
            val btnPause: ImageView = requireView().findViewById(R.id.headerPauseBtn)
            val progressBar: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
            if (isPlayingFromHere() && isPlaying()) {
                Utils.showPauseState(activity, btnPlay, btnPause, progressBar)
            } else {
                Utils.showPlayState(activity, btnPlay, btnPause, progressBar)
            }
        } else {
            val headerHolder = headerViewHolder ?: return

            val btnPlay: ImageView = headerHolder.itemView.findViewById(R.id.headerPlayBtn)
            val btnPause: ImageView = headerHolder.itemView.findViewById(R.id.headerPauseBtn)
            val progressBar: ProgressBar = headerHolder.itemView.findViewById(R.id.headerProgressBar)
            if (isPlayingFromHere() && isPlaying()) {
                Utils.showPauseState(activity, btnPlay, btnPause, progressBar)
            } else {
                Utils.showPlayState(activity, btnPlay, btnPause, progressBar)
            }
        }
    }

    /**
     * Returns early when detached; tablets reuse updatePlayPauseBtn, and phones apply the same
     * rule to the header row.
     */
    fun updatePlayerUI() {
        if (activity == null) return
        if (Utils.isTablet(activity)) {
            updatePlayPauseBtn()
        } else {
            val headerHolder = headerViewHolder ?: return
            val btnPlay: ImageView = headerHolder.itemView.findViewById(R.id.headerPlayBtn)
            val btnPause: ImageView = headerHolder.itemView.findViewById(R.id.headerPauseBtn)
            val progressBar: ProgressBar = headerHolder.itemView.findViewById(R.id.headerProgressBar)
            if (isPlayingFromHere() && isPlaying()) {
                Utils.showPauseState(activity, btnPlay, btnPause, progressBar)
            } else {
                Utils.showPlayState(activity, btnPlay, btnPause, progressBar)
            }
        }
    }

    /**
     * Finds the searched song in the given list and, when found, marks it and scrolls to it. On
     * phones the index is shifted by 1 because the header takes adapter position 0, e.g. songs
     * index 4 becomes position 5.
     */
    fun findAndSetSongAnimatePosition(songs: List<Song>?) {
        var itemNumber = -1
        if (songs !=null && songs.isNotEmpty()) {
            // Runs only for search-opened screens with a search type; null or empty songs, or any
            // other case, leaves everything unchanged.
            if (fromSearch && (searchType != null && searchType!!.isNotEmpty())) {
                for (song: Song in songs) {
                    // "track" takes the first case-insensitive title match and stops; indexOf
                    // returns the first equal song, so duplicate songs resolve to the earlier one.
                    if (searchType == "track") {
                        if (song.title.toLowerCase() == searchedString.toLowerCase()) {
                            itemNumber = songs.indexOf(song) +  if (!Utils.isTablet(getActivity())) 1 else 0
                            adapter!!.setItemToAnimate(itemNumber)
                            animateSearchedItem(itemNumber)
                            break
                        }
                    } else if (searchType == "artist") {
                        // "artist" keeps the first matching artist and ignores later ones, because
                        // itemNumber is no longer -1.
                        if (itemNumber == -1 && song.artistName.toLowerCase() == searchedString.toLowerCase()) {
                            itemNumber = songs.indexOf(song) +  if (!Utils.isTablet(getActivity())) 1 else 0
                            continue
                        }
                    }
                }
                if (itemNumber != -1) {
                    adapter!!.setItemToAnimate(itemNumber)
                    animateSearchedItem(itemNumber)
                }
                // Clearing the text means a later call with the same list does not match and
                // scroll again.
                searchedString = ""
                return
            }
        }
    }

    /**
     * Under the freemium gate the icon is left as is; otherwise it shows on or off, and on phones
     * nothing happens while the header row is not bound.
     */
    fun updateShuffleButton(on: Boolean) {
        if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
            return
        }
        if (Utils.isTablet(activity)) {
            if (on) {
                Utils.setShuffleOnIcon(activity, requireView().findViewById<ImageView>(R.id.headerShuffleBtn))
            } else {
                Utils.setShuffleOffIcon(activity, requireView().findViewById<ImageView>(R.id.headerShuffleBtn))
            }
        } else {
            val headerHolder = headerViewHolder ?: return
            val shuffleBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerShuffleBtn)
            if (on) {
                Utils.setShuffleOnIcon(activity, shuffleBtn)
            } else {
                Utils.setShuffleOffIcon(activity, shuffleBtn)
            }
        }
    }

    /**
     * Returns when the player reports isRunning(). Otherwise it sets the now-playing song, loads
     * this playlist when it is not already the source, refreshes the now-playing display, runs the
     * subclass hook and shows the loading state.
     */
    override fun onSongPlay(song: Song) {
        super.onSongPlay(song)
                if (activity.getPlayerController() != null && activity.getPlayerController().player != null && activity.getPlayerController().player.isRunning()) {
                    return
                }
                activity.setNowPlayingSong(song)
                if (!isPlayingFromHere()) {
                    loadPlaylist()
                }
                activity.updateNowPlaying()
                // The screen's own hook plays the song with its analytics values (release or chart).
                showSavedDialog(song)
                onUrlToPlay()
    }

    // Repeat modes: 1 = off, 2 = all, 3 = one
    fun updateRepeatButton(playbackMode: Int) {
        // Codes follow setPlaybackMode; any other value changes no icon.
        if (Utils.isTablet(activity)) {
            when (playbackMode) {
                1 -> Utils.setRepeatOffIcon(activity, requireView().findViewById<ImageView>(R.id.headerRepeatBtn))
                2 -> Utils.setRepeatAllIcon(activity, requireView().findViewById<ImageView>(R.id.headerRepeatBtn))
                3 -> Utils.setRepeatOneIcon(activity, requireView().findViewById<ImageView>(R.id.headerRepeatBtn))
            }
        } else {
            val headerHolder = headerViewHolder ?: return
            val repeatBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerRepeatBtn)
            when (playbackMode) {
                1 -> Utils.setRepeatOffIcon(activity, repeatBtn)
                2 -> Utils.setRepeatAllIcon(activity, repeatBtn)
                3 -> Utils.setRepeatOneIcon(activity, repeatBtn)
            }
        }
    }

    /**
     * Tablets reset both the full play controls and the freemium shuffle icon. On phones only one
     * is reset, chosen by the freemium gate. The adapter is told in every case, even when the
     * phone header is not bound.
     */
    override fun onMusicPaused() {
        super.onMusicPaused()
        if (Utils.isTablet(activity)) {
            val playBtn: ImageView = requireView().findViewById(R.id.headerPlayBtn)
            val pauseBtn: ImageView = requireView().findViewById(R.id.headerPauseBtn)
            val progress: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
            Utils.showPlayState(activity, playBtn, pauseBtn, progress)
            requireView().findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
            val dartView: ImageView = requireView().findViewById(R.id.header_controls_freemium_shuffle)
            Utils.setShuffleFreemiumIcon(activity, dartView)
        } else if (headerViewHolder != null) {
            val headerHolder: PlayingAdapter.HeaderViewHolder = headerViewHolder!!
            if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                Utils.setShuffleFreemiumIcon(activity, headerHolder.itemView.findViewById(R.id.header_controls_freemium_shuffle))
            } else {
                val playBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPlayBtn)
                val pauseBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPauseBtn)
                val progress: ProgressBar = headerHolder.itemView.findViewById(R.id.headerProgressBar)
                Utils.showPlayState(activity, playBtn, pauseBtn, progress)
                headerHolder.itemView.findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
            }
        }
        adapter?.onMusicPaused()
    }

    override fun onMusicResumed() {
        super.onMusicResumed()
        // Ignored unless this list is the source; the adapter is told first, so row state updates
        // even when the phone header row is missing and the method returns.
        if (isPlayingFromHere()) {
            adapter?.onMusicResumed()
            if (Utils.isTablet(activity)) {
                val playBtn: ImageView = requireView().findViewById(R.id.headerPlayBtn)
                val pauseBtn: ImageView = requireView().findViewById(R.id.headerPauseBtn)
                val progress: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
                Utils.showPauseState(activity, playBtn, pauseBtn, progress)
                requireView().findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
                val dartView: ImageView = requireView().findViewById(R.id.header_controls_freemium_shuffle)
                Utils.setFreemiumPauseIcon(activity, dartView)
            } else {
                val headerHolder: PlayingAdapter.HeaderViewHolder = headerViewHolder ?: return
                if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                    Utils.setFreemiumPauseIcon(activity, headerHolder.itemView.findViewById(R.id.header_controls_freemium_shuffle))
                } else {
                    val playBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPlayBtn)
                    val pauseBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPauseBtn)
                    val progress: ProgressBar = headerHolder.itemView.findViewById(R.id.headerProgressBar)
                    Utils.showPauseState(activity, playBtn, pauseBtn, progress)
                    headerHolder.itemView.findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clears the playing row first, then resets the header like onMusicPaused; on phones it
     * returns when the header row is not bound.
     */
    override fun onMusicStop() {
        super.onMusicStop()
            adapter?.noPlayingSong()
        if (Utils.isTablet(activity)) {
            val playBtn: ImageView = requireView().findViewById(R.id.headerPlayBtn)
            val pauseBtn: ImageView = requireView().findViewById(R.id.headerPauseBtn)
            val progress: ProgressBar = requireView().findViewById(R.id.headerProgressBar)
            Utils.showPlayState(activity, playBtn, pauseBtn, progress)
            requireView().findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
            val dartView: ImageView = requireView().findViewById(R.id.header_controls_freemium_shuffle)
            Utils.setShuffleFreemiumIcon(activity, dartView)
        } else {
            val headerHolder: PlayingAdapter.HeaderViewHolder = headerViewHolder ?: return
            if (!BillingManager.isCancelledSubscriber() && !isPremiumPlayback) {
                Utils.setShuffleFreemiumIcon(activity, headerHolder.itemView.findViewById(R.id.header_controls_freemium_shuffle))
            } else {
                val playBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPlayBtn)
                val pauseBtn: ImageView = headerHolder.itemView.findViewById(R.id.headerPauseBtn)
                val progress: ProgressBar = headerHolder.itemView.findViewById(R.id.headerProgressBar)
                Utils.showPlayState(activity, playBtn, pauseBtn, progress)
                headerHolder.itemView.findViewById<ImageView>(R.id.headerHollowBtn).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        // Views are compared by identity against fresh lookups, so only the back button and the
        // title bar trigger actions.
        if (v === requireView().findViewById<RelativeLayout>(R.id.backBtn)) {
            AnalyticsTracker.getInstance().trackUiInteraction("cta_back", getAnalyticsScreenName(), "Tap")
            activity.onBackPressed()
        } else if (v === requireView().findViewById<RelativeLayout>(R.id.playingTitleBar)) {
            AnalyticsTracker.getInstance().trackUiInteraction("title_bar", getAnalyticsScreenName(), "Tap")
            val recyclerView: CustomRecyclerView? = requireView().findViewById(R.id.playingRecyclerView)

            // Jump close to the top first so the smooth scroll stays short on long lists
            if (adapter != null && adapter!!.getItemCount() >= 20) {
                // Example: with the first visible item at 80, the list jumps to 20 and then
                // smooth-scrolls to 0; at 15 it only smooth-scrolls.
                if (centerLayoutManager.findFirstVisibleItemPosition() > 20) {
                    recyclerView?.scrollToPosition(20);
                }
            }
            recyclerView?.smoothScrollToPosition(0)
        }
    }

    /**
     * Keys missing from the arguments give false through Bundle.getBoolean, and with no arguments
     * all the flags stay false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            fromSearch = getBoolean("from_search")
            fromRecently = getBoolean("from_recently")
            fromContentLenses = getBoolean("from_content_lenses")
            isPremiumPlayback = getBoolean("premium_playback")
            fromDeeplink = getBoolean("from_deeplink")
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_playing, container, false)
        return root
    }

    /**
     * Registration happens in onResume and removal happens in onDestroyView, so events keep
     * arriving while the fragment is paused but stop once its view is gone. Pending UI updates are
     * dropped here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::updateUiHandler.isInitialized) updateUiHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * When this list is the source, the event type picks the handler; otherwise every playback
     * event shows the stopped state. Track changes call the adapter with !!, so an adapter must be
     * set by then.
     */
    @Subscribe
    fun onEvent(event: PlaybackStateEvent) {
            if (isPlayingFromHere()) {
                if (event.type == PlaybackStateEvent.PlaybackEventType.PLAYBACK_RESUMED) {
                    onMusicResumed()
                }
                if (event.type == PlaybackStateEvent.PlaybackEventType.PLAYBACK_TRACK_CHANGED) {
                    adapter!!.setNewTrackPlayingView(event.song)
                }
                if (event.type == PlaybackStateEvent.PlaybackEventType.PLAYBACK_PAUSED) {
                    onMusicPaused()
                }
                if (event.type == PlaybackStateEvent.PlaybackEventType.PLAYBACK_STOPPED) {
                    onMusicStop()
                }
            } else {
                onMusicStop()
            }
    }

    /**
     * Converts the player's repeat enum into the codes 1, 2 and 3 that updateRepeatButton uses.
     */
    @Subscribe
    fun onEvent(event: RepeatStateEvent) {
        when (event.mode) {
            RepeatStateEvent.RepeatMode.REPEAT_OFF -> updateRepeatButton(1)
            RepeatStateEvent.RepeatMode.REPEAT_ALL -> updateRepeatButton(2)
            RepeatStateEvent.RepeatMode.REPEAT_ONE -> updateRepeatButton(3)
        }
    }

    /**
     * The event's progress value is read as the song id; positions that are missing, negative or
     * past the item count are ignored. The state picks the adapter update, and the row is then
     * redrawn.
     */
    @Subscribe
    fun onEvent(message: SavedStateEvent) {
        val songId = message.progress.toLong()
        val recyclerPosition = adapter?.findPositionById(songId)
        if (recyclerPosition == null || recyclerPosition < 0) return
        if (recyclerPosition >= adapter!!.getItemCount()) return
        when (message.state) {
            SavedStateEvent.DownloadState.STATE_DOWNLOADING -> adapter!!.setSongDownloading(recyclerPosition)
            SavedStateEvent.DownloadState.STATE_SAVED -> adapter!!.setSongSaved(recyclerPosition)
            SavedStateEvent.DownloadState.STATE_REMOVED -> adapter!!.setSongRemoved(recyclerPosition)
        }
        adapter!!.notifyItemChanged(recyclerPosition)
    }

    /**
     * Any event of this type redraws the shuffle icon from PlayerController.isUnlocked().
     */
    @Subscribe
    fun onEvent(event: ShuffleStateEvent) {
        updateShuffleButton(PlayerController.isUnlocked())
    }

    /**
     * Being sticky, the last posted event is also delivered when onResume registers, on the main
     * thread. Screens not opened from search ignore it; otherwise the text and type are stored
     * before updateUI.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(message: StickySearchEvent) {
            if (fromSearch) {
                searchedString = message.searchedText
                searchType = message.value
                updateUI()
            }
    }

    /**
     * Applies the new subscription state to the tablet panels and the subclass UI.
     */
    @Subscribe
    fun onEvent(event: SubscribedEvent) {
        onSubscribed()
    }

    /**
     * Throws through requireView when called with no view, e.g. before onViewCreated or after
     * onDestroyView.
     */
    val recyclerView: RecyclerView
        get() = requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView)

    override fun onResume() {
        super.onResume()
            // onResume can run again after a pause without onDestroyView in between, and EventBus
            // rejects registering the same subscriber twice, so the check is needed.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
    }

    /**
     * Order matters: the handler and the recycler setup (which creates centerLayoutManager) must
     * come before anything that reads them. Deeplinked tablet screens leave the freemium panel
     * choice to onUpdateUI.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsTracker.getInstance().trackScreenName(getAnalyticsScreenName())
        updateUiHandler = Handler(Looper.getMainLooper())
        requireView().findViewById<RelativeLayout>(R.id.backBtn).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.playingTitleBar).setOnClickListener(this)
        initRecyclerView()
        if (Utils.isTablet(activity)) {
            initHeaderLayoutForTablets()
            if (!fromDeeplink)
                setFreemiumControlsForTablets()
        }
    }

    /**
     * Draws attention to the shuffle view: tablets shake it at once, and phones first scroll to
     * the top.
     */
    fun initiateShuffleAnimation() {
        if (Utils.isTablet(activity)) {
            val dartView: ImageView? = requireView().findViewById(R.id.header_controls_freemium_shuffle)
            Utils.startShakeAnimation(activity, dartView)
        } else {
            requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView)!!.smoothScrollToPosition(0)
            // The shake is started from the scroll listener once the list reaches the top
            if (centerLayoutManager.findFirstVisibleItemPosition() != 0) {
                scrollToAnimate = true
            } else {
                val headerHolder2: PlayingAdapter.HeaderViewHolder = headerViewHolder!!
                val dartView: ImageView? = headerHolder2.itemView.findViewById(R.id.header_controls_freemium_shuffle)
                Utils.startShakeAnimation(activity, dartView)
            }
        }
    }

}
