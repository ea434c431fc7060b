/*
 * Checks the car select's sliding and wrapping over three cars and the track select's wrapping
 * over nine tracks, going back with the right soft key and starting a race with 5. Each test
 * begins at the car select once its car sprite is painted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SelectTest extends GameDriver {
    CarSelectScreen cars;
    TrackSelectScreen tracks;

    @Before
    public void fromCarSelect() throws Exception {
        cars = BaseScreen.screenManager.carSelectScreen;
        tracks = BaseScreen.screenManager.trackSelectScreen;
        toCarSelect();
    }

    /**
     * Starts a slide, shows that back is ignored while it runs, then waits for it to stop on the
     * expected car.
     */
    void slide(int key, int expectedCar) throws Exception {
        press(key);
        assertNotEquals(0, intField(cars, "animState"));
        press(-7);
        assertSame(cars, display.getCurrentScreen());
        waitFor(() -> intField(cars, "animState") == 0);
        assertEquals(expectedCar, cars.selectedCar);
    }

    @Test
    public void carSelectSlidesWrapsAndIgnoresKeysWhileSliding() throws Exception {
        // From car 0: left wraps to 2, 8 wraps to 0, right gives 1, up gives 0.
        slide(Canvas.LEFT, 2);
        slide(Canvas.KEY_NUM8, 0);
        slide(Canvas.RIGHT, 1);
        slide(Canvas.UP, 0);
        press(-7);
        assertSame(BaseScreen.screenManager.menuScreen, display.getCurrentScreen());
    }

    @Test
    public void trackSelectWrapsGoesBackAndStartsTheRace() throws Exception {
        press(Canvas.FIRE);
        assertSame(tracks, display.getCurrentScreen());
        assertEquals(0, tracks.selectedIndex);
        press(Canvas.UP);
        assertEquals(8, tracks.selectedIndex);
        press(Canvas.KEY_NUM8);
        assertEquals(0, tracks.selectedIndex);
        // Right also moves down: 0, 1, 2, 1, 2.
        press(Canvas.RIGHT, Canvas.DOWN, Canvas.KEY_NUM2, Canvas.DOWN);
        assertEquals(2, tracks.selectedIndex);

        press(-7);
        assertSame(cars, display.getCurrentScreen());
        press(-6);
        assertSame(tracks, display.getCurrentScreen());
        // Coming back from the car select starts the track list at 0 again.
        assertEquals(0, tracks.selectedIndex);
        press(Canvas.KEY_NUM5);
        assertSame(BaseScreen.screenManager.gameScreen, display.getCurrentScreen());
    }
}
