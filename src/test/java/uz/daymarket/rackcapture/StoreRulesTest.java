/*
 * Checks the rules Store applies when it reads, merges and edits the JSON state. That state is one
 * string under the key state in the rack shared preferences. The class also holds the static
 * helpers that SkipRowRulesTest and UploadQueueRulesTest import. save writes raw state and returns
 * what Store.read makes of it, so tests see the changes read applies: dropping the token after a
 * version change and rewriting the server address. The other tests cover login acceptance, batch
 * merging and draft creation.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Also holds the state helpers the other *RulesTest classes share. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
  /**
   * Every helper goes through the Robolectric application, so all test classes read and write the
   * same preferences file.
   */
  static Context ctx() { return RuntimeEnvironment.getApplication(); }

  /** Stores the raw state and returns what Store.read makes of it. */
  static JSONObject save(Object state) {
    // commit writes synchronously, so the new state is in place before read runs.
    ctx().getSharedPreferences("rack", 0).edit().putString("state", state.toString()).commit();
    return read();
  }

  static JSONObject read() {
    return Store.read(ctx());
  }

  static JSONObject state() throws JSONException {
    // installed_version_code 32 is the value the app records at start (see StartSignInTest), so
    // read sees no version change and keeps tok, as the last check of the first test shows.
    return new JSONObject().put("installed_version_code", 32).put("token", "tok").put("worker_id", "w");
  }

  /** Batch with tasks t0, t1, ... in the given statuses. */
  static JSONObject batch(String id, String... statuses) throws JSONException {
    JSONArray tasks = new JSONArray();
    for (int i = 0; i < statuses.length; i++)
      tasks.put(new JSONObject().put("id", "t" + i).put("rack", "M1.01.01").put("status", statuses[i]));
    return new JSONObject().put("id", id).put("row", "R1").put("tasks", tasks);
  }

  static JSONObject draft(String id, int photos) throws JSONException {
    JSONArray list = new JSONArray();
    // Photo paths are the id followed by the index, so draft("d0", 2) has paths d00 and d01, and
    // Store.count gives 2.
    for (int i = 0; i < photos; i++) list.put(new JSONObject().put("path", id + i));
    // batch_id is always b1, so drafts match a batch built with batch("b1", ...) unless a test
    // overrides it.
    return new JSONObject().put("id", id).put("batch_id", "b1").put("rack", "M1.01.01")
        .put("auto_submit", true).put("photos", list);
  }

  static String status(int task) throws JSONException {
    return read().getJSONObject("batch").getJSONArray("tasks").getJSONObject(task).getString("status");
  }

  /** The action must throw a message (or a cause, as Store.edit wraps) starting so. */
  static void refused(Runnable action, String message) {
    try {
      action.run();
    } catch (RuntimeException e) {
      // Store.edit wraps failures in IllegalStateException, so the message is taken from the cause
      // when there is one.
      Throwable cause = e instanceof IllegalStateException && e.getCause() != null ? e.getCause() : e;
      assertTrue(cause.getMessage(), cause.getMessage().startsWith(message));
      return;
    }
    // Reached only when the action returned without throwing.
    fail("not refused: " + message);
  }

  @Test
  public void versionChangeDropsTokenKeepingItOnlyWithWork() throws Exception {
    // Version 31 differs from the installed 32, and with no queued work the token is dropped
    // outright and login is forced.
    JSONObject empty = save("{\"token\":\"t\",\"installed_version_code\":31}");
    assertFalse(empty.has("token") || empty.has("previous_session_token"));
    assertTrue(empty.getBoolean("auth_required") && empty.getBoolean("login_after_update"));

    // A missing installed_version_code also counts as a change; with a queued item the token
    // survives as previous_session_token.
    JSONObject busy = save("{\"token\":\"t\",\"queue\":[{}]}");
    assertEquals("t", busy.optString("previous_session_token"));
    assertFalse(busy.has("token"));

    assertEquals("tok", save(state()).optString("token"));
  }

  @Test
  public void loopbackOn8940IsRepairedOtherAddressesStay() throws Exception {
    // Loopback on port 8940 is repaired whether it is written as IPv4, localhost or IPv6, with or
    // without a scheme or slash. The repair clears upload_error but keeps the token.
    for (String server : new String[]{"http://127.0.0.1:8940/", "localhost:8940", "https://[::1]:8940"}) {
      JSONObject s = save(state().put("server", server).put("upload_error", "x"));
      assertEquals(server, "https://rack-server.example", s.optString("server"));
      assertTrue(s.optBoolean("server_address_repaired"));
      assertFalse(s.has("upload_error"));
      assertEquals("tok", s.optString("token"));
    }
    // A different port, no port, a path, or a non-loopback host on 8940 all leave the address
    // unchanged.
    for (String server : new String[]{"https://localhost:9000", "https://localhost",
        "https://127.0.0.1:8940/api", "https://10.0.0.5:8940"}) {
      JSONObject s = save(state().put("server", server));
      assertEquals(server, s.optString("server"));
      assertFalse(s.has("server_address_repaired"));
    }
  }

  @Test
  public void legacyAddressMigratesAndForcesLogin() throws Exception {
    // Unlike the loopback repair, the legacy address also forces login and drops both the token
    // and upload_network_attempts.
    JSONObject s = save(state().put("server", "https://10.123.68.120:8940/").put("upload_network_attempts", 3));
    assertEquals("https://rack-server.example", s.optString("server"));
    assertTrue(s.optBoolean("server_address_repaired") && s.optBoolean("auth_required"));
    assertFalse(s.has("upload_network_attempts") || s.has("token"));

    // With a path, or with http instead of https, the legacy host is left unchanged.
    for (String server : new String[]{"https://10.123.68.120:8940/v1", "http://10.123.68.120:8940"})
      assertEquals(server, save(state().put("server", server)).optString("server"));
  }

  private static JSONObject session(String worker) throws JSONException {
    return new JSONObject().put("worker_id", worker).put("name", "N").put("login", "l").put("token", "new");
  }

  @Test
  public void sameWorkerKeepsWorkAnotherIsRefused() throws Exception {
    // Version 31 makes read set auth_required, and the one queued item makes the phone busy.
    save(state().put("installed_version_code", 31).put("queue", new JSONArray().put(new JSONObject())));
    // The same worker id (w) signs in again: the work is kept and the update-login flags are
    // cleared.
    Store.acceptLogin(ctx(), session("w"));
    JSONObject s = read();
    assertEquals(1, Store.queued(s));
    assertEquals("new", s.optString("token"));
    for (String key : new String[]{"auth_required", "login_after_update", "previous_session_token"})
      assertFalse(key, s.has(key));

    JSONObject other = session("w2");
    // A different worker is refused while the queue is not empty.
    refused(() -> Store.acceptLogin(ctx(), other), "На телефоне есть работа другого");
    assertEquals("w", read().optString("worker_id"));
  }

  @Test
  public void anotherWorkerOnEmptyPhoneArchivesOldProfile() throws Exception {
    // Nothing is queued, so the phone counts as empty and another worker may take it.
    save(state().put("previous_session_token", "prev").put("history", new JSONArray().put(1))
        .put("assignment_notice", "n").put("server", "https://s.example"));
    Store.acceptLogin(ctx(), session("w2"));
    JSONObject s = read();
    assertEquals("w2", s.getString("worker_id"));
    assertFalse(s.has("history") || s.has("assignment_notice"));
    // history and assignment_notice go with the old worker's archive, while server stays as a
    // setting of the phone.
    assertEquals("https://s.example", s.getString("server"));
    JSONObject archived = s.getJSONObject("account_archives").getJSONObject("w");
    assertEquals(1, archived.getJSONArray("history").length());
    // The archive keeps no session token of either kind.
    assertFalse(archived.has("token") || archived.has("previous_session_token"));
  }

  @Test
  public void mergeKeepsPhoneStatusesOnlyByTheRules() throws Exception {
    save(state().put("assignment_notice", "n")
        .put("batch", batch("b1", "queued", "skip_pending", "captured", "skipped", "captured", "reserved")));
    // The phone keeps queued, skip_pending, captured and skipped over the server's reserved or
    // captured. The server's returned still overrides a phone captured (t4), and the server's
    // captured replaces a phone reserved (t5).
    Store.mergeBatch(ctx(), batch("b1", "reserved", "captured", "reserved", "reserved", "returned", "captured"));
    String[] expected = {"queued", "skip_pending", "captured", "skipped", "returned", "captured"};
    for (int i = 0; i < expected.length; i++) assertEquals("t" + i, expected[i], status(i));
    // A merge that is accepted clears assignment_notice.
    assertFalse(read().has("assignment_notice"));

    Store.mergeBatch(ctx(), batch("b2", "reserved"));
    assertEquals("reserved", status(0));
    // A batch with another id replaces the stored one whole, so only its single task remains.
    assertEquals(1, read().getJSONObject("batch").getJSONArray("tasks").length());
    // A batch already returned is ignored, notice included.
    Store.edit(ctx(), s -> s.put("returned_batches", new JSONObject().put("b1", 1)).put("assignment_notice", "n"));
    Store.mergeBatch(ctx(), batch("b1", "reserved"));
    // b1 is in returned_batches, so this merge is skipped: b2 stays and the notice is kept.
    assertEquals("b2", read().getJSONObject("batch").getString("id"));
    assertEquals("n", read().getString("assignment_notice"));
  }

  @Test
  public void initDraftStoresProfileAndReusesDraftWithinBatch() throws Exception {
    JSONObject task = new JSONObject().put("id", "t0").put("rack", "M1.01.01");
    save(state().put("batch", batch("b1", "reserved"))
        .put("drafts", new JSONObject().put("t0", draft("old", 1).put("batch_id", "b0"))));
    // The existing t0 draft belongs to b0, so it moves to abandoned_drafts and a new empty draft
    // for b1 is created.
    Store.initDraft(ctx(), task);
    JSONObject s = read();
    JSONObject draft = Store.draft(s, "t0");
    assertEquals("b1", draft.getString("batch_id"));
    assertEquals(0, Store.count(draft));
    JSONObject profile = draft.getJSONObject("capture_profile");
    assertEquals("observed-frame-guides-v1", profile.getString("version"));
    // The profile defines four slots, matching the four photos per capture used in the upload
    // tests.
    assertEquals(4, profile.getJSONArray("slots").length());
    assertEquals("t0", s.getString("verified"));
    assertEquals(1, Store.count(s.getJSONObject("abandoned_drafts").getJSONObject("old")));

    Store.initDraft(ctx(), task);
    // A second call within the same batch reuses the draft instead of replacing it.
    assertEquals(draft.getString("id"), Store.draft(read(), "t0").getString("id"));

    String before = read().toString();
    JSONObject experiment = new JSONObject(task.toString()).put("capture_mode", "experiment");
    // A task in experiment capture mode is refused, and the stored state stays byte-for-byte the
    // same.
    refused(() -> Store.initDraft(ctx(), experiment), "Экспериментальная");
    assertEquals(before, read().toString());
  }
}
