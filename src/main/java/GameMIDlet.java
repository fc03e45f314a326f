import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public GameCanvas canvas;
    private boolean ended;

    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startThread();
        }
    }

    public final void pauseApp() {
        this.canvas.pauseGame();
    }

    /** Stops the game loop and ends the MIDlet, once however often it is asked. */
    public final void destroyApp(boolean unconditional) {
        this.canvas.exitRequested = true;
        if (!this.ended) {
            this.ended = true;
            notifyDestroyed();
        }
    }

    /** Opens url in the phone's browser. */
    public final void wap(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
