/*
 * Maintains the per-task photo drafts in the app's JSON state and moves finished drafts into the
 * upload queue. Each operation runs inside Store.edit on the state object it passes in, and throws
 * an exception when a rule is broken. save fills one of four photo slots. queue and the automatic
 * variants copy a four-photo draft into the queue through queueState. revise opens a draft that
 * supersedes an earlier capture and records it as the editing task, which task then prefers over
 * Store.task.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaptureDraft {
    /**
     * Stores photo in one slot of the task's draft. draftId must still be that task's current
     * draft, and no queue entry may carry that id.
     */
    static void save(
            Context context, String taskId, String draftId, int slot, JSONObject photo) {
        Store.edit(context, state -> {
            JSONObject drafts = Store.object(state, "drafts");
            JSONObject draft = drafts.getJSONObject(taskId);
            // Throws if the task's draft was replaced after this capture began.
            if (!draftId.equals(draft.getString("id"))) {
                throw new IllegalStateException("Комплект изменился");
            }
            for (int index = 0; index < Store.array(state, "queue").length(); index++) {
                if (draftId.equals(Store.array(state, "queue").getJSONObject(index).optString("id"))) {
                    throw new IllegalStateException("Комплект уже отправляется");
                }
            }
            JSONArray photos = Store.array(draft, "photos");
            // Slots fill in order: with two photos, slots 0 and 1 are overwritten, 2 appends and 3
            // is rejected; 3 is the highest slot, giving four in all.
            if (slot < 0 || slot > 3 || slot > photos.length()) {
                throw new IllegalStateException("Неверный участок");
            }
            // Stores a copy made through toString, so later changes to photo do not reach the
            // state.
            photos.put(slot, new JSONObject(photo.toString()));
            // A superseding draft lists each re-shot slot once in changed_slots.
            if (draft.has("supersedes")) {
                JSONArray changed = Store.array(draft, "changed_slots");
                boolean exists = false;
                for (int index = 0; index < changed.length(); index++) {
                    if (changed.optInt(index, -1) == slot) {
                        exists = true;
                    }
                }
                if (!exists) {
                    changed.put(slot);
                }
                draft.put("changed_slots", changed);
            }
            draft.put("photos", photos);
            // A new photo invalidates any earlier pair check and its key.
            draft.remove("pair_check");
            draft.remove("pair_check_key");
            drafts.put(taskId, draft);
            state.put("drafts", drafts);
            // taken_at is in seconds; without it, the current time in seconds is used.
            if (!Store.isExperiment(draft)) {
                state.put("last_photo", new JSONObject()
                        .put("at", photo.optDouble("taken_at",
                                System.currentTimeMillis() / 1000.0))
                        .put("rack", draft.getString("rack"))
                        .put("worker_id", state.optString("worker_id"))
                        .put("server", state.optString("server", BuildConfig.DEFAULT_SERVER)));
            }
        });
    }

    /**
     * Joins StructureVision.VERSION and every photo path with '|', e.g. paths a.jpg and b.jpg give
     * VERSION|a.jpg|b.jpg, so a new version or any new photo path yields a new key.
     */
    static String checkKey(JSONObject draft) {
        StringBuilder builder = new StringBuilder(StructureVision.VERSION);
        JSONArray photos = Store.array(draft, "photos");
        for (int index = 0; index < photos.length(); index++) {
            builder.append('|').append(photos.optJSONObject(index).optString("path"));
        }
        return builder.toString();
    }

    static void queue(Context context, String taskId) {
        Store.edit(context, state -> queueState(state, taskId));
    }

    /**
     * Queues every draft that automaticReady accepts, all within one edit.
     */
    static void recoverAutomatic(Context context) {
        Store.edit(context, state -> {
            JSONObject drafts = Store.object(state, "drafts");
            Iterator<String> keys = drafts.keys();
            while (keys.hasNext()) {
                String taskId = keys.next();
                if (automaticReady(state, taskId, drafts.optJSONObject(taskId))) {
                    queueState(state, taskId);
                }
            }
        });
    }

    static boolean queueAutomatic(Context context, String taskId) {
        // A one-element array lets the lambda report back; it becomes true whenever queueState
        // returns, including when the draft was already queued.
        boolean[] queued = {false};
        Store.edit(context, state -> {
            if (automaticReady(state, taskId, Store.draft(state, taskId))) {
                queueState(state, taskId);
                queued[0] = true;
            }
        });
        return queued[0];
    }

    private static boolean automaticReady(
            JSONObject state, String taskId, JSONObject draft) {
        // Drafts that ShootingTest supports need only auto_submit and four photos; the batch and
        // row-release checks are skipped for them.
        if (draft != null && ShootingTest.supported(draft)) {
            return draft.optBoolean("auto_submit") && Store.count(draft) == 4;
        }
        // Otherwise a superseding, experimental, incomplete or non-auto-submit draft, or a pending
        // row release, blocks automatic queueing.
        if (draft == null || !draft.optBoolean("auto_submit") || draft.has("supersedes")
                || Store.isExperiment(draft) || Store.count(draft) != 4
                || RowRelease.pending(state)) {
            return false;
        }
        // The draft must belong to the current batch, and its task must be listed there as
        // reserved or queued; a task absent from the batch gives false.
        JSONObject batch = Store.object(state, "batch");
        if (batch.optString("id").isEmpty()
                || !batch.optString("id").equals(draft.optString("batch_id"))) {
            return false;
        }
        JSONArray tasks = Store.array(batch, "tasks");
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task != null && taskId.equals(task.optString("id"))) {
                return task.optString("status").equals("reserved")
                        || task.optString("status").equals("queued");
            }
        }
        return false;
    }

    /**
     * Copies a four-photo draft into the queue. The pair check is marked as deferred to the server
     * before the duplicate test, so an already queued draft still gets that marker.
     */
    private static void queueState(JSONObject state, String taskId) throws Exception {
        JSONObject draft = Store.draft(state, taskId);
        if (Store.count(draft) != 4) {
            throw new IllegalStateException("Нужны четыре снимка");
        }
        draft.put("pair_check", new JSONObject()
                .put("version", "server-deferred-v1")
                .put("status", "deferred_to_server")
                .put("acceptance", false));
        draft.remove("pair_check_key");
        JSONArray queue = Store.array(state, "queue");
        // Queue entries are matched by draft id; a draft already queued returns here and skips
        // every state update below.
        for (int index = 0; index < queue.length(); index++) {
            if (draft.optString("id").equals(queue.getJSONObject(index).optString("id"))) {
                return;
            }
        }
        // The queued entry is a copy stamped with the queue time in milliseconds.
        queue.put(new JSONObject(draft.toString())
                .put("performance_queued_at", System.currentTimeMillis()));
        state.put("queue", queue);
        if (ShootingTest.supported(draft)) {
            Store.experimentStatus(state, taskId, "queued");
        }
        if (!Store.isExperiment(draft)) {
            state.put("last_saved_capture", new JSONObject(draft.toString()));
        }
        // Task status moves to queued only for a normal first capture; a superseding draft leaves
        // the status as it is.
        if (!Store.isExperiment(draft) && !draft.has("supersedes")) {
            Store.status(state, taskId, "queued");
        }
        // Queueing ends any editing session and clears verified when it names this task.
        state.remove("editing_task");
        if (taskId.equals(state.optString("verified"))) {
            state.remove("verified");
        }
    }

    /**
     * Starts or resumes revising a saved capture, given as photo, and makes its task the editing
     * task.
     */
    static void revise(Context context, JSONObject photo) {
        Store.edit(context, state -> {
            String taskId = photo.getString("task_id");
            // Matched by task_id, so any queued capture of this task blocks a revision.
            for (int index = 0; index < Store.array(state, "queue").length(); index++) {
                if (taskId.equals(Store.array(state, "queue").getJSONObject(index)
                        .optString("task_id"))) {
                    throw new IllegalStateException("Дождитесь отправки этого стеллажа");
                }
            }
            JSONObject drafts = Store.object(state, "drafts");
            JSONObject draft = Store.object(drafts, taskId);
            // Start a new superseding draft unless one for this capture already exists.
            if (!photo.getString("id").equals(draft.optString("supersedes"))) {
                // The new draft copies the capture, points supersedes at its id, and gets a fresh
                // id and timestamp. Server results, pair checks and auto_submit are dropped, and
                // changed_slots starts empty, so only re-shot slots are recorded.
                draft = new JSONObject(photo.toString())
                        .put("supersedes", photo.getString("id"))
                        .put("id", UUID.randomUUID().toString())
                        .put("client_created_at", Instant.now().toString())
                        .put("app_version", BuildConfig.VERSION_NAME);
                draft.remove("server_quality");
                draft.remove("pair_check");
                draft.remove("pair_check_key");
                draft.remove("auto_submit");
                draft.put("changed_slots", new JSONArray());
            }
            drafts.put(taskId, draft);
            state.put("drafts", drafts);
            JSONObject edit = new JSONObject().put("id", taskId)
                    .put("rack", photo.getString("rack"));
            // Experimental captures are rejected here, after the draft is placed in state and
            // before editing_task is set.
            if (Store.isExperiment(photo)) {
                throw new IllegalArgumentException(
                        "Экспериментальная пересъёмка больше не поддерживается");
            }
            state.put("editing_task", edit);
        });
    }

    /**
     * Returns the editing task when one is set and it is not experimental; otherwise returns the
     * task from Store.task.
     */
    static JSONObject task(JSONObject state) {
        JSONObject edit = state.optJSONObject("editing_task");
        return edit == null || Store.isExperiment(edit) ? Store.task(state) : edit;
    }
}
