/*
 * Lays out a camera preview area: each child is measured exactly to the largest 3:4 portrait
 * rectangle that fits the frame and is centred in it, while the frame keeps the size FrameLayout
 * measured for itself.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// Sizes children to the largest centred 3:4 portrait area.
final class CameraFrame extends FrameLayout {
    CameraFrame(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Width is capped by the available width or by three quarters of the height. Example:
        // 1080x2000 gives 1080x1440; 1200x1000 gives 750x1000.
        int videoWidth = Math.min(measuredWidth, Math.round(measuredHeight * 0.75f));
        int videoHeight = Math.round(videoWidth / 0.75f);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Leftover space is split evenly on both sides of each child.
            int childLeft = (right - left - child.getMeasuredWidth()) / 2;
            int childTop = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }
}
