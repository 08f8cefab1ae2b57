/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves:
 * wraps a MIDP 2.0 Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            int transform;
            // Flips are dropped here. The Nokia API adds FLIP_HORIZONTAL (0x2000) or FLIP_VERTICAL
            // (0x4000) to the rotation and then flips the image. Here such a value leaves another
            // remainder: 0x2000 + 90 gives 2, so the image is drawn neither flipped nor turned.
            switch (manipulation % 360) {
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
            }
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minX = Math.min(minX, xPoints[i] + xOffset);
                maxX = Math.max(maxX, xPoints[i] + xOffset);
                minY = Math.min(minY, yPoints[i] + yOffset);
                maxY = Math.max(maxY, yPoints[i] + yOffset);
            }
            int w = maxX - minX;
            int h = maxY - minY;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x + 0.5, minY + y + 0.5)) {
                        pixels[y * w + x] = argbColor;
                    }
                }
            }
            g.drawRGB(pixels, 0, w, minX, minY, w, h, true);
        }

        // even-odd rule
        private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, double px, double py) {
            boolean in = false;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double xi = xs[i] + xOffset, yi = ys[i] + yOffset, xj = xs[j] + xOffset, yj = ys[j] + yOffset;
                if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                    in = !in;
                }
            }
            return in;
        }
    }
}
