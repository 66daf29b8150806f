/*
 * Plays the first stage of the Finale descriptor up to the results, then sets the location to 15
 * so that confirming leads to the finale image and then to text 75. The left soft key on that text
 * must return to the start menu.
 */
package IxreNor;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13 for a part that ends at stage 15: the finale image, then text 75. */
public class FinaleTest
{
    @Test
    public void lastPartEndsWithFinaleThenText75()
    {
        Game.start("src/test/resources/Finale.jad", "memory");
        Game.startStage(false);
        assertEquals(8, SudokuScreen.location);
        SudokuScreen.location = 15;
        Game.playUntil("the results", () -> Game.screen() == 1012);
        Game.frames(45);
        Game.press('5');
        Game.waitFor("the finale image", () -> Game.screen() == 1018);
        Game.frames(2);
        Game.press('5');
        Game.waitFor("the finale text", () -> Game.current() instanceof TextDialog);
        assertEquals(75, Game.screen());
        assertEquals("****************", ((String[]) Game.field(Game.current(), "lines"))[2]);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the start menu", Game::menuVisible);
    }
}
