package obvilia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from PNG glyph sheets, one black and one white. A sheet holds the characters 32 to 127
 * in rows of 16 cells, each GLYPH_WIDTH x GLYPH_HEIGHT; glyphs are drawn ADVANCE px apart and
 * lines LINE_HEIGHT px apart. Align 0 draws left from x, 1 centred, 2 right-aligned ending at x.
 */
class BitmapFont {
  static final int GLYPH_WIDTH = 4;
  static final int GLYPH_HEIGHT = 7;
  static final int ADVANCE = 5;
  static final int LINE_HEIGHT = 8;
  private Image black;
  private Image white;
  private Image current;

  /**
   * Either sheet may be null; a font made with one sheet draws with that one for both colours.
   */
  BitmapFont(String blackSheet, String whiteSheet) {
    black = load(blackSheet);
    white = load(whiteSheet);
    if (black == null) {
      black = white;
    }
    if (white == null) {
      white = black;
    }
    current = white;
  }

  private static Image load(String path) {
    try {
      return path == null ? null : Image.createImage(path);
    } catch (Exception e) {
      return null;
    }
  }

  void useBlack() {
    current = black;
  }

  void useWhite() {
    current = white;
  }

  int drawString(Graphics g, String text, int x, int y, int align) {
    drawLine(g, text, x, y, align);
    return 0;
  }

  /**
   * Wraps at '\n' and at the width (right - x for align 0, right - left centred on their middle
   * for align 1, x - left for align 2), skips the first scroll lines and draws the lines that lie
   * inside top..bottom. Returns 1 when lines are scrolled away above, plus 2 when lines are left
   * below bottom.
   */
  int drawText(Graphics g, String text, int x, int y, int scroll, int left, int right, int top, int bottom,
      int align) {
    int width = align == 0 ? right - x : align == 1 ? right - left : x - left;
    int lineX = align == 1 ? (left + right) / 2 : x;
    Vector lines = wrap(text, width / ADVANCE);
    int flags = scroll > 0 ? 1 : 0;
    for (int i = scroll; i < lines.size(); i++) {
      int lineY = y + (i - scroll) * LINE_HEIGHT;
      if (lineY + GLYPH_HEIGHT > bottom) {
        return flags | 2;
      }
      if (lineY >= top) {
        drawLine(g, (String) lines.elementAt(i), lineX, lineY, align);
      }
    }
    return flags;
  }

  /**
   * Splits at '\n', then breaks each line after the last space that fits in columns characters,
   * or inside a word longer than that.
   */
  private static Vector wrap(String text, int columns) {
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String line = text.substring(start, end);
      while (line.length() > columns && columns > 0) {
        int cut = line.lastIndexOf(' ', columns);
        if (cut <= 0) {
          cut = columns;
        }
        lines.addElement(line.substring(0, cut));
        line = line.substring(cut).trim();
      }
      lines.addElement(line);
      start = end + 1;
    }
    return lines;
  }

  private void drawLine(Graphics g, String text, int x, int y, int align) {
    int width = text.length() * ADVANCE - 1;
    if (align == 1) {
      x -= width / 2;
    } else if (align == 2) {
      x -= width;
    }
    for (int i = 0; i < text.length(); i++) {
      int c = text.charAt(i) - 32;
      if (current != null && c > 0 && c < 96) {
        GraphicsUtil.drawImagePart(g, current, x + i * ADVANCE, y, c % 16 * GLYPH_WIDTH, c / 16 * GLYPH_HEIGHT,
            GLYPH_WIDTH, GLYPH_HEIGHT);
      }
    }
  }
}
