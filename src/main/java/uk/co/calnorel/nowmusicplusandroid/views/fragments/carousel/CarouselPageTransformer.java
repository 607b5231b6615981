/*
 * Scales and fades each page linearly with its distance from the centre, clamped at one page away.
 */
package uk.co.calnorel.nowmusicplusandroid.views.fragments.carousel;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page transformer for the promo packshot carousel: the centred page is drawn full size and its
 * neighbours shrink and fade the further they are from the centre.
 */
public class CarouselPageTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.7f;

    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // For example, at position 0.5 the distance is 0.5, so scale = 1 − 0.3 × 0.5 = 0.85 and
        // alpha = 1 − 0.5 × 0.5 = 0.75; at −2 the clamp gives 0.7 and 0.5.
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
