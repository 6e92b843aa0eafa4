// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves; built on MIDP 2.0 with
// only the members the game calls. Here it is a class; on the phone it is an interface.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  /** Rotations are counter-clockwise. */
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws the whole image turned or mirrored as manipulation says, anchored like Graphics.drawImage.
   */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int transform;
    switch (manipulation) {
      case FLIP_HORIZONTAL:
        transform = Sprite.TRANS_MIRROR;
        break;
      case ROTATE_90:
        transform = Sprite.TRANS_ROT270;
        break;
      case ROTATE_180:
        transform = Sprite.TRANS_ROT180;
        break;
      case ROTATE_270:
        transform = Sprite.TRANS_ROT90;
        break;
      default:
        transform = Sprite.TRANS_NONE;
        break;
    }
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Fills the polygon of the n points (x[xOffset + i], y[yOffset + i]) in the ARGB colour, blending
   * a colour whose alpha is below FF. A pixel is filled when its centre lies inside (even-odd rule).
   */
  public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argb) {
    int top = g.getClipY();
    int bottom = top + g.getClipHeight();
    double[] cross = new double[n];
    g.setColor(argb);
    for (int py = top; py < bottom; py++) {
      double cy = py + 0.5;
      int count = 0;
      for (int i = 0, j = n - 1; i < n; j = i++) {
        int xi = x[xOffset + i];
        int yi = y[yOffset + i];
        int xj = x[xOffset + j];
        int yj = y[yOffset + j];
        if ((yi > cy) != (yj > cy)) {
          cross[count++] = xj + (double) (xi - xj) * (cy - yj) / (yi - yj);
        }
      }
      java.util.Arrays.sort(cross, 0, count);
      for (int i = 0; i + 1 < count; i += 2) {
        int from = (int) Math.ceil(cross[i] - 0.5);
        int to = (int) Math.ceil(cross[i + 1] - 0.5);
        if (to <= from) {
          continue;
        }
        if ((argb >>> 24) == 0xFF) {
          g.fillRect(from, py, to - from, 1);
        } else {
          int[] span = new int[to - from];
          java.util.Arrays.fill(span, argb);
          g.drawImage(Image.createRGBImage(span, span.length, 1, true), from, py, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
}
