/*
 * Plays stage 1 from a new game on the map: its layout and fade, walking, scrolling and blocking,
 * talking to the master, and a long message split over boxes. The methods run in name order in one
 * JVM and share the game left by the one before. So test2 starts where test1's new game stands,
 * and later tests rely on the moves made before them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game on stage 1 as its pack gives it, walking the map, and talking to the master.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @Test
    public void test1NewGameClearsTheResultsAndFadesStage1In() {
        Play.title();
        // A non-zero result set before the new game shows that starting one clears the results.
        GameScreen.results[50] = 9;
        Play.newGame();
        assertEquals("results cleared", 0, GameScreen.results[50]);
        assertEquals(16, GameScreen.mapWidth);
        assertEquals(14, GameScreen.mapHeight);
        assertEquals("the wall's tile", 1, GameScreen.tileIds[0][0]);
        assertEquals("the door's overlay tile", 2, GameScreen.overlayTiles[3][13]);
        // collisionMap holds bytes, so 192 is compared as (byte) 192, which is -64.
        assertEquals("the door's collision", (byte) 192, GameScreen.collisionMap[3][13]);
        assertEquals("the trigger's collision", 19, GameScreen.collisionMap[1][13]);
        Play.assertPlayerAt(7, 11);
        assertEquals(2, GameScreen.viewX);
        assertEquals(2, GameScreen.viewY);
        // The title's fade to black left alpha 15; the set-up's fade from black ends at alpha 0.
        assertEquals(0, ((short[]) Emulator.get("fadeBuffer"))[0]);
    }

    @Test
    public void test2ArrowsWalkAndScrollAtTheMarginWallsAndCharactersBlock() {
        Emulator.press(Emulator.UP);
        // The player starts at y 11, so one tap up should end at 10.
        Play.waitFor("the player a tile up", () -> Play.bytes("unitY")[0] == 10);
        // Waiting a few frames after arriving shows that the single tap moved exactly one tile.
        frames(4);
        Play.assertPlayerAt(7, 10);
        assertEquals("no scroll away from the margin", 2, GameScreen.viewY);
        Emulator.hold(Emulator.LEFT);
        // Held left walks until the wall stops the player at x 1; the extra frames show the player
        // goes no further.
        Play.waitFor("the player at the wall", () -> Play.bytes("unitX")[0] == 1);
        frames(3);
        Emulator.release(Emulator.LEFT);
        Play.assertPlayerAt(1, 10);
        assertEquals("the view stopped at the map's edge", 0, GameScreen.viewX);
        // Facing down below the master: up turns and animates the player, who stays.
        Play.place(4, 3, 1);
        // The frame tick is noted so the wait can tell that the turn also advanced the walk
        // animation.
        byte tick = Play.bytes("unitFrameTick")[0];
        Emulator.press(Emulator.UP);
        Play.waitFor("the player turned up, next walk frame",
                () -> Play.bytes("unitFrame")[0] == 4 && Play.bytes("unitFrameTick")[0] != tick);
        frames(2);
        Play.assertPlayerAt(4, 3);
        byte x = Play.bytes("unitX")[3];
        // Unit 3 moves on its own, which shows the map loop still runs after the blocked move.
        Play.waitFor("the villager wandering", () -> Play.bytes("unitX")[3] != x);
    }

    @Test
    public void test3FireTalksToTheMasterInTwoBoxesLeftByFireBackOrDown() throws InterruptedException {
        Play.place(4, 3, 4);
        Play.key(Emulator.FIRE);
        Play.waitFor("the first box", () -> Play.box() && longSecondLine());
        assertEquals("the master faces the player", 1, Play.bytes("unitFrame")[1]);
        Emulator.press(Emulator.LEFT);
        // There is no change of state to wait for, so a fixed pause gives left time to be handled
        // before the box is checked unchanged.
        Thread.sleep(200);
        assertTrue("left leaves the box alone", longSecondLine());
        Play.key(Emulator.FIRE);
        Play.waitFor("the second box", () -> Play.box() && !longSecondLine());
        Play.key(Emulator.BACK);
        Play.waitFor("the map", () -> !Play.box());
        Play.key(Emulator.FIRE);
        Play.waitFor("the first box again", () -> Play.box() && longSecondLine());
        Play.key(Emulator.DOWN);
        Play.waitFor("the second box again", () -> Play.box() && !longSecondLine());
        Play.key(Emulator.FIRE);
        Play.waitFor("the map again", () -> !Play.box());
    }

    @Test
    public void test4AMessageOf155CharactersShowsAllItsSixteenLinesInEightBoxes() {
        // Entry 1, the master's, shows the text; the game thread runs it when the player talks.
        StringBuilder digits = new StringBuilder();
        while (digits.length() < 155) {
            // The digits 0 to 9 repeated up to 155 characters, one byte each from getBytes.
            digits.append(digits.length() % 10);
        }
        String text = digits.toString();
        // 5 + 4 bytes before the text and 2 after make 166 bytes, with the text copied from index
        // 9 and its length in byte 7.
        byte[] script = new byte[5 + 4 + text.length() + 2];
        script[0] = 2;
        script[3] = 5;
        script[5] = 31;
        script[7] = (byte) text.length();
        System.arraycopy(text.getBytes(), 0, script, 9, text.length());
        GameScreen.mapBuffer.load(script, 0, script.length);
        Play.place(4, 3, 4);
        Play.key(Emulator.FIRE);
        // Sixteen lines, two per box, the last holding 5 characters: 15 full lines of 10 give 150,
        // plus 5 gives 155. Fire opens box 1, and seven boxes left with fire bring up the eighth.
        Play.boxes(7, Emulator.FIRE);
        Play.waitFor("the last box, its second line 5 characters long",
                () -> Play.box() && Play.textOnBox(4, 40, 167) && !Play.textOnBox(50, 90, 167));
        Play.key(Emulator.FIRE);
        Play.waitFor("the map", () -> !Play.box());
    }

    /** Waits for at least n frames of the map loop: the wandering villager's timer changes each frame. */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            byte timer = Play.bytes("unitTimer")[3];
            // Each pass waits for one change of the villager's timer, so n passes wait at least n
            // frames.
            Play.waitFor("a frame", () -> Play.bytes("unitTimer")[3] != timer);
        }
    }

    /** Whether the box's second line reaches past x 50: the first box's 10 characters do, the second's 4 don't. */
    private static boolean longSecondLine() {
        return Play.textOnBox(50, 90, 167);
    }
}
