/*
 * Shows one song as a page of the player, either as a small bar with title, artist and packshot,
 * or as a big player with artwork and a lyrics list kept in time with playback. newInstance packs
 * the song, size and pager height into arguments. onCreateView picks the layout from the size, and
 * onActivityCreated binds the views, loads images and, for the big player, shows stored lyrics or
 * starts searchLyrics. A search result is saved on the song, in the player service's helper and in
 * MusicLibrary, then drawn through showLyrics and setPlayerState. The host activity then drives
 * the page through setMenuVisibility, setLyricsVisible, updateLyricsPosition and seekToLyricLine,
 * and touching the list pauses auto scrolling for three seconds.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import app.search.adapters.LyricsAdapter;
import app.analytics.AnalyticsTracker;
import lib.app.core.shared.analytics.MusicApi;
import app.analytics.MusicLibrary;
import app.analytics.PlayerController;
import app.billing.BillingManager;
import app.analytics.transport.ImageUrls;
import app.analytics.transport.RequestListener;
import app.analytics.transport.RequestType;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLine;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsLineTypeAdapter;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsResponse;
import uk.co.calnorel.nowmusicplusandroid.objects.LyricsResponseTrack;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.CenterLayoutManager;
import uk.co.calnorel.nowmusicplusandroid.utils.LyricLinePressListener;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.base.BaseFragment;

/**
 * Player fragment for music playback
 */
public class PlayerBarFragment extends BaseFragment implements LyricLinePressListener {
    /**
     * These big-player views are bound only in onActivityCreated when playerSize is 1, so they
     * stay null in the small bar. Methods that touch them either check playerSize or null first,
     * or, like setInfoVisible, showExpandedLayout and showMiniPlayerLayout, must only be called on
     * a big player after that point.
     */
    private View rootView, packshotCardView, lyricsContainer, lyricsLoader, infoContainer;
    private RecyclerView lyricsRecycler;
    private TextView artistSongInfo;
    /**
     * Read from the arguments in onCreateView. 1 selects the big layout with lyrics and 0 the
     * small bar. Any other value inflates the small layout but skips all view binding in
     * onActivityCreated.
     */
    private int playerSize = 0; //small or big 0,1
    /**
     * Holds the last value given to setMenuVisibility, kept even before the fragment is added.
     * onActivityCreated and the search callbacks use it to tell whether this page is the one on
     * show.
     */
    private boolean menuVisible = false;
    /**
     * Index into lyrics of the highlighted line. updateLyricsPosition scrolls and redraws only
     * when its new index differs from this, and seekToLyricLine ignores a press on this line.
     */
    private int currentLyricIndex = 0;
    /**
     * Holds only the lines from the response or the song, without the footer rows showLyrics
     * appends. Seeking and position lookups therefore never land on the publisher or songwriter
     * rows.
     */
    private List<LyricsLine> lyrics = new ArrayList<>();
    /**
     * True while the user is touching, or has just touched, the lyrics list. updateLyricsPosition
     * still moves the highlight but does not scroll.
     */
    private boolean autoScrollLocked = false;
    private CenterLayoutManager layoutManager;
    private LyricsAdapter lyricsAdapter;
    /**
     * Set true by setPlayerState(3) and false by setPlayerState(2). When true,
     * showMiniPlayerLayout hides the packshot instead of shrinking it.
     */
    private boolean miniMode = false;
    private ConstraintLayout constraintLayout, noLyricsContainer;
    private Song song;
    /**
     * Height used for the adapter's spacer. It comes from the arguments and, if that is 0, from
     * the packshot's measured height the first time showLyrics runs.
     */
    private int pagerHeight = 0;
    /**
     * Set when setPlayerState is called while the fragment is not added. The visibility paths then
     * replay the song's stored status once the views can be changed.
     */
    private boolean pendingLyricsUpdate = false;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler scrollLockHandler = new Handler();
    /**
     * Runs 3000 ms after the last ACTION_UP on the lyrics list. The touch listener removes any
     * earlier post before posting again, so only the last lift counts.
     */
    private Runnable scrollUnlockRunnable = () -> {
        NOWLog.logDebug("PlayerBarFragment - scrollLockerHandler ended, autoScroll enabled!");

        autoScrollLocked = false;
    };

    /**
     * Create a PlayerBarFragment object with constructed arguments
     *
     * @param song       Song for this PlayerBarFragment
     * @param playerSize Player size for this PlayerBarFragment
     * @param pagerHeight Lyrics pager height
     * @return New fragment instance
     */
    public static PlayerBarFragment newInstance(Song song, int playerSize, int pagerHeight) {
        // The argument keys must match the ones read in onCreateView and onActivityCreated.
        PlayerBarFragment fragment = new PlayerBarFragment();
        Bundle args = new Bundle();
        args.putParcelable("song", song);
        args.putInt("playerSize", playerSize);
        args.putInt("pagerHeight", pagerHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mini player layout used in Lyrics mode
     * Hides packshot when no lyrics were found
     *
     * @param animated Flag indicating if animation should be applied
     */
    private void showMiniPlayerLayout(boolean animated) {
        // When no lyrics were found the packshot is only hidden, keeping its space, and no layout
        // change or transition is applied.
        if (miniMode) {
            packshotCardView.setVisibility(View.INVISIBLE);
        } else {
            packshotCardView.setVisibility(View.VISIBLE);

            // getDimension returns pixels, and dividing by the display density turns the size back
            // into dp before dpToPx receives it. The same value is used for width and height, so
            // the mini packshot is square.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    (int) Utils.dpToPx(getResources().getDimension(R.dimen.player_artist_image_mini_size) / getResources().getDisplayMetrics().density, activity),
                    (int) Utils.dpToPx(getResources().getDimension(R.dimen.player_artist_image_mini_size) / getResources().getDisplayMetrics().density, activity));
            packshotCardView.setLayoutParams(params);
            // The set is cloned from the current layout so that only the packshot's bias and two
            // connections change, while the rest keeps its present constraints.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.setVerticalBias(R.id.headerPackshotCardView, 0.0F);
            constraintSet.setHorizontalBias(R.id.headerPackshotCardView, 0.0F);
            // Constant 6 is ConstraintSet.START and 3 is TOP, which pins the packshot to the
            // parent's top-start corner. The start margin is the negative of the mini size
            // computed above.
            constraintSet.connect(R.id.headerPackshotCardView, 6, ConstraintSet.PARENT_ID, 6, (int) Utils.dpToPx(-getResources().getDimension(R.dimen.player_artist_image_mini_size) / getResources().getDisplayMetrics().density, activity));
            constraintSet.connect(R.id.headerPackshotCardView, 3, ConstraintSet.PARENT_ID, 3);

            if (animated) {
                AutoTransition transition = new AutoTransition();
                // The lyrics list is hidden for the length of the move and shown again when the
                // move ends, so it is not drawn while the packshot shrinks over it.
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        lyricsContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        lyricsContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }
                });

                transition.setDuration(300);
                // beginDelayedTransition must come before applyTo so the constraint change is
                // captured and animated over 300 ms. When animated is false the change applies at
                // once.
                TransitionManager.beginDelayedTransition(constraintLayout, transition);
            }
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * State for Lyrics mode - loading, lyrics found, NO lyrics found
     *
     * @param status Status if Lyrics mode
     */
    private void setPlayerState(int status) {
        // A fragment that is not added only records that an update is waiting. The status passed
        // in is not kept, and the later replays read song.realmGet$songLyricsStatus() instead.
        if (isAdded()) {
            if (pendingLyricsUpdate) {
                pendingLyricsUpdate = false;
            }
            // Status 2 shows the list, 3 the no-lyrics message, and any other value, including 0
            // and 1, the loader. Each branch hides the other two views, so exactly one of the
            // three is visible.
            switch (status) {
                default:
                    lyricsRecycler.setVisibility(View.GONE);
                    noLyricsContainer.setVisibility(View.GONE);

                    lyricsLoader.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    miniMode = false;
                    lyricsLoader.setVisibility(View.GONE);
                    noLyricsContainer.setVisibility(View.GONE);

                    lyricsRecycler.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    miniMode = true;
                    lyricsRecycler.setVisibility(View.GONE);
                    lyricsLoader.setVisibility(View.GONE);

                    noLyricsContainer.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            pendingLyricsUpdate = true;
        }
    }

    /**
     * Lyrics search, retried by ISRC when a search by artist and title finds nothing
     *
     * @param searchByIsrc If set to false lyrics will be searched by artist and song title
     */
    private void searchLyrics(boolean searchByIsrc) {
        // A new MusicApi and listener are made on every call, so a retry from inside the listener
        // starts a fresh request with its own listener.
        final MusicApi musicLibrary = new MusicApi();
        musicLibrary.setResponseListener(new RequestListener() {
            @Override
            public void onFailure(RequestType requestType, String errorMessage, Object tag) {
                // Only lyrics requests are handled. The rest of the work is posted with
                // runOnUiThread because it changes views and the song.
                if (requestType == RequestType.GET_SONG_LYRICS) {
                    ((BaseActivity) rootView.getContext()).runOnUiThread(() -> {
                        int iterqationCount = 0;
                        // The retry decision rests on the tag value. Anything that is not a
                        // nonzero Integer counts as "no retry".
                        if (tag instanceof Integer) {
                            iterqationCount = ((Integer) tag).intValue();
                        }

                        // A second search by ISRC happens only when the tag is nonzero and the
                        // song has a non-empty ISRC. That search passes flag 0, so a failed ISRC
                        // search does not start another one.
                        if (iterqationCount != 0 && song.getIsrc() != null && !song.getIsrc().isEmpty()) {
                            searchLyrics(true);
                        } else {
                            song.setSongLyricsStatus(3);
                            if (((BaseActivity) rootView.getContext()).getPlayerService() != null && ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper != null) {
                                ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper.updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");
                            }
                            setPlayerState(3);
                            MusicLibrary.getInstance().updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");
                            // Lyrics availability on the activity changes only when this page is
                            // the one on show, so a neighbouring page's result does not switch it.
                            if (isAdded() && menuVisible) {
                                ((BaseActivity) rootView.getContext()).setLyricsAvailable(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(RequestType requestType, String response, Object tag) {
                if (requestType == RequestType.GET_SONG_LYRICS) {
                    try {
                        // Lines are parsed with LyricsLineTypeAdapter. A malformed body throws
                        // JsonSyntaxException or IllegalStateException, and the catch below routes
                        // that into the same retry-or-give-up path as an empty result.
                        LyricsResponse lyricsResponse = new GsonBuilder()
                                .registerTypeAdapter(LyricsLine.class, new LyricsLineTypeAdapter())
                                .setPrettyPrinting()
                                .create()
                                .fromJson(response, LyricsResponse.class);

                        // Lyrics count as found only when the response, its track and a non-empty
                        // line list are all present. An empty list falls to the retry branch.
                        if (lyricsResponse != null && lyricsResponse.track != null && lyricsResponse.track.lines != null && !lyricsResponse.track.lines.isEmpty()) {
                            ((BaseActivity) rootView.getContext()).runOnUiThread(() -> {
                                song.setSongLyricsStatus(2);
                                // The song, the helper and MusicLibrary each get their own
                                // RealmList built from the same parsed lines.
                                song.setSongLyrics(new RealmList<>(lyricsResponse.track.lines.toArray(new LyricsLine[lyricsResponse.track.lines.size()])));
                                song.setCopyRight(lyricsResponse.track.copyright, lyricsResponse.track.writer);

                                if (((BaseActivity) rootView.getContext()).getPlayerService() != null && ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper != null) {
                                    MediaPlayerHelper mediaPlayerHelper = ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper;

                                    mediaPlayerHelper.updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(),
                                            new RealmList<>(lyricsResponse.track.lines.toArray(new LyricsLine[lyricsResponse.track.lines.size()])),
                                            lyricsResponse.track.copyright, lyricsResponse.track.writer);
                                }

                                MusicLibrary.getInstance().updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(),
                                        new RealmList<>(lyricsResponse.track.lines.toArray(new LyricsLine[lyricsResponse.track.lines.size()])),
                                        lyricsResponse.track.copyright, lyricsResponse.track.writer);

                                // Assigned before showLyrics so that updateLyricsPosition and
                                // seekToLyricLine index the parsed lines. The adapter gets a copy
                                // with the footer rows added.
                                lyrics = lyricsResponse.track.lines;

                                showLyrics(song.getSongLyrics(), song.realmGet$copyright(), song.realmGet$writer());

                                setPlayerState(2);
                            });

                            if (isAdded() && menuVisible) {
                                ((BaseActivity) rootView.getContext()).setLyricsAvailable(true);
                            }
                        } else {
                            // The empty-result path applies the same tag rule as onFailure.
                            int iterqationCount = 0;
                            if (tag instanceof Integer) {
                                iterqationCount = ((Integer) tag).intValue();
                            }

                            if (iterqationCount != 0 && song.getIsrc() != null && !song.getIsrc().isEmpty()) {
                                // The retry starts directly on the thread that delivered the
                                // response. Only the give-up branch below is posted to the UI
                                // thread.
                                searchLyrics(true);
                            } else {
                                ((BaseActivity) rootView.getContext()).runOnUiThread(() -> {
                                    song.setSongLyricsStatus(3);
                                    if (((BaseActivity) rootView.getContext()).getPlayerService() != null && ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper != null) {
                                        ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper.updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");
                                    }
                                    MusicLibrary.getInstance().updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");
                                    setPlayerState(3);
                                });

                                if (isAdded() && menuVisible) {
                                    ((BaseActivity) rootView.getContext()).setLyricsAvailable(false);
                                }

                            }
                        }
                    } catch (IllegalStateException | JsonSyntaxException ex) {
                        ((BaseActivity) rootView.getContext()).runOnUiThread(() -> {
                            // The artist, title and raw body are logged so a failed parse can be
                            // matched to its song. Logging happens before any retry, so a song
                            // whose ISRC search also fails to parse logs twice.
                            Crashlytics.log(song.getArtistName() + " " + song.getTitle() + " " + response);

                            int iterqationCount = 0;
                            if (tag instanceof Integer) {
                                iterqationCount = ((Integer) tag).intValue();
                            }

                            if (iterqationCount != 0 && song.getIsrc() != null && !song.getIsrc().isEmpty()) {
                                searchLyrics(true);
                            } else {
                                song.setSongLyricsStatus(3);

                                if (((BaseActivity) rootView.getContext()).getPlayerService() != null && ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper != null) {
                                    ((BaseActivity) rootView.getContext()).getPlayerService().mediaPlayerHelper.updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");
                                }
                                setPlayerState(3);
                                MusicLibrary.getInstance().updateSongLyrics(song.getId(), song.realmGet$songLyricsStatus(), new RealmList<>(), "", "");

                                if (isAdded() && menuVisible) {
                                    ((BaseActivity) rootView.getContext()).setLyricsAvailable(false);
                                }
                            }
                        });
                    }
                }
            }
        });

        // The ISRC form is used only when asked for and the song has a non-empty ISRC; otherwise
        // the search falls back to artist and title. For artist A and title B the query is
        // artistname:A,trackname:B with flag 1. For ISRC X it is isrc:X with flag 0.
        String musixMatchQuery;
        int searchByIsrcFlag;

        if (!searchByIsrc || song.getIsrc() == null || song.getIsrc().isEmpty()) {
            musixMatchQuery = "artistname:" + song.getArtistName() + "," + "trackname:" + song.getTitle();
            searchByIsrcFlag = 1; // search by artist and song title
        } else {
            musixMatchQuery = "isrc:" + song.getIsrc();
            searchByIsrcFlag = 0; // search by isrc
        }

        NOWLog.logDebug("PlayerBarFragment - Search song lyrics by: " + musixMatchQuery);

        musicLibrary.getSongLyrics(musixMatchQuery, searchByIsrcFlag);
    }

    /**
     * Seek player to clicked lyric
     *
     * @param linePosition Index of the pressed lyric line
     */
    @Override
    public void seekToLyricLine(int linePosition) {
        // The press is ignored if it is on the line already highlighted, if the view is gone, if
        // the host is not a BaseActivity, or if the position is past the parsed lines. The footer
        // rows added by showLyrics lie past lyrics.size(), so they never seek.
        if (linePosition != currentLyricIndex && rootView != null && rootView.getContext() instanceof BaseActivity && linePosition < lyrics.size()) {
            LyricsLine line = lyrics.get(linePosition);
            if (line != null) {
                // Lines without a timestamp do not seek. The stored text is whole milliseconds, so
                // a line holding 61500 seeks to 61500 ms, which is 1 min 1.5 s.
                if (line.realmGet$milliseconds() != null && !line.realmGet$milliseconds().isEmpty()) {
                    int newSeekPosition = Integer.valueOf(line.realmGet$milliseconds());
                    ((BaseActivity) rootView.getContext()).seekTo(newSeekPosition);
                }
            }
        }
    }

    /**
     * Display song lyrics
     *
     * @param lyricsLines List of song lyric lines
     * @param publishers  Publisher name
     * @param songwriters Song writers names
     */
    public void showLyrics(List<LyricsLine> lyricsLines, String publishers, String songwriters) {
        // The caller's list is copied so the three footer rows added below never reach the song's
        // stored lyrics or the lyrics field.
        List<LyricsLine> lines = new ArrayList<>(lyricsLines);

        lines.add(new LyricsLine("", ""));
        lines.add(new LyricsLine("Publishers: " + publishers, ""));
        lines.add(new LyricsLine("Songwritters: " + songwriters, ""));

        // A pagerHeight of 0 means none was passed. The packshot's height is used only once it has
        // been laid out, because getHeight returns 0 before that.
        if (pagerHeight == 0 && packshotCardView.getHeight() != 0) {
            pagerHeight = packshotCardView.getHeight();
        }

        lyricsAdapter.setLines(lines);
        // The spacer is half the pager height, for example 400 for a pager of 800, or 100 while no
        // height is known.
        lyricsAdapter.setSpacerHeight(pagerHeight == 0 ? 100 : pagerHeight / 2);
        // The highlight restarts at the first row for each new set of lines.
        lyricsAdapter.setCurrentPosition(0);
        lyricsAdapter.notifyDataSetChanged();
    }

    /**
     * Toggle visibility if Lyrics view
     *
     * @param show Flag indication visibility for Lyrics mode
     */
    public void setLyricsVisible(boolean show) {
        // Only the big player has a lyrics view. The null checks also cover calls that arrive
        // before onActivityCreated has bound the views.
        if (playerSize != 1 || packshotCardView == null || lyricsContainer == null) {
            return;
        }

        if (show) {

            // On a tablet the packshot shrinks into a corner beside the lyrics with animation. On
            // a phone it is hidden but keeps its space.
            if (Utils.isTablet(activity)) {
                showMiniPlayerLayout(true);
            } else {
                packshotCardView.setVisibility(View.INVISIBLE);
            }

            // A status change that arrived while the fragment was not added is applied now, from
            // the song's stored status.
            if (pendingLyricsUpdate) {
                setPlayerState(song.realmGet$songLyricsStatus());
            }
            lyricsContainer.setVisibility(View.VISIBLE);
        } else {
            lyricsContainer.setVisibility(View.GONE);

            // showExpandedLayout makes the packshot visible itself, so the tablet path returns
            // early.
            if (Utils.isTablet(activity)) {
                showExpandedLayout();
                return;
            }
            packshotCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggle visibility of song info
     *
     * @param show Flag indication visibility policy for song info
     */
    public void setInfoVisible(boolean show) {
        // Every call is tracked as a tap, whether it shows or hides the info.
        AnalyticsTracker.getInstance().trackUiInteraction("cta_player_song_info", "Full Screen Player", "Tap");
        if (show) {
            infoContainer.setVisibility(View.VISIBLE);
        } else {
            infoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Update song lyrics position (will set active lyric and do auto scroll to active lyric)
     *
     * @param currentPositionInSeconds Position in seconds
     */
    public void updateLyricsPosition(int currentPositionInSeconds) {
        // Does nothing until lyrics are loaded. The loop counts lines up to the first timed line
        // that starts after the current second, then steps back to the last line that has begun.
        if (lyrics.size() > 0) {
            int newLyricIndex = 0;
            LyricsLine nextLyric = null;

            for (LyricsLine lyric : lyrics) {
                if (lyric.realmGet$milliseconds() != null && !lyric.realmGet$milliseconds().isEmpty()) {
                    // Integer division drops the fraction, so a line at 5999 ms counts as starting
                    // at second 5.
                    int lyricPositionInSeconds = Integer.valueOf(lyric.realmGet$milliseconds()) / 1000;

                    // nextLyric holds the line before this one. If that previous line has no
                    // timestamp, the index steps back once more so the untimed line is not
                    // highlighted ahead of its turn. With lines at 0 s, untimed and 10 s and the
                    // position at 7 s, the loop breaks at 2. This step makes it 1, and the step
                    // after the loop makes it 0.
                    if (currentPositionInSeconds < lyricPositionInSeconds) {
                        if ((nextLyric == null || nextLyric.realmGet$milliseconds() == null || nextLyric.realmGet$milliseconds().isEmpty()) &&
                                newLyricIndex != 0) {
                            newLyricIndex--;
                        }
                        break;
                    }
                }

                nextLyric = lyric;
                newLyricIndex++;
            }

            if (newLyricIndex != 0) {
                newLyricIndex--;
            }

            if (newLyricIndex < 0) {
                newLyricIndex = 0;
            }

            if (newLyricIndex != currentLyricIndex) {
                // The centre of the fully visible rows decides the scroll speed. With rows 10 to
                // 16 visible the centre is 13, so index 18, five rows away, uses fast scroll,
                // while index 15 uses short-step scroll.
                int currentPositionView = (layoutManager.findFirstCompletelyVisibleItemPosition() + layoutManager.findLastCompletelyVisibleItemPosition()) / 2;
                if (Math.abs(newLyricIndex - currentPositionView) > 3) {
                    // While the list is locked the view is not moved, but the highlight and the
                    // index below are still updated, so they are current when scrolling resumes.
                    if (!autoScrollLocked) {
                        layoutManager.setFastScroll(true);
                        lyricsRecycler.smoothScrollToPosition(newLyricIndex);
                    }
                } else {
                    if (!autoScrollLocked) {
                        layoutManager.setShortStepScroll(true);
                        lyricsRecycler.smoothScrollToPosition(newLyricIndex);
                    }
                }

                lyricsAdapter.setCurrentPosition(newLyricIndex);
                lyricsAdapter.notifyDataSetChanged();
                currentLyricIndex = newLyricIndex;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Repeat and shuffle change the queue the page reads; the page has no control of its own for
     * them, so it shows its song name row again (the bar keeps its song's title and artist).
     */
    public void setRepeatMode(int repeatMode) {
        refreshShuffle();
    }

    /**
     * Only the small bar has the song name row. It is shown when the player has a current list,
     * and this method never hides it.
     */
    public void refreshShuffle() {
        if (isAdded() && playerSize == 0 && rootView != null && rootView.findViewById(R.id.ll_song_name) != null
                && activity != null && activity.playerManager != null && activity.playerManager.getCurrentList() != null) {
            rootView.findViewById(R.id.ll_song_name).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the page after the player changed song or queue: the views setMenuVisibility sets
     * for the page's visibility, then the song name row.
     */
    public void update() {
        // menuVisible is the stored flag, so this re-runs the visibility logic without changing
        // whether the page is on show.
        setMenuVisibility(menuVisible);
        refreshShuffle();
    }

    /**
     * Get Song item for current fragment
     */
    public Song getSong() {
        return song;
    }

    /**
     * Expanded layout used during None Lyrics view
     */
    public void showExpandedLayout() {
        // Reverses showMiniPlayerLayout. Width and height 0 mean match constraints, so with start
        // and end on the guidelines, top and bottom on the parent and a 1:1 ratio, the packshot
        // becomes a centred square between the guidelines.
        packshotCardView.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        packshotCardView.setLayoutParams(params);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // 7 is ConstraintSet.END, 6 is START, 3 is TOP and 4 is BOTTOM.
        constraintSet.connect(R.id.headerPackshotCardView, 7, R.id.guideline_end, 7);
        constraintSet.connect(R.id.headerPackshotCardView, 6, R.id.guideline_start, 6);
        constraintSet.connect(R.id.headerPackshotCardView, 3, ConstraintSet.PARENT_ID, 3);
        constraintSet.connect(R.id.headerPackshotCardView, 4, ConstraintSet.PARENT_ID, 4);
        constraintSet.setVerticalBias(R.id.headerPackshotCardView, 0.5f);
        constraintSet.setHorizontalBias(R.id.headerPackshotCardView, 0.5f);
        constraintSet.setDimensionRatio(R.id.headerPackshotCardView, "1:1");
        AutoTransition transition = new AutoTransition();
        transition.setDuration(300);
        // Always animated over 300 ms. beginDelayedTransition comes first so the changes made by
        // applyTo are captured.
        TransitionManager.beginDelayedTransition(constraintLayout, transition);
        constraintSet.applyTo(constraintLayout);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView and playerSize are already set. Without arguments
        // nothing is bound.
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            song = getArguments().getParcelable("song");

            //if small player is selected
            if (playerSize == 0) {
                ((TextView) rootView.findViewById(R.id.itemSongTitle)).setText(song.getTitle());
                ((TextView) rootView.findViewById(R.id.artist_name)).setText(song.getArtistName());
                // The small bar loads the size-200 image URL, with the placeholder shown while
                // loading and on error.
                RequestBuilder<Drawable> packshotRequest = Glide.with(getContext()).load(ImageUrls.getImageUrl200(song.getImageId(), "jpg"));
                RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.error_placeholder_packshot_square).error(R.drawable.error_placeholder_packshot_square);
                packshotRequest.apply(requestOptions).into((ImageView) rootView.findViewById(R.id.artist_image));

                // Opening the full player needs a connection unless the queue came from the
                // offline or online-playlists category.
                rootView.setOnClickListener(view -> {
                    if (MusicApi.hasInternet(((Activity) activity)) || PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) ||
                            PlayerController.isFromCategory(FromCategory.FROM_ONLINE_PLAYLISTS)) {
                        activity.openFullScreenPlayer();
                        activity.setPlayerExpanded(true);
                    }
                });

                // Here the song name row is shown only for users without a subscription when this
                // song is first in the current queue. onCreateView and setMenuVisibility also set
                // it visible.
                if (!BillingManager.hasActiveSubscription() && (activity != null && activity.playerManager != null && activity.playerManager.getCurrentList() != null
                        && activity.playerManager.getCurrentList().indexOf(song) == 0 && rootView.findViewById(R.id.ll_song_name) != null)) {
                    rootView.findViewById(R.id.ll_song_name).setVisibility(View.VISIBLE);
                }

            }
            //if big player is selected
            if (playerSize == 1) {
                if (getContext() != null) {
                    if (rootView.findViewById(R.id.item_player_artist) != null) {
                        ((TextView) rootView.findViewById(R.id.item_player_artist)).setText(song.getArtistName());
                        ((TextView) rootView.findViewById(R.id.item_player_song_name)).setText(song.getTitle());
                    }
                    // The size-300 image is a thumbnail shown while the size-1000 image loads into
                    // the same view. The placeholder and error drawables apply to the full
                    // request.
                    RequestBuilder<Drawable> thumbnail = Glide
                            .with(getContext())
                            .load(ImageUrls.getImageUrl300(song.getImageId(), "jpg"));
                    RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.error_placeholder_packshot_square).error(R.drawable.error_placeholder_packshot_square);
                    RequestBuilder<Drawable> fullRequest = Glide.with(getContext()).load(ImageUrls.getImageUrl1000(song.getImageId(), "jpg"));
                    fullRequest.thumbnail(thumbnail);
                    fullRequest.apply(requestOptions);
                    fullRequest.into((ImageView) rootView.findViewById(R.id.artist_image));
                }

                artistSongInfo = (TextView) rootView.findViewById(R.id.artist_song_info);
                infoContainer = rootView.findViewById(R.id.ll_info_container);
                artistSongInfo.setText(song.getpLine());

                // These fields are set only here. The lyrics and layout methods depend on them and
                // do nothing, or must not be called, before this point.
                packshotCardView = rootView.findViewById(R.id.headerPackshotCardView);

                lyricsContainer = rootView.findViewById(R.id.lyrics_container);
                TextView noLyricsTextView = rootView.findViewById(R.id.tv_lyrics_status);
                lyricsLoader = rootView.findViewById(R.id.pb_lyrics_loader);
                constraintLayout = (ConstraintLayout) rootView.findViewById(R.id.constraint_layout);

                layoutManager = new CenterLayoutManager(getContext());
                layoutManager.setItemPrefetchEnabled(true);

                noLyricsContainer = (ConstraintLayout) rootView.findViewById(R.id.no_lyrics_container);

                lyricsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_lyrics);
                lyricsRecycler.setLayoutManager(layoutManager);
                // The adapter survives a recreated view, so its lines are kept and it is attached
                // to the new list.
                if (lyricsAdapter == null) {
                    lyricsAdapter = new LyricsAdapter(activity, this);
                }
                lyricsRecycler.setAdapter(lyricsAdapter);


                // Mirrors setLyricsVisible and setMenuVisibility for the first draw. A page that
                // is not on show hides both the lyrics and the packshot, and setMenuVisibility
                // restores them when the page comes into view.
                if (rootView.getContext() instanceof BaseActivity && menuVisible) {
                    if (((BaseActivity) rootView.getContext()).isLyricsModeOn()) {
                        if (Utils.isTablet(activity)) {
                            showMiniPlayerLayout(true);
                        } else {
                            packshotCardView.setVisibility(View.INVISIBLE);
                        }

                        if (pendingLyricsUpdate) {
                            setPlayerState(song.realmGet$songLyricsStatus());
                        }
                        lyricsContainer.setVisibility(View.VISIBLE);
                    } else {
                        lyricsContainer.setVisibility(View.GONE);

                        packshotCardView.setVisibility(View.VISIBLE);
                    }
                } else {
                    lyricsContainer.setVisibility(View.GONE);
                    packshotCardView.setVisibility(View.INVISIBLE);
                }

                // Status 2 reuses the stored lyrics, 0 shows the loader and starts a search by
                // artist and title, 1 shows the loader without searching, and any other value
                // shows the no-lyrics message.
                if (song.realmGet$songLyricsStatus() == 2) {
                    setPlayerState(2);

                    lyrics = song.getSongLyrics();
                    showLyrics(song.getSongLyrics(), song.realmGet$copyright(), song.realmGet$writer());
                } else if (song.realmGet$songLyricsStatus() == 0) {
                    setPlayerState(1);
                    searchLyrics(false);
                } else if (song.realmGet$songLyricsStatus() == 1) {
                    setPlayerState(1);
                } else {
                    setPlayerState(3);
                }

                // Only the page on show registers itself with the activity and reports lyrics
                // availability.
                if (menuVisible) {
                    ((BaseActivity) rootView.getContext()).setCurrentPlayerFragment(this);
                    ((BaseActivity) rootView.getContext()).setLyricsAvailable(song.realmGet$songLyricsStatus() == 2);
                }

                // ACTION_DOWN locks auto scroll and ACTION_UP starts the 3000 ms unlock timer.
                // Returning false leaves the event to the list, so touch scrolling still works.
                lyricsRecycler.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        NOWLog.logDebug("PlayerBarFragment - ACTION_DOWN ended, autoScroll disabled!");

                        autoScrollLocked = true;
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        NOWLog.logDebug("PlayerBarFragment - ACTION_UP, autoScroll timer started!");

                        scrollLockHandler.removeCallbacks(scrollUnlockRunnable);
                        scrollLockHandler.postDelayed(scrollUnlockRunnable, 3000);
                    }

                    return false;
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // playerSize is set here, before onActivityCreated reads it. The small layout shows its
        // song name row at once. An unknown size inflates the small layout but keeps playerSize,
        // and missing arguments leave playerSize at 0.
        if (getArguments() != null) {
            playerSize = getArguments().getInt("playerSize");
            if (playerSize == 0) {
                rootView = inflater.inflate(R.layout.fragment_player_bar_small, container, false);
                if (rootView.findViewById(R.id.ll_song_name) != null) {
                    rootView.findViewById(R.id.ll_song_name).setVisibility(View.VISIBLE);
                }
                return rootView;
            } else if (playerSize == 1) {
                // pagerHeight is read only for the big player, where it sizes the lyrics spacer in
                // showLyrics.
                pagerHeight = getArguments().getInt("pagerHeight");

                rootView = inflater.inflate(R.layout.fragment_player_bar_big, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_player_bar_small, container, false);
            }

            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.fragment_player_bar_small, container, false);
            return rootView;
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Stored before the isAdded check, so a value given before the fragment is attached is
        // still used later by onActivityCreated.
        this.menuVisible = menuVisible;

        if (isAdded()) {
            if (playerSize == 1) {
                // All the views used below exist only after onActivityCreated for the big player.
                // An earlier call changes nothing but the stored flag.
                if (rootView != null && rootView.getContext() instanceof BaseActivity && packshotCardView != null && lyricsContainer != null) {
                    if (((BaseActivity) rootView.getContext()).isLyricsModeOn()) {
                        if (Utils.isTablet(activity)) {
                            // Not animated here, unlike in setLyricsVisible, so a page swiped into
                            // view already shows the mini layout.
                            showMiniPlayerLayout(false);
                        } else {
                            packshotCardView.setVisibility(View.INVISIBLE);
                        }

                        if (pendingLyricsUpdate) {
                            setPlayerState(song.realmGet$songLyricsStatus());
                        }
                        lyricsContainer.setVisibility(View.VISIBLE);
                    } else {
                        lyricsContainer.setVisibility(View.GONE);

                        // On a tablet the expanded layout brings back the full-size packshot after
                        // lyrics mode shrank it.
                        if (Utils.isTablet(activity)) {
                            showExpandedLayout();
                        }

                        packshotCardView.setVisibility(View.VISIBLE);

                        // INVISIBLE rather than GONE keeps the info block's space in the layout.
                        if (!((BaseActivity) rootView.getContext()).isSongInfoShown()) {
                            infoContainer.setVisibility(View.INVISIBLE);
                        } else {
                            infoContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    ((BaseActivity) rootView.getContext()).setCurrentPlayerFragment(this);

                    // The page registers itself whenever its views are bound, but reports lyrics
                    // availability only while it is on show. Status 2 means lyrics were found.
                    if (song != null && menuVisible) {
                        if (song.realmGet$songLyricsStatus() == 2) {
                            ((BaseActivity) rootView.getContext()).setLyricsAvailable(true);
                        } else {
                            ((BaseActivity) rootView.getContext()).setLyricsAvailable(false);
                        }
                    }
                }
            } else if (playerSize == 0) {
                // The small bar only keeps its song name row visible.
                if (rootView != null && rootView.findViewById(R.id.ll_song_name) != null) {
                    rootView.findViewById(R.id.ll_song_name).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
