/*
 * Shows a list of charts as image tiles and opens a chart detail screen when a tile is tapped.
 * Each bind either loads the chart image through Glide or clears any pending load and sets a fixed
 * drawable. A tap builds a ChartFragment with the chart's name and id and adds it to a container
 * inside the featured fragment's child fragment manager, on the back stack.
 */
package app.search.adapters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.ChartObject;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.chart.ChartFragment;

/**
 * A raw adapter type is used, so binding checks the holder type itself.
 */
public class ChartAdapter2 extends RecyclerView.Adapter {
    private ArrayList<ChartObject> charts;
    private BaseActivity activity;

    public ChartAdapter2(ArrayList<ChartObject> charts, BaseActivity activity) {
        this.charts = charts;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return charts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Only ChartViewHolder instances are bound, and onCreateViewHolder creates no other kind.
        if (holder instanceof ChartViewHolder) {
            ChartViewHolder vh = (ChartViewHolder) holder;
            ChartObject chart = charts.get(i);

            if (chart.getImage() != null) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.error_placeholder_packshot_square)
                        .error(R.drawable.error_placeholder_packshot_square);
                RequestBuilder<Bitmap> drawableRequest = Glide.with(activity).asBitmap();
                drawableRequest.load(ImageUrls.getImageUrl600(chart.getImage().realmGet$id(), chart.getImage().realmGet$extension()));
                drawableRequest.apply(options);
                drawableRequest.into(vh.image);
            } else {
                // Clearing first cancels any Glide request left on a recycled view, so it cannot
                // later overwrite the fallback image set below.
                Glide.with(activity).clear(vh.image);
                // The match ignores case, so a name such as "My Chart Favourites" gets the
                // personal-chart icon and any other imageless chart gets the square placeholder.
                if (chart.getName() != null && chart.getName().toLowerCase().contains("my chart")) {
                    vh.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_chart_my));
                } else {
                    vh.image.setImageDrawable(activity.getResources().getDrawable(R.drawable.error_placeholder_packshot_square));
                }
            }

            // The lambda keeps this bind's chart and position.
            vh.itemView.setOnClickListener((v) -> {
                Fragment chartDetailFragment = new ChartFragment();
                Bundle bundle = new Bundle();
                // The chart name and id travel under the keys "chart_title" and "id" in the
                // fragment arguments.
                bundle.putString("chart_title", chart.getName());
                bundle.putLong("id", chart.getId());
                chartDetailFragment.setArguments(bundle);

                // The transaction runs on the featured fragment's child manager, so the detail
                // screen stacks inside that fragment.
                FragmentTransaction fragmentTransaction
                        = activity.getNavigationPageAdapter().getFeaturedFragment().getChildFragmentManager().beginTransaction();


                // The zoom-in plays when the detail fragment enters and the zoom-out when it is
                // popped off the back stack; the 0 values mean no animation for the other two
                // transitions.
                fragmentTransaction.setCustomAnimations(R.anim.zoom_in_fragment,0,0, R.anim.zoom_out_fragment);
                // add leaves the current content in place underneath, so popping the back stack
                // shows it again.
                fragmentTransaction.add(R.id.homeFragmentContainer, chartDetailFragment);
                // The back-stack entry name includes the position the tile had at bind time.
                fragmentTransaction.addToBackStack("ChartFragment" + i);
                fragmentTransaction.commit();
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        ViewGroup collectionView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_charts_collection, parent, false);
        return new ChartViewHolder(collectionView);
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public ChartViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.chart_image);
        }
    }
}
