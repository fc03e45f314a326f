/*
 * Plays through the field from key presses: starting a game, walking between cities, fighting,
 * dying, saving and reloading, and talking to townsfolk. Tests set fields by reflection to jump
 * straight to their case, such as a monster placed beside the hero. They then wait for frames and
 * assert on the engine, battle and static game state. Tests that call restart keep the phone's
 * in-memory record stores, so a save written before the restart is read after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play field, as a player goes through it. */
public class PlayTest extends GameTest {

    /**
     * City id held by the current battle object.
     */
    private int city() {
        return p.getInt(battle(), "cityId");
    }

    /** Puts m right in front of the hero, facing each other, and brings the hero to rest. */
    private void faceOff(Object m, int hp) {
        // Places m 20 px along x at the hero's y and sets hero.facing to 0. stats[15] takes hp, so
        // hp 1 makes a single blow fatal.
        p.set(m, "posX", p.getInt("Battle", "hero.posX") + 20);
        p.set(m, "posY", p.getInt("Battle", "hero.posY"));
        p.set("Battle", "hero.facing", 0);
        ((short[]) p.get(m, "stats"))[15] = (short) hp;
    }

    @Test
    public void newGameStartsInTheFirstTownWithTheFirstQuest() {
        p.start();
        // Leaves the cover with SOFT_RIGHT and confirms; afterwards record 2 starts with -1.
        toCover(Phone.SOFT_RIGHT);
        p.key('5');
        waitFor("play", 300, () -> state() == 30);
        assertEquals("the save was wiped", -1, ((byte[]) p.call(engine(), "accessRecord", 2, null, 1))[0]);
        assertTrue(p.getInt(engine(), "introPhase") >= 0);
        shot("intro");
        // Waits for introPhase -1 before checking city 0, quest 1 and the elder's text.
        waitFor("the intro's end", 400, () -> p.getInt(engine(), "introPhase") == -1);
        p.waitFrames(2);
        assertEquals(0, city());
        assertEquals(1, p.getInt("GameData", "mainQuestProgress"));
        assertTrue(String.join(" ", (String[]) p.get("DialogRenderer", "textBox.lines")).contains("trưởng làng"));
        assertEquals("Trưởng làng", p.get(engine(), "portraitText"));
        shot("first-quest");
        // '5' closes the quest text, emptying the box, and the menu is allowed.
        p.key('5');
        assertEquals(-1, p.getInt("DialogRenderer", "textBox.firstLine"));
        assertTrue((Boolean) p.get(battle(), "menuAllowed"));
    }

    @Test
    public void theHeroMovesAndAKillGivesExperienceSoulsAndAReward() {
        newGame();
        int x = p.getInt("Battle", "hero.posX");
        // Holds '6' for three frames by hand, where key() would release after two.
        p.press('6');
        p.waitFrames(3);
        p.release('6');
        assertTrue(p.getInt("Battle", "hero.posX") > x);
        walkTo('6', 1);
        Object m = monster();
        // With hp 1, progress 2 and questKills 4, one blow kills, counts the fifth kill and ends
        // the quest. Experience one short of levelExp turns that kill into a level-up.
        faceOff(m, 1);
        p.set("GameData", "mainQuestProgress", 2);
        p.set(battle(), "questKills", 4);
        int souls = p.getInt("GameScene", "soulPoints");
        hero()[11] = (short) (p.getInt("Battle", "levelExp") - 1);
        int maxHp = hero()[16];
        p.key('5');
        // Waits for the monster's state to reach 8.
        waitFor("the blow", 20, () -> p.getInt(m, "state") == 8);
        shot("kill");
        assertTrue(p.getInt("GameScene", "soulPoints") > souls);
        assertEquals("the experience made a level", 2, hero()[1]);
        // The level raises hero()[16] and fills hero()[15] up to it.
        assertTrue(hero()[16] > maxHp);
        assertEquals(hero()[16], hero()[15]);
        Object toast = ((Object[]) p.get(battle(), "toasts"))[0];
        assertTrue(String.valueOf(p.get(toast, "text")).length() > 0);
        assertEquals("the fifth kill in the quest's field ends it", 3, p.getInt("GameData", "mainQuestProgress"));
        assertEquals("its reward teaches two skills", 70, screen());
    }

    @Test
    public void monstersComeAndStrikeBackThroughTheDefenceRules() {
        newGame();
        walkTo('6', 1);
        Object m = monster();
        int hp = hero()[15];
        // Stands in city 1 for up to 600 frames until hero()[15] drops.
        waitFor("a blow from a monster", 600, () -> hero()[15] < hp);
        p.key('5');
        shot("struck");
        assertTrue(p.getInt(m, "posX") > 0);
    }

    @Test
    public void walkingOffASideEntersTheNeighbourOrIsBlocked() {
        newGame();
        // Holding '4' for 20 frames leaves city 0 unchanged, while walking right enters city 1
        // near its left edge (x < 60).
        p.press('4');
        p.waitFrames(20);
        p.release('4');
        assertEquals("no neighbour left of the first town", 0, city());
        walkTo('6', 1);
        assertTrue("entered from the left edge", p.getInt("Battle", "hero.posX") < 60);
        assertTrue("the city's banner plays", p.getInt(engine(), "mapFrame") > 0);
        shot("travel");
        // walkTo('2', 2) reaches city 2, and holding '2' for 20 more frames keeps it there.
        walkTo('2', 2);
        p.press('2');
        p.waitFrames(20);
        p.release('2');
        assertEquals("no neighbour above", 2, city());
    }

    @Test
    public void cityMusicFollowsTheHero() {
        // A fresh phone left through the cover with SOFT_LEFT; the track reads 1 at play start and
        // 2 after walking into city 1.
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
        // From city 4, walking right opens screen 120 offering item 5. Declining returns to play,
        // still in city 4.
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

    private int count(int key) {
        return (Integer) p.call("ItemInventory", "getCountOfItem", key);
    }

    @Test
    public void keysInPlayOpenTheMenusUsePotionsAndSwapTheWeapon() {
        newGame();
        // SOFT_LEFT, STAR and POUND each open a screen from play; SOFT_RIGHT closes the system
        // menu, while STAR and POUND close their own screens.
        p.key(Phone.SOFT_LEFT);
        assertEquals(99, screen());
        p.key(Phone.SOFT_RIGHT);
        assertEquals(-10, screen());
        p.key(Phone.STAR);
        assertEquals(-12, screen());
        p.key(Phone.STAR);
        assertEquals(-10, screen());
        p.key(Phone.POUND);
        assertEquals(101, screen());
        p.key(Phone.POUND);
        assertEquals(-10, screen());
        // With hero()[15] at 100 and hero()[13] at 10, '1' and '3' raise both values and bring the
        // counts of items 0 and 3 to 2 and 1.
        hero()[15] = 100;
        hero()[13] = 10;
        p.key('1', '3');
        assertTrue(hero()[15] > 100 && hero()[13] > 10);
        assertEquals(2, count(0));
        assertEquals(1, count(3));
        // Three '1's use the last two of item 0, and the third press finds none.
        p.key('1', '1', '1');
        assertEquals("Không có thuốc máu", p.get("DialogRenderer", "popupText"));
        closePopup();
        // Item 18 is added and '0' puts it in socket slot 0, making statBonuses[15] 1.
        p.call("ItemInventory", "addItem", 18, 1);
        p.key('0');
        assertEquals(18, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[0]));
        assertEquals("an ice sword", 1, ((short[]) p.get("GameScene", "statBonuses"))[15]);
        ((byte[]) p.get("GameScene", "skillLevels"))[4] = 1;
        p.call("GameScene", "refreshStats");
        int mp = hero()[13];
        p.key('7');
        assertTrue("the ice skill costs mana", hero()[13] < mp);
        assertEquals(4, p.getInt(battle(), "attackId"));
    }

    @Test
    public void theSkillsTutorialOpensTheMenuFromPlayAndReachesTheSkills() {
        newGame();
        // Script 0 must reach screen 70 by itself. The loop then answers '5' whenever popupState
        // exceeds 5 until scriptIndex is -1.
        p.call(engine(), "startScript", 0);
        waitFor("the skills screen", 200, () -> screen() == 70);
        waitFor("the tutorial's end", 900, () -> {
            if (p.getInt("DialogRenderer", "popupState") > 5) {
                p.waitFrames(1);
                p.key('5');
            }
            return p.getInt(engine(), "scriptIndex") == -1;
        });
    }

    /** Plays on to the save screen from the system menu and back to play. */
    private void save() {
        // The system menu opens on tab 3 with entry 0 selected, so DOWN and '5' pick entry 1,
        // save.
        p.key(Phone.SOFT_LEFT, Phone.DOWN, '5');
        waitFor("the save screen", 20, () -> screen() == 100 && p.getInt(engine(), "subState") == 2);
        shot("saved");
        p.key('5');
        assertEquals(-10, screen());
    }

    @Test
    public void aSaveIsRestoredByContinue() {
        // Walks to city 1, sets gold, souls, level and items, saves, restarts with the same stores
        // and continues from the cover.
        newGame();
        walkTo('6', 1);
        p.set(engine(), "gold", 777);
        p.set("GameScene", "soulPoints", 55);
        hero()[1] = 3;
        p.call("ItemInventory", "addItem", 7, 4);
        // Ninety more item-25 rows are added; slotCount after the reload must equal the count
        // before the save.
        for (int i = 0; i < 90; i++) {
            p.call("ItemInventory", "addItem", 25, 1);
        }
        int rows = p.getInt("ItemInventory", "slotCount");
        save();
        p.restart();
        toCover(Phone.SOFT_RIGHT);
        p.key('5');
        waitFor("play", 300, () -> state() == 30);
        assertEquals(1, city());
        assertEquals(777, p.getInt(engine(), "gold"));
        assertEquals(55, p.getInt("GameScene", "soulPoints"));
        assertEquals(3, hero()[1]);
        assertEquals(4, count(7));
        assertEquals("ninety more worn-type rows fit the save", rows, p.getInt("ItemInventory", "slotCount"));
        assertEquals(1, p.getInt("GameData", "mainQuestProgress"));
        // Socket slot 0 reads key 19 after the reload.
        assertEquals(19, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[0]));
    }

    @Test
    public void deathWithoutTheFullGameLoadsTheLastSave() {
        newGame();
        walkTo('6', 1);
        // Saves in city 1, walks back to city 0 and zeroes hero()[15]. After hero state 8, the
        // game passes through state 21 back to play in city 1 with hero()[15] equal to hero()[16].
        save();
        walkTo('4', 0);
        hero()[15] = 0;
        waitFor("the hero's fall", 20, () -> p.getInt("Battle", "hero.state") == 8);
        shot("death");
        waitFor("the reload", 300, () -> state() == 21);
        waitFor("play", 300, () -> state() == 30);
        assertEquals(1, city());
        assertEquals(hero()[16], hero()[15]);
    }

    @Test
    public void deathOffersTheReviveWhichTheBillingRefusesThenALaterPaidOneResumes() {
        newGame();
        save();
        byte[] bought = (byte[]) p.get("GameScene", "menuScreen.inventory");
        // inventory[10] at 1 makes death open screen 120 offering item 4.
        bought[10] = 1;
        hero()[15] = 0;
        waitFor("the revive offer", 60, () -> screen() == 120);
        assertEquals(4, p.getInt("GameScene", "menuScreen.pendingItem"));
        shot("revive-offer");
        // The first buy ends at phase 3 while ItemManager.paid is false. After it is set to true,
        // the second buy returns to play with reviveFlag 1.
        buy();
        assertEquals("the billing answers unpaid", 3, p.getInt("GameScene", "menuScreen.phase"));
        p.key(Phone.SOFT_RIGHT);
        p.set("ItemManager", "paid", true);
        buy();
        waitFor("play again", 20, () -> screen() == -10);
        assertEquals(1, p.getInt(battle(), "reviveFlag"));
        assertEquals(hero()[16], hero()[15]);
        p.waitFrames(2);
        // Two frames later, the battle and hero states are both back to 0.
        assertEquals(0, p.getInt("Battle", "battleState"));
        assertEquals(0, p.getInt("Battle", "hero.state"));
    }

    @Test
    public void townPeopleGiveQuestsTheShopForgeAndInlay() {
        newGame();
        // Talking to the elder raises progress to 2 and starts script 2 on screen 82; the loop
        // answers popups until the script ends.
        p.key('5');
        assertEquals("the elder ends the first quest", 2, p.getInt("GameData", "mainQuestProgress"));
        assertEquals(2, p.getInt(engine(), "scriptIndex"));
        assertEquals(82, screen());
        waitFor("the inlay tutorial's end", 600, () -> {
            if (p.getInt("DialogRenderer", "popupState") > 5) {
                p.key('5');
            }
            return p.getInt(engine(), "scriptIndex") == -1;
        });
        assertEquals(-10, screen());
        assertEquals("the tutorial inlaid the gem", 11, ((short[][]) p.get("ItemInventory", "slots"))[0][7]);
        // At 180,190 the merchant offers 5 rows: row 1 is the forge (81), and after backing out,
        // row 0 opens the shop on tab 0.
        p.set("Battle", "hero.posX", 180);
        p.set("Battle", "hero.posY", 190);
        p.key('5');
        assertEquals(5, ((String[]) p.get(engine(), "menuItems")).length);
        shot("merchant");
        p.key(Phone.DOWN, '5');
        assertEquals("the forge", 81, screen());
        p.key(Phone.SOFT_RIGHT);
        p.key('5', '5');
        assertEquals("the shop", 26, screen());
        assertEquals(0, p.getInt("ItemInventory", "currentTab"));
        p.key(Phone.SOFT_RIGHT);
        // At 120,240, talking takes side quest 0 (state 1). Setting objectives[0] to 5 lets the
        // next talk finish it, state 2, adding two of item 2.
        p.set("Battle", "hero.posX", 120);
        p.set("Battle", "hero.posY", 240);
        p.key('5');
        assertEquals("the side quest is taken", 1, ((byte[]) p.get("GameData", "sideQuestStates"))[0]);
        p.key('5', '5', '5');
        ((short[]) p.get(battle(), "objectives"))[0] = 5;
        int potions = count(2);
        p.key('5');
        assertEquals("and finished", 2, ((byte[]) p.get("GameData", "sideQuestStates"))[0]);
        assertEquals(potions + 2, count(2));
    }
}
