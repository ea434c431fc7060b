/*
 * Checks a race scene's rules directly, without the game loop: how track 2 is loaded into tiles,
 * the gates raising score and distance, hits on roadside stuff, the two ways a race ends, the
 * level change after three laps, and how KeyState maps presses and releases. Each test builds a
 * new RaceScene with a seeded Random and no obstacles, so every run gives the same numbers.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules a race rests on, on a race of track 2 built as GameScreen builds one. */
public class RaceRulesTest extends GameDriver {
    KeyState keys = new KeyState();
    RaceScene scene;
    Car car;

    @Before
    public void trackTwo() {
        scene = new RaceScene(240, 320, new Random(1), keys, true, 2, 1, 10, 5, 175, 18, 20, 9, UiText.cityNames, 1);
        car = (Car) field(scene, "car");
        // With no obstacles only the stuff a test places can be hit.
        scene.obstacleCount = 0;
    }

    void lightsOut() {
        // one frame sets the near road edge the collisions measure lanes by
        scene.render(Image.createImage(240, 320).getGraphics());
        // A zero countdown ends the start lights, so the next update already runs the race.
        setField(scene, "startCountdown", 0);
    }

    @Test
    public void loadLevelStretchesTheRoadAndDecodesItsTiles() {
        // These values pin the decoded level data, so a change to loading or to the track data
        // fails here.
        assertEquals(240, car.tileCount);
        assertEquals(80, intField(car, "checkpointOffset"));
        assertEquals(5, car.tileHeight[0]);
        assertEquals(3, car.tileHeight[2 * 20]);
        assertEquals(7, car.tileHeight[2 * 62 + 1]);
        assertEquals(1, ((byte[]) field(car, "tileHasWall"))[2 * 48]);
        assertEquals(2, ((byte[]) field(car, "tileKind"))[2 * 80]);
        assertEquals(1, car.stuffIndices[1][2 * 15]);
        assertEquals(0, car.stuffIndices[1][2 * 15 + 1]);
        assertEquals(5, car.stuffIndices[4][2 * 12]);
        assertEquals(6, car.stuffIndices[1][2 * 75]);
        // The tile arrays are 18 entries longer than the tile count.
        assertEquals(car.tileHeight.length, 240 + 18);
    }

    @Test
    public void gatesCountAndAddTimeAtTheCheckpointAndTheStart() {
        // The car starts on the start gate: the first update counts a pass, and a second update on
        // the same tile does not count it again.
        car.update();
        assertEquals(1, car.passCount);
        assertEquals(400, car.score);
        assertEquals(0, car.distance);
        car.update();
        assertEquals(1, car.passCount);

        // scrollPos keeps 8 fraction bits, so 80 << 8 is tile 80, the checkpoint: a pass adds 200
        // to score and 10 to distance and sets warningTimer to 20.
        car.scrollPos = 80 << 8;
        car.update();
        assertEquals(2, car.passCount);
        assertEquals(600, car.score);
        assertEquals(10, car.distance);
        assertEquals(20, scene.warningTimer);

        // From tile 239, speed 256 (one whole tile in that scale) reaches the start gate again: a
        // third pass, +100 score and +10 distance.
        car.scrollPos = 239 << 8;
        car.speed = 256;
        car.update();
        assertEquals(3, car.passCount);
        assertEquals(700, car.score);
        assertEquals(20, car.distance);
    }

    /** Drives onto the next tile with stuff value on the lane, at a standstill. */
    int hit(int lane, int value) {
        // Moves to the start of the next whole tile; the stuff row that counts is one tile ahead
        // of it.
        car.scrollPos = ((car.scrollPos >> 8) + 1) << 8;
        int row = (car.scrollPos >> 8) + 1;
        // All five lanes of that row are cleared, so only the given value can be hit.
        for (int i = 0; i < 5; i++) {
            car.stuffIndices[i][row] = 0;
        }
        car.stuffIndices[lane][row] = (byte) value;
        // Centres the car image on the lane: lane left edge plus half a step, less half the image
        // width, shifted into the same 8-bit fixed point.
        scene.carX = (car.nearLeftX + lane * car.nearStep + car.nearStep / 2 - (scene.carImg.tileWidth >> 1)) << 8;
        car.speed = 0;
        assertTrue(scene.update());
        return car.stuffIndices[lane][row];
    }

    @Test
    public void stuffSixCostsFuelStandingStuffIsUsedUpAndOffRoadPushesBack() {
        lightsOut();
        int fuel = intField(scene, "fuel");
        // Stuff 6 is used up and costs one fuel, 3 is used up too, 1 and 2 stay, and 2 sets a
        // 9-update shake without costing fuel.
        assertEquals(0, hit(2, 6));
        assertEquals(fuel - 1, intField(scene, "fuel"));
        assertEquals(0, hit(2, 3));
        assertEquals(1, hit(2, 1));
        assertEquals(2, hit(2, 2));
        assertEquals(9, scene.shakeTimer);
        assertEquals(fuel - 1, intField(scene, "fuel"));

        // With the car on lane 0, one update at speed 160 moves carX 500 right, takes a second
        // fuel and lowers the speed.
        hit(0, 0);
        int x = scene.carX;
        car.speed = 160;
        scene.update();
        assertEquals(x + 500, scene.carX);
        assertEquals(fuel - 2, intField(scene, "fuel"));
        assertTrue(car.speed < 160);
    }

    @Test
    public void theRaceEndsWhenTheTimeRunsOutOrTheCarIsWrecked() {
        lightsOut();
        // At score -19 one more update still runs and the next one ends the race.
        car.score = -19;
        assertTrue(scene.update());
        assertFalse(scene.update());

        trackTwo();
        lightsOut();
        // With no fuel the car stays at speed 0, and the race lasts 35 more updates before ending.
        setField(scene, "fuel", 0);
        for (int i = 0; i < 35; i++) {
            assertTrue(scene.update());
            assertEquals(0, car.speed);
        }
        assertFalse(scene.update());
    }

    @Test
    public void threeLapsLoadTheNextLevelAndTheNinthWins() {
        int score = car.distance;
        // Seven passes mean the next update completes the lap: lapNumber becomes 3, then the
        // following update loads a 360-tile level, resets passCount to 1 and adds 60 to distance
        // in all.
        car.passCount = 7;
        scene.update();
        assertEquals(3, scene.lapNumber);
        scene.update();
        assertEquals(360, car.tileCount);
        assertEquals(1, car.passCount);
        assertEquals(score + 50 + 10, car.distance);
        assertFalse(scene.raceFinished);

        // On level 9 the same passes finish the race instead, put lapNumber back to 1 and add 160
        // to distance.
        scene.lapNumber = 9;
        car.passCount = 7;
        scene.update();
        assertTrue(scene.raceFinished);
        assertEquals(1, scene.lapNumber);
        assertEquals(score + 60 + 100, car.distance);
    }

    @Test
    public void keysMapToTheirStatesAndAnyReleaseClearsSteeringAndDigits() {
        keys.press(Canvas.LEFT);
        keys.press(Canvas.RIGHT);
        keys.press(Canvas.DOWN);
        keys.press(-6);
        keys.press(-7);
        keys.press('9');
        keys.press('4');
        assertTrue(keys.keyLeft && keys.keyRight && keys.keyDown && keys.keyOk && keys.keySoftRight);
        assertTrue(keys.digitKeys[9] && keys.digitKeys[4]);

        // Releasing any key, even one never pressed, clears steering and digits but keeps the OK
        // and right soft-key flags.
        keys.onRelease(Canvas.UP);
        assertFalse(keys.keyLeft || keys.keyRight || keys.keyDown || keys.digitKeys[9] || keys.digitKeys[4]);
        assertTrue(keys.keyOk && keys.keySoftRight);
    }
}
