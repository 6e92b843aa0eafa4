/*
 * Drives team downloads from the title menu against a local TeamServer serving stubs/teams, and
 * checks the canvas fields by reflection and again after restarts. Slot 1 of the team list goes
 * through screens 23 and 25. Slot 0 still works with the server stopped, and failed requests end
 * on screen 26.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import teamserver.TeamServer;

public class DownloadTest {
  HttpServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 is passed, and the URL below is built from whatever port the server reports.
    server = TeamServer.start(0, new File("stubs/teams"));
    Phone.boot();
    // Set after boot, because the MIDlet's first start sets serverUrl from the JAD and would
    // replace an earlier value.
    TeamData.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  static Phone teamList(Phone phone) throws Exception {
    phone.atMenu();
    // menuIndex is a byte field, hence the Byte cast; DOWN is pressed until entry 1 is
    // highlighted.
    while ((Byte) phone.get("menuIndex") != 1) {
      phone.press(DOWN);
    }
    return phone.press(SELECT).waitScreen(21);
  }

  @Test
  public void teamListLocksTheSlotAfterAnUnbeatenTeam() throws Exception {
    // On a fresh save no driver is beaten: two DOWNs still leave the cursor on slot 1, and SELECT
    // there stays on screen 21 instead of going on to 23.
    Phone phone = teamList(Phone.fresh()).press(UP, DOWN, DOWN);
    assertEquals(1, phone.get("selectedTeam"));
    phone.press(SELECT);
    assertEquals(21, phone.get("screen"));
  }

  @Test
  public void aNewTeamIsDownloadedSavedAndKeptAfterARestart() throws Exception {
    // 7 then * on the title marks team 0's drivers beaten, after which slot 1 can be chosen.
    Phone phone = Phone.fresh().atMenu().press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    teamList(phone).press(DOWN, SELECT).waitScreen(23).press(SELECT).waitScreen(25);
    assertEquals(2, phone.get("teamCount"));
    assertEquals(1, phone.get("teamIndex"));
    assertEquals(12, new RecordStorage("N30_EN_EURORACING").getRecordCount());
    phone.press(SELECT).waitScreen(9).press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    // Pressing 7 then * again lets slot 2 reach screen 27 and come back to 21, and the restart
    // must show the downloaded drivers and the GT 40 as baseCar.
    teamList(phone).press(DOWN, DOWN, SELECT).waitScreen(27).press(SELECT).waitScreen(21);
    Phone again = Phone.restart();
    assertArrayEquals(new String[] {"Mika", "Rolf", "Ines"}, ((String[][]) again.get("teamPlayers"))[1]);
    assertArrayEquals(new boolean[] {true, true, true}, ((boolean[][]) again.get("defeated"))[0]);
    assertEquals("GT 40", ((CarConfig) again.get("baseCar")).name);
  }

  /** Buys the base car, then downloads team 2 with the team's drivers marked beaten. */
  static Phone downloadWithBoughtBaseCar() throws Exception {
    Phone phone = Phone.fresh().atMenu().press(Canvas.KEY_NUM7, Canvas.KEY_STAR, SELECT).waitScreen(17);
    phone.press(DOWN, DOWN, SELECT).waitScreen(2);
    phone.press(Canvas.KEY_NUM7, Canvas.KEY_STAR, SELECT, SELECT, SOFT_RIGHT).waitScreen(17).press(SOFT_RIGHT);
    return teamList(phone).press(DOWN, SELECT).waitScreen(23).press(SELECT).waitScreen(25).press(SELECT);
  }

  @Test
  public void teamsSwitchBackWithoutTheServerAndDownloadAgainKeepingTheBoughtCar() throws Exception {
    Phone phone = downloadWithBoughtBaseCar();
    assertEquals(3, phone.get("carLevel"));
    assertEquals("V6", ((CarConfig) phone.get("playerCar")).name);
    // With the server stopped, slot 0 still reaches screen 25 and makes the bought V6 the baseCar.
    server.stop(0);
    teamList(phone).press(SELECT).waitScreen(23).press(SELECT).waitScreen(25).press(SELECT);
    assertEquals(0, phone.get("teamIndex"));
    assertEquals("V6", ((CarConfig) phone.get("baseCar")).name);
    // It is restarted on the same port so serverUrl still points at it, and the reassignment lets
    // stopServer stop the new server.
    server = TeamServer.start(server.getAddress().getPort(), new File("stubs/teams"));
    teamList(phone).press(DOWN, SELECT).waitScreen(23).press(SELECT).waitScreen(25);
    assertEquals(1, phone.get("teamIndex"));
    assertEquals("GT 40", ((CarConfig) phone.get("baseCar")).name);
    assertEquals("V6", ((CarConfig) phone.get("playerCar")).name);
  }

  @Test
  public void bothRequestsFailToConnectWithTheServerStopped() throws Exception {
    Phone phone = Phone.fresh().atMenu().press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    teamList(phone).press(DOWN, SELECT).waitScreen(23).press(SELECT).waitScreen(25).press(SELECT).waitScreen(9);
    server.stop(0);
    // With the server down, slot 2 goes straight to screen 26, slot 0 still reaches 25, and slot 1
    // reaches 23 before failing on 26.
    teamList(phone.press(Canvas.KEY_NUM7, Canvas.KEY_STAR)).press(DOWN, DOWN, SELECT).waitScreen(26);
    phone.press(SELECT).waitScreen(9);
    teamList(phone).press(SELECT).waitScreen(23).press(SELECT).waitScreen(25).press(SELECT);
    teamList(phone).press(DOWN, SELECT).waitScreen(23).press(SELECT).waitScreen(26).press(SELECT).waitScreen(9);
  }

  @Test
  public void turningDownANewTeamKeepsTheBeatenDriversOfTheSave() throws Exception {
    Phone phone = Phone.fresh().atMenu().press(Canvas.KEY_NUM7, Canvas.KEY_STAR);
    // RIGHT then SELECT on screen 23 turns the team down and returns to 21; the restart must still
    // show team 0's drivers beaten.
    teamList(phone).press(DOWN, SELECT).waitScreen(23).press(RIGHT, SELECT).waitScreen(21).press(SOFT_RIGHT).waitScreen(9);
    phone.press(DOWN, SELECT).waitScreen(12).press(SOFT_RIGHT).waitScreen(9);
    assertArrayEquals(new boolean[] {true, true, true}, ((boolean[][]) Phone.restart().get("defeated"))[0]);
  }
}
