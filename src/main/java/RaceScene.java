/*
 * Runs one race: the constructor builds a Car, seven opponents and the images, then update
 * advances input, steering, drift, speed, fuel, tile and opponent collisions once per frame, and
 * render and renderSparks draw the result. Positions are fixed-point, so shifting right by
 * fixedPointBits gives pixels or track rows. startCountdown is shared: render counts it down from
 * 33, and update only takes driving input once it falls below 11. A lap ends when the Car's
 * passCount reaches 7 or OK is pressed, and the next update reloads the level. update returns
 * false once the timed score or the fuel grace period runs out.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class RaceScene {
  private boolean playing;
  private int frameCount;
  private Car car;
  private KeyState input;
  private Random random;
  // Shift used for the fixed-point positions; set to 8 once the first scene is built.
  private static int fixedPointBits;

  public boolean raceFinished;
  private int width;
  private int height;
  private int brakeRate;
  private int accelRate;
  private int maxSpeed;
  /**
   * Drops by one per tile-6 hit, per edge scrape and per opponent hit; below zero it doubles as a
   * countdown once the car has stopped.
   */
  private int fuel;
  private int maxFuel;
  private TiledImage checkpointImg;
  private TiledImage lastLapImg;
  private TiledImage goImg;
  private TiledImage hudImg;
  private TiledImage passImg;
  private TiledImage damagedImg;
  private TiledImage tooSlowImg;
  private TiledImage sparks1Img;
  private TiledImage sparks3Img;
  private TiledImage sparks2Img;
  private TiledImage kmhImg;

  /**
   * Fixed point, from 0 to (7 << fixedPointBits) - 1, centred at 3 << fixedPointBits.
   */
  public int steerPos;
  /**
   * Horizontal car position in fixed point.
   */
  public int carX;
  private int carWidth;
  private int handling;
  /**
   * Sideways slide subtracted from carX each frame; it follows the pull of the current curve.
   */
  private int driftSpeed;
  public int shakeTimer;
  public int shakeOffset;
  public int warningTimer;

  /**
   * Eight effect slots; sparkLife packs the remaining frames in its low byte and the effect type
   * in the bits above.
   */
  private int[] sparkX;
  private int[] sparkY;
  private int[] sparkLife;
  private int sparkCount;

  private TiledImage obstacleImgA;
  private TiledImage obstacleImgB;
  public int obstacleCount;
  /**
   * Per-opponent state: obstacleX and obstacleDir are current and target lane (X in fixed point),
   * obstacleY the track row in fixed point, obstacleSpeed the row advance per frame, and
   * obstacleAnim the fractional row progress.
   */
  public int[] obstacleX;
  private int[] obstacleDir;
  public int[] obstacleY;
  private int[] obstacleAnim;
  private int[] obstacleSpeed;
  private int[] obstacleMaxSpeed;
  public int[] obstacleOffset;
  public int[] obstacleKind;
  private int trackSegments;
  public TiledImage carImg;
  public TiledImage[] carImgs;
  private boolean timed;
  public int lapNumber;
  private int carWeight;
  private int startCountdown;
  private TiledImage startLightImg;
  /**
   * Lane the car last touched, set by checkTileCollision; 0 or below and 4 or above count as off
   * the road.
   */
  private int laneIndex;
  private boolean needsReset;
  /**
   * carX at the end of the previous frame, used to push the car back from the road edge.
   */
  private int prevCarX;
  private boolean steeringLeft;
  private boolean steeringRight;
  /**
   * Track row of the last collision check, so tiles are tested once per row entered.
   */
  private int lastSegment;
  private int zone;

  public RaceScene(int width, int height, Random rng, KeyState input, boolean timed, int lap, int carType, int brakeRate, int accelRate, int maxSpeed, int initialSpeed, int carWidth, int handling, String[] data, int zone) {
    this.zone = zone;

    // Only types 1 to 3 get fuel; any other type leaves maxFuel at 0.
    switch (carType) {
      case 1: this.maxFuel = 150; break;
      case 2: this.maxFuel = 120; break;
      case 3: this.maxFuel = 100; break;
    }

    this.playing = false;
    this.frameCount = 0;
    this.raceFinished = false;
    this.fuel = this.maxFuel;
    this.driftSpeed = 0;
    this.shakeTimer = 0;
    this.shakeOffset = 0;
    this.warningTimer = 0;

    this.sparkX = new int[8];
    this.sparkY = new int[8];
    this.sparkLife = new int[8];
    this.sparkCount = 0;

    this.obstacleX = new int[8];
    this.obstacleDir = new int[8];
    this.obstacleY = new int[8];
    this.obstacleAnim = new int[8];
    this.obstacleSpeed = new int[8];
    this.obstacleMaxSpeed = new int[8];
    this.obstacleOffset = new int[8];
    this.obstacleKind = new int[8];

    this.carWeight = 2;
    // 33 frames of start lights, 11 per light; render counts it down.
    this.startCountdown = 33;
    this.startLightImg = new TiledImage("/startlight.png", 3, 1, false);
    this.laneIndex = 2;
    this.needsReset = false;
    this.prevCarX = (50 << fixedPointBits);
    this.lastSegment = -1;

    this.input = input;
    this.random = rng;
    this.width = width;
    this.height = height;
    this.brakeRate = brakeRate;
    this.accelRate = accelRate;
    this.maxSpeed = maxSpeed;
    this.carWidth = carWidth;
    this.handling = handling;
    this.timed = timed;
    this.lapNumber = lap;

    this.carImgs = new TiledImage[3];
    this.carImgs[0] = new TiledImage("/car1.png", 3, 1, true);
    this.carImgs[1] = new TiledImage("/car2.png", 3, 1, true);
    this.carImgs[2] = new TiledImage("/car3.png", 3, 1, true);
    this.carImg = new TiledImage("/voiture" + carType + ".png", 7, 1, true);

    this.obstacleImgA = new TiledImage("/stuff1_b.png", 1, 1, true);
    this.obstacleImgB = new TiledImage("/stuff6_b.png", 1, 1, true);
    this.checkpointImg = new TiledImage("/interface_checkpoint.png", 1, 1, true);
    this.lastLapImg = new TiledImage("/interface_last_lap.png", 1, 1, true);
    this.goImg = new TiledImage("/interface_go.png", 1, 1, true);
    this.hudImg = new TiledImage("/interface_s60_01.png", 1, 1, true);
    this.passImg = new TiledImage("/pass.png", 1, 1, true);
    this.damagedImg = new TiledImage("/interface_car_damaged.png", 1, 1, true);
    this.tooSlowImg = new TiledImage("/interface_tooslow.png", 1, 1, true);
    this.sparks1Img = new TiledImage("/sparks_1.png", 5, 1, true);
    this.sparks3Img = new TiledImage("/sparks_3.png", 6, 1, true);
    this.sparks2Img = new TiledImage("/sparks_2.png", 5, 1, true);
    this.kmhImg = new TiledImage("/kmh.png", 1, 1, true);

    this.car = new Car(width, height, 0, 3, 100, 4, 6, 3, this.carWeight, timed, rng, this, zone);
    this.car.loadLevel(lap, zone);

    fixedPointBits = 8;
    this.trackSegments = this.car.tileCount;
    this.steerPos = 3 << fixedPointBits;
    // Half the width in fixed point: a width of 176 gives 22528, which is 88 << 8.
    this.carX = width << (fixedPointBits - 1);

    this.obstacleCount = 0;
    // Seven opponents start in lane 3 at rows 4 to 188; each top speed rises 5 per lap, so on lap
    // 3 the first caps at 110.
    this.addObstacle(0, 3, 3, 4, 0, 95 + lap * 5);
    this.addObstacle(0, 3, 3, 20, 0, 100 + lap * 5);
    this.addObstacle(1, 3, 3, 45, 10, 120 + lap * 5);
    this.addObstacle(1, 3, 3, 70, 10, 130 + lap * 5);
    this.addObstacle(2, 3, 3, 105, 10, 150 + lap * 5);
    this.addObstacle(2, 3, 3, 188, 10, 155 + lap * 5);
    this.addObstacle(2, 3, 3, 105, 10, 160 + lap * 5);
  }

  /**
   * Fills the next slot and shifts lane and row into fixed point; the arrays hold eight entries
   * and the constructor adds seven.
   */
  private void addObstacle(int kind, int lane, int targetLane, int startRow, int startSpeed, int topSpeed) {
    this.obstacleKind[this.obstacleCount] = kind;
    this.obstacleX[this.obstacleCount] = lane << fixedPointBits;
    this.obstacleDir[this.obstacleCount] = targetLane;
    this.obstacleY[this.obstacleCount] = startRow << fixedPointBits;
    this.obstacleSpeed[this.obstacleCount] = startSpeed;
    this.obstacleMaxSpeed[this.obstacleCount] = topSpeed;
    this.obstacleAnim[this.obstacleCount] = 0;
    this.obstacleCount++;
  }

  private int getBrakeRate() {
    return this.brakeRate;
  }

  /**
   * Acceleration shrinks as speed nears maxSpeed and is 1 at top speed: with maxSpeed 200,
   * accelRate 6 and speed 100, 100 * 6 / 200 + 1 = 4.
   */
  private int getAcceleration() {
    return (this.maxSpeed - this.car.speed) * this.accelRate / this.maxSpeed + 1;
  }

  private int getSteerStep() {
    return 200;
  }

  /**
   * Scales with the distance from centre and with speed: steerPos 1791 at speed 64 gives (1791 -
   * 768) * 64 >> 6 = 1023, about four pixels a frame.
   */
  private int getSteerOffset() {
    return (this.steerPos - (3 << fixedPointBits)) * this.car.speed >> 6;
  }

  /**
   * Takes the first slot whose life is 0; count 5 of type 10 is stored as 5 + 2560 = 2565. When
   * all eight slots are busy the effect is dropped.
   */
  private void addSpark(int x, int y, int count, int type) {
    for (int i = 0; i < 8; i++) {
      if (this.sparkLife[i] == 0) {
        this.sparkX[i] = x;
        this.sparkY[i] = y;
        this.sparkLife[i] = count + 256 * type;
        this.sparkCount++;
        return;
      }
    }
  }

  /**
   * Any positive tile costs an eighth of the speed (80 becomes 70); tile 1 throws a spark at the
   * car, tile 2 shakes for nine frames, tiles above 2 are taken off the grid, and tile 6 also
   * costs one fuel.
   */
  private void hitTile(int lane, int row, int x, int y) {
    byte tile = this.car.stuffIndices[lane][row];
    if (tile <= 0) {
      return;
    }
    this.car.speed -= this.car.speed >> 3;
    if (tile == 1) {
      this.addSpark((this.carX >> fixedPointBits), y + (this.random.nextInt() & 0x03) - 2, 3, 0);
    }
    if (tile == 2) {
      this.shakeTimer = 9;
    }
    if (tile > 2) {
      this.car.stuffIndices[lane][row] = 0;
    }
    if (tile == 6) {
      this.fuel--;
      this.addSpark(this.car.nearLeftX + this.car.nearStep * lane + (this.random.nextInt() & 0x03) - 2, y + (this.random.nextInt() & 0x03) - 2, 3, 1);
    }
  }

  /**
   * Maps the span x ± width/2 to lanes by dividing by the lane width nearStep: with nearStep 40,
   * rel 100 and width 30 both ends fall in lane 2. Division truncates toward zero, so a span
   * starting less than one lane left of nearLeftX still reads as lane 0.
   */
  private void checkTileCollision(int x, int row, int width) {
    int rel = x - this.car.nearLeftX;
    int left = (rel - (width >> 1)) / this.car.nearStep;
    int right = (rel + (width >> 1)) / this.car.nearStep;
    // The right lane wins only when it is past 3, so update can see either edge.
    this.laneIndex = left;
    if (right > 3) {
      this.laneIndex = right;
    }
    // update passes the row one past the scroll row, so this works out to height - 11.
    int screenY = this.height - (row - (this.car.scrollPos >> fixedPointBits)) * 11;
    // Lanes outside 0 to 4 lie off the grid and are not looked up.
    if (left < 0 || left > 4) {
      return;
    }
    if (this.car.stuffIndices[left][row] > 0) {
      this.hitTile(left, row, x, screenY);
    }
    // When both ends share a lane the tile is hit only once.
    if (left == right) {
      return;
    }
    if (right < 0 || right > 4) {
      return;
    }
    if (this.car.stuffIndices[right][row] > 0) {
      this.hitTile(right, row, x, screenY);
    }
  }

  /**
   * Drops image references and asks for collection before update reports the race over.
   */
  private void releaseAssets() {
    this.carImgs[0] = null;
    this.carImgs[1] = null;
    this.carImgs[2] = null;
    this.carImg = null;
    this.obstacleImgA = null;
    this.obstacleImgB = null;
    this.checkpointImg = null;
    this.lastLapImg = null;
    this.goImg = null;
    this.hudImg = null;
    this.damagedImg = null;
    this.tooSlowImg = null;
    this.sparks1Img = null;
    this.sparks3Img = null;
    this.sparks2Img = null;
    System.gc();
  }

  /**
   * Advances one frame; a lap reset flagged in one call is applied at the start of the next.
   */
  public boolean update() {
    // The score counts down per frame in timed mode and up otherwise, but only once the lights
    // reach the last stage.
    if (this.timed) {
      if (this.startCountdown < 11) {
        this.car.score--;
      }
      // A timed race ends once the score reaches -21.
      if (this.car.score < -20) {
        this.releaseAssets();
        return false;
      }
    } else {
      if (this.startCountdown < 11) {
        this.car.score++;
      }
    }

    // With fuel gone and the car stopped, fuel keeps falling as a grace timer; the race ends when
    // it passes -35.
    if (this.fuel <= 0 && this.car.speed == 0) {
      this.fuel--;
      if (this.fuel < -35) {
        this.releaseAssets();
        return false;
      }
    }

    // Applies a lap change flagged on an earlier frame: level reload, full fuel, lights restart,
    // car centred and at rest, 50 added to distance.
    if (this.needsReset) {
      this.car.loadLevel(this.lapNumber, this.zone);
      this.fuel = this.maxFuel;
      this.car.passCount = 0;
      this.needsReset = false;
      this.startCountdown = 33;
      this.carX = this.width << (fixedPointBits - 1);
      this.car.speed = 0;
      this.car.distance += 50;
    }

    // While playing, digit keys 4, 5 and 6 show the left, front and right spark effects.
    if (this.playing && this.input.digitKeys[4]) {
      this.addSpark(0, this.height - 28, 5, 10);
    }
    if (this.playing && this.input.digitKeys[5]) {
      this.addSpark(0, this.height - 45, 5, 11);
    }
    if (this.playing && this.input.digitKeys[6]) {
      this.addSpark(0, this.height - 28, 5, 12);
    }

    // Two random 0 to 3 shifts, one added and one subtracted, jitter the car by -3 to +3 pixels.
    if (this.shakeTimer > 0) {
      this.shakeTimer--;
      this.shakeOffset = this.random.nextInt() & 0x03;
      this.carX += (this.random.nextInt() & 0x03) << fixedPointBits;
      this.carX -= (this.random.nextInt() & 0x03) << fixedPointBits;
    } else {
      this.shakeOffset = 0;
    }

    // OK is consumed while playing so one press counts once.
    if (this.car.passCount == 7 || this.playing && this.input.keyOk) {
      if (this.playing) {
        this.input.keyOk = false;
      }
      // needsReset guards the counter so repeated triggers before the reset add one lap; after lap
      // 9 the count wraps to 1 and the race is finished.
      if (!this.needsReset) {
        this.lapNumber++;
        if (this.lapNumber == 10) {
          this.lapNumber = 1;
          this.raceFinished = true;
          this.car.distance += 100;
        }
      }
      this.needsReset = true;
    }

    // While playing, Up sets fuel to 1 and score to 10; Down refills fuel and sets score to 400.
    if (this.input.keyUp && this.playing) {
      this.fuel = 1;
      this.car.score = 10;
    }
    if (this.input.keyDown && this.playing) {
      this.fuel = this.maxFuel;
      this.car.score = 400;
    }

    // Driving runs only once startCountdown is below 11, the frames where render shows the last
    // light.
    if (this.startCountdown < 11) {
      this.steeringLeft = false;
      this.steeringRight = false;
      if (this.input.keyLeft || this.input.digitKeys[1] || this.input.digitKeys[4] || this.input.digitKeys[7]) {
        this.steerPos -= this.getSteerStep();
        this.steeringLeft = true;
      }
      if (this.input.keyRight || this.input.digitKeys[3] || this.input.digitKeys[6] || this.input.digitKeys[9]) {
        this.steerPos += this.getSteerStep();
        this.steeringRight = true;
      }

      // A side not held pulls steerPos back by one step, snapping to centre when less than a step
      // away; holding both sides cancels out and neither recentres.
      if (!this.steeringLeft) {
        int step = this.getSteerStep();
        if (this.steerPos < (3 << fixedPointBits)) {
          if ((3 << fixedPointBits) - this.steerPos < step) {
            this.steerPos = 3 << fixedPointBits;
          } else {
            this.steerPos += step;
          }
        }
      }
      if (!this.steeringRight) {
        int step = this.getSteerStep();
        if (this.steerPos > (3 << fixedPointBits)) {
          if (this.steerPos - (3 << fixedPointBits) < step) {
            this.steerPos = 3 << fixedPointBits;
          } else {
            this.steerPos -= step;
          }
        }
      }
      // Keeps steerPos within 0 to 1791 when fixedPointBits is 8.
      if (this.steerPos < 0) {
        this.steerPos = 0;
      }
      if (this.steerPos >= 7 << fixedPointBits) {
        this.steerPos = (7 << fixedPointBits) - 1;
      }

      // Curve strength of the current row: tileHeight minus 5, so 5 means straight.
      int curve = this.car.tileHeight[this.car.scrollPos >> fixedPointBits] - 5;
      this.carX += this.getSteerOffset();
      this.carX -= this.driftSpeed;
      // A pull against the current drift clears it; one with it moves drift halfway, so from 0
      // toward 100 it goes 50, 75, 87.
      int turnForce = curve * this.car.speed * (this.handling + this.car.houseType) >> 1;
      if (turnForce != 0) {
        if (turnForce * this.driftSpeed < 0) {
          this.driftSpeed = 0;
        } else {
          this.driftSpeed += turnForce - this.driftSpeed >> 1;
        }
      } else {
        this.driftSpeed = 0;
      }
      // Below speed 25 there is no drift.
      if (this.car.speed < 25) {
        this.driftSpeed = 0;
      }

      // At or past either edge the car loses a sixteenth of its speed and one fuel, and is set 500
      // units (about two pixels) back inside from prevCarX, with sparks on that side.
      if (this.laneIndex <= 0) {
        this.car.speed -= this.car.speed >> 4;
        this.carX = this.prevCarX + 500;
        this.fuel--;
        this.addSpark((this.carX >> fixedPointBits) + 15, this.height - 28, 5, 10);
      }
      if (this.laneIndex >= 4) {
        this.car.speed -= this.car.speed >> 4;
        this.carX = this.prevCarX - 500;
        this.fuel--;
        this.addSpark((this.carX >> fixedPointBits) - 15, this.height - 28, 5, 12);
      }
      this.prevCarX = this.carX;

      // Tiles are checked once per row entered, at the car's centre x and the row ahead; nearStep
      // 0 skips the check because checkTileCollision divides by it.
      if (this.lastSegment != this.car.scrollPos >> fixedPointBits) {
        this.lastSegment = this.car.scrollPos >> fixedPointBits;
        if (this.car.nearStep != 0) {
          this.checkTileCollision((this.carX >> fixedPointBits) + (this.carImg.tileWidth >> 1), (this.car.scrollPos >> fixedPointBits) + 1, this.carWidth);
        }
      }

      // Timed races with a negative score can only brake; otherwise brake keys win over throttle,
      // and with fuel below zero the car slows by the acceleration amount.
      if (this.timed && this.car.score >= 0 || !this.timed) {
        if (this.input.keyDown || this.input.digitKeys[7] || this.input.digitKeys[8] || this.input.digitKeys[9]) {
          this.car.speed -= this.getBrakeRate();
          if (this.car.speed < 0) {
            this.car.speed = 0;
          }
        } else if (this.fuel >= 0) {
          this.car.speed += this.getAcceleration();
        } else {
          this.car.speed -= this.getAcceleration();
          if (this.car.speed < 0) {
            this.car.speed = 0;
          }
        }
      } else {
        this.car.speed -= this.getBrakeRate();
        if (this.car.speed < 0) {
          this.car.speed = 0;
        }
      }

      this.updateObstacles();
    }

    // The cap and Car.update run every frame, the start lights included.
    if (this.car.speed > this.maxSpeed) {
      this.car.speed = this.maxSpeed;
    }
    this.car.update();
    return true;
  }

  /**
   * 0 when no Car exists.
   */
  public int getDistance() {
    if (this.car != null) {
      return this.car.distance;
    }
    return 0;
  }

  /**
   * Draws one frame and also counts down startCountdown and warningTimer.
   */
  public void render(Graphics g) {
    this.frameCount++;
    // Between a lap trigger and the reset in update, only the pass image shows.
    if (this.needsReset) {
      this.passImg.drawCentered(g);
      return;
    }

    this.car.render(g);
    this.hudImg.drawScrolled(g, 0, 0);
    // Resets the clip to the whole screen before the numbers are drawn.
    g.setClip(0, 0, this.width, this.height);

    // Negative fuel shows as 0 and the damaged image blinks: (frameCount >> 1) & 1 stays 0 for two
    // frames, then 1 for two.
    if (this.fuel >= 0) {
      BaseScreen.drawNumber(g, this.fuel, 3, 18, 3);
    } else {
      BaseScreen.drawNumber(g, 0, 1, 18, 3);
      if ((this.frameCount >> 1 & 0x01) == 0) {
        this.damagedImg.drawCentered(g);
      }
    }

    // The distance counter is placed from a width capped at 240.
    int drawWidth = this.width;
    if (drawWidth > 240) {
      drawWidth = 240;
    }
    BaseScreen.drawNumber(g, this.car.distance, 5, drawWidth - 42, 3);

    if (this.startCountdown == 0) {
      // Timed races blink the checkpoint image while warningTimer runs down, for pass counts of 2
      // or more other than 5.
      if (this.timed && this.warningTimer > 0) {
        this.warningTimer--;
        if ((this.warningTimer >> 1 & 0x01) == 0 && this.car.passCount != 5 && this.car.passCount > 1) {
          this.checkpointImg.drawCentered(g);
        }
      }
      this.kmhImg.drawScrolled(g, this.width - 3 - this.kmhImg.tileWidth, 30);
      BaseScreen.drawNumber(g, this.car.speed, 3, this.width - 3 - this.kmhImg.tileWidth - 23, 30);
    } else {
      // Loaded on demand and unloaded at 0. After the decrement, 32 to 22 draw tile 0, 21 to 11
      // tile 1, and 10 to 0 tile 2 with GO on top.
      if (!this.startLightImg.loaded) {
        this.startLightImg.load();
      }
      this.startCountdown--;
      this.startLightImg.drawTile(g, (this.width - this.startLightImg.imageWidth / 3) / 2, 30, 2 - this.startCountdown / 11);
      if (this.startCountdown == 0) {
        this.startLightImg.unload();
      }
      if (this.startCountdown / 11 == 0) {
        this.goImg.drawCentered(g);
      }
    }

    // The score is drawn only when non-negative, centred on a width capped at 240.
    int countdown = this.car.score;
    if (countdown >= 0) {
      drawWidth = this.width;
      if (drawWidth >= 240) {
        drawWidth = 240;
      }
      BaseScreen.drawNumber(g, countdown, 3, drawWidth / 2 - 10, 4);
    }

    if (this.timed) {
      if (countdown < 0 && (this.frameCount >> 1 & 0x01) == 0) {
        this.tooSlowImg.drawCentered(g);
      }
      // The last lap banner blinks in the first 20 rows once passCount reaches 5.
      if (this.car.passCount == 5 && this.car.scrollPos >> fixedPointBits < 20 && (this.frameCount >> 1 & 0x01) == 0) {
        this.lastLapImg.drawCentered(g);
      }
    }
  }

  /**
   * Ages and draws every slot; each call removes one frame from the low byte.
   */
  public void renderSparks(Graphics g) {
    if (this.sparkCount == 0) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      if ((this.sparkLife[i] & 0xFF) > 0) {
        this.sparkLife[i]--;
        if (this.sparkLife[i] == 0) {
          this.sparkCount--;
        }
        // Types 0 and 1 draw a single image centred above the point.
        if (this.sparkLife[i] >> 8 == 0) {
          this.obstacleImgA.drawScrolled(g, this.sparkX[i] - (this.obstacleImgA.tileWidth >> 1), this.sparkY[i] - this.obstacleImgA.tileHeight);
        }
        if (this.sparkLife[i] >> 8 == 1) {
          this.obstacleImgB.drawScrolled(g, this.sparkX[i] - (this.obstacleImgB.tileWidth >> 1), this.sparkY[i] - this.obstacleImgB.tileHeight);
        }
        // Animated types step frames as life runs down: count 5 of type 10 shows frames 0 to 4,
        // and for the first two frames x is reset so the effect follows the car.
        if (this.sparkLife[i] >> 8 == 10) {
          int frame = 4 - (this.sparkLife[i] & 0xFF);
          if (frame < 2) {
            this.sparkX[i] = (this.carX >> fixedPointBits) - 15 - this.sparks1Img.tileWidth;
          }
          this.sparks1Img.drawTile(g, this.sparkX[i], this.sparkY[i], frame);
        }
        if (this.sparkLife[i] >> 8 == 11) {
          int frame = 5 - (this.sparkLife[i] & 0xFF);
          if (frame < 2) {
            this.sparkX[i] = (this.carX >> fixedPointBits) - (this.sparks3Img.tileWidth >> 1);
          }
          this.sparks3Img.drawTile(g, this.sparkX[i], this.sparkY[i], frame);
        }
        if (this.sparkLife[i] >> 8 == 12) {
          int frame = 4 - (this.sparkLife[i] & 0xFF);
          if (frame < 2) {
            this.sparkX[i] = (this.carX >> fixedPointBits) + 15;
          }
          this.sparks2Img.drawTile(g, this.sparkX[i], this.sparkY[i], frame);
        }
      } else {
        // A slot whose low byte is spent is zeroed, which frees it for addSpark.
        this.sparkLife[i] = 0;
      }
    }
  }

  /**
   * Contact needs a horizontal gap under hitRange + halfWidth, 22 for a car width of 20, and the
   * car row from one before to two after the opponent's row.
   */
  private void handleObstacleHit(int idx, int obsX, int obsY, int obsSpeed) {
    int carPix = this.carX >> fixedPointBits;
    int carRow = this.car.scrollPos >> fixedPointBits;
    int halfWidth = this.carWidth >> 1;
    int hitRange = 12;
    if (obsX + hitRange + halfWidth <= carPix || obsX - hitRange - halfWidth >= carPix) {
      return;
    }
    if (carRow < obsY - 1 || carRow > obsY + 2) {
      return;
    }
    int rowDiff = carRow - obsY;
    // Car one row behind: one fuel, front sparks, speed set to three quarters of the opponent's
    // minus the acceleration, e.g. 120 - 30 - 4 = 86.
    if (rowDiff == -1) {
      this.fuel--;
      this.addSpark(this.carX >> fixedPointBits, this.height - 45, 6, 11);
      this.car.speed = obsSpeed - (obsSpeed >> 2) - this.getAcceleration();
    }
    // Side contact on the same or next row pushes the car away by the overlap and recentres
    // steering, moves the opponent's offset the other way, and shifts an opponent heading for lane
    // 2 aside. Car at 100 with opponent at 110 gives overlap 100 - 110 + 22 = 12 pixels to the
    // left.
    if (rowDiff == 0 || rowDiff == 1) {
      this.fuel--;
      if (obsX > carPix) {
        this.addSpark((this.carX >> fixedPointBits) - 15, this.height - 28, 5, 12);
        int overlap = carPix - obsX + hitRange + halfWidth;
        this.steerPos = 3 << fixedPointBits;
        this.carX -= overlap << fixedPointBits;
        this.obstacleOffset[idx] += overlap << fixedPointBits;
        if (this.obstacleDir[idx] == 2) {
          this.obstacleDir[idx]++;
        }
      } else {
        this.addSpark((this.carX >> fixedPointBits) + 15, this.height - 28, 5, 10);
        int overlap = obsX - carPix + hitRange + halfWidth;
        this.steerPos = 3 << fixedPointBits;
        this.carX += overlap << fixedPointBits;
        this.obstacleOffset[idx] -= overlap << fixedPointBits;
        if (this.obstacleDir[idx] == 2) {
          this.obstacleDir[idx]--;
        }
      }
    }
    // Two rows past: the opponent jumps to lane 1 or 3 at random and drops back by its speed less
    // half a row.
    if (rowDiff >= 2) {
      int dir = 1 + (this.random.nextInt() & 0x01) * 2;
      this.obstacleDir[idx] = dir;
      this.obstacleX[idx] = dir << fixedPointBits;
      this.obstacleY[idx] -= this.obstacleSpeed[idx] - (1 << (fixedPointBits - 1));
      this.obstacleOffset[idx] = 0;
    }
  }

  /**
   * Per frame and opponent: car contact, lane avoidance from the tile grid, easing toward the
   * target lane, speed ramp, wrap around the track and random lane changes.
   */
  private void updateObstacles() {
    for (int i = 0; i < this.obstacleCount; i++) {
      this.handleObstacleHit(i, this.obstacleOffset[i], this.obstacleY[i] >> fixedPointBits, this.obstacleSpeed[i]);

      // A non-zero laneFrac means the opponent also covers lane laneX + 1.
      int laneX = this.obstacleX[i] >> fixedPointBits;
      int laneFrac = this.obstacleX[i] - (laneX << fixedPointBits);
      // The row after this frame's move plus one, wrapped by trackSegments.
      int laneY = ((this.obstacleY[i] + this.obstacleSpeed[i] >> fixedPointBits) + 1) % this.trackSegments;
      if (laneY < 0) {
        laneY = -laneY;
      }

      // Each time the gathered speed passes one row, the remainder is kept and the tiles around
      // the opponent are checked.
      this.obstacleAnim[i] += this.obstacleSpeed[i];
      if (this.obstacleAnim[i] >> fixedPointBits > 0) {
        this.obstacleAnim[i] &= 0xFF;
        // A type 6 tile in the row behind is removed and brings the opponent's speed to zero.
        if (laneY - 1 >= 0) {
          if (this.car.stuffIndices[laneX][laneY - 1] > 0 || laneFrac > 0 && this.car.stuffIndices[laneX + 1][laneY - 1] > 0) {
            if (this.car.stuffIndices[laneX][laneY - 1] == 6) {
              this.car.stuffIndices[laneX][laneY - 1] = 0;
              this.obstacleSpeed[i] -= this.obstacleSpeed[i];
            }
            if (laneFrac > 0 && this.car.stuffIndices[laneX + 1][laneY - 1] == 6) {
              this.car.stuffIndices[laneX + 1][laneY - 1] = 0;
              this.obstacleSpeed[i] -= this.obstacleSpeed[i];
            }
          }
        }
        // Any tile two rows ahead sends the opponent one lane toward lane 2.
        if (this.car.stuffIndices[laneX][laneY + 1] > 0 || laneFrac > 0 && this.car.stuffIndices[laneX + 1][laneY + 1] > 0) {
          if (laneX < 2) {
            this.obstacleDir[i] = laneX + 1;
          } else {
            this.obstacleDir[i] = laneX - 1;
          }
        }
      }

      // Within 30 units of the target the lane snaps; otherwise it moves an eighth of the gap,
      // nudged one away from zero first, so a gap of 256 moves 32.
      if (this.obstacleX[i] != this.obstacleDir[i] << fixedPointBits) {
        int diff = (this.obstacleDir[i] << fixedPointBits) - this.obstacleX[i];
        if (diff < 30 && diff > -30) {
          this.obstacleX[i] = this.obstacleDir[i] << fixedPointBits;
        } else {
          if (diff < 0) {
            diff--;
          } else {
            diff++;
          }
          this.obstacleX[i] += diff >> 3;
        }
      }

      // Speed rises by one per frame to its cap; rows wrap at trackSegments.
      if (this.obstacleSpeed[i] < this.obstacleMaxSpeed[i]) {
        this.obstacleSpeed[i]++;
      }
      this.obstacleY[i] += this.obstacleSpeed[i];
      if (this.obstacleY[i] >> fixedPointBits >= this.trackSegments) {
        this.obstacleY[i] -= this.trackSegments << fixedPointBits;
      }

      // A lane change is considered on 1 in 32 frames: a quarter of those pull lanes 1 and 3 to 2,
      // the rest send lane 2 to 1 or 3.
      if ((this.random.nextInt() & 0x1F) == 1) {
        if ((this.random.nextInt() & 0x03) == 1) {
          if (this.obstacleDir[i] == 1) {
            this.obstacleDir[i] = 2;
          } else if (this.obstacleDir[i] == 3) {
            this.obstacleDir[i] = 2;
          }
        } else if (this.obstacleDir[i] == 2) {
          this.obstacleDir[i] = 1 + ((this.random.nextInt() & 0x01) << 1);
        }
      }
    }
  }
}
