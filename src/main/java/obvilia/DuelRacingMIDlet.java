package obvilia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone creates this MIDlet, which shows the one game canvas. The JAD attribute
 * Team-Server-URL is handed on to TeamData as the team server's address.
 */
public class DuelRacingMIDlet extends MIDlet {
  private DuelRacingCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      TeamData.serverUrl = getAppProperty("Team-Server-URL");
      canvas = new DuelRacingCanvas(this, Display.getDisplay(this));
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  void exit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
