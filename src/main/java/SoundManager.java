/**
 * 背景音乐的静态入口，交给唯一的SoundPlayer处理
 */
public class SoundManager {
    private static SoundPlayer player = new SoundPlayer();

    public static void play(String name, int loopCount) {
        player.play(name, loopCount);
    }

    public static void stop() {
        player.stop();
    }

    /**
     * 1 raises the volume one step, -1 lowers it one step.
     */
    public static void changeVolume(int step) {
        // Only the sign matters: any positive step raises the volume, and zero or a negative step
        // lowers it.
        if (step > 0) {
            player.volumeUp();
        } else {
            player.volumeDown();
        }
    }
}
