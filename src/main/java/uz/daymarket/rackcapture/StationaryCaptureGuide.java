/*
 * Builds the on-screen guides for four fixed camera poses around a rack front modeled as a plane
 * at z = 0, with x from -0.75 to 0.75 and y from 0 to 2.3. For a slot it produces a title, a yaw
 * and pitch hint, and the projected upright and beam segments. It also gives the part of the rack
 * face that falls inside the views of two slots at once. Projection goes through
 * CaptureGuide.segment and CaptureGuide.cameraPoint, using the pose that CapturePlan gives for the
 * slot.
 */
package uz.daymarket.rackcapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class StationaryCaptureGuide {
    static final String VERSION = "stationary-front-plane-guides-v1";

    /**
     * Slots run 0 to 3 as top-left, top-right, bottom-right, bottom-left; any other slot throws
     * ArrayIndexOutOfBoundsException.
     */
    static String title(int slot) {
        return new String[]{"Верх слева", "Верх справа", "Низ справа", "Низ слева"}[slot];
    }

    /**
     * The sign picks the direction word and the magnitude is rounded to whole degrees; e.g. yaw
     * -12.4 and pitch 5.6 give "Влево 12° · вверх 6°". A pitch of exactly 0 reads as down.
     */
    static String angles(CapturePlan plan, int slot) {
        return String.format(Locale.ROOT, "%s %.0f° · %s %.0f°",
                plan.yaw(slot) < 0 ? "Влево" : "Вправо", Math.abs(plan.yaw(slot)),
                plan.pitch(slot) > 0 ? "вверх" : "вниз", Math.abs(plan.pitch(slot)));
    }

    static List<double[]> lines(CapturePlan plan, int slot) {
        List<double[]> result = new ArrayList<>();
        // Left slots (0 and 3) get the left upright and right slots the right one; uprights are
        // tagged type 0 and beams type 1.
        double uprightX = (slot == 0 || slot == 3) ? -0.75 : 0.75;
        add(result, CaptureGuide.segment(new double[]{uprightX, 0, 0}, new double[]{uprightX, 2.3, 0}, plan, slot), 0);
        // Top slots draw the top beam at 2.3 and bottom slots the floor line at 0, plus the shared
        // beams at 0.9 and 1.35.
        double[] heights = {slot >= 2 ? 0 : 2.3, 0.9, 1.35};
        for (double height : heights) {
            add(result, CaptureGuide.segment(new double[]{-0.75, height, 0}, new double[]{0.75, height, 0}, plan, slot), 1);
        }
        return result;
    }

    private static void add(List<double[]> result, double[] line, int type) {
        // A null segment is dropped, so the list can hold fewer than four lines; each kept entry
        // is the four segment values followed by the type.
        if (line != null) result.add(new double[]{line[0], line[1], line[2], line[3], type});
    }

    static List<double[]> overlap(CapturePlan plan, int first, int second) {
        List<double[]> polygon = new ArrayList<>();
        polygon.add(new double[]{-0.75, 0, 0}); polygon.add(new double[]{0.75, 0, 0});
        polygon.add(new double[]{0.75, 2.3, 0}); polygon.add(new double[]{-0.75, 2.3, 0});
        // Clips the rack rectangle against five planes of each slot in turn: the four view-frustum
        // sides and a plane just in front of the camera. Whatever survives both slots is the
        // shared area.
        for (int slot : new int[]{first, second}) {
            for (int edge = 0; edge < 5; edge++) {
                List<double[]> clipped = new ArrayList<>();
                for (int i = 0; i < polygon.size(); i++) {
                    double[] a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
                    double da = distance(a, plan, slot, edge), db = distance(b, plan, slot, edge);
                    if (da >= 0) clipped.add(a);
                    if ((da >= 0) != (db >= 0)) {
                        // t is where the signed distance crosses zero from a to b; e.g. da = 0.2
                        // and db = -0.6 give t = 0.25.
                        double t = da / (da - db);
                        clipped.add(new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]), 0});
                    }
                }
                polygon = clipped;
            }
        }
        List<double[]> screen = new ArrayList<>();
        for (double[] point : polygon) {
            double[] camera = CaptureGuide.cameraPoint(point[0], point[1], 0, plan, first);
            // Points are projected with the first slot's pose and mapped from -1..1 to 0..1, with
            // y flipped so that 0 is the top of the screen.
            screen.add(new double[]{(camera[0] / camera[2] + 1) / 2, (1 - camera[1] / camera[2]) / 2});
        }
        return screen;
    }

    private static double distance(double[] point, CapturePlan plan, int slot, int edge) {
        double[] camera = CaptureGuide.cameraPoint(point[0], point[1], 0, plan, slot);
        // A value of 0 or more means inside: edges 0 to 3 keep -z <= x <= z and -z <= y <= z, so
        // the projected coordinate stays within -1..1, and edge 4 keeps z above 0.000001.
        return new double[]{camera[2] + camera[0], camera[2] - camera[0], camera[2] + camera[1],
                camera[2] - camera[1], camera[2] - 0.000001}[edge];
    }
}
