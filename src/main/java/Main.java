import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: creates the game canvas once, shows it and
 * runs its game loop on a thread of its own.
 */
public class Main extends MIDlet {

    public static Main main;
    private GameCanvas canvas;

    public Main() {
        main = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its loop thread are made only the
        // first time and a resume shows the same canvas.
        if (canvas == null) {
            try {
                canvas = new GameCanvas();
            } catch (Exception ex) {
                report(ex);
                // Nothing is shown and canvas stays null, so the next startApp tries again.
                return;
            }
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /** Reports an exception that the game caught and carried on from. */
    public static void report(Exception ex) {
        System.out.println("Solid Weapon 2: " + ex);
    }
}
