package IxreNor;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator, as the README does, and plays it through its keys. */
final class Game
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;

    /** Starts GameTopLevel from the descriptor and waits for the start menu to take keys. */
    static GameTopLevel start(String jad, String rms)
    {
        Headless.main(new String[] { "--resizableDevice", "96", "65", "--propertiesjad", jad, "--rms", rms,
                                     "--appclassloader", "system", "IxreNor.GameTopLevel" });
        waitFor("the start menu", () -> menuVisible());
        return GameTopLevel.getInstance();
    }

    static GameTopLevel start()
    {
        return start("IxreNor.jad", "memory");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    static boolean menuVisible()
    {
        return current() instanceof MenuScreen && Boolean.TRUE.equals(field(current(), "_visible"));
    }

    /** Keys that hit cells 1-9: digits, and the arrows and 5 for the middle row and column. */
    static final int[] CELL_KEYS = { '1', UP, '3', -3, '5', -4, '7', DOWN, '9' };

    /** Opens item 0 (Play) of the start menu, takes Normal or Hard, and starts the first stage. */
    static void startStage(boolean hard)
    {
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor("the difficulty screen", () -> screen() == 1017);
        frames(2);
        if (hard) press('8');
        press('5');
        waitFor("the stage intro", () -> current() instanceof TextDialog);
        press(LEFT_SOFT);
        waitFor("the stage", () -> screen() == 1010 && SudokuScreen.loadProgress >= 92);
    }

    /** Plays as a player would: hits the cell of the first sprite standing on the grid, until done. */
    static void playUntil(String what, BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out playing until " + what, System.currentTimeMillis() < end);
            Sprite[] cells = SudokuScreen.cells;
            for (int i = 0; cells != null && i < 9; i++)
            {
                if (cells[i] != null && cells[i].mode != 0)
                {
                    for (int cell = 0; cell < 9; cell++)
                        if (cells[i].isAtCell(cell)) { display().keyPressed(CELL_KEYS[cell]); display().keyReleased(CELL_KEYS[cell]); break; }
                    break;
                }
            }
            frames(1);
        }
    }

    static int screen()
    {
        return BaseCanvas.getState() >>> 16;
    }

    /** Presses and releases a key, then lets the game run two frames. */
    static void press(int key)
    {
        waitFor("the screen to load", () -> !BaseCanvas.loading);
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        frames(2);
    }

    static void frames(int n)
    {
        sleep(n * 80 + 40);
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static Object field(Object owner, String name)
    {
        try
        {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }
}
