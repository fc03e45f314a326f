/*
 * Plays the title screens from a fresh p.start() in each test, pressing keys and reading canvas
 * and engine members by name. Most tests reach the cover through toCover, then move the cursor
 * with moveTo and press 5 on an entry. The states waited on are 9 for the sound question, 60 for
 * the cover, 98 for paused, 21 for the tip, 30 for play and 20 for the erase question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The title screens, as a new player goes through them. */
public class TitleTest extends GameTest {

    private int cursor() {
        return p.getInt(engine(), "cursorX");
    }

    private void moveTo(int entry) {
        // Right wraps after 6, so any entry from 0 to 6 is reached; any other value never returns.
        while (cursor() != entry) {
            p.key(Phone.RIGHT);
        }
    }

    @Test
    public void bootAsksForSoundThenShowsTheCover() {
        p.start();
        waitFor("the sound question", 80, () -> state() == 9);
        assertEquals("Mở âm thanh?", p.get(canvas(), "message"));
        p.waitFrames(2);
        shot("sound-question");
        // Answers no, so sound stays off. The loading bar in state 10 may already be gone by the
        // next check, so 60 is accepted too.
        p.key(Phone.SOFT_RIGHT);
        assertFalse((Boolean) p.get(canvas(), "soundEnabled"));
        waitFor("the loading bar", 20, () -> state() == 10 || state() == 60);
        shot("loading");
        waitFor("the cover", 200, () -> state() == 60);
        waitFor("the prompt", 60, () -> (Boolean) p.get(canvas(), "promptShown"));
        assertFalse((Boolean) p.get(canvas(), "readyToContinue"));
        p.key('5');
        assertTrue((Boolean) p.get(canvas(), "readyToContinue"));
        shot("cover-menu");
    }

    @Test
    public void coverMenuStartsOnNewGameAndDrawsContinueDisabled() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        // With no save the cursor starts on entry 1, new game; entry 0, continue, is drawn greyed.
        assertEquals(1, cursor());
        assertEquals(7, ((String[]) p.get(engine(), "menuItems")).length);
        assertEquals("Trung tâm trò chơi", ((String[]) p.get(engine(), "menuItems"))[2]);
        p.key(Phone.LEFT);
        assertEquals(0, cursor());
        p.waitFrames(2);
        BufferedImage s = p.screen();
        boolean grey = false;
        // Two frames after the move, a band 240 wide at y 290 to 309 is scanned for one 0x808080
        // pixel, with alpha masked off.
        for (int x = 0; x < 240 && !grey; x++) {
            for (int y = 290; y < 310; y++) {
                grey |= (s.getRGB(x, y) & 0xffffff) == 0x808080;
            }
        }
        assertTrue("continue is drawn in the disabled colour", grey);
        p.key(Phone.LEFT);
        assertEquals("left wraps to the last entry", 6, cursor());
        p.key(Phone.RIGHT);
        assertEquals(0, cursor());
    }

    @Test
    public void soundEntrySwitchesLabelAndMusic() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        moveTo(3);
        // The first press turns sound off on both the canvas and soundManager; the second turns it
        // on and starts track 0.
        p.key('5');
        assertFalse((Boolean) p.get(canvas(), "soundEnabled"));
        assertFalse((Boolean) p.get(canvas(), "soundManager.enabled"));
        assertEquals("tắt", p.call(p.get(canvas(), "soundManager"), "stateLabel", false));
        shot("sound-off");
        p.key('5');
        assertTrue((Boolean) p.get(canvas(), "soundEnabled"));
        assertEquals(0, p.getInt(canvas(), "soundManager.currentTrack"));
        assertTrue((Boolean) p.get(canvas(), "soundManager.enabled"));
    }

    @Test
    public void helpAndAboutArePagedAndRightSoftReturns() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        moveTo(4);
        p.key('5');
        int lines = ((String[]) p.get("DialogRenderer", "textBox.lines")).length;
        int pages = (lines + 10) / 11;
        assertTrue("help needs more than one page", pages > 1);
        p.waitFrames(2);
        assertEquals(pages, p.getInt(canvas(), "pageCount"));
        shot("help-1");
        for (int i = 1; i < pages; i++) {
            p.key(Phone.RIGHT);
            assertEquals(i, p.getInt(canvas(), "pageIndex"));
            assertEquals(i * 11, p.getInt("DialogRenderer", "textBox.firstLine"));
        }
        shot("help-last");
        p.key(Phone.RIGHT);
        assertEquals("right from the last page wraps", 0, p.getInt(canvas(), "pageIndex"));
        p.key(Phone.LEFT);
        assertEquals("left from the first page wraps", pages - 1, p.getInt(canvas(), "pageIndex"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(0, p.getInt(canvas(), "subState"));
        // Back on the cover the cursor is still on 4, so right and 5 open entry 5 as subState 4.
        p.key(Phone.RIGHT, '5');
        assertEquals(4, p.getInt(canvas(), "subState"));
        shot("about");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(0, p.getInt(canvas(), "subState"));
    }

    @Test
    public void gameCentreOpensItsUrlAndEnds() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        moveTo(2);
        // Entry 2 opens its address and destroys the game at once; exit on entry 6 opens nothing.
        p.key('5');
        assertEquals("http://localhost/gamecenter", p.lastUrl);
        assertTrue(p.destroyed);
    }

    @Test
    public void exitEnds() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        moveTo(6);
        p.key('5');
        p.waitFrames(3);
        assertNull(p.lastUrl);
        assertTrue(p.destroyed);
    }

    @Test
    public void promoCyclesMovesReturnsAndOpensItsLink() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(7, p.getInt(canvas(), "subState"));
        shot("promo");
        waitFor("the next promo by itself", 60, () -> p.getInt(canvas(), "promoIndex") == 1);
        // The promo has moved to 1 by itself. Two rights go to 2 and then wrap to 0, so there are
        // three promos, and left from 0 gives 2.
        p.key(Phone.RIGHT, Phone.RIGHT);
        assertEquals("right wraps after the third", 0, p.getInt(canvas(), "promoIndex"));
        p.key(Phone.LEFT);
        assertEquals(2, p.getInt(canvas(), "promoIndex"));
        p.key(Phone.SOFT_RIGHT);
        assertEquals(0, p.getInt(canvas(), "subState"));
        // After returning, right soft and 5 open the promo link and end the game.
        p.key(Phone.SOFT_RIGHT, '5');
        assertTrue(p.lastUrl.startsWith("http://promo.exampleSERVICE_ID_1&"));
        assertTrue(p.lastUrl.endsWith("&series=N73"));
        assertTrue(p.destroyed);
    }

    @Test
    public void hidingPausesAndZeroResumes() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        // Hiding pauses into 98, where 5 is ignored and only 0 resumes.
        p.call(canvas(), "hideNotify");
        p.waitFrames(2);
        assertEquals(98, state());
        shot("paused");
        p.key('5');
        assertEquals("only 0 resumes", 98, state());
        p.key('0');
        assertEquals(60, state());
    }

    @Test
    public void newGameShowsATipAndLoads() {
        p.start();
        toCover(Phone.SOFT_LEFT);
        p.key('5');
        assertEquals(21, state());
        assertTrue(((Object[]) p.get(canvas(), "tipLines")).length > 0);
        shot("tip");
        waitFor("play", 300, () -> state() == 30);
    }

    @Test
    public void newGameOverASaveAsksFirstAndRightSoftReturns() {
        p.start();
        // Stores a five-byte record 2, calls mode 4 on record 0 and restarts, so the boot finds a
        // save and puts the cursor on continue.
        p.call(engine(), "accessRecord", 2, new byte[] {0, 0, 40, 0, 100}, 2);
        p.call(engine(), "accessRecord", 0, null, 4);
        p.restart();
        toCover(Phone.SOFT_LEFT);
        assertEquals("with a save the cursor starts on continue", 0, cursor());
        // New game over a save asks first in state 20; the right soft key declines and returns to
        // the cover with the cursor on 0.
        p.key(Phone.RIGHT, '5');
        assertEquals(20, state());
        assertEquals("Lưu trữ sẽ bị xóa, OK?", p.get(canvas(), "message"));
        shot("erase-question");
        p.key(Phone.SOFT_RIGHT);
        assertEquals(60, state());
        assertEquals(0, cursor());
    }
}
