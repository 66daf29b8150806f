/*
 * Plain holder for a rectangle's four edge coordinates.
 */
package IxreNor;

public final class Rect
{
    public    int                         left, top, right, bottom;

    public Rect()
    {   }
}
