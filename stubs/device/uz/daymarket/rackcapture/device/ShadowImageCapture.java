// Stand-in for the phone camera's still pictures under Robolectric: takePicture to a file writes
// the next JPEG from the folder named by the system property rack.camera.shots; the rest of
// CameraX stays real.
package uz.daymarket.rackcapture.device;

import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = ImageCapture.class, isInAndroidSdk = false)
public class ShadowImageCapture {
    /** Pictures the camera sees next, in order; when empty, shot_(n % 4).jpg, n = pictures taken. */
    public static final Deque<File> next = new ArrayDeque<>();
    private static int taken;

    @RealObject private ImageCapture real;

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
            ImageCapture.OnImageSavedCallback callback) {
        if (real.getCamera() == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
            return;
        }
        File source = upcoming();
        next.poll();
        taken++;
        executor.execute(callback::onCaptureStarted);
        try {
            File file = options.getFile();
            Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new ImageCaptureException(
                    ImageCapture.ERROR_FILE_IO, "Cannot save the picture: " + e, e)));
        }
    }

    /** The picture the camera would take now, which is also what the analysis frames show. */
    static File upcoming() {
        return next.isEmpty()
                ? new File(System.getProperty("rack.camera.shots"), "shot_" + taken % 4 + ".jpg")
                : next.peek();
    }

    /** Empties the queue and restarts the count; Device.install calls it too. */
    public static void reset() {
        next.clear();
        taken = 0;
    }
}
