/*
 * Lists the user's playlists inside the add-to-playlist dialog, with one trailing footer row that
 * starts a new playlist. Each playlist row gets a colour from a four-colour cycle and a horizontal
 * strip of up to 20 song packshots. Tapping a row's title adds the dialog's song to that playlist
 * inside a Realm transaction, then dismisses the dialog and sends the playlist's full list of
 * track ids to the playlist manager. The footer opens a new-playlist dialog carrying the same
 * song, unless 50 or more playlists already exist.
 */
package app.search.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

import app.playlist.adapters.SongPackshotAdapter;
import app.realm.RealmManager;
import app.dialogs.NewPlaylistDialog;
import app.dialogs.PlaylistsDialog;
import app.analytics.AnalyticsTracker;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.customviews.NowTextView;
import uk.co.calnorel.nowmusicplusandroid.objects.OnlinePlaylist;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.NOWLog;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class PlaylistsDialogAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;
    private List<OnlinePlaylist> playlists;
    /**
     * Dismissed after a song is added. The footer holder's constructor also sets a tap on the
     * footer to dismiss it, until binding replaces that listener.
     */
    private PlaylistsDialog dialog;
    /**
     * The song being offered: it is checked against each playlist's tracks and passed on to the
     * new-playlist dialog.
     */
    private Song song;

    public PlaylistsDialogAdapter(BaseActivity activity, List<OnlinePlaylist> playlists, PlaylistsDialog dialog, Song song) {

        this.playlists = playlists;
        this.activity = activity;
        this.dialog = dialog;
        this.song = song;
    }

    /**
     * Tints the card and lays a gradient built from the same colour over it, so card and gradient
     * always match.
     */
    private void applyPlaylistColor(PlaylistViewHolder2 viewHolder, int color) {
        viewHolder.card.setCardBackgroundColor(color);
        viewHolder.gradient.setImageDrawable(Utils.createSwipeGradient(activity, color));
    }


    @Override
    public int getItemCount() {
        // Adds one row beyond the playlists for the footer, so an empty list still shows the
        // footer on its own.
        return playlists.size() + 1;
    }

    // The last position holds the "create new playlist" footer
    @Override
    public int getItemViewType(int position) {
        if (position == playlists.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PlaylistViewHolder2) {
            final PlaylistViewHolder2 viewHolder = (PlaylistViewHolder2) holder;
            final OnlinePlaylist playlist = playlists.get(position);

            // Colours repeat every four rows: position 5 gives 5 % 4 = 1 and so the second
            // playlist colour.
            switch (position % 4) {
                case 0:
                    applyPlaylistColor(viewHolder, activity.getResources().getColor(R.color.playlist_color_1));
                    break;
                case 1:
                    applyPlaylistColor(viewHolder, activity.getResources().getColor(R.color.playlist_color_2));
                    break;
                case 2:
                    applyPlaylistColor(viewHolder, activity.getResources().getColor(R.color.playlist_color_3));
                    break;
                case 3:
                    applyPlaylistColor(viewHolder, activity.getResources().getColor(R.color.playlist_color_4));
                    break;
            }

            viewHolder.title.setText(playlist.getName());


            // Copies at most the first 20 songs into a new list for the packshot strip, so a
            // playlist of 35 songs yields 20 and one of 3 yields 3.
            ArrayList<Song> songs = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                if (playlist.getPlaylistSongs().size() > i) {
                    songs.add(playlist.getPlaylistSongs().get(i));
                }
            }

            // Only a playlist with at least 20 songs fills the list, so only those get two
            // horizontal rows; 19 songs or fewer stay on a single row.
            if (songs.size() < 20 ) {
                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
                viewHolder.tracks.setLayoutManager(mLayoutManager);

            } else {
                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(activity, 2, RecyclerView.HORIZONTAL, false);
                viewHolder.tracks.setLayoutManager(mLayoutManager);
            }

            SongPackshotAdapter playlistsAdapter = new SongPackshotAdapter(activity, songs);
            viewHolder.tracks.setAdapter(playlistsAdapter);

            viewHolder.title.setOnClickListener(view -> {
                // A song already in the playlist is refused with an alert, and nothing is written.
                if (playlist.getTracks().contains(song)) {
                    String title = activity.getResources().getString(R.string.unable_to_add_song_title);
                    String message = activity.getResources().getString(R.string.unable_to_add_song_message);
                    activity.showAlertDialog(title, message);
                } else {

                    final long id = song.getId();
                    RealmManager.getRealm().executeTransaction(realm -> {
                        // When the song has an image, the image's id is copied into the song's
                        // imageId field before the song is stored.
                        if (song.getImage() != null) {
                            song.setImageId((int) song.getImage().realmGet$id());
                        }
                        // Prefers the Realm copy of a song with the same id. Only when none exists
                        // is the passed song itself added to the playlist's tracks.
                        RealmQuery<Song> query = realm.where(Song.class);
                        query.equalTo("id", id);
                        Song song2 = query.findFirst();
                        if (song2 == null) {
                            playlist.getTracks().add(song);
                        } else {
                            playlist.getTracks().add(song2);
                        }
                        AnalyticsTracker.getInstance().trackAddToPlaylist(song);
                        NOWLog.logDebug("PlaylistsDialogAdapter - song added to playlist");
                    });

                    // These steps run after executeTransaction returns, so the id array below
                    // already includes the newly added song.
                    dialog.dismiss();
                    activity.showPlaylistMessage(false, true, playlist.getName());
                    // Collects every track id in playlist order and hands the array to the
                    // playlist manager under the playlist's UUID. For example, tracks with ids 7,
                    // 12 and 3 give {7, 12, 3}.
                    long[] xdf = new long[playlist.getTracks().size()];
                    int i = 0;
                    for (Song s : playlist.getTracks()) {
                        xdf[i] = s.getId();
                        i++;
                    }
                    activity.getFragmentProvider().getPlaylistManager().updatePlaylistTracks(playlist.getUUID(), xdf);
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).itemView.setOnClickListener(view -> {

                // The tap is tracked whether or not the limit allows a new playlist.
                AnalyticsTracker.getInstance().trackEvent("cta_create_new_playlist", "Track Options", "Tap");
                // With up to 49 existing playlists another may be created; at 50 or more an alert
                // is shown instead.
                if (playlists.size() < 50) {
                    NewPlaylistDialog newDialog = new NewPlaylistDialog();
                    Bundle bundle = new Bundle();
                    // The song goes to the new dialog as a parcelable argument, so it travels with
                    // the dialog that creates the playlist.
                    bundle.putParcelable("song", song);
                    AnalyticsTracker.getInstance().setSelectedSong(song);
                    AnalyticsTracker.getInstance().trackAddToPlaylist(song);
                    newDialog.setArguments(bundle);
                    newDialog.show(activity.getSupportFragmentManager(), "CreatePlaylistDialog");
                } else {
                    String title = activity.getResources().getString(R.string.too_many_playlists_title);
                    String message = activity.getResources().getString(R.string.too_many_playlists_message);
                    activity.showAlertDialog(title, message);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 2 comes only from the last position in getItemViewType; every other type gets a
        // playlist row.
        if (viewType == 2) {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer_playlists, parent, false);
            return new FooterViewHolder(v);
        } else {
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_playlists, parent, false);
            return new PlaylistViewHolder2(v);
        }
    }

    /**
     * Holds the views of one playlist row. The packshot RecyclerView gets a new layout manager and
     * a new adapter on every bind.
     */
    public class PlaylistViewHolder2 extends RecyclerView.ViewHolder {
        RecyclerView tracks;
        NowTextView title;
        CardView card;
        ImageView gradient;

        public PlaylistViewHolder2(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.container);
            tracks = (RecyclerView) v.findViewById(R.id.add_to_playlist_recycler_view);
            title = (NowTextView) v.findViewById(R.id.playlist_title);
            gradient = (ImageView) v.findViewById(R.id.gradient_playlists);

        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        CardView card;

        public FooterViewHolder(View v) {
            super(v);

            card = (CardView) v.findViewById(R.id.container);
            // Makes the footer's card transparent and flat, so it shows no card background or
            // shadow.
            card.setCardBackgroundColor(activity.getResources().getColor(R.color.transparent));
            card.setCardElevation(0);
            // A view keeps only one click listener, so this dismiss handler is replaced when
            // onBindViewHolder sets the create-playlist handler on the same item view.
            v.setOnClickListener(view -> dialog.dismiss());

        }
    }
}
