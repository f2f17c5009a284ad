/*
 * Runs an on-device A/B/C shooting experiment on a single rack. newPair opens a session (a pair)
 * that fixes the rack and one camera distance. begin reserves a variant task in the selected pair
 * and creates its draft with a variant-specific capture profile, and status and statusText track
 * each variant through reserved, queued and captured. plan and lowerPlan solve camera placement
 * once per draft, persist it and afterwards rebuild their guides from the persisted values. State
 * sits in the JSON root under the shooting_test_* keys, drafts and experiment_tasks, and every
 * change goes through Store.edit.
 */
package uz.daymarket.rackcapture;

import android.content.Context;

import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShootingTest {
    static final String VERSION = "stationary-shooting-ab-v1";
    static final String[] VARIANTS = {"A", "B", "C"};

    /**
     * A task belongs to this experiment only if it is marked experimental and carries this exact
     * VERSION, so tasks of any other experiment id are ignored by the methods below.
     */
    static boolean supported(JSONObject task) {
        return Store.isExperiment(task) && VERSION.equals(task.optString("experiment_id"));
    }
    /**
     * The stored active task is handed out only while it still belongs to this version; otherwise
     * callers get null.
     */
    static JSONObject active(JSONObject root) {
        JSONObject task = root.optJSONObject("shooting_test_active");
        return supported(task) ? task : null;
    }

    /**
     * Returns true as soon as any draft of this experiment version has a count above zero.
     */
    static boolean hasPending(JSONObject root) {
        JSONObject drafts = Store.object(root, "drafts");
        Iterator<String> keys = drafts.keys();
        while (keys.hasNext()) {
            JSONObject draft = drafts.optJSONObject(keys.next());
            if (supported(draft) && Store.count(draft) > 0) return true;
        }
        return false;
    }

    /**
     * Lambdas cannot assign locals, so the result leaves the edit through a one-element array; it
     * stays null when no plan is saved and source is null.
     */
    static CapturePlan plan(Context context, String rack, CameraGeometry source) {
        CapturePlan[] result = new CapturePlan[1];
        Store.edit(context, root -> {
            JSONObject draft = Store.draft(root, rack);
            JSONObject profile = Store.object(draft, "capture_profile");
            JSONObject saved = draft.optJSONObject("stationary_plan");
            // On the first call with a camera, the plan is solved from the camera's fields of view
            // and the draft profile's distance and height, and the inputs and predictions are
            // stored in the draft.
            if (saved == null) {
                if (source == null) return;
                CapturePlan solved = CapturePlan.find(source.horizontalFov, source.verticalFov,
                        profile.getDouble("distance_m"), profile.getDouble("height_m"));
                saved = new JSONObject()
                        .put("version", StationaryCaptureGuide.VERSION)
                        .put("camera", source.json())
                        .put("yaw_deg", solved.yaw)
                        .put("pitch_deg", solved.pitch)
                        .put("distance_m", solved.distance)
                        .put("height_m", solved.height)
                        .put("predicted_front_plane_coverage", solved.coverage)
                        .put("predicted_min_adjacent_overlap", solved.overlap)
                        .put("predicted_margin_coverage", solved.marginCoverage)
                        .put("position_measured", false)
                        .put("photo_acceptance_test", false);
                draft.put("stationary_plan", saved);
            }
            // The plan is always rebuilt from the saved camera and position, not from source, so
            // later calls keep the same geometry even if a different camera is reported.
            JSONObject camera = saved.getJSONObject("camera");
            result[0] = CapturePlan.find(
                    camera.getDouble("horizontal_fov_deg"),
                    camera.getDouble("vertical_fov_deg"),
                    saved.getDouble("distance_m"), saved.getDouble("height_m"));
        });
        return result[0];
    }

    /**
     * Follows the same solve-once pattern as plan, but for the lower-shelf guide; on the first
     * solve the profile's distance is its only position input.
     */
    static LowerShelfCaptureGuide lowerPlan(Context context, String rack, CameraGeometry source) {
        LowerShelfCaptureGuide[] result = new LowerShelfCaptureGuide[1];
        Store.edit(context, root -> {
            JSONObject draft = Store.draft(root, rack);
            JSONObject profile = Store.object(draft, "capture_profile");
            JSONObject plan = draft.optJSONObject("lower_shelf_plan");
            if (plan == null) {
                if (source == null) return;
                LowerShelfCaptureGuide solved = new LowerShelfCaptureGuide(
                        source.horizontalFov, source.verticalFov,
                        profile.getDouble("distance_m"));
                plan = new JSONObject()
                        .put("version", LowerShelfCaptureGuide.VERSION)
                        .put("camera", source.json())
                        .put("yaw_deg", solved.yaw)
                        .put("downward_pitch_deg", solved.pitch)
                        .put("distance_m", solved.distance)
                        .put("target_height_m", solved.height)
                        .put("position_measured", false)
                        .put("photo_acceptance_test", false);
                draft.put("lower_shelf_plan", plan);
            }
            JSONObject camera = plan.getJSONObject("camera");
            // Unlike plan, the saved yaw and pitch are passed back as well, so the stored angles
            // are reused instead of being solved again.
            result[0] = new LowerShelfCaptureGuide(
                    camera.getDouble("horizontal_fov_deg"),
                    camera.getDouble("vertical_fov_deg"),
                    plan.getDouble("distance_m"),
                    plan.getDouble("target_height_m"),
                    plan.getDouble("yaw_deg"),
                    plan.getDouble("downward_pitch_deg"));
        });
        return result[0];
    }

    /**
     * Scans from the end so the newest pair for the rack wins; an empty object without an id means
     * none exists, which begin tests with has("id").
     */
    static JSONObject latest(JSONObject root, String rack) {
        JSONArray pairs = Store.array(root, "shooting_test_pairs");
        for (int i = pairs.length() - 1; i >= 0; i--)
            if (rack.equals(pairs.optJSONObject(i).optString("rack"))) return pairs.optJSONObject(i);
        return new JSONObject();
    }

    /**
     * Prefers the pair whose id is stored in shooting_test_pair, but only if it belongs to this
     * rack; otherwise it falls back to the rack's newest pair.
     */
    static JSONObject selected(JSONObject root, String rack) {
        JSONArray pairs = Store.array(root, "shooting_test_pairs");
        String selectedId = root.optString("shooting_test_pair");
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject pair = pairs.optJSONObject(i);
            if (selectedId.equals(pair.optString("id")) && rack.equals(pair.optString("rack")))
                return pair;
        }
        return latest(root, rack);
    }

    static String rack(String rawScan) {
        String value = Flow.rackFromBarcode(rawScan);
        // Accepts M1 to M5 followed by two dot-separated groups of 1 to 3 digits, for example
        // M1.01.01 or M3.2.140.
        if (!value.matches("M[1-5]\\.\\d{1,3}\\.\\d{1,3}"))
            throw new IllegalArgumentException("Введите стеллаж или код его ячейки, например M1.01.01");
        return value;
    }

    static JSONObject newPair(Context context, String rawRack, double distance) {
        String rack = rack(rawRack);
        // Exact double comparison is used, so 0.6 passes because it is the same value as 0.60,
        // while a computed 0.6000001 is rejected.
        if (distance != 0.60 && distance != 0.75 && distance != 0.90) {
            throw new IllegalArgumentException("Выберите расстояние 60, 75 или 90 см");
        }
        JSONObject[] result = new JSONObject[1];
        Store.edit(context, root -> {
            JSONObject pair = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("rack", rack).put("distance_m", distance).put("height_m", CapturePlan.HEIGHT)
                    .put("created_at", Instant.now().toString());
            JSONArray pairs = Store.array(root, "shooting_test_pairs");
            pairs.put(pair);
            root.put("shooting_test_pairs", pairs).put("shooting_test_rack", rack)
                    .put("shooting_test_distance", distance)
                    .put("shooting_test_pair", pair.getString("id"));
            // The new pair becomes the selected one, and any active variant is cleared so the next
            // capture starts against it.
            root.remove("shooting_test_active");
            // A copy is returned, so later changes by the caller do not touch the object held in
            // root.
            result[0] = new JSONObject(pair.toString());
        });
        return result[0];
    }

    static JSONObject begin(Context context, String rawRack, String variant, double distance) {
        String rack = rack(rawRack);
        if (!Arrays.asList(VARIANTS).contains(variant)) throw new IllegalArgumentException("Неизвестный вариант");
        // A pair is created the first time a rack is used; the store is read again afterwards so
        // validate sees the new pair.
        if (!latest(Store.read(context), rack).has("id")) newPair(context, rack, distance);
        // validate runs the checks against a separate read before the edit; the edit repeats them
        // on the root it actually changes.
        validate(Store.read(context), rack, variant, distance);
        JSONObject[] result = new JSONObject[1];
        Store.edit(context, root -> {
            if (root.has("editing_task"))
                throw new IllegalStateException("Сначала сохраните исправление обычного комплекта");
            JSONObject pair = selected(root, rack);
            JSONObject existing = pair.optJSONObject(variant);
            // The distance is fixed for each pair. With a pair at 0.75 and a request for 0.90, the
            // difference of 0.15 exceeds .001, and the message reports 75 см.
            if (Math.abs(distance - pair.getDouble("distance_m")) > .001)
                throw new IllegalStateException("Расстояние этого теста уже сохранено: "
                        + Math.round(pair.getDouble("distance_m") * 100)
                        + " см. Для другого расстояния нажмите «Новый тест»");
            // A reserved variant can be resumed; only queued or captured variants block a repeat,
            // which then needs a new pair.
            if (existing != null && existing.optString("status").matches("queued|captured"))
                throw new IllegalStateException("Этот вариант уже сохранён. Для повторения нажмите «Новый тест»");
            if (existing == null) {
                existing = new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("rack", rack)
                        .put("capture_mode", "experiment").put("capture_variant", variant)
                        .put("experiment_id", VERSION)
                        .put("experiment_session_id", pair.getString("id"))
                        .put("status", "reserved");
                JSONObject profile;
                // A uses the reference profile and B a stationary profile at the pair's distance.
                // C replaces that with a lower-shelf profile that embeds the reference profile and
                // names slots 2 and 3.
                if (variant.equals("A")) profile = Store.referenceProfile();
                else profile = new JSONObject()
                        .put("version", StationaryCaptureGuide.VERSION)
                        .put("frame_aspect", "3:4").put("rack_width_m", CapturePlan.RACK_WIDTH)
                        .put("rack_height_m", CapturePlan.RACK_HEIGHT).put("distance_m", pair.getDouble("distance_m"))
                        .put("height_m", CapturePlan.HEIGHT).put("position_measured", false)
                        .put("physically_calibrated", false).put("photo_acceptance_test", false)
                        .put("live_detection_used", false);
                if (variant.equals("C")) profile = new JSONObject()
                        .put("version", LowerShelfCaptureGuide.VERSION)
                        .put("frame_aspect", "3:4")
                        .put("upper_reference_profile", Store.referenceProfile())
                        .put("distance_m", pair.getDouble("distance_m"))
                        .put("target_lower_lens_height_m", LowerShelfCaptureGuide.HEIGHT)
                        .put("lower_slots", new JSONArray().put(2).put(3))
                        .put("rack_width_m", CapturePlan.RACK_WIDTH).put("rack_height_m", CapturePlan.RACK_HEIGHT)
                        .put("physically_calibrated", false).put("position_measured", false)
                        .put("photo_acceptance_test", false)
                        .put("live_detection_used", false);
                profile.put("variant_id", variant).put("test_version", VERSION);
                // The draft copies the task fields but gets its own UUID and links back through
                // task_id. It is stored in drafts under the task id, the same key RowRelease and
                // statusText use to find it.
                JSONObject draft = new JSONObject(existing.toString())
                        .put("id", UUID.randomUUID().toString())
                        .put("task_id", existing.getString("id"))
                        .put("client_created_at", Instant.now().toString())
                        .put("app_version", BuildConfig.VERSION_NAME).put("auto_submit", true)
                        .put("capture_profile", profile).put("photos", new JSONArray());
                JSONObject drafts = Store.object(root, "drafts");
                drafts.put(existing.getString("id"), draft);
                root.put("drafts", drafts);
                // The task is recorded both on the pair under its variant letter and in
                // experiment_tasks under its id.
                pair.put(variant, existing);
                JSONObject tasks = Store.object(root, "experiment_tasks");
                tasks.put(existing.getString("id"), existing);
                root.put("experiment_tasks", tasks);
            }
            // Whether the task is new or resumed, it becomes active, and its pair and rack become
            // the current selection.
            root.put("shooting_test_active", existing)
                    .put("shooting_test_rack", rack)
                    .put("shooting_test_pair", pair.getString("id"));
            result[0] = new JSONObject(existing.toString());
        });
        return result[0];
    }

    private static void validate(JSONObject root, String rack, String variant, double distance) {
        if (root.has("editing_task"))
            throw new IllegalStateException("Сначала сохраните исправление обычного комплекта");
        JSONObject pair = selected(root, rack);
        JSONObject existing = pair.optJSONObject(variant);
        // optDouble gives NaN for a pair without distance_m, and NaN compares false, so this
        // pre-check passes; the getDouble inside begin's edit throws instead.
        if (Math.abs(distance - pair.optDouble("distance_m")) > .001)
            throw new IllegalStateException("Расстояние этого теста уже сохранено: "
                    + Math.round(pair.optDouble("distance_m") * 100)
                    + " см. Для другого расстояния нажмите «Новый тест»");
        if (existing != null && existing.optString("status").matches("queued|captured"))
            throw new IllegalStateException("Этот вариант уже сохранён. Для повторения нажмите «Новый тест»");
    }

    /**
     * Updates every variant slot, in every pair, whose task has this id; any status other than
     * reserved also ends the active capture for that task.
     */
    static void status(JSONObject root, String taskId, String status) throws JSONException {
        JSONArray pairs = Store.array(root, "shooting_test_pairs");
        for (int p = 0; p < pairs.length(); p++)
            for (String variant : VARIANTS) {
                JSONObject task = pairs.getJSONObject(p).optJSONObject(variant);
                if (task != null && taskId.equals(task.optString("id"))) task.put("status", status);
            }
        JSONObject active = active(root);
        if (active != null && taskId.equals(active.optString("id")) && !status.equals("reserved"))
            root.remove("shooting_test_active");
    }

    /**
     * Queued and captured map to fixed labels; any other status, including reserved, shows the
     * draft's count out of 4 with a prompt to continue.
     */
    static String statusText(JSONObject root, JSONObject session, String variant) {
        JSONObject task = session.optJSONObject(variant);
        if (task == null) return "не снято";
        String status = task.optString("status");
        if (status.equals("captured")) return "принято сервером";
        if (status.equals("queued")) return "сохранено · отправляется";
        JSONObject draft = Store.draft(root, task.optString("id"));
        return Store.count(draft) + "/4 · продолжить";
    }
}
