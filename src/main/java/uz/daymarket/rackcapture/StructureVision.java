/*
 * Checks rack photos for structure by running two ONNX models: one scores upright candidates as
 * keypoint lines, and the other outputs a beam probability map that Hough line fitting turns into
 * beam segments. init must succeed before any model runs; it loads hash-checked models into static
 * sessions that every later call shares. inspect caches each photo's result as JSON plus an
 * overlay JPEG, keyed by version, file hash and slot. checkSet inspects four frames, gets a
 * homography per neighbouring pair from CaptureVision.pair, and confirms beam correspondence under
 * it; trial then chains the linked homographies into a preview mosaic.
 */
package uz.daymarket.rackcapture;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Holds only static state, so one loaded pair of sessions serves every caller in the process.
 */
final class StructureVision {
    /**
     * Part of every cache file name, so changing it makes earlier cached checks unreachable
     * instead of reusing them.
     */
    static final String VERSION = "structure-mobile-v1";
    /**
     * Null until init succeeds; posts and probability use these without checking.
     */
    static OrtEnvironment env;
    static OrtSession uprights;
    static OrtSession beams;

    /**
     * checkSet calls this with a status text before each frame and again before pair checking.
     */
    interface Progress { void update(String value); }

    // Letterboxes the bitmap into a planar RGB tensor of w x h, optionally mirrored horizontally.
    static final class Input implements AutoCloseable {
        /**
         * scale is the single uniform factor for both axes, and left and top are the padding
         * offsets in model pixels; source needs all three to undo the letterbox.
         */
        final float[] values; final int w, h; final double scale; final int left, top;
        Input(Bitmap source, int w, int h, boolean flip) {
            // Example: a 4000x3000 bitmap into 960x960 gives scale min(0.24, 0.32) = 0.24, a drawn
            // size of 960x720, left 0 and top 120.
            this.w = w; this.h = h; scale = Math.min((double) w / source.getWidth(), (double) h / source.getHeight());
            int nw = (int) Math.round(source.getWidth() * scale); int nh = (int) Math.round(source.getHeight() * scale);
            left = (w - nw) / 2; top = (h - nh) / 2;
            Bitmap canvas = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Padding is filled with a uniform grey before the scaled photo is drawn over it.
            Canvas drawing = new Canvas(canvas); drawing.drawColor(Color.rgb(114, 114, 114));
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            drawing.drawBitmap(source, null, new Rect(left, top, left + nw, top + nh), paint);
            // The ARGB pixels are read out of the padded canvas, and the canvas is recycled
            // straight away because only the float array is kept.
            int[] pixels = new int[w * h]; canvas.getPixels(pixels, 0, w, 0, 0, w, h); canvas.recycle();
            values = new float[3 * w * h];
            // Writes planar CHW order, with R, then G, then B each as w*h floats in 0..1; with
            // flip, each row is read from its mirrored column.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int src = pixels[y * w + (flip ? w - 1 - x : x)];
                int i = y * w + x;
                values[i] = ((src >> 16) & 255) / 255f;
                values[w * h + i] = ((src >> 8) & 255) / 255f;
                values[2 * w * h + i] = (src & 255) / 255f;
            }
        }
        // Maps model input coordinates back to normalized source image coordinates.
        double[] source(double x, double y, Bitmap source) { return new double[] {(x - left) / scale / source.getWidth(), (y - top) / scale / source.getHeight()}; }
        /**
         * Nothing to release, but implementing AutoCloseable lets Input sit in the same
         * try-with-resources as the tensors.
         */
        @Override public void close() {}
    }

    /**
     * Endpoints are normalized to the source bitmap, so 0..1 spans the image, and kind is
     * "upright" or "beam" in this class.
     */
    static class Line {
        String kind; double x1, y1, x2, y2, confidence;
        Line(String kind, double[] a, double[] b, double confidence) { this.kind = kind; x1 = a[0]; y1 = a[1]; x2 = b[0]; y2 = b[1]; this.confidence = confidence; }
        /**
         * Produces {kind, points: [[x1,y1],[x2,y2]], confidence}, the shape that from reads back.
         */
        JSONObject json() throws Exception { return new JSONObject().put("kind", kind)
            .put("points", new JSONArray().put(new JSONArray(new double[] {x1, y1})).put(new JSONArray(new double[] {x2, y2})))
            .put("confidence", confidence); }
        /**
         * A missing confidence reads as 0; a missing kind or points throws.
         */
        static Line from(JSONObject o) throws Exception { JSONArray p = o.getJSONArray("points");
            return new Line(o.getString("kind"), new double[] {p.getJSONArray(0).getDouble(0), p.getJSONArray(0).getDouble(1)},
                new double[] {p.getJSONArray(1).getDouble(0), p.getJSONArray(1).getDouble(1)}, o.optDouble("confidence", 0)); }
    }

    /**
     * Synchronized with an early return, so concurrent callers load the models once. The statics
     * are assigned only after both sessions exist, so a failure closes whichever session was
     * created, leaves uprights null, and lets a later call retry.
     */
    static synchronized void init(Context context) throws Exception {
        if (uprights != null) return;
        CaptureVision.init();
        env = OrtEnvironment.getEnvironment();
        // The manifest needs "uprights" and "beams" objects, each with a "file" name and its
        // "sha256" hex digest.
        JSONObject manifest = new JSONObject(new String(read(context.getAssets().open("models/manifest.json")), StandardCharsets.UTF_8));
        OrtSession.SessionOptions options = new OrtSession.SessionOptions(); options.setIntraOpNumThreads(2); options.setInterOpNumThreads(1);
        OrtSession u = null, b = null;
        try {
            u = env.createSession(model(context, manifest.getJSONObject("uprights")), options);
            b = env.createSession(model(context, manifest.getJSONObject("beams")), options);
            uprights = u; beams = b;
        } catch (Exception e) {
            if (u != null) u.close(); if (b != null) b.close(); throw e;
        } finally { options.close(); }
    }

    /**
     * Closes the stream it is given, so callers pass freshly opened streams and do not reuse them.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[65536]; int count;
            while ((count = input.read(chunk)) != -1) out.write(chunk, 0, count); return out.toByteArray();
        }
    }

    static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        // Gives 64 lowercase hex characters; Locale.ROOT keeps the format independent of the
        // device locale.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static byte[] model(Context context, JSONObject spec) throws Exception {
        byte[] bytes = read(context.getAssets().open("models/" + spec.getString("file")));
        // Comparison is exact and case-sensitive against the lowercase digest, so the manifest
        // must also hold lowercase hex.
        if (!hash(bytes).equals(spec.getString("sha256"))) throw new IOException("Модель повреждена. Переустановите приложение.");
        return bytes;
    }

    /**
     * Summing the four coordinates makes any NaN or infinity fail one test, and the bound of 2
     * rejects points far outside the normalized image.
     */
    static boolean finite(Line l) { return Double.isFinite(l.x1 + l.y1 + l.x2 + l.y2) && Math.max(Math.max(Math.abs(l.x1), Math.abs(l.x2)), Math.max(Math.abs(l.y1), Math.abs(l.y2))) < 2; }
    // Largest pixel distance of a's endpoints from the infinite line through b.
    static double lineDistance(Line a, Line b, double w, double h) { double dx = (b.x2 - b.x1) * w, dy = (b.y2 - b.y1) * h;
        // A degenerate reference line returns a huge distance, so it never marks anything as a
        // duplicate.
        double n = Math.hypot(dx, dy); if (n < 1e-8) return 1e9;
        // Normalized deltas are scaled by w and h so that distances come out in pixels of a w x h
        // frame; callers use 720x960.
        return Math.max(Math.abs((a.y1 - b.y1) * dx * h - (a.x1 - b.x1) * dy * w), Math.abs(dx * (a.y2 - b.y1) * h - dy * (a.x2 - b.x1) * w)) / n; }

    static List<Line> posts(Bitmap bitmap) throws Exception {
        List<Line> result = new ArrayList<>();
        try (Input input = new Input(bitmap, 960, 960, false)) {
            try (OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input.values), new long[] {1, 3, 960, 960});
                 OrtSession.Result output = uprights.run(Collections.singletonMap("images", tensor))) {
                // Output is read as [1][11][N], with row 4 as score and rows 5–6 and 8–9 as the
                // two endpoints in model pixels; the other rows are not read.
                float[][] value = ((float[][][]) output.get(0).getValue())[0];
                if (value.length != 11) throw new IOException("Неверный формат модели стоек");
                Integer[] order = new Integer[value[0].length];
                for (int i = 0; i < order.length; i++) order[i] = i;
                // Sorts candidate indices by score, highest first, which lets the loop stop at the
                // first score below 0.15.
                Arrays.sort(order, (a, b) -> Float.compare(value[4][b], value[4][a]));
                for (int i : order) {
                    if (value[4][i] < 0.15) break;
                    Line line = new Line("upright", input.source(value[5][i], value[6][i], bitmap), input.source(value[8][i], value[9][i], bitmap), value[4][i]);
                    // Keeps mostly vertical lines spanning at least 15% of image height; a 0.4
                    // vertical span allows at most 0.32 horizontal drift.
                    if (!finite(line) || Math.abs(line.y2 - line.y1) < 0.15 || Math.abs(line.x2 - line.x1) > Math.abs(line.y2 - line.y1) * 0.8) continue;
                    // Compares against every post already kept, so a weaker candidate within 14 px
                    // of a stronger one is dropped.
                    boolean duplicate = false; for (Line previous : result) if (lineDistance(line, previous, 720, 960) < 14) duplicate = true;
                    // Stops after 8 distinct posts.
                    if (!duplicate) result.add(line); if (result.size() == 8) break;
                }
            }
        }
        return result;
    }

    /**
     * Returns channel 0 of a [1][C][H][W] output; when flip is set, the map is in mirrored
     * coordinates.
     */
    static float[][] probability(Bitmap bitmap, boolean flip) throws Exception {
        try (Input input = new Input(bitmap, 576, 768, flip);
             OnnxTensor tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input.values), new long[] {1, 3, 768, 576});
             OrtSession.Result output = beams.run(Collections.singletonMap("images", tensor))) {
            return ((float[][][][]) output.get(0).getValue())[0][0];
        }
    }

    static List<Line> shelves(Bitmap bitmap) throws Exception {
        // Runs the model on the photo and on its mirror image, then merges the two maps.
        float[][] a = probability(bitmap, false); float[][] mirrored = probability(bitmap, true);
        int h = a.length, w = a[0].length; byte[] mask = new byte[w * h];
        // Merge the mirrored pass back into the direct probability map and threshold it.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            a[y][x] = Math.max(a[y][x], mirrored[y][w - 1 - x]);
            mask[y * w + x] = (byte) (a[y][x] >= 0.5f ? 255 : 0);
        }
        // The binary mask is only for Hough voting; support scoring below uses the merged
        // probabilities.
        Mat input = new Mat(h, w, CvType.CV_8UC1), lines = new Mat(); input.put(0, 0, mask);
        List<Line> result = new ArrayList<>();
        // Built only to reuse the same letterbox mapping that probability used; its pixel data is
        // not read.
        try (Input post = new Input(bitmap, 576, 768, false)) {
            // Uses 1 px and 0.25° resolution, needs 14 votes and a length of at least 20% of map
            // width, and bridges gaps up to 4 px.
            Imgproc.HoughLinesP(input, lines, 1, Math.PI / 720, 14, w * 0.2, 4);
            for (int i = 0; i < lines.rows(); i++) {
                // Orders endpoints left to right, which the slope, the column loop and later x1 <
                // x2 overlap tests rely on.
                double[] s = lines.get(i, 0); if (s[2] < s[0]) s = new double[] {s[2], s[3], s[0], s[1]};
                // Rejects short segments and any steeper than |dy| = 0.9·dx, about 42°.
                double dx = s[2] - s[0], dy = s[3] - s[1]; if (dx < w * 0.2 || Math.abs(dy) > dx * 0.9) continue;
                double m = dy / dx, c = s[1] - m * s[0]; int first = (int) s[0], last = (int) s[2]; double sum = 0; int support = 0;
                // Walks every column under the fitted line, taking the best probability within one
                // row above or below to tolerate tilt and rounding.
                for (int x = first; x <= last; x++) {
                    int y = (int) Math.round(m * x + c); double best = 0;
                    for (int oy = -1; oy <= 1; oy++) if (y + oy >= 0 && y + oy < h) best = Math.max(best, a[y + oy][x]);
                    if (best >= 0.5) support++; sum += best;
                }
                // At least 72% of columns must pass 0.5; a 100-column segment needs 72 supported
                // columns.
                if (support < (last - first + 1) * 0.72) continue;
                // Times 4 takes map pixels to model-input pixels before the letterbox is undone;
                // confidence is the mean best probability along the segment.
                Line line = new Line("beam", post.source(first * 4D, (m * first + c) * 4, bitmap), post.source(last * 4D, (m * last + c) * 4, bitmap), sum / (last - first + 1));
                // Allows endpoints up to 0.02 outside the image to absorb letterbox rounding.
                if (finite(line) && line.x1 >= -0.02 && line.x2 <= 1.02 && Math.min(line.y1, line.y2) >= -0.02 && Math.max(line.y1, line.y2) <= 1.02) result.add(line);
            }
        } finally { input.release(); lines.release(); }
        // Longer, more confident beams come first, so they win the duplicate check below.
        result.sort((a2, b) -> Double.compare((b.x2 - b.x1) * b.confidence, (a2.x2 - a2.x1) * a2.confidence));
        List<Line> unique = new ArrayList<>();
        for (Line candidate : result) {
            boolean duplicate = false;
            // A duplicate must be within 18 px of a kept beam and must also overlap it
            // horizontally; parallel beams side by side both survive.
            for (Line kept : unique) if (lineDistance(candidate, kept, 720, 960) < 18
                && Math.max(candidate.x1, kept.x1) < Math.min(candidate.x2, kept.x2)) duplicate = true;
            if (!duplicate) unique.add(candidate);
            // At most 12 beams are kept.
            if (unique.size() == 12) break;
        }
        // Orders beams top to bottom by mean endpoint height; frameBeams and beam link indices
        // follow this order.
        unique.sort(Comparator.comparingDouble(l -> l.y1 + l.y2));
        return unique;
    }

    static Line selectPost(List<Line> posts, int slot) {
        // The slot's side picks which half of the image may contain the outer post; a left slot
        // accepts centers from 0.02 to 0.5.
        boolean left = CaptureGuide.left(slot); Line best = null;
        for (Line post : posts) {
            double center = (post.x1 + post.x2) / 2;
            if (center < (left ? 0.02 : 0.5) || center > (left ? 0.5 : 1.02)) continue;
            if (best == null || post.confidence > best.confidence) best = post;
        }
        return best;
    }

    /**
     * Intersects the two infinite lines with the determinant form in normalized coordinates,
     * returning null for (near-)parallel lines.
     */
    static double[] intersection(Line post, Line beam) {
        double a = post.x1 - post.x2, b = post.y1 - post.y2, c = beam.x1 - beam.x2, d = beam.y1 - beam.y2;
        double denominator = a * d - b * c; if (Math.abs(denominator) < 1e-8) return null;
        double p = post.x1 * post.y2 - post.y1 * post.x2, q = beam.x1 * beam.y2 - beam.y1 * beam.x2;
        return new double[] {(p * c - a * q) / denominator, (p * d - b * q) / denominator};
    }

    /**
     * Keeps beams whose crossing with the post lies within the post's height ±0.07 and the beam's
     * span ±0.16; with no post, the list is empty.
     */
    static List<Line> anchored(List<Line> beams, Line post) {
        List<Line> result = new ArrayList<>(); if (post == null) return result;
        for (Line beam : beams) {
            double[] point = intersection(post, beam); if (point == null) continue;
            if (point[1] < Math.min(post.y1, post.y2) - 0.07 || point[1] > Math.max(post.y1, post.y2) + 0.07
                || point[0] < Math.min(beam.x1, beam.x2) - 0.16 || point[0] > Math.max(beam.x1, beam.x2) + 0.16) continue;
            result.add(beam);
        }
        return result;
    }

    static String inspect(Context context, String path, int slot) throws Exception {
        init(context);
        // Hashes the file contents, so a renamed copy of the same photo hits the same cache entry.
        String sourceHash = hash(read(new FileInputStream(path)));
        File directory = new File(context.getFilesDir(), "structure-checks"); directory.mkdirs();
        File out = new File(directory, VERSION + "-" + sourceHash + "-" + slot + ".json");
        // A cached result is returned without running either model; a different slot for the same
        // photo is a separate entry.
        if (out.isFile()) return out.toString();
        long started = SystemClock.elapsedRealtime();
        // Decodes at half resolution to save memory and time; all stored coordinates are
        // normalized, so this does not change their meaning.
        BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 2;
        Bitmap source = BitmapFactory.decodeFile(path, decode);
        if (source == null) throw new IOException("Фото недоступно");
        try {
            List<Line> posts = posts(source); List<Line> beams = shelves(source);
            Line post = selectPost(posts, slot); List<Line> anchored = anchored(beams, post);
            JSONArray beamsJson = new JSONArray(); JSONArray allBeams = new JSONArray();
            for (Line line : anchored) beamsJson.put(line.json()); for (Line line : beams) allBeams.put(line.json());
            // "anchors_found" needs a post plus at least two beams anchored to it; "beams" holds
            // only anchored beams, while "beam_candidates" holds all of them.
            JSONObject result = new JSONObject().put("version", VERSION).put("slot", slot).put("source_sha256", sourceHash)
                .put("post", post == null ? JSONObject.NULL : post.json()).put("beams", beamsJson)
                .put("beam_candidates", allBeams).put("post_candidates", posts.size())
                .put("duration_ms", SystemClock.elapsedRealtime() - started).put("frame_ends", "not_verified")
                .put("status", post != null && anchored.size() >= 2 ? "anchors_found" : "uncertain");
            Bitmap preview = source.copy(Bitmap.Config.ARGB_8888, true); Canvas canvas = new Canvas(preview);
            // Stroke width is at least 4 px and grows to 1/160 of the image width on large photos.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setStrokeWidth(Math.max(4f, source.getWidth() / 160f));
            if (post != null) { paint.setColor(Color.rgb(72, 202, 255));
                canvas.drawLine((float) post.x1 * source.getWidth(), (float) post.y1 * source.getHeight(), (float) post.x2 * source.getWidth(), (float) post.y2 * source.getHeight(), paint); }
            paint.setColor(Color.rgb(255, 180, 68));
            for (Line line : anchored) canvas.drawLine((float) line.x1 * source.getWidth(), (float) line.y1 * source.getHeight(), (float) line.x2 * source.getWidth(), (float) line.y2 * source.getHeight(), paint);
            // Named after the JSON file, so each cached check has a matching overlay.
            File picture = new File(directory, out.getName() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(picture)) { preview.compress(Bitmap.CompressFormat.JPEG, 88, stream); }
            preview.recycle(); result.put("overlay_path", picture.toString());
            File temp = new File(out + ".tmp"); try (FileOutputStream stream = new FileOutputStream(temp)) { stream.write(result.toString().getBytes(StandardCharsets.UTF_8)); stream.getFD().sync(); }
            if (!temp.renameTo(out)) throw new IOException("Не удалось сохранить проверку");
            return out.toString();
        } finally { source.recycle(); }
    }

    static JSONObject frame(Context context, String path, int slot) throws Exception {
        // Reads back the JSON that inspect just wrote or found cached.
        return new JSONObject(new String(read(new FileInputStream(inspect(context, path, slot))), StandardCharsets.UTF_8));
    }

    static List<Line> frameBeams(JSONObject frame) throws Exception {
        // Only anchored beams are returned, in the top-to-bottom order they were saved in.
        List<Line> result = new ArrayList<>(); JSONArray beams = frame.getJSONArray("beams");
        for (int i = 0; i < beams.length(); i++) result.add(Line.from(beams.getJSONObject(i))); return result;
    }

    /**
     * h is a row-major 3x3 homography; returns null where the projective denominator is near zero.
     */
    static double[] project(double[] h, double x, double y) {
        double denominator = h[6] * x + h[7] * y + h[8]; if (Math.abs(denominator) < 1e-9) return null;
        return new double[] {(h[0] * x + h[1] * y + h[2]) / denominator, (h[3] * x + h[4] * y + h[5]) / denominator};
    }

    // Rejects homographies whose depth term changes sign over the frame or whose local Jacobian
    // flips orientation, collapses, or stretches too much.
    static boolean sane(double[] h, int w, int height) {
        // The depth term must keep one sign at all four corners; reference starts at 0, so the
        // first corner always passes the product test.
        double reference = 0; for (int x : new int[] {0, w}) for (int y : new int[] {0, height}) {
            double z = h[6] * x + h[7] * y + h[8]; if (!Double.isFinite(z) || Math.abs(z) < 1e-8 || reference * z < 0) return false; reference = z;
        }
        // Samples a 3x3 grid at 15%, 50% and 85% of each side.
        for (double x : new double[] {w * 0.15, w * 0.5, w * 0.85}) for (double y : new double[] {height * 0.15, height * 0.5, height * 0.85}) {
            double[] p = project(h, x, y), px = project(h, x + 1, y), py = project(h, x, y + 1);
            if (p == null || px == null || py == null) return false;
            // A one-pixel forward difference gives the local 2x2 Jacobian; det must be positive,
            // so mirrored mappings are rejected.
            double a = px[0] - p[0], b = px[1] - p[1], c = py[0] - p[0], d = py[1] - p[1], det = a * d - b * c;
            // Singular values come from the Frobenius sum and the determinant; a pure scale of 2
            // gives sum 8, det 4, disc 0, and major = minor = 2.
            double sum = a * a + b * b + c * c + d * d, disc = Math.sqrt(Math.max(0, sum * sum - 4 * det * det));
            double major = Math.sqrt((sum + disc) / 2), minor = Math.sqrt(Math.max(0, (sum - disc) / 2));
            // Rejects a local shrink below 0.05, a stretch above 20, or anisotropy above 8.
            if (det <= 0 || minor < 0.05 || major > 20 || major / minor > 8) return false;
        }
        return true;
    }

    static double[] array(JSONArray values) throws Exception {
        double[] result = new double[values.length()]; for (int i = 0; i < result.length; i++) result[i] = values.getDouble(i); return result;
    }

    /**
     * Adds beam_links, projection_sane, structure_status and message to pair in place and returns
     * it; w and h are the pixel size the homography works in.
     */
    static JSONObject structuralPair(JSONObject pair, JSONObject frameA, JSONObject frameB, int w, int h) throws Exception {
        JSONArray beamLinks = new JSONArray(); boolean sane = false;
        // Without a homography there are no links and the projection counts as not sane.
        if (pair.has("homography")) {
            double[] matrixValues = array(pair.getJSONArray("homography")); sane = sane(matrixValues, w, h);
            List<Line> a = frameBeams(frameA), b = frameBeams(frameB); Set<Integer> used = new HashSet<>();
            for (int i = 0; i < a.size(); i++) {
                // Projects frame A's beam endpoints into frame B pixels using the pair homography.
                Line beam = a.get(i); double[] left = project(matrixValues, beam.x1 * w, beam.y1 * h), right = project(matrixValues, beam.x2 * w, beam.y2 * h);
                // Skips projections that collapse to less than 1 px wide, which would make slope1
                // blow up.
                if (left == null || right == null || Math.abs(right[0] - left[0]) < 1) continue;
                int best = -1; double bestError = 1e9;
                // Greedy one-to-one matching: A beams go top to bottom, and each B beam can be
                // claimed once.
                for (int j = 0; j < b.size(); j++) { if (used.contains(j)) continue; Line other = b.get(j);
                    double start = Math.max(Math.min(left[0], right[0]), other.x1 * w), end = Math.min(Math.max(left[0], right[0]), other.x2 * w);
                    // The projected and candidate beams must share at least 12% of the frame
                    // width.
                    if (end - start < w * 0.12) continue;
                    double slope1 = (right[1] - left[1]) / (right[0] - left[0]), slope2 = ((other.y2 - other.y1) * h) / ((other.x2 - other.x1) * w);
                    // The error is the largest vertical gap between the two lines at the start,
                    // middle and end of the shared span.
                    double error = 0; for (double x : new double[] {start, (start + end) / 2, end}) {
                        error = Math.max(error, Math.abs((left[1] + slope1 * (x - left[0])) - (other.y1 * h + slope2 * (x - other.x1 * w)))); }
                    if (error < bestError) { bestError = error; best = j; }
                }
                // Accepts a match under 2% of height; for a 960 px tall frame that is 19.2 px.
                if (best >= 0 && bestError < h * 0.02) { used.add(best);
                    beamLinks.put(new JSONObject().put("a_beam", i).put("b_beam", best).put("max_line_error_px", bestError)); }
            }
        }
        // Pairs 0–1 and 2–3 need two beam links, while the other pairs need one.
        boolean fourFrame = (pair.optInt("a") == 0 && pair.optInt("b") == 1) || (pair.optInt("a") == 2 && pair.optInt("b") == 3);
        // Linking also requires the pair result's own status to be "overlap_found".
        boolean linked = sane && "overlap_found".equals(pair.optString("status")) && beamLinks.length() >= (fourFrame ? 2 : 1);
        return pair.put("beam_links", beamLinks).put("projection_sane", sane).put("structure_status", linked ? "linked" : "uncertain")
            .put("message", !sane ? "Пробное совмещение неустойчиво" : beamLinks.length() == 0 ? "Общие передние балки не подтверждены"
                : !linked ? "Недостаточно опор для надёжного совмещения" : "Общие балки найдены");
    }

    /**
     * frames needs at least four entries, each with a "path" and optionally a "quality" object
     * whose "reason" marks a retake.
     */
    static JSONObject checkSet(Context context, JSONArray frames, Progress progress) throws Exception {
        init(context); long started = SystemClock.elapsedRealtime();
        JSONArray frameResults = new JSONArray(), pairResults = new JSONArray(), issues = new JSONArray();
        List<CaptureVision.Features> featureList = new ArrayList<>(); int retakes = 0;
        try {
            for (int i = 0; i < 4; i++) {
                progress.update("Ориентиры: кадр " + (i + 1) + " из 4…");
                JSONObject frameMeta = frames.getJSONObject(i);
                // Slot equals the frame's index, which decides which side selectPost searches.
                JSONObject result = frame(context, frameMeta.getString("path"), i);
                frameResults.put(result);
                JSONObject capture = frameMeta.optJSONObject("quality");
                String captureIssue = capture == null ? "" : capture.optString("reason");
                // A capture reason takes precedence, so a retake frame never also gets an
                // "unverified" issue.
                if (!captureIssue.isEmpty()) { retakes++; issues.put(new JSONObject().put("slot", i).put("kind", "retake").put("message", captureIssue)); }
                else if (!"anchors_found".equals(result.optString("status")))
                    issues.put(new JSONObject().put("slot", i).put("kind", "unverified").put("message",
                        result.isNull("post") ? "Не удалось найти внешнюю стойку. Захватите её в кадр." : "Не удалось подтвердить две передние балки рядом со стойкой."));
                // Features are collected for the pair step and closed in finally even if a later
                // frame throws.
                featureList.add(new CaptureVision.Features(frameMeta.getString("path")));
            }
            progress.update("Проверяем совмещение четырёх кадров…");
            // Checks the four frames as a ring; frame 0's image size stands for all frames.
            int[][] pairs = {{0, 1}, {1, 2}, {2, 3}, {3, 0}}; int linked = 0; Size size = featureList.get(0).image.size();
            for (int[] pair : pairs) {
                JSONObject result = CaptureVision.pair(featureList.get(pair[0]), featureList.get(pair[1]), pair[0], pair[1]);
                structuralPair(result, frameResults.getJSONObject(pair[0]), frameResults.getJSONObject(pair[1]), (int) size.width, (int) size.height);
                pairResults.put(result); if ("linked".equals(result.optString("structure_status"))) linked++;
            }
            // Never reports acceptance; status is only "retake_required" or "unverified", and
            // connections count as found only when all four pairs link.
            JSONObject manifest = new JSONObject().put("version", VERSION).put("status", retakes > 0 ? "retake_required" : "unverified")
                .put("frames", frameResults).put("pairs", pairResults).put("issues", issues).put("linked_pairs", linked)
                .put("structural_connections", linked == 4 ? "found" : "unverified").put("rack_coverage", "unverified")
                .put("scope", "observed upright and beam evidence, pair geometry; physical top/base coverage not established")
                .put("duration_ms", SystemClock.elapsedRealtime() - started).put("acceptance", false);
            // trial records its outcome in the manifest, and the duration is then refreshed to
            // include it.
            trial(context, featureList, pairResults, manifest);
            manifest.put("duration_ms", SystemClock.elapsedRealtime() - started); return manifest;
        } finally { for (CaptureVision.Features feature : featureList) feature.close(); }
    }

    static void trial(Context context, List<CaptureVision.Features> featureList, JSONArray pairs, JSONObject manifest) throws Exception {
        // Chain linked pair homographies until every frame maps into frame 0.
        Map<Integer, Mat> toFirst = new HashMap<>(); toFirst.put(0, Mat.eye(3, 3, CvType.CV_64F));
        try {
            // Repeats passes because one pass may map a frame only after its neighbour was mapped;
            // it stops when all four are mapped or a pass adds nothing.
            boolean changed = true; while (changed && toFirst.size() < 4) { changed = false;
                for (int i = 0; i < pairs.length(); i++) { JSONObject pair = pairs.getJSONObject(i);
                    // Uses only linked pairs where exactly one end already maps into frame 0.
                    if (!"linked".equals(pair.optString("structure_status")) || toFirst.containsKey(pair.getInt("a")) == toFirst.containsKey(pair.getInt("b"))) continue;
                    int a = pair.getInt("a"), b = pair.getInt("b");
                    Mat h = new Mat(3, 3, CvType.CV_64F); h.put(0, 0, array(pair.getJSONArray("homography")));
                    Mat chained = new Mat(), empty = new Mat();
                    try {
                        // The homography maps frame a into frame b, so toFirst[a] = toFirst[b]·H
                        // and, in the other direction, toFirst[b] = toFirst[a]·H⁻¹.
                        if (!toFirst.containsKey(a)) { Core.gemm(toFirst.get(b), h, 1, empty, 0, chained); toFirst.put(a, chained); }
                        else { Mat hi = h.inv(); try { Core.gemm(toFirst.get(a), hi, 1, empty, 0, chained); } finally { hi.release(); } toFirst.put(b, chained); }
                    } finally { h.release(); empty.release(); }
                    changed = true;
                }
            }
            // An unlinked frame leaves the mosaic incomplete, so no preview is made.
            if (toFirst.size() < 4) { manifest.put("trial_status", "insufficient_structural_links"); return; }
            // All frames are treated as having frame 0's size.
            int width = featureList.get(0).image.cols(), height = featureList.get(0).image.rows(); double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
            for (Mat map : toFirst.values()) { double[] h = new double[9]; map.get(0, 0, h);
                if (!sane(h, width, height)) { manifest.put("trial_status", "unstable_projection"); return; }
                for (double[] corner : new double[][] {{0, 0}, {width, 0}, {width, height}, {0, height}}) { double[] point = project(h, corner[0], corner[1]);
                    minX = Math.min(minX, point[0]); maxX = Math.max(maxX, point[0]); minY = Math.min(minY, point[1]); maxY = Math.max(maxY, point[1]); } }
            // An extent over 8000 px in either axis counts as unstable.
            if (maxX - minX > 8000 || maxY - minY > 8000) { manifest.put("trial_status", "unstable_extent"); return; }
            // Only shrinks: the longest side is capped at 1400 px, so an extent of 2800 gives
            // scale 0.5.
            double scale = Math.min(1, 1400.0 / Math.max(maxX - minX, maxY - minY));
            // Adds a 10 px margin on each side, matching the offset translation below.
            int outWidth = (int) Math.ceil((maxX - minX) * scale) + 20, outHeight = (int) Math.ceil((maxY - minY) * scale) + 20;
            Mat canvas = new Mat(outHeight, outWidth, CvType.CV_8UC1, new Scalar(24)), offset = Mat.eye(3, 3, CvType.CV_64F);
            Mat used = Mat.zeros(outHeight, outWidth, CvType.CV_32F), empty = new Mat();
            // Scales, then shifts the minimum projected corner to (10, 10).
            offset.put(0, 0, new double[] {scale, 0, 10 - minX * scale, 0, scale, 10 - minY * scale, 0, 0, 1});
            try { for (int i = 0; i < 4; i++) {
                    Mat shifted = new Mat(), warped = new Mat(), mask = new Mat(height, width, CvType.CV_32F), warpedMask = new Mat(), covered = new Mat();
                    // Weight each pixel by its distance to the frame border; the most central source wins.
                    float[] weights = new float[width * height];
                    // Weight is the distance to the nearest border plus one; in a 1000 px wide
                    // frame, x = 0 gets 1 and x = 499 gets 500.
                    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) weights[y * width + x] = Math.min(Math.min(x + 1, width - x), Math.min(y + 1, height - y));
                    mask.put(0, 0, weights);
                    try { Core.gemm(offset, toFirst.get(i), 1, empty, 0, shifted);
                        Imgproc.warpPerspective(featureList.get(i).image, warped, shifted, new Size(outWidth, outHeight));
                        Imgproc.warpPerspective(mask, warpedMask, shifted, new Size(outWidth, outHeight));
                        // A pixel is copied only where this frame's weight beats the best so far;
                        // areas outside every warp stay at weight 0 and keep the background.
                        Core.compare(warpedMask, used, covered, Core.CMP_GT); warped.copyTo(canvas, covered); warpedMask.copyTo(used, covered);
                    } finally { shifted.release(); warped.release(); mask.release(); warpedMask.release(); covered.release(); } }
                // A random name gives each trial a new file rather than overwriting an earlier
                // one.
                File path = new File(context.getFilesDir(), "structure-checks/trial-" + UUID.randomUUID() + ".jpg");
                // trial_path appears only if the write succeeded, but the status below is set
                // either way.
                if (Imgcodecs.imwrite(path.toString(), canvas)) manifest.put("trial_path", path.toString());
                manifest.put("trial_status", "preview_unverified");
            } finally { canvas.release(); offset.release(); used.release(); empty.release(); }
        } finally { for (Mat map : toFirst.values()) map.release(); }
    }
}
