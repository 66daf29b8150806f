package IxreNor;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
{
    // Seeded from the clock once, so calls in the same millisecond still differ.
    private static Random r = new Random(System.currentTimeMillis());

    public static int toUnsigned(int in)
    {
        // Adds 256 to negative values: byte -1 becomes 255 and -128 becomes 128.
        return (in < 0) ?  255  +  (in + 1) : in;
    }

    public static int packFlags(int flags)
    { 
        // Moves the flags into the high 16 bits beside a VCENTER | LEFT anchor.
        return (flags << 16) & 0x0FFFF0000 | Graphics.VCENTER | Graphics.LEFT;
    }

    public static void drawText(Graphics g, String s, int _x, int y, int flags, int[] unused)
    {
        int x = _x;
        byte[] buf      = s.getBytes();
        int textW       = GameTopLevel.getCharWidth() - 1;
        int textH       = GameTopLevel.getCharHeight();
        int pixel       = 0;
        PaletteImage  chars    = GameTopLevel.getFontSheet();
        Image fonts    = chars.getImage();
        int numIndices  = fonts.getWidth();
        for (int i = 0; i < buf.length; i++)
        {
            pixel = toUnsigned(buf[i]);
            
            // Byte 255 draws nothing but still takes up a character cell.
            if (pixel != 255)
            {
                // Glyph n starts n * 5 pixels into a strip wrapped at the image width. For a
                // 100-pixel sheet, n = 65 gives 325, so x is 25 and row 3 sits at y 24.
                drawImageRegion(g, fonts, x + (i * (textW + 1)),
                                          y, flags,
                                          (pixel * textW) % numIndices,
                                          ((pixel * textW) / numIndices) * (textH), textW, textH, 0);
            }
        }
    }

    public static void fillWhiteRect(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(255, 255, 255);
        // Leaves the color black.
        g.fillRect(x, y, w, h);  g.setColor(0);
    }

    public static int randomInt()
    {
        return (r.nextInt());
    }

    public static void drawImageRegion(Graphics g, Image img, int x_dst, int y_dst, int anchor, int x_src, int y_src, int width, int height, int transform)
    {
        if (width == 0 || height == 0)          return;
        // copy the region as 16-bit 4444 ARGB pixels
        short[] data = new short[(width * height + 1)];
        // The region is copied through a 4444 ARGB buffer so its alpha survives the draw.
        DirectUtils.getDirectGraphics(img.getGraphics()).getPixels(data, 0, width, x_src, y_src, width, height, 4444);
        DirectUtils.getDirectGraphics(g).drawPixels(data, true, 0, width, x_dst, y_dst, width, height, transform, 4444);
    }
}
