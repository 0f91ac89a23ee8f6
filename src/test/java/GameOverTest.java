/*
 * Sets health to 1 before the first attack so that the enemy's strike ends the battle. It then
 * checks result 7 in slot 20, health 0 and slot 10 still 0, and reads on through to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A lost battle: result 7 goes back to the script, whose game-over text ends the game at the title.
 */
public class GameOverTest {

    @Test
    public void theEnemysBlowAtHealth1EndsTheGameWithItsTextThenTheTitleMenu() {
        Fight.challenge();
        Emulator.set("health", (byte) 1);
        Fight.target();
        // The tutorial's eight boxes; the attack lands, then enemy 0 strikes.
        Play.boxes(8, Emulator.FIRE);
        Play.waitFor("the game-over text", Play::box);
        assertEquals(7, GameScreen.results[20]);
        assertEquals(0, Play.number("health"));
        assertEquals("the door stays shut", 0, GameScreen.results[10]);
        Play.boxes(2, Emulator.FIRE);
        Play.waitFor("the title menu", () -> Play.titleRow(0));
    }
}
