/*
 * Decodes a captured JPEG, applies its EXIF rotation, caps its size, and runs
 * CaptureVision.photoMetrics on the result. A non-empty reason from the metrics rejects the photo
 * and leaves the file untouched. Otherwise the processed bitmap is re-encoded to a sibling file
 * that replaces the original by rename. The Result carries the reason, null when the photo is
 * accepted, together with the metrics.
 */
package uz.daymarket.rackcapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

final class PhotoQuality {
    static class Result {
        String reason;
        JSONObject metrics;
        Result(String reason, JSONObject metrics) {
            this.reason = reason;
            this.metrics = metrics;
        }
    }

    static Result normalizeAndCheck(File file) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        int sample = 1;
        // The power-of-two sample keeps the decoded long side at or below 4000 px: 9000 px gives
        // sample 4 and a 2250 px side.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 4000) {
            sample *= 2;
        }
        decode.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(file.toString(), decode);
        if (decoded == null) {
            throw new IOException("Камера не сохранила фото");
        }
        int rotation = new ExifInterface(file.toString())
            .getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            );
        Matrix matrix = new Matrix();
        // Only the three rotation tags change the matrix; every other orientation value is decoded
        // unrotated.
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        }
        if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        }
        if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        Bitmap oriented = Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.getWidth(),
            decoded.getHeight(),
            matrix,
            true
        );
        // createBitmap can return its input unchanged for an identity matrix, so only a distinct
        // source bitmap is recycled.
        if (oriented != decoded) {
            decoded.recycle();
        }
        // Example: a 4000×3000 bitmap scales by 0.64 to 2560×1920.
        if (Math.max(oriented.getWidth(), oriented.getHeight()) > 2560) {
            float scale = 2560f / Math.max(oriented.getWidth(), oriented.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(
                oriented,
                Math.round(oriented.getWidth() * scale),
                Math.round(oriented.getHeight() * scale),
                true
            );
            oriented.recycle();
            oriented = scaled;
        }
        JSONObject metrics = CaptureVision.photoMetrics(oriented);
        // A missing or empty reason means the photo passed every check.
        String reason = metrics.optString("reason").isEmpty()
            ? null
            : metrics.getString("reason");
        if (reason == null) {
            // JPEG is encoded only after every metric has been accepted.
            File normalized = new File(file + ".normalized");
            try (FileOutputStream output = new FileOutputStream(normalized)) {
                if (!oriented.compress(
                    Bitmap.CompressFormat.JPEG,
                    92,
                    output
                )) {
                    throw new IOException("Не удалось сохранить JPEG");
                }
                // The replacement is not exposed until its bytes have reached
                // storage.
                output.getFD().sync();
            }
            // The rename happens only after the synced stream is closed, so the original is
            // replaced only by a completely written JPEG.
            if (!normalized.renameTo(file)) {
                throw new IOException("Не удалось сохранить фото");
            }
        }
        oriented.recycle();
        return new Result(reason, metrics);
    }

}
