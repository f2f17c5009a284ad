/*
 * Runs a two-step skip of the current rack task. prepare parks the task's draft inside a
 * pending_skip record and marks the task skip_pending. Then confirm moves the record into the
 * upload queue, or undo puts the draft and the reserved status back. All three change the saved
 * state only through Store.edit, so a thrown exception leaves the stored state as it was. Only one
 * pending skip can exist, and confirm and undo act only when given its id.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkipAction {
    static void prepare(Context context, JSONObject task, String reason) {
        Store.edit(context, state -> {
            // A second prepare is refused until the first skip is confirmed or undone, because
            // pending_skip holds a single record.
            if (state.has("pending_skip")) throw new IllegalStateException("Сначала подтвердите или отмените предыдущий пропуск");
            JSONObject current = Store.task(state);
            // The caller's task must still be the state's current task (the first reserved task of
            // the batch), and no row release may be in progress.
            if (current == null || !task.optString("id").equals(current.optString("id"))
                    || RowRelease.pending(state))
                throw new IllegalStateException("Задание изменилось");
            // The fresh UUID is the handle that confirm and undo must pass back; batch_id records
            // the batch the skip belongs to, so a later batch change can be detected.
            JSONObject pending = new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("kind", "skip")
                    .put("batch_id", Store.object(state, "batch").optString("id"))
                    .put("task_id", task.getString("id")).put("rack", task.getString("rack"))
                    .put("reason", reason);
            JSONObject drafts = Store.object(state, "drafts");
            JSONObject draft = drafts.optJSONObject(task.getString("id"));
            // The draft is copied by reparsing its text, so the pending record keeps its own
            // snapshot after the draft is removed from drafts below.
            if (draft != null) pending.put("draft", new JSONObject(draft.toString()));
            drafts.remove(task.getString("id"));
            state.put("drafts", drafts).put("pending_skip", pending);
            // Once the status leaves reserved, Store.task passes over this task and returns the
            // next reserved one, so work can go on while the skip awaits confirmation.
            Store.status(state, task.getString("id"), "skip_pending");
            state.remove("verified");
        });
    }

    static void confirm(Context context, String id) {
        Store.edit(context, state -> {
            JSONObject pending = state.optJSONObject("pending_skip");
            // A missing record or a different id is ignored rather than treated as an error, so a
            // repeated confirm changes nothing.
            if (pending == null || !id.equals(pending.optString("id"))) return;
            // If the batch was replaced after prepare, the skip no longer matches it and the whole
            // edit is rejected.
            if (!pending.optString("batch_id").equals(Store.object(state, "batch").optString("id")))
                throw new IllegalStateException("Ряд изменился");
            JSONObject draft = pending.optJSONObject("draft");
            // Only a draft with at least one photo is kept, in abandoned_drafts under the draft's
            // own id; an empty draft is dropped.
            if (draft != null && Store.count(draft) > 0) {
                JSONObject discarded = Store.object(state, "abandoned_drafts");
                discarded.put(draft.getString("id"), draft);
                state.put("abandoned_drafts", discarded);
            }
            // The queue entry is a copy without the draft, so it carries only the skip fields.
            JSONObject skipped = new JSONObject(pending.toString()); skipped.remove("draft");
            JSONArray queue = Store.array(state, "queue"); queue.put(skipped);
            state.put("queue", queue).remove("pending_skip");
        });
    }

    static void undo(Context context, String id) {
        Store.edit(context, state -> {
            JSONObject pending = state.optJSONObject("pending_skip");
            if (pending == null || !id.equals(pending.optString("id"))) return;
            // Unlike confirm, undo is also refused while a row release is pending.
            if (!pending.optString("batch_id").equals(Store.object(state, "batch").optString("id"))
                    || RowRelease.pending(state))
                throw new IllegalStateException("Ряд изменился");
            JSONObject draft = pending.optJSONObject("draft");
            // The snapshot goes back under the task id, replacing any draft stored for that task
            // in the meantime.
            if (draft != null) {
                JSONObject drafts = Store.object(state, "drafts");
                drafts.put(pending.getString("task_id"), draft);
                state.put("drafts", drafts);
            }
            // Setting reserved again makes this task eligible for Store.task, which picks the
            // first reserved task in batch order.
            Store.status(state, pending.getString("task_id"), "reserved");
            state.remove("pending_skip");
            state.remove("verified");
        });
    }
}
