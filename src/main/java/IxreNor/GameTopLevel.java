package IxreNor;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GameTopLevel implements the top level game controller.
 * It is the point of entry for all program threads and contains the game thread.
 * It also controls viewing of screens, by adding and hiding them in response to user input.
 * 
 */
public final class GameTopLevel extends MIDlet implements Runnable
{
    // Used by game thread
    private volatile BaseCanvas           screen;
    /**
     * Holds the screen under an overlay dialog (low word 6) so it can be put back when the dialog
     * closes.
     */
    private volatile BaseCanvas           nextScreen;
    private volatile Display              display    = Display.getDisplay(this);
    /**
     * While true, updateAndRepaint skips the frame and run does not wait, so the game thread never
     * works on a screen that is being swapped.
     */
    private volatile boolean              switching;
    private volatile SaveData             saveData;
    private volatile Thread               theThread  = new Thread(this);
    /**
     * Frame period in milliseconds, read from the Gamelet-Timer property.
     */
    private int                           timerValue;

    // Used by all MIDlet threads  
    public static  volatile int           screenWidth, screenHeight;
    public         String                 version, operator, language;
    private static PaletteImage           fontSheet;
    private static GameTopLevel           instance;
    /**
     * BaseCanvas state saved when an overlay opens and restored when it closes.
     */
    private static int                    oldState;

    /**
     * Loads some application values from the application's jad descriptor.
     */
    private void loadAppProperties()
    {
        version     = "Ver. " + getAppProperty("MIDlet-Version");
        operator     = getAppProperty("Gamelet-Operator");
        language     = getAppProperty("Gamelet-Language");
        // Each numeric property must be a decimal integer. A missing or malformed value makes
        // Integer.valueOf throw, and construction fails.
        timerValue  = Integer.valueOf(getAppProperty("Gamelet-Timer")).intValue();

        SudokuScreen.baseLocation = Integer.valueOf(getAppProperty("Gamelet-1")).intValue();
        SudokuScreen.maxLocation  = Integer.valueOf(getAppProperty("Gamelet-2")).intValue();
        // psID names the resource folder and the record store, so it must be set here before
        // PakReader.loadIndex runs.
        PakReader.psID         = getAppProperty("Gamelet-Name");
        SudokuScreen.nextAddress = getAppProperty("Gamelet-Next");
    }

    /**
     * Instantiates the TopLevel object.
     * This method is called only once.
     * Its primary function is to load/prepare application data and initialize state variables.
     */
    public GameTopLevel()
    {
        // Set first so that getInstance and requestScreen work for anything called during the rest
        // of construction.
        instance = this;
        saveData = new SaveData();
        DeviceControl.setLights(0, 100);
        // Fixed start-up size. It is replaced by the real canvas size when an overlay closes, and
        // MenuScreen.setup compares against it.
        screenWidth  = 96;
        screenHeight = 65;
        loadAppProperties();
        // The index must be loaded before any entry is opened, because chunkFileName maps entries
        // through it.
        PakReader.loadIndex();
        fontSheet = PakReader.loadFontSheet(0);
        SudokuScreen.startGame();
    }

    public SaveData getSaveData()
    {
        return saveData;
    }

    /**
     * Processes a request to update the active BaseCanvas object, or viewable object currently visible on the
     * display. This method first signals the game thread to cease processing while the change is
     * performed. It then checks the specified value to determine what type of change is required, and instances
     * the corresponding BaseCanvas object. The old object (screen) is removed and replaced with the new one, and
     * the game thread is again signaled to resume execution.
     * 
     * @param  event          An integer event code; its low word selects the screen to show.
     */
    protected void handleEvent(int event)
    {
        // The low word selects the screen: 1 builds a SudokuScreen, 2 a menu, 3 a dialog, and 6 a
        // dialog over the current screen; any other value ends the MIDlet. Setting switching and
        // lowering priority first keeps the game thread off the screen during the change.
        switching = true;
        theThread.setPriority(Thread.MIN_PRIORITY);

        if (screen != null)
        {
            // requestScreen sets loading before calling here, so on that path this final repaint
            // is skipped.
            if (!BaseCanvas.loading)
            {
                // finish drawing animations
                screen.repaint();
                screen.serviceRepaints();
            }
        }

        // A menu reports its choice as low word 2 while it is still current, so this branch acts
        // on the choice instead of building a new menu.
        if ((screen != null) && (screen instanceof MenuScreen) && ((event & 0xFFFF) == 2))
        // some item in the menu has been selected, perform the appropriate action
        {
            int result = MenuScreen.getResult();

            // -1 means nothing has been chosen yet, and the menu goes on as the current screen.
            if (result != -1)
            {
                // release clears the menu's items but not its static result, so consumeResult
                // still returns the chosen id.
                screen.release();
                SudokuScreen.onMenuCommand(MenuScreen.consumeResult());

                return;
            }
        }
        else if ((screen != null) && (screen instanceof TextDialog) && ((event & 0xFFFF) == 3))
        // displaying splash and/or credits screen
        {
            TextDialog active = (TextDialog)screen;
            int result  = active.getResult();
            // Low word 6 in the saved state marks an overlay dialog, and its high word decides how
            // results 1 and 2 are read.
            int lastEvt = BaseCanvas.getState();

            if (result != -1)
            {
               if ((lastEvt & 0xFFFF) != 6)
               // something other than a hint is being shown
               {
                   screen.release();
                   SudokuScreen.onLevelChoice(lastEvt, result);

                   return;
               }
               else
               // a hint is being shown 
               {
                   // For high word 70, result 1 drops both screens and result 2 returns to the
                   // covered screen. For other overlays the two results are swapped.
                   if (BaseCanvas.toHighWord(lastEvt) == 70)
                   {
                       if (result == 1)
                       // ok was selected
                       {
                           screen.release();
                           nextScreen.release();
                           nextScreen = null;
                           requestScreen(SudokuScreen.makeState(1019));

                           return;
                       }
                       else if (result == 2)
                       // cancel was selected
                       {
                           // Synchronized with updateAndRepaint, so no frame runs between
                           // releasing the dialog and showing the covered screen.
                           synchronized(this)
                           // return to main display
                           {
                               screen.release();
                               screen = nextScreen;

                               // Restores the state saved when the overlay was opened.
                               BaseCanvas.setState(oldState);

                               display.setCurrent(screen);
                               // The static size now follows the real canvas of the restored
                               // screen.
                               screenWidth  = screen.getWidth();
                               screenHeight = screen.getHeight();

                               // change text color back to black again
                               getFontSheet().setPaletteEntry(1, 0, 0, 0);
                               // rebuildImage is needed for the new palette entry to reach the
                               // image that drawText reads.
                               getFontSheet().rebuildImage();

                               nextScreen = null;
                               switching = false;
                           }

                           return;
                       }
                   }
                   else
                   {
                       if (result == 1)
                       {
                           synchronized(this)
                           // return to main display
                           {
                               screen.release();
                               screen = nextScreen;

                               BaseCanvas.setState(oldState);

                               display.setCurrent(screen);
                               screenWidth  = screen.getWidth();
                               screenHeight = screen.getHeight();

                               // change text color back to black again
                               getFontSheet().setPaletteEntry(1, 0, 0, 0);
                               getFontSheet().rebuildImage();

                               // Only this overlay kind also refills health.
                               if (BaseCanvas.toHighWord(lastEvt) == 71)
                               // replenish player's life
                               {
                                   SudokuScreen.health = 100;
                               }

                               nextScreen = null;
                               switching = false;
                           }

                           return;
                       }
                       else if (result == 2)
                       {
                           screen.release();
                           nextScreen.release();
                           nextScreen = null;
                           requestScreen(SudokuScreen.makeState(1019));

                           return;
                       }
                   }
                }
            }
        }
        else
        // one of the regular game screens is being requested
        {
            // The old screen is released before the new one is allocated, which keeps peak memory
            // low. An overlay keeps it as nextScreen instead.
            if (screen != null)
            {
               // optimize memory allocation by releasing previous screen immediately
               if ((event & 0xFFFF) != 6)
               {
                   // but only if, we are not showing an overlay
                   screen.release();
                   screen = null;
               }
            }

            switch(event & 0xFFFF)
            {
                case 1:
                {
                    screen = new SudokuScreen(event);
                    break;
                }
                case 2:
                {
                    screen = new MenuScreen(event);
                    break;
                }
                case 3:
                {
                    screen = new TextDialog(event);
                    break;
                }
                case 6:
                {
                    // Saves what the overlay covers; the dismiss branches restore both.
                    oldState   = BaseCanvas.getState();
                    nextScreen = screen;

                    // change text color to white so it will be visible over previous screen
                    getFontSheet().setPaletteEntry(1, 255, 255, 255);
                    getFontSheet().rebuildImage();

                    screen = new TextDialog(event);
                    break;
                }
                default:
                {
                    // notifyDestroyed does not call destroyApp, so the game releases itself first.
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            }

            // show the new screen
            if (screen != null)
            {
                display.setCurrent(screen);
            }
        }

        switching = false;
        theThread.setPriority(Thread.MAX_PRIORITY);
    }

    protected void startThread()
    {
        // startApp runs again when the host resumes the game, and the loop is still running then.
        if (!theThread.isAlive()) theThread.start();
    }

    protected void stopThread()
    {
        // run compares theThread with itself on each pass, so clearing it ends the loop after the
        // current frame.
        theThread = null;
    }

    /**
     * Updates and draws the active BaseCanvas object, or viewable object currently visible on the
     * display.
     *
     * This method is synchronized to prevent interference from the handleEvent method,
     * should it occur during processing (a change in the active object).
     * 
     */
    private synchronized void updateAndRepaint()
    {
        BaseCanvas current = null;

        // Frames run only when no swap is in progress and the display has a current Displayable,
        // and the cast expects that Displayable to be a BaseCanvas.
        if ((switching == false) && (current = (BaseCanvas)display.getCurrent()) != null)
        // got a canvas, update its contents and show it
        {
            // Exceptions are swallowed so that one failing frame does not end the game loop.
            try
            {
                screen.update();

                screen.repaint();
                screen.serviceRepaints();
            }
            catch(Exception e)
            {
                // ignore exceptions
            }
        }
    }

    /**
     * The entry point for the game thread.
     * This method only should be called internally by the current thread object(s).
     * This method continuously redraws the current Screen (BaseCanvas object) and waits
     * for the rest of the timer interval, so the game thread does not overload the system.
     * 
     */
    public void run()
    {
        long start      = 0;
        Thread thisThread = Thread.currentThread();

        while(thisThread == theThread)
        {
            try
            {
                // determine the current system time
                start = System.currentTimeMillis();

                // update the current screen and redraw it
                updateAndRepaint();

                // wait for some more milliseconds to avoid "overtaxing" the system
                start = (int)(System.currentTimeMillis() - start);

                if (start < timerValue)
                {
                    // wait requires holding the monitor. During a swap the wait is skipped.
                    synchronized(this)
                    {
                        if (switching == false)
                        {
                            this.wait(timerValue - start);
                            // loading is cleared after a full wait, so the frames after a screen
                            // request draw normally.
                            BaseCanvas.loading = false;
                        }
                    }
                }
            }
            catch(Exception exp)
            {
                // ignore all exceptions
            }
        }
    }

    /**
     * Called by J2ME whenever the game is started or restarted.
     *
     */
    protected void startApp()
    {
        startThread();
    }

    /**
     * Called by J2ME whenever the game is paused. This occurs when another application
     * takes control of the screen.
     *
     */
    protected void pauseApp()
    {
    }

    /**
     * Called by J2ME when the application exits.
     * 
     */
    protected void destroyApp(boolean unConditional)
    {
        // The loop is stopped first so that no new frame starts on the resources released below.
        stopThread();

        // release resources
        fontSheet.release();
        // getFontSheet returns null from here on.
        fontSheet = null;

        display   = null;

        if (screen != null)    screen.release();
        screen   = null;

        if (nextScreen != null) nextScreen.release();
        nextScreen = null;

        // turn backlight off
        DeviceControl.setLights(0, 0);

        // clear the PAK index
        PakReader.reset();
        // release the loaded PAK data
        PakReader.release();
    }

    // Any method hereafter can be invoked publicly
    // ============================================

    /** Returns the width of a single character in the font. */
    public static int getCharWidth()
    {
        // Glyphs are 5 pixels wide plus a 1-pixel gap, and drawText relies on this split.
        return 6;
    }

    /** Returns the height of a single line of text in the font. */
    public static int getCharHeight()
    {
        return 8;
    }

    /**
     * Returns the PaletteImage object containing the entire font.
     */    
    public static PaletteImage getFontSheet()
    {
        return fontSheet;
    }

    /**
     * Returns the instance of this TopLevel class.
     */
    public static GameTopLevel getInstance()
    {
        return instance;
    }

    /**
     * Requests that a different screen or dialog be displayed. Screen events are reported
     * to the game-loop thread, and are thus processed synchronously with updating the screen's
     * contents (e.g. animations, etc.).
     * @param event  An event code whose low word specifies which screen is to be active after this call.
     * @see          BaseCanvas
     */
    public static void requestScreen(int event)
    {
        // loading is set before the change so that paint methods draw the plain loading view.
        // handleEvent runs on the caller's thread.
        BaseCanvas.loading = true;
        GameTopLevel.getInstance().handleEvent(event);
    }
}
