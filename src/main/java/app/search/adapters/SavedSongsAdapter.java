/*
 * Drives a RecyclerView of saved offline songs. Its backing list holds a header entry at index 0,
 * then the songs, then placeholder entries titled "dummyData" that render as instruction rows, and
 * one extra adapter position after the list is used for a footer bar. Binding reflects each song's
 * download, pending-removal and playing state. Taps hand songs to the hosting activity's player,
 * and long presses start drag reordering through the injected drag listener. Preference flags read
 * in the constructor decide whether instruction rows, the shaking hint and the reordering tutorial
 * appear, and dismissing them updates both the fields and the preferences. Reorders, removals and
 * refreshes push the resulting real-song list back to the music library, the fragment and, when
 * playback comes from the offline source, the player.
 */
package app.search.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.BillingManager;
import app.analytics.AnalyticsTracker;
import app.analytics.MusicLibrary;
import app.analytics.NowMusicApi;
import app.analytics.PlayerController;
import app.analytics.transport.ImageUrls;
import app.playlist.adapters.SongListAdapter;
import app.prefs.UserPreferences;
import app.radio.ui.touch.DragStartListener;
import app.radio.ui.touch.ItemTouchHelperAdapter;
import app.radio.ui.touch.ItemTouchViewHolder;
import app.realm.RealmManager;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.nowplayer.MediaPlayerHelper;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.FromCategory;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.LimitedQueue;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.SavedSongsFragment;

/**
 * The songs, removedSongs, pendingRemovals, handler, fragment, context and playingSong members
 * used throughout are not declared here, so they come from the superclass. The overridden drag
 * callbacks onItemMove, onItemDismiss and onItemMoved come from the supertypes.
 */
public class SavedSongsAdapter extends SongListAdapter implements ItemTouchHelperAdapter
{
    /**
     * History of played songs, created lazily with argument 2. playSong reads getFirst as the
     * previously selected song, and updateOfflinePlayback reads getLast to clear the old row's
     * playing flags.
     */
    private LimitedQueue<Song> recentSongs;
    /**
     * Receives startDrag from the long-click listener so that the touch helper begins dragging
     * that row.
     */
    private final DragStartListener dragHelper;
    /**
     * Guards that refreshList checks before it inserts the instruction row after the fifth song
     * and the instruction row at the 200-song limit.
     */
    private boolean dummyAfterFiveAdded = false;
    private boolean dummyAtLimitAdded = false;
    /**
     * Set the first time a header holder is created with the header visible. Together with the
     * disclaimer preference, it hides the header on later creations and binds.
     */
    private boolean headerInstructionsShown = false;
    /**
     * isPremium mirrors the remove-song instructions preference and becomes true when any
     * instruction row's got-it button is tapped; while it is false, the after-five instruction row
     * and the shaking hint on row 5 appear. reordering records that a drag removed the instruction
     * rows, so onItemMoved inserts them again. hasNoOfflineLimit mirrors the limit instructions
     * preference, and tutorialShown mirrors the reordering tutorial preference.
     */
    private boolean isPremium, reordering = false, hasNoOfflineLimit, tutorialShown;
    /**
     * Adapter position whose row hosts the reordering tutorial. Position 3 is the third song
     * because position 0 is the header.
     */
    private int tutorialPosition = 3;
    /**
     * A separate handler for the repeating shake and the delayed instruction-row re-insertion.
     * Calling removeCallbacksAndMessages(null) on it cancels those without touching the inherited
     * handler that runs pending removals.
     */
    private Handler handler2 = new Handler();

    /**
     * Binds this position to header or song depending on it's type
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // The index check keeps the footer position, which has no entry in songs, from being read.
        // A SongViewHolder is only created for view type 1.
        if (holder instanceof SongViewHolder && position < songs.size())
        {
            final SongViewHolder viewHolder = (SongViewHolder) holder;
            final Song currentSong = songs.get(position);
            // Listeners are set again on every bind because holders are recycled, and the captured
            // currentSong must be the song now at this position.
            viewHolder.retryIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // With no network, the fragment shows its paused-download state and the row
                    // keeps its retry icon.
                    if (!NowMusicApi.isNetworkAvailable((Activity) fragment.activity))
                    {
                        ((SavedSongsFragment) fragment).showDownloadPaused();
                    }
                    else {
                        fragment.activity.downloadSong(currentSong);
                        // The song is flagged as downloading so the next bind shows the same
                        // state. The clickable disabler overlay takes taps on the row while the
                        // white spinner runs.
                        currentSong.setDownloading(true);
                        viewHolder.progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.disabler.setVisibility(View.VISIBLE);
                        viewHolder.disabler.setClickable(true);
                        viewHolder.addToPlaylistLayout.setVisibility(View.GONE);
                        viewHolder.retryIcon.setVisibility(View.GONE);
                    }
                }
            });

            viewHolder.addToPlaylistLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is set on the layout found by this same id, so the check passes
                    // for its own clicks.
                    if (v.getId() == R.id.arrow_add_to_playlist) {
                        // When isCancelledSubscriber returns true, the add-to-playlist screen
                        // opens; otherwise the login prompt and login screen are shown. The same
                        // test gates playback on the front layout.
                        if (BillingManager.isCancelledSubscriber()) {
                            Song s;
                            // A song managed by Realm and still valid is copied with
                            // copyFromRealm, so the screen gets a detached object. Any other song
                            // is passed as it is.
                            if (currentSong.isManaged() && currentSong.isValid())
                            {
                                s = RealmManager.getRealm().copyFromRealm(currentSong);
                                // Analytics values tag the action as coming from the offline
                                // playlist, with -1 as the numeric argument.
                                fragment.activity.openAddToPlaylist(s, false, false, "", true, new AnalyticsSongValues(ParentSubcategory.FROM_OFFLINE, "Offline Playlist", Long.valueOf(-1)));

                            } else {
                                fragment.activity.openAddToPlaylist(currentSong, false, false, "", true, new AnalyticsSongValues(ParentSubcategory.FROM_OFFLINE, "Offline Playlist", Long.valueOf(-1)));
                            }
                        } else {
                            fragment.activity.showLoginPrompt(false);
                            fragment.activity.openLoginScreen();
                        }
                    }
                }
            });
            // Rows swiped away but still inside the undo window show the back layout with the song
            // title and an undo control instead of the song details.
            if (removedSongs.contains(currentSong))
            {
                viewHolder.titleRemovedText.setText(currentSong.getTitle());
                viewHolder.undoLayout.setVisibility(View.VISIBLE);
                viewHolder.frontLayout.setVisibility(View.GONE);
                viewHolder.backLayout.setVisibility(View.VISIBLE);

                // A download can still be running while removal is pending, so the spinner and the
                // blocking overlay follow the song's downloading flag here too.
                if (currentSong.realmGet$downloading())
                {
                    viewHolder.progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.disabler.setVisibility(View.VISIBLE);
                    viewHolder.disabler.setClickable(true);

                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.disabler.setVisibility(View.GONE);
                    viewHolder.disabler.setClickable(false);
                }

                viewHolder.undoLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Taking and cancelling the queued removal runnable stops the delayed
                        // deletion. The song then leaves removedSongs and its row is rebound
                        // through indexOf, which switches it back to the front layout.
                        Runnable pendingRemovalRunnable = pendingRemovals.get(currentSong);
                        pendingRemovals.remove(currentSong);
                        if (pendingRemovalRunnable != null)
                        {
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }
                        removedSongs.remove(currentSong);
                        currentSong.setPendingRemoval(false);
                        notifyItemChanged(songs.indexOf(currentSong));

                        AnalyticsTracker.getInstance().trackUiInteraction("cta_undo", "NOW Saved", "Tap");
                    }
                });

            } else {
                // Resets the item view background, because a recycled holder may carry one from an
                // earlier row.
                holder.itemView.setBackground(null);
                viewHolder.frontLayout.setVisibility(View.VISIBLE);
                viewHolder.backLayout.setVisibility(View.GONE);
                viewHolder.titleText.setText(currentSong.getTitle());
                viewHolder.artistText.setText(currentSong.getArtistName());

                // Three exclusive download states. Downloading shows the spinner and hides both
                // actions. Failed shows the retry icon over a clickable overlay. Otherwise the
                // overlay is removed and the add-to-playlist arrow appears.
                if (currentSong.realmGet$downloading())
                {
                    viewHolder.progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.disabler.setVisibility(View.VISIBLE);
                    viewHolder.disabler.setClickable(true);
                    viewHolder.addToPlaylistLayout.setVisibility(View.GONE);
                    viewHolder.retryIcon.setVisibility(View.GONE);
                }
                else if (currentSong.hasFailedToDownload()) // show the retry icon if the download failed
                {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.retryIcon.setVisibility(View.VISIBLE);
                    viewHolder.addToPlaylistLayout.setVisibility(View.GONE);
                    viewHolder.disabler.setVisibility(View.VISIBLE);
                    viewHolder.disabler.setClickable(true);

                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.disabler.setVisibility(View.GONE);
                    viewHolder.disabler.setClickable(false);
                    viewHolder.addToPlaylistLayout.setVisibility(View.VISIBLE);
                    viewHolder.retryIcon.setVisibility(View.GONE);
                }

                // shake the row at position 5 every few seconds until the instructions are dismissed
                if (getRealSongs().size() > 5 && !isPremium && position == 5)
                {
                    // When it has been inserted, the instruction row sits at position 6, so
                    // position 5 is the song directly above it. For example, a header plus seven
                    // songs puts songs one to five at positions 1 to 5 and the instruction row at
                    // 6.
                    final Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    shake.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Each finished shake schedules the next one 5000 ms later on
                            // handler2. The isPremium check stops the loop once the instructions
                            // are dismissed, and clearing handler2 cancels a pending repeat.
                            handler2.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!isPremium) {
                                    viewHolder.frontLayout.startAnimation(shake);
                                    }
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });
                    viewHolder.frontLayout.startAnimation(shake);
                } else {
                    // A recycled holder bound to any other position must not keep a shake started
                    // for row 5.
                    viewHolder.frontLayout.clearAnimation();
                }

                // Same undo handling as in the removed branch, except that the song's
                // pending-removal flag is not cleared here.
                viewHolder.undoLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AnalyticsTracker.getInstance().trackUiInteraction("cta_undo", "NOW Saved", "Tap");

                        Runnable pendingRemovalRunnable = pendingRemovals.get(currentSong);
                        pendingRemovals.remove(currentSong);
                        if (pendingRemovalRunnable != null)
                        {
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }
                        removedSongs.remove(currentSong);
                        notifyItemChanged(songs.indexOf(currentSong));
                    }
                });
                viewHolder.frontLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap on a song that is still downloading does nothing. Otherwise the
                        // analytics values are set on the player before the play is tracked and
                        // playSong runs.
                        if (BillingManager.isCancelledSubscriber()) {
                            if (!currentSong.realmGet$downloading())
                            {
                                fragment.activity.getPlayerController().setAnalyticsValues(new AnalyticsSongValues(ParentSubcategory.FROM_OFFLINE, "Offline Playlist", Long.valueOf(-1)));
                                AnalyticsTracker.getInstance().trackPlayDirect(currentSong, PlayerController.getAnalyticsValues());

                                playSong(currentSong, viewHolder, position);
                            }
                        } else {
                            fragment.activity.showLoginPrompt(false);
                            fragment.activity.openLoginScreen();
                        }
                    }
                });

                if (currentSong != null)
                {
                    // if playing change the background of items
                    // and show the equaliser instead of the packshot
                    if (currentSong.isPlaying() && PlayerController.isFromCategory(FromCategory.FROM_OFFLINE))
                    {
                        // The equalizer replaces the packshot only when the song is flagged as
                        // playing and the player's current source is the offline category.
                        viewHolder.equalizer.setVisibility(View.VISIBLE);
                        viewHolder.packshot.setVisibility(View.INVISIBLE);
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.equalizer.getBackground();

                        // playSong marks a started song as paused, so the frame animation stays
                        // stopped until updateOfflinePlayback clears the paused flag and the row
                        // is rebound.
                        if (!currentSong.isPaused())
                        {
                            frameAnimation.start();

                        } else {
                            frameAnimation.stop();
                        }
                        viewHolder.frontLayout.setBackgroundColor(Utils.getColorCompat(context,R.color.white_12_opacity));

                    } else {
                        viewHolder.equalizer.setVisibility(View.INVISIBLE);
                        viewHolder.packshot.setVisibility(View.VISIBLE);
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.equalizer.getBackground();
                        frameAnimation.stop();
                        // The placeholder and the error drawable are the same square packshot, so
                        // a failed load looks the same as a missing image.
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.drawable.error_placeholder_packshot_square)
                                .error(R.drawable.error_placeholder_packshot_square);

                        // An image id of -1 is treated as no artwork. The Glide request is cleared
                        // first, so a load started for the holder's previous song cannot overwrite
                        // the placeholder later.
                        if (currentSong.getImageId() != -1)
                        {
                            // ImageUrls builds the jpg address from the image id, and Glide loads
                            // it into the packshot with the options above.
                            RequestBuilder<Drawable> request = Glide.with(context).load(ImageUrls.getImageUrl(currentSong.getImageId(), "jpg"));
                            request.apply(options);
                            request.into(viewHolder.packshot);

                        } else {
                            Glide.with(context).clear(viewHolder.packshot);
                            viewHolder.packshot.setImageDrawable(fragment.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
                        }
                        // A transparent background removes the highlight used for a playing row.
                        viewHolder.frontLayout.setBackgroundColor(0);
                    }
                }
            }

            // Only the row at tutorialPosition shows the reordering tutorial, and only until its
            // got-it button is tapped. Every other bind hides the container because holders are
            // reused.
            if (position == tutorialPosition && !tutorialShown)
            {
                viewHolder.tutorialContainer.setVisibility(View.VISIBLE);
                // The tutorial view is looked up inside the container on each bind and given the
                // global background drawable.
                LinearLayout containerLayout = (LinearLayout) viewHolder.tutorialContainer.findViewById(R.id.track_reordering_tutorial);
                containerLayout.setBackground(fragment.activity.getResources().getDrawable(R.drawable.global_background));
                View gotItButton = containerLayout.findViewById(R.id.got_it_btn);
                gotItButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        viewHolder.tutorialContainer.setVisibility(View.GONE);
                        // Both the preference and the field are set. The preference covers
                        // adapters created later, and the field covers rebinding in this one.
                        new UserPreferences(context).setTrackReorderingDemoShown();
                        tutorialShown = true;
                    }
                });

            } else {
                viewHolder.tutorialContainer.setVisibility(View.GONE);
            }

            // A long press starts a drag unless the fragment reports that it is searching. In that
            // case, returning true consumes the press and no drag starts.
            viewHolder.frontLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if ((!((SavedSongsFragment) fragment).isSearching()))
                    {
                        dragHelper.startDrag(viewHolder);

                        // Instruction rows are removed before dragging so that swaps only move
                        // songs. The reordering flag tells onItemMoved to insert them again after
                        // the drop.
                        if (countDummyRows() > 0)
                        {
                            reordering = true;
                            removeDummyRows();
                        }

                        AnalyticsTracker.getInstance().trackUiInteraction("track_reorder", "NOW Saved", "Long Click");

                        // Returning false leaves the long click unconsumed even though the drag
                        // has started.
                        return false;
                    }
                    return true;
                }
            });

        } else if (holder instanceof SavedSongsFooterHolder)
        {
            // Footer visibility depends on the real-song count. updateFooterVisibility applies it
            // after a delay by looking up this holder by position.
            updateFooterVisibility();

        } else if (holder instanceof InstructionsHolder)
        {
            // Instruction rows at positions up to 6 get the remove-song text while the removal
            // instructions have not been dismissed.
            if (!isPremium && position <= 6)
            {
                RelativeLayout background = ((InstructionsHolder) holder).instructionsBackground;

                if (background != null)
                {
                    NowTextView removeSongText = (NowTextView) background.findViewById(R.id.limit_reached_text);

                    if (removeSongText != null)
                    {
                        removeSongText.setText(context.getResources().getString(R.string.not_interested_in_song));
                    }
                }
            }
            // The row at the last index of songs gets the limit message once there are more than
            // 99 real songs and the limit instructions have not been dismissed.
            if (!hasNoOfflineLimit && getRealSongs().size() > 99 && position == songs.size() - 1)
            {
                RelativeLayout background = ((InstructionsHolder) holder).instructionsBackground;

                if (background != null)
                {
                    NowTextView reachedLimitText = (NowTextView) background.findViewById(R.id.limit_reached_text);

                    if (reachedLimitText != null)
                    {
                        reachedLimitText.setText(context.getResources().getString(R.string.reached_offline_track_limit));
                    }
                }
            }

        } else if (holder instanceof SavedSongsHeaderHolder)
        {
            // Hides the header on rebind once the disclaimer has been seen and a header has
            // already been created visible in this adapter.
            if (new UserPreferences(fragment.activity).isSavedSongsDisclaimerShown() && headerInstructionsShown)
            {
                ((SavedSongsHeaderHolder) holder).headerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a ViewHolder depending on the type
     *
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Types 1, 4 and 2 each get their own layout. Any other value, which getItemViewType only
        // produces as 3, inflates an instruction row.
        if (viewType == 1)
        {
            ViewGroup layoutView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_saved_song_new, parent, false);
            return new SongViewHolder(layoutView, fragment.activity);

        } else if (viewType == 4)
        {
            ViewGroup headerViewLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_songs_adapter_header, parent, false);
            return new SavedSongsHeaderHolder(headerViewLayout);

        } else if (viewType == 2)
        {
            ViewGroup footerViewLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_songs_footer, parent, false);
            return new SavedSongsFooterHolder(footerViewLayout);

        } else
        {
            ViewGroup dummyViewLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_my_now_instructions, parent, false);
            return new InstructionsHolder(dummyViewLayout);
        }
    }

    /**
     * Move to position
     *
     * @param fromPosition
     * @param toPosition
     * @return always true
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        // Each call swaps only the two entries named, so a longer drag reaches its target through
        // successive calls.
        NOWLog.logDebug("DRAGGING ITEM FROM POSITION " + fromPosition + " TO POSITION " + toPosition);

        // check we're not swapping with the footer
        if (toPosition == songs.size())
        {
            // The footer position equals songs.size() and has no entry, so a move onto it returns
            // true without changing the list.
            return true;
        }
        // Swapping inside songs keeps the backing list in the order shown on screen.
        // notifyItemMoved animates the row without rebinding it.
        Collections.swap(songs, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDismiss(int position)
    {
    }
    /**
     * Handles dragging to reorder saved playlist
     *
     * @param fromPosition
     * @param toPosition
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition)
    {
        // Runs once the drag ends. If the player is playing from the offline category, it receives
        // the reordered real songs so that the play order matches the screen.
        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE))
        {
            fragment.activity.getPlayerController().playSongs(getRealSongs(), FromCategory.FROM_OFFLINE, 0L, "OFFLINE");
        }
        // The library and the fragment receive getRealSongs, so the header, the instruction rows
        // and songs still downloading are left out of the stored order.
        MusicLibrary.getInstance().replaceSavedSongs(getRealSongs());
        ((SavedSongsFragment) fragment).replaceSongs(getRealSongs());

        if (fragment.activity.getCurrentSongs() != null)
        {
            fragment.activity.getCurrentSongs().size();
        }
        // Clearing handler2 drops any pending shake repeat or earlier re-insertion before a new
        // one is scheduled. Quick successive drops therefore leave only the last scheduled
        // re-insertion pending.
        handler2.removeCallbacksAndMessages(null);
        handler2.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // After 1000 ms, the instruction row returns at index 6, after the header and five
                // songs, if a drag removed it and the removal instructions are still undismissed.
                // With exactly 200 real songs and undismissed limit instructions, the limit row is
                // appended.
                if (reordering && getRealSongs().size() > 5 && !isPremium)
                {
                    songs.add(6, new Song("dummyData", false));
                    notifyItemInserted(6);
                }
                if (!hasNoOfflineLimit && getRealSongs().size() == 200)
                {
                    songs.add(new Song("dummyData", false));
                    notifyItemInserted(songs.size());
                }
                if (fromPosition == tutorialPosition)
                {
                    tutorialPosition = fromPosition;
                }
            }
        }, 1000);

        // Row 3 carries the tutorial, so when it is dragged away, both position 3 and the new
        // position are rebound to move the tutorial view. Posting to the RecyclerView runs these
        // after its current pass instead of during it.
        if (fragment != null && ((SavedSongsFragment) fragment).getRecyclerView() != null)
        {
            if (fromPosition == 3)
            {
                ((SavedSongsFragment) fragment).getRecyclerView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyItemChanged(3);
                        notifyItemChanged(toPosition);
                    }
                });
            }

            // Moving one of the first two songs changes which song sits at position 3, so
            // positions 1 to 3 (start 1, count 3) are rebound.
            if (fromPosition == 1 || fromPosition == 2)
            {
                ((SavedSongsFragment) fragment).getRecyclerView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyItemRangeChanged(1, 3);
                    }
                });
            }
        }
    }


    /**
     * View holder for a saved song row
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
    {
        public RelativeLayout backLayout;
        /**
         * Overlay shown over the row during a download or after a failed one. It is made clickable
         * while shown so that it takes taps on the row.
         */
        public View disabler;
        TextView artistText;
        TextView titleText;
        ImageView packshot;
        ImageView equalizer;
        TextView titleRemovedText;
        ImageView retryIcon;
        ProgressBar progressBar;
        RelativeLayout undoLayout;
        LinearLayout tutorialContainer;
        RelativeLayout addToPlaylistLayout;
        /**
         * frontLayout holds the song details and receives clicks, long clicks and the shake.
         * backLayout is shown instead while a removal is pending.
         */
        private RelativeLayout frontLayout;
        private Context context;

        /**
         * Every child is looked up once so that binding does not search the hierarchy.
         * tutorialContainer and addToPlaylistLayout are searched within frontLayout, and the
         * context is kept for colours in the drag callbacks.
         */
        SongViewHolder(ViewGroup layout, Context c)
        {
            super(layout);
            RelativeLayout swipeLayout = (RelativeLayout) layout.findViewById(R.id.swipe);
            retryIcon = (ImageView) layout.findViewById(R.id.icon_retry_download);
            artistText = (TextView) layout.findViewById(R.id.itemSongArtistName);
            titleText = (TextView) layout.findViewById(R.id.itemSongTitle);
            packshot = (ImageView) layout.findViewById(R.id.itemSongPackshot);
            equalizer = (ImageView) layout.findViewById(R.id.saved_song_equalizer);
            TextView undoButton = (TextView) layout.findViewById(R.id.undo);
            titleRemovedText = (TextView) layout.findViewById(R.id.title_song_removed);
            ImageView undoImage = (ImageView) layout.findViewById(R.id.undo_image);
            disabler = layout.findViewById(R.id.disabler);
            progressBar = (ProgressBar) layout.findViewById(R.id.headerProgressBar);
            undoLayout = (RelativeLayout) layout.findViewById(R.id.undo_layout);
            frontLayout = (RelativeLayout) layout.findViewById(R.id.front);
            backLayout = (RelativeLayout) layout.findViewById(R.id.back);
            tutorialContainer = (LinearLayout) frontLayout.findViewById(R.id.tutorial_container);
            addToPlaylistLayout = (RelativeLayout) frontLayout.findViewById(R.id.arrow_add_to_playlist);
            context = c;
        }

        /**
         * Called when the touch helper picks the row up for dragging. It highlights the row and
         * hides its divider.
         */
        @Override
        public void onItemSelected()
        {
            itemView.setBackgroundColor(Utils.getColorCompat(context, R.color.white_12_opacity));
            itemView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        @Override
        public void onItemClear()
        {
            // A transparent background removes the drag highlight, and the drop shadow view is
            // hidden as well.
            itemView.setBackgroundColor(0);
            // when the item is deselected the divider is shown again
            itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.libraryDropshadowView).setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, because its listeners need the adapter's fragment. Its bar's visibility is
     * later set by updateFooterVisibility and hideFooterBar.
     */
    public class SavedSongsFooterHolder extends RecyclerView.ViewHolder
    {
        public View footerView;
        private RelativeLayout bottomBar;

        public SavedSongsFooterHolder(View view)
        {
            super(view);
            footerView = view;
            bottomBar = (RelativeLayout) footerView.findViewById(R.id.saved_songs_bottom_bar);
            RelativeLayout goToTop = (RelativeLayout) bottomBar.findViewById(R.id.go_to_top);
            RelativeLayout removeAllSongs = (RelativeLayout) bottomBar.findViewById(R.id.remove_all_songs);
            bottomBar.setBackgroundColor(Utils.getColorCompat(fragment.activity, R.color.transparent));

            removeAllSongs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((SavedSongsFragment) fragment).removeAllSongs();
                }
            });

            goToTop.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_go_to_top", "NOW Saved", "Tap");

                    if (((SavedSongsFragment) fragment).getRecyclerView().getAdapter() != null)
                    {
                        // With at least 20 items, the list first jumps to position 20, so the
                        // smooth scroll to 0 that follows animates across about twenty rows rather
                        // than the whole list.
                        if (((SavedSongsFragment) fragment).getRecyclerView().getAdapter().getItemCount() >= 20)
                        {
                            ((SavedSongsFragment) fragment).getRecyclerView().scrollToPosition(20);
                        }
                    }

                    ((SavedSongsFragment) fragment).getRecyclerView().smoothScrollToPosition(0);

                }
            });
        }
    }

    /**
     * An inner class, so it can read and set headerInstructionsShown and reach the fragment's
     * activity for preferences.
     */
    public class SavedSongsHeaderHolder extends RecyclerView.ViewHolder
    {
        public View headerView;
        private RelativeLayout headerLayout;

        public SavedSongsHeaderHolder(View view)
        {
            super(view);
            headerView = view;
            headerLayout = (RelativeLayout) headerView.findViewById(R.id.saved_songs_header);

            // The first header created in this adapter is shown and sets headerInstructionsShown.
            // Later ones are hidden once the disclaimer preference is also set.
            if (new UserPreferences(fragment.activity).isSavedSongsDisclaimerShown() && headerInstructionsShown)
            {
                headerLayout.setVisibility(View.GONE);

            } else
            {
                headerInstructionsShown = true;
                headerLayout.setVisibility(View.VISIBLE);
            }

            View savedSongsHeaderView = headerLayout.findViewById(R.id.saved_songs_header);
            View savedSongsTopContainer = savedSongsHeaderView.findViewById(R.id.saved_songs_top_container);
            View headerButton = savedSongsTopContainer.findViewById(R.id.ok_text);

            headerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // OK hides the header at once and records the disclaimer as seen, which keeps
                    // it hidden on later binds and creations.
                    AnalyticsTracker.getInstance().trackUiInteraction("cta_ok_saved_instructions_header", "NOW Saved", "Tap");
                    headerLayout.setVisibility(View.GONE);
                    new UserPreferences(fragment.activity).setSeenSavedSongsDisclaimer();
                }
            });
        }
    }

    /**
     * Holder for dummyData rows. The same layout serves both the remove-song hint and the
     * track-limit message, and onBindViewHolder sets the text for each.
     */
    public class InstructionsHolder extends RecyclerView.ViewHolder
    {
        public View instructionsView;
        RelativeLayout instructionsBackground, gotItButton;
        ImageView tickImage;
        TextView swipeToRemoveText, gotItText;

        InstructionsHolder(View view)
        {
            super(view);
            instructionsView = view;
            RelativeLayout instructionsLayout = (RelativeLayout) instructionsView.findViewById(R.id.layout_info);
            gotItButton = (RelativeLayout) instructionsLayout.findViewById(R.id.got_it_btn);
            instructionsBackground = (RelativeLayout) instructionsLayout.findViewById(R.id.instructions_background);
            tickImage = (ImageView) instructionsLayout.findViewById(R.id.tick_orange);
            gotItText = (TextView) instructionsLayout.findViewById(R.id.got_it_text);
            TextView reachedLimitText = (TextView) instructionsLayout.findViewById(R.id.limit_reached_text);
            swipeToRemoveText = (TextView) instructionsLayout.findViewById(R.id.swipe_to_remove);

            // Colours and drawables are set in code using the adapter's context.
            instructionsBackground.setBackground(Utils.getDrawableCompat(R.drawable.global_background, context));
            tickImage.setImageDrawable(Utils.getDrawableCompat(R.drawable.tick, context));
            gotItText.setTextColor(Utils.getColorCompat(context, R.color.default_now_pink));
            swipeToRemoveText.setTextColor(Utils.getColorCompat(context, R.color.white));

            gotItButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Setting isPremium stops further shakes and suppresses the after-five row in
                    // refreshList and onItemMoved, whichever instruction row was dismissed.
                    isPremium = true;
                    // remove this instructions row from the list
                    int adapterPosition = getAdapterPosition();
                    // The row just above an instruction row may be the shaking song, so its
                    // animation is cleared if that holder is on screen.
                    if (((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(adapterPosition - 1) instanceof SongViewHolder)
                    {
                        SongViewHolder viewHolder = (SongViewHolder) ((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(adapterPosition - 1);
                        if (viewHolder != null)
                            {
                            // stop the shake animation on the row above
                            viewHolder.frontLayout.clearAnimation();
                        }
                    }

                    // A position equal to the real-song count plus one is treated as the limit
                    // row. For example, with 200 real songs and no other instruction row, the
                    // header at 0 and songs at 1 to 200 put it at 201. Each branch records its own
                    // preference and analytics event.
                    if (adapterPosition == getRealSongs().size() + 1)
                    {
                        new UserPreferences(context).setSavedSongsInfoLimitShown();
                        hasNoOfflineLimit = true;
                        AnalyticsTracker.getInstance().trackUiInteraction("cta_ok_saved_limit_instructions", "NOW Saved", "Tap");

                    } else {
                        AnalyticsTracker.getInstance().trackUiInteraction("cta_ok_remove_song_instructions", "NOW Saved", "Tap");
                        new UserPreferences(context).setMyNowDemoShown();
                    }

                    // getAdapterPosition returns -1 (NO_POSITION) when the holder has no current
                    // position, so the bounds check keeps remove from throwing.
                    if (songs != null && adapterPosition >= 0 && adapterPosition < songs.size())
                    {
                        songs.remove(adapterPosition);
                        notifyItemRemoved(adapterPosition);
                    }
                    // Cancels a pending shake repeat and any delayed instruction-row re-insertion
                    // scheduled by onItemMoved.
                    handler2.removeCallbacksAndMessages(null);
                }
            });
        }
    }

    /**
     * Controls the UI display of user's saved songs
     *
     * @param context
     * @param listener
     * @param songlist
     * @param fragment
     */
    public SavedSongsAdapter(Context context, final DragStartListener listener, ArrayList<Song> songlist, SavedSongsFragment fragment)
    {
        // add songs and header view
        super(context, fragment, songlist);

        new WeakHandler();
        dragHelper = listener;
        // The preference flags are read once here. The dismiss handlers later update the fields
        // together with the preferences.
        isPremium = new UserPreferences(this.context).isMyNowDemoShown();
        hasNoOfflineLimit = new UserPreferences(this.context).isSavedSongsInfoLimitShown();
        tutorialShown = new UserPreferences(this.context).isTrackReorderingDemoShown();

        // The header entry is a placeholder Song recognised by its title. Its fixed id is what
        // getItemId returns for position 0.
        Song header = new Song("HeaderItem", false);
        header.setId(56656312);

        // Inserted at index 0, so every song's adapter position equals its index in songs, and
        // songs start at position 1.
        songs.add(0, header);
    }

    public void setSongs(ArrayList<Song> list)
    {
        // Rebuilds the list with a fresh header entry first. No fixed id is set on this header,
        // and no instruction rows are added.
        songs = new ArrayList<>();
        songs.add(0, new Song("HeaderItem", false));
        songs.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Copies durations from the given list onto listed songs whose duration is missing
     *
     * @param updateList
     */
    public void updateDurations(List<Song> updateList)
    {
        // Only entries whose duration is 0 and that also appear in songs, found with contains and
        // indexOf equality, are considered. A duration is written only when the value read is
        // positive.
        for (final Song song : updateList)
        {
            if (song.getSongDuration() == 0)
            {
                if (this.songs.contains(song))
                {
                    int updatedDuration = updateList.get(updateList.indexOf(song)).getSongDuration();
                    if (updatedDuration > 0)
                    {
                        this.songs.get(this.songs.indexOf(song)).setSongDuration(updatedDuration);
                    }
                }
            }
        }
    }

    /**
     * Used when you tap on the track
     *
     * @param song
     * @param viewHolder1
     * @param pos
     */
    private void playSong(Song song, SongViewHolder viewHolder1, int pos)
    {
        // Created on first use with argument 2. The holder check comes after this, so a null
        // holder returns only once the queue exists.
        if (recentSongs == null) recentSongs = new LimitedQueue<>(2);

        if (viewHolder1 == null) return;
        PlayerController playerController = fragment.activity.playerController;
        if (playerController != null)
        {
            // Tapping the song that is already playing from the offline source returns early, so
            // playback is not restarted.
            if (playerController.getPlayingSong() != null)
            {
                if (fragment.activity.playerController.getPlayingSong().getId() == song.getId() && PlayerController.isFromCategory(FromCategory.FROM_OFFLINE))
                {
                    // don't replay it
                    return;
                }
            }
        }

        // For a song not yet playing, getFirst of recentSongs is taken as the previously selected
        // song. Its flag is cleared, and if its row is on screen, the equalizer, packshot and
        // background are reset directly instead of waiting for a rebind.
        if (!song.isPlaying())
        {
            // change the background colour of previously selected item
            recentSongs.add(song);

            if (recentSongs.getFirst() != null)
            {
                Song previousSong = recentSongs.getFirst();

                previousSong.setPlaying(false);

                SongViewHolder oldTrackHolder = null;

                if (((SavedSongsFragment)fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.indexOf(previousSong)) instanceof SongViewHolder)
                {
                    oldTrackHolder = (SongViewHolder) ((SavedSongsFragment)fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.indexOf(previousSong));
                }
                if (oldTrackHolder != null)
                {
                    oldTrackHolder.equalizer.setVisibility(View.INVISIBLE);
                    oldTrackHolder.packshot.setVisibility(View.VISIBLE);
                    AnimationDrawable frameAnimation = (AnimationDrawable) oldTrackHolder.equalizer.getBackground();
                    frameAnimation.stop();
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.error_placeholder_packshot_square)
                            .error(R.drawable.error_placeholder_packshot_square);

                    // Without an image id, the packshot keeps whatever it already showed.
                    if (previousSong.getImageId() != -1)
                    {
                        RequestBuilder<Drawable> request = Glide.with(context).load(ImageUrls.getImageUrl(previousSong.getImageId(), "jpg"));
                        request.apply(options);
                        request.into(oldTrackHolder.packshot);
                    }
                    oldTrackHolder.frontLayout.setBackgroundColor(0);
                }
            }
        }

        // change field previously selected song to this one
        addToRecent(song);

        // onSongPlay is called only when the fragment is a SavedSongsFragment.
        if (fragment instanceof SavedSongsFragment)
        {
            fragment.onSongPlay(song);
        }

        // The entry at pos, not indexOf(song), is marked playing and paused, so the caller's
        // position must index this song in songs. The bind then shows the equalizer stopped until
        // updateOfflinePlayback marks the song unpaused.
        songs.get(pos).setPlaying(true);
        songs.get(pos).setPaused(true);

        notifyItemChanged(pos);
        this.playingSong = song;
    }

    private void addToRecent(Song song)
    {
        if (recentSongs != null)
        {
            recentSongs.add(song);
        }
    }

    /**
     * Checks if this position is the footer
     *
     * @param position
     * @return true if last item
     */
    private boolean isFooterPosition(int position)
    {
        // getItemCount adds one, so songs.size() is the footer. For example, a header plus 7 songs
        // gives positions 0 to 7 from songs and 8 for the footer.
        return position == songs.size(); // this is the last position of adapter
    }

    /**
     * Checks whether this position is the header or not
     *
     * @param position
     * @return true if the first item
     */
    private boolean isHeaderPosition(int position)
    {
        return position == 0;
    }

    /**
     * Checks whether this position is a dummyScreen case
     *
     * @param position
     * @return true if dummy item
     */
    private boolean isDummyPosition(int position)
    {
        // Position 0 is excluded, so the header is never treated as an instruction row. Positions
        // out of range, including the footer, return false.
        if (position > 0 && position < songs.size())
        {
            if (songs.get(position).getTitle().equals("dummyData")) return true;
            return false;
        }
        return false;
    }

    /**
     * Get real songs (i.e. without the header, dummy data and songs still downloading)
     *
     * @return
     */
    public ArrayList<Song> getRealSongs()
    {
        // Filters by title and by the downloading flag, building a new list on each call. Several
        // methods call it more than once, and each call walks all of songs.
        ArrayList<Song> realSongs = new ArrayList<>();
        for (Song song : songs)
        {
            if (!song.getTitle().equals("dummyData") && !song.getTitle().equals("HeaderItem") && !song.realmGet$downloading())
            {
                realSongs.add(song);
            }
        }
        return realSongs;
    }

    /**
     * Get number of dummy rows in the list
     *
     * @return
     */
    private int countDummyRows()
    {
        int count = 0;
        for (Song s : songs)
        {
            if (s.getTitle().equals("dummyData"))
            {
                count++;
            }
        }
        return count;
    }

    public void updateFooterVisibility()
    {
        // Runs 500 ms later so the footer holder exists after the current layout; if the footer is
        // off screen, nothing changes. For example, 9 real songs hide the bar and 10 show it.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.size()) instanceof SavedSongsFooterHolder)
                {
                    SavedSongsFooterHolder viewHolder = (SavedSongsFooterHolder) ((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.size());
                    if (viewHolder != null)
                    {
                        if (viewHolder.bottomBar != null)
                        {
                            int realSongsSize = getRealSongs().size();

                            // set the visibility of the bottom bar
                            int visibility = realSongsSize < 10 ? View.GONE : View.VISIBLE;
                            viewHolder.bottomBar.setVisibility(visibility);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Add a song that is being downloaded to the list
     *
     * @param song
     */
    public void addDownloadingSong(Song song)
    {
        // With more than 100 real songs, new downloads are not listed. Existing songs are matched
        // by id here, not by equality.
        if (getRealSongs().size() > 100) return;

        boolean songAlreadyExists = false;
        for (Song songFromMap : songs)
        {
            if (song != null && songFromMap.getId() == song.getId())
            {
                songAlreadyExists = true;
                break;
            }
        }

        // A new song raises the fragment's pending and maximum counters, is flagged as downloading
        // and unsaved, and is appended.
        if (!songAlreadyExists)
        {
            ((SavedSongsFragment) fragment).pendingCount++;
            ((SavedSongsFragment) fragment).maxCount++;

            if (song != null)
            {
                song.setDownloading(true);
                song.setSaved(false);
                // A header is created first when the list is empty, so the appended song still
                // starts at index 1.
                if (songs.size() == 0)
                {
                    songs.add(0, new Song("HeaderItem", false));
                }
                songs.add(song);
            }
            notifyItemInserted(songs.size() - 1);

        } else {
            // instead of re-adding it if the song already exists just modify the existing one
            if (songs != null && songs.contains(song))
            {
                // This path finds the song by equality through contains and indexOf, while the
                // duplicate test above compared ids.
                songs.get(songs.indexOf(song)).setDownloading(true);
                songs.get(songs.indexOf(song)).setSaved(false);
                notifyItemChanged(songs.indexOf(song));
            }
        }
    }

    /**
     * Plays the song and opens its menu when playing offline
     */
    public void openSongMenu(Song song)
    {
        // Acts only when the player's source is the offline category and the fragment is attached
        // to an activity.
        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) && fragment.getActivity() != null)
        {
            ((BaseActivity) fragment.getActivity()).getPlayerController().playSong(song);
            ((BaseActivity) fragment.getActivity()).showSongMenu(song);
        }
    }

    /**
     * Refresh the list of saved songs
     */
    public void refreshList(boolean userTapped)
    {
        // The list is rebuilt from the library only while the fragment reports no pending
        // downloads, so songs still downloading are not dropped.
        if (((SavedSongsFragment) fragment).getPendingCount() == 0)
        {
            // compare with the saved songs in the library
            ArrayList<Song> pendingSongs = new ArrayList<>();
            pendingSongs.addAll(MusicLibrary.getInstance().getSavedSongs());

            // A rebuild happens when counts differ. For example, 12 real songs shown while the
            // library holds 13 gives a new list with the header first; instruction rows are then
            // added again by the checks below when their conditions hold.
            if (getRealSongs().size() != pendingSongs.size())
            {
                songs.clear();
                songs.add(0, new Song("HeaderItem", false));
                songs.addAll(MusicLibrary.getInstance().getSavedSongs());
                notifyItemRangeChanged(0, songs.size());
            }
        }

        // refresh the songs in the saved playlist layout to check they're all updated
        this.playingSong = fragment.activity.getPlayerController().getPlayingSong();
        // If the player's current song is flagged as playing here but differs by id from the
        // playing song, its playing flag is cleared and its row rebound so it stops showing the
        // equalizer.
        Song currentSong = fragment.activity.getPlayerController().getCurrentSong();

        if (songs.contains(currentSong))
        {
            if (songs.get(songs.indexOf(currentSong)).isPlaying())
            {
                if (playingSong != null && currentSong != null &&
                        playingSong.getId() != currentSong.getId())
                {
                    songs.get(songs.indexOf(currentSong)).setPlaying(false);
                    notifyItemChanged(songs.indexOf(currentSong));
                }
            }
        }

        // Instruction rows are added as in onItemMoved. One goes at index 6, after the header and
        // five songs, while the removal instructions are undismissed. Another goes at the end at
        // exactly 200 real songs while the limit instructions are undismissed.
        if (!isPremium && !dummyAfterFiveAdded && getRealSongs().size() > 5)
        {
            songs.add(6, new Song("dummyData", false));
            notifyItemInserted(6);
        }

        if (!hasNoOfflineLimit && !dummyAtLimitAdded && getRealSongs().size() == 200)
        {
            songs.add(new Song("dummyData", false));
            notifyItemInserted(songs.size());
        }
        // Rebinds every list row, then updates the footer and the fragment's empty state.
        notifyItemRangeChanged(0, songs.size());
        updateFooterVisibility();
        ((SavedSongsFragment) fragment).setEmptyState(false);
    }

    /**
     * The header is inserted after the replacements but still at index 0, so it ends up first. No
     * instruction rows are added.
     */
    public void replaceSongs(ArrayList<Song> replacements)
    {
        songs.clear();
        songs.addAll(replacements);
        songs.add(0, new Song("HeaderItem", false));
        notifyDataSetChanged();
    }

    /**
     * Plays the song and opens its menu when playing from online playlists
     *
     * @param song
     * @param position
     */
    public void addToPlaylist(Song song, int position)
    {
        // The category check compares against position as the id. Nothing happens unless that
        // matches and the fragment has an activity.
        if (PlayerController.isFromCategoryWithId(FromCategory.FROM_ONLINE_PLAYLISTS, position))
        {
            if (fragment.getActivity() != null)
            {
                ((BaseActivity) fragment.getActivity()).getPlayerController().playSong(song);
                ((BaseActivity) fragment.getActivity()).showSongMenu(song);
            }
        }
    }

    /**
     * Marks any downloads that fail as such
     *
     * @param song
     */
    public void markDownloadFailed(Song song)
    {
        // Marks the failure and ends downloading, so the bind shows the retry icon over the
        // overlay.
        if (songs.contains(song))
        {
            songs.get(songs.indexOf(song)).setHasFailedToDownload(true);
            songs.get(songs.indexOf(song)).setDownloading(false);
            notifyItemChanged(songs.indexOf(song));
        }
    }

    public void clearDownloadState(Song song)
    {
        // Clears both flags without notifying, so the row shows the change only at its next bind.
        if (songs.contains(song))
        {
            songs.get(songs.indexOf(song)).setHasFailedToDownload(false);
            songs.get(songs.indexOf(song)).setDownloading(false);
        }
    }

    public void markDownloaded(Song song)
    {
        for (Song s : songs)
        {
            // Matches by id and stops at the first match. The footer is refreshed because the
            // real-song count grows when a song stops downloading.
            if (s.getId() == song.getId())
            {
                s.setDownloading(false);
                s.setSaved(true);
                notifyItemChanged(songs.indexOf(s));
                break;
            }
        }
        updateFooterVisibility();
    }

    public ArrayList<Song> removeDuplicateSongs()
    {
        return songs;
    }

    @Override
    public int getItemCount()
    {
        // One more than songs, for the footer row.
        return songs.size() + 1;
    }

    /**
     * Keys handled based on their position in the list
     *
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position)
    {
        // Returns the song id for list positions and 0 for the footer. The header returns the id
        // set in the constructor.
        if (position < songs.size())
        {
            return songs.get(position).getId();
        }
        else {
            return (long) 0;
        }
    }

    /**
     * Get the different view types: 1 song, 2 footer, 3 dummy row, 4 header
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position)
    {
        // The footer is tested first because its position lies past the end of songs. Instruction
        // rows are recognised by title, and position 0 is the header.
        if (isFooterPosition(position))
        {
            return 2;
        }

        if (isDummyPosition(position))
        {
            return 3;
        }

        if (isHeaderPosition(position))
        {
            return 4;
        }
        else {
            return 1;
        }
    }

    public void hideFooterBar()
    {
        // Hides the bar at once, but only if the footer holder is currently attached.
        if (((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.size()) instanceof SavedSongsFooterHolder)
        {
            SavedSongsFooterHolder viewHolder = (SavedSongsFooterHolder) ((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(songs.size());
            if (viewHolder != null && viewHolder.bottomBar != null)
            {
                viewHolder.bottomBar.setVisibility(View.GONE);
            }
        }
    }

    public void markCurrentPlaying()
    {
        // Marks the player's playing song as playing and paused, matching how playSong leaves a
        // newly started row.
        Song playingSong = fragment.activity.getPlayerController().getPlayingSong();

        if (playingSong != null)
        {
            if (songs.contains(playingSong))
            {
                songs.get(songs.indexOf(playingSong)).setPlaying(true);
                songs.get(songs.indexOf(playingSong)).setPaused(true);
                notifyItemChanged(songs.indexOf(playingSong));
            }
        }
    }

    public void updateOfflinePlayback()
    {
        // Runs only when the player's source is the offline category.
        if (fragment != null && PlayerController.isFromCategory(FromCategory.FROM_OFFLINE))
        {
            if (recentSongs == null) recentSongs = new LimitedQueue<>(2);

            Song currentSong = null;
            if (fragment.activity != null)
            {
                if (fragment.activity.getPlayerController() != null)
                {
                        currentSong = fragment.activity.getPlayerController().getPlayingSong();
                }
            }

            // With no playing song, the first entry of songs (index 0) is flagged as playing and
            // recorded in recentSongs.
            if (null == currentSong)
            {
                if (songs != null && songs.size() > 0)
                {
                    currentSong = songs.get(0);
                    currentSong.setPlaying(true);
                    currentSong.setPaused(false);
                    recentSongs.add(currentSong);
                    notifyItemChanged(0);
                }
            }

            // The current song is flagged as playing and unpaused, which starts its equalizer on
            // rebind. The last recorded song, if it is a different object, is cleared and rebound,
            // and then the current song is recorded.
            if (currentSong != null)
            {
                currentSong.setPlaying(true);
                currentSong.setPaused(false);
                notifyItemChanged(songs.indexOf(currentSong));

                if (recentSongs != null && recentSongs.size() > 0 && recentSongs.getLast() != null)
                {
                    if (currentSong != recentSongs.getLast())
                    {
                        recentSongs.getLast().setPlaying(false);
                        recentSongs.getLast().setPaused(false);
                        notifyItemChanged(songs.indexOf(recentSongs.getLast()));
                    }
                }
                if (recentSongs == null) recentSongs = new LimitedQueue<>(2);
                recentSongs.add(currentSong);
            }

            if (fragment.activity != null)
            {
                if (fragment.activity.getPlayerController() != null)
                {
                    if (fragment.activity.getPlayerController().player != null)
                    {
                        // playlistEnded is a static flag on MediaPlayerHelper. When it is set,
                        // playback is paused and the flag is reset, so this happens once per end.
                        if (MediaPlayerHelper.playlistEnded)
                        {
                            fragment.activity.getPlayerController().pausePlaybackIfPlaying();
                            MediaPlayerHelper.playlistEnded = false;
                        }
                    }
                }
            }
        }
    }

    public void removeDummyRows()
    {
        // Counts the instruction rows first, then removes one per pass from the front. Each
        // removal is notified at its own index, so RecyclerView animates each row out.
        int numRowsToRemove = 0;
        for (int i = 0; i < songs.size(); i++)
        {
            if (songs.get(i).getTitle().equals("dummyData"))
            {
                numRowsToRemove++;
            }
        }
        while (numRowsToRemove > 0)
        {
            for (int i = 0; i < songs.size(); i++)
            {
                if (songs.get(i).getTitle().equals("dummyData"))
                {
                    songs.remove(i);
                    notifyItemRemoved(i);
                    numRowsToRemove--;
                    break;
                }
            }
        }
    }

    public void onSongClicked(SongViewHolder viewHolder, Song song)
    {
        // Ignores songs still downloading. A song not found in songs is played with index 0.
        if (viewHolder != null && viewHolder.frontLayout != null)
        {
            if (!song.realmGet$downloading())
            {
                int index = 0;
                if (songs != null && songs.contains(song))
                {
                    index = songs.indexOf(song);
                }
                playSong(song, viewHolder, index);
            }
        }
    }

    /**
     * Set saved state to false and remove from the saved songs screen
     *
     * @param song
     */
    @Override
    public void onSongRemoved(Song song, int position)
    {
        ((SavedSongsFragment) fragment).onSongRemoved2(song);
        // The library drops the song and the song is flagged as unsaved before the fragment
        // deletes it. The notification is refreshed if a player exists.
        MusicLibrary.getInstance().removeSavedSong(song);

        song.setSaved(false);
        ((SavedSongsFragment) fragment).deleteSong(song);

        if (fragment.activity.getPlayerController().player != null)
        {
            fragment.activity.getPlayerController().player.updateNotification();
        }

        // pick the next song if the removed one was playing offline
        boolean shouldPlayNext = false;
        Song nextSong = null;

        // A next song is chosen only when the removed song was playing from the offline source:
        // the entry now at the same position if there is one, otherwise the first real song,
        // otherwise none.
        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE) && song.isPlaying())
        {
            shouldPlayNext = true;
            if (position < songs.size())
            {
                // play song that's currently in this position
                nextSong = songs.get(position);
                fragment.activity.playingIndex = -1;

            } else {

                if (getRealSongs().size() > 0)
                {
                    // the removed song was the last one, so go back to the first offline song
                    nextSong = getRealSongs().get(0);
                }
            }
        }

        // check if the list is now empty
        ((SavedSongsFragment) fragment).refreshEmptyState(true);
        updateFooterVisibility();
        // For offline playback, the activity drops the song from its offline list and the player's
        // queueSong is called with it.
        if (PlayerController.isFromCategory(FromCategory.FROM_OFFLINE))
        {
            fragment.activity.removeOfflineSong(song);
            fragment.activity.getPlayerController().queueSong(song);

            if (shouldPlayNext)
            {
                // An instruction row at that position is never played. In that case, or when there
                // is no next song, playback is stopped and the player reset.
                if (nextSong != null && !nextSong.getTitle().equals("dummyData"))
                {
                    fragment.activity.playSong(nextSong);
                    if (fragment.activity.getPlayerController().player != null)
                    {
                        fragment.activity.getPlayerController().player.updateNotification();
                    }
                    fragment.activity.enqueueSong(nextSong);
                }
                // nothing left to play, so stop playback
                else if (shouldPlayNext) {
                    fragment.activity.stopCurrentSong();
                    fragment.activity.resetPlayer();
                    fragment.activity.playerController.stopAndReset();
                }
            }

            // After 200 ms, if real songs remain, the player is given them as the offline list.
            // The handler then clears its own queue.
            final WeakHandler delayHandler = new WeakHandler();
            delayHandler.postDelayed(() -> {
                if (getRealSongs().size() > 0)
                {
                    // this is now playing offline
                    fragment.activity.getPlayerController().playSongs(getRealSongs(), FromCategory.FROM_OFFLINE, 0L, "OFFLINE");
                }
                delayHandler.removeCallbacksAndMessages((Object) null);
            }, 200L);
        }

        // With the limit instructions dismissed and 200 or more real songs, only the footer row is
        // rebound.
        if (hasNoOfflineLimit && getRealSongs().size() > 199)
        {
            // refresh the footer row
             notifyItemChanged(songs.size());

        } else {
            if (getRealSongs().size() > 190)
            {
                // Otherwise, above 190 real songs, the last nine entries are scanned from the end
                // and the first instruction row found is removed. For example, a songs size of 202
                // scans indices 201 down to 193.
                for (int i = songs.size() - 1; i > songs.size() - 10; i--)
                {
                    if (songs.get(i).getTitle().equals("dummyData"))
                    {
                        songs.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }
    }

    public void refreshHeaderState()
    {
        int adapterPosition = 0;
        // Shows the fragment's formatted total duration through the activity's displayer, but only
        // while the header holder at position 0 is attached.
        if (((SavedSongsFragment) fragment).getRecyclerView().findViewHolderForAdapterPosition(adapterPosition) instanceof SavedSongsHeaderHolder)
        {
            fragment.activity.getNavigator().getDisplayer().showTotalDuration(((SavedSongsFragment) fragment).formatTotalDuration());
        }
    }
}
