/*
 * Drives the main menu with key presses and checks the flag's wrapping, the help and about text
 * and their scroll limits, the five-best score table, and the sound screen reached from the menu
 * and by '#' over another screen. Each test starts at the main menu and reads private menu state
 * through reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameDriver {
    MenuScreen menu;

    @Before
    public void fromMainMenu() throws Exception {
        menu = BaseScreen.screenManager.menuScreen;
        mainMenu();
    }

    @Test
    public void flagWrapsAtBothEndsAndFireRunsTheItem() {
        // Up from 0 wraps to the last item and 8 from there wraps to 0.
        press(Canvas.UP);
        assertEquals(MenuItems.mainItems.length - 1, intField(menu, "selectedIndex"));
        press(Canvas.KEY_NUM8);
        assertEquals(0, intField(menu, "selectedIndex"));
        // 8 acts as down and 2 as up: 0, 1, 2, 1, 2.
        press(Canvas.KEY_NUM8, Canvas.DOWN, Canvas.KEY_NUM2, Canvas.DOWN);
        assertEquals(2, intField(menu, "selectedIndex"));
        press(Canvas.FIRE);
        assertSame(BaseScreen.screenManager.helpScreen, display.getCurrentScreen());
    }

    @Test
    public void helpScrollsBetweenFirstAndLastLineAndAboutShowsContact() {
        // Down twice reaches "help" and the left soft key (-6) runs it as FIRE does.
        press(Canvas.DOWN, Canvas.DOWN, -6);
        HelpScreen help = BaseScreen.screenManager.helpScreen;
        assertSame(help, display.getCurrentScreen());
        assertSame(UiText.gameIntro, field(HelpScreen.class, "lines"));
        press(Canvas.UP);
        assertEquals(0, intField(HelpScreen.class, "topLine"));
        // Thirty presses exceed the text's length, so topLine must stop on the last line.
        for (int i = 0; i < 30; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(UiText.gameIntro.length - 1, intField(HelpScreen.class, "topLine"));
        press(Canvas.UP);
        assertEquals(UiText.gameIntro.length - 2, intField(HelpScreen.class, "topLine"));
        press(-7);
        assertSame(menu, display.getCurrentScreen());

        // The menu kept "help" selected, so one down reaches "about", which reuses the help screen
        // with the contact lines and topLine back at 0.
        press(Canvas.DOWN, Canvas.FIRE);
        assertSame(help, display.getCurrentScreen());
        assertSame(UiText.contactInfo, field(HelpScreen.class, "lines"));
        assertEquals(0, intField(HelpScreen.class, "topLine"));
    }

    @Test
    public void scoresKeepTheFiveBestHighestFirst() {
        ScoreScreen scores = BaseScreen.screenManager.scoreScreen;
        // Five slots for eight scores: 10 and 50 are pushed out, 5 never gets in, and the second
        // 200 goes below the first.
        int[] added = {50, 300, 10, 200, 100, 400, 5, 200};
        for (int score : added) {
            scores.addScore(score);
        }
        // Up three times from 0 wraps to 6, 5, then 4, "score".
        press(Canvas.UP, Canvas.UP, Canvas.UP, -6);
        assertSame(scores, display.getCurrentScreen());
        assertArrayEquals(new int[] {400, 300, 200, 200, 100}, scores.scores);
        press(-7);
        assertSame(menu, display.getCurrentScreen());
    }

    @Test
    public void soundSettingsOpenOverAnyScreenAndGoBack() {
        SoundScreen sound = (SoundScreen) field(display, "soundScreen");
        // Down then FIRE opens "set", the sound screen, with the menu as its return screen.
        press(Canvas.DOWN, Canvas.FIRE);
        assertSame(sound, display.getCurrentScreen());
        assertSame(menu, sound.nextScreen);
        press(-7);
        assertSame(menu, display.getCurrentScreen());

        press(Canvas.DOWN, Canvas.FIRE);
        HelpScreen help = BaseScreen.screenManager.helpScreen;
        press('#');
        assertSame(sound, display.getCurrentScreen());
        assertSame(help, sound.nextScreen);
        // Right raises the volume one step; left and up each lower it one, a net change of -1.
        int volume = SoundPlayer.volume;
        press(Canvas.RIGHT);
        assertEquals(volume + 1, SoundPlayer.volume);
        press(Canvas.LEFT, Canvas.UP);
        assertEquals(volume - 1, SoundPlayer.volume);
        press(Canvas.FIRE);
        assertSame(help, display.getCurrentScreen());
    }
}
