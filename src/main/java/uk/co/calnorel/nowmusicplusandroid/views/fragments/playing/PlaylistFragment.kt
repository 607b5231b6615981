/*
 * Displays the tracks of one release and starts their playback. onCreate reads the fragment
 * arguments. onViewCreated builds the main-thread handler and the network manager, then getRelease
 * takes the release from the MusicLibrary cache, or shows a loading placeholder and requests it
 * over the network. A successful response is cached and handed to startUpdateUIThread. updateUI
 * hides the loading views, binds a PlaylistAdapter and runs any playback requested by the
 * arguments. isReleasePremium decides whether playing from the header is blocked by the freemium
 * dialog, and onFailed restores the list and reacts to error codes on the UI thread.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.playing

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import uk.co.calnorel.nowmusicplusandroid.R
import app.search.adapters.SongLoadingAdapter
import app.playlist.adapters.PlaylistAdapter
import app.billing.BillingManager
import uk.co.calnorel.nowmusicplusandroid.customviews.NowImageView
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import app.analytics.MusicLibrary
import uk.co.calnorel.nowmusicplusandroid.managers.NetworkManager
import app.analytics.PlayerController
import app.analytics.transport.ApiResponse
import app.analytics.transport.ErrorCode
import app.analytics.transport.ImageUrls
import uk.co.calnorel.nowmusicplusandroid.network.OnNetworkCallback
import uk.co.calnorel.nowmusicplusandroid.network.ResponseType
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory
import uk.co.calnorel.nowmusicplusandroid.objects.Release
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import uk.co.calnorel.nowmusicplusandroid.utils.CenterLayoutManager
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlayingFragment

class PlaylistFragment : PlayingFragment(), OnNetworkCallback {

    /**
     * Stays null until it is loaded from the cache or the network, and updateUI does nothing while
     * it is null.
     */
    private var release: Release? = null
    /**
     * Comes from the "id" argument and is converted with toInt when used as the MusicLibrary key.
     */
    private var releaseId: Long = 0
    /**
     * A value of 0 means no song was requested, and updateUI clears it after its first full run.
     */
    private var songToPlay: Long = 0
    /**
     * A one-shot flag that updateUI consumes and resets after playing from the header.
     */
    private var andPlay: Boolean = false
    /**
     * Copied from the home fragment in onViewCreated, and on phones loadImageWithGlide shows it
     * instead of loading an image.
     */
    private var headerImage: Drawable? = null
    /**
     * Starts from the "premium" argument, and setPremiumPlayback replaces it only for deeplinks.
     */
    private var isPremium = false
    private var textTitle = ""
    /**
     * Assigned in onViewCreated, so onDestroy checks isInitialized in case the view was never
     * created.
     */
    private lateinit var updateUiHandler: Handler

    /**
     * A deeplink always refetches, even if the release is already cached, so it gets fresh premium
     * flags.
     */
    private fun getRelease() {
        if (fromDeeplink || !MusicLibrary.getInstance().hasRelease(releaseId.toInt())) {
            setPackshotForLoadingView()
            showLoadingScreen()
            networkManager.getReleaseDetails(releaseId)
        } else {
            this.release = MusicLibrary.getInstance().getRelease(releaseId.toInt())
            setPremiumPlayback(release)
            updateUI()
        }
    }

    /**
     * On phones this also hides the packshot placeholder and the freemium controls that
     * showLoadingScreen revealed.
     */
    private fun hideLoadingScreen() {
        if (!Utils.isTablet(activity)) {
            view?.findViewById<RelativeLayout>(R.id.playingPlaylistPlaceholder)!!.visibility =
                View.GONE
            view?.findViewById<View>(R.id.playingPlaylistFreemiumControls)!!.visibility = View.GONE
        }

        // The loading list may not exist in every layout, so every step that uses it is guarded by
        // this null check.
        if (view?.findViewById<RecyclerView>(R.id.loading_animation_recyclerView) != null) {
            requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView).visibility =
                View.GONE
            // Detaching the adapter stops the placeholder rows from being bound once the real list
            // is shown.
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView).adapter = null
        }
    }

    /**
     * Phones only, because tablets show the packshot in the header through setPackshotForTablets.
     */
    private fun setPackshotForLoadingView() {
        if (!Utils.isTablet(activity))
            loadImageWithGlide(view?.findViewById<NowImageView>(R.id.playingPlaylistPlaceholderImage)!!)
    }


    private fun setPackshotForTablets() {
        if (Utils.isTablet(activity)) {
            loadImageWithGlide(view?.findViewById<ImageView>(R.id.playingCardViewBackground)!!)
            view?.findViewById<RelativeLayout>(R.id.header_playlist_count_layout)!!.visibility =
                View.VISIBLE
            updateCountPlays(
                view?.findViewById<NowTextView>(R.id.header_playlist_count_plays_tv)!!,
                view?.findViewById<ImageView>(R.id.header_playlist_count_image)!!
            )
        }
    }

    /**
     * On phones not opened from a deeplink, this shows either the placeholder controls for paying
     * or premium-playback users or the freemium controls. INVISIBLE keeps the hidden set's layout
     * space.
     */
    private fun showLoadingScreen() {
        if (!Utils.isTablet(activity) && !fromDeeplink) {
            if (BillingManager.isCancelledSubscriber() || isPremiumPlayback || isReleasePremium()) {
                view?.findViewById<View>(R.id.playingPlaylistFreemiumControls)!!.visibility =
                    View.INVISIBLE
                view?.findViewById<View>(R.id.playingPlaylistPlaceholderControls)!!.visibility =
                    View.VISIBLE

            } else {
                view?.findViewById<View>(R.id.playingPlaylistFreemiumControls)!!.visibility =
                    View.VISIBLE
                view?.findViewById<View>(R.id.playingPlaylistPlaceholderControls)!!.visibility =
                    View.INVISIBLE
            }
            view?.findViewById<RelativeLayout>(R.id.playingPlaylistPlaceholder)!!.visibility =
                View.VISIBLE
        }

        // The real list stays INVISIBLE until hideLoadingScreen or onFailed makes it VISIBLE
        // again.
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).visibility =
            View.INVISIBLE

        if (view?.findViewById<RecyclerView>(R.id.loading_animation_recyclerView) != null) {
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView).layoutManager =
                CenterLayoutManager(activity)
            // The loading placeholder list swallows all touches
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView)
                .setOnTouchListener { _, _ -> true }
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.loading_animation_recyclerView).adapter =
                SongLoadingAdapter(R.layout.item_layout_song_loading)
        }
    }

    /**
     * Outside a deeplink, the isPremium value from the arguments stays in force.
     */
    private fun setPremiumPlayback(release: Release?) {
        if (fromDeeplink && release != null) {
            isPremium = release.isPremium
            isPremiumPlayback = release.isPremiumPlayback
        }
    }

    /**
     * A premium release without premium playback shows the freemium dialog instead of playing.
     */
    override fun performPlayFromHeader() {
        if (isReleasePremium() && !isPremiumPlayback) {
            showFreemiumDialog()
            return
        }
        super.performPlayFromHeader()
    }

    /**
     * The checks run in order search, recently played, content lens, then the home fragment's
     * values. The first three dereference release, so the release must be loaded first.
     */
    override fun setAnalytics() {
        val analyticsSongValues: AnalyticsSongValues? = if (fromSearch) {
            AnalyticsSongValues(ParentSubcategory.FROM_SEARCH, release!!.title, release!!.id)
        } else if (fromRecently) {
            AnalyticsSongValues(ParentSubcategory.FROM_RECENTLY_PLAYED, release!!.title, release!!.id)
        } else if (fromContentLenses) {
            AnalyticsSongValues(ParentSubcategory.FROM_CONTENT_LENS, release!!.title, release!!.id)
        } else {
            activity.pageAdapter.homeFragment.analyticsSongValues
        }
        activity.nowManager.setAnalyticsValues(analyticsSongValues)
    }

    /**
     * For premium releases the freemium controls are hidden and the header controls are shown,
     * whatever the base class would do.
     */
    override fun setFreemiumControlsForTablets() {
        if (isReleasePremium()) {
            view?.findViewById<View>(R.id.playingPlaylistFreemiumControls)!!.visibility =
                View.INVISIBLE
            view?.findViewById<View>(R.id.playingHeaderControls)!!.visibility = View.VISIBLE
        } else {
            super.setFreemiumControlsForTablets()
        }
    }

    /**
     * Reached synchronously from the cached path in getRelease and later after a network load, and
     * it returns early if the fragment is detached.
     */
    override fun updateUI() {
        if (release == null || release!!.playList == null || !isAdded) {
            return
        }
        setPackshotForTablets()
        hideLoadingScreen()

        val titleText = requireView().findViewById<NowTextView>(R.id.titleText)
        // onViewCreated writes the title argument here, so the release title fills in only when
        // that argument was empty or missing.
        if (titleText.text == "") {
            titleText.text = release!!.title.toUpperCase()
        }
        val playlist = release!!.playList
        adapter = PlaylistAdapter(this, playlist.tracks)
        if (fromSearch && (BillingManager.isCancelledSubscriber() || isPremiumPlayback)) {
            findAndSetSongAnimatePosition(playlist.tracks)
        }
        requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).adapter = adapter
        adapter!!.notifyDataSetChanged()
        // Cleared after use so that a later updateUI does not play from the header a second time.
        if (andPlay) {
            performPlayFromHeader()
            andPlay = false
        }
        // Only cancelled subscribers get the requested song played automatically, but songToPlay
        // is reset in every case so it is never retried.
        if (songToPlay != 0L) {
            if (BillingManager.isCancelledSubscriber()) {
                for (song in adapter!!.getCurrentList()) {
                    if (song.id == songToPlay) {
                        onSongPlay(song)
                        break
                    }
                }
            }
            songToPlay = 0
        }

        onUpdateUI()
    }

    /**
     * For example, isPremium set to true for a cancelled subscriber gives false, so header
     * playback is not gated.
     */
    fun isReleasePremium(): Boolean {
        return !BillingManager.isCancelledSubscriber() && isPremium
    }

    /**
     * Tablets always go through Glide, while phones reuse headerImage if the home fragment
     * supplied one. Without an image, the error placeholder is set directly.
     */
    fun loadImageWithGlide(view: ImageView) {
        if (headerImage != null && !Utils.isTablet(activity))
            view.setBackgroundDrawable(headerImage)
        else {
            if (release != null && release!!.image != null) {
                val packshot = release!!.image
                val options = RequestOptions()
                    .placeholder(R.drawable.error_placeholder_packshot_square)
                    .error(R.drawable.error_placeholder_packshot_square)
                Glide.with(activity).asBitmap()
                    .load(ImageUrls.getImageUrl600(packshot.id, packshot.extension))
                    .apply(options)
                    .into(view)
            } else {
                view.setImageDrawable(
                    activity.resources.getDrawable(
                        R.drawable.error_placeholder_packshot_square,
                    ),
                )
            }
        }
    }

    /**
     * Only release-detail responses are handled, and all other types are ignored.
     */
    override fun onSuccess(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)
        when (type) {
            ResponseType.GET_SPECIFIC_RELEASE_DETAILS -> {
                release = apiResponse.release
                setPremiumPlayback(release)
                // Caching here lets a later non-deeplink open of the same id skip the network.
                MusicLibrary.getInstance().putRelease(releaseId.toInt(), release)
                startUpdateUIThread()
            }
            else -> {}
        }
    }

    /**
     * The thresholds work like this: 3000 shows "<5k Plays", 500000 falls in the "k" branch, and
     * 999999 already uses the "m" branch because the second test is strict.
     */
    fun updateCountPlays(view: NowTextView, imageView: ImageView) {
        val playsString: String?
        val plays = release?.plays

        if (plays != null) {
            val playsNumber = plays.toInt()
            playsString = when {
                playsNumber < 5000 -> {
                    "<5k Plays"
                }
                playsNumber < 999999 -> {
                    (Utils.roundUpToMultiple(playsNumber, 1000) / 1000).toInt().toString() + "k Plays"
                }
                else -> {
                    (Utils.roundUpToMultiple(playsNumber, 100000) / 1000000).toDouble().toString() + "m Plays"
                }
            }
            view.text = playsString
        } else {
            // With no play count, both the text and its icon are removed.
            view.visibility = View.GONE
            imageView.visibility = View.GONE
        }
    }


    /**
     * The response is parsed before the lifecycle check, and all view work is posted to the UI
     * thread.
     */
    override fun onFailed(type: ResponseType?, response: String?, tag: Any?) {
        val apiResponse = ApiResponse(type, response)
        if (activity == null || activity.isFinishing || !isAdded) {
            return
        }
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                // The real list is made visible again even on failure, so it is not left INVISIBLE
                // by showLoadingScreen.
                if (view?.findViewById<CustomRecyclerView>(R.id.playingRecyclerView) != null) {
                    requireView().findViewById<CustomRecyclerView>(R.id.playingRecyclerView).visibility =
                        View.VISIBLE
                }
                if (view?.findViewById<RecyclerView>(R.id.loading_animation_recyclerView) != null) {
                    view?.findViewById<RecyclerView>(R.id.loading_animation_recyclerView)?.visibility =
                        View.GONE
                    view?.findViewById<RecyclerView>(R.id.loading_animation_recyclerView)?.adapter =
                        null
                }

                // A response without an error code stops after the views are restored.
                val error: ErrorCode = apiResponse.error ?: return
                when (error) {
                    ErrorCode.ERROR_TOO_MANY_DEVICES -> {
                        activity.dismissProgress()
                        activity.closeAllDialogs()
                        activity.hideLoadingDialog()
                        val nowManager: PlayerController = activity.nowManager
                        // The player is reset only when no song is currently playing.
                        if (nowManager.playingSong == null) {
                            activity.nowManager.stopAndReset()
                        }
                    }
                    // All three login-related codes mark that a login is required and refresh the
                    // action bar.
                    ErrorCode.NO_LOGGED_IN_USER_OR_TERRITORY_SET,
                    ErrorCode.NO_LOGGED_IN_USER,
                    ErrorCode.LOGIN_REQUIRED,
                    -> {
                        activity.isLoginRequired = true
                        activity.refreshActionBar()
                    }
                    // Connection problems refresh the activity state and the action bar.
                    ErrorCode.TIMEOUT_EXCEPTION, ErrorCode.CANNOT_CONNECT_TO_HOST -> {
                        updateActivity()
                        activity.refreshActionBar()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * This plays the song directly with the home fragment's analytics values instead of showing a
     * dialog.
     */
    override fun showSavedDialog(song: Song) {
        activity.playSong(
            song,
            false,
            false,
            "",
            false,
            activity.pageAdapter.homeFragment.analyticsSongValues
        )
    }

    /**
     * The release page is reopened only when the resumed music belongs to this playlist.
     */
    override fun onMusicResumed() {
        super.onMusicResumed()
        if (isPlayingFromHere())
            activity.openRelease(release)
    }

    override fun getAnalyticsScreenName(): String {
        return "NOW Playlist"
    }

    /**
     * Missing arguments keep their defaults: 0 ids, false flags and an empty title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            andPlay = args.getBoolean("and_play")
            releaseId = args.getLong("id")
            songToPlay = args.getLong("song_id")
            isPremium = args.getBoolean("premium")
            textTitle = args.getString("title") ?: textTitle
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::updateUiHandler.isInitialized) updateUiHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The network manager must be assigned before getRelease calls getReleaseDetails, and
     * registering this fragment as its listener routes the replies to onSuccess and onFailed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateUiHandler = Handler(Looper.getMainLooper())
        val networkManager = NetworkManager(activity).setNetworkListener(this)
        this.networkManager = networkManager
        requireView().findViewById<NowTextView>(R.id.titleText).text = textTitle.toUpperCase()
        headerImage = activity.pageAdapter.homeFragment.lastRequestedImage
        getRelease()
    }

    /**
     * The match is on both the playlist category and this releaseId.
     */
    override fun isPlayingFromHere(): Boolean {
        return PlayerController.isFromCategoryWithId(
            FromCategory.FROM_NOW_PLAYLISTS,
            releaseId
        )
    }

    /**
     * Requires both release and adapter, so it is valid only after updateUI has bound the list.
     * The release is recorded as recently played before playback starts.
     */
    override fun loadPlaylist() {
        activity.addRecentlyPlayedRelease(release!!)
        activity.nowManager.playSongsWithOffline(
            adapter!!.getCurrentList(),
            FromCategory.FROM_NOW_PLAYLISTS,
            releaseId,
            release!!.title,
            release!!.isPremiumPlayback
        )
    }
}
