/**
 * Static sound hooks: playBack plays "back", stop delegates, idle does nothing.
 */
public class MenuSounds {
  public static void playBack() {
    SoundManager.play("back", -1);
  }

  public static void stop() {
    SoundManager.stop();
  }

  public static void idle() {}
}
