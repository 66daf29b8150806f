/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's backlight
 * is only a level kept here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    /** Level of the backlight last set, 0 (off) to 100. */
    public static int lights;

    public static void setLights(int num, int level)
    {
        lights = level;
    }
}
