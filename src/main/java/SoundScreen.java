/*
 * Shows a ten-bar volume meter on top of nextScreen. Arrow keys change the volume through
 * SoundManager, and the filled bars follow SoundPlayer.volume. The title image loads on the first
 * paint and is dropped when the screen hides or exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundScreen extends BaseScreen {
	
/**
 * 声音OK的返回值
 */
	private String okLabel = "确定";
	
/**
 * 声音back的返回值
 */
	private String backLabel = "返回";
	
	private int barWidth = 6;
	private int barSpacing = barWidth + 3; //10格,总宽
	private int barStep = 5;
	
	private int startX;
	private int startY;
	
	private Image soundImage;
	
	public SoundScreen (GameCanvas host) {
		super(host);
		
		// Centers ten 9 px slots (90 px). startY is the shared bottom edge of the bars, e.g. (320
		// - 3 + 45) / 2 = 181 for a height of 320.
		startX = (host.getWidth() - (10 * barSpacing)) / 2;
		startY = (host.getHeight() - 3 + (9 * barStep)) / 2;
	}

	public void onHide() {
		soundImage = null;
	}

	public void paint(Graphics g) {
		if (soundImage == null) {
			soundImage = loadImage("soundSet");
		}
		
		if (nextScreen != null) {
			nextScreen.paint(g);
		}
		
		drawTiledBackground(g);
		
		//绘制音量设置标题图片
		int soundY = (startY - (10 * barStep)) - 20;
		g.drawImage(soundImage, host.getWidth() / 2, soundY, Graphics.HCENTER | Graphics.VCENTER);
		
		for (int i = 0; i < 10; i++) {
			// Bars 0 to volume-1 use the highlight color, so volume 0 shows all white and volume
			// 10 shows all highlighted.
			if (i <= SoundPlayer.volume - 1) {
				g.setColor(0x944522);
			} else {
				g.setColor(0xFFFFFF);
			}
			
			// Bar i is 3 + 5i px tall with its bottom at startY, giving a rising staircase; bar 9
			// is 48 px tall, with its top at startY-48.
			g.fillRect(startX + (i * barSpacing),
					(startY - (i * barStep)) - 3,
					barWidth,
					(barStep * i) + 3);
		}
		
		host.setSoftKeys(okLabel, backLabel);
	}
	
	/**
	 * 处理按键：软键或确认键返回上一界面，方向键调整音量
	 */
	public void onKey(int keyCode) {
		switch (keyCode) {
			case -7:
			case -6:
			case Canvas.FIRE:
				// -7, -6 and FIRE all return to nextScreen and drop the title image.
				host.setScreen(nextScreen);
				soundImage = null;
				break;
			case Canvas.UP:
			case Canvas.LEFT:
				SoundManager.changeVolume(-1);
				break;
			case Canvas.RIGHT:
			case Canvas.DOWN:
				SoundManager.changeVolume(1);
				break;
			default:
				break;
		}
	}
}
