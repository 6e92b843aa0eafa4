package obvilia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * The game's tones through the Nokia Sound API and the vibra through DeviceControl. Each sound is
 * one tone: a frequency in Hz for a time in ms. The canvas checks the Sound and Vibration settings
 * before calling.
 */
class SoundPlayer {
  private Sound sound;

  void playEffect() {
    play(1800, 60);
  }

  void playMenuTune() {
    play(1200, 120);
  }

  void playTitle() {
    play(880, 400);
  }

  void playWin() {
    play(1568, 800);
  }

  void playLose() {
    play(220, 800);
  }

  void vibrate() {
    DeviceControl.startVibra(100, 200);
  }

  boolean isPlaying() {
    return sound != null && sound.getState() == Sound.SOUND_PLAYING;
  }

  private void play(int frequency, long duration) {
    sound = new Sound(frequency, duration);
    sound.play(1);
  }
}
