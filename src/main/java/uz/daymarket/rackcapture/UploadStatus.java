/*
 * Derives upload counts from the stored state for status display and the sync report. The queue
 * yields pending, retrying and attention. Queue and history ids then fill a shared set, so drafts
 * and abandoned captures already represented there are not counted again. The resulting drafts
 * array and the retained count depend on that order. summary turns the counts into a single status
 * line.
 */
package uz.daymarket.rackcapture;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UploadStatus {
    final int pending;
    final int retrying;
    final int attention;
    final boolean needsLogin;
    final JSONArray drafts = new JSONArray();
    final int retained;
    final int unsubmitted;

    UploadStatus(JSONObject state) {
        JSONArray queue = Store.array(state, "queue");
        // Counts every queue slot, including entries that are not objects; retrying and attention
        // count only objects with an upload_blocked issue.
        pending = queue.length();
        Set<String> primaryIds = new HashSet<>();
        int sending = 0;
        int needsAttention = 0;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject capture = queue.optJSONObject(index);
            if (capture == null) continue;
            // A missing id is read as "", so a later draft without an id is treated as already
            // present.
            primaryIds.add(capture.optString("id"));
            JSONObject issue = capture.optJSONObject("upload_blocked");
            if (issue != null) {
                if (UploadQueue.isRetryable(issue)) sending++;
                else needsAttention++;
            }
        }
        retrying = sending;
        attention = needsAttention;
        needsLogin = state.optBoolean("auth_required");
        JSONArray history = Store.array(state, "history");
        for (int index = 0; index < history.length(); index++) {
            JSONObject capture = history.optJSONObject(index);
            if (capture != null) primaryIds.add(capture.optString("id"));
        }

        JSONObject storedDrafts = Store.object(state, "drafts");
        Iterator<String> rackKeys = storedDrafts.keys();
        while (rackKeys.hasNext()) {
            JSONObject draft = storedDrafts.optJSONObject(rackKeys.next());
            if (draft == null
                    || Store.isExperiment(draft)
                    || Store.count(draft) <= 0) continue;
            // add returns false for an id already seen, so a draft whose id is in the queue, in
            // history, or under another rack key is kept only once.
            if (primaryIds.add(draft.optString("id"))) drafts.put(draft);
        }
        unsubmitted = drafts.length();

        // A set of ids, so a capture found in both abandoned maps counts once; these ids are not
        // added to primaryIds.
        Set<String> abandoned = new HashSet<>();
        for (String key : new String[] {
                "abandoned_drafts", "abandoned_queue"}) {
            JSONObject values = Store.object(state, key);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                JSONObject capture = values.optJSONObject(keys.next());
                if (capture != null
                        && Store.count(capture) > 0
                        && !primaryIds.contains(capture.optString("id"))) {
                    abandoned.add(capture.optString("id"));
                }
            }
        }
        retained = abandoned.size();
    }

    /**
     * Only one state is shown, in this priority: login needed, then issues needing attention, then
     * automatic retry, then normal sending. Every variant starts with the pending count.
     */
    String summary() {
        if (needsLogin) {
            return "На телефоне: " + pending
                    + " · нужен вход";
        }
        if (attention > 0) {
            return "На телефоне: " + pending
                    + " · требуют проверки: "
                    + attention;
        }
        if (retrying > 0) {
            return "На телефоне: " + pending
                    + " · повторим отправку автоматически";
        }
        return "На телефоне: " + pending
                + " · автоматическая отправка";
    }
}
