/*
 * Walks through the shooting test screen that compares capture variants at one distance per pair.
 * Variant B must show the stationary guide, react to tilt set through Device, and reach the server
 * as an experiment capture marked B. A pair begun at 75 cm refuses a later variant at 60 cm and
 * leaves variant A not shot.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import uz.daymarket.rackcapture.device.Device;

public class ShootingFlowTest extends AppFlow {
    @Test
    public void variantBShowsTheStationaryGuideAimsAndIsSent() throws Exception {
        launch();
        signIn("ivan", "rack-1111");
        click("Тест съёмки");
        scan("M1.01.01");
        awaitText("Стеллаж M1.01.01");
        click("75 см");
        click("Новый тест");
        click("Снять B");
        awaitText("M1.01.01 · кадр 1 из 4 · Верх слева");
        JSONObject task = state().getJSONObject("shooting_test_active");
        // The stationary plan is written into the draft after the screen opens, so the test waits
        // for it before deriving the same plan itself.
        await(() -> Store.draft(state(), task.optString("id")).has("stationary_plan"));
        CapturePlan plan = ShootingTest.plan(activity, task.getString("id"), null);
        // The angle text for slot 0 must match what StationaryCaptureGuide derives from that plan.
        awaitText(StationaryCaptureGuide.angles(plan, 0));
        CaptureOverlay overlay = find(CaptureOverlay.class);
        assertTrue(overlay.stationaryGuide);
        // A level tilt starts aiming; a changed tilt must then change the yaw error, which shows
        // the overlay follows the device.
        Device.tilt(0, 0);
        await(() -> overlay.aiming);
        double before = overlay.yawError;
        Device.tilt(10, 0);
        await(() -> overlay.yawError != before);
        shoot("M1.01.01", 0, "Тест съёмки A/B/C");
        // Waits until the server has accepted variant B of the session selected for this rack.
        await(() -> ShootingTest.statusText(state(), ShootingTest.selected(state(), "M1.01.01"), "B")
                .equals("принято сервером"));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(server.dataDir().resolve("captures")
                .resolve(Store.array(state(), "history").getJSONObject(0).getString("id")).resolve("metadata.json"))));
        assertEquals("experiment", stored.getString("capture_mode"));
        assertEquals("B", stored.getString("capture_variant"));
    }

    @Test
    public void anotherDistanceThanThePairsIsRefused() throws Exception {
        launch();
        signIn("ivan", "rack-1111");
        click("Тест съёмки");
        scan("M1.01.01");
        click("75 см");
        click("Новый тест");
        click("60 см");
        click("Снять A");
        awaitText("Расстояние этого теста уже сохранено: 75 см");
        assertNotNull(find("A · пунктир по образцу: не снято"));
    }

}
