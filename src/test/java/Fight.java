/**
 * Steps of a battle for the tests, taken with the keys the way a player takes them.
 */
final class Fight {

    private Fight() {
    }

    /** Element i of a GameScreen byte array field. */
    static int at(String field, int i) {
        // Reads the game's live array, so it sees changes as they happen. Bytes are signed, so a
        // stored 200 reads back as -56.
        return Play.bytes(field)[i];
    }

    /** Sets element i of a GameScreen byte array field. */
    static void put(String field, int i, int value) {
        // The write goes into the game's own array object, so the game sees it on its next read.
        Play.bytes(field)[i] = (byte) value;
    }

    /** New game, then fire at the fighter before the door: his challenge box, then battle 0. */
    static void challenge() {
        Play.title();
        Play.newGame();
        // Tile (13, 5) facing up (4) is where fire reaches the fighter before the door.
        Play.place(13, 5, 4);
        Play.key(Emulator.FIRE);
        Play.waitFor("the challenge box", () -> Play.box() && at("fighterActive", 1) == 1);
        Play.key(Emulator.FIRE);
        menu(0);
    }

    /** Waits for the command menu with its red cursor over command (0 to 4). */
    static void menu(int command) {
        Play.waitFor("the command menu at " + command, () -> !Play.box() && cursor(command));
    }

    /** Whether the command menu's red cursor shows over command (0 to 4). */
    static boolean cursor(int command) {
        // Command 0 is checked at (7, 139) and each step right moves 15 pixels, so command 4 is
        // checked at (67, 139).
        return Play.shows(15 * command + 7, 139, Play.RED);
    }

    /** From the menu's first command: moves right to command and picks it. */
    static void choose(int command) {
        // Assumes the cursor starts on command 0. Each RIGHT is a full key step that waits for its
        // frame.
        for (int i = 0; i < command; i++) {
            Play.key(Emulator.RIGHT);
        }
        Play.key(Emulator.FIRE);
    }

    /** Fire at command 0 (attack) and at the first target, enemy 1. */
    static void target() {
        Play.key(Emulator.FIRE);
        Play.waitFor("the arrow over enemy 1", () -> Play.shows(39, 64, Play.RED));
        Play.key(Emulator.FIRE);
    }

    /** The timed press of an attack: fire once the player's approach has reached frame 4. */
    static void hit() {
        Play.waitFor("the approach's 4th frame", () -> at("fighterAction", 2) == 1 && at("fighterCounter", 2) >= 4);
        Play.key(Emulator.FIRE);
    }

    /**
     * Whether a refusal shows: light text in the row at screenHeight - 55, read straight from the
     * display (a refusal shows for ten frames only).
     */
    static boolean refusal() {
        // On the 182-pixel-high canvas, screenHeight - 55 is 127. Rows 127 to 139 across the left
        // 100 columns are scanned.
        for (int y = 127; y < 140; y++) {
            for (int x = 0; x < 100; x++) {
                // shown reads on this thread without waiting for the event thread, so text that
                // lasts only ten frames can still be caught.
                int p = Emulator.shown(x, y);
                // Light means all three colour channels are above 208; alpha is ignored.
                if ((p >> 16 & 255) > 208 && (p >> 8 & 255) > 208 && (p & 255) > 208) {
                    return true;
                }
            }
        }
        return false;
    }
}
