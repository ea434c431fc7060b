/*
 * Runs the game: a background thread updates and repaints the current screen about every 100 ms,
 * and key presses go to that screen, with '#' opening the sound settings over it. Every screen
 * change goes through setScreen, which hides the old screen before showing the new one, then has
 * the ScreenManager release inactive screens and the Releasable release the opening music.
 * Painting draws the screen first and the soft-key labels last, so the labels are the ones that
 * screen set during its own paint.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布：持有当前屏幕，循环更新和绘制，分发按键
 */
public class GameCanvas extends MenuCanvas implements Runnable {
    private MIDlet midlet;
    private Releasable releasable;

    private ScreenManager screenManager;
    private SoundScreen soundScreen;
    private BaseScreen currentScreen;

    // 软键文字，null表示不绘制
    private String leftLabel;
    private String rightLabel;

    public GameCanvas(MIDlet midlet, Releasable releasable) {
        this.midlet = midlet;
        this.releasable = releasable;

        screenManager = new ScreenManager(this);
        soundScreen = new SoundScreen(this);
        // 开机画面：菜单从模式-1淡入
        currentScreen = screenManager.menuScreen;

        // The loop thread starts inside the constructor, so currentScreen must already be set here
        // or the first update would run on null.
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    public BaseScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * 切换屏幕，并释放不再显示的屏幕和开场音乐
     */
    public void setScreen(BaseScreen screen) {
        currentScreen.onHide();
        currentScreen = screen;
        screen.onShow();
        screenManager.releaseInactive();
        // This runs on every switch, not only the first, so the opening music is released again
        // each time.
        releasable.release();
    }

    public void setSoftKeys(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    /**
     * #键在当前屏幕上打开音效设置，其他按键交给当前屏幕
     */
    public void handleKey(int keyCode) {
        // Skipping '#' while the sound screen is shown keeps nextScreen from pointing at the sound
        // screen itself, which would leave no way back.
        if (keyCode == '#' && currentScreen != soundScreen) {
            soundScreen.nextScreen = currentScreen;
            setScreen(soundScreen);
        } else {
            currentScreen.onKey(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        currentScreen.onKeyReleased(keyCode);
    }

    public void paint(Graphics g) {
        layoutButtons(g);
        currentScreen.paint(g);

        // 软键文字绘制在左下角和右下角
        Font font = g.getFont();
        // The clip is reset so the labels draw over the whole canvas, whatever clip the screen's
        // paint left behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        if (leftLabel != null) {
            g.drawString(leftLabel, 0, screenHeight - font.getHeight(), 0);
        }
        if (rightLabel != null) {
            // Right-aligned by its width: on a 240-wide canvas a 40-wide label starts at x = 200.
            g.drawString(rightLabel, screenWidth - font.stringWidth(rightLabel), screenHeight - font.getHeight(), 0);
        }
    }

    public void run() {
        while (true) {
            currentScreen.update();
            repaint();
            // serviceRepaints waits for the paint, so the next update never overlaps a paint in
            // progress.
            serviceRepaints();
            sleep(100L);
        }
    }
}
