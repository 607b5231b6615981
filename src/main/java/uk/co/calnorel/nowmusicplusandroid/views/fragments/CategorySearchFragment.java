/*
 * Shows the releases of one search category (a "lens") as a grid, with a grid of loading cells
 * shown while the request is pending. onCreate reads the lens id, title and from_home flag from
 * the arguments. onCreateView inflates the layout, and setUpViews wires an ApiManager with this
 * fragment as listener, lays out both grids and sends the request. onResponse swaps the loading
 * grid for a ReleaseAdapter over the returned releases; onFailure pops this fragment after one
 * second. Tapping an item opens a playlist or chart screen inside the home or search tab's child
 * fragment manager, chosen by from_home.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.search.adapters.ReleaseAdapter;
import app.search.adapters.SongLoadingAdapter;
import app.analytics.AnalyticsTracker;
import lib.app.core.main.managers.ApiManager;
import app.analytics.MusicLibrary;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.utils.GridSpacingItemDecoration;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

public class CategorySearchFragment extends Fragment implements RequestListener, CategoryItemClickListener {

    private RecyclerView chartsRecycler, loadingRecycler;
    /**
     * Set only in onResponse; onItemClick indexes it by adapter position, so it must stay the same
     * list the ReleaseAdapter was built from.
     */
    private ArrayList<Release> releases;
    private NowTextView titleView;
    private ApiManager contentManager;
    private BaseActivity activity;
    private View rootView;
    private String title;
    /**
     * Read from the "lens_id" argument; getInt gives 0 when the key is absent.
     */
    private int lensId;
    /**
     * From the "from_home" argument, false when missing; decides whether new screens go into the
     * home tab or the search tab.
     */
    private boolean fromHome;

    /**
     * The int lens id is widened to long here; the result arrives later through onResponse or
     * onFailure on the listener set in setUpViews.
     */
    private void requestLens(long id) {
        contentManager.getSearchCategory(id);
    }

    /**
     * Only "lens_id" is stored here, so title stays null and fromHome false unless the caller adds
     * "title" and "from_home" to these arguments.
     */
    public static CategorySearchFragment newInstance(int id) {
        CategorySearchFragment fragment = new CategorySearchFragment();
        Bundle args = new Bundle(1);
        args.putInt("lens_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires rootView to be inflated and activity to be set in onCreate; the listener is
     * attached before requestLensFromArguments so the reply reaches this fragment.
     */
    private void setUpViews() {
        AnalyticsTracker.getInstance().trackScreenName("Content Lenses");
        contentManager = new ApiManager(activity);
        contentManager.setResponseListener(this);
        chartsRecycler = rootView.findViewById(R.id.charts_collection_recycler);

        titleView = rootView.findViewById(R.id.category_collection_title);
        if (title != null) {
            titleView.setText(title.toUpperCase());
        }

        chartsRecycler = rootView.findViewById(R.id.charts_collection_recycler);
        chartsRecycler.setClipToPadding(false);
        chartsRecycler.setClipChildren(false);
        // Tablets get four columns with 15dp spacing, phones two with 10dp; the loading grid below
        // uses the same column counts so placeholders line up with the real cells.
        if (Utils.isTablet(activity)) {
            chartsRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false));
            chartsRecycler.addItemDecoration(new GridSpacingItemDecoration(4, (int) Utils.dpToPx(15.0F, activity), true, false));
        } else {
            chartsRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
            chartsRecycler.addItemDecoration(new GridSpacingItemDecoration(2, (int) Utils.dpToPx(10.0F, activity), true, false));
        }
        // A zero change duration stops the item animator cross-fading cells when their data
        // changes.
        chartsRecycler.getItemAnimator().setChangeDuration(0);
        final ImageView dropShadow = rootView.findViewById(R.id.dropshadow_frame);
        // Raised above its siblings so the shadow draws over the scrolling grid.
        dropShadow.bringToFront();

        requestLensFromArguments();
        loadingRecycler = rootView.findViewById(R.id.loading_recyclerView);

        if (Utils.isTablet(activity)) {
            loadingRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false));
        } else {
            loadingRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
        }

        SongLoadingAdapter sizeAdapter = new SongLoadingAdapter(R.layout.item_chart_loading);

        loadingRecycler.setAdapter(sizeAdapter);

        // INVISIBLE keeps the results grid measured in the layout while the loading grid is shown
        // in front of it.
        loadingRecycler.setVisibility(View.VISIBLE);
        chartsRecycler.setVisibility(View.INVISIBLE);

        chartsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The shadow shows only once the grid has left its top: offset 0 gives GONE, any
                // positive offset gives VISIBLE.
                dropShadow.setVisibility(recyclerView.computeVerticalScrollOffset() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        RelativeLayout backButton = rootView.findViewById(R.id.category_search_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getFragmentManager returns null once this fragment is detached, so the back
                // press is ignored then.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });
    }

    private void requestLensFromArguments() {
        requestLens(lensId);
    }

    /**
     * Reached from ReleaseAdapter, which is only created after releases is set, so the list is
     * non-null here.
     */
    @Override
    public void onItemClick(View view, int position) {
        Release release = releases.get(position);
        if (release != null) {
            // Plain releases open a PlaylistFragment keyed by release id with its premium flags;
            // chart releases open a ChartFragment instead.
            if (!release.isChart()) {
                Fragment currentFragment = new PlaylistFragment();
                Bundle arguments = new Bundle();
                arguments.putLong("id", release.getId());
                arguments.putString("title", release.getTitle());
                arguments.putBoolean("premium", release.isPremium);
                arguments.putBoolean("premium_playback", release.isPremiumPlayback);
                arguments.putBoolean("from_content_lenses", true);
                if (fromHome) {
                    // The new screen is added on top of this one in the home tab's container and
                    // put on the back stack, so back returns here.
                    FragmentTransaction ft = activity.getPagerAdapter().getHomeFragment().getChildFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    ft.add(R.id.homeFragmentContainer, currentFragment, "now_playlists_fragment");
                    ft.addToBackStack("HomeFragment");
                    ft.commitAllowingStateLoss();

                    activity.getPagerAdapter().getHomeFragment().setAnalyticsSongValues(new AnalyticsSongValues(ParentSubcategory.FROM_CONTENT_LENS, release.getTitle(), release.getId()));

                    // Arguments are set after add but before the commit runs, since commits are
                    // executed later; the fragment has them by its onCreate.
                    currentFragment.setArguments(arguments);
                } else {
                    currentFragment.setArguments(arguments);
                    FragmentTransaction searchTransaction = activity.getPagerAdapter()
                            .getSearchFragment().getChildFragmentManager().beginTransaction();
                    searchTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    searchTransaction.add(R.id.container_search, currentFragment, "now_playlists_fragment");
                    searchTransaction.addToBackStack("HomeFragment");
                    searchTransaction.commitAllowingStateLoss();

                    // The analytics source is recorded on the home fragment in both branches, even
                    // when the playlist opens in the search tab.
                    activity.getPagerAdapter().getHomeFragment().setAnalyticsSongValues(new AnalyticsSongValues(ParentSubcategory.FROM_CONTENT_LENS, release.getTitle(), release.getId()));
                }
            } else {
                Fragment chartSearchFragment = new ChartFragment();
                Bundle arguments = new Bundle();
                arguments.putString("chart_title", release.getTitle());
                arguments.putBoolean("from_content_lenses", true);
                // The chart id is found by matching the release title in MusicLibrary, not from
                // the release id.
                arguments.putLong("id", MusicLibrary.getInstance().findChartIdByName(release.getTitle()));
                chartSearchFragment.setArguments(arguments);

                if (fromHome) {
                    FragmentTransaction ft = activity.getPagerAdapter().getHomeFragment().getChildFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    ft.add(R.id.homeFragmentContainer, chartSearchFragment);
                    ft.addToBackStack("ChartFragmentFromSearch");
                    // This branch uses commit, which throws if the activity state is already
                    // saved, while the playlist branch uses commitAllowingStateLoss.
                    ft.commit();
                } else {
                    FragmentTransaction fragmentTransaction = activity.getPagerAdapter()
                            .getSearchFragment().getChildFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
                    fragmentTransaction.add(R.id.container_search, chartSearchFragment);
                    fragmentTransaction.addToBackStack("ChartFragmentFromSearch");
                    fragmentTransaction.commit();
                }
            }
        }
    }

    /**
     * The response is parsed on the calling thread and only the view work is posted to the UI
     * thread; only GET_SPECIFIC_SEARCH_CATEGORY is handled, and a null release list leaves the
     * loading grid showing.
     */
    @Override
    public void onResponse(final RequestType requestType, String responseString, Object tag) {
        final ApiResponse response = new ApiResponse(requestType, responseString);
        activity.runOnUiThread(() -> {
            switch (requestType) {
                case GET_SPECIFIC_SEARCH_CATEGORY:
                    releases = response.getReleases();
                    if (releases != null) {
                        ReleaseAdapter chartAdapter = new ReleaseAdapter(releases, activity, CategorySearchFragment.this);
                        if (loadingRecycler != null) {
                            // The loading adapter is detached before the grid is hidden so its
                            // placeholder cells are released.
                            loadingRecycler.setAdapter(null);
                        }
                        chartsRecycler.setVisibility(View.VISIBLE);
                        loadingRecycler.setVisibility(View.GONE);
                        chartsRecycler.setAdapter(chartAdapter);
                    }
                    break;
            }
        });
    }

    /**
     * Logs the error, then after 1000 ms on a main-thread Handler hides the loading grid and pops
     * this fragment off the back stack.
     */
    @Override
    public void onFailure(RequestType requestType, String responseData, Object tag) {
        NOWLog.logDebug(new ApiResponse(requestType, responseData).getError().toString());
        // new Handler() is created inside runOnUiThread, so it binds to the main looper.
        activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
            if (loadingRecycler != null) {
                loadingRecycler.setAdapter(null);
            }
            chartsRecycler.setVisibility(View.VISIBLE);
            loadingRecycler.setVisibility(View.GONE);
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStackImmediate();
            }
        }, 1000));
    }

    /**
     * activity stays null if the host is not a BaseActivity; title is only overwritten when the
     * argument is present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }
        if (getArguments() != null) {
            if (getArguments().getString("title") != null) {
                title = getArguments().getString("title");
            }
            lensId = getArguments().getInt("lens_id");
            fromHome = getArguments().getBoolean("from_home");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; setUpViews reads every view from this
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_category_search, container, false);
        setUpViews();
        return rootView;
    }
}
