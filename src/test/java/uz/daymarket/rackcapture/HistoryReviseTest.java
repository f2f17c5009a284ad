/*
 * Covers reopening a sent capture from the history screen. The first test deletes one stored photo
 * and expects opening the record to bring the file back with its original hash. It then retakes
 * slot 2 and checks that the server's metadata links the revision to the earlier capture and lists
 * only that slot as changed. The second test stops the server so the capture stays queued, copies
 * that queue entry into history, and expects a revise attempt to be refused with a wait message.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import uz.daymarket.rackcapture.device.ShadowImageCapture;

public class HistoryReviseTest extends AppFlow {
    @Test
    public void aMissingPhotoComesBackAndARevisionSupersedesTheCapture() throws Exception {
        takeRow();
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        await(() -> Store.array(state(), "history").length() == 1);
        JSONObject record = Store.array(state(), "history").getJSONObject(0);
        File lost = new File(record.getJSONArray("photos").getJSONObject(1).getString("path"));
        assertTrue(lost.delete());

        click("На главную");
        click("История");
        click("M1.01.01 · ");
        // Opening the record restores the deleted file; the test polls until it exists, then
        // compares its hash with the one recorded at capture time.
        await(lost::isFile);
        assertEquals(record.getJSONArray("photos").getJSONObject(1).getString("sha256"), Api.sha(lost));

        click("Исправить");
        awaitText("Проверка · M1.01.01");
        ShadowImageCapture.next.add(shot("shot_2.jpg"));
        // Bottom right is slot 2, shown as frame 3 of 4, and the last child of its cell is the
        // retake button.
        ViewGroup cell = (ViewGroup) find("Низ справа").getParent();
        assertTrue(cell.getChildAt(cell.getChildCount() - 1).performClick());
        awaitText("M1.01.01 · кадр 3 из 4");
        click("Снять");
        awaitText("Проверка · M1.01.01");
        click("Отправить");
        await(() -> Store.array(state(), "history").length() == 2);
        JSONObject revision = Store.array(state(), "history").getJSONObject(1);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(server.dataDir().resolve("captures")
                .resolve(revision.getString("id")).resolve("metadata.json"))));
        assertEquals(record.getString("id"), stored.getString("supersedes"));
        // Only the retaken slot, index 2, is listed as changed in the revision's metadata.
        assertEquals(new JSONArray().put(2).toString(), stored.getJSONArray("changed_slots").toString());
        assertEquals("complete", serverState().getJSONObject("captures").getJSONObject(revision.getString("id"))
                .getString("status"));
    }

    @Test
    public void revisingWhileTheRackIsStillQueuedSaysToWait() throws Exception {
        takeRow();
        // With the server stopped the capture cannot upload, so it stays in the queue.
        server.stop();
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        JSONObject queued = Store.array(state(), "queue").getJSONObject(0);
        // The queued entry is put into history so the history screen lists a rack that is still
        // waiting to be sent.
        Store.edit(activity, s -> s.put("history", new JSONArray().put(queued)));
        click("На главную");
        click("История");
        click("M1.01.01 · ");
        click("Исправить");
        awaitText("Дождитесь отправки этого стеллажа");
    }
}
