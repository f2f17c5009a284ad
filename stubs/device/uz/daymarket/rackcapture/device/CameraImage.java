// Stand-in for one analysis frame of the phone camera under Robolectric: a YUV_420_888 image made
// from a portrait JPEG, stored as the landscape sensor sees it (rotation 90): Y from the picture's
// luminance, U and V a flat grey.
package uz.daymarket.rackcapture.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class CameraImage implements ImageProxy {
    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private final long timestamp = SystemClock.elapsedRealtimeNanos();
    private Rect crop;

    CameraImage(File jpeg) {
        Bitmap picture = BitmapFactory.decodeFile(jpeg.getPath());
        if (picture == null) throw new IllegalStateException("Cannot decode " + jpeg);
        int w = picture.getWidth(), h = picture.getHeight();
        int[] rgb = new int[w * h];
        picture.getPixels(rgb, 0, w, 0, 0, w, h);
        // The buffer is the picture turned 90° counter-clockwise: buffer (bx, by) shows picture
        // (w - 1 - by, bx), so turning the buffer 90° clockwise puts the picture upright again.
        width = h;
        height = w;
        byte[] y = new byte[width * height];
        for (int by = 0; by < height; by++) {
            for (int bx = 0; bx < width; bx++) {
                int c = rgb[bx * w + (w - 1 - by)];
                y[by * width + bx] = (byte) ((77 * (c >> 16 & 255) + 150 * (c >> 8 & 255) + 29 * (c & 255)) >> 8);
            }
        }
        byte[] grey = new byte[(width / 2) * (height / 2)];
        Arrays.fill(grey, (byte) 128);
        planes = new PlaneProxy[] {plane(y, width), plane(grey.clone(), width / 2), plane(grey, width / 2)};
        crop = new Rect(0, 0, width, height);
    }

    private static PlaneProxy plane(byte[] bytes, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new PlaneProxy() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public void close() {}
    @Override public Rect getCropRect() { return crop; }
    @Override public void setCropRect(Rect rect) { crop = rect == null ? new Rect(0, 0, width, height) : rect; }
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public PlaneProxy[] getPlanes() { return planes; }
    @Override public Image getImage() { return null; }

    @Override public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            @Override public long getTimestamp() { return timestamp; }
            @Override public int getRotationDegrees() { return 90; }
            @Override public void populateExifData(ExifData.Builder exif) { exif.setOrientationDegrees(90); }
        };
    }
}
