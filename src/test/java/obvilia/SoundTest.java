/*
 * Checks that the canvas calls the sound player only while sound is on. A counting player replaces
 * the phone's "sound" field, and each call appends one word to a buffer. The test compares that
 * buffer after each of two key sequences.
 */
package obvilia;

import static obvilia.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
  /** Counts what the canvas asks of the speaker and the vibra. */
  static class CountingPlayer extends SoundPlayer {
    StringBuffer played = new StringBuffer();

    void playEffect() {
      played.append("effect ");
    }

    void playMenuTune() {
      played.append("menu ");
    }

    void playTitle() {
      played.append("title ");
    }

    void vibrate() {
      played.append("vibrate ");
    }
  }

  static CountingPlayer listen(Phone phone) throws Exception {
    CountingPlayer player = new CountingPlayer();
    phone.set("sound", player);
    return player;
  }

  @Test
  public void screensPlayOnlyWhileSoundIsOn() throws Exception {
    Phone phone = Phone.fresh().atMenu();
    CountingPlayer player = listen(phone);
    phone.press(DOWN, DOWN, SELECT).waitScreen(12).press(SOFT_RIGHT).waitScreen(9);
    assertEquals("effect menu title ", player.played.toString());
    // The buffer is cleared so the second check counts only the calls made by the second sequence.
    player.played.setLength(0);
    phone.press(SELECT).waitScreen(12).press(DOWN, RIGHT, SOFT_RIGHT).waitScreen(9).press(SELECT).waitScreen(12);
    assertEquals("effect menu ", player.played.toString());
  }
}
