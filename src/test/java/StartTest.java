/*
 * Checks that the game opens on the main menu in splash mode -1 and fades into it, ending in mode
 * 0 at fadeLevel 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void splashFadesIntoMainMenu() throws Exception {
        MenuScreen menu = BaseScreen.screenManager.menuScreen;
        waitFor(() -> shown() == display);
        assertSame(menu, display.getCurrentScreen());
        assertEquals(-1, intField(menu, "mode"));

        waitForMainMenu();
        assertEquals(0, intField(menu, "fadeLevel"));
    }
}
