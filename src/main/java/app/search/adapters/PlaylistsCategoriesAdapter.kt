/*
 * Shows a list of releases in a RecyclerView, followed by one extra footer row that scrolls the
 * list back to the top. getItemCount, getItemViewType and onCreateViewHolder must agree that the
 * footer sits one position past the last release. Each item row loads a packshot image. Tapping it
 * records analytics, hands the image's drawable to the home fragment and passes the release to the
 * click listener. On tablets, a play button gives a second route to the same listener.
 */
package app.search.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import app.analytics.AnalyticsTracker
import app.analytics.transport.ImageUrls
import app.billing.BillingManager
import app.common.ViewIds

import java.util.ArrayList

import uk.co.calnorel.nowmusicplusandroid.R
import uk.co.calnorel.nowmusicplusandroid.objects.Release
import uk.co.calnorel.nowmusicplusandroid.utils.SquareImageView
import uk.co.calnorel.nowmusicplusandroid.utils.Utils
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlaylistsCategoriesFragment
import uk.co.calnorel.nowmusicplusandroid.views.fragments.navigation.NowPlaylistsItemClickListener

class PlaylistsCategoriesAdapter(private val fragment: PlaylistsCategoriesFragment, private val items: ArrayList<Release>, private val mListener:NowPlaylistsItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * onCreateViewHolder and getItemViewType branch on these two values, so they must stay
     * different.
     */
    private var typeFooter:Int = 1
    private var typeItem:Int = 0

    /**
     * With 3 releases, position 3 is the footer and positions 0 to 2 are items.
     */
    fun isPositionFooter(position:Int):Boolean {
        return (position == items.size)
    }

    /**
     * The extra row is the footer, so an empty list still shows one row.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ItemViewHolder) {
            // The position is below items.size here, because the footer position always gets a
            // FooterViewHolder.
            val release = items[position]
            // Holders are recycled, so the background is reset on every bind.
            holder.itemView.findViewById<ConstraintLayout>(ViewIds.itemContainer).setBackgroundColor(Color.TRANSPARENT)

            val image = release.image
            if (image != null) {
                val url = ImageUrls.getImageUrl300(image.id, image.extension)
                val requestOptions = RequestOptions()
                        .placeholder(R.drawable.error_placeholder_packshot_square)
                        .error(R.drawable.error_placeholder_packshot_square)
                // Loads the 300-size URL as a bitmap and shows the placeholder while loading and
                // when loading fails. The !! throws if the fragment has no context.
                Glide.with(this@PlaylistsCategoriesAdapter.fragment.context!!).asBitmap().load(url).apply(requestOptions).into(holder.itemView.findViewById(ViewIds.itemPackshot) as SquareImageView)
            }

            ((holder)).itemView.findViewById<SquareImageView>(ViewIds.itemPackshot).setOnClickListener { v ->
                fragment.setAnimateBottomShadow(false)
                // The drawable may still be the placeholder if the image has not finished loading.
                this@PlaylistsCategoriesAdapter.fragment.activity.pageAdapter.homeFragment.setRequestedDrawable((holder).itemView.findViewById<SquareImageView>(ViewIds.itemPackshot).drawable)
                AnalyticsTracker.getInstance().trackReleaseSelected(release.id.toInt())
                mListener.onPlaylistItemClickListener(true, release, (holder).itemView.findViewById(ViewIds.itemPackshot), fragment.parentSubcategory)
            }

            // On other devices, the play button keeps whatever visibility and click handling its
            // layout gives it.
            if (Utils.isTablet(this@PlaylistsCategoriesAdapter.fragment.getActivity())) {
                // Premium releases hide the button, unless the subscriber has cancelled.
                if (release.isPremium && !BillingManager.isCancelledSubscriber()) {
                    ((holder)).itemView.findViewById<ImageView>(ViewIds.itemPlayBtn).visibility = View.GONE
                } else {
                    ((holder)).itemView.findViewById<ImageView>(ViewIds.itemPlayBtn).visibility = View.VISIBLE
                    ((holder)).itemView.findViewById<ImageView>(ViewIds.itemPlayBtn).setOnClickListener {
                        // This differs from the packshot tap only in passing true to
                        // setAnimateBottomShadow.
                        fragment.setAnimateBottomShadow(true)
                        AnalyticsTracker.getInstance().trackReleaseSelected(release.id.toInt())
                        this@PlaylistsCategoriesAdapter.fragment.activity.pageAdapter.homeFragment.setRequestedDrawable(holder.itemView.findViewById<SquareImageView>(ViewIds.itemPackshot).drawable)
                        mListener.onPlaylistItemClickListener(true, release, holder.itemView.findViewById(ViewIds.itemPackshot), fragment.parentSubcategory)
                    }
                }
            }

        } else {
            (holder as FooterViewHolder).itemView.setOnClickListener {
                AnalyticsTracker.getInstance().trackUiInteraction("cta_go_to_top", fragment.screenNameAnalytics, "Tap")
                // Scrolls smoothly back to the first release.
                fragment.recyclerView.smoothScrollToPosition(0)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isPositionFooter(position)) typeFooter else { typeItem }
    }

    /**
     * Any viewType other than typeFooter gets the item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == typeFooter) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_go_top, parent, false) as ViewGroup
            return FooterViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_now_series, parent, false) as ViewGroup
            return ItemViewHolder(v)
        }
    }

    inner class ItemViewHolder(itemView:View):RecyclerView.ViewHolder(itemView) {

    }
    inner class FooterViewHolder(view:View):RecyclerView.ViewHolder(view) {

    }
}
