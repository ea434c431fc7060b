/*
 * Loads one level of a scrolling pseudo-3D road from the /road.map resource, unpacks it into
 * per-tile arrays and draws each race frame. loadLevel must run first: it reads the packed tile
 * words and passes them to decodeLevel, which fills the tile arrays, sets tileCount and
 * checkpointOffset, and loads only the images the level uses. update advances scrollPos in 8.8
 * fixed point and scores gate passes. render uses that same scrollPos to draw nine road rows,
 * scenery, roadside objects, tunnels, gates, the RaceScene's obstacles and car, and it writes each
 * obstacle's screen x back into the RaceScene.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {
    /**
     * Counts render calls; the shown code only increments it.
     */
    private int frameCount;
    /**
     * House strip drawn along the skyline, chosen by zone in the constructor and again by
     * houseIndex % 3 in decodeLevel.
     */
    private TiledImage houseSprite;
    private TiledImage cloudSprite;
    /**
     * Horizontal offset of the house strip, which render keeps between 0 and the house image
     * width.
     */
    private int scrollX;
    private TiledImage tunnelLightSprite;
    /**
     * Half the tunnel light width, used to centre the light between the two walls.
     */
    private int tunnelLightHalfWidth;
    private TiledImage checkSprite;
    /**
     * First tile of the 20-tile checkpoint zone. decodeLevel sets it to a third of the scaled
     * tileCount, for example 66 for 200 tiles.
     */
    private int checkpointOffset;
    public int score;
    /**
     * Lowest score recorded at the end of an untimed lap, with 0 meaning unset; render updates it
     * when the start gate reaches row 0.
     */
    public int bestScore;
    /**
     * Set when the checkpoint tile shows on screen, so that an untimed lap closes only after the
     * checkpoint has been seen.
     */
    private boolean scoredThisLap;
    /**
     * Its parity selects the zone that update waits for next: even means the start area, odd means
     * the checkpoint.
     */
    public int passCount;
    private boolean timed;
    /**
     * While true the cloud neither moves nor is drawn; loadLevel clears it.
     */
    public boolean stopped;
    /**
     * Low two bits of the current tile's packed word, refreshed at the end of each render.
     */
    public int currentTileKind;
    /**
     * Holds the source tile count after loadLevel reads it, then is multiplied by the level index
     * in decodeLevel; update wraps scrollPos at this value.
     */
    public int tileCount;
    /**
     * Left edge of the nearest road row, recorded by render; nearStep is that row's lane spacing.
     */
    public int nearLeftX;
    public int nearStep;

    /**
     * Roadside stripe slices indexed as [slice 0..8][colour set], with one plain and one mirrored
     * array per row height 11, 9, 7 and 5.
     */
    private Image[][] sprites11Plain;
    private Image[][] sprites11Mirror;
    private Image[][] sprites9Plain;
    private Image[][] sprites9Mirror;
    private Image[][] sprites7Plain;
    private Image[][] sprites7Mirror;
    private Image[][] sprites5Plain;
    private Image[][] sprites5Mirror;

    /**
     * Roadside object sprites, where the index is the stored stuff value minus 1; only the sprites
     * a level uses are loaded.
     */
    private TiledImage[] stuffSprites;
    /**
     * Width of slice 0 of the 11-high stripe, which loadStripe always makes 29 pixels.
     */
    private int tileWidth;
    private TiledImage leftMarker;
    private TiledImage rightMarker;
    /**
     * Number of depth frames in object and obstacle sprites; render maps rows to frames
     * 0..depthScale-1 from far to near.
     */
    private int depthScale;
    /**
     * Road position in 8.8 fixed point: bits 8 and up give the tile index and the low byte gives
     * the fraction of that tile.
     */
    public int scrollPos;
    /**
     * Added to scrollPos on each update; a value of 256 moves the road one tile per update.
     */
    public int speed;

    /**
     * Holds two RGB triples per colour index: the first is set before the pillars and the second
     * fills the road between the stripes.
     */
    private static int[] colorTable = { 85, 238, 68, 68, 68, 68, 255, 255, 255, 68, 68, 68, 255, 221, 17, 68, 68, 68 };
    private static int maxStuffSprites;
    /**
     * Height of the road band at the bottom of the screen. render translates by screenHeight -
     * horizon, so a row y equal to horizon lies on the screen's bottom edge.
     */
    private int horizon;
    /**
     * These are static, so every Car shares them and the most recently constructed one sets them.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Stuff indices below this limit are drawn centred on their row before the sky; indices at or
     * above it stand on the row and are drawn after the scenery.
     */
    private static int stuffLimit;
    /**
     * Scene whose obstacle arrays, timers, lap number and car sprites are read by update and
     * render, with warningTimer and obstacleOffset written back.
     */
    private RaceScene gameState;
    private TiledImage pillarSprite5;
    private TiledImage pillarSprite7;
    private TiledImage pillarSprite9;
    private TiledImage pillarSprite11;
    /**
     * Moves one pixel each time the cloud is drawn and wraps to -62 once it passes the right edge.
     */
    private int cloudX;
    /**
     * Indexed by visible row, with 0 nearest and 9 the far edge of row 8: the row bottom y in
     * translated coordinates and the two road edge x values, filled by render's first loop.
     */
    private int[] tileY;
    private int[] tileLeftX;
    private int[] tileRightX;
    private int[] tileQuarterWidth;
    private int colorIndex;

    /**
     * Colour set loaded last; render measures the right stripe's width from this set.
     */
    private int lastColorSet;
    /**
     * Bits 0 to 3 mark the colour sets in use, and bit v + 8 marks that stuff value v occurs.
     */
    private int spriteMask;
    /**
     * One packed int per source tile, read by loadLevel and unpacked by decodeLevel.
     */
    private int[] levelData;

    /**
     * Per-tile data from decodeLevel. Each array is sized to the scaled tile count plus 18, so
     * render can look up to nine rows past the last tile without wrapping.
     */
    private byte[] tileKind;
    private byte[] tileHasWall;
    public byte[] tileHeight;
    private byte[] tileShape;
    /**
     * Indexed as [lane 0..4][tile]; 0 means no object, and any other value is the sprite index
     * plus 1.
     */
    public byte[][] stuffIndices;
    private byte[] tileColor;
    /**
     * Particle layers painted at the end of render, except when row 0 is inside a tunnel.
     */
    private ParticleEffect particles;
    /**
     * Starts at -10 and gains 10 on each scored pass, so it reads 0 after the first pass.
     */
    public int distance = -10;

    private ParticleEffect snow;
    private SkyBackground scenery;
    public int houseType = 0;
    private static int maxTiles;

    /**
     * Sets the shared screen statics and loads the fixed sprites. Tile data and road images remain
     * unloaded until loadLevel, and render dereferences them.
     */
    public Car(int screenWidth, int screenHeight, int columnCount, int tileSetCount, int vanishingY, int rowCount,
            int zoneHeight, int unit, int stuffLimit, boolean timed, Random rng, RaceScene gameState, int zone) {

        particles = new ParticleEffect(this, rng, screenWidth, screenHeight);

        snow = new ParticleEffect(this, rng, screenWidth, screenHeight);


        scenery = new SkyBackground();

        this.houseSprite = null;
        this.houseType = zone;
        if (zone == 0)
            this.houseSprite = new TiledImage("/house1.png", 1, 1, true);
        else if (zone == 1)
            this.houseSprite = new TiledImage("/house2.png", 1, 1, true);
        else if (zone == 2)
            this.houseSprite = new TiledImage("/house3.png", 1, 1, true);

        this.frameCount = 0;
        this.scrollX = 0;
        this.tunnelLightHalfWidth = 0;
        this.score = 0;
        this.bestScore = 0;
        this.scoredThisLap = false;
        this.passCount = 0;
        this.stopped = false;
        this.currentTileKind = 0;

        this.scrollPos = 0;
        this.speed = 0;
        this.cloudX = 0;
        this.tileY = new int[10];
        this.tileLeftX = new int[10];
        this.tileRightX = new int[10];
        this.tileQuarterWidth = new int[10];
        this.levelData = null;
        this.tileKind = null;



        Car.screenWidth = screenWidth;
        Car.screenHeight = screenHeight;
        Car.maxStuffSprites = 15;
        Car.maxTiles = tileSetCount;
        Car.stuffLimit = stuffLimit;
        this.gameState = gameState;
        this.timed = timed;
        this.depthScale = unit;
        this.horizon = vanishingY;
        this.stuffSprites = new TiledImage[Car.maxStuffSprites];
        // Each stripe array has one column per colour set, so tileSetCount must be larger than
        // every colour index a level uses (up to 3).
        this.sprites11Plain = new Image[9][Car.maxTiles];
        this.sprites11Mirror = new Image[9][Car.maxTiles];
        this.sprites9Plain = new Image[9][Car.maxTiles];
        this.sprites9Mirror = new Image[9][Car.maxTiles];
        this.sprites7Plain = new Image[9][Car.maxTiles];
        this.sprites7Mirror = new Image[9][Car.maxTiles];
        this.sprites5Plain = new Image[9][Car.maxTiles];
        this.sprites5Mirror = new Image[9][Car.maxTiles];
        this.tunnelLightSprite = new TiledImage("/tunnellight.png", 1, 1, true);
        this.tunnelLightHalfWidth = this.tunnelLightSprite.image.getWidth() / 2;
        this.checkSprite = new TiledImage("/check.png", 1, 3, true);
        this.cloudSprite = new TiledImage("/cloud.png", 1, 1, true);
        this.leftMarker = new TiledImage("/triL.png", 1, 1, true);
        this.rightMarker = new TiledImage("/triR.png", 1, 1, true);
    }

    /**
     * Advances the scroll, wraps it past the last tile and, in a timed race, scores the
     * start-area and checkpoint passes.
     */
    public void update() {
        // Vitesse
        this.scrollPos += this.speed;
        // Above 256 the speed is capped at one tile per update, and scrollPos loses its low 7
        // bits; for example 0x1F0 becomes 0x180.
        if (this.speed > 256) {
            this.speed = 256;
            this.scrollPos -= this.scrollPos & 127;
        }
        // tileCount here is the scaled count from decodeLevel, so the wrap happens at the end of
        // the repeated road.
        if (this.scrollPos >> 8 >= tileCount) {
            this.scrollPos = 0;
        }

        int scrollTileIdx = this.scrollPos >> 8;
        // Even passCount waits for tiles 0 to 9, and odd waits for the 20 tiles from
        // checkpointOffset; each pass flips the parity. Starting from 0, the first start pass
        // scores nothing, then the checkpoint gives +200 and every later start pass +100.
        if (this.timed) {
            if ((this.passCount & 1) == 0 && scrollTileIdx < 10) {
                if (this.passCount > 1) {
                    this.score += 100;
                    this.gameState.warningTimer = 20;
                }
                ++this.passCount;
                this.distance += 10;
            }
            if ((this.passCount & 1) == 1
                    && (scrollTileIdx >= this.checkpointOffset && scrollTileIdx < this.checkpointOffset + 20)) {
                this.score += 200;
                this.gameState.warningTimer = 20;
                ++this.passCount;
                this.distance += 10;
            }
        }
    }

    /**
     * Draws one frame in a fixed order: road rows from near to far, flat objects, sky, houses and
     * cloud, then standing objects, obstacles, tunnels and gates from far to near, then obstacles
     * just behind, sparks, the car and particles. Each layer paints over the earlier ones.
     */
    public void render(Graphics g) {

        // Shift the origin so the road rows are drawn from the bottom of the screen
        g.translate(0, screenHeight - this.horizon);
        int firstRowHeight = 0;

        // Part of the current tile already travelled, scaled to 0..4
        int subTileOffset = (this.scrollPos - ((this.scrollPos >> 8) << 8)) * 5 >> 8;

        int leftStep = 0;
        int rightStep = 0;
        int leftShift = 0;
        int rightShift = 0;
        // Rows slide down as the tile is crossed. For example, a low byte of 128 gives
        // subTileOffset 2, which puts row 0's bottom 2 px below the band.
        int rowY = this.horizon + subTileOffset;
        // Row 0's stripes start just past the left edge and half a stripe in from the right edge,
        // and each moves outward by 3 * subTileOffset / 11 across the tile.
        int leftBase = -2 - 3 * subTileOffset / 11;
        int rightBase = 2 + screenWidth - this.tileWidth / 2 - 3 + 3 * subTileOffset / 11;

        int height = this.tileHeight[(this.scrollPos >> 8) + 9 - 1];
        int leftX = leftBase - (height - 4) * 2 * subTileOffset / 11;
        int rightX = rightBase - (height - 6) * 2 * subTileOffset / 11;
        int tileSetOffset = 0;

        // Wall outline of the previously drawn row, used to join consecutive tunnel rows
        int prevLeftX = 0;
        int prevTopY = 0;
        int prevBottomY = 0;
        int prevRightX = 0;
        int prevHadWall = 0;
        int tile = this.scrollPos >> 8;
        int row;
        // Each pass draws one row upward from the previous one, records its edges and moves the
        // edges by that tile's steps for the next row.
        for (row = 0; row < 9; ++row) {
            // height becomes h + 1 for the left side and h - 1 for the right, then returns to the
            // stored h. For example, h = 3 gives a left shift and step of -3 and a right shift and
            // step of -9, so both edges drift left row by row. h = 6 gives a left step of +6 and a
            // right step of 0.
            height = this.tileHeight[tile];
            height++;
            leftShift = 0;
            if (height < 5)
                leftShift = -(5 - height) * 3;
            leftStep = (height - 5) * 3;
            height -= 2;
            rightShift = 0;
            if (height < 5)
                rightShift = -(5 - height) * 3;
            rightStep = (height - 5) * 3;
            height++;
            byte shape = this.tileShape[tile];
            int rowBottom = rowY;
            this.tileLeftX[row] = leftX + leftShift;
            // The right edge adds the width of the 11-high mirrored stripe from the last loaded
            // colour set, whatever this row's shape is.
            this.tileRightX[row] = rightX + rightShift + this.sprites11Mirror[height - 2][this.lastColorSet].getWidth();
            this.tileQuarterWidth[row] = this.tileRightX[row] - this.tileLeftX[row] >> 2;
            this.tileY[row] = rowY;
            this.colorIndex = this.tileColor[tile];
            // Shapes 0, 1 and 2 draw rows 11, 9 and 7 px high, and any other value draws a 5 px
            // row. The plain stripe uses slice h and the mirrored stripe uses slice h - 2.
            if (shape == 0) {
                rowY -= 11;
                g.drawImage(this.sprites11Plain[height][tileSetOffset + this.colorIndex], leftX + leftShift, rowY, 0);

                g.drawImage(this.sprites11Mirror[height - 2][tileSetOffset + this.colorIndex], rightX + rightShift, rowY, 0);

                // Overwritten on every row, so after the loop it holds row 8's height.
                firstRowHeight = 11;
            } else if (shape == 1) {
                rowY -= 9;
                g.drawImage(this.sprites9Plain[height][tileSetOffset + this.colorIndex], leftX + leftShift, rowY, 0);

                g.drawImage(this.sprites9Mirror[height - 2][tileSetOffset + this.colorIndex], rightX + rightShift, rowY, 0);

                firstRowHeight = 9;
            } else if (shape == 2) {
                rowY -= 7;
                g.drawImage(this.sprites7Plain[height][tileSetOffset + this.colorIndex], leftX + leftShift, rowY, 0);

                g.drawImage(this.sprites7Mirror[height - 2][tileSetOffset + this.colorIndex], rightX + rightShift, rowY, 0);

                firstRowHeight = 7;
            } else {
                rowY -= 5;
                g.drawImage(this.sprites5Plain[height][tileSetOffset + this.colorIndex], leftX + leftShift, rowY, 0);

                g.drawImage(this.sprites5Mirror[height - 2][tileSetOffset + this.colorIndex], rightX + rightShift, rowY, 0);
                firstRowHeight = 5;
            }
            // Folds the slice index the same way loadStripe does, so 29 - 3 * fold is the stripe
            // width: slices 0 and 8 are 29 px wide and slice 4 is 17 px.
            int leftFold = height;
            int rightFold = height - 2;


            leftFold = leftFold > 4 ? 8 - leftFold : leftFold;
            rightFold = rightFold > 4 ? 8 - rightFold : rightFold;

            // fillX is the right end of the left stripe and rightEdge the right end of the right
            // stripe. The fill therefore spans the road between the stripes, and pillars start
            // beyond the right stripe.
            int fillX = leftX + leftShift + 29 - leftFold * 3;
            int fillWidth = rightX + rightShift - fillX;
            int rightEdge = rightX + rightShift + 29 - rightFold * 3;
            g.setColor(colorTable[this.colorIndex * 6], colorTable[this.colorIndex * 6 + 1],
                    colorTable[this.colorIndex * 6 + 2]);
            int pillarX = leftX;
            int rowHeight = rowBottom - rowY;
            // Pillars are tiled every 30 px outward from both stripes, with the sprite chosen by
            // the row's height. This loop steps before drawing, so its first pillar sits 30 px
            // left of leftX.
            while (pillarX > 0) {
                pillarX -= 30;
                if (rowHeight == 5) {
                    this.pillarSprite5.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 7) {
                    this.pillarSprite7.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 9) {
                    this.pillarSprite9.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 11) {
                    this.pillarSprite11.drawScrolled(g, pillarX, rowY);
                }
            }


            for (pillarX = rightEdge; pillarX < screenWidth; pillarX += 30) {
                if (rowHeight == 5) {
                    this.pillarSprite5.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 7) {
                    this.pillarSprite7.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 9) {
                    this.pillarSprite9.drawScrolled(g, pillarX, rowY);
                }

                if (rowHeight == 11) {
                    this.pillarSprite11.drawScrolled(g, pillarX, rowY);
                }
            }


            // The clip uses translated coordinates, so it limits the fill to the road band. It
            // stays in effect for the next row's pillars as well.
            g.setClip(0, 0, screenWidth, this.horizon);
            g.setColor(colorTable[this.colorIndex * 6 + 3], colorTable[this.colorIndex * 6 + 4],
                    colorTable[this.colorIndex * 6 + 5]);
            g.fillRect(fillX, rowY, fillWidth, rowBottom - rowY);

            leftX += leftStep;
            rightX += rightStep;
            ++tile;
        }
        // Entry 9 stores the far edge of row 8, which the later passes use as the next row's
        // bottom.
        this.tileY[row] = rowY;
        this.tileLeftX[row] = leftX + leftShift;
        this.tileRightX[row] = rightX + rightShift + this.sprites11Mirror[height - 2][this.lastColorSet].getWidth();
        // Horizontal distance of the road's far end from screen centre, plus 9. The houses shift
        // by houseShift * speed / 1024, so 40 at speed 256 moves them 10 px.
        int houseShift = (leftX + leftStep + (rightX + rightStep)) / 2 - (screenWidth >> 1) + 14 - 5;
        // Screen y of the road's far edge, where the sky and houses meet the road.
        int skyLineY = screenHeight - this.horizon + this.tileY[9] - subTileOffset + firstRowHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Cancels the translation so the rest of the drawing uses screen coordinates.
        g.translate(0, -g.getTranslateY());
        int roadBaseIndex = this.scrollPos >> 8;
        // Draw the objects below stuffLimit, centred on their row, from the farthest row to the nearest
        for (row = 9; row >= 0; --row) {
            // Maps rows from far to near onto frames. With depthScale 4, row 9 gives frame 0, and
            // rows 1 and 0 both give 3 because -4 / 9 is 0 in Java.
            int frame = this.depthScale - 1 - (row - 1) * this.depthScale / 9;
            int stuffX = this.tileLeftX[row];
            int laneStep = (this.tileRightX[row] - this.tileLeftX[row]) / 4;
            for (int lane = 0; lane < 5; ++lane) {
                // Stored values are 1-based, so an empty slot becomes -1 and is skipped.
                int stuff = this.stuffIndices[lane][roadBaseIndex + row] - 1;
                if (stuff < stuffLimit && stuff >= 0) {
                    this.stuffSprites[stuff].drawTile(g, stuffX - (this.stuffSprites[stuff].tileWidth >> 1),
                            screenHeight - this.horizon + this.tileY[row]
                                    - (this.stuffSprites[stuff].imageHeight >> 1),
                            frame);
                }
                stuffX += laneStep;
            }
        }
        this.scenery.drawSky(g, skyLineY);
        g.setClip(0, 0, screenWidth, skyLineY);
        // Houses scroll against the road's drift and wrap so that the tiled strip always covers
        // the width from scrollX - imageWidth.
        this.scrollX = this.scrollX - (houseShift * this.speed >> 10);
        if (this.scrollX < 0) {
            this.scrollX += this.houseSprite.imageWidth;
        }
        if (this.scrollX > this.houseSprite.imageWidth) {
            this.scrollX -= this.houseSprite.imageWidth;
        }
        for (int houseX = this.scrollX - this.houseSprite.imageWidth; houseX < screenWidth; houseX += this.houseSprite.imageWidth) {
            this.houseSprite.drawScrolled(g, houseX, skyLineY - this.houseSprite.imageHeight);
        }

        // On every third lap the cloud is neither drawn nor moved.
        if (this.gameState.lapNumber % 3 != 2 && !this.stopped) {
            this.cloudSprite.drawScrolled(g, this.cloudX++, skyLineY / 3);
        }
        if (this.cloudX > screenWidth) {
            this.cloudX = -62;
        }
        // After the loop this holds row 0's lane width, which the obstacles behind the road reuse.
        int laneWidth = 0;
        int baseTile = this.scrollPos >> 8;
        int wallOnNearRow = 0;
        for (row = 8; row >= 0; --row) {
            // With depthScale 3, 9 / 3 = 3, so row 8 gives frame 0 and rows 2 to 0 give frame 2.
            // The divisor is zero unless depthScale is between 1 and 9.
            int frame = this.depthScale - 1 - row / (9 / this.depthScale);
            int laneX = this.tileLeftX[row];
            laneWidth = (this.tileRightX[row] - this.tileLeftX[row]) / 4;

            // remember the nearest row's left edge and lane width
            if (row == 0) {
                this.nearLeftX = laneX;
                this.nearStep = laneWidth;
            }
            for (int lane = 0; lane < 5; ++lane) {
                int stuff = this.stuffIndices[lane][baseTile + row] - 1;
                if (stuff >= stuffLimit) {
                    this.stuffSprites[stuff].drawTile(g, laneX - (this.stuffSprites[stuff].tileWidth >> 1),
                            screenHeight - this.horizon + this.tileY[row]
                                    - this.stuffSprites[stuff].imageHeight,
                            frame);
                }
                // Obstacle positions are 8.8 fixed point. The integer part of obstacleY is a tile,
                // compared modulo tileCount so positions wrap with the road, and the integer part
                // of obstacleX is a lane from 0 to 4.
                for (int obstacleIndex = 0; obstacleIndex < this.gameState.obstacleCount; ++obstacleIndex) {
                    if (this.gameState.obstacleY[obstacleIndex] >> 8 != (baseTile + row) % tileCount
                            || this.gameState.obstacleX[obstacleIndex] >> 8 != lane)
                        continue;
                    // Interpolates between this row and the next one by the tile fraction. With
                    // tileY 100 and 89 and a fraction of 128, (-11 * 128) >> 8 is -6, giving 94.
                    int screenY = screenHeight - this.horizon + this.tileY[row]
                            + ((this.tileY[row + 1] - this.tileY[row]) * (this.gameState.obstacleY[obstacleIndex] & 255) >> 8);
                    if (screenY < skyLineY + 4)
                        continue;
                    // Every obstacle kind is placed using carImgs[0]'s height and width.
                    int obstacleAdjustedY = screenY - this.gameState.carImgs[0].imageHeight;
                    // Written back so the scene has each drawn obstacle's screen x.
                    this.gameState.obstacleOffset[obstacleIndex] = laneX
                            + (laneWidth * (this.gameState.obstacleX[obstacleIndex] & 255) >> 8);
                    this.gameState.carImgs[this.gameState.obstacleKind[obstacleIndex]].drawTile(g,
                            this.gameState.obstacleOffset[obstacleIndex]
                                    - (this.gameState.carImgs[0].tileWidth >> 1),
                            obstacleAdjustedY, frame);
                }
                laneX += laneWidth;
            }
            // A wall tile draws a tunnel face: grey blocks 30 px wide outside both road edges and
            // a beam across their top.
            if (this.tileHasWall[baseTile + row] != 0) {
                if (row == 0) {
                    wallOnNearRow = 1;
                }
                g.setColor(127, 127, 127);
                g.setClip(0, 0, screenWidth, screenHeight);
                int rowOffset = -this.horizon + this.tileY[row];
                int narrowWidth = 30 + 30 * rowOffset / (screenHeight - skyLineY);
                // Falls linearly with distance: it is the full screenHeight at rowOffset 0 and
                // smaller for farther rows, whose tileY is lower.
                int segmentHeight = screenHeight - -rowOffset * screenHeight / (screenHeight - skyLineY + 11);
                int wallWidth = 30;
                g.fillRect(this.tileLeftX[row] - wallWidth, screenHeight - this.horizon + this.tileY[row] - segmentHeight,
                        wallWidth, segmentHeight);
                g.fillRect(this.tileRightX[row], screenHeight - this.horizon + this.tileY[row] - segmentHeight, wallWidth,
                        segmentHeight);
                g.fillRect(this.tileLeftX[row] - wallWidth,
                        screenHeight - this.horizon + this.tileY[row] - segmentHeight - wallWidth,
                        this.tileRightX[row] + wallWidth - (this.tileLeftX[row] - wallWidth), wallWidth);
                // The prev values come from row + 1, which is one row farther because this loop
                // runs from far to near. White lines join the two faces, and markers show where
                // the farther edge lies inside this one.
                if (prevHadWall != 0) {
                    g.setColor(255, 255, 255);
                    g.drawLine(this.tileLeftX[row], screenHeight - this.horizon + this.tileY[row] - segmentHeight,
                            prevLeftX, prevTopY);
                    g.drawLine(this.tileRightX[row], screenHeight - this.horizon + this.tileY[row] - segmentHeight,
                            prevRightX, prevTopY);
                    if (prevLeftX > this.tileLeftX[row]) {
                        this.leftMarker.drawScrolled(g, this.tileLeftX[row], prevBottomY);
                    }
                    if (prevRightX < this.tileRightX[row]) {
                        this.rightMarker.drawScrolled(g, this.tileRightX[row] - 6, prevBottomY);
                    }
                } else {
                    // The farthest row of a tunnel gets a black outline instead of joining lines.
                    g.setColor(0, 0, 0);
                    g.drawLine(this.tileLeftX[row], screenHeight - this.horizon + this.tileY[row] - segmentHeight,
                            this.tileRightX[row],
                            screenHeight - this.horizon + this.tileY[row] - segmentHeight);
                    g.drawLine(this.tileLeftX[row], screenHeight - this.horizon + this.tileY[row] - segmentHeight,
                            this.tileLeftX[row],
                            screenHeight - this.horizon + this.tileY[row] - 1);
                    g.drawLine(this.tileRightX[row],
                            screenHeight - this.horizon + this.tileY[row] - segmentHeight, this.tileRightX[row],
                            screenHeight - this.horizon + this.tileY[row] - 1);
                }
                prevLeftX = this.tileLeftX[row];
                prevRightX = this.tileRightX[row];
                prevTopY = screenHeight - this.horizon + this.tileY[row] - segmentHeight;
                prevBottomY = prevTopY + segmentHeight;

                prevHadWall = 1;
                // Lights hang on even tile indices only, centred at the top of the face.
                if ((baseTile + row & 1) == 0) {
                    this.tunnelLightSprite.drawScrolled(g,
                            (prevLeftX + prevRightX >> 1) - this.tunnelLightHalfWidth, prevTopY);
                }
            } else {
                prevHadWall = 0;
            }
            // Seeing the checkpoint in any visible row arms the end of an untimed lap.
            if ((baseTile + row) % tileCount == this.checkpointOffset) {
                this.scoredThisLap = true;
            }
            // Gates stand only on tile 0 and, in a timed race, on the checkpoint tile.
            if ((baseTile + row) % tileCount != 0
                    && (!this.timed || (baseTile + row) % tileCount != this.checkpointOffset))
                continue;
            // In an untimed race the lap closes when the start gate reaches row 0 after the
            // checkpoint: the lower score becomes bestScore, with 0 counting as unset, and score
            // restarts at 0.
            if (!this.timed && row == 0) {
                if (this.scoredThisLap) {
                    if (this.bestScore > this.score || this.bestScore == 0) {
                        this.bestScore = this.score;
                    }
                    if (this.scoredThisLap) {
                        this.score = 0;
                    }
                }
                this.scoredThisLap = false;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Posts shrink with distance, from 162 px at row 0 to 18 px at row 8.
            int gateHeight = (9 - row) * 18;
            int gateLeft = this.tileLeftX[row];
            int gateRight = this.tileRightX[row];
            int gateTop = screenHeight - this.horizon + this.tileY[row] - gateHeight;
            int gateBottom = screenHeight - this.horizon + this.tileY[row];
            // Three shades of grey, offset by a pixel each, give the posts and bar a bevelled
            // edge.
            g.setColor(115, 115, 115);
            g.drawLine(gateLeft, gateTop, gateLeft, gateBottom);
            g.drawLine(gateRight, gateTop, gateRight, gateBottom);
            g.drawLine(gateLeft, gateTop, gateRight, gateTop);
            g.setColor(64, 64, 64);
            g.drawLine(gateLeft - 1, gateTop - 1, gateLeft - 1, gateBottom);
            g.drawLine(gateRight - 1, gateTop + 1, gateRight - 1, gateBottom);
            g.drawLine(gateLeft, gateTop - 1, gateRight, gateTop - 1);
            g.setColor(145, 145, 145);
            g.drawLine(gateLeft + 1, gateTop + 1, gateLeft + 1, gateBottom);
            g.drawLine(gateRight + 1, gateTop, gateRight + 1, gateBottom);
            g.drawLine(gateLeft + 1, gateTop + 1, gateRight - 1, gateTop + 1);
            // Centres the flag as (gateLeft + gateRight - tileWidth) / 2, because + and - bind
            // tighter than >>.
            this.checkSprite.drawTile(g, gateLeft + gateRight - this.checkSprite.tileWidth >> 1,
                    gateTop - (this.checkSprite.tileHeight >> 1), frame);
        }
        // Obstacles on the tile just behind the visible road
        for (int i = 0; i < this.gameState.obstacleCount; ++i) {
            if (this.gameState.obstacleY[i] >> 8 != (this.scrollPos >> 8) - 1)
                continue;
            // The tile fraction raises the sprite from the screen bottom: 0 puts its top at the
            // bottom edge, and 128 puts it half its height above.
            int obstacleScreenY = screenHeight - (this.gameState.carImgs[0].imageHeight * (this.gameState.obstacleY[i] & 255) >> 8);

            // x uses row 0's edge and lane width from the last pass, and only the lane, not the
            // fraction within it, sets x.
            this.gameState.obstacleOffset[i] = this.tileLeftX[0] + laneWidth * (this.gameState.obstacleX[i] >> 8);
            this.gameState.carImgs[this.gameState.obstacleKind[i]].drawTile(g,
                    this.gameState.obstacleOffset[i] - (this.gameState.carImgs[0].tileWidth >> 1), obstacleScreenY,
                    this.depthScale - 1);
        }
        this.gameState.renderSparks(g);
        // The car is centred on carX / 256, sits 2 px above the bottom minus the shake offset, and
        // takes its frame from steerPos / 256.
        this.gameState.carImg.drawTile(g, (this.gameState.carX >> 8) - (this.gameState.carImg.tileWidth >> 1),
                screenHeight - this.gameState.carImg.imageHeight - 2 - this.gameState.shakeOffset,
                this.gameState.steerPos >> 8);
        // Refreshed after drawing so other readers see the kind of the tile under scrollPos.
        this.currentTileKind = this.tileKind[this.scrollPos >> 8];
        if (wallOnNearRow == 0) {
            this.particles.paint(g);
            this.snow.paint(g);
        }
        this.frameCount++;
    }

    /**
     * Drops the pillar sprites and every stripe slice so a new level can load its own images; the
     * collector runs after each colour set column.
     */
    private void releaseImages() {
        int i;
        this.pillarSprite5 = null;
        this.pillarSprite7 = null;
        this.pillarSprite9 = null;
        this.pillarSprite11 = null;
        for (i = 0; i < Car.maxTiles; ++i) {
            for (int k = 0; k < 9; ++k) {
                this.sprites11Plain[k][i] = null;
                this.sprites11Mirror[k][i] = null;
                this.sprites9Plain[k][i] = null;
                this.sprites9Mirror[k][i] = null;
                this.sprites7Plain[k][i] = null;
                this.sprites7Mirror[k][i] = null;
                this.sprites5Plain[k][i] = null;
                this.sprites5Mirror[k][i] = null;
            }
            System.gc();
        }

    }

    /**
     * Loads the four pillar sprites and all eight stripe arrays for one colour set. The pillar
     * fields are shared by every set, so each call replaces them and the last set loaded is the
     * one drawn.
     */
    private void loadTileImages(int colorSet) {
        this.pillarSprite5 = new TiledImage(new StringBuffer().append("/g5_").append(colorSet).append(".png").toString(), 1, 1, true);
        this.pillarSprite7 = new TiledImage(new StringBuffer().append("/g7_").append(colorSet).append(".png").toString(), 1, 1, true);
        this.pillarSprite9 = new TiledImage(new StringBuffer().append("/g9_").append(colorSet).append(".png").toString(), 1, 1, true);
        this.pillarSprite11 = new TiledImage(new StringBuffer().append("/g11_").append(colorSet).append(".png").toString(), 1, 1,
                true);
        this.lastColorSet = colorSet;
        this.loadStripe(11, false, colorSet, this.sprites11Plain);
        this.loadStripe(11, true, colorSet, this.sprites11Mirror);
        this.loadStripe(9, false, colorSet, this.sprites9Plain);
        this.loadStripe(9, true, colorSet, this.sprites9Mirror);
        this.loadStripe(7, false, colorSet, this.sprites7Plain);
        this.loadStripe(7, true, colorSet, this.sprites7Mirror);
        this.loadStripe(5, false, colorSet, this.sprites5Plain);
        this.loadStripe(5, true, colorSet, this.sprites5Mirror);
        System.gc();
    }

    /**
     * Cuts a source strip into nine slices stacked vertically, each stripeHeight px high. Slice k
     * is 29 - 3 * fold px wide, where fold is k or 8 - k; for example, slices 2 and 6 are both 23
     * px. A load failure is only printed.
     */
    private void loadStripe(int stripeHeight, boolean mirrored, int colorSet, Image[][] targetImages) {
        Image source = null;
        String path = null;
        path = mirrored
                ? String.valueOf(new StringBuffer("/rg").append(stripeHeight).append("_").append(colorSet).append(".png"))
                : String.valueOf(new StringBuffer("/gr").append(stripeHeight).append("_").append(colorSet).append(".png"));
        try {
            source = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Image:  Load Error: ".concat(String.valueOf(path)));
        }
        for (int rowIdx = 0; rowIdx < 9; ++rowIdx) {

            int shapeIdx = rowIdx;
            shapeIdx = shapeIdx > 4 ? 8 - shapeIdx : shapeIdx;
            targetImages[rowIdx][colorSet] = Image.createImage(29 - 3 * shapeIdx, stripeHeight);
            targetImages[rowIdx][colorSet].getGraphics().drawImage(source, 0, -rowIdx * stripeHeight, 0);

        }

        source = null;
        System.gc();
    }

    /**
     * Old arrays are released and collected before the new ones are allocated, which lowers peak
     * memory. New arrays start at zero, and decodeLevel relies on that for the lanes it leaves
     * unset.
     */
    private void allocateTiles(int tileCount) {
        this.tileHasWall = null;
        this.tileHeight = null;
        this.tileShape = null;
        this.stuffIndices = null;
        this.tileKind = null;
        this.tileColor = null;
        System.gc();
        this.tileHasWall = new byte[tileCount];
        this.tileHeight = new byte[tileCount];
        this.tileShape = new byte[tileCount];
        this.stuffIndices = new byte[5][tileCount];
        this.tileKind = new byte[tileCount];
        this.tileColor = new byte[tileCount];
    }

    /**
     * Unpacks levelData into the tile arrays, repeating each source tile levelIdx times, and then
     * loads only the images the level uses. tileCount must still hold the source count on entry,
     * because it is scaled at the end.
     */
    private void decodeLevel(int levelIdx, int houseIndex) {
        try {
            this.releaseImages();
            for (int i = 0; i < Car.maxStuffSprites; ++i) {
                this.stuffSprites[i] = null;
            }

            System.gc();
            this.spriteMask = 0;
            // For example, 100 source tiles at level 2 make 200 road tiles and 218 array entries;
            // the 18 extra entries repeat the start of the road.
            int totalTiles = tileCount * levelIdx;
            this.allocateTiles(totalTiles + 18);
            int tileIndex = 0;
            int sourceIndex = 0;
            for (int step = 0; step < totalTiles + 18; ++step) {
                // Word layout: bits 0-1 kind, bit 2 wall, bits 3-5 height minus 1 (so 1 to 8),
                // bits 6-8 shape plus 4, bits 9-28 five 4-bit lane objects, and bits 29-30 colour.
                this.tileHasWall[tileIndex] = (byte) (this.levelData[sourceIndex] >> 2 & 1);
                this.tileHeight[tileIndex] = (byte) ((this.levelData[sourceIndex] >> 3 & 7) + 1);
                this.tileShape[tileIndex] = (byte) ((this.levelData[sourceIndex] >> 6 & 7) - 4);
                this.tileKind[tileIndex] = (byte) (this.levelData[sourceIndex] & 3);
                // Only the first copy of a repeated tile gets its objects, so the other copies
                // keep the zero from allocation.
                if (step % levelIdx == 0) {
                    this.stuffIndices[0][tileIndex] = (byte) (this.levelData[sourceIndex] >> 9 & 15);
                    this.stuffIndices[1][tileIndex] = (byte) (this.levelData[sourceIndex] >> 13 & 15);
                    this.stuffIndices[2][tileIndex] = (byte) (this.levelData[sourceIndex] >> 17 & 15);
                    this.stuffIndices[3][tileIndex] = (byte) (this.levelData[sourceIndex] >> 21 & 15);
                    this.stuffIndices[4][tileIndex] = (byte) (this.levelData[sourceIndex] >> 25 & 15);
                    // Value v sets bit v + 8, so the empty value 0 sets bit 8 and sprite index i
                    // is marked by bit 9 + i.
                    this.spriteMask |= 1 << this.stuffIndices[0][tileIndex] + 8;
                    this.spriteMask |= 1 << this.stuffIndices[1][tileIndex] + 8;
                    this.spriteMask |= 1 << this.stuffIndices[2][tileIndex] + 8;
                    this.spriteMask |= 1 << this.stuffIndices[3][tileIndex] + 8;
                    this.spriteMask |= 1 << this.stuffIndices[4][tileIndex] + 8;
                }
                this.tileColor[tileIndex] = (byte) (this.levelData[sourceIndex] >> 29 & 3);
                this.spriteMask |= 1 << this.tileColor[tileIndex];
                // each stored tile is repeated levelIdx times
                if (step % levelIdx == levelIdx - 1) {
                    ++sourceIndex;
                }
                ++tileIndex;
                // Restarts the source once it is used up, so the extra entries past the scaled
                // count repeat tiles 0 onward.
                if (sourceIndex % tileCount == 0) {
                    sourceIndex = 0;
                }
            }
            // bits 9 and up of the mask mark the stuff sprites in use
            for (int i = 0; i < Car.maxStuffSprites; ++i) {
                if ((this.spriteMask & 1 << 9 + i) <= 0)
                    continue;
                this.stuffSprites[i] = new TiledImage(
                        new StringBuffer().append("/stuff").append(i + 1).append(".png").toString(), this.depthScale, 1, true);
            }

            this.houseSprite = null;
            if (houseIndex % 3 == 0) {
                this.houseSprite = new TiledImage("/house1.png", 1, 1, true);
            } else if (houseIndex % 3 == 1) {
                this.houseSprite = new TiledImage("/house2.png", 1, 1, true);
            } else if (houseIndex % 3 == 2) {
                this.houseSprite = new TiledImage("/house3.png", 1, 1, true);
            }

            System.gc();
            // low bits of the mask mark the tile colour sets in use
            for (int i = 0; i < 7; ++i) {
                if ((this.spriteMask & 1 << i) <= 0)
                    continue;
                this.loadTileImages(i);
                // Slice 0 of any 11-high stripe is 29 px wide, so this is 29 whichever set loads
                // last.
                this.tileWidth = this.sprites11Plain[0][i].getWidth();
            }

            tileCount *= levelIdx;
            // From here tileCount holds the repeated length that update and render wrap at.
            this.checkpointOffset = tileCount / 3;
        } catch (Exception e) {
            System.out.println("ERROR: chargement Level ".concat(String.valueOf(levelIdx)));
            System.out.println("Exception:".concat(String.valueOf(e)));
        }
    }

    // Utility to convert signed byte to unsigned int
    private int toUnsigned(byte b) {
        int value = b;
        // For example, -1 becomes 255 and non-negative bytes stay as they are.
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Resets score, passes and scroll, reads record levelIdx (counting from 1) of /road.map and
     * decodes it. decodeLevel runs even when reading failed.
     */
    public void loadLevel(int levelIdx, int houseIndex) {
        this.scenery.chooseSky(levelIdx);
        if (this.timed) {
            // A timed race starts at 400.
            this.score = 400;
        } else {
            this.score = 0;
        }
        this.passCount = 0;
        this.scrollPos = 0;
        this.levelData = null;
        System.gc();
        byte[] buffer = new byte[80];
        InputStream inputStream = this.getClass().getResourceAsStream("/road.map");
        int tileIndex = 0;
        int totalRead = 0;
        try {
            // Each level record is 482 bytes: a 2-byte tile count followed by six 80-byte blocks
            // holding up to 120 packed words.
            inputStream.skip(482 * (levelIdx - 1));
            inputStream.read(buffer, 0, 2);
            // Parse tile count (little-endian)
            tileCount = toUnsigned(buffer[0]) + (toUnsigned(buffer[1]) << 8);
            // The array is sized by the count just read; for example, bytes 100 and 0 give 100
            // words.
            this.levelData = new int[tileCount];
            for (int block = 0; block < 6; ++block) {
                // read may return fewer than 80 bytes, or -1 at the end of the stream. Only whole
                // groups of four bytes are decoded, and a trailing partial group is dropped.
                int bytesRead = inputStream.read(buffer, 0, 80);
                totalRead += bytesRead;

                int offset = 0;
                while (bytesRead > 3) {
                    // Decode 4 bytes into int (little-endian)
                    this.levelData[tileIndex++] = (toUnsigned(buffer[offset + 3]) << 24)
                            | (toUnsigned(buffer[offset + 2]) << 16)
                            | (toUnsigned(buffer[offset + 1]) << 8)
                            | toUnsigned(buffer[offset]);
                    offset += 4;
                    bytesRead -= 4;
                }
            }
            inputStream.close();
            buffer = null;

        } catch (Exception e) {
            System.out.println("ERROR: chargement Level ".concat(String.valueOf(levelIdx)));
            System.out.println("Exception:".concat(String.valueOf(e)));
        }
        System.out.println("================================Exception:=========");
        this.decodeLevel(levelIdx, houseIndex);
        this.stopped = false;
    }
}
