import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menus, shops, forge and inlay, reached from play as a player does. */
public class MenuTest extends GameTest {

    /** From play: the system menu, tab, entry, confirm. */
    private void menu(int tab, int entry) {
        p.key(Phone.SOFT_LEFT);
        while (p.getInt(engine(), "cursorX") != tab) {
            p.key(Phone.RIGHT);
        }
        while (p.getInt(engine(), "cursorY") != entry) {
            p.key(Phone.DOWN);
        }
        p.key('5');
    }

    private String popup() {
        return (String) p.get("DialogRenderer", "popupText");
    }

    private int count(int key) {
        return (Integer) p.call("ItemInventory", "getCountBySlot", key);
    }

    private void give(int key, int count) {
        p.call("ItemInventory", "addItem", key, count);
    }

    @Test
    public void systemMenuTabsAndEntries() {
        newGame();
        p.key(Phone.SOFT_LEFT);
        assertEquals(99, screen());
        shot("system-menu");
        p.key(Phone.RIGHT);
        assertEquals("the tabs wrap", 0, p.getInt(engine(), "cursorX"));
        p.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("three entries on the first tab", 0, p.getInt(engine(), "cursorY"));
        p.key(Phone.UP);
        assertEquals(2, p.getInt(engine(), "cursorY"));
        p.key(Phone.LEFT);
        assertEquals(3, p.getInt(engine(), "cursorX"));
        assertEquals("a new tab starts on its first entry", 0, p.getInt(engine(), "cursorY"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(-10, screen());
    }

    @Test
    public void mapShowsTheRegionMovesToNeighboursAndMarksTheQuest() {
        newGame();
        menu(0, 0);
        assertEquals(-12, screen());
        assertEquals(0, p.getInt(engine(), "currentRegion"));
        p.waitFrames(2);
        assertEquals("the first quest's town is marked", 0, p.getInt(engine(), "highlightCity"));
        shot("map");
        p.key('6');
        assertEquals(1, p.getInt(engine(), "currentCity"));
        p.key('4', '4');
        assertEquals("no neighbour on the left", 0, p.getInt(engine(), "currentCity"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }

    @Test
    public void questListMarksDoneQuestsSwitchesAndShowsThePercentage() {
        newGame();
        p.set("GameData", "menuState", 3);
        ((byte[]) p.get("GameData", "cooldownBytes"))[1] = 2;
        menu(0, 1);
        assertEquals(101, screen());
        assertEquals(2, p.getInt(engine(), "cursorY"));
        int mains = ((String[][]) p.get("GameData", "skillInfoTable")).length;
        assertEquals(200 / (mains - 1), p.getInt(engine(), "progressPercent"));
        shot("main-quests");
        p.key('6');
        assertEquals(1, p.getInt(engine(), "cursorX"));
        assertEquals("the taken side quest", 1, ((byte[]) p.get("GameData", "rangeBytes")).length);
        shot("side-quests");
        p.key('4');
        assertEquals(0, p.getInt(engine(), "cursorX"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }

    @Test
    public void helpFromTheSystemMenuIsPagedAndRightSoftReturnsToTheGame() {
        newGame();
        menu(0, 2);
        assertEquals(60, state());
        p.key(Phone.RIGHT);
        assertEquals(1, p.getInt(canvas(), "pageIndex"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(30, state());
        assertEquals(-1, p.getInt("DialogRenderer", "textBox.firstLine"));
    }

    /** Steps the equipment list down to the item named. */
    private void select(String name) {
        while (!name.equals(p.call("ItemInventory", "getSlotName",
                ((byte[]) p.get("ItemInventory", "visibleIndices"))[p.getInt("ItemInventory", "selectedRow")]))) {
            p.key(Phone.DOWN);
        }
        p.waitFrames(2);
    }

    @Test
    public void equipmentRefusesTooHighALevelAndWornItemsAndChangesTheStats() {
        newGame();
        give(25, 1);
        give(26, 1);
        menu(1, 0);
        assertEquals(35, screen());
        p.key('5');
        p.waitFrames(2);
        p.key('5');
        assertEquals("Đã trang bị", popup());
        closePopup();
        p.key(Phone.SOFT_RIGHT, Phone.DOWN, '5');
        assertEquals(1, p.getInt("ItemInventory", "buttonFocus"));
        int maxHp = hero()[16];
        select("Áo da");
        shot("equip-compare");
        assertEquals("the comparison shows the gain", maxHp + 60, ((short[]) p.get("GameScene", "previewStats"))[0]);
        p.key('5');
        assertEquals("Chưa đủ cấp không thể trang bị", popup());
        closePopup();
        p.key(Phone.UP);
        select("Áo vải");
        p.key('5');
        assertEquals(maxHp + 20, hero()[16]);
        assertEquals(25, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[1]));
    }

    @Test
    public void backpackHasFourCategoriesAndUsesAPotionUnlessFull() {
        newGame();
        menu(1, 1);
        assertEquals(25, screen());
        for (int i = 1; i <= 4; i++) {
            p.key(Phone.RIGHT);
            assertEquals(i % 4, p.getInt("ItemInventory", "menuCursor"));
        }
        p.key('5', '5');
        assertEquals("Không sử dụng", popup());
        closePopup();
        assertEquals(3, count(0));
        hero()[15] = 10;
        p.key('5');
        shot("backpack");
        assertTrue(hero()[15] > 10);
        assertEquals(2, count(0));
    }

    @Test
    public void movesListShowsTheWeaponsMoves() {
        newGame();
        menu(2, 0);
        assertEquals(60, screen());
        int moves = ((byte[][]) p.get("GameData", "skillIndexB"))[1].length;
        for (int i = 1; i <= moves; i++) {
            p.key(Phone.RIGHT);
            assertEquals(i % moves, p.getInt(engine(), "cursorX"));
        }
        shot("moves");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }
}
