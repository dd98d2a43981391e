package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one Player chosen by extension: names ending in mid play as MIDI, all others as WAV.
 */
public final class SoundPlayer {
  Player player;
  VolumeControl volume;
  boolean looping = true;

  SoundPlayer(String path, boolean loop) {
    looping = loop;
    try {
      if (path.endsWith("mid")) {
        player = Manager.createPlayer(GameCanvas.openResource(this.getClass(), path), "audio/midi");
      } else {
        player = Manager.createPlayer(GameCanvas.openResource(this.getClass(), path), "audio/x-wav");
      }
      if (player != null) {
        player.realize();
        player.prefetch();
        // A looping player repeats forever, any other plays once.
        if (looping) {
          player.setLoopCount(-1);
        } else {
          player.setLoopCount(1);
        }
      }
    } catch (Exception ex) {
      System.out.println(ex);
    }
    // If creation failed, player stays null and the sound has no controls; a player may also
    // give no list of controls (MicroEmulator's MIDI player does).
    if (player == null) {
      return;
    }
    Control[] c = player.getControls();
    for (int i = 0; c != null && i < c.length; i++) {
      if (c[i] instanceof VolumeControl) {
        volume = (VolumeControl) c[i];
      }
    }
  }

  public final void release() {
    if (player != null) {
      player.close();
    }
  }

  public final int setVolume(int level) {
    // Throws when no VolumeControl was found.
    return volume.setLevel(level);
  }
}
