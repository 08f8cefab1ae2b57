import javax.microedition.lcdui.Font;

/** Text metrics and the player's settings shared by every screen. */
public final class Settings {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int lineHeight = font.getHeight();
    public static byte rowCount;
    public static boolean mapOn = true;
}
