package com.quanovia.videocapturesdk.library.internal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quanovia.videocapturesdk.library.internal.util.ViewUtils;

public class AspectRatioFrameLayout extends FrameLayout implements AspectRatioHelper.MeasureListener {
    private final AspectRatioHelper aspectRatioHelper;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        aspectRatioHelper = new AspectRatioHelper(this, attrs);
    }

    /**
     * Prevents this layout from applying the set aspect ratio on a measure pass.
     */
    public void disableAspectRatio() {
        aspectRatioHelper.setAspectRatioEnabled(false);
    }

    /**
     * Sets the aspect ratio that this layout should follow and enables it.
     *
     * @param aspectRatio The aspect ratio.
     * @param measurement The measurement that the aspect ratio should be calculated from.
     */
    public void setAspectRatio(float aspectRatio, @AspectRatioHelper.MeasurementType int measurement) {
        // Each setter requests a layout only if its own value changed.
        aspectRatioHelper.setAspectRatio(aspectRatio);
        aspectRatioHelper.setDominantSide(measurement);
        aspectRatioHelper.setAspectRatioEnabled(true);
    }

    /**
     * super runs first so the helper can read the measured width and height it adjusts. When the
     * parent fixes both sides exactly, the ratio is not applied.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioHelper.isAspectRatioEnabled()
                && !ViewUtils.areBothExactlyMeasured(widthMeasureSpec, heightMeasureSpec)) {
            aspectRatioHelper.applyAspectRatio();
        }
    }

    /**
     * The helper calls back here because setMeasuredDimension is protected and only this view may
     * call it.
     */
    @Override
    public void applyMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }
}
