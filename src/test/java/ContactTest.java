/*
 * Tests that drive GameScene through Emulator: play(n) starts level n, ints, get and set reach
 * named fields, and call runs a named method with the given arguments. Each test places riders or
 * pushes by writing into the arrays it fetched, runs one frame or one method, and checks the
 * fields that result. Index 0 is the player, 1 the rival and 2 onward the roaming units. Positions
 * carry 8 fraction bits, so 15 * 256 is 15 whole units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Driving and contacts: the rival's and the units' driving, shapes, pushes, impacts, walls and
 * respawns.
 */
public class ContactTest {
    private static boolean collide(int x, int y, int dx, int bx, boolean simple) throws Exception {
        // Both shapes share y and pass 22 in the same slot. Only the first shape's x, its x motion
        // dx and the second shape's x vary between calls.
        return (Boolean) Emulator.call("collideShapes", x, y, dx, 0, 0, 0, 22, bx, y, 0, 0, 0, 0, 22, simple);
    }

    @Test
    public void aRiderDrivingIntoTheRivalPushesIt() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        int[] posX = Emulator.ints("posX");
        int[] posY = Emulator.ints("posY");
        // The rival sits 15 units right of the player on the same row, and the player is given a
        // rightward push of 20000.
        posX[1] = posX[0] + 15 * 256;
        posY[1] = posY[0];
        Emulator.ints("pushX")[0] = 20000;
        canvas.frame(30);
        assertTrue("the rival is pushed right", Emulator.ints("pushX")[1] > 0);
        assertTrue(Emulator.ints("cooldown")[1] > 0);
    }

    @Test
    public void theRivalAndTheUnitsDriveTowardTheirAims() throws Exception {
        Emulator.play(7);
        int[] posX = Emulator.ints("posX");
        int[] posY = Emulator.ints("posY");
        int[] historyX = Emulator.ints("historyX");
        int[] historyY = Emulator.ints("historyY");
        // Level 7 is mode 2 in GameData.levelModes, so the newest trail entry is the aim. It is
        // placed 40 units right of and below the rival.
        historyX[historyX.length - 1] = posX[1] + 40 * 256;
        historyY[historyY.length - 1] = posY[1] + 40 * 256;
        Emulator.call("steer", 30);
        assertEquals("mode 2 chases the player's trail", historyX[historyX.length - 1], Emulator.get("aimX"));
        assertTrue((Boolean) Emulator.get("directAim"));
        Emulator.call("updateRival", 30);
        assertTrue("steers toward it", Emulator.ints("angle")[1] > 0);
        assertTrue("and rides toward it", Emulator.ints("forwardSpeed")[1] > 0);

        int speedCap = (Integer) Emulator.get("speedCap");
        // At baseLine an unseen unit rides at 2 * speedCap and a visible one at speedCap. Moving
        // it 40000 up, about 156 units, makes it wait at 0.
        posY[2] = (Integer) Emulator.get("baseLine");
        Emulator.call("updateUnit", 2, 30);
        assertEquals(2 * speedCap, Emulator.ints("forwardSpeed")[2]);
        ((boolean[]) Emulator.get("enemyVisible"))[2] = true;
        Emulator.call("updateUnit", 2, 30);
        assertEquals("visible units go half as fast", speedCap, Emulator.ints("forwardSpeed")[2]);
        posY[2] -= 40000;
        Emulator.call("updateUnit", 2, 30);
        assertEquals("far ahead they wait", 0, Emulator.ints("forwardSpeed")[2]);
    }

    @Test
    public void collideShapesFindsAnOverlapMissesAGapAndPushesBack() throws Exception {
        Emulator.setUp();
        int x = 1000 << 8;
        int y = 500 << 8;
        // Centres 15 units apart overlap while 17 apart do not, so the contact edge lies between
        // the two.
        assertTrue(collide(x, y, 0, x + 15 * 256, true));
        assertFalse(collide(x, y, 0, x + 17 * 256, true));
        assertFalse(collide(x, y, 0, x + 40 * 256, true));
        assertTrue("moving into it", collide(x, y, 4 * 256, x + 19 * 256, false));
        int[] bounce = Emulator.ints("corners");
        assertTrue("pushed back against the motion", bounce[0] < x + 4 * 256);
        // With 4 units of motion, 1024 * 6 / 5 is 1228 in integer division, times 30 is 36840, and
        // / 12 gives 3070.
        assertEquals(4 * 256 * 6 / 5 * 30 / 12, bounce[4]);
    }

    @Test
    public void impactsDamageByTheFasterSpeedAndKnockOut() throws Exception {
        Emulator.play(0);
        Emulator.set("rivalContact", false);
        int[] health = Emulator.ints("health");
        int[] posX = Emulator.ints("posX");
        int[] posY = Emulator.ints("posY");
        for (int side = 0; side < 2; side++) {
            Emulator.ints("contactPointX")[side] = posX[side] - 8 * 256;
            Emulator.ints("contactPointY")[side] = posY[side] - 8 * 256;
        }
        // A speed of 1279 leaves health at 126, and 2000 takes 10. Level 0's settings are
        // damageScale 1 and damageDivisor 2, so the player at index 0 loses 5, from 126 to 121.
        Emulator.call("applyImpact", 1, 1279);
        assertEquals("slow contacts do nothing", 126, health[1]);
        Emulator.call("applyImpact", 1, 2000);
        assertEquals(116, health[1]);
        assertEquals(1500, Emulator.ints("hurtTimer")[1]);
        Emulator.call("applyImpact", 0, 2000);
        assertEquals("the player takes damageScale / damageDivisor of it", 121, health[0]);
        int[][] effects = (int[][]) Emulator.get("effectTimers");
        effects[1][5] = 1000;
        // effectTimers[1][5] on the target blocks the hit. effectTimers[0][1] on the other rider
        // doubles it, from 116 down to 96.
        Emulator.call("applyImpact", 1, 2000);
        assertEquals("shielded", 116, health[1]);
        effects[1][5] = 0;
        effects[0][1] = 1000;
        Emulator.call("applyImpact", 1, 2000);
        assertEquals("double damage", 96, health[1]);

        // Health 5 is below the 10 that a hit takes, so it ends at 0, the state becomes 1 and 2000
        // is added to collectScore.
        health[1] = 5;
        Emulator.call("applyImpact", 1, 2000);
        assertEquals("knocked out", 1, Emulator.ints("states")[1]);
        assertEquals(0, health[1]);
        assertEquals(2000, Emulator.get("collectScore"));
    }

    @Test
    public void theWallsStopRidersAndInMode4CountThem() throws Exception {
        // Level 1 is mode 4. A point 7 units inside the left edge counts as past it and 9 units
        // does not, unless it moves 2 units toward the edge. The last argument 1 mirrors the check
        // for the right edge.
        Emulator.play(1);
        int left = (Integer) Emulator.get("trackLeft");
        int right = (Integer) Emulator.get("trackRight");
        int y = 500 << 8;
        assertTrue((Boolean) Emulator.call("pointsPastEdge", left + 7 * 256, y, 0, 0, 0, 0, 22, left, 0));
        assertFalse((Boolean) Emulator.call("pointsPastEdge", left + 9 * 256, y, 0, 0, 0, 0, 22, left, 0));
        assertTrue("moving onto it", (Boolean) Emulator.call("pointsPastEdge", left + 9 * 256, y, -2 * 256, 0, 0, 0, 22, left, 0));
        assertTrue((Boolean) Emulator.call("pointsPastEdge", right - 7 * 256, y, 0, 0, 0, 0, 22, right, 1));
        assertFalse((Boolean) Emulator.call("pointsPastEdge", right - 9 * 256, y, 0, 0, 0, 0, 22, right, 1));

        // The rival starts 9 units inside the left wall with a leftward push, so one updateEntity
        // call makes it touch the wall.
        Emulator.ints("posX")[1] = left + 9 * 256;
        Emulator.ints("pushX")[1] = -20000;
        Emulator.call("updateEntity", 30, 1);
        assertEquals("the rival hit the wall", 1, Emulator.ints("hitCounts")[0]);
        assertEquals("and respawns", 2, Emulator.ints("states")[1]);
    }

    @Test
    public void respawnsCountInMode1AndFindFreeXKeepsClear() throws Exception {
        Emulator.play(5);
        int baseLine = (Integer) Emulator.get("baseLine");
        int height = (Integer) Emulator.get("height");
        Emulator.ints("health")[1] = 0;
        // Level 5 is mode 1. Health 252 is twice the 126 seen elsewhere. The rival's respawn adds
        // to hitCounts[0] and the player's to hitCounts[1].
        Emulator.call("respawn", 1, true);
        assertEquals(2, Emulator.ints("states")[1]);
        assertTrue(((boolean[]) Emulator.get("respawning"))[1]);
        assertEquals(baseLine + height * 3 / 2, Emulator.ints("posY")[1]);
        assertEquals("energy restored, doubled in mode 1", 252, Emulator.ints("health")[1]);
        assertEquals(1, Emulator.ints("hitCounts")[0]);
        assertEquals(2000, Emulator.get("shownScore"));
        Emulator.call("respawn", 0, true);
        assertEquals(1, Emulator.ints("hitCounts")[1]);
        assertEquals("a loss is not shown outside mode 0", 2000, Emulator.get("shownScore"));
        assertEquals(1000, Emulator.get("totalScore"));

        // Twenty calls are checked. Each result stays 10 units (2560) inside the walls and is
        // either trackCenter or more than 20 units (5120) from the player.
        for (int i = 0; i < 20; i++) {
            int x = (Integer) Emulator.call("findFreeX", 0);
            assertTrue(x >= (Integer) Emulator.get("trackLeft") + 2560 && x < (Integer) Emulator.get("trackRight") - 2560);
            assertTrue(x == (Integer) Emulator.get("trackCenter") || Math.abs(x - Emulator.ints("posX")[0]) > 5120);
        }
    }
}
