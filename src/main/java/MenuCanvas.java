/*
 * Base canvas for full-screen screens. keyPressed maps raw key codes to game actions, keeping
 * digits, '#' and the two soft-key codes unchanged, and passes them to the subclass's handleKey.
 * pointerReleased turns a tap released inside one of two bottom-corner rectangles into the
 * matching soft-key event. layoutButtons sets those rectangles and is meant to run at the start of
 * paint, so a tap before the first paint is tested against the initial field values. Helpers cover
 * centred multi-line text, image loading, opening a link before quitting, and sleeping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 画布基类
 * 处理软键触控区域、按键映射等通用功能
 */
public abstract class MenuCanvas extends Canvas {
    // 软键键码
    public final int leftSoftKey = -6;
    public final int rightSoftKey = -7;
    
    // 屏幕尺寸
    public int screenWidth = 240;
    public int screenHeight = 320;

    // 统一的按钮文本
    public final String yesLabel = "是";


    public final String noLabel = "否";

    
    // 软键区域尺寸
    private int buttonWidth = 30, buttonHeight = 40;
    
    // 软键区域位置
    private int leftButtonX = 0, rightButtonX, buttonY;
    
    /**
     * 构造方法
     * 初始化画布属性，设置为全屏模式
     */
    public MenuCanvas() {
        // Full-screen mode is set before getHeight is read. screenHeight is lowered to the canvas
        // height but never raised above 320, and screenWidth stays 240 whatever the canvas
        // reports.
        setFullScreenMode(true);
        
        // 自适应屏幕大小
        if (getHeight() < screenHeight) 
            screenHeight = getHeight();
    }
    
    /**
     * 按键处理抽象方法
     * 子类必须实现此方法来处理按键事件
     * @param keyCode 按键值
     */
    public abstract void handleKey(int keyCode);
    
    /**
     * 碰撞检测
     * 检查指定区域是否被触控点命中
     */
    private boolean hitTest(int x, int y, int px, int py, int pw, int ph) {
        // The comparisons are strict, so a tap exactly on an edge of the rectangle counts as a
        // miss.
        return x > px && x < px + pw && y > py && y < py + ph;
    }
    
    /**
     * 触屏按钮点击处理
     * 处理软键区域的触控事件
     */
    @Override 
    public void pointerReleased(int x, int y) {
        // 检测是否点击了左软键区域
        if (hitTest(x, y, leftButtonX, buttonY, buttonWidth, buttonHeight)) {
            // The left area is tested first, so where the two rectangles overlap, as on a screen
            // narrower than two button widths, a tap counts as the left key.
            handleKey(leftSoftKey);
        }
        // 检测是否点击了右软键区域
        else if (hitTest(x, y, rightButtonX, buttonY, buttonWidth, buttonHeight)) {
            handleKey(rightSoftKey);
        }        
    }
    
    /**
     * 按键处理
     * 将系统按键码转换为标准按键码并分发处理
     */
    @Override 
    public final void keyPressed(int keyCode) { 
        // This method is final, so subclasses never see raw codes; they only get the codes that
        // mapKey returns.
        handleKey(mapKey(keyCode)); 
    }

    /**
     * 布局按钮
     * 计算软键区域的位置和大小
     */
    public final void layoutButtons(Graphics g) {
        Font font = g.getFont();
        // 计算按钮宽度：两个汉字宽度加边距
        buttonWidth = font.stringWidth(yesLabel) * 2 + 10;
        buttonHeight = font.getHeight() + 5;
        leftButtonX = 0;
        // Example: a 12-pixel-wide "是" and a 16-pixel font give a 34 by 21 button; on a 240 by 320
        // screen the right button starts at x 206 and both start at y 299.
        rightButtonX = screenWidth - buttonWidth;
        buttonY = screenHeight - buttonHeight;
    }

    /**
     * 键码映射
     * 将平台特定的按键码转换为标准按键码
     */
    private final int mapKey(int keyCode) {
        // 数字键和#键直接返回
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#') {
            // Digits and '#' skip getGameAction, so handleKey receives characters such as '2'
            // rather than a direction.
            return keyCode; 
        }
        
        int action;
        // 软键码直接返回，其他键转换为游戏动作码
        if (keyCode == leftSoftKey || keyCode == rightSoftKey) 
            action = keyCode; 
        else 
            action = getGameAction(keyCode);
            
        // For other keys getGameAction returns a value such as Canvas.UP or Canvas.FIRE, or 0 for
        // a key with no game action.
        return action;
    }

    /**
     * 绘制多行文本
     * 在屏幕居中绘制多行文本
     */
    public final void drawLines(Graphics g, String[] lines, int y, int gap) {
        Font f = g.getFont();
        for (int i = 0; i < lines.length; i++) {
            // 计算每行文本居中的x坐标
            int x = (screenWidth - f.stringWidth(lines[i])) / 2;
            // Anchor 0 is treated as TOP|LEFT. Each line is drawn at y plus i times gap, so an
            // empty string still uses up one line's space.
            g.drawString(lines[i], x, y + i * gap, 0);
        }
    }

    /**
     * 加载图片
     * 根据名称加载图片资源
     */
    public final Image loadImage(String name) {
        // ".png" is added only if the name doesn't already contain it, and "/" is added only if
        // there is no slash anywhere; "img/a" becomes "img/a.png" with no leading slash.
        String file = name;
        
        // 自动补全扩展名
        if (file.indexOf(".png") == -1) 
            file += ".png";
            
        Image img = null;
        
        try {
            // 确保文件路径正确
            if (file.indexOf("/") != -1) 
                img = Image.createImage(file);
            else 
                img = Image.createImage("/" + file);
        } catch (Exception e) {
            // 加载失败返回null
        }
        
        // Any exception while loading leaves img null, so callers get null instead of an
        // exception.
        return img;
    }

    /**
     * 打开推广网站链接
     * 请求平台打开链接后退出程序
     */
    public static final void openUrl(MIDlet midlet) {
        try {
            String u = "http://portal.example";
            // Any exception from platformRequest is swallowed, so notifyDestroyed below runs
            // whether or not the request succeeded.
            midlet.platformRequest(u);
        } catch (Exception e) {
        }
        midlet.notifyDestroyed();
    }

    /**
     * 线程休眠工具方法
     */
    public final void sleep(long millis) {
        try {
            // An interruption is ignored; the sleep just ends early.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
}
