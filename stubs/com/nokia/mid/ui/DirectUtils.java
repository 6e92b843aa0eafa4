// Stand-in for the Nokia UI API's DirectUtils, which no registry serves; built on MIDP 2.0 with
// only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }

  /**
   * A mutable image filled with the given colour. MIDP 2.0 has no transparent mutable image, so a
   * fully transparent fill leaves the image as MIDP creates it.
   */
  public static Image createImage(int width, int height, int argb) {
    Image image = Image.createImage(width, height);
    if ((argb >>> 24) != 0) {
      Graphics g = image.getGraphics();
      g.setColor(argb);
      g.fillRect(0, 0, width, height);
    }
    return image;
  }
}
