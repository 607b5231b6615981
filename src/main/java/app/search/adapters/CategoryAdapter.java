/*
 * Lays out a search screen in one RecyclerView: a TRENDING header, the trending category tiles, a
 * CATEGORIES header, then the remaining category tiles. getItemViewType maps each position to one
 * of four types, onCreateViewHolder picks a tile or header layout by type, and onBindViewHolder
 * turns the position back into a list index by subtracting the rows before it. A tile whose entry
 * has a color gets a rounded, tinted gradient background, which its touch listener swaps for a
 * solid tint while pressed. When a click listener is set, taps reach it with the raw adapter
 * position. A header whose list is empty is hidden and shrunk to zero size.
 */
package app.search.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.analytics.transport.ImageUrls;

import java.util.ArrayList;
import java.util.List;

import uk.co.calnorel.nowmusicplusandroid.R;
import uk.co.calnorel.nowmusicplusandroid.objects.CategoryTerm;
import uk.co.calnorel.nowmusicplusandroid.utils.CategoryItemClickListener;
import uk.co.calnorel.nowmusicplusandroid.utils.Utils;
import uk.co.calnorel.nowmusicplusandroid.views.activities.BaseActivity;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CategoryTerm> categories;
    private List<CategoryTerm> trendingCategories;
    private LayoutInflater inflater;
    private CategoryItemClickListener clickListener;
    private BaseActivity activity;

    public CategoryAdapter(Context context, List<CategoryTerm> categories, List<CategoryTerm> trendingCategories, CategoryItemClickListener clickListener, BaseActivity activity) {
        // Lists are kept by reference and not copied, so the caller's later changes show up after
        // a notify; a null argument becomes an empty list, so sizes are always defined.
        if(categories == null)
            this.categories = new ArrayList<>();
        else
            this.categories = categories;

        if(trendingCategories != null)
            this.trendingCategories = trendingCategories;
        else
            this.trendingCategories = new ArrayList<>();

        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.activity = activity;
    }


    @Override
    public int getItemCount() {
        // Two extra rows for the headers, counted even when their list is empty; 3 trending and 4
        // categories give 9 rows.
        return this.categories.size() + this.trendingCategories.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the trending header (type 0), 1 to T the trending tiles (1), T+1 the
        // categories header (2), and T+2 onward the category tiles (3), where T is the trending
        // count; with T = 3, position 4 is the categories header and 5 the first category.
        if(position == 0) {
            return 0;
        } else if(position >= 1 && position <= this.trendingCategories.size()) {
            return 1;
        } else if(position == (this.trendingCategories.size() + 1)) {
            return 2;
        } else if(position >= (this.trendingCategories.size() + 2)) {
            return 3;
        }
        // Reached only for a negative position.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 3 share the tile layout and holder, so both lists look alike; every other
        // type, including unknown ones, gets a header.
        switch (viewType) {
            case 1:
            case 3: {
                View listItemView = inflater.inflate(R.layout.search_category_item, parent, false);
                return new CategoryViewHolder(listItemView);
            }


            case 2:
            case 0:
            default: {
                View listHeaderView = inflater.inflate(R.layout.layout_search_category_item, parent, false);
                return new CategoryHeaderViewHolder(listHeaderView);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                CategoryViewHolder trendingViewHolder = (CategoryViewHolder) holder;
                // Trending tiles start right after the trending header, so position 1 maps to
                // index 0.
                final CategoryTerm trending = this.trendingCategories.get(position - 1);

                if(trending != null) {
                    trendingViewHolder.titleView.setText(trending.getName());
                }

                if (trending != null && (position <= trendingCategories.size())) {
                    if (trending.getImage() != null)
                        trendingViewHolder.iconView.setBackground(Drawable.createFromPath(ImageUrls.getImageUrl200(trending.getImage().getId(),"")));
                    if (trending.getColor() != null) {
                        int transparency = 80;
                        int opacity = 255;
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, so any non-null getColor value must be a color string such as
                        // "#RRGGBB".
                        int col = Color.parseColor(trending.getColor());
                        // Alpha 80 of 255 is about 31% opacity: for "#FF0000", transColor is
                        // 0x50FF0000 and opaqueColor is 0xFFFF0000.
                        int transColor = ColorUtils.setAlphaComponent(col, transparency);
                        int opaqueColor = ColorUtils.setAlphaComponent(col, opacity);
                        int borderThickness = 4;
                        // The resting look fades from the translucent tint at the top to fully
                        // transparent (0) at the bottom, with an opaque 4 dp border.
                        int shadowColor = 0;
                        // Create a shape object
                        GradientDrawable gd = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{transColor, shadowColor}
                        );
                        // applyDimension turns 4 dp into pixels for the screen density and
                        // Math.round makes it an int; at density 3 that is 12 px.
                        gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, borderThickness, this.activity.getResources().getDisplayMetrics() ) ), opaqueColor );
                        // setCornerRadius takes pixels, so the 44 radius is not scaled by density,
                        // unlike the border.
                        gd.setCornerRadius(44);
                        trendingViewHolder.shapeLayout.setBackground(gd);
                    }
                    if (trending.getImage() != null) {
                        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.error_placeholder_packshot_lenses)
                                .error(R.drawable.error_placeholder_packshot_lenses);
                        // The placeholder shows while loading and again on failure;
                        // Glide.with(activity) ties the request to the activity's lifecycle.
                        Glide.with(activity).asBitmap().load(ImageUrls.getImageUrl600(trending.getImage().id, trending.getImage().extension)).apply(requestOptions).into(trendingViewHolder.iconView);
                    }
                    // The listener is replaced on each bind, so a recycled tile uses the color of
                    // the entry it now shows.
                    trendingViewHolder.shapeLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // With no color a press is ignored and no tint is drawn, matching
                                // tiles that got no gradient at bind time.
                                if(trending.getColor() == null)
                                    return false;
                                // While pressed, both gradient stops use the translucent tint, so
                                // the tile is evenly tinted instead of fading out.
                                GradientDrawable gd;
                                int pressedBorderThickness = 4;
                                int pressedTransparency = 80;
                                int pressedOpacity = 255;
                                int pressedCol = Color.parseColor(trending.getColor());
                                int pressedTransColor = ColorUtils.setAlphaComponent(pressedCol, pressedTransparency);
                                int pressedOpaqueColor = ColorUtils.setAlphaComponent(pressedCol, pressedOpacity);
                                // Create a shape object
                                gd = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{pressedTransColor, pressedTransColor}
                                );
                                gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, pressedBorderThickness, activity.getResources().getDisplayMetrics() ) ), pressedOpaqueColor );
                                gd.setCornerRadius(44);
                                trendingViewHolder.shapeLayout.setBackground(gd);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                if(trending.getColor() == null)
                                    return false;
                                // Release or cancel rebuilds the same resting gradient as at bind
                                // time, undoing the pressed look.
                                GradientDrawable gd;
                                int borderThickness = 4;
                                int transparency = 80;
                                int opacity = 255;
                                int col = Color.parseColor(trending.getColor());
                                int transColor = ColorUtils.setAlphaComponent(col, transparency);
                                int opaqueColor = ColorUtils.setAlphaComponent(col, opacity);
                                int shadowColor = 0;
                                // Create a shape object
                                gd = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{transColor, shadowColor}
                                );
                                gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, borderThickness, activity.getResources().getDisplayMetrics() ) ), opaqueColor );
                                gd.setCornerRadius(44);
                                trendingViewHolder.shapeLayout.setBackground(gd);
                            }

                            // Returning false leaves the event unconsumed, so the view still
                            // handles it and the click listener set in the holder fires.
                            return false;
                        }
                    });
                }
                break;


            case 3:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                // Category tiles follow both headers and all trending tiles, so the index is
                // position - T - 2; with T = 3, position 5 maps to index 0.
                final CategoryTerm category = this.categories.get(position - this.trendingCategories.size() - 2);
                // The title is set only for a non-null entry.
                if(category != null) {
                    categoryViewHolder.titleView.setText(category.getName());
                }

                if (category != null) {
                    if (category.getImage() != null)
                        categoryViewHolder.iconView.setBackground(Drawable.createFromPath(ImageUrls.getImageUrl200(category.getImage().getId(),"")));
                    // Tints the category tile exactly like a trending tile: an alpha-80 gradient
                    // down to transparent with an opaque 4 dp border.
                    if (category.getColor() != null) {
                        int transparency = 80;
                        int opacity = 255;
                        int col = Color.parseColor(category.getColor());
                        int transColor = ColorUtils.setAlphaComponent(col, transparency);
                        int opaqueColor = ColorUtils.setAlphaComponent(col, opacity);
                        int borderThickness = 4;
                        int shadowColor = 0;
                        // Create a shape object
                        GradientDrawable gd = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{transColor, shadowColor}
                        );
                        gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, borderThickness, this.activity.getResources().getDisplayMetrics() ) ), opaqueColor );
                        gd.setCornerRadius(44);
                        categoryViewHolder.shapeLayout.setBackground(gd);
                    }
                    if (category.getImage() != null) {
                        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.error_placeholder_packshot_lenses)
                                .error(R.drawable.error_placeholder_packshot_lenses);
                        // Loads the 600 image from the entry's id and extension, while the 200
                        // background call above passes an empty extension.
                        Glide.with(activity).asBitmap().load(ImageUrls.getImageUrl600(category.getImage().id, category.getImage().extension)).apply(requestOptions).into(categoryViewHolder.iconView);
                    }
                    // Mirrors the trending tiles: a solid tint on down and the resting gradient on
                    // up or cancel, with the event never consumed.
                    categoryViewHolder.shapeLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if(category.getColor() == null)
                                    return false;
                                GradientDrawable gd;
                                int pressedBorderThickness = 4;
                                int pressedTransparency = 80;
                                int pressedOpacity = 255;
                                int pressedCol = Color.parseColor(category.getColor());
                                int pressedTransColor = ColorUtils.setAlphaComponent(pressedCol, pressedTransparency);
                                int pressedOpaqueColor = ColorUtils.setAlphaComponent(pressedCol, pressedOpacity);
                                // Create a shape object
                                gd = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{pressedTransColor, pressedTransColor}
                                );
                                gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, pressedBorderThickness, activity.getResources().getDisplayMetrics() ) ), pressedOpaqueColor );
                                gd.setCornerRadius(44);
                                categoryViewHolder.shapeLayout.setBackground(gd);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                                // A release with no color returns early and leaves the tile's
                                // background as it is.
                                if(category.getColor() == null)
                                    return false;
                                GradientDrawable gd;
                                int borderThickness = 4;
                                int transparency = 80;
                                int opacity = 255;
                                int col = Color.parseColor(category.getColor());
                                int transColor = ColorUtils.setAlphaComponent(col, transparency);
                                int opaqueColor = ColorUtils.setAlphaComponent(col, opacity);
                                int shadowColor = 0;
                                // Create a shape object
                                gd = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{transColor, shadowColor}
                                );
                                gd.setStroke( Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, borderThickness, activity.getResources().getDisplayMetrics() ) ), opaqueColor );
                                gd.setCornerRadius(44);
                                categoryViewHolder.shapeLayout.setBackground(gd);
                            }
                            // As in the trending listener, false lets the tap reach
                            // CategoryViewHolder.onClick.
                            return false;
                        }
                    });
                }

                break;


            case 2: {
                CategoryHeaderViewHolder categoryHeaderViewHolder = (CategoryHeaderViewHolder) holder;
                if (this.categories != null && categories.isEmpty() == false) {
                    categoryHeaderViewHolder.itemView.setVisibility(View.VISIBLE);
                    categoryHeaderViewHolder.titleView.setText("CATEGORIES");
                    // Layout params are set in both branches because holders are recycled, and a
                    // header shrunk to 0x0 earlier must get its full size back.
                    categoryHeaderViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // LinearLayout.LayoutParams extends MarginLayoutParams, so the cast succeeds
                    // on the params just set.
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) categoryHeaderViewHolder.itemView.getLayoutParams();
                    if (mlp == null) return;
                    // The value 8 passed through Utils.dpToPx and cast to int sets the start and
                    // end margins; requestLayout then applies the changed params.
                    mlp.setMarginStart( (int)Utils.dpToPx( 8, activity ) );
                    mlp.setMarginEnd( (int)Utils.dpToPx( 8, activity ) );
                    categoryHeaderViewHolder.itemView.requestLayout();
                } else {
                    // GONE plus 0x0 params keeps the empty header from taking any space in the
                    // list.
                    categoryHeaderViewHolder.itemView.setVisibility(View.GONE);
                    categoryHeaderViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                }
                break;
            }

            case 0:
            default: {
                CategoryHeaderViewHolder categoryHeaderViewHolder = (CategoryHeaderViewHolder) holder;
                // Same handling as the categories header, keyed on the trending list and titled
                // TRENDING; unknown types also land here.
                if (this.trendingCategories != null && trendingCategories.isEmpty() == false) {
                    categoryHeaderViewHolder.itemView.setVisibility(View.VISIBLE);
                    categoryHeaderViewHolder.titleView.setText("TRENDING");
                    categoryHeaderViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) categoryHeaderViewHolder.itemView.getLayoutParams();
                    if (mlp == null) return;
                    mlp.setMarginStart( (int)Utils.dpToPx( 8, activity ) );
                    mlp.setMarginEnd( (int)Utils.dpToPx( 8, activity ) );
                    categoryHeaderViewHolder.itemView.requestLayout();
                } else {
                    categoryHeaderViewHolder.itemView.setVisibility(View.GONE);
                    categoryHeaderViewHolder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                }
                break;
            }
        }
    }

    /**
     * Tile holder for both trending and category rows; clicks come from the rounded shape layout,
     * not the whole row.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        RelativeLayout shapeLayout;
        ImageView iconView;

        public CategoryViewHolder(View listItemView) {
            super(listItemView);
            this.titleView = (TextView) listItemView.findViewById(R.id.layout_search_item_title);
            this.shapeLayout = (RelativeLayout) listItemView.findViewById(R.id.layout_category_item_shape);
            this.iconView = (ImageView) listItemView.findViewById(R.id.search_category_item_icon);
            // The click listener sits on shapeLayout, the same view the touch listeners use, so
            // one tap both tints the tile and reports a click.
            shapeLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(clickListener != null) {
                // The position passed on counts the header rows, so the listener must subtract 1
                // for trending tiles or T+2 for categories; getAdapterPosition can return
                // RecyclerView.NO_POSITION (-1) while adapter updates are pending.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }


    /**
     * Holder for both header rows; only the title text differs between them.
     */
    public class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        CategoryHeaderViewHolder(View listHeaderView) {
            super(listHeaderView);
            this.titleView = (TextView) listHeaderView.findViewById(R.id.search_category_title);
        }
    }

}
