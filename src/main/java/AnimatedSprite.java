/*
 * Plays one animation of a sprite set whose tables live in a shared GameContext.
 * animations[set][action] holds rows of {frame id, ticks}, and frames[set][id] holds pieces of six
 * shorts that are cut from the set's image. Callers set the position and action, call update once
 * per tick to step frames and count loops, and then call paint or draw. isDone turns true when the
 * last frame's ticks run out and stays true until setAction or setFrame is called again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite of a GameContext playing its actions: each action is a list of {frame id, ticks}.
 */
public class AnimatedSprite {
    public GameContext context;
    public byte spriteSet;
    public byte action;
    public byte frame;
    public byte facing;
    public int posX;
    public int posY;
    public int flip;
    /**
     * Updates spent on the current frame so far; reset to 0 whenever the frame changes or the
     * action is set.
     */
    private int ticks;
    /** Extra plays after the first; -1 repeats for ever. */
    private int loops;
    private boolean done;

    public AnimatedSprite(GameContext context, int sprite) {
        this.context = context;
        this.spriteSet = (byte) sprite;
    }

    public AnimatedSprite(GameContext context) {
        this(context, 0);
    }

    public AnimatedSprite(GameContext context, int sprite, int action, int x, int y, int flip) {
        this(context, sprite);
        setAnimation(action, x, y, flip);
    }

    public final void setAnimation(int action, int x, int y, int flip) {
        this.posX = x;
        this.posY = y;
        this.flip = flip;
        setAction(action);
    }

    public final void place(int x, int y, int facing, int action) {
        this.posX = x;
        this.posY = y;
        this.facing = (byte) facing;
        setAction(action);
    }

    public final void setAction(int action) {
        this.action = (byte) action;
        setFrame(0);
    }

    public final void setFrame(int frame) {
        this.frame = (byte) frame;
        this.ticks = 0;
        this.done = false;
    }

    public final void setLoop(int loops) {
        this.loops = loops;
    }

    /** The action has played through at least once since it was set. */
    public final boolean isDone() {
        return this.done;
    }

    private byte[][] frames() {
        return this.context.animations[this.spriteSet][this.action];
    }

    public final void update() {
        byte[][] frames = frames();
        // A row {id, 4} holds its frame for four updates; a tick count of 0 or 1 advances on every
        // update.
        if (++this.ticks < frames[this.frame][1]) {
            return;
        }
        this.ticks = 0;
        if (this.frame + 1 < frames.length) {
            this.frame++;
            return;
        }
        this.done = true;
        // With loops 0 the sprite stays on its last frame; with loops 2 it restarts twice and then
        // stays, so it plays three times in all; a negative value restarts without end.
        if (this.loops != 0) {
            if (this.loops > 0) {
                this.loops--;
            }
            this.frame = 0;
        }
    }

    /** Draws the current frame at the sprite's position moved by (dx, dy). */
    public final void draw(Graphics g, int dx, int dy, int flip) {
        drawFrame(g, frames()[this.frame][0], this.posX + dx, this.posY + dy, flip);
    }

    public final void paint(Graphics g) {
        draw(g, 0, 0, this.flip);
    }

    /** Draws frame id at (x, y); flip 1 mirrors it around x. */
    public final void drawFrame(Graphics g, int id, int x, int y, int flip) {
        short[] pieces = this.context.frames[this.spriteSet][id];
        // Each piece is source x, y, width and height in the image, then an x and y offset from
        // the anchor; trailing shorts fewer than six are skipped.
        for (int i = 0; i + 5 < pieces.length; i += 6) {
            // Mirroring reflects the piece around x: offset 4 and width 10 draw from x-14 to x-4
            // instead of x+4 to x+14.
            int dx = flip == 1 ? -pieces[i + 4] - pieces[i + 2] : pieces[i + 4];
            g.drawRegion(this.context.images[this.spriteSet], pieces[i], pieces[i + 1], pieces[i + 2], pieces[i + 3],
                    flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx, y + pieces[i + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void release() {
        // After release, frames() and drawFrame can no longer reach the tables, so the sprite must
        // not be updated or drawn again.
        this.context = null;
    }
}
