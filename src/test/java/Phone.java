import java.lang.reflect.Field;
import java.net.URL;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;

/**
 * Starts the game as the phone does: MicroEmulator's Headless runs the MIDlet
 * Main, with the built jar's manifest as its application properties. Each test
 * class runs in a JVM of its own (see the pom), so each starts a fresh phone.
 */
public abstract class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            BOMB = 48;

    protected static GameCanvas game;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A test class may hold several @BeforeClass methods; the phone is started only once per
        // JVM.
        if (game != null) {
            return;
        }
        // The system class loader makes the MIDlet's classes the ones the test reads, so Main.main
        // and GameCanvas.state are shared.
        Headless.main(new String[]{"--appclassloader", "system", "Main"});
        // The jad field is private; the manifest is read into it so the MIDlet's application
        // properties come from the built jar named by midlet.jar.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator()))
                .read(new URL("jar:file:" + System.getProperty("midlet.jar") + "!/META-INF/MANIFEST.MF").openStream());
        waitFor("the canvas", () -> Main.main != null && Display.getDisplay(Main.main).getCurrent() instanceof GameCanvas);
        game = (GameCanvas) Display.getDisplay(Main.main).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    protected static void waitFor(String what, Condition condition) throws InterruptedException {
        // Each wait gives up after 20 seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    protected static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, () -> GameCanvas.state == state);
        // Two more frames let the new state draw and settle.
        frames(2);
    }

    protected static void frames(int n) throws InterruptedException {
        // Each frame is taken as 60 ms.
        Thread.sleep(n * 60L);
    }

    /** Hands a key to the phone's event queue, as its keypad does, and waits until it is handled. */
    protected static void key(int key, boolean down) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Main.main).getDisplayAccess();
        if (down) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        final boolean[] done = new boolean[1];
        // callSerially runs after the events queued before it, so done means the key has been
        // handled.
        Display.getDisplay(Main.main).callSerially(() -> done[0] = true);
        // Also stops when the MIDlet has gone, so a key that quits the game does not wait out the
        // timeout.
        waitFor("the key", () -> done[0] || MIDletBridge.getMIDletContext(Main.main) == null);
    }

    /** Presses and releases a key once the menu's arrows have settled. */
    protected static void press(int key) throws InterruptedException {
        // Keys pressed while the menu arrows move are not taken as choices.
        waitFor("the menu arrows", () -> game.selectionValid);
        key(key, true);
        key(key, false);
        frames(2);
    }

    /** Holds a direction key for one step and waits until the player stands again. */
    protected static void step(int key) throws InterruptedException {
        final Piece player = game.player;
        key(key, true);
        frames(2);
        key(key, false);
        // Also ends when play is left, so a step into death or the exit does not time out.
        waitFor("the player to stop", () -> player.state != 1 && player.stepCounter == 0 || GameCanvas.state != 2);
        frames(1);
    }

    protected static void steps(int key, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            step(key);
        }
    }

    /** From a stage's title screen into play, confirming the story text and intro lines. */
    protected static void toPlay() throws InterruptedException {
        waitForState(4);
        press(FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.state != 2 || GameCanvas.subState != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for play");
            }
            // Story text (99), screen 102 and each intro line (28) all wait for FIRE.
            if (GameCanvas.state == 99 || GameCanvas.state == 102 || game.stageController.stageState == 28) {
                press(FIRE);
            }
            frames(1);
        }
    }

    /** Quits the game and starts it again, as the phone would; the record stores stay. */
    protected static void restart() throws Exception {
        // The old canvas's loop is stopped first so two game loops never run at once.
        Field running = GameCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(game, false);
        final GameCanvas old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a canvas other than the old one.
        waitFor("the new canvas", () -> Display.getDisplay(Main.main).getCurrent() instanceof GameCanvas
                && Display.getDisplay(Main.main).getCurrent() != old);
        game = (GameCanvas) Display.getDisplay(Main.main).getCurrent();
    }

    /** From the title: Select Round (mode 0) or Challenge (mode 1), then stage or round n of the unlocked 0-16. */
    protected static void select(int mode, int n) throws InterruptedException {
        press(DOWN);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        // State 9 is the round list.
        assertEquals(9, GameCanvas.state);
        // The list opens on the last unlocked entry, 16, so n = 1 takes 15 UP presses.
        for (int i = 16; i > n; i--) {
            press(UP);
        }
        press(FIRE);
    }

    /** From play back to the title: pause menu, Main Menu, yes. */
    protected static void quitToTitle() throws InterruptedException {
        press(SOFT_LEFT);
        // Four DOWN presses reach Main Menu; the second FIRE answers yes.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        waitForState(3);
    }

    /** From the start to the title menu. */
    protected static void toTitle() throws InterruptedException {
        while (GameCanvas.state == 0) {
            press(FIRE);
        }
        // State 13 needs one more FIRE to reach the title (3).
        waitForState(13);
        press(FIRE);
        waitForState(3);
    }
}
