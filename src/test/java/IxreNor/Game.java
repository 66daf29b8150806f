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
    static GameTopLevel start(String jad)
    {
        Headless.main(new String[] { "--resizableDevice", "96", "65", "--propertiesjad", jad,
                                     "--appclassloader", "system", "IxreNor.GameTopLevel" });
        waitFor("the start menu", () -> menuVisible());
        return GameTopLevel.getInstance();
    }

    static GameTopLevel start()
    {
        return start("IxreNor.jad");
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

    static int screen()
    {
        return BaseCanvas.getState() >>> 16;
    }

    /** Presses and releases a key, then lets the game run two frames. */
    static void press(int key)
    {
        display().keyPressed(key);
        display().keyReleased(key);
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
