/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * only the members this game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws the image turned counter-clockwise by manipulation degrees (0, 90, 180, 270). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with an ARGB colour, blending by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
