/*
 * Pressing UP then SELECT on the title menu must end the MIDlet; the half-second sleep gives it
 * time to stop.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitGameEndsTheMidlet() throws Exception {
    Phone.boot().atMenu().press(UP, SELECT);
    Thread.sleep(500);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
