import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle 0 against the fighter and his brother, played through with the keys: the command menu's
 * refusals, the target choice, the tutorial, timed attacks and defence, items, enemy turns, a
 * fallen enemy, the level-up, the result going back to the script, and the master's lesson.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /** The battle background and enemy 0's sprite, seen at (90, 55) where only enemy 0 stands. */
    private static final int BACKGROUND = 0xC8B482, ENEMY0 = 0x961414;

    @Test
    public void test1RefusalsShowTheirMessageAndTheMenuStays() {
        Fight.challenge();
        assertEquals(0, Play.number("battleId"));
        // With energy 5 the attack is refused. Energy goes back to 100 before the next command is
        // tried.
        Emulator.set("energy", (byte) 5);
        refused(0);
        Emulator.set("energy", (byte) 100);
        Play.key(Emulator.RIGHT);
        Play.key(Emulator.RIGHT);
        // Command 2 is refused here even with full energy.
        refused(2);
        byte[] items = Play.bytes("items");
        // Emptying the item counts makes command 3 refused. The saved counts are put back
        // afterwards so test6 still has items.
        Emulator.set("items", new byte[5]);
        Play.key(Emulator.RIGHT);
        refused(3);
        Emulator.set("items", items);
        Play.key(Emulator.RIGHT);
        refused(4);
    }

    @Test
    public void test2SelectCancelsTheTargetChoiceAtNoCost() {
        // Right from command 4 wraps round to command 0, because there are five commands.
        Play.key(Emulator.RIGHT);
        Fight.menu(0);
        Play.key(Emulator.FIRE);
        Play.waitFor("the arrow over enemy 1", () -> Play.shows(39, 64, Play.RED));
        Play.key(Emulator.RIGHT);
        Play.waitFor("the arrow over enemy 0", () -> Play.shows(71, 48, Play.RED) && !Play.shows(39, 64, Play.RED));
        // Select comes before any target is confirmed. Energy 100 and health 80 afterwards show
        // that cancelling costs nothing.
        Play.key(Emulator.SELECT);
        Fight.menu(0);
        assertEquals(100, Play.number("energy"));
        assertEquals(80, Play.number("health"));
    }

    @Test
    public void test3TheTutorialStopsTheFirstAttackWhichLandsThenBothEnemiesStrike() {
        Fight.target();
        Play.waitFor("the tutorial", Play::box);
        assertEquals("approaching", 1, Fight.at("fighterAction", 2));
        assertEquals("at frame", 5, Fight.at("fighterCounter", 2));
        // Five texts, eight boxes.
        Play.boxes(8, Emulator.FIRE);
        Fight.menu(0);
        // Enemy 1 starts at 40 and loses skillStats[1][1][0], which is 5, leaving the 35 that
        // missed checks.
        assertEquals(40 - GameData.skillStats[1][1][0], Fight.at("fighterHp", 1));
        assertEquals(3, Play.number("fightCount"));
        // The attack cost 10 of the 100 energy.
        assertEquals(90, Play.number("energy"));
        assertEquals(80 - Fight.at("fighterAtk", 0) - Fight.at("fighterAtk", 1), Play.number("health"));
    }

    @Test
    public void test4TooEarlyAndTooLateMissWithTheirBox() {
        Fight.target();
        // Fire on the approach's first frame is too early; the tutorial had stopped at frame 5.
        Play.waitFor("the approach's first frame", () -> Fight.at("fighterAction", 2) == 1 && Fight.at("fighterCounter", 2) >= 1);
        Play.key(Emulator.FIRE);
        missed();
        // No key is pressed this time, so the attack misses as too late.
        Fight.target();
        missed();
        // Two attacks at 10 each: 90 − 20 = 70.
        assertEquals(70, Play.number("energy"));
    }

    @Test
    public void test5ATimedHitAndATimedDefence() {
        Fight.target();
        Fight.hit();
        Fight.menu(0);
        // 35 − 5 = 30, and the count moves from 3 to 4.
        assertEquals(35 - GameData.skillStats[1][1][0], Fight.at("fighterHp", 1));
        assertEquals(4, Play.number("fightCount"));
        int health = Play.number("health");
        Fight.choose(1);
        // Enemy 1 makes the defended blow; enemy 0 strikes after it.
        Play.waitFor("enemy 1 striking", () -> Fight.at("fighterAction", 1) == 3);
        Play.key(Emulator.FIRE);
        Fight.menu(0);
        // The defended blow loses skillStats[1][1][1], which is 3, while enemy 0's blow lands in
        // full.
        int defended = Fight.at("fighterAtk", 1) - GameData.skillStats[1][1][1];
        assertEquals(health - defended - Fight.at("fighterAtk", 0), Play.number("health"));
        // The attack's −10 and the defence's +10 bring energy back to 70.
        assertEquals(70, Play.number("energy"));
    }

    @Test
    public void test6TheItemMenuUsesTheFirstItemHeld() {
        int health = Play.number("health");
        Fight.choose(3);
        Play.waitFor("the item menu", () -> Play.shows(100, 10, 0x3A3A3A));
        Play.key(Emulator.FIRE);
        Fight.menu(3);
        // One of the first item is used, so its count is 2, and health rises by 10 as itemInfo[0]
        // says.
        assertEquals(2, Fight.at("items", 0));
        assertEquals(health + 10, Play.number("health"));
    }

    @Test
    public void test7AFallenEnemyBlinksAndVanishesAndTheTenthHitRaisesTheLevel() {
        // This is one below skill 1's level-1 threshold of 10, so this hit is the tenth.
        Emulator.set("fightCount", (byte) (GameData.skillStats[1][1][2] - 1));
        Fight.put("fighterHp", 0, 1);
        // From items (3) right twice wraps round to attack.
        Play.key(Emulator.RIGHT);
        Play.key(Emulator.RIGHT);
        Play.key(Emulator.FIRE);
        Play.waitFor("the arrow over enemy 1", () -> Play.shows(39, 64, Play.RED));
        Play.key(Emulator.RIGHT);
        Play.key(Emulator.FIRE);
        Fight.hit();
        // The fallen enemy blinks: the test waits for it to be hidden, then shown, and finally
        // checks that it is gone for good.
        Play.waitFor("enemy 0 hidden", () -> Fight.at("fighterHp", 0) <= 0 && Play.shows(90, 55, BACKGROUND));
        Play.waitFor("enemy 0 shown again", () -> Play.shows(90, 55, ENEMY0));
        Play.waitFor("the level-up box", Play::box);
        assertEquals(0, Fight.at("fighterActive", 0));
        Play.key(Emulator.FIRE);
        Fight.menu(0);
        assertTrue("enemy 0 gone", Play.shows(90, 55, BACKGROUND));
        // 18 is 0x12, whose hex digits match skill 1 and level 2, the same index pair as
        // skillHealth[1][2] below.
        assertEquals(18, Play.number("levelCode"));
        // Health refills to skillHealth[1][2], which is 90, and then enemy 1's blow is taken off.
        assertEquals(GameData.skillHealth[1][2] - Fight.at("fighterAtk", 1), Play.number("health"));
    }

    @Test
    public void test7TheLevelStopsAt9AtItsThreshold() {
        int levelCode = Play.number("levelCode"), fightCount = Play.number("fightCount");
        // 0x19 matches skill 1 at level 9, and skillStats[1][9][2] is 127, the last level's
        // threshold.
        Emulator.set("levelCode", (byte) 0x19);
        Emulator.set("fightCount", GameData.skillStats[1][9][2]);
        Emulator.set("health", (byte) 50);
        Play.key(Emulator.FIRE);
        Fight.hit();
        Play.waitFor("the menu or a box", () -> Play.box() || Fight.cursor(0));
        assertFalse("no level-up box", Play.box());
        assertEquals(0x19, Play.number("levelCode"));
        assertEquals(50 - Fight.at("fighterAtk", 1), Play.number("health"));
        // Put back so that test8 runs with the values test7A left behind.
        Emulator.set("levelCode", (byte) levelCode);
        Emulator.set("fightCount", (byte) fightCount);
    }

    @Test
    public void test8TheWonBattleGoesBackToTheScriptWhichOpensTheDoor() {
        Fight.put("fighterHp", 1, 1);
        Play.key(Emulator.FIRE);
        Fight.hit();
        Play.waitFor("the fighter's box", Play::box);
        // results[20] holds 8 once the battle is won, and results[10] becomes 1.
        assertEquals(8, GameScreen.results[20]);
        assertEquals(1, GameScreen.results[10]);
        // The script's door leaves collisionMap[3][13] at 0.
        assertEquals("the door", 0, GameScreen.collisionMap[3][13]);
        assertEquals(11, Fight.at("unitX", 2));
        assertEquals(5, Fight.at("unitY", 2));
        Play.key(Emulator.FIRE);
    }

    @Test
    public void test9TheMasterTeachesSkill2OnlyOnce() {
        Play.place(4, 3, 4);
        Play.talk(2);
        Play.waitFor("the map", () -> !Play.box());
        // 0x21 matches skill 2 at level 1, and health is skillHealth[2][1], which is 100.
        assertEquals(0x21, Play.number("levelCode"));
        assertEquals(1, GameScreen.results[11]);
        assertEquals(GameData.skillHealth[2][1], Play.number("health"));
        Emulator.set("health", (byte) 50);
        Play.talk(2);
        Play.waitFor("the map", () -> !Play.box());
        // The second talk leaves health at 50, so the lesson is not given again.
        assertEquals(50, Play.number("health"));
    }

    /** A missed attack: its box, no damage and no count, then the enemies' blows. */
    private static void missed() {
        int health = Play.number("health");
        Play.waitFor("the miss's box", Play::box);
        // 35 is enemy 1's health after the hit in test3, so an unchanged 35 means no damage was
        // done.
        assertEquals(35, Fight.at("fighterHp", 1));
        assertEquals(3, Play.number("fightCount"));
        Play.key(Emulator.FIRE);
        Fight.menu(0);
        // 14 is both enemies' blows together at this point in the battle.
        assertEquals(health - 14, Play.number("health"));
    }

    /** Fire at command, a refused one: its message shows, goes, and the menu stays. */
    private static void refused(int command) {
        Play.key(Emulator.FIRE);
        Play.waitFor("the refusal of command " + command, Fight::refusal);
        Play.waitFor("the refusal gone", () -> !Fight.refusal());
        Fight.menu(command);
        // results[20] stays 0 while the battle goes on; test8 finds 8 there once the battle is
        // won.
        assertEquals(0, GameScreen.results[20]);
    }
}
