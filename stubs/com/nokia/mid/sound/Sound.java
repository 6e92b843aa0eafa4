// Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
// keeps only the state, playing until the tone's time is up.
package com.nokia.mid.sound;

public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private final long duration;
  private long playingUntil = 0;

  /** A tone of the given frequency in Hz lasting duration ms. */
  public Sound(int frequency, long duration) {
    this.duration = duration;
  }

  public void play(int loop) {
    playingUntil = System.currentTimeMillis() + duration * loop;
  }

  public int getState() {
    return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
  }
}
