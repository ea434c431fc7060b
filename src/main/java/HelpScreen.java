/*
 * Shows a list of text lines centred on a tiled background from topLine down, scrolls one line per
 * up or down press, and returns to the previous screen on the right soft key. Lines and scroll
 * position are static, so setText resets the view for whichever instance shows it next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 帮助和关于屏幕：显示多行文字，上下键滚动
 */
public class HelpScreen extends BaseScreen {
    private static String[] lines = {};
    // 当前显示的第一行
    private static int topLine = 0;

    public HelpScreen(GameCanvas host) {
        super(host);
    }

    public static void setText(String[] text) {
        lines = text;
        topLine = 0;
    }

    public void paint(Graphics g) {
        drawTiledBackground(g);

        Font f = g.getFont();
        int gap = f.getHeight() + 3;
        for (int i = topLine; i < lines.length; i++) {
            // 以"T"开头的是标题行，去掉"T"并换一种颜色
            String line = lines[i];
            if (line.startsWith("T")) {
                line = line.substring(1);
                g.setColor(0xFFDD11);
            } else {
                g.setColor(0xFFFFFF);
            }
            // x centres the line; rows start 10 px from the top, one font height plus 3 apart, and
            // lines above topLine are skipped.
            g.drawString(line, (host.getWidth() - f.stringWidth(line)) / 2, 10 + (i - topLine) * gap, 0);
        }

        host.setSoftKeys(null, UiText.backText);
    }

    public void onKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
                if (topLine > 0) {
                    topLine--;
                }
                break;
            case Canvas.DOWN:
                // Down stops at the last line, so at least one line always stays on screen.
                if (topLine < lines.length - 1) {
                    topLine++;
                }
                break;
            case -7:
                host.setScreen(prevScreen);
                break;
        }
    }
}
