/*
 * Checks the start menu of a game started once for the class. At launch, the test covers the
 * splash and the saved flag; then the item list, the info box, help text 77 and the scores screen,
 * each test returning to the menu. Later tests call the game's classes directly while holding the
 * game object's monitor: pak entry lookup, text field layout, key mapping, the bit stream, palette
 * edits and menu colours. Test z comes last in name order because it exits the MIDlet.
 */
package IxreNor;

import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-6 of the start menu, and the rules they rest on. Each test starts and ends on the start menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest
{
    static GameTopLevel game;

    @BeforeClass
    public static void startGame()
    {
        game = Game.start();
    }

    /**
     * Valid only while the start menu is the current displayable, or the cast fails.
     */
    static MenuScreen menu()
    {
        return (MenuScreen) Game.current();
    }

    /**
     * Reads a menu command's label by the name of the field that holds it.
     */
    static String label(String command)
    {
        return ((Command) Game.field(menu(), command)).getLabel();
    }

    /**
     * Opens the list, moves down the given number of rows and selects. These tests use item 1 for
     * help, 2 for scores and 3 for exit, and ResultsTest reuses it.
     */
    static void pick(int item)
    {
        Game.press(Game.LEFT_SOFT);
        for (int i = 0; i < item; i++) Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void a_launchShowsSplashThenStartMenuAndSavesFlag()
    {
        // The splash must have reached frame 60 before the full state word became 2, the start
        // menu.
        assertTrue((Integer) Game.field(SudokuScreen.class, "splashFrame") >= 60);
        assertEquals(2, BaseCanvas.getState());
        assertEquals("Menu", label("_leftCommand"));
        SaveData stored = new SaveData();
        stored.load();
        // The flag is a single bit at position 1144 of the save data.
        stored.seek(1144);
        assertEquals(1, stored.readBits(1));
        assertEquals(100, DeviceControl.lights);
    }

    @Test
    public void b_listMovesWithinItemsAndBackClosesIt()
    {
        Game.press(Game.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Game.field(menu(), "_viewMenu"));
        assertEquals("Select", label("_leftCommand"));
        assertEquals("Back", label("_rightCommand"));
        // Five downs stop on row 3 and five presses of '2' stop on row 0, so the list does not
        // wrap at either end.
        for (int i = 0; i < 5; i++) Game.press(Game.DOWN);
        assertEquals(3, Game.field(menu(), "_row"));
        // the four items fit in the box, so the list never scrolls
        assertEquals(0, Game.field(menu(), "_listOffset"));
        for (int i = 0; i < 5; i++) Game.press('2');
        assertEquals(0, Game.field(menu(), "_row"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Game.field(menu(), "_viewMenu"));
        assertEquals("Menu", label("_leftCommand"));
    }

    @Test
    public void c_rightSoftKeyTogglesInfoBox()
    {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, Game.field(menu(), "_viewInfo"));
        // The info box shows the game's version, operator and language fields.
        assertEquals("Ver. 1.0.0", game.version);
        assertEquals("Open", game.operator);
        assertEquals("English", game.language);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Game.field(menu(), "_viewInfo"));
    }

    @Test
    public void d_helpShowsText77AndScrolls()
    {
        pick(1);
        Game.waitFor("the help text", () -> Game.current() instanceof TextDialog);
        assertEquals(77, Game.screen());
        String[] lines = (String[]) Game.field(Game.current(), "lines");
        assertEquals("How to play", lines[0]);
        for (int i = 0; i < 20; i++) Game.press(Game.DOWN);
        // five lines a page plus the inclusive last one: the last top line is 18 - 6
        assertEquals(12, Game.field(Game.current(), "scrollTop"));
        Game.press(Game.UP);
        // Up moves the top line back by one from its lowest value.
        assertEquals(11, Game.field(Game.current(), "scrollTop"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the start menu", Game::menuVisible);
    }

    @Test
    public void e_scoresShowTheStoredTable()
    {
        SaveData stored = new SaveData();
        stored.load();
        stored.seek(800);
        // Saved before the menu item is opened, so the scores screen must show what it reads from
        // the store.
        int[] table = { 900, 3, 500, 2, 100, 1 };
        for (int value : table) stored.writeInt(value);
        stored.save();

        pick(2);
        Game.waitFor("the scores", () -> Game.screen() == 1024);
        Game.frames(2);
        assertArrayEquals(new int[] { 900, 500, 100 }, (int[]) Game.field(Game.current(), "recordScore"));
        assertArrayEquals(new int[] { 3, 2, 1 }, (int[]) Game.field(Game.current(), "recordStage"));
        assertEquals("Scores", Game.field(Game.current(), "headerText"));
        Game.press('0');
        Game.waitFor("the start menu", Game::menuVisible);
    }

    @Test
    public void f_pakReaderMapsEntriesToTheirFilesAndReadsStrings()
    {
        synchronized (game)
        {
            // Strings are looked up by pak entry and index; entry 1 holds the menu labels read
            // here.
            assertEquals("Menu", PakReader.readString(1, 0));
            assertEquals("Exit", PakReader.readString(1, 4));
            assertEquals("Press Start", PakReader.readString(4, 10));
            // Entry 16 lies in r000.pak. From 17, a file is named after its first entry and the
            // index counts from there, so 38 is index 21 and 77 is index 38 of r039.pak.
            PakReader.open(16);
            assertEquals("r000.pak", Game.field(PakReader.class, "pakName"));
            PakReader.open(17);
            assertEquals("r017.pak", Game.field(PakReader.class, "pakName"));
            assertEquals(0, Game.field(PakReader.class, "index"));
            // entry 38, the sprite records: int 1 + 13 * 13 after the skipped byte
            PakReader reader = PakReader.open(38);
            assertEquals(38 - 17, Game.field(PakReader.class, "index"));
            assertEquals(1 + 13 * 13, reader.readInt());
            PakReader.open(77);
            assertEquals("r039.pak", Game.field(PakReader.class, "pakName"));
            assertEquals(77 - 39, Game.field(PakReader.class, "index"));
        }
    }

    @Test
    public void g_textFieldsAlignFillAndSkip()
    {
        synchronized (game)
        {
            // The TextFields index is loaded for the dialog, then the game's own index and the
            // state are put back before the assertion, so a failure does not strand later tests.
            int state = BaseCanvas.getState();
            PakReader.psID = "TextFields";
            PakReader.release();
            PakReader.loadIndex();
            TextDialog.show(0, 0, 96, 65, "ABC\rabc\rxy\r12\rTOOLONG\r", true, null, null);
            TextDialog dialog = new TextDialog(TextDialog.packState(0));
            String[] lines = ((String[]) Game.field(dialog, "lines")).clone();
            dialog.release();
            PakReader.psID = "IxreNor";
            PakReader.release();
            PakReader.loadIndex();
            BaseCanvas.setState(state);
            // Fields are separated by carriage returns. The expected lines show one field centred
            // in spaces, one left as it is, one right-aligned with dots, one zero-filled to six
            // places and one cut to three characters.
            assertArrayEquals(new String[] { "  ABC   ", "abc", "......xy", "000012", "TOO" }, lines);
        }
    }

    @Test
    public void h_keysMapToGameActions()
    {
        BaseCanvas canvas = menu();
        // Arrow codes and the digits 2, 8, 4 and 6 give actions 1, 6, 2 and 5, and '5' gives 8.
        // Codes -5 and -7 give 257, -6 gives 256, and other keys come back as their own code.
        int[][] map = { { -1, 1 }, { '2', 1 }, { -2, 6 }, { '8', 6 }, { -3, 2 }, { '4', 2 }, { -4, 5 }, { '6', 5 },
                        { '5', 8 }, { -5, 257 }, { -7, 257 }, { -6, 256 }, { '1', '1' }, { '*', '*' } };
        for (int[] pair : map) assertEquals("key " + pair[0], pair[1], canvas.getGameAction(pair[0]));
    }

    @Test
    public void i_bitStreamWritesAcrossBytesAndRefusesOverrun()
    {
        // Bits go most significant first from the bit position. 11101 over bits 6 to 10 sets the
        // low two bits of byte 0 (0x03) and the top three bits of byte 1 (0xA0), and reading five
        // bits from position 5 gives 01110, which is 0x0E.
        BitStream bits = new BitStream(new byte[2]);
        bits.seek(6);
        bits.writeBits(0x1D, 5);                      // 11101 over bits 6..10
        assertTrue(bits.ok);
        assertEquals(0x03, bits.data[0] & 0xFF);
        assertEquals(0xA0, bits.data[1] & 0xFF);
        bits.seek(5);
        assertEquals(0x0E, bits.readBits(5));
        bits.seek(14);
        bits.writeBits(7, 3);                         // one bit past the end: nothing is written
        assertFalse(bits.ok);
        assertEquals(0xA0, bits.data[1] & 0xFF);
        // A refused read returns 0, clears ok and leaves the position at 14. A seek past the end
        // stops at 15, the last bit of two bytes.
        assertEquals(0, bits.readBits(3));
        assertFalse(bits.ok);
        assertEquals(14, bits.bitPos);
        bits.seek(99);
        assertEquals(15, bits.bitPos);
        bits.rewind();
        bits.writeShort(0xBEEF);
        bits.rewind();
        // The value reads back as a signed short.
        assertEquals((short) 0xBEEF, bits.readShort());
    }

    @Test
    public void j_paletteEntryKeepsThePaletteCrcValid()
    {
        PaletteImage font;
        synchronized (game)
        {
            PakReader reader = PakReader.open(0);
            font = new PaletteImage(reader.readBytes(reader.length));
        }
        // The font sheet's PNG bytes are edited: palette entry 1 of its two colours becomes 10,
        // 20, 30, and entry 2 is out of range.
        font.setPaletteEntry(1, 10, 20, 30);
        font.setPaletteEntry(2, 1, 1, 1);             // the sheet has two colours: ignored
        font.rebuildImage();
        byte[] png = (byte[]) Game.field(font, "data");
        // Finds the PLTE chunk type, checks the six palette bytes after it, then recomputes the
        // CRC over type and data and compares it with the four bytes stored after them.
        int at = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        assertArrayEquals(new byte[] { -1, -1, -1, 10, 20, 30 }, java.util.Arrays.copyOfRange(png, at + 4, at + 10));
        CRC32 crc = new CRC32();
        crc.update(png, at, 4 + 6);
        long stored = java.nio.ByteBuffer.wrap(png, at + 10, 4).getInt() & 0xFFFFFFFFL;
        assertEquals(crc.getValue(), stored);
        assertEquals(100, font.getImage().getWidth());
    }

    @Test
    public void k_menuDrawsTheColoursItIsSetUpWith() throws Exception
    {
        int[] cursor = new int[1], border = new int[1];
        synchronized (game)
        {
            // Distinct colours let the test tell the parts apart: the cursor bar is expected in
            // the second colour and the info border in the first.
            MenuScreen.setup("Menu", "Select", "Back", new String[] { "Play" }, new int[] { 1 }, 96, 54,
                             new int[] { 0x00FF00, 0x0000FF, 0xFFFF00 }, null);
            MenuScreen menu = new MenuScreen(2);
            int x = (Integer) Game.field(menu, "_menuX"), y = (Integer) Game.field(menu, "_menuY");
            Image image = Image.createImage(96, 65);
            menu.commandAction(new Command("", Command.BACK, 1), menu);      // the list
            menu.paint(image.getGraphics());
            image.getRGB(cursor, 0, 1, x + 32, y + 3, 1, 1);                // the bar's corner for "Play"
            // BACK toggles the list, so this second one closes it before OK opens the info box.
            menu.commandAction(new Command("", Command.BACK, 1), menu);
            menu.commandAction(new Command("", Command.OK, 1), menu);        // the info box
            menu.paint(image.getGraphics());
            image.getRGB(border, 0, 1, x + 1, y + 1, 1, 1);
            // Showing the start menu again and setting state 2 leave later tests on the game's own
            // menu.
            Method showStartMenu = SudokuScreen.class.getDeclaredMethod("showStartMenu");
            showStartMenu.setAccessible(true);
            showStartMenu.invoke(null);
            BaseCanvas.setState(2);
        }
        assertEquals(0xFF0000FF, cursor[0]);
        assertEquals(0xFF00FF00, border[0]);
    }

    /**
     * Item 3 exits the game. The current MIDlet must change, the loop thread must end within two
     * seconds, and the lights must drop to 0.
     */
    @Test
    public void z_exitEndsTheMidletAndItsLoop() throws Exception
    {
        Thread loop = (Thread) Game.field(game, "theThread");
        pick(3);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(0, DeviceControl.lights);
    }
}
