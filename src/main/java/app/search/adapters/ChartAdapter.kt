/*
 * Binds chart songs and the chart's status rows into a RecyclerView, building on PlayingAdapter
 * for its list items, view types and base binding. onCreateViewHolder picks the layout for each
 * view type from the device (tablet or phone), whether the chart is the user's own (chart object
 * id 0), BillingManager state and the generating flag. onBindViewHolder first lets the parent
 * bind, then fills the chart-specific views, such as movement badges, position text and artwork
 * loaded with Glide. onViewRecycled clears the pending Glide load on a recycled song row so that a
 * late image cannot land in a reused view.
 */
package app.search.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import app.analytics.NowMusicApi
import app.analytics.transport.ImageUrls
import app.billing.BillingManager
import app.common.ViewIds

import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.customviews.NowImageView
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView
import uk.co.calnorel.nowmusicplusandroid.objects.Song
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment

/**
 * generating is fixed at construction, so the "generating chart" row only changes if a new adapter
 * is built.
 */
class ChartAdapter(private val generating: Boolean, private val fragment: ChartFragment, songs: ArrayList<Song>): PlayingAdapter(fragment,songs) {

    /**
     * Tells RecyclerView that item ids stay the same across data changes, so it can keep holders
     * and animate rows by id; this depends on the ids that getItemId returns.
     */
    init {
        setHasStableIds(true)
    }

    private fun isChartGenerating(): Boolean {
        return generating
    }

     /**
      * The user's own chart skips the parent's freemium header setup; every other chart keeps it.
      */
     override fun initFreemiumHeader(holder: HeaderViewHolder) {

         if(!isMyChart()){
             super.initFreemiumHeader(holder)
         }

     }
    /**
     * Song rows with an image id of -1 start no load. Otherwise Glide loads the 200px jpg URL for
     * that id and shows the square placeholder both while loading and on error.
     */
    private fun initSongPackshot(holder: ChartItemViewHolder, song: Song) {

        if(song.getImageId() != -1) {

            val requestOptions: RequestOptions = RequestOptions()
                .placeholder(R.drawable.error_placeholder_packshot_square)
                .error(R.drawable.error_placeholder_packshot_square)

            // context!! throws if the fragment is not attached when a row is bound.
            val requestBuilder: RequestBuilder<Drawable> = Glide.with(fragment.context!!)
                .load(ImageUrls.getImageUrl200(song.getImageId().toLong(), "jpg"))
            requestBuilder.listener(ChartPackshotListener())
            requestBuilder.apply(requestOptions)
            requestBuilder.into(holder.packshot)

        }

    }

    /**
     * On a phone, a list holding exactly one entry counts as empty; on a tablet, only a list of
     * size zero does.
     */
    private fun isChartEmpty(): Boolean {
        return if (Utils.isTablet(fragment.activity)) {
            items.size == 0
        } else {
            items.size == 1
        }
    }

    /**
     * The phone threshold is one higher than the tablet's, matching the one-entry offset used in
     * isChartEmpty.
     */
    private fun isChartIncomplete(): Boolean {
        return if (Utils.isTablet(fragment.activity)) {
            items.size < 20
        } else {
            items.size < 21
        }
    }

    /**
     * A chart object id of 0 marks the user's own chart. It drives the header, footer and
     * view-type choices below.
     */
    private fun isMyChart(): Boolean {
        return fragment.getChartObjectId() == 0L
    }

    /**
     * Glide.with(fragment) needs the fragment attached to an activity, so the clear is skipped
     * once the fragment is removed.
     */
    private fun clearAdapter(holder: RecyclerView.ViewHolder) {
        if (holder is ChartItemViewHolder) {

            if (fragment.isAdded) {
                Glide.with(fragment).clear(holder.packshot)
            }

        }
    }

    /**
     * The parent binds first, so the chart-specific view changes below override whatever it set
     * for the same holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        when (holder) {
            is EmptyChartViewHolder -> {
                holder.itemView.findViewById<RelativeLayout>(ViewIds.emptyChartBackBtn).setOnClickListener {
                    fragment.activity.onBackPressed()
                }

            }
            is HeaderViewHolder -> {
                // The chart header hides the playlist artwork card, the track count and the
                // reward-ad area.
                holder.itemView.findViewById<CardView>(ViewIds.headerPackshotCardView).visibility = View.GONE
                holder.itemView.findViewById<RelativeLayout>(ViewIds.header_playlist_count_layout).visibility = View.GONE
                holder.itemView.findViewById<View>(ViewIds.rewardAdLayout).visibility = View.GONE

            }
            is FooterViewHolder -> {

                // Only other users' charts hide the footer when empty. The user's own empty chart
                // is shown by EmptyChartViewHolder, which onCreateViewHolder chooses instead.
                if (!isMyChart() && isChartEmpty()) {
                    holder.itemView.visibility = View.GONE
                }

            }
            is GetPremiumViewHolder -> {
                // Trial and annual subscribers see the "subscribe" label; all others see "start
                // free trial".
                if (BillingManager.isTrialSubscriber() || BillingManager.isAnnualSubscriber()) {
                    holder.premiumButton.findViewById<NowTextView>(ViewIds.chartBtnPremiumText).text = fragment.activity.resources.getString(R.string.subscribe)
                } else {
                    holder.premiumButton.findViewById<NowTextView>(ViewIds.chartBtnPremiumText).text = fragment.activity.resources.getString(R.string.start_free_trial)
                }

                holder.premiumButton.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(v: View?) {

                        // Applies AppTheme to the activity before the subscription flow starts.
                        fragment.activity.theme.applyStyle(R.style.AppTheme, true)

                        // With a connection the subscription opens at once. Offline, the same
                        // request is stored as pending, and the navigation pager moves to page 3
                        // and is refreshed.
                        if (NowMusicApi.hasInternet(fragment.activity)) {
                            fragment.activity.openSubscription(21)
                        } else {
                            fragment.activity.setPendingSubscription(21)
                            fragment.activity.navigationViewPager.currentItem = 3
                            fragment.activity.refreshNavigation()
                        }

                    }

                })

            }
            is ChartItemViewHolder -> {

                // items is indexed directly by adapter position, so any header row must have a
                // matching entry in items.
                val song = items[position]
                holder.artistName.text = song.getArtistName()
                updateRankingPosition(song, holder)

                if (BillingManager.isCancelledSubscriber()) {

                    // For a cancelled subscriber, the row that is playing while playback comes
                    // from this fragment hides its ranking. INVISIBLE keeps the space so the row
                    // layout does not shift.
                    if (fragment.isPlayingFromHere() && song.isPlaying) {
                        holder.rankingContainer.visibility = View.INVISIBLE
                    } else {
                        holder.rankingContainer.visibility = View.VISIBLE
                    }

                } else {
                    holder.rankingContainer.visibility = View.VISIBLE
                }

                initSongPackshot(holder, song)

                holder.packshot.visibility = View.VISIBLE

                // Tablets show position + 1, while phones show the raw position. For example,
                // adapter position 0 on a tablet reads "1", and position 1 on a phone reads "1".
                val songPosition = if (Utils.isTablet(fragment.activity)) {
                    (position + 1).toString() + ""
                } else {
                    "" + position
                }

                holder.positionText.text = songPosition

            }
        }
    }

    /**
     * Uses previousChartPosition minus topPosition as the movement. A previous position of 0 means
     * new in the chart. A positive difference means the song moved up, e.g. previous 5 and now 2
     * gives an up arrow, mint text and "3". A negative difference, e.g. previous 2 and now 5,
     * gives a down arrow, watermelon text and "3". Zero shows the "same" icon with no text.
     */
    private fun updateRankingPosition(song: Song, holder: ChartItemViewHolder) {
        if (song.previousChartPosition == 0) {
            holder.rankingIcon.visibility = View.GONE
            holder.rankingText.setText(R.string.new_in_top)
            holder.rankingText.visibility = View.VISIBLE
            holder.rankingText.setTextColor(Utils.getColorCompat(fragment.context, R.color.white))
        } else if (song.previousChartPosition - song.topPosition != 0) {
            if (song.previousChartPosition - song.topPosition > 0) {
                holder.rankingIcon.visibility = View.VISIBLE
                holder.rankingIcon.setImageDrawable(Utils.getDrawableCompat(R.drawable.chart_up, fragment.context))
                holder.rankingText.setTextColor(Utils.getColorCompat(fragment.context, R.color.mint_green))
                holder.rankingText.visibility = View.VISIBLE
                holder.rankingText.setText(Math.abs(song.topPosition - song.previousChartPosition).toString())
            } else {
                holder.rankingIcon.visibility = View.VISIBLE
                holder.rankingIcon.setImageDrawable(Utils.getDrawableCompat(R.drawable.chart_down, fragment.context))
                holder.rankingText.setTextColor(Utils.getColorCompat(fragment.context, R.color.wild_watermelon))
                holder.rankingText.setText(Math.abs(song.topPosition - song.previousChartPosition).toString())
                holder.rankingText.visibility = View.VISIBLE
            }
        } else {
            holder.rankingIcon.visibility = View.VISIBLE
            holder.rankingIcon.setImageDrawable(Utils.getDrawableCompat(R.drawable.chart_same, fragment.context))
            holder.rankingText.visibility = View.GONE
        }
    }

    /**
     * Each view type is mapped to a layout when the holder is created, using the chart's state at
     * that moment. On a tablet the header type inflates a chart song row instead of the playlist
     * header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeHeader) {
            if (!Utils.isTablet(fragment.activity)) {
                PlayingAdapter.HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_now_playlist_header, parent, false) as ViewGroup)
            } else {
                ChartItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chart_playlist, parent, false) as ViewGroup)

            }
        } else if (viewType == typeItem) {
            ChartItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chart_playlist, parent, false) as ViewGroup)
        } else {
            // For any other view type, the user's own chart shows the premium prompt unless
            // BillingManager.isCancelledSubscriber() is true. In that case the checks run in
            // order: generating, then empty, then incomplete, and otherwise the go-to-top footer.
            // Other charts show only the generating row or the go-to-top footer.
            if (isMyChart()) {
                if (BillingManager.isCancelledSubscriber()) {
                    if (isChartGenerating()) {
                        IncompleteChartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_generationg_chart, parent, false) as ViewGroup)
                    } else {
                        if (isChartEmpty()) {
                            EmptyChartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_chart, parent, false) as ViewGroup)
                        } else {
                            if (isChartIncomplete()) {
                                IncompleteChartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_incomplete_chart, parent, false) as ViewGroup)
                            } else {
                                FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_go_top, parent, false) as ViewGroup)
                            }
                        }
                    }
                } else {
                    GetPremiumViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_chart_freemium_header, parent, false) as ViewGroup)
                }
            } else {
                if (isChartGenerating()) {
                    IncompleteChartViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_generationg_chart, parent, false) as ViewGroup)
                } else {
                    FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_go_top, parent, false) as ViewGroup)
                }
            }
        }
    }

    /**
     * Clearing here cancels a packshot load for a row that has scrolled away, so its image cannot
     * appear in the reused view.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        clearAdapter(holder)
    }

    /**
     * Looks up the chart row's views once per holder, so binding does not search the view tree
     * again for them.
     */
    inner class ChartItemViewHolder internal constructor(view: View) : PlayingAdapter.ItemViewHolder(view) {

        val rankingContainer: RelativeLayout = itemView.findViewById(R.id.chartItemSongRankingContainer)
        val rankingIcon: ImageView = itemView.findViewById(R.id.chartItemSongRankingIcon)
        val rankingText: NowTextView = itemView.findViewById(R.id.chartItemSongRankingText)
        val positionText: NowTextView = itemView.findViewById(R.id.chartItemSongPositionText)
        val packshot: NowImageView = itemView.findViewById(R.id.itemSongPackshot)
        val artistName: NowTextView = itemView.findViewById(R.id.itemSongArtistName)

    }

    inner class EmptyChartViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
    }

    inner class IncompleteChartViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * The premium button label and click handler are set in onBindViewHolder, not here.
     */
    inner class GetPremiumViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        val premiumButton: RelativeLayout = itemView.findViewById(R.id.chartBtnPremium)

    }

    /**
     * Both callbacks return false, so Glide still handles the result itself, setting the loaded
     * image or the error drawable on the target.
     */
    class ChartPackshotListener internal constructor(): RequestListener<Drawable> {
        override fun onLoadFailed(exception: GlideException?, model: Any, target: Target<Drawable>, isFirst: Boolean): Boolean {
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirst: Boolean): Boolean {
            return false
        }

    }

}
