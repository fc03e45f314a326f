/*
 * Checks engine rules on one game booted once for the whole class. The static Phone is driven to
 * the cover state 60, and its gameEngine is kept. The tests then read data tables, save records,
 * text wrapping and inventory sockets through Phone's get, set and call by member name. Every test
 * shares that running game, so the record test deletes its save before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title screens rest on, checked on the booted game's own objects. */
public class RulesTest {
    private static Phone p = new Phone();
    private static Object engine;

    @BeforeClass
    public static void boot() {
        p.start();
        // Polls for up to 300 frames for state 60 and answers state 9 with the right soft key; if
        // 60 never comes, the loop just ends and the engine is still fetched.
        for (int i = 0; i < 300 && p.getInt(p.current(), "state") != 60; i++) {
            if (p.getInt(p.current(), "state") == 9) {
                p.key(Phone.SOFT_RIGHT);
            }
            p.waitFrames(1);
        }
        engine = p.get(p.current(), "gameEngine");
    }

    @AfterClass
    public static void end() {
        p.stop();
    }

    @Test
    public void readersWalkASectionOfThePackToItsEnd() {
        byte[] data = (byte[]) p.call(engine, "loadDataFile", 8);
        // Reading starts two bytes into file 8 and takes five sections in turn. The second table
        // and the fourth byte run are read only to move readOffset past them, and the first assert
        // needs the reads to end exactly at the file's length.
        p.set(engine, "readOffset", 2);
        byte[][] groups = (byte[][]) p.call(engine, "readByteTable", data);
        p.call(engine, "readByteTable", data);
        int[][] values = (int[][]) p.call(engine, "readIntTable", data);
        p.call(engine, "readBytes", data);
        byte[] levels = (byte[]) p.call(engine, "readBytes", data);
        assertEquals(data.length, p.getInt(engine, "readOffset"));
        assertEquals(groups.length, levels.length);
        assertTrue("experience per level grows", values[0][2] > values[0][1]);
        String[] cities = (String[]) p.call(engine, "loadStrings", "cityname");
        assertEquals("Thanh Sơn", cities[0]);
        assertEquals(cities.length, ((byte[][]) p.get(engine, "mapCoords")).length);
    }

    @Test
    public void recordsReadAbsentThenWhatWasWrittenUntilTheSaveIsDeleted() {
        // Mode 1 reads, and a record never written comes back as -1, -1. Mode 2 writes record 7.
        // Mode 4 on record 0 comes before the read-back, and mode 3 on record 0 makes record 7
        // absent again.
        assertArrayEquals(new byte[] {-1, -1}, (byte[]) p.call(engine, "accessRecord", 7, null, 1));
        p.call(engine, "accessRecord", 7, new byte[] {3, 1, 4}, 2);
        p.call(engine, "accessRecord", 0, null, 4);
        assertArrayEquals(new byte[] {3, 1, 4}, (byte[]) p.call(engine, "accessRecord", 7, null, 1));
        assertArrayEquals("a lower record stays absent", new byte[] {-1, -1}, (byte[]) p.call(engine, "accessRecord", 2, null, 1));
        p.call(engine, "accessRecord", 0, null, 3);
        assertArrayEquals(new byte[] {-1, -1}, (byte[]) p.call(engine, "accessRecord", 7, null, 1));
    }

    @Test
    public void textWrapsWithinTheWidthAtSpacesAndLineBreaksKeepingTheColour() {
        Object box = p.get("DialogRenderer", "textRenderer");
        // Wraps to width 90. #回 ends a line, the #红 and #黑 markers are dropped before the words
        // are compared, and a line that continues a red run must begin with #红 again.
        p.call(box, "setText", "Một hai ba #红bốn năm sáu bảy tám chín mười#回#黑Mới", 90, 4);
        String[] lines = (String[]) p.get(box, "lines");
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], (Integer) p.call("DialogRenderer", "stringWidth", lines[i]) <= 90);
        }
        assertEquals("words stay whole and apart", "Một hai ba bốn năm sáu bảy tám chín mười Mới",
                String.join(" ", lines).replace("#红", "").replace("#黑", ""));
        assertTrue(lines.length >= 4);
        assertTrue("a wrapped red run stays red: " + lines[2], lines[2].startsWith("#红"));
        assertEquals("#黑Mới", lines[lines.length - 1].substring(lines[lines.length - 1].length() - 5));
        assertEquals(14, p.getInt(box, "lineHeight"));
    }

    @Test
    public void aWornRowStaysWornWhenAUsedUpRowIsSortedAway() {
        p.call("ItemInventory", "initSockets");
        p.call("ItemInventory", "addItem", 0, 1);
        p.call("ItemInventory", "addItem", 25, 1);
        // Item 25 is socketed after item 0, and using up item 0 removes that row, so
        // socketSlots[1] must still lead getItemKey to 25.
        p.call("ItemInventory", "socketItemAt", 25, 1);
        p.call("ItemInventory", "consumeItem", 0, 1);
        assertEquals(25, p.call("ItemInventory", "getItemKey", ((int[]) p.get("ItemInventory", "socketSlots"))[1]));
    }
}
