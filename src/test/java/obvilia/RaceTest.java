/*
 * Drives races on fresh saves: the start map at screen 3, the race at 5, duels through 19, 16 and
 * 20, crashes at 29 and the pause menu at 8. The tests set canvas fields by reflection to place
 * cars and force speeds, then poll screens and check fields and painted pixels.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
  static Phone map() throws Exception {
    return Phone.fresh().atMenu().press(SELECT).waitScreen(17).press(SELECT).waitScreen(3);
  }

  static Phone race() throws Exception {
    return map().press(SELECT).waitScreen(5);
  }

  /** Puts the car 2 rows ahead in the middle of the view and presses 0. */
  static void challenge(Phone phone, int car) throws Exception {
    ((int[]) phone.get("carPos"))[car] = (Integer) phone.get("roadPos") + 3;
    ((int[]) phone.get("carScreenX"))[car] = 48;
    // 48 is half the 96-pixel width that paint uses; after key 0 the tests wait for screen 19 or
    // 16.
    phone.press(Canvas.KEY_NUM0);
  }

  /** Puts a car where the player's car, at the given speed, reaches it on the next tick. */
  static void carAhead(Phone phone, int car, int speed) throws Exception {
    // Zeroing both fractional parts leaves the gap at exactly the 2 whole units set below.
    phone.set("progressFrac", 0);
    ((int[]) phone.get("carFrac"))[car] = 0;
    ((int[]) phone.get("carPos"))[car] = (Integer) phone.get("roadPos") + 2;
    ((int[]) phone.get("carScreenX"))[car] = 48;
    phone.set("speed", speed);
  }

  @Test
  public void mapPointsWrapPanAndStartTheRaceAtTheirQuarter() throws Exception {
    Phone phone = map().press(LEFT);
    assertEquals(3, phone.get("startPoint"));
    phone.press(RIGHT, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
    // The pause lets the map pan after the two 6 presses before mapX and mapY are read.
    Thread.sleep(3000);
    assertEquals(103, phone.get("mapX"));
    assertEquals(6, phone.get("mapY"));
    phone.press(SELECT).waitScreen(5);
    assertEquals((Integer) phone.get("trackLength") / 2, phone.get("roadPos"));
    // SOFT_LEFT pauses, DOWN, DOWN, SELECT there goes back to the map, and SOFT_RIGHT from the map
    // goes to the garage.
    phone.press(SOFT_LEFT, DOWN, DOWN, SELECT).waitScreen(3).press(SOFT_RIGHT).waitScreen(17);
  }

  @Test
  public void accelerateBrakeAndSteerWhileTheOtherCarsDrive() throws Exception {
    Phone phone = race();
    int rival = ((int[]) phone.get("carPos"))[0];
    phone.hold(UP);
    Thread.sleep(1000);
    assertTrue(((int[]) phone.get("carPos"))[0] != rival);
    int fast = (Integer) phone.get("speed");
    assertTrue(fast > 450);
    assertTrue((Integer) phone.get("roadPos") > 2);
    phone.canvas.keyReleased(UP);
    phone.hold(DOWN);
    Thread.sleep(500);
    assertTrue((Integer) phone.get("speed") < fast);
    phone.canvas.keyReleased(DOWN);
    // steerPos minus roadCurve is the car's place relative to the curve, and holding 4 must lower
    // it.
    int steer = (Integer) phone.get("steerPos") - (Integer) phone.get("roadCurve");
    phone.hold(Canvas.KEY_NUM4);
    Thread.sleep(500);
    phone.canvas.keyReleased(Canvas.KEY_NUM4);
    assertTrue((Integer) phone.get("steerPos") - (Integer) phone.get("roadCurve") < steer);
  }

  @Test
  public void leavingTheRoadAtSpeedCrashesAndRestartsAtSpeedZero() throws Exception {
    Phone phone = race().hold(UP);
    // lateral 80 at speed 1400 leads to the crash screen 29; once UP is released the race comes
    // back at 5 with speed 0.
    phone.set("lateral", 80);
    phone.set("speed", 1400);
    phone.waitScreen(29);
    phone.canvas.keyReleased(UP);
    phone.waitScreen(5);
    assertEquals(0, phone.get("speed"));
  }

  @Test
  public void hittingACarFastCrashesAndVibratesOnlyWhenVibrationIsOn() throws Exception {
    Phone phone = race();
    SoundTest.CountingPlayer player = SoundTest.listen(phone);
    // The player collects the names of its calls. A crash into car 0 at speed 1440 must record no
    // vibrate while vibrationOn is false, and must record one once it is true.
    phone.set("vibrationOn", false);
    carAhead(phone, 0, 1440);
    phone.waitScreen(29).waitScreen(5);
    assertEquals(-1, player.played.indexOf("vibrate"));
    phone.set("vibrationOn", true);
    carAhead(phone, 0, 1440);
    Thread.sleep(300);
    assertTrue(player.played.indexOf("vibrate") >= 0);
  }

  @Test
  public void aWonDuelIsSavedAndTheRaceGoesOn() throws Exception {
    Phone phone = race();
    challenge(phone, 1);
    // SELECT on screen 19 gives screen 4 at once and then the duel at 16 with the rival at 1000.
    phone.waitScreen(19).paint();
    phone.press(SELECT);
    assertEquals(4, phone.get("screen"));
    phone.waitScreen(16);
    assertEquals(1000, phone.get("rivalHealth"));
    // 7 then # ends the duel at screen 20, and four SELECTs return to the race. The restart shows
    // the win, car 1 beaten and at least 300 money.
    phone.press(Canvas.KEY_NUM7, Canvas.KEY_POUND).waitScreen(20);
    phone.press(SELECT, SELECT, SELECT, SELECT).waitScreen(5);
    Phone again = Phone.restart();
    assertEquals(1, again.get("winCount"));
    assertTrue(((boolean[][]) again.get("defeated"))[0][1]);
    assertTrue((Integer) again.get("money") >= 300);
  }

  @Test
  public void theLeaderDrainsTheOtherAndTheClockEndsTheDuel() throws Exception {
    Phone phone = race();
    challenge(phone, 2);
    phone.waitScreen(16);
    ((int[]) phone.get("carPos"))[2] = (Integer) phone.get("roadPos") + 20;
    Thread.sleep(500);
    assertTrue((Integer) phone.get("myHealth") < 1000);
    assertEquals(1000, phone.get("rivalHealth"));
    // A rival just past the lap line still leads a player near the end of the track.
    phone.set("roadPos", (Integer) phone.get("trackLength") - 5);
    ((int[]) phone.get("carPos"))[2] = 15;
    Thread.sleep(500);
    assertEquals(1000, phone.get("rivalHealth"));
    // raceTicks at 708 runs the clock out, and the duel counts as lost without car 2 being marked
    // beaten.
    phone.set("raceTicks", 708);
    phone.waitScreen(20);
    assertTrue((Boolean) phone.get("timeOver"));
    assertEquals(1, phone.get("loseCount"));
    assertFalse(((boolean[][]) phone.get("defeated"))[0][2]);
  }

  @Test
  public void theFirstDriverRefusesUntilTheOtherTwoAreBeaten() throws Exception {
    Phone phone = race();
    challenge(phone, 0);
    // Car 0 first sends the race back to 5; once cars 1 and 2 are beaten it goes on to screen 4.
    phone.waitScreen(19).waitScreen(5);
    ((boolean[][]) phone.get("defeated"))[0][1] = true;
    ((boolean[][]) phone.get("defeated"))[0][2] = true;
    challenge(phone, 0);
    phone.waitScreen(19).waitScreen(4);
  }

  @Test
  public void pauseMenuResumesOpensSettingsAndGoesBackToTitle() throws Exception {
    // Both soft keys open the pause menu: SELECT resumes, DOWN, SELECT opens screen 12, and UP,
    // SELECT goes to the title.
    Phone phone = race().press(SOFT_RIGHT).waitScreen(8).press(SELECT).waitScreen(5);
    phone.press(SOFT_LEFT).waitScreen(8).press(DOWN, SELECT).waitScreen(12).press(SOFT_RIGHT).waitScreen(8);
    phone.press(UP, SELECT).waitScreen(9);
  }

  @Test
  public void hidingTheGamePausesAFreeRace() throws Exception {
    Phone phone = race();
    phone.canvas.hideNotify();
    phone.waitScreen(8);
    phone.canvas.showNotify();
  }

  /** Pixels of the fence's unshaded colour in a painted frame. */
  static int fencePixels(Phone phone) {
    int[] rgb = new int[96 * 65];
    phone.paint().getRGB(rgb, 0, 96, 0, 0, 96, 65);
    int count = 0;
    for (int pixel : rgb) {
      // Alpha is masked off so that only the RGB value is compared.
      count += (pixel & 0xFFFFFF) == 0xFEE1BF ? 1 : 0;
    }
    return count;
  }

  @Test
  public void theFenceIsDrawnOnlyWhenShowFenceIsOn() throws Exception {
    Phone phone = race();
    phone.set("fenceOn", false);
    assertEquals(0, fencePixels(phone));
    phone.set("fenceOn", true);
    assertTrue(fencePixels(phone) > 0);
  }
}
