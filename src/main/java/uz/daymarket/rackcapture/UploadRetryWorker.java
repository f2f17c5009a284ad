/*
 * Runs one delayed job that, once the network is up, calls UploadWorker.schedule unless the stored
 * state has auth_required set. schedule replaces any queued retry, so only the latest delay
 * applies, and that delay is never below 15 seconds.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class UploadRetryWorker extends Worker {
    public UploadRetryWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    static void schedule(Context context, long delayMillis)
            throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                UploadRetryWorker.class)
                .setInitialDelay(Math.max(15_000L, delayMillis),
                        TimeUnit.MILLISECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // Waits up to 30 seconds for the enqueue result; a failure or timeout is thrown to the
        // caller.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "rack-upload-retry",
                ExistingWorkPolicy.REPLACE,
                request).getResult().get(30, TimeUnit.SECONDS);
    }

    @Override
    public Result doWork() {
        try {
            // When auth_required is set, the job succeeds without scheduling uploads.
            if (!Store.read(getApplicationContext())
                    .optBoolean("auth_required")) {
                UploadWorker.schedule(getApplicationContext());
            }
            return Result.success();
        } catch (Exception ignored) {
            // A failed state read asks WorkManager to run the job again later.
            return Result.retry();
        }
    }
}
