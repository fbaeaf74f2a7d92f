/*
 * Draws a camera overlay: black bars cover everything outside a centred frame that spans 90
 * percent of the width at a width-to-height ratio of 1.77, the frame is stroked in the rectangle
 * color with gaps at the middle of each side, and a logo tinted by the orange color is revealed
 * left to right inside the frame as completion grows. onBoundsChange must run before draw, since
 * it sets the frame's vertical extent and builds the scaled logo that draw uses. setCompletion and
 * setRectangleColor only store a value and request a redraw.
 */
package com.quanovia.videocapturesdk.library.internal.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.quanovia.videocapturesdk.library.R;
import com.quanovia.videocapturesdk.library.internal.util.ColorFilterFactory;

class CameraFocusOverlayDrawable extends Drawable {

    private final Paint mPaddingPaint = new Paint();
    private final Paint mOrangeRectPaint = new Paint();
    private final Paint mOrangeFillPaint = new Paint();
    /**
     * Stroke width in pixels, 3 dp times the density, for example 9 px at density 3.
     */
    private float rectWidth = 0;
    private static final int CAMERA_OVERLAY_ORANGE_RECT_WIDTH = 3;

    /**
     * Fraction of the frame width in which the logo is revealed; 0 shows none of it.
     */
    private float completion;
    private float overlayWidthRatio;
    private float overlayHeightRatio;
    /**
     * left, right, top and bottom are fractions of the bounds, not pixels; left and right are
     * fixed at 0.05 and 0.95, while top and bottom are set on each bounds change.
     */
    private float left;
    private float right;
    private float top;
    private float bottom;
    private final float ratio;

    private int rectangleColor;
    private final Paint mBlackToOrangePaint;
    private final Context ctx;
    private Bitmap scaledLogo;
    private Canvas canvas;

    public CameraFocusOverlayDrawable(Context context,
                             @ColorInt final int orangeColor) {
        final int readyColor = ContextCompat.getColor(context, R.color.videocapture_overlay_ready);
        final int notReadyColor = ContextCompat.getColor(context, R.color.videocapture_overlay_not_ready);

        rectangleColor = notReadyColor;

        mPaddingPaint.setColor(Color.BLACK);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        mOrangeRectPaint.setStrokeWidth(CAMERA_OVERLAY_ORANGE_RECT_WIDTH * dm.density);
        mOrangeRectPaint.setStyle(Paint.Style.STROKE);
        mOrangeRectPaint.setColor(rectangleColor);
        rectWidth = CAMERA_OVERLAY_ORANGE_RECT_WIDTH * dm.density;

        mOrangeFillPaint.setColor(orangeColor);
        mOrangeFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mOrangeFillPaint.setStrokeWidth(CAMERA_OVERLAY_ORANGE_RECT_WIDTH * dm.density);

        ctx = context;

        mBlackToOrangePaint = new Paint();
        // The logo is drawn through this paint, so its colors pass through the filter built from
        // orangeColor.
        mBlackToOrangePaint.setColorFilter(ColorFilterFactory.createColorFilter(orangeColor));

        overlayWidthRatio = 0.9f;
        left = (1 - overlayWidthRatio) / 2;
        right = 1 - left;

        ratio = 1.77f;
    }

    public void setRectangleColor(@ColorInt int color) {
        rectangleColor = color;

        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // One alpha is applied to all four paints so the whole overlay fades together.
        mBlackToOrangePaint.setAlpha(alpha);
        mOrangeFillPaint.setAlpha(alpha);
        mOrangeRectPaint.setAlpha(alpha);
        mPaddingPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // no-op
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Empty bounds have no frame to fit, and a zero side would make the ratios below invalid.
        if (bounds.isEmpty()) {
            return;
        }
        // Derived so the frame keeps the 1.77 ratio at 90 percent of the width; for 1080 by 1920
        // bounds this gives 972 / 1.77 / 1920, about 0.286, so top is about 0.357 and bottom about
        // 0.643.
        overlayHeightRatio = bounds.width() * overlayWidthRatio / ratio / bounds.height();
        top = (1 - overlayHeightRatio) / 2;
        bottom = 1 - top;

        updateScaledLogo(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (getBounds().isEmpty()) {
            return;
        }
        float w = getBounds().width();
        float h = getBounds().height();
        float ledge = getBounds().left;
        float tedge = getBounds().top;
        mOrangeRectPaint.setColor(rectangleColor);
        // The left and right bars are full height, and the top and bottom bars fill only the space
        // between them, so no area is painted twice.
        canvas.drawRect(ledge, tedge, ledge + left * w, tedge + h, mPaddingPaint); // left
        canvas.drawRect(ledge + right * w, tedge, ledge + w, tedge + h, mPaddingPaint); // right
        canvas.drawRect(ledge + left * w, tedge, ledge + right * w, tedge + top * h, mPaddingPaint); // top
        canvas.drawRect(ledge + left * w, tedge + bottom * h, ledge + right * w,
                        tedge + h, mPaddingPaint); // bottom
        // Inset by half the stroke so the stroke's outer edge lies on the frame edge instead of
        // straddling it.
        float x0 = ledge + left * w + rectWidth / 2;
        float x1 = ledge + right * w - rectWidth / 2;
        float y0 = tedge + top * h + rectWidth / 2;
        float y1 = tedge + bottom * h - rectWidth / 2;

        // The horizontal edges leave a gap from 48 to 52 percent of the width and start half a
        // stroke further in, so they meet the vertical strokes without overlapping them.
        canvas.drawLine(x0 + rectWidth / 2, y0, ledge + 0.48f * w, y0, mOrangeRectPaint);
        canvas.drawLine(ledge + 0.52f * w, y0, x1 - rectWidth / 2, y0, mOrangeRectPaint);
        canvas.drawLine(x0 + rectWidth / 2, y1, ledge + 0.48f * w, y1, mOrangeRectPaint);
        canvas.drawLine(ledge + 0.52f * w, y1, x1 - rectWidth / 2, y1, mOrangeRectPaint);

        // vertical segments of the frame
        y0 -= rectWidth / 2;
        // The vertical lines run out to the frame's outer edge and so cover the corners, with gaps
        // from 41 to 45 and from 55 to 59 percent of the height.
        y1 += rectWidth /  2;
        canvas.drawLine(x0, y0, x0, tedge + 0.41f * h, mOrangeRectPaint);
        canvas.drawLine(x0, tedge + 0.45f * h, x0, tedge + 0.55f * h, mOrangeRectPaint);
        canvas.drawLine(x0, tedge + 0.59f * h, x0, y1, mOrangeRectPaint);

        canvas.drawLine(x1, y0, x1, tedge + 0.41f * h, mOrangeRectPaint);
        canvas.drawLine(x1, tedge + 0.45f * h, x1, tedge + 0.55f * h, mOrangeRectPaint);
        canvas.drawLine(x1, tedge + 0.59f * h, x1, y1, mOrangeRectPaint);

        canvas.save();
        // The clip's right edge moves with completion; with w = 1080 and completion 0.5, the logo
        // shows from x = 54 to x = 540.
        canvas.clipRect(ledge + left * w,
                       tedge + top * h,
                       ledge + left * w + overlayWidthRatio * w * completion,
                       tedge + bottom * h);
        // The logo is centred horizontally in the bounds and placed at the frame top; its height
        // equals the frame height.
        float l = ledge + (w - scaledLogo.getWidth()) / 2;
        float t = tedge + top * h;
        canvas.drawBitmap(scaledLogo, l, t, mBlackToOrangePaint);

        // When the logo is narrower than the frame, the gaps on each side are filled with the
        // orange color, mirrored about the centre.
        if (l > left * w) {
            canvas.drawRect(w * left, h * top, l, h * bottom, mOrangeFillPaint);
            canvas.drawRect(w - l, h * top, w * right, h * bottom, mOrangeFillPaint);
        }

        this.canvas = canvas;

        // Restoring removes the clip so drawing after this method is unaffected.
        canvas.restore();
    }

    /**
     * Runs on each bounds change and recycles the previous bitmap first. The resource is decoded
     * at its native pixel size because inScaled is false, then scaled to the frame height keeping
     * its aspect ratio, so a 400 by 200 logo at a height of 549 becomes 1098 by 549.
     */
    private void updateScaledLogo(Rect bounds) {
        if (scaledLogo != null) {
            scaledLogo.recycle();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        final Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.videocapture_no_logo_scan_invert, options);
        int h = (int) (bounds.height() * overlayHeightRatio);
        scaledLogo = Bitmap.createScaledBitmap(logo, h * logo.getWidth() / logo.getHeight(), h,
                true);
        logo.recycle();
    }

    public void setCompletion(float completion) {
        // Expected as a fraction; draw multiplies it by the frame width to place the clip edge.
        this.completion = completion;

        invalidateSelf();
    }
}
