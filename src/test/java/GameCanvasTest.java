/*
 * Drives GameCanvas as a player would. press sends keyPressed then keyReleased, and frames
 * advances the canvas in steps of 30. The tests read GameScene and GameData statics and the
 * painted screen to follow the level select, a level's intro popups and countdown, the results and
 * the HUD. start gives each test a new canvas on the first world, and play switches to the canvas
 * Emulator.play readies. What one canvas saves to the in-memory record store is read back by the
 * next new GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The program's jobs as a player meets them: GameCanvas driving GameScene with keys and frames.
 */
public class GameCanvasTest {
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        Emulator.setUp();
        canvas = new GameCanvas();
        // world is static, so it is reset here in case an earlier test moved to another world.
        GameData.world = 0;
    }

    private void play(int level) throws Exception {
        Emulator.play(level);
        canvas = GameCanvas.instance;
    }

    private void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame(30);
        }
    }

    @Test
    public void startShowsTheLevelSelectWithTheSavedProgress() throws Exception {
        GameScene.levelMedals[1] = 3;
        GameScene.levelStars[1] = 2;
        GameData.levelUnlocked[0][3] = true;
        // The progress is saved and then cleared in memory, so the values seen after the new
        // canvas can only come from the record store.
        canvas.save();
        GameScene.levelMedals[1] = 0;
        GameScene.levelStars[1] = 0;
        GameData.levelUnlocked[0][3] = false;

        canvas = new GameCanvas();
        frames(1);
        assertFalse(canvas.inGame);
        assertEquals(3, GameScene.levelMedals[1]);
        assertTrue(GameData.levelUnlocked[0][3]);
        // level 2's row: two stars, then the gold medal
        int[] screen = Emulator.screen(canvas);
        // On row 40: yellow at x 55 and 67, black at 79 where no third star is drawn, and the
        // medal's colour at 119.
        assertEquals(0xFFFF00, screen[40 * 128 + 55]);
        assertEquals(0xFFFF00, screen[40 * 128 + 67]);
        assertEquals(0, screen[40 * 128 + 79]);
        assertEquals(0xFFD700, screen[40 * 128 + 119]);
    }

    @Test
    public void theLevelSelectStartsOnlyUnlockedLevels() {
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        frames(1);
        assertFalse("level 4 is locked", canvas.inGame);
        press(RIGHT);
        assertEquals("world 2 is locked", 0, GameData.world);

        // Unlocking world 2's first level lets right move to that world. Fire then starts level 6,
        // the first of world 2 when worlds hold six levels each, as ResultsTest's loop over levels
        // 0 to 5 shows.
        GameData.levelUnlocked[1][0] = true;
        press(RIGHT);
        press(FIRE);
        assertTrue(canvas.inGame);
        assertEquals(6, GameScene.level);
        assertEquals(1, GameScene.mode);
    }

    @Test
    public void aLevelOpensWithItsIntroHelpTargetsAndCountdown() throws Exception {
        // helpShown 0 makes the help popup follow the intro.
        GameData.helpShown = 0;
        press(DOWN);
        press(FIRE);
        assertEquals(1, GameScene.level);
        assertEquals(108, Emulator.get("dialogText"));
        press(FIRE);
        assertEquals("help the first time", 110, Emulator.get("dialogText"));
        // State 1 holds while a popup is open, and closing the last one returns to state 0.
        assertEquals((byte) 1, Emulator.get("currentState"));
        press(FIRE);
        assertEquals((byte) 0, Emulator.get("currentState"));
        frames(5);
        assertEquals("the targets wait for fire", 2999, Emulator.get("countdown"));
        int offset = GameCanvas.fontHeight(26) + 1;
        // The target box, three rows of offset plus 42, is centred on row 64, and the bronze row
        // is the third. With a font height of 13, for example, offset is 14 and bronzeY is 64 - 42
        // + 28 + 5 = 55.
        int bronzeY = 64 - (offset * 3 + 42) / 2 + offset * 2 + 5;
        assertEquals("the bronze target's medal", 0xCD7F32, Emulator.screen(canvas)[bronzeY * 128 + 12]);
        press(FIRE);
        frames(10);
        // Ten frames of 30 take 300 off the countdown once fire has started it.
        assertEquals(2699, Emulator.get("countdown"));

        // Reloading the level shows the help is not repeated once shown.
        GameScene.loadLevel();
        GameScene.resetLevel();
        press(FIRE);
        assertEquals("no help the second time", (byte) 0, Emulator.get("currentState"));
    }

    @Test
    public void theEndOfALevelLeadsWhereTheResultsChoose() throws Exception {
        play(0);
        // With 30 left on the timer, one frame of 30 ends the level.
        Emulator.set("timer", 30);
        frames(1);
        assertEquals(30, Emulator.get("resultTimer"));
        assertTrue("no medal: retry is chosen", (Boolean) Emulator.get("retrySelected"));
        press(FIRE);
        frames(1);
        assertTrue("the options show", (Boolean) Emulator.get("optionsShown"));
        // Up and down move the choice between the two options. The second run uses up to pick the
        // option that leaves for the level select.
        press(UP);
        assertFalse((Boolean) Emulator.get("retrySelected"));
        press(DOWN);
        press(FIRE);
        frames(1);
        assertTrue("retry restarts the level", canvas.inGame);
        assertEquals(-1, Emulator.get("resultTimer"));
        assertEquals(60000, Emulator.get("timer"));

        Emulator.set("currentState", (byte) 0);
        Emulator.set("started", true);
        Emulator.set("countdown", 0);
        Emulator.set("timer", 30);
        frames(1);
        press(FIRE);
        frames(1);
        press(UP);
        press(FIRE);
        frames(2);
        assertFalse(canvas.inGame);
        // The grey at x 100 on row 20 marks the level select screen.
        assertEquals("the level select", 0x404040, Emulator.screen(canvas)[20 * 128 + 100]);
    }

    @Test
    public void progressSavedByALevelIsReadAtTheNextStart() throws Exception {
        play(2);
        // Levels 0 and 1 get medals so that level 2's gold unlocks the fourth level, following the
        // unlock order ResultsTest checks.
        GameScene.levelMedals[0] = 1;
        GameScene.levelMedals[1] = 1;
        Emulator.set("shownScore", 16000);
        Emulator.set("timer", 30);
        frames(1);
        assertEquals(3, GameScene.levelMedals[2]);
        GameScene.levelMedals[2] = 0;
        GameData.levelUnlocked[0][3] = false;

        // Clearing the values and building a new canvas shows that the end of the level saved them
        // without an explicit save call.
        new GameCanvas();
        assertEquals(3, GameScene.levelMedals[2]);
        assertTrue(GameData.levelUnlocked[0][3]);
    }

    @Test
    public void theHudShowsTimerEnergyPowerUpAndTargetBox() throws Exception {
        play(0);
        Emulator.set("energy", 4096);
        Emulator.set("energyTarget", 4096);
        Emulator.set("powerUpTime", 0);
        Emulator.set("powerUp", 1);
        frames(1);
        int[] screen = Emulator.screen(canvas);
        assertEquals("energy bar", 0xF39C00, screen[118 * 128 + 20]);
        assertEquals("power-up icon", 0xFFFF00, screen[121 * 128 + 67]);
        int digits = 0;
        int box = 0;
        for (int i = 0; i < screen.length; i++) {
            // White pixels below row 113 and right of column 95 are counted as the timer digits.
            if (i / 128 > 113 && i % 128 > 95 && screen[i] == 0xFFFFFF) {
                digits++;
            }
            // The target box is counted by pixels whose red is between 1 and 254 and whose green
            // and blue are 0, the partial reds of its pulse.
            if (screen[i] >> 16 > 0 && screen[i] >> 16 < 0xFF && (screen[i] & 0xFFFF) == 0) {
                box++;
            }
        }
        assertTrue("timer digits", digits > 10);
        assertTrue("the pulsing red target box", box > 100);
    }
}
