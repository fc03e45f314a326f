import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play field, as a player goes through it. */
public class PlayTest extends GameTest {

    private int city() {
        return p.getInt(battle(), "cityId");
    }

    /** Puts m right in front of the hero, facing each other, and brings the hero to rest. */
    private void faceOff(Object m, int hp) {
        p.set(m, "posX", p.getInt("Battle", "hero.posX") + 20);
        p.set(m, "posY", p.getInt("Battle", "hero.posY"));
        p.set("Battle", "hero.facing", 0);
        ((short[]) p.get(m, "stats"))[15] = (short) hp;
    }

    @Test
    public void newGameStartsInTheFirstTownWithTheFirstQuest() {
        p.start();
        toCover(Phone.SOFT_RIGHT);
        p.key('5');
        waitFor("play", 300, () -> state() == 30);
        assertEquals("the save was wiped", -1, ((byte[]) p.call(engine(), "accessRecord", 2, null, 1))[0]);
        assertTrue(p.getInt(engine(), "introPhase") >= 0);
        shot("intro");
        waitFor("the intro's end", 400, () -> p.getInt(engine(), "introPhase") == -1);
        p.waitFrames(2);
        assertEquals(0, city());
        assertEquals(1, p.getInt("GameData", "menuState"));
        assertTrue(String.join(" ", (String[]) p.get("DialogRenderer", "textBox.lines")).contains("trưởng làng"));
        assertEquals("Trưởng làng", p.get(engine(), "portraitText"));
        shot("first-quest");
        p.key('5');
        assertEquals(-1, p.getInt("DialogRenderer", "textBox.firstLine"));
        assertTrue((Boolean) p.get(battle(), "menuAllowed"));
    }

    @Test
    public void theHeroMovesAndAKillGivesExperienceSoulsAndAReward() {
        newGame();
        int x = p.getInt("Battle", "hero.posX");
        p.press('6');
        p.waitFrames(3);
        p.release('6');
        assertTrue(p.getInt("Battle", "hero.posX") > x);
        walkTo('6', 1);
        Object m = monster();
        faceOff(m, 1);
        int souls = p.getInt("GameScene", "soulPoints");
        hero()[11] = (short) (p.getInt("Battle", "levelExp") - 1);
        int maxHp = hero()[16];
        p.key('5');
        waitFor("the blow", 20, () -> p.getInt(m, "state") == 8);
        shot("kill");
        assertTrue(p.getInt("GameScene", "soulPoints") > souls);
        assertEquals("the experience made a level", 2, hero()[1]);
        assertTrue(hero()[16] > maxHp);
        assertEquals(hero()[16], hero()[15]);
        assertTrue(String.valueOf(p.get("DialogRenderer", "popupText")).startsWith("Lên cấp 2"));
        Object toast = ((Object[]) p.get(battle(), "toasts"))[0];
        assertTrue(String.valueOf(p.get(toast, "text")).length() > 0);
    }

    @Test
    public void monstersComeAndStrikeBackThroughTheDefenceRules() {
        newGame();
        walkTo('6', 1);
        Object m = monster();
        int hp = hero()[15];
        waitFor("a blow from a monster", 600, () -> hero()[15] < hp);
        p.key('5');
        shot("struck");
        assertTrue(p.getInt(m, "posX") > 0);
    }

    @Test
    public void walkingOffASideEntersTheNeighbourOrIsBlocked() {
        newGame();
        p.press('4');
        p.waitFrames(20);
        p.release('4');
        assertEquals("no neighbour left of the first town", 0, city());
        walkTo('6', 1);
        assertTrue("entered from the left edge", p.getInt("Battle", "hero.posX") < 60);
        assertTrue("the city's banner plays", p.getInt(engine(), "mapFrame") > 0);
        shot("travel");
        walkTo('2', 2);
        p.press('2');
        p.waitFrames(20);
        p.release('2');
        assertEquals("no neighbour above", 2, city());
    }

    @Test
    public void cityMusicFollowsTheHero() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        p.key('5');
        waitFor("play", 300, () -> state() == 30);
        assertEquals("town music", 1, p.getInt(canvas(), "soundManager.currentTrack"));
        waitFor("the intro's end", 400, () -> p.getInt(engine(), "introPhase") == -1);
        p.waitFrames(2);
        p.key('5');
        walkTo('6', 1);
        assertEquals("field music", 2, p.getInt(canvas(), "soundManager.currentTrack"));
    }

    @Test
    public void citiesPastTheFirstRegionNeedTheFullGame() {
        newGame();
        p.set(battle(), "cityId", 4);
        p.press('6');
        waitFor("the activation offer", 100, () -> screen() == 120);
        p.release('6');
        assertEquals(5, p.getInt("GameScene", "menuScreen.pendingItem"));
        shot("activation");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(-10, screen());
        assertEquals(4, city());
    }
}
