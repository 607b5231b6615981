/*
 * Works out each cell's four offsets from its adapter position alone. The column is position
 * modulo spanCount, and the left and right offsets are split so that every gap between neighbours
 * adds up to spacing. includeEdge chooses between two splits and two ways of placing the vertical
 * gaps. Because the column comes from the position, every item is assumed to take one span.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid of spanCount columns; includeEdge also pads the outer edges.
 * With hasFooter the last row of the adapter is a full-width footer and gets no spacing.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    private final boolean hasFooter;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean hasFooter) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.hasFooter = hasFooter;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed have no adapter position and get no offsets; the footer (the
        // adapter's last item) gets none either.
        if (position == RecyclerView.NO_POSITION || (hasFooter && position == state.getItemCount() - 1)) {
            return;
        }
        // For example, with 3 columns, position 7 is in column 1.
        int column = position % spanCount;
        if (includeEdge) {
            // With spanCount 3 and spacing 30, the columns get left/right offsets of 30/10, 20/20
            // and 10/30. The outer edges are 30 and each inner gap is 10 + 20 = 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets spacing above; every row gets spacing below, so rows end up
            // spacing apart.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // With no outer edges, the same example gives 0/20, 10/10 and 20/0. Every row after
            // the first gets spacing above.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
