/*
 * Keeps one static MIDI or WAV player: loadLogo builds it from a resource, play starts it once,
 * and closePlayer and release tear it down. createPlayer realizes and prefetches the player before
 * handing it back and stores its volume control. Any failure there yields null, so play then does
 * nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
  private static Player player;
  /**
   * Multiplied by 10 in play to fit VolumeControl's 0 to 100 range, so 7 gives 70.
   */
  public static int volumeLevel = 7;
  private static VolumeControl volumeControl;

  public static void release() {
    closePlayer();
    volumeControl = null;
  }

  public static void loadLogo() {
    player = createPlayer("/logo.mid");
  }

  public static void play() {
    if (player == null) return;
    try {
      player.setLoopCount(1);
      if (volumeControl != null) {
        volumeControl.setLevel(volumeLevel * 10);
      }
      player.start();
    } catch (Exception ex) {
      return;
    }
  }

  private static Player createPlayer(String name) {
    try {
      // Resolved through the String class; the leading slash makes the path absolute within the
      // application archive.
      InputStream is = "".getClass().getResourceAsStream(name);
      if (is == null) {
        return null;
      }
      Player p = Manager.createPlayer(is, getMimeType(name));
      p.realize();
      p.prefetch();
      volumeControl = (VolumeControl)p.getControl("VolumeControl");
      return p;
    } catch (Exception ex) {
      return null;
    }
  }

  public static void closePlayer() {
    if (player != null) {
      try {
        // A failed stop is ignored so the player is still closed and cleared.
        player.stop();
      } catch (MediaException ex) {
      }
      player.close();
      player = null;
    }
  }

  private static String getMimeType(String name) {
    String type;
    if (name.endsWith(".wav")) {
      type = "audio/x-wav";
    } else {
      type = "audio/midi";
    }
    return type;
  }
}
