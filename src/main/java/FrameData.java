/**
 * The play field's sprite sets (the hero's folder, monsters at 10..30), shared by index with the
 * battle's GameContext so that Unit can look its frames and hitboxes up by sprite set.
 */
public final class FrameData {
    public static GameContext context;
    public static byte[][][][] animations;
    public static short[][][] frames;
    public static short[][][] hitboxes;

    public static void use(GameContext c) {
        context = c;
        animations = c.animations;
        frames = c.frames;
        hitboxes = c.hitboxes;
    }

    public static void load(int set) {
        context.load(set);
    }
}
