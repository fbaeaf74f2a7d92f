package com.quanovia.videocapturesdk.library.internal.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public final class ViewUtils {

    public static boolean areBothExactlyMeasured(int widthMeasureSpec, int heightMeasureSpec) {
        return isExactlyMeasured(widthMeasureSpec) && isExactlyMeasured(heightMeasureSpec);
    }

    public static boolean isExactlyMeasured(int measureSpec) {
        return View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.EXACTLY;
    }

    public static RoundRectShape createRoundRectShape(int radius) {
        float r = radius;
        // The eight values are x and y radius pairs for the four corners, clockwise from top-left.
        float[] radii = new float[]{
                r, r, r, r,
                r, r, r, r};

        return new RoundRectShape(radii, null, null);
    }

    /**
     * Make the color of the view's background color change when the view is pressed or when it is
     * released.
     *
     * @param v        the view.
     * @param released released state color.
     * @param pressed  pressed state color.
     */
    public static void setPressedAndNormalColors(View v, int released, int pressed) {
        Drawable currentBackgroundDrawable = v.getBackground();
        // An existing drawable of this type is recolored in place instead of being replaced.
        if (currentBackgroundDrawable instanceof PressedStateDrawable) {
            ((PressedStateDrawable) currentBackgroundDrawable).setColors(released, pressed);
        } else {
            setBackgroundCompat(v, new PressedStateDrawable(released, pressed));
        }
    }

    public static interface ViewVisitor {
        public abstract void visit(View view);
    }

    /**
     * The background drawable to be able to specify different colors for its pressed and released
     * (normal) states.
     */
    private static class PressedStateDrawable extends StateListDrawable {
        private final ShapeDrawable pressedDrawable;
        private final ShapeDrawable normalDrawable;

        public PressedStateDrawable(int normalColor, int pressedColor) {
            // The corner radius is 6 pixels, not dp.
            pressedDrawable = new ShapeDrawable(createRoundRectShape(6));
            normalDrawable = new ShapeDrawable(createRoundRectShape(6));

            // StateListDrawable uses the first matching state set, and the empty set matches
            // everything, so the pressed state must be added first.
            addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            addState(new int[]{}, normalDrawable);

            setColors(normalColor, pressedColor);
        }

        public void setColors(int normalColor, int pressedColor) {
            pressedDrawable.getPaint().setColor(pressedColor);
            normalDrawable.getPaint().setColor(normalColor);
        }
    }

    /**
     * Sets the provided drawable as the background of the provided view, using the correct
     * method for the current version of the api.
     *
     * @param view     the view to change the background of
     * @param drawable the drawable to use as the background
     */
    @SuppressLint("NewApi")
    public static View setBackgroundCompat(View view, Drawable drawable) {
        // setBackground exists from API 16; older versions need setBackgroundDrawable, hence the
        // lint suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        return view;
    }

    public static interface OnSizeReadyListener {
        public abstract void onSizeReady(View view, int width, int height);
    }

    public static void trimText(TextView textView) {
        textView.setText(textView.getText().toString().trim());
    }

    /**
     * Pre-order: the visitor sees a group before its children. Recursion depth equals hierarchy
     * depth.
     */
    public static void traverseViews(View v, ViewVisitor visitor) {
        visitor.visit(v);

        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                traverseViews(group.getChildAt(i), visitor);
            }
        }
    }

    /**
     * Calls the listener at once if the view already has a nonzero size. Otherwise it is called on
     * the next pre-draw, only once. It may still get zero if the view is drawn without size.
     */
    public static void whenSized(final View view, final OnSizeReadyListener listener) {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width > 0 && height > 0) {
            listener.onSizeReady(view, width, height);
        } else {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The observer captured at registration may have died and been replaced, so
                    // the current one is fetched and checked before removal.
                    ViewTreeObserver vto = view.getViewTreeObserver();
                    if (vto.isAlive()) {
                        vto.removeOnPreDrawListener(this);
                    }

                    listener.onSizeReady(view, view.getWidth(), view.getHeight());
                    // Returning true lets the pending draw proceed.
                    return true;
                }
            });
        }
    }

    private ViewUtils() {
    }

}
