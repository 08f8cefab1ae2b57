import javax.microedition.lcdui.Graphics;

public final class GraphicsHelper {

    /** Undoes any translation and clip, so a panel is drawn in screen coordinates. */
    public static void prepare(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 208);
    }
}
