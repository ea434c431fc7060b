import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen {

	public BaseScreen prevScreen;
	public BaseScreen nextScreen;
	public GameCanvas host;
	
	private static Image splashImage; 
	public static ScreenManager screenManager;

	private static Image smsImage;
	private static Image numImage;
	
	/**
	 * Ascending score thresholds, one per level boundary, starting at zero.
	 */
	private static final int[] levelThresholds = {0, 350, 600, 850, 1000, 1100};
	
	public BaseScreen(GameCanvas host) { 
		this.host = host;
		
		// Digit and tile images are static and loaded once for all screens; drawNumber and
		// drawTiledBackground assume the first BaseScreen has already been constructed.
		if (numImage == null) {
			numImage = loadImage("num"); //绘制数字
		}
		
		if (smsImage == null) {
		   smsImage = loadImage("sms"); //绘制图片绘制背景
		}
	}

	
/**
 * 释放splash图片按资源
 */
	public void releaseSplash() {
		// The splash is only dropped once the game screen is current, so menus can keep reusing
		// it.
		if (host.getCurrentScreen() == screenManager.gameScreen) {	
		    splashImage = null;
		}
	}

	public void paint(Graphics g) {
		return;
	}
	
/**
 * 绘制splash图片
 * @param g
 */
	public final void drawSplash(Graphics g) {
		if (splashImage == null) {
		       splashImage = loadImage("splash"); //绘制欢迎画面
		}
		
		g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
/**
 * 绘制背景
 * @param g
 */
	public final void drawTiledBackground(Graphics g) {
		int tileWidth = smsImage.getWidth();
		int tileHeight = smsImage.getHeight();
		
		int screenWidth = host.getWidth();
		int screenHeight = host.getHeight();
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Tiles repeat from the top-left corner until the screen is covered; partial tiles at the
		// right and bottom edges are clipped.
		for(int x = 0; x < screenWidth; x += tileWidth){
			for(int y = 0; y < screenHeight; y += tileHeight){
				g.drawImage(smsImage, x, y, 0);
			}
		}
		
	}
		


	public void onKey(int keyCode) {
		
	}
	
/**
 * 按键释放
 */
	public void onKeyReleased(int keyCode) {
		
	}

/**
 * 触屏
 */
	public void onTouch(int x, int y) {
		
	}

	public void update() {
		
	}

	public void onHide() {
	}

	public void onShow() {
	}
	
/**
 * 载入图片
 */
	public final Image loadImage(String name) {
		String loadName = name;
		
		// A name without ".png" gets it appended, so "num" loads "/num.png". A failed load returns
		// null instead of throwing.
		if(loadName.indexOf(".png") == -1){
			loadName += ".png";
		}

		Image image = null;
		try{
			image = Image.createImage("/" + loadName);
		}catch(Exception e){}

		return image;
	}
	
	/**
	 * 依据图片数取出每帧
	 * @param g
	 * @param image
	 * @param x
	 * @param y
	 * @param frame 要绘制的数字（0-9），对应图片中的第几帧
	 */
	private static void drawFrame(Graphics g, Image image, int x, int y, int frame) {
		//图片横向排列10个数字，每帧宽度为总宽的十分之一
		int width = image.getWidth() / 10;
		
		// Selects one of ten equal-width digit frames; in a 100-pixel-wide strip, frame 3 starts
		// at x=30.
		ImageUtil.drawClippedImage(g, image, x, y, frame * width, 0, width, image.getHeight());
	}
	
	/**
	 * 绘制数字
	 * @param g
	 * @param number 要显示的数
	 * @param digitCount 显示位数，不足时高位补0，超出的高位不显示
	 * @param tx x轴
	 * @param ty y轴
	 */
	public static void drawNumber(Graphics g, int number, int digitCount, int tx, int ty) {
		
		int[] digit = new int[digitCount];
		int i = number;
		int  j = 0;
		
		int k;
		
		// Digits fill from the lowest place. With number=42 and digitCount=4, digit={2,4,0,0},
		// drawn as "0042". With number=12345 and digitCount=3, "345" is drawn. Zero and negative
		// values draw all zeros or no digits, respectively.
		for(k = digit.length - 1; k >= 0; k--){
			digit[k] = 0;
		}
		
		while ((i != 0) && (j < digit.length)) {
			digit[j] = i % 10;
			i /= 10;
			j++;
		}
		
		for(k = digit.length -1; k >=0; k--) {
			drawFrame(g, numImage, tx + numImage.getWidth()/10*(digit.length-1-k),
			                                          ty, digit[k]);
		}
	}
	
}
