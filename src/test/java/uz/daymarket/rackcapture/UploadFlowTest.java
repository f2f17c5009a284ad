/*
 * Runs whole flows through AppFlow against a CaptureServer. takeRow, scan, shoot and click drive
 * the phone's screens, state() reads the phone's stored JSON, and serverState() reads the server's
 * batches. The flows cover skipping and undo, uploading with photo hashes while the server stops
 * and restarts, finishing a row, and an expired token.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import uz.daymarket.rackcapture.server.CaptureServer;

public class UploadFlowTest extends AppFlow {
    /**
     * Searches only the last batch in the server's list and throws AssertionError naming the rack
     * when no task matches.
     */
    private JSONObject serverTask(String rack) throws Exception {
        JSONArray batches = serverState().getJSONArray("batches");
        JSONArray tasks = batches.getJSONObject(batches.length() - 1).getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) if (rack.equals(tasks.getJSONObject(i).getString("rack"))) return tasks.getJSONObject(i);
        throw new AssertionError(rack);
    }

    @Test
    public void skipCanBeUndoneAndAConfirmedSkipReachesTheServer() throws Exception {
        takeRow();
        click("Пропустить стеллаж");
        // Item 1 picks the second skip reason; the banner names it, and the next rack is shown
        // while the skip is pending.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        awaitText("Пропуск M1.01.01: " + MainActivity.SKIP_REASONS[1]);
        assertNotNull(find("Стеллаж M1.01.02"));
        // Undo returns to the skipped rack and puts its task back to reserved.
        click("Отменить");
        awaitText("Стеллаж M1.01.01");
        assertEquals("reserved", Store.task(state()).getString("status"));
        click("Пропустить стеллаж");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        click("Подтвердить");
        // Waits for the server to mark the rack skipped; errors while reading the server state
        // count as not yet.
        await(() -> {
            try {
                return "skipped".equals(serverTask("M1.01.01").optString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(MainActivity.SKIP_REASONS[0], serverTask("M1.01.01").getString("reason"));
        // The confirmed skip leaves the phone's queue once the server has it.
        await(() -> Store.queued(state()) == 0);
    }

    @Test
    public void aCaptureIsUploadedWithItsHashesAndWaitsWhileTheServerIsDown() throws Exception {
        takeRow();
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        await(() -> Store.array(state(), "history").length() == 1);
        JSONObject record = Store.array(state(), "history").getJSONObject(0);
        Path stored = server.dataDir().resolve("captures").resolve(record.getString("id"));
        // For each of the four slots, the hash recorded in history must equal the hash of the file
        // the server stored as photo_<slot>.jpg.
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(record.getJSONArray("photos").getJSONObject(slot).getString("sha256"),
                    Api.sha(stored.resolve("photo_" + slot + ".jpg").toFile()));
        }
        assertEquals("captured", serverTask("M1.01.01").getString("status"));
        assertEquals("captured", state().getJSONObject("batch").getJSONArray("tasks").getJSONObject(0).getString("status"));
        click("На главную");
        awaitText("На телефоне: 0 · автоматическая отправка");

        // Port and data directory are saved so the restarted server answers at the same address
        // with the same data.
        int port = server.port();
        Path data = server.dataDir();
        server.stop();
        click("Продолжить съёмку");
        scan("M1.01.02");
        shoot("M1.01.02", 0, "Стеллаж M1.01.03");
        // upload_network_retry_at appears once an upload fails on the network.
        await(() -> state().has("upload_network_retry_at"));
        click("На главную");
        awaitText("Ждём связь · фото сохраняются на телефоне");
        // The server restarts with its old data, and the manual retry sends the waiting capture.
        server = CaptureServer.start(data, port);
        click("Повторить отправку");
        await(() -> Store.array(state(), "history").length() == 2);
        assertEquals("captured", serverTask("M1.01.02").getString("status"));
    }

    @Test
    public void finishingTheRowReleasesItOnceTheQueueIsEmpty() throws Exception {
        takeRow();
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Стеллаж M1.01.02");
        click("На главную");
        click("Завершить ряд");
        // Confirms the finish dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        awaitText("Ряд завершён");
        assertNotNull(find("Ряд M1.01 завершён. Принято сервером: 1 · осталось на телефоне: 0"));
        JSONArray batches = serverState().getJSONArray("batches");
        assertEquals("released", batches.getJSONObject(0).getString("state"));
        assertTrue(!state().has("batch") && !RowRelease.pending(state()));
        click("К выбору ряда");
        // Back at the row list, the row shows 5 of 6 racks free after one rack was captured.
        awaitText("M1.01 · свободно 5 из 6");
    }

    @Test
    public void anExpiredTokenBringsTheSetupScreenBack() throws Exception {
        takeRow();
        // An unknown token makes the upload fail on authorization, which must bring the sign-in
        // screen back.
        Store.edit(activity, s -> s.put("token", "expired"));
        scan("M1.01.01");
        shoot("M1.01.01", 0, "Нужен повторный вход");
        assertTrue(state().optBoolean("auth_required"));
        assertNotNull(find("Войти"));
    }
}
