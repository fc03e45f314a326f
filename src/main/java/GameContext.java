/*
 * Loads each sprite's frame table, hitbox table, actions and image once, reading pack sections
 * through the scene's data readers and its shared readOffset. The constructor loads every sprite
 * from 0 to count - 1 at once. Later calls to load return straight away for a sprite whose
 * animations entry is already set.
 */
import javax.microedition.lcdui.Image;

/**
 * The sprites of one folder: folder + "sprites" is a pack with one section per sprite (frames,
 * hitboxes, actions) and folder + i + ".png" is sprite i's image.
 */
public final class GameContext {
    public GameScene scene;
    public String folder;
    public Image[] images;
    public short[][][] frames;
    public short[][][] hitboxes;
    public byte[][][][] animations;

    public GameContext(GameScene scene, String folder, int count) {
        this.scene = scene;
        this.folder = folder;
        this.images = new Image[count];
        this.frames = new short[count][][];
        this.hitboxes = new short[count][][];
        this.animations = new byte[count][][][];
        for (int i = 0; i < count; i++) {
            load(i);
        }
    }

    public final void load(int sprite) {
        if (this.animations[sprite] != null) {
            return;
        }
        // substring(1) drops the folder's first character, because loadResource puts "/" in front
        // itself. Sections count from 1, so sprite 0 is section 1.
        byte[] data = this.scene.loadResource(this.folder.substring(1) + "sprites", sprite + 1);
        // Skips the 2-byte length that loadResource keeps at the front. The reads below must
        // follow the section's order: frames, hitboxes, then a count of actions, each of which is
        // a byte table.
        this.scene.readOffset = 2;
        this.frames[sprite] = this.scene.readShortTable(data);
        this.hitboxes[sprite] = this.scene.readShortTable(data);
        this.animations[sprite] = new byte[this.scene.readCount(data)][][];
        for (int a = 0; a < this.animations[sprite].length; a++) {
            this.animations[sprite][a] = this.scene.readByteTable(data);
        }
        this.images[sprite] = GameCanvas.loadImage(this.folder + sprite + ".png");
    }
}
