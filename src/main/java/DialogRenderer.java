import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Base of GameScene and ShopMenu: tagged text, the text box, boxes and bars, menu cursor, popups,
 * data readers, save records and number helpers. An instance on its own serves as a text box.
 */
public class DialogRenderer {
    public static Graphics graphics;
    public static int charWidth;
    public short charsPerLine;
    public short lineWidth;
    public byte textLeft;

    /** Colour tags: '#' followed by one of these characters, or by a digit picking the same list. */
    private static final String COLOR_TAGS = "黑白红绿蓝黄紫橙";
    private static final int[] COLORS = {0x000000, 0xffffff, 0xff0000, 0x00a000, 0x0050ff, 0xffd800, 0xa040ff, 0xff8000};

    // the text box
    public static DialogRenderer textBox = new DialogRenderer();
    /** The item and message box of the menu screens. */
    public static DialogRenderer textRenderer = new DialogRenderer();
    /** The popup's own box. */
    public static DialogRenderer popupBox = new DialogRenderer();
    public String[] lines = new String[0];
    public short firstLine = -1;
    public int scrollY;
    public int lineHeight = 14;
    private short scrollPause;
    private boolean scrolledToEnd;

    // menu cursor
    public byte cursorX;
    public byte cursorY;
    public int scrollTop;
    public int frameCount;

    // popups
    public static int popupState;
    public static int popupMode;
    public static String popupText;

    // data and records
    public int readOffset;
    public byte loadStage;
    public RecordStore saveStore;

    private static final Random RANDOM = new Random();

    public DialogRenderer() {
    }

    public final void initFont() {
        charWidth = GameCanvas.font.charWidth('W');
    }

    // ===== text =====

    private static int colorOf(char tag) {
        int i = tag >= '0' && tag <= '9' ? tag - '0' : COLOR_TAGS.indexOf(tag);
        return i < 0 ? -1 : COLORS[i % COLORS.length];
    }

    /** Width in pixels of s without its tags; #空 counts as one blank character. */
    public static int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '#' && i + 1 < s.length()) {
                if (s.charAt(++i) == '空') {
                    w += charWidth;
                }
            } else {
                w += GameCanvas.font.charWidth(c);
            }
        }
        return w;
    }

    /** Styles 1 normal, 2 selected, 4 menu, 6 disabled. */
    public static void drawText(int style, String s, int x, int y, int anchor) {
        graphics.setColor(style == 2 ? 0xffd800 : style == 4 ? 0xffffff : style == 6 ? 0x808080 : 0x000000);
        drawText(graphics, s, x, y, anchor);
    }

    /**
     * Draws s in the current colour with its tags applied. VCENTER, which drawString refuses, is
     * turned into TOP half a line higher; the horizontal anchor is worked out from the width.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= GameCanvas.font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        anchor = (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.LEFT;
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || (s.charAt(i) == '#' && i + 1 < s.length())) {
                String run = s.substring(start, i);
                g.drawString(run, x, y, anchor);
                x += GameCanvas.font.stringWidth(run);
                if (i == s.length()) {
                    return;
                }
                char tag = s.charAt(++i);
                if (tag == '空') {
                    x += charWidth;
                } else if (colorOf(tag) != -1) {
                    g.setColor(colorOf(tag));
                }
                start = i + 1;
            }
        }
    }

    public static void drawItemName(Graphics g, int itemKey, int x, int y, int anchor) {
        drawText(g, ItemInventory.getColoredName(itemKey), x, y, anchor);
    }

    public static void drawSlotName(Graphics g, int slot, int x, int y, int anchor) {
        drawText(g, ItemInventory.getSlotDescription(slot), x, y, anchor);
    }

    /** align 0 left, 1 right; colour 9 plain, 10 raised, 11 lowered/money, 12 white. */
    public static void drawNumber(String s, int x, int y, int align, int color) {
        graphics.setColor(color == 10 ? 0x00a000 : color == 11 ? 0xd04000 : color == 12 ? 0xffffff : 0x000000);
        graphics.drawString(s, x, y - (GameCanvas.font.getHeight() >> 1), Graphics.TOP | (align == 1 ? Graphics.RIGHT : Graphics.LEFT));
    }

    // ===== the text box =====

    /**
     * Wraps text into lines at most width pixels wide and gap + 10 pixels apart, breaking at a
     * space where it can and at #回. A line broken inside a coloured run starts again with that
     * colour's tag.
     */
    public final void setText(String text, int width, int gap) {
        String[] out = new String[64];
        int count = 0;
        StringBuffer line = new StringBuffer();
        String color = "";
        int w = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' && i + 1 < text.length()) {
                char tag = text.charAt(++i);
                if (tag == '回') {
                    out[count++] = line.toString();
                    line = new StringBuffer(color);
                    w = 0;
                    lastSpace = -1;
                    continue;
                }
                line.append(c).append(tag);
                if (tag == '空') {
                    w += charWidth;
                } else {
                    color = "#" + tag;
                }
                continue;
            }
            int cw = GameCanvas.font.charWidth(c);
            if (w + cw > width && line.length() > 0) {
                String rest = "";
                if (c != ' ' && lastSpace > 0) {
                    rest = line.toString().substring(lastSpace + 1);
                    line.setLength(lastSpace);
                }
                out[count++] = line.toString();
                line = new StringBuffer(color).append(rest);
                w = stringWidth(rest);
                lastSpace = -1;
                if (c == ' ') {
                    continue;
                }
            }
            if (c == ' ') {
                lastSpace = line.length();
            }
            line.append(c);
            w += cw;
        }
        out[count++] = line.toString();
        this.lines = new String[count];
        System.arraycopy(out, 0, this.lines, 0, count);
        // ShopMenu pages 7 lines per 154 px with a gap of 12, so a line is 10 px plus the gap.
        this.lineHeight = 10 + gap;
        this.firstLine = 0;
        this.scrollY = 0;
        this.scrollPause = 0;
        this.scrolledToEnd = false;
    }

    /** Draws rows lines from firstLine down from (x, y). */
    public final void draw(Graphics g, int x, int y, int rows) {
        g.setColor(0);
        for (int i = 0; i < rows && firstLine + i < lines.length; i++) {
            drawText(g, lines[firstLine + i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the lines inside a box height pixels tall, moved up by scrollY. With autoScroll, text
     * taller than the box creeps up after a pause, holds at the end, and starts over.
     */
    public final void paintBox(Graphics g, int x, int y, int height, boolean autoScroll) {
        int total = lines.length * lineHeight;
        if (!autoScroll || total <= height) {
            scrolledToEnd = true;
        } else if (scrollPause < 15) {
            scrollPause++;
        } else if (total + scrollY > height) {
            scrollY--;
        } else {
            scrolledToEnd = true;
            if (++scrollPause > 45) {
                scrollY = 0;
                scrollPause = 0;
            }
        }
        g.setClip(0, y, 240, height);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + scrollY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    /** The box has shown all its text at least once. */
    public final boolean isReady() {
        return scrolledToEnd;
    }

    // ===== boxes and bars =====

    public static void drawBox(int x, int y, int w, int h) {
        graphics.setColor(0x1e3a6e);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xc8b060);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void fillBand(int x, int y, int w, int h) {
        graphics.setColor(0x102040);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawNotice(String s) {
        int w = Math.min(220, stringWidth(s) + 20);
        drawBox(120 - (w >> 1), 140, w, 40);
        graphics.setColor(0xffffff);
        drawText(graphics, s, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** A yes/no question: the left soft key answers yes, the right one no. */
    public static void drawDialog(String s) {
        drawNotice(s);
        drawText(4, "Có", 28, 318, Graphics.LEFT | Graphics.BOTTOM);
        drawText(4, "Không", 212, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public static void showHint(String s) {
        fillBand(0, 298, 240, 22);
        graphics.setColor(0xffffff);
        drawText(graphics, s, 120, 309, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawHeader() {
        fillBand(0, 0, 240, 24);
    }

    /** The screen's title bar; frame is the title frame of the same ui sprite. */
    public static void drawTitle(int frame) {
        drawHeader();
        GameScene.uiSprites.drawFrame(graphics, frame, 120, 12, 0);
    }

    public static void drawScrollBar(int x, int y, int w, int h, int pos, int count) {
        graphics.setColor(0x1e3a6e);
        graphics.fillRect(x, y, w, h);
        if (count > 0) {
            graphics.setColor(0xffd800);
            graphics.fillRect(x, y + h * pos / count, w, Math.max(3, h / count));
        }
    }

    public static void drawSpriteAnim() {
        GameScene.effectSprite.update();
        GameScene.effectSprite.paint(graphics);
    }

    // ===== menu cursor =====

    public final void resetCursor() {
        cursorX = 0;
        cursorY = 0;
        scrollTop = 0;
    }

    /** No dialog and no popup over the screen that comes next. */
    public final void resetView() {
        textBox.firstLine = -1;
        popupState = 0;
        popupMode = 0;
    }

    /** Back on the system menu: its first tab and entry, whatever the screen left moved. */
    public final void resetMenuState() {
        resetCursor();
        frameCount = 0;
    }

    /**
     * Left/right step cursorX through xCount entries, up/down cursorY through yCount, both
     * wrapping. keepY 0 puts cursorY back on the first entry when cursorX moves. scrollTop keeps
     * cursorY inside a window of rows entries.
     */
    public final void handleMenuNav(int xCount, int yCount, int sound, int step, int keepY, int rows) {
        byte oldCursorX = cursorX;
        if (stepped(32784)) {
            cursorX = (byte) ((cursorX - step + xCount) % xCount);
        } else if (stepped(65600)) {
            cursorX = (byte) ((cursorX + step) % xCount);
        } else if (yCount > 0 && stepped(8196)) {
            cursorY = (byte) ((cursorY - step + yCount) % yCount);
        } else if (yCount > 0 && stepped(16640)) {
            cursorY = (byte) ((cursorY + step) % yCount);
        }
        if (keepY == 0 && cursorX != oldCursorX) {
            cursorY = 0;
        }
        if (cursorY < scrollTop) {
            scrollTop = cursorY;
        } else if (cursorY >= scrollTop + rows) {
            scrollTop = cursorY - rows + 1;
        }
    }

    /** A held key repeats; a tap shorter than a frame still counts once. */
    private static boolean stepped(int mask) {
        return GameCanvas.isRepeatPressed(mask) || GameCanvas.isPressed(mask);
    }

    // ===== popups =====

    /** mode 0 is a message; a non-zero mode is a question that back cancels. */
    public static void showPopup(String s, int mode) {
        popupText = s;
        popupMode = mode;
        popupState = 1;
    }

    /** Opens the popup over five frames, then keeps drawing it until it is confirmed. */
    public final void paintOverlay() {
        if (popupState == 0) {
            return;
        }
        if (popupState == 1) {
            popupBox.setText(popupText, 196, 6);
        }
        int h = Math.min(popupBox.lines.length, 4) * 16;
        int grow = Math.min(popupState, 5);
        drawBox(10, 160 - (h + 20) * grow / 10, 220, (h + 20) * grow / 5);
        if (popupState > 5) {
            popupBox.paintBox(graphics, 22, 170 - (h + 20) / 2, h, true);
        } else {
            popupState++;
        }
    }

    /**
     * Closes the popup. A question's yes goes back to the screen that asked, whose askConfirm
     * then returns true.
     */
    public final void confirmPopup() {
        popupState = 0;
        if (popupMode == 1) {
            updateMain();
        }
        if (popupState == 0) {
            popupMode = 0;
        }
    }

    public void updateMain() {
    }

    /**
     * The first call asks the question and returns false. Confirming it, or pressing confirm again
     * while it opens, calls the same handler again, and then this returns true.
     */
    public static boolean askConfirm(String question) {
        if (popupMode == 1 && question.equals(popupText)) {
            popupMode = 0;
            popupState = 0;
            return true;
        }
        showPopup(question, 1);
        return false;
    }

    // ===== data =====

    /** The given section (from 1) of the pack "/" + name, with its 2-byte length kept in front. */
    public final byte[] loadResource(String name, int section) {
        try {
            InputStream stream = getClass().getResourceAsStream("/" + name);
            DataInputStream dis = new DataInputStream(stream);
            int length = GameCanvas.toUnsigned(dis.readShort());
            for (int i = 1; i < section; i++) {
                dis.skipBytes(length);
                length = GameCanvas.toUnsigned(dis.readShort());
            }
            byte[] data = new byte[length + 2];
            data[0] = (byte) (length >> 8);
            data[1] = (byte) length;
            dis.readFully(data, 2, length);
            dis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public final String[] loadStrings(String name) {
        this.readOffset = 2;
        return readStrings(loadResource(name, 1));
    }

    /** A block's u16 count. */
    final int readCount(byte[] data) {
        return GameCanvas.toUnsigned(readShort(data));
    }

    private short readShort(byte[] data) {
        readOffset += 2;
        return (short) ((data[readOffset - 2] << 8) | (data[readOffset - 1] & 0xff));
    }

    public final byte[] readBytes(byte[] data) {
        byte[] out = new byte[readCount(data)];
        System.arraycopy(data, readOffset, out, 0, out.length);
        readOffset += out.length;
        return out;
    }

    public final short[] readShorts(byte[] data) {
        short[] out = new short[readCount(data)];
        for (int i = 0; i < out.length; i++) {
            out[i] = readShort(data);
        }
        return out;
    }

    public final byte[][] readByteTable(byte[] data) {
        byte[][] out = new byte[readCount(data)][];
        for (int i = 0; i < out.length; i++) {
            out[i] = readBytes(data);
        }
        return out;
    }

    public final short[][] readShortTable(byte[] data) {
        short[][] out = new short[readCount(data)][];
        for (int i = 0; i < out.length; i++) {
            out[i] = readShorts(data);
        }
        return out;
    }

    public final int[][] readIntTable(byte[] data) {
        int[][] out = new int[readCount(data)][];
        for (int i = 0; i < out.length; i++) {
            out[i] = new int[readCount(data)];
            for (int j = 0; j < out[i].length; j++) {
                out[i][j] = (readShort(data) << 16) | (readShort(data) & 0xffff);
            }
        }
        return out;
    }

    public final String[] readStrings(byte[] data) {
        String[] out = new String[readCount(data)];
        for (int i = 0; i < out.length; i++) {
            int length = readCount(data);
            try {
                out[i] = new String(data, readOffset, length, "UTF-8");
            } catch (Exception e) {
                out[i] = "";
            }
            readOffset += length;
        }
        return out;
    }

    public final String[][] readStringTable(byte[] data) {
        String[][] out = new String[readCount(data)][];
        for (int i = 0; i < out.length; i++) {
            out[i] = readStrings(data);
        }
        return out;
    }

    // ===== records =====

    /**
     * mode 1 reads record recordId (an absent record reads as {-1, -1}), 2 writes it, 3 deletes
     * the whole save, 4 closes the store. The store stays open in saveStore between calls.
     */
    public final byte[] accessRecord(int recordId, byte[] data, int mode) {
        try {
            if (mode == 4 || mode == 3) {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                    saveStore = null;
                }
                if (mode == 3) {
                    RecordStore.deleteRecordStore("arpgSave");
                }
                return null;
            }
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("arpgSave", true);
            }
            while (saveStore.getNextRecordID() <= recordId) {
                saveStore.addRecord(null, 0, 0);
            }
            if (mode == 2) {
                saveStore.setRecord(recordId, data, 0, data.length);
                return null;
            }
            byte[] record = saveStore.getRecord(recordId);
            if (record != null && record.length > 0) {
                return record;
            }
        } catch (Exception e) {
            // a missing store or record reads as absent
        }
        return new byte[] {-1, -1};
    }

    // ===== numbers =====

    public static int random(int n) {
        return (RANDOM.nextInt() >>> 1) % n;
    }

    /** a..b inclusive. */
    public static int random(int a, int b) {
        return a + random(b - a + 1);
    }

    public static boolean chance(int percent) {
        return random(100) < percent;
    }

    public static int percent(int a, int b) {
        return a * b / 100;
    }

    public static int approach(int cur, int target, int step) {
        return cur < target ? Math.min(cur + step, target) : Math.max(cur - step, target);
    }

    public static short[] concat(short[] a, short[] b) {
        short[] out = new short[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static short[] subArray(short[] a, int from, int to) {
        short[] out = new short[to - from];
        System.arraycopy(a, from, out, 0, out.length);
        return out;
    }

    public static int[] copyInts(int[] a) {
        int[] out = new int[a.length];
        System.arraycopy(a, 0, out, 0, a.length);
        return out;
    }

    public static byte[] toBytes(short[] a) {
        byte[] out = new byte[a.length * 2];
        for (int i = 0; i < a.length; i++) {
            out[i * 2] = (byte) (a[i] >> 8);
            out[i * 2 + 1] = (byte) a[i];
        }
        return out;
    }

    public static short[] toShorts(byte[] a) {
        short[] out = new short[a.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((a[i * 2] << 8) | (a[i * 2 + 1] & 0xff));
        }
        return out;
    }
}
