/*
 * Covers taking a row and opening the camera for its first rack. Taking row M1.01 stores a batch
 * of six tasks, and a second worker logging in through Api.call gets 409 for the same row.
 * Scanning a cell of the wrong rack shows a refusal and creates no draft. A cell of the expected
 * rack opens frame 1 of 4 with a draft carrying the empirical guide profile. When the server takes
 * the batch back, a pause and resume makes the app drop it and show the admin notice.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RowsReadyTest extends AppFlow {
    @Test
    public void takingARowKeepsTheBatchAndAnotherWorkerIsRefused() throws Exception {
        takeRow();
        JSONObject batch = state().getJSONObject("batch");
        assertEquals("M1.01", batch.getString("row"));
        assertEquals(6, batch.getJSONArray("tasks").length());
        assertEquals(6, state().getJSONObject("counts").getInt("M1.01"));
        click("На главную");
        assertNotNull(find("Снято: 0 · пропущено: 0 · осталось: 6"));
        assertNotNull(find("На телефоне: 0 · автоматическая отправка"));
        JSONObject olga = Api.call(new JSONObject().put("server", server.url()), "POST", "/v1/login",
                new JSONObject().put("login", "olga").put("password", "rack-2222").put("device", "d2"));
        try {
            Api.call(olga.put("server", server.url()), "POST", "/v1/rows/M1.01/batch", new JSONObject());
            // Reaching this line means the second take succeeded, which the test treats as a
            // failure.
            throw new AssertionError("taken twice");
        } catch (Api.Failure refused) {
            assertEquals(409, refused.code);
        }
    }

    @Test
    public void scanningAnotherRackIsRefusedAndTheRightOneOpensTheCamera() throws Exception {
        takeRow();
        // A full cell code of the neighbouring rack is scanned; only its rack part is compared
        // with the expected rack.
        scan("M1.01.02.2.3");
        assertNotNull(find("Это стеллаж M1.01.02. Нужен стеллаж M1.01.01."));
        assertEquals(0, Store.object(state(), "drafts").length());
        scan("M1.01.01.2.3");
        awaitText("M1.01.01 · кадр 1 из 4");
        String task = state().getString("verified");
        JSONObject draft = Store.draft(state(), task);
        assertEquals("M1.01.01", draft.getString("rack"));
        assertEquals(EmpiricalCaptureGuide.VERSION, draft.getJSONObject("capture_profile").getString("version"));
    }

    @Test
    public void aBatchTheServerTookBackShowsTheAdminNotice() throws Exception {
        takeRow();
        server.takeBack(state().getJSONObject("batch").getString("id"));
        // Pausing and resuming the activity gives the app a chance to learn from the server that
        // the batch is gone.
        controller.pause().resume();
        await(() -> !state().has("batch"));
        activity.show("home");
        assertNotNull(find("Администратор вернул задание в очередь"));
        assertTrue(state().has("assignment_change"));
    }
}
