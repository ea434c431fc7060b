/*
 * Creates the game canvas for a MIDlet and keeps it in a static field.
 */
import javax.microedition.midlet.MIDlet;

public class GameBootstrap {
  private static MenuCanvas controller;

  private GameBootstrap() {}

  public static void initialize(MIDlet midlet, Releasable releasable) {
    controller = new GameCanvas(midlet, releasable);
  }
}
