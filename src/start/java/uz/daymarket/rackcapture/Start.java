package uz.daymarket.rackcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uz.daymarket.rackcapture.device.Device;
import uz.daymarket.rackcapture.server.CaptureServer;

/**
 * The start: runs the app under Robolectric, its host here, against the capture server stand-in.
 * `mvn -q test -Dtest=Start` starts the server, points the app at it through its stored server
 * setting, launches MainActivity and saves the screen to target/start.png (or -Drack.png=FILE).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the phone and its settings would hold: the devices, and the server address. */
    static CaptureServer prepare(Path data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CaptureServer server = CaptureServer.start(data, Integer.getInteger("rack.port", 0));
        Device.install(app);
        Store.edit(app, state -> state.put("server", server.url()));
        return server;
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Не дождались");
            Thread.sleep(20);
        }
    }

    static void savePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }

    @Test
    public void start() throws Exception {
        CaptureServer server = prepare(Files.createTempDirectory("rack-server"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> true, 0);
            File png = Paths.get(System.getProperty("rack.png", "target/start.png")).toFile();
            savePng(activity.getWindow().getDecorView(), png);
            System.out.println("Сервер: " + server.url() + " · экран: " + png.getAbsolutePath()
                    + " · состояние: " + new JSONObject(Store.read(activity).toString()).optString("server"));
        } finally {
            server.stop();
        }
    }
}
