/*
 * Checks how BarcodeInput turns typed or pasted text and hardware keys into scans. The field sits
 * in a bare activity, with listeners that record each submitted code in scanned and each reported
 * text in changed. The tests cover line breaks inside text, Enter presses, which keys hardware()
 * consumes, and the delayed auto-submit that fires only for the expected rack.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BarcodeInputRulesTest {
  /**
   * The last entry of changed is the most recent text reported by the field.
   */
  private final List<String> scanned = new ArrayList<>(), changed = new ArrayList<>();
  private final BarcodeInput input;

  /**
   * JUnit builds a new instance for each test, so every test starts with a fresh activity, field
   * and empty lists.
   */
  public BarcodeInputRulesTest() {
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    input = new BarcodeInput(activity.get(), scanned::add, changed::add);
    activity.get().setContentView(input);
    input.requestFocus();
    // Robolectric does not focus the window by itself; auto-submit needs window focus.
    activity.windowFocusChanged(true);
  }

  /**
   * Down time, event time and repeat count are all 0; the result says whether hardware() consumed
   * the event.
   */
  private boolean key(int action, int code, int meta) {
    return input.hardware(new KeyEvent(0, 0, action, code, 0, meta));
  }

  private static void idle(long ms) {
    // idleFor moves the paused looper's clock forward and runs any delayed posts that fall due
    // within that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void lineBreakInTextSubmitsCodeBeforeIt() {
    // The code before the break is submitted, and the field ends up empty, so the "B" after the
    // break is dropped.
    input.getText().append("M1.01.01\r\nB");
    assertEquals(List.of("M1.01.01"), scanned);
    assertEquals("", input.getText().toString());
    assertEquals("", changed.get(changed.size() - 1));
    // Whitespace followed by a newline submits nothing, and the count stays at 1.
    input.getText().append("  \n");
    assertEquals(1, scanned.size());
  }

  @Test
  public void hardwareEnterSubmitsOncePerPress() {
    input.setText("M1");
    // Key-up and auto-repeat are consumed without submitting.
    assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    // The last argument is repeat count 1, an auto-repeat, which is consumed without a second
    // submit.
    assertTrue(input.hardware(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1)));
    assertTrue(scanned.isEmpty());
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
    assertEquals(List.of("M1"), scanned);
  }

  @Test
  public void hardwareInsertsPrintableKeysAndReturnsOthers() {
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1, 0));
    assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1, 0));
    // This constructor makes an ACTION_MULTIPLE event that carries ".01"; it is inserted, so "1"
    // becomes "1.01".
    assertTrue(input.hardware(new KeyEvent(0, ".01", 0, 0)));
    // Ctrl+V and arrow keys return false, which leaves them to normal handling and leaves the text
    // unchanged.
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON));
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
    assertEquals("1.01", input.getText().toString());
    assertTrue(scanned.isEmpty());
  }

  @Test
  public void autoSubmitOnlyForTheExpectedRackAfterTheDelay() {
    input.enableAutoSubmit("M1.01.01", () -> true);
    input.setText("M1.01.02.1.1");
    idle(3000);
    assertTrue(scanned.isEmpty());
    input.setText("M1.01.01.1.1");
    // Nothing fires 50 ms before the delay ends; the next 100 ms cross it, and only the matching
    // code is submitted.
    idle(BarcodeInput.AUTO_SUBMIT_DELAY_MS - 50);
    assertTrue(scanned.isEmpty());
    idle(100);
    assertEquals(List.of("M1.01.01.1.1"), scanned);
  }
}
