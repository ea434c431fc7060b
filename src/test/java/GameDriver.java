import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game once per test class (each class runs in a JVM of its own) on MicroEmulator's
 * headless device, and drives it through the real GameCanvas.
 */
public abstract class GameDriver {
    static GameCanvas display;

    @BeforeClass
    public static void startGame() throws Exception {
        // Must be set before the emulator starts, so AWT never tries to open a window.
        System.setProperty("java.awt.headless", "true");
        // The system class loader lets the tests and the game share classes, so static fields such
        // as BaseScreen.screenManager are visible here.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
        waitFor(() -> BaseScreen.screenManager != null);
        // The menu's host is the GameCanvas every test drives.
        display = BaseScreen.screenManager.menuScreen.host;
    }

    /** Waits for the splash to end, then shows the main menu from wherever the game is. */
    static void mainMenu() throws InterruptedException {
        MenuScreen menu = BaseScreen.screenManager.menuScreen;
        // Mode -1 is the splash fade-in; forcing the main menu before it ends would race the fade.
        waitFor(() -> intField(menu, "mode") != -1);
        onEventThread(() -> BaseScreen.screenManager.showMainMenu());
        waitForMainMenu();
    }

    /** The car select slides its car only once it has painted it. */
    static void toCarSelect() throws InterruptedException {
        mainMenu();
        press(Canvas.FIRE);
        // Checked right away because press returns only after handleKey has finished on the event
        // thread.
        assertSame(BaseScreen.screenManager.carSelectScreen, display.getCurrentScreen());
        waitFor(() -> field(BaseScreen.screenManager.carSelectScreen, "carsSprite") != null);
    }

    static void waitForMainMenu() throws InterruptedException {
        MenuScreen menu = BaseScreen.screenManager.menuScreen;
        // All three must hold, so the in-game menu, which has gameItems.length items, is not taken
        // for the main menu.
        waitFor(() -> display.getCurrentScreen() == menu && intField(menu, "mode") == 0
                && intField(menu, "itemCount") == MenuItems.mainItems.length);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 s, then fails the test instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A private field of the game's own objects. */
    static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, which is read with a null instance.
            return declared(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) {
        // Walks up the superclasses so fields declared in BaseScreen are found; a field in a
        // subclass shadows one of the same name in a superclass.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static int intField(Object owner, String name) {
        // Throws ClassCastException if the field is not an int.
        return (Integer) field(owner, name);
    }

    static Object shown() {
        // The current Displayable can be a dialog rather than the canvas.
        return Display.getDisplay(display.getMidlet()).getCurrent();
    }

    /** Keys go in on the display's event thread, between paints, as the phone's keys do. */
    static void press(int... keys) {
        for (int key : keys) {
            // Each key is handled completely before the next one goes in.
            onEventThread(() -> display.handleKey(key));
        }
    }

    static void release(int key) {
        onEventThread(() -> display.keyReleased(key));
    }

    static void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(display.getMidlet()).callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            // Fails if the event thread does not run the action within 10 s.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
