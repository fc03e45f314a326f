import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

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

    public final void destroyApp(boolean unconditional) {
        this.canvas.exitRequested = true;
        notifyDestroyed();
    }

    /** Opens url in the phone's browser. */
    public final void wap(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
