/*
 * Boots one new game for the whole class and reaches the engine and the hero by name through
 * Phone. Before each test it clears the hero's status, restores it in full and zeroes
 * GameScene.statBonuses, so a bonus set in one test does not carry into the next. Each test raises
 * one bonus entry to 100 and then checks the effect on the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules fights rest on, on the hero of a booted new game. */
public class FightRulesTest {
    private static GameTest game = new GameTest() { };
    private static Phone p = game.p;
    private static Object engine;
    private static Object hero;

    @BeforeClass
    public static void boot() {
        game.newGame();
        engine = p.get(p.current(), "gameEngine");
        hero = p.get("Battle", "hero");
    }

    @AfterClass
    public static void end() {
        p.stop();
    }

    private short[] stats() {
        return (short[]) p.get(hero, "stats");
    }

    private short[] bonuses() {
        return (short[]) p.get("GameScene", "statBonuses");
    }

    @Before
    public void calm() {
        p.call(hero, "clearStatusEffect");
        p.call(hero, "restoreFull");
        java.util.Arrays.fill(bonuses(), (short) 0);
    }

    @Test
    public void aBurnTakesThreeHpSixTimesThenEnds() {
        bonuses()[0] = 100;
        assertEquals(10, p.call(engine, "modifyDamageDealt", hero, hero, 10, 0));
        assertEquals(2, ((int[]) p.get(hero, "statusEffect"))[0]);
        int hp = stats()[15];
        // The 84 ticks cover the six 3-HP steps named in the test. HP drops by 18, and
        // statusEffect[0] goes back to -1.
        for (int i = 0; i < 84; i++) {
            p.call(hero, "tickStatusEffect");
        }
        assertEquals(hp - 18, stats()[15]);
        assertEquals(-1, ((int[]) p.get(hero, "statusEffect"))[0]);
    }

    @Test
    public void anIceBlowFreezesAndTheGuardComesBack() {
        bonuses()[4] = 100;
        p.call(engine, "modifyDamageDealt", hero, hero, 10, -7);
        assertEquals(0, p.getInt(hero, "moveSpeed"));
        for (int i = 0; i < 56; i++) {
            p.call(hero, "tickStatusEffect");
        }
        assertEquals(7, p.getInt(hero, "moveSpeed"));
    }

    @Test
    public void defenceCutsDamageAndAMonsterPassesItsStatus() {
        bonuses()[6] = 100;
        short[] s = stats();
        // Keeps the hero's own stats. They are copied back after the two changes, before the
        // status check and before later tests run.
        short[] own = s.clone();
        s[5] = 3;
        s[1] = 200;
        assertEquals(5, p.call(engine, "applyDefenseBonus", hero, hero, 50, 0));
        System.arraycopy(own, 0, s, 0, s.length);
        assertEquals("mana drain", 3, ((int[]) p.get(hero, "statusEffect"))[0]);
    }

    @Test
    public void potionsRestoreAShareAndRefuseAtFull() {
        // At full HP the potion is refused. From 1 HP it adds a quarter of stats[16]: with 100
        // there, HP goes from 1 to 26.
        assertFalse((Boolean) p.call("Battle", "restoreHp", hero, 25, false));
        stats()[15] = 1;
        assertTrue((Boolean) p.call("Battle", "restoreHp", hero, 25, false));
        assertEquals(1 + stats()[16] / 4, stats()[15]);
    }

    @Test
    public void experienceRaisesOneLevelPerStepAndKeepsTheRest() {
        int level = stats()[1];
        int step = p.getInt("Battle", "levelExp");
        // Experience of one step plus 3 should raise the level by exactly one and leave 3 over.
        stats()[11] = (short) (step + 3);
        p.call("Battle", "checkLevelUp");
        assertEquals(level + 1, stats()[1]);
        assertEquals(3, stats()[11]);
        assertTrue(p.getInt("Battle", "levelExp") > step);
        p.waitFrames(8);
        p.key('5');
    }
}
