/*
 * Tracks phone orientation from the best available motion sensor and notifies a listener after
 * each reading. A rotation-vector sensor supplies heading, pitch and roll. Without one, gravity or
 * accelerometer data give only pitch and roll, and anchor() then always fails. Callers start and
 * stop listening, check fresh() before trusting the angles, and call anchor() so yaw() is measured
 * from the current heading.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

final class PhonePose implements SensorEventListener {
    interface Listener { void changed(); }

    final SensorManager manager;
    final Listener listener;
    final boolean hasHeading;
    final Sensor sensor;
    final float[] gravity = new float[3];
    final float[] matrix = new float[9];
    boolean running;
    boolean hasReading;
    double heading;
    double pitch;
    double roll;
    long lastReading;
    boolean anchored;
    double reference;

    PhonePose(Context context, Listener listener) {
        manager = (SensorManager) context.getSystemService(
            Context.SENSOR_SERVICE);
        this.listener = listener;
        // Preference order is game rotation vector, rotation vector, gravity, then raw
        // accelerometer. sensor stays null when none exists, and start() then does nothing.
        Sensor nativeHeading = manager.getDefaultSensor(
            Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (nativeHeading == null) {
            nativeHeading = manager.getDefaultSensor(
                Sensor.TYPE_ROTATION_VECTOR);
        }
        hasHeading = nativeHeading != null;
        sensor = nativeHeading != null
            ? nativeHeading
            : (manager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
            ? manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }
    void start() {
        if (running || sensor == null) return;
        // running holds registerListener's result, so after a failed registration a later start()
        // tries again.
        running = manager.registerListener(
            this,
            sensor,
            SensorManager.SENSOR_DELAY_UI
        );
    }

    /**
     * Clears the reading and the anchor, so a restarted session needs a new reading before fresh()
     * or anchor() succeed.
     */
    void stop() {
        manager.unregisterListener(this);
        running = false;
        hasReading = false;
        anchored = false;
    }

    /**
     * True only if a reading was accepted within the last 2000 ms of elapsed realtime.
     */
    boolean fresh() {
        return hasReading
            && SystemClock.elapsedRealtime()
            - lastReading < 2000;
    }

    /**
     * Fails without a heading sensor or a fresh reading; otherwise yaw() is measured from the
     * heading captured here.
     */
    boolean anchor() {
        if (!hasHeading || !fresh()) return false;
        reference = heading;
        anchored = true;
        return true;
    }

    double yaw() { return CapturePlan.wrap(heading - reference); }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (hasHeading) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            double[] orientation = PoseAngles.fromRotation(matrix);
            heading = orientation[0];
            pitch = orientation[1];
            roll = orientation[2];
        } else {
            double magnitude = Math.sqrt(event.values[0] * event.values[0]
                + event.values[1] * event.values[1]
                + event.values[2] * event.values[2]);
            // A reading whose magnitude falls outside 7..12 clears hasReading, so fresh() turns
            // false, and the listener is still notified.
            if (magnitude < 7 || magnitude > 12) {
                hasReading = false;
                listener.changed();
                return;
            }
            // Raw accelerometer readings are low-pass filtered into gravity.
            for (int i = 0; i < 3; i++) {
                // The first accepted reading seeds gravity. Later accelerometer readings blend 80%
                // of the old value with 20% of the new, while gravity-sensor values are used
                // directly.
                gravity[i] = hasReading && sensor.getType() == Sensor.TYPE_ACCELEROMETER
                    ? gravity[i] * 0.8f + event.values[i] * 0.2f
                    : event.values[i];
            }
            double[] level = PoseAngles.fromGravity(gravity[0], gravity[1], gravity[2]);
            // When no angles can be derived, the previous pitch, roll and timestamp are kept and
            // the listener is not called.
            if (level == null) return;
            pitch = level[0];
            roll = level[1];
        }
        hasReading = true;
        lastReading = SystemClock.elapsedRealtime();
        listener.changed();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
