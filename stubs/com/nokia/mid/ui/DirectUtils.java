/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: images are decoded by
 * MIDP, and DirectGraphics works on the Graphics it is given.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /** Decodes the image bytes into a mutable image, so that getGraphics may be called on it. */
    public static Image createImage(byte[] data, int offset, int length)
    {
        Image decoded = Image.createImage(data, offset, length);
        Image image   = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
