/*
 * Checks CaptureDraft's rules against stored state. StoreRulesTest helpers seed a verified task
 * "t0", a drafts map keyed by task, and batch "b1" built from the given statuses; refused pairs
 * each call with the message it must fail with. The tests cover filling photo slots, automatic and
 * manual queuing, recovery of ready drafts, revision of sets already sent, and the pair-check key.
 * After each call, state is read back and checked for what the rule changed.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static uz.daymarket.rackcapture.StoreRulesTest.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureDraftRulesTest {
  private static JSONObject photo(String path) throws JSONException {
    return new JSONObject().put("path", path);
  }

  private static void drafts(JSONObject drafts, String... statuses) throws JSONException {
    // Each call replaces the stored state with one holding verified "t0", the given drafts, and
    // batch b1 built from the statuses.
    save(state().put("verified", "t0").put("drafts", drafts).put("batch", batch("b1", statuses)));
  }

  @Test
  public void saveFillsSlotsInOrderAndClearsPairCheck() throws Exception {
    // Draft d0 starts with no photos and carries pair-check marks that the first save must clear.
    drafts(new JSONObject().put("t0", draft("d0", 0).put("pair_check", 1).put("pair_check_key", "k")), "reserved");
    JSONObject p = photo("a");
    // With no photos yet, slot 1 is refused just as -1 is; slots must be filled in order.
    refused(() -> CaptureDraft.save(ctx(), "t0", "d0", 1, p), "Неверный участок");
    refused(() -> CaptureDraft.save(ctx(), "t0", "d0", -1, p), "Неверный участок");
    // A draft id that differs from the stored draft is refused, even for a valid slot.
    refused(() -> CaptureDraft.save(ctx(), "t0", "other", 0, p), "Комплект изменился");

    CaptureDraft.save(ctx(), "t0", "d0", 0, p);
    // Saving the same slot again replaces its photo, so the count stays at 1 and the path is "b".
    CaptureDraft.save(ctx(), "t0", "d0", 0, photo("b"));
    JSONObject s = read();
    JSONObject draft = Store.draft(s, "t0");
    assertEquals("b", draft.getJSONArray("photos").getJSONObject(0).getString("path"));
    assertEquals(1, Store.count(draft));
    // After a save, the draft carries no pair-check marks and no changed_slots.
    assertFalse(draft.has("pair_check") || draft.has("pair_check_key") || draft.has("changed_slots"));
    assertEquals("M1.01.01", s.getJSONObject("last_photo").getString("rack"));

    // Once an entry with d0's id is in the queue, any further save is refused, even at the next
    // free slot.
    Store.edit(ctx(), st -> st.put("queue", new JSONArray().put(new JSONObject().put("id", "d0"))));
    refused(() -> CaptureDraft.save(ctx(), "t0", "d0", 1, p), "Комплект уже отправляется");
  }

  @Test
  public void queueAutomaticTakesOnlyCompleteDraftsOfReservedTasks() throws Exception {
    // None can be queued: t0 has 3 of 4 photos, t1 is full but tied to batch b0 rather than b1,
    // and t2 is full but its task is "captured".
    drafts(new JSONObject().put("t0", draft("d0", 3)).put("t1", draft("d1", 4).put("batch_id", "b0"))
        .put("t2", draft("d2", 4)), "reserved", "reserved", "captured");
    for (String task : new String[]{"t0", "t1", "t2"}) assertFalse(task, CaptureDraft.queueAutomatic(ctx(), task));
    assertEquals(0, Store.queued(read()));

    // Slot 3 is the next one in order, so this save completes t0 with 4 photos.
    CaptureDraft.save(ctx(), "t0", "d0", 3, photo("d"));
    assertTrue(CaptureDraft.queueAutomatic(ctx(), "t0"));
    // A second call adds no duplicate entry; the queued count stays at 1.
    CaptureDraft.queueAutomatic(ctx(), "t0");
    JSONObject s = read();
    assertEquals(1, Store.queued(s));
    JSONObject queued = s.getJSONArray("queue").getJSONObject(0);
    assertEquals("d0", queued.getString("id"));
    assertTrue(queued.getLong("performance_queued_at") > 0);
    // Queuing stamps the entry with a time, defers the pair check to the server, marks the task
    // "queued" and clears "verified".
    assertEquals("deferred_to_server", queued.getJSONObject("pair_check").getString("status"));
    assertEquals("queued", status(0));
    assertFalse(s.has("verified"));
  }

  @Test
  public void recoverQueuesReadyDraftsUnlessReleasePending() throws Exception {
    // Only t0 is ready: t1 has 2 photos, and t2 has auto_submit set to false.
    drafts(new JSONObject().put("t0", draft("d0", 4)).put("t1", draft("d1", 2))
        .put("t2", draft("d2", 4).put("auto_submit", false)), "reserved", "reserved", "reserved");
    // A pending release of batch b1 stops recovery from queuing anything.
    Store.edit(ctx(), s -> s.put("release_requested", "b1"));
    CaptureDraft.recoverAutomatic(ctx());
    assertEquals(0, Store.queued(read()));
    Store.edit(ctx(), s -> s.remove("release_requested"));
    CaptureDraft.recoverAutomatic(ctx());
    JSONArray queue = read().getJSONArray("queue");
    assertEquals(1, queue.length());
    assertEquals("d0", queue.getJSONObject(0).getString("id"));
  }

  @Test
  public void reviseMakesSupersedingDraftAndEditingTask() throws Exception {
    JSONObject sent = draft("c1", 4).put("task_id", "t0").put("server_quality", 1).put("pair_check", 1);
    drafts(new JSONObject(), "reserved");
    // A queue entry for t0 blocks the revision until it has been sent.
    Store.edit(ctx(), s -> s.put("queue", new JSONArray().put(new JSONObject().put("task_id", "t0"))));
    refused(() -> CaptureDraft.revise(ctx(), sent), "Дождитесь отправки");

    Store.edit(ctx(), s -> s.remove("queue"));
    // The revision gets a new id, records c1 in "supersedes", keeps all 4 photos, drops the
    // send-time marks, and reopens t0 through editing_task.
    CaptureDraft.revise(ctx(), sent);
    JSONObject s = read();
    JSONObject draft = Store.draft(s, "t0");
    String id = draft.getString("id");
    assertEquals("c1", draft.getString("supersedes"));
    assertNotEquals("c1", id);
    assertEquals(4, Store.count(draft));
    assertFalse(draft.has("auto_submit") || draft.has("server_quality") || draft.has("pair_check"));
    assertEquals("t0", CaptureDraft.task(s).getString("id"));
    assertEquals("M1.01.01", s.getJSONObject("editing_task").getString("rack"));

    // Revising again while a revision exists keeps the existing draft and its id.
    CaptureDraft.revise(ctx(), sent);
    assertEquals(id, Store.draft(read(), "t0").getString("id"));
    CaptureDraft.save(ctx(), "t0", id, 2, photo("n"));
    CaptureDraft.save(ctx(), "t0", id, 2, photo("m"));
    // Two saves to slot 2 record it only once.
    assertEquals("[2]", Store.draft(read(), "t0").getJSONArray("changed_slots").toString());

    // A revision is never queued automatically; queued by hand it keeps the task status.
    Store.edit(ctx(), st -> Store.draft(st, "t0").put("auto_submit", true));
    assertFalse(CaptureDraft.queueAutomatic(ctx(), "t0"));
    // Manual queuing of a revision does accept it; the task stays "reserved" and editing_task is
    // cleared.
    CaptureDraft.queue(ctx(), "t0");
    s = read();
    assertEquals(1, Store.queued(s));
    assertEquals("reserved", status(0));
    assertFalse(s.has("editing_task"));
  }

  @Test
  public void checkKeyListsPhotoPathsInOrder() throws Exception {
    // The key is the prefix followed by each photo path in slot order, joined by "|"; the expected
    // "d0|d1" shows the two paths draft("d", 2) carries.
    assertEquals("structure-mobile-v1|d0|d1", CaptureDraft.checkKey(draft("d", 2)));
    // A draft without photos yields the bare prefix.
    assertEquals("structure-mobile-v1", CaptureDraft.checkKey(new JSONObject()));
  }
}
