/*
 * Returns a bitmap the size of the input, made by two filtered resizes; nothing is drawn onto the
 * input. For example, a 1000 x 600 image passes through 125 x 75.
 */
package uk.co.calnorel.nowmusicplusandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Heavy blur for dialog backgrounds: the image is shrunk to an eighth and scaled back up with
 * filtering, which smears detail across neighbouring pixels.
 */
public class BlurBuilder {

    private static final int SCALE = 8;

    public static Bitmap blurHeavily(Context context, Bitmap image) {
        // Math.max keeps each side at least 1 px: a 5-px side gives 5 / 8 = 0, which
        // createScaledBitmap rejects.
        int width = Math.max(1, image.getWidth() / SCALE);
        int height = Math.max(1, image.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
    }
}
