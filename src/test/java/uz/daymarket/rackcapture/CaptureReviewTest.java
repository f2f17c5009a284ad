/*
 * Drives the capture screen end to end through the AppFlow helpers: a row is taken, a rack is
 * scanned, and the pictures queued on ShadowImageCapture.next are what the camera returns, in
 * queue order. The first test checks that a blurred frame is refused without storing anything, and
 * that four accepted frames are saved with matching hashes and quality flags before the next rack
 * is offered. The second test builds a complete four-photo draft through Store and CaptureDraft
 * without the camera. It then opens the review, waits for its pair check, views one photo, retakes
 * one slot and sends.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import uz.daymarket.rackcapture.device.ShadowImageCapture;

public class CaptureReviewTest extends AppFlow {
    @Test
    public void fourShotsWithABlurredRetakeAreQueuedAndTheNextRackFollows() throws Exception {
        takeRow();
        scan("M1.01.01");
        // The blurred picture is queued first so the first shutter press gets it; the four sharp
        // shots follow for slots 0 to 3.
        ShadowImageCapture.next.add(shot("blurred.jpg"));
        for (int slot = 0; slot < 4; slot++) ShadowImageCapture.next.add(shot("shot_" + slot + ".jpg"));
        awaitText("M1.01.01 · кадр 1 из 4");
        assertNotNull(find("Совместите левую стойку с голубым пунктиром"));
        click("Снять");
        // A refused frame must leave the draft of the verified task empty, so the count stays 0.
        awaitText("Фото смазано");
        assertEquals(0, Store.count(Store.draft(state(), state().getString("verified"))));
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        JSONObject capture = state().getJSONObject("last_saved_capture");
        JSONArray photos = capture.getJSONArray("photos");
        for (int slot = 0; slot < 4; slot++) {
            JSONObject photo = photos.getJSONObject(slot);
            // Each saved photo's sha256 must equal a fresh hash of the file at its path, so the
            // stored path and hash refer to the same bytes.
            assertEquals(Api.sha(new File(photo.getString("path"))), photo.getString("sha256"));
            assertTrue(photo.getJSONObject("quality").getBoolean("technical_pass"));
            assertTrue(photo.getDouble("taken_at") > 0);
        }
        // In this flow the pair check is not run on the phone; the saved capture only records that
        // it is left to the server.
        assertEquals("deferred_to_server", capture.getJSONObject("pair_check").getString("status"));
        // Either outcome passes because the upload may or may not have finished by now: the
        // capture is still pending or has already moved into history.
        assertTrue(UploadWakeWorker.pending(state()) || Store.array(state(), "history").length() == 1);
    }

    @Test
    public void reviewChecksTheStructureOpensAPhotoAndRetakesOneSlot() throws Exception {
        takeRow();
        JSONObject task = Store.task(state());
        Store.initDraft(activity, task);
        String taskId = task.getString("id");
        String draftId = Store.draft(state(), taskId).getString("id");
        // Copies of the test shots are written under files/set/ and saved as slots 0 to 3, each
        // with its hash and a taken_at of 1.0.
        for (int slot = 0; slot < 4; slot++) {
            File file = new File(activity.getFilesDir(), "set/" + slot + ".jpg");
            file.getParentFile().mkdirs();
            Files.copy(shot("shot_" + slot + ".jpg").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            CaptureDraft.save(activity, taskId, draftId, slot, new JSONObject().put("path", file.toString())
                    .put("sha256", Api.sha(file)).put("taken_at", 1.0));
        }
        activity.review(taskId);
        // The pair check appears in the draft only after the review has computed it, so the test
        // polls for the key before reading it.
        await(() -> Store.draft(state(), taskId).has("pair_check"));
        JSONObject draft = Store.draft(state(), taskId);
        // The stored pair_check_key must equal the key derived from the current draft, which ties
        // the check to these exact photos.
        assertEquals(CaptureDraft.checkKey(draft), draft.getString("pair_check_key"));
        JSONObject check = draft.getJSONObject("pair_check");
        assertEquals(4, check.getJSONArray("frames").length());
        assertEquals("anchors_found", check.getJSONArray("frames").getJSONObject(0).getString("status"));
        awaitText("Совмещено пар: " + check.getInt("linked_pairs") + " из 4");

        View thumb = find("Верх справа");
        android.view.ViewGroup cell = (android.view.ViewGroup) thumb.getParent();
        // In a thumbnail cell, child 1 opens the photo full size; the top-right cell is slot 1,
        // shown as frame 2 of 4.
        assertTrue(cell.getChildAt(1).performClick());
        awaitText("Кадр 2 из 4");
        assertNotNull(find(ZoomPhotoView.class));
        click("Закрыть");

        // The retake frame is queued before the retake button is pressed so the camera has a
        // picture for slot 1.
        ShadowImageCapture.next.add(shot("shot_1.jpg"));
        cell = (android.view.ViewGroup) find("Верх справа").getParent();
        assertTrue(cell.getChildAt(cell.getChildCount() - 1).performClick());
        awaitText("M1.01.01 · кадр 2 из 4");
        click("Снять");
        awaitText("Проверка · M1.01.01");
        draft = Store.draft(state(), taskId);
        // After the retake, slot 1 must point at a new file instead of the copied set/1.jpg.
        assertFalse(draft.getJSONArray("photos").getJSONObject(1).getString("path").endsWith("set/1.jpg"));
        click("Отправить");
        await(() -> Store.queued(state()) == 1 || Store.array(state(), "history").length() == 1);
        // Once the capture is sent, the current task moves on to the next rack, M1.01.02.
        assertEquals("M1.01.02", Store.task(state()).getString("rack"));
    }

}
