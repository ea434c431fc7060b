import javax.microedition.lcdui.Canvas;

/**
 * 按键状态管理类：跟踪和管理键盘输入状态
 * 支持手机键盘按键状态跟踪
 */
public class KeyState {
    // 各个按键的状态
    public boolean keyUp;               // 上方向状态
    public boolean keyDown;               // 下方向状态
    public boolean keyLeft;               // 左方向状态
    public boolean keyRight;               // 右方向状态
    public boolean keyOk;              // 确定键状态
    public boolean keySoftRight;       // 右软键状态
    public boolean[] digitKeys = new boolean[10];  // 数字键0-9状态
    
    /**
     * 构造方法
     * 初始化所有按键状态
     */
    public KeyState() { 
        reset(); 
    }
    
    /**
     * 重置按键状态
     * 将方向键和数字键0-9状态设为未按下
     */
    public void reset() {
        // 重置数字键0-9状态
        for (int i = 0; i < 10; i++) {
            // keyOk and keySoftRight keep their values across reset.
            digitKeys[i] = false;
        }
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyDown = false;
    }
    
    /**
     * 处理按键按下事件
     * 根据不同的按键码设置相应的按键状态
     * @param keyCode 按键码
     */
    public void press(int keyCode) {
        // 处理方向键
        if (keyCode == Canvas.UP) keyUp = true;
        if (keyCode == Canvas.DOWN) keyDown = true;
        if (keyCode == Canvas.LEFT) keyLeft = true;
        if (keyCode == Canvas.RIGHT) keyRight = true;
        
        // 处理功能键
        if (keyCode == Canvas.FIRE || keyCode == -6) keyOk = true;
        if (keyCode == -7) keySoftRight = true;
        
        // 处理数字键
        if (keyCode >= '0' && keyCode <= '9') {
            // Key codes '0'..'9' (48-57) map to indices 0-9.
            digitKeys[keyCode - '0'] = true;
        }
    }
    
    /**
     * 处理按键释放事件
     * 按键释放时重置按键状态
     * @param keyCode 按键码
     */
    public void onRelease(int keyCode) { 
        // Releasing any key clears every state that reset covers, not just the released key.
        reset(); 
    }
}
