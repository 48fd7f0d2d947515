/*
 * Checks GameScene.saveResults and showResults, called directly. finish plays a level, sets
 * shownScore and saves. saveResults turns the scores into a medal, stars and a best score, and
 * sets the unlock and popup flags. showResults then opens the reward, world and completion popups,
 * which handleCommand(7) closes one at a time before the chosen exit. The score scoreTable[level *
 * 3] earns medal 1, as the world test asserts.
 */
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
        Emulator.set("shownScore", score);
        Emulator.call("saveResults");
    }

    @Test
    public void saveResultsKeepsMedalStarsAndScore() throws Exception {
        Emulator.play(0);
        Arrays.fill(GameScene.levelStars, (byte) 0);
        // With every other level cleared, 9 stars on level 17 plus the 3 earned here make the 12
        // the first reward needs.
        GameScene.levelStars[17] = 9;
        Emulator.set("shownScore", 20000);
        Emulator.set("collectScore", 4000);
        Emulator.set("totalScore", 24000);
        Emulator.call("saveResults");
        assertEquals(3, GameScene.levelMedals[0]);
        // collectScore 4000 gives two stars by ModeTest's thresholds, and gold adds one.
        assertEquals("two stars and one for gold", 3, GameScene.levelStars[0]);
        assertEquals(24000, GameScene.bestScores[0]);
        assertTrue("12 stars pass the first reward", (Boolean) Emulator.get("rewardUnlocked"));
        assertEquals(1, Emulator.get("rewardCount"));
        assertFalse((Boolean) Emulator.get("retrySelected"));

        finish(3, 10000);
        assertEquals("bronze costs a star", 0, GameScene.levelStars[3]);
        assertEquals(1, GameScene.levelMedals[3]);

        finish(0, 0);
        assertTrue("no medal: retry", (Boolean) Emulator.get("retrySelected"));
    }

    @Test
    public void finishingAWorldUnlocksItsLevelsThenTheNextWorld() throws Exception {
        Emulator.setUp();
        GameData.world = 0;
        for (int level = 0; level < 6; level++) {
            finish(level, GameScene.scoreTable[level * 3]);
            assertEquals(1, GameScene.levelMedals[level]);
            // Each medal opens the next level: the fourth after level 2, the fifth after 3, and
            // after level 4 both the sixth and world 2's first, with the world-unlock popup. Level
            // 5 ends the world with the world-complete popup.
            assertEquals("level " + level, level >= 2, GameData.levelUnlocked[0][3]);
            assertEquals(level >= 3, GameData.levelUnlocked[0][4]);
            assertEquals(level >= 4, GameData.levelUnlocked[0][5]);
            assertEquals(level >= 4, GameData.levelUnlocked[1][0]);
            assertEquals("the world-unlock popup", level == 4, (Boolean) Emulator.get("showWorldUnlock"));
            assertEquals("the world-complete popup", level == 5, (Boolean) Emulator.get("showWorldComplete"));
        }
        // Finishing the world sets difficulty to 1 but unlocks nothing further in world 2.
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
        // helpShown 1 keeps the help popup out of the sequence.
        GameData.helpShown = 1;
        Emulator.set("rewardUnlocked", true);
        Emulator.set("rewardCount", 1);
        Emulator.set("showWorldUnlock", true);
        Emulator.set("retrySelected", true);
        Emulator.call("showResults");
        assertEquals("the reward", 115, Emulator.get("dialogText"));
        assertEquals(147, Emulator.get("dialogFirstArg"));
        // The reward popup comes first and leaves the results timer stopped at -1.
        assertEquals(-1, Emulator.get("resultTimer"));
        GameScene.handleCommand(7);
        assertEquals("the world unlock", 116, Emulator.get("dialogText"));
        // resultTimer is set running again so that the retry's reset to -1 can be seen.
        Emulator.set("resultTimer", 5000);
        GameScene.handleCommand(7);
        assertTrue("retry restarts the level", GameCanvas.instance.inGame);
        assertEquals(-1, Emulator.get("resultTimer"));
        assertEquals(105, Emulator.get("dialogText"));

        // After the world-complete popup, leaving goes to canvas screen 26 when a world was just
        // unlocked, 25 when the game is complete, and 5 otherwise.
        int[] screens = {26, 25, 5};
        for (int i = 0; i < 3; i++) {
            GameCanvas canvas = Emulator.play(0);
            GameData.helpShown = 1;
            Emulator.set("showWorldComplete", true);
            Emulator.set("worldUnlocked", i == 0);
            GameData.gameCompleted = i == 1;
            Emulator.call("showResults");
            assertEquals("the world complete", 117, Emulator.get("dialogText"));
            assertEquals(44, Emulator.get("dialogFirstArg"));
            GameScene.handleCommand(7);
            assertFalse(canvas.inGame);
            assertEquals(screens[i], Emulator.field(canvas, "screen"));
        }
    }
}
