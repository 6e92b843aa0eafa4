// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibra motor is a
// device: this keeps only its state, vibrating until the asked time is up.
package com.nokia.mid.ui;

public class DeviceControl {
  private static long vibraUntil = 0;

  public static void startVibra(int frequency, long duration) {
    vibraUntil = System.currentTimeMillis() + duration;
  }
}
