/*
 * One screen plays three roles chosen by mode: a splash with a stripe fade-in, the main menu, and
 * the menu shown during a race. update moves the splash on to the main menu after 20 calls and
 * keeps itemCount in step with the MenuItems array for the current mode. paint loads only the
 * images that mode needs and draws each item as a 15-pixel band cut from one strip image, with a
 * flag marking the selected row. onKey moves the selection with wraparound and runs the chosen
 * action, which switches screens through host or the shared screenManager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单屏幕：开机画面和菜单选择
 * 显示游戏主菜单和游戏中暂停菜单
 */
public class MenuScreen extends BaseScreen implements Activatable {
    // 当前选中菜单项索引
    private int selectedIndex = 0;
    
    // 菜单图片资源
    private Image mainImage;    // 主菜单图片
    private Image gameImage;    // 游戏内菜单图片
    private Image titleBackImage;   // 标题背景图片
    private Image flagImage;    // 选中标记图片
    
    // 屏幕模式：-1=开机, 0=主菜单, 1=游戏内菜单
    private int mode = -1;
    
    // 淡入效果参数
    private int fadeSteps = 8;          // 淡入步数
    private int stripeCount = 16;       // 条纹数量
    /**
     * fadeLevel starts at fadeSteps and drops by one on each splash paint, so the fade lasts 8
     * frames; it is never reset, so it runs only once for this instance.
     */
    private int fadeLevel = fadeSteps;  // 当前淡入级别
    
    // 当前菜单项数量
    private int itemCount = 5;
    
    // 空闲计时器
    private int idleTicks = 0;
    
    // 标题Y坐标
    private int titleY;

    /**
     * 构造方法
     * @param app 应用实例
     */
    public MenuScreen(GameCanvas app) { 
        super(app); 
    }

    /**
     * 加载图片资源
     * 根据当前模式只加载需要的图片，节省内存
     */
    private void loadImages() {
        switch (mode) {
            case 0: // 主菜单模式
                // The other mode's strip is dropped before loading, so only one of mainImage and
                // gameImage is held at a time.
                gameImage = null;  // 释放游戏内菜单图片
                if (mainImage == null) 
                    mainImage = ImageUtil.loadImage("/main.png");
                break;
                
            case 1: // 游戏内菜单模式
                mainImage = null;  // 释放主菜单图片
                if (gameImage == null) 
                    gameImage = ImageUtil.loadImage("/game.png");
                break;
                
            default:
                // 开机模式，不加载素材
                break;
        }
        
        // 加载公共图片
        if (titleBackImage == null) 
            titleBackImage = ImageUtil.loadImage("/title_back.png");
        // The title background and the flag are shared by both menu modes, so they load once and
        // stay until releaseSplash clears them.
        if (flagImage == null) 
            flagImage = ImageUtil.loadImage("/flag.png");
    }

    /**
     * 重写释放开机画面资源
     * 在退出当前屏幕时释放图片资源，节省内存
     */
    public void releaseSplash() {
        mainImage = null;
        gameImage = null;
        titleBackImage = null;
        flagImage = null;
        // After all four images are cleared, the next menu paint reloads them through loadImages.
        super.releaseSplash();
    }

    /**
     * 进入主菜单模式
     * 重置为默认状态
     */
    public void enterMain() { 
        mode = 0; 
        // The selection goes back to the first item; itemCount follows the new mode only after the
        // next update call.
        selectedIndex = 0; 
    }
    
    /**
     * 进入游戏内菜单模式
     * 重置为默认状态
     */
    public void enterGame() { 
        mode = 1; 
        selectedIndex = 0; 
    }

    /**
     * 绘制淡入效果
     * 使用黑色条纹逐渐变窄的方式实现淡入动画
     * @param g 图形上下文
     */
    private void drawFade(Graphics g) {
        // 设置裁剪区域为全屏
        g.setClip(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
        
        // 绘制竖向条纹
        for (int i = 0; i <= stripeCount; i++) {
            // Stripe width is fadeLevel*240/128. At level 8 it is 15, equal to the 15-pixel stripe
            // spacing, so the screen is fully black. At level 4 it is 7, and at 0 the stripes
            // vanish. The loop draws 17 stripes, and the last one starts at x 240, off screen.
            g.setColor(0);  // 黑色
            // 计算当前条纹宽度（随淡入级别减小而变窄）
            int w = fadeLevel * ImageUtil.screenWidth / (stripeCount * fadeSteps);
            // 绘制条纹
            g.fillRect(i * ImageUtil.screenWidth / stripeCount, 0, 
                      w, ImageUtil.screenHeight);
        }
        
        // 减小淡入级别，逐渐显示内容
        if (fadeLevel > 0) 
            fadeLevel--;
    }

    /**
     * 绘制菜单界面
     * 根据当前模式绘制不同的菜单内容
     * @param g 图形上下文
     */
    @Override
    public void paint(Graphics g) {
        // 根据模式绘制背景
        switch (mode) {
            case -1:  // 开机模式
                drawSplash(g);
                drawFade(g);  // 绘制淡入效果
                // The splash returns before loadImages, so no menu images are loaded while mode is
                // -1.
                return;
                
            case 0:   // 主菜单模式
                drawSplash(g);
                break;
                
            case 1:   // 游戏内菜单模式
                drawSplash(g);
                break;
        }
        
        // 加载菜单所需图片
        loadImages();
        
        // 设置裁剪区域为全屏
        g.setClip(0, 0, host.getWidth(), host.getHeight());
        
        // 绘制标题背景
        int titleX = (host.getWidth() - titleBackImage.getWidth()) / 2;
        titleY = (host.getHeight() - titleBackImage.getHeight()) / 2;
        g.drawImage(titleBackImage, titleX, titleY, 0);
        
        // 选择菜单项图片
        Image title = null;
        if (mode == 0) {
            title = mainImage;
        } else {
            // Only mode 1 reaches this branch, since mode -1 returned earlier.
            title = gameImage;
        }
        
        // 计算菜单项位置
        int titleImgX = (host.getWidth() - title.getWidth()) / 2;
        // Rows are 17 pixels apart but each band is 15 tall, which leaves 2-pixel gaps. Example: 5
        // items take 85 pixels, so on a 120-pixel title background the first row starts 17 pixels
        // below titleY. Row i copies strip rows i*15 to i*15+14.
        int menuY = titleY + (titleBackImage.getHeight() - itemCount * 17) / 2;
        
        // 绘制每个菜单项
        for (int i = 0; i < itemCount; i++) {
            // 绘制选中标记
            if (i == selectedIndex) {
                // The flag is centred horizontally, with its centre at the row top minus 3 plus
                // half the flag's height.
                g.drawImage(flagImage, 
                          host.getWidth() / 2, 
                          menuY + i * 17 - 1 + flagImage.getHeight() / 2 - 2, 
                          Graphics.VCENTER | Graphics.HCENTER);
            }
            
            // 绘制菜单文字
            ImageUtil.drawClippedImage(g, title, 
                                     titleImgX, menuY + i * 17, 
                                     0, i * 15, 
                                     title.getWidth(), 15);
        }
        
        // 设置软键标签
        host.setSoftKeys(UiText.okText, null);
    }

    /**
     * 处理按键事件
     * @param keyCode 按键代码
     */
    @Override
    public void onKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:        // 上方向键或数字2键 - 上一项
            case Canvas.KEY_NUM2:
                selectedIndex--;
                if (selectedIndex < 0) {
                    // Moving up from the first item wraps to the last; moving down from the last
                    // wraps to 0.
                    selectedIndex = itemCount - 1;
                }
                MenuSounds.idle();
                break;
                
            case Canvas.DOWN:      // 下方向键或数字8键 - 下一项
            case Canvas.KEY_NUM8:
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                MenuSounds.idle();
                break;
                
            // -6 is the same value as the left soft key, so it and FIRE both confirm the selected
            // item.
            case -6:               // 左软键或确定键
            case Canvas.FIRE:
                if (mode == 0) {
                    // The selected index picks an action string, which handleAction compares with
                    // equals; a string that matches no branch does nothing.
                    handleAction("", MenuItems.mainItems[selectedIndex]);
                }
                if (mode == 1) {
                    handleAction("", MenuItems.gameItems[selectedIndex]);
                }
                break;
        }
    }

    /**
     * 更新菜单状态
     * 处理开机画面自动进入主菜单的逻辑
     */
    public void update() {
        // In splash mode the counter reaches 20 and then switches to the main menu. In the other
        // modes it only cycles 0, 1, 0 and affects nothing else in this class.
        if (-1 == mode) {
            idleTicks++;
            // 开机画面显示一段后自动进入主菜单
            if (idleTicks >= 20) {
                idleTicks = 0;
                mode = 0;
            }
        } else {
            idleTicks++;
            if (idleTicks >= 2) {
                idleTicks = 0;
            }
        }
        
        // 设置菜单项数量
        if (mode == 0) {
            // Recomputed on every call so that paint and the wraparound in onKey use the current
            // mode's length; in splash mode the else branch takes the gameItems length.
            itemCount = MenuItems.mainItems.length;
        } else {
            itemCount = MenuItems.gameItems.length;
        }
    }

    /**
     * 处理菜单项动作
     * @param id 菜单项ID（未使用）
     * @param action 菜单动作类型
     */
    private void handleAction(String id, String action) {
        // "set" feeds KEY_POUND back through the host's key handling. "help" and "about" share
        // helpScreen and set its static text before switching. "exit" replaces the current display
        // with a new ExitScreen instead of going through host.setScreen.
        if (action.equals("new")) {
            // 新游戏 - 进入车辆选择界面
            host.setScreen(screenManager.carSelectScreen);
        } else if (action.equals("set")) {
            // 设置菜单
            host.keyPressed(Canvas.KEY_POUND);  // 模拟按下#键
        } else if (action.equals("help")) {
            // 显示帮助信息
            HelpScreen.setText(UiText.gameIntro);
            host.setScreen(screenManager.helpScreen);
        } else if (action.equals("about")) {
            // 显示关于信息
            HelpScreen.setText(UiText.contactInfo);
            host.setScreen(screenManager.helpScreen);
        } else if (action.equals("score")) {
            // 显示分数排行
            host.setScreen(screenManager.scoreScreen);
        } else if (action.equals("exit")) {
            // 退出游戏
            Display.getDisplay(host.getMidlet()).setCurrent(new ExitScreen(host.getMidlet()));
        } else if (action.equals("continue")) {
            // 继续游戏
            screenManager.continueGame();
        } else if (action.equals("main")) {
            // 返回主菜单
            new ConfirmDialog(Display.getDisplay(host.getMidlet()), this);
        } else if (action.equals("more")) {
            // 打开网页
            MenuCanvas.openUrl(host.getMidlet());
        }
    }

    /**
     * 屏幕显示时的处理
     * 显示时自动进入主菜单模式
     * @param showing true表示显示，false表示隐藏
     */
    public void onStateChanged(boolean showing) {
        if (showing) {
            // Called with true, this switches to the main menu and resets the selection; called
            // with false, it does nothing.
            enterMain();  // 显示时自动进入主菜单
        }
    }
}
