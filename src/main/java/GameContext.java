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

    public final void load(int i) {
        if (this.animations[i] != null) {
            return;
        }
        byte[] data = this.scene.loadResource(this.folder.substring(1) + "sprites", i + 1);
        this.scene.readOffset = 2;
        this.frames[i] = this.scene.readShortTable(data);
        this.hitboxes[i] = this.scene.readShortTable(data);
        this.animations[i] = new byte[this.scene.readCount(data)][][];
        for (int a = 0; a < this.animations[i].length; a++) {
            this.animations[i][a] = this.scene.readByteTable(data);
        }
        this.images[i] = GameCanvas.loadImage(this.folder + i + ".png");
    }
}
