/*
 * Keeps all of the app's work as one JSON object, stored as text under key "state" in the private
 * SharedPreferences file "rack". read parses it and, before returning, repairs a loopback server
 * address and moves the old warehouse address; on a migration or build change it also drops the
 * login token. edit runs a Change on a freshly read copy and commits the whole object back. Both
 * are synchronized on the class, so edits made through them within the process run one after
 * another. The remaining methods query or change that object: batch tasks and statuses, per-task
 * drafts, the upload queue, login and batch merging.
 */
package uz.daymarket.rackcapture;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /**
     * Each call reparses the saved text, so callers get a separate object and must use edit to
     * persist changes; the text is written back only when a repair, migration or version update
     * changed it.
     */
    static synchronized JSONObject read(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences("rack", Context.MODE_PRIVATE);
            JSONObject state = new JSONObject(p.getString("state", "{}"));
            // Repair runs first, and the address it writes is not the old one, so a loopback
            // repair alone never counts as a migration and keeps the token unless the version code
            // also changed.
            boolean repaired = repairLoopbackServer(state);
            boolean migrated = migrateWarehouseServer(state);
            boolean changed = repaired || migrated;
            // When the address migrates or the stored version code is not this build's, the token is
            // dropped and login is forced. With work on the phone, the token is kept as
            // previous_session_token.
            if (migrated || state.optInt("installed_version_code") != BuildConfig.VERSION_CODE) {
                String token = state.optString("token");
                if (!token.isEmpty()) {
                    if (hasWork(state)) state.put("previous_session_token", token);
                    else state.remove("previous_session_token");
                    state.remove("token");
                    state.put("auth_required", true)
                            .put("login_after_update", true);
                }
                // optInt gives 0 for a missing key, so the first read on a fresh install lands
                // here; with no token stored it only records the version code and saves it.
                state.put("installed_version_code", BuildConfig.VERSION_CODE);
                changed = true;
            }
            // commit is synchronous and reports failure, which is turned into an exception instead
            // of returning a state that was never saved.
            if (changed && !p.edit().putString("state", state.toString()).commit())
                throw new IllegalStateException("Не удалось сохранить настройки после обновления");
            return state;
        } catch (Exception exception) {
            throw new IllegalStateException("Не удалось прочитать сохранённую работу", exception);
        }
    }

    /** Moves the old warehouse server address to the current server; other addresses stay untouched. */
    static boolean migrateWarehouseServer(JSONObject state) throws Exception {
        String configured = state.optString("server").trim();
        URI uri;
        try { uri = new URI(configured); } catch (URISyntaxException ignored) { return false; }
        // Only that exact host on explicit port 8940, with no user info, query, fragment or path
        // beyond "/", qualifies; the same host on another port or path stays.
        boolean exactLegacyTarget = "https".equalsIgnoreCase(uri.getScheme())
                && "10.123.68.120".equals(uri.getHost()) && uri.getPort() == 8940
                && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                && uri.getRawFragment() == null && (uri.getRawPath() == null
                || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/"));
        if (!exactLegacyTarget) return false;
        state.put("server", "https://rack-server.example").put("server_address_repaired", true);
        // Cached server-check and upload-retry fields are removed so that results recorded for the
        // old address don't carry over.
        for (String key : new String[]{"server_checked_at", "server_available", "upload_error",
                "upload_network_retry_at", "upload_network_attempts"}) state.remove(key);
        return true;
    }

    /** Replaces a loopback server address with the current server. Other servers stay untouched. */
    static boolean repairLoopbackServer(JSONObject state) throws Exception {
        String configured = state.optString("server").trim();
        if (configured.isEmpty()) return false;
        URI uri;
        try { uri = new URI(configured.contains("://") ? configured : "https://" + configured); }
        catch (URISyntaxException ignored) { return false; }
        String host = uri.getHost();
        boolean loopback = host != null && (host.equals("127.0.0.1")
                || host.equalsIgnoreCase("localhost") || host.equals("::1") || host.equals("[::1]"));
        // Anything else, such as a path, a different port, or a scheme other than http or https,
        // leaves the address as it is.
        if (!loopback || uri.getPort() != 8940 || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/")
                || (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme()))) return false;
        state.put("server", "https://rack-server.example").put("server_address_repaired", true);
        for (String key : new String[]{"server_checked_at", "server_available", "upload_error",
                "upload_network_retry_at", "upload_network_attempts"}) state.remove(key);
        return true;
    }

    /**
     * A Change mutates the given state in place and may throw to abort the edit.
     */
    interface Change { void apply(JSONObject state) throws Exception; }

    /**
     * Throwing from the Change skips the commit, so the stored state stays as it was; read, apply
     * and commit all run under the same class lock.
     */
    static synchronized void edit(Context context, Change change) {
        JSONObject state = read(context);
        try {
            change.apply(state);
            if (!context.getSharedPreferences("rack", Context.MODE_PRIVATE)
                    .edit().putString("state", state.toString()).commit()) throw new Exception("Диск недоступен");
        } catch (Exception exception) {
            throw new IllegalStateException("Не удалось сохранить работу", exception);
        }
    }

    static boolean hasPendingDrafts(JSONObject state) {
        JSONObject drafts = object(state, "drafts");
        for (Iterator<String> keys = drafts.keys(); keys.hasNext();) {
            JSONObject draft = object(drafts, keys.next());
            // Experiment drafts and drafts with no photos don't count as pending work.
            if (!isExperiment(draft) && count(draft) > 0) return true;
        }
        return false;
    }

    /** Whether the phone holds unfinished or unsent work, including a pending rack release. */
    static boolean hasWork(JSONObject state) {
        // Any single condition is enough; read and acceptLogin use this to decide whether a token
        // is kept aside and whether the account may change.
        return state.has("pending_skip") || RowRelease.pending(state) || queued(state) > 0
                || task(state) != null || hasPendingDrafts(state) || ShootingTest.hasPending(state);
    }

    static void migrateMvp(Context context) {
        JSONObject state = read(context);
        // The mvp_v2 flag makes this run once, and checking it on a plain read avoids a commit on
        // every later call.
        if (state.optBoolean("mvp_v2")) return;
        edit(context, s -> {
            s.put("mvp_v2", true).put("experiment_active", false);
            JSONObject draft = s.optJSONObject("editing_task");
            // Only an experiment editing task is removed; any other editing task stays.
            if (isExperiment(draft)) s.remove("editing_task");
        });
    }

    /** Same worker may renew an expired token; another worker may claim only an empty phone. */
    static void acceptLogin(Context context, JSONObject session) {
        edit(context, s -> {
            String oldId = s.optString("worker_id");
            String newId = session.getString("worker_id");
            // A different worker is refused while work is present, unless no worker was ever
            // stored. In that case the work is kept and passes to the new worker, because the
            // archive branch below needs an empty phone.
            if (hasWork(s) && !oldId.isEmpty() && !oldId.equals(newId))
                throw new IllegalStateException("На телефоне есть работа другого сотрудника");
            if (!oldId.equals(newId) && !hasWork(s)) {
                // The outgoing account's state is archived as a copy without the archives and
                // tokens, then the per-account keys below are cleared; a login by the same worker
                // skips all of this and keeps everything.
                JSONObject archives = object(s, "account_archives");
                JSONObject profile = new JSONObject(s.toString());
                profile.remove("account_archives");
                profile.remove("token");
                profile.remove("previous_session_token");
                // An existing archive under the same key is kept under a unique key.
                String archiveKey = oldId.isEmpty() ? "legacy" : oldId;
                // E.g. if "legacy" is already archived, it moves to "legacy@<uuid>" and the new
                // profile takes "legacy", so no archive is overwritten.
                if (archives.has(archiveKey)) {
                    archives.put(archiveKey + "@" + UUID.randomUUID(), archives.get(archiveKey));
                }
                archives.put(archiveKey, profile);
                s.put("account_archives", archives);
                for (String key : new String[]{"batch", "verified", "drafts", "history",
                        "editing_task", "experiment_task", "experiment_tasks", "experiment_last",
                        "shooting_test_active", "shooting_test_pairs", "shooting_test_pair",
                        "shooting_test_rack", "shooting_test_distance", "abandoned_drafts",
                        "counts", "rows", "assignment_notice", "release_requested",
                        "returned_batches", "abandoned_queue", "last_photo", "last_saved_capture",
                        "assignment_change",
                        "server_checked_at", "server_available", "pending_skip", "release_result",
                        "resume_prompt", "offer_resume"})
                    s.remove(key);
            }
            // Storing this build's version code keeps the next read from dropping the new token.
            s.put("worker_id", newId).put("name", session.getString("name"))
                    .put("login", session.getString("login")).put("token", session.getString("token"))
                    .put("installed_version_code", BuildConfig.VERSION_CODE);
            // The forced-login and repair markers set by read, and the upload error and retry
            // fields, are cleared once a valid session is stored.
            s.remove("previous_session_token");
            s.remove("login_after_update");
            s.remove("server_address_repaired");
            s.remove("auth_required");
            s.remove("upload_error");
            s.remove("upload_network_retry_at");
            s.remove("upload_network_attempts");
            UploadWorker.refreshConflictError(s);
        });
    }

    /**
     * A missing or non-object child comes back as a new empty object that is not attached to the
     * parent, so callers who add to it must put it back; a present child is returned live and
     * changes apply in place.
     */
    static JSONObject object(JSONObject parent, String name) {
        JSONObject value = parent.optJSONObject(name);
        return value == null ? new JSONObject() : value;
    }

    /**
     * As with object, a missing array comes back empty and detached.
     */
    static JSONArray array(JSONObject parent, String name) {
        JSONArray value = parent.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    /**
     * The id is created once and then reused; holding the class lock across read and edit keeps
     * two callers in this process from making different ids.
     */
    static synchronized String device(Context context) {
        String existing = read(context).optString("device");
        if (!existing.isEmpty()) return existing;
        String id = UUID.randomUUID().toString();
        edit(context, s -> s.put("device", id));
        return id;
    }

    static JSONObject task(JSONObject state) {
        // No task is current while a row release is pending.
        if (RowRelease.pending(state)) return null;
        JSONArray tasks = object(state, "batch").optJSONArray("tasks");
        if (tasks == null) return null;
        // The first reserved task in batch order is current; tasks with any other status are
        // passed over.
        for (int i = 0, n = tasks.length(); i < n; i++) {
            JSONObject task = tasks.optJSONObject(i);
            if ("reserved".equals(task.optString("status"))) return task;
        }
        return null;
    }

    static void status(JSONObject state, String id, String status) throws Exception {
        // Every task with this id gets the status in place; an unknown id or a missing batch
        // changes nothing in the stored state.
        JSONArray tasks = array(object(state, "batch"), "tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (id.equals(task.optString("id"))) task.put("status", status);
        }
    }

    /**
     * Returns 0 when no queue exists, as count does for a draft without photos.
     */
    static int queued(JSONObject state) {
        return array(state, "queue").length();
    }

    static JSONObject draft(JSONObject state, String taskId) {
        return object(object(state, "drafts"), taskId);
    }

    static int count(JSONObject draft) {
        return array(draft, "photos").length();
    }

    static void initDraft(Context context, JSONObject task) {
        edit(context, state -> {
            JSONObject drafts = object(state, "drafts");
            String id = task.getString("id");
            // Experiment tasks are rejected before any change, so the edit aborts and nothing is
            // saved.
            if (isExperiment(task)) {
                throw new IllegalArgumentException("Экспериментальная съёмка больше не поддерживается");
            }
            String batchId = object(state, "batch").optString("id");
            // A new draft is made when the task has none or its draft belongs to another batch; a
            // draft from the current batch is kept with its photos.
            if (!drafts.has(id) || !object(drafts, id).optString("batch_id").equals(batchId)) {
                JSONObject obsolete = object(drafts, id);
                // E.g. a draft from batch B1 with 3 photos, opened under batch B2, is copied into
                // abandoned_drafts under its own draft id and then replaced; an empty one is
                // simply overwritten.
                if (count(obsolete) > 0 && !obsolete.optString("id").isEmpty()) {
                    JSONObject abandoned = object(state, "abandoned_drafts");
                    abandoned.put(obsolete.getString("id"), new JSONObject(obsolete.toString()));
                    state.put("abandoned_drafts", abandoned);
                }
                JSONObject draft = new JSONObject();
                draft.put("id", UUID.randomUUID().toString()).put("task_id", id)
                        .put("batch_id", batchId)
                        .put("rack", task.getString("rack")).put("client_created_at", Instant.now().toString())
                        .put("app_version", BuildConfig.VERSION_NAME).put("auto_submit", true)
                        .put("capture_profile", referenceProfile()).put("photos", new JSONArray());
                drafts.put(id, draft);
            }
            // verified is set to the task id on every call, whether or not a draft was created.
            state.put("drafts", drafts).put("verified", id);
        });
    }

    /** Reference front-plane guide geometry stored with each draft. */
    static JSONObject referenceProfile() throws JSONException {
        JSONArray slots = new JSONArray();
        // One entry per slot 0 to 3, each carrying that slot's upright and beam arrays from
        // EmpiricalCaptureGuide.
        for (int i = 0; i < 4; i++) {
            JSONArray beams = new JSONArray();
            for (double[] beam : EmpiricalCaptureGuide.beams(i)) beams.put(new JSONArray(beam));
            slots.put(new JSONObject().put("slot", i)
                    .put("source_sha256", EmpiricalCaptureGuide.sourceSha256(i))
                    .put("upright", new JSONArray(EmpiricalCaptureGuide.upright(i)))
                    .put("beams", beams));
        }
        return new JSONObject().put("version", EmpiricalCaptureGuide.VERSION)
                .put("source_capture", EmpiricalCaptureGuide.SOURCE_CAPTURE)
                .put("source_geometry_sha256", EmpiricalCaptureGuide.SOURCE_GEOMETRY_SHA256)
                .put("frame_aspect", "3:4")
                .put("coordinate_system", "normalized_original_photo")
                .put("slots", slots).put("position_measured", false)
                .put("photo_acceptance_test", false).put("live_detection_used", false);
    }

    static boolean isExperiment(JSONObject task) {
        return task != null && "experiment".equals(task.optString("capture_mode"));
    }

    /** Updates an experiment task's status in the shooting test, the task map and the active task. */
    static void experimentStatus(JSONObject state, String id, String status) throws Exception {
        ShootingTest.status(state, id, status);
        JSONObject task = object(state, "experiment_tasks").optJSONObject(id);
        if (task != null) task.put("status", status);
        JSONObject active = state.optJSONObject("experiment_task");
        if (active != null && id.equals(active.optString("id"))) active.put("status", status);
    }

    /**
     * Takes the fresh batch while keeping task statuses the phone changed locally.
     * No property outside the phone-owned task state is copied from the older local batch.
     */
    static void mergeBatch(Context context, JSONObject fresh) {
        edit(context, state -> {
            // A batch listed in returned_batches is ignored entirely, so it is never reinstated.
            if (object(state, "returned_batches").has(fresh.optString("id"))) return;
            JSONObject current = object(state, "batch");
            // Local statuses are merged only for the same batch id; a different batch replaces the
            // old one with the server's statuses as sent.
            if (current.optString("id").equals(fresh.optString("id"))) {
                JSONArray oldTasks = array(current, "tasks");
                JSONArray newTasks = array(fresh, "tasks");
                Map<String, JSONObject> oldById = new HashMap<>();
                for (int i = 0; i < oldTasks.length(); i++) {
                    JSONObject old = oldTasks.getJSONObject(i);
                    oldById.put(old.getString("id"), old);
                }
                for (int i = 0; i < newTasks.length(); i++) {
                    JSONObject next = newTasks.getJSONObject(i);
                    JSONObject old = oldById.get(next.getString("id"));
                    // The local status wins when it is queued or skip_pending, or when the server
                    // still says reserved for a task the phone marked captured or skipped. E.g.
                    // old captured with fresh reserved keeps captured, but any fresh status other
                    // than reserved replaces captured.
                    if (old != null
                            && next.getString("id").equals(old.getString("id"))
                            && (old.optString("status").matches("queued|skip_pending")
                            || next.optString("status").equals("reserved")
                            && old.optString("status").matches("captured|skipped")))
                        next.put("status", old.getString("status"));
                }
            }
            // The fresh object itself is stored with the merged statuses written into it; old
            // tasks absent from it are dropped, and the assignment notice is cleared on each merge
            // that reaches here.
            state.put("batch", fresh).remove("assignment_notice");
        });
    }
}
