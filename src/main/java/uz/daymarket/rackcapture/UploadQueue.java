/*
 * Uploads a stored queue of photo captures and task-skip requests to the server, one item at a
 * time, holding a file lock so that only one drain runs at once. drain takes the lock and runs
 * drainLocked, which re-reads the stored state on each turn, picks the next eligible item not yet
 * tried in this pass, and sends it through create, four digest-checked photo uploads and complete,
 * or through a single skip call. Failures of one item are written into that item's upload_blocked
 * record with a backoff by failItem. Auth, rate-limit and network failures pause the whole queue
 * through globalFailure. Once the queue is empty, a pending batch release is posted.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UploadQueue {
  /**
   * 300000 ms is 5 minutes and 1800000 ms is 30 minutes; the second also caps every backoff.
   */
  static final long CONFLICT_DELAY_MS = 300000L;
  static final long MAX_DELAY_MS = 1800000L;

  /**
   * SUCCESS means there is nothing to retry for now, and it is also returned while re-login is
   * needed. RETRY asks the caller to run again later. BUSY means another drain holds the lock.
   */
  enum Outcome { SUCCESS, RETRY, BUSY }

  interface Transport {
    JSONObject call(JSONObject state, String method, String path, JSONObject body) throws Exception;
    JSONObject upload(JSONObject state, String url, File file) throws Exception;
  }

  interface Clock { long now(); }
  interface Cancelled { boolean stopped(); }

  static final Transport HTTP = new Transport() {
    @Override public JSONObject call(JSONObject state, String method, String path,
        JSONObject body) throws Exception {
      return Api.call(state, method, path, body);
    }

    @Override public JSONObject upload(JSONObject state, String url, File file)
        throws Exception {
      return Api.upload(state, url, file);
    }
  };

  /**
   * An item can be tried when it has no block record, or when its block's retry time has passed.
   */
  static boolean eligible(JSONObject item, long now) {
    JSONObject blocked = item.optJSONObject("upload_blocked");
    return blocked == null || retryAt(blocked) <= now;
  }

  /**
   * A positive stored retry_at wins, and a retryable block without one gives 0, so it is eligible
   * at once. A non-retryable block without retry_at waits 30 minutes from its "at" time, and an
   * unparsable time gives 0.
   */
  static long retryAt(JSONObject blocked) {
    long stored = blocked.optLong("retry_at", 0);
    if (stored > 0 || isRetryable(blocked)) return stored;
    try {
      Instant failedAt = Instant.parse(blocked.getString("at"));
      return failedAt.toEpochMilli() + MAX_DELAY_MS;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * An explicit "retryable" flag wins. Otherwise codes 404, 409 and 500 or above count as
   * retryable, so code 0 (a missing local file) does not.
   */
  static boolean isRetryable(JSONObject blocked) {
    int code = blocked.optInt("code");
    return blocked.optBoolean("retryable", code == 404 || code == 409 || code >= 500);
  }

  /**
   * Items come back in queue order, and ids in skipped are passed over so that an item is tried at
   * most once per pass.
   */
  static JSONObject next(JSONObject state, Set<String> skipped, long now) throws JSONException {
    JSONArray queue = Store.array(state, "queue");
    for (int index = 0; index < queue.length(); index++) {
      JSONObject item = queue.getJSONObject(index);
      if (!skipped.contains(item.optString("id")) && eligible(item, now)) return item;
    }
    return null;
  }

  static boolean willRetry(JSONObject state) {
    return Store.queued(state) > 0;
  }

  /**
   * The base doubles after each attempt past the first, with the exponent capped at 10. With base
   * 60000, attempts 3 gives 240000. Attempts 6 gives 1920000, which is cut to 1800000, and
   * attempts 0 or 1 give the base itself.
   */
  static long delay(long base, int attempts) {
    int exponent = Math.min(10, Math.max(0, attempts - 1));
    return Math.min(MAX_DELAY_MS, base * (1L << exponent));
  }

  /**
   * An active network pause returns its remaining time, never below 15 s. Otherwise any unblocked
   * item means 15 s, an empty queue also gives 15 s, and if every item is blocked the result is
   * the earliest retry time minus now, floored at 15 s.
   */
  static long retryDelay(JSONObject state, long now) {
    if (state.optLong("upload_network_retry_at") > now) {
      return Math.max(15000L,
          state.optLong("upload_network_retry_at") - now);
    }
    JSONArray queue = Store.array(state, "queue");
    long earliest = Long.MAX_VALUE;
    for (int index = 0; index < queue.length(); index++) {
      JSONObject blocked = queue.optJSONObject(index).optJSONObject("upload_blocked");
      if (blocked == null) return 15000L;
      earliest = Math.min(earliest, retryAt(blocked));
    }
    return earliest == Long.MAX_VALUE ? 15000L :
        Math.max(15000L, earliest - now);
  }

  /**
   * The edit runs on the stored copy found by id, not on the item passed in, so attempts count up
   * from the latest stored block. If the item is already gone, no item changes. The wait is 30 min
   * when not retryable, 5 min for 404 or 409, and otherwise doubles from 60 s, so a third
   * retryable 502 waits 240000 ms.
   */
  static void failItem(Context context, JSONObject item, int code, String message,
      String stage, boolean retryable, long now) {
    Store.edit(context, state -> {
      JSONArray queue = Store.array(state, "queue");
      for (int index = 0; index < queue.length(); index++) {
        JSONObject current = queue.getJSONObject(index);
        if (!current.optString("id").equals(item.optString("id"))) continue;
        int attempts = Store.object(current, "upload_blocked").optInt("attempts") + 1;
        long localWait = !retryable ? MAX_DELAY_MS :
            (code == 404 || code == 409 ? CONFLICT_DELAY_MS : delay(60000L, attempts));
        current.put("upload_blocked", new JSONObject()
            .put("code", code)
            .put("message", message)
            .put("stage", stage)
            .put("attempts", attempts)
            .put("at", Instant.ofEpochMilli(now).toString())
            .put("retryable", retryable)
            .put("retry_at", now + localWait));
      }
      UploadWorker.refreshConflictError(state);
    });
  }

  static boolean globalFailure(Context context, Exception error, long now, String expectedToken) {
    // A one-slot array lets the edit lambda report whether it changed anything.
    boolean[] applied = new boolean[1];
    Store.edit(context, state -> {
      boolean http = error instanceof Api.Failure;
      boolean auth = http && ((Api.Failure) error).code == 401;
      // A 401 for a token that has since been replaced is ignored.
      if (auth && !expectedToken.equals(state.optString("token"))) return;
      applied[0] = true;
      // A 429 is an HTTP failure too, so it shows the server message and also takes the network
      // backoff below. For example, the second attempt waits 30 s.
      state.put("upload_error", http ? error.getMessage() :
          "Нет связи с сервером. Фото сохранены на телефоне.");
      if (auth) {
        state.put("auth_required", true);
      } else {
        int attempts = state.optInt("upload_network_attempts") + 1;
        state.put("upload_network_attempts", attempts)
            .put("upload_network_retry_at",
                now + delay(15000L, attempts));
      }
    });
    return applied[0];
  }

  static Outcome drain(Context context, Transport transport, Clock clock,
      Cancelled cancelled) {
    // tryLock does not block. An OverlappingFileLockException means this process already holds the
    // lock, and null means another process does. Any exception, including one thrown inside the
    // drain, becomes RETRY.
    File lockFile = new File(context.getFilesDir(), "upload-queue.lock");
    try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
      FileLock lock;
      try {
        lock = file.getChannel().tryLock();
      } catch (OverlappingFileLockException e) {
        return Outcome.BUSY;
      }
      if (lock == null) return Outcome.BUSY;
      try (FileLock held = lock) {
        return drainLocked(context, transport, clock, cancelled);
      }
    } catch (Exception e) {
      return Outcome.RETRY;
    }
  }

  /**
   * The acknowledged generation only moves forward. The conflict error is refreshed only while
   * neither re-login nor a network pause is pending.
   */
  static Outcome finishPass(Context context, long generation, Outcome outcome) {
    Store.edit(context, state -> {
      state.put("upload_ack_generation", Math.max(
          state.optLong("upload_ack_generation"), generation));
      if (!state.optBoolean("auth_required")
          && state.optLong("upload_network_retry_at") == 0) {
        UploadWorker.refreshConflictError(state);
      }
    });
    return outcome;
  }

  private static Outcome drainLocked(Context context, Transport transport, Clock clock,
      Cancelled cancelled) throws Exception {
    Set<String> skippedThisPass = new HashSet<>();
    // State is re-read on every turn because acknowledge, failItem and globalFailure all change
    // the store between items.
    while (!cancelled.stopped()) {
      JSONObject snapshot = Store.read(context);
      // The generation is taken from this turn's read, so finishPass acknowledges only wake
      // requests seen before the decision to stop.
      long wakeGeneration = snapshot.optLong("upload_wake_generation");
      long now = clock.now();
      if (snapshot.optBoolean("auth_required")) {
        return finishPass(context, wakeGeneration, Outcome.SUCCESS);
      }
      if (snapshot.optLong("upload_network_retry_at") > now) {
        return finishPass(context, wakeGeneration, Outcome.RETRY);
      }
      // An expired pause is removed both from the store and from the local copy. This lets
      // finishPass refresh the conflict error later.
      if (snapshot.optLong("upload_network_retry_at") != 0) {
        Store.edit(context, s -> s.remove("upload_network_retry_at"));
        snapshot.remove("upload_network_retry_at");
      }
      JSONObject item = next(snapshot, skippedThisPass, now);
      if (item == null) {
        // A release is sent only when no item is queued at all, blocked ones included.
        if (Store.queued(snapshot) == 0 && RowRelease.pending(snapshot)) {
          try {
            String batchId = snapshot.getString("release_requested");
            JSONObject result = transport.call(snapshot, "POST",
                "/v1/batches/" + batchId + "/release", new JSONObject());
            if (result == null || !result.optBoolean("ok")) {
              throw new ProtocolFailure();
            }
            RowRelease.finished(context, batchId);
          } catch (Exception e) {
            // A 401 for a replaced token changes nothing, so the loop re-reads state and goes on
            // with the new token.
            if (!globalFailure(context, e, clock.now(),
                snapshot.optString("token"))) {
              continue;
            }
            return finishPass(context, wakeGeneration,
                e instanceof Api.Failure && ((Api.Failure) e).code == 401 ?
                    Outcome.SUCCESS : Outcome.RETRY);
          }
        }
        // Items still queued (blocked, or already tried in this pass) mean RETRY.
        return finishPass(context, wakeGeneration,
            willRetry(snapshot) ? Outcome.RETRY : Outcome.SUCCESS);
      }
      String id = item.optString("id");
      // The id is marked before the attempt, so a failed item is not picked again in this pass.
      skippedThisPass.add(id);
      String stage = "skip";
      long attemptStartedAt = Performance.now();
      // The status stays -1 unless the item is acknowledged or the server returns an HTTP failure.
      // The finally block records it even on an early return.
      int attemptStatus = -1;
      try {
        // stage records how far the item got. The catch blocks use it to classify errors, and it
        // is stored in upload_blocked.
        if (id.isEmpty() || item.optString("task_id").isEmpty()) {
          stage = "metadata";
          throw new JSONException("Отсутствует номер комплекта или задания");
        }
        if (item.optString("kind").equals("skip")) {
          stage = "metadata";
          // The stage stays "metadata" while the reason is read, so a missing reason fails as a
          // non-retryable 422.
          JSONObject body = new JSONObject().put("reason", item.getString("reason"));
          stage = "skip";
          JSONObject skipped = transport.call(snapshot, "POST",
              "/v1/tasks/" + item.getString("task_id") + "/skip", body);
          if (skipped == null || !skipped.optBoolean("ok")) throw new ProtocolFailure();
        } else {
          stage = "metadata";
          JSONObject body = Api.captureMetadata(item);
          stage = "create";
          JSONObject created = transport.call(snapshot, "PUT", "/v1/captures/" + id, body);
          // The server must echo the same id and a status of "uploading" or "complete".
          if (created == null || !id.equals(created.optString("id")) ||
              !created.optString("status").matches("uploading|complete")) {
            throw new ProtocolFailure();
          }
          // A capture the server already holds as complete skips the photo upload.
          if (!"complete".equals(created.optString("status"))) {
            stage = "local_files";
            JSONArray photos = item.getJSONArray("photos");
            if (photos.length() != 4) {
              throw new JSONException("В комплекте нужны четыре снимка");
            }
            // All four files are checked before any is sent, so a missing photo fails the item
            // without partly uploading it.
            for (int index = 0; index < 4; index++) {
              File photo = new File(photos.getJSONObject(index).getString("path"));
              if (!photo.isFile() || !photo.canRead()) {
                throw new FileNotFoundException("Снимок " + (index + 1) + " недоступен на телефоне");
              }
            }
            for (int index = 0; index < 4; index++) {
              // Cancelling here returns RETRY without finishPass and leaves the item in the queue
              // unchanged.
              if (cancelled.stopped()) return Outcome.RETRY;
              stage = "photo_" + index;
              File photo = new File(photos.getJSONObject(index).getString("path"));
              // The local SHA-256 must match the digest the server reports for that photo.
              String digest = Api.sha(photo);
              JSONObject uploaded = transport.upload(snapshot,
                  "/v1/captures/" + id + "/photos/" + index, photo);
              if (uploaded == null || !uploaded.optBoolean("ok") ||
                  !digest.equals(uploaded.optString("sha256"))) {
                throw new ProtocolFailure();
              }
            }
          }
          if (cancelled.stopped()) return Outcome.RETRY;
          stage = "complete";
          JSONObject completed = transport.call(snapshot, "POST",
              "/v1/captures/" + id + "/complete", new JSONObject());
          if (completed == null || !completed.optBoolean("ok") ||
              !"received".equals(completed.optString("status"))) {
            throw new ProtocolFailure();
          }
        }

        UploadWorker.acknowledge(context, item);
        attemptStatus = 200;
        long queuedAt = item.optLong("performance_queued_at");
        if (queuedAt > 0) Performance.recordDuration("android_queue",
            "upload.queued_to_ack", clock.now() - queuedAt, 200, id);
        // The network backoff is cleared only if the token has not changed since this turn's read.
        Store.edit(context, current -> {
          if (snapshot.optString("token").equals(current.optString("token"))) {
            current.remove("upload_network_retry_at");
            current.remove("upload_network_attempts");
          }
        });
      } catch (JSONException e) {
        // A JSON error during metadata or local file checks means bad stored data, so it is a
        // non-retryable 422. At any other stage it came from a server reply, so it is a retryable
        // 502.
        if (stage.equals("metadata") || stage.equals("local_files")) {
          failItem(context, item, 422, "Повреждены сведения о комплекте: " +
              e.getMessage(), stage, false, clock.now());
        } else {
          failItem(context, item, 502, "Сервер прислал неподтверждённый ответ",
              stage, true, clock.now());
        }
      } catch (FileNotFoundException | NoSuchFileException e) {
        // A missing photo gets code 0 and is not retryable, so it waits the full 30 minutes.
        failItem(context, item, 0, e.getMessage(), "local_files", false, clock.now());
      } catch (ProtocolFailure e) {
        failItem(context, item, 502, e.getMessage(), stage, true, clock.now());
      } catch (Api.Failure e) {
        attemptStatus = e.code;
        // A 401 or 429 pauses the whole queue. Any other HTTP code blocks only this item, and
        // other 4xx codes are non-retryable.
        if (e.code == 401 || e.code == 429) {
          if (!globalFailure(context, e, clock.now(), snapshot.optString("token"))) {
            continue;
          }
          return finishPass(context, wakeGeneration,
              e.code == 401 ? Outcome.SUCCESS : Outcome.RETRY);
        }
        failItem(context, item, e.code, e.getMessage(), stage,
            e.code == 404 || e.code == 409 || e.code >= 500,
            clock.now());
      } catch (IOException e) {
        globalFailure(context, e, clock.now(), snapshot.optString("token"));
        return finishPass(context, wakeGeneration, Outcome.RETRY);
      } finally {
        Performance.record("android_local", "upload.attempt", attemptStartedAt,
            attemptStatus, id);
      }
    }
    // The loop only ends this way when cancelled.
    return Outcome.RETRY;
  }

  /**
   * Thrown when a reply arrives but does not confirm the step with the expected fields.
   */
  static final class ProtocolFailure extends IOException {
    ProtocolFailure() { super("Сервер не подтвердил получение комплекта"); }
  }
}
