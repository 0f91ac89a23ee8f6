/*
 * Opens help from the title's third row, checks its colours and arrows by pixel, scrolls with one
 * tap and then one held key, and leaves with select. Every check reads the display, so each state
 * is waited for rather than assumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help from the title: the text and its arrows, a tap and a held key to scroll, select to leave.
 */
public class HelpTest {

    @Test
    public void tapScrollsOneLineHoldScrollsToTheEndSelectLeaves() throws InterruptedException {
        Play.title();
        // Two downs move the title highlight from row 0 to row 2, help.
        Play.key(Emulator.DOWN);
        Play.key(Emulator.DOWN);
        Play.key(Emulator.FIRE);
        Play.waitFor("help with the up arrow grey, the down arrow red",
                () -> Play.shows(170, 100, 0) && upArrow(Play.GREY) && downArrow(Play.RED));
        assertTrue("the title row in red", ink(68, 104, 7, 0xE00000));
        assertTrue("heading line 0 in yellow on the first row", ink(12, 60, 23, 0xE0E000));
        // Row 1's pixels are saved first so that, after one line of scroll, they can be matched on
        // row 0.
        int[] line1 = row(1);
        Emulator.press(Emulator.DOWN);
        Play.waitFor("the up arrow red", () -> upArrow(Play.RED));
        // No pixel shows that the one-line scroll has finished drawing, so a fixed pause comes
        // before the comparison.
        Thread.sleep(200);
        assertArrayEquals("one line up: line 1 on the first row", line1, row(0));
        Emulator.hold(Emulator.DOWN);
        Play.waitFor("the end of the text: the down arrow grey", () -> downArrow(Play.GREY));
        Emulator.release(Emulator.DOWN);
        assertTrue(upArrow(Play.RED));
        Play.key(Emulator.SELECT);
        Play.waitFor("the title menu on its help row", () -> Play.titleRow(2));
    }

    /** The pixels across text row r (0 to 8), through the middle of its characters. */
    private static int[] row(int r) {
        // 49 columns from x 12. Row r is sampled at y = 16r + 23, so row 1 is at y 39.
        int[] pixels = new int[49];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Emulator.pixel(12 + i, r * 16 + 23);
        }
        return pixels;
    }

    /** The arrows, drawn by drawArrow at (m + 71, screenHeight - 12) and (m + 88, screenHeight - 12), m = 8. */
    private static boolean upArrow(int rgb) {
        return Play.shows(82, 174, rgb);
    }

    private static boolean downArrow(int rgb) {
        return Play.shows(99, 171, rgb);
    }

    /** Whether row y from x0 to x1 has a pixel of text in colour rgb, smoothed over black: at least half as bright. */
    private static boolean ink(int x0, int x1, int y, int rgb) {
        for (int x = x0; x <= x1; x++) {
            int p = Emulator.pixel(x, y);
            boolean match = true;
            for (int shift = 0; shift < 24; shift += 8) {
                int want = rgb >> shift & 255, got = p >> shift & 255;
                // A zero channel must stay at or below 8 and any other must reach half: for
                // 0xE00000, red must be at least 112, and green and blue at most 8.
                match &= want == 0 ? got <= 8 : got >= want / 2;
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
