import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas around GameScene: the frame loop, the keys, the screens outside a level, the texts,
 * the sprites and the saved progress. Frames are drawn into a 128 by 128 image that keeps its
 * pixels between frames, and the canvas shows that image.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    /**
     * Milliseconds since the last frame; GameScene.step reads it.
     */
    public static int frameTime;

    /**
     * True while a level is in play.
     */
    public boolean inGame;

    private static final String[] resources = {"/levels.bin"};

    /**
     * One row per range of sprite ids: first id, last id, width, height, anchor x, anchor y,
     * colour. A later row overrides an earlier one. The art is missing, so each sprite is a plain
     * box; digits 4 to 13 and the separator 14 are drawn with the font.
     */
    private static final int[] sprites = {
        4, 13, 7, 9, 0, 4, 0,
        14, 14, 3, 9, 0, 4, 0,
        16, 16, 5, 5, 2, 2, 0x00C000,
        17, 17, 5, 5, 2, 2, 0xC00000,
        18, 18, 5, 5, 2, 2, 0xFFFF00,
        19, 19, 11, 11, 0, 0, 0xCD7F32,
        20, 20, 11, 11, 0, 0, 0xFFD700,
        21, 21, 11, 11, 0, 0, 0xC0C0C0,
        22, 67, 16, 16, 8, 8, 0,
        81, 81, 11, 11, 0, 0, 0xFFFF00,
        82, 82, 11, 11, 0, 0, 0x404040,
        83, 83, 4, 30, 2, 0, 0xA0A0A0,
        84, 141, 12, 12, 6, 6, 0x707070,
        85, 90, 10, 10, 5, 5, 0xFFFF00,
        91, 91, 12, 12, 6, 6, 0xFF8000,
        93, 93, 12, 12, 6, 6, 0x4080FF,
        94, 94, 12, 12, 6, 6, 0xC040C0,
        96, 96, 12, 12, 6, 6, 0xA06020,
        97, 97, 12, 12, 6, 6, 0x604020,
        100, 100, 12, 12, 6, 6, 0x00C0C0,
        101, 104, 12, 12, 6, 6, 0x206020,
        108, 108, 12, 12, 6, 6, 0xA06020,
        110, 110, 12, 12, 6, 6, 0xA06020,
        114, 114, 12, 12, 6, 6, 0x206020,
        116, 117, 12, 12, 6, 6, 0xC040C0,
    };

    /**
     * Text colours that selectFont picks by index.
     */
    private static final int[] textColors = {0x000000, 0xFF0000, 0xFFFF00, 0xFFFFFF};

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static final Image frame = Image.createImage(128, 128);

    private static final Graphics graphics = frame.getGraphics();

    private static Image sheet;

    private static final String[] texts = new String[200];

    private static final boolean[] keys = new boolean[22];

    /**
     * The screen shown while no level is in play: 5 level select, 26 world unlocked, 25 game
     * completed.
     */
    private int screen = 5;

    private int selected;

    private Thread thread;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        try {
            byte[] data = (byte[]) loadResourceAt("/texts.txt");
            String all = new String(data, "UTF-8");
            for (int start = 0, end; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int space = all.indexOf(' ', start);
                if (space > start && space < end) {
                    texts[Integer.parseInt(all.substring(start, space))] = all.substring(space + 1, end);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildSprites();
        GameScene.waveTable = new byte[256];
        for (int i = 0; i < 256; i++) {
            GameScene.waveTable[i] = (byte) Math.floor(63 * Math.sin(2 * Math.PI * i / 256) + 0.5);
        }
        load();
        GameData.refresh();
    }

    private static void buildSprites() {
        sheet = Image.createImage(256, 160);
        Graphics g = sheet.getGraphics();
        g.setFont(font);
        for (int id = 0; id < 160; id++) {
            int row = spriteRow(id);
            if (row >= 0) {
                int x = id % 16 * 16;
                int y = id / 16 * 16;
                g.setColor(sprites[row + 6]);
                g.fillRect(x, y, sprites[row + 2], sprites[row + 3]);
                if (id <= 14) {
                    g.setColor(0xFFFFFF);
                    g.drawString(id == 14 ? ":" : String.valueOf(id - 4), x + sprites[row + 2] / 2, y + 9, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
        // The riders' sheet, which the rival and the units fall back to, is blank: riders show as
        // the shapes GameScene draws under it. Type 7 obstacles draw from imageEffects, so that
        // one is framed.
        GameScene.playerImage = placeholder(8, false);
        GameScene.imageEffects = placeholder(6, true);
    }

    /**
     * A transparent square of 2 * half pixels a side, built as a PNG by GameScene.encodeImage,
     * which mirrors one quarter into the whole; framed draws its edge in orange.
     */
    private static Image placeholder(int half, boolean framed) {
        byte[] quarter = new byte[4 + half * half];
        for (int i = 0; framed && i < half; i++) {
            quarter[4 + i] = 1;
            quarter[4 + i * half] = 1;
        }
        byte[] png = GameScene.encodeImage(quarter, new byte[] {0}, new byte[] {0, 0, 0, (byte) 255, (byte) 128, 0}, half, half);
        return Image.createImage(png, 0, png.length);
    }

    private static int spriteRow(int id) {
        int found = -1;
        for (int row = 0; row < sprites.length; row += 7) {
            if (id >= sprites[row] && id <= sprites[row + 1]) {
                found = row;
            }
        }
        return found;
    }

    /**
     * Metric k of sprite id: 0 width, 1 height, 2 anchor x, 3 anchor y, 4 and 5 the source x and
     * y of the frame in GameScene's images, where every frame starts at the top left.
     */
    public static int frameMetric(int id, int k) {
        int row = spriteRow(id);
        return row < 0 || k > 3 ? 0 : sprites[row + 2 + k];
    }

    public static void drawSprite(int x, int y, int id) {
        int row = spriteRow(id);
        if (row >= 0) {
            graphics.drawRegion(sheet, id % 16 * 16, id / 16 * 16, sprites[row + 2], sprites[row + 3], 0,
                    x - sprites[row + 4], y - sprites[row + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static Object loadResource(int id) {
        return loadResourceAt(resources[id]);
    }

    private static Object loadResourceAt(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getText(int id) {
        return texts[id];
    }

    /**
     * Text id with %0, %1 ... replaced by the arguments.
     */
    public static String formatText(int id, String[] args) {
        String text = texts[id];
        for (int i = 0; i < args.length; i++) {
            int at = text.indexOf("%" + i);
            if (at >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + 2);
            }
        }
        return text;
    }

    /**
     * Selects the font (every font id is the system's small font) and a colour of textColors.
     */
    public static void selectFont(int id, int color) {
        graphics.setFont(font);
        graphics.setColor(textColors[color]);
    }

    public static int fontHeight(int id) {
        return font.getHeight();
    }

    public static int substringWidth(int id, String s, int offset, int length) {
        return font.substringWidth(s, offset, length);
    }

    public static void prepareText() {
        graphics.setFont(font);
    }

    /**
     * Draws part of s; a vertically centred anchor, which drawString refuses, is turned into a
     * top anchor half a line higher.
     */
    public static void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor += Graphics.TOP - Graphics.VCENTER;
        }
        graphics.setFont(font);
        graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    public static boolean isKeyDown(int key) {
        return keys[key];
    }

    /**
     * Mode 2 is play; resetLevel sets it.
     */
    public static void setMode(int mode) {
        instance.inGame = mode == 2;
    }

    /**
     * Shows screen id; 36 restarts the level in play.
     */
    public static void setScreen(int id) {
        instance.screen = id;
        if (id == 36) {
            startLevel();
        }
    }

    private static void startLevel() {
        GameScene.loadLevel();
        GameScene.resetLevel();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (thread != null) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame, ms after the last: a step and a paint of the level in play, or the screen.
     */
    synchronized void frame(int ms) {
        frameTime = ms;
        if (inGame) {
            GameScene.step(frameTime);
            GameScene.paint(frameTime);
        } else {
            drawScreen();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        GameScene.flushPending();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void sizeChanged(int w, int h) {
        GameScene.flushPending();
    }

    /**
     * The key index GameScene uses: UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE 7, keypad digit n 10 + n,
     * star 20, pound 21, anything else 0.
     */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode == KEY_STAR ? 20 : 21;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        keys[key] = true;
        if (inGame) {
            GameScene.handleCommand(key);
        } else if (key == 7 || key == 15) {
            fire();
        } else if (screen == 5 && key >= 1 && key <= 4) {
            int count = GameData.levelsPerWorld[GameData.world];
            if (key <= 2) {
                selected = (selected + (key == 1 ? count - 1 : 1)) % count;
            } else {
                int world = GameData.world + (key == 3 ? -1 : 1);
                if (world >= 0 && world < 3 && GameData.levelUnlocked[world][0]) {
                    GameData.world = (byte) world;
                    selected = 0;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        keys[keyIndex(keyCode)] = false;
    }

    /**
     * Fire on the level select starts the chosen level if it is unlocked; on the other screens it
     * goes back to the level select.
     */
    private void fire() {
        if (screen != 5) {
            screen = 5;
        } else if (GameData.levelUnlocked[GameData.world][selected]) {
            int level = selected;
            for (int world = 0; world < GameData.world; world++) {
                level += GameData.levelsPerWorld[world];
            }
            GameScene.level = level;
            startLevel();
        }
    }

    private void drawScreen() {
        Graphics g = graphics;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        selectFont(26, 3);
        if (screen != 5) {
            g.drawString(getText(screen == 26 ? 3 : 4), 64, 56, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString(getText(44 + GameData.world), 64, 2, Graphics.TOP | Graphics.HCENTER);
        int level = 0;
        for (int world = 0; world < GameData.world; world++) {
            level += GameData.levelsPerWorld[world];
        }
        for (int i = 0; i < GameData.levelsPerWorld[GameData.world]; i++, level++) {
            int y = 18 + i * 17;
            if (i == selected) {
                g.setColor(0x404040);
                g.fillRect(0, y - 2, 128, 16);
                g.setColor(0xFFFFFF);
            }
            if (!GameData.levelUnlocked[GameData.world][i]) {
                g.drawString(getText(2), 2, y, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            g.drawString(formatText(1, new String[] {String.valueOf(i + 1)}), 2, y, Graphics.TOP | Graphics.LEFT);
            for (int star = 0; star < GameScene.levelStars[level]; star++) {
                drawSprite(50 + star * 12, y, 81);
            }
            if (GameScene.levelMedals[level] > 0) {
                drawSprite(114, y, GameScene.medalIcons[GameScene.levelMedals[level]]);
            }
        }
    }

    /**
     * Writes the progress to the record store and recomputes what follows from it.
     */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int level = 0; level < GameData.levelCount; level++) {
                out.writeInt(GameScene.bestScores[level]);
                out.writeByte(GameScene.levelStars[level]);
                out.writeByte(GameScene.levelMedals[level]);
            }
            for (int world = 0; world < GameData.levelUnlocked.length; world++) {
                for (int i = 0; i < GameData.levelUnlocked[world].length; i++) {
                    out.writeBoolean(GameData.levelUnlocked[world][i]);
                }
            }
            out.writeByte(GameData.world);
            out.writeByte(GameData.difficulty);
            out.writeBoolean(GameData.gameCompleted);
            out.writeInt(GameData.helpShown);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameData.refresh();
    }

    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int level = 0; level < GameData.levelCount; level++) {
                    GameScene.bestScores[level] = in.readInt();
                    GameScene.levelStars[level] = in.readByte();
                    GameScene.levelMedals[level] = in.readByte();
                }
                for (int world = 0; world < GameData.levelUnlocked.length; world++) {
                    for (int i = 0; i < GameData.levelUnlocked[world].length; i++) {
                        GameData.levelUnlocked[world][i] = in.readBoolean();
                    }
                }
                GameData.world = in.readByte();
                GameData.difficulty = in.readByte();
                GameData.gameCompleted = in.readBoolean();
                GameData.helpShown = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
