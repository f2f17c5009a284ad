/*
 * Drives upload draining from a wake request. A request is pending while upload_wake_generation
 * exceeds upload_ack_generation, and missing keys read as 0, so there is no request. schedule
 * replaces any queued wake job. doWork calls UploadWorker.enqueueDrain and then rereads the state;
 * if the request is still pending it retries with exponential backoff starting at 15 seconds.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class UploadWakeWorker extends Worker {
    public UploadWakeWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void schedule(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWakeWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "rack-upload-wake", ExistingWorkPolicy.REPLACE, request);
    }

    static boolean pending(JSONObject state) {
        return state.optLong("upload_wake_generation")
                > state.optLong("upload_ack_generation");
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            // Nothing to acknowledge, so the drain is not started.
            if (!pending(Store.read(context))) return Result.success();
            UploadWorker.enqueueDrain(context);
            // State is read again after the drain; an unacknowledged generation makes WorkManager
            // run this job again.
            return pending(Store.read(context)) ? Result.retry() : Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        }
    }
}
