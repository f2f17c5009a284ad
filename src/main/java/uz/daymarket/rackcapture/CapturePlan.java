/*
 * Chooses yaw and pitch angles for four photos taken from one fixed camera position in front of a
 * rack, by scoring how well the view frustums cover the rack face and the floor strip in front of
 * it. find checks the field of view and position, then grid-searches angle pairs. For each pair,
 * metrics builds the four mirrored frustums through views and samples points with
 * Frustum.contains. The chosen plan keeps its angles and the four metric fractions, and yaw(int)
 * and pitch(int) give each view's signed angles in the order views uses.
 */
package uz.daymarket.rackcapture;

final class CapturePlan {
    static final String VERSION = "stationary-four-v1";
    static final double HEIGHT = 1.15, AISLE = 0.90, DISTANCE = 0.60;
    static final double RACK_WIDTH = 1.50, RACK_HEIGHT = 2.30;
    final double horizontalFov, verticalFov, yaw, pitch, distance, height;
    final double coverage, overlap, marginCoverage, floorCoverage;

    /**
     * Reads the metric array by position, so it depends on the order metrics produces.
     */
    private CapturePlan(double h, double v, double yaw, double pitch, double distance, double height, double[] metrics) {
        horizontalFov = h;
        verticalFov = v;
        this.yaw = yaw;
        this.pitch = pitch;
        this.distance = distance;
        this.height = height;
        coverage = metrics[0];
        overlap = metrics[1];
        marginCoverage = metrics[2];
        floorCoverage = metrics[3];
    }

    static CapturePlan find(double h, double v) { return find(h, v, DISTANCE, HEIGHT); }

    static CapturePlan find(double h, double v, double distance, double height) {
        // These bounds keep the half-angle tangents finite and leave the margin views, which are 4
        // degrees narrower, with positive angles.
        if (!Double.isFinite(h) || !Double.isFinite(v) || h < 25 || v < 35 || h > 130 || v > 140)
            throw new IllegalArgumentException("Invalid camera field of view");
        if (!Double.isFinite(distance) || !Double.isFinite(height)
                || distance < .40 || distance > 2 || height < .50 || height > 1.8)
            throw new IllegalArgumentException("Invalid camera position");
        // best cannot stay null, because every score is finite and so the first candidate beats
        // infinity.
        CapturePlan best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Coarse grid search, then a fine search around the best coarse angles.
        for (int yaw = 14; yaw <= 44; yaw += 2) {
            for (int pitch = 18; pitch <= 46; pitch += 2) {
                double[] metrics = metrics(h, v, yaw, pitch, distance, height);
                double score = score(metrics, yaw, pitch);
                if (score < bestScore) {
                    best = new CapturePlan(h, v, yaw, pitch, distance, height, metrics);
                    bestScore = score;
                }
            }
        }
        // The coarse pass tries 16 yaws × 15 pitches = 240 candidates. The fine pass re-tests ±2
        // degrees in 1-degree steps, clamped to bounds slightly wider than the coarse grid. Strict
        // < keeps the earlier candidate on ties.
        int centerYaw = (int) best.yaw;
        int centerPitch = (int) best.pitch;
        for (int yaw = Math.max(12, centerYaw - 2); yaw <= Math.min(46, centerYaw + 2); yaw += 1) {
            for (int pitch = Math.max(16, centerPitch - 2); pitch <= Math.min(48, centerPitch + 2); pitch += 1) {
                double[] metrics = metrics(h, v, yaw, pitch, distance, height);
                double score = score(metrics, yaw, pitch);
                if (score < bestScore) {
                    best = new CapturePlan(h, v, yaw, pitch, distance, height, metrics);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    private static double score(double[] m, double yaw, double pitch) {
        // Coverage dominates, since losing 1% of rack points costs 100. Overlap and floor are
        // penalized only below 0.20 and 0.25, and the angle sum adds 0.06 per degree to favour
        // smaller angles; for example, coverage 0.99 with everything else met at yaw 20 and pitch
        // 30 scores 100 + 3 = 103.
        return (1 - m[0]) * 10000 + (1 - m[2]) * 350
                + Math.max(0, .25 - m[3]) * 180
                + Math.max(0, .20 - m[1]) * 180
                + (yaw + pitch) * .06;
    }

    static double[] metrics(double h, double v, double yaw, double pitch) {
        return metrics(h, v, yaw, pitch, DISTANCE, HEIGHT);
    }

    // Returns {coverage, overlap, marginCoverage, floorCoverage}.
    static double[] metrics(double h, double v, double yaw, double pitch, double distance, double height) {
        Frustum[] full = views(h, v, yaw, pitch, distance, height);
        // Narrowing both angles by 4 degrees means marginCoverage counts points that stay in view
        // with about 2 degrees to spare at each edge.
        Frustum[] margin = views(h - 4, v - 4, yaw, pitch, distance, height);
        // A 31 × 47 grid spaces rack samples 0.05 m apart (1.5/30 and 2.3/46), with the rack face
        // at depth 0 and row height passed as y.
        int cols = 31, rows = 47;
        int[] seen = new int[4];
        int[] pairSeen = new int[3];
        int total = 0, covered = 0, marginCovered = 0;
        for (int row = 0; row <= rows - 1; row++) {
            for (int col = 0; col <= cols - 1; col++) {
                double x = -RACK_WIDTH / 2 + RACK_WIDTH * col / (cols - 1);
                double z = RACK_HEIGHT * row / (rows - 1);
                int mask = 0, insideMargin = 0;
                for (int i = 0; i < 4; i += 1) {
                    // Bit i of mask marks that view i sees the point.
                    if (full[i].contains(x, z, 0)) {
                        mask |= 1 << i;
                        seen[i] += 1;
                    }
                    if (margin[i].contains(x, z, 0)) insideMargin += 1;
                }
                for (int i = 0; i < 3; i += 1) {
                    // 3 << i selects adjacent views i and i+1, giving the pairs 0-1, 1-2 and 2-3.
                    int pair = 3 << i;
                    if ((mask & pair) == pair) pairSeen[i] += 1;
                }
                total += 1;
                if (mask != 0) covered += 1;
                if (insideMargin > 0) marginCovered += 1;
            }
        }
        // overlap is the worst adjacent pair's shared count divided by the smaller single-view
        // count. max(1, ...) avoids division by zero and yields 0 when a view sees nothing.
        double overlap = 1;
        for (int i = 0; i < 3; i += 1)
            overlap = Math.min(overlap, (double) pairSeen[i] / Math.max(1, Math.min(seen[i], seen[i + 1])));
        int floor = 0, floorTotal = 0;
        // The floor grid has 5 rows from 0.04 to 0.20 m in front of the rack and 21 columns across
        // its width. It is checked only against views 2 and 3, the downward-pitched ones.
        for (int row = 0; row < 5; row += 1) {
            for (int col = 0; col <= 20; col += 1) {
                double x = -RACK_WIDTH / 2 + RACK_WIDTH * col / 20;
                double z = .04 + row * .04;
                if (full[2].contains(x, 0, z) || full[3].contains(x, 0, z)) floor += 1;
                floorTotal += 1;
            }
        }
        return new double[]{(double) covered / total, overlap, (double) marginCovered / total,
                (double) floor / floorTotal};
    }

    private static Frustum[] views(double h, double v, double yaw, double pitch, double distance, double height) {
        return new Frustum[]{
                new Frustum(h, v, -yaw, pitch, distance, height),
                new Frustum(h, v, yaw, pitch, distance, height),
                new Frustum(h, v, yaw, -pitch, distance, height),
                new Frustum(h, v, -yaw, -pitch, distance, height)
        };
    }

    /**
     * The signs match views: views 0 and 3 have negative yaw, and views 2 and 3 have negative
     * pitch.
     */
    double yaw(int view) { return view == 0 || view == 3 ? -yaw : yaw; }
    double pitch(int view) { return view < 2 ? pitch : -pitch; }
    /**
     * Uses the same overlap and floor targets as score, plus 99.5% coverage and 98% margin
     * coverage.
     */
    boolean limited() { return coverage < .995 || overlap < .20 || marginCoverage < .98 || floorCoverage < .25; }
    /**
     * Maps any angle into [-180, 180): 190 gives -170, and -190 gives 170.
     */
    static double wrap(double degrees) { return ((degrees + 180) % 360 + 360) % 360 - 180; }

    private static final class Frustum {
        final double distance, height, sy, cy, sp, cp, th, tv;

        /**
         * The camera sits at (0, height, distance) and, at zero yaw and pitch, looks toward
         * negative z.
         */
        Frustum(double h, double v, double yaw, double pitch, double distance, double height) {
            this.distance = distance;
            this.height = height;
            sy = Math.sin(Math.toRadians(yaw));
            cy = Math.cos(Math.toRadians(yaw));
            sp = Math.sin(Math.toRadians(pitch));
            cp = Math.cos(Math.toRadians(pitch));
            th = Math.tan(Math.toRadians(h / 2));
            tv = Math.tan(Math.toRadians(v / 2));
        }

        boolean contains(double x, double y, double z) {
            double dy = y - height, dz = z - distance;
            // depth is the point's distance along the view axis (sy·cp, sp, −cy·cp), so points
            // level with or behind the camera are rejected.
            double depth = sy * cp * x + sp * dy - cp * cy * dz;
            if (depth <= 0) return false;
            // The offsets along the camera's right and up axes must stay within the half-angle
            // tangent times depth.
            if (Math.abs(cy * x + sy * dz) > th * depth) return false;
            return Math.abs(-sy * sp * x + cp * dy + cy * sp * dz) <= depth * tv;
        }
    }
}
