/*
 * Extends a song-list adapter for a playlist screen, giving each row a square packshot image and
 * an artist name. When the fragment reports release-premium mode without premium playback,
 * getItemCount, getItemViewType and onBindViewHolder take over from the parent: the list gains a
 * footer row, position 0 becomes the header on phones, and tapping a song opens the freemium
 * dialog. In either mode, onBindViewHolder then runs a second pass that fills the header's
 * packshot and play counts or the row's image and artist. Glide loads for a row are cleared when
 * its holder is recycled.
 */
package app.playlist.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import uk.co.calnorel.nowmusicplusandroid.R
import app.common.ViewIds
import app.search.adapters.PlayingAdapter
import app.billing.BillingManager
import uk.co.calnorel.nowmusicplusandroid.customviews.NowImageView
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import app.analytics.transport.ImageUrls
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment

class PlaylistAdapter(private val fragment: PlaylistFragment, songs: ArrayList<Song>) : PlayingAdapter(fragment, songs) {

    // Footer view type used in freemium mode
    private val typeFooter = 2

    init {
        // Tells RecyclerView that an item's id stays with its content, so views can be matched by
        // id across data changes; the ids come from getItemId, which this class does not override.
        setHasStableIds(true)
    }

    /**
     * The casts throw if the inflated layout lacks either view id, because findViewById then
     * returns null.
     */
    inner class PlaylistItemViewHolder(view: View) : ItemViewHolder(view) {
        val itemSongPackshot: NowImageView = itemView.findViewById(R.id.itemSongPackshot) as NowImageView
        val artistName: NowTextView = itemView.findViewById(R.id.itemSongArtistName) as NowTextView
    }

    private fun isPositionFooter(position: Int): Boolean {
        // The footer sits one past the last song, e.g. 10 songs gives the footer position 10; this
        // only exists while getItemCount adds the extra row.
        return position == items.size
    }

    private fun isPositionHeader(position: Int): Boolean {
        // On tablets this is always false, so in freemium mode no row gets the header type there.
        return !Utils.isTablet(fragment.activity) && position == 0
    }

    // Override listening in freemium mode to show the popup instead
    override fun initItemSongClickListener(holder: ItemViewHolder, current: Song) {
        // Only this freemium case replaces the click; every other case keeps the parent's song
        // click handling.
        if (fragment.isReleasePremium() && !fragment.isPremiumPlayback) {
            holder.itemView.setOnClickListener {
                fragment.showFreemiumDialog()
            }
        } else {
            super.initItemSongClickListener(holder, current)
        }
    }

    override fun getItemCount(): Int {
        // Includes adding extra view holders for click to show freemium popup
        return if (fragment.isReleasePremium() && !fragment.isPremiumPlayback) {
            // One extra row for the footer, e.g. 10 songs give 11 rows.
            items.size + 1
        } else {
            super.getItemCount()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (fragment.isReleasePremium() && !fragment.isPremiumPlayback) {
            when {
                // The footer is tested first so that position items.size never reaches the item
                // branch, where items[position] would be out of range.
                isPositionFooter(position) -> {
                    typeFooter
                }
                isPositionHeader(position) -> {
                    typeHeader
                }
                else -> {
                    typeItem
                }
            }
        } else {
            super.getItemViewType(position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Have just overriden the above methods to take into account adding an extra view holders
        // Handle logic for this onBindViewHolder being different as have added some view holders
        if (fragment.isReleasePremium() && !fragment.isPremiumPlayback) {
            when (holder) {
                is FooterViewHolder -> {
                    initGoToTopLayout(holder)
                }
                is HeaderViewHolder -> {
                    initShuffleButton(holder)
                    initRepeatButton(holder)
                    initPlayPauseButton(holder)
                }
                is ItemViewHolder -> {
                    val song = items[position]
                    initSongTitle(holder, song)
                    initSavedIcon(holder, song)
                    initSavedClickListener(holder, song)
                    initItemSongClickListener(holder, song)
                    // Keeps every row unhighlighted in this mode.
                    holder.songHighlight.alpha = 0.0f
                }
            }
        } else {
            super.onBindViewHolder(holder, position)
        }

        // This pass runs after either binding path, adding playlist-only content on top of what
        // the first pass set.
        when (holder) {
            is HeaderViewHolder -> {
                val headerPackshot = holder.itemView.findViewById<NowImageView>(ViewIds.headerPackshotImage)
                // The header image and the play count are loaded by the fragment, not by this
                // adapter.
                fragment.loadImageWithGlide(headerPackshot)

                val headerPlaylistTextView = holder.itemView.findViewById<NowTextView>(ViewIds.header_playlist_count_plays_tv)
                val headerPlaylistImageView = holder.itemView.findViewById<ImageView>(ViewIds.header_playlist_count_image)

                fragment.updateCountPlays(headerPlaylistTextView, headerPlaylistImageView)
            }
            is PlaylistItemViewHolder -> {
                val song = items[position]

                initSongPackshot(holder, song)
                holder.artistName.text = song.artistName
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            super.typeHeader -> {
                // Different layout for header on tablets
                if (!Utils.isTablet(fragment.activity)) {
                    HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_now_playlist_header, parent, false) as ViewGroup)
                } else {
                    // On tablets a header view type is inflated as an ordinary playlist row, so
                    // the second pass in onBindViewHolder binds it as a song.
                    PlaylistItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false) as ViewGroup)
                }
            }
            super.typeItem -> {
                PlaylistItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false) as ViewGroup)
            }
            else -> {
                // Every type other than header or item, including typeFooter, gets the go-to-top
                // footer layout.
                FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_go_top, parent, false) as ViewGroup)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        clearAdapter(holder)
    }

    // Clears the Glide request for a recycled item's packshot
    private fun clearAdapter(holder: RecyclerView.ViewHolder) {
        // Glide.with(fragment) cannot start or clear work on a fragment that is not attached, so
        // the clear is skipped then.
        if (holder is PlaylistItemViewHolder && fragment.isAdded) {
            Glide.with(fragment).clear(holder.itemSongPackshot)
        }
    }

    private fun initSongPackshot(holder: PlaylistItemViewHolder, song: Song) {
        // INVISIBLE rather than GONE keeps the image's space in the row, so the layout does not
        // shift for the playing song.
        holder.itemSongPackshot.visibility = if (song.isPlaying && (BillingManager.isCancelledSubscriber() || fragment.isPremiumPlayback)) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        // An image id of -1 means the song has no image, so no request is made.
        if (song.getImageId() != -1) {
            val options = RequestOptions()
                    .placeholder(R.drawable.error_placeholder_packshot_square)
                    .error(R.drawable.error_placeholder_packshot_square)

            // The !! throws if the fragment has no context, i.e. when it is detached.
            Glide.with(fragment.context!!)
                    .load(ImageUrls.getImageUrl200(song.getImageId().toLong(), "jpg"))
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide go on and put the loaded drawable into the
                        // target as usual.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        // Returning false lets Glide show the error drawable set in options.
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .apply(options)
                    .into(holder.itemSongPackshot)
        } else {
            // Only the background is set here; the image content is not replaced or cleared.
            holder.itemSongPackshot.setBackgroundResource(R.drawable.error_placeholder_packshot_square)
        }
    }
}
