/*
 * Holds a fixed 120-row inventory in static tables and drives the menus that list, trade and
 * socket its items. Each row of slots is a short array whose first three fields are item key,
 * count and socket index, followed by effect id/value pairs. Item facts such as name, price or
 * level come from per-key arrays indexed by that key. addItem and reduceCount change rows, and an
 * emptied row triggers compactSlots, which sorts it to the end and rebuilds the socket map and
 * filtered list. Input helpers move shared cursor fields that the draw methods read, and
 * saveState/loadState serialise the used rows.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemInventory {
    public static String[] names;
    public static String[] descriptions;

    public static byte[] slotTypes;
    public static byte[] prices;
    public static byte[] stackLimits;
    /**
     * Per-key cost; getPrice returns it as is and getCostInUnits divides it by ten.
     */
    public static short[] costs;
    public static byte[] requiredLevels;
    /**
     * Per-key index into both qualityColors and qualityNames, which are parallel six-entry tables.
     */
    public static byte[] qualityIndices;
    public static final int[] qualityColors = { 0, 5701474, 61695, 16733669, 16359727, 16728385 };

    public static final String[] qualityNames = { "#\u9ed1", "#\u7eff", "#\u84dd", "#\u7d2b", "#\u6a59", "#\u7ea2" };
    /**
     * One row per inventory place: [0] item key or -1 when empty, [1] count, [2] socket index or
     * -1, then effect id/value pairs from index 3 on. Rows can grow, because base effects and
     * rolled sockets are appended by array concatenation.
     */
    public static short[][] slots;
    public static byte slotCount;
    public static final byte[][] groupIndices = { { 3 }, { 4, 5, 6 }, { 0 }, { 1, 2 }, { 1, 2, 3, 4, 5, 6 } };
    public static final byte[][] pairGroupIndices = { { 0 }, { 1 } };
    public static final byte[][] altGroupIndices = { { 5 }, { 6 } };
    /**
     * Row numbers of the used slots whose slot type passes the current filter; only the first
     * visibleCount entries are valid.
     */
    public static byte[] visibleIndices;
    public static byte visibleCount;
    /**
     * Filter array last used to build visibleIndices; drawList compares it by reference, so a
     * different array object forces a re-filter.
     */
    public static byte[] listItems;
    /**
     * Maps each of the four sockets to the inventory row placed in it, or -1; rebuilt from every
     * row's [2] field by initSockets.
     */
    public static int[] socketSlots;

    /**
     * x,y pairs for the four sockets, read as socketCoords[2i] and socketCoords[2i + 1].
     */
    public static final short[] socketCoords = {
            29, 40,
            29, 77,
            184, 40,
            184, 77
    };
    public static byte tradeQuantity = 0;
    public static byte currentTab;
    public static int tradeTotal;
    public static int extraIndex;
    public static int focusIndex;
    public static int quantityCursor;
    public static byte buttonFocus;
    public static final String[] effectNames = { "M\u00e1u +", "T\u1ea5n c\u00f4ng v\u1eadt l\u00fd +", "Mana +",
            "T\u1ea5n c\u00f4ng +", "Crit +", "Ph\u00f2ng th\u1ee7 +", "M\u00e1u l\u1edbn nh\u1ea5t +",
            "Mana l\u1edbn nh\u00e2t +", "", "", "",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<C\u00f4n l\u00f4n chu linh s\u01a1n>#\u9ed1V\u0169 kh\u00ed t\u0103ng 10% s\u00e1t th\u01b0\u01a1ng",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<X\u00edch \u0111\u1ebf h\u1ecfa th\u1ea1ch>#\u9ed120% g\u00e2y b\u1ecfng cho \u0111\u1ed1i ph\u01b0\u01a1ng",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<H\u1eafc th\u1ee7y tr\u1ea1ch y\u00eau nh\u00e3n>#\u9ed110%g\u00e2y \u0111\u1ed9c",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<Ki\u1ebfn trung l\u1ee5c \u00e2m>#\u9ed1 15% Crit ",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<H\u00e0n tinh th\u1ea1ch>#\u9ed120% l\u00e0m ch\u1eadm \u0111\u1ed1i ph\u01b0\u01a1ng",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<Y\u00eau huy\u1ebft th\u1ea1ch>#\u9ed1Bi\u1ebfn 5% damage t\u1ea5n c\u00f4ng th\u00e0nh m\u00e1u",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<Thi\u1ebft th\u1ea1ch>#\u9ed110% ph\u00f2ng th\u1ee7",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<Mithril cao c\u1ea5p>#\u9ed15% t\u1ec9 l\u1ec7 ch\u1ed1ng s\u00e1t th\u01b0\u01a1ng 90%",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<Thu\u1ed1c Lingshi> #\u9ed1Gi\u1ea3m 20% ch\u1ea5n th\u01b0\u01a1ng",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<B\u1ea1o t\u00e2m thu\u1eadt>#\u9ed15s t\u0103ng 5 \u0111i\u1ec3m hp",
            "#\u56de#\u7ea2#\u7a7a#\u7a7a<C\u1ed1t nhu\u1ec7 ki\u1ebfm>#\u9ed1Ph\u1ee5c h\u1ed3i 20% damage" };
    public static int menuCursor;
    public static int selectedRow;
    public static int scrollTop;
    public static int selectedSlot = -1;
    public static int hoveredSlot = -1;
    /**
     * Per-key effect id/value pairs, appended to a new row for slot types 0 to 2 and used directly
     * for tooltips.
     */
    public static short[][] baseEffects;
    public static byte[][] extraGroups;
    public static final byte[] mpPotionIds = { 3, 4, 5 };
    public static final byte[] hpPotionIds = { 0, 1, 2 };
    /**
     * Item-key lists per tab; currentTab picks the list and selectedRow the entry within it.
     */
    public static byte[][] tabItemLists;

    /**
     * Must run before any other slot access; it allocates all 120 rows as three-field arrays with
     * empty key and no socket, leaving counts at zero.
     */
    public static final void initSlots() {
        visibleIndices = new byte[120];
        slots = new short[120][3];

        for (int i = 0; i < 120; i++) {
            slots[i][0] = -1;
            slots[i][2] = -1;
        }
    }

    public static final String getName(int index) {
        if (index == -1) {
            return "";
        }

        return names[index];
    }

    public static final String getColoredName(int itemKey) {
        if (itemKey == -1) {
            return "";
        }

        return new StringBuffer().append(qualityNames[qualityIndices[itemKey]]).append(names[itemKey]).toString();
    }

    public static final int getQualityColor(int itemKey) {
        if (itemKey == -1) {
            return 0x00000000;
        }

        return qualityColors[qualityIndices[itemKey]];
    }

    /**
     * Rows shorter than seven fields use the item's own quality colour; longer rows pick the
     * colour by the number of extra pairs past index 7, so a nine-field row gets qualityColors[1].
     */
    public static final int getQualityValue(int slot) {
        if (slots[slot].length < 7) {
            return getQualityColor(getItemKey(slot));
        }

        return qualityColors[(slots[slot].length - 7) / 2];
    }

    public static final String getDescription(int itemKey) {
        return descriptions[itemKey];
    }

    public static final int getSlotType(int itemKey) {
        return slotTypes[itemKey];
    }

    public static final int getBasePrice(int itemKey) {
        if (itemKey == -1) {
            return 1000;
        }

        return prices[itemKey];
    }

    public static final int getStackLimit(int index) {
        return stackLimits[index];
    }

    public static final int getPrice(int itemKey) {
        return costs[itemKey];
    }

    public static final int getCostInUnits(int index) {
        return costs[index] / 10;
    }

    public static final int getCostOfSlot(int slot) {
        return getCostInUnits(getItemKey(slot));
    }

    public static final int getCount(int slot) {
        return slots[slot][1];
    }

    public static final int getCountOfItem(int itemKey) {
        return getCount(findSlotOf(itemKey));
    }

    public static final int getItemKey(int slot) {
        return slots[slot][0];
    }

    public static final int getItemKeyAlias(int slot) {
        return getItemKey(slot);
    }

    public static final int getSlotTypeOfSlot(int slot) {
        int itemKey = getItemKey(slot);
        return getSlotType(itemKey);
    }

    /**
     * For equipment the name gets a "+level" suffix, where level counts the pairs past index 7; an
     * eleven-field row gives level 2 and "+2", a seven-field row no suffix.
     */
    public static final String getSlotName(int slot) {
        int itemKey = getItemKey(slot);

        if (!isEquipmentId(itemKey)) {
            return getName(getItemKey(slot));
        }

        int level = (slots[slot].length - 7) / 2;

        if (level == 0) {
            return names[itemKey];
        }

        return new StringBuffer().append(names[itemKey]).append("+").append(level).toString();
    }

    public static final String getSlotDescription(int slot) {
        int itemKey = getItemKey(slot);

        if (!isEquipmentId(itemKey)) {
            return getColoredName(getItemKey(slot));
        }

        int level = (slots[slot].length - 7) / 2;

        if (level == 0) {
            // Here the quality tag comes from that level rather than from qualityIndices, so an
            // unupgraded equipment piece always uses the first tag.
            return new StringBuffer().append(qualityNames[level]).append(names[itemKey]).toString();
        }

        return new StringBuffer().append(qualityNames[level]).append(names[itemKey]).append("+").append(level)
                .toString();
    }

    /**
     * Keys 25 to 30 inclusive; subtracting 25 gives the row in GameData.socketChances used by
     * rollExtraSlots.
     */
    public static final boolean isEquipmentId(int itemKey) {
        return itemKey >= 25 && itemKey <= 30;
    }

    /**
     * Scans the row's id/value pairs from index 3 and returns the value of the first pair with
     * that id, or 0 when none matches.
     */
    public static final int findEffectValue(int slot, int effectId) {
        for (int i = 3; i < slots[slot].length; i += 2) {
            if (slots[slot][i] == effectId) {
                return slots[slot][i + 1];
            }
        }

        return 0;
    }

    public static final int findBaseEffectValue(int itemKey, int effectId) {
        for (int i = 0; i < baseEffects[itemKey].length; i += 2) {
            if (baseEffects[itemKey][i] == effectId) {
                return baseEffects[itemKey][i + 1];
            }
        }

        return 0;
    }

    public static final String buildTooltip(int itemKey) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getDescription(itemKey));
        for (int i = 0; i < baseEffects[itemKey].length; i += 2) {
            appendEffect(buffer, baseEffects[itemKey], i);
        }

        return buffer.toString();
    }

    /**
     * Writes one id/value pair as text: id -1 marks an empty socket and gets a fixed label; ids 0
     * to 7 append their name plus the numeric value, and 6 and 7 also add a percent sign. Higher
     * ids append only their name, which is blank for 8 to 10.
     */
    public static final void appendEffect(StringBuffer buffer, short[] effects, int index) {
        if (effects[index] == -1) {
            buffer.append("#\u56de#\u7ea2#\u7a7a#\u7a7a<C\u00f3 th\u1ec3 kh\u1ea3m>");
        } else if (!effectNames[effects[index]].equals("")) {
            buffer.append(effectNames[effects[index]]);
        }

        if (effects[index] < 8 && effects[index] >= 0) {
            buffer.append(effects[index + 1]);

            if (effects[index] == 6 || effects[index] == 7) {
                buffer.append('%');
            }
        }
    }

    public static final String buildFullDescription(int slotIndex) {
        // Only rows below slotCount count as filled; anything else yields an empty string.
        if (slotIndex < slotCount && slotIndex != -1) {
            if (slots[slotIndex].length <= 3) {
                return getDescription(getItemKey(slotIndex));
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append(getDescription(getItemKey(slotIndex)));
                // Pairs at indices 3 to 6 are the item's base effects; the colour tag after them
                // sets apart the pairs from index 7 onward.
                for (int j = 3; j < 7 && j < slots[slotIndex].length; j += 2) {
                    appendEffect(buffer, slots[slotIndex], j);
                }
                buffer.append("#\u7eff");
                for (int j = 7; j < slots[slotIndex].length; j += 2) {
                    // Ids 11 and 17 add a bonus figure that GameScene.percent derives from the
                    // value at index 4 and 10, shown before the extra effects are listed.
                    switch (slots[slotIndex][j]) {
                    case 11:
                        buffer.append(new StringBuffer().append("+").append(GameScene.percent(slots[slotIndex][4], 10))
                                .toString());
                        break;
                    case 17:
                        buffer.append(new StringBuffer().append("+").append(GameScene.percent(slots[slotIndex][4], 10))
                                .toString());
                        break;
                    }
                }
                buffer.append("#\u9ed1");
                for (int j = 7; j < slots[slotIndex].length; j += 2) {
                    appendEffect(buffer, slots[slotIndex], j);
                }
                return buffer.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * Returns the row used, or -1 when the inventory is full or the stack would exceed its limit.
     * Every call clears pendingRefresh, so a caller wanting sockets rolled must set it again
     * before each add.
     */
    public static final int addItem(int itemIndex, int count) {
        int slot;

        // items with a stack limit of one always take a new slot
        if (getStackLimit(itemIndex) == 1) {
            slot = placeItem(slotCount, itemIndex, count);
        } else {
            // findSlotOf yields slotCount when the item is absent, so a new item lands in the
            // first unused row.
            slot = findSlotOf(itemIndex);
            slot = placeItem(slot, itemIndex, count);
        }

        Battle.onInventoryChanged();
        pendingRefresh = false;

        return slot;
    }

    /**
     * A row holding key -1 is filled as a new entry; an occupied row just grows by count if the
     * stack limit allows, otherwise nothing changes. Key and count are narrowed through byte, so
     * values past 127 wrap.
     */
    private static int placeItem(int slotIndex, int itemIndex, int count) {
        if (slotIndex >= 120) {
            return -1;
        } else if (slots[slotIndex][0] == -1) {
            slots[slotIndex][0] = (short) (byte) itemIndex;
            slots[slotIndex][1] = (short) (byte) count;
            // Base effects and sockets are appended before slotCount grows, so the row already has
            // its full layout when the list refreshes.
            slots[slotIndex] = mergeBaseEffects(itemIndex, slots[slotIndex]);
            rollExtraSlots(slotIndex);
            slotCount++;
            resetSelection();
            refreshVisible();
            return slotIndex;
        } else if (slots[slotIndex][1] + count > getStackLimit(getItemKey(slotIndex))) {
            return -1;
        } else {
            slots[slotIndex][1] += count;
            return slotIndex;
        }
    }

    /**
     * Only slot types 0, 1 and 2 carry their base effects inside the row; other items keep the
     * three-field layout.
     */
    public static final short[] mergeBaseEffects(int itemKey, short[] slotData) {
        switch (getSlotType(itemKey)) {
        case 0:
        case 1:
        case 2:
            return GameScene.concat(slotData, baseEffects[itemKey]);
        default:
            return slotData;
        }
    }

    /**
     * Runs only while pendingRefresh is set. For equipment it draws 0 to 99 and finds the first
     * threshold in the item's socketChances row above that roll; the index of that threshold is
     * the number of empty (-1, 0) socket pairs appended. With a row of {50, 80, 100} and a roll of
     * 65, index 1 matches and one socket is added; if no threshold exceeds the roll, none are.
     */
    public static final void rollExtraSlots(int slot) {
        if (!pendingRefresh) {
            return;
        }

        int itemKey = getItemKey(slot);
        if (isEquipmentId(itemKey)) {
            int roll = GameScene.random(100);
            int groupIndex = itemKey - 25;

            for (int i = 0; i < GameData.socketChances[groupIndex].length; i++) {
                if (roll < GameData.socketChances[groupIndex][i]) {
                    for (int j = 0; j < i; j++) {
                        slots[slot] = GameScene.concat(slots[slot], new short[] {
                                -1, 0
                        });
                    }

                    return;
                }
            }
        }
    }

    public static boolean pendingRefresh = false;

    /**
     * Counts pairs past the first seven fields; an eleven-field row gives 2.
     */
    public static final int getEffectCount(int slot) {
        return (slots[slot].length - 7) / 2;
    }

    /**
     * Slot types 0 and 1 return the row's own pairs from index 3 on, including rolled sockets;
     * other types return the shared base table for the key.
     */
    public static final short[] getEffectList(int slot) {
        switch (getSlotTypeOfSlot(slot)) {
        case 0:
        case 1:
            return GameScene.subArray(slots[slot], 3, slots[slot].length);
        default:
            return baseEffects[getItemKey(slot)];
        }
    }

    public static final boolean consumeItem(int itemIndex, int count) {
        int slot = findSlotOf(itemIndex);
        return reduceCount(slot, count);
    }

    /**
     * Fails without change when the row holds fewer than amount. On reaching zero the row is
     * marked empty and compacted before slotCount drops, so the sort still sees the emptied row
     * and moves it past the used ones.
     */
    public static final boolean reduceCount(int slot, int amount) {
        if (slots[slot][1] >= amount) {
            slots[slot][1] -= amount;

            if (slots[slot][1] == 0) {
                slots[slot][0] = -1;
                slots[slot][2] = -1;
                compactSlots();
                slotCount--;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the row from its key, count and socket fields plus the new key's base effects, so
     * any earlier effect pairs and rolled sockets are dropped.
     */
    public static final void setItemId(int slot, int value) {
        slots[slot][0] = (short) value;
        slots[slot] = mergeBaseEffects(value, new short[] {
                slots[slot][0], slots[slot][1], slots[slot][2]
        });
    }

    /**
     * Linear search over used rows; when absent it returns slotCount, the first unused row, which
     * callers treat as the place for a new entry.
     */
    public static final int findSlotOf(int itemIndex) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i][0] == itemIndex) {
                return i;
            }
        }

        return slotCount;
    }

    /**
     * Each used row is added at most once, because the inner loop stops at the first matching
     * type.
     */
    public static final void filterVisible(byte[] itemTypes) {
        visibleCount = 0;

        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < itemTypes.length; j++) {
                if (slots[i][0] == -1 || getSlotType(slots[i][0]) != itemTypes[j]) {
                    continue;
                }

                visibleIndices[visibleCount++] = (byte) i;
                break;
            }
        }
    }

    public static final void resetSelection() {
        selectedSlot = -1;
        hoveredSlot = -1;
    }

    /**
     * Order matters: the sort moves rows, so the socket map and visible list must be rebuilt
     * afterwards from the new positions.
     */
    public static final void compactSlots() {
        resetSelection();
        sortSlots();
        initSockets();
        refreshVisible();
    }

    public static final void refreshVisible() {
        if (listItems != null && visibleIndices != null) {
            filterVisible(listItems);
        }
    }

    /**
     * Bubble sort by base price with an early exit after a pass with no swaps. Empty rows report
     * 1000, above any byte price, so they sink to the end.
     */
    private static void sortSlots() {
        boolean hasSwap = false;

        for (int i = 1; i < slotCount; i++) {
            boolean noSwap = true;

            for (int j = 0; j < slotCount - i; j++) {
                if (getBasePrice(slots[j][0]) > getBasePrice(slots[j + 1][0])) {
                    short[] temp = slots[j];

                    slots[j] = slots[j + 1];
                    slots[j + 1] = temp;
                    noSwap = false;
                }
            }

            if (noSwap) {
                return;
            }
        }
    }

    /**
     * Draws at most maxRows rows from scrollTop, each 32 pixels below the last, starting at y 200;
     * the selected row gets a marker frame.
     */
    public static final void drawList(Graphics g, byte[] filter, int maxRows) {
        if (listItems != filter) {
            listItems = filter;
            filterVisible(listItems);
        }

        int row = 0;

        for (int i = scrollTop; i < visibleCount && i < scrollTop + maxRows; i++) {
            drawItemRow(g, visibleIndices[i], 200 + 32 * row, i == selectedRow);
            row++;
        }
    }

    private static void drawItemRow(Graphics g, int slotIndex, int y, boolean selected) {
        drawSocketItem(g, slotIndex, 41, y, true);
        GameScene.drawSlotName(g, slotIndex, 120, y + 12, 3);

        if (selected) {
            GameScene.uiSprites.drawFrame(g, 17, 190, y + 12, 0);
        }
    }

    public static final void drawSellList(Graphics g, byte[] filter, int maxRows) {
        if (listItems != filter) {
            listItems = filter;
            filterVisible(listItems);
        }

        int row = 0;

        for (int i = scrollTop; i < visibleCount && i < scrollTop + maxRows; i++) {
            drawSellRow(g, visibleIndices[i], 95 + 32 * row, i == selectedRow);
            row++;
        }
    }

    private static void drawSellRow(Graphics g, int slotIndex, int y, boolean selected) {
        drawSocketItem(g, slotIndex, 11, y - 10, true);
        GameScene.drawSlotName(g, slotIndex, 105, y, 3);
        g.setColor(0);
        GameScene.drawText(g, String.valueOf(getCount(slotIndex)), 170, y, 6);
        GameScene.drawText(g, "\u00d7", 170, y, 10);

        if (selected) {
            GameScene.uiSprites.drawFrame(g, 17, 190, y, 0);
        }
    }

    public static final byte[] getCurrentTabItems() {
        return tabItemLists[currentTab];
    }

    public static final byte getSelectedTabItem() {
        return tabItemLists[currentTab][selectedRow];
    }

    public static final void drawIconList(Graphics g, byte[] items, int maxRows) {
        int row = 0;

        for (int i = scrollTop; i < items.length && i < scrollTop + maxRows; i++) {
            drawIconRow(g, items[i], 95 + 32 * row, i == selectedRow);
            row++;
        }
    }

    private static void drawIconRow(Graphics g, int itemIndex, int y, boolean selected) {
        GameScene.iconSprites.drawFrame(g, itemIndex, 11, y - 10, 0);
        GameScene.drawItemName(g, itemIndex, 110, y, 3);
        g.setColor(0);
        GameScene.drawText(g, String.valueOf(getPrice(itemIndex)), 166, y, 3);

        if (selected) {
            GameScene.uiSprites.drawFrame(g, 17, 190, y, 0);
        }
    }

    public static final byte moveSelection(int maxFocus, int pageSize) {
        return navigate(maxFocus, visibleCount, pageSize);
    }

    /**
     * The first two key masks cycle menuCursor through 0 to maxFocus - 1 with wrap-around and
     * reset the list position; the other two move selectedRow, shifting scrollTop so the row stays
     * within a pageSize window. With pageSize 3, five items, scrollTop 0 and row 2, moving down
     * makes scrollTop 1 and row 3. Returns -1 when none of these keys was pressed, else 0.
     */
    public static final byte navigate(int maxFocus, int itemCount, int pageSize) {
        byte state = 0;

        if (GameCanvas.isRepeatPressed(65600) && maxFocus > 1) {
            if (menuCursor < maxFocus - 1) {
                menuCursor++;
                resetCursor();
            } else {
                menuCursor = 0;
                resetCursor();
            }
        } else if (GameCanvas.isRepeatPressed(32784) && maxFocus > 1) {
            if (menuCursor > 0) {
                menuCursor--;
                resetCursor();
            } else {
                menuCursor = maxFocus - 1;
                resetCursor();
            }
        } else if (GameCanvas.isRepeatPressed(8196)) {
            if (scrollTop > 0) {
                if (selectedRow > scrollTop) {
                    selectedRow--;
                } else {
                    scrollTop--;
                    selectedRow--;
                }
            } else if (selectedRow > 0) {
                selectedRow--;
            }
        } else if (GameCanvas.isRepeatPressed(16640)) {
            if (scrollTop + pageSize < itemCount) {
                if (selectedRow < scrollTop + pageSize - 1) {
                    selectedRow++;
                } else {
                    scrollTop++;
                    selectedRow++;
                }
            } else if (selectedRow < itemCount - 1) {
                selectedRow++;
            }

            // Pulls the selection back to the last item if the list is now shorter than the
            // current row.
            if (selectedRow >= itemCount && itemCount > 0) {
                selectedRow = itemCount - 1;
                scrollTop = Math.max(0, itemCount - pageSize);
            }
        } else {
            state = -1;
        }

        return state;
    }

    public static final void resetCursor() {
        scrollTop = 0;
        selectedRow = 0;
        resetSelection();
    }

    public static final void stepQuantity(int maxQuantity) {
        if (GameCanvas.isRepeatPressed(65600)) {
            // quantityCursor is 1-based, running 1..maxQuantity and wrapping at both ends.
            if (++quantityCursor > maxQuantity) {
                quantityCursor = 1;
            }
        } else if (GameCanvas.isRepeatPressed(32784)) {
            if (--quantityCursor < 1) {
                quantityCursor = maxQuantity;
            }
        }
    }

    /**
     * Steps tradeQuantity through stepQuantity and stores it back as a byte.
     */
    public static final void changeQuantity(int max) {
        quantityCursor = tradeQuantity;
        stepQuantity(max);
        tradeQuantity = (byte) quantityCursor;
    }

    /**
     * Shared read/write position for readShort and writeShort; callers reset it to 0 before
     * starting a buffer.
     */
    public static int bufferPos = 0;

    /**
     * Reads a big-endian short at bufferPos and advances it by two; the masks stop sign extension
     * of the low byte.
     */
    public static final short readShort(byte[] data) {
        return (short) ((data[bufferPos++] & 0xFF) << 8 | data[bufferPos++] & 0xFF);
    }

    public static final void writeShort(byte[] data, int value) {
        data[bufferPos++] = (byte) (value >> 8 & 0xFF);
        data[bufferPos++] = (byte) (value >> 0 & 0xFF);
    }

    public static final byte[] saveState() {
        // Layout is one slot-count byte, then for each row a length byte followed by that many
        // big-endian shorts; e.g. a 7-field row takes 15 bytes. The buffer is sized to the rows,
        // with one spare byte so that loadState can always read its first two.
        int size = 2;
        for (int i = 0; i < slotCount; i++) {
            size += 1 + 2 * slots[i].length;
        }
        byte[] data = new byte[size];
        bufferPos = 0;

        data[bufferPos++] = slotCount;
        for (int i = 0; i < slotCount; i++) {
            data[bufferPos++] = (byte) slots[i].length;

            for (int j = 0; j < slots[i].length; j++) {
                writeShort(data, slots[i][j]);
            }
        }

        return data;
    }

    public static final void loadState(byte[] data) {
        // A buffer starting with two -1 bytes leaves the inventory as it is.
        if (data[0] == -1 && data[1] == -1) {
            return;
        }

        bufferPos = 0;
        slotCount = data[bufferPos++];
        for (int i = 0; i < slotCount; i++) {
            // Each row is sized from its length byte, so rows keep the extra pairs they had when
            // saved; rows past slotCount are left unchanged.
            slots[i] = new short[data[bufferPos++]];

            for (int j = 0; j < slots[i].length; j++) {
                slots[i][j] = readShort(data);
            }
        }
    }

    public static byte actionState;

    /**
     * The first mask switches focus between the first pair of sockets and socket 2; the next two
     * cycle through 0 to 3 with wrap-around. Confirm sets actionState to 1 and resets the list
     * cursors for the item picker.
     */
    public static final void handleButtonInput() {
        if (GameCanvas.isRepeatPressed(98384)) {
            if (buttonFocus <= 1) {
                buttonFocus = 2;
            } else {
                buttonFocus = 0;
            }
        } else if (GameCanvas.isRepeatPressed(8196)) {
            buttonFocus--;

            if (buttonFocus < 0) {
                buttonFocus = 3;
            }
        } else if (GameCanvas.isRepeatPressed(16640)) {
            buttonFocus++;

            if (buttonFocus > 3) {
                buttonFocus = 0;
            }
        } else if (GameCanvas.isPressed(393248)) {
            actionState = 1;
            resetIndices();
        }
    }

    public static final void resetIndices() {
        menuCursor = 0;
        selectedRow = 0;
        scrollTop = 0;
        focusIndex = 0;
    }

    /**
     * Confirm places the selected visible item into the focused socket and returns true; cancel
     * only clears actionState. Otherwise the list scrolls with a single menu focus and a three-row
     * page.
     */
    public static final boolean handleConfirm() {
        if (GameCanvas.isPressed(393248) && visibleCount > 0) {
            socketItem(visibleIndices[selectedRow], buttonFocus);
            actionState = 0;
            return true;
        } else if (GameCanvas.isPressed(524288)) {
            actionState = 0;
        } else {
            moveSelection(1, 3);
        }
        return false;
    }

    public static final boolean meetsRequiredLevel(int heroLevel) {
        return visibleCount > 0 && heroLevel >= getRequiredLevel(visibleIndices[selectedRow]);
    }

    public static final int getRequiredLevel(int slot) {
        return requiredLevels[getItemKey(slot)];
    }

    public static final int getRequiredLevelById(int itemKey) {
        return requiredLevels[itemKey];
    }

    public static final void initSockets() {
        socketSlots = new int[] {
                -1, -1, -1, -1
        };

        for (int i = 0; i < slotCount; i++) {
            // A row's [2] field names its socket, so the map always reflects the rows' own
            // markers.
            if (slots[i].length > 2 && slots[i][2] != -1) {
                socketSlots[slots[i][2]] = i;
            }
        }
    }

    /**
     * Clears the marker of any item already in that socket before placing the new one, so two rows
     * never claim the same socket through it.
     */
    public static final void socketItem(int slot, int socketIndex) {
        if (socketSlots[socketIndex] != -1) {
            slots[socketSlots[socketIndex]][2] = -1;
        }

        slots[slot][2] = (short) socketIndex;
        socketSlots[socketIndex] = slot;
    }

    public static final void socketItemAt(int itemKey, int socketIndex) {
        int slot = findSlotOf(itemKey);
        socketItem(slot, socketIndex);
    }

    public static final void drawSockets(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (socketSlots[i] != -1) {
                drawSocketItem(g, socketSlots[i], socketCoords[i << 1], socketCoords[(i << 1) + 1], false);
            }

            if (i == buttonFocus) {
                GameScene.uiSprites.drawFrame(g, 17, socketCoords[i << 1] + 20, socketCoords[(i << 1) + 1] + 10, 0);
            }
        }
    }

    /**
     * Derived from the key of the item in socket 0, minus 18; an empty socket 0 gives 0.
     */
    public static final byte getSocketLevel() {
        return socketSlots[0] == -1 ? 0 : (byte) (getItemKey(socketSlots[0]) - 18);
    }

    public static final void drawSocketItem(Graphics g, int slot, int x, int y, boolean markSocketed) {
        GameScene.iconSprites.drawFrame(g, getItemKeyAlias(slot), x, y, 0);

        if (markSocketed && slots[slot][2] != -1) {
            GameScene.uiSprites.drawFrame(g, 28, x + 20, y + 22, 0);
        }
    }

    /**
     * Keys 0 to 2 restore HP and 3 to 5 restore MP; each passes its base amount and statBonuses[9]
     * plus 100 to GameScene.percent. Any other key does nothing and returns false.
     */
    public static final boolean useBuffItem(Unit unit, int itemIndex) {
        switch (itemIndex) {
        case 0:
            return Battle.restoreHp(unit, GameScene.percent(25, GameScene.statBonuses[9] + 100), false);
        case 1:
            return Battle.restoreHp(unit, GameScene.percent(40, GameScene.statBonuses[9] + 100), false);
        case 2:
            return Battle.restoreHp(unit, GameScene.percent(65, GameScene.statBonuses[9] + 100), false);
        case 3:
            return Battle.restoreMp(unit, GameScene.percent(25, GameScene.statBonuses[9] + 100), false);
        case 4:
            return Battle.restoreMp(unit, GameScene.percent(40, GameScene.statBonuses[9] + 100), false);
        case 5:
            return Battle.restoreMp(unit, GameScene.percent(65, GameScene.statBonuses[9] + 100), false);
        }
        return false;
    }

    /**
     * Tries the ids in array order, so the lowest-listed potion held is used first; one unit is
     * removed whatever useBuffItem returns. Gives the id used, or -1 when none is held.
     */
    private static int useFirstAvailable(Unit unit, byte[] itemIds) {
        for (int i = 0; i < itemIds.length; i++) {
            int slot = findSlotOf(itemIds[i]);

            if (getCount(slot) > 0) {
                useBuffItem(unit, itemIds[i]);
                reduceCount(slot, 1);
                return itemIds[i];
            }
        }

        return -1;
    }

    public static final int useMpPotion(Unit unit) {
        return useFirstAvailable(unit, mpPotionIds);
    }

    public static final int useHpPotion(Unit unit) {
        return useFirstAvailable(unit, hpPotionIds);
    }
}
