package obvilia;

import com.nokia.mid.ui.FullCanvas;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in the headless MicroEmulator once per JVM, and gives a
 * canvas to press keys on and look into.
 */
class Phone {
  static final int UP = FullCanvas.KEY_UP_ARROW, DOWN = FullCanvas.KEY_DOWN_ARROW, LEFT = FullCanvas.KEY_LEFT_ARROW,
      RIGHT = FullCanvas.KEY_RIGHT_ARROW, SELECT = FullCanvas.KEY_SOFTKEY3, SOFT_LEFT = FullCanvas.KEY_SOFTKEY1,
      SOFT_RIGHT = FullCanvas.KEY_SOFTKEY2;
  static DuelRacingMIDlet midlet;
  static Display display;
  final DuelRacingCanvas canvas;

  private Phone(DuelRacingCanvas canvas) {
    this.canvas = canvas;
  }

  /** The canvas that the MIDlet made at the emulator's start, with the save that start made. */
  static synchronized Phone boot() {
    if (midlet == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "DuelRacing.jad",
          "obvilia.DuelRacingMIDlet"});
      midlet = (DuelRacingMIDlet) MIDletBridge.getCurrentMIDlet();
      display = Display.getDisplay(midlet);
    }
    for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
      sleep(50);
    }
    return new Phone((DuelRacingCanvas) display.getCurrent());
  }

  /** A new canvas on the save left by the last one, as the MIDlet makes it at a restart. */
  static Phone restart() {
    boot();
    Phone phone = new Phone(new DuelRacingCanvas(midlet, display));
    display.setCurrent(phone.canvas);
    return phone;
  }

  /** A new canvas on an empty save, as at a first start. */
  static Phone fresh() throws Exception {
    boot();
    ((DuelRacingCanvas) display.getCurrent()).hideNotify();
    RecordStore.deleteRecordStore("N30_EN_EURORACING");
    return restart();
  }

  /** Waits for the splash to end on the title menu. */
  Phone atMenu() throws Exception {
    return waitScreen(9);
  }

  Phone waitScreen(int screen) throws Exception {
    for (int i = 0; i < 400 && (Integer) get("screen") != screen; i++) {
      Thread.sleep(50);
    }
    if ((Integer) get("screen") != screen) {
      throw new AssertionError("screen " + get("screen") + ", not " + screen);
    }
    return this;
  }

  /** Presses and releases each key once the canvas takes keys again. */
  Phone press(int... keys) throws Exception {
    for (int key : keys) {
      hold(key);
      canvas.keyReleased(key);
    }
    return this;
  }

  /** Presses the key, once the canvas takes keys again, and keeps it down. */
  Phone hold(int key) throws Exception {
    for (int i = 0; i < 100 && (Integer) get("inputLock") != 0; i++) {
      Thread.sleep(20);
    }
    canvas.keyPressed(key);
    return this;
  }

  /** Paints the canvas into a 96x65 image and gives that image. */
  Image paint() {
    Image image = Image.createImage(96, 65);
    canvas.paint(image.getGraphics());
    return image;
  }

  Object get(String name) throws Exception {
    return field(name).get(canvas);
  }

  void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  private static Field field(String name) throws Exception {
    Field field = DuelRacingCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
