/*
 * Interprets script byte code against the GameScreen held in screen. run resets, loads and
 * executes an entry. execute and step both pass through entryOffset or resumeAt into runFrom,
 * which reads arguments with b, w, c and t and calls one GameScreen method per instruction.
 * resumeAt carries a yielded script's place from one step to the next. loads counts every reset
 * and load, so runFrom can tell when a method it called has replaced the code under it.
 */
import java.io.UnsupportedEncodingException;

/**
 * Runs one of the game's byte-code scripts. A script begins with its entry table: one byte that
 * counts the entries, then for each entry the offset of its code from the script's start in
 * entryWidth bytes, low byte first; offset 0 means the script has no such entry. The code is a
 * row of instructions, each one byte followed by its arguments inline: a byte (0 to 255), a 16-bit
 * value or a label (two bytes, low byte first, a label being an offset from the script's start), a
 * colour (three bytes, low byte first) or a text (its length in bytes as a 16-bit value, then
 * UTF-8). The instructions, with their arguments (b byte, w 16-bit value, l label, c colour, t
 * text), are:
 * 0 end b (ends with status b), 1 yield (ends with status 5; step goes on after it), 2 jump l,
 * 3 if b b w l (goes on when compareResult(b, b, w) passes, else jumps to l), 4 set b w
 * (results[b] = w), 5 stage b (GameScreen.stage = b), 6 runTitleMenu b, 7 runMap,
 * 8 startBattle b b, 9 initBattle b, 10 resetStats, 11 addFighter b b, 12 drawMessage b b t,
 * 13 computeKey b, 14 setLevel b b, 15 setUnitSprite b b b b b, 16 spawnUnit b b,
 * 17 setUnitFrame b b, 18 setUnitPos b b b, 19 setUnitTarget b b, 20 resetUnits b,
 * 21 setTile b b b, 22 setView b b,
 * 23 scrollTo b b, 24 moveUnitTowards b b b, 25 drawIcon b b b, 26 clearScreen b, 27 fillScreen,
 * 28 processKeys, 29 endAction, 30 renderIfReady, 31 showMessage b t, 32 loadStage,
 * 33 resetBattleState, 34 resetResults, 35 loadSavedGame, 36 fadeIn b, 37 fadeOut b,
 * 38 drawText t b b c c, 39 renderAndWait w; each calls the GameScreen method of its name.
 * A script whose queue is loaded anew while it runs (loadStage) ends there with status 5, and
 * the next step runs entry 0 of the new script.
 */
public class EventQueue {
    /**
     * The one running GameScreen, handed over by its constructor before its thread starts.
     */
    public static GameScreen screen;

    private int entryWidth;
    private byte[] code;
    /**
     * Only ever compared by runFrom against the value it saw at its start.
     */
    private int loads = 0;
    /**
     * Offset 0 means there is nothing to resume, since byte 0 is always the entry table's count.
     */
    private int resumeAt = 0;

    /**
     * entryWidth is the width in bytes of an entry of the script's entry table; capacity is how
     * many script bytes the queue holds.
     */
    public EventQueue(int entryWidth, int capacity) {
        this.entryWidth = entryWidth;
        // Nothing reallocates the buffer, so a script longer than capacity makes load's
        // System.arraycopy throw.
        code = new byte[capacity];
    }

    /**
     * Empties the queue: no entry is left and there is nothing to step.
     */
    public void reset() {
        // Clearing the count byte is enough: entryOffset then returns 0 for every entry, and the
        // old bytes stay in place.
        code[0] = 0;
        resumeAt = 0;
        loads++;
    }

    /**
     * Copies size bytes of a script from data at offset into the queue.
     */
    public void load(byte[] data, int offset, int size) {
        System.arraycopy(data, offset, code, 0, size);
        resumeAt = 0;
        loads++;
    }

    /**
     * Resets the queue, loads the script and executes its entry.
     */
    public int run(byte[] data, int offset, int length, int entry) {
        // Both reset and load add to loads. A run made from a GameScreen call inside a running
        // script therefore also ends that script with status 5 after the call.
        reset();
        load(data, offset, length);
        return execute(entry);
    }

    /**
     * Runs the script from entry until it ends or yields and returns its status; an entry the
     * script does not have returns 0.
     */
    public int execute(int entry) {
        return runFrom(entryOffset(entry));
    }

    /**
     * Goes on with a script that yielded (status 5); with none, returns 0.
     */
    public int step() {
        // resumeAt is cleared before running, so a script that ends instead of yielding leaves
        // nothing behind, and the next step returns 0.
        int pc = resumeAt;
        resumeAt = 0;
        return runFrom(pc);
    }

    /**
     * Returns the offset of the entry's code, or 0 when the script has no such entry.
     */
    private int entryOffset(int entry) {
        // The count is one unsigned byte, so a script has at most 255 entries.
        if (entry < 0 || entry >= (code[0] & 255)) {
            return 0;
        }
        int offset = 0;
        // Bytes are read from the entry's last byte down, so the first byte ends up lowest, and
        // the +i skips the count byte. With width 2 and entry 1, bytes 3 and 4 holding 0x10 and
        // 0x02 give 0x0210.
        for (int i = entryWidth; i > 0; i--) {
            offset = offset << 8 | (code[entry * entryWidth + i] & 255);
        }
        return offset;
    }

    private int b(int at) {
        return code[at] & 255;
    }

    private int w(int at) {
        return BJGame.readShort(code[at], code[at + 1]);
    }

    private int c(int at) {
        // Three bytes, low byte first: 0x82, 0xB4, 0xC8 give 0xC8B482.
        return w(at) | b(at + 2) << 16;
    }

    /**
     * The text whose length stands at at, with the UTF-8 bytes after it.
     */
    private String t(int at) {
        try {
            // The length is in bytes. If "UTF-8" is not supported, the fallback decodes with the
            // platform's default encoding.
            return new String(code, at + 2, w(at), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(code, at + 2, w(at));
        }
    }

    /**
     * Runs instructions from pc until one ends the script, and returns its status.
     */
    private int runFrom(int pc) {
        // Offset 0 is the count byte and never code, so it stands for a missing entry or for
        // nothing to resume.
        if (pc == 0) {
            return 0;
        }
        // The load count and the screen are taken once. loads is checked again after every
        // instruction.
        int loaded = loads;
        GameScreen s = screen;
        while (true) {
            // After this read, pc points just past the opcode, and each case advances it by the
            // width of its own arguments.
            int op = code[pc++];
            switch (op) {
                case 0:
                    // The status is the byte after the opcode. pc is not kept, so the script
                    // cannot be stepped on from here.
                    return b(pc);
                case 1:
                    // resumeAt points at the instruction after the yield.
                    resumeAt = pc;
                    return 5;
                case 2:
                    pc = w(pc);
                    break;
                case 3:
                    // b, b, w and l take six bytes, so pc + 6 is the next instruction and w(pc +
                    // 4) is the label to jump to.
                    pc = s.compareResult(b(pc), (byte) b(pc + 1), (short) w(pc + 2)) == 0 ? pc + 6 : w(pc + 4);
                    break;
                case 4:
                    // results and stage are static on GameScreen, so these two instructions do not
                    // use s.
                    GameScreen.results[b(pc)] = (short) w(pc + 1);
                    pc += 3;
                    break;
                case 5:
                    GameScreen.stage = (byte) b(pc++);
                    break;
                case 6:
                    s.runTitleMenu(b(pc++));
                    break;
                case 7:
                    s.runMap();
                    break;
                case 8:
                    s.startBattle(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 9:
                    s.initBattle(b(pc++));
                    break;
                case 10:
                    s.resetStats();
                    break;
                case 11:
                    s.addFighter(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 12:
                    s.drawMessage(b(pc), b(pc + 1), t(pc + 2));
                    // Two bytes, the length word and the text: a 6-byte text moves pc on by 10.
                    pc += 4 + w(pc + 2);
                    break;
                case 13:
                    s.computeKey(b(pc++));
                    break;
                case 14:
                    s.setLevel(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 15:
                    s.setUnitSprite(b(pc), b(pc + 1), b(pc + 2), b(pc + 3), b(pc + 4));
                    pc += 5;
                    break;
                case 16:
                    s.spawnUnit(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 17:
                    s.setUnitFrame(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 18:
                    s.setUnitPos(b(pc), b(pc + 1), b(pc + 2));
                    pc += 3;
                    break;
                case 19:
                    s.setUnitTarget(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 20:
                    s.resetUnits(b(pc++));
                    break;
                case 21:
                    s.setTile(b(pc), b(pc + 1), b(pc + 2));
                    pc += 3;
                    break;
                case 22:
                    s.setView(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 23:
                    s.scrollTo(b(pc), b(pc + 1));
                    pc += 2;
                    break;
                case 24:
                    s.moveUnitTowards(b(pc), b(pc + 1), b(pc + 2));
                    pc += 3;
                    break;
                case 25:
                    s.drawIcon(b(pc), b(pc + 1), b(pc + 2));
                    pc += 3;
                    break;
                case 26:
                    s.clearScreen(b(pc++));
                    break;
                case 27:
                    s.fillScreen();
                    break;
                case 28:
                    s.processKeys();
                    break;
                case 29:
                    s.endAction();
                    break;
                case 30:
                    s.renderIfReady();
                    break;
                case 31:
                    s.showMessage(b(pc), t(pc + 1));
                    // One byte, the length word and the text: a 6-byte text moves pc on by 9.
                    pc += 3 + w(pc + 1);
                    break;
                case 32:
                    s.loadStage();
                    break;
                case 33:
                    s.resetBattleState();
                    break;
                case 34:
                    s.resetResults();
                    break;
                case 35:
                    s.loadSavedGame();
                    break;
                case 36:
                    s.fadeIn(b(pc++));
                    break;
                case 37:
                    s.fadeOut(b(pc++));
                    break;
                case 38: {
                    // The text comes first, so at is the first byte after it. Two bytes plus two
                    // three-byte colours end at at + 8.
                    int at = pc + 2 + w(pc);
                    s.drawText(t(pc), b(at), b(at + 1), c(at + 2), c(at + 5));
                    pc = at + 8;
                    break;
                }
                case 39:
                    s.renderAndWait(w(pc));
                    pc += 2;
                    break;
            }
            // A call that reset or reloaded the queue leaves pc pointing into the old code, so the
            // loop stops here. The next step starts the new script at entry 0; if the new script
            // has no entry 0, resumeAt is 0 and step returns 0.
            if (loads != loaded) {
                resumeAt = entryOffset(0);
                return 5;
            }
        }
    }
}
