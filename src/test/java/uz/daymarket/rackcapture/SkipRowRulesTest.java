/*
 * Checks the skip and row-release rules against the stored JSON state. Each test seeds the state
 * with the shared StoreRulesTest helpers (save, batch, draft), makes one SkipAction or RowRelease
 * call on the Robolectric application context, then reads the state again and asserts on the
 * queue, drafts, abandoned items and task statuses. A skip goes through prepare and then either
 * undo or confirm, each step addressed by the pending skip's id. Release requests and admin
 * removal act on a whole batch.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static uz.daymarket.rackcapture.StoreRulesTest.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkipRowRulesTest {
  /**
   * Returns the task at position index in the stored batch, so index 0 is t0; it throws
   * JSONException if the state holds no batch.
   */
  private static JSONObject task(JSONObject state, int index) throws JSONException {
    return state.getJSONObject("batch").getJSONArray("tasks").getJSONObject(index);
  }

  @Test
  public void prepareOnlyTheCurrentTaskAndUndoRestoresIt() throws Exception {
    // t0 is the verified task and has a two-photo draft, while t1 is not verified, so preparing a
    // skip for t1 is refused as a changed task.
    JSONObject s = save(state().put("verified", "t0").put("batch", batch("b1", "reserved", "reserved"))
        .put("drafts", new JSONObject().put("t0", draft("d0", 2))));
    JSONObject t0 = task(s, 0), t1 = task(s, 1);
    refused(() -> SkipAction.prepare(ctx(), t1, "r"), "Задание изменилось");

    SkipAction.prepare(ctx(), t0, "r");
    s = read();
    JSONObject pending = s.getJSONObject("pending_skip");
    assertEquals("d0", pending.getJSONObject("draft").getString("id"));
    // Prepare moves the draft into pending_skip and clears verified, so the task can't be captured
    // while the skip waits.
    assertFalse(s.getJSONObject("drafts").has("t0") || s.has("verified"));
    assertEquals("skip_pending", status(0));
    // Only one skip may wait at a time: preparing another is refused until the pending one is
    // confirmed or undone.
    refused(() -> SkipAction.prepare(ctx(), t1, "r"), "Сначала подтвердите");

    // Undo is addressed by the pending skip's id; it puts the two-photo draft back under t0 and
    // sets the task to reserved again.
    SkipAction.undo(ctx(), pending.getString("id"));
    s = read();
    assertFalse(s.has("pending_skip"));
    assertEquals(2, Store.count(Store.draft(s, "t0")));
    assertEquals("reserved", status(0));
  }

  @Test
  public void confirmQueuesSkipWithoutDraftAndKeepsPhotos() throws Exception {
    JSONObject s = save(state().put("batch", batch("b1", "reserved"))
        .put("drafts", new JSONObject().put("t0", draft("d0", 2))));
    SkipAction.prepare(ctx(), task(s, 0), "нет товара");
    // The pending skip's id is generated by prepare, so confirm has to read it back from the
    // state.
    SkipAction.confirm(ctx(), read().getJSONObject("pending_skip").getString("id"));
    s = read();
    JSONObject entry = s.getJSONArray("queue").getJSONObject(0);
    assertEquals("skip", entry.getString("kind"));
    assertEquals("t0", entry.getString("task_id"));
    assertEquals("нет товара", entry.getString("reason"));
    // The queued skip carries only the task id and reason; the draft's photos are kept under
    // abandoned_drafts by draft id rather than deleted.
    assertFalse(entry.has("draft") || s.has("pending_skip"));
    assertEquals(2, Store.count(s.getJSONObject("abandoned_drafts").getJSONObject("d0")));
    // The task stays skip_pending after confirm, because the skip is only queued at this point.
    assertEquals("skip_pending", status(0));
  }

  @Test
  public void requestQueuesCompleteDraftsOnce() throws Exception {
    // The state is stringified before the first call, so the refused request can be shown to leave
    // it unchanged. The drafts hold 4 photos for t0, 2 for t1 and 0 for t2.
    String before = save(state().put("verified", "t0").put("batch", batch("b1", "reserved", "reserved", "reserved"))
        .put("drafts", new JSONObject().put("t0", draft("d0", 4)).put("t1", draft("d1", 2))
            .put("t2", draft("d2", 0)))).toString();
    // The stored batch is b1, so a request naming b2 is refused.
    refused(() -> RowRelease.request(ctx(), "b2"), "Ряд уже изменился");
    assertEquals(before, read().toString());

    RowRelease.request(ctx(), "b1");
    JSONObject s = read();
    JSONArray queue = s.getJSONArray("queue");
    // Only the four-photo draft d0 is queued. The two-photo d1 goes to abandoned_drafts, and the
    // empty d2 is dropped without an archive entry.
    assertEquals(1, queue.length());
    assertEquals("d0", queue.getJSONObject(0).getString("id"));
    assertEquals("deferred_to_server", queue.getJSONObject(0).getJSONObject("pair_check").getString("status"));
    assertEquals("queued", status(0));
    assertEquals("reserved", status(1));
    JSONObject drafts = s.getJSONObject("drafts");
    assertTrue(drafts.has("t0"));
    assertFalse(drafts.has("t1") || drafts.has("t2") || s.getJSONObject("abandoned_drafts").has("d2"));
    assertEquals(2, Store.count(s.getJSONObject("abandoned_drafts").getJSONObject("d1")));
    assertEquals("b1", s.getString("release_requested"));
    assertFalse(s.has("verified"));
    // Once release is requested, verified is cleared and Store.task finds no current task.
    assertNull(Store.task(s));

    // A second request for the same batch leaves the state identical, so d0 can't be queued twice.
    RowRelease.request(ctx(), "b1");
    assertEquals(s.toString(), read().toString());
  }

  @Test
  public void removedByAdminPullsThisBatchOutOfTheQueue() throws Exception {
    // draft() sets batch_id b1, so d0 belongs to b1; x is moved to batch b0 and must stay queued.
    JSONArray queue = new JSONArray().put(draft("d0", 4).put("task_id", "t0"))
        .put(draft("x", 4).put("task_id", "z9").put("batch_id", "b0"));
    save(state().put("batch", batch("b1", "queued", "captured", "reserved")).put("queue", queue)
        .put("drafts", new JSONObject().put("t2", draft("d2", 1))));
    RowRelease.removedByAdmin(ctx(), "b1");
    JSONObject s = read();
    assertEquals(1, s.getJSONArray("queue").length());
    assertEquals("x", s.getJSONArray("queue").getJSONObject(0).getString("id"));
    // The pulled queue item and the open draft are both kept, with their photo counts, under
    // abandoned_queue and abandoned_drafts.
    assertEquals(4, Store.count(s.getJSONObject("abandoned_queue").getJSONObject("d0")));
    assertEquals(1, Store.count(s.getJSONObject("abandoned_drafts").getJSONObject("d2")));
    JSONObject change = s.getJSONObject("assignment_change");
    assertEquals("b1", change.getString("batch_id"));
    assertEquals(1, change.getInt("received"));
    assertEquals(2, change.getInt("retained"));
    assertTrue(s.getString("assignment_notice").startsWith("Администратор вернул"));
    // b1 is recorded in returned_batches, which makes a later merge of b1 ignored, as
    // StoreRulesTest checks.
    assertTrue(s.getBoolean("refresh_backlog") && s.getJSONObject("returned_batches").has("b1"));
    assertFalse(s.has("release_result") || s.has("batch"));
  }
}
