/*
 * Builds test steps from Emulator's key and pixel helpers. key presses, waits until the game has
 * cleared its own pressed flag, then waits for the next painted frame, so a screen read afterwards
 * shows the result. walk, menu and the box helpers are built on these steps. shows compares one
 * pixel with an expected colour within a small tolerance, and the other screen checks are fixed
 * points tested with it.
 */
import static org.junit.Assert.assertEquals;

/**
 * Steps of play for the tests, taken with the keys the way a player takes them, and what the
 * screen shows (the placeholder art's colours).
 */
final class Play {
    /**
     * The colours the art paints: title rows, the highlight, message boxes and floor, then the red
     * and grey of cursors and arrows.
     */
    static final int TITLE_ROW = 0xAA8250, HIGHLIGHT = 0xFFE63C, BOX = 0xFFCC88, FLOOR = 0x3CA03C;
    static final int RED = 0xFF0000, GREY = 0xC0C0C0;

    private Play() {
    }

    /** Whether the display shows about the colour rgb at (x, y). */
    static boolean shows(int x, int y, int rgb) {
        int p = Emulator.pixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            // Red, green and blue may each differ by at most 8, and alpha is not compared. For
            // RED, a pixel with red 248 and green 8 still matches.
            if (Math.abs((p >> shift & 255) - (rgb >> shift & 255)) > 8) {
                return false;
            }
        }
        return true;
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // 20 s, double the emulator's own event timeout, since a step of play can take many
        // frames.
        Emulator.waitUntil(what, condition, 20000);
    }

    static byte[] bytes(String field) {
        return (byte[]) Emulator.get(field);
    }

    static int number(String field) {
        return ((Number) Emulator.get(field)).intValue();
    }

    /** Whether the title menu shows with row highlighted. */
    static boolean titleRow(int row) {
        // Row r is tested at y = 126 + 16r: row 0 at 126, row 2 at 158.
        return shows(100, 126 + row * 16, HIGHLIGHT);
    }

    /** Starts the MIDlet and waits for its title menu. */
    static void title() {
        Emulator.start();
        waitFor("the title menu", () -> titleRow(0));
    }

    /** From the title's first row: a new game, waited for until stage 1 has faded in. */
    static void newGame() {
        key(Emulator.FIRE);
        // The fade must be over and the floor painted, not only the stage set, before keys are
        // sent to the map.
        waitFor("stage 1 set up", () -> GameScreen.stage == 1 && bytes("unitY")[0] == 11 && number("fading") == 0
                && shows(88, 120, FLOOR));
    }

    /** Presses a key and waits until the game has taken it and painted the frame that follows. */
    static void key(int keyCode) {
        Emulator.press(keyCode);
        // The game clears its pressed flag once it has taken the key; only after that is the
        // following frame waited for.
        waitFor("key " + keyCode + " taken", () -> !pressed(keyCode));
        Emulator.nextFrame();
    }

    private static boolean pressed(int keyCode) {
        switch (keyCode) {
            case Emulator.UP:
                return GameScreen.upPressed;
            case Emulator.DOWN:
                return GameScreen.downPressed;
            case Emulator.LEFT:
                return GameScreen.leftPressed;
            case Emulator.RIGHT:
                return GameScreen.rightPressed;
            case Emulator.FIRE:
                return GameScreen.firePressed;
            case Emulator.SELECT:
                return GameScreen.selectPressed;
            default:
                // Any other code, BACK included, maps to backPressed.
                return GameScreen.backPressed;
        }
    }

    /** Taps a direction on the map and waits until the player stands at (x, y). */
    static void walk(int keyCode, int x, int y) {
        // A tap rather than key, because the wait is for the position and the move may take
        // several frames.
        Emulator.press(keyCode);
        waitFor("the player at " + x + ", " + y, () -> bytes("unitX")[0] == x && bytes("unitY")[0] == y);
    }

    /** Puts the player at (x, y) facing the way given (4 up, 1 down, 2 left, 3 right). */
    static void place(int x, int y, int facing) {
        // Sets position and facing on the screen directly, with no walking and no wait for a
        // frame.
        Emulator.screen().setUnitPos(0, x, y);
        Emulator.screen().setUnitFrame(0, facing);
    }

    /** Whether row y of a box, from x0 up to x1, has text on it: a pixel not of the box's colour. */
    static boolean textOnBox(int x0, int x1, int y) {
        for (int x = x0; x < x1; x++) {
            if (!shows(x, y, BOX)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a message box shows. */
    static boolean box() {
        return shows(100, 180, BOX);
    }

    /** Waits for a message box and leaves it with keyCode, boxes times over. */
    static void boxes(int boxes, int keyCode) {
        for (int i = 0; i < boxes; i++) {
            waitFor("a message box", Play::box);
            key(keyCode);
        }
    }

    /** Talks to the character faced and reads through its boxes with fire. */
    static void talk(int boxes) {
        key(Emulator.FIRE);
        boxes(boxes, Emulator.FIRE);
    }

    /** Opens the map menu and picks row (0 to 6). */
    static void menu(int row) {
        key(Emulator.SELECT);
        for (int i = 0; i < row; i++) {
            key(Emulator.DOWN);
        }
        key(Emulator.FIRE);
    }

    static void assertPlayerAt(int x, int y) {
        assertEquals("player x", x, bytes("unitX")[0]);
        assertEquals("player y", y, bytes("unitY")[0]);
    }
}
