/*
 * Builds the home screen by loading a playlist collection and a chart collection through a
 * NetworkManager. The NetworkManager reports back to this fragment through onSuccess and onFailed,
 * and the results go into horizontal release rows, a promo carousel, a category strip, a chart row
 * and a greeting. Data flows in a chain: onActivityCreated or setMenuVisibility requests the
 * collection and the chart collection, each GET_COLLECTION reply is cached and triggers updateUI,
 * and each GET_CHART_COLLECTION reply triggers a chart-availability request. Every navigation adds
 * a child fragment to homeFragmentContainer of the home fragment held by the activity's page
 * adapter. The promo carousel is two ViewPager2s moved together by fake drags from one
 * touch-intercepting view.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.util.Calendar
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_home.*
import uk.co.calnorel.nowmusicplusandroid.R
import app.search.adapters.CategoryTermAdapter
import app.search.adapters.ChartAdapter2
import app.search.adapters.ReleaseAdapter2
import app.billing.BillingManager
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import app.analytics.AnalyticsTracker
import app.analytics.MusicLibrary
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.transport.ApiResponse
import app.analytics.transport.ErrorCode
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues
import uk.co.calnorel.nowmusicplusandroid.objects.ChartObject
import uk.co.calnorel.nowmusicplusandroid.objects.NowPlaylists
import uk.co.calnorel.nowmusicplusandroid.objects.Promo
import uk.co.calnorel.nowmusicplusandroid.objects.Release
import app.prefs.UserPreferences
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity
import uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel.CarouselPageTransformer
import uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel.PromoCarouselAdapter
import uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel.PromoTextsAdapter
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.ReleaseCallback
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment

class HomeFragment : BaseFragment(), View.OnClickListener, OnNetworkCallback,
        ReleaseCallback, CategoryItemClickListener {

    /**
     * Counts the collection re-requests made from onFailed for NO_ERROR failures; it is only ever
     * incremented, so maxRetries caps those re-requests over the fragment's lifetime.
     */
    private var retryCount: Int = 0
    private val maxRetries = 3

    /**
     * Assigned in onActivityCreated; onSuccess, setMenuVisibility and getReleaseFromDeeplink all
     * read it, so they depend on that assignment having happened.
     */
    private lateinit var networkManager: NetworkManager
    /**
     * Null means the collection is not loaded yet; onActivityCreated and setMenuVisibility both
     * use that null as the signal to fetch or parse it.
     */
    private var playlists: NowPlaylists? = null
    /**
     * Chart list from GET_CHART_COLLECTION; GET_CHART_AVAILABLE appends to this same list, so it
     * must already be set when that reply arrives.
     */
    private var charts: ArrayList<ChartObject>? = null
    /**
     * Filled only while empty, with at most the first three promos, so later collection updates do
     * not change the carousel's contents.
     */
    private val topCarouselData = ArrayList<Promo>()
    /**
     * Screen width in dp, recomputed in updateUI and used to size the carousel padding.
     */
    private var dpWidth = 0


    companion object{
        @JvmStatic
        fun newInstance() = HomeFragment()
    }

    /**
     * Holds the copy made by setRequestedDrawable; a promo tap clears it to null before opening
     * the promo.
     */
    var lastRequestedImage: Drawable? = null

    /**
     * Records the source category, title and id of the last release or promo opened from this
     * screen.
     */
    var analyticsSongValues: AnalyticsSongValues? = null

    /**
     * Latest hash string from GET_CONTENT_ENDPOINT_HASHES; it is written to preferences only after
     * a GET_COLLECTION reply, so the stored hash changes only once a collection has actually
     * arrived.
     */
    private var playlistsHashes: String? = null

    /**
     * Delegates with songId 0, which the two-argument overload treats as "no song" and leaves out
     * of the arguments.
     */
    fun deepLinkOpenChart(chartId: Long) {
        if(activity == null) return
        if(!NetworkManager.hasInternet(activity)) return

        deepLinkOpenChart(chartId, 0)
    }

    /**
     * Opens a ChartFragment for the chart id, adding song_id only when it is non-zero.
     */
    fun deepLinkOpenChart(chartId: Long, songId: Long) {
        if(activity == null) return
        if(!NetworkManager.hasInternet(activity)) return

        val bundle = Bundle()
        val fragment = ChartFragment()
        bundle.putLong("id", chartId )
        if(songId != 0L){
            bundle.putLong("song_id", songId )
        }
        fragment.arguments = bundle

        // The transaction runs on the child fragment manager of the home fragment reached through
        // the activity's page adapter, so the chart lands in that fragment's
        // homeFragmentContainer.
        val fragmentManager = activity!!.pageAdapter
        val homeFragment = fragmentManager.homeFragment
        val fragmentTransaction = homeFragment.childFragmentManager.beginTransaction()
        // Arguments are enter, exit, pop-enter and pop-exit: the fragment zooms in when added and
        // zooms out when popped, with no animation for the other two.
        fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment)
        fragmentTransaction.add(R.id.homeFragmentContainer, fragment)
        // The back stack entry name carries the chart id, e.g. chart 42 gives "ChartFragment42".
        fragmentTransaction.addToBackStack("ChartFragment" + chartId)
        // Plain commit throws IllegalStateException once the host's state has been saved, so this
        // path needs to run while state is not yet saved.
        fragmentTransaction.commit()

    }

    fun deepLinkOpenSpecificPlaylist(playlistId: Long) {
        if(activity == null) return
        if(!NetworkManager.hasInternet(activity)) return

        // Deep links never autoplay and pass songId 0, which means no song is targeted.
        deepLinkOpenPlaylistFragment(playlistId, false, 0)
    }

    fun deepLinkOpenSpecificPlaylist(playlistId: Long, songId: Long) {
        if(activity == null) return
        if(!NetworkManager.hasInternet(activity)) return
        deepLinkOpenPlaylistFragment(playlistId, false, songId)
    }

    /**
     * Deep-link variant of the playlist opener: it marks from_deeplink and carries no title or
     * premium flags, unlike openPlaylistFragment.
     */
    private fun deepLinkOpenPlaylistFragment(playlistId: Long, andPlay: Boolean, songId: Long) {
        val bundle = Bundle()
        val fragment = PlaylistFragment()
        bundle.putLong("id", playlistId)
        bundle.putBoolean("and_play", andPlay)
        bundle.putBoolean("from_deeplink", true)
        if (songId != 0L) {
            bundle.putLong("song_id", songId)
        }
        fragment.arguments = bundle
        beginAddPlaylistTransaction(fragment)
    }

    /**
     * Wraps the raw reply in ApiResponse and dispatches on the request type; unlisted types are
     * ignored.
     */
    override fun onSuccess(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)
        when (type) {
            ResponseType.GET_COLLECTION -> {
                // Stores the collection, hands it to MusicLibrary, records the hash that led to
                // this fetch, then rebuilds the UI.
                playlists = apiResponse.nowPlaylists
                MusicLibrary.getInstance().savePlaylists(playlists, activity)
                UserPreferences(activity).savePlaylistsHashes(playlistsHashes)
                updateUI()
            }

            ResponseType.GET_CONTENT_ENDPOINT_HASHES -> {
                // The false argument is passed straight to ApiResponse; a null result means no
                // refetch happens.
                playlistsHashes = apiResponse.getEndpointHashes(false)
                val preferences = UserPreferences(activity)
                // Refetches only when a hash came back and it differs from the stored one; an
                // unchanged hash leaves the current collection in place.
                if (playlistsHashes != null && preferences.playlistsHashes != playlistsHashes) {
                    // Reading this property starts the collection request, whose reply returns
                    // here as GET_COLLECTION.
                    networkManager.collection
                }
            }
            ResponseType.GET_CHART_COLLECTION -> {
                charts = apiResponse.chartObjects
                MusicLibrary.getInstance().setCharts(charts)
                // Reading this property starts the chart-availability request, which returns as
                // GET_CHART_AVAILABLE, so availability is always checked after the chart list has
                // arrived.
                networkManager.chartAvailable
            }
            ResponseType.GET_CHART_AVAILABLE ->
                if (apiResponse.isUserChartsActive) {
                    MusicLibrary.getInstance().addMyChartEntry()
                    charts!!.add(MusicLibrary.getInstance().createDefaultChart())

                    // View changes are posted to the UI thread; the row is shown only if the list
                    // is non-empty.
                    activity!!.runOnUiThread {
                        if (charts != null) {
                            if (charts!!.size > 0) {
                                homeChartsCategoryContainer.visibility = View.VISIBLE
                                homeChartsRecycler.adapter = ChartAdapter2(charts, activity)
                            }
                        }
                    }
                }

            else -> {}
        }
    }

    /**
     * Bails out when there is no activity or it is finishing, and otherwise handles the error on
     * the UI thread.
     */
    override fun onFailed(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)
        if (activity == null) {
            return
        }
        if (activity!!.isFinishing) {
            return
        }
        activity!!.runOnUiThread {
            // The loading indicator is dismissed for every failure before the error code is
            // examined.
            player?.dismissSafely()
            when (apiResponse.error) {
                ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET -> {
                    activity!!.setRequiresLogin(true)
                    activity!!.showLoginScreen()
                }

                // A NO_ERROR failure re-requests the collection whatever request failed, up to
                // maxRetries times; with maxRetries 3, the fourth such failure does nothing.
                ErrorCode.NO_ERROR -> if (retryCount < maxRetries) {
                    retryCount++
                    networkManager.collection
                }

                // Connection errors show the activity's connection error only while this fragment
                // is still added.
                ErrorCode.TIMEOUT_EXCEPTION, ErrorCode.CANNOT_CONNECT_TO_HOST ->
                    if (isAdded && activity != null) {
                        activity!!.showConnectionError(false, false)
                    }

                // Stops and resets playback before telling the user there are too many devices.
                ErrorCode.ERROR_TOO_MANY_DEVICES -> {
                    activity!!.pausePlayback()
                    activity!!.resetPlayer()
                    activity!!.showTooManyDevicesDialog()
                }

                else -> {}
            }
        }

    }

    /**
     * Opens a PlaylistFragment for a release, passing its id, title, autoplay flag and both
     * premium flags.
     */
    fun openPlaylistFragment(playlist: Release, andPlay: Boolean) {
        val bundle = Bundle()
        val fragment = PlaylistFragment()
        bundle.putLong("id", playlist.id)
        bundle.putString("title", playlist.title)
        bundle.putBoolean("and_play", andPlay)
        bundle.putBoolean("premium_playback", playlist.isPremiumPlayback)
        bundle.putBoolean("premium", playlist.isPremium)
        fragment.arguments = bundle

        beginAddPlaylistTransaction(fragment)
    }

    /**
     * Promos open through their linkId; freemiumUnrestrictedPlayback becomes premium_playback, and
     * no premium key is set.
     */
    fun openPromoFragment(promo: Promo, andPlay: Boolean) {
        val bundle = Bundle()
        val fragment = PlaylistFragment()
        bundle.putLong("id", promo.linkId)
        bundle.putBoolean("and_play", andPlay)
        bundle.putString("title", promo.title)
        bundle.putBoolean("premium_playback", promo.freemiumUnrestrictedPlayback)
        fragment.arguments = bundle


        beginAddPlaylistTransaction(fragment)
    }

    /**
     * Shared by every playlist opener; the tag "now_playlists_fragment" lets the added fragment be
     * found by tag later.
     */
    private fun beginAddPlaylistTransaction(fragment: PlaylistFragment) {
        if (activity == null) return
        val fragmentManager = activity!!.pageAdapter
        val homeFragment = fragmentManager.homeFragment
        val fragmentTransaction = homeFragment.childFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0,
        // for the popped fragment
                0, R.anim.zoom_out_fragment)

        fragmentTransaction.add(R.id.homeFragmentContainer, fragment, "now_playlists_fragment")
        fragmentTransaction.addToBackStack("PlaylistFragment")
        // commitAllowingStateLoss lets the transaction go through even after state is saved, at
        // the cost of the change not being restored if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss()
    }


    override fun onReleaseClicked(aAnimated: Boolean, playlist: Release, playlistImage: ImageView?, fromCategory: ParentSubcategory?) {
        // Analytics values are captured before navigation so they describe the release being
        // opened.
        analyticsSongValues = AnalyticsSongValues(fromCategory, playlist.title, playlist.id)

        openPlaylistFragment(playlist, false)
    }

    fun setRequestedDrawable(requestedDrawable: Drawable?) {
        // Copies through the constant state and mutates the copy, so later changes to it do not
        // touch drawables sharing that state; a null input stores null.
        lastRequestedImage = requestedDrawable?.constantState?.newDrawable()?.mutate()
    }

    /**
     * Position indexes spotlightTagGroups; a missing activity, missing data or an out-of-range
     * position makes the tap a no-op.
     */
    override fun onItemClick(view: View?, position: Int) {
        if (activity == null) {
            return
        }
        if (playlists == null) {
            return
        }
        if (playlists!!.spotlightTagGroups == null) {
            return
        }
        if (playlists!!.spotlightTagGroups.size > position) {
            val category = playlists!!.spotlightTagGroups[position]
            val fragment = CategorySearchFragment.newInstance(category.id)

            val bundle = Bundle()
            // The analytics label appends "Content Lens" directly to the group name with no space.
            AnalyticsTracker.getInstance().trackUiInteraction(
                    playlists!!.spotlightTagGroups[position]
                            .name + "Content Lens", "HOME", "Tap")

            // Title, lens id and a from_home flag travel in the arguments bundle assigned below.
            bundle.putString("title", playlists!!.spotlightTagGroups[position].name)
            bundle.putInt("lens_id", playlists!!.spotlightTagGroups[position].id)
            bundle.putBoolean("from_home", true)
            fragment.arguments = bundle

            val fragmentManager = activity!!.pageAdapter
            val homeFragment = fragmentManager.homeFragment
            val fragmentTransaction = homeFragment.childFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0,
                    R.anim.zoom_out_fragment)
            // Tagged "now_category_fragment" and committed allowing state loss, like the playlist
            // path.
            fragmentTransaction.add(R.id.homeFragmentContainer, fragment, "now_category_fragment")
            fragmentTransaction.addToBackStack("NowCategoryFragment")
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Runs once the host activity exists, so it is the first point where the network manager and
     * library loads can be set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity == null) {
            // The cast makes the activity-dependent calls below available; a host that is not a
            // BaseActivity throws ClassCastException here.
            activity = getActivity() as BaseActivity
        }
        if (activity == null) return
        MusicLibrary.getInstance().loadReleases(activity)
        // Registers this fragment as the listener, so every reply comes back through onSuccess or
        // onFailed.
        networkManager = NetworkManager(activity).setNetworkListener(this)
        // Only an online first load fetches; the collection and chart collection requests are
        // independent and may return in either order.
        if (NetworkManager.hasInternet(activity) && playlists == null) {
            player?.showSafely()
            networkManager.collection
            networkManager.chartCollection
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (isAdded && activity != null) {
            // Seeds the shared bearer token from the stored access token only when the token is
            // empty, leaving a token that is already set untouched.
            if (NetworkManager.bearerToken.toString().length == 0) {
                val userPrefs = UserPreferences(activity)
                NetworkManager.bearerToken = StringBuilder(userPrefs.userAccessToken)
            }
        }
    }

    /**
     * Only the homeScrollView id is handled; a tap on it logs the interaction and scrolls the page
     * back to the top.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.homeScrollView -> {
                AnalyticsTracker.getInstance().trackUiInteraction("title_bar", "HOME", "Tap")
                homeScrollView.smoothScrollTo(0, 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout is not attached here, since the container will attach it.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    /**
     * Needs at least two deep-link params including the first optional one; that value must parse
     * as a Long release id.
     */
    private fun getReleaseFromDeeplink() {
        if (activity == null) return
        if (activity!!.deepLinkParams != null && activity!!.deepLinkParams.size >= 2 && activity!!.deepLinkParams
                        .containsKey("key_first_optional_param")) {
            val releaseId = activity!!.deepLinkParams.get("key_first_optional_param") as String?
            if (releaseId != null && releaseId.length > 0) {
                try {
                    // A value such as "12a" throws NumberFormatException, which skips the request
                    // and dismisses the loading view instead.
                    val playlistId = java.lang.Long.parseLong(releaseId)
                    if (NetworkManager.hasInternet(activity)) {
                        // The release details request is made only when online.
                        networkManager.getReleaseDetails(playlistId)
                    }
                    if (!activity!!.deepLinkParams.containsKey(
                                    "key_second_optional_param")) {
                        activity!!.deepLinkParams.clear()
                    }
                    // Params are cleared after a valid id, so the same deep link is not handled
                    // again on the next visibility change.
                    activity!!.deepLinkParams.clear()
                } catch (e: NumberFormatException) {
                    if (activity!!.loadingView != null) {
                        activity!!.loadingView!!.dismissSafely()
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    private fun initViews() {
        // The three release rows share one view pool so item views can be reused across them; the
        // chart row keeps its own.
        val viewPool = RecyclerView.RecycledViewPool()
        homeArtistsPlaylistsRecyclerView.setRecycledViewPool(viewPool)
        homePlaylistsRecyclerView.setRecycledViewPool(viewPool)
        homeNowSeriesRecyclerView.setRecycledViewPool(viewPool)

        // A one-span horizontal grid lays each row out as a single horizontal line.
        homeArtistsPlaylistsRecyclerView.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
        homePlaylistsRecyclerView.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
        homeNowSeriesRecyclerView.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
        homeChartsRecycler.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Shows the artists row, category index 5, only for cancelled subscribers whose collection has
     * more than five categories.
     */
    fun enableArtistsPlaylists() {
        if (BillingManager.isCancelledSubscriber()) {
            if (playlists != null) {
                if (playlists!!.categories.size > 5) {
                    if (BillingManager.isCancelledSubscriber()) {
                        homeArtistsPlaylistsCategoryContainer.visibility = View.VISIBLE
                        homeArtistsPlaylistsRecyclerView.adapter = ReleaseAdapter2(this, activity, playlists!!.categories[5], true, this, ParentSubcategory.FROM_ARTISTS_PLAYLISTS)
                    } else {
                        homeArtistsPlaylistsCategoryContainer.visibility = View.GONE
                    }
                }
            }
        }

    }

    /**
     * Categories are read by fixed index: 5 is the artists row for cancelled subscribers, 6 the
     * latest row and 2 the series row. Each row is shown only when the list is long enough, e.g.
     * six categories show rows 5 and 2 but not 6.
     */
    private fun updateUI() {
        if (activity == null) {
            return
        }


        activity!!.runOnUiThread {

            if (playlists != null) {
                if (playlists!!.categories != null) {
                    if (playlists!!.categories.size > 5) {
                        if (BillingManager.isCancelledSubscriber()) {
                            homeArtistsPlaylistsCategoryContainer.visibility = View.VISIBLE
                            homeArtistsPlaylistsRecyclerView.adapter = ReleaseAdapter2(this, activity, playlists!!.categories[5], true, this, ParentSubcategory.FROM_ARTISTS_PLAYLISTS)
                        } else {
                            homeArtistsPlaylistsCategoryContainer.visibility = View.GONE
                        }
                    }

                    if (playlists!!.categories.size > 6) {
                        homePlaylistsCategoryContainer.visibility = View.VISIBLE
                        homePlaylistsRecyclerView.adapter = ReleaseAdapter2(this, activity, playlists!!.categories[6], true, this, ParentSubcategory.FROM_LATEST_NOWS)
                    }

                    if (playlists!!.categories.size > 2) {
                        homeNowSeriesCategoryContainer.visibility = View.VISIBLE
                        homeNowSeriesRecyclerView.adapter = ReleaseAdapter2(this, activity, playlists!!.categories[2], true, this, ParentSubcategory.FROM_NOW_SERIES)
                    }

                    // Takes at most the first three promos, e.g. five promos give indices 0 to 2
                    // and then the loop breaks.
                    if(topCarouselData.size==0) {
                        val promos = playlists!!.promo
                        for(i in 0 until promos.size){
                            if(i<3) {
                                topCarouselData.add(promos[i])
                            }else{
                                break
                            }
                        }
                    }

                    if (topCarouselData.size > 0) {

                        val promoCarouselAdapter = PromoCarouselAdapter(this, topCarouselData)

                        val displayMetrics = activity.resources.displayMetrics
                        // Width in dp, truncated; e.g. 1080 px at density 3 gives 360.
                        dpWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()

                        val lastSlidePadding = Utils.dpToPx(dpWidth / 5.8f, activity).toInt()
                        var relativePadding = Utils.dpToPx(dpWidth / 2.3f, activity).toInt()
                        val circleDiameter = Utils.dpToPx(150f, activity).toInt()

                        val totalWidthUsedInPixels = lastSlidePadding + relativePadding + circleDiameter

                        // shrink the right padding so the carousel fits into the screen width
                        if (totalWidthUsedInPixels > displayMetrics.widthPixels) {
                            relativePadding += displayMetrics.widthPixels - totalWidthUsedInPixels
                        }
                        promoPackshotsViewpager.setPadding(lastSlidePadding,0,relativePadding,0)
                        promoPackshotsViewpager.adapter = promoCarouselAdapter
                        // Turning off clipping lets neighbouring pages draw into the padding, and
                        // the offscreen limit of 10 keeps nearby pages laid out.
                        promoPackshotsViewpager.setClipChildren(false)
                        promoPackshotsViewpager.setClipToPadding(false)
                        promoPackshotsViewpager.setOffscreenPageLimit(10)
                        // The pager's first child is its inner RecyclerView; turning off its
                        // overscroll removes the edge effect.
                        promoPackshotsViewpager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
                        val transformer = CarouselPageTransformer()
                        promoPackshotsViewpager.setPageTransformer(transformer)

                        // The texts pager is built from the same list, so text page n matches
                        // packshot page n.
                        val textsAdapter = PromoTextsAdapter(this, topCarouselData)
                        promoTextsViewpager.adapter = textsAdapter

                        // keeps the packshots in step with the texts and marks the matching dot
                        val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                            // The texts pager drives the packshots; a move is skipped while the
                            // packshots are being fake-dragged, so the two do not fight the drag.
                            override fun onPageSelected(position: Int) {
                                if(promoPackshotsViewpager.currentItem != position) {
                                    if(!promoPackshotsViewpager.isFakeDragging)
                                        promoPackshotsViewpager.setCurrentItem(position,true)
                                }
                                when {
                                    // The selected dot is position modulo 3, e.g. page 301 selects
                                    // the second dot.
                                    position % 3 == 0 -> {
                                        indicatorsLayout.findViewById<ImageView>(R.id.first_dot).isSelected = true
                                        indicatorsLayout.findViewById<ImageView>(R.id.second_dot).isSelected = false
                                        indicatorsLayout.findViewById<ImageView>(R.id.third_dot).isSelected = false
                                    }
                                }
                                if (position % 3 == 1) {
                                            indicatorsLayout.findViewById<ImageView>(R.id.first_dot).isSelected = false
                                            indicatorsLayout.findViewById<ImageView>(R.id.second_dot).isSelected = true
                                            indicatorsLayout.findViewById<ImageView>(R.id.third_dot).isSelected = false
                                }
                                if (position % 3 == 2) {
                                            indicatorsLayout.findViewById<ImageView>(R.id.first_dot).isSelected = false
                                            indicatorsLayout.findViewById<ImageView>(R.id.second_dot).isSelected = false
                                            indicatorsLayout.findViewById<ImageView>(R.id.third_dot).isSelected = true
                                }
                            }
                        }

                        promoTextsViewpager.post {
                            if(!promoTextsViewpager.isFakeDragging)
                                promoTextsViewpager.setCurrentItem(300,false)
                            if(!promoPackshotsViewpager.isFakeDragging)
                                promoPackshotsViewpager.setCurrentItem(300,false)
                            promoTextsViewpager.registerOnPageChangeCallback(onPageChangeCallback)
                        }

                        indicatorsLayout.findViewById<ImageView>(R.id.first_dot).isSelected = true

                        // Enables nested scrolling on both inner RecyclerViews.
                        promoTextsViewpager.getChildAt(0).isNestedScrollingEnabled = true
                        promoPackshotsViewpager.getChildAt(0).isNestedScrollingEnabled = true
                        // All carousel gestures go through the interceptor view rather than the
                        // pagers' own touch handling.
                        touchInterceptor.setOnTouchListener { v, event -> handleOnTouchEvent(v, event) }
                        if (!BillingManager.isCancelledSubscriber()) {
                            shouldShowRewardBanner()
                        }

                        if(Utils.isTablet(activity)){
                            promoTextsViewpager.visibility = View.GONE
                            indicatorsLayout.visibility = View.GONE
                        }
                    }

                    // The category strip appears only when there is at least one spotlight tag
                    // group.
                    if (playlists!!.spotlightTagGroups != null) {
                        if (playlists!!.spotlightTagGroups.size > 0) {
                            homePopularCategoryContainer.visibility = View.VISIBLE
                            homePopularCategoryRecyclerView.adapter = CategoryTermAdapter(activity, context, playlists!!.spotlightTagGroups, this)
                            homePopularCategoryRecyclerView.layoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)
                        }
                    }
                    greetingTextView.visibility = View.VISIBLE
                    // Hours 6–11 give morning, 12–17 afternoon and 18–21 evening; anything else,
                    // e.g. 22 or 5, gives night.
                    val hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    if (hours in 6..11) {
                        greetingTextView.text = "Good morning"
                    } else if (hours in 12..17) {
                        greetingTextView.text = "Good afternoon"
                    } else if (hours in 18..21) {
                        greetingTextView.text = "Good evening"
                    } else
                        greetingTextView.text = "Good night"

                    if(!Utils.isTablet(activity))
                    indicatorsLayout.visibility = View.VISIBLE
                }
            }

        }
        // Runs on the calling thread right after the UI block is posted or run.
        if (player != null) {
            player!!.dismissSafely()
        }
    }

    fun shouldShowRewardBanner() {
        if (activity != null && !BillingManager.isCancelledSubscriber()) {

            // When an ad is ready, the banner is shown and its button logs the tap, shows the ad
            // and hides the banner. When none is ready, a new ad is loaded and a visible banner is
            // hidden.
            if (activity!!.isRewardedAdAvailable()) {
                homeRewardAdLayout!!.visibility = View.VISIBLE
                homeRewardAdLayout.findViewById<NowTextView>(R.id.reward_ad_watch_video).setOnClickListener {
                    AnalyticsTracker.getInstance().trackUiInteraction(
                            "cta_watch_reward", "HOME", "Tap")
                    activity!!.showRewardedAd()
                    homeRewardAdLayout!!.visibility = View.GONE

                }
            } else if (homeRewardAdLayout!!.visibility
                    == View.VISIBLE) {
                homeRewardAdLayout!!.visibility = View.GONE
                activity!!.loadRewardedAd()
            } else {
                activity!!.loadRewardedAd()
            }
        } else {
            homeRewardAdLayout!!.visibility = View.VISIBLE

        }

    }



    /**
     * Despite the names, deltaX and deltaY hold the last touch position, and lastValueX and
     * lastValueY hold the last MOVE step.
     */
    private var deltaX = 0f
    private var deltaY =0f
    /**
     * Milliseconds between DOWN and UP below which a touch can count as a tap.
     */
    private val CLICK_ACTION_THRESHHOLD = 80
    private var lastTouchDown :Long = 0
    private var lastValueX = 0f
    private var lastValueY = 0f

    // Drags both carousels by hand; a short touch that barely moves opens the current promo
    private fun handleOnTouchEvent(v: View?, event: MotionEvent): Boolean {
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                deltaX = event.x
                deltaY = event.y
                lastTouchDown = System.currentTimeMillis()
                // Both pagers start a fake drag together so the MOVE steps below can move them in
                // step.
                promoPackshotsViewpager.beginFakeDrag()
                promoTextsViewpager.beginFakeDrag()
            }
            MotionEvent.ACTION_MOVE -> {
                val screenWidth = v!!.width
                val maxSlide = Utils.dpToPx(140f, activity)
                val valueX = event.x
                val valueY = event.y
                lastValueX = valueX - deltaX
                lastValueY = valueY - deltaY
                // The texts pager moves by the full finger step, while the packshots move
                // proportionally less. If maxSlide came to 420 px on a 1080 px wide view, a 54 px
                // step would drag the packshots 21 px.
                promoPackshotsViewpager.fakeDragBy((lastValueX*maxSlide/screenWidth))
                promoTextsViewpager.fakeDragBy((lastValueX))
                deltaX = valueX
                deltaY = valueY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                promoPackshotsViewpager.endFakeDrag()
                promoTextsViewpager.endFakeDrag()
                // Logs the touch duration and the last horizontal step.
                NOWLog.logDebug(" time threshold = ${System.currentTimeMillis()-lastTouchDown} ddelta = $lastValueX")

                // A tap needs under 80 ms and a last MOVE step under 5 px horizontally and 10 px
                // vertically. When no MOVE arrives, the step values from the previous gesture are
                // used.
                if (System.currentTimeMillis()-lastTouchDown < CLICK_ACTION_THRESHHOLD && abs(lastValueX)<5 && abs(lastValueY)<10) {

                    // The page index is reduced modulo the number of carousel promos (at most
                    // three); for example, with three promos page 301 opens the second one. This
                    // reads topCarouselData, the list the carousel adapters were given.
                    val promo = topCarouselData[promoPackshotsViewpager.currentItem % topCarouselData.size]
                    setRequestedDrawable(null)
                    openPromoFragment(promo, false)

                    // The promo's promoId goes into analytics, while the fragment was opened with
                    // its linkId.
                    analyticsSongValues = AnalyticsSongValues(ParentSubcategory.FROM_PROMO, promo.title, promo.promoId)
                }
            }
            else -> return true
        }
        return true
    }

    /**
     * Used as the hook for the home page becoming visible: it logs the screen, loads missing data
     * and handles a pending deep link.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            AnalyticsTracker.getInstance().trackScreenName("HOME")
            if (activity != null) {
                val mFirebaseAnalytics = activity!!.firebaseAnalytics
                mFirebaseAnalytics.setCurrentScreen(activity!!, "HOME", null)
            }
            if (activity != null) {
                if (NetworkManager.hasInternet(activity)) {
                    if (playlists == null) {
                        if (player != null) {
                            player!!.showSafely()
                        }
                        val userPrefs = UserPreferences(activity)
                        // A non-empty cached collection is parsed and shown without a network
                        // request; otherwise the collection is fetched.
                        if (userPrefs.playlistsCollectionInCache != null && userPrefs.playlistsCollectionInCache != "") {

                            playlists = MusicLibrary.getInstance().parsePlaylists(
                                    userPrefs.playlistsCollectionInCache)
                            updateUI()
                        } else {
                            networkManager.collection

                        }
                    }
                    // Charts are fetched whenever none are loaded yet, independently of the
                    // collection.
                    if (charts == null) {
                        networkManager.chartCollection
                    }
                    if (!BillingManager.isCancelledSubscriber()) {
                        shouldShowRewardBanner()
                    }
                }
            }

            // Runs on every visible change, online or not; the release request inside is made only
            // when online.
            getReleaseFromDeeplink()
        }
    }
}
