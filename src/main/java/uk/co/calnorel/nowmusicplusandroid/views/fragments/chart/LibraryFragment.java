package uk.co.calnorel.nowmusicplusandroid.views.fragments.chart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.ViewIds;
import app.search.adapters.ReleaseAdapter2;
import app.analytics.AnalyticsTracker;
import app.music.player.core.analytics.NetworkManager;
import app.billing.BillingManager;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.CustomViewPager;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.UnlockArtist;
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView;
import uk.co.calnorel.nowmusicplusandroid.utils.CustomScrollView;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.ReleaseCallback;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

@Metadata(
        d1 = {"\0\u0088\u0001\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u000b\u0018\0 92\u00020\u00012\u00020\u00022\u00020\u00032\u00020\u0004:\u00019B\u0005\u00a2\u0006\u0002\u0010\u0005J\u0006\u0010\u0012\u001a\u00020\u0013J\b\u0010\u0014\u001a\u00020\u0013H\u0002J\u0010\u0010\u0015\u001a\u00020\u00132\u0006\u0010\u0016\u001a\u00020\u0017H\u0002J\u0010\u0010\u0018\u001a\u00020\u00132\u0006\u0010\u0019\u001a\u00020\u001aH\u0016J&\u0010\u001b\u001a\u0004\u0018\u00010\u001a2\u0006\u0010\u001c\u001a\u00020\u001d2\b\u0010\u001e\u001a\u0004\u0018\u00010\u001f2\b\u0010 \u001a\u0004\u0018\u00010!H\u0016J&\u0010\"\u001a\u00020\u00132\b\u0010#\u001a\u0004\u0018\u00010$2\b\u0010%\u001a\u0004\u0018\u00010&2\b\u0010'\u001a\u0004\u0018\u00010(H\u0016J(\u0010)\u001a\u00020\u00132\u0006\u0010*\u001a\u00020+2\u0006\u0010\u0016\u001a\u00020\u00172\u0006\u0010,\u001a\u00020-2\u0006\u0010.\u001a\u00020/H\u0016J&\u00100\u001a\u00020\u00132\b\u0010#\u001a\u0004\u0018\u00010$2\b\u0010%\u001a\u0004\u0018\u00010&2\b\u0010'\u001a\u0004\u0018\u00010(H\u0016J\u001a\u00101\u001a\u00020\u00132\u0006\u00102\u001a\u00020\u001a2\b\u0010 \u001a\u0004\u0018\u00010!H\u0016J\u0010\u00103\u001a\u00020\u00132\u0006\u00104\u001a\u00020+H\u0016J\u000e\u00105\u001a\u00020\u00132\u0006\u00106\u001a\u00020&J\u0006\u00107\u001a\u00020\u0013J\b\u00108\u001a\u00020\u0013H\u0002R\u0010\u0010\u0006\u001a\u0004\u0018\u00010\u0007X\u0082\u000e\u00a2\u0006\u0002\n\0R\u0010\u0010\b\u001a\u0004\u0018\u00010\tX\u0082\u000e\u00a2\u0006\u0002\n\0R.\u0010\n\u001a\u0016\u0012\u0004\u0012\u00020\f\u0018\u00010\u000bj\n\u0012\u0004\u0012\u00020\f\u0018\u0001`\rX\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000e\u0010\u000f\"\u0004\b\u0010\u0010\u0011\u00a8\u0006:"},
        d2 = {"Luk/co/calnorel/nowmusicplusandroid/views/fragments/playing/LibraryFragment;", "Luk/co/calnorel/nowmusicplusandroid/views/fragments/models/BaseFragment;", "Luk/co/calnorel/nowmusicplusandroid/views/fragments/navigation/NowPlaylistsItemClickListener;", "Landroid/view/View$OnClickListener;", "Luk/co/calnorel/nowmusicplusandroid/network/OnNetworkCallback;", "()V", "networkManager", "Luk/co/calnorel/nowmusicplusandroid/managers/NetworkManager;", "recentlyPlayedPlaylistsAdapter", "Luk/co/calnorel/nowmusicplusandroid/adapters/PlaylistsAdapter;", "unlockArtists", "Ljava/util/ArrayList;", "Luk/co/calnorel/nowmusicplusandroid/objects/UnlockArtist;", "Lkotlin/collections/ArrayList;", "getUnlockArtists", "()Ljava/util/ArrayList;", "setUnlockArtists", "(Ljava/util/ArrayList;)V", "getUnlockableArtists", "", "init", "loadSpecificPlaylist", "release", "Luk/co/calnorel/nowmusicplusandroid/objects/Release;", "onClick", "v", "Landroid/view/View;", "onCreateView", "inflater", "Landroid/view/LayoutInflater;", "container", "Landroid/view/ViewGroup;", "savedInstanceState", "Landroid/os/Bundle;", "onFailed", "type", "Luk/co/calnorel/nowmusicplusandroid/network/ResponseType;", "response", "", "object", "", "onPlaylistItemClickListener", "withAnimation", "", "sharedImageView", "Landroid/widget/ImageView;", "subcategory", "Luk/co/calnorel/nowmusicplusandroid/utils/ParentSubcategory;", "onSuccess", "onViewCreated", "view", "setMenuVisibility", "menuVisible", "setPlaylistTotal", "total", "updateRecentlyPlayedView", "updateUI", "Companion", "app_googleRelease"},
        mv = {1, 1, 16}
)
public final class LibraryFragment extends BaseFragment implements ReleaseCallback, View.OnClickListener, RequestListener {
    public static final LibraryFragment.Companion Companion = new LibraryFragment.Companion(null);
    private HashMap viewCache;
    @Nullable
    private ArrayList<UnlockArtist> unlockArtists;
    private ReleaseAdapter2 recentlyPlayedPlaylistsAdapter;

    public ReleaseAdapter2 getAdapter() {
        return recentlyPlayedPlaylistsAdapter;
    }
    private NetworkManager networkManager;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    private final void loadSpecificPlaylist(Release release) {
        Fragment fragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", release.id);
        bundle.putString("title", release.title);
        bundle.putBoolean("premium", release.isPremium);
        bundle.putBoolean("premium_playback", release.isPremiumPlayback);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = this.activity.getPageAdapter().getLibraryFragment().getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
        fragmentTransaction.add(R.id.fragmentLibraryContainer, fragment, "now_playlists_fragment");
        fragmentTransaction.addToBackStack("LibraryFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private final void init() {
        AnalyticsTracker.getInstance().trackScreenName("Library");
        ((CardView)this.findCachedViewById(ViewIds.libraryOfflineCardView)).setOnClickListener(this);
        ((CardView)this.findCachedViewById(ViewIds.libraryOnlineCardView)).setOnClickListener(this);
        ((ImageView)this.findCachedViewById(ViewIds.librarySettingsIcon)).setOnClickListener(this);
        NowTextView totalText = (NowTextView)this.findCachedViewById(ViewIds.libraryOfflineTotalText);
        totalText.setText(this.getResources().getString(R.string.zero_minutes_label));
        this.setPlaylistTotal(this.activity.getPageAdapter().getSavedSongsFragment().formatTotalDuration());
        ((ImageView)this.findCachedViewById(ViewIds.libraryDropshadowView)).bringToFront();
        this.scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            // Shows the drop shadow only while the content is scrolled away from the top.
            @Override
            public final void onScrollChanged() {
                CustomScrollView scrollView = (CustomScrollView)LibraryFragment.this.findCachedViewById(ViewIds.libraryScrollView);
                if (scrollView == null) {
                    return;
                }
                if (scrollView.getScrollY() > 0) {
                    ((ImageView)LibraryFragment.this.findCachedViewById(ViewIds.libraryDropshadowView)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView)LibraryFragment.this.findCachedViewById(ViewIds.libraryDropshadowView)).setVisibility(View.GONE);
                }
            }
        };
        ((CustomScrollView)this.findCachedViewById(ViewIds.libraryScrollView)).getViewTreeObserver().addOnScrollChangedListener(this.scrollChangedListener);
    }

    @NotNull
    public static final LibraryFragment newInstance() {
        return Companion.create();
    }

    private final void updateUI() {
        Activity currentActivity = this.activity;
        if (currentActivity != null) {
            Runnable task = new Runnable() {
                @Override
                public final void run() {
                    CustomRecyclerView recyclerView = (CustomRecyclerView)LibraryFragment.this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView);
                    if (recyclerView != null) {
                        recyclerView.setLayoutManager(new GridLayoutManager(LibraryFragment.this.getContext(), 1, GridLayoutManager.HORIZONTAL, false));
                    }

                    LibraryFragment.this.setPlaylistTotal(LibraryFragment.this.activity.getPageAdapter().getSavedSongsFragment().formatTotalDuration());
                }
            };
            currentActivity.runOnUiThread(task);
        }

    }

    public final void setPlaylistTotal(@NotNull String total) {
        if ((NowTextView)this.findCachedViewById(ViewIds.libraryOfflineTotalText) != null) {
            NowTextView totalText = (NowTextView)this.findCachedViewById(ViewIds.libraryOfflineTotalText);
            totalText.setText(total);
        }

    }

    @Override
    public void onResponse(@Nullable RequestType type, @Nullable String response, @Nullable Object tag) {
        ApiResponse apiResponse = new ApiResponse(type, response);
        if (type == RequestType.GET_UNLOCKABLE_ARTISTS) {
            this.unlockArtists = apiResponse.getUnlockArtists();
        }

    }

    @Override
    public void onReleaseClicked(boolean withAnimation, @NotNull Release release, @NotNull ImageView sharedImageView, @NotNull ParentSubcategory subcategory) {
        this.activity.getPageAdapter().getHomeFragment().setAnalyticsSongValues(new AnalyticsSongValues(ParentSubcategory.FROM_RECENTLY_PLAYED, release.getArtistName(), release.getId()));
        if (!release.isFromUnlocked()) {
            this.loadSpecificPlaylist(release);
        }

    }

    @Override
    public void onFailure(@Nullable RequestType type, @Nullable String response, @Nullable Object tag) {
    }

    // Looks a view up once and keeps it until the cache is cleared.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    public final void getUnlockableArtists() {
        if (this.unlockArtists == null) {
            if (this.networkManager == null) {
                NetworkManager manager = new NetworkManager(this.activity);
                manager.setResponseListener(this);
                this.networkManager = manager;
            }

            NetworkManager manager = this.networkManager;
            if (manager != null) {
                manager.getUnlockableArtists();
            }
        }

    }

    public final void updateRecentlyPlayedView() {
        BaseActivity activity = this.activity;
        if (activity != null) {
            ArrayList<Release> recentlyPlayedReleases = activity.getRecentlyPlayedReleases();
            TextView noRecentlyText;
            ViewGroup recyclerView;
            if (!NetworkManager.hasInternet(this.activity)) {
                noRecentlyText = (NowTextView)this.findCachedViewById(ViewIds.libraryNoRecentlyText);
                if (noRecentlyText != null) {
                    noRecentlyText.setVisibility(View.VISIBLE);
                }

                noRecentlyText = (NowTextView)this.findCachedViewById(ViewIds.libraryNoRecentlyText);
                if (noRecentlyText != null) {
                    noRecentlyText.setText("You are currently offline.\nConnect to the Internet to see\nyour Recently Played titles.");
                }

                recyclerView = (CustomRecyclerView)this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView);
                if (recyclerView == null) {
                    return;
                }

                recyclerView.setVisibility(View.GONE);
            } else if ((CustomRecyclerView)this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView) != null && recentlyPlayedReleases != null && recentlyPlayedReleases.size() > 0) {
                noRecentlyText = (NowTextView)this.findCachedViewById(ViewIds.libraryNoRecentlyText);
                if (noRecentlyText != null) {
                    noRecentlyText.setVisibility(View.GONE);
                }

                recyclerView = (CustomRecyclerView)this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView);
                recyclerView.setVisibility(View.VISIBLE);
                ReleaseAdapter2 adapter = this.recentlyPlayedPlaylistsAdapter;
                if (adapter == null) {
                    this.recentlyPlayedPlaylistsAdapter = new ReleaseAdapter2(this, this.activity, recentlyPlayedReleases, this, false, false, "", ParentSubcategory.FROM_RECENTLY_PLAYED);
                    CustomRecyclerView recentlyRecyclerView = (CustomRecyclerView)this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView);
                    recentlyRecyclerView.setAdapter(this.recentlyPlayedPlaylistsAdapter);
                } else {
                    if (((CustomRecyclerView)recyclerView).getAdapter() != adapter) {
                        ((CustomRecyclerView)recyclerView).setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                noRecentlyText = (NowTextView)this.findCachedViewById(ViewIds.libraryNoRecentlyText);
                if (noRecentlyText != null) {
                    noRecentlyText.setVisibility(View.VISIBLE);
                }

                noRecentlyText = (NowTextView)this.findCachedViewById(ViewIds.libraryNoRecentlyText);
                if (noRecentlyText != null) {
                    noRecentlyText.setText(this.getResources().getString(R.string.no_recently_played_playlists));
                }

                recyclerView = (CustomRecyclerView)this.findCachedViewById(ViewIds.libraryRecentlyRecyclerView);
                if (recyclerView == null) {
                    return;
                }

                recyclerView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(@NotNull View v) {
        int id = v.getId();
        String action;
        CustomViewPager pager;
        int page;
        BaseActivity baseActivity;
        switch(id) {
            case R.id.libraryOfflineCardView:
                if (BillingManager.isPremiumUser()) {
                    pager = this.activity.getViewPager();
                    page = 1;
                    pager.setCurrentItem(page, false);
                    action = "cta_offline";
                    AnalyticsTracker.getInstance().trackUiInteraction(action, "Library", "Tap");
                    return;
                }

                AnalyticsTracker.getInstance().trackUiInteraction("cta_offline", "Library", "Tap");
                baseActivity = (BaseActivity)this.getActivity();
                baseActivity.openScreen(21);
                break;
            case R.id.libraryOnlineCardView:
                if (BillingManager.isPremiumUser()) {
                    pager = this.activity.getViewPager();
                    page = 7;
                    pager.setCurrentItem(page, false);
                    action = "cta_online_playlists";
                    AnalyticsTracker.getInstance().trackUiInteraction(action, "Library", "Tap");
                    return;
                }

                AnalyticsTracker.getInstance().trackUiInteraction("cta_online_playlists", "Library", "Tap");
                baseActivity = (BaseActivity)this.getActivity();
                baseActivity.openScreen(21);
                break;
            case R.id.librarySettingsIcon:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_settings", "Library", "Tap");
                this.activity.openScreen(29);
                break;
            default:
        }

    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onDestroyView() {
        CustomScrollView scrollView = (CustomScrollView)this.findCachedViewById(ViewIds.libraryScrollView);
        if (scrollView != null && this.scrollChangedListener != null && scrollView.getViewTreeObserver().isAlive()) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(this.scrollChangedListener);
        }
        this.scrollChangedListener = null;
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.init();
        NetworkManager manager = new NetworkManager(this.activity);
        manager.setResponseListener(this);
        this.networkManager = manager;
        this.updateUI();
        this.updateRecentlyPlayedView();
        this.getUnlockableArtists();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            this.updateUI();
            this.updateRecentlyPlayedView();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @NotNull
        public final LibraryFragment create() {
            return new LibraryFragment();
        }
    }
}
