/*
 * Shows the track choice menu: paint loads its four images on first use and draws the road title,
 * the environment tile for selectedIndex % 3 beside the circuit tile for selectedIndex, and two
 * arrows. onKey changes the choice or leaves the screen. update flips the arrow offset so the
 * arrows bob, and releaseSplash drops the images so the next paint loads them again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TrackSelectScreen extends BaseScreen {
  private TiledImage arrowImg;
  private TiledImage circuitsImg;
  private TiledImage environmentImg;
  private TiledImage selectRoadImg;
  public int selectedIndex;
  /**
   * Alternates between 0 and 1 through update, shifting both arrows inward by a pixel.
   */
  private int arrowOffset = 0;

  public TrackSelectScreen(GameCanvas host) {
    super(host);
  }

  public void releaseSplash() {
    this.circuitsImg = null;
    this.environmentImg = null;
    this.selectRoadImg = null;
    this.arrowImg = null;
    super.releaseSplash();
  }

  public void paint(Graphics g) {
    if (this.circuitsImg == null) {
      this.circuitsImg = new TiledImage("/circuits.png", 10, 1, true);
    }
    if (this.environmentImg == null) {
      this.environmentImg = new TiledImage("/environements.png", 3, 1, true);
    }
    if (this.selectRoadImg == null) {
      this.selectRoadImg = new TiledImage("/selectRoad.png", 1, 1, true);
    }
    if (this.arrowImg == null) {
      this.arrowImg = new TiledImage("/menu_arrow.png", 2, 1, true);
    }
    this.drawSplash(g);
    this.drawTiledBackground(g);
    // The title sits centred in the top quarter of the space around the environment tile, lifted
    // by half its own height.
    int roadY = (this.host.getHeight() - this.environmentImg.tileHeight) / 4 - this.selectRoadImg.tileHeight / 2;
    this.selectRoadImg.drawHorizontallyCentered(g, roadY);
    // Centres the environment tile, a 10 pixel gap and the circuit tile: width 176 with tiles 60
    // and 80 wide gives (176 - 60 - 80 - 10) / 2 = 13.
    int startX = (this.host.getWidth() - this.environmentImg.tileWidth - this.circuitsImg.tileWidth - 10) / 2;
    this.environmentImg.drawTile(g, startX, (this.host.getHeight() - this.environmentImg.tileHeight) / 2, this.selectedIndex % 3);
    this.circuitsImg.drawTile(g, startX + this.environmentImg.tileWidth + 10, (this.host.getHeight() - this.circuitsImg.tileHeight) / 2, this.selectedIndex);
    this.arrowImg.drawTile(g, 1 + this.arrowOffset, this.host.getHeight() / 2 - 10, 1);
    this.arrowImg.drawTile(g, this.host.getWidth() - this.arrowImg.tileWidth - 1 - this.arrowOffset, this.host.getHeight() / 2 - 10, 0);
    this.host.setSoftKeys(UiText.okText, UiText.backText);
  }

  /**
   * Key code -7 returns to car selection; -6, FIRE or 5 starts a new game.
   */
  public void onKey(int key) {
    switch (key) {
      case -7: {
        this.host.setScreen(this.screenManager.carSelectScreen);
        return;
      }
      case Canvas.UP:
      case Canvas.LEFT:
      case Canvas.KEY_NUM2: {
        // Adding 8 before % 9 keeps the index in 0 to 8, so from 0 it wraps to 8.
        this.selectedIndex = (this.selectedIndex + 9 - 1) % 9;
        MenuSounds.idle();
        return;
      }
      case Canvas.RIGHT:
      case Canvas.DOWN:
      case Canvas.KEY_NUM8: {
        this.selectedIndex = (this.selectedIndex + 1) % 9;
        MenuSounds.idle();
        return;
      }
      case -6:
      case Canvas.FIRE:
      case Canvas.KEY_NUM5: {
        this.screenManager.newGame();
        return;
      }
    }
  }

  public void update() {
    if (this.arrowOffset == 1) {
      this.arrowOffset = 0;
    } else {
      this.arrowOffset = 1;
    }
  }
}
