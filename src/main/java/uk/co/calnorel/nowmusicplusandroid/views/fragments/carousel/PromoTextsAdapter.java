/*
 * Pages each promo's subtitle and description. Items repeat the promo list over a fixed count.
 * Each view holder builds its vertical layout of two TextViews in code rather than from a layout
 * resource.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import uk.co.calnorel.nowmusicplusandroid.objects.Promo;
import uk.co.calnorel.nowmusicplusandroid.views.fragments.HomeFragment;

/**
 * The subtitle and description of each promo, paged in step with PromoCarouselAdapter (same item
 * count and position % promoCount mapping), shown below the packshots on phones.
 */
public class PromoTextsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private HomeFragment fragment;

    private ArrayList<Promo> promos;

    private int promoCount;

    public PromoTextsAdapter(HomeFragment fragment, ArrayList<Promo> promos) {
        this.fragment = fragment;
        this.promos = promos;
        // The count is taken once here, so only the first promoCount entries of the list are ever
        // shown.
        promoCount = promos.size();
    }

    @Override
    public int getItemCount() {
        // Fixed at 600 whatever the number of promos; onBindViewHolder wraps positions round the
        // list.
        return 600;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For example, with 3 promos, position 301 gives 301 % 3 = 1, the second promo.
        Promo promo = promos.get(position % promoCount);
        ((PromoTextViewHolder) holder).title.setText(promo.subtitle);
        ((PromoTextViewHolder) holder).description.setText(promo.description);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT in both directions makes each item fill a whole page.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PromoTextViewHolder(layout);
    }

    public class PromoTextViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public TextView description;

        /**
         * Title first, then description, stacked top to bottom by the vertical parent.
         */
        public PromoTextViewHolder(LinearLayout itemView) {
            super(itemView);
            title = new TextView(itemView.getContext());
            description = new TextView(itemView.getContext());
            itemView.addView(title);
            itemView.addView(description);
        }
    }
}
