/*
 * Checks TextLayout against the game font: where lines break, how many pages they fill, how
 * handleKey moves through the pages, and that draw paints inside its own box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Wrapping to a width by the game font's measures, pages, and the reader's keys. */
public class TextLayoutTest extends Phone {

    /**
     * Width in pixels of s in the game font, so the expected line breaks hold whatever the font's
     * metrics.
     */
    private static int width(String s) {
        return GameCanvas.font.measure(s.toCharArray());
    }

    @Test
    public void wrapsAtSpacesLineBreaksAndLongWords() {
        // Three lines at two per page make two pages, while with the last argument false the same
        // text is one page. A word wider than the line is cut where the width runs out.
        TextLayout text = new TextLayout("one two three\nfour", width("one two"), 12, 2, Settings.font, true);
        assertArrayEquals(new String[]{"one two", "three", "four"}, text.lines);
        assertEquals(2, text.pages);
        assertEquals(1, new TextLayout("one two three\nfour", width("one two"), 12, 2, Settings.font, false).pages);
        TextLayout cut = new TextLayout("abcdefgh", width("abc"), 12, 10, Settings.font, true);
        assertArrayEquals(new String[]{"abc", "def", "gh"}, cut.lines);
    }

    @Test
    public void pagesWithUpAndDownAndEndsWhenConfirmedOnTheLastPage() {
        TextLayout text = new TextLayout("a\nb\nc", 100, 12, 1, Settings.font, true);
        // The second argument is the MIDP game action (FIRE 8, DOWN 6, UP 1); at one line per page
        // the three lines make three pages.
        assertFalse(text.handleKey(FIRE, 8, (byte) 0));
        assertEquals(1, text.index);
        assertFalse(text.handleKey(DOWN, 6, (byte) 0));
        assertEquals(2, text.index);
        assertFalse(text.handleKey(DOWN, 6, (byte) 0));
        assertFalse("confirm does not page in mode 1", text.handleKey(FIRE, 8, (byte) 1));
        assertTrue(text.handleKey(FIRE, 8, (byte) 0));
        assertFalse(text.handleKey(UP, 1, (byte) 0));
        assertEquals(1, text.index);
    }

    @Test
    public void drawsOnTheScreenWhateverClipTheCallerLeft() {
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        // The clip lies wholly outside the 176 by 208 image, so any yellow pixel found in the text
        // box shows that draw ignores the caller's clip.
        g.setClip(176, 208, 20, 20);
        TextLayout text = new TextLayout("You have limited steps", 160, 12, 1, Settings.font, true);
        text.setStyle((byte) 3, 16776960, 0, 0);
        text.draw(g, 8, 104);
        int[] row = new int[160 * 12];
        screen.getRGB(row, 0, 160, 8, 104, 160, 12);
        boolean drawn = false;
        for (int i = 0; i < row.length; i++) {
            drawn |= (row[i] & 0xFFFFFF) == 16776960;
        }
        assertTrue(drawn);
    }
}
