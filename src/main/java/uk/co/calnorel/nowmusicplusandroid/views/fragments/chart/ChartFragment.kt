/*
 * Shows one chart's track list inside a PlayingFragment, using chart data cached in SongsManager
 * or fetched through NetworkManager. onCreate reads the chart id, the song to auto-play and the
 * title from the arguments. onViewCreated creates the NetworkManager, paints the background and
 * title (plus the packshot on tablets), then getChart either renders straight away or starts a
 * request. Replies come back through onSuccess and onFailed, which move to the UI thread, store
 * the chart in chartObject and start the UI update. updateUI then builds the adapter and player
 * queue and may auto-play a requested song. chartObject, chartId, chartName and songToPlay carry
 * state between these steps.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.chart

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import uk.co.calnorel.nowmusicplusandroid.BuildConfig
import uk.co.calnorel.nowmusicplusandroid.R
import app.search.adapters.ChartAdapter
import app.billing.BillingManager
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.PlayerController
import uk.co.calnorel.nowmusicplusandroid.managers.SongsManager
import app.analytics.transport.ApiResponse
import app.analytics.transport.ErrorCode
import app.analytics.transport.ImageUrls
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues
import uk.co.calnorel.nowmusicplusandroid.objects.ChartObject
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory
import uk.co.calnorel.nowmusicplusandroid.objects.Release
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlayingFragment

class ChartFragment : PlayingFragment(), OnNetworkCallback {

    /**
     * Null until it is found in the SongsManager cache or filled from a network reply.
     * setAnalytics and loadPlaylist dereference it with !!, so they need it set before they run.
     */
    private var chartObject: ChartObject? = null
    /**
     * -1 means no id was given, and the chart is then looked up by chartName when the collection
     * arrives; 0 selects "my chart".
     */
    private var chartId: Long = -1
    /**
     * Title from the arguments, used for the name lookup, the background colours, the title text
     * and the analytics screen name.
     */
    private var chartName: String? = null
    /**
     * Id of a song to start once the list loads; updateUI resets it to 0 after one search, so
     * later refreshes do not play it again.
     */
    private var songToPlay: Long = -1

    /**
     * With no cached chart, the whole collection is requested and the GET_CHART_COLLECTION reply
     * picks this chart out of it. A cached chart is rendered at once unless it is "my chart" (id
     * 0) or a trending chart, and those two are refetched. An empty adapter is installed while a
     * request is pending.
     */
    private fun getChart() {




        var adapter: ChartAdapter

        if (chartObject == null) {

            // A null activity means the fragment is detached, so nothing is requested.
            val baseActivity = activity ?: return
            if (!NetworkManager.hasInternet(baseActivity))
                return

            networkManager.getChartCollection()

            adapter = ChartAdapter(
                true,
                this, ArrayList()
            )
        } else {
            // only "my chart" and trending charts are fetched from the network
            if (chartObject!!.id != 0L && !chartObject!!.name.toLowerCase().contains("trending")) {
                updateUI()
                return
            }

            if (!NetworkManager.hasInternet(activity))
                return


            // Id 0 goes to the "my chart" endpoint; any other id is passed as a string to the
            // trending request.
            if (chartObject!!.id == 0L) {
                networkManager.getMyChart()

            } else {
                networkManager.getTrendingChart(chartObject!!.id.toString())
            }


            adapter = ChartAdapter(
                true,
                this, ArrayList()
            )
        }


        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView)
            .setAdapter(adapter)
    }

    /**
     * Colours are taken from the first source that has them: the held chart, then a chart with the
     * same name in SongsManager, then a fixed fallback gradient.
     */
    private fun setBackground() {


        val gd: GradientDrawable
        if (chartObject != null && chartObject!!.colors != null) {
            gd = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                chartObject!!.colors
            )
        } else if (chartName != null && SongsManager.getInstance().hasChartNamed(chartName!!)) {
            // This local object only collects colours from the named chart; it shadows the field,
            // so chartObject itself is left unchanged.
            val chartObject = ChartObject()
            SongsManager.getInstance().fillChartFromName(chartName!!, chartObject)

            // If the named chart has no colours, the current background is kept.
            if (chartObject.colors == null)
                return

            gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, chartObject.colors)
        } else {
            val now_pink = Color.parseColor("#2674da")
            val now_days = Color.parseColor("#4b46ba")
            val public_transport_bg = Color.parseColor("#37304d")
            // GradientDrawable spaces the five stops evenly, so the first colour covers the stops
            // at 0, 0.25 and 0.5, and the top half stays solid before blending.
            val colors = intArrayOf(
                now_pink,
                now_pink,
                now_pink,
                now_days,
                public_transport_bg
            )
            gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        }

        requireView().findViewById<View>(R.id.playingFragmentContainer)
            .setBackground(gd)
    }

    /**
     * Does nothing until chartObject is set; it is only called from onViewCreated on tablets.
     */
    private fun setPackshotForChat() {
        if (chartObject == null) return
        val image = chartObject!!.image
        if (image != null) {
            val options = RequestOptions()
                .placeholder(R.drawable.error_placeholder_packshot_square)
                .error(R.drawable.error_placeholder_packshot_square)

            // The URL is built from the image id and extension. The placeholder shows while
            // loading and also replaces the image if loading fails.
            Glide.with(activity)
                .asBitmap()
                .load(ImageUrls.getImageUrl(
                    chartObject!!.image.id,
                    chartObject!!.image.extension)
                )
                .apply(options)
                .into(requireView().findViewById<ImageView>(R.id.playingCardViewBackground)!!)

        } else {
            // With no image, a name containing "my chart" (in any case) gets the "my chart" icon,
            // and every other chart gets the placeholder.
            if (chartObject!!.name.toLowerCase().contains("my chart")) {
                requireView().findViewById<ImageView>(R.id.playingCardViewBackground)
                    .setImageDrawable(
                        activity.resources.getDrawable(
                            R.drawable.icon_chart_my
                        )
                    )
            } else {

                requireView().findViewById<ImageView>(R.id.playingCardViewBackground)
                    .setImageDrawable(
                        activity.resources.getDrawable(
                            R.drawable.error_placeholder_packshot_square
                        )
                    )
            }
        }
    }


    /**
     * The title comes from the chart name, then from a non-empty argument title, then from the
     * fixed text, and it is uppercased each time.
     */
    private fun setTitleText() {
        if (chartObject != null && chartObject!!.name != null) {
            requireView().findViewById<NowTextView>(R.id.titleText)
                .setText(chartObject!!.name.toUpperCase())
        } else {
            if (chartName != null && !chartName!!.isEmpty()) {
                requireView().findViewById<NowTextView>(R.id.titleText)
                    .setText(chartName!!.toUpperCase())
            } else {
                requireView().findViewById<NowTextView>(R.id.titleText)
                    .setText("NOW CHART")
            }
        }


    }


    /**
     * The analytics subcategory follows the entry flags in priority order (search, recently
     * played, content lens, otherwise chart). The chart name and id are always attached, so
     * chartObject must be set.
     */
    override fun setAnalytics() {
        val lastSong: AnalyticsSongValues

        if (fromSearch){

            lastSong = AnalyticsSongValues(
                ParentSubcategory.FROM_SEARCH,
                chartObject!!.name,
                chartObject!!.id
            )

            activity
                .playerController
                .setAnalyticsSongValues(lastSong)
        }else if (fromRecently){

            lastSong = AnalyticsSongValues(
                ParentSubcategory.FROM_RECENTLY_PLAYED,
                chartObject!!.name,
                chartObject!!.id
            )

            activity
                .playerController
                .setAnalyticsSongValues(lastSong)
        }else if (fromContentLenses){
            lastSong = AnalyticsSongValues(
                ParentSubcategory.FROM_CONTENT_LENS,
                chartObject!!.name,
                chartObject!!.id
            )

            activity
                .playerController
                .setAnalyticsSongValues(lastSong)
        }else{

            lastSong =
                AnalyticsSongValues(
                    ParentSubcategory.FROM_CHART,
                    chartObject!!.name,
                    chartObject!!.id
                )

            activity
                .playerController
                .setAnalyticsSongValues(lastSong)
        }
    }

    override fun setFreemiumControlsForTablets() {


        // A non-premium user viewing "my chart" (id 0) gets the header controls instead of the
        // freemium controls; every other case uses the parent behaviour.
        if (!BillingManager.isPremium() && chartId == 0L) {
            requireView().findViewById<View>(R.id.playingPlaylistFreemiumControls)
                .setVisibility(View.INVISIBLE)
            requireView().findViewById<View>(R.id.playingHeaderControls)
                .setVisibility(View.VISIBLE)
        } else {
            super.setFreemiumControlsForTablets()
        }

    }

    /**
     * Tracks are read from chartObject.latestChart.chart.chartTracks. If any link in that chain is
     * null, the list is replaced with an empty adapter.
     */
    override fun updateUI() {


        var songs: ArrayList<Song>? = null
        if (chartObject != null && chartObject!!.latestChart != null && chartObject!!.latestChart.chart != null) {
            songs = chartObject!!.latestChart.chart.chartTracks
        }


        if (songs != null) {

            // The queue, adapter and auto-play work runs only while the fragment is attached.
            if (isAdded) {

                // The queue gets the list as received, before checkIfSaved produces the list that
                // the adapter shows.
                SongsManager.getInstance().setQueue(songs)

                songs = SongsManager.checkIfSaved(songs)

                adapter = ChartAdapter(false, this, songs)
                recyclerView.adapter = adapter

                if (fromSearch && BillingManager.isPremium()) {
                    findAndSetSongAnimatePosition(songs)

                }

                adapter!!.notifyDataSetChanged()
                // A pending loading player is dismissed once tracks are shown.
                if (player != null) {
                    player!!.dismissSafely()
                }

                // For example, when the fragment is opened with song_id 42, the track with id 42
                // is played as soon as the list first loads. The initial -1 matches no track and
                // is simply cleared to 0.
                if (songToPlay != 0L) {
                    for (song in adapter!!.getCurrentList()) {
                        if (song.id == songToPlay) {
                            onSongPlay(song)
                            break
                        }
                    }

                    songToPlay = 0
                }



                onUpdateUI()

            }
        } else {

            // This branch does not check isAdded, so an empty list is installed even while the
            // fragment is detached.
            val errors = ArrayList<Song>()
            adapter = ChartAdapter(false, this, errors)
            recyclerView.adapter = adapter

        }

    }


    /**
     * Returns -1 when no chart is held, otherwise the chart id (0 for "my chart").
     */
    fun getChartObjectId(): Long {
        return if (chartObject != null) chartObject!!.id else -1
    }


    /**
     * The reply is parsed on the calling thread and handled on the UI thread, and it is ignored
     * once the activity is gone or finishing. Each reply type continues the chain. The collection
     * reply picks the chart and requests availability, the availability reply may fetch "my
     * chart", and the "my chart" and trending replies store the data and update the UI.
     */
    override fun onSuccess(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)

        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread(object : Runnable {
                public override fun run() {
                    if (player !== null) {
                        player!!.dismissSafely()
                    }

                    when (type) {
                        ResponseType.GET_CHART_COLLECTION -> {
                            val charts =
                                apiResponse.chartObjects
                            SongsManager.getInstance().setCharts(charts)

                            // No id was passed in the arguments, so the chart is resolved from its
                            // title.
                            if (chartId < 0) {
                                chartId =
                                    SongsManager.getInstance().findChartIdByName(chartName)
                            }

                            chartObject = SongsManager.getInstance().findChartById(chartId)


                            // If the chart is not found or has no latestChart, nothing is rendered
                            // here; the availability reply can still load "my chart".
                            if (chartObject?.latestChart != null) {
                                if (chartObject!!.name.toLowerCase().contains("trending")) {
                                    networkManager.getTrendingChart(chartObject!!.id.toString())
                                } else {
                                    startUpdateUIThread()
                                }
                            }

                            // Availability is requested after every collection reply, whichever
                            // branch ran above.
                            networkManager.getChartAvailable()
                        }

                        ResponseType.GET_CHART_AVAILABLE -> {
                            if (apiResponse.isUserChartsActive) {
                                SongsManager.getInstance().addMyChartEntry()
                                // "My chart" is fetched only when it is this fragment's target (id
                                // 0) and nothing has been loaded yet.
                                if (chartObject == null && chartId == 0L) {
                                    networkManager.getMyChart()
                                }


                            } else {
                                if (player != null) {
                                    player!!.dismissSafely()
                                }
                            }
                        }

                        ResponseType.GET_MY_CHART -> {
                            chartObject = apiResponse.defaultChart

                            // This return leaves only run(). For non-premium users the chart is
                            // stored but the list is not refreshed.
                            if (!BillingManager.isPremium()) {
                                return
                            }

                            startUpdateUIThread()

                        }

                        ResponseType.GET_TRENDING_CHART -> {
                            // When no chart is held, a new one is built that uses chartId if it is
                            // known and takes its other details from the chart named "trending" in
                            // SongsManager.
                            if (chartObject == null) {
                                chartObject = ChartObject()
                                if (chartId >= 0) {
                                    chartObject!!.id = chartId
                                }
                                SongsManager.getInstance()
                                    .fillChartFromName("trending", chartObject)
                            }
                            // The reply's chart data replaces whatever latestChart the object
                            // already had.
                            chartObject!!.latestChart = apiResponse.latestChart
                            startUpdateUIThread()
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    /**
     * The outcome depends on the error code. Too many devices stops playback, logs out and shows a
     * dialog; connection errors refresh the activity and hide loading; login errors open the login
     * screen. Any other code only dismisses the loading player.
     */
    override fun onFailed(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)

        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread(object : Runnable {
                public override fun run() {
                    if (player !== null) {
                        player!!.dismissSafely()
                    }
                    when (apiResponse.error) {
                        ErrorCode.ERROR_TOO_MANY_DEVICES -> {
                            activity.stopMusic()
                            activity.logOut()
                            activity.showTooManyDevicesDialog()
                        }

                        ErrorCode.TIMEOUT_EXCEPTION, ErrorCode.CANNOT_CONNECT_TO_HOST -> {
                            updateActivity()
                            activity.hideLoading()
                        }

                        ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET, ErrorCode.NO_LOGGED_IN_USER, ErrorCode.LOGIN_REQUIRED -> {
                            activity.hideLoading()
                            activity.showLogin(true)
                        }
                        else -> {}
                    }
                }
            })
        }
    }


    /**
     * Plays the chosen song with analytics that name this chart. Content-lens entries fall through
     * to the chart subcategory here, unlike setAnalytics.
     */
    override fun showSavedDialog(current: Song) {
        if (chartObject == null) {
            return
        }


        if (fromSearch){

            val lastSong = AnalyticsSongValues(
                    ParentSubcategory.FROM_SEARCH,
                    chartObject!!.name,
                    chartObject!!.id
            )
            activity.playSong(current, false, false, "", false, lastSong)
        }else if (fromRecently){
            val lastSong =
                    AnalyticsSongValues(
                            ParentSubcategory.FROM_RECENTLY_PLAYED,
                            chartObject!!.name,
                            chartObject!!.id
                    )
            activity.playSong(current, false, false, "", false, lastSong)
        }else{

            val lastSong =
                AnalyticsSongValues(
                        ParentSubcategory.FROM_CHART, chartObject!!.name, chartObject!!.id)
            activity.playSong(current, false, false, "", false, lastSong)
        }

    }

    /**
     * Uses the argument title if there is one, otherwise a fixed name.
     */
    override fun getAnalyticsScreenName(): String {
        return if (chartName != null) chartName!! else "NOW Chart"
    }

    /**
     * Removes the bottom padding added in onResume and tells the activity that the current release
     * is this chart, with type "chart".
     */
    override fun onMusicResumed() {
        super.onMusicResumed()
        NOWLog.logDebug("charts padding on music resumed")
        if (recyclerView.paddingBottom > 0) {
            recyclerView.setPadding(0, 0, 0, 0)
        }
        if (chartObject != null) {
            val release = Release()
            release.type = "chart"
            release.title = chartObject!!.name
            release.id = chartObject!!.id
            release.image = chartObject!!.image

            activity.setCurrentRelease(release)
        }
    }

    /**
     * Bundle.getLong returns 0 for a missing "song_id", so songToPlay becomes 0 and nothing
     * auto-plays. A missing "id" leaves chartId at -1. If the id is not in the cache, chartObject
     * stays null and getChart requests the collection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            val args = arguments

            // A missing id reads as -1, so the chart is then found by its title; 0 is "my chart".
            if (args!!.getLong("id", -1L) >= 0) {
                chartId = args.getLong("id")
                chartObject = SongsManager.getInstance().findChartById(chartId)
            }
            if (args.getLong("song_id") >= 0) {
                songToPlay = args.getLong("song_id")
            }
            chartName = args.getString("chart_title")
        }

    }

    /**
     * Only in flavours whose name contains "amazon", a fragment shown again without an adapter
     * gets one built straight from the held tracks. This path skips the queue and saved-state
     * steps of updateUI.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (BuildConfig.FLAVOR.contains("amazon")) {
                if (adapter == null && chartObject != null && chartObject!!.latestChart != null
                    && chartObject!!.latestChart.chart != null) {
                    val chart =
                        chartObject!!.latestChart
                    val songs: ArrayList<Song> = chart.chart.chartTracks
                    adapter =
                        ChartAdapter(
                            false,
                            this,
                            songs
                        )
                    recyclerView.adapter = adapter

                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // On phones, leaving the screen clears the activity's charts or recently played nav flag,
        // removes the bottom padding (0 dp) and restores the default nav background.
        if (!Utils.isTablet(activity)) {

            NOWLog.logDebug("setting default nav background ")
            if (fromRecently) {
                activity.recentlyPlayedNavBackground = false
            } else {
                activity.chartsNavBackground = false
            }

            recyclerView.setPadding(0, 0, 0, Utils.dpToPx(0f, activity).toInt())
            activity.setDefaultNavBackground()
        }
    }

    override fun onResume() {
        super.onResume()



        // Only on phones, and only while the sliding player panel is hidden, the charts nav
        // background and flag are set and 60 dp of bottom padding is added once.
        if (!Utils.isTablet(activity) && activity.slidingLayout.panelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
            NOWLog.logDebug(" setting charts nav background")
            activity.setChartsNavBackground()

            if (fromRecently) {
                activity.recentlyPlayedNavBackground = true
            } else {
                activity.chartsNavBackground = true
            }
            if (recyclerView.paddingBottom == 0) {
                recyclerView.setPadding(0, 0, 0, Utils.dpToPx(60f, activity).toInt())
            }

        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // networkManager must exist before getChart runs, because the request results come back to
        // this fragment as its listener.
        networkManager = NetworkManager(activity).setNetworkListener(this)

        setBackground()
        setTitleText()
        if (Utils.isTablet(activity)) {
            requireView().findViewById<RelativeLayout>(R.id.header_playlist_count_layout).setVisibility(
                View.GONE
            )
            setPackshotForChat()
        }
        getChart()
    }

    /**
     * True when the player's current source is the chart category with this fragment's chartId.
     */
    override fun isPlayingFromHere(): Boolean {
        return PlayerController.isFromCategoryWithId(FromCategory.FROM_CHART, chartId)
    }
    /**
     * Hands the adapter's current list to the player as this chart's songs, so both adapter and
     * chartObject must already be set.
     */
    override fun loadPlaylist(){
        activity.playerController.loadSongs(
                adapter!!.getCurrentList(),
                FromCategory.FROM_CHART,
                chartObject!!.id, chartObject!!.name
        )
    }
}
