import java.lang.reflect.Field;
import java.net.URL;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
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
        if (game != null) {
            return;
        }
        Headless.main(new String[]{"--appclassloader", "system", "Main"});
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator()))
                .read(new URL("jar:file:" + System.getProperty("midlet.jar") + "!/META-INF/MANIFEST.MF").openStream());
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return Main.main != null && Display.getDisplay(Main.main).getCurrent() instanceof GameCanvas;
            }
        });
        game = (GameCanvas) Display.getDisplay(Main.main).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    protected static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    protected static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    protected static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 60L);
    }

    /** Presses and releases a key once the menu's arrows have settled. */
    protected static void press(int key) throws InterruptedException {
        waitFor("the menu arrows", new Condition() {
            public boolean holds() {
                return game.selectionValid;
            }
        });
        game.keyPressed(key);
        game.keyReleased(key);
        frames(2);
    }

    /** From the start to the title menu. */
    protected static void toTitle() throws InterruptedException {
        waitFor("the splash", new Condition() {
            public boolean holds() {
                if (GameCanvas.state == 0) {
                    game.keyPressed(FIRE);
                }
                return GameCanvas.state == 13;
            }
        });
        press(FIRE);
        waitForState(3);
    }
}
