/*
 * Runs UploadQueue.drain with an in-test Transport, a clock read from now, and a cancel check that
 * always answers false. The tests check what each server answer does to the queued items, the
 * retry delays, and the row release once the queue is empty. The transport records every call in
 * calls and answers like a healthy server. It throws the entry from createErrors on the PUT that
 * creates that capture, and returns a wrong hash for upload URLs containing badSha.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static uz.daymarket.rackcapture.StoreRulesTest.*;
import static uz.daymarket.rackcapture.UploadQueue.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueRulesTest {
  /**
   * Each request in order, as "METHOD path" or "upload url".
   */
  private final List<String> calls = new ArrayList<>();
  private final Map<String, Exception> createErrors = new HashMap<>();
  /**
   * No upload URL in these tests contains none, so hashes come back correct until a test sets a
   * real fragment.
   */
  private String badSha = "none";
  /**
   * A fixed start time, so retry_at values can be compared exactly.
   */
  private long now = 1_700_000_000_000L;

  /** Answers like a healthy server unless an error is set for a capture id. */
  private final Transport transport = new Transport() {
    public JSONObject call(JSONObject state, String method, String path, JSONObject body)
        throws Exception {
      calls.add(method + " " + path);
      // Every call other than the create PUT succeeds, including complete and release.
      if (!method.equals("PUT")) return new JSONObject().put("ok", true).put("status", "received");
      // The capture id is the last segment of the PUT path.
      String id = path.substring(path.lastIndexOf('/') + 1);
      if (createErrors.containsKey(id)) throw createErrors.get(id);
      return new JSONObject().put("id", id).put("status", "uploading");
    }

    public JSONObject upload(JSONObject state, String url, File file) throws Exception {
      calls.add("upload " + url);
      // Returns the real hash of the file unless the URL contains badSha; then it returns 0, which
      // can't match.
      return new JSONObject().put("ok", true).put("sha256", url.contains(badSha) ? "0" : Api.sha(file));
    }
  };

  /** Queues captures c0, c1, ... with photo files, for tasks t0, t1, ... of batch b1. */
  private void queue(int count) throws Exception {
    JSONArray queue = new JSONArray();
    String[] statuses = new String[count];
    for (int c = 0; c < count; c++) {
      JSONObject item = draft("c" + c, 4).put("task_id", "t" + c);
      for (int i = 0; i < 4; i++) {
        File file = new File(ctx().getFilesDir(), "c" + c + "_" + i);
        // Each photo file holds one byte equal to its slot, so the four files of a capture hash
        // differently.
        Files.write(file.toPath(), new byte[]{(byte) i});
        item.getJSONArray("photos").getJSONObject(i).put("path", file.getPath());
      }
      queue.put(item);
      statuses[c] = "queued";
    }
    // All tasks start as queued, so the change to captured after upload shows.
    save(state().put("batch", batch("b1", statuses)).put("queue", queue));
  }

  private Outcome drain() {
    return UploadQueue.drain(ctx(), transport, () -> now, () -> false);
  }

  private static JSONObject blocked(int index) {
    return read().optJSONArray("queue").optJSONObject(index).optJSONObject("upload_blocked");
  }

  @Test
  public void successAcknowledgesTheCapture() throws Exception {
    queue(1);
    assertEquals(Outcome.SUCCESS, drain());
    JSONObject s = read();
    assertEquals(0, Store.queued(s));
    assertEquals("c0", s.getJSONArray("history").getJSONObject(0).getString("id"));
    assertEquals("captured", status(0));
    // One capture takes six calls: the create PUT, four photo uploads, then the complete POST
    // last.
    assertEquals(6, calls.size());
    assertEquals("POST /v1/captures/c0/complete", calls.get(5));
  }

  @Test
  public void failuresBlockOnlyTheirOwnItem() throws Exception {
    queue(4);
    createErrors.put("c0", new Api.Failure(409, "conflict"));
    createErrors.put("c1", new Api.Failure(400, "bad"));
    badSha = "/c2/";
    new File(ctx().getFilesDir(), "c3_2").delete();
    assertEquals(Outcome.RETRY, drain());
    // A wrong hash in the photo answer is a protocol failure (502), retried later.
    String[] expected = {"409 create true", "400 create false", "502 photo_0 true", "0 local_files false"};
    for (int i = 0; i < 4; i++) {
      JSONObject b = blocked(i);
      assertEquals(expected[i], b.getInt("code") + " " + b.getString("stage") + " " + b.getBoolean("retryable"));
    }
    // A conflict waits CONFLICT_DELAY_MS, and a non-retryable 400 waits MAX_DELAY_MS.
    assertEquals(now + CONFLICT_DELAY_MS, blocked(0).getLong("retry_at"));
    assertEquals(now + MAX_DELAY_MS, blocked(1).getLong("retry_at"));
    // upload_error begins with the first failing item's rack and message.
    assertTrue(read().getString("upload_error").startsWith("M1.01.01: conflict"));
    assertFalse(calls.contains("POST /v1/captures/c2/complete"));
    assertFalse(calls.contains("upload /v1/captures/c3/photos/0"));
    // Nothing is eligible again yet.
    int count = calls.size();
    // now hasn't moved, so every blocked item is still waiting and the drain makes no call.
    drain();
    assertEquals(count, calls.size());
  }

  @Test
  public void unauthorizedStopsTheWholeQueue() throws Exception {
    queue(2);
    createErrors.put("c0", new Api.Failure(401, "login"));
    // 401 ends the drain as SUCCESS, not RETRY, since the queue then waits for login; c0 isn't
    // blocked and c1 is never tried, leaving one call.
    assertEquals(Outcome.SUCCESS, drain());
    JSONObject s = read();
    assertTrue(s.getBoolean("auth_required"));
    assertEquals("login", s.getString("upload_error"));
    assertNull(blocked(0));
    assertEquals(1, calls.size());
  }

  @Test
  public void networkErrorBacksOffTheQueue() throws Exception {
    queue(1);
    createErrors.put("c0", new IOException("down"));
    assertEquals(Outcome.RETRY, drain());
    // A network failure backs off the whole queue by 15 s instead of blocking the item.
    assertEquals(now + 15000, read().getLong("upload_network_retry_at"));
    assertNull(blocked(0));
    // Before that time a drain makes no call and still reports RETRY.
    assertEquals(Outcome.RETRY, drain());
    assertEquals(1, calls.size());

    now += 15000;
    drain();
    JSONObject s = read();
    assertEquals(2, s.getInt("upload_network_attempts"));
    // The second network failure raises the count to 2 and doubles the wait to 30 s.
    assertEquals(now + 30000, s.getLong("upload_network_retry_at"));
  }

  @Test
  public void delayRules() throws Exception {
    // With base 60000, 0 gives the base, 3 gives four times the base, and 6 reaches the
    // MAX_DELAY_MS cap.
    assertEquals(60000, delay(60000, 0));
    assertEquals(240000, delay(60000, 3));
    assertEquals(MAX_DELAY_MS, delay(60000, 6));

    JSONObject network = new JSONObject().put("upload_network_retry_at", now + 5000)
        .put("queue", new JSONArray().put(new JSONObject()));
    // In these cases retryDelay is the time to the network retry or the earliest blocked item, but
    // never under 15000; an unblocked item or an empty state gives 15000.
    assertEquals(15000, retryDelay(network, now));
    assertEquals(40000, retryDelay(network.put("upload_network_retry_at", now + 40000), now));
    JSONObject blocked = new JSONObject().put("upload_blocked", new JSONObject().put("retry_at", now + 100000));
    JSONArray queue = new JSONArray().put(blocked);
    assertEquals(100000, retryDelay(new JSONObject().put("queue", queue), now));
    assertEquals(15000, retryDelay(new JSONObject().put("queue", queue.put(new JSONObject())), now));
    assertEquals(15000, retryDelay(new JSONObject(), now));

    // An explicit retry_at wins, and 503 without one gives 0; a 400 with at gives that instant
    // plus MAX_DELAY_MS, where 00:00:01Z is 1000 ms, and an unparseable at gives 0.
    assertEquals(7, retryAt(new JSONObject().put("code", 400).put("retry_at", 7)));
    assertEquals(0, retryAt(new JSONObject().put("code", 503)));
    assertEquals(1000 + MAX_DELAY_MS, retryAt(new JSONObject().put("code", 400).put("at", "1970-01-01T00:00:01Z")));
    assertEquals(0, retryAt(new JSONObject().put("code", 400).put("at", "?")));
    // An explicit retryable false overrides code 500.
    assertFalse(isRetryable(new JSONObject().put("code", 500).put("retryable", false)));
  }

  @Test
  public void releaseIsPostedOnlyOnceTheQueueIsEmpty() throws Exception {
    queue(1);
    Store.edit(ctx(), s -> s.put("release_requested", "b1"));
    createErrors.put("c0", new Api.Failure(500, "busy"));
    assertEquals(Outcome.RETRY, drain());
    assertTrue(RowRelease.pending(read()));
    // The release isn't posted while c0 is still queued.
    assertFalse(calls.contains("POST /v1/batches/b1/release"));

    createErrors.clear();
    // Moving the clock by delay(60000, 1) makes the item blocked by the 500 eligible again.
    now += delay(60000, 1);
    assertEquals(Outcome.SUCCESS, drain());
    // The release is posted only after the queue has emptied, as the last call.
    assertEquals("POST /v1/batches/b1/release", calls.get(calls.size() - 1));
    JSONObject s = read();
    assertFalse(RowRelease.pending(s) || s.has("batch"));
    JSONObject result = s.getJSONObject("release_result");
    assertEquals("b1", result.getString("batch_id"));
    // received reports the one task the server accepted.
    assertEquals(1, result.getInt("received"));
  }
}
