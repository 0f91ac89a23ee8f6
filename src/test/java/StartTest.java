/*
 * Drives one emulator session from start to exit, and the tests must run in name order because
 * each one builds on the state the previous one left. test1 starts the MIDlet and walks the title
 * menu, test2 reads the images loading left in its fields, test3 paints a fade over the shown
 * title, and test4 picks the last row to quit. Screen checks poll pixel colours through
 * Play.waitFor and Play.shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: splash, loading bar and title menu; the fade over the shown frame; exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void test1SplashFillsTheBarThenTheTitleMenuWraps() {
        // The only start in the class; test2 to test4 depend on this running MIDlet.
        Emulator.start();
        Play.waitFor("the splash", () -> Play.shows(10, 10, 0x141E46));
        Play.waitFor("the loading bar at 100 pixels", () -> Play.shows(137, 173, Play.RED));
        Play.waitFor("the title menu", () -> Play.titleRow(0));
        // The highlighted title row covers the pixel at (100, 150).
        assertTrue(Play.shows(100, 150, Play.TITLE_ROW));
        Play.key(Emulator.DOWN);
        Play.waitFor("row 1", () -> Play.titleRow(1));
        // From row 1, two UPs go 1, 0, 3, so UP wraps from the top row to the bottom one of four.
        Play.key(Emulator.UP);
        Play.key(Emulator.UP);
        Play.waitFor("row 3 after wrapping up", () -> Play.titleRow(3));
        // RIGHT moves down, as shown by row 3 wrapping to row 0.
        Play.key(Emulator.RIGHT);
        Play.waitFor("row 0 after wrapping down", () -> Play.titleRow(0));
    }

    @Test
    public void test2LoadingReadEveryImageOfPacks1To3() {
        // test1 already saw the title menu, so loading has finished before these fields are read
        // by name.
        Image[] frames = (Image[]) Emulator.get("frameImages");
        for (int i = 0; i < 12; i++) {
            assertNotNull("frame image " + i, frames[i]);
        }
        Image[] fighters = (Image[]) Emulator.get("fighterImages");
        for (int i = 0; i < 10; i++) {
            assertEquals("fighter image " + i, 48, fighters[i].getHeight());
        }
        // names and widths are parallel arrays: index i pairs a field with its expected width.
        String[] names = {"tileImage", "panelImage", "barImage", "battleBackground", "iconImage", "digitImage", "titleImage"};
        int[] widths = {128, 128, 128, 176, 75, 176, 64};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], widths[i], ((Image) Emulator.get(names[i])).getWidth());
        }
    }

    @Test
    public void test3FadeCoversTheShownFrameAtAlpha15AndLeavesItAt0() {
        GameScreen screen = Emulator.screen();
        // Sets the fading flag directly so the fade is painted over the title frame.
        Emulator.set("fading", (byte) 1);
        screen.setFadeColor(0xF00, 15);
        // At alpha 15 both the centre row and a corner pixel show the fade colour, so the whole
        // frame is covered.
        Play.waitFor("the frame covered in the fade colour", () -> Play.shows(100, 150, Play.RED) && Play.shows(5, 5, Play.RED));
        screen.setFadeColor(0xF00, 0);
        Play.waitFor("the frame untouched", () -> Play.shows(100, 150, Play.TITLE_ROW) && Play.shows(5, 5, 0x141E46));
        // Clears the flag set above so test4 starts with the plain menu.
        Emulator.set("fading", (byte) 0);
    }

    @Test
    public void test4ExitFadesToWhiteAndEndsTheMidlet() {
        // test1 left the menu at row 0, and one UP wraps it to row 3.
        Play.key(Emulator.UP);
        Play.waitFor("row 3", () -> Play.titleRow(3));
        Emulator.press(Emulator.FIRE);
        // 4095 is 0xFFF, the white the exit fade goes to.
        Play.waitFor("the fade to white", () -> Play.number("fadeColor") == 4095);
        Play.waitFor("the MIDlet ended", Emulator::destroyed);
    }
}
