/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It reads and draws
 * pixels in the 4444 ARGB format on the image that MicroEmulator's Graphics draws on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    private Image target()
    {
        return ((DisplayGraphics) g).getImage();
    }

    /** Copies the region of the target image into pixels, each as a 4444 ARGB short. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        int[] argb = new int[width * height];
        target().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xF) << 8
                                                                 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
            }
        }
    }

    /**
     * Draws 4444 ARGB pixels at (x, y), cut to the clip. With transparency, a pixel of alpha 0
     * leaves the target as it was. The manipulation is not applied: the game passes none.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format)
    {
        x += g.getTranslateX();
        y += g.getTranslateY();
        int left   = Math.max(x, g.getTranslateX() + g.getClipX());
        int top    = Math.max(y, g.getTranslateY() + g.getClipY());
        int right  = Math.min(x + width,  Math.min(g.getTranslateX() + g.getClipX() + g.getClipWidth(),  target().getWidth()));
        int bottom = Math.min(y + height, Math.min(g.getTranslateY() + g.getClipY() + g.getClipHeight(), target().getHeight()));
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) return;

        int[] argb = new int[w * h];
        if (transparency) target().getRGB(argb, 0, w, left, top, w, h);
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                int p = pixels[offset + (top - y + row) * scanlength + (left - x + col)];
                if (!transparency || (p & 0xF000) != 0)
                {
                    argb[row * w + col] = 0xFF000000 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
                }
            }
        }
        g.drawRGB(argb, 0, w, left, top, w, h, false);
    }
}
