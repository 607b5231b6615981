/*
 * Shows search results as vertical sections, each holding a horizontal row of releases built with
 * ReleaseAdapter2. A LinkedHashMap maps each section's release list to a type string, and its key
 * order fixes the section order. Binding chooses the section heading from that type and posts a
 * sticky LabelValuePair event for artist and track results. Each section's edge gradient fades out
 * when its row is scrolled to the end and fades back in when the row moves away from the end.
 */
package app.search.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.LabelValuePair;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SearchFragment;

public class SearchSectionAdapter extends RecyclerView.Adapter {
    /**
     * Values are "artist", "album" or "playlist"; any other non-null value is treated as a track
     * and used as the performer's name in the heading.
     */
    private LinkedHashMap<ArrayList<Release>, String> sectionTypes;
    /**
     * Keys copied in the map's insertion order, so a position here lines up with the map entries.
     * Because ArrayList keys compare by content, two sections with equal release lists share one
     * map entry and count as one section.
     */
    private ArrayList<ArrayList<Release>> sections;
    private SearchFragment fragment;
    /**
     * The plain search term, used as the label in posted events; title below holds the bolded form
     * for headings.
     */
    private String sourceName;
    private String title;


    public SearchSectionAdapter(SearchFragment fragment, String title, LinkedHashMap<ArrayList<Release>, String> sectionTypes) {
        this.title = title;
        this.sectionTypes = sectionTypes;
        this.fragment = fragment;
        sourceName = title;
        sections = new ArrayList<>();
        sections.addAll(sectionTypes.keySet());
        // Wrapping in <b> makes Html.fromHtml render the search term in bold at the start of the
        // heading.
        this.title = "<b>" + this.title + "</b> ";
    }

    @Override
    public int getItemCount() {
        return sectionTypes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchSectionAdapter.SectionViewHolder) {
            ArrayList<Release> value = sections.get(position);
            SectionViewHolder vh = (SectionViewHolder) holder;

            // Only the last section gets 30 dp of bottom margin, giving the list room at its end.
            if (position == sections.size() - 1) {
                android.widget.RelativeLayout.LayoutParams relativeParam = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                relativeParam.setMargins(0, 0, 0, (int) Utils.dpToPx(30, fragment.activity));
                vh.itemView.setLayoutParams(relativeParam);
            }

            String type = "";
            // The type passed on to ReleaseAdapter2 is "artist" or "track" for those results and
            // empty for albums and playlists.
            if (sectionTypes.get(value) != null) {
                if (sectionTypes.get(value).equals("artist")) {
                    // postSticky keeps the latest LabelValuePair for subscribers that register
                    // later; it is posted again on every bind of this section.
                    EventBus.getDefault().postSticky(new LabelValuePair(sourceName, "artist"));
                    type = "artist";
                    vh.title.setText(Html.fromHtml(title + " appears on ..."));
                } else if (sectionTypes.get(value).equals("album")) {
                    type = "";
                    vh.title.setText("Albums");
                } else if (sectionTypes.get(value).equals("playlist")) {
                    type = "";
                    vh.title.setText("Playlists");
                } else {
                    type = "track";
                    EventBus.getDefault().postSticky(new LabelValuePair(sourceName, "track"));
                    // For a search "Blue" whose value is "Some Artist", the heading reads the
                    // bolded Blue followed by "by Some Artist appears on ...".
                    vh.title.setText(Html.fromHtml(title + " by " + sectionTypes.get(value) + " appears on ..."));
                }
            }

            if (!value.isEmpty()) {
                vh.itemView.setVisibility(View.VISIBLE);
                // With fewer than 3 releases the row is assumed not to need the scroll hint, so
                // the gradient is hidden.
                if (value.size()<3)vh.gradient.setVisibility(View.GONE);
                // Each bind builds a new ReleaseAdapter2 for the row, passing the fragment's
                // release callback and the search source marker.
                vh.recyclerView.setAdapter(new ReleaseAdapter2(fragment, fragment.activity, value, fragment.getReleaseCallback(), true, false, type, ParentSubcategory.FROM_SEARCH));
                // A one-row horizontal grid lays the releases out side by side; the scroll
                // listener below casts the layout manager back to GridLayoutManager.
                vh.recyclerView.setLayoutManager(new GridLayoutManager(fragment.activity, 1, RecyclerView.HORIZONTAL, false));
            } else {
                vh.itemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup sectionView = (ViewGroup) LayoutInflater.from(fragment.activity).inflate(R.layout.item_search_recyclerview, parent, false);
        return new SearchSectionAdapter.SectionViewHolder(sectionView);
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        CustomRecyclerView recyclerView;
        NowTextView title;
        ImageView gradient;


        public SectionViewHolder(View itemView) {
            super(itemView);
            title = (NowTextView) itemView.findViewById(R.id.search_result_title);
            recyclerView = (CustomRecyclerView) itemView.findViewById(R.id.search_result_recyclerview);
            gradient = (ImageView) itemView.findViewById(R.id.search_gradient);

            // A one-element array lets the anonymous listener change a flag captured from this
            // constructor, since a plain local would have to be effectively final.
            boolean shown[]=new boolean[1];
            shown[0]=false;
            // The listener is added once per holder and stays across rebinds, reading whichever
            // layout manager is set at the time.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                }

                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    // The count of attached child views, not a position; it is added to the first
                    // visible position to estimate where the visible range ends.
                    int firstVisibleItemPosition = linearLayoutManager.getChildCount();

                    int totalItemCount = linearLayoutManager.getItemCount();
                    // For example, with 10 items, the first visible at position 7 and 3 children
                    // attached, lastVisible is 10, which reaches the total and fades the gradient
                    // out.
                    int lastVisible = firstVisibleItemPosition + linearLayoutManager.findFirstVisibleItemPosition();
                    // hide the edge gradient at the end of the row, show it again otherwise
                    if (lastVisible >= totalItemCount) {
                        AlphaAnimation fadeOut = new AlphaAnimation((float) 1.0, (float) 0.0);
                        fadeOut.setDuration(400);
                        fadeOut.setStartOffset(0);
                        fadeOut.setFillAfter(true);
                        gradient.startAnimation(fadeOut);
                        shown[0]=false;
                    } else if(!shown[0]){
                        AlphaAnimation fadeOut = new AlphaAnimation((float) 0.0, (float) 1.0);
                        fadeOut.setDuration(400);
                        fadeOut.setStartOffset(0);
                        fadeOut.setFillAfter(true);
                        gradient.startAnimation(fadeOut);
                        shown[0]=true;
                    }
                }
            });
        }
    }
}
