/*
 * Boots a headless MicroEmulator device and gives the tests reflective reach into GameScene's
 * static private members and into any object's fields. setUp wires an EmulatorContext into Common,
 * with a no-UI display, J2SE input, display and fonts, classpath resources, an in-memory record
 * store and a J2SE device; GameCanvas, Image and saving need it first. play then readies a level,
 * and screen paints a canvas into an RGB array. GameScene's state is static, so values set by one
 * test persist for later tests in the same JVM unless something resets them.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: sets up MicroEmulator's device once per JVM, so that Image, Font and RecordStore
 * work without a window, and reaches GameScene's private members by name.
 */
final class Emulator {
    private static boolean ready;

    /**
     * synchronized together with ready makes concurrent first calls build the device only once.
     */
    static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Class.getResourceAsStream resolves a name without a leading slash against Emulator's
            // package. That package is the default one, so resources come from the classpath root.
            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            // Returning false reports that platform requests, such as opening a URL, are not
            // carried out.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // Saves go to memory, so what GameCanvas.save writes can be read by a later canvas in the
        // same JVM and is gone afterwards.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // ready is set only after every step succeeds, so a setUp that throws is attempted again
        // on the next call.
        ready = true;
    }

    /**
     * A new canvas with level {@code level} loaded and reset, its popups closed and its countdown
     * over: the level in play.
     */
    static GameCanvas play(int level) throws Exception {
        setUp();
        GameCanvas canvas = new GameCanvas();
        // The level must be set before loadLevel, and resetLevel comes after it.
        GameScene.level = level;
        GameScene.loadLevel();
        GameScene.resetLevel();
        set("currentState", (byte) 0);
        set("started", true);
        set("countdown", 0);
        return canvas;
    }

    /**
     * What the canvas shows: 128 by 128 colours, row by row.
     */
    static int[] screen(GameCanvas canvas) {
        Image image = Image.createImage(128, 128);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++) {
            // Masking off alpha lets tests compare plain RGB values such as 0xFFFF00.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameScene.class.getDeclaredMethods()) {
            // Matching is by name and argument count only. The first declared match is invoked
            // with a null receiver, since GameScene's members are static; int arguments arrive
            // boxed, and invoke unboxes them.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        return field(GameScene.class, name);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    /**
     * Field name of owner, or of the class owner when it is one.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScene.class.getDeclaredField(name);
        field.setAccessible(true);
        // The value's type must fit the field. currentState is set with (byte) 0 because an
        // Integer would make Field.set throw IllegalArgumentException.
        field.set(null, value);
    }
}
