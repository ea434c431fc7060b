import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口：播放开场音乐并创建主画布
 */
public class GameMIDlet extends MIDlet implements Releasable {
    private boolean started = false;

    protected void startApp() {
        // startApp runs again after a pause; the game is only built once.
        if (started) {
            return;
        }
        started = true;
        // The opening tune is loaded and started before the game is built.
        MusicPlayer.loadLogo();
        MusicPlayer.play();
        GameBootstrap.initialize(this, this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * 释放开场音乐
     */
    public void release() {
        // Reached through Releasable, which GameCanvas.setScreen calls on every screen switch.
        MusicPlayer.release();
    }
}
