/*
 * Feeds a horizontal grid of release covers. When showMore is set, rows from the eighth on become
 * a "more" tile. Each cover image comes from a chain of cases: chart releases load their own
 * image, or, when fromSearch is set, a chart image looked up by title; a placeholder or a "my
 * chart" icon is the fallback. Tapping a chart pushes a ChartFragment into the search or library
 * container, while tapping any other release goes to the release callback. The "more" tile pushes
 * a listing fragment, chosen by the parent subcategory, into the home container.
 */
package app.search.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.analytics.transport.ImageUrls;
import app.analytics.MusicLibrary;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.Category;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.SquareImageView;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.ArtistsPlaylistsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HomeFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.NowSeriesFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.PlaylistsFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.SearchFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.ReleaseCallback;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;

public class ReleaseAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies resources, the Glide context and the fragment provider through which the click
     * handlers reach the search, library and home fragments.
     */
    private BaseActivity activity;
    /**
     * The host fragment. Its type decides whether the keyboard is hidden and whether the add
     * button does anything.
     */
    private Fragment fragment;
    private ArrayList<Release> releases;
    private ParentSubcategory subcategory;
    private final ReleaseCallback releaseListener;
    /**
     * When set, chart covers come from the title lookup and chart taps open in the search
     * container. The category constructor leaves it false.
     */
    private boolean fromSearch;
    private boolean showMore;

    /**
     * Stores the given list without copying it, so rows follow later changes to that list once
     * refresh is called.
     */
    public ReleaseAdapter2(Fragment fragment ,BaseActivity activity, ArrayList<Release> releases, ReleaseCallback listener,
            boolean fromSearch, boolean showMore, String title, ParentSubcategory subcategory) {

        this.fragment = fragment;
        this.activity = activity;
        this.releases = releases;
        this.releaseListener = listener;
        this.subcategory = subcategory;
        this.fromSearch = fromSearch;
        this.showMore = showMore;

    }

    public ReleaseAdapter2(Fragment fragment, BaseActivity activity, Category category, boolean showMore, ReleaseCallback listener, ParentSubcategory subcategory) {

        this.fragment = fragment;
        this.activity = activity;
        this.showMore = showMore;
        this.releases = new ArrayList<>();
        // Copies at most the first eight releases of the category. A category of 12 gives 8 rows,
        // and with showMore the eighth of them becomes the more tile.
        for (int i = 0; i < category.releases.size() && i < 8; i++) {

            this.releases.add(category.releases.get(i));

        }
        this.subcategory = subcategory;
        this.releaseListener = listener;
    }

    @Override
    public int getItemCount() {
        return releases.size();
    }

    // Items after the seventh use the "more" layout when showMore is set
    @Override
    public int getItemViewType(int position) {
        // Position 7 is the eighth row. Under the category constructor's cap of eight, at most one
        // row, the last, can be a more tile.
        if (showMore && (position > 6)) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Release release = releases.get(position);

        // The square packshot placeholder is shown both while an image loads and when it fails.
        RequestOptions options = new RequestOptions()
            .placeholder(R.drawable.error_placeholder_packshot_square)
            .error(R.drawable.error_placeholder_packshot_square);
        if (holder instanceof ReleaseViewHolder) {
            final ReleaseViewHolder viewHolder = (ReleaseViewHolder) holder;
            // Cancels any load still pending on the recycled cover, so an image meant for an
            // earlier row cannot land on this one.
            Glide.with(activity).clear(viewHolder.cover);

            // A null type counts as a normal release, and the "chart" comparison is
            // case-sensitive.
            if (release.getType() != null && release.getType().equals("chart")) {
                if (!fromSearch) {
                    if (release.getImage() != null) {

                        Glide.with(activity)
                            .asBitmap()
                            .load(ImageUrls.getImageUrl600(
                                release.getImage().realmGet$id(),
                                release.getImage().realmGet$extension()
                            ))
                            .apply(options)
                            .into(viewHolder.cover);
                    } else {
                        // The check ignores case: a title such as "My Chart 2" gets the my-chart
                        // icon, and any other chart without an image gets the placeholder.
                        if (!release.getTitle().toLowerCase().contains("my chart")) {
                            viewHolder.cover.setImageDrawable(activity.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
                        } else {
                            viewHolder.cover.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_chart_my));
                        }
                    }
                } else {
                    // In search results the chart's image comes from the music library by title
                    // rather than from the release. The lookup runs again for the check, the id
                    // and the extension.
                    if (MusicLibrary.getInstance().getChartImage(release.getTitle()) != null) {
                        Glide.with(activity)
                            .asBitmap()
                            .load(ImageUrls.getImageUrl600(
                                MusicLibrary.getInstance().getChartImage(release.getTitle()).realmGet$id(),
                                MusicLibrary.getInstance().getChartImage(release.getTitle()).realmGet$extension()
                            ))
                            .apply(options)
                            .into(viewHolder.cover);
                    } else {
                        if (!release.getTitle().toLowerCase().contains("my chart")) {
                            viewHolder.cover.setImageDrawable(activity.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
                        } else {
                            viewHolder.cover.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_chart_my));
                        }
                    }
                }
            } else {
                // Other releases use the image field directly. Without an image they get the
                // placeholder, taken from the host fragment's resources.
                if (release.image != null) {
                    Glide.with(activity)
                        .asBitmap()
                        .load(ImageUrls.getImageUrl600(release.image.realmGet$id(), release.image.realmGet$extension()))
                        .apply(options)
                        .into(viewHolder.cover);
                } else {

                    viewHolder.cover.setImageDrawable(fragment.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
                }
            }

            // Only recently-played rows make the title visible and fill it in; for other
            // subcategories the title view is left as it is.
            if (subcategory == ParentSubcategory.FROM_RECENTLY_PLAYED) {
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(release.getTitle());
            }

            // Joins the release id and the position as text, e.g. id 42 at position 3 gives "423".
            // This name lets a shared-element transition find this cover.
            ViewCompat.setTransitionName(viewHolder.cover, String.valueOf(release.id + "" + position));

            // Only the first item is pulled left by 2 dp. The cast of its layout params requires
            // the enclosing list to use a GridLayoutManager.
            if (position == 0) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (GridLayoutManager.LayoutParams) viewHolder.container.getLayoutParams();
                marginLayoutParams.setMarginStart((int) Utils.dpToPx(-2f, activity));
                viewHolder.container.setLayoutParams(marginLayoutParams);
            }

            viewHolder.container.setOnClickListener(view -> {
                // Releases whose title contains "dummyRelease" ignore taps.
                if (!release.getTitle().contains("dummyRelease")) {
                    if (release.getType() != null && release.getType().equals("chart")) {
                        Fragment chartFragment = new ChartFragment();
                        Bundle args = new Bundle();
                        args.putString("chart_title", release.getTitle());
                        FragmentTransaction fragmentTransaction;
                        // From search, the chart id is looked up by title and the fragment goes
                        // into the search screen's container. Otherwise the release's own id is
                        // used and the library container takes it. Each path uses its own
                        // back-stack name.
                        if (fromSearch) {
                            args.putBoolean("from_search", true);
                            args.putLong("id", MusicLibrary.getInstance().findChartIdByName(release.getTitle()));
                            chartFragment.setArguments(args);
                            fragmentTransaction = activity.getFragmentProvider().getSearchFragment().getChildFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                            fragmentTransaction.add(R.id.container_search, chartFragment);
                            fragmentTransaction.addToBackStack("ChartFragmentFromSearch");
                            fragmentTransaction.commit();
                        } else {
                            args.putLong("id", release.getId());
                            args.putBoolean("from_recently", true);
                            chartFragment.setArguments(args);
                            fragmentTransaction = activity.getFragmentProvider().getLibraryFragment().getChildFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                            fragmentTransaction.add(R.id.fragmentLibraryContainer, chartFragment);
                            fragmentTransaction.addToBackStack("ChartFragmentFromRecently");
                            fragmentTransaction.commit();
                        }
                    } else {
                        // The keyboard is hidden only when the host is the search fragment.
                        if (fragment instanceof SearchFragment) {
                            activity.getFragmentProvider().getSearchFragment().hideKeyboard();
                        }

                        // The cover's current drawable is handed to the home fragment before the
                        // callback receives the release, the cover view and the subcategory.
                        activity.getFragmentProvider().getHomeFragment().setRequestedDrawable(viewHolder.cover.getDrawable());
                        releaseListener.onReleaseClicked(true, release, viewHolder.cover, subcategory);
                    }
                }
            });
            // The sash is hidden on every bind.
            viewHolder.sashText.setVisibility(View.GONE);
            viewHolder.addButton.setOnClickListener(view -> {
                // Does nothing unless the host is the home fragment, which then opens the playlist
                // fragment for this release.
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).openPlaylistFragment(release, true);
                }
            });
        } else if (holder instanceof MoreViewHolder) {
            ((MoreViewHolder) holder).itemView.setOnClickListener(view -> {
                // The subcategory picks which full listing is added over the home container; with
                // any other subcategory, tapping the tile does nothing. Each transaction commits
                // allowing state loss, so it does not throw if the activity's state has already
                // been saved.
                if (subcategory == ParentSubcategory.FROM_NOW_SERIES) {
                    Fragment fragment = NowSeriesFragment.newInstance();
                    FragmentTransaction fragmentTransaction21 = activity.getFragmentProvider().getHomeFragment().getChildFragmentManager().beginTransaction();
                    fragmentTransaction21.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    fragmentTransaction21.add(R.id.homeFragmentContainer, fragment, "now_series");
                    fragmentTransaction21.addToBackStack("NowSeries");
                    fragmentTransaction21.commitAllowingStateLoss();
                } else if (subcategory == ParentSubcategory.FROM_LATEST_NOWS) {
                    Fragment fragment = PlaylistsFragment.newInstance();
                    FragmentTransaction fragmentTransaction21 = activity.getFragmentProvider().getHomeFragment().getChildFragmentManager().beginTransaction();
                    fragmentTransaction21.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    fragmentTransaction21.add(R.id.homeFragmentContainer, fragment, "playlists");
                    fragmentTransaction21.addToBackStack("Playlists");
                    fragmentTransaction21.commitAllowingStateLoss();
                } else if (subcategory == ParentSubcategory.FROM_ARTISTS_PLAYLISTS) {
                    Fragment fragment = ArtistsPlaylistsFragment.newInstance();
                    FragmentTransaction fragmentTransaction21 = activity.getFragmentProvider().getHomeFragment().getChildFragmentManager().beginTransaction();
                    fragmentTransaction21.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    fragmentTransaction21.add(R.id.homeFragmentContainer, fragment, "artists_playlists_fragment");
                    fragmentTransaction21.addToBackStack("artistsPlaylistsFragment");
                    fragmentTransaction21.commitAllowingStateLoss();
                }

            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The small album layout is inflated up front and serves both release cases; only the more
        // tile inflates a second layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_small_album, parent, false);

        if (viewType == 0) {
            return new ReleaseViewHolder(v);
        } else if (showMore) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlists_more, parent, false);
            return new MoreViewHolder(v);
        } else {
            return new ReleaseViewHolder(v);
        }
    }

    /**
     * Holds the cover, container, title, sash and add button of one release row; all of them are
     * set up in onBindViewHolder.
     */
    static class ReleaseViewHolder extends RecyclerView.ViewHolder {
        private SquareImageView cover;
        private NowTextView title;
        private RelativeLayout container;
        private TextView sashText;
        private ImageView addButton;

        ReleaseViewHolder(View v) {
            super(v);
            cover = (SquareImageView) v.findViewById(R.id.playlists_ablum);
            container = (RelativeLayout) v.findViewById(R.id.container);
            sashText = (TextView) v.findViewById(R.id.itemSashText);
            addButton = (ImageView) v.findViewById(R.id.playlists_album_button);
            title = (NowTextView) v.findViewById(R.id.recently_played_playlist_title);
        }
    }

    /**
     * Holds a more tile, whose click handler is attached in onBindViewHolder.
     */
    static class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
            RelativeLayout moreLayout = (RelativeLayout) itemView.findViewById(R.id.more_layout);
        }
    }

    /**
     * Rebinds every row, e.g. after the shared releases list has changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
