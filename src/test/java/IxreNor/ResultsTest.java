/*
 * Plays stages with the record store kept in files under a new temporary home, then checks the
 * results screen, the end-of-part text, the three-best score table and the host lifecycle calls.
 * Tests run in name order and each builds on the last. Test a leaves the next intro open for b,
 * and d destroys the MIDlet that e starts again to show that the table persisted. Test f writes
 * under a different record name.
 */
package IxreNor;

import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 12-15: results, end of a part, the score table across restarts and the host lifecycle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
    static GameTopLevel game;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // the record store in files, as the README's start keeps it, under a home of its own
        System.setProperty("user.home", Files.createTempDirectory("ixrenor").toString());
        game = Game.start("IxreNor.jad", "file");
    }

    /**
     * Reads the six ints stored from position 800: a score and a stage for each of three places,
     * best first, as c and e compare them.
     */
    static int[] storedTable()
    {
        SaveData stored = new SaveData();
        stored.load();
        stored.seek(800);
        int[] table = new int[6];
        for (int i = 0; i < 6; i++) table[i] = stored.readInt();
        return table;
    }

    static void playToResults()
    {
        Game.playUntil("the results", () -> Game.screen() == 1012);
    }

    @Test
    public void a_resultsBankBonusesThenOpenNextIntro()
    {
        Game.startStage(false);
        playToResults();
        int score = SudokuScreen.score, bonus = SudokuScreen.stageBonus, health = SudokuScreen.health;
        assertTrue(bonus > 0);
        Game.press('5');                                    // a confirm banks the bonus alone
        assertEquals(score + bonus, SudokuScreen.score);
        // The health bonus is ten points per health point, and it reaches the score only after the
        // tick counter passes 40.
        assertEquals(health * 10, Game.field(SudokuScreen.class, "healthBonus"));
        Game.waitFor("tick 40", () -> (Integer) Game.field(SudokuScreen.class, "tick") > 40);
        assertEquals(score + bonus + health * 10, SudokuScreen.score);
        // The second confirm opens text 10 for location 1, with 25 health restored and capped at
        // 100.
        Game.press('5');
        Game.waitFor("the next stage intro", () -> Game.current() instanceof TextDialog);
        assertEquals(10, Game.screen());
        assertEquals(1, SudokuScreen.location);
        assertEquals(Math.min(100, health + 25), SudokuScreen.health);
    }

    @Test
    public void b_endOfPartRecordsScoreAndShowsText76()
    {
        SudokuScreen.location = 7;                          // the part's last stage
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the stage", () -> Game.screen() == 1010 && SudokuScreen.loadProgress >= 92);
        playToResults();
        Game.frames(45);
        Game.press('5');
        Game.waitFor("the end-of-part text", () -> Game.current() instanceof TextDialog);
        assertEquals(76, Game.screen());
        String[] lines = (String[]) Game.field(Game.current(), "lines");
        assertEquals("    IxreNor     ", lines[1]);
        assertEquals("example.com/ixr2", lines[4]);
        // Reaching the end of the part stores the score and stage 8, location 7 plus one, as the
        // top entry.
        assertEquals(SudokuScreen.score, storedTable()[0]);
        assertEquals(8, storedTable()[1]);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the start menu", Game::menuVisible);
    }

    @Test
    public void c_insertScoreKeepsThreeBestSortedWithTies() throws Exception
    {
        // insertScore is private, so it is called by reflection with the stage first and the score
        // second.
        Method insert = SudokuScreen.class.getDeclaredMethod("insertScore", int.class, int.class);
        insert.setAccessible(true);
        int first = storedTable()[0];
        insert.invoke(null, 2, first + 500);
        insert.invoke(null, 5, first + 500);                // a tie goes to the higher stage
        insert.invoke(null, 1, first + 500);
        insert.invoke(null, 3, 1);                          // below the three: dropped
        // Three equal scores sort by stage 5, 2, 1, and the score of 1 is dropped. A higher score
        // then enters at the top and pushes out the lowest tie, stage 1.
        assertArrayEquals(new int[] { first + 500, 5, first + 500, 2, first + 500, 1 }, storedTable());
        insert.invoke(null, 4, first + 600);
        assertArrayEquals(new int[] { first + 600, 4, first + 500, 5, first + 500, 2 }, storedTable());
    }

    @Test
    public void d_hostPauseResumeKeepsTheLoopAndDestroyStopsItAndReleases() throws Exception
    {
        // Pausing and starting again must keep the same loop thread alive. Destroying must end
        // that thread within two seconds, drop the font sheet and the pak buffers, and set the
        // lights to 0.
        Thread loop = (Thread) Game.field(game, "theThread");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();          // startApp again on resume
        assertSame(loop, Game.field(game, "theThread"));
        assertTrue(loop.isAlive());
        MIDletBridge.getMIDletAccess().destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNull(GameTopLevel.getFontSheet());
        assertNull(Game.field(PakReader.class, "pakBuffer"));
        assertNull(Game.field(PakReader.class, "pakSizes"));
        assertEquals(0, DeviceControl.lights);
    }

    @Test
    public void e_scoreTableSurvivesRestart()
    {
        // Read before the restart, so the new instance's scores screen is compared with what the
        // store held.
        int[] table = storedTable();
        GameTopLevel before = game;
        game = Game.start("IxreNor.jad", "file");
        assertNotSame(before, game);
        // Item 2 opens screen 1024, whose two arrays split the table into scores and stages.
        StartMenuTest.pick(2);
        Game.waitFor("the scores", () -> Game.screen() == 1024);
        Game.frames(2);
        assertArrayEquals(new int[] { table[0], table[2], table[4] }, (int[]) Game.field(Game.current(), "recordScore"));
        assertArrayEquals(new int[] { table[1], table[3], table[5] }, (int[]) Game.field(Game.current(), "recordStage"));
    }

    @Test
    public void f_saveDataAddsANewRecordAndReadsAnExistingOne()
    {
        // Under an unused record name, load finds nothing and keeps the 400-byte buffer holding 77
        // as record 1; a second SaveData reads it back. psID is restored before the asserts, so a
        // failure still leaves later tests on the game's own record.
        String name = PakReader.psID;
        PakReader.psID = "Fresh";
        SaveData fresh = new SaveData(400);
        fresh.writeInt(77);
        fresh.load();                                       // no record yet: this buffer becomes record 1
        SaveData again = new SaveData();
        again.load();
        PakReader.psID = name;
        assertEquals(400, again.data.length);
        assertEquals(77, again.readInt());
    }
}
