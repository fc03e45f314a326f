import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;

/** Common steps of the game tests: boot to the cover, wait for a condition, look at fields. */
public abstract class GameTest {
    protected Phone p = new Phone();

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

    protected void shot(String name) {
        p.screenshot(new File("target/shots/" + name + ".png"));
    }
}
