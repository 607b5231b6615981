/*
 * Binds a list of category terms into fixed-width tiles that show a name, an optional image and an
 * optional colour-tinted rounded frame. Tile width comes from the screen width: two or more items
 * get half the screen minus spacing each, and a single item gets nearly the full width. When a
 * colour is set, a touch listener on the frame swaps between a faded gradient at rest and a solid
 * fill while pressed. Clicks on the frame go through the view holder to the optional listener with
 * the item's adapter position.
 */
package app.search.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import app.analytics.transport.ImageUrls;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.CategoryTerm;
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

/**
 * Every holder it creates is a CategoryViewHolder, which onBindViewHolder casts to without
 * checking.
 */
public class CategoryTermAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list given to the constructor is held as is; its size decides both the item count and
     * the tile width chosen on each bind.
     */
    private List<CategoryTerm> categories;
    private LayoutInflater inflater;
    private BaseActivity activity;
    /**
     * May be null, in which case clicks on a tile do nothing.
     */
    private CategoryItemClickListener clickListener;

    /**
     * The context is used only to build the inflater; the activity supplies window metrics,
     * resources and the Glide lifecycle.
     */
    public CategoryTermAdapter(BaseActivity activity, Context context, List<CategoryTerm> categories, CategoryItemClickListener listener) {
        this.categories = categories;
        inflater = LayoutInflater.from(context);
        this.activity = activity;
        this.clickListener = listener;
    }


    @Override
    public int getItemCount() {
        return categories.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        if (categories != null) {
            // Two-column sizing: 55 dp is taken from the screen width and the rest is halved, so
            // if 55 dp came to 144 px on a 1080 px wide screen, each tile would be (1080 - 144) /
            // 2 = 468 px wide.
            if (categories.size() > 1) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = ((displayMetrics.widthPixels - (int) Utils.dpToPx(55, activity)) / 2);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The end margin separates neighbouring tiles and is applied only in the
                // multi-item case.
                layoutParams.setMarginEnd((int) Utils.dpToPx(15, activity));
                viewHolder.itemView.setLayoutParams(layoutParams);
            } else if(categories.size() == 1) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = (displayMetrics.widthPixels - (int) Utils.dpToPx(40, activity));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewHolder.itemView.setLayoutParams(layoutParams);
            }
            CategoryTerm category = categories.get(i);
            if (category != null) {
                viewHolder.title.setText(category.getName());
                if (category.getImage() != null) {
                    viewHolder.icon.setBackground(Drawable.createFromPath(ImageUrls.getImageUrl200(category.getImage().getId(), "")));
                    // The same drawable serves as placeholder while loading and as fallback when
                    // the load fails.
                    RequestOptions options = new RequestOptions()
                            .placeholder(R.drawable.error_placeholder_packshot_lenses)
                            .error(R.drawable.error_placeholder_packshot_lenses);
                    // Glide tied to the activity stops the request with the activity's lifecycle,
                    // and loading into the icon replaces any request still pending on that view.
                    RequestBuilder<Bitmap> drawableRequest = Glide.with(activity).asBitmap();
                    drawableRequest.load(ImageUrls.getImageUrl600(category.getImage().id, category.getImage().extension));
                    drawableRequest.apply(options);
                    drawableRequest.into(viewHolder.icon);
                }
                if(category.getColor() != null) {
                    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                    // IllegalArgumentException for anything it cannot parse.
                    int color = Color.parseColor(category.getColor());
                    // Alpha 80 out of 255 leaves the fill at about 31% opacity, while the border
                    // keeps the colour fully opaque.
                    int backgroundColor = ColorUtils.setAlphaComponent(color, 80);
                    int borderColor = ColorUtils.setAlphaComponent(color, 255);
                    // The fill fades from the tinted colour at the top to 0, which is fully
                    // transparent, at the bottom.
                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] {backgroundColor,0});
                    // The border is 4 dp converted to pixels, so at a density of 3.0 it is drawn
                    // 12 px wide.
                    gradientDrawable.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics())), borderColor);
                    // The corner radius is in raw pixels, so it is not scaled by screen density.
                    gradientDrawable.setCornerRadius(44);
                    viewHolder.shape.setBackground(gradientDrawable);
                }
                // The listener is set again on each bind so that it refers to this position's
                // category.
                viewHolder.shape.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        GradientDrawable gradientDrawable;
                        int color, backgroundColor, borderColor;
                        if(event.getAction()==MotionEvent.ACTION_DOWN) {
                            // Without a colour there is no frame to tint, so a press leaves the
                            // background as it is.
                            if (category.getColor() == null) return false;
                            color = Color.parseColor(category.getColor());
                            backgroundColor = ColorUtils.setAlphaComponent(color, 80);
                            borderColor = ColorUtils.setAlphaComponent(color, 255);
                            // Both gradient stops use the same colour, giving a solid fill while
                            // the finger is down.
                            gradientDrawable = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{backgroundColor, backgroundColor});
                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                            if (category.getColor() == null) return false;
                            color = Color.parseColor(category.getColor());
                            backgroundColor = ColorUtils.setAlphaComponent(color, 80);
                            borderColor = ColorUtils.setAlphaComponent(color, 255);
                            // On release or cancel the transparent bottom stop comes back,
                            // restoring the at-rest look set during binding.
                            gradientDrawable = new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{backgroundColor, 0});
                        } else return false;
                        gradientDrawable.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics())), borderColor);
                        gradientDrawable.setCornerRadius(44);
                        viewHolder.shape.setBackground(gradientDrawable);
                        // Returning false leaves the events unconsumed, so the frame's click
                        // listener still sees the tap.
                        return false;
                    }
                });
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Passing false for attachToRoot leaves attaching the view to the RecyclerView, while the
        // parent still supplies layout params.
        View view = inflater.inflate(R.layout.search_category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Clicks are taken on the shape view, not on the whole item view.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        RelativeLayout shape;
        ImageView icon;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.layout_search_item_title);
            shape = (RelativeLayout) itemView.findViewById(R.id.layout_category_item_shape);
            icon = (ImageView) itemView.findViewById(R.id.search_category_item_icon);
            shape.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed, and that value is passed on as it is.
            if (clickListener != null)
                clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
