/*
 * Runs PhotoQuality.normalizeAndCheck under Robolectric on copies of the camera test pictures. A
 * sharp photo passes and is rewritten to 960x1280, while a blurred one is refused with its reason
 * and left byte for byte unchanged. An EXIF rotation of 90 degrees is applied to the pixels, so
 * width and height swap and the orientation tag reads 0 afterwards.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.nio.file.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoQualityRulesTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /** The check rewrites the file, so it gets a copy of the camera's test picture. */
  private File copy(String name) throws Exception {
    // The rack.camera.shots system property can point at another shots folder; without it the
    // relative stubs/camera/shots path is used.
    Path shots = Paths.get(System.getProperty("rack.camera.shots", "stubs/camera/shots"));
    File target = new File(folder.getRoot(), name);
    Files.copy(shots.resolve(name), target.toPath());
    return target;
  }

  private static String size(File file) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // With inJustDecodeBounds only the dimensions are read and no bitmap is built; outWidth and
    // outHeight form a string like 960x1280.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    return bounds.outWidth + "x" + bounds.outHeight;
  }

  @Test
  public void sharpPhotoPassesBlurredIsRefusedUntouched() throws Exception {
    File sharp = copy("shot_0.jpg");
    byte[] before = Files.readAllBytes(sharp.toPath());
    PhotoQuality.Result result = PhotoQuality.normalizeAndCheck(sharp);
    // The metrics are the failure message, so a failing run shows the measured values behind the
    // verdict.
    assertNull(result.metrics.toString(), result.reason);
    assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(sharp.toPath())));
    assertEquals("960x1280", size(sharp));

    File blurred = copy("blurred.jpg");
    before = Files.readAllBytes(blurred.toPath());
    result = PhotoQuality.normalizeAndCheck(blurred);
    assertEquals("Фото смазано. Задержите телефон, коснитесь полки для фокуса и переснимите.", result.reason);
    assertFalse(result.metrics.getBoolean("technical_pass"));
    assertArrayEquals(before, Files.readAllBytes(blurred.toPath()));
  }

  @Test
  public void exifRotationIsAppliedToThePixels() throws Exception {
    File file = copy("shot_1.jpg");
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
    exif.saveAttributes();
    assertNull(PhotoQuality.normalizeAndCheck(file).reason);
    assertEquals("1280x960", size(file));
    // The tag is read with a default of 0, so both a removed tag and an explicit 0 satisfy this
    // check.
    assertEquals(0, new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
  }
}
