/*
 * Builds a filter that paints every pixel in one color while keeping each pixel's own alpha, using
 * a 4x5 color matrix whose rows produce output red, green, blue and alpha.
 */
package com.quanovia.videocapturesdk.library.internal.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

public final class ColorFilterFactory {

    public static ColorFilter createColorFilter(int color) {
        float[] colorTransform = new float[5 * 4];
        colorTransform[0] = 0;
        colorTransform[1] = 0;
        colorTransform[2] = 0;
        // Index 3 is the red row, alpha column, so after scaling, output red = source alpha x
        // red(color) / 255; indexes 8 and 13 do the same for green and blue.
        colorTransform[3] = Color.red(color);

        colorTransform[4] = 0;
        colorTransform[5] = 0;
        colorTransform[6] = 0;
        colorTransform[7] = 0;

        colorTransform[8] = Color.green(color);
        colorTransform[9] = 0;
        colorTransform[10] = 0;
        colorTransform[11] = 0;

        colorTransform[12] = 0;
        colorTransform[13] = Color.blue(color);
        colorTransform[14] = 0;
        colorTransform[15] = 0;

        colorTransform[16] = 0;
        colorTransform[17] = 0;
        colorTransform[18] = 255;
        colorTransform[19] = 0;

        for (int i = 0; i < colorTransform.length; i++) {
            colorTransform[i] /= 255;
        }

        return new ColorMatrixColorFilter(colorTransform);
    }

    private ColorFilterFactory() {
    }

}
