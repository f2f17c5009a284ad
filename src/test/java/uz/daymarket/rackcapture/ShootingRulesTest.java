/*
 * Unit tests for ShootingTest, CapturePlan and the capture guides, run under Robolectric with
 * StoreRulesTest's ctx, read and refused helpers. They cover rack and distance checks, and how
 * begin reserves, resumes and refuses variants of a pair. They also cover the status text per
 * variant and the geometry: a plan search over yaw and pitch, the lines the stationary and
 * lower-shelf guides draw, and clipping of segments behind the camera.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static uz.daymarket.rackcapture.StoreRulesTest.*;

import java.util.List;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShootingRulesTest {
  private static final String R = "M1.01.01";

  @Test
  public void rackAndDistanceAreChecked() {
    assertEquals(R, ShootingTest.rack("\u041c1.01.01.2.3"));
    String hint = "Введите стеллаж или код его ячейки";
    // M6.01.01 and a code with a four-digit middle part are both refused with the same hint.
    refused(() -> ShootingTest.rack("M6.01.01"), hint);
    refused(() -> ShootingTest.rack("M1.1234.01"), hint);
    // 0.5, 0.7 and 1.0 m are all refused, and no shooting_test_pairs entry is left in the state.
    for (double distance : new double[]{0.5, 0.7, 1.0})
      refused(() -> ShootingTest.newPair(ctx(), R, distance), "Выберите расстояние");
    assertFalse(read().has("shooting_test_pairs"));
  }

  @Test
  public void beginCreatesResumesAndRefusesVariants() throws Exception {
    // Beginning variant A at 0.75 m reserves a task, makes it the active one and gives its draft
    // the observed-frame guide profile.
    JSONObject a = ShootingTest.begin(ctx(), R, "A", 0.75);
    String id = a.getString("id");
    JSONObject state = read();
    assertEquals("reserved", a.getString("status"));
    assertEquals(id, state.getJSONObject("shooting_test_active").getString("id"));
    JSONObject profile = Store.draft(state, id).getJSONObject("capture_profile");
    assertEquals("observed-frame-guides-v1", profile.getString("version"));
    assertEquals("A", profile.getString("variant_id"));

    // Beginning the same variant again resumes the reserved task under the same id.
    assertEquals(id, ShootingTest.begin(ctx(), R, "A", 0.75).getString("id"));
    // Once the pair's distance is stored as 0.75, a variant at 0.60 is refused, and D is not a
    // known variant.
    refused(() -> ShootingTest.begin(ctx(), R, "B", 0.60), "Расстояние этого теста уже сохранено: 75");
    refused(() -> ShootingTest.begin(ctx(), R, "D", 0.75), "Неизвестный вариант");

    // Marking the task queued clears the active task, after which variant A can no longer be begun
    // for this pair.
    Store.edit(ctx(), s -> ShootingTest.status(s, id, "queued"));
    assertFalse(read().has("shooting_test_active"));
    refused(() -> ShootingTest.begin(ctx(), R, "A", 0.75), "Этот вариант уже сохранён");

    // Variant C gets the lower-shelf profile: lens at 0.60 m for slots 2 and 3, at the pair's 0.75
    // m distance.
    JSONObject c = ShootingTest.begin(ctx(), R, "C", 0.75);
    JSONObject lower = Store.draft(read(), c.getString("id")).getJSONObject("capture_profile");
    assertEquals(LowerShelfCaptureGuide.VERSION, lower.getString("version"));
    assertEquals(0.60, lower.getDouble("target_lower_lens_height_m"), 0);
    assertEquals("[2,3]", lower.getJSONArray("lower_slots").toString());
    assertEquals(0.75, lower.getDouble("distance_m"), 0);
  }

  @Test
  public void statusTextFollowsTheVariantTask() throws Exception {
    JSONObject root = new JSONObject().put("drafts", new JSONObject().put("r",
        new JSONObject().put("photos", new JSONArray().put(1).put(2))));
    JSONObject session = new JSONObject()
        .put("A", new JSONObject().put("id", "q").put("status", "queued"))
        .put("B", new JSONObject().put("id", "c").put("status", "captured"))
        .put("C", new JSONObject().put("id", "r").put("status", "reserved"));
    // Queued reads as saved and sending, captured as accepted by the server, and reserved as the
    // draft's photo count out of 4 (two photos give 2/4); a variant with no entry reads as not
    // shot.
    assertEquals("сохранено · отправляется", ShootingTest.statusText(root, session, "A"));
    assertEquals("принято сервером", ShootingTest.statusText(root, session, "B"));
    assertEquals("2/4 · продолжить", ShootingTest.statusText(root, session, "C"));
    assertEquals("не снято", ShootingTest.statusText(root, new JSONObject(), "A"));
  }

  @Test
  public void planCoversTheRackWithinTheSearchGrid() {
    // The first two arguments are validated as the camera field and the last two as its position:
    // a field value of 20 or a position of 0.3 is refused below.
    CapturePlan plan = CapturePlan.find(64.4, 80, 0.75, 1.15);
    // The chosen angles lie in the search grid, yaw 12 to 46 and pitch 16 to 48, and at least
    // 99.5% of the rack is covered.
    assertTrue(plan.yaw >= 12 && plan.yaw <= 46 && plan.pitch >= 16 && plan.pitch <= 48);
    assertTrue("coverage " + plan.coverage, plan.coverage >= .995);
    refused(() -> CapturePlan.find(20, 80), "Invalid camera field");
    refused(() -> CapturePlan.find(64.4, 80, 0.3, 1.15), "Invalid camera position");

    long yaw = Math.round(plan.yaw), pitch = Math.round(plan.pitch);
    // Slot 0 turns left and up and slot 2 right and down, each by the plan's yaw and pitch rounded
    // to whole degrees.
    assertEquals("Влево " + yaw + "° · вверх " + pitch + "°", StationaryCaptureGuide.angles(plan, 0));
    assertEquals("Вправо " + yaw + "° · вниз " + pitch + "°", StationaryCaptureGuide.angles(plan, 2));
    for (int slot = 0; slot < 4; slot++) {
      List<double[]> lines = StationaryCaptureGuide.lines(plan, slot);
      // One upright, then three beams, all inside the frame from this position.
      assertEquals(4, lines.size());
      // Index 4 of a line gives its kind, 0 for the first line and 1 for the last; indices 0 to 3
      // must lie within 0 to 1, with a 1e-6 margin.
      assertEquals(0, lines.get(0)[4], 0);
      assertEquals(1, lines.get(3)[4], 0);
      for (double[] line : lines)
        for (int i = 0; i < 4; i++) assertTrue(line[i] > -1e-6 && line[i] < 1 + 1e-6);
    }
  }

  @Test
  public void lowerShelfGuideChecksRangesAndSlots() {
    LowerShelfCaptureGuide guide = new LowerShelfCaptureGuide(64.4, 80, 0.75);
    // Slot 2's yaw is atan2(0.375, 0.75), about 26.6 degrees; slot 3 uses the negated yaw field
    // and slot 2 the negated pitch field.
    assertEquals(Math.toDegrees(Math.atan2(0.375, 0.75)), guide.yaw(2), 1e-9);
    assertEquals(-guide.yaw, guide.yaw(3), 0);
    assertEquals(-guide.pitch, guide.pitch(2), 0);
    // Asking for the yaw of slot 1 or the lines of slot 0 is refused as not a bottom view.
    refused(() -> guide.yaw(1), "Expected a bottom view");
    refused(() -> guide.lines(0), "Expected a bottom view");
    String invalid = "Invalid lower shelf";
    // A 0.3 m distance and both six-argument forms shown are refused as an invalid lower shelf.
    refused(() -> new LowerShelfCaptureGuide(64.4, 80, 0.3), invalid);
    refused(() -> new LowerShelfCaptureGuide(64.4, 80, 0.75, 0.6, 20, 23), invalid);
    refused(() -> new LowerShelfCaptureGuide(64.4, 80, 0.75, 1.2, 20, 5), invalid);

    // Slot 1 gets the upper-shelf instruction of variant C, while slots 2 and 3 tell the worker to
    // lower the lens to about 60 cm.
    assertTrue(LowerShelfCaptureGuide.instruction(1).startsWith("C · Верхние"));
    for (int slot : new int[]{2, 3})
      assertTrue(LowerShelfCaptureGuide.instruction(slot).startsWith("C · Опустите объектив примерно до 60"));
  }

  /** Segment at eye height from x0,z0 to x1,z1, camera level at z 0.75 looking at the rack. */
  private static double[] segment(double x0, double z0, double x1, double z1) {
    return CaptureGuide.segment(new double[]{x0, 1.15, z0}, new double[]{x1, 1.15, z1}, 60, 80, 0, 0, 0.75, 1.15);
  }

  @Test
  public void clippingDropsSegmentsBehindTheCamera() {
    // A segment at z 2 lies behind a camera at 0.75 that faces the rack at z 0, so nothing is
    // drawn.
    assertNull(segment(-0.1, 2, 0.1, 2));
    double[] front = segment(-0.1, 0, 0.1, 0);
    // Straight ahead at lens height the segment sits at the vertical centre 0.5, and its ends are
    // symmetric about the horizontal centre, so their x values sum to 1.
    assertEquals(0.5, front[1], 1e-9);
    assertEquals(1, front[0] + front[2], 1e-9);
    // A segment running behind the camera is cut at the near plane, not wrapped around.
    assertEquals(0.5, segment(0, 0, 0, 2)[2], 1e-6);
  }
}
