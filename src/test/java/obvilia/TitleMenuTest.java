/*
 * Drives the title menu through Phone and reads its fields back. It covers cursor wrap-around,
 * settings that come back after a restart, and record totals read from a hand-written save.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleMenuTest {
  @Test
  public void upAndDownMoveThroughTheMenuAndWrap() throws Exception {
    Phone phone = Phone.fresh().atMenu();
    phone.press(DOWN, Canvas.KEY_NUM8);
    assertEquals((byte) 2, phone.get("menuIndex"));
    // From index 2, three steps up pass 0 and wrap to 6. One DOWN from 6 wraps to 0, so the index
    // covers seven entries.
    phone.press(UP, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
    assertEquals((byte) 6, phone.get("menuIndex"));
    phone.press(DOWN);
    assertEquals((byte) 0, phone.get("menuIndex"));
  }

  @Test
  public void settingsToggleAndAreSavedForTheNextStart() throws Exception {
    Phone phone = Phone.fresh().atMenu().press(DOWN, DOWN, SELECT).waitScreen(12);
    phone.press(RIGHT, DOWN, LEFT, DOWN, SELECT, SOFT_RIGHT).waitScreen(9);
    Phone again = Phone.restart().atMenu();
    assertEquals(false, again.get("vibrationOn"));
    assertEquals(false, again.get("soundOn"));
    assertEquals(false, again.get("fenceOn"));
  }

  @Test
  public void recordShowsTheSavedTotalsAndScrolls() throws Exception {
    Phone.fresh();
    // This overwrites record 1 before the restart. The ninth, tenth and eleventh slash-separated
    // fields hold 7, 4 and 1234, which the test expects as the win, loss and metre totals.
    new RecordStorage("N30_EN_EURORACING").writeString("1/1/1/3/3/200/1/0/7/4/1234/Katy/Joy/LanGE/0/0/0/", 1);
    Phone phone = Phone.restart().atMenu().press(UP, UP, UP, UP, SELECT).waitScreen(13);
    assertEquals(7, phone.get("winCount"));
    assertEquals(4, phone.get("loseCount"));
    assertEquals(1234, phone.get("totalMeters"));
    // The scroll flags are checked only after a paint call.
    phone.paint();
    assertTrue((Boolean) phone.get("canScrollDown"));
    phone.press(DOWN).paint();
    assertEquals(1, phone.get("scrollY"));
    assertTrue((Boolean) phone.get("canScrollUp"));
  }
}
