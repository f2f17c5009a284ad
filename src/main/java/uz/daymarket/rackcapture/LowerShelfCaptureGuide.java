/*
 * Computes the camera angles and guide overlay lines for the two bottom views, indices 2 and 3, of
 * a rack capture. The short constructor derives yaw and a downward pitch from the shelf distance
 * and fields of view, then passes them to the full constructor, which validates every value.
 * lines() builds one upright and three horizontal reference segments in a 3D frame. It projects
 * each one through CaptureGuide.segment with the per-view yaw and pitch and keeps only the visible
 * parts. View 3 mirrors view 2 horizontally, in both the yaw sign and the upright's X position.
 */
package uz.daymarket.rackcapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LowerShelfCaptureGuide {
    static final String VERSION = "lower-shelf-height-guides-v1";
    static final double HEIGHT = 0.6;

    final double horizontalFov;
    final double verticalFov;
    final double distance;
    final double height;
    final double yaw;
    final double pitch;

    LowerShelfCaptureGuide(
        double horizontalFovDegrees,
        double verticalFovDegrees,
        double shelfDistanceMeters
    ) {
        // Default yaw is atan2(0.375, distance) in degrees, about 20.6° at 1.0 m. Over the
        // accepted 0.4 to 2.0 m range it stays between about 10.6° and 43.2°, inside the (0, 60]
        // check. A NaN distance yields NaN angles, which the full constructor rejects.
        this(
            horizontalFovDegrees,
            verticalFovDegrees,
            shelfDistanceMeters,
            HEIGHT,
            Math.toDegrees(Math.atan2(0.375, shelfDistanceMeters)),
            targetPitch(horizontalFovDegrees, verticalFovDegrees, shelfDistanceMeters)
        );
    }

    LowerShelfCaptureGuide(
        double horizontalFovDegrees,
        double verticalFovDegrees,
        double shelfDistanceMeters,
        double cameraHeightMeters,
        double yawDegrees,
        double pitchDegrees
    ) {
        // Any non-finite or out-of-range value throws, so a constructed guide always holds finite
        // angles with yaw in (0, 60] and pitch in 0..22.
        if (!Double.isFinite(horizontalFovDegrees)
            || !Double.isFinite(verticalFovDegrees)
            || horizontalFovDegrees < 25
            || horizontalFovDegrees > 130
            || verticalFovDegrees < 35
            || verticalFovDegrees > 140
            || !Double.isFinite(shelfDistanceMeters)
            || shelfDistanceMeters < 0.4
            || shelfDistanceMeters > 2.0
            || !Double.isFinite(cameraHeightMeters)
            || cameraHeightMeters < 0.40
            || cameraHeightMeters > 1.00
            || !Double.isFinite(yawDegrees)
            || yawDegrees <= 0 || yawDegrees > 60
            || !Double.isFinite(pitchDegrees)
            || pitchDegrees < 0 || pitchDegrees > 22
        ) {
            throw new IllegalArgumentException(
                    "Invalid lower shelf test geometry");
        }
        horizontalFov = horizontalFovDegrees;
        verticalFov = verticalFovDegrees;
        distance = shelfDistanceMeters;
        height = cameraHeightMeters;
        yaw = yawDegrees;
        pitch = pitchDegrees;
    }

    /**
     * Signed yaw for a bottom view: view 3 turns the opposite way from view 2 by the same amount.
     */
    double yaw(int viewIndex) {
        validateView(viewIndex);
        return viewIndex == 3 ? -yaw : yaw;
    }

    /**
     * Pitch is stored as a positive downward tilt and returned negated for both bottom views.
     */
    double pitch(int viewIndex) {
        validateView(viewIndex);
        return -pitch;
    }

    // Downward tilt toward the floor at the rack edge, less half the vertical
    // field of view, plus a 3° margin; clamped to 0..22°.
    private static double targetPitch(
        double horizontalFovDegrees,
        double verticalFovDegrees,
        double shelfDistanceMeters
    ) {
        // Example: at a distance of 1.0 with a 60° vertical field, atan2(0.6, 1.0 × cos 20.56°) =
        // atan2(0.6, 0.936) ≈ 32.7°. Subtracting 30 and adding 3 gives about 5.7°, which is inside
        // the clamp.
        return Math.max(0.0, Math.min(
            22.0,
            Math.toDegrees(Math.atan2(
                HEIGHT,
                shelfDistanceMeters * Math.cos(Math.atan2(0.375, shelfDistanceMeters))
            ))
                - verticalFovDegrees / 2.0
                + 3.0
        ));
    }

    String angles() {
        // Locale.ROOT keeps the digits independent of the device locale, and %.0f rounds the
        // stored pitch to whole degrees.
        return String.format(
            Locale.ROOT,
            "Ориентир: наклон вниз около %.0f° · без завала",
            pitch
        );
    }

    /**
     * Static and unvalidated: any index below 2 gets the upper-frame text, and every other index
     * gets the lower-shelf text.
     */
    static String instruction(int viewIndex) {
        if (viewIndex < 2) {
            return "C · Верхние кадры снимите как обычно по пунктиру.";
        }
        return "C · Опустите объектив примерно до 60 см от пола. Меньше наклоняйте вниз; сохраните стойку, две полки и нижнюю балку.";
    }

    /**
     * Each returned entry is {x1, y1, x2, y2, role} taken from the projection, with role 0 for the
     * upright and 1 for the horizontal lines. Views other than 2 and 3 throw.
     */
    List<double[]> lines(int viewIndex) {
        validateView(viewIndex);
        ArrayList<double[]> result = new ArrayList<>();
        double frontX = viewIndex == 3
            ? -0.75
            : 0.75;

        // Vertical upright line from the floor up to 2.3 m.
        add(result, new double[]{frontX, 0, 0}, new double[]{frontX, 2.3, 0},
            viewIndex, 0);

        // Horizontal lines at 0, 0.45 m and 0.90 m.
        for (double y : new double[]{0, 0.45, 0.90}) {
            add(result, new double[]{-0.75, y, 0}, new double[]{0.75, y, 0}, viewIndex, 1);
        }
        return result;
    }

    private void add(
        List<double[]> result,
        double[] start,
        double[] end,
        int viewIndex,
        int role
    ) {
        // Segments that fall outside the frame are skipped.
        double[] clipped = CaptureGuide.segment(
            start,
            end,
            horizontalFov,
            verticalFov,
            yaw(viewIndex),
            pitch(viewIndex),
            distance,
            height
        );
        if (clipped != null) {
            // Only the first four projected values are kept, and the role is appended as a double
            // so every entry shares one array type.
            result.add(new double[]{
                clipped[0], clipped[1], clipped[2], clipped[3], role});
        }
    }

    private static void validateView(int viewIndex) {
        if (viewIndex != 2 && viewIndex != 3) {
            throw new IllegalArgumentException("Expected a bottom view");
        }
    }
}
