/*
 * Image view whose measured height is forced to equal its measured width, so it is always square.
 * It draws its image clipped to a rectangle with 2dp rounded corners. All three constructors share
 * initShape, which allocates the rectangle and path once so onDraw can reuse them on each frame.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    private RectF rect;
    private float radius;
    private Path path;

    public SquareImageView(Context context) {
        super(context);
        initShape(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShape(context);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initShape(context);
    }

    private void initShape(Context context) {
        rect = new RectF();
        path = new Path();
        // The radius is converted from 2dp to pixels once. For example, at 480 dpi this gives 2 *
        // 480 / 160 = 6 px.
        radius = Utils.dpToPx(2f, context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is reset from the current size on each draw, so the rounded clip follows
        // any resize without extra bookkeeping.
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, otherwise the image would be drawn with square
        // corners.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height spec is ignored. A measured width of 300 px gives a 300 x 300 view whatever
        // height the parent offered.
        setMeasuredDimension(width, width);
    }


}
