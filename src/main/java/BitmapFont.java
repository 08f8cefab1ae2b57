import java.io.DataInputStream;
import java.io.IOException;

/**
 * Metrics of the game's text, read from /res/font.ssf: the line height, then
 * the first character, the number of characters and one advance width each.
 * TextLayout places every character by these widths.
 */
public final class BitmapFont {

    public int height;
    private char first;
    private byte[] widths;

    public BitmapFont(DataInputStream in) throws IOException {
        height = in.readUnsignedByte();
        first = (char) in.readUnsignedByte();
        widths = new byte[in.readUnsignedByte()];
        in.readFully(widths);
        in.close();
    }

    public int measure(char[] chars) {
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            int index = chars[i] - first;
            width += (index >= 0 && index < widths.length) ? widths[index] : widths['?' - first];
        }
        return width;
    }
}
