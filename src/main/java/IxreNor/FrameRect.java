package IxreNor;

/**
 * Plain holder of a source rectangle in a tile sheet: its top-left corner and its size.
 */
public final class FrameRect
{
    public    int                         srcX, srcY, width, height;

    public FrameRect()
    {   }
}
