/*
 * JUnit tests that drive the game's scoring and message queue through Emulator. Each test starts
 * with Emulator.play, sets GameData.difficulty and named fields, then calls addScore, queueMessage
 * or updateMessages by name. It then checks the scores and the queueIds array, whose head is slot
 * 0 and where -1 marks an empty slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Score and messages: style and collect points, medal and star changes, the message queue.
 */
public class ScoreTest {
    /**
     * Event -1 is used for scores that queue no event message.
     */
    private static void add(int points, int event, boolean style) throws Exception {
        Emulator.call("addScore", points, event, style);
    }

    @Test
    public void aPickUpDuringAFrameScoresAndShowsItsMessage() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        GameData.difficulty = 0;
        Emulator.set("objectCount", 1);
        // Putting object 0 on the player's position makes the next frame pick it up.
        Emulator.ints("objectX")[0] = Emulator.ints("posX")[0];
        Emulator.ints("objectY")[0] = Emulator.ints("posY")[0];
        Emulator.ints("objectTypes")[0] = 1;
        canvas.frame(30);
        assertEquals(100, Emulator.get("collectScore"));
        assertEquals(141, Emulator.ints("queueIds")[0]);
        int white = 0;
        for (int pixel : Emulator.screen(canvas)) {
            white += pixel == 0xFFFFFF ? 1 : 0;
        }
        canvas.frame(30);
        // Clearing all ten slots removes the message, so the next frame draws the screen without
        // its text.
        Emulator.set("queueIds", new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        canvas.frame(30);
        int after = 0;
        for (int pixel : Emulator.screen(canvas)) {
            after += pixel == 0xFFFFFF ? 1 : 0;
        }
        // The text counts as gone only if at least 21 fewer pure-white pixels remain.
        assertEquals("the message's text is gone", true, white > after + 20);
    }

    @Test
    public void styleAndCollectPartsAddUpWithTheirRules() throws Exception {
        Emulator.play(0);
        GameData.difficulty = 0;
        add(500, -1, true);
        add(300, -1, false);
        assertEquals(500, Emulator.get("styleScore"));
        // shownScore follows the style part only, while totalScore adds both parts.
        assertEquals(500, Emulator.get("shownScore"));
        assertEquals(800, Emulator.get("totalScore"));
        GameData.difficulty = 1;
        add(500, -1, false);
        // At difficulty 1, 500 collect points add 600 (300 to 900), a factor of 1.2.
        assertEquals(900, Emulator.get("collectScore"));
        GameData.difficulty = 2;
        add(500, -1, false);
        add(-400, -1, false);
        // At difficulty 2, 500 points add 700 (900 to 1600), and the loss then takes 400 off
        // unscaled.
        assertEquals("losses are not scaled", 1200, Emulator.get("collectScore"));
        add(-900, -1, true);
        assertEquals("never below 0", 0, Emulator.get("shownScore"));

        Emulator.set("mode", 2);
        add(400, -1, true);
        // From 0, a style gain of 400 keeps 100, yet shownScore still rises by the full 400.
        assertEquals("a quarter kept in mode 2", 100, Emulator.get("styleScore"));
        assertEquals(400, Emulator.get("shownScore"));
        Emulator.set("mode", 4);
        add(400, -1, true);
        assertEquals("none in mode 4", 100, Emulator.get("styleScore"));
        Emulator.set("resultTimer", 0);
        add(400, -1, false);
        assertEquals("nothing once the round is over", 1200, Emulator.get("collectScore"));
    }

    @Test
    public void medalAndStarChangesQueueTheirMessages() throws Exception {
        Emulator.play(0);
        GameData.difficulty = 0;
        int[] queue = Emulator.ints("queueIds");
        add(8000, -1, true);
        assertEquals("bronze", 98, queue[0]);
        assertEquals(1200, Emulator.get("rankBlinkTime"));
        // Passing 1201, beyond the 1200 display time, empties the head so that the next medal
        // message can take it.
        Emulator.call("updateMessages", 1201);
        add(6000, -1, true);
        assertEquals("silver", 94, queue[0]);
        Emulator.call("updateMessages", 1201);
        add(-1, -1, true);
        // A style score of 13999 falls back to bronze, so the silver change happens at 14000.
        assertEquals("down to bronze", 96, queue[0]);
        Emulator.call("updateMessages", 1201);
        add(1000, -1, false);
        assertEquals("a star", 100, queue[0]);
        add(50, 6, false);
        assertEquals("below the star's priority", -1, queue[1]);
        Emulator.call("updateMessages", 1201);
        add(50, 6, false);
        assertEquals("an event's text", 126, queue[0]);
    }

    @Test
    public void theQueueTakesHigherPrioritiesAndShowsEachInTurn() throws Exception {
        Emulator.play(0);
        int[] queue = Emulator.ints("queueIds");
        Emulator.call("queueMessage", 126, 3);
        Emulator.call("queueMessage", 127, 3);
        Emulator.call("queueMessage", 104, 6);
        assertEquals(126, queue[0]);
        // 127 has the same priority as the head and is dropped, while 104 at priority 6 is queued.
        assertEquals("not above the head: dropped", 104, queue[1]);
        Emulator.call("updateMessages", 1200);
        assertEquals(126, queue[0]);
        // One step past 1200 moves 104 into the head.
        Emulator.call("updateMessages", 1);
        assertEquals(104, queue[0]);
        Emulator.call("updateMessages", 2400);
        assertEquals("the warning stays twice as long", 104, queue[0]);
        Emulator.call("updateMessages", 1);
        assertEquals(-1, queue[0]);
    }
}
