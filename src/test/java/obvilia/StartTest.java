/*
 * Boots with no save, expects screen 0, then expects 11 records in the save store after reaching
 * the menu.
 */
package obvilia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstStartShowsSplashThenMenuAndCreatesTheSave() throws Exception {
    Phone phone = Phone.boot();
    assertEquals(0, phone.get("screen"));
    phone.atMenu();
    assertEquals(11, new RecordStorage("N30_EN_EURORACING").getRecordCount());
  }
}
