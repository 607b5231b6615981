/*
 * Builds a search landing list in one RecyclerView: a RECENT header, the recent search strings, a
 * TRENDING header and the trending terms. getItemViewType gives each position a type, and
 * onBindViewHolder and getItem turn the position back into a list index by subtracting the rows
 * before it. When a listener is set, row taps reach it with the raw adapter position and a
 * "recent" or "trending" label, and are also reported to AnalyticsTracker. An empty section keeps
 * its header row but hides it at zero size.
 */
package app.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.SearchTerm;
import uk.co.calnorel.nowmusicplusandroid.utils.ItemClickListener;

public class SearchAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

    private List< String > recentTerms;
    private LayoutInflater inflater;
    private List< SearchTerm > trendingTerms;
    private ItemClickListener clickListener;

    public SearchAdapter( Context context, List< String > recentTerms, List< SearchTerm > trendingTerms, ItemClickListener clickListener ) {
        // Recent terms are copied into a LinkedList this adapter owns, so setRecentTerms can clear
        // it without touching the caller's list; trending terms are kept by reference.
        if( recentTerms != null )
            this.recentTerms = new LinkedList<>( recentTerms );
        else this.recentTerms = new LinkedList<>();

        this.inflater = LayoutInflater.from( context );

        if( trendingTerms != null )
            this.trendingTerms = trendingTerms;
        else this.trendingTerms = new ArrayList<>();
        this.clickListener = clickListener;
    }

    /**
     * Replaces the contents in place and rebinds every row, headers included, so the RECENT header
     * shows or hides with the new count; a null list makes addAll throw NullPointerException after
     * the old terms are already cleared.
     */
    public void setRecentTerms( List< String > recentTerms ) {
        this.recentTerms.clear();
        this.recentTerms.addAll( recentTerms );
        notifyDataSetChanged();
    }

    /**
     * With R recent and T trending terms, positions 1 to R give recent terms, R+1 (the trending
     * header) gives null, and later positions give trending terms; with R = 2 and T = 3, position
     * 4 gives trending index 0.
     */
    public String getItem( int position ) {
        if( trendingTerms != null && trendingTerms.size() != 0  )
        {
            // With no recent terms the recent header sits at 0 and the trending header at 1, so
            // trending starts at position 2; with no trending terms every position is read as
            // recent index position - 1.
            if( recentTerms != null && recentTerms.size() != 0 )
            {
                if( position <= recentTerms.size() )
                    return recentTerms.get( position - 1 );
                else if( position > recentTerms.size() + 1 )
                    return trendingTerms.get( position - recentTerms.size() - 2 ).getTerm();
                else return null;
            }
            else return trendingTerms.get( position - 2 ).getTerm();
        }
        else return recentTerms.get( position - 1 );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        switch( viewType ) {
            case 3: {
                View listItemView = inflater.inflate( R.layout.layout_search_recent_item, parent, false );
                return new RecentViewHolder( listItemView );
            }
            case 1: {
                View listItemView = this.inflater.inflate( R.layout.layout_trending_search_item, parent, false );
                return new TrendingViewHolder( listItemView );
            }
            case 2:
            case 0: {
                View listHeaderView = inflater.inflate( R.layout.layout_search_category_item, parent, false );
                return new HeaderViewHolder( listHeaderView );
            }
            default: {
                View listHeaderView = inflater.inflate( R.layout.layout_search_category_item, parent, false );
                return new HeaderViewHolder( listHeaderView );
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView( RecyclerView recyclerView ) {
        super.onAttachedToRecyclerView( recyclerView );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        String term;
        // Only types 0 to 3 are bound; for positions below getItemCount, getItemViewType never
        // returns -1.
        switch( holder.getItemViewType() ) {
            case 3:
                RecentViewHolder recentViewHolder = (RecentViewHolder) holder;
                term = recentTerms.get( position - 1 );
                recentViewHolder.titleView.setText( term );
                break;
            case 1:
                TrendingViewHolder trendingViewHolder = (TrendingViewHolder) holder;
                // Trending rows follow the recent rows and both headers, so position R+2 maps to
                // index 0.
                term = trendingTerms.get( position - recentTerms.size() - 2 ).getTerm();
                trendingViewHolder.titleView.setText( term );
                break;
            case 2: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                if( recentTerms != null && recentTerms.size() != 0 ) {
                    headerViewHolder.itemView.setVisibility( View.VISIBLE );
                    headerViewHolder.titleView.setText( "RECENT" );
                    // Params are reset in both branches because a recycled header holder may have
                    // been shrunk to 0x0 earlier.
                    headerViewHolder.itemView.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                } else {
                    headerViewHolder.itemView.setVisibility( View.GONE );
                    headerViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0, 0) );
                }
                break;
            }
            case 0: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                if( trendingTerms != null && trendingTerms.size() != 0 ) {
                    headerViewHolder.itemView.setVisibility( View.VISIBLE );
                    headerViewHolder.titleView.setText( "TRENDING" );
                    headerViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                } else {
                    headerViewHolder.itemView.setVisibility( View.GONE );
                    headerViewHolder.itemView.setLayoutParams( new LinearLayout.LayoutParams( 0, 0 ) );
                }
                break;
            }
        }
    }

    public class RecentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView closeIcon;

        RecentViewHolder( View listItemView ) {
            super(listItemView);
            this.titleView = listItemView.findViewById( R.id.layout_search_item_title );
            this.closeIcon = listItemView.findViewById( R.id.recent_search_close_icon );

            // The row and its close icon share this handler, and the clicked view is passed on, so
            // the listener receives the close icon itself when that is tapped.
            listItemView.setOnClickListener( this );
            closeIcon.setOnClickListener( this );
        }

        @Override
        public void onClick( View view ) {
            if( clickListener != null ) {
                String catName = "recent";
                // The position includes header rows; getItem turns it into the term.
                clickListener.onItemClick( view, getAdapterPosition(), catName );
                AnalyticsTracker.getInstance().trackUiInteraction( "cta_recent_search", "Search", "Tap" );
            }
        }
    }

    public class TrendingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;

        TrendingViewHolder( View listItemView ) {
            super( listItemView );
            this.titleView = listItemView.findViewById( R.id.layout_trending_item_title );

            listItemView.setOnClickListener( this );
        }

        @Override
        public void onClick( View view ) {
            if( clickListener != null ) {
                String catName = "trending";
                clickListener.onItemClick( view, getAdapterPosition(), catName );
                AnalyticsTracker.getInstance().trackUiInteraction( "cta_trending_search", "Search", "Tap" );
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        View separator;

        HeaderViewHolder( View listHeaderView ) {
            super( listHeaderView );
            this.titleView = listHeaderView.findViewById( R.id.search_category_title);
            this.separator = listHeaderView.findViewById( R.id.header_separator );
            // The separator is made visible on every header, whatever the layout declares.
            separator.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public int getItemCount() {
        // Always two header rows, even when both lists are empty; R = 2 and T = 3 give 7 rows.
        return recentTerms.size() + trendingTerms.size() + 2;
    }

    @Override
    public int getItemViewType( int position ) {
        // Position 0 is the recent header (2), 1 to R the recent rows (3), R+1 the trending header
        // (0), and R+2 onward the trending rows (1) when there are trending terms; anything else
        // gives -1.
        if( position == 0 )
            return 2;
        else if( ( position >= 1 ) && ( position <= recentTerms.size() ) )
            return 3;
        else if( ( position >= recentTerms.size() + 2 ) && trendingTerms.size() > 0 )
            return 1;
        else if( position == recentTerms.size() + 1 )
            return 0;
        else return -1;
    }

}
