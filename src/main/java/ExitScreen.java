/*
 * Shows a full-screen farewell page with a black background, a centred image, four centred lines
 * of promotional text and two labels in the bottom corners. Soft-key presses, and taps inside the
 * areas that layoutButtons works out during paint, either end the MIDlet at once or hand off to
 * openUrl, which ends it afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 退出屏幕：显示退出确认和广告信息
 * 在游戏退出前显示推荐游戏和网站信息
 */
public class ExitScreen extends MenuCanvas {
    // 背景图片
    private Image backgroundImage;
    
    // 推荐游戏信息文本
    private final String[] menuLines = {"更多精彩游戏", "尽在游戏频道", "", "wap.portal.example"};
    
    // MIDlet引用
    private MIDlet midlet;
    
    // 按钮标签
    public final String okLabel = "确定";
    public final String exitLabel = "退出";
    
    /**
     * 构造方法
     * @param midlet MIDlet实例
     */
    public ExitScreen(MIDlet midlet) {
        this.midlet = midlet;
        // loadImage turns "last" into "/last.png" by adding the extension and a leading slash.
        backgroundImage = loadImage("last");
    }
    
    /**
     * 绘制退出屏幕
     * 显示推广内容和确认/退出按钮
     */
    public void paint(Graphics g) {
        // 布局按钮位置
        layoutButtons(g);
        
        // 设置裁剪区域并绘制黑色背景
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // 绘制背景图像
        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        
        // 获取字体信息用于文本布局
        Font f = g.getFont(); 
        
        // 设置推荐游戏文本样式并绘制
        g.setColor(0xFFFFFF);
        int lineStep = g.getFont().getHeight() + 3;
        // Centres the text block vertically: with a 16-pixel font the step is 19, four lines take
        // 76 pixels, so on a 320-pixel screen the first line starts at y 122.
        int textY = (screenHeight - lineStep * menuLines.length) / 2;
        drawLines(g, menuLines, textY, lineStep);
        
        // 绘制底部按钮
        g.setColor(0xFFFFFF);
        g.drawString(okLabel, 0, screenHeight - f.getHeight(), 0);
        // The right label is right-aligned by subtracting its width, which matches handleKey
        // sending the right soft key to exit.
        g.drawString(exitLabel, screenWidth - f.stringWidth(exitLabel), screenHeight - f.getHeight(), 0);
    }
    
    /**
     * 处理按键事件
     * @param keyCode 按键代码
     */
    public void handleKey(int keyCode) {
        if (keyCode == rightSoftKey) {
            // 右软键：直接退出
            midlet.notifyDestroyed();
        } else if (keyCode == leftSoftKey) {
            // 左软键：打开推荐网站
            openUrl(midlet);
        }
    }
}
