/*
 * Shows a full-screen yes/no prompt over whatever the Display currently shows, then hands back the
 * answer. The constructor remembers the current Displayable, makes itself current and starts its
 * own thread. run repaints about every 100 ms until handleKey clears running. It then passes the
 * answer to the callback and restores the earlier screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ConfirmDialog extends MenuCanvas implements Runnable {
	
	private final String[] prompts = {"是否返回主菜单？"};
	
	private Activatable callback;
	private Displayable previousDisplayable;
	private Display display;
	
	private boolean confirmed = false;
	private boolean running = true;

/**
 * 选择框
 * 显示上一级菜单界面,为一对话框
 * @param display 主screen界面
 * @param callback 回调函数
 */
	public ConfirmDialog(Display display, Activatable callback) {
		this.display = display; //主screen界面
		this.callback = callback; //回调函数
		
		previousDisplayable = display.getCurrent();
		display.setCurrent(this); //显示本范围界面，也就是选择框
		new Thread(this).start(); //启动线程，调用run()
	}
	
	public void paint(Graphics g) {
		layoutButtons(g); //按键布局开始
		
		g.setColor(0x000000); //黑色背景
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		Font font = g.getFont();
		
		g.setColor(0xFFFFFF);
		
		int line = g.getFont().getHeight() + 3;
		// Centers the block of prompt lines vertically; each line takes the font height plus 3 px.
		int baseline = (screenHeight - line * prompts.length) / 2; //提示文字的起始y坐标
		
		drawLines(g, prompts, baseline, line);
		
		g.setColor(0xFFFFFF);
		g.drawString(yesLabel, 0, screenHeight - font.getHeight(), 0);
		g.drawString(noLabel, screenWidth - font.stringWidth(noLabel), screenHeight - font.getHeight(), 0);
	}
	
/**
 * 提供返回值，是否取消
 */
	public void handleKey(int keyCode) { 
		// Keys other than the two soft keys leave running set, so the dialog keeps waiting.
		if (keyCode == rightSoftKey) {
			running = false;
			confirmed = false;
		} else if (keyCode == leftSoftKey) {
			running = false; //判断running循环
			confirmed = true;
		}
	}
	
	public void run() {
		while (running) {
			repaint();
			serviceRepaints();
			sleep(100L);
		}
		
		// The callback runs on the dialog's thread, before the previous screen is shown again.
		callback.onStateChanged(confirmed);
		display.setCurrent(previousDisplayable);
	}
}
