/*
 * Drives the game's menus, shops, forge and inlay with Phone key presses, then reads and writes
 * game fields by reflection to set up each case and check the result. Each test starts from
 * newGame and reaches its screen either through the menu helper or by talking to the first town's
 * merchant. It then asserts on screen ids, cursor fields, popup text and item counts. The helpers
 * menu, select, merchant and closePopup rely on Phone.key waiting frames after each release, so an
 * assertion right after a key sees the state that key produced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menus, shops, forge and inlay, reached from play as a player does. */
public class MenuTest extends GameTest {

    /** From play: the system menu, tab, entry, confirm. */
    private void menu(int tab, int entry) {
        // Opens the system menu from play; both cursor loops below assume this menu is now
        // current.
        p.key(Phone.SOFT_LEFT);
        // Steps right until the engine's cursorX equals the tab; tabs wrap, so the loop ends for
        // any existing tab whatever tab the menu opens on.
        while (p.getInt(engine(), "cursorX") != tab) {
            p.key(Phone.RIGHT);
        }
        // Entry second: a tab change resets cursorY to 0, so choosing the tab first keeps this
        // loop counting from the first entry.
        while (p.getInt(engine(), "cursorY") != entry) {
            p.key(Phone.DOWN);
        }
        // '5' confirms the highlighted entry.
        p.key('5');
    }

    /**
     * Text of the open popup, read from the static DialogRenderer field.
     */
    private String popup() {
        return (String) p.get("DialogRenderer", "popupText");
    }

    /**
     * How many of an item key are held, through the inventory's static getCountOfItem.
     */
    private int count(int key) {
        return (Integer) p.call("ItemInventory", "getCountOfItem", key);
    }

    /**
     * Puts items straight into the inventory, with no shop or reward in between.
     */
    private void give(int key, int count) {
        p.call("ItemInventory", "addItem", key, count);
    }

    @Test
    public void systemMenuTabsAndEntries() {
        newGame();
        // SOFT_LEFT in play opens the system menu, which reports screen 99.
        p.key(Phone.SOFT_LEFT);
        assertEquals(99, screen());
        shot("system-menu");
        // RIGHT from the opening tab reads 0 and LEFT from 0 later reads 3. So there are four
        // tabs, the menu opens on tab 3, and moves wrap at both ends.
        p.key(Phone.RIGHT);
        assertEquals("the tabs wrap", 0, p.getInt(engine(), "cursorX"));
        // Three DOWNs from entry 0 come back to 0, so the first tab has three entries; UP from 0
        // then wraps to 2.
        p.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("three entries on the first tab", 0, p.getInt(engine(), "cursorY"));
        p.key(Phone.UP);
        assertEquals(2, p.getInt(engine(), "cursorY"));
        p.key(Phone.LEFT);
        assertEquals(3, p.getInt(engine(), "cursorX"));
        assertEquals("a new tab starts on its first entry", 0, p.getInt(engine(), "cursorY"));
        // SOFT_RIGHT leaves the menu for play, screen -10.
        p.key(Phone.SOFT_RIGHT);
        assertEquals(-10, screen());
    }

    @Test
    public void mapShowsTheRegionMovesToNeighboursAndMarksTheQuest() {
        newGame();
        // Tab 0, entry 0 is the map, screen -12, opened on region 0.
        menu(0, 0);
        assertEquals(-12, screen());
        assertEquals(0, p.getInt(engine(), "currentRegion"));
        // Two frames let the map mark the current quest's city before highlightCity is read.
        p.waitFrames(2);
        assertEquals("the first quest's town is marked", 0, p.getInt(engine(), "highlightCity"));
        shot("map");
        // Scans the 16-pixel band y 280..295 over the full 240-pixel width for any pixel that is
        // black once alpha is masked off. One such pixel is taken as the caption being drawn.
        java.awt.image.BufferedImage screen = p.screen();
        boolean caption = false;
        for (int y = 280; y < 296; y++) {
            for (int x = 0; x < 240; x++) {
                caption |= (screen.getRGB(x, y) & 0xffffff) == 0;
            }
        }
        assertTrue("the region and city caption shows under the map", caption);
        // '6' moves to the city on the right, 1; two '4's go back to 0 and then stay there, as
        // city 0 has nothing to its left.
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
        // Progress 3 and side quest 1 set to state 2 give the list finished quests to mark. On
        // opening, the cursor sits on row 2.
        p.set("GameData", "mainQuestProgress", 3);
        ((byte[]) p.get("GameData", "sideQuestStates"))[1] = 2;
        menu(0, 1);
        assertEquals(101, screen());
        assertEquals(2, p.getInt(engine(), "cursorY"));
        int mains = ((String[][]) p.get("GameData", "mainQuests")).length;
        // Integer division that must match the engine exactly: for example, 9 main quests give 200
        // / 8 = 25.
        assertEquals(200 / (mains - 1), p.getInt(engine(), "progressPercent"));
        shot("main-quests");
        // '6' switches to the side-quest column, where only the side quest changed above counts as
        // taken.
        p.key('6');
        assertEquals(1, p.getInt(engine(), "cursorX"));
        assertEquals("the taken side quest", 1, ((byte[]) p.get("GameData", "takenSideQuestStates")).length);
        shot("side-quests");
        p.key('4');
        assertEquals(0, p.getInt(engine(), "cursorX"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }

    @Test
    public void helpFromTheSystemMenuIsPagedAndRightSoftReturnsToTheGame() {
        newGame();
        // Tab 0, entry 2 is help: the game state becomes 60 rather than the menu screen changing,
        // and its pages are counted on the canvas.
        menu(0, 2);
        assertEquals(60, state());
        p.key(Phone.RIGHT);
        assertEquals(1, p.getInt(canvas(), "pageIndex"));
        // SOFT_RIGHT goes straight back to play, state 30, with the text box emptied (firstLine
        // -1).
        p.key(Phone.SOFT_RIGHT);
        assertEquals(30, state());
        assertEquals(-1, p.getInt("DialogRenderer", "textBox.firstLine"));
    }

    /** Steps the equipment list down to the item named. */
    private void select(String name) {
        // Maps the selected row through visibleIndices to a slot and reads that slot's name with
        // getSlotName, stepping DOWN until it matches. A name that no visible row carries keeps
        // this loop going.
        while (!name.equals(p.call("ItemInventory", "getSlotName",
                ((byte[]) p.get("ItemInventory", "visibleIndices"))[p.getInt("ItemInventory", "selectedRow")]))) {
            p.key(Phone.DOWN);
        }
        // Two more frames let the comparison preview follow the new row.
        p.waitFrames(2);
    }

    @Test
    public void equipmentRefusesTooHighALevelAndWornItemsAndChangesTheStats() {
        newGame();
        // Key 25 later lands in socket slot 1 when the row named "Áo vải" is equipped, so that row
        // is this item.
        give(25, 1);
        give(26, 1);
        // Tab 1, entry 0 is equipment, screen 35; the confirms that follow, with a wait between
        // them, produce the popup checked next.
        menu(1, 0);
        assertEquals(35, screen());
        p.key('5');
        p.waitFrames(2);
        p.key('5');
        closePopup("Đã trang bị");
        // Back out, move down and confirm, which leaves buttonFocus on 1.
        p.key(Phone.SOFT_RIGHT, Phone.DOWN, '5');
        assertEquals(1, p.getInt("ItemInventory", "buttonFocus"));
        // Kept so that later stats are checked as offsets from it.
        int maxHp = hero()[16];
        select("Áo da");
        shot("equip-compare");
        // previewStats[0] shows what hero()[16] would become: 60 above the current value for this
        // row, which is then refused for its level.
        assertEquals("the comparison shows the gain", maxHp + 60, ((short[]) p.get("GameScene", "previewStats"))[0]);
        p.key('5');
        closePopup("Chưa đủ cấp không thể trang bị");
        // select only moves down, so the cursor first goes back up past the cheaper row.
        p.key(Phone.UP);
        select("Áo vải");
        p.key('5');
        // Equipping really adds 20 to hero()[16] and puts key 25 in socket slot 1.
        assertEquals(maxHp + 20, hero()[16]);
        assertEquals(25, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[1]));
    }

    @Test
    public void backpackHasFourCategoriesAndUsesAPotionUnlessFull() {
        newGame();
        // Tab 1, entry 1 is the backpack, screen 25; four RIGHTs visit categories 1, 2 and 3 and
        // wrap to 0, hence i % 4.
        menu(1, 1);
        assertEquals(25, screen());
        for (int i = 1; i <= 4; i++) {
            p.key(Phone.RIGHT);
            assertEquals(i % 4, p.getInt("ItemInventory", "menuCursor"));
        }
        // With hero()[15] untouched, the potion is refused and count(0) stays at 3.
        p.key('5', '5');
        closePopup("Không sử dụng");
        assertEquals(3, count(0));
        // Dropping hero()[15] to 10 lets the next confirm use a potion: the value rises and the
        // count goes from 3 to 2.
        hero()[15] = 10;
        p.key('5');
        shot("backpack");
        assertTrue(hero()[15] > 10);
        assertEquals(2, count(0));
    }

    @Test
    public void movesListShowsTheWeaponsMoves() {
        newGame();
        // Tab 2, entry 0 lists the moves of weaponMoves[1]; RIGHT cycles through that many and
        // wraps to 0.
        menu(2, 0);
        assertEquals(60, screen());
        int moves = ((byte[][]) p.get("GameData", "weaponMoves"))[1].length;
        for (int i = 1; i <= moves; i++) {
            p.key(Phone.RIGHT);
            assertEquals(i % moves, p.getInt(engine(), "cursorX"));
        }
        shot("moves");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }

    /** Checks the popup's text, then closes it: OK to a message, yes to a question. */
    private void closePopup(String text) {
        // Fails on any other text before closing through the base class's closePopup().
        assertEquals(text, popup());
        closePopup();
    }

    @Test
    public void skillsRiseToLevelThreeForSoulsAndRefuseOtherwise() {
        newGame();
        // skillLevels is the game's own array, so these writes take effect: skill 0 at level 1 and
        // skill 2 at level 3.
        byte[] levels = (byte[]) p.get("GameScene", "skillLevels");
        levels[0] = 1;
        levels[2] = 3;
        menu(2, 1);
        assertEquals(70, screen());
        // The first confirm is refused for the hero's level. After hero()[1] is set to 20, the
        // refusal is for souls instead, and the screen stays 70 while inventory slot 10 is 0.
        p.key('5');
        closePopup("Không đủ cấp");
        hero()[1] = 20;
        p.key('5');
        closePopup("Linh hồn của bạn không đủ!");
        assertEquals("the paid souls wait for the full game", 70, screen());
        p.set("GameScene", "soulPoints", 1000);
        p.key('5');
        closePopup("Nâng cấp kỹ năng?");
        // Each upgrade is a question answered yes, then one more popup closed after it.
        assertEquals(2, levels[0]);
        closePopup();
        p.key('5');
        closePopup("Nâng cấp kỹ năng?");
        assertEquals(3, levels[0]);
        // Two upgrades cost 150 and then 400 souls: 1000 - 150 - 400 = 450 remain.
        assertEquals(1000 - 150 - 400, p.getInt("GameScene", "soulPoints"));
        closePopup();
        shot("skills");
        // Skill 2, already at 3, is refused as full.
        p.key(Phone.RIGHT, Phone.RIGHT, '5');
        closePopup("Hạng mục đã đầy!");
        // Skill 3 has level 0, so confirming opens no popup and popupState is still 0 six frames
        // later.
        p.key(Phone.RIGHT, '5');
        p.waitFrames(6);
        assertEquals("a skill not learned ignores confirm", 0, p.getInt("DialogRenderer", "popupState"));
        // With souls at 0 but inventory[10] at 1, upgrading skill 1 opens screen 120 offering item
        // 1 instead of refusing.
        p.set("GameScene", "soulPoints", 0);
        levels[1] = 1;
        ((byte[]) p.get("GameScene", "menuScreen.inventory"))[10] = 1;
        p.key(Phone.LEFT, Phone.LEFT, '5');
        assertEquals("with the full game the souls item is offered", 120, screen());
        assertEquals(1, p.getInt("GameScene", "menuScreen.pendingItem"));
    }

    @Test
    public void portableShopBuysAndSellsByQuantity() {
        newGame();
        // Item 25 is socketed at slot 1, so the shop has a worn item to refuse selling.
        give(25, 1);
        p.call("ItemInventory", "socketItemAt", 25, 1);
        p.set(engine(), "gold", 100);
        // Tab 3, entry 0 is the portable shop, opened on tab 15; the potion is that tab's first
        // item.
        menu(3, 0);
        assertEquals(26, screen());
        assertEquals(15, p.getInt("ItemInventory", "currentTab"));
        int potion = ((byte[][]) p.get("ItemInventory", "tabItemLists"))[15][0];
        int price = (Integer) p.call("ItemInventory", "getPrice", potion);
        int had = count(potion);
        // Confirm opens the quantity, and two RIGHTs raise it from 1 to 3.
        p.key('5', Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, p.getInt("ItemInventory", "tradeQuantity"));
        shot("shop-quantity");
        // At 100 gold, 3 potions are refused; with 1000 gold they cost 3 * price, for example 850
        // left at price 50.
        p.key('5');
        closePopup("Bạn không đủ tiền!");
        p.set(engine(), "gold", 1000);
        p.key('5');
        assertEquals(1000 - 3 * price, p.getInt(engine(), "gold"));
        assertEquals(had + 3, count(potion));
        closePopup();
        // RIGHT to selling, confirm, RIGHT to quantity 2, confirm. Each potion sells for price /
        // 10 in integer division, so at price 25 the gold gains 2 * 2 = 4 and the count falls by
        // 2.
        p.key(Phone.RIGHT, '5', Phone.RIGHT, '5');
        assertEquals(1000 - 3 * price + 2 * (price / 10), p.getInt(engine(), "gold"));
        assertEquals(had + 1, count(potion));
        // Two DOWNs reach the socketed item 25, which cannot be sold.
        p.key(Phone.DOWN, Phone.DOWN, '5');
        closePopup("Đang trang bị không thể bán");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(99, screen());
    }

    @Test
    public void saveWritesAndIsRefusedWhilePlayForbidsIt() {
        newGame();
        // With the battle's menuAllowed false, tab 3, entry 1 (save) only shows a popup and the
        // menu stays at 99.
        p.set(battle(), "menuAllowed", false);
        menu(3, 1);
        assertEquals("Không có lưu trữ", popup());
        assertEquals(99, screen());
        closePopup();
        p.key(Phone.SOFT_RIGHT);
        p.set(battle(), "menuAllowed", true);
        menu(3, 1);
        // Saving is done once subState reaches 2; record 2 then starts with byte 0, whereas a
        // wiped save reads -1.
        waitFor("the save screen", 20, () -> screen() == 100 && p.getInt(engine(), "subState") == 2);
        shot("save");
        assertEquals(0, ((byte[]) p.call(engine(), "accessRecord", 2, null, 1))[0]);
        p.key('5');
        assertEquals(-10, screen());
    }

    @Test
    public void soundEntrySwitchesItsLabel() {
        newGame();
        menu(3, 2);
        // The sound label lives in menuItems[3][2] and flips when the entry is confirmed.
        assertEquals("Âm thanh:bật", ((String[][]) p.get("GameData", "menuItems"))[3][2]);
        p.key('5');
        assertEquals("Âm thanh:tắt", ((String[][]) p.get("GameData", "menuItems"))[3][2]);
    }

    @Test
    public void backToTheTitleAsksFirst() {
        newGame();
        // Tab 3, entry 3 asks first; answering yes reaches state 60 and leaves no battle object.
        menu(3, 3);
        assertEquals(99, screen());
        closePopup("Xóa bản lưu trước đó, tiếp tục ?");
        waitFor("the cover", 100, () -> state() == 60);
        assertEquals(null, battle());
    }

    /** Talks to the first town's merchant and picks a choice. */
    private void merchant(int choice) {
        // Quest progress 2 and position 180,190 place the hero so that '5' talks to the first
        // town's merchant.
        p.set("GameData", "mainQuestProgress", 2);
        p.set("Battle", "hero.posX", 180);
        p.set("Battle", "hero.posY", 190);
        p.key('5');
        // choice DOWNs pick the row, and '5' confirms it.
        for (int i = 0; i < choice; i++) {
            p.key(Phone.DOWN);
        }
        p.key('5');
    }

    @Test
    public void forgeNeedsSoulsLevelAndMaterialsThenUpgradesTheWeapon() {
        newGame();
        // Row 1 is the forge, screen 81, and '5' chooses the first recipe.
        merchant(1);
        assertEquals(81, screen());
        p.key('5');
        shot("forge");
        // Each confirm is refused for the next unmet need, in order: souls, then level, then
        // materials.
        p.key('5');
        closePopup("Linh hồn của bạn không đủ!");
        p.set("GameScene", "soulPoints", 500);
        p.key('5');
        closePopup("Không đủ cấp !");
        hero()[1] = 8;
        p.key('5');
        closePopup("Không đủ nguyên liệu!");
        // Three of item 6 and two of item 12 make up the materials.
        give(6, 3);
        give(12, 2);
        // Back out and confirm twice to reach the warning. Answering yes puts key 21 in socket
        // slot 0, costs 200 souls (500 to 300) and uses all the materials.
        p.key(Phone.SOFT_RIGHT, '5', '5');
        closePopup("Chắc chắn? phần đá gốc sẽ bị mất");
        assertEquals(21, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[0]));
        assertEquals(300, p.getInt("GameScene", "soulPoints"));
        assertEquals(0, count(6) + count(12));
    }

    @Test
    public void forgeTutorialPlaysThrough() {
        newGame();
        // Script 1 opens the forge. The loop answers '5' whenever popupState exceeds 5 until
        // scriptIndex is -1, after which keys must be enabled again.
        p.call(engine(), "startScript", 1);
        p.waitFrames(2);
        assertEquals(81, screen());
        waitFor("the forge tutorial's end", 600, () -> {
            if (p.getInt("DialogRenderer", "popupState") > 5) {
                p.waitFrames(1);
                p.key('5');
            }
            return p.getInt(engine(), "scriptIndex") == -1;
        });
        assertTrue((Boolean) p.get("GameCanvas", "keysEnabled"));
    }

    @Test
    public void inlayPutsAGemIntoASocketAndRefusesItemsWithout() {
        newGame();
        // Merchant row 3 opens screen 82, where confirming first asks for a socket on the
        // equipment, and backing out returns to play.
        give(31, 1);
        give(25, 1);
        merchant(3);
        assertEquals(82, screen());
        p.key('5');
        closePopup("Hãy chọn lỗ trên thiết bị");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(-10, screen());
        // Row 2 and two confirms reach the gem list. Answering yes to the question writes 11 into
        // slots[0][7] and uses up gem 31.
        merchant(2);
        p.key('5', '5');
        shot("inlay-gems");
        p.key('5');
        closePopup("Xác nhận khảm nạm?");
        assertEquals(11, ((short[][]) p.get("ItemInventory", "slots"))[0][7]);
        assertEquals(0, count(31));
    }

    @Test
    public void paidShopPagesWaitsAndFailsUnpaidAndRefusesTheCounterItem() {
        newGame();
        // SOFT_RIGHT in play opens the paid shop, screen 120.
        p.key(Phone.SOFT_RIGHT);
        assertEquals(120, screen());
        shot("paid-shop");
        // Fewer than four lines, none of them a single character, shows the text was wrapped at
        // spaces.
        String[] lines = (String[]) p.get("DialogRenderer", "textBox.lines");
        assertTrue("the first item's text wraps at words, not letters", lines.length < 4);
        for (String line : lines) {
            assertTrue(line, line.length() > 1);
        }
        // Four DOWNs wrap back to row 0, so there are four items.
        p.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the four items wrap", 0, p.getInt("GameScene", "menuScreen.cursor"));
        // Buying through the base class helper ends at phase 3 with inventory[0] still 0, since
        // nothing was paid.
        buy();
        assertEquals(3, p.getInt("GameScene", "menuScreen.phase"));
        assertEquals(0, ((byte[]) p.get("GameScene", "menuScreen.inventory"))[0]);
        p.key(Phone.SOFT_RIGHT, Phone.UP);
        assertEquals(3, p.getInt("GameScene", "menuScreen.cursor"));
        buy();
        // The item on row 3, reached with UP from 0, is refused with this popup.
        closePopup("Tiêu hao ít hơn 0 VND, không thể sử dụng");
        // Up to five SOFT_RIGHTs page back, stopping as soon as the screen leaves 120.
        for (int i = 0; i < 5 && screen() == 120; i++) {
            p.key(Phone.SOFT_RIGHT);
        }
        assertEquals("back pages back, then returns to play", -10, screen());
    }
}
