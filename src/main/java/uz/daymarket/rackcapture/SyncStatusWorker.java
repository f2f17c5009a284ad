/*
 * Reports a summary of the local upload queue to the server as background work. schedule enqueues
 * a single network-constrained job, delayed so attempts stay at least MIN_INTERVAL_MS apart, and
 * doWork runs report with a sender that posts to /v1/sync-status and the wall clock. report builds
 * the body with payload, then throttles through the preferences file named PREFERENCES. That file
 * holds last_attempt_at, which schedule also reads, plus hashes of the last payload and owner. For
 * the same owner, an unchanged payload is resent only after HEARTBEAT_MS and a changed one after
 * MIN_INTERVAL_MS.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncStatusWorker extends Worker {
    /**
     * Result of report; doWork ignores it and returns success in every case.
     */
    enum Outcome { SENT, SKIPPED, FAILED }
    /**
     * Clock and Sender are passed into report; doWork supplies System::currentTimeMillis and an
     * Api.call POST.
     */
    interface Clock { long now(); }
    interface Sender { void send(JSONObject state, JSONObject body) throws Exception; }
    /**
     * Used both as the preferences file name and as the unique work name.
     */
    static final String PREFERENCES = "rack-sync-status";
    /**
     * Minimum gap between attempts by the same owner when the payload has changed.
     */
    static final long MIN_INTERVAL_MS = 15_000;
    /**
     * Gap after which an unchanged payload from the same owner is sent again.
     */
    static final long HEARTBEAT_MS = 60_000;
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Accepts rack labels such as M3.12.7: M, a digit 1 to 5, then two dot-separated numbers of 1
     * to 3 digits each.
     */
    private static final Pattern RACK_PATTERN = Pattern.compile(
            "^M[1-5]\\.\\d{1,3}\\.\\d{1,3}$");
    /**
     * Upper bound for the pending, retained and unsubmitted counts.
     */
    private static final int MAX_SETS = 10_000;
    private static final int MAX_ISSUES = 20;
    /**
     * Stage names passed through as they are; payload reports any other stage as unknown.
     */
    private static final Set<String> STAGES = new HashSet<>(Arrays.asList(
            "metadata", "create", "local_files", "photo_0", "photo_1",
            "photo_2", "photo_3", "complete", "skip", "release", "unknown"));

    public SyncStatusWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void schedule(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                    PREFERENCES, Context.MODE_PRIVATE);
            long elapsed = System.currentTimeMillis()
                    - preferences.getLong("last_attempt_at", 0);
            // Example: the last attempt was 5,000 ms ago, so the delay is 10,000 ms. A negative
            // elapsed time (clock moved back) or one of 15,000 ms or more gives no delay.
            long delay = elapsed < 0 || elapsed >= MIN_INTERVAL_MS
                    ? 0 : MIN_INTERVAL_MS - elapsed;
            // KEEP leaves an already queued job in place, so its original delay stands. Any
            // exception is swallowed, leaving scheduling best effort.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    PREFERENCES,
                    ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(SyncStatusWorker.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(
                                            NetworkType.CONNECTED)
                                    .build())
                            .setInitialDelay(
                                    delay, TimeUnit.MILLISECONDS)
                            .build());
        } catch (Exception ignored) { }
    }

    /**
     * Throws on JSON errors, which report turns into FAILED.
     */
    static JSONObject payload(JSONObject state) throws Exception {
        UploadStatus status = new UploadStatus(state);
        int pending = bounded(status.pending, MAX_SETS);
        // Clamping keeps attention ≤ pending and retrying ≤ pending − attention. Example: pending
        // 5, attention 7, retrying 3 gives attention 5 and retrying 0.
        int attention = bounded(status.attention, pending);
        int retrying = bounded(status.retrying, pending - attention);
        JSONArray queue = Store.array(state, "queue");
        JSONArray issues = new JSONArray();
        long photos = 0;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject capture = queue.optJSONObject(index);
            if (capture != null && !"skip".equals(capture.optString("kind"))) {
                // Each non-skip capture adds at most 4 photos to the total.
                photos += Math.min(4, Store.count(capture));
            }
        }
        // Non-retryable issues are listed first, then retryable ones.
        for (boolean retryable : new boolean[] {false, true}) {
            // Stops once MAX_ISSUES entries exist across both passes, so retryable issues can be
            // crowded out by non-retryable ones.
            for (int index = 0;
                 index < queue.length() && issues.length() < MAX_ISSUES;
                 index++) {
                JSONObject capture = queue.optJSONObject(index);
                if (capture == null || Store.isExperiment(capture)) continue;
                JSONObject issue = capture.optJSONObject("upload_blocked");
                if (issue == null
                        || UploadQueue.isRetryable(issue) != retryable) continue;
                String rack = capture.optString("rack");
                // Captures whose rack fails RACK_PATTERN are left out of the list entirely.
                if (!RACK_PATTERN.matcher(rack).matches()) continue;
                String stage = issue.optString("stage", "unknown");
                JSONObject entry = new JSONObject()
                        .put("rack", rack)
                        .put("code", bounded(issue.optInt("code"), 599))
                        .put("stage", STAGES.contains(stage)
                                ? stage : "unknown")
                        .put("retryable", retryable);
                String id = capture.optString("id");
                // capture_id is added only when the id is UUID-shaped.
                if (UUID_PATTERN.matcher(id).matches()) {
                    entry.put("capture_id", id);
                }
                issues.put(entry);
            }
        }
        String batch = Store.object(state, "batch").optString("id");
        JSONObject payload = new JSONObject()
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("batch_id", UUID_PATTERN.matcher(batch).matches()
                        ? batch : JSONObject.NULL)
                .put("pending", pending)
                .put("retrying", retrying)
                .put("attention", attention)
                .put("retained",
                        bounded(status.retained, MAX_SETS))
                .put("unsubmitted",
                        bounded(status.unsubmitted, MAX_SETS))
                .put("pending_photos",
                        Math.min(photos, pending * 4L))
                .put("auth_required", status.needsLogin)
                .put("issues", issues);
        JSONObject lastPhoto = Store.object(state, "last_photo");
        String server = state.optString("server", "https://rack-sync.example");
        // last_photo is reported only when it matches the current worker_id and server, has a
        // positive time and a valid rack. The server default is the same one report uses.
        if (lastPhoto.optString("worker_id")
                .equals(state.optString("worker_id"))
                && lastPhoto.optString("server").equals(server)
                && lastPhoto.optDouble("at") > 0
                && RACK_PATTERN.matcher(lastPhoto.optString("rack")).matches()) {
            payload.put("last_photo_at", lastPhoto.getDouble("at"))
                    .put("last_photo_rack", lastPhoto.getString("rack"));
        }
        return payload;
    }

    /**
     * Clamps value to [0, maximum]: bounded(7, 5) is 5 and bounded(-2, 5) is 0. A negative maximum
     * always yields 0.
     */
    private static int bounded(int value, int maximum) {
        return Math.max(0, Math.min(value, maximum));
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes.
     */
    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }

    static Outcome report(Context context, Sender sender, Clock clock) {
        try {
            JSONObject state = Store.read(context);
            // Without a token or worker_id nothing is sent and nothing is recorded.
            if (state.optString("token").isEmpty()
                    || state.optString("worker_id").isEmpty()) {
                return Outcome.SKIPPED;
            }
            JSONObject payload = payload(state);
            String payloadHash = digest(payload.toString());
            // The owner hash joins server and worker_id, so changing either one lifts the throttle
            // at once.
            String ownerHash = digest(state.optString("server", "https://rack-sync.example")
                    + "|" + state.optString("worker_id"));
            // Check-and-record runs under the class lock so that two concurrent reports in this
            // process cannot both pass the throttle.
            synchronized (SyncStatusWorker.class) {
                SharedPreferences preferences = context.getSharedPreferences(
                        PREFERENCES, Context.MODE_PRIVATE);
                long now = clock.now();
                long elapsed = now - preferences.getLong("last_attempt_at", 0);
                boolean sameOwner = ownerHash.equals(
                        preferences.getString("last_owner_hash", ""));
                boolean samePayload = payloadHash.equals(
                        preferences.getString("last_payload_hash", ""));
                // Example: same owner, same payload, 30,000 ms elapsed gives SKIPPED; a changed
                // payload is sent. A negative elapsed time never skips.
                if (sameOwner && elapsed >= 0
                        && elapsed < (samePayload
                        ? HEARTBEAT_MS : MIN_INTERVAL_MS)) {
                    return Outcome.SKIPPED;
                }
                // The attempt is recorded before sending, so a failed send still counts toward the
                // throttle. If the commit fails, nothing is sent.
                if (!preferences.edit()
                        .putLong("last_attempt_at", now)
                        .putString("last_payload_hash", payloadHash)
                        .putString("last_owner_hash", ownerHash)
                        .commit()) return Outcome.FAILED;
            }
            try {
                sender.send(state, payload);
            } catch (Api.Failure failure) {
                // The server may reject the issue list; resend without it.
                if ((failure.code != 404 && failure.code != 422)
                        || payload.getJSONArray("issues").length() == 0) {
                    throw failure;
                }
                // The copy made through toString leaves the original payload untouched. The stored
                // hash still describes the full payload.
                sender.send(state, new JSONObject(payload.toString())
                        .put("issues", new JSONArray()));
            }
            return Outcome.SENT;
        } catch (Exception ignored) {
            return Outcome.FAILED;
        }
    }

    @Override
    public Result doWork() {
        Performance.initialize(getApplicationContext());
        // The result is ignored and success returned, so WorkManager does not retry this job. The
        // flushes run after the report.
        report(getApplicationContext(),
                (state, payload) -> Api.call(
                        state, "POST", "/v1/sync-status", payload),
                System::currentTimeMillis);
        Diagnostics.flush(getApplicationContext());
        Performance.flush(getApplicationContext());
        return Result.success();
    }
}
