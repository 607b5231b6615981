/*
 * Runs the search screen: typing posts a debounced query to the suggest index, and a submitted
 * term goes through a bar animation into a five-query batch on the search index.
 * handleMultipleQueries turns the first three answers into artist, album and playlist sections and
 * feeds the song hits' ids into a second batch. parseMultiResults adds that batch's answers to
 * resultsMap, and showSearchResults then displays them or retries with pendingQuery. searchState,
 * artistFilter, pendingQuery, lastResults and the suppress and skip flags carry state between
 * these asynchronous callbacks. Recent searches persist per user in SharedPreferences, and
 * categories, trending terms and unlockable artists arrive through onResponse.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.Client;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.IndexQuery;
import com.algolia.search.saas.Query;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import app.search.adapters.AutoCompleteAdapter;
import app.search.adapters.CategoryAdapter;
import app.search.adapters.SearchAdapter;
import app.search.adapters.SearchSectionAdapter;
import app.analytics.AnalyticsTracker;
import app.analytics.NowMusicApi;
import app.analytics.transport.ApiResponse;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.CategoryTerm;
import uk.co.calnorel.nowmusicplusandroid.objects.Image;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.objects.SearchTerm;
import uk.co.calnorel.nowmusicplusandroid.objects.UnlockArtist;
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.utils.CustomRecyclerView;
import uk.co.calnorel.nowmusicplusandroid.utils.ItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.callbacks.ReleaseCallback;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.playing.PlaylistFragment;

/**
 * Acts as its own click, text-watcher, release, API-response and list-item listener, so the
 * callbacks wired in onCreateView, setUpListeners and the adapters land back on this instance and
 * share its fields.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener, TextWatcher, ReleaseCallback, RequestListener, ItemClickListener, CategoryItemClickListener {

    /**
     * Values of searchState; setSearchState maps each to a top margin for the search bar. They are
     * only compared for equality, so their numeric order carries no meaning.
     */
    public static final int SEARCH_BAR_FOCUS = 1;
    public static final int SEARCH_MADE = 3;
    public static final int SEARCH_EMPTY = 2;
    private static final int SEARCH_IDLE = 0;
    private static final String FIELD_SEARCH = "field_search";
    public RelativeLayout backButton;
    /**
     * Posts the debounced suggestion queries. onTextChanged, startSearch and an emptied field each
     * remove every pending callback from it, so only the post from the latest edit can run.
     */
    com.badoo.mobile.util.WeakHandler delayHandler = new com.badoo.mobile.util.WeakHandler();
    /**
     * Ordered result sections: each key is a list of releases and its value is the section title
     * (artist, album, playlist or a song's artist name). runSearch clears it,
     * handleMultipleQueries and parseMultiResults fill it in insertion order, and the whole map is
     * handed to SearchSectionAdapter.
     */
    LinkedHashMap<ArrayList<Release>, String> resultsMap = new LinkedHashMap<>();
    NowMusicApi api;
    CategoryAdapter categoryAdapter;
    /**
     * Raw semicolon-joined string last read from preferences; null when the current user has no
     * saved searches.
     */
    private String recentSearchesRaw;
    private int searchState = SEARCH_IDLE;
    /**
     * Last suggest-index response that was not skipped. showSuggestions reuses it when the field
     * is touched after a search, and showSearchResults reads its first hit to pick an artist
     * filter; beforeTextChanged clears it unless suppressed.
     */
    private JSONObject lastResults;
    private RecyclerView categoriesRecycler;
    private RelativeLayout recentContainer;
    private RecyclerView recentResults;
    private RecyclerView recentTabletResults;
    private SearchAdapter recentAdapter;
    private SearchAdapter recentTabletAdapter;
    private ArrayList<CategoryTerm> categoryTerms;
    private ArrayList<CategoryTerm> spotlightTerms;
    private ArrayList<SearchTerm> trendingTerms;
    private View rootView;
    private RelativeLayout searchContainer;
    private Client client;
    private Index suggestIndex;
    private Index searchIndex;
    private EditText searchEditText;
    private CustomRecyclerView searchRecyclerView;
    private CustomRecyclerView suggestionsRecycler;
    private CustomRecyclerView.PreCachingLayoutManager layoutManager;
    private AutoCompleteAdapter autoCompleteAdapter;
    private RelativeLayout resultsLayout;
    private ReleaseCallback releaseCallback;
    private ImageView closeIcon;
    private RelativeLayout noResultsLayout;
    private RelativeLayout searchAgainButton;
    private NowTextView noResultsText;
    /**
     * Song id as a string, or empty for no filter. When set, runSearch and runMultipleQueries
     * narrow queries to releases whose tracks.id facet matches it, and handleMultipleQueries keeps
     * only that song's artist name. Showing results or no results resets it to empty.
     */
    private String artistFilter = "";
    private ArrayList<UnlockArtist> unlockArtists;
    /**
     * Alternative term to search when a search yields no sections; set from outside through
     * setPendingQuery and consumed once by showSearchResults.
     */
    private String pendingQuery = "";
    /**
     * HTML shown after "Did you mean"; showSearchResults fills it with the bolded pending query
     * when it falls back to that term, and clears it after the next display.
     */
    private String didYouMeanQuery = "";
    /**
     * Set by startSearch so that a suggestion response still in flight is dropped instead of
     * reopening the suggestion panel. The dropped response clears it, and so does the answer to
     * the search batch.
     */
    private boolean skipNextResult = false;
    private NowTextView didYouMeanText;
    /**
     * Field length when the last suggestion query was scheduled; afterTextChanged compares against
     * it to tell deletion from typing.
     */
    private int lastLength = 0;
    /**
     * When true, the next beforeTextChanged keeps lastResults and resets this flag instead.
     */
    private boolean suppressReset = false;
    /**
     * Set before a programmatic setText so that change schedules no suggestion query;
     * afterTextChanged clears it on the next non-empty text.
     */
    private boolean suppressTextChange = false;
    /**
     * Term put back into the field when the did-you-mean text is tapped.
     */
    private String pendingDidYouMean = "";
    /**
     * Newest first in memory. saveRecentSearches reverses it in place to write oldest first, so
     * every save must be followed by loadRecentSearches to restore the order.
     */
    private List<String> recentSearches = new LinkedList<>();
    private SharedPreferences prefs;
    private Integer suggestionSongId;

    /**
     * Rebuilds recentSearches from the current user's entry. Example: stored "a;b;c" becomes [c,
     * b, a], newest first. With no entry the existing list is left untouched, and a term that
     * itself contains ";" comes back split in two. Each call creates a new list object, so
     * adapters still holding the old one see it only after setRecentTerms.
     */
    private void loadRecentSearches() {
        recentSearchesRaw = prefs.getString(NowMusicApi.getCurrentUser().getEmail(), null);
        if (recentSearchesRaw != null) {
            String[] parts = recentSearchesRaw.split(";");
            recentSearches = new LinkedList<>(Arrays.asList(parts));
            Collections.reverse(recentSearches);
        }
    }

    /**
     * Shows the no-results panel for the field's text and records the search as unsuccessful. It
     * also collapses the suggestion panel and clears the pending query, artist filter and
     * did-you-mean text, so the next search starts fresh.
     */
    private void showNoResults() {
        String searchTerm = "";
        // Drops one trailing space when the text has at least three characters, e.g. "adele "
        // becomes "adele", while "a " is kept as it is.
        if(searchEditText.getText().toString().length() > 2
                && searchEditText.getText().toString().charAt(searchEditText.getText().toString().length()-1) == ' ') {
            searchTerm = searchEditText.getText().toString().substring(0, searchEditText.getText().toString().length()-1);
        } else {
            searchTerm = searchEditText.getText().toString();
        }
        AnalyticsTracker.getInstance().trackSearch(searchTerm, String.valueOf(false));
        // Html.fromHtml renders the term in bold after the localized lead text.
        String noResultsStr = getResources().getString(R.string.no_results_text) + " <b>"+ searchTerm +"</b> .";
        noResultsText.setText(Html.fromHtml(noResultsStr));
        noResultsLayout.setVisibility(View.VISIBLE);
        setSearchLayout(false);
        // On tablets the panel takes the search bar's current width and sits 50dp below it,
        // centered.
        if (Utils.isTablet(activity)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(searchEditText.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int)Utils.dpToPx(50, activity),0,0);
            params.addRule(RelativeLayout.BELOW, R.id.search_edit_text);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            noResultsLayout.setLayoutParams(params);
        }
        clearPendingQuery();
        setArtistFilter("");
        didYouMeanQuery = "";
    }

    /**
     * Returns the back-button handler, which leaves search mode. It clears the field, gives the
     * recent list the reloaded terms, hides every result panel including recents, and shows the
     * category grid again.
     */
    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackScreenName("Search");
                // Clearing fires the text watcher with empty text, which cancels pending
                // suggestion queries and collapses the suggestion panel.
                if(!searchEditText.getText().toString().isEmpty()) {
                    searchEditText.getText().clear();
                }
                recentContainer.setVisibility(View.VISIBLE);
                if(Utils.isTablet(activity)) {
                    recentTabletAdapter.setRecentTerms(recentSearches);
                } else {
                    recentAdapter.setRecentTerms(recentSearches);
                }
                didYouMeanText.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.GONE);
                noResultsLayout.setVisibility(View.GONE);
                recentResults.setVisibility(View.GONE);
                if(Utils.isTablet(activity)) {
                    recentTabletResults.setVisibility(View.GONE);
                }
                categoriesRecycler.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                hideKeyboard();
            }
        };
    }

    /**
     * Turns one index response into Release objects, one per hit, copying each optional field only
     * when present. The try wraps the whole loop, so a JSONException stops parsing and returns the
     * releases built before the bad hit. A response without "hits" yields an empty list, which
     * callers treat as an empty section.
     */
    private ArrayList<Release> parseReleases(final JSONObject hitList) {
        ArrayList<Release> releases = new ArrayList<>();
        try {
            if(hitList.has("hits")) {
                JSONArray hits = hitList.getJSONArray("hits");
                for(int i = 0; i < hits.length(); i++) {
                    JSONObject releaseObject = (JSONObject) hits.get(i);
                    Release release = new Release();
                    if(releaseObject.has("name")) {
                        release.setTitle(releaseObject.getString("name"));
                    }
                    if(releaseObject.has("type")) {
                        release.setType(releaseObject.getString("type"));
                    }
                    if(releaseObject.has("premium")) {
                        release.setPremium(releaseObject.getBoolean("premium"));
                    }
                    if(releaseObject.has("freemium_unrestricted_playback")) {
                        release.setPremiumPlayback(releaseObject.getBoolean("freemium_unrestricted_playback"));
                    }
                    if(releaseObject.has("id")) {
                        // The id is read with getString and then parsed, so both numeric and
                        // quoted ids are accepted.
                        release.setId(Integer.parseInt(releaseObject.getString("id")));
                    }
                    if(releaseObject.has("image")) {
                        // Gson reads the image object from its JSON text, and a missing extension
                        // defaults to "jpeg".
                        Image image = new Gson().fromJson(releaseObject.get("image").toString(), Image.class);
                        if(image != null) {
                            if (image.realmGet$extension() == null) {
                                image.realmSet$extension("jpeg");
                            }
                            release.setImage(image);
                        }
                    }
                    // Only audio releases carry artist details; for them the artist's image is
                    // reduced to its extension and id rather than stored whole.
                    if(releaseObject.has("object") && releaseObject.getString("object").equals("audiorelease")) {
                        release.setAudioRelease(true);
                        if(releaseObject.has("artist")) {
                            JSONObject artist = releaseObject.getJSONObject("artist");
                            if(artist.has("name")) {
                                release.setArtistName(artist.getString("name"));
                            }
                            if(artist.has("id")) {
                                release.setArtistId(Long.parseLong(artist.getString("id")));
                            }
                            if(artist.has("image")) {
                                Image image =  new Gson().fromJson(artist.get("image").toString(), Image.class);
                                if(image != null) {
                                    if (image.realmGet$extension() == null) {
                                        image.realmSet$extension("jpeg");
                                    }
                                    release.setArtistImageExtension(image.realmGet$extension());
                                    release.setArtistImageId(image.realmGet$id());
                                }
                            }
                        }
                    }
                    releases.add(release);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return releases;
    }

    /**
     * Moves the search bar to the given top margin with a bounds animation. The transition has to
     * begin before the new layout params are set, because it captures the start state and animates
     * to the next layout pass. With delayed set, the search for query runs when the animation
     * finishes; otherwise margin 0 animates after a 300ms start delay and any other margin
     * animates at once.
     */
    private void animateSearchBar(final int margin, final boolean delayed, final String query) {

        if (delayed) {
            animateThen(query);
        }
        else if (margin == 0) {
            TransitionManager.beginDelayedTransition(searchContainer, new ChangeBounds().setDuration(200).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                    .setStartDelay(300));
        } else {
            TransitionManager.beginDelayedTransition(searchContainer, new ChangeBounds().setDuration(200).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()));
        }
        // Side margins are 20dp on phones and the tablet dimension on tablets; the bar height is
        // fixed at 50dp.
        int marginA = (int) Utils.dpToPx(20, activity);
        int marginT = (int)Utils.dpToPx(getResources().getDimension(R.dimen.tablet_search_bar_margins), activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Utils.dpToPx(50, activity));
        if(!Utils.isTablet(activity)) {
            params.setMargins(marginA, margin, marginA, 0);
        } else {
             params.setMargins(marginT, margin, marginT, 0);
        }
        // Margin 0 is the SEARCH_MADE position, which is pinned directly under the title bar
        // rather than offset from the top of the parent.
        if(margin == 0) {
            params.addRule(RelativeLayout.BELOW, R.id.title_bar_layout);
        }
        searchEditText.setLayoutParams(params);
    }

    /**
     * Adds one section for each non-empty answer of the song batch, titling answer i with
     * titles.get(i), then shows the sections. Example: titles [A, B] with two answers where only
     * the first has hits adds one section titled A. Answers beyond the titles are skipped, and
     * showSearchResults runs even if nothing was added.
     */
    private void parseMultiResults(ArrayList<String> titles, JSONObject jsonObject, String query) {
        try {
            if(jsonObject.has("results")) {
                JSONArray results = (JSONArray) jsonObject.get("results");
                for (int i = 0; i < results.length(); i++) {
                    ArrayList<Release> releases = parseReleases((JSONObject) results.get(i));
                    if(titles.size() > i && !releases.isEmpty()) {
                        resultsMap.put(releases, titles.get(i));
                    }
                }
            }
            showSearchResults(query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the five-answer batch from runSearch; any other count is ignored and nothing is shown.
     * Answers 0 to 2 become artist, album and playlist sections, but only when no artist filter is
     * set or the query still matches the field, so sections from a stale filtered search are
     * dropped. Answer 3, the song list, drives the second batch.
     */
    private void handleMultipleQueries(JSONObject jsonObject, String query) {
        try {
            if(jsonObject.has("results")) {
                JSONArray results = (JSONArray) jsonObject.get("results");
                if(results.length() == 5) {
                    if(artistFilter.equals("") || query.trim().equals(searchEditText.getText().toString().trim())) {
                        // results.length() - 2 is 3, so indices 0, 1 and 2 are the release
                        // answers.
                        for (int i = 0; i < results.length() - 2; i++) {
                            ArrayList<Release> releases = parseReleases((JSONObject) results.get(i));
                            if(!releases.isEmpty()) {
                                if (i == 0) {
                                    resultsMap.put(releases, "artist");
                                }
                                if (i == 1) {
                                    resultsMap.put(releases, "album");
                                }
                                if (i == 2) {
                                    resultsMap.put(releases, "playlist");
                                }
                            }
                        }
                    }

                    // Each song hit contributes its id, and its artist name becomes the section
                    // title for the matching second-batch answer.
                    JSONObject songList = (JSONObject) results.get(3);
                    if(songList.has("hits")) {
                        JSONArray hits = songList.getJSONArray("hits");
                        ArrayList<String> songs = new ArrayList<>();
                        ArrayList<Integer> ids = new ArrayList<>();
                        for(int i = 0; i < hits.length(); i++) {
                            JSONObject hit = (JSONObject) hits.get(i);
                            if(hit.has("id")) {
                                ids.add(hit.getInt("id"));
                            }
                            if(hit.has("name")) {
                                String name = hit.getString("name");
                                if(!name.isEmpty()) {
                                    // query is replaced by each non-empty song name in turn, so
                                    // the last such hit's name is what the second batch passes on
                                    // as the shown and recorded term.
                                    query = name;
                                }
                            }
                            // With no filter, every hit that has an artist name adds a title; with
                            // a filter, only the hit whose id equals the filter does.
                            if(artistFilter.equals("")) {
                                if(hit.has("artist") && !hit.isNull("artist")) {
                                    JSONObject artist = (JSONObject) hit.get("artist");
                                    if(artist.has("name")) {
                                        songs.add(artist.getString("name"));
                                    }
                                }
                            } else {
                                if(artistFilter.equals(String.valueOf(hit.getInt("id")))) {
                                    if(hit.has("artist")) {
                                        JSONObject artist = (JSONObject) hit.get("artist");
                                        if(artist.has("name")) {
                                            songs.add(artist.getString("name"));
                                        }
                                    }
                                }
                            }
                        }
                        runMultipleQueries(ids, songs, query);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a playlist screen for the release in the search host's container. The fragment is
     * added rather than replaced, so this view stays underneath, and the back-stack entry lets
     * back return here. commitAllowingStateLoss lets the commit go through even after the activity
     * has saved its state.
     */
    private void openRelease(Release release) {
        Fragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putLong("id", release.id);
        args.putBoolean("from_search", true);
        args.putString("title", release.title);
        args.putBoolean("premium", release.isPremium);
        args.putBoolean("premium_playback", release.isPremiumPlayback);
        fragment.setArguments(args);
        final androidx.fragment.app.FragmentTransaction transaction = (activity.getMainController().getSearchHostFragment().getChildFragmentManager().beginTransaction());
        transaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
        transaction.add(R.id.container_search, fragment, "now_playlists_fragment");
        transaction.addToBackStack("HomeFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Flattens a suggest-index response into [title, artist, songId] string triples, one per hit.
     * Title and artist come from _highlightResult, so they carry the highlighted form of the text,
     * and a missing field stays empty. songId is the hit's id only for audioresource hits of type
     * track, and "0" otherwise. A JSONException ends parsing and keeps the triples completed so
     * far.
     */
    private ArrayList<ArrayList<String>> parseSuggestions(JSONObject algoliaResponse) {
        ArrayList<ArrayList<String>> suggestions = new ArrayList<>();
        try {
            if(algoliaResponse.has("hits")) {
                JSONArray hits = algoliaResponse.getJSONArray("hits");
                for(int i = 0; i < hits.length(); i++) {
                    JSONObject hit = (JSONObject) hits.get(i);
                    String songTitle = "";
                    String artistName = "";
                    ArrayList<String> data = new ArrayList<>();
                    int songId = 0;
                    if(hit.has("object") && hit.getString("object").equals("audioresource")) {
                        if(hit.has("type") && hit.getString("type").equals("track")) {
                            if(hit.has("id")) {
                                songId = hit.getInt("id");
                            }
                        }
                    }
                    if(hit.has("_highlightResult")) {
                        JSONObject highlight = (JSONObject) hit.get("_highlightResult");
                        if(highlight.has("name")) {
                            JSONObject name = (JSONObject) highlight.get("name");
                            if(name.has("value")) {
                                songTitle = name.getString("value");
                            }
                        }
                        if(highlight.has("artist")) {
                            JSONObject artist = (JSONObject) highlight.get("artist");
                            if(artist.has("name")) {
                                JSONObject name = (JSONObject) artist.get("name");
                                name.has("value");
                                artistName = name.getString("value");
                            }
                        }
                    }
                    data.add(songTitle);
                    data.add(artistName);
                    data.add(String.valueOf(songId));
                    suggestions.add(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    /**
     * Stores the new state and moves the bar to that state's margin; it does nothing until the
     * activity and field exist. Margins derive from screen height: startingTopMargin =
     * (screenHeight − 40dp − 68dp) / 2, e.g. 2000px with 40dp as 100px and 68dp as 170px gives
     * 865px. The focus state sits 100dp higher and, on phones, the empty state 160dp higher.
     */
    private void setSearchState(int state, boolean transitionDelay, String query) {
        if (activity != null && searchEditText != null) {
            int searchIdleTopMargin = (int) Utils.dpToPx(68, activity);
            int startingTopMargin = (Utils.getScreenHeight(activity) - ((int) Utils.dpToPx(40, activity)) - searchIdleTopMargin) / 2;
            int margin = startingTopMargin - (int) Utils.dpToPx(100, activity);
            int tallMargin = startingTopMargin - (int) Utils.dpToPx(160, activity);
            int searchBarHeight = (int) Utils.dpToPx(getResources().getDimension(R.dimen.tablet_searchbar_top_margin), activity);
            int openMakeTabletMargin = (int) Utils.dpToPx(getResources().getDimension(R.dimen.tablet_search_bar_suggestion_open_margin), activity);
            // The state is stored before the switch, so an unknown value is still kept even though
            // it moves nothing.
            searchState = state;
            switch (state) {
                case SEARCH_EMPTY:
                    if(!Utils.isTablet(activity)) {
                        animateSearchBar(tallMargin, transitionDelay, query);
                    } else {
                        animateSearchBar(openMakeTabletMargin, transitionDelay, query);
                    }
                    break;
                // Focus hides previous results while the bar rises.
                case SEARCH_BAR_FOCUS:
                    animateSearchBar(margin, transitionDelay, query);
                    searchRecyclerView.setVisibility(View.GONE);
                    break;
                // SEARCH_MADE returns early, so unlike the other states it leaves the did-you-mean
                // text and no-results panel visible if they were.
                case SEARCH_MADE:
                    animateSearchBar(0, transitionDelay, query);
                    return;
                case SEARCH_IDLE:
                    if(!Utils.isTablet(activity)) {
                        animateSearchBar(startingTopMargin, transitionDelay, query);
                    } else {
                        animateSearchBar(startingTopMargin, transitionDelay, query);
                    }
                    searchRecyclerView.setVisibility(View.GONE);
                    break;
                default:
                    return;
            }
            didYouMeanText.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens or closes the suggestion panel around the bar. When open, the results layout wraps its
     * content from the bar's top and the suggestion list starts bar height plus 10dp down, so
     * entries appear beneath the field inside the same panel. When closed, the layout shrinks to
     * the bar's height, the suggestions are cleared and the adapter is detached.
     */
    private void setSearchLayout(boolean suggestionsOpen) {
        int sideMargin = (int) Utils.dpToPx(20, activity);
        int searchBarHeight = (int) Utils.dpToPx(50, activity);
        int menuBarMargin = (int) Utils.dpToPx(getResources().getDimension(R.dimen.tablet_search_bar_margins), activity);
        int suggestionPadding = (int) Utils.dpToPx(10, activity);
        if(suggestionsOpen) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(!Utils.isTablet(activity)) {
                params.setMargins(sideMargin, 0, sideMargin, suggestionPadding);
            } else {
                params.setMargins(menuBarMargin, 0, menuBarMargin, suggestionPadding);
            }
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.search_edit_text);
            resultsLayout.setLayoutParams(params);
            RelativeLayout.LayoutParams recyclerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            recyclerViewParams.setMargins(0, searchBarHeight+suggestionPadding, 0, suggestionPadding);
            suggestionsRecycler.setLayoutParams(recyclerViewParams);
            noResultsLayout.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, searchBarHeight);
            if(!Utils.isTablet(activity)) {
                params.setMargins(sideMargin, 0, sideMargin, suggestionPadding);
            } else {
                params.setMargins(menuBarMargin, 0, menuBarMargin, suggestionPadding);
            }
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.search_edit_text);
            resultsLayout.setLayoutParams(params);
            RelativeLayout.LayoutParams recyclerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            recyclerViewParams.setMargins(0, 0, 0, suggestionPadding);
            if(autoCompleteAdapter != null) {
                autoCompleteAdapter.clear();
                autoCompleteAdapter.notifyDataSetChanged();
            }
            suggestionsRecycler.setAdapter(null);
            suggestionsRecycler.setLayoutParams(recyclerViewParams);
        }
    }

    /**
     * Shows a suggest response and opens the panel when there is at least one suggestion and the
     * field is non-empty; otherwise it closes the panel. From the focused state it first switches
     * to SEARCH_EMPTY, which moves the bar to its suggestion position; from other states it only
     * animates the panel's bounds. The response is parsed anew each time it is used.
     */
    private void showSuggestions(JSONObject suggestions) {
        NOWLog.logDebug("ALGOLIASEARCH " + parseSuggestions(suggestions).toString());
        autoCompleteAdapter = new AutoCompleteAdapter(parseSuggestions(suggestions), this);
        suggestionsRecycler.setAdapter(autoCompleteAdapter);
        if(searchState != SEARCH_BAR_FOCUS) {
            TransitionManager.beginDelayedTransition(searchContainer, new ChangeBounds().setDuration(200).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()));
            if(parseSuggestions(suggestions).size() > 0 && searchEditText.getText().toString().length() > 0) {
                setSearchLayout(true);
                return;
            }
        } else {
            setSearchState(SEARCH_EMPTY, false, "");
            if(parseSuggestions(suggestions).size() > 0 && searchEditText.getText().toString().length() > 0) {
                setSearchLayout(true);
                return;
            }
        }
        setSearchLayout(false);
    }

    /**
     * Animates the bar over 320ms and then runs the search. The result list is excluded from the
     * bounds change, so it is not animated. The search runs on cancel as well as on end, so an
     * interrupted animation still leads to a query.
     */
    private void animateThen(final String query) {
        ChangeBounds changeBoundsTransition  = new ChangeBounds();
        changeBoundsTransition.setDuration(320);
        changeBoundsTransition.excludeTarget(searchRecyclerView, true);
        changeBoundsTransition.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());

        changeBoundsTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                runSearch(query);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                runSearch(query);
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
        TransitionManager.beginDelayedTransition(searchContainer, changeBoundsTransition);
    }

    /**
     * Shows the no-results state and clears the artist filter and the pending query.
     * @param query - the search query.
     */
    private void resetSearch(String query) {
        showNoResults();
        setArtistFilter("");
        clearPendingQuery();
    }

    /**
     * Asks the suggest index for query. A response arriving while skipNextResult is set is
     * discarded and clears the flag; otherwise it is shown and kept in lastResults. A null
     * response, as on failure, changes nothing.
     */
    private void runSuggestQuery(String query) {
        Query suggestQuery = new Query(query);
        // Suggestions are the first three hits (Algolia's pages count from 0).
        suggestQuery.setHitsPerPage(Integer.valueOf(3));
        suggestQuery.setPage(Integer.valueOf(0));
        suggestIndex.searchAsync(suggestQuery, (jsonObject, e) -> {
            if(jsonObject != null){
                if(!skipNextResult) {
                    showSuggestions(jsonObject);
                    lastResults = jsonObject;
                } else {
                    skipNextResult = false;
                }
            }
        });
    }

    /**
     * Moves searchTerm to the front of recentSearches, dropping the third entry when a new term
     * arrives while three or more are held. Example: [c, b, a] plus d gives [d, c, b], while
     * searching b again gives [b, c, a]. The list is then persisted and the adapters refreshed.
     */
    private void saveRecentSearch(String searchTerm) {
        if(recentSearches != null) {
            if(!recentSearches.contains(searchTerm)) {
                if(recentSearches.size() > 2) {
                    recentSearches.remove(2);
                }
            } else {
                recentSearches.remove(searchTerm);
            }
            recentSearches.add(0, searchTerm);
        }
        saveRecentSearches();
        recentAdapter.notifyDataSetChanged();
        if(Utils.isTablet(getActivity())) {
            recentTabletAdapter.notifyDataSetChanged();
        }
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    private void clearLastResults() {
        lastResults = null;
    }

    /**
     * Opens the content-lens screen for a tapped tile in the category grid. The index arithmetic
     * assumes one row before the spotlight terms and one between the two groups: with 3 spotlight
     * terms, position 2 opens spotlight index 1 and position 5 opens category index 0. A null
     * color is passed as 0, otherwise as the parsed color int.
     */
    @Override
    public void onItemClick(View view, int position) {
        Fragment fragment;
        androidx.fragment.app.FragmentTransaction transaction;
        if (position <= spotlightTerms.size()) {
            fragment = CategorySearchFragment.newInstance(spotlightTerms.get(position - 1).getId());
            // The fragment is created before this check, but nothing is committed when there is no
            // fragment manager.
            if (getFragmentManager() == null) {
                return;
            }
            Bundle args = new Bundle();
            if (spotlightTerms.get(position - 1).getColor() == null) {
                args.putInt("color", 0);
            } else {
                args.putInt("color", Color.parseColor(spotlightTerms.get(position - 1).getColor()));
            }
            args.putInt("lens_id", spotlightTerms.get(position - 1).getId());
            args.putString("title", spotlightTerms.get(position - 1).getName());
            AnalyticsTracker.getInstance().trackUiInteraction(spotlightTerms.get(position - 1) + "Content Lens","Search", "Tap");
            fragment.setArguments(args);
            transaction = (activity.getMainController().getSearchHostFragment().getChildFragmentManager().beginTransaction());
            transaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
        } else {
            fragment = CategorySearchFragment.newInstance(categoryTerms.get(position - spotlightTerms.size() - 2).getId());
            if (getFragmentManager() == null) {
                return;
            }
            Bundle args = new Bundle();
            if (categoryTerms.get(position - spotlightTerms.size() - 2).getColor() == null) {
                args.putInt("color", 0);
            } else {
                args.putInt("color", Color.parseColor(categoryTerms.get(position - spotlightTerms.size() - 2).getColor()));
            }
            args.putInt("lens_id", categoryTerms.get(position - spotlightTerms.size() - 2).getId());
            args.putString("title", categoryTerms.get(position - spotlightTerms.size() - 2).getName());
            AnalyticsTracker.getInstance().trackUiInteraction(categoryTerms.get(position - spotlightTerms.size() - 2).getName() + "Content Lens","Search", "Tap");
            fragment.setArguments(args);
            transaction = (activity.getMainController().getSearchHostFragment().getChildFragmentManager().beginTransaction());
            transaction.setCustomAnimations(R.anim.zoom_in_fragment, 0, 0, R.anim.zoom_out_fragment);
        }
        transaction.add(R.id.container_search, fragment, "now_category_fragment");
        transaction.addToBackStack("NowCategoryFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Handles taps in the recent and trending lists. The close icon removes position − 1 from
     * recentSearches, so the list has one row before the terms; the list is then saved and
     * reloaded to restore newest-first order. Any other tap searches the tapped term.
     */
    @Override
    public void onItemClick(View view, int position, String type) {
        if(view.getId() == R.id.recent_search_close_icon) {
            if(recentSearches != null) {
                if(Utils.isTablet(activity)) {
                    recentSearches.remove(position - 1);
                    recentTabletAdapter.setRecentTerms(recentSearches);
                } else {
                    recentSearches.remove(position - 1);
                    recentAdapter.setRecentTerms(recentSearches);
                }
                saveRecentSearches();
                loadRecentSearches();
                AnalyticsTracker.getInstance().trackUiInteraction("cta_remove_recent_search", "Search", "Tap");
            }
        } else {
            String searchTerm = "";
            // On tablets the recents live in the tablet adapter and trending terms in the phone
            // one, so type picks which adapter to read.
            if(Utils.isTablet(activity) && !type.equals("trending")) {
                searchTerm = recentTabletAdapter.getItem(position);
            } else {
                searchTerm = recentAdapter.getItem(position);
            }
            // setText fires the text watcher and may schedule a suggestion query; startSearch then
            // removes that post from delayHandler.
            searchEditText.setText(searchTerm);
            searchEditText.clearFocus();
            startSearch(searchTerm);
            hideKeyboard();
        }
    }

    public void setPendingQuery(String query) {
        pendingQuery = query;
    }

    /**
     * Builds the second batch from the song hits. It sends one query per song id for releases
     * containing that track, or a single query for the filtered id when artistFilter is set, and
     * both use runSearch's release filter. The NONE strategy runs every query without stopping
     * early. A response is parsed with queries as section titles and recorded as a successful
     * search; a null response shows no results.
     */
    public void runMultipleQueries(ArrayList<Integer> ids, ArrayList<String> queries, String searchQuery) {
        List<IndexQuery> multiQuery = new ArrayList<>();
        if(!artistFilter.equals("")) {
            multiQuery.add(new IndexQuery(searchIndex, new Query().setHitsPerPage(100)
                        .setFilters(buildArtistFilter().toString())
                        .setFacetFilters(new JSONArray().put("tracks.id:" + artistFilter))));
        } else {
            for (Integer id : ids) {
                multiQuery.add(new IndexQuery(searchIndex, new Query().setHitsPerPage(100)
                        .setFilters(buildArtistFilter().toString())
                        .setFacetFilters(new JSONArray().put("tracks.id:" + id))));
            }
        }
        client.multipleQueriesAsync(multiQuery, Client.MultipleQueriesStrategy.NONE, (jsonObject, e) -> {
            if(jsonObject != null) {
                parseMultiResults(queries, jsonObject, searchQuery);
                AnalyticsTracker.getInstance().trackSearch(searchQuery, String.valueOf(true));
            } else {
                showNoResults();
            }
        });
    }

    /**
     * Receives NowMusicApi results and applies them on the UI thread, because views are touched.
     * Trending terms rebuild the recent adapters: on tablets trending terms and recents get
     * separate lists, while on phones one adapter shows both. Categories rebuild the grid with 6
     * spans on tablets or 2 on phones, each with its own span lookup. Other request types are
     * ignored.
     */
    @Override
    public void onResponse(final RequestType requestType, final String body, final Object tag) {
        final ApiResponse apiResponse = new ApiResponse(requestType, body);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestType) {
                    case GET_UNLOCKABLE_ARTISTS:
                        unlockArtists = apiResponse.getUnlockArtists();
                        break;
                    case GET_TRENDING_SEARCH:
                        trendingTerms = apiResponse.getSearchTerms();
                        if(Utils.isTablet(activity)) {
                            recentAdapter = new SearchAdapter(getContext(), null, trendingTerms, SearchFragment.this);
                            recentTabletAdapter = new SearchAdapter(getContext(), recentSearches, null, SearchFragment.this);
                            recentResults.setAdapter(recentAdapter);
                            recentTabletResults.setAdapter(recentTabletAdapter);
                        } else {
                            recentAdapter = new SearchAdapter(getContext(), recentSearches, trendingTerms, SearchFragment.this);
                            recentResults.setAdapter(recentAdapter);
                        }
                        recentAdapter.notifyDataSetChanged();
                        break;
                    case GET_SEARCH_CATEGORIES:
                        categoryTerms = apiResponse.getCategoryTerms();
                        spotlightTerms = apiResponse.getSpotlightTagGroups();
                        categoriesRecycler.setHasFixedSize(true);
                        categoryAdapter = new CategoryAdapter(getContext(), categoryTerms, spotlightTerms, SearchFragment.this, activity);
                        categoriesRecycler.setAdapter(categoryAdapter);
                        GridLayoutManager layoutManager  = null;
                        GridLayoutManager.SpanSizeLookup sizeLookup = null;
                        if (Utils.isTablet(getActivity())) {
                            layoutManager = new GridLayoutManager(getContext(), 6);
                            sizeLookup = new FeedbackSpanSizeLookup(SearchFragment.this);
                        } else {
                            layoutManager = new GridLayoutManager(getContext(), 2);
                            sizeLookup = new SubscriptionsSpanSizeLookup(SearchFragment.this);
                        }
                        layoutManager.setSpanSizeLookup(sizeLookup);
                        categoriesRecycler.setLayoutManager(layoutManager);
                        categoryAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    public void setSuppressReset(boolean suppressReset) {
        this.suppressReset = suppressReset;
    }

    public void setSuggestionSongId(Integer suggestionSongId) {
        this.suggestionSongId = suggestionSongId;
    }

    /**
     * Records the tapped release for song analytics, then opens it only when it is not an audio
     * release; an audio release gets no further action here.
     */
    @Override
    public void onReleaseClicked(boolean displayPopup, Release selectedRelease, ImageView releaseCover, ParentSubcategory releaseContext) {
        activity.getMainController().getSongAnalytics().setSongValues(new AnalyticsSongValues(ParentSubcategory.FROM_SEARCH, selectedRelease.getTitle(), selectedRelease.getId()));
        hideKeyboard();
        if (!selectedRelease.isAudioRelease()) {
            openRelease(selectedRelease);
        }
    }

    /**
     * Schedules suggestion queries as the user types. When not suppressed and the focused field
     * holds two or more characters, the query runs after 300ms, or after 800ms if text was
     * deleted, and onTextChanged cancels it on the next edit. Example: typing "ab" then "abc"
     * posts at 300ms, and deleting back to "ab" posts at 800ms. The field is read when the post
     * runs, so it uses the latest text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        NOWLog.logDebug("textwatchertext after");
        if(!suppressTextChange) {
            if (searchEditText != null && searchEditText.hasFocus() && s.length() >= 2) {
                if (lastLength > s.length()) {
                    delayHandler.postDelayed(() -> runSuggestQuery(searchEditText.getText().toString()), 800L);
                } else {
                    delayHandler.postDelayed(() -> runSuggestQuery(searchEditText.getText().toString()), 300L);
                }

                lastLength = s.length();
                return;
            }
        }
        // An emptied field cancels pending queries, drops from SEARCH_EMPTY back to
        // SEARCH_BAR_FOCUS and collapses the suggestion panel.
        if (s.length() == 0) {
            delayHandler.removeCallbacksAndMessages((Object) null);
            if (searchState == SEARCH_EMPTY) {
                setSearchState(SEARCH_BAR_FOCUS, false, "");
            }
            TransitionManager.beginDelayedTransition(searchContainer, new ChangeBounds().setDuration(200).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()));
            setSearchLayout(false);
        } else {
            // Any other non-empty text, including a suppressed one, ends the suppression, so it
            // covers a single change.
            suppressTextChange = false;
        }
    }

    public void setArtistFilter(String artistFilter) {
        this.artistFilter = artistFilter;
    }

    /**
     * On a failed request it only calls dismiss on player when player is set.
     */
    @Override
    public void onFailure(RequestType requestType, String body, Object tag) {
        ApiResponse apiResponse = new ApiResponse(requestType, body);
        if (player != null) {
            player.dismiss();
        }
    }

    /**
     * Clears lastResults before an ordinary edit, so stale suggestions are not reopened on touch.
     * A suppressed edit keeps them and uses up suppressReset.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        NOWLog.logDebug("textwatchertext before");
        if(!suppressTextChange && !suppressReset) {
            clearLastResults();
        } else {
            setSuppressReset(false);
        }
    }

    public void onPageSelected(int position) {

    }

    /**
     * Displays resultsMap, or falls back when it is empty. With sections, it shows them, adds a
     * did-you-mean line if one is pending, and saves the query as a recent search. Without
     * sections but with a pending query, it searches that term instead and marks it as the
     * did-you-mean suggestion; otherwise it shows no results.
     */
    public void showSearchResults(String query) {
        if(resultsMap.size() > 0) {
            if(!didYouMeanQuery.equals("")) {
                String didYou = "Did you mean " + didYouMeanQuery +"?";
                didYouMeanText.setText(Html.fromHtml(didYou));
                didYouMeanText.setVisibility(View.VISIBLE);
            } else {
                didYouMeanText.setVisibility(View.GONE);
            }
            searchRecyclerView.setVisibility(View.VISIBLE);
            // Animates only when the no-results panel was showing, so the shift from hiding it is
            // smoothed while the result list stays out of the animation.
            if(noResultsLayout.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(searchContainer, new ChangeBounds().setDuration(200).setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator()).excludeTarget(searchRecyclerView, true));
            }
            noResultsLayout.setVisibility(View.GONE);
            SearchSectionAdapter searchSectionAdapter = new SearchSectionAdapter(SearchFragment.this, query, resultsMap);
            searchRecyclerView.setAdapter(searchSectionAdapter);
            setArtistFilter("");
            clearPendingQuery();
            didYouMeanQuery = "";
            // saveRecentSearch leaves the list reversed after writing, so it is reloaded straight
            // away.
            saveRecentSearch(query);
            loadRecentSearches();
        } else {
            if(!getPendingQuery().equals("")) {
                // If the first suggestion triple has an artist name and a non-zero song id, that
                // id becomes the filter for the retry. Example: the triple [title, "X", "123"]
                // sets artistFilter to "123".
                if(lastResults != null && parseSuggestions(lastResults).size() > 0) {
                    if(parseSuggestions(lastResults).get(0) != null && parseSuggestions(lastResults).get(0).size() > 2) {
                        if(!parseSuggestions(lastResults).get(0).get(1).equals("") && !parseSuggestions(lastResults).get(0).get(2).equals("") && Integer.parseInt(parseSuggestions(lastResults).get(0).get(2)) != 0) {
                            setArtistFilter(parseSuggestions(lastResults).get(0).get(2));
                        }
                    }
                }
                // startSearch returns before the new search runs, so the pending term is copied
                // into the did-you-mean fields here before it is cleared.
                startSearch(getPendingQuery());
                saveRecentSearch(getPendingQuery());
                loadRecentSearches();
                didYouMeanQuery = "<b>" + getPendingQuery()+"</b>";
                pendingDidYouMean = getPendingQuery();
                clearPendingQuery();
            } else {
                resetSearch(query);
                didYouMeanQuery = "";
            }
        }
    }

    /**
     * Clears old sections and sends five queries in an order that handleMultipleQueries relies on.
     * They are: 0, releases whose tracks.artist facet equals the query; 1 and 2, albums and
     * playlists whose name matches it; 3, tracks on the suggest index whose name facet equals it;
     * 4, one audio release outside the unlocked artists. Within the facet filters, entries in an
     * inner array are ORed and outer entries are ANDed.
     */
    public void runSearch(String query) {
        resultsMap.clear();
        List<IndexQuery> multiQuery = new ArrayList<>();
        multiQuery.add(new IndexQuery(searchIndex, new Query().setHitsPerPage(100)
                .setFilters(buildArtistFilter().toString())
                .setFacetFilters(new JSONArray().put(new JSONArray().put("object:audiorelease").put("object:nowrelease").put("object:chart")).put("tracks.artist:" + query))));
        multiQuery.add(new IndexQuery(searchIndex, new Query(query).setHitsPerPage(100)
                .setFilters(buildArtistFilter().toString())
                .setFacetFilters(new JSONArray().put(new JSONArray().put("object:audiorelease").put("object:nowrelease")).put("type:album"))
                .setRestrictSearchableAttributes("name")));
        multiQuery.add(new IndexQuery(searchIndex, new Query(query).setHitsPerPage(100)
                .setFilters(buildArtistFilter().toString())
                .setFacetFilters(new JSONArray().put(new JSONArray().put("object:nowrelease").put("object:chart")).put("type:playlist"))
                .setRestrictSearchableAttributes("name")));
        multiQuery.add(new IndexQuery(suggestIndex, new Query().setHitsPerPage(100)
                .setFacetFilters(new JSONArray().put("object:audioresource").put("name:" + query))));
        // With a filter, the last query is narrowed to releases containing that track id.
        if(!artistFilter.equals("")) {
            multiQuery.add(new IndexQuery(searchIndex, new Query(query).setHitsPerPage(1)
                    .setFilters(buildUnlockedFilter().toString())
                    .setFacetFilters(new JSONArray().put("object:audiorelease")
                            .put("tracks.id:" + artistFilter))));
        } else {
            multiQuery.add(new IndexQuery(searchIndex, new Query(query).setHitsPerPage(1)
                    .setFilters(buildUnlockedFilter().toString())
                    .setFacetFilters(new JSONArray().put("object:audiorelease"))));
        }
        client.multipleQueriesAsync(multiQuery, Client.MultipleQueriesStrategy.NONE, (jsonObject, e) -> {
            // Any answer re-enables the suggestion responses that startSearch set to be skipped.
            skipNextResult = false;
            if(jsonObject != null) {
                NOWLog.logDebug("multiplequeries " + jsonObject);
            }
            if(e != null) {
                NOWLog.logDebug("multiplequeries " + e.toString());
            }
            // A null response, as on failure, shows no results.
            if(jsonObject != null){
                handleMultipleQueries(jsonObject, query);
            } else {
                resetSearch(query);
            }
        });
    }

    /**
     * Entry point for a chosen term. It cancels pending suggestion queries, marks an in-flight
     * suggestion response to be skipped, empties the result list and moves to SEARCH_MADE with
     * delay, so runSearch starts only when the bar animation finishes. The suggestion panel and
     * recents are hidden meanwhile.
     */
    public void startSearch(String query) {
        delayHandler.removeCallbacksAndMessages((Object) null);
        skipNextResult = true;
        searchRecyclerView.setAdapter(null);
        setSearchState(SEARCH_MADE, true,  query);
        searchEditText.clearFocus();
        hideKeyboard();
        didYouMeanText.setVisibility(View.GONE);
        if(autoCompleteAdapter != null) {
            autoCompleteAdapter.clear();
        }
        setSearchLayout(false);
        recentContainer.setVisibility(View.INVISIBLE);
    }

    public void clearPendingQuery() {
        pendingQuery = "";
    }

    //Get list set adapter for auto suggestions.
    public AutoCompleteAdapter getAutoCompleteAdapter() {
        return autoCompleteAdapter;
    }

    //Get current EditText object.
    public EditText getSearchInput() {
        return searchEditText;
    }

    public String getPendingQuery() {
        return pendingQuery;
    }

    /**
     * True only while the back button and the recent list are both visible, meaning the
     * recent-search panel is open.
     */
    public boolean isRecentVisible() {
        return backButton.getVisibility() == View.VISIBLE && recentResults.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the private recent_search preferences file; onCreateView reads it, and the fragment
     * lifecycle runs that after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.prefs = context.getSharedPreferences("recent_search", Context.MODE_PRIVATE);
    }

    /**
     * Routes the fragment's own click targets. The did-you-mean tap sets suppressTextChange before
     * setText, so putting the alternative term back in the field schedules no suggestion query.
     * The close icon clears the field and opens the recent-search panel with the back button,
     * hiding results and categories.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_again_btn:
                retrySearch();
                break;
            case R.id.did_you_mean_text:
                didYouMeanText.setVisibility(View.GONE);
                suppressTextChange = true;
                searchEditText.setText(pendingDidYouMean);
                pendingDidYouMean = "";
                break;
            case R.id.close_search_icon:
                AnalyticsTracker.getInstance().trackUiInteraction("cta_clear_search", "Search", "Tap");
                if(!searchEditText.getText().toString().isEmpty()) {
                    searchEditText.getText().clear();
                }
                recentContainer.setVisibility(View.VISIBLE);
                if(Utils.isTablet(activity)) {
                    recentTabletAdapter.setRecentTerms(recentSearches);
                } else {
                    recentAdapter.setRecentTerms(recentSearches);
                }
                backButton.setVisibility(View.VISIBLE);
                didYouMeanText.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.GONE);
                noResultsLayout.setVisibility(View.GONE);
                recentResults.setVisibility(View.VISIBLE);
                if(Utils.isTablet(activity)) {
                    recentTabletResults.setVisibility(View.VISIBLE);
                }
                categoriesRecycler.setVisibility(View.GONE);
                hideKeyboard();
                break;
        }
    }

    /**
     * Builds the view once and reuses rootView on later calls, so listeners and adapters are set
     * up a single time while recent searches are reloaded on every call. The API requests run 2
     * seconds later and only if a connection exists; setMenuVisibility requests any that are still
     * missing. The bar starts in the SEARCH_MADE position below the title bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadRecentSearches();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_layout_search, container, false);
            // The keyboard overlays the layout instead of resizing it, so margins computed from
            // screen height keep their meaning.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            releaseCallback = this;
            api = new NowMusicApi(activity);
            api.setResponseListener(this);
            if (NowMusicApi.hasInternet(activity)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        api.getUnlockableArtists();
                        api.getTrendingSearch();
                        api.getSearchCategories();
                    }
                }, 2000);
            }
            // One client serves both indexes: suggest for typed suggestions and song lookups, and
            // search for releases.
            client = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_SEARCH_API_KEY");
            suggestIndex = client.initIndex("suggest");
            searchIndex = client.initIndex("search");
            searchEditText = rootView.findViewById(R.id.search_edit_text);
            setUpListeners();
            searchContainer = rootView.findViewById(R.id.container_search_fragment);
            closeIcon = rootView.findViewById(R.id.close_search_icon);
            closeIcon.setOnClickListener(this);
            searchRecyclerView = rootView.findViewById(R.id.search_recycler_view);
            layoutManager = searchRecyclerView.new PreCachingLayoutManager(activity);
            layoutManager.setItemPrefetchEnabled(true);
            searchRecyclerView.getItemAnimator().setChangeDuration(0);
            searchRecyclerView.setLayoutManager(layoutManager);
            suggestionsRecycler = rootView.findViewById(R.id.recycler_view_suggestions);
            LinearLayoutManager llm = new LinearLayoutManager(activity.getApplicationContext());
            suggestionsRecycler.setLayoutManager(llm);
            suggestionsRecycler.getItemAnimator().setChangeDuration(0);
            resultsLayout = rootView.findViewById(R.id.layout_search_results);
            noResultsLayout = rootView.findViewById(R.id.layout_no_search_results);
            searchAgainButton = rootView.findViewById(R.id.search_again_btn);
            searchAgainButton.setOnClickListener(this);
            noResultsText = rootView.findViewById(R.id.no_results_text);
            didYouMeanText = rootView.findViewById(R.id.did_you_mean_text);
            didYouMeanText.setOnClickListener(this);
            backButton = rootView.findViewById(R.id.back_btn);
            backButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(createBackClickListener());
            recentContainer = rootView.findViewById(R.id.layout_recent_search_container);
            // Tablets show recents and trending terms in two lists, while phones combine them in
            // one adapter. trendingTerms is still null here until onResponse replaces the
            // adapters.
            if(Utils.isTablet(activity)) {
                LinearLayout layoutRecent = rootView.findViewById(R.id.layout_recyclerview_recent);
                recentTabletResults = rootView.findViewById(R.id.recent_search_tablet_results_recycler);
                recentTabletResults.setLayoutManager(new LinearLayoutManager(getContext()));
                recentTabletAdapter = new SearchAdapter(getContext(), recentSearches, null, SearchFragment.this);
                recentTabletResults.setAdapter(recentTabletAdapter);
                recentTabletResults.setVisibility(View.GONE);
                recentResults = rootView.findViewById(R.id.recent_search_results_recycler);
                recentAdapter = new SearchAdapter(getContext(), null, trendingTerms, SearchFragment.this);
                recentResults.setAdapter(recentAdapter);
                recentResults.setLayoutManager(new LinearLayoutManager(getContext()));
            } else {
                recentResults = rootView.findViewById(R.id.recent_search_results_recycler);
                recentAdapter = new SearchAdapter(getContext(), recentSearches, trendingTerms, SearchFragment.this);
                recentResults.setAdapter(recentAdapter);
                recentResults.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            recentResults.setVisibility(View.GONE);
            categoriesRecycler = rootView.findViewById(R.id.search_categories_recyclerview);
            setSearchState(SEARCH_MADE, false, "");
            if(Utils.isTablet(activity)) {
                setSearchLayout(false);
            }
        }
        return rootView;
    }

    /**
     * Runs before afterTextChanged on every edit and cancels the previously scheduled suggestion
     * query, so only the latest one survives.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        delayHandler.removeCallbacksAndMessages((Object) null);
    }

    public ReleaseCallback getReleaseCallback() {
        return releaseCallback;
    }

    /**
     * Builds a filter that excludes every unlocked artist; e.g. ids 7 and 9 give "NOT artist.id:7
     * AND NOT artist.id:9". With no unlocked artists the filter is empty.
     */
    public StringBuilder buildUnlockedFilter() {
        StringBuilder filterBuilder = new StringBuilder();
        ArrayList<UnlockArtist> artists = NowMusicApi.getCurrentUser().getUnlockedArtists();
        if(artists != null && artists.size() > 0) {
            for(UnlockArtist artist : artists) {
                filterBuilder.append(artist == artists.get(0) ? "NOT " : " AND NOT ");
                filterBuilder.append("artist.id:");
                filterBuilder.append(artist.getArtistId());
            }
        }
        return filterBuilder;
    }



    /**
     * Builds a filter admitting unlocked artists' releases plus nowrelease and chart objects; e.g.
     * ids 7 and 9 give "(artist.id:7 OR artist.id:9) OR object:nowrelease OR object:chart". With
     * no unlocked artists, only the last two terms remain. The closing parenthesis is written at
     * the element identical to the list's last one.
     */
    public StringBuilder buildArtistFilter() {
        StringBuilder filterBuilder = new StringBuilder();
        ArrayList<UnlockArtist> artists = NowMusicApi.getCurrentUser().getUnlockedArtists();
        if(artists != null && artists.size() > 0) {
            filterBuilder.append("(");
            for(UnlockArtist artist: artists) {
                String end = " OR ";
                if(artist == artists.get(artists.size()-1)) {
                    filterBuilder.append("artist.id:");
                    filterBuilder.append(artist.getArtistId());
                    filterBuilder.append(")");
                    filterBuilder.append(" OR object:nowrelease OR object:chart");
                } else {
                    filterBuilder.append("artist.id:");
                    filterBuilder.append(artist.getArtistId());
                    filterBuilder.append(end);
                }
            }
        } else {
            filterBuilder.append("object:nowrelease OR object:chart");
        }
        return filterBuilder;
    }

    /**
     * Hides the soft keyboard using the field's window token; before the field exists, it passes
     * the token of a new, unattached view.
     */
    public void hideKeyboard() {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow((searchEditText != null ? searchEditText.getWindowToken() : new View(activity).getWindowToken()), 0);
        }
    }

    /**
     * Called as the fragment is shown or hidden in its host. When shown, it records the screen
     * name (grid or search) and re-requests unlockable artists, categories or trending terms if
     * they are still missing, e.g. when the delayed start found no connection. When hidden, it
     * closes the keyboard.
     */
    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        if (isVisible) {
            if (categoriesRecycler != null && categoriesRecycler.getVisibility() == View.VISIBLE) {
                AnalyticsTracker.getInstance().trackScreenName("Content Lenses Collection");
            } else {
                AnalyticsTracker.getInstance().trackScreenName("Search");
            }
            if (activity != null) {
                activity.getAnalytics().setCurrentScreen(activity, SearchFragment.class.getSimpleName(), SearchFragment.class.getSimpleName());
                if (api != null) {
                    if (unlockArtists == null || unlockArtists.isEmpty()) {
                        api.getUnlockableArtists();
                    }
                }
                if (api != null) {
                    if (categoryTerms == null || categoryTerms.isEmpty()) {
                        api.getSearchCategories();
                    }
                }
                if (api != null) {
                    if (trendingTerms == null || trendingTerms.isEmpty()) {
                        api.getTrendingSearch();
                    }
                }
            }
        } else {
            hideKeyboard();
        }
    }

    /**
     * Wires the field's touch, editor and text listeners. A touch opens the recent panel and hides
     * the grid; from idle it also focuses the field and raises the bar, and after a search it
     * reopens the last suggestions. Returning false leaves normal touch handling to the EditText.
     * The search or go key runs the search at once, without startSearch's animation, and hides all
     * panels.
     */
    public void setUpListeners() {
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    AnalyticsTracker.getInstance().trackUiInteraction(FIELD_SEARCH, "Search", "Tap");
                    recentResults.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    if(noResultsLayout != null) {
                        noResultsLayout.setVisibility(View.GONE);
                    }
                    if(Utils.isTablet(activity)) {
                        recentTabletResults.setVisibility(View.VISIBLE);
                    }
                    // INVISIBLE rather than GONE keeps the grid's space in the layout.
                    categoriesRecycler.setVisibility(View.INVISIBLE);
                    if (searchState == SEARCH_IDLE) {
                        searchEditText.requestFocus();
                        setSearchState(SEARCH_BAR_FOCUS, false, "");
                    }
                    if (searchState == SEARCH_MADE) {
                        if (lastResults != null) {
                            showSuggestions(lastResults);
                        }
                    }
                }
                return false;
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_GO) {
                    runSearch(searchEditText.getText().toString());
                    didYouMeanText.setVisibility(View.GONE);
                    searchRecyclerView.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                    recentResults.setVisibility(View.GONE);
                    if(Utils.isTablet(activity)) {
                        recentTabletResults.setVisibility(View.GONE);
                    }
                    categoriesRecycler.setVisibility(View.GONE);
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(this);
    }

    /**
     * Resets to an empty field with the recent panel open. lastLength returns to 0, so the next
     * typing counts as growth and uses the short delay. Nothing happens before the activity is
     * attached.
     */
    public void retrySearch() {
        if (activity != null) {
            clearLastResults();
            if (searchEditText != null) {
                searchEditText.setText("");
                lastLength = 0;
            }
            searchRecyclerView.setAdapter(null);
            didYouMeanText.setVisibility(View.GONE);
            setSearchLayout(false);
            noResultsLayout.setVisibility(View.GONE);
            rootView.setBackground(getResources().getDrawable(R.drawable.global_background));
            categoriesRecycler.setVisibility(View.GONE);
            recentContainer.setVisibility(View.VISIBLE);
            recentResults.setVisibility(View.VISIBLE);
            if(Utils.isTablet(activity)) {
                recentTabletResults.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same reset as the back button, except the back button becomes GONE and the screen is
     * recorded as the content-lens collection.
     */
    public void showContentLensesCollection() {
        AnalyticsTracker.getInstance().trackScreenName("Content Lenses Collection");
        if(!searchEditText.getText().toString().isEmpty()) {
            searchEditText.getText().clear();
        }
        recentContainer.setVisibility(View.VISIBLE);
        if(Utils.isTablet(activity)) {
            recentTabletAdapter.setRecentTerms(recentSearches);
        } else {
            recentAdapter.setRecentTerms(recentSearches);
        }
        backButton.setVisibility(View.GONE);
        didYouMeanText.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        recentResults.setVisibility(View.GONE);
        if(Utils.isTablet(activity)) {
            recentTabletResults.setVisibility(View.GONE);
        }
        categoriesRecycler.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Writes recentSearches for the current user, reversed in place to oldest first and joined
     * with ";"; e.g. [c, b, a] is stored as "a;b;c". An empty list clears every key in the
     * recent_search file, not only this user's. commit writes synchronously.
     */
    public void saveRecentSearches() {
        SharedPreferences.Editor editor = prefs.edit();
        if(recentSearches.size() == 0) {
            editor.clear();
        } else {
            Collections.reverse(recentSearches);
            StringBuilder sb = new StringBuilder();
            for (String s : recentSearches)
            {
                sb.append(s).append(";");
            }
            if (sb.length() > 0) {
                // Drops the final separator.
                sb.setLength(sb.length() - 1);
            }
            editor.putString(NowMusicApi.getCurrentUser().getEmail(), sb.toString());
        }
        editor.commit();
    }
}
