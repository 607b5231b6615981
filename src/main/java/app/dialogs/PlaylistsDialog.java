/*
 * Shows the user's playlists in a scrolling list over a blurred snapshot of the host screen, or a
 * gradient when no usable snapshot exists, optionally carrying a Song for the adapter. The list is
 * only set up when the host is a BaseActivity, and the background also needs arguments to be
 * present. NewPlaylistDialog looks up a fragment of this class under the tag "PlaylistsDialog" and
 * dismisses it after adding a song.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.search.adapters.PlaylistsDialogAdapter;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Song;
import uk.co.calnorel.nowmusicplusandroid.utils.BlurBuilder;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class PlaylistsDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Translucent_NoTitleBar);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_playlists, container);
        AnalyticsTracker.getInstance().trackScreenName("Add To Playlist Popup");

        if (getArguments() != null) {
            ImageView blurredView = rootView.findViewById(R.id.background);

            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                // The blur is used only when the "has_bitmap" flag is set and the activity still
                // holds a bitmap that has not been recycled; otherwise the gradient drawable fills
                // the background.
                if (getArguments().getBoolean("has_bitmap") && (((BaseActivity) getActivity()).getBackgroundBitmap() != null &&
                        !((BaseActivity) getActivity()).getBackgroundBitmap().isRecycled())) {
                    blurredView.setImageBitmap(BlurBuilder.blurHeavily(getContext(), ((BaseActivity) getActivity()).getBackgroundBitmap()));
                } else {
                    blurredView.setBackground(((BaseActivity) getActivity()).getResources().getDrawable(R.drawable.gradient_add_to_playlist));
                }

                ((BaseActivity) getActivity()).onOverlayShown();
            }
        }

        // Stays null when the argument is absent, and the adapter then receives that null.
        Song song = null;
        if (getArguments() != null) {
            if (getArguments().containsKey("song")) {
                song = getArguments().getParcelable("song");
            }
        }

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.playlists_recycler);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            // The adapter gets this dialog as well as the activity's playlists and the song.
            rv.setAdapter(new PlaylistsDialogAdapter((BaseActivity) getActivity(), ((BaseActivity) getActivity()).getPlaylists(), this, song));
        }

        final ImageView dropshadowView = (ImageView) rootView.findViewById(R.id.libraryDropshadowView);
        // Kept above the list so the shadow draws over rows as they scroll beneath it.
        dropshadowView.bringToFront();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any offset from the top shows the shadow; an offset of 0, back at the top, hides
                // it.
                if (recyclerView.computeVerticalScrollOffset() > 0) {
                    dropshadowView.setVisibility(View.VISIBLE);
                } else {
                    dropshadowView.setVisibility(View.GONE);
                }
            }
        });

        RelativeLayout exitContainer = rootView.findViewById(R.id.tv_back_text);
        exitContainer.setOnClickListener(v -> {
            dismiss();
        });

        return rootView;
    }

}
