/*
 * Shows a bitmap fitted inside the view and lets the user pinch-zoom between 1x and 6x, drag while
 * zoomed, and double-tap to return to the fitted view. The gesture listeners change zoom and
 * offsetX/offsetY, the shift of the image centre from the view centre in screen pixels, then clamp
 * and redraw; onDraw reads the same fields. The view recycles its bitmap when detached, so that
 * bitmap must not be used elsewhere afterwards.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ZoomPhotoView extends View {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    private float zoom = 1f;
    private float offsetX, offsetY;

    ZoomPhotoView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setContentDescription("Фотография. Разведите пальцы для увеличения; двойное касание сбрасывает масштаб.");
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float previous = zoom;
                zoom = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                float ratio = zoom / previous;
                // Keeps the image point under the pinch focus still: in a 1000-wide view with
                // focus at x 700 (300 right of centre), offset 0 and zoom going 1 to 2, offset
                // becomes (0 - 300) * 2 + 300 = -300, and the point once 300 from the image centre
                // now sits 600 right of it, back at screen x 700.
                offsetX = (offsetX - (detector.getFocusX() - getWidth() / 2f)) * ratio + (detector.getFocusX() - getWidth() / 2f);
                offsetY = (offsetY - (detector.getFocusY() - getHeight() / 2f)) * ratio + (detector.getFocusY() - getHeight() / 2f);
                clamp();
                invalidate();
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector deliver the later scroll and tap events.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
                // Panning is ignored while a pinch runs or at fitted size; the scroll distances
                // are subtracted so the image follows the finger.
                if (!scaling.isInProgress() && zoom > 1f) { offsetX -= dx; offsetY -= dy; clamp(); invalidate(); }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) { reset(); return true; }
            @Override public boolean onSingleTapUp(MotionEvent event) { ZoomPhotoView.this.performClick(); return true; }
        });
    }
    void reset() { zoom = 1f; offsetX = offsetY = 0f; invalidate(); }
    private float fit() {
        // Scale that fits the whole bitmap, e.g. 4000x3000 in a 1000x1000 view gives min(0.25,
        // 0.333) = 0.25.
        return bitmap == null ? 1f : Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()); }
    private void clamp() {
        if (bitmap == null) return;
        // Each limit is half the overhang: at zoom 2 that example is 2000x1500 on screen, so maxX
        // is 500 and maxY 250; when the image is smaller than the view the limit is 0 and it stays
        // centred.
        float maxX = Math.max(0f, (bitmap.getWidth() * fit() * zoom - getWidth()) / 2f);
        float maxY = Math.max(0f, (bitmap.getHeight() * fit() * zoom - getHeight()) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX)); offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
    }
    /**
     * The fit scale depends on view size, so offsets are clamped again when it changes.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { clamp(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) return;
        float scale = fit() * zoom;
        canvas.save();
        canvas.translate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();
    }
    /**
     * Both detectors see every event, and returning true keeps the gesture stream coming to this
     * view.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { scaling.onTouchEvent(event); gestures.onTouchEvent(event); return true; }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
