/*
 * Measures operation latencies, logs each one, and buffers up to 500 samples as a JSON array in
 * private SharedPreferences. All buffer reads and writes run on one single-thread executor, so the
 * read-modify-write steps in recordDuration and flush never interleave. flush uploads the oldest
 * samples in batches of up to 100 and removes them only after the upload call returns. initialize
 * must run before samples are stored; until then they are only logged. executor() wraps
 * single-thread executors so that each task's queue wait and run time are recorded as well.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.view.OneShotPreDrawListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Bounded latency diagnostics, buffered on the device and uploaded in batches.
final class Performance {
    private static final String PREFS = "rack-performance";
    private static final ExecutorService telemetry =
        Executors.newSingleThreadExecutor();
    /**
     * Caps pending write tasks at 512; when no permit is free, the sample is logged but not
     * stored.
     */
    private static final Semaphore slots = new Semaphore(512);
    /**
     * Set by initialize; volatile so the write is visible to the threads that record samples.
     */
    private static volatile Context context;

    static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    static void measureRender(
        View view,
        String stage,
        long uiCreatedAtMillis
    ) {
        // Records the time from uiCreatedAtMillis until the view's next pre-draw pass, once.
        OneShotPreDrawListener.add(view, () -> record(
            "android_ui",
            "render." + stage,
            uiCreatedAtMillis
        ));
    }

    /**
     * Turns a request path into a low-cardinality route: the query is dropped, UUID-shaped ids
     * become {id}, and slot numbers 0 to 3 become {slot}. For example, /racks/<uuid>/photos/2?x=1
     * becomes /racks/{id}/photos/{slot}.
     */
    static String route(String rawPath) {
        String withoutQuery = rawPath.split("\\?", 2)[0];
        return withoutQuery.replaceAll(
            "[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}",
            "{id}"
        ).replaceAll("/photos/[0-3]", "/photos/{slot}");
    }

    static void record(
        String source,
        String operation,
        long startedAtMillis,
        int status,
        String requestId
    ) {
        // Clamped at zero, so a start time later than now records 0 ms.
        long duration = Math.max(0, now() - startedAtMillis);
        recordDuration(source, operation, duration, status, requestId);
    }

    static void recordDuration(
        String source,
        String operation,
        long duration,
        int status,
        String requestId
    ) {
        // Durations above 604,800,000 ms, which is seven days, are dropped without logging.
        if (duration < 0 || duration > 604_800_000L) return;
        Log.i(
            "RackPerformance",
            source + " " + operation + " ms=" + duration
                + " status=" + status + " request=" + requestId
        );
        Context appContext = context;
        if (appContext == null || !slots.tryAcquire()) return;
        telemetry.execute(() -> {
            try {
                SharedPreferences preferences = appContext.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
                );
                JSONArray stored = new JSONArray(
                    preferences.getString("samples", "[]")
                );
                JSONArray kept = new JSONArray();
                // Keeps the newest 499 stored samples so that the appended one makes at most 500.
                // With 620 stored, copying starts at index 121.
                for (int i = Math.max(0, stored.length() - 499);
                    i < stored.length();
                    i++
                ) {
                    kept.put(stored.get(i));
                }
                kept.put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("source", source)
                    .put("operation", operation)
                    .put("duration_ms", duration)
                    .put("status", status)
                    .put("request_id", requestId)
                    .put("version", BuildConfig.VERSION_NAME));
                // commit writes synchronously on this background thread, so the next queued task
                // reads the updated array.
                preferences.edit()
                    .putString("samples", kept.toString())
                    .commit();
            } catch (Exception ignored) {
                // Diagnostics are optional.
            } finally {
                // Released in finally so a failed write never keeps a permit.
                slots.release();
            }
        });
    }

    static void record(
        String source,
        String operation,
        long startedAtMillis
    ) {
        record(source, operation, startedAtMillis, 0, "");
    }

    static void flush(Context appContext) {
        initialize(appContext);
        try {
            // Submitted to the same executor, so the upload runs after all queued writes and no
            // write runs between reading and trimming the buffer. The caller blocks until the task
            // finishes or 60 s pass.
            telemetry.submit(() -> {
                try {
                    JSONObject config = Store.read(appContext);
                    // Nothing is uploaded without a token or while authentication is required.
                    if (config.optBoolean("auth_required")
                        || config.optString("token").isEmpty()) {
                        return;
                    }
                    SharedPreferences preferences = appContext.getSharedPreferences(
                        PREFS,
                        Context.MODE_PRIVATE
                    );
                    JSONArray stored = new JSONArray(
                        preferences.getString("samples", "[]")
                    );
                    JSONArray batch = new JSONArray();
                    for (int i = 0; i < Math.min(100, stored.length()); i++) {
                        batch.put(stored.get(i));
                    }
                    if (batch.length() == 0) return;
                    Api.call(
                        config,
                        "POST",
                        "/v1/performance",
                        new JSONObject().put("samples", batch)
                    );
                    // Reached only when Api.call did not throw; it removes exactly the sent batch
                    // and keeps every later sample.
                    JSONArray remaining = new JSONArray();
                    for (int i = batch.length(); i < stored.length(); i++) {
                        remaining.put(stored.get(i));
                    }
                    preferences.edit()
                        .putString("samples", remaining.toString())
                        .commit();
                } catch (Exception ignored) {
                    // Samples stay stored for a later flush.
                }
            }).get(60, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Existing local samples survive for the next attempt.
        }
    }

    /**
     * Lifecycle calls go straight to the inner executor, and only execute is instrumented. submit
     * and invokeAll, inherited from AbstractExecutorService, pass through execute too.
     */
    static ExecutorService executor(String label) {
        ExecutorService inner = Executors.newSingleThreadExecutor();
        return new AbstractExecutorService() {
            @Override
            public void shutdown() {
                inner.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return inner.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return inner.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return inner.isTerminated();
            }

            @Override
            public boolean awaitTermination(
                long timeout,
                TimeUnit unit
            ) throws InterruptedException {
                return inner.awaitTermination(timeout, unit);
            }

            @Override
            public void execute(Runnable command) {
                long submittedAt = now();
                String operation = "task";
                // Searches the submitting thread's stack for the first frame in a class ending
                // with MainActivity. That frame's method name, with every other character replaced
                // by an underscore, names the operation; otherwise the name stays task.
                for (StackTraceElement element
                    : Thread.currentThread().getStackTrace()) {
                    String caller = element.getClassName();
                    if (caller.endsWith("MainActivity")) {
                        operation = element.getMethodName().replaceAll(
                            "[^a-zA-Z0-9_]",
                            "_"
                        );
                        break;
                    }
                }
                final String finalOperation = label + "." + operation;
                inner.execute(() -> {
                    // Queue time runs from submission to start. Run time is recorded in finally,
                    // so a throwing task is still measured.
                    record("android_queue", finalOperation, submittedAt);
                    long started = now();
                    try {
                        command.run();
                    } finally {
                        record("android_local", finalOperation, started);
                    }
                });
            }
        };
    }
}
