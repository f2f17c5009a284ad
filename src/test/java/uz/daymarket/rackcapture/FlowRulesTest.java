/*
 * Checks the string rules in Flow: rackFromBarcode takes the rack from a bare rack or a full cell
 * code after normalizing case, Cyrillic М and whitespace, and matches accepts a scan only when it
 * yields the rack that was typed.
 */
package uz.daymarket.rackcapture;

import static org.junit.Assert.*;

import org.junit.*;

public class FlowRulesTest {
  @Test
  public void cellCodeYieldsItsRack() {
    assertEquals("M1.01.01", Flow.rackFromBarcode("M1.01.01.2.3"));
    assertEquals("M1.01.01", Flow.rackFromBarcode("M1.01.01"));
    // Cyrillic М in either case, whitespace anywhere (also no-break space).
    assertEquals("M12.3.45", Flow.rackFromBarcode(" \u043c12.3.\u00a045 .6.7\n"));
    assertEquals("M1.01.01", Flow.rackFromBarcode("\u041c1.01.01"));
    // A four-part code is neither a bare rack nor a full cell code, so the result is empty.
    assertEquals("", Flow.rackFromBarcode("M1.01.01.2"));
    assertEquals("", Flow.rackFromBarcode("X1.01.01"));
    assertEquals("", Flow.rackFromBarcode(null));
    assertEquals("", Flow.normalize(null));
  }

  @Test
  public void scanMatchesOnlyTheBareTypedRack() {
    assertTrue(Flow.matches("M1.01.01.2.3", "M1.01.01"));
    assertTrue(Flow.matches("\u041c1.01.01.2.3", " m1.01.01 "));
    assertFalse(Flow.matches("M1.01.02.2.3", "M1.01.01"));
    // Typing the full cell code is refused; only the bare rack counts as the typed value.
    assertFalse(Flow.matches("M1.01.01.2.3", "M1.01.01.2.3"));
    assertFalse(Flow.matches("garbage", ""));
  }
}
