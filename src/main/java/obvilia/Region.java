package obvilia;

/**
 * A rectangle inside a sprite sheet: x, y of its top left corner, width and height in pixels.
 */
class Region {
  int x;
  int y;
  int width;
  int height;

  Region(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
