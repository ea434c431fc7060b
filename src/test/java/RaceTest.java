/*
 * Plays whole races through the real screens: choosing car and track, pausing and continuing,
 * leaving for the main menu through the confirm dialog, and the sound screen's volume limits
 * during a race. Each test starts at the car select with the volume at 4 and checks the background
 * tune by reading SoundManager's player through reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class RaceTest extends GameDriver {
    GameScreen game;
    MenuScreen menu;

    @Before
    public void carSelectAtVolume4() throws Exception {
        game = BaseScreen.screenManager.gameScreen;
        menu = BaseScreen.screenManager.menuScreen;
        SoundPlayer.volume = 4;
        toCarSelect();
    }

    /** From the track select: OK builds a new race, which runs once the start lights are out. */
    RaceScene startRace() throws Exception {
        // The previous race is kept, so the wait only ends on a newly built scene.
        Object old = field(game, "race");
        press(Canvas.FIRE);
        assertSame(game, display.getCurrentScreen());
        waitFor(() -> field(game, "race") instanceof RaceScene && field(game, "race") != old && game.raceActive);
        RaceScene race = (RaceScene) field(game, "race");
        // Waits out the start lights, so the car is already moving when the test acts.
        waitFor(() -> intField(race, "startCountdown") == 0);
        return race;
    }

    static Player backTune() {
        // The Player inside SoundManager's SoundPlayer; after a pause it is null.
        return (Player) field(field(SoundManager.class, "player"), "player");
    }

    static void assertBackTunePlays() {
        assertEquals(Player.STARTED, backTune().getState());
        assertEquals("/back.mid", field(field(SoundManager.class, "player"), "currentPath"));
    }

    @Test
    public void raceRunsOnChosenTrackAndCarThenScoresAndShowsTrackSelect() throws Exception {
        CarSelectScreen cars = BaseScreen.screenManager.carSelectScreen;
        TrackSelectScreen tracks = BaseScreen.screenManager.trackSelectScreen;
        // Right slides to car 1; keys are ignored until the slide ends, hence the wait.
        press(Canvas.RIGHT);
        waitFor(() -> intField(cars, "animState") == 0);
        // FIRE picks the car and four downs pick track index 4, which shows up as lap 5, 120 fuel
        // and 600 tiles.
        press(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
        RaceScene race = startRace();
        Car car = (Car) field(race, "car");
        assertEquals(5, race.lapNumber);
        assertEquals(120, intField(race, "maxFuel"));
        assertEquals(cars.topSpeeds[1], intField(race, "maxSpeed"));
        assertEquals(1, car.houseType);
        assertEquals(120 * 5, car.tileCount);
        assertBackTunePlays();

        // After three tiles, holding left moves steerPos below its centre of 3 << 8 and releasing
        // brings it back there.
        waitFor(() -> car.scrollPos > 3 << 8);
        press(Canvas.LEFT);
        waitFor(() -> race.steerPos < 3 << 8);
        release(Canvas.LEFT);
        waitFor(() -> race.steerPos == 3 << 8);

        // three laps of the ninth level win the race
        race.lapNumber = 9;
        // The loop's next updates end the race; its distance then becomes the best score and the
        // track select is shown again at index 0.
        car.passCount = 7;
        waitFor(() -> display.getCurrentScreen() == tracks);
        assertTrue(race.raceFinished);
        assertTrue(race.getDistance() >= 100);
        assertEquals(race.getDistance(), BaseScreen.screenManager.scoreScreen.scores[0]);
        assertEquals(0, tracks.selectedIndex);
    }

    @Test
    public void pauseStopsTheTuneAndContinueGoesOnWithTheSameRace() throws Exception {
        press(Canvas.FIRE);
        RaceScene race = startRace();
        Car car = (Car) field(race, "car");
        assertBackTunePlays();

        // The left soft key pauses: the menu opens in mode 1 with the game items, and the tune is
        // released.
        press(-6);
        assertSame(menu, display.getCurrentScreen());
        assertEquals(1, intField(menu, "mode"));
        waitFor(() -> intField(menu, "itemCount") == MenuItems.gameItems.length);
        assertNull(backTune());
        // The position shows that after continue the same race object moves on.
        int position = car.scrollPos;

        press(Canvas.FIRE);
        assertSame(game, display.getCurrentScreen());
        assertSame(race, field(game, "race"));
        assertBackTunePlays();
        waitFor(() -> car.scrollPos != position);
    }

    @Test
    public void mainFromTheRaceAsksAndOnlyYesGoesBack() throws Exception {
        press(Canvas.FIRE);
        startRace();
        // Down three times from "continue" reaches "main", and FIRE asks for confirmation.
        press(-6, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        waitFor(() -> shown() instanceof ConfirmDialog);
        ((ConfirmDialog) shown()).handleKey(-7);
        waitFor(() -> shown() == display);
        assertSame(menu, display.getCurrentScreen());
        assertEquals(1, intField(menu, "mode"));

        press(Canvas.FIRE);
        waitFor(() -> shown() instanceof ConfirmDialog);
        ((ConfirmDialog) shown()).handleKey(-6);
        waitFor(() -> shown() == display);
        assertEquals(0, intField(menu, "mode"));
        assertEquals(0, intField(menu, "selectedIndex"));
    }

    @Test
    public void volumeStaysWithinBarsAndZeroStopsTheTune() throws Exception {
        press(Canvas.FIRE);
        startRace();
        SoundScreen sound = (SoundScreen) field(display, "soundScreen");
        press('#');
        assertSame(sound, display.getCurrentScreen());
        assertSame(game, sound.nextScreen);

        // From 9, down then right end at 10 with the tune still playing.
        SoundPlayer.volume = 9;
        press(Canvas.DOWN, Canvas.RIGHT);
        assertEquals(10, SoundPlayer.volume);
        assertBackTunePlays();

        // From 1, up lowers to 0, which stops the tune, and left at 0 stays at 0.
        SoundPlayer.volume = 1;
        press(Canvas.UP);
        assertEquals(0, SoundPlayer.volume);
        assertNotEquals(Player.STARTED, backTune().getState());
        press(Canvas.LEFT);
        assertEquals(0, SoundPlayer.volume);

        // The right soft key goes back to the sound screen's nextScreen, the race.
        press(-7);
        assertSame(game, display.getCurrentScreen());
    }
}
