/*
 * Hands a row (batch) of rack tasks back to the server in two stages. request runs inside
 * Store.edit: it moves each complete draft of the current batch into the upload queue, parks
 * partial drafts in abandoned_drafts and records release_requested. sendPending posts the release
 * only once Store.queued reports an empty queue, then calls finished. finished and removedByAdmin
 * share detach, which drops the batch, moves its leftover drafts aside and leaves a summary and a
 * notice in the root. All shared state lives in the JSON root that Store reads and edits.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RowRelease {
    /**
     * A release counts as outstanding whenever release_requested holds any non-empty batch id;
     * detach clears it again.
     */
    static boolean pending(JSONObject root) { return !root.optString("release_requested").isEmpty(); }

    /**
     * Duplicate ids collapse in the Set, and a task without an id makes getString throw.
     */
    static Set<String> taskIds(JSONObject batch) throws Exception {
        Set<String> ids = new HashSet<>();
        JSONArray tasks = Store.array(batch, "tasks");
        for (int i = 0; i < tasks.length(); i++) ids.add(tasks.getJSONObject(i).getString("id"));
        return ids;
    }

    static void request(Context context, String batchId) {
        Store.edit(context, root -> {
            // Refuses to act when the stored batch no longer has the id the caller saw.
            if (!batchId.equals(Store.object(root, "batch").optString("id")))
                throw new IllegalStateException("Ряд уже изменился");
            // A second request while one is pending changes nothing, so drafts are never queued
            // twice by repeated taps.
            if (pending(root)) return;
            Set<String> ids = taskIds(Store.object(root, "batch"));
            Set<String> queued = new HashSet<>();
            JSONArray queue = Store.array(root, "queue");
            // Queue entries are indexed by draft id, which is what the draft.optString("id") check
            // below compares against, not the task id.
            for (int i = 0; i < queue.length(); i++) queued.add(queue.getJSONObject(i).optString("id"));
            JSONObject drafts = Store.object(root, "drafts");
            JSONObject abandoned = Store.object(root, "abandoned_drafts");
            for (String id : ids) {
                JSONObject draft = drafts.optJSONObject(id);
                // Drafts are keyed by task id. Experiment drafts are left to ShootingTest, and
                // drafts already in the queue are skipped so the release cannot duplicate an
                // upload.
                if (draft == null || Store.isExperiment(draft) || queued.contains(draft.optString("id"))) continue;
                // A count of exactly 4 is treated as a finished set: it is queued as a copy whose
                // pair_check leaves acceptance to the server.
                if (Store.count(draft) == 4) {
                    JSONObject accepted = new JSONObject(draft.toString());
                    accepted.put("pair_check", new JSONObject()
                            .put("version", "server-deferred-v1")
                            .put("status", "deferred_to_server")
                            .put("acceptance", false));
                    queue.put(accepted);
                    // The task status changes to queued only for first captures; a draft carrying
                    // supersedes leaves the task status unchanged.
                    if (!draft.has("supersedes")) Store.status(root, id, "queued");
                } else {
                    // Incomplete drafts with at least one item are kept under their draft id in
                    // abandoned_drafts; empty drafts are simply dropped by the removal below.
                    if (Store.count(draft) > 0)
                        abandoned.put(draft.getString("id"), new JSONObject(draft.toString()));
                    drafts.remove(id);
                }
            }
            // release_requested is what sendPending and later request calls check, so it is
            // written together with the rebuilt queue and draft maps; verification, editing and
            // upload-error state is cleared.
            root.put("queue", queue).put("drafts", drafts)
                    .put("abandoned_drafts", abandoned)
                    .put("release_requested", batchId);
            root.remove("verified");
            root.remove("editing_task");
            root.remove("upload_error");
        });
    }

    static void finished(Context context, String batchId) {
        detach(context, batchId, false);
    }

    static void removedByAdmin(Context context, String batchId) {
        detach(context, batchId, true);
    }

    /**
     * Does nothing unless batchId is still the current batch, so a late or repeated call is a
     * no-op. It first counts retained work for the summary, then empties the batch.
     */
    private static void detach(Context context, String batchId, boolean byAdmin) {
        Store.edit(context, root -> {
            JSONObject batch = Store.object(root, "batch");
            if (!batchId.equals(batch.optString("id"))) return;
            CaptureUiState state = new CaptureUiState(root);
            Set<String> retained = new HashSet<>();
            // retained gathers ids of non-empty items tied to this batch from every place they can
            // sit, including the queue and a pending skip, so the summary also covers work already
            // queued or parked; the Set counts each id once.
            for (String bucket : new String[]{"drafts", "abandoned_drafts", "abandoned_queue"}) {
                JSONObject map = Store.object(root, bucket);
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    JSONObject item = map.optJSONObject(keys.next());
                    if (item != null && batchId.equals(item.optString("batch_id"))
                            && Store.count(item) > 0)
                        retained.add(item.optString("id"));
                }
            }
            JSONArray retainedQueue = Store.array(root, "queue");
            for (int i = 0; i < retainedQueue.length(); i++) {
                JSONObject item = retainedQueue.optJSONObject(i);
                if (item != null && batchId.equals(item.optString("batch_id"))
                        && Store.count(item) > 0) retained.add(item.optString("id"));
            }
            JSONObject skip = root.optJSONObject("pending_skip");
            if (skip != null && batchId.equals(skip.optString("batch_id"))) {
                JSONObject skipped = skip.optJSONObject("draft");
                if (skipped != null && Store.count(skipped) > 0) retained.add(skipped.optString("id"));
            }
            // Only one summary is written, release_result after a normal finish and
            // assignment_change after an admin removal, with the same fields; row falls back to
            // floor when the batch has no row.
            if (!byAdmin) root.put("release_result", new JSONObject()
                    .put("batch_id", batchId)
                    .put("row", batch.optString("row", batch.optString("floor")))
                    .put("received", state.received)
                    .put("retained", retained.size()));
            if (byAdmin) root.put("assignment_change", new JSONObject()
                    .put("batch_id", batchId)
                    .put("row", batch.optString("row", batch.optString("floor")))
                    .put("received", state.received)
                    .put("retained", retained.size()));
            Set<String> ids = taskIds(batch);
            JSONObject drafts = Store.object(root, "drafts");
            JSONObject abandoned = Store.object(root, "abandoned_drafts");
            for (String id : ids) {
                JSONObject draft = drafts.optJSONObject(id);
                if (draft == null || Store.isExperiment(draft)) continue;
                if (Store.count(draft) > 0)
                    abandoned.put(draft.getString("id"), new JSONObject(draft.toString()));
                drafts.remove(id);
            }
            // Only an admin removal pulls the batch's non-experiment uploads out of the queue into
            // abandoned_queue; after a normal finish they stay queued.
            if (byAdmin) {
                JSONArray queue = Store.array(root, "queue");
                JSONArray kept = new JSONArray();
                JSONObject abandonedQueue = Store.object(root, "abandoned_queue");
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject item = queue.getJSONObject(i);
                    if (!Store.isExperiment(item) && ids.contains(item.optString("task_id")))
                        abandonedQueue.put(item.getString("id"), new JSONObject(item.toString()));
                    else kept.put(item);
                }
                root.put("queue", kept).put("abandoned_queue", abandonedQueue);
            }
            JSONObject returned = Store.object(root, "returned_batches");
            returned.put(batchId, new JSONObject(batch.toString()));
            root.put("returned_batches", returned).put("abandoned_drafts", abandoned)
                    .put("drafts", drafts);
            // abandoned was already put into root above, and org.json stores the reference, so the
            // skipped draft added here still reaches the saved map.
            JSONObject pendingSkip = root.optJSONObject("pending_skip");
            if (pendingSkip != null && batchId.equals(pendingSkip.optString("batch_id"))) {
                JSONObject draft = pendingSkip.optJSONObject("draft");
                if (draft != null && Store.count(draft) > 0)
                    abandoned.put(draft.getString("id"), draft);
                root.remove("pending_skip");
            }
            root.remove("resume_prompt");
            root.remove("offer_resume");
            root.remove("batch");
            root.remove("verified");
            root.remove("editing_task");
            // Only a request for this same batch is cleared, so another batch's pending release
            // stays intact.
            if (batchId.equals(root.optString("release_requested")))
                root.remove("release_requested");
            root.remove("upload_error");
            root.put("refresh_backlog", true);
            root.put("assignment_notice", byAdmin
                    ? "Администратор вернул задание в очередь. Ваши фото сохранены на телефоне."
                    : "Задание возвращено в очередь. Можно выбрать другой ряд.");
        });
    }

    static void sendPending(Context context) throws Exception {
        JSONObject root = Store.read(context);
        String batchId = root.optString("release_requested");
        // If Api.call throws, finished never runs and release_requested remains, so the next call
        // retries the release.
        if (batchId.isEmpty() || Store.queued(root) > 0) return;
        Api.call(root, "POST", "/v1/batches/" + batchId + "/release", new JSONObject());
        finished(context, batchId);
    }
}
