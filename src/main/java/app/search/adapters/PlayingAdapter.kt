/*
 * Backs a song list screen's RecyclerView with one list, `items`: a header row with player
 * controls, the song rows, and a footer row. On phones, a placeholder song sits at index 0 for the
 * header, so adapter positions and list indices match. Users who are neither subscribed nor on
 * premium playback see at most ten song rows, fading rows, a locked header with a reward ad and a
 * footer with a subscribe button; their taps open freemium dialogs. Each song's isPlaying/isPaused
 * flags and `currentSong` are kept in step by the playback callbacks, and each change is followed
 * by `notifyItemChanged` so the row rebinds.
 */
package app.search.adapters

import android.graphics.PorterDuff
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.analytics.NowMusicApi
import app.analytics.PlayerController
import app.billing.BillingManager
import app.prefs.UserPreferences
import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlayingFragment

abstract class PlayingAdapter(
    private val fragment: PlayingFragment,
    songs: java.util.ArrayList<Song>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds every row's song, including the phone header placeholder at index 0; footer positions
     * have no entry.
     */
    @JvmField protected val items: java.util.ArrayList<Song> = java.util.ArrayList()

    /**
     * Returns the live list, not a copy, so changes made by callers also change what the adapter
     * binds.
     */
    fun getItems(): java.util.ArrayList<Song> {
        return items
    }

    /**
     * Returns the adapter position of the first song with this id, or -1 if none matches; on
     * phones the header placeholder shifts every song by one.
     */
    fun findPositionById(songId: Long): Int {
        for (song in items) {
            if (song.id == songId) {
                return items.indexOf(song)
            }
        }
        return -1
    }

    /**
     * Positions at or beyond the end of the list are ignored; only the flag changes, so the caller
     * must notify the adapter to redraw the row.
     */
    fun setSongDownloading(position: Int) {
        if (items.size > 0 && items.size > position) {
            items[position].downloading = true
        }
    }

    /**
     * Ends the download state and marks the song saved; the same bounds rule applies and no redraw
     * is triggered.
     */
    fun setSongSaved(position: Int) {
        if (items.size > 0 && items.size > position) {
            items[position].downloading = false
            items[position].isSaved = true
        }
    }

    /**
     * Clears both the downloading and saved flags so the row shows the plain unsaved icon on its
     * next bind.
     */
    fun setSongRemoved(position: Int) {
        if (items.size > 0 && items.size > position) {
            items[position].downloading = false
            items[position].isSaved = false
        }
    }

    /**
     * View type ids returned by getItemViewType; a subclass's onCreateViewHolder must build the
     * matching holder for each one.
     */
    val typeItem = 0
    val typeHeader = 1
    private val typeFooter = 2
    /**
     * Position of a row whose press highlight is pending removal; -1 means none.
     */
    private var itemToAnimate = -1
    /**
     * resetItemHighlight acts only once this is true; setItemToAnimate resets it to false.
     */
    private var highlightAnimationEnded = false
    /**
     * Cancelled and cleared by resetItemHighlight.
     */
    private var fadeIn: Animation? = null

    /**
     * Copies the songs instead of keeping the caller's list. For example, three songs on a phone
     * give four items, with the header placeholder at index 0 and the songs at positions 1 to 3.
     */
    init {
        if (!Utils.isTablet(fragment.activity)) {
            val headerItem = Song("HeaderItem", false)
            headerItem.id = 12312312L
            this.items.clear()
            this.items.addAll(songs)
            this.items.add(0, headerItem)
        } else {
            this.items.clear()
            this.items.addAll(songs)
        }
    }

    /**
     * The row currently marked as playing. It is set by updateView, setNewTrackPlayingView and
     * setPlayingSong, and cleared by noPlayingSong; the freemium header icon reads it.
     */
    var currentSong: Song? = null

    /**
     * Footer is tested before header, so on a phone with no songs at all, position 0 is treated as
     * the header because it is not the footer position.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionFooter(position)) typeFooter else if (isPositionHeader(
                position
            )
        ) typeHeader else typeItem
    }

    // Free users get at most 11 rows before the footer
    private fun isPositionFooter(position: Int): Boolean {
        // For example, a free user with 5 items gets the footer at position 5, and with 30 items
        // at position 11.
        return if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {
            if (items.size > 10) position == 11 else position == items.size
        } else position == items.size
    }

    /**
     * Tablets have no header row, so their song rows start at position 0.
     */
    private fun isPositionHeader(position: Int): Boolean {
        return !Utils.isTablet(fragment.activity) && position == 0
    }

    /**
     * Footer positions lie past the list and return id 0.
     */
    override fun getItemId(position: Int): Long {
        return if (position < items.size) items[position].id.toLong() else 0
    }

    /**
     * One extra slot for the footer. For example, a free user with 25 items gets 12 slots (header,
     * ten songs, footer), while a subscriber gets 26.
     */
    override fun getItemCount(): Int {
        if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {
            return if (items.size > 11) 12 else items.size + 1
        }
        return items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header shows shuffle as on or off from PlayerController.isUnlocked and picks the
        // repeat icon by mode: 1 shows off, 3 shows repeat one, 2 shows repeat all, and any other
        // value leaves the icon as it was.
        if (holder is HeaderViewHolder) {
            initShuffleButton(holder)
            initRepeatButton(holder)
            initPlayPauseButton(holder)
            if (PlayerController.isUnlocked()) {
                Utils.setShuffleOnIcon(fragment.activity, holder.shuffleBtn)
            } else {
                Utils.setShuffleOffIcon(fragment.activity, holder.shuffleBtn)
            }
            if (PlayerController.getRepeatMode() == 1) {
                Utils.setRepeatOffIcon(fragment.activity, holder.repeatBtn)
            } else if (PlayerController.getRepeatMode() == 3) {
                Utils.setRepeatOneIcon(fragment.activity, holder.repeatBtn)
            } else if (PlayerController.getRepeatMode() == 2) {
                Utils.setRepeatAllIcon(fragment.activity, holder.repeatBtn)
            }
            // Pause state only when this list is the playback source and the fragment reports
            // playing; otherwise play state.
            if (fragment.isPlayingFromHere() && fragment.isPlaying) {
                Utils.showPauseState(
                    fragment.activity,
                    holder.playBtn,
                    holder.pauseBtn,
                    holder.progressBar
                )
            } else {
                Utils.showPlayState(
                    fragment.activity,
                    holder.playBtn,
                    holder.pauseBtn,
                    holder.progressBar
                )
            }
            // Runs last so that, for free users, it can hide the standard controls just
            // configured.
            initFreemiumHeader(holder)
        } else if (holder is ItemViewHolder) {
            // Item positions match list indices because the header placeholder occupies index 0 on
            // phones.
            val song = items[position]

            // Apply fade out effect depending to item position for free user
            initFreemiumItems(holder, position)
            // Song-row binding order: fade, playing animation, title, saved icon, then tap
            // handlers.
            initAnimation(holder, song)
            initSongTitle(holder, song)
            initSavedIcon(holder, song)
            initSavedClickListener(holder, song)
            initItemSongClickListener(holder, song)

            // Reset transition effect
            holder.songHighlight.alpha = 0f
        } else if (holder is FooterViewHolder) {
            // Footer visibility is set here first; for free users, initFreemiumFooter then adds
            // the subscribe content.
            initGoToTopLayout(holder)
            initFreemiumFooter(holder)
        }
    }

    private fun initFreemiumItems(holder: ItemViewHolder, position: Int) {
        if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {
            // Fades rows by 0.09 per position after the first. For example, position 1 is at full
            // opacity, position 5 at 0.64 and position 10 at 0.19.
            holder.itemView.alpha = (1 - 0.09 * (position - 1)).toFloat()
        }
    }

    protected fun initSongTitle(holder: ItemViewHolder, song: Song) {
        holder.songTitle.text = song.title
    }

    // Switch animation icon
    // Change background if item is playing
    private fun initAnimation(holder: ItemViewHolder, song: Song) {
        val frameAnimation: AnimationDrawable
        // Free rows never show the playing animation or background, whatever the song's state.
        if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {
            holder.animation.visibility = View.GONE
            holder.itemContainer.setBackgroundColor(0)
            return
        }
        // The animation view's background must be an AnimationDrawable or this cast throws.
        frameAnimation = holder.animation.background as AnimationDrawable
        // Only the playing row from this list becomes visible with the highlighted background; the
        // drawable is started or stopped from isPaused in both branches.
        if (fragment.isPlayingFromHere() && song.isPlaying) {
            holder.animation.visibility = View.VISIBLE
            if (!song.isPaused) {
                frameAnimation.start()
            } else frameAnimation.stop()
            holder.itemContainer.setBackgroundColor(
                Utils.resolveColor(
                    fragment.context,
                    R.color.white_12_opacity
                )
            )
        } else {
            if (!song.isPaused) {
                frameAnimation.start()
            } else frameAnimation.stop()
            holder.animation.visibility = View.GONE
            holder.itemContainer.setBackgroundColor(0)
        }
    }

    /**
     * Looks up the header controls once per holder so rebinding does not search the view tree
     * again.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ) {
        val repeatBtn: ImageView = itemView.findViewById(R.id.headerRepeatBtn)
        val shuffleBtn: ImageView = itemView.findViewById(R.id.headerShuffleBtn)
        val playBtn: ImageView = itemView.findViewById(R.id.headerPlayBtn)
        val pauseBtn: ImageView = itemView.findViewById(R.id.headerPauseBtn)
        val progressBar: ProgressBar = itemView.findViewById(R.id.headerProgressBar)

    }

    /**
     * Abstract, so each concrete adapter supplies its own song-row holder; the shared binding code
     * here uses only these views.
     */
    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val itemContainer: ConstraintLayout = itemView.findViewById(R.id.itemContainer)
        val songHighlight: ImageView = itemView.findViewById(R.id.itemSongHighlight)
        val animation: ImageView = itemView.findViewById(R.id.itemAnimation)
        val songTitle: NowTextView = itemView.findViewById(R.id.itemSongTitle)
        val savedContainer: RelativeLayout = itemView.findViewById(R.id.itemSongSavedContainer)
        val savedIcon: ImageView = itemView.findViewById(R.id.itemSongSavedIcon)
        val savedProgress: ProgressBar = itemView.findViewById(R.id.itemSongSavedProgress)

    }

    /**
     * The footer views are looked up at bind time in initGoToTopLayout and initFreemiumFooter.
     */
    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    )

    /**
     * Acts only when playback comes from this list and the playing song is in it; contains and
     * indexOf compare with equals.
     */
    fun onMusicResumed() {
        var nowSong: Song? = null
        if (fragment.isPlayingFromHere()) {
            if (fragment.activity.nowManager != null) {
                nowSong = fragment.activity.nowManager.getPlayingSong()
            }
            if (nowSong != null && items.size > 0 && items.contains(nowSong)) {
                items[items.indexOf(nowSong)].isPlaying = true
                if (currentSong != null) {
                    // A different song means the playing row moved: updateView passes false, so it
                    // redraws both rows without asking the fragment to start playback.
                    if (currentSong!!.id != nowSong.id) {
                        updateView(nowSong, false)
                    } else {
                        notifyItemChanged(items.indexOf(nowSong))
                    }
                } else {
                    notifyItemChanged(items.indexOf(nowSong))
                }
            }
            // A playlist-end flag left set by the player is handled once here: playback is paused
            // and the flag is cleared so it does not repeat.
            if (MediaPlayerHelper.playlistEnded) {
                fragment.activity.nowManager.pausePlaybackIfPlaying()
                MediaPlayerHelper.playlistEnded = false
            }
        }
    }

    /**
     * Open so subclasses can change what a row tap does.
     */
    open fun initItemSongClickListener(holder: ItemViewHolder, song: Song) {
        holder.itemView.setOnClickListener { v: View? ->
            resetItemHighlight()
            // A subscriber tapping the row that is already playing does nothing; any other row is
            // tracked and then played through updateView.
            if (BillingManager.isSubscribed() || fragment.isPremiumPlayback) {
                // Subscribed user
                if (!song.isPlaying) {
                    AnalyticsTracker.getInstance().trackPlayDirect(
                        song,
                        PlayerController.getAnalyticsValues()
                    )
                    updateView(song, true)
                }
            } else {
                // Freemium user
                val userPref = UserPreferences(fragment.activity)
                // The stored value drives a small state machine: "0" or a blank value shows the
                // popup, "1" or the exit flag moves it to "2", and any other value shows the
                // subscription dialog.
                val freemiumPopupValue = userPref.freemiumPopup
                // User hasn't seen freemium popup or wants to watch a video
                if (freemiumPopupValue == "0" || freemiumPopupValue == "") {
                    // Dont showFreemiumDialog if previous one is already opened
                    if (!fragment.activity.freemiumPopupOpen) {
                        Utils.showFreemiumPopup(fragment.activity)
                        fragment.activity.freemiumPopupOpen = true
                    }
                } else {
                    // User has ticked skip video and clicked on a song
                    // OR user ticked skip video and is exiting PlayingFragment
                    if (freemiumPopupValue == "1" || fragment.activity.skipVideoOnExit) {
                        // Set popup value to 2
                        fragment.activity.skipVideoOnExit = false
                        // Writing "2" means later taps fall through to the subscription dialog.
                        userPref.setFreemiumPopupUsed("2")
                        // If this list is already playing, the user is sent to the subscription
                        // dialog; otherwise playback starts from the header with the shuffle
                        // animation.
                        if (fragment.isPlayingFromHere()) {
                            // Show Subscription Modal
                            fragment.showFreemiumDialog()
                        } else {
                            // Play first song
                            fragment.performPlayFromHeader()
                            fragment.initiateShuffleAnimation()
                        }
                    } else {
                        // Show Subscription Modal
                        fragment.showFreemiumDialog()
                    }
                }
            }
        }
    }

    /**
     * Unlike row taps, this checks only the subscription, so premium playback without a
     * subscription still gets the freemium dialog.
     */
    protected fun initSavedClickListener(holder: ItemViewHolder, song: Song) {
        holder.savedContainer.setOnClickListener {
            // Freemium user
            if (!BillingManager.isSubscribed()) {
                fragment.showFreemiumDialog()
            } else {
                // Subscribed user
                if (holder.savedProgress.visibility == View.VISIBLE) return@setOnClickListener
                // Saved: taken off; not saved: saved, as the track menu's "Remove From Offline" / "Save offline"
                if (song.isSaved) fragment.activity.removeSongFromOffline(song)
                else if (fragment.activity.canDownload()) fragment.activity.downloadSong(song)
                else fragment.activity.showDownloadWarning("Blue")
                // Rebinds the row so the icon reflects any state the activity call changed.
                notifyItemChanged(holder.adapterPosition)
            }
        }
    }

    /**
     * Free users see neither the icon nor the spinner; for subscribers the two swap with
     * INVISIBLE, so the row keeps its layout size.
     */
    protected fun initSavedIcon(holder: ItemViewHolder, song: Song) {
        if (!BillingManager.isSubscribed()) {
            holder.savedIcon.visibility = View.GONE
            holder.savedProgress.visibility = View.GONE
        } else {
            if (song.downloading) {
                holder.savedProgress.visibility = View.VISIBLE
                holder.savedIcon.visibility = View.INVISIBLE
            } else {
                holder.savedProgress.visibility = View.INVISIBLE
                holder.savedIcon.visibility = View.VISIBLE
            }
            // The selected state tells the icon drawable whether to show the saved look.
            holder.savedIcon.isSelected = song.isSaved
            // Fragment resources need an attached fragment, so the tint is skipped while it is
            // detached.
            if (fragment.isAdded) {
                holder.savedProgress.indeterminateDrawable.setColorFilter(
                    fragment.resources.getColor(
                        R.color.white
                    ), PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    /**
     * Free users only: shows the subscription layout and hides the arrows and top text.
     */
    private fun initFreemiumFooter(holder: FooterViewHolder) {
        if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {
            val freemiumFooterItem: RelativeLayout = holder.itemView.findViewById(R.id.freemium_item_layout)
            freemiumFooterItem.visibility = View.VISIBLE
            holder.itemView.findViewById<View>(R.id.right_arrow).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.left_arrow).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.top_text).visibility = View.GONE
            val footerTryBtn: Button = holder.itemView.findViewById(R.id.freemium_footer_try_button)
            footerTryBtn.setOnClickListener { v: View? ->
                fragment.activity.theme.applyStyle(R.style.AppTheme, true)
                // Online, the subscription screen opens directly with origin 21; offline, the
                // origin is stored, the navigation pager moves to page 3 and the player closes.
                if (NowMusicApi.hasInternet(fragment.activity)) {
                    fragment.activity.openSubscription(21)
                } else {
                    fragment.activity.setSubscriptionOrigin(21)
                    fragment.activity.navigationViewPager.currentItem = 3
                    fragment.activity.closePlayer()
                }
            }
        }
    }

    /**
     * Open so subclasses can change the free-user header; for others it leaves the standard
     * controls as bound.
     */
    open fun initFreemiumHeader(holder: HeaderViewHolder) {
        if (!BillingManager.isSubscribed() && !fragment.isPremiumPlayback) {

            // set controls visibility
            holder.itemView.findViewById<View>(R.id.headerControls).visibility = View.INVISIBLE
            holder.itemView.findViewById<View>(R.id.header_controls_freemium).visibility =
                View.VISIBLE

            // AD CONTENT
            fragment.fromContentLenses
            // With an ad ready, the reward layout is shown and a tap tracks the interaction, shows
            // the ad and hides the layout; without one, the layout is hidden and a load is
            // requested so a later bind may find one.
            if (fragment.activity.isRewardAdAvailable()) {
                holder.itemView.findViewById<View>(R.id.rewardAdLayout).visibility = View.VISIBLE
                val rewardAdWatchVideo: NowTextView = holder.itemView.findViewById<View>(R.id.rewardAdLayout)
                    .findViewById(R.id.reward_ad_watch_video)
                rewardAdWatchVideo.setOnClickListener { v: View? ->
                    // Tracking: watch reward
                    AnalyticsTracker.getInstance().trackUiInteraction(
                        "cta_watch_reward",
                        "NOW Playlist",
                        "Tap"
                    )
                    fragment.activity.showRewardAd()
                    holder.itemView.findViewById<View>(R.id.rewardAdLayout).visibility = View.GONE
                }
            } else {
                if (holder.itemView.findViewById<View>(R.id.rewardAdLayout).visibility == View.VISIBLE) holder.itemView.findViewById<View>(
                    R.id.rewardAdLayout
                ).visibility = View.GONE
                fragment.activity.loadRewardAd()
            }

            // Shuffle icon color
            updateShufflePlayBtn(holder)

            // Init shuffle button : i.e FreemiumPlayBtn
            val playBtn = holder.itemView.findViewById<ImageView>(R.id.header_controls_freemium_shuffle)
            // The pause icon is set before playback starts, unless this list is already the
            // playback source.
            playBtn.setOnClickListener { v: View? ->
                if (!fragment.isPlayingFromHere()) {
                    Utils.setFreemiumPauseIcon(fragment.activity, playBtn)
                }
                fragment.performPlayFromHeader()
            }
        }
    }

    // Pause icon while a song from this list is playing, play icon otherwise
    private fun updateShufflePlayBtn(holder: HeaderViewHolder) {
        // Needs this list to be the source and currentSong to be set and not paused; anything else
        // gets the shuffle icon.
        if (fragment.isPlayingFromHere() && currentSong != null && !currentSong!!.isPaused) {
            Utils.setFreemiumPauseIcon(
                fragment.activity,
                holder.itemView.findViewById<ImageView>(R.id.header_controls_freemium_shuffle)
            )
            return
        }
        Utils.setShuffleFreemiumIcon(
            fragment.activity,
            holder.itemView.findViewById<ImageView>(R.id.header_controls_freemium_shuffle)
        )
    }

    /**
     * Always asks the fragment to refresh the player UI, even when the song is already current and
     * the method returns early. The song must be in `items`, otherwise indexOf gives -1 and the
     * list access throws.
     */
    open fun updateView(song: Song, playing: Boolean) {
        fragment.updatePlayerUI()
        if (currentSong != null && song.id == currentSong!!.id) return

        // If old song exists and its position is present in items list
        // Old song no longer plays
        // Notify item change at this position
        if (currentSong != null && items.contains(currentSong)) {
            // The old playing row is cleared and redrawn before the new one is marked, so only one
            // row keeps isPlaying.
            items[items.indexOf(currentSong)].isPlaying = false
            notifyItemChanged(items.indexOf(currentSong))
        }

        // Play new song
        // Notify item change at this position
        items[items.indexOf(song)].isPlaying = true
        notifyItemChanged(items.indexOf(song))
        // Only callers that pass true, such as a subscriber's row tap, make the fragment start the
        // song.
        if (playing) {
            fragment.onSongPlay(song)
        }
        currentSong = song
    }

    /**
     * Moves the playing mark like updateView but does not refresh the player UI or start playback;
     * it has the same precondition that the song is in `items`.
     */
    open fun setNewTrackPlayingView(song: Song) {
        // If this song is already the current one
        // => Do nothing
        if (currentSong != null && song.id == currentSong!!.id) return

        // Set old song state to fause
        // Update old song position item with no playing state in recyclerView
        if (currentSong != null && items.contains(currentSong)) {
            items[items.indexOf(currentSong)].isPlaying = false
            notifyItemChanged(items.indexOf(currentSong))
        }

        // Set new playing song at a given position in recyclerview
        items[items.indexOf(song)].isPlaying = true
        notifyItemChanged(items.indexOf(song))
        currentSong = song
    }

    /**
     * Marks a row for highlight removal; resetItemHighlight ignores it until
     * highlightAnimationEnded becomes true.
     */
    fun setItemToAnimate(position: Int) {
        itemToAnimate = position
        highlightAnimationEnded = false
    }

    // Play/Pause button callback
    protected fun initPlayPauseButton(holder: HeaderViewHolder) {
        val playBtn = holder.itemView.findViewById<ImageView>(R.id.headerPlayBtn)
        playBtn.setOnClickListener { v: View? ->
            if (BillingManager.isSubscribed() || fragment.isPremiumPlayback) {
                fragment.performPlayFromHeader()
                return@setOnClickListener
            }
            fragment.showFreemiumDialog()
        }
        val pauseBtn = holder.itemView.findViewById<ImageView>(R.id.headerPauseBtn)
        pauseBtn.setOnClickListener { v: View? ->
            if (BillingManager.isSubscribed() || fragment.isPremiumPlayback) {
                fragment.performPlayFromHeader()
                return@setOnClickListener
            }
            fragment.showFreemiumDialog()
        }
        // The header spinner is tinted only while the fragment is attached, because it needs its
        // resources.
        if (fragment.isAdded) {
            holder.itemView.findViewById<ProgressBar>(R.id.headerProgressBar).indeterminateDrawable.setColorFilter(
                fragment.activity.resources.getColor(
                    R.color.player_play_blue
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }

    // Shuffle button callback
    protected fun initShuffleButton(holder: HeaderViewHolder) {
        // Subscribers trigger the player's onPlaybackEnded; free users get the dialog after the
        // activity flag is set to false.
        holder.itemView.findViewById<View>(R.id.headerShuffleBtn).setOnClickListener { v: View? ->
            if (BillingManager.isSubscribed() || fragment.isPremiumPlayback) {
                fragment.activity.nowManager.onPlaybackEnded()
            } else {
                // Run freemium dialog
                fragment.activity.setFreemiumDialogFlag(false)
                fragment.activity.showFreemiumDialog()
            }
        }
    }

    // Repeat button callback
    protected fun initRepeatButton(holder: HeaderViewHolder) {
        // Changes the playback mode, then redraws the repeat button from the mode PlayerController
        // now reports.
        holder.itemView.findViewById<View>(R.id.headerRepeatBtn).setOnClickListener { v: View? ->
            if (BillingManager.isSubscribed() || fragment.isPremiumPlayback) {
                fragment.setPlaybackMode()
                fragment.updateRepeatButton(PlayerController.getRepeatMode())
            } else {
                // Run freemium dialog
                fragment.activity.setFreemiumDialogFlag(false)
                fragment.activity.showFreemiumDialog()
            }
        }
    }

    /**
     * Returns a new list of the songs without the header placeholder, matched by its title; on
     * tablets every item is copied.
     */
    fun getCurrentList(): java.util.ArrayList<Song> {
        val songss: java.util.ArrayList<Song> = java.util.ArrayList()
        for (song in items) {
            if (song.title != "HeaderItem") {
                songss.add(song)
            }
        }
        return songss
    }

    // Removes song item highlight
    fun resetItemHighlight() {
        // If a song item has been animated when pressed
        if (itemToAnimate != -1 && highlightAnimationEnded) {
            NOWLog.logDebug("ChartsAdapter - Remove item highlight !!!")
            if (fadeIn != null) {
                fadeIn!!.cancel()
                fadeIn = null
            }
            notifyItemChanged(itemToAnimate)
            itemToAnimate = -1
        }
    }

    /**
     * Unlike onMusicResumed, this does not check that playback comes from this list; any playing
     * song found in `items` is marked playing and paused.
     */
    fun onMusicPaused() {
        var nowSong: Song? = null
        if (fragment.activity.nowManager != null) {
            nowSong = fragment.activity.nowManager.getPlayingSong()
        }
        if (nowSong != null && items.size > 0 && items.contains(nowSong)) {
            items[items.indexOf(nowSong)].isPlaying = true
            items[items.indexOf(nowSong)].isPaused = true
            notifyItemChanged(items.indexOf(nowSong))
        }
    }

    /**
     * Clears the flags on every playing row and forgets currentSong; rebinding position 0
     * refreshes the header's play state on phones, but on tablets it is the first song.
     */
    fun noPlayingSong() {
        for (song in items) {
            if (song.isPlaying) {
                song.isPlaying = false
                song.isPaused = false
                if (items.contains(song)) {
                    notifyItemChanged(items.indexOf(song))
                }
            }
        }
        currentSong = null
        notifyItemChanged(0)
    }

    /**
     * Only fills currentSong when it is empty and the player's song belongs to this list; no row
     * is redrawn.
     */
    fun setPlayingSong() {
        if (fragment.isPlayingFromHere() && currentSong == null) {
            if (fragment.activity.nowManager != null && fragment.activity.nowManager.getPlayingSong() != null) {
                if (items.contains(fragment.activity.nowManager.getPlayingSong())) {
                    currentSong =
                        fragment.activity.nowManager.getPlayingSong()
                }
            }
        }
    }

    protected fun initGoToTopLayout(holder: FooterViewHolder) {
        // Fewer than 12 items hides the footer row.
        if (items.size < 12) holder.itemView.visibility = View.GONE
        if (!Utils.isTablet(fragment.activity)) {
            holder.itemView.findViewById<RelativeLayout>(R.id.goToTopLayout).setBackgroundColor(
                Utils.resolveColor(fragment.activity, R.color.transparent)
            )
        }
        holder.itemView.findViewById<RelativeLayout>(R.id.goToTopLayout).setOnClickListener { v: View? ->
            // Tracking: go to top
            AnalyticsTracker.getInstance().trackUiInteraction(
                "cta_go_to_top",
                fragment.getAnalyticsScreenName(), "Tap"
            )

            // Jump to position 20 first, then smooth scroll to the top
            if (fragment.recyclerView.adapter!!.itemCount >= 20) {
                fragment.recyclerView.scrollToPosition(20)
            }
            fragment.recyclerView.smoothScrollToPosition(0)
        }
    }
}
