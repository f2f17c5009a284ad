/*
 * Checks the sync status rules in SyncStatusWorker and UpdateInfo, plus Diagnostics trace parsing,
 * on state saved through StoreRulesTest's helpers. A fake Sender records every request body in
 * sent. The clock is the mutable now field passed to report as a supplier, so the tests step time
 * exactly to the throttle limits. Reports whose issues are rejected with 422 are resent without
 * them, and the payload test traces how queue, drafts and abandoned drafts are counted.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static uz.daymarket.rackcapture.StoreRulesTest.*;
import static uz.daymarket.rackcapture.SyncStatusWorker.*;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
  /**
   * SHA is 64 lower-case hex characters and UUID is a well-formed UUID, needed where only UUID
   * capture ids are reported.
   */
  private static final String SHA = "0123456789abcdef".repeat(4), UUID = "123e4567-e89b-12d3-a456-426614174000";
  private final List<JSONObject> sent = new ArrayList<>();
  private long now = 1_000_000_000L;

  /**
   * Version code 33 and name 0.2.21 are fixed, so each case varies only the apk name, application
   * id and hash.
   */
  private static UpdateInfo update(String apk, String applicationId, String sha) {
    return new UpdateInfo(33, "0.2.21", apk, applicationId, sha, 1000, "");
  }

  private static JSONObject capture(String id, int photos, int blockedCode) throws JSONException {
    JSONObject item = draft(id, photos);
    // A positive blockedCode marks the capture as blocked at the create stage with that code; 0
    // leaves it unblocked.
    if (blockedCode > 0) item.put("upload_blocked", new JSONObject().put("code", blockedCode).put("stage", "create"));
    return item;
  }

  private Outcome report(Sender sender) {
    return SyncStatusWorker.report(ctx(), sender, () -> now);
  }

  @Test
  public void updateManifestIsValidatedAndLinked() {
    String apk = "rack-capture-0.2.21.apk", id = UpdateInfo.APPLICATION_ID, bad = "Invalid";
    UpdateInfo info = update(apk, id, SHA);
    assertTrue(info.newerThan(32));
    assertFalse(info.newerThan(33));
    // The manifest must name this app, an apk whose name matches its own version, and a lower-case
    // hash; each mismatch here throws Invalid.
    refused(() -> update(apk, "uz.other.app", SHA), bad);
    refused(() -> update("rack-capture-0.2.20.apk", id, SHA), bad);
    refused(() -> update(apk, id, SHA.toUpperCase()), bad);

    // Extra trailing slashes are collapsed and the apk is placed under the given base path.
    assertEquals("https://r.example/api/" + apk, info.downloadUrl("https://r.example/api//"));
    // A base ending in /api on port 8940 yields the root of port 8941 here, with the /api part
    // dropped.
    assertEquals("https://10.1.2.3:8941/" + apk, info.downloadUrl("https://10.1.2.3:8940/api"));
    // A plain http base and a base carrying user info are both refused.
    refused(() -> info.downloadUrl("http://r.example"), bad);
    refused(() -> info.downloadUrl("https://user@r.example"), bad);
  }

  @Test
  public void reportIsThrottledByIntervalAndHeartbeat() throws Exception {
    Sender sender = (state, body) -> sent.add(body);
    save(state());
    // With no earlier report on record, the first call is sent.
    assertEquals(Outcome.SENT, report(sender));
    save(state().put("queue", new JSONArray().put(capture("c", 4, 0))));
    now += 1000;
    // One second later the queue has changed, but less than MIN_INTERVAL_MS has passed since the
    // last send, so it is skipped.
    assertEquals(Outcome.SKIPPED, report(sender));
    now += MIN_INTERVAL_MS - 1000;
    // Exactly MIN_INTERVAL_MS after the first send, the changed state goes out.
    assertEquals(Outcome.SENT, report(sender));
    now += HEARTBEAT_MS - 1;
    // With nothing changed a report waits for HEARTBEAT_MS: one millisecond short is skipped, the
    // exact mark is sent, giving three sends in total.
    assertEquals(Outcome.SKIPPED, report(sender));
    now += 1;
    assertEquals(Outcome.SENT, report(sender));
    assertEquals(3, sent.size());

    // Without a token nothing is sent, even after a full heartbeat.
    Store.edit(ctx(), s -> s.remove("token"));
    now += HEARTBEAT_MS;
    assertEquals(Outcome.SKIPPED, report(sender));
  }

  @Test
  public void rejectedIssuesAreResentWithoutThem() throws Exception {
    save(state().put("queue", new JSONArray().put(capture(UUID, 4, 400))));
    assertEquals(Outcome.SENT, report((state, body) -> {
      sent.add(body);
      // The fake server rejects any body listing issues with 422, which forces a second send
      // without them.
      if (body.getJSONArray("issues").length() > 0) throw new Api.Failure(422, "issues");
    }));
    assertEquals(2, sent.size());
    // The resent body drops the issues but still counts the capture that needs attention.
    assertEquals(0, sent.get(1).getJSONArray("issues").length());
    assertEquals(1, sent.get(1).getInt("attention"));

    now += HEARTBEAT_MS;
    // A 500 leads to a single further send and FAILED, with no second attempt, so sent grows to 3.
    assertEquals(Outcome.FAILED, report((state, body) -> {
      sent.add(body);
      throw new Api.Failure(500, "down");
    }));
    assertEquals(3, sent.size());
  }

  @Test
  public void payloadCountsTheQueue() throws Exception {
    JSONObject state = new JSONObject().put("worker_id", "w").put("server", "https://s.example")
        .put("batch", new JSONObject().put("id", "not-a-uuid"))
        .put("queue", new JSONArray().put(capture("c1", 4, 503)).put(capture(UUID, 4, 400))
            .put(new JSONObject().put("kind", "skip")).put(capture("c3", 3, 0)))
        .put("drafts", new JSONObject().put("t9", capture("d9", 1, 0)))
        .put("abandoned_drafts", new JSONObject().put("a1", capture("a1", 2, 0)))
        .put("last_photo", new JSONObject().put("at", 12.5).put("rack", "M1.01.01")
            .put("worker_id", "w").put("server", "https://s.example"));
    JSONObject payload = payload(state);
    String[] keys = {"pending", "attention", "retrying", "pending_photos", "unsubmitted", "retained"};
    // Traced against the state above: pending 4 counts every queue entry including the skip,
    // attention 1 is the 400 capture, retrying 1 the 503 one, pending_photos 11 is 4+4+3 from the
    // queued captures, unsubmitted 1 the draft and retained 1 the abandoned draft.
    int[] values = {4, 1, 1, 11, 1, 1};
    for (int i = 0; i < keys.length; i++) assertEquals(keys[i], values[i], payload.getInt(keys[i]));
    // The batch id is not a UUID, so batch_id is reported as null.
    assertTrue(payload.isNull("batch_id"));
    assertEquals(12.5, payload.getDouble("last_photo_at"), 0);
    // Issues that need attention come first; only UUID capture ids are reported.
    JSONArray issues = payload.getJSONArray("issues");
    assertEquals(2, issues.length());
    assertEquals(UUID, issues.getJSONObject(0).getString("capture_id"));
    assertTrue(issues.getJSONObject(1).getBoolean("retryable"));
    // The 503 capture has the id c1, which is not a UUID, so its issue carries no capture_id.
    assertFalse(issues.getJSONObject(1).has("capture_id"));

    // With a different worker_id on last_photo, the payload leaves out last_photo_at.
    state.getJSONObject("last_photo").put("worker_id", "other");
    assertFalse(payload(state).has("last_photo_at"));
  }

  @Test
  public void traceKeepsSafeFramesOfTheMainThreadOnly() throws Exception {
    // Only the main thread's frames are kept; of those the Store and Looper frames survive while
    // the com.example.Hook frame is dropped, and a native frame gets line -1.
    String trace = "\"Signal Catcher\" daemon\n  at java.lang.Object.wait(Native method)\n"
        + "\"main\" prio=5 tid=1 Blocked\n  at uz.daymarket.rackcapture.Store.read(Store.java:22)\n"
        + "  at com.example.Hook.run(Hook.java:1)\n  at android.os.Looper.loop(Native method)\n"
        + "\"RackDiagnostics\" daemon\n  at java.lang.Thread.run(Thread.java:1)\n";
    JSONArray frames = Diagnostics.traceFrames(new ByteArrayInputStream(trace.getBytes("UTF-8")));
    assertEquals("[{\"class_name\":\"uz.daymarket.rackcapture.Store\",\"method\":\"read\",\"line\":22},"
        + "{\"class_name\":\"android.os.Looper\",\"method\":\"loop\",\"line\":-1}]", frames.toString());
    // A null stream yields an empty array.
    assertEquals(0, Diagnostics.traceFrames(null).length());
  }
}
