/*
 * Checks drawing end to end. GameScene.encodeImage output is decoded by the MIDP Image class and
 * compared pixel by pixel. Each mode is painted in play and on the results panel through
 * Emulator.screen. Every text id the game uses is looked up through GameCanvas.getText. A
 * buildDialog popup is painted and then rebuilt on resize. Screens come back as 128 by 128 RGB
 * arrays, so the asserts pick pixels by row * 128 + x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Drawing: the PNG writer, frames of every mode in play and on the results, and the popup.
 */
public class DrawTest {
    @Test
    public void encodeImageWritesAPngThatReadsBackMirrored() throws Exception {
        Emulator.setUp();
        // By the second call's length of 4 + 8 * 1000, the array holds four leading bytes and then
        // width * height palette indices. Here those rows are 1,0,2 and 0,1,2, with palette colour
        // 1 red and colour 2 blue.
        byte[] quarter = {0, 0, 0, 0, 1, 0, 2, 0, 1, 2};
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};
        byte[] png = GameScene.encodeImage(quarter, new byte[] {0}, palette, 3, 2);
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
        int[] rgb = new int[24];
        image.getRGB(rgb, 0, 6, 0, 0, 6, 4);
        int red = 0xFFFF0000;
        int blue = 0xFF0000FF;
        // The 3 by 2 quarter is mirrored left to right and top to bottom into 6 by 4. Row 1,0,2
        // becomes red, clear, blue, blue, clear, red, and index 0 reads back transparent.
        int[] expected = {
            red, 0, blue, blue, 0, red,
            0, red, blue, blue, red, 0,
            0, red, blue, blue, red, 0,
            red, 0, blue, blue, 0, red,
        };
        for (int i = 0; i < 24; i++) {
            // Pixels with alpha 0 are compared as 0, whatever RGB the decoder leaves in them.
            assertEquals("pixel " + i, expected[i], rgb[i] >>> 24 == 0 ? 0 : rgb[i]);
        }

        // An 8 by 1000 quarter becomes 16 by 2000, enough data for the message to expect more than
        // one stored block, and it must still decode.
        png = GameScene.encodeImage(new byte[4 + 8 * 1000], new byte[] {0}, palette, 8, 1000);
        assertEquals("pixels past one stored block", 2000, Image.createImage(png, 0, png.length).getHeight());
    }

    @Test
    public void everyModePaintsInPlayAndOnTheResults() throws Exception {
        // levels[m] is a level of mode m, as ModeTest checks with the same table.
        int[] levels = {0, 5, 7, 2, 1};
        for (int mode = 0; mode < 5; mode++) {
            GameCanvas canvas = Emulator.play(levels[mode]);
            for (int i = 0; i < 20; i++) {
                canvas.frame(30);
            }
            int posts = 0;
            for (int pixel : Emulator.screen(canvas)) {
                posts += pixel == 0xA0A0A0 ? 1 : 0;
            }
            // 0xA0A0A0 pixels must appear in mode 4 and in no other mode.
            assertEquals("the wall posts of mode 4", mode == 4, posts > 0);
            // A large resultTimer followed by one frame brings the results panel and its options
            // on screen.
            Emulator.set("resultTimer", 9000);
            canvas.frame(30);
            int[] screen = Emulator.screen(canvas);
            int black = 0;
            for (int x = 0; x < 128; x++) {
                black += screen[40 * 128 + x] == 0 ? 1 : 0;
            }
            assertTrue("the results panel", black > 90);
            assertTrue("with its options", (Boolean) Emulator.get("optionsShown"));
        }
    }

    @Test
    public void everyTextTheGameShowsIsInTheResource() throws Exception {
        Emulator.setUp();
        new GameCanvas();
        int[] ids = {1, 2, 3, 4, 8, 44, 45, 46, 89, 90, 91, 92, 93, 104, 105, 106, 107, 108, 109, 110, 111, 112, 115, 116, 117, 120, 121, 122, 123, 125};
        for (int id : ids) {
            assertTrue("text " + id, GameCanvas.getText(id) != null);
        }
        // Zero entries in the message tables stand for no message and are skipped.
        short[][] tables = {GameScene.modeIntroMessages, (short[]) Emulator.get("rankMessages"), (short[]) Emulator.get("starMessages"),
            GameData.rewardMessages, GameData.worldMessages, GameData.powerUpMessages, GameData.eventMessages};
        for (short[] table : tables) {
            for (int i = 0; i < table.length; i++) {
                assertTrue("text " + table[i], table[i] == 0 || GameCanvas.getText(table[i]) != null);
            }
        }
    }

    @Test
    public void aPopupPaintsItsTextWrappedInItsBox() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        Emulator.call("buildDialog", 110, -1, -1);
        canvas.frame(30);
        int[] screen = Emulator.screen(canvas);
        assertEquals("the frame", 0xFFFFFF, screen[32 * 128 + 64]);
        int lines = 0;
        boolean inLine = false;
        // A line is counted at each row holding white that follows a row without it, so rows 34 to
        // 93 must hold at least three separate bands of text.
        for (int y = 34; y < 94; y++) {
            boolean text = false;
            for (int x = 2; x < 126; x++) {
                text |= screen[y * 128 + x] == 0xFFFFFF;
            }
            lines += text && !inLine ? 1 : 0;
            inLine = text;
        }
        assertTrue("the help text takes several lines: " + lines, lines >= 3);
        Hud shown = GameScene.hud;
        // A resize must replace GameScene.hud with a new object and reopen the same popup text.
        canvas.sizeChanged(128, 128);
        assertTrue("a resize rebuilds the open popup", GameScene.hud != shown);
        assertEquals(110, Emulator.get("dialogText"));

        // Text 115 with argument 147 must format to the exact string checked below, read from the
        // hud's private dialog field.
        Emulator.call("buildDialog", 115, 147, -1);
        Object dialog = Emulator.field(GameScene.hud, "dialog");
        assertEquals("Reward: Bronze badge", Emulator.field(dialog, "text"));
    }
}
