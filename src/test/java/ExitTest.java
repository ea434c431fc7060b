/*
 * Checks the three ways the menu ends the game: the exit screen's right soft key, its left soft
 * key, and the more-games item, the last two also opening the portal. Each test starts a new game,
 * and a listener collects every message shown, which is how the portal request is seen.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The jobs that end the game; each test starts a game of its own. */
public class ExitTest extends GameDriver {
    static final List<String> messages = new Vector<String>();

    static {
        // Added in a static block, so it is registered once per class no matter how many games the
        // tests start.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
    }

    MIDlet game;

    @Before
    public void freshGame() throws Exception {
        // Clearing it makes startGame wait for the new game's ScreenManager instead of returning
        // on the old one.
        BaseScreen.screenManager = null;
        startGame();
        game = display.getMidlet();
        // Cleared after startup, so only messages caused by the test are counted.
        messages.clear();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() == game);
        waitForMainMenu();
    }

    /** The menu's "exit", one up from the first item. */
    ExitScreen exitScreen() throws Exception {
        // Up from the first item wraps to the last, "exit".
        press(Canvas.UP, Canvas.FIRE);
        waitFor(() -> shown() instanceof ExitScreen);
        return (ExitScreen) shown();
    }

    @Test
    public void exitScreenRightSoftKeyEndsTheGame() throws Exception {
        exitScreen().handleKey(-7);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void exitScreenLeftSoftKeyOpensPortalAndEndsTheGame() throws Exception {
        exitScreen().handleKey(-6);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        waitFor(() -> messages.toString().contains("http://portal.example"));
    }

    @Test
    public void moreGamesOpensPortalAndEndsTheGame() throws Exception {
        press(Canvas.UP, Canvas.UP, Canvas.FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        waitFor(() -> messages.toString().contains("http://portal.example"));
    }
}
