package obvilia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and small helpers shared by the canvas. Parts of sprite sheets are drawn the MIDP 1 way:
 * the clip is set to the target rectangle and the whole sheet is drawn shifted, so the clip is
 * left changed.
 */
class GraphicsUtil {
  private static final Random rnd = new Random();

  /**
   * The pieces between separators: "1/0/3/***" gives "1", "0", "3", "***".
   */
  static Enumeration split(String text, char separator) {
    Vector pieces = new Vector();
    int start = 0;
    for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
      pieces.addElement(text.substring(start, i));
      start = i + 1;
    }
    if (start < text.length()) {
      pieces.addElement(text.substring(start));
    }
    return pieces.elements();
  }

  /**
   * Reads the stream to its end and closes it. A read error ends it early.
   */
  static byte[] readAll(InputStream in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    try {
      for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
    } catch (Exception e) {
    }
    return out.toByteArray();
  }

  /**
   * 0 to n - 1.
   */
  static int random(int n) {
    return (rnd.nextInt() >>> 1) % n;
  }

  static boolean overlaps(int x1, int w1, int x2, int w2) {
    return x1 < x2 + w2 && x2 < x1 + w1;
  }

  static void clip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static void drawImagePart(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
    clip(g, x, y, w, h);
    g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
  }

  static void drawRegion(Graphics g, Image img, int x, int y, Region r) {
    drawImagePart(g, img, x, y, r.x, r.y, r.width, r.height);
  }

  static void drawRegionMirrored(Graphics g, Image img, int x, int y, Region r) {
    clip(g, x, y, r.width, r.height);
    DirectUtils.getDirectGraphics(g).drawImage(img, x - (img.getWidth() - r.x - r.width), y - r.y,
        Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
  }

  /**
   * The region turned counter-clockwise by turn quarter turns (0..3), its top left corner at x, y.
   * Odd turns swap its width and height.
   */
  static void drawRegionRotated(Graphics g, Image img, int x, int y, Region r, int turn) {
    int w = img.getWidth();
    int h = img.getHeight();
    int right = w - r.x - r.width;
    int bottom = h - r.y - r.height;
    int[] shiftX = {r.x, r.y, right, bottom};
    int[] shiftY = {r.y, right, bottom, r.x};
    if (turn % 2 == 0) {
      clip(g, x, y, r.width, r.height);
    } else {
      clip(g, x, y, r.height, r.width);
    }
    int[] manipulations = {0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};
    DirectUtils.getDirectGraphics(g).drawImage(img, x - shiftX[turn], y - shiftY[turn], Graphics.TOP | Graphics.LEFT,
        manipulations[turn]);
  }

  static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
    fillGradientDirected(g, x, y, w, h, from, to, steps, true);
  }

  /**
   * Bands from top to bottom: from the from colour at the top to the to colour at the bottom when
   * down, the other way round when not.
   */
  static void fillGradientDirected(Graphics g, int x, int y, int w, int h, int from, int to, int steps, boolean down) {
    clip(g, x, y, w, h);
    for (int i = 0; i < steps; i++) {
      int step = down ? i : steps - 1 - i;
      int color = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int a = from >> shift & 255;
        int b = to >> shift & 255;
        color |= (a + (b - a) * step / Math.max(1, steps - 1)) << shift;
      }
      g.setColor(color);
      int top = y + h * i / steps;
      g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
    }
  }

  /**
   * Each of R, G and B moved by delta and kept in 0..255; alpha is kept.
   */
  static int shadeColor(int argb, int delta) {
    int color = argb & 0xFF000000;
    for (int shift = 0; shift <= 16; shift += 8) {
      int c = (argb >> shift & 255) + delta;
      color |= (c < 0 ? 0 : c > 255 ? 255 : c) << shift;
    }
    return color;
  }
}
