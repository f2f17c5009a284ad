/*
 * Runs the background job that drains the upload queue held in Store's JSON state, and gives other
 * code static helpers to schedule uploads, clear blocks and acknowledge finished items. doWork
 * drains through UploadQueue, schedules a sync-status refresh, and for any outcome but SUCCESS
 * schedules a follow-up retry whose delay depends on that outcome. enqueueDrain keeps one-shot
 * drain work under the name "rack-uploads", and periodic keeps a 15-minute recovery job under
 * "rack-recovery"; both wait for a connected network. acknowledge removes an uploaded item and
 * updates task status, history, drafts and the shown error within one Store.edit.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorker extends Worker {
    public UploadWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    static void schedule(Context c) {
        // A missing generation reads as 0, so the first call stores 1; the counter is bumped
        // before UploadWakeWorker is scheduled.
        Store.edit(c, state -> state.put("upload_wake_generation", state.optLong("upload_wake_generation") + 1));
        UploadWakeWorker.schedule(c);
    }

    static void enqueueDrain(Context c) throws Exception {
        // Retain one drain chain; a new request never replaces the one already enqueued.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build();
        // Blocks the caller for up to 30 seconds until WorkManager confirms the enqueue; a timeout
        // or failure is thrown to the caller.
        WorkManager.getInstance(c).enqueueUniqueWork("rack-uploads", ExistingWorkPolicy.KEEP, request)
                .getResult().get(30, TimeUnit.SECONDS);
    }

    static void periodic(Context c) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP leaves an existing recovery job alone, so calling this on every start does not
        // restart its 15-minute period; the result is not awaited.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("rack-recovery", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Blocks are cleared before scheduling, so the woken drain sees the items as sendable.
     */
    static void retry(Context c) { retryBlocked(c); schedule(c); }

    static void retryBlocked(Context c) {
        Store.edit(c, state -> {
            JSONArray queue = Store.array(state, "queue");
            // Besides each item's block, the shared error and the network backoff fields are
            // cleared, so the next drain starts without an earlier delay.
            for (int i = 0; i < queue.length(); i++) queue.getJSONObject(i).remove("upload_blocked");
            state.remove("upload_error");
            state.remove("upload_network_retry_at");
            state.remove("upload_network_attempts");
        });
    }

    static JSONObject nextItem(JSONObject queueState, Set<String> activeIds) throws JSONException {
        return UploadQueue.next(queueState, activeIds, System.currentTimeMillis());
    }

    /**
     * Shows only the first blocked item in queue order, e.g. rack "A-12" with message "Conflict"
     * gives "A-12: Conflict" plus a note that photos are saved and sending either repeats
     * automatically or needs attention; with no blocked item the error is removed.
     */
    static void refreshConflictError(JSONObject state) throws JSONException {
        JSONArray queue = Store.array(state, "queue");
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            JSONObject blocked = item.optJSONObject("upload_blocked");
            if (blocked != null) {
                state.put("upload_error", item.optString("rack", item.optString("id")) + ": "
                        + blocked.optString("message") + (UploadQueue.isRetryable(blocked)
                        ? ". Фото сохранены; отправка повторится автоматически."
                        : ". Фото сохранены; комплект требует внимания."));
                return;
            }
        }
        state.remove("upload_error");
    }

    /**
     * The retryable flag is true for 404, 409 and any code from 500 up, so a 503 sets it and a 400
     * or 403 does not.
     */
    static void block(Context c, JSONObject item, Api.Failure failure) {
        UploadQueue.failItem(c, item, failure.code, failure.getMessage(), "create",
                failure.code == 404 || failure.code == 409 || failure.code >= 500, System.currentTimeMillis());
    }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        Performance.initialize(c);
        long drainStart = Performance.now();
        // The drain gets a clock and the stop check, so it can end early when WorkManager stops
        // this work.
        UploadQueue.Outcome outcome = UploadQueue.drain(c, UploadQueue.HTTP,
                System::currentTimeMillis, this::isStopped);
        Performance.record("android_local", "upload.drain", drainStart);
        SyncStatusWorker.schedule(c);
        // A stopped run reports retry so WorkManager runs the drain again later.
        if (isStopped()) return Result.retry();
        try {
            if (outcome != UploadQueue.Outcome.SUCCESS) {
                // BUSY waits a fixed 15 seconds; other failed outcomes take a delay computed from
                // the stored state; if reading or scheduling throws, the run reports retry, which
                // for requests built by enqueueDrain uses the 15-second exponential backoff.
                UploadRetryWorker.schedule(c, outcome == UploadQueue.Outcome.BUSY
                        ? 15000L
                        : UploadQueue.retryDelay(Store.read(c), System.currentTimeMillis()));
            }
        } catch (Exception ignored) {
            return Result.retry();
        }
        return Result.success();
    }

    static void acknowledge(Context c, JSONObject item) throws Exception {
        String id = item.getString("id");
        String task = item.getString("task_id");
        Store.edit(c, state -> {
            JSONArray queue = Store.array(state, "queue");
            JSONArray remaining = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < queue.length(); i++) {
                // Every queue entry with this id is dropped, duplicates included.
                if (id.equals(queue.getJSONObject(i).optString("id"))) removed = true;
                else remaining.put(queue.getJSONObject(i));
            }
            // When the id is no longer queued nothing is written, so acknowledging the same item
            // twice changes nothing.
            if (!removed) return;
            state.put("queue", remaining);
            state.put("server_checked_at", System.currentTimeMillis()).put("server_available", true);
            if (Store.isExperiment(item)) Store.experimentStatus(state, task, "captured");
            else Store.status(state, task, item.optString("kind").equals("skip") ? "skipped" : "captured");
            // Runs after the queue is replaced, so the error reflects only items still waiting.
            refreshConflictError(state);
            state.put("last_uploaded", item.optString("rack"));
            if (!item.optString("kind").equals("skip")) {
                JSONArray history = Store.array(state, "history");
                boolean present = false;
                for (int i = 0; i < history.length(); i++) if (id.equals(history.getJSONObject(i).optString("id"))) present = true;
                // The history record is a copy made from the item's JSON text, so removing its
                // block leaves the passed item unchanged; an id already in history is not added
                // again.
                if (!present) { JSONObject record = new JSONObject(item.toString()); record.remove("upload_blocked"); history.put(record); }
                state.put("history", history);
            }
            JSONObject drafts = Store.object(state, "drafts");
            // The draft is dropped only if it holds this same id, so a newer draft for the task
            // survives.
            if (id.equals(Store.object(drafts, task).optString("id"))) drafts.remove(task);
            state.put("drafts", drafts);
        });
    }
}
