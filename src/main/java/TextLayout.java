import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped to a width and cut into pages. Characters are placed by the
 * advances of GameCanvas.font, so what is drawn is what that font measures.
 */
public final class TextLayout {

    public String[] lines;
    public int index;
    public int pages;
    private final int width;
    private final int lineHeight;
    private final int linesPerPage;
    private final Font font;
    private byte align;
    private int color;
    private int outline = -1;
    private int spacing;

    public TextLayout(String text, int width, int lineHeight, int linesPerPage, Font font, boolean paged) {
        this.width = width;
        this.lineHeight = lineHeight;
        this.font = font;
        Vector wrapped = new Vector();
        int lineStart = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                wrapped.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += charWidth(c);
            if (lineWidth > width && i > lineStart) {
                int end = lastSpace > lineStart ? lastSpace : i;
                wrapped.addElement(text.substring(lineStart, end));
                lineStart = end == lastSpace ? end + 1 : end;
                lastSpace = -1;
                lineWidth = GameCanvas.font.measure(text.substring(lineStart, i + 1).toCharArray());
            }
        }
        wrapped.addElement(text.substring(lineStart));
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        this.linesPerPage = paged && linesPerPage > 0 ? linesPerPage : lines.length;
        pages = (lines.length + this.linesPerPage - 1) / this.linesPerPage;
    }

    private static int charWidth(char c) {
        return GameCanvas.font.measure(new char[]{c});
    }

    /**
     * align: 0 left, 1 right, otherwise centred. A negative colour draws plain
     * text in the colour's absolute value; outline -1 draws none.
     */
    public void setStyle(byte align, int color, int outline, int spacing) {
        this.align = align;
        this.color = color < 0 ? -color : color;
        this.outline = color < 0 ? -1 : outline;
        this.spacing = spacing;
    }

    /** Draws the current page with its top left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        GraphicsHelper.prepare(g);
        g.setFont(font);
        int end = Math.min(lines.length, (index + 1) * linesPerPage);
        for (int i = index * linesPerPage; i < end; i++) {
            String line = lines[i];
            int lineWidth = GameCanvas.font.measure(line.toCharArray());
            int cx = align == 0 ? x : align == 1 ? x + width - lineWidth : x + (width - lineWidth) / 2;
            for (int k = 0; k < line.length(); k++) {
                char c = line.charAt(k);
                if (outline != -1) {
                    g.setColor(outline);
                    g.drawChar(c, cx - 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawChar(c, cx + 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawChar(c, cx, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawChar(c, cx, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(color);
                g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
                cx += charWidth(c);
            }
            y += lineHeight + spacing;
        }
    }

    /**
     * Up and down turn the pages; in mode 0 the confirm key turns forward too.
     * Returns true when the reader confirms on the last page.
     */
    public boolean handleKey(int keyCode, int gameAction, byte mode) {
        boolean confirm = mode == 0 && (gameAction == 8 || keyCode == 6);
        if (gameAction == 1 && index > 0) {
            index--;
        } else if (gameAction == 6 || confirm) {
            if (index < pages - 1) {
                index++;
            } else {
                return confirm;
            }
        }
        return false;
    }
}
