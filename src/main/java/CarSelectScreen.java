/*
 * Lets the player pick one of three cars: the chosen tile is drawn centered with blinking arrows,
 * and it slides when the choice changes. onKey picks a target car and an animation state. update
 * moves slideX frame by frame and swaps selectedCar while the tile is off screen. paint reads
 * both. GameScreen reads selectedCar and topSpeeds when it builds a race, so the tile order, the
 * speed order and the 0..2 wraparound must stay in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CarSelectScreen extends BaseScreen {
	
	private TiledImage carsSprite;
	private TiledImage arrowSprite;
	private TiledImage selectSprite;
	private int slideX;
	private int slideSpeed;
	private int screenWidth;
	public int selectedCar;
	/**
	 * Car that selectedCar becomes once the sliding tile has left the screen; the wraparound in
	 * onKey keeps it in 0..2.
	 */
	private int targetCar;
	
	public int[] topSpeeds = {175, 220, 250};
	
	/**
	 * 0 means idle. 51 then 52 slide the car out to the left and back in from the right; 53 then
	 * 54 slide it out to the right and back in from the left.
	 */
	private int animState = 0;
	private int arrowFrame = 0;
	
	private final int margin = 10;
	
	public CarSelectScreen (GameCanvas host) {
		super(host);
		
		screenWidth = host.getWidth();
	}
	
/**
 * 任意界面游戏图片资源清空
 */
	public void releaseSplash() {
		carsSprite = null;
		arrowSprite = null;
		selectSprite = null;
		
		super.releaseSplash();
	}
	
/**
 * 绘制选择的汽车
 */
	public void paint(Graphics g) {
		if (carsSprite == null) {
			carsSprite = new TiledImage("/menu_cars.png", 3, 1, true);
			// Centers the car horizontally on first load, and again after releaseSplash drops the
			// sprite.
			slideX = (screenWidth - carsSprite.tileWidth) / 2; //滑动赛车
		}
		
		if (arrowSprite == null) {
		   arrowSprite = new TiledImage("/menu_arrow.png", 2, 1, true);
		}
		
		if (selectSprite == null) {
		   selectSprite = new TiledImage("/selectCar.png", 1, 1, true);
		}
		
		drawSplash(g);
		drawTiledBackground(g);
		
		int selectY = (host.getHeight() - carsSprite.tileHeight) / 4 - (selectSprite.tileHeight / 2);
		
		selectSprite.drawHorizontallyCentered(g, selectY);
		
		carsSprite.drawTile(g, slideX, (host.getHeight() - carsSprite.tileHeight) >> 1, selectedCar);
		
		// While sliding, the soft keys are cleared and the arrows hidden, matching onKey, which
		// ignores input then.
		if (animState != 0) {
			host.setSoftKeys(null, null);
		} else {
			host.setSoftKeys(UiText.okText, UiText.backText);

			arrowSprite.drawTile(g, 1 + arrowFrame, (host.getHeight() / 2) - margin, 1);
			arrowSprite.drawTile(g, screenWidth - arrowSprite.tileWidth - 1 - arrowFrame, (host.getHeight() / 2) - margin, 0);
		}
	}
	
/**
 * 选择赛车
 * targetCar 赛车选择
 * slideSpeed，滑动速度
 */
	public void onKey(int keyCode) {
		if (animState != 0) {
			return;
		}
		
		switch (keyCode) {
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			// -6 confirms like FIRE. The track list is set to its first entry before switching to
			// it.
			case -6:
				screenManager.trackSelectScreen.selectedIndex = 0;
				host.setScreen(screenManager.trackSelectScreen);
				break;
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.KEY_NUM2:
				targetCar = selectedCar - 1;
				
				if (targetCar == -1) {
					targetCar = 2;
				}
 
				// Starting at -5 makes the first update step move the car 5 px the opposite way
				// before it speeds up, since the speed grows by 10 each frame.
				slideSpeed = -5;
				animState = 53;
				MenuSounds.idle();
				break;
			case Canvas.RIGHT:
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				targetCar = selectedCar + 1;
				
				if (targetCar == 3) {
					targetCar = 0;
				}
 
				slideSpeed = -5;
				animState = 51;
				
				MenuSounds.idle();
				break;
			case -7:
				screenManager.showMainMenu();
				break;
			default:
				break;
		}
	}
	
	public void update() {
		if (arrowFrame == 1) {
			arrowFrame = 0;
		} else {
			arrowFrame = 1;
		}
	
		// These are separate ifs, not else-if, so the frame that enters state 52 also runs one
		// step of 52. With slideSpeed -5 the moves are +5, -5, -15, ..., so the car speeds off to
		// the left.
		if (animState == 51) {
			slideX -= slideSpeed;
			slideSpeed += 10;
				
			if (slideX + carsSprite.tileWidth < 0) {
				selectedCar = targetCar;
				slideX = screenWidth;
				animState = 52;
			}
		}
	
		if (animState == 52) {
			slideX -= slideSpeed;
			// Speed now falls by 10 per frame, slowing the car as it enters from the right. It
			// snaps to center once its middle passes the screen middle.
			slideSpeed -= 10;
				
			if (slideX + (carsSprite.tileWidth >> 1) < (screenWidth / 2))	{
				slideX = (screenWidth - carsSprite.tileWidth) >> 1;
				animState = 0;
			}
		}
		
		if (animState == 53) {
			slideX += slideSpeed;
			slideSpeed += 10;
				
			// Mirror of state 51: once the tile is fully past the right edge, the car is swapped
			// and re-enters from just off the left edge.
			if (slideX > screenWidth) {
				selectedCar = targetCar;
				slideX = 0 - carsSprite.tileWidth;
				animState = 54;
			}
		}
	
		if (animState == 54) {
			slideX += slideSpeed;
			slideSpeed -= 10;
				
			if (slideX + (carsSprite.tileWidth >> 1) > (screenWidth / 2)) {
				slideX = (screenWidth - carsSprite.tileWidth) >> 1;
				animState = 0;
			}
		}
	}
}
