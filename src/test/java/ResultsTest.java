import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/**
 * Results: what saveResults records and unlocks, and the order showResults leads through.
 */
public class ResultsTest {
    private static void finish(int level, int score) throws Exception {
        Emulator.play(level);
        Emulator.set("currentScore", score);
        Emulator.call("saveResults");
    }

    @Test
    public void saveResultsKeepsMedalStarsAndScore() throws Exception {
        Emulator.play(0);
        Arrays.fill(GameScene.buffer, (byte) 0);
        GameScene.buffer[17] = 9;
        Emulator.set("currentScore", 20000);
        Emulator.set("scoreFromTime", 4000);
        Emulator.set("startX", 24000);
        Emulator.call("saveResults");
        assertEquals(3, GameScene.bestStars[0]);
        assertEquals("two stars and one for gold", 3, GameScene.buffer[0]);
        assertEquals(24000, GameScene.outputBuffer[0]);
        assertTrue("12 stars pass the first reward", (Boolean) Emulator.get("hasLoser"));
        assertEquals(1, Emulator.get("pendingAction"));
        assertFalse((Boolean) Emulator.get("compactLayout"));

        finish(3, 10000);
        assertEquals("bronze costs a star", 0, GameScene.buffer[3]);
        assertEquals(1, GameScene.bestStars[3]);

        finish(0, 0);
        assertTrue("no medal: retry", (Boolean) Emulator.get("compactLayout"));
    }

    @Test
    public void finishingAWorldUnlocksItsLevelsThenTheNextWorld() throws Exception {
        Emulator.setUp();
        GameData.world = 0;
        for (int level = 0; level < 6; level++) {
            finish(level, GameScene.scoreTable[level * 3]);
            assertEquals(1, GameScene.bestStars[level]);
            assertEquals("level " + level, level >= 2, GameData.levelUnlocked[0][3]);
            assertEquals(level >= 3, GameData.levelUnlocked[0][4]);
            assertEquals(level >= 4, GameData.levelUnlocked[0][5]);
            assertEquals(level >= 4, GameData.levelUnlocked[1][0]);
            assertEquals("the world-unlock popup", level == 4, (Boolean) Emulator.get("busy"));
            assertEquals("the world-complete popup", level == 5, (Boolean) Emulator.get("hasRetry"));
        }
        assertEquals(1, GameData.difficulty);
        assertFalse(GameData.levelUnlocked[1][1]);
        assertFalse(GameData.gameCompleted);
        GameData.world = 2;
        finish(17, GameScene.scoreTable[17 * 3]);
        assertTrue("a medal on the last level completes the game", GameData.gameCompleted);
    }

    @Test
    public void showResultsOpensThePopupsInOrderThenLeaves() throws Exception {
        Emulator.play(0);
        GameData.hudState = 1;
        Emulator.set("hasLoser", true);
        Emulator.set("pendingAction", 1);
        Emulator.set("busy", true);
        Emulator.set("compactLayout", true);
        Emulator.call("showResults");
        assertEquals("the reward", 115, Emulator.get("flagA"));
        assertEquals(147, Emulator.get("flagB"));
        assertEquals(-1, Emulator.get("lockTimer"));
        GameScene.handleCommand(7);
        assertEquals("the world unlock", 116, Emulator.get("flagA"));
        Emulator.set("lockTimer", 5000);
        GameScene.handleCommand(7);
        assertTrue("retry restarts the level", GameCanvas.instance.inGame);
        assertEquals(-1, Emulator.get("lockTimer"));
        assertEquals(105, Emulator.get("flagA"));

        int[] screens = {26, 25, 5};
        for (int i = 0; i < 3; i++) {
            GameCanvas canvas = Emulator.play(0);
            GameData.hudState = 1;
            Emulator.set("hasRetry", true);
            Emulator.set("isRunning", i == 0);
            GameData.gameCompleted = i == 1;
            Emulator.call("showResults");
            assertEquals("the world complete", 117, Emulator.get("flagA"));
            assertEquals(44, Emulator.get("flagB"));
            GameScene.handleCommand(7);
            assertFalse(canvas.inGame);
            assertEquals(screens[i], Emulator.field(canvas, "screen"));
        }
    }
}
