/*
 * Records crashes, main-thread stalls and system-reported process exits as small JSON reports in
 * app storage, and later uploads them in batches. initialize installs a crash handler and starts
 * one daemon thread. That thread first scans past exits, then runs a heartbeat check every second.
 * Crash, stall and exit reports all pass through report, which adds shared device fields, and then
 * through save, which writes one file per id. foreground and screen update volatile state that the
 * heartbeat and reports read. flush takes the oldest stored files, hands them to a Sender and
 * deletes them only after it returns.
 */
package uz.daymarket.rackcapture;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    static final int MAX_REPORTS = 20;
    static final long STALL_MS = 5000;
    /**
     * Guards the report directory, including the single pending.tmp name that save reuses for
     * every write.
     */
    private static final Object filesLock = new Object();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This one daemon thread runs collectExits and every tick, so the fields used only by tick
     * need no locking, and it does not keep the process alive.
     */
    private static final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RackDiagnostics");
        thread.setDaemon(true);
        return thread;
    });
    private static final Pattern TRACE = Pattern.compile("^\\s*at ([a-zA-Z0-9_.$]+)\\.([a-zA-Z0-9_$<>-]+)\\([^:)]*(?::([0-9]+))?\\).*$");
    private static volatile Context context;
    private static volatile boolean foreground;
    private static volatile long lifecycleGeneration;
    private static volatile String screen = "unknown";
    /**
     * requested, monitoredGeneration, lastReport and reported are touched only on the monitor
     * thread. acknowledged is written on the main thread by the posted heartbeat, hence volatile.
     * A requested value of 0 means no heartbeat is pending.
     */
    private static long requested;
    private static volatile long acknowledged;
    private static long monitoredGeneration;
    private static long lastReport;
    private static boolean reported;

    static synchronized void initialize(Context source) {
        // Later calls return here, so the crash handler is chained and the schedule started only
        // once per process.
        if (context != null) return;
        context = source.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(handler(Thread.getDefaultUncaughtExceptionHandler()));
        monitor.execute(Diagnostics::collectExits);
        // The first tick runs one second after start, then each one runs one second after the
        // previous tick ends.
        monitor.scheduleWithFixedDelay(Diagnostics::tick, 1, 1, TimeUnit.SECONDS);
    }

    static Thread.UncaughtExceptionHandler handler(Thread.UncaughtExceptionHandler previous) {
        return (thread, error) -> {
            try {
                // report reads context, so before initialize it throws and the crash passes on
                // with no stored report.
                save(report("java_crash", System.currentTimeMillis(), 0, BuildConfig.VERSION_NAME,
                        frames(error.getStackTrace()), thread.getState().name(), screen));
            } catch (Exception ignored) {
            } finally {
                // Runs in finally so the previous handler still receives the error even when
                // building or saving the report fails.
                if (previous != null) previous.uncaughtException(thread, error);
            }
        };
    }

    static synchronized void foreground(boolean value) {
        foreground = value;
        // The bump lets tick notice any lifecycle change between two ticks, even one that ends on
        // the same foreground value, and drop its pending heartbeat.
        lifecycleGeneration++;
    }

    static void screen(String value) {
        // Only the listed names are kept; any other value, null included, becomes unknown.
        screen = Arrays.asList("setup", "home", "rows", "ready", "camera", "review", "history", "done",
                "shooting_test").contains(value) ? value : "unknown";
    }

    // Posts a heartbeat to the main looper and reports a stall when it stays unanswered.
    private static void tick() {
        try {
            // While backgrounded or paused in a debugger the main thread may stop for good reason,
            // so pending state is cleared and nothing is measured.
            if (!foreground || Debug.isDebuggerConnected()) {
                requested = 0;
                reported = false;
                return;
            }
            long generation = lifecycleGeneration;
            // A heartbeat posted before the latest lifecycle change is discarded, so its wait is
            // never counted as a stall.
            if (generation != monitoredGeneration) {
                requested = 0;
                reported = false;
                monitoredGeneration = generation;
            }
            long now = SystemClock.uptimeMillis();
            // A new heartbeat is posted only once the previous one was answered. Example: posted
            // at 10000 and answered, so acknowledged 10000 >= requested 10000 and the next tick
            // posts again. If the main thread stays blocked, at 15000 the gap of 5000 reaches
            // STALL_MS and a stall of 5000 ms is reported.
            if (requested == 0 || acknowledged >= requested) {
                requested = now;
                reported = false;
                // now is captured per post, so acknowledged equals exactly the requested value it
                // answers.
                main.post(() -> acknowledged = now);
                return;
            }
            // One report per unanswered heartbeat; reported resets only when a new heartbeat is
            // posted or state is cleared.
            if (reported || now - requested < STALL_MS) return;
            // At most one stall report per 60 seconds of uptime, across different heartbeats.
            if (lastReport != 0 && now - lastReport < 60_000) return;
            Thread mainThread = Looper.getMainLooper().getThread();
            // Rechecked after fetching the thread, so a move to background or a new lifecycle
            // generation during this tick cancels the report.
            if (!foreground || generation != lifecycleGeneration) return;
            save(report("ui_stall", System.currentTimeMillis(), now - requested, BuildConfig.VERSION_NAME,
                    frames(mainThread.getStackTrace()), mainThread.getState().name(), screen));
            reported = true;
            lastReport = now;
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts only class names under the listed package prefixes, with 1 to 180 further name
     * characters and 200 characters in total. Frames outside these are left out of reports.
     */
    static boolean safeClass(String value) {
        return value.length() <= 200 && value.matches("(?:uz\\.daymarket\\.rackcapture\\.|android\\.|" +
                "androidx\\.|java\\.|javax\\.|com\\.android\\.|dalvik\\.|kotlin\\.|org\\.json\\.)" +
                "[a-zA-Z0-9_.$]{1,180}");
    }

    static JSONArray frames(StackTraceElement[] source) throws JSONException {
        JSONArray result = new JSONArray();
        for (StackTraceElement frame : source) {
            // Stops at 32 kept frames; filtered frames do not count toward the limit.
            if (result.length() >= 32) break;
            if (!safeClass(frame.getClassName()) || !frame.getMethodName().matches("[a-zA-Z0-9_$<>-]{1,100}")) continue;
            result.put(new JSONObject().put("class_name", frame.getClassName())
                    .put("method", frame.getMethodName())
                    .put("line", Math.min(1_000_000, Math.max(-2, frame.getLineNumber()))));
        }
        return result;
    }

    static JSONArray traceFrames(InputStream source) throws Exception {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream input = source) {
            byte[] buffer = new byte[4096];
            int total;
            while (raw.size() < 256 * 1024
                    && (total = input.read(buffer, 0, Math.min(buffer.length, 256 * 1024 - raw.size()))) != -1) {
                raw.write(buffer, 0, total);
            }
        }
        int chars = 0;
        boolean main = false;
        try (BufferedReader lines = new BufferedReader(
                new StringReader(raw.toString("UTF-8")))) {
            String line;
            while ((line = lines.readLine()) != null && chars < 256 * 1024 && result.length() < 32) {
                chars += line.length();
                // A line starting with a quote opens a thread section. Scanning starts at the
                // header beginning with "main" and stops at the next header after it.
                if (line.startsWith("\"")) {
                    if (main) break;
                    main = line.startsWith("\"main\"");
                }
                if (!main) continue;
                Matcher match = TRACE.matcher(line);
                if (!match.matches() || !safeClass(match.group(1))) continue;
                result.put(new JSONObject().put("class_name", match.group(1))
                        .put("method", match.group(2))
                        .put("line", match.group(3) == null ? -1
                                : Math.min(1_000_000, Long.parseLong(match.group(3)))));
            }
        }
        return result;
    }

    static JSONObject report(String kind, long occurredAt, long durationMillis, String version,
                             JSONArray frames, String threadState, String currentScreen)
            throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("rack-diagnostics", Context.MODE_PRIVATE);
        String installationId = prefs.getString("installation_id", "");
        // The installation id is created on first use and written with a synchronous commit. If
        // that write fails the report is abandoned, so no report carries an id that would differ
        // next time.
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            if (!prefs.edit().putString("installation_id", installationId).commit()) {
                throw new IOException("diagnostic identity");
            }
        }
        Runtime runtime = Runtime.getRuntime();
        // Keeps only letters, digits, underscore, dot, space and dash, then cuts the result to 80
        // characters.
        String model = (Build.MANUFACTURER + " " + Build.MODEL).replaceAll("[^a-zA-Z0-9_. -]", "");
        return new JSONObject().put("id", UUID.randomUUID().toString())
                .put("installation_id", installationId).put("kind", kind)
                .put("occurred_at", occurredAt)
                .put("duration_ms", Math.min(7L * 24 * 60 * 60 * 1000, Math.max(0, durationMillis)))
                .put("version", version).put("sdk", Build.VERSION.SDK_INT)
                .put("model", model.substring(0, Math.min(80, model.length()))).put("screen", currentScreen)
                .put("thread_state", threadState).put("heap_used_kb", (runtime.totalMemory()
                        - runtime.freeMemory()) / 1024).put("heap_max_kb", runtime.maxMemory() / 1024)
                .put("frames", frames);
    }

    private static void collectExits() {
        // getHistoricalProcessExitReasons exists only from API 30 (R) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("rack-diagnostics", Context.MODE_PRIVATE);
            long cursor = prefs.getLong("last_exit_at", 0);
            // last_version is the version saved by the previous run, whose process produced these
            // exits, so their reports carry it rather than the current version.
            String previousVersion = prefs.getString("last_version", "unknown");
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = new ArrayList<>(manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 32));
            // Sorted oldest first; exits at or before the cursor were handled by an earlier run.
            exits.sort(Comparator.comparingLong(ApplicationExitInfo::getTimestamp));
            long newest = cursor;
            for (ApplicationExitInfo exit : exits) {
                if (exit.getTimestamp() <= cursor) continue;
                String kind = switch (exit.getReason()) {
                    case ApplicationExitInfo.REASON_CRASH_NATIVE -> "system_native_crash";
                    case ApplicationExitInfo.REASON_CRASH -> "system_crash";
                    case ApplicationExitInfo.REASON_ANR -> "system_anr";
                    case ApplicationExitInfo.REASON_LOW_MEMORY -> "system_low_memory";
                    // Other reasons produce no report but still advance the cursor.
                    default -> null;
                };
                if (kind != null) {
                    JSONArray frames = new JSONArray();
                    if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
                        try {
                            frames = traceFrames(exit.getTraceInputStream());
                        } catch (Exception ignored) {
                        }
                    }
                    JSONObject report = report(kind, exit.getTimestamp(), 0, previousVersion, frames, "unknown",
                            "unknown");
                    // Stable id so the same exit is never stored twice.
                    report.put("id", UUID.nameUUIDFromBytes((report.getString("installation_id") + ":"
                            + exit.getTimestamp() + ":" + exit.getPid() + ":" + exit.getReason())
                            .getBytes(StandardCharsets.UTF_8)).toString());
                    // If save throws, the outer catch skips the cursor commit, so the next run
                    // handles these exits again and the stable id lands each rewrite on the same
                    // file name.
                    save(report);
                }
                newest = Math.max(newest, exit.getTimestamp());
            }
            // Cursor and version are written only after the whole loop has finished without an
            // exception.
            prefs.edit().putLong("last_exit_at", newest)
                    .putString("last_version", BuildConfig.VERSION_NAME).commit();
        } catch (Exception ignored) {
        }
    }

    private static File directory() {
        return new File(context.getFilesDir(), "diagnostics");
    }

    static File[] files() {
        // Only names shaped like a 36-character UUID plus .json are listed, which excludes
        // pending.tmp. A missing directory yields an empty array.
        File[] result = directory().listFiles((dir, name) -> name.matches("[0-9a-f-]{36}\\.json"));
        if (result == null) return new File[0];
        // Oldest first by modification time, which both pruning in save and batching in flush rely
        // on.
        Arrays.sort(result, Comparator.comparingLong(File::lastModified));
        return result;
    }

    static void save(JSONObject report) throws Exception {
        synchronized (filesLock) {
            File root = directory();
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("diagnostic directory");
            File file = new File(root, report.getString("id") + ".json");
            // Every save writes this same temporary name, which is why the whole method holds
            // filesLock.
            File temp = new File(root, "pending.tmp");
            byte[] raw = report.toString().getBytes(StandardCharsets.UTF_8);
            // Reports over 32 KiB are refused before anything is written; flush also skips files
            // larger than that.
            if (raw.length > 32 * 1024) throw new IOException("diagnostic size");
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(raw);
                // Data is synced to disk before the rename, so the final file holds the complete
                // content once it appears.
                stream.getFD().sync();
            }
            // If the rename fails the report is not stored and the exception reaches the caller.
            if (!temp.renameTo(file)) throw new IOException("diagnostic commit");
            File[] all = files();
            // Deletes the oldest files until MAX_REPORTS remain; with 23 files, indexes 0, 1 and 2
            // are removed.
            for (int index = 0; index < all.length - MAX_REPORTS; index++) all[index].delete();
        }
    }

    /**
     * Delivers one batch. Returning without an exception is what lets flush delete that batch's
     * files.
     */
    interface Sender {
        void send(JSONObject settings, JSONObject payload) throws Exception;
    }

    static void flush(Context source) {
        // The default sender posts the batch through Api.call to /v1/diagnostics.
        flush(source, (settings, payload) -> Api.call(settings, "POST", "/v1/diagnostics", payload));
    }

    static void flush(Context source, Sender sender) {
        // initialize returns early after its first run, so flush also works when it is called
        // before the app's own setup.
        initialize(source);
        try {
            JSONObject settings = Store.read(source);
            // No upload is attempted without a token or while auth_required is set, and the files
            // stay for a later flush.
            if (settings.optBoolean("auth_required") || settings.optString("token").isEmpty()) return;
            JSONArray reports = new JSONArray();
            List<File> consumed = new ArrayList<>();
            synchronized (filesLock) {
                for (File file : files()) {
                    // Takes at most 10 files per batch, oldest first. Files that cannot be read or
                    // parsed are skipped, never marked consumed, and stay on disk.
                    if (reports.length() >= 10) break;
                    if (file.length() > 32 * 1024) continue;
                    try {
                        reports.put(new JSONObject(new String(Files.readAllBytes(file.toPath()),
                                StandardCharsets.UTF_8)));
                        consumed.add(file);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (reports.length() == 0) return;
            // Sending happens outside the lock, so saves are not blocked during the upload.
            sender.send(settings, new JSONObject().put("reports", reports));
            synchronized (filesLock) {
                // Deletion happens only after send returned; any exception leaves the files for
                // the next flush.
                for (File file : consumed) file.delete();
            }
        } catch (Exception ignored) {
        }
    }
}
