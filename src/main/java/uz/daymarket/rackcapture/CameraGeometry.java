/*
 * Estimates the camera's horizontal and vertical field of view for the stream in use and reports
 * it as JSON. read starts from assumed defaults and overwrites them only when sensor metadata, a
 * single focal length and a near-1x zoom give plausible angles. json merges the recorded metadata
 * detail with the angles and their source.
 */
package uz.daymarket.rackcapture;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.ResolutionInfo;

import org.json.JSONObject;

final class CameraGeometry {
    /**
     * Default horizontal angle derived from the assumed 80° vertical angle at a 3:4
     * width-to-height ratio: tan 40° ≈ 0.839, times 0.75 ≈ 0.629, atan ≈ 32.2°, doubled ≈ 64.4°.
     */
    double horizontalFov = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(40)) * .75) * 2);
    double verticalFov = 80;
    String source = "assumed_80deg";
    String cameraId = "unknown";
    JSONObject detail = new JSONObject();

    // Estimates the field of view from sensor metadata; keeps the defaults if anything is missing or implausible.
    static CameraGeometry read(
            CameraInfo camera,
            ResolutionInfo resolution) {
        CameraGeometry value = new CameraGeometry();
        try {
            Camera2CameraInfo info = Camera2CameraInfo.from(camera);
            value.cameraId = info.getCameraId();
            float[] focals = info.getCameraCharacteristic(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            SizeF sensor = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            Size pixels = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            Rect active = info.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Lenses that report several focal lengths keep the defaults, as does any missing
            // value. cameraId is already set by now, so it is kept even then, and also when an
            // exception ends the estimate.
            if (focals == null || focals.length != 1 || sensor == null || pixels == null
                    || active == null || resolution == null || focals[0] <= 0
                    || pixels.getWidth() <= 0 || pixels.getHeight() <= 0) {
                return value;
            }
            // A zoom more than 2% away from 1x changes the effective angle, so the defaults are
            // kept.
            float zoom = camera.getZoomState().getValue() == null ? 1f
                    : camera.getZoomState().getValue().getZoomRatio();
            if (Math.abs(zoom - 1f) > .02) {
                return value;
            }
            // Physical size of only the active pixel area, scaled by the share of the pixel array
            // it covers.
            double sensorWidth = sensor.getWidth() * active.width() / pixels.getWidth();
            double sensorHeight = sensor.getHeight() * active.height() / pixels.getHeight();
            Size output = resolution.getResolution();
            Rect crop = resolution.getCropRect();
            double targetAspect = (double) output.getWidth() / output.getHeight();
            // Trims the longer sensor side to the stream's aspect ratio, then scales both sides by
            // the crop rectangle's share of the stream.
            if (sensorWidth / sensorHeight > targetAspect) sensorWidth = sensorHeight * targetAspect;
            else sensorHeight = sensorWidth / targetAspect;
            sensorWidth *= (double) crop.width() / output.getWidth();
            sensorHeight *= (double) crop.height() / output.getHeight();
            // Angle = 2·atan(size / 2f); e.g. a 6.4 mm width and a 4.7 mm focal length give about
            // 68.5°.
            double horizontal = Math.toDegrees(2 * Math.atan(sensorWidth / (2 * focals[0])));
            double vertical = Math.toDegrees(2 * Math.atan(sensorHeight / (2 * focals[0])));
            int rotation = resolution.getRotationDegrees();
            // A 90° or 270° rotation swaps which sensor axis is horizontal in the output.
            if (rotation % 180 != 0) {
                double swap = horizontal;
                horizontal = vertical;
                vertical = swap;
            }
            // Angles outside 25–130° horizontally or 35–140° vertically are treated as
            // implausible, and the defaults stay.
            if (!Double.isFinite(horizontal) || !Double.isFinite(vertical)
                    || horizontal < 25 || horizontal > 130
                    || vertical < 35 || vertical > 140) return value;
            value.horizontalFov = horizontal;
            value.verticalFov = vertical;
            value.source = "sensor_metadata_estimate";
            value.detail.put("focal_mm", focals[0])
                    .put("sensor_mm_width", sensor.getWidth())
                    .put("sensor_mm_height", sensor.getHeight())
                    .put("rotation_degrees", rotation)
                    .put("stream_width", output.getWidth())
                    .put("stream_height", output.getHeight())
                    .put("crop", crop.flattenToString())
                    .put("zoom_ratio", zoom);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Builds a new object from a string copy of detail, so the added fields leave detail
     * unchanged; physically_calibrated is always false.
     */
    JSONObject json() throws Exception {
        return new JSONObject(detail.toString())
                .put("source", source)
                .put("camera_id", cameraId)
                .put("horizontal_fov_deg", horizontalFov)
                .put("vertical_fov_deg", verticalFov)
                .put("physically_calibrated", false);
    }
}
