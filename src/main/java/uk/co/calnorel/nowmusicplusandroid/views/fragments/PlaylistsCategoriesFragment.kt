/*
 * Shows one category of releases from a playlists collection as a grid, and opens a release on top
 * of the home fragment when an item is tapped. onCreate reads the screen settings from the
 * arguments, and onViewCreated then runs init. init sets up the title bar, the grid and its scroll
 * effects, and then loads the collection. The collection comes from a cached string in
 * UserPreferences when one exists, or otherwise from a NetworkManager request whose onSuccess
 * fills playlists. updateUI builds the adapter and attaches it once, so the repeated calls from
 * init, onResume and the network callbacks do not rebuild it.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.calnorel.nowmusicplusandroid.R
import app.common.ViewIds
import app.search.adapters.PlaylistsCategoriesAdapter
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import app.analytics.AnalyticsTracker
import app.analytics.MusicLibrary
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.transport.ApiResponse
import app.analytics.transport.ErrorCode
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues
import uk.co.calnorel.nowmusicplusandroid.objects.NowPlaylists
import uk.co.calnorel.nowmusicplusandroid.objects.Release
import app.prefs.UserPreferences
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView
import uk.co.calnorel.nowmusicplusandroid.utils.GridSpacingItemDecoration
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment as ReleaseFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation.NowPlaylistsItemClickListener

abstract class PlaylistsCategoriesFragment : BaseFragment(), View.OnClickListener, OnNetworkCallback, NowPlaylistsItemClickListener {

    /**
     * Set in initRecyclerView; the span lookup and the scroll listener both read it afterwards, so
     * neither may run before init.
     */
    lateinit var layoutManager: GridLayoutManager
    private lateinit var networkManager: NetworkManager
    /**
     * Stays null until playlists is loaded and holds the chosen category; initAdapter only creates
     * it while it is null.
     */
    var adapter: PlaylistsCategoriesAdapter? = null
    /**
     * Filled either by parsing the cached collection string or from the GET_COLLECTION response.
     */
    private var playlists: NowPlaylists? = null
    /**
     * False until the first onScrolled call finishes, so that first call skips the gradient fade
     * unless setAnimateBottomShadow(true) ran earlier.
     */
    private var animateBottomShadow = false
    fun setAnimateBottomShadow(animate: Boolean) { animateBottomShadow = animate }
    /**
     * Only takes effect on tablets, where it adds "and_play" to the opened release's arguments.
     */
    var startPlaying = false
    private lateinit var screenTitle: String
    /**
     * Key used to pick the category out of playlists.categories; it stays 0 when no arguments were
     * given.
     */
    private var playlistCategory = 0
    lateinit var screenNameAnalytics: String
    private lateinit var classSimpleName: String
    lateinit var parentSubcategory: ParentSubcategory

    /**
     * Looks the view up on every access, so it throws through requireView when the fragment has no
     * view.
     */
    val recyclerView: RecyclerView
        get() = requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView)

    /**
     * Builds the release screen's arguments from the tapped Release and adds it above this
     * fragment.
     */
    private fun openPlaylistFragment(release: Release) {
        val playlistsFragment: Fragment = ReleaseFragment()
        val bundle = Bundle()
        bundle.putLong("id", release.id)
        bundle.putString("title", release.title)
        bundle.putBoolean("premium_playback", release.isPremiumPlayback)
        if (startPlaying && Utils.isTablet(activity))
            bundle.putBoolean("and_play", true)
        bundle.putBoolean("premium", release.isPremium)
        playlistsFragment.arguments = bundle
        // Uses the home fragment's child manager, so the release is stacked in that container. A
        // null activity, page adapter or home fragment makes the !! throw.
        val fragmentTransaction: FragmentTransaction = (activity?.pageAdapter?.getHomeFragment()?.childFragmentManager?.beginTransaction())!!
        // Sets enter to zoom in and pop exit to zoom out; the two 0 slots give no animation for
        // exit and pop enter.
        fragmentTransaction.setCustomAnimations(
            R.anim.zoom_in_fragment,
            0,
            0,
            R.anim.zoom_out_fragment
        )
        // add rather than replace keeps this fragment underneath, so popping the back stack entry
        // reveals it again.
        fragmentTransaction.add(R.id.homeFragmentContainer, playlistsFragment, "now_playlists_fragment")
        fragmentTransaction.addToBackStack("PlaylistFragment")
        // Allows the commit even after the activity has saved its state; in that case the
        // transaction can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Reports the screen to analytics, then takes the cache path or the network path. Both paths
     * end in updateUI.
     */
    private fun loadPlaylists() {
        AnalyticsTracker.getInstance().trackScreenName(screenNameAnalytics)
        activity?.let { it.firebaseAnalytics.setCurrentScreen(activity, classSimpleName, classSimpleName) }
        val prefs = UserPreferences(activity)
        // A null or empty cached string counts as a cache miss and triggers a network fetch.
        if (prefs.getPlaylistsCollectionInCache() != null && prefs.getPlaylistsCollectionInCache() != "") {
            playlists = MusicLibrary.getInstance().parsePlaylists(prefs.getPlaylistsCollectionInCache())
            updateUI()
        } else {
            networkManager.getCollection()
        }
    }

    /**
     * The order matters: the views and layoutManager must exist, and the listener must be
     * registered, before loadPlaylists can call updateUI or receive a response.
     */
    private fun init() {
        initTitleBar()
        initRecyclerView()
        setRecyclerViewScrollListener()
        networkManager = NetworkManager(activity)
        networkManager.setNetworkListener(this)
        loadPlaylists()
    }

    private fun initRecyclerView() {
        requireView().findViewById<ImageView>(ViewIds.playlistsCategoriesGradient).visibility = View.VISIBLE
        // A tablet gets 4 columns and a phone gets 2; the spacing decoration below must use the
        // same count.
        layoutManager = if (Utils.isTablet(getActivity())) GridLayoutManager(context, 4, RecyclerView.VERTICAL, false) else GridLayoutManager(
                context,
                2,
                RecyclerView.VERTICAL,
                false
            )
        // A null item animator disables change and move animations for the grid.
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).itemAnimator = null
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).layoutManager = layoutManager
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).setHasFixedSize(false)
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).isDrawingCacheEnabled = true
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // Tablet spacing is 15dp across 4 columns, and phone spacing is 10dp across 2 columns,
        // each converted to whole pixels.
        if (Utils.isTablet(getActivity()))
            requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView)
                .addItemDecoration(
                    GridSpacingItemDecoration(4, Utils.dpToPx(15f, activity).toInt(), true, true)
                )
        else
            requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView)
                .addItemDecoration(
                    GridSpacingItemDecoration(2, Utils.dpToPx(10f, activity).toInt(), true, true)
                )

        // During a drag, this asks the ancestors not to intercept touches, so the grid keeps the
        // gesture. Any other action releases that request. Returning false lets the RecyclerView
        // still handle the event itself.
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).setOnTouchListener { view, event ->
            val action = event.action
            if (action == MotionEvent.ACTION_MOVE) view.parent.requestDisallowInterceptTouchEvent(true) else view.parent.requestDisallowInterceptTouchEvent(false)
            false
        }
    }

    /**
     * Runs several times, from init, onResume and onSuccess. The null check attaches the adapter
     * and span lookup only once the grid has none. If playlists is still null, the adapter stays
     * null and a later call attaches it.
     */
    private fun updateUI() {
        initAdapter()
        if (requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).adapter == null) {
            requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).adapter = adapter
            // Example: on a phone spanCount is 2, so a footer fills both columns while a release
            // fills one.
            layoutManager.spanSizeLookup =
                if (Utils.isTablet(getActivity())) object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Footer rows take the value from layoutManager.spanCount as their span size;
                        // every other item fills one column.
                        return if (adapter!!.isPositionFooter(position)) layoutManager.spanCount else 1
                    }
                } else object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (adapter!!.isPositionFooter(position)) layoutManager.spanCount else 1
                    }
                }
        }
        player?.dismissSafely()
    }

    /**
     * Network callbacks may arrive off the main thread, so the UI work is posted with
     * runOnUiThread, and nothing happens once the activity is finishing.
     */
    override fun onSuccess(requestType: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(requestType, response)
        activity?.let {
            if (!it.isFinishing)
                activity!!.runOnUiThread {
                    // Only the collection request is handled. The result is passed to
                    // MusicLibrary.savePlaylists before the grid is built.
                    if (requestType === ResponseType.GET_COLLECTION) {
                        playlists = apiResponse.nowPlaylists
                        MusicLibrary.getInstance().savePlaylists(playlists, activity)
                        updateUI()
                    }
                }
        }
    }

    /**
     * Every failure dismisses the player through dismissSafely. Only the device-limit and
     * connection errors get any further handling.
     */
    override fun onFailed(requestType: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(requestType, response)
        activity?.let {
            if (!it.isFinishing)
                activity!!.runOnUiThread {
                    player?.dismissSafely()
                    when (apiResponse.error) {
                        // These three calls close open dialogs, show the device limit screen and
                        // hide the loading indicator.
                        ErrorCode.ERROR_TOO_MANY_DEVICES -> {
                            activity!!.closeDialogs()
                            activity!!.showDeviceLimitFragment()
                            activity!!.hideLoading()
                        }
                        // Timeouts and failed connections are handed to updateActivity; any other
                        // error code ends after the dismiss.
                        ErrorCode.TIMEOUT_EXCEPTION, ErrorCode.CANNOT_CONNECT_TO_HOST -> updateActivity()
                        else -> {}
                    }
                }
        }
    }

    /**
     * Stores analytics values on the home fragment using this fragment's parentSubcategory field,
     * not the subcategory argument, then opens the release.
     */
    override fun onPlaylistItemClickListener(withAnimation: Boolean, release: Release, sharedImageView: ImageView?, subcategory: ParentSubcategory?) {
        activity.pageAdapter.getHomeFragment().analyticsSongValues = (
            AnalyticsSongValues(
                parentSubcategory,
                release.artistName,
                release.id
            )
        )
        openPlaylistFragment(release)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Removes this fragment through the home fragment's child manager with a plain commit.
            R.id.backBtn -> {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_back", screenNameAnalytics, "Tap")
                val transaction = activity.pageAdapter.getHomeFragment().childFragmentManager.beginTransaction()
                transaction.remove(this)
                transaction.commit()
            }
            // Tapping the title smoothly scrolls the grid back to its first item.
            R.id.titleText -> {
                AnalyticsTracker.getInstance().trackUiInteraction("title_bar", screenNameAnalytics, "Tap")
                requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).smoothScrollToPosition(0)
            }
        }
    }

    /**
     * The lateinit fields are set only when arguments exist. Each getString key must be present,
     * or the !! throws, and "parent_subcategory" must hold a ParentSubcategory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            screenTitle = it.getString("screen_title")!!
            playlistCategory = it.getInt("playlist_category")
            screenNameAnalytics = it.getString("screen_name_analytics")!!
            it.getInt("screen_name_constants")
            classSimpleName = it.getString("class_name")!!
            parentSubcategory = it.getSerializable("parent_subcategory") as ParentSubcategory
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlists_categories, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Calls updateUI on every resume. When the adapter is already attached, this only dismisses
     * the player.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Leaves adapter null when playlists is missing or the category lookup returns null. Passes
     * this fragment both as the first argument and as the item click listener.
     */
    fun initAdapter() {
        if (adapter == null) {
            playlists?.let {
                it.categories.get(playlistCategory)?.let {
                    val releases = it.releases
                    adapter = PlaylistsCategoriesAdapter(
                        this,
                        releases,
                        this
                    )
                }
            }
        }
    }

    /**
     * Both the back button and the title send their clicks to onClick. The title text comes from
     * the "screen_title" argument.
     */
    fun initTitleBar() {
        requireView().findViewById<RelativeLayout>(ViewIds.backBtn).setOnClickListener(this)
        requireView().findViewById<NowTextView>(ViewIds.titleText).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.titleText).text = screenTitle
    }

    /**
     * Makes the top drop shadow show only when the grid is scrolled down. When animateBottomShadow
     * is set, it also fades the bottom gradient.
     */
    open fun setRecyclerViewScrollListener() {
        requireView().findViewById<ImageView>(ViewIds.dropShadowView).bringToFront()
        // Captured by the listener, so its value carries over between scroll callbacks. It stops
        // the fade-in from restarting on every scroll.
        var showGradient = false
        requireView().findViewById<CustomRecyclerView>(ViewIds.playlistsCategoriesRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical offset above 0 shows the shadow, and an offset of exactly 0 hides
                // it.
                if (requireView().findViewById<ImageView>(ViewIds.dropShadowView) != null) if (recyclerView.computeVerticalScrollOffset() > 0) requireView().findViewById<ImageView>(
                    ViewIds.dropShadowView
                ).visibility = View.VISIBLE else requireView().findViewById<ImageView>(ViewIds.dropShadowView).visibility = View.GONE

                if (animateBottomShadow) {
                    val firstVisibleItem = layoutManager.childCount
                    val lastCompletelyVisibleItem = layoutManager.itemCount
                    // Checks whether the end of the list has been reached. Example: if the first
                    // visible position is 10 and childCount is 6, then 16 equals an itemCount of
                    // 16, so the gradient fades out.
                    if (layoutManager.findFirstVisibleItemPosition() + firstVisibleItem == lastCompletelyVisibleItem) {
                        val fadeOut: Animation = AlphaAnimation(1f, 0f)
                        fadeOut.duration = 400
                        fadeOut.startOffset = 0
                        // fillAfter keeps the final alpha after the 400ms animation ends, so the
                        // gradient stays hidden or shown.
                        fadeOut.fillAfter = true
                        if (requireView().findViewById<ImageView>(ViewIds.playlistsCategoriesGradient) != null) requireView().findViewById<ImageView>(ViewIds.playlistsCategoriesGradient)
                            .startAnimation(fadeOut)
                        showGradient = false
                    } else if (!showGradient) {
                        val fadeOut: Animation = AlphaAnimation(0f, 1f)
                        fadeOut.duration = 400
                        fadeOut.startOffset = 0
                        fadeOut.fillAfter = true
                        if (requireView().findViewById<ImageView>(ViewIds.playlistsCategoriesGradient) != null) requireView().findViewById<ImageView>(ViewIds.playlistsCategoriesGradient)
                            .startAnimation(fadeOut)
                        showGradient = true
                    }
                }

                // Set after the checks, so every call after the first runs the gradient logic.
                animateBottomShadow = true
            }
        })
    }
}
