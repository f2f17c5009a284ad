/*
 * Polls the server's /v1/app-update endpoint at most once every two minutes per server and keeps
 * an update only if it is newer than the installed VERSION_CODE. check runs the request on a
 * single background thread and applies the result through a Handler on the main looper. changed is
 * called only when an update appears, disappears or changes version. label and open read the
 * stored update, and close stops further checks and discards pending results.
 */
package uz.daymarket.rackcapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Периодически сравнивает версию приложения с данными сервера. */
final class AppUpdates {
    private static final long CHECK_INTERVAL_MS = 2 * 60_000L;

    private final Runnable changed;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private UpdateInfo available;
    private boolean checking;
    private boolean closed;
    /**
     * Starting at minus the interval makes the first check run at once, since elapsedRealtime()
     * minus -120000 is at least 120000.
     */
    private long lastCheck = -CHECK_INTERVAL_MS;
    private String server = "";

    AppUpdates(Runnable changed) {
        this.changed = changed;
    }

    void check(JSONObject connectionConfig) {
        // checking stays true until the main-looper callback runs, so at most one request is in
        // flight.
        if (closed || checking) return;
        String nextServer = connectionConfig.optString("server", "https://api.example")
                .replaceAll("/+$", "");
        // A different server drops the known update and resets the timer so the new server is
        // asked immediately.
        if (!nextServer.equals(server)) {
            server = nextServer;
            available = null;
            lastCheck = -CHECK_INTERVAL_MS;
        }
        long now = SystemClock.elapsedRealtime();
        // E.g. last check at 100,000 ms and now at 200,000 ms gives 100,000 < 120,000, so nothing
        // is sent.
        if (now - lastCheck < CHECK_INTERVAL_MS) return;
        lastCheck = now;
        checking = true;
        JSONObject request = new JSONObject();
        try {
            request.put("server", server);
        } catch (Exception error) {
            checking = false;
            return;
        }
        // Captured so that a result for a server replaced in the meantime can be recognised and
        // ignored.
        String requestServer = server;
        executor.execute(() -> {
            UpdateInfo result = null;
            boolean ok = true;
            try {
                JSONObject response = Api.call(request, "GET", "/v1/app-update", null);
                // A response without available counts as available; getInt and getString throw on
                // missing fields, which marks the check failed.
                if (response.optBoolean("available", true)) {
                    result = new UpdateInfo(
                            response.getInt("version_code"),
                            response.getString("version"),
                            response.getString("apk"),
                            response.getString("application_id"),
                            response.getString("sha256"),
                            response.getLong("apk_bytes"),
                            response.optString("notes"));
                    // Runs inside the try, so an exception from it also marks the check failed.
                    result.downloadUrl(requestServer);
                }
            } catch (Exception ignored) {
                ok = false;
            }
            UpdateInfo finalResult = result;
            boolean finalOk = ok;
            main.post(() -> {
                checking = false;
                // A failed check leaves the previous update in place instead of clearing it.
                if (closed || !requestServer.equals(server) || !finalOk) return;
                UpdateInfo update = finalResult;
                // An update that is not newer than the installed build counts as no update.
                if (update != null && !update.newerThan(BuildConfig.VERSION_CODE)) {
                    update = null;
                }
                // True when an update appears or disappears, or when both exist with different
                // version codes; the same version reported again does not trigger changed.
                boolean changedState = (available == null) != (update == null)
                        || (available != null && update != null
                        && available.versionCode != update.versionCode);
                available = update;
                if (changedState) changed.run();
            });
        });
    }

    String label() {
        if (available == null) return "";
        return "Новая версия " + available.versionName + " · Обновить";
    }

    void open(Activity activity) {
        if (available == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(available.downloadUrl(server))));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(activity)
                    .setMessage("Откройте страницу установки на этом телефоне:\n"
                            + available.downloadUrl(server))
                    .setPositiveButton("Понятно", null)
                    .show();
        }
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a running check, and any result already posted is dropped because
        // closed is now set.
        executor.shutdownNow();
    }
}
