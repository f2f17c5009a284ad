package uz.daymarket.rackcapture;

/**
 * Projects world points into normalized screen coordinates for capture guides, and splits the
 * frame width into a left span and a right span.
 */
final class CaptureGuide {
    static final String VERSION = "detected-lines-and-coverage-v2";
    static final double WIDTH_GOAL = 0.60;

    /**
     * Slots 0 and 3 cover 0..0.60 of the width and the other slots cover 0.40..1. Both spans share
     * the 0.40..0.60 band, and each span's width equals WIDTH_GOAL.
     */
    static double start(int slot) { return left(slot) ? 0 : 0.40; }
    static double end(int slot) { return left(slot) ? 0.60 : 1; }

    static double[] cameraPoint(double x, double y, double z, CapturePlan p, int slot) {
        return cameraPoint(x, y, z, p.horizontalFov, p.verticalFov, p.yaw(slot), p.pitch(slot), p.distance, p.height);
    }

    static double[] cameraPoint(double x, double y, double z, double horizontal, double vertical,
                                double yawDegrees, double pitchDegrees, double distance, double height) {
        double yaw = Math.toRadians(yawDegrees), pitch = Math.toRadians(pitchDegrees);
        // Right. The local +Z axis points from the world origin toward the camera.
        double cameraX = Math.cos(yaw) * x + Math.sin(yaw) * (z - distance);
        // Upward, including the camera pitch.
        double cameraY = -Math.sin(yaw) * Math.sin(pitch) * x
                + Math.cos(pitch) * (y - height)
                + Math.cos(yaw) * Math.sin(pitch) * (z - distance);
        // Depth along the camera's front axis.
        double cameraZ = Math.sin(yaw) * Math.cos(pitch) * x
                + Math.sin(pitch) * (y - height)
                - Math.cos(yaw) * Math.cos(pitch) * (z - distance);
        // Dividing by the tangent of the half field of view makes x/z and y/z equal ±1 at the
        // frame edges. With a 90° horizontal field, h is 1.
        double h = Math.tan(Math.toRadians(horizontal / 2));
        double v = Math.tan(Math.toRadians(vertical / 2));
        return new double[] { cameraX / h, cameraY / v, cameraZ };
    }

    static double[] segment(double[] a, double[] b, CapturePlan p, int slot) {
        return clippedSegment(cameraPoint(a[0], a[1], a[2], p, slot), cameraPoint(b[0], b[1], b[2], p, slot));
    }

    static double[] segment(double[] a, double[] b, double horizontal, double vertical,
                             double yaw, double pitch, double distance, double height) {
        return clippedSegment(cameraPoint(a[0], a[1], a[2], horizontal, vertical, yaw, pitch, distance, height),
                cameraPoint(b[0], b[1], b[2], horizontal, vertical, yaw, pitch, distance, height));
    }

    private static double[] clippedSegment(double[] start, double[] end) {
        // Clip in homogeneous camera space; this avoids the wraparound that occurs when
        // a perspective projection is evaluated after the endpoints pass a camera side plane.
        double[][] planes = {{1, 0, 1, 0}, {-1, 0, 1, 0}, {0, 1, 1, 0}, {0, -1, 1, 0},
                {0, 0, 1, -1e-6}}; // near plane: keep camera-forward z above zero
        // Liang–Barsky style clipping: lower and upper bound the kept fraction of the segment,
        // where 0 is the start point and 1 is the end point.
        double lower = 0, upper = 1;
        for (double[] plane : planes) {
            double startValue = plane[0] * start[0] + plane[1] * start[1]
                    + plane[2] * start[2] + plane[3];
            double endValue = plane[0] * end[0] + plane[1] * end[1]
                    + plane[2] * end[2] + plane[3];
            // If both endpoints are outside one plane, nothing is visible, and null tells callers
            // to draw nothing.
            if (startValue < 0 && endValue < 0) return null;
            // startValue / (startValue - endValue) is the fraction where the plane value crosses
            // zero. The denominator is nonzero because only one end is negative here.
            if (startValue < 0) lower = Math.max(lower, startValue / (startValue - endValue));
            if (endValue < 0) upper = Math.min(upper, startValue / (startValue - endValue));
            if (lower > upper) return null;
        }
        double[] clippedStart = new double[3];
        double[] clippedEnd = new double[3];
        for (int i = 0; i < 3; i++) {
            clippedStart[i] = start[i] + (end[i] - start[i]) * lower;
            clippedEnd[i] = start[i] + (end[i] - start[i]) * upper;
        }
        // Perspective divide to 0..1 screen ratios, with y flipped so that 0 is the top. An x/z of
        // -1 maps to 0 and 1 maps to 1. The near plane keeps z positive, so the divide is defined.
        double x1 = clippedStart[0] * 0.5 / clippedStart[2] + 0.5;
        double y1 = 0.5 - clippedStart[1] * 0.5 / clippedStart[2];
        double x2 = clippedEnd[0] * 0.5 / clippedEnd[2] + 0.5;
        double y2 = 0.5 - clippedEnd[1] * 0.5 / clippedEnd[2];
        return new double[] { x1, y1, x2, y2 };
    }

    static boolean left(int slot) { return slot == 0 || slot == 3; }
}
