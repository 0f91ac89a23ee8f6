/*
 * Plays one game onward from battle 0, and the tests must run in name order because each picks up
 * where the last left off. test1 ends battle 0 and enters stage 2, test2 finds the east trigger
 * shut, test3 flees battle 1, test4 wins it with the ally, and test5 plays the closing scene
 * through to the title. Game state is read from GameScreen statics and from fields that Fight.at
 * and Play.number fetch by name. toTheEastTrigger and joinTheAlly are the shared ways into the
 * trigger and into battle 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story past battle 0: the stage change, the east trigger shut and then open, the ally's
 * battle 1 (flight, the combined attack, the ally's own blow) and the closing scene and ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int BLACK = 0, ALLY = 0x00C8DC, ENDING = 0xDCB428;

    @Test
    public void test1TheTriggerBehindTheOpenedDoorShowsTheStageCardThenLoadsStage2() {
        Fight.challenge();
        // Both enemies down already: a defend round ends the battle through the real script.
        Fight.put("fighterHp", 0, 0);
        Fight.put("fighterHp", 1, 0);
        Fight.choose(1);
        Play.boxes(1, Emulator.FIRE);
        Play.place(13, 2, 4);
        Play.walk(Emulator.UP, 13, 1);
        // While stage is still 1, black at both a corner and (170, 170) marks the full-screen
        // stage card.
        Play.waitFor("the stage card", () -> GameScreen.stage == 1 && Play.shows(5, 5, BLACK) && Play.shows(170, 170, BLACK));
        Play.waitFor("stage 2 set up", () -> GameScreen.stage == 2 && Fight.at("unitX", 0) == 1 && Fight.at("unitY", 0) == 6);
        // collisionMap is indexed [y][x], so tile 17, 6 holds the trigger that toTheEastTrigger
        // steps onto.
        assertEquals("the east trigger", 18, GameScreen.collisionMap[6][17]);
        assertEquals(0, GameScreen.viewX);
    }

    @Test
    public void test2TheEastTriggerIsShutBeforeBattle1IsWon() {
        // Waits for the stage-change fade to end before moving the player.
        Play.waitFor("the fade over", () -> Play.number("fading") == 0);
        toTheEastTrigger();
        Play.boxes(1, Emulator.FIRE);
        Play.waitFor("the map", () -> !Play.box());
        assertEquals(2, GameScreen.stage);
        // Unit 3 is the elder of test5; he stays inactive while battle 1 is unwon.
        assertEquals("no elder", 0, Fight.at("unitActive", 3));
    }

    @Test
    public void test3FleeingBattle1GivesResult6AndItsBox() {
        joinTheAlly();
        // LEFT then FIRE picks flight in battle 1's command menu.
        Play.key(Emulator.LEFT);
        Play.key(Emulator.FIRE);
        Play.waitFor("the box after fleeing", Play::box);
        // Flight gives 6 in results[20] and leaves results[12] at 0; test4's win gives 8 and 1.
        assertEquals(6, GameScreen.results[20]);
        assertEquals(0, GameScreen.results[12]);
        Play.key(Emulator.FIRE);
        Play.waitFor("the map", () -> !Play.box());
    }

    @Test
    public void test4ATimedCombinedAttackThenTheAllyFinishesTheEnemy() {
        joinTheAlly();
        assertEquals(1, Play.number("battleId"));
        Fight.choose(2);
        // The ally walks out 4 pixels right a frame: its 5th frame (loopCount 4) first covers (153, 128).
        Play.waitFor("the ally's walk at loopCount 4", () -> Play.shows(153, 128, ALLY));
        // FIRE pressed on that frame is the timed press for the combined attack.
        Play.key(Emulator.FIRE);
        Fight.menu(0);
        int skill = GameData.skillStats[1][1][0];
        // The blow takes twice the sum of the skill power and unit 3's attack: with a skill of 5
        // and an attack of 8, 80 - (5 + 8) * 2 = 54 HP are left.
        assertEquals(80 - (skill + Fight.at("fighterAtk", 3)) * 2, Fight.at("fighterHp", 1));
        assertEquals(80, Play.number("energy"));
        // The ally's own turn takes the last 8 and wins; a defend round needs no press.
        Fight.put("fighterHp", 1, Fight.at("fighterAtk", 3));
        Fight.choose(1);
        Play.waitFor("the box after winning", Play::box);
        assertEquals(8, GameScreen.results[20]);
        assertEquals(1, GameScreen.results[12]);
        Play.key(Emulator.FIRE);
        Play.waitFor("the map", () -> !Play.box());
    }

    @Test
    public void test5TheEastTriggerPlaysTheSceneThenTheEndingAndTheTitle() {
        toTheEastTrigger();
        // The elder appears a row above his standing place and steps down before his box.
        Play.waitFor("the elder a step down", () -> Fight.at("unitActive", 3) == 1 && Fight.at("unitY", 3) == 3);
        Play.waitFor("the elder's box", Play::box);
        assertEquals(18, Fight.at("unitX", 3));
        assertEquals(4, Fight.at("unitY", 3));
        // Frame 2 is the elder facing left, toward the player.
        assertEquals("facing left", 2, Fight.at("unitFrame", 3));
        Play.key(Emulator.FIRE);
        // Closing the box moves the player to 17, 9 and removes the elder.
        Play.waitFor("the player at 17, 9", () -> Fight.at("unitX", 0) == 17 && Fight.at("unitY", 0) == 9);
        assertEquals("the elder gone", 0, Fight.at("unitActive", 3));
        // The view pans to 0, then back to 9.
        Play.waitFor("the view panned back", () -> GameScreen.viewX == 0);
        Play.waitFor("the view at 9", () -> GameScreen.viewX == 9);
        // Four ending boxes, each drawn over the title picture and each closed with FIRE, lead
        // back to the title menu.
        for (int i = 0; i < 4; i++) {
            Play.waitFor("ending box " + i + " over the title picture", () -> Play.box() && Play.shows(88, 75, ENDING));
            Play.key(Emulator.FIRE);
        }
        Play.waitFor("the title menu", () -> Play.titleRow(0));
    }

    /** The player one tile west of the east trigger, the view at the map's east edge, then right. */
    private static void toTheEastTrigger() {
        // Tile 16, 6 is one west of the trigger at 17, 6.
        Play.place(16, 6, 3);
        // View x 9 is the map's east edge, where the player stands.
        Emulator.screen().setView(9, 0);
        Emulator.press(Emulator.RIGHT);
    }

    /** Talks to the ally: his two boxes, then battle 1's command menu. */
    private static void joinTheAlly() {
        Play.place(4, 6, 4);
        Emulator.screen().setView(0, 0);
        // Talking covers the ally's two boxes, and menu(0) then waits for battle 1's command menu.
        Play.talk(2);
        Fight.menu(0);
    }
}
