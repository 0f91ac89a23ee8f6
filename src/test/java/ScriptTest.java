/*
 * Runs small byte scripts through EventQueue and GameScreen.mapBuffer on the emulator's live
 * screen, and checks what they leave in the static GameScreen.results array and stage fields.
 * start() opens the title once for the whole class. Each test gets a fresh queue from loaded(),
 * but results is shared and the test order is not fixed, so each test sets the slots it reads.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interpreter's rules, with scripts run on the real GameScreen in the emulator.
 */
public class ScriptTest {
    /**
     * Entry 0: set results[30] to 7, end with 3. Entry 1: "if 30 = 7" passes and sets results[31];
     * "if 30 ! 7" fails and skips setting results[32]. Entry 2: set results[33] to 1, yield, set it
     * to 2, end with 4.
     */
    private static final byte[] SCRIPT = {
            3, 7, 0, 13, 0, 37, 0,
            4, 30, 7, 0, 0, 3,
            3, 30, '=', 7, 0, 24, 0, 4, 31, 1, 0,
            3, 30, '!', 7, 0, 35, 0, 4, 32, 1, 0,
            0, 0,
            4, 33, 1, 0, 1, 4, 33, 2, 0, 0, 4
    };

    @BeforeClass
    public static void start() {
        // Runs once before any test, so every script runs against a started game.
        Play.title();
    }

    @Test
    public void entriesRunToTheirStatusAndAMissingEntryGivesZero() {
        EventQueue queue = loaded();
        assertEquals(3, queue.execute(0));
        assertEquals(7, GameScreen.results[30]);
        // Entry 3 and entry 200 both lie past the three entries in SCRIPT, and a missing entry
        // gives 0.
        assertEquals(0, queue.execute(3));
        assertEquals(0, queue.execute(200));
    }

    @Test
    public void aFailingCompareSkipsItsCodeAndAPassingOneRunsIt() {
        EventQueue queue = loaded();
        // Sets the compared slot here rather than relying on entry 0 having run first.
        GameScreen.results[30] = 7;
        GameScreen.results[31] = 0;
        GameScreen.results[32] = 0;
        assertEquals(0, queue.execute(1));
        assertEquals(1, GameScreen.results[31]);
        assertEquals(0, GameScreen.results[32]);
    }

    @Test
    public void aYieldedScriptGoesOnWithStep() {
        EventQueue queue = loaded();
        // A yield stops the script and execute returns 5, so only the first set of results[33] has
        // run.
        assertEquals(5, queue.execute(2));
        assertEquals(1, GameScreen.results[33]);
        // step resumes after the yield, runs the second set and returns the end status 4; a
        // further step with nothing left returns 0.
        assertEquals(4, queue.step());
        assertEquals(2, GameScreen.results[33]);
        assertEquals(0, queue.step());
    }

    /** A queue of the size of the paint and key script's, holding SCRIPT. */
    private static EventQueue loaded() {
        // A new queue on each call, so a yielded script never carries over from one test to the
        // next.
        EventQueue queue = new EventQueue(2, 64);
        queue.load(SCRIPT, 0, SCRIPT.length);
        return queue;
    }

    @Test
    public void loadStageStopsTheScriptAndTheNextStepRunsTheStageSetUp() {
        byte[] script = {1, 3, 0, 5, 1, 32, 0, 0};
        // Puts the player at 0, 0 so the check below can show that the stage change has not moved
        // him yet.
        Emulator.screen().setUnitPos(0, 0, 0);
        // run returns 5, as for a yield, with stage already 1; the set-up itself waits for the
        // following step.
        assertEquals(5, GameScreen.mapBuffer.run(script, 0, script.length, 0));
        assertEquals(1, GameScreen.stage);
        Play.assertPlayerAt(0, 0);
        assertEquals(0, GameScreen.mapBuffer.step());
        Play.assertPlayerAt(7, 11);
    }
}
