/*
 * Turns a JSON state object into display figures. The constructor tallies the batch's task
 * statuses into counters, while connection and queuedPhotos each read other state fields on their
 * own.
 */
package uz.daymarket.rackcapture;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaptureUiState {
    final int total, photographed, skipped, remaining, received, pendingPhotos;
    final boolean finished;

    CaptureUiState(JSONObject state) {
        JSONArray tasks = Store.array(Store.object(state, "batch"), "tasks");
        int photographed = 0, skipped = 0, remaining = 0, received = 0, pending = 0;
        // A captured task counts as photographed and received, and a queued one as photographed
        // and pending. A task that is skipped or skip_pending counts as skipped, and any other or
        // missing status counts as remaining.
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) continue;
            String status = task.optString("status");
            if (status.equals("captured")) {
                photographed++;
                received++;
            } else if (status.equals("queued")) {
                photographed++;
                pending++;
            } else if (status.equals("skipped") || status.equals("skip_pending")) skipped++;
            else remaining++;
        }
        // total is the array length, so entries that are not objects count here but in no other
        // counter.
        this.total = tasks.length();
        this.photographed = photographed;
        this.skipped = skipped;
        this.remaining = remaining;
        this.received = received;
        this.pendingPhotos = pending;
        // An empty batch is never finished.
        finished = total > 0 && remaining == 0;
    }

    String progress() {
        return "Снято: " + photographed + " · пропущено: " + skipped
                + " · осталось: " + remaining;
    }

    static String connection(JSONObject state, long now) {
        // The checks run in priority order: re-login first, then a network retry time later than
        // now, then a server check within 60 000 of now in the same units. If none applies, the
        // connection is reported as unconfirmed.
        if (state.optBoolean("auth_required")) return "Нужен повторный вход";
        if (state.optLong("upload_network_retry_at") > now) return "Ждём связь · фото сохраняются на телефоне";
        long checked = state.optLong("server_checked_at");
        if (checked > 0 && now - checked <= 60_000L)
            return state.optBoolean("server_available") ? "Сервер доступен"
                    : "Нет связи · фото сохраняются на телефоне";
        return "Связь с сервером ещё не подтверждена";
    }

    static int queuedPhotos(JSONObject state) {
        JSONArray queue = Store.array(state, "queue");
        int count = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i);
            // Non-object entries, entries of kind skip and entries that Store.isExperiment accepts
            // are not counted as photos.
            if (entry == null || "skip".equals(entry.optString("kind")) || Store.isExperiment(entry)) continue;
            count++;
        }
        return count;
    }
}
