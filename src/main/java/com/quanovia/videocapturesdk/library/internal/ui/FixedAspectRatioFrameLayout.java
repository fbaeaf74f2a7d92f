/*
 * Forces the layout and its children to the largest box of ratioWidth to ratioHeight shape that
 * fits the incoming size limits, and measures the children with exact specs of that size.
 */
package com.quanovia.videocapturesdk.library.internal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Maintains a fixed aspect ratio.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int ratioHeight = 1;
    private int ratioWidth = 1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Both ratio fields stay 1, so the box is square: 1080x1920 gives 1080x1080, and 1920x1080
        // takes the other branch and also gives 1080x1080. Multiplying before dividing keeps the
        // integer math from losing precision early.
        int calculatedHeight = originalWidth * ratioWidth / ratioHeight;
        int finalWidth, finalHeight;
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * ratioHeight / ratioWidth;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

}
