/*
 * Draws bitmap text and image regions, and supplies small numeric helpers. drawText turns each
 * byte of a string into a cell of the font sheet held by GameTopLevel and hands that cell to
 * drawImageRegion. drawImageRegion reads the region's pixels through Nokia DirectGraphics in 4444
 * format and draws them onto the target Graphics.
 */
package IxreNor;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
{
    // Seeded from the clock once, so calls in the same millisecond still differ.
    private static Random random = new Random(System.currentTimeMillis());

    public static int toUnsigned(int in)
    {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return (in < 0) ? in + 256 : in;
    }

    public static int overlayState(int id)
    { 
        // Moves the id into the high 16 bits beside low word 6, which marks an overlay dialog.
        return (id << 16) & 0xFFFF0000 | 6;
    }

    public static void drawText(Graphics g, String s, int x, int y, int flags, int[] unused)
    {
        byte[] buf      = s.getBytes();
        // Glyph cells are one pixel narrower than the six-pixel advance, which leaves a gap column
        // between characters.
        int textW       = GameTopLevel.getCharWidth() - 1;
        int textH       = GameTopLevel.getCharHeight();
        int code        = 0;
        Image fonts     = GameTopLevel.getFontSheet().getImage();
        int sheetWidth  = fonts.getWidth();
        for (int i = 0; i < buf.length; i++)
        {
            code = toUnsigned(buf[i]);
            
            // Byte 255 draws nothing, but its slot still advances x.
            if (code != 255)
            {
                // Cells run left to right and wrap at the sheet width; with a sheet 80 wide, code
                // 65 starts at 325, giving source x 5 and source y 32.
                drawImageRegion(g, fonts, x + (i * (textW + 1)),
                                          y, flags,
                                          (code * textW) % sheetWidth,
                                          ((code * textW) / sheetWidth) * textH, textW, textH, 0);
            }
        }
    }

    public static void fillWhiteRect(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x, y, w, h);  g.setColor(0);
    }

    public static int randomInt()
    {
        return random.nextInt();
    }

    public static void drawImageRegion(Graphics g, Image img, int x_dst, int y_dst, int anchor, int x_src, int y_src, int width, int height, int transform)
    {
        if (width == 0 || height == 0)          return;
        // copy the region as 16-bit 4444 ARGB pixels
        short[] data = new short[(width * height + 1)];
        DirectUtils.getDirectGraphics(img.getGraphics()).getPixels(data, 0, width, x_src, y_src, width, height, 4444);
        DirectUtils.getDirectGraphics(g).drawPixels(data, true, 0, width, x_dst, y_dst, width, height, transform, 4444);
    }
}
