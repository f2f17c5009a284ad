/*
 * A custom Android view that paints capture guidance for one of four rack slots. Setters store the
 * state and call invalidate, so onDraw repaints from the fields. Detected lines and guide lines
 * arrive as fractions of the view size and are scaled by its current width and height. onDraw
 * stacks the optional guides, the detected lines, the aim marker and a slot progress grid, in that
 * order, so later layers sit on top.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Collections;
import java.util.List;

final class CaptureOverlay extends View {
    /**
     * One Paint is shared by every drawing step, so each step sets the style, colour, width and
     * path effect it needs before drawing.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * completed starts equal to slot, so every slot below the current one is shown as done in the
     * progress grid.
     */
    int slot, completed;
    /**
     * Each entry holds x1, y1, x2, y2 as fractions of the view, and index 4 picks the colour: 0
     * draws blue, anything else draws amber.
     */
    List<double[]> detected = Collections.emptyList();
    Bitmap previous;
    final Rect src = new Rect();
    final RectF dst = new RectF();
    final DashPathEffect dash = new DashPathEffect(new float[]{12, 8}, 0);
    boolean aiming, onTarget;
    double yawError, pitchError;
    CapturePlan guidePlan;
    boolean empiricalGuide;
    boolean stationaryGuide;
    LowerShelfCaptureGuide lowerShelfGuide;

    /**
     * An inSampleSize of 4 decodes every fourth pixel on each axis, so a 4000×3000 image becomes
     * 1000×750, a sixteenth of the memory.
     */
    CaptureOverlay(Context c, int slot, String previousPath) {
        super(c); this.slot = slot; completed = slot;
        if (previousPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            previous = BitmapFactory.decodeFile(previousPath, options);
        }
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setLines(List<double[]> lines) { detected = lines; invalidate(); }

    /**
     * While this mode is on, onDraw skips both the detected lines and the aim marker.
     */
    void setEmpiricalGuide(boolean enabled) {
        empiricalGuide = enabled;
        if (enabled) detected = Collections.emptyList();
        invalidate();
    }


    void setGuide(CapturePlan plan) {
        guidePlan = plan;
        invalidate();
    }

    /**
     * This turns empirical mode off and clears the detected lines, but it leaves lowerShelfGuide
     * as it is, so both guides can draw together.
     */
    void setStationaryGuide(CapturePlan plan) {
        stationaryGuide = true;
        empiricalGuide = false;
        guidePlan = plan;
        detected = Collections.emptyList();
        invalidate();
    }

    void setLowerShelfGuide(LowerShelfCaptureGuide guide) {
        lowerShelfGuide = guide;
        stationaryGuide = false;
        empiricalGuide = false;
        detected = Collections.emptyList();
        invalidate();
    }

    /**
     * The yaw and pitch errors are scaled against 25 in onDraw, and ready switches the marker
     * colour from amber to green.
     */
    void setAim(boolean visible, double yaw, double pitch, boolean ready) {
        aiming = visible; yawError = yaw; pitchError = pitch; onTarget = ready;
        invalidate();
    }

    CaptureOverlay(Context c) {
        this(c, 0, null);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight(); float d = getResources().getDisplayMetrics().density;
        if (empiricalGuide) drawEmpiricalGuide(c, d);
        if (stationaryGuide && guidePlan != null) drawStationaryGuide(c, d);
        // The lower-shelf guide is drawn only for slots 2 and 3.
        if (lowerShelfGuide != null && slot >= 2) drawLowerShelfGuide(c, d);
        for (double[] l : empiricalGuide ? Collections.<double[]>emptyList() : detected) {
            paint.setStyle(Paint.Style.STROKE); paint.setPathEffect(null);
            paint.setColor(l[4] == 0 ? 0xff81d4ff : 0xffffd468);
            paint.setStrokeWidth(2 * d);
            c.drawLine((float) l[0] * w, (float) l[1] * h, (float) l[2] * w, h * (float) l[3], paint);
        }
        if (aiming && !empiricalGuide) {
            float cx = w / 2f, cy = h / 2f;
            float maxAngle = 25f;
            // Each error is clamped to ±25 and then mapped to ±34% of the width or ±30% of the
            // height. For example, a yawError of 12.5 gives 0.5 and places the dot at cx + 0.17·w.
            // A positive pitchError moves the dot up, because screen y grows downward.
            float x = cx + (float) Math.max(-1, Math.min(1, yawError / maxAngle)) * w * 0.34f;
            float y = cy - (float) Math.max(-1, Math.min(1, pitchError / maxAngle)) * h * 0.30f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * d);
            paint.setColor(Color.BLACK);
            // The black ring is 2 dp larger than the white ring drawn over it, which gives the
            // ring an outline on both light and dark scenes.
            c.drawCircle(cx, cy, 19 * d, paint);
            paint.setColor(Color.WHITE);
            c.drawCircle(cx, cy, 17 * d, paint);
            paint.setColor(onTarget ? 0xff49db9f : 0xffffd468);
            c.drawLine(cx, cy, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(x, y, 9 * d, paint);
        }
        float size = 28 * d, gap = 4 * d;
        float startX = w - size * 2 - gap - 18 * d, startY = 20 * d;
        // The slots are laid out as a two-column grid: display % 2 picks the column and display /
        // 2 picks the row, each cell being size plus gap.
        for (int i = 0; i < 4; i++) {
            int display = Flow.gridPosition(i);
            float x = startX + (display % 2) * (size + gap), y = startY + (display / 2) * (size + gap);
            paint.setStyle(Paint.Style.FILL);
            // The current slot is bright blue, completed slots are muted blue, and slots still to
            // come are translucent.
            paint.setColor(i == slot ? 0xff2468eb : i < completed ? 0xff516b88 : 0x99354250);
            c.drawRoundRect(x, y, x + size, y + size, 5 * d, 5 * d, paint);
            paint.setColor(Color.WHITE); paint.setTextSize(15 * d); paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            // Completed slots other than the current one show a check mark, and all the others
            // show their 1-based number.
            c.drawText(i < completed && i != slot ? "✓" : String.valueOf(i + 1), x + size / 2, y + size * .7f, paint);
        }
    }

    private void drawEmpiricalGuide(Canvas c, float d) {
        empiricalLine(c, EmpiricalCaptureGuide.cornerBeam(slot), 0xffffd468, 2.5f * d, d);
        empiricalLine(c, EmpiricalCaptureGuide.cornerUpright(slot), 0xff81d4ff, 3.5f * d, d);
    }

    private void drawStationaryGuide(Canvas c, float d) {
        // Slots are paired as 0 with 3 and 1 with 2. A polygon needs at least three vertices to
        // enclose an area, so smaller results are skipped.
        List<double[]> overlap = StationaryCaptureGuide.overlap(guidePlan, slot, 3 - slot);
        if (overlap.size() >= 3) {
            Path area = new Path();
            area.moveTo((float) overlap.get(0)[0] * getWidth(), (float) overlap.get(0)[1] * getHeight());
            for (int i = 1; i < overlap.size(); i++) {
                area.lineTo((float) overlap.get(i)[0] * getWidth(), (float) overlap.get(i)[1] * getHeight());
            }
            area.close();
            paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x186d5cff); c.drawPath(area, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d);
            paint.setColor(0x557d70ff); c.drawPath(area, paint);
        }
        // Lines with a 0 flag are drawn thicker in blue, and the others are drawn thinner in
        // amber.
        for (double[] line : StationaryCaptureGuide.lines(guidePlan, slot)) {
            empiricalLine(c, line, line[4] == 0 ? 0xff81d4ff : 0xffffd468,
                    (line[4] == 0 ? 3.5f : 2.5f) * d, d);
        }
        // The translucent box is 41 dp tall and inset 8 dp from the edges, and it holds two
        // caption lines placed at 32 dp and 16 dp above the bottom.
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xbb17263f);
        c.drawRoundRect(8 * d, getHeight() - 49 * d, getWidth() - 8 * d, getHeight() - 8 * d,
                6 * d, 6 * d, paint);
        paint.setColor(Color.WHITE); paint.setTextSize(11 * d);
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("Пунктир — пример наклона, не граница полки", 16 * d,
                getHeight() - 32 * d, paint);
        c.drawText("Общий участок: сохраните две те же балки", 16 * d,
                getHeight() - 16 * d, paint);
    }

    private void drawLowerShelfGuide(Canvas c, float d) {
        for (double[] line : lowerShelfGuide.lines(slot)) {
            empiricalLine(c, line, line[4] == 0 ? 0xff81d4ff : 0xffffd468,
                    (line[4] == 0 ? 3.5f : 2.5f) * d, d);
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xcc17263f);
        c.drawRoundRect(8 * d, getHeight() - 49 * d, getWidth() - 8 * d, getHeight() - 8 * d,
                6 * d, 6 * d, paint);
        paint.setColor(Color.WHITE); paint.setTextSize(11 * d);
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("Объектив ≈ 60 см · пунктир — пример", 16 * d,
                getHeight() - 32 * d, paint);
        c.drawText("Сохраните две полки и нижнюю балку", 16 * d,
                getHeight() - 16 * d, paint);
    }

    /**
     * The endpoints are fractions of the view. A dark dashed stroke 2 dp wider is drawn under the
     * coloured one so the dashes stand out on any background. Afterwards the paint is left in fill
     * style with no dash.
     */
    private void empiricalLine(Canvas c, double[] ratio, int color, float width, float d) {
        float x1 = (float) ratio[0] * getWidth(), y1 = (float) ratio[1] * getHeight();
        float x2 = (float) ratio[2] * getWidth(), y2 = (float) ratio[3] * getHeight();
        paint.setStyle(Paint.Style.STROKE);
        // The dash and gap lengths are multiplied by density, so they keep the same physical size
        // on every screen.
        paint.setPathEffect(new DashPathEffect(new float[]{10 * d, 7 * d}, 0));
        paint.setColor(0xd0000000); paint.setStrokeWidth(width + 2 * d); c.drawLine(x1, y1, x2, y2, paint);
        paint.setColor(color); paint.setStrokeWidth(width); c.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * CaptureGuide.segment projects a world-space segment for this slot into view fractions. It
     * returns null when the segment is clipped away entirely, and then nothing is drawn.
     */
    private void guideLine(Canvas c, double[] a, double[] b, int color, float d) {
        double[] z = CaptureGuide.segment(a, b, guidePlan, slot);
        if (z == null) return;
        float x1 = (float) z[0] * getWidth(), y1 = (float) z[1] * getHeight();
        float x2 = (float) z[2] * getWidth(), y2 = (float) z[3] * getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{8 * d, 6 * d}, 0));
        paint.setColor(0xb0000000); paint.setStrokeWidth(5 * d);
        c.drawLine(x1, y1, x2, y2, paint);
        paint.setColor(color); paint.setStrokeWidth(2.5f * d); c.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Setting the field to null after recycle keeps later code from touching a recycled
        // bitmap.
        if (previous != null) { previous.recycle(); previous = null; }
    }
}
