/*
 * Exercises the garage reached from the title, its tune-up and car-buying screens, and the title
 * cheats, all on fresh saves. The tests read and set canvas fields by reflection and restart to
 * check what the save keeps.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GarageTest {
  static Phone garage() throws Exception {
    return Phone.fresh().atMenu().press(SELECT).waitScreen(17);
  }

  static int[] installed(Phone phone) throws Exception {
    return (int[]) phone.get("installedLevels");
  }

  @Test
  public void garageMenuStopsAtItsEndsOpensItsScreensAndGoesBack() throws Exception {
    // UP on entry 0 and a third DOWN do not go past the ends, so the menu does not wrap. Entry 2
    // opens screen 2, entry 1 opens 18, and SOFT_RIGHT goes back each time.
    Phone phone = garage().press(UP);
    assertEquals(0, phone.get("garageIndex"));
    phone.press(DOWN, DOWN, DOWN);
    assertEquals(2, phone.get("garageIndex"));
    phone.press(SELECT).waitScreen(2).press(SOFT_RIGHT).waitScreen(17);
    phone.press(UP, SELECT).waitScreen(18).press(SOFT_RIGHT).waitScreen(17);
    phone.press(SOFT_RIGHT).waitScreen(9);
  }

  @Test
  public void tuneUpBuysAnAffordableHigherLevelAndRefusesADearOne() throws Exception {
    Phone phone = garage().press(DOWN, SELECT).waitScreen(18);
    // The first choice costs more than the money held, so the screen stays on 18. The second goes
    // through screen 30 and leaves 50 money with level 1 in the fourth slot.
    phone.press(DOWN, DOWN, RIGHT, SELECT);
    assertEquals(18, phone.get("screen"));
    phone.press(DOWN, RIGHT, SELECT).waitScreen(30).press(SELECT).waitScreen(18);
    assertEquals(50, phone.get("money"));
    assertArrayEquals(new int[] {0, 0, 0, 1}, installed(phone));
    // The 1000 added by 7 then * is missing after the restart, while the bought level is kept.
    phone.press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    assertEquals(1050, phone.get("money"));
    Phone again = Phone.restart();
    assertEquals(50, again.get("money"));
    assertArrayEquals(new int[] {0, 0, 0, 1}, installed(again));
  }

  @Test
  public void buyCarRefusesLockedAndDearCarsAndSwitchesToABoughtOne() throws Exception {
    Phone phone = garage().press(DOWN, DOWN, SELECT).waitScreen(2);
    phone.press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    assertEquals(5200, phone.get("money"));
    // SELECT on the first car shown does not open the confirmation.
    phone.press(SELECT);
    assertFalse((Boolean) phone.get("confirmMode"));
    // 7 then * on the title marks team 0 beaten before the second visit, after which the car two
    // steps right can be confirmed.
    phone.press(SOFT_RIGHT).waitScreen(17).press(SOFT_RIGHT).waitScreen(9).press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    phone.press(SELECT).waitScreen(17).press(SELECT).waitScreen(2).press(RIGHT, RIGHT, SELECT);
    assertTrue((Boolean) phone.get("confirmMode"));
    // Set by hand so that the check below proves buying a car clears every installed level.
    installed(phone)[0] = 1;
    phone.press(SELECT);
    assertEquals(5200 - 1250, phone.get("money"));
    assertEquals(2, phone.get("carLevel"));
    assertArrayEquals(new int[4], installed(phone));
    // With only 1000 money, the next car is refused without a confirmation.
    phone.set("money", 1000);
    phone.press(RIGHT, SELECT);
    assertFalse((Boolean) phone.get("confirmMode"));
    Phone again = Phone.restart();
    assertEquals(2, again.get("carLevel"));
    assertEquals("V6", ((CarConfig) again.get("activeCar")).name);
  }

  @Test
  public void titleCheatsMarkAndClearTheTeamsDrivers() throws Exception {
    Phone phone = Phone.fresh().atMenu().press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    assertArrayEquals(new boolean[] {true, true, true}, ((boolean[][]) phone.get("defeated"))[0]);
    phone.press(Canvas.KEY_NUM7, Canvas.KEY_POUND);
    assertArrayEquals(new boolean[] {false, false, false}, ((boolean[][]) phone.get("defeated"))[0]);
  }
}
