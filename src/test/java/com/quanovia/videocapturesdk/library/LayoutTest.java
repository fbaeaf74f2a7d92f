package com.quanovia.videocapturesdk.library;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.quanovia.videocapturesdk.library.internal.ui.AspectRatioFrameLayout;
import com.quanovia.videocapturesdk.library.internal.ui.FixedAspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 7: the library's layouts as the capture screen's layout inflates them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    private final View screen = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.activity_video_capture, null);

    @Test
    public void aspectRatioLayoutAppliesItsRatioOnItsDominantSide() {
        AspectRatioFrameLayout preview = screen.findViewById(R.id.camera_preview_container);

        preview.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2400, MeasureSpec.AT_MOST));
        assertEquals(1080, preview.getMeasuredWidth());
        assertEquals(1920, preview.getMeasuredHeight());

        // A parent that fixes both sides wins over the ratio.
        preview.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2400, MeasureSpec.EXACTLY));
        assertEquals(2400, preview.getMeasuredHeight());
    }

    @Test
    public void fixedAspectRatioLayoutMeasuresTheLargestSquare() {
        FixedAspectRatioFrameLayout square = (FixedAspectRatioFrameLayout) screen.findViewById(R.id.btn_scan).getParent();

        square.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, square.getMeasuredWidth());
        assertEquals(300, square.getMeasuredHeight());
    }
}
