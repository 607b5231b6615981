/*
 * Feeds a promo carousel in HomeFragment. A fixed run of 600 items is mapped back onto the promo
 * list by taking each position modulo the promo count, so the promos repeat in order. Each bound
 * item loads its promo's poster through Glide. Only on tablets are the title and description
 * filled in and a click handler attached, which opens the promo and records its analytics values.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import app.analytics.transport.ImageUrls;

import java.util.ArrayList;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.AnalyticsSongValues;
import uk.co.calnorel.nowmusicplusandroid.objects.Promo;
import uk.co.calnorel.nowmusicplusandroid.utils.ParentSubcategory;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HomeFragment;

public class PromoCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private HomeFragment fragment;

    private ArrayList<Promo> promos;

    /**
     * Read once at construction. The list must hold at least one promo, and later changes to its
     * size are not picked up.
     */
    private int promoCount;


    public PromoCarouselAdapter(HomeFragment fragment, ArrayList<Promo> promos) {
        this.fragment = fragment;
        this.promos = promos;
        promoCount = promos.size();
    }

    // A fixed number of items so the carousel can keep scrolling through the promos
    @Override
    public int getItemCount() {
        return 600;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and failure both show the square packshot placeholder, and the image is scaled
        // to fit inside the view.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.error_placeholder_packshot_square)
                .error(R.drawable.error_placeholder_packshot_square)
                .fitCenter();
        RequestBuilder<Bitmap> b =
                Glide.with(fragment)
                        .asBitmap();

        // The position wraps onto the list: with 3 promos, item 7 shows promo 7 % 3 = 1 (the
        // second), and item 599 shows promo 2.
        b.load(ImageUrls.getPosterUrl600(promos.get(position%promoCount).image.realmGet$id(), ""));
        b.apply(options);
        b.into(((PromoViewHolder) holder).packshot);
        // Phone layouts leave title and description null in the holder, so they are written only
        // on tablets.
        if (Utils.isTablet(fragment.activity)) {
            ((PromoViewHolder) holder).title.setText(promos.get(position%promoCount).subtitle);
            ((PromoViewHolder) holder).description.setText(promos.get(position%promoCount).description);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carousel, parent, false);
        return new PromoViewHolder(v);
    }

    public class PromoViewHolder extends RecyclerView.ViewHolder {
        public ImageView packshot;

        public TextView title;

        public TextView description;

        public PromoViewHolder(View itemView) {
            super(itemView);

                packshot = (ImageView)itemView.findViewById(R.id.item_packshot);
            if (Utils.isTablet(fragment.activity)) {
                title = (TextView) itemView.findViewById(R.id.tv_title);
                description = (TextView) itemView.findViewById(R.id.tv_description);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reduced with the same modulo as in binding, so the click opens the promo
                        // the item shows. It then tags the analytics source as a promo, with that
                        // promo's title and id.
                        int position = getAdapterPosition() % promoCount;
                        fragment.openPromoFragment(promos.get(position), false);
                        fragment.setAnalyticsSongValues(new AnalyticsSongValues(ParentSubcategory.FROM_PROMO, promos.get(position).title, promos.get(position).promoId));
                    }
                });
            }

        }
    }

}
