/*
 * Shows release packshots in a list and forwards taps to an optional listener. Each bind either
 * loads the release image through Glide or clears any pending load and sets a fixed drawable,
 * matching the chart tiles. Before the listener runs, the image currently shown is handed to the
 * featured fragment so the next screen can reuse it.
 */
package app.search.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.Release;
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class ReleaseAdapter extends RecyclerView.Adapter {
    private ArrayList<Release> releases;
    private BaseActivity activity;
    private CategoryItemClickListener clickListener;


    /**
     * A null list is replaced with an empty one, so the count and binding never see null.
     */
    public ReleaseAdapter(ArrayList<Release> rel, BaseActivity activity, CategoryItemClickListener clickListener) {
        if (rel == null) {
            rel = new ArrayList<>();
        }
        releases = rel;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return releases.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast is safe only because onCreateViewHolder returns ReleaseViewHolder for every
        // view type.
        ReleaseViewHolder viewHolder = (ReleaseViewHolder) holder;
        Release release = releases.get(i);

        if (release.getImage() != null) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.error_placeholder_packshot_square)
                    .error(R.drawable.error_placeholder_packshot_square);
            // Loads as a Drawable, unlike the chart tiles, which load bitmaps.
            RequestBuilder<Drawable> drawableRequest = Glide.with(activity).load(ImageUrls.getImageUrl600(release.getImage().realmGet$id(), release.getImage().realmGet$extension()));
            drawableRequest.apply(options);
            drawableRequest.into(viewHolder.packshot);
        } else {
            // Cancels any load still attached to this recycled view so it cannot replace the
            // fallback.
            Glide.with(activity).clear(viewHolder.packshot);
            // A case-insensitive "my chart" in the title picks the personal-chart icon; any other
            // imageless release gets the square placeholder.
            if (release.getTitle() != null && release.getTitle().toLowerCase().contains("my chart")) {
                viewHolder.packshot.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_chart_my));
            } else
                viewHolder.packshot.setImageDrawable(activity.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
        }

        // Without a listener, a tap does nothing and no drawable is handed over.
        viewHolder.packshot.setOnClickListener((v) -> {
            if (clickListener != null) {
                // The drawable is stored before the callback runs, so the callback can rely on it
                // already being set.
                activity.getNavigationPageAdapter().getFeaturedFragment().setRequestedDrawable(viewHolder.packshot.getDrawable());
                // Passes the position from bind time, not the holder's current adapter position.
                clickListener.onItemClick(v, i);
            }
        });

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        ViewGroup collectionView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_now_series, parent, false);
        return new ReleaseViewHolder(collectionView);
    }

    public class ReleaseViewHolder extends RecyclerView.ViewHolder {
        private ImageView packshot;
        private ConstraintLayout container;

        public ReleaseViewHolder(View view) {
            super(view);
            packshot = view.findViewById(R.id.itemPackshot);
            container = view.findViewById(R.id.itemContainer);
            // A colour value of 0 is fully transparent, which clears the container's background.
            container.setBackgroundColor(0);
        }
    }
}
