/*
 * Plays one level of each of the five modes, levels[m] being a level of mode m, and checks the
 * rule by which each ends. It then checks the box score of tickState and the medal and star
 * thresholds read through getMedal and getStarCount. A mode counts as ended when resultTimer reads
 * 30 after the frame that meets its condition.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The five modes' rules and ends, and the medal and star thresholds.
 */
public class ModeTest {
    @Test
    public void eachModeEndsByItsRule() throws Exception {
        int[] levels = {0, 5, 7, 2, 1};
        for (int mode = 0; mode < 5; mode++) {
            GameCanvas canvas = Emulator.play(levels[mode]);
            assertEquals(mode, GameScene.mode);
            int[] counts = Emulator.ints("hitCounts");
            // Mode 2 counts the timer up from 0 and ends once hitCounts[1] is set.
            if (mode == 2) {
                canvas.frame(30);
                assertEquals("counts up", 30, Emulator.get("timer"));
                counts[1] = 1;
            } else if (mode == 4) {
                counts[0] = 9;
                canvas.frame(30);
                assertEquals(-1, Emulator.get("resultTimer"));
                counts[0] = 10;
            } else {
                // The other modes count down: 60 becomes 30, and the next frame reaches 0 and ends
                // the level.
                Emulator.set("timer", 60);
                canvas.frame(30);
                assertEquals("counts down", 30, Emulator.get("timer"));
            }
            canvas.frame(30);
            assertEquals("mode " + mode + " ends", 30, Emulator.get("resultTimer"));
        }
    }

    @Test
    public void theBoxCountsForTheRiderAloneInIt() throws Exception {
        Emulator.play(0);
        int[] posX = Emulator.ints("posX");
        int[] posY = Emulator.ints("posY");
        posX[0] = (Integer) Emulator.get("trackCenter");
        posY[0] = (Integer) Emulator.get("baseLine");
        // Rider 1 is 20000 units off the centre, outside the box, so rider 0 alone earns all 40
        // points of the step.
        posX[1] = posX[0] + 20000;
        Emulator.call("tickState", 40);
        assertEquals(40, Emulator.get("shownScore"));
        posX[1] = posX[0] + 4000;
        posY[1] = posY[0];
        Emulator.call("tickState", 40);
        assertEquals("both in it: nothing", 40, Emulator.get("shownScore"));
        posX[0] += 20000;
        // With only rider 1 inside, half the step is taken off: 40 - 20 = 20.
        Emulator.call("tickState", 40);
        assertEquals("the rival alone takes half", 20, Emulator.get("shownScore"));
    }

    @Test
    public void medalsAndStarsAtTheirThresholds() throws Exception {
        Emulator.play(0);
        int[] scores = {7999, 8000, 13999, 14000, 20000};
        int[] medals = {0, 1, 1, 2, 3};
        for (int i = 0; i < scores.length; i++) {
            Emulator.set("shownScore", scores[i]);
            assertEquals(scores[i] + " points", (byte) medals[i], Emulator.call("getMedal"));
        }
        int[] collect = {999, 1000, 4000, 19999, 20000};
        int[] stars = {0, 1, 2, 3, 4};
        for (int i = 0; i < collect.length; i++) {
            Emulator.set("collectScore", collect[i]);
            assertEquals(stars[i], Emulator.call("getStarCount"));
        }

        Emulator.play(1);
        // In mode 4, shownScore is a time in ms and lower is better: 150000 gives medal 1, 90001
        // medal 2 and 90000 medal 3.
        int[] times = {150001, 150000, 90001, 90000};
        int[] timeMedals = {0, 1, 2, 3};
        for (int i = 0; i < times.length; i++) {
            Emulator.set("shownScore", times[i]);
            assertEquals("mode 4: " + times[i] + " ms", (byte) timeMedals[i], Emulator.call("getMedal"));
        }
        assertTrue(GameScene.mode == 4);
    }
}
