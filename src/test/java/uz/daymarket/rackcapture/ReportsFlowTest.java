/*
 * End-to-end checks of what the app learns from and reports to the test server. The first test
 * offers a release on the server and lets two minutes of main-thread time pass. It then expects
 * the update button to start an ACTION_VIEW intent for the apk under the server URL. The second
 * test records a crash through the Diagnostics handler before capturing a rack, then polls the
 * server until sync status, diagnostics and performance data have all arrived.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReportsFlowTest extends AppFlow {
    @Test
    public void anOfferedReleaseShowsAnUpdateButtonThatOpensTheDownload() throws Exception {
        launch();
        signIn("ivan", "rack-1111");
        awaitText("Выбрать ряд");
        assertNull(find("Новая версия"));
        server.offerRelease(new JSONObject().put("version_code", 33).put("version", "0.2.21")
                .put("apk", "rack-capture-0.2.21.apk").put("application_id", "uz.daymarket.rackcapture")
                .put("sha256", "ab".repeat(32)).put("apk_bytes", 1000).put("notes", "Исправления").toString());
        // Idling the main looper for two minutes lets delayed work run, so the offered release
        // appears as a button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        click("Новая версия 0.2.21 · Обновить");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/rack-capture-0.2.21.apk", opened.getDataString());
    }

    @Test
    public void afterAnUploadTheServerHoldsSyncStatusPerformanceAndACrashReport() throws Exception {
        takeRow();
        // Invoking the handler directly records a crash report that the server is later expected
        // to hold as kind java_crash.
        Diagnostics.handler(null).uncaughtException(Thread.currentThread(), new IllegalStateException("сбой"));
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        await(() -> {
            try {
                JSONObject server = serverState();
                return server.getJSONArray("sync_status").length() > 0 && server.getJSONArray("diagnostics").length() > 0
                        && server.getJSONArray("performance").length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject received = serverState();
        JSONObject sync = received.getJSONArray("sync_status").getJSONObject(0);
        // The app reports its own version, 0.2.20, and the batch id it holds in state.
        assertEquals("0.2.20", sync.getString("app_version"));
        assertEquals(state().getJSONObject("batch").getString("id"), sync.getString("batch_id"));
        JSONObject crash = received.getJSONArray("diagnostics").getJSONObject(0).getJSONArray("reports").getJSONObject(0);
        assertEquals("java_crash", crash.getString("kind"));
        JSONArray samples = received.getJSONArray("performance").getJSONObject(0).getJSONArray("samples");
        // At least one performance sample must be the photo upload request, named by its route
        // template instead of the actual id and slot.
        boolean http = false;
        for (int i = 0; i < samples.length(); i++)
            http |= samples.getJSONObject(i).getString("operation").equals("PUT /v1/captures/{id}/photos/{slot}");
        assertTrue(http);
    }
}
