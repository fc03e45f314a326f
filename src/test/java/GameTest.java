import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;

/** Common steps of the game tests: boot to the cover, wait for a condition, look at fields. */
public abstract class GameTest {
    protected final Phone p = new Phone();

    @After
    public void end() {
        p.stop();
    }

    protected Object canvas() {
        return p.current();
    }

    protected Object engine() {
        return p.get(canvas(), "gameEngine");
    }

    protected int state() {
        return p.getInt(canvas(), "state");
    }

    protected int screen() {
        return p.getInt("GameScene", "screenState");
    }

    /** Waits up to frames frames for the condition. */
    protected void waitFor(String what, int frames, BooleanSupplier done) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
            p.waitFrames(1);
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** Logo, the sound question answered with key, the loading bar, the cover with its menu shown. */
    protected void toCover(int key) {
        waitFor("the sound question", 80, () -> state() == 9);
        p.key(key);
        waitFor("the cover", 200, () -> state() == 60);
        waitFor("the prompt", 60, () -> (Boolean) p.get(canvas(), "promptShown"));
        p.key('5');
        waitFor("the menu", 10, () -> (Boolean) p.get(canvas(), "readyToContinue"));
    }

    /** A new game up to the first quest's words, closed: the hero stands in the first town. */
    protected void newGame() {
        p.start();
        toCover(Phone.SOFT_RIGHT);
        p.key('5');
        waitFor("play", 300, () -> state() == 30);
        waitFor("the intro's end", 400, () -> p.getInt(engine(), "introPhase") == -1);
        p.waitFrames(2);
        p.key('5');
    }

    protected Object battle() {
        return p.get(engine(), "player");
    }

    protected short[] hero() {
        return (short[]) p.get("Battle", "hero.stats");
    }

    /** Holds key until the hero has entered city (or frames run out). */
    protected void walkTo(int key, int city) {
        p.press(key);
        waitFor("city " + city, 150, () -> p.getInt(battle(), "cityId") == city);
        p.release(key);
        p.waitFrames(2);
    }

    /** The first monster alive on the field, waiting for one to come. */
    protected Object monster() {
        Object[] found = new Object[1];
        waitFor("a monster", 300, () -> {
            for (Object m : (Object[]) p.get(battle(), "monsters")) {
                if (m != null && p.getInt(m, "state") != 8) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** In the paid shop: pages through the item's text, then asks to buy it. */
    protected void buy() {
        while (p.getInt("GameScene", "menuScreen.pageCount") > p.getInt("GameScene", "menuScreen.page")) {
            p.key(Phone.SOFT_LEFT);
        }
        p.key(Phone.SOFT_LEFT);
    }

    protected void closePopup() {
        waitFor("the popup", 10, () -> p.getInt("DialogRenderer", "popupState") > 5);
        p.waitFrames(1);
        p.key('5');
    }

    protected void shot(String name) {
        p.screenshot(new File("target/shots/" + name + ".png"));
    }
}
