/**
 * The worn set: sockets hold row indices, and rows move when the inventory is sorted.
 */
public final class EquipSet {

    /**
     * Rebuilds the sockets from the rows that wear them, and points each entry of slots that still
     * held the old socket value at its row again; an entry changed for a preview is kept.
     */
    public static void prepare(int[] slots) {
        int[] worn = ItemInventory.socketSlots;
        ItemInventory.initSockets();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == worn[i]) {
                slots[i] = ItemInventory.socketSlots[i];
            }
        }
    }
}
