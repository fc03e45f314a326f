import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * The phone for tests: boots target/game.jad in a headless MicroEmulator 2.0.4 (240x320, record
 * stores in memory), so the game's classes come from the MIDlet jar through MicroEmulator's
 * MIDlet class loader and its resources load as on a phone. Game classes live in that loader:
 * reach them by reflection (get/set/call with a class name or an object).
 * A new Phone starts with empty record stores; restart() keeps them.
 */
public class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35; // digits: '0'..'9'

    /** The game called notifyDestroyed. */
    public volatile boolean destroyed;
    /** The last URL the game passed to platformRequest, or null. */
    public volatile String lastUrl;

    private final Object lock = new Object();
    private int frames;
    private BufferedImage shown;
    private RecordStoreManager rms;
    private MIDlet midlet;

    /** Boots the MIDlet and waits for its first frame. */
    public Phone start() {
        destroyed = false;
        Logger.removeAllAppenders(); // keep warnings, errors and what the game prints
        Logger.addAppender(e -> {
            StackTraceElement at = e.getLocation();
            boolean game = at != null && !at.getClassName().startsWith("org.microemu");
            if ((game || e.getLevel() >= LoggingEvent.WARN) && !e.getMessage().startsWith("Loading MIDlet class")) {
                System.out.println(e.getMessage());
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace(System.out);
                }
            }
        });
        NoUiDisplayComponent screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(img -> {
            synchronized (lock) {
                shown = (BufferedImage) ((J2SEMutableImage) img).getImage();
                frames++;
                lock.notifyAll();
            }
        });
        InputMethod input = new J2SEInputMethod();
        FontManager fonts = new J2SEFontManager();
        DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext ctx = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                lastUrl = url;
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(ctx);
        Common emu = new Common(ctx) {
            public void notifyDestroyed(MIDletContext c) {
                synchronized (lock) {
                    destroyed = true;
                    lock.notifyAll();
                }
                notifyImplementationMIDletDestroyed();
                destroyMIDletContext(c); // MicroEmulator would show its launcher here
            }
        };
        String jad = System.getProperty("phone.jad", "target/game.jad");
        emu.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (rms != null) {
            emu.setRecordStoreManager(rms);
        }
        rms = emu.getRecordStoreManager();
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GameMIDlet")) {
            throw new IllegalStateException("GameMIDlet did not start from " + jad);
        }
        waitFrames(1);
        return this;
    }

    /** Ends the MIDlet with destroyApp(true), unless it has called notifyDestroyed already. */
    public void stop() {
        if (midlet != null && !destroyed) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
        midlet = null;
    }

    /** Stops and boots the MIDlet again with the same record stores. */
    public Phone restart() {
        stop();
        return start();
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** What is on screen: the game's canvas. */
    public Displayable current() {
        return access().getCurrent();
    }

    /** A game class, from the MIDlet class loader. */
    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Presses each key in turn, holds it for 2 frames as a thumb does (menus step on held keys),
     * releases it and waits 2 frames for the game to handle it.
     */
    public void key(int... codes) {
        for (int c : codes) {
            press(c);
            waitFrames(2);
            release(c);
            waitFrames(2);
        }
    }

    public void press(int code) {
        access().keyPressed(code);
    }

    public void release(int code) {
        access().keyReleased(code);
    }

    /** Waits for n more repaints (10 s each at most); returns at once after notifyDestroyed. */
    public void waitFrames(int n) {
        synchronized (lock) {
            int target = frames + n;
            long end = System.currentTimeMillis() + 10000L * n;
            while (frames < target && !destroyed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("no frame painted in " + (10 * n) + " s");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A field: static when target is a class name ("GameCanvas"), else of the object target;
     * a path ("scene.hero.hp") follows fields one after another.
     */
    public Object get(Object target, String path) {
        Object obj = target instanceof String ? null : target;
        Class<?> c = obj == null ? cls((String) target) : obj.getClass();
        try {
            for (String name : path.split("\\.")) {
                obj = field(c, name).get(obj);
                c = obj == null ? null : obj.getClass();
            }
            return obj;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(Object target, String path) {
        return ((Number) get(target, path)).intValue();
    }

    /** Sets a field (same target and path as get; numbers are converted to the field's type). */
    public void set(Object target, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object obj = dot < 0 ? target : get(target, path.substring(0, dot));
        boolean isStatic = obj instanceof String && dot < 0;
        Field f = field(isStatic ? cls((String) obj) : obj.getClass(), path.substring(dot + 1));
        try {
            f.set(isStatic ? null : obj, convert(f.getType(), value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count (static when target is a class name). */
    public Object call(Object target, String method, Object... args) {
        Object obj = target instanceof String ? null : target;
        for (Class<?> c = obj == null ? cls((String) target) : obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = convert(m.getParameterTypes()[i], args[i]);
                    }
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj, a);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + " with " + args.length + " arguments");
    }

    /** A copy of the phone's screen as the game last painted it, 240x320. */
    public BufferedImage screen() {
        synchronized (lock) {
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(shown, 0, 0, null);
            return copy;
        }
    }

    public void screenshot(File png) {
        try {
            png.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(screen(), "png", png);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object convert(Class<?> type, Object v) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        return type == byte.class ? (Object) n.byteValue() : type == short.class ? (Object) n.shortValue()
                : type == int.class ? (Object) n.intValue() : type == long.class ? (Object) n.longValue() : v;
    }
}
