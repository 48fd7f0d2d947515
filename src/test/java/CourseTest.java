import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The course: the shipped levels, the feeding of objects and what touching them does.
 */
public class CourseTest {
    @Test
    public void framesScrollTheCourseAndBringItsObjects() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        int start = (Integer) Emulator.get("baseLine");
        for (int i = 0; i < 100; i++) {
            canvas.frame(30);
        }
        assertTrue("the view moves down the course", (Integer) Emulator.get("baseLine") < start - 40 * 256);
        assertEquals("the camera follows", Emulator.get("baseLine"), Emulator.get("scrollY"));
        assertTrue("objects are fed: " + Emulator.get("fallTimer"), (Integer) Emulator.get("fallTimer") > 4);
        int objects = 0;
        for (int pixel : Emulator.screen(canvas)) {
            objects += pixel == 0x707070 || pixel == 0xFFFF00 || pixel == 0x206020 ? 1 : 0;
        }
        assertTrue("and drawn", objects > 50);
    }

    @Test
    public void everyShippedLevelLoadsSortedWithWhatItsModeNeeds() throws Exception {
        Emulator.setUp();
        for (int level = 0; level < GameData.levelCount; level++) {
            GameScene.noTarget = level;
            GameScene.loadLevel();
            GameData.prepareLevel();
            int[] rows = Emulator.ints("columnY");
            int[] types = Emulator.ints("columnChars");
            boolean units = false;
            assertTrue(rows.length > 20);
            for (int i = 0; i < rows.length; i++) {
                assertTrue("level " + level + " in spawn order", i == 0 || rows[i] <= rows[i - 1]);
                assertTrue("level " + level + " keeps type " + types[i], types[i] > 0 && types[i] < 38 || types[i] == 42);
                units |= types[i] == 8 || types[i] == 42 || types[i] == 27;
            }
            assertTrue("level " + level + " has units to tag", GameScene.mode != 3 || units);
        }
    }

    @Test
    public void updateSpawnsFeedsTheListInOrderAndFreesWhatPassesTheBottom() throws Exception {
        Emulator.play(0);
        int[] columnX = Emulator.ints("columnX");
        int[] columnChars = Emulator.ints("columnChars");
        int due = 0;
        while (Emulator.ints("columnY")[due] > (Integer) Emulator.get("bossTimer") - 200 * 256) {
            due++;
        }
        Emulator.call("updateSpawns", 0);
        int spawned = (Integer) Emulator.get("bossState");
        assertTrue(due > 1);
        assertEquals("what lies within 200 px ahead", due, spawned);
        assertEquals(spawned, Emulator.get("fallTimer"));
        int[] slotX = Emulator.ints("slotX");
        int[] slotY = Emulator.ints("slotY");
        int[] types = Emulator.ints("comboTypes");
        for (int i = 0; i < spawned; i++) {
            assertEquals(columnX[i], slotX[i]);
            assertEquals(columnChars[i], types[i]);
            assertTrue("ahead of the riders", slotY[i] < (Integer) Emulator.get("baseLine") + 512);
        }

        int lastX = slotX[spawned - 1];
        slotY[0] = (Integer) Emulator.get("baseLine") + (Integer) Emulator.get("height") + 1;
        Emulator.call("updateSpawns", 0);
        assertEquals(spawned - 1, Emulator.get("bossState"));
        assertEquals("the last slot moves into the freed one", lastX, slotX[0]);

        Emulator.set("bossTimer", (Integer) Emulator.get("bossTimer") - 20 * 3072);
        Emulator.call("updateSpawns", 0);
        int fed = (Integer) Emulator.get("fallTimer");
        assertTrue("the scroll feeds the next entries", fed > spawned);
        assertEquals(columnChars[fed - 1], types[(Integer) Emulator.get("bossState") - 1]);
    }

    @Test
    public void anEnemyLeftFromTheLastPassBlocksOnlyItsOwnEntry() throws Exception {
        Emulator.play(2);
        Emulator.call("updateSpawns", 0);
        int[] slotY = Emulator.ints("slotY");
        slotY[4] = (Integer) Emulator.get("baseLine") + (Integer) Emulator.get("height") + 1;
        Emulator.call("updateSpawns", 0);
        Emulator.set("bossTimer", -1);
        Emulator.call("updateSpawns", 0);
        Emulator.set("bossTimer", 706560);
        Emulator.call("updateSpawns", 0);
        int[] columnX = Emulator.ints("columnX");
        int fromEntry4 = 0;
        int fromEntry6 = 0;
        for (int i = 0; i < (Integer) Emulator.get("bossState"); i++) {
            if (Emulator.ints("comboTypes")[i] == 8) {
                fromEntry4 += Emulator.ints("slotX")[i] == columnX[4] ? 1 : 0;
                fromEntry6 += Emulator.ints("slotX")[i] == columnX[6] ? 1 : 0;
            }
        }
        assertEquals("entry 4's enemy is gone and comes again", 1, fromEntry4);
        assertEquals("entry 6's enemy still rides and is not doubled", 1, fromEntry6);
    }

    private static void touch(int type) throws Exception {
        Emulator.set("bossState", 1);
        Emulator.ints("slotX")[0] = Emulator.ints("posX")[0];
        Emulator.ints("slotY")[0] = Emulator.ints("posY")[0];
        Emulator.ints("comboTypes")[0] = type;
        Emulator.call("handleAttacks", 0, Emulator.ints("posX")[0], Emulator.ints("posY")[0] - 512);
    }

    @Test
    public void touchingAnObjectGivesItsEffect() throws Exception {
        Emulator.play(0);
        touch(5);
        assertEquals("the shield runs", 5000, ((int[][]) Emulator.get("effectTimers"))[0][5]);
        assertEquals("and is used up", 44, Emulator.ints("comboTypes")[0]);
        assertEquals(5, Emulator.get("bonusPoints"));
        assertEquals(145, Emulator.ints("queueIds")[0]);

        touch(9);
        assertEquals("the ramp's jump", 1200, Emulator.ints("delays")[0]);
        assertEquals(1200, Emulator.ints("ammo2")[0]);

        Emulator.ints("altitude")[0] = 0;
        touch(37);
        assertEquals("pushed right", 3000, Emulator.ints("attackTimers")[0]);

        touch(14);
        assertEquals("knocked out", 3, Emulator.ints("states")[0]);
        assertEquals(0, Emulator.ints("ammo")[0]);
        assertEquals(112, Emulator.ints("queueIds")[1]);
    }
}
