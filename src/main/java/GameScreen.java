/*
 * Runs a race on the game screen. startRace only sets state to 1. The next update builds a
 * RaceScene from the choices on the track and car selection screens, passing in the KeyState that
 * collects presses and releases, and then switches to state 0. In state 0, update advances the
 * race and paint renders it; in state 1, paint draws a loading bar. When the race stops or
 * finishes, the distance goes to the score screen and control returns to track selection.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen {
	
	private Random random;
	private KeyState keyHandler;
	
	/**
	 * 帧计数
	 */
	private int frameCounter;
	
	/**
	 * 1：等待创建比赛（显示加载中） 0：比赛进行中
	 */
	private int state;
	
	private RaceScene race;
	
	/**
	 * 屏幕宽
	 */
	private final int width = ImageUtil.screenWidth;
	/**
	 * 屏幕高
	 */
	private final int height = ImageUtil.screenHeight;
	
	/**
	 * 比赛进行中，可响应暂停
	 */
	public boolean raceActive;
	
	public GameScreen(GameCanvas host) {
		super(host);
		
		frameCounter = 0;
		
		race = null;
		
		keyHandler = new KeyState();
		random = new Random();
	}
/**
 * 处理按键事件，监听按键事件
 */
	public void onKey(int keyCode) {

		//暂停按键行为
		if(raceActive && keyCode == -6) {
			// With a race active, -6 opens the in-game menu and is not passed to keyHandler.
			// Before the first race update raceActive is false, so the key is forwarded.
			screenManager.showMenuInGame();
			return;
		}
	
		keyHandler.press(keyCode);
	}
	
/**
 * 处理按键事件，监听按键事件
 */
	public void onKeyReleased(int keyCode) {
		keyHandler.onRelease(keyCode);
	}
	
/**
 * 请求开始比赛，比赛对象在update()中创建
 */
	public void startRace() {
		//详见update()方法
		state = 1;
	}
	
	public void resetLevel() {
		MenuSounds.playBack();
	}
	
	private void reportScore() {
		if(race != null) {
			screenManager.scoreScreen.addScore(race.getDistance());
		}
	}

	public void update() {
		if(state == 1) {
			// Requests a repaint while state is still 1, so the loading bar can show while the
			// RaceScene is built.
			host.repaint();
			
			race = null; //空对象
			 
			// Track and car indices are passed 1-based; the top speed comes from the selected
			// car.
			race = new RaceScene(width, height, random, keyHandler, true,
					screenManager.trackSelectScreen.selectedIndex + 1,
					screenManager.carSelectScreen.selectedCar + 1,
					10, 5, screenManager.carSelectScreen.topSpeeds[screenManager.carSelectScreen.selectedCar],
					18, 20, 9, UiText.cityNames, (screenManager.trackSelectScreen.selectedIndex % 3));
			
			//游戏初始化完成
			state = 0;
			
			MenuSounds.playBack();
		}
		
		if(state == 0 && race != null) {
			// RaceScene.update reports whether the race goes on; false ends it through exitToMenu.
			raceActive = race.update();
			
			if(!raceActive) {
				exitToMenu();
			}
			//游戏胜利
			if(race.raceFinished) {
				//重绘
				host.repaint();
				//游戏完成停留2秒
				host.sleep(2000L);
				//退出
				exitToMenu();
			}
		}
	}
	
	private void exitToMenu() {
		reportScore();
		// Exiting always resets the track choice to 0 and records the race distance as a score.
		screenManager.trackSelectScreen.selectedIndex = 0;
		host.setScreen(screenManager.trackSelectScreen);
	}

	/**
	 * Empty override: calling this on the game screen does not clear the shared splash image.
	 */
	public void releaseSplash() {
	}
	
	/**
	 * 绘制游戏进入
	 */
	public void paint(Graphics g) {
		if(state == 0) {
			host.setSoftKeys(UiText.okText, null);
			if(race != null ) {
				race.render(g);
			}
			
			//绘制游戏胜利图标
			if(race.raceFinished) {
				//绘制胜利标记图
				Image win;
				// The win image is loaded again on every frame painted after the race finishes,
				// and the reference is dropped afterwards.
				win = loadImage("win");
				
				g.drawImage(win, host.getWidth() / 2,
						host.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			
				win = null;
			}
		} else {
			// 绘制加载中提示条
			g.setClip(0, 0, width, height);
			
			g.setColor(228, 228, 228);
			
			// The band covers rows top-3 through top+fontHeight+3. The two lines are drawn on its
			// first and last rows, and the text starts at top.
			int top = (height / 2) - 20;
			
			Font f = g.getFont();
			int loadingX = (width - f.stringWidth(UiText.loadingText)) / 2;
			
			g.fillRect(0, top - 3, width, (f.getHeight() + 3) + 4);
			
			g.setColor(40, 40, 40);
			
			//双边线
			g.drawLine(0, top - 3, width, top - 3);
			g.drawLine(0, top + f.getHeight() + 3, width, top + f.getHeight() + 3);
			
			g.drawString(UiText.loadingText, loadingX, top, 0);
		}
		
		frameCounter++;
	}
}
