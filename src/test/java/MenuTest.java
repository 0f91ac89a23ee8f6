/*
 * Runs the map menu's rows and the title's continue against the in-memory record store, in name
 * order within one JVM, each test taking up the game the previous one left. test1 continues with
 * no save and gets a new game. test3 saves at (7, 10), and test7 quits, continues and finds that
 * save, music flag included. test6 swaps another Canvas in and back to hide and show the game.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The map menu's rows, save and load, continue on the title with and without a save, and the
 * game hidden and shown again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void test1ContinueWithNoSaveStartsANewGame() {
        Play.title();
        // The record store is in memory and empty, so continue finds no save and must act as a new
        // game.
        Play.key(Emulator.DOWN);
        Play.newGame();
        Play.assertPlayerAt(7, 11);
    }

    @Test
    public void test2BackToTheGameAndTheStatusScreen() {
        Play.key(Emulator.SELECT);
        Play.waitFor("the menu on row 0", () -> row(0));
        Play.key(Emulator.FIRE);
        // A floor-coloured pixel at (88, 120) means the map is painted again.
        Play.waitFor("the map", () -> Play.shows(88, 120, Play.FLOOR));
        Play.menu(1);
        // The box colour in two far corners means the status screen covers the display, and the
        // menu's row-1 arrow is gone.
        Play.waitFor("the status screen", () -> Play.shows(5, 5, Play.BOX) && Play.shows(170, 176, Play.BOX) && !row(1));
        Play.key(Emulator.SELECT);
        Play.waitFor("the menu on row 1", () -> row(1));
        Play.key(Emulator.SELECT);
    }

    @Test
    public void test3SaveWritesRecord1AndLoadPutsThePlayerBack() throws Exception {
        Play.walk(Emulator.UP, 7, 10);
        Play.menu(2);
        Play.waitFor("the save notice", MenuTest::notice);
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record's length and three of its bytes: the stage at index 1, player x and y at 7
        // and 8.
        assertEquals(623, record.length);
        assertEquals("stage", 1, record[1]);
        assertEquals("player x", 7, record[7]);
        assertEquals("player y", 10, record[8]);
        // Select leaves the save notice; walking away afterwards shows that load really moves the
        // player back.
        Play.key(Emulator.SELECT);
        Play.walk(Emulator.UP, 7, 9);
        Play.menu(3);
        Play.waitFor("the player back where saved", () -> Play.bytes("unitY")[0] == 10);
        Play.assertPlayerAt(7, 10);
    }

    @Test
    public void test4MusicOnAndOff() {
        Play.menu(4);
        // A Player in the STARTED state shows the tune actually playing, not just the flag being
        // set.
        Play.waitFor("the tune playing", () -> GameScreen.player != null && GameScreen.player.getState() == Player.STARTED);
        assertEquals(1, GameScreen.musicOn);
        Play.key(Emulator.FIRE);
        Play.waitFor("the tune stopped", () -> GameScreen.player == null);
        assertEquals(0, GameScreen.musicOn);
        Play.key(Emulator.FIRE);
        Play.waitFor("the tune again", () -> GameScreen.player != null);
        Play.key(Emulator.SELECT);
    }

    @Test
    public void test5HelpComesBackToTheMenu() {
        Play.menu(5);
        Play.waitFor("the help screen", () -> Play.shows(170, 100, 0) && Play.shows(82, 174, Play.GREY));
        Play.key(Emulator.SELECT);
        Play.waitFor("the menu on row 5", () -> row(5));
        Play.key(Emulator.SELECT);
    }

    @Test
    public void test6HiddenTheGameFreezesAndItsMusicStopsShownBothGoOn() throws InterruptedException {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        GameScreen screen = Emulator.screen();
        // As when the phone covers the game: hideNotify, then showNotify, on the event thread.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Play.waitFor("the tune stopped", () -> GameScreen.player == null);
        assertEquals("music still on", 1, GameScreen.musicOn);
        // A short pause lets a frame that is already running finish before the unit values are
        // taken.
        Thread.sleep(100);
        byte timer = Play.bytes("unitTimer")[3];
        byte x = Play.bytes("unitX")[3];
        // For 500 ms, polled every 5 ms, the villager's timer and x must not change while the game
        // is hidden.
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            assertEquals("the villager's timer", timer, Play.bytes("unitTimer")[3]);
            assertEquals("the villager's x", x, Play.bytes("unitX")[3]);
        }
        display.setCurrent(screen);
        Play.waitFor("the tune again", () -> GameScreen.player != null);
        Play.waitFor("the villager's timer going on", () -> Play.bytes("unitTimer")[3] != timer);
    }

    @Test
    public void test7QuitToTheTitleThenContinueLoadsTheSave() {
        Play.walk(Emulator.UP, 7, 9);
        Play.menu(6);
        Play.waitFor("the title menu", () -> Play.titleRow(0));
        Play.key(Emulator.DOWN);
        Play.key(Emulator.FIRE);
        Play.waitFor("the saved game", () -> Play.bytes("unitY")[0] == 10);
        Play.assertPlayerAt(7, 10);
        // musicOn was 0 when test3 saved and test4 left it at 1, so 0 here comes from the record.
        assertEquals("the saved music flag", 0, GameScreen.musicOn);
    }

    /** Whether the map menu shows with row r chosen: the red arrow drawn at (40, 32 + 18 * r). */
    private static boolean row(int r) {
        // Sampled 3 pixels below the arrow's top, so row 2 is checked at (40, 71).
        return Play.shows(40, 35 + 18 * r, Play.RED);
    }

    /** Whether the menu's notice row, drawn from (32, 14), has text on it. */
    private static boolean notice() {
        return Play.textOnBox(32, 64, 20);
    }
}
