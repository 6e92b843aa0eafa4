package obvilia;

/**
 * One car: its name, stats (accel, max speed, turning, brake), price, the part prices per level
 * (muffler, wing, engine, brake), where the wing and muffler sit on each of the three steering
 * frames, and the six sprite frames.
 */
class CarConfig {
  String name;
  int[] stats;
  int price;
  int[][] partPrices;
  int wingType;
  int[] wingX;
  int[] wingY;
  int mufflerType;
  int[] mufflerX;
  int[] mufflerY;
  Region[] frames;
}
