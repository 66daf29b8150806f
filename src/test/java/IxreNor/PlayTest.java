/*
 * Drives the game in headless MicroEmulator through difficulty choice, stage intro, play, hint,
 * bomb, pause and game over. It then checks sprite entry, movement, damage, items and wave
 * spawning by calling the stage's static state directly. Tests run in name order on one game
 * started once for the class, and each of a to f takes over the screen the one before left: the
 * menu, the stage 1 intro, or, from d into e, a running stage. Tests g to i hold the game object's
 * monitor while sprites and clearSprites set up and undo the shared SudokuScreen and Sprite
 * statics.
 */
package IxreNor;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7-11: difficulty, stage intro, play, pause and game over, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * Started once and shared by every test; g to i synchronize on it while they write the game's
     * statics.
     */
    static GameTopLevel game;

    @BeforeClass
    public static void startGame()
    {
        game = Game.start();
    }

    /**
     * Only waits; the caller must already have sent the key that leaves the current screen, and
     * the wait fails after Game.waitFor's 20-second limit.
     */
    static void backToMenu()
    {
        Game.waitFor("the start menu", Game::menuVisible);
    }

    /**
     * The first two left soft presses open the list and pick item 0 (Play), as in Game.startStage.
     * Down moves to Hard (difficulty 1) and '2' moves back to Normal; the right soft key leaves
     * for the menu. On the second visit, the left soft key confirms without moving the cursor and
     * opens text 9, whose first line reads Stage 1.
     */
    @Test
    public void a_difficultyPicksLevelBackAndStart()
    {
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the difficulty screen", () -> Game.screen() == 1017);
        Game.frames(2);
        Game.press(Game.DOWN);
        assertEquals(1, SudokuScreen.difficulty);
        Game.press('2');
        assertEquals(0, SudokuScreen.difficulty);
        Game.press(Game.RIGHT_SOFT);
        backToMenu();

        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the difficulty screen", () -> Game.screen() == 1017);
        Game.frames(2);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the stage intro", () -> Game.current() instanceof TextDialog);
        assertEquals(9, Game.screen());
        assertEquals("Stage 1", ((String[]) Game.field(Game.current(), "lines"))[0]);
    }

    /**
     * Starts on the Stage 1 intro that test a left open. The right soft key there abandons the
     * run, so the score is still 0 because no stage was played.
     */
    @Test
    public void b_introNegativeReturnsToMenu()
    {
        Game.press(Game.RIGHT_SOFT);
        backToMenu();
        assertEquals(0, SudokuScreen.score);
    }

    /**
     * Plays a whole Normal stage. The far background offset must move once the first wave starts,
     * and the stage bonus must be positive at the results. Three presses of '5' then lead to
     * screen 10, the second stage intro, which the right soft key leaves.
     */
    @Test
    public void c_playStageThroughToResults()
    {
        Game.startStage(false);
        int farOffset = SudokuScreen.farOffset;
        // row items are drawn from the tile sheet shrunk to two-thirds
        int[] pixel = new int[1];
        // The shrunk sheet is 48 * 2 / 3 = 32 pixels wide, so (31, 31) is in its last column; that
        // pixel is expected to be opaque grey.
        SudokuScreen.smallTileSheet.getRGB(pixel, 0, 1, 31, 31, 1, 1);
        assertEquals(48 * 2 / 3, SudokuScreen.smallTileSheet.getWidth());
        assertEquals(0xFF666666, pixel[0]);
        // The first wave counts as started once spawns are pending or the stage byte position has
        // passed 9.
        Game.playUntil("the first wave", () -> SudokuScreen.spawnLeft > 0 || SudokuScreen.dataPos > 9);
        assertNotEquals(farOffset, SudokuScreen.farOffset);
        Game.playUntil("the results", () -> Game.screen() == 1012);
        assertTrue(SudokuScreen.stageBonus > 0);
        Game.press('5');
        Game.press('5');
        Game.press('5');
        Game.waitFor("the second stage intro", () -> Game.screen() == 10);
        Game.press(Game.RIGHT_SOFT);
        backToMenu();
    }

    /**
     * The '#' key sets showMessage, and while it is set the first sprite's position and the stage
     * byte position stay still for ten frames. A second '#' clears it. Then one bomb is written
     * into the count and '*' spends it.
     */
    @Test
    public void d_hintHoldsPlayAndBombClearsGrid()
    {
        Game.startStage(false);
        // cellsLeft is tested first, so the first cell's mode is read only once a sprite is
        // counted on the grid.
        Game.waitFor("a sprite on the grid", () -> SudokuScreen.cellsLeft > 0 && SudokuScreen.cells[0].mode != 0);
        Game.press('#');
        assertEquals(Boolean.TRUE, Game.field(SudokuScreen.class, "showMessage"));
        int x = SudokuScreen.cells[0].posX, y = SudokuScreen.cells[0].posY, pos = SudokuScreen.dataPos;
        Game.frames(10);
        assertEquals(x, SudokuScreen.cells[0].posX);
        assertEquals(y, SudokuScreen.cells[0].posY);
        assertEquals(pos, SudokuScreen.dataPos);
        Game.press('#');
        assertEquals(Boolean.FALSE, Game.field(SudokuScreen.class, "showMessage"));

        // Set straight into the static count, so the bomb key has one to spend without an item
        // being collected.
        SudokuScreen.bombCount = 1;
        Game.waitFor("a sprite on the grid", () -> SudokuScreen.cells[0].mode != 0);
        int bonus = SudokuScreen.stageBonus, left = SudokuScreen.cellsLeft;
        Game.press('*');
        assertEquals(0, SudokuScreen.bombCount);
        // every sprite on the grid is cleared for 30 points; the wave may send the next one in
        assertTrue(SudokuScreen.stageBonus >= bonus + 30);
        assertTrue(SudokuScreen.cellsLeft < left);
    }

    /**
     * Starts inside the stage that test d left running. The right soft key pauses to text 70, and
     * pressing it again resumes the same canvas with the stage byte position and health unchanged.
     * Pausing once more and taking the left soft key leads to the game-over image with the cell
     * array already released.
     */
    @Test
    public void e_pauseResumesWherePlayStoodThenQuits()
    {
        BaseCanvas stage = (BaseCanvas) Game.current();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause text", () -> Game.current() instanceof TextDialog);
        assertEquals(70, Game.screen());
        int pos = SudokuScreen.dataPos, health = SudokuScreen.health;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the stage again", () -> Game.current() == stage);
        // Compares the whole state word, not only the screen id that Game.screen takes from its
        // top 16 bits.
        assertEquals(SudokuScreen.makeState(1010), BaseCanvas.getState());
        assertEquals(pos, SudokuScreen.dataPos);
        assertEquals(health, SudokuScreen.health);

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause text", () -> Game.current() instanceof TextDialog);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the game-over image", () -> Game.screen() == 1019);
        assertNull(SudokuScreen.cells);
        Game.frames(2);
        Game.press('5');
        backToMenu();
    }

    /**
     * startStage(true) presses '8' before confirming, which must give difficulty 1. Health set to
     * 0 brings text 71, and the left soft key continues on the same stage at health 100. A second
     * loss, given up with the right soft key, must store the score 99999 and the location plus one
     * as the first score-table entry, read from position 800 of the save data.
     */
    @Test
    public void f_gameOverContinuesOrGivesUp()
    {
        Game.startStage(true);
        assertEquals(1, SudokuScreen.difficulty);
        SudokuScreen.health = 0;
        Game.waitFor("the game-over text", () -> Game.current() instanceof TextDialog);
        assertEquals(71, Game.screen());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the stage again", () -> Game.screen() == 1010);
        assertEquals(100, SudokuScreen.health);

        SudokuScreen.score = 99999;
        // A negative value must also count as a loss, not only zero.
        SudokuScreen.health = -5;
        Game.waitFor("the game-over text", () -> Game.current() instanceof TextDialog);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the game-over image", () -> Game.screen() == 1019);
        Game.frames(2);
        Game.press(Game.LEFT_SOFT);
        backToMenu();
        SaveData stored = new SaveData();
        stored.load();
        stored.seek(800);
        assertEquals(99999, stored.readInt());
        assertEquals(SudokuScreen.location + 1, stored.readInt());
    }

    /**
     * Two thirteen-byte sprite records that sprites copies into Sprite's record table as records 0
     * and 1.
     */
    static final byte[] ENEMY = { 16, 18, 0, 2, 2, 2, 4, 2, 8, 9, 4, 6, 2 };
    static final byte[] ITEM  = { 12, 18, 0, 1, 1, 1, 2, 2, -1, -1, 3, 0, 1 };

    /** Slot 0 an enemy, slot 1 an item, on a 96x65 board; the game stands on the start menu. */
    static void sprites(int difficulty)
    {
        // The records are written in place through the spriteData array fetched by reflection, so
        // record k starts at byte 13 * k.
        Sprite.allocate(2);
        byte[] records = (byte[]) Game.field(Sprite.class, "spriteData");
        System.arraycopy(ENEMY, 0, records, 0, 13);
        System.arraycopy(ITEM, 0, records, 13, 13);
        SudokuScreen.boardHeight = 65;
        SudokuScreen.middleRowY = 50;
        SudokuScreen.difficulty = difficulty;
        // A fresh nine-sprite grid, so configure, item effects and spawns in g to i have cells to
        // write.
        SudokuScreen.cells = new Sprite[9];
        for (int i = 0; i < 9; i++) SudokuScreen.cells[i] = new Sprite();
    }

    /**
     * Undoes sprites: it releases the records, drops the grid and returns to Normal, so later
     * tests do not start on the test grid.
     */
    static void clearSprites()
    {
        Sprite.releaseAll();
        SudokuScreen.cells = null;
        SudokuScreen.difficulty = 0;
    }

    /**
     * Each case configures a fresh sprite from record 0 for a cell and entry kind. Cells in
     * columns 1, 2 and 3 target x 8, 40 and 72, and rows target y 0, 32 and 47. Entry 0 starts at
     * x -16 moving +4, entry 1 at x 96 moving -4, entry 2 above moving +4 in y, entry 3 at y 65
     * moving -4, and entry 4 starts on its target with no velocity.
     */
    @Test
    public void g_spritesEnterEachRowFromEachSideAndLeave()
    {
        synchronized (game)
        {
            sprites(0);
            // cell, entry, then the start x, y, velocity x, y and the target x, y
            int[][] cases = { { 1, 0, -16, 0, 4, 0, 8, 0 },   { 2, 1, 96, 0, -4, 0, 40, 0 },  { 3, 2, 72, -18, 0, 4, 72, 0 },
                              { 4, 0, -16, 32, 4, 0, 8, 32 }, { 5, 1, 96, 32, -4, 0, 40, 32 }, { 6, 2, 72, -18, 0, 4, 72, 32 },
                              { 5, 4, 40, 32, 0, 0, 40, 32 }, { 7, 0, -16, 47, 4, 0, 8, 47 },  { 8, 1, 96, 47, -4, 0, 40, 47 },
                              { 9, 3, 72, 65, 0, -4, 72, 47 } };
            for (int[] c : cases)
            {
                Sprite s = new Sprite();
                s.configure(0, c[0], c[1], 10);
                assertArrayEquals("cell " + c[0] + " entry " + c[1], new int[] { c[2], c[3], c[4], c[5], c[6], c[7] },
                                  new int[] { s.posX, s.posY, s.velX, s.velY, s.targetX, s.targetY });
            }

            // A left entry needs (8 - -16) / 4 = 6 moves, so after ten it stands on its target.
            // One more move starts the idle animation, and ten after that it heads back left at -4
            // with shotDelay 255.
            Sprite s = new Sprite();
            s.configure(0, 1, 0, 10);
            for (int i = 0; i < 10; i++) s.move();
            assertEquals(s.targetX, s.posX);
            s.move();
            assertEquals(s.idleAnimStart, s.animState);
            for (int i = 0; i < 10; i++) s.move();
            assertEquals(-4, s.velX);
            assertEquals(255, s.shotDelay);
            // With one sprite counted on the grid, leaving the board must set mode 0 and take the
            // count to 0.
            SudokuScreen.cellsLeft = 1;
            for (int i = 0; i < 10 && s.mode != 0; i++) s.move();
            assertEquals(0, s.mode);
            assertEquals(0, SudokuScreen.cellsLeft);

            s.configure(0, 6, 2, 1);                          // middle row from above: leaves in place
            for (int i = 0; i < 20 && s.posY != s.targetY; i++) s.move();
            s.move();
            s.move();
            assertEquals(0, s.mode);

            s.configure(0, 5, 4, 1);                          // in place: stays until destroyed
            for (int i = 0; i < 30; i++) s.move();
            assertEquals(5, s.mode);

            sprites(1);                                       // Hard: half as fast again, shots twice as often
            s.configure(0, 1, 0, 10);
            // The same speed argument 10 as on Normal gives 6 here against 4 there.
            assertEquals(6, s.velX);
            assertEquals(2, s.shotDelay);
            clearSprites();
        }
    }

    /**
     * A record-0 sprite standing in place takes two hits: the first scores 10 and leaves it in
     * mode 5, and the second clears it. Record-1 items of kinds 1 to 4 are then hit once each. The
     * bonus reads 120 after kind 1 and stays there, bombs stay at their cap of 9, kind 3 heals up
     * to 100, and kind 4 takes 30 health and leaves the enemy in cell 0 cleared.
     */
    @Test
    public void h_hitsScoreAndItemsTakeEffectWithGraceOnShots()
    {
        synchronized (game)
        {
            sprites(0);
            SudokuScreen.stageBonus = 0;
            SudokuScreen.health = 90;
            SudokuScreen.bombCount = 9;
            Sprite s = new Sprite();
            s.configure(0, 5, 0, 10);
            s.takeDamage(1);
            assertEquals(10, SudokuScreen.stageBonus);
            assertEquals(5, s.mode);
            s.takeDamage(1);
            assertEquals(0, s.mode);

            int[] bonus = new int[5], bombs = new int[5], health = new int[5];
            for (int kind = 1; kind <= 4; kind++)
            {
                SudokuScreen.cells[0].configure(0, 1, 0, 10);     // an enemy on the grid, for harm to clear
                s.configure(1, 5, 0, kind);
                assertEquals(kind, s.itemType);
                s.takeDamage(1);
                bonus[kind] = SudokuScreen.stageBonus;
                bombs[kind] = SudokuScreen.bombCount;
                health[kind] = SudokuScreen.health;
            }
            assertArrayEquals(new int[] { 0, 120, 120, 120, 120 }, bonus);
            assertArrayEquals(new int[] { 0, 9, 9, 9, 9 }, bombs);          // bombs stop at 9
            assertArrayEquals(new int[] { 0, 90, 90, 100, 70 }, health);    // heal stops at 100
            assertEquals(0, SudokuScreen.cells[0].mode);

            // From 70, two hits of 4 on Normal give only 66: the first sets hitTimer to 10 and the
            // second lands inside that grace. On Hard a hit of 4 costs 8 (66 to 58) and the grace
            // is 5.
            SudokuScreen.hitTimer = 0;
            SudokuScreen.onHit(4);
            SudokuScreen.onHit(4);
            assertEquals(66, SudokuScreen.health);
            assertEquals(10, SudokuScreen.hitTimer);
            SudokuScreen.difficulty = 1;
            SudokuScreen.hitTimer = 0;
            SudokuScreen.onHit(4);
            assertEquals(58, SudokuScreen.health);
            assertEquals(5, SudokuScreen.hitTimer);
            clearSprites();
        }
    }

    @Test
    public void i_wavesSpawnFromTheStageBytes()
    {
        synchronized (game)
        {
            int state = BaseCanvas.getState();
            // The state taken just before the constructor is put back at once, so the running game
            // keeps its own screen.
            SudokuScreen stage = new SudokuScreen(SudokuScreen.makeState(1010));
            BaseCanvas.setState(state);
            sprites(0);
            // one wave to go: distance 10, two spawns, then the next wave's distance 20
            SudokuScreen.stageData = new byte[] { 10, 2, 0x10, 0x05, 2, 0x03, 0x21, 20 };
            SudokuScreen.dataPos = 0;
            SudokuScreen.wavesLeft = 2;
            SudokuScreen.scrollAccel = -1;
            SudokuScreen.scrollSpeed = 1;
            SudokuScreen.waveDistance = 0;
            // The first turn returns 1 and opens the wave: two spawns pending and two counted on
            // the grid, the first read as slot 1, cell 5, entry 0 and item type 2, with the read
            // position at 5.
            assertEquals(1, stage.advanceTurn());
            assertArrayEquals(new int[] { 2, 2, 1, 5, 0, 2, 5 },
                              new int[] { SudokuScreen.spawnLeft, SudokuScreen.cellsLeft, SudokuScreen.spawnSlot, SudokuScreen.spawnCell,
                                          SudokuScreen.spawnEntry, SudokuScreen.spawnItemType, SudokuScreen.dataPos });
            // The second turn places that sprite with item type 2 in cells[0] and reads the next
            // spawn with a wait of 6, leaving the read position at 7 on the next wave's distance.
            stage.advanceTurn();
            assertEquals(2, SudokuScreen.cells[0].itemType);
            assertArrayEquals(new int[] { 1, 6, 0, 1, 2, 10, 7 },
                              new int[] { SudokuScreen.spawnLeft, SudokuScreen.spawnWait, SudokuScreen.spawnSlot, SudokuScreen.spawnCell,
                                          SudokuScreen.spawnEntry, SudokuScreen.spawnItemType, SudokuScreen.dataPos });
            // With the grid cleared and nothing pending, the turn returns 0, counts one wave left
            // and takes the next distance through scaleWidth.
            SudokuScreen.clearCells(false);
            SudokuScreen.spawnLeft = 0;
            SudokuScreen.cellsLeft = 0;
            assertEquals(0, stage.advanceTurn());
            assertEquals(1, SudokuScreen.wavesLeft);
            assertEquals(SudokuScreen.scaleWidth((short) 20), SudokuScreen.waveDistance);
            SudokuScreen.cellsLeft = 0;
            SudokuScreen.scrollSpeed = 0;
            SudokuScreen.scrollAccel = 0;
            // With no sprites, no speed and no acceleration, the turn returns 2.
            assertEquals(2, stage.advanceTurn());
            clearSprites();
        }
    }
}
