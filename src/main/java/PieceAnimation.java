import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sequences cut from one image, read from a .dat file: frame width and
 * height, the anchor point inside a frame, then the sequences, each a frame
 * count and the frame numbers (counted across the image's rows).
 */
public final class PieceAnimation {

    /** Game frames each animation frame is shown for. */
    public int speed = 1;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int anchorX;
    private int anchorY;
    private byte[][] sequences;
    /**
     * Stays -1 until setSequence is called, which must come before the first drawSequence.
     */
    private int sequence = -1;
    private int frame;
    private int tick;

    public PieceAnimation(String file, Image image) throws IOException {
        this.image = image;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
        frameWidth = in.readUnsignedByte();
        frameHeight = in.readUnsignedByte();
        anchorX = in.readUnsignedByte();
        anchorY = in.readUnsignedByte();
        // The sequence count and each frame count are one unsigned byte, so at most 255 of each.
        sequences = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = new byte[in.readUnsignedByte()];
            in.readFully(sequences[i]);
        }
        in.close();
    }

    public void setSequence(int index) {
        // Setting the running sequence again keeps its frame and tick, so it can be set every game
        // frame without restarting.
        if (index != sequence) {
            sequence = index;
            frame = 0;
            tick = 0;
        }
    }

    /**
     * Draws the current frame with its anchor at x, y (nothing when g is null)
     * and advances; returns true once the sequence has played through.
     */
    public boolean drawSequence(Graphics g, int x, int y) {
        byte[] frames = sequences[sequence];
        if (g != null && image != null) {
            int columns = image.getWidth() / frameWidth;
            int number = frames[frame];
            int left = x - anchorX;
            int top = y - anchorY;
            g.setClip(left, top, frameWidth, frameHeight);
            // Shifts the whole image so the wanted frame lands in the clip: with a 64 pixel wide
            // image and 16 pixel frames there are 4 columns, and frame 6 is column 2, row 1.
            g.drawImage(image, left - number % columns * frameWidth, top - number / columns * frameHeight, 0);
            // Restores the clip to the full 176 by 208 screen.
            g.setClip(0, 0, 176, 208);
        }
        // With speed 3 each frame is drawn for three calls before the next one.
        if (++tick < speed) {
            return false;
        }
        tick = 0;
        if (++frame < frames.length) {
            return false;
        }
        frame = 0;
        return true;
    }

    public void release() {
        // Later draws only advance the frames.
        image = null;
    }
}
