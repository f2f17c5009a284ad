/*
 * Converts gravity vectors or rotation matrices into angles in degrees.
 */
package uz.daymarket.rackcapture;

final class PoseAngles {

    static double[] fromGravity(double x, double y, double z) {
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(magnitude) || magnitude < 1) return null;
        // Pitch is asin(-z/|g|) and roll is atan2(x, y). An upright portrait reading (0, 9.81, 0)
        // gives 0° and 0°, and a magnitude below 1 gives null.
        return new double[] {
            Math.toDegrees(Math.asin(Math.max(
                -1,
                Math.min(1, -z / magnitude)
            ))),
            Math.toDegrees(Math.atan2(x, y))
        };
    }

    static double[] fromRotation(float[] rotation) {
        // Direction the back camera faces: the negated device Z axis in world
        // coordinates.
        double vectorX = -rotation[2];
        double vectorY = -rotation[5];
        double vectorZ = -rotation[8];
        // Heading is atan2 of the camera direction's world X over Y, and pitch is its upward
        // component. Roll comes from the world up axis in device X and Y.
        return new double[] {
            Math.toDegrees(Math.atan2(vectorX, vectorY)),
            Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, vectorZ)))),
            Math.toDegrees(Math.atan2(rotation[6], rotation[7]))
        };
    }
}
