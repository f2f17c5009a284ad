// Stand-in for the phone's hardware and system under Robolectric: one back camera, motion sensors,
// a Wi-Fi connection, the camera permission, and WorkManager started as androidx.startup would.
package uz.daymarket.rackcapture.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    private static Application app;

    private Device() {}

    /** Call once per test, before the app touches the camera, sensors, network or WorkManager. */
    public static void install(Application application) {
        app = application;
        PhoneHttps.install();
        // A new process per test: the previous test's CameraX, WorkManager and start-up registry go.
        try {
            ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("CameraX did not shut down", e);
        }
        WorkManagerImpl old = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
        if (old != null) old.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ShadowImageCapture.reset();
        ShadowImageAnalysis.reset();
        camera();
        sensors();
        offline(false);
        // What the manifest's InitializationProvider does on the phone; Robolectric runs no providers.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
    }

    private static void camera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.38f});
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);
    }

    // Outputs in the HAL's own format codes: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888.
    private static StreamConfigurationMap streams() {
        List<StreamConfiguration> outputs = new ArrayList<>();
        List<StreamConfigurationDuration> frames = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        int[][] sizes = {{4000, 3000}, {1920, 1440}, {1280, 960}, {640, 480}};
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            for (int[] s : sizes) {
                outputs.add(new StreamConfiguration(format, s[0], s[1], false));
                frames.add(new StreamConfigurationDuration(format, s[0], s[1], 33_333_333L));
                stalls.add(new StreamConfigurationDuration(format, s[0], s[1], format == 0x21 ? 100_000_000L : 0));
            }
        }
        return new StreamConfigurationMap(outputs.toArray(new StreamConfiguration[0]),
                frames.toArray(new StreamConfigurationDuration[0]),
                stalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, true);
    }

    private static void sensors() {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER}) {
            shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * One reading for a phone held upright in portrait whose back camera faces {@code yawDegrees}
     * (clockwise from the sensor's zero heading) and {@code pitchDegrees} (up is positive): the game
     * rotation vector, and the gravity it implies to the gravity and accelerometer listeners.
     */
    public static void tilt(double yawDegrees, double pitchDegrees) {
        // Upright portrait facing north is a turn of 90° about the east axis; pitch adds to that
        // turn, then the heading turns the phone clockwise (seen from above) about the up axis.
        double a = Math.toRadians(90 + pitchDegrees) / 2, b = Math.toRadians(-yawDegrees) / 2;
        // The product of the two turns as a unit quaternion; the sensor reports x, y, z, w.
        send(Sensor.TYPE_GAME_ROTATION_VECTOR, (float) (Math.cos(b) * Math.sin(a)),
                (float) (Math.sin(b) * Math.sin(a)), (float) (Math.sin(b) * Math.cos(a)),
                (float) (Math.cos(b) * Math.cos(a)));
        // Gravity as the device feels it: up along its y axis, tipped by the pitch.
        double g = SensorManager.GRAVITY_EARTH, p = Math.toRadians(pitchDegrees);
        send(Sensor.TYPE_GRAVITY, 0f, (float) (g * Math.cos(p)), (float) (-g * Math.sin(p)));
        send(Sensor.TYPE_ACCELEROMETER, 0f, (float) (g * Math.cos(p)), (float) (-g * Math.sin(p)));
    }

    private static void send(int type, float... values) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /** Takes the Wi-Fi network away ({@code true}) or brings it back ({@code false}). */
    public static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) {
            // Registered callbacks hear onLost; getActiveNetwork() and getActiveNetworkInfo() answer null.
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        // Callbacks already registered hear onAvailable now and onCapabilitiesChanged on their handler.
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
