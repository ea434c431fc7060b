/*
 * Keeps a five-entry high-score table, highest first, and paints it as five-digit numbers down the
 * screen; the right soft key returns to the previous screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 分数排行屏幕：保留本次运行中最好的五个成绩
 */
public class ScoreScreen extends BaseScreen {
    // 从高到低排列
    public int[] scores = new int[5];

    public ScoreScreen(GameCanvas host) {
        super(host);
    }

    /**
     * 插入一个成绩，低于全部五个的成绩被丢弃
     */
    public void addScore(int score) {
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                // Entries from i on move down one place and the last drops out; the strict > puts
                // a tied score below the equal one already there.
                for (int k = scores.length - 1; k > i; k--) {
                    scores[k] = scores[k - 1];
                }
                scores[i] = score;
                return;
            }
        }
    }

    public void paint(Graphics g) {
        drawTiledBackground(g);

        for (int i = 0; i < scores.length; i++) {
            drawNumber(g, scores[i], 5, host.getWidth() / 2 - 25, 60 + i * 30);
        }

        host.setSoftKeys(null, UiText.backText);
    }

    public void onKey(int keyCode) {
        if (keyCode == -7) {
            host.setScreen(prevScreen);
        }
    }
}
