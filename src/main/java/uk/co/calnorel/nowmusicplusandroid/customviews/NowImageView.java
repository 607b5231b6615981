/*
 * Image view that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius is computed once at construction by Utils.dpToPx from 1.5. On each draw the bounds are
 * set to the current size, the rounded shape is added to the path, and the canvas is clipped
 * before the normal image drawing runs.
 */
package uk.co.calnorel.nowmusicplusandroid.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import uk.co.calnorel.nowmusicplusandroid.utils.Utils;

public class NowImageView extends AppCompatImageView {
    private float cornerRadius;
    private RectF bounds;
    private Path clipPath;

    public NowImageView(Context context) {
        super(context);
        initView(context);
    }

    public NowImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    public NowImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        bounds = new RectF();
        clipPath = new Path();
        cornerRadius = Utils.dpToPx(1.5f,context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the current width and height, so the clip follows any change in size.
        bounds.set(0,0,getWidth(), getHeight());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Clipping before super.onDraw stops any image pixels outside the rounded shape from being
        // drawn.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
