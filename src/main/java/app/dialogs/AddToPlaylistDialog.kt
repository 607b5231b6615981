/*
 * Shows a full-screen, translucent options sheet for one track: add it to a playlist or remove it
 * from one, save it offline or remove it from offline, and share it. The caller passes everything
 * through the fragment arguments. onViewCreated reads them into fields, then checkIsSongSaved sets
 * isSaved before initViews uses it to pick button labels, icons and opacity. Every button routes
 * to onClick, where the dismissStarted flag lets only the first tap on back, playlist or offline
 * act. Those handlers close the dialog with dismissAllowingStateLoss. The host activity carries
 * out playback, downloads, banners and playlist syncing.
 */
package app.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.analytics.AnalyticsTracker
import app.analytics.NowMusicApi
import app.analytics.PlayerController
import app.analytics.SongsManager
import app.billing.BillingManager
import app.common.ViewIds
import app.realm.RealmManager
import uk.co.calnorel.nowmusicplusandroid.R

/**
 * Acts as its own View.OnClickListener, so one onClick serves all four buttons by view id;
 * initViews attaches the listeners.
 */
class AddToPlaylistDialog : DialogFragment(), android.view.View.OnClickListener {

    /**
     * Encoded image bytes from the "snapshot" argument, decoded once in onViewCreated.
     */
    private var byteArray: ByteArray? = null
    /**
     * Heavily blurred copy of the decoded snapshot, shown as the background; when the playlists
     * dialog opens, it is re-encoded and passed on.
     */
    private var snapshot: Bitmap? = null

    /**
     * Set in onCreate only when the host is a BaseActivity; the code below reads it without a
     * check, so under any other host those reads throw UninitializedPropertyAccessException.
     */
    private lateinit var activity: uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity

    /**
     * True when the current user has this song saved offline; decides whether the offline button
     * removes the song or downloads it.
     */
    private var isSaved: Boolean = false
    /**
     * Switches the playlist button between removing from the open online playlist and opening the
     * playlists dialog.
     */
    private var removeFromPlaylist: Boolean = false
    /**
     * When true, offline saving and removal act on the activity's current song instead of the song
     * argument.
     */
    private var fromFullScreenPlayer: Boolean = false

    /**
     * Set by the first tap on back, playlist or offline, so later taps on those buttons do nothing
     * while the dismissal runs; the share button does not check it.
     */
    private var dismissStarted: Boolean = false

    private var song: uk.co.calnorel.nowmusicplusandroid.objects.Song? = null
    private var playlistName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a translucent theme without a title bar, so the blurred image or gradient set in
        // onViewCreated forms the visible backdrop.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)

        if (getActivity() != null && getActivity() is uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity) {
            this.activity = getActivity() as uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity
        }
    }

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): android.view.View? {
        val view = inflater.inflate(R.layout.dialog_add_to_playlist_or_saved, container)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.getInstance().trackScreenName("Track Options")

        // Without a bundle, the titles, background and song stay unset and the flags keep their
        // false defaults.
        if (arguments != null) {
            view.findViewById<uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView>(
                ViewIds.addToPlaylistTitleText
            ).text = arguments!!.getString("song_title")

            view.findViewById<uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView>(
                ViewIds.addToPlaylistText
            ).text = arguments!!.getString("artist_name")

            byteArray = arguments!!.getByteArray("snapshot")

            // With a snapshot, the background is the blurred bitmap; without one it falls back to
            // the gradient drawable, which reads resources from activity.
            if (byteArray != null) {
                val bitmap = android.graphics.BitmapFactory.decodeByteArray(
                    byteArray, 0, byteArray!!.size
                )
                snapshot = uk.co.calnorel.nowmusicplusandroid.utils.BlurBuilder.blurHeavily(
                    context, bitmap
                )

                view.findViewById<android.widget.ImageView>(ViewIds.addToPlaylistBackground)
                    .setImageBitmap(snapshot)
            } else {
                view.findViewById<android.widget.ImageView>(ViewIds.addToPlaylistBackground)
                    .background =
                    activity.resources.getDrawable(R.drawable.gradient_add_to_playlist)
            }

            // The song argument drives the saved lookup, playlist removal and sharing; if it is
            // absent, those paths return early or fall back.
            song = arguments!!.getParcelable("song")

            fromFullScreenPlayer = arguments!!.getBoolean("from_fullscreen_player")

            removeFromPlaylist = arguments!!.getBoolean("remove_from_playlist")

            playlistName = arguments!!.getString("playlist_name")
        }

        // Must run before initViews, which reads isSaved to choose the offline button's label,
        // icon and opacity.
        checkIsSongSaved()

        initViews()
    }

    /**
     * Initialize view properties.
     */
    private fun initViews() {

        // All four buttons share this fragment as listener; onClick tells them apart by view id.
        view!!.findViewById<android.widget.RelativeLayout>(ViewIds.backBtn).setOnClickListener(this)

        view!!.findViewById<android.widget.RelativeLayout>(ViewIds.addToPlaylistBtn)
            .setOnClickListener(this)

        view!!.findViewById<android.widget.RelativeLayout>(ViewIds.saveOfflineBtn)
            .setOnClickListener(this)

        view!!.findViewById<android.widget.RelativeLayout>(ViewIds.shareTrackBtn)
            .setOnClickListener(this)

        // Network state is sampled once here, and the opacities are not updated if connectivity
        // changes while the dialog is open.
        if (NowMusicApi.hasInternet(activity)) {

            view!!.findViewById<android.widget.RelativeLayout>(ViewIds.addToPlaylistBtn)
                .alpha = 1.0f

            view!!.findViewById<android.widget.RelativeLayout>(ViewIds.saveOfflineBtn)
                .alpha = 1.0f

            view!!.findViewById<android.widget.RelativeLayout>(ViewIds.shareTrackBtn).alpha = 1.0f
        } else {

            view!!.findViewById<android.widget.RelativeLayout>(ViewIds.addToPlaylistBtn)
                .alpha = 0.5f

            view!!.findViewById<android.widget.RelativeLayout>(ViewIds.shareTrackBtn)
                .alpha = 0.5f

            // A saved song keeps the offline button at full opacity when offline, since the
            // removal branch in onClick does not check the network while the download branch does.
            if (!isSaved) view!!.findViewById<android.widget.RelativeLayout>(ViewIds.saveOfflineBtn)
                .alpha = 0.5f
            else view!!.findViewById<android.widget.RelativeLayout>(ViewIds.saveOfflineBtn)
                .alpha = 1.0f
        }

        // Only the saved case overrides the icon and text; otherwise the layout's own text stays.
        if (isSaved) {
            view!!.findViewById<android.widget.ImageView>(ViewIds.saveOfflineBtnIcon)
                .setBackgroundResource(R.drawable.icon_star_offline)

            view!!.findViewById<uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView>(
                ViewIds.saveOfflineBtnText
            ).text = "Remove From Offline"
        }

        // Removal replaces both icon and label; the add case sets just the icon and keeps the
        // layout's text.
        if (removeFromPlaylist) {
            view!!.findViewById<android.widget.ImageView>(ViewIds.addToPlaylistBtnIcon)
                .setBackgroundResource(R.drawable.remove_all_tracks)

            view!!.findViewById<uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView>(
                ViewIds.addToPlaylistBtnText
            ).text = "Remove from Playlist"
        } else {
            view!!.findViewById<android.widget.ImageView>(ViewIds.addToPlaylistBtnIcon)
                .setBackgroundResource(R.drawable.icon_add_to_playlist)
        }
    }

    /**
     * Checks if the song already exists as a saved song.
     */
    private fun checkIsSongSaved() {

        // The Realm lookup runs only when a song argument exists and a user is logged in; a null
        // user exits just the let block, so control reaches the argument fallback below.
        song?.let {

            val user = NowMusicApi.getCurrentUser()
                ?: return@let

            val id = it.id

            // Reads the stored record by id rather than using the argument object; if no record
            // matches, isSaved stays false.
            val song = RealmManager.getRealm()
                .where(
                    uk.co.calnorel.nowmusicplusandroid.objects.Song::class.java
                )
                .equalTo("id", id).findFirst()

            isSaved = false

            if (song?.savedByUsers != null) {

                // Linear scan comparing ids. For example, with saved-by users of ids 4 and 9 and a
                // current user of 9, isSaved is set on the second entry.
                for (savedBy in song.savedByUsers!!) {
                    if (savedBy.id == user.id) {
                        isSaved = true
                        break
                    }
                }
            }

            // A plain return inside the inline let leaves the whole method, so the argument value
            // below is skipped after a Realm lookup.
            return
        }

        // Reached when there is no song argument or no current user; the caller's "is_saved" flag
        // decides, and it reads as false when absent.
        isSaved = arguments!!.getBoolean("is_saved")
    }

    override fun onClick(view: android.view.View) {

        when (view.id) {
            R.id.backBtn -> {

                if (!dismissStarted) {

                    dismissStarted = true

                    // Allowing state loss keeps a tap that arrives after the activity saved its
                    // state from throwing.
                    dismissAllowingStateLoss()
                }
            }

            R.id.addToPlaylistBtn -> {

                if (!dismissStarted) {

                    dismissStarted = true

                    if (NowMusicApi.hasInternet(
                            activity
                        )
                    ) {

                        // Removal only applies to a dialog opened for an online playlist; the else
                        // branch opens the playlists dialog instead.
                        if (removeFromPlaylist) {

                            song ?: return

                            run removeSong@{

                                // The playlist comes from the online playlists page's open
                                // fragment, not from the arguments; playlistName only feeds the
                                // banner.
                                val playlist =
                                    activity.pageAdapter.onlinePlaylistsFragment.playlistFragment.playlist

                                // Special handling applies only when this playlist is the current
                                // playback source, matched by category and the playlist's index;
                                // otherwise the plain removal below runs.
                                if (playlist != null && PlayerController.isFromCategoryWithId(
                                        uk.co.calnorel.nowmusicplusandroid.objects.FromCategory.FROM_ONLINE_PLAYLISTS,
                                        playlist.index.toLong()
                                    )
                                ) {

                                    var playNext: uk.co.calnorel.nowmusicplusandroid.objects.Song? =
                                        null

                                    // When the removed song is playing, the next song is picked
                                    // before removal, so indices still refer to the unchanged
                                    // list.
                                    if (song!!.isPlaying) {

                                        val songIndex = playlist.tracks!!.indexOf(song)

                                        if (songIndex != -1) {

                                            // Not the last track: the following track is taken,
                                            // e.g. index 2 of 5 gives tracks[3]. Because index <
                                            // size - 1, the size checks inside always hold.
                                            if (songIndex < playlist.tracks!!.size - 1) {

                                                playNext =
                                                    if (songIndex == 0) {
                                                        if (playlist.tracks!!.size > 1) {
                                                            playlist.tracks!![1]
                                                        } else {
                                                            null
                                                        }
                                                    } else {
                                                        if (playlist.tracks!!.size > songIndex + 1) {
                                                            playlist.tracks!![songIndex + 1]
                                                        } else {
                                                            null
                                                        }
                                                    }
                                            } else if (songIndex != playlist.tracks!!.size - 1 || songIndex == 0) {
                                                playNext = null
                                            } else {
                                                playNext = playlist.tracks!![0]
                                            }
                                        } else if (playlist.tracks!!.size > 0) {
                                            playNext = playlist.tracks!![0]
                                        }

                                        // The list change runs inside a Realm write transaction,
                                        // and syncPlaylist is called after it.
                                        RealmManager.getRealm()
                                            .executeTransaction {
                                                activity.pageAdapter.onlinePlaylistsFragment.playlistFragment.playlist!!.tracks!!.remove(
                                                    song
                                                )
                                            }

                                        activity.pageAdapter.onlinePlaylistsFragment.playlistFragment.syncPlaylist()

                                        if (playNext != null) {

                                            uk.co.calnorel.nowmusicplusandroid.utils.NOWLog.logDebug(
                                                "BaseActivity - playNext song: " + playNext.title
                                            )

                                            // The current song is set before playing, and shuffle
                                            // is refreshed only when the player fragment exists.
                                            activity.setCurrentSong(playNext)

                                            if (activity.nowPlayer.playerFragment != null) activity.nowPlayer.playerFragment.refreshShuffle()

                                            activity.playSong(playNext)
                                        } else {
                                            // No next track: playback is paused, the now-playing
                                            // state cleared and the player reset.
                                            activity.pausePlayback()

                                            activity.clearNowPlaying()

                                            activity.playerManager.stopAndReset()
                                        }

                                        // Leaves the labelled run block, skipping the plain
                                        // removal and its analytics call; the banner and dismissal
                                        // below still run.
                                        return@removeSong
                                    }
                                }

                                // Plain path, taken when the song is not playing or the playlist
                                // is not the playback source; unlike the playing path, it also
                                // records the removal in analytics.
                                RealmManager
                                    .getRealm()
                                    .executeTransaction {
                                        activity.pageAdapter.onlinePlaylistsFragment.playlistFragment.playlist!!.tracks!!.remove(
                                            song
                                        )
                                    }

                                activity.pageAdapter.onlinePlaylistsFragment.playlistFragment.syncPlaylist()

                                AnalyticsTracker.getInstance().trackRemoveFromPlaylist(
                                    song
                                )
                            }

                            // The banner appears only when a playlist name was passed.
                            playlistName?.let { activity.showActionBanner(false, false, it) }

                            dismissAllowingStateLoss()

                        } else {

                            // Add path: hands the song and the blurred snapshot, re-encoded as
                            // JPEG at quality 100, to PlaylistsDialog.
                            val playlistsDialog = PlaylistsDialog()

                            val bundle = Bundle()
                            bundle.putParcelable("song", song)

                            snapshot?.let {

                                val stream =
                                    java.io.ByteArrayOutputStream()

                                snapshot!!.compress(
                                    android.graphics.Bitmap.CompressFormat.JPEG,
                                    100, stream
                                )

                                bundle.putByteArray("snapshot", stream.toByteArray())
                            }

                            playlistsDialog.arguments = bundle

                            playlistsDialog.show(
                                activity.supportFragmentManager,
                                "PlaylistsDialog"
                            )

                            // This dialog stays open for 600 ms after the playlists dialog is
                            // shown, then dismisses itself; the Handler posts to the calling
                            // thread's looper.
                            android.os.Handler().postDelayed({
                                dismissAllowingStateLoss()
                            }, 600)
                        }
                    } else {

                        // No connection: shows the message and closes without changing the
                        // playlist.
                        activity.showNoConnectionMessage(true, false)

                        dismissAllowingStateLoss()
                    }
                }
            }

            R.id.saveOfflineBtn -> {

                if (!dismissStarted) {
                    dismissStarted = true

                    // Removal checks neither network nor subscription, and it acts on the current
                    // song when the dialog came from the full-screen player.
                    if (isSaved) {
                        song?.let {
                            if (fromFullScreenPlayer) activity.removeCurrentSongFromOffline()
                            else activity.removeSongFromOffline(it)

                            activity.showActionBanner(true, false, "")

                            // Posts a removed state for this song id, narrowed to Int, so EventBus
                            // subscribers can update their download display.
                            org.greenrobot.eventbus.EventBus.getDefault().post(
                                uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent(
                                    uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent.DownloadState.STATE_REMOVED,
                                    it.id.toInt()
                                )
                            )
                        }

                        dismissAllowingStateLoss()
                    } else if (!BillingManager.isSubscribed()) {
                        // Saving offline is a paid feature: a free user gets the subscribe screen,
                        // as the release row's star gives (PlayingFragment.showFreemiumDialog).
                        activity.setFreemiumPopupVisible(false)
                        activity.showSubscribeScreen()

                        dismissAllowingStateLoss()
                    } else {

                        // The download path needs both a subscription, checked above, and a
                        // network connection.
                        if (NowMusicApi.hasInternet(
                                activity
                            )
                        ) {

                            val songsManager =
                                SongsManager.getInstance()

                            // Saved songs plus queued downloads may not exceed the offline limit
                            if (songsManager.savedSongs.size + activity.downloadQueue.size > 199) {
                                // The limit trips once saved plus queued reaches 200. For example,
                                // 190 saved and 10 queued gives 200 > 199 and is refused, while
                                // 189 and 10 passes. The handler then dismisses and returns
                                // without downloading.
                                activity.runOnUiThread(
                                    object : Runnable {
                                        override fun run() {
                                            activity.showOfflineLimitReached()
                                        }
                                    }
                                )

                                dismissAllowingStateLoss()

                                return
                            }

                            song?.let {
                                // When canDownload refuses, only the warning is shown: no download
                                // starts and no event is posted.
                                if (activity.canDownload()) {

                                    if (fromFullScreenPlayer) activity.downloadCurrentSong()
                                    else activity.downloadSong(it)

                                    org.greenrobot.eventbus.EventBus.getDefault().post(
                                        uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent(
                                            uk.co.calnorel.nowmusicplusandroid.nowplayer.DownloadStateEvent.DownloadState.STATE_DOWNLOADING,
                                            it.id.toInt()
                                        )
                                    )

                                    activity.showActionBanner(true, true, "")
                                } else activity.showDownloadWarning("Blue")
                            }
                        } else activity.showNoConnectionMessage(false, true)

                        // Closes the dialog whether a download started, was refused or had no
                        // connection.
                        dismissAllowingStateLoss()
                    }
                }
            }

            R.id.shareTrackBtn -> {

                // Sharing needs a song, and the dialog stays open afterwards.
                song ?: return

                val share =
                    uk.co.calnorel.nowmusicplusandroid.utils.ShareFirebaseDynamicLink()
                // The share carries the current playback category id from PlayerController,
                // narrowed to Int.
                share.shareSong(
                    activity,
                    PlayerController.categoryId
                        .toInt(),
                    song
                )

                AnalyticsTracker
                    .getInstance().trackUiInteraction("share_track", "Track Options", "Tap")
            }
        }
    }

    /**
     * Adds the dialog through its own transaction and swallows the IllegalStateException that
     * commit throws once the activity has saved its state, in which case the dialog is silently
     * not shown.
     */
    override fun show(
        manager: FragmentManager,
        tag: String?
    ) {
        try {
            val t =
                manager.beginTransaction()
            t.add(this, tag)
            t.commit()
        } catch (e: IllegalStateException) {
        }
    }
}
