/**
 * 屏幕管理器类：管理游戏的所有屏幕实例和切换
 * 负责游戏不同场景的初始化和切换逻辑
 */
public class ScreenManager {
    // 应用实例引用
    private GameCanvas app;
    
    // 各个游戏场景的屏幕实例
    public MenuScreen menuScreen;      // 主菜单屏幕
    public GameScreen gameScreen;      // 游戏主屏幕
    public HelpScreen helpScreen;      // 帮助信息屏幕
    public ScoreScreen scoreScreen;    // 分数排行屏幕
    public CarSelectScreen carSelectScreen; // 车辆选择屏幕
    public TrackSelectScreen trackSelectScreen; // 赛道选择屏幕

    /**
     * 释放未激活的屏幕资源
     * 优化内存使用，只保留当前屏幕的资源
     */
    public void releaseInactive() {
        // Among the menu, car-select and track-select screens, only the current one keeps its
        // images; the game, help and score screens are left alone, and with no current screen
        // nothing is released.
        BaseScreen curr = app.getCurrentScreen();
        
        if (null != curr) {
            // 释放未激活的屏幕
            if (curr != menuScreen) 
                menuScreen.releaseSplash();
                
            if (curr != carSelectScreen) 
                carSelectScreen.releaseSplash();
                
            if (curr != trackSelectScreen) 
                trackSelectScreen.releaseSplash();
        }
    }
    
    /**
     * 构造方法
     * 初始化所有屏幕实例并设置导航关系
     * @param app GameCanvas应用实例
     */
    public ScreenManager(GameCanvas app) {
        this.app = app;
        
        // 创建所有屏幕实例
        menuScreen = new MenuScreen(app);
        gameScreen = new GameScreen(app);
        helpScreen = new HelpScreen(app);
        scoreScreen = new ScoreScreen(app);
        carSelectScreen = new CarSelectScreen(app);
        trackSelectScreen = new TrackSelectScreen(app);
        
        // 建立屏幕导航关系
        menuScreen.prevScreen = gameScreen;
        // Score and help screens go back to the menu, while the menu's previous screen is the game
        // screen.
        scoreScreen.prevScreen = menuScreen;
        // Every screen is built before the static screenManager link is set, so all the fields
        // above are filled in by the time screens use it.
        helpScreen.prevScreen = menuScreen;
        
        // 设置BaseScreen静态引用供所有屏幕访问
        BaseScreen.screenManager = this;
    }
    
    /**
     * 开始新游戏
     * 重置游戏状态并显示游戏屏幕
     */
    public void newGame() {
        gameScreen.startRace();
        // startRace runs before the switch so the race is set up before the game screen is shown;
        // continueGame uses resetLevel instead.
        app.setScreen(gameScreen);
    }
    
    /**
     * 继续当前游戏
     * 恢复当前关卡并显示游戏屏幕
     */
    public void continueGame() {
        gameScreen.resetLevel();
        app.setScreen(gameScreen);
    }
    
    /**
     * 显示主菜单
     * 停止声音并切换到主菜单屏幕
     */
    public void showMainMenu() {
        MenuSounds.stop();
        menuScreen.enterMain();
        // Sound is stopped and the mode is set before switching, so the menu's first paint already
        // uses the main-menu images.
        app.setScreen(menuScreen);
    }
    
    /**
     * 显示游戏内菜单
     * 停止声音并切换到游戏内菜单屏幕
     */
    public void showMenuInGame() {
        MenuSounds.stop();
        menuScreen.enterGame();
        // Same order as showMainMenu, but enterGame selects the in-race menu and its item list.
        app.setScreen(menuScreen);
    }
}
