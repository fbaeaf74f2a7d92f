/*
 * Resizes a host view to a stored aspect ratio after the view has been measured. The host must be
 * both a View and a MeasureListener, and it calls applyAspectRatio from its own measure pass. The
 * helper reads the measured size of the dominant side, derives the other side, and hands both back
 * through applyMeasuredSize. The ratio, the enabled flag and the dominant side come from XML
 * attributes or setters, and each setter requests a new layout only when its value actually
 * changes.
 */
package com.quanovia.videocapturesdk.library.internal.ui;

import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;

import com.quanovia.videocapturesdk.library.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AspectRatioHelper {

    public static final int MEASUREMENT_WIDTH = 0;
    public static final int MEASUREMENT_HEIGHT = 1;

    private static final int DEFAULT_DOMINANT_SIDE = MEASUREMENT_WIDTH;

    private static final float DEFAULT_ASPECT_RATIO = 1f;
    private static final boolean DEFAULT_ASPECT_RATIO_ENABLED = false;

    /**
     * The attrs constructor reads these by position, so indexes 0, 1 and 2 there depend on this
     * order.
     */
    private static final int[] ATTRS = new int[]{
            R.attr.videocapture_aspectRatio,
            R.attr.videocapture_aspectRatioEnabled,
            R.attr.videocapture_aspectRatioDominantSide
    };

    private final View view;
    private final MeasureListener listener;

    private float aspectRatio;
    private boolean aspectRatioEnabled;

    @MeasurementType
    private int dominantSide;

    /**
     * This constructor leaves aspectRatio at 0, the ratio disabled and the dominant side at
     * MEASUREMENT_WIDTH, which are the Java field defaults; if the ratio is then enabled without
     * setting it, the derived side measures 0.
     */
    public <E extends View & MeasureListener> AspectRatioHelper(E view) {
        this.view = view;
        this.listener = view;
    }

    public <E extends View & MeasureListener> AspectRatioHelper(E view, AttributeSet attrs) {
        this(view);
        TypedArray array = view.getContext().obtainStyledAttributes(attrs, ATTRS);
        try {
            aspectRatio = array.getFloat(0, DEFAULT_ASPECT_RATIO);
            aspectRatioEnabled = array.getBoolean(1, /* default = */ DEFAULT_ASPECT_RATIO_ENABLED);
            // Unlike setDominantSide, this path does not check the value, so an unknown value only
            // shows up later as the IllegalStateException in applyAspectRatio.
            dominantSide = array.getInt(2, /* default = */ DEFAULT_DOMINANT_SIDE);
        } finally {
            array.recycle();
        }
    }

    /**
     * Must run after the view has a measured size. The ratio is the other side divided by the
     * dominant side, and the product is truncated: a width of 1080 at ratio 0.5625 gives a height
     * of 607 rather than 607.5.
     */
    public void applyAspectRatio() {
        if (!aspectRatioEnabled) return;
        int targetWidth, targetHeight;
        switch (dominantSide) {
            case MEASUREMENT_HEIGHT:
                targetHeight = view.getMeasuredHeight();
                targetWidth = (int) (targetHeight * aspectRatio);
                break;
            case MEASUREMENT_WIDTH:
                targetWidth = view.getMeasuredWidth();
                targetHeight = (int) (targetWidth * aspectRatio);
                break;
            default:
                throw new IllegalStateException("Unknown measurement " + dominantSide);
        }
        listener.applyMeasuredSize(targetWidth, targetHeight);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            // A disabled ratio has no effect on measuring, so no relayout is needed until it is
            // enabled.
            if (aspectRatioEnabled) view.requestLayout();
        }
    }

    public boolean isAspectRatioEnabled() {
        return aspectRatioEnabled;
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        if (this.aspectRatioEnabled != aspectRatioEnabled) {
            this.aspectRatioEnabled = aspectRatioEnabled;
            view.requestLayout();
        }
    }

    @MeasurementType
    public int getDominantSide() {
        return dominantSide;
    }

    public void setDominantSide(@MeasurementType int dominantSide) {
        if (dominantSide != MEASUREMENT_HEIGHT && dominantSide != MEASUREMENT_WIDTH) {
            throw new IllegalArgumentException("Invalid measurement type.");
        }
        if (this.dominantSide != dominantSide) {
            this.dominantSide = dominantSide;
            view.requestLayout();
        }
    }

    public interface MeasureListener {

        void applyMeasuredSize(int width, int height);

    }

    @IntDef({MEASUREMENT_WIDTH, MEASUREMENT_HEIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MeasurementType {
    }

}
