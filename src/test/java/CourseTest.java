/*
 * Checks the course part of GameScene through Emulator's reflection helpers. Frames move the view
 * down the course. updateSpawns feeds the level's spawn list (columnX, columnY, columnTypes,
 * sorted by row) into the live object arrays in list order, and frees objects that pass below the
 * view. touchObjects applies a touched object's effect to rider 0. Each test starts from
 * Emulator.play or Emulator.setUp, then reads or writes GameScene's static fields directly, since
 * those fields are the state the course code shares.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The course: the shipped levels, the feeding of objects and what touching them does.
 */
public class CourseTest {
    @Test
    public void framesScrollTheCourseAndBringItsObjects() throws Exception {
        // play(0) leaves level 0 in play, so the baseLine read next is the view's position before
        // any frame.
        GameCanvas canvas = Emulator.play(0);
        int start = (Integer) Emulator.get("baseLine");
        for (int i = 0; i < 100; i++) {
            canvas.frame(30);
        }
        // baseLine falls as the view moves down the course. Over 100 frames of 30 it must fall by
        // more than 40 * 256 units, which is 40 px on the 256-units-per-pixel scale behind the
        // spawn test's "200 px" message.
        assertTrue("the view moves down the course", (Integer) Emulator.get("baseLine") < start - 40 * 256);
        assertEquals("the camera follows", Emulator.get("baseLine"), Emulator.get("scrollY"));
        // columnIndex is the next spawn-list entry to feed, so a value above 4 shows that
        // scrolling brought in more entries.
        assertTrue("objects are fed: " + Emulator.get("columnIndex"), (Integer) Emulator.get("columnIndex") > 4);
        int objects = 0;
        // Counting pixels of the three object colours shows the fed objects reach the screen, not
        // only the arrays.
        for (int pixel : Emulator.screen(canvas)) {
            objects += pixel == 0x707070 || pixel == 0xFFFF00 || pixel == 0x206020 ? 1 : 0;
        }
        assertTrue("and drawn", objects > 50);
    }

    @Test
    public void everyShippedLevelLoadsSortedWithWhatItsModeNeeds() throws Exception {
        Emulator.setUp();
        for (int level = 0; level < GameData.levelCount; level++) {
            GameScene.level = level;
            // Each level is loaded and then prepared, in this order, before its spawn list is
            // read.
            GameScene.loadLevel();
            GameData.prepareLevel();
            int[] rows = Emulator.ints("columnY");
            int[] types = Emulator.ints("columnTypes");
            boolean units = false;
            assertTrue(rows.length > 20);
            for (int i = 0; i < rows.length; i++) {
                // Rows must not increase along the list, because updateSpawns feeds from the front
                // while the view moves toward smaller rows; an entry out of order would be fed
                // late.
                assertTrue("level " + level + " in spawn order", i == 0 || rows[i] <= rows[i - 1]);
                assertTrue("level " + level + " keeps type " + types[i], types[i] > 0 && types[i] < 38 || types[i] == 42);
                units |= types[i] == 8 || types[i] == 42 || types[i] == 27;
            }
            // A level in mode 3 needs at least one entry of type 8, 42 or 27; other modes need
            // none.
            assertTrue("level " + level + " has units to tag", GameScene.mode != 3 || units);
        }
    }

    @Test
    public void updateSpawnsFeedsTheListInOrderAndFreesWhatPassesTheBottom() throws Exception {
        Emulator.play(0);
        int[] columnX = Emulator.ints("columnX");
        int[] columnTypes = Emulator.ints("columnTypes");
        // due counts the leading entries whose row is above scrollPos - 200 * 256; with scrollPos
        // 0 that is every entry at a row above -51200. The loop stops at the first entry farther
        // ahead, which holds only because the list is sorted as checked above.
        int due = 0;
        while (Emulator.ints("columnY")[due] > (Integer) Emulator.get("scrollPos") - 200 * 256) {
            due++;
        }
        Emulator.call("updateSpawns", 0);
        int spawned = (Integer) Emulator.get("objectCount");
        assertTrue(due > 1);
        assertEquals("what lies within 200 px ahead", due, spawned);
        // The first feed puts entry i into object slot i, so columnIndex equals the number
        // spawned.
        assertEquals(spawned, Emulator.get("columnIndex"));
        int[] objectX = Emulator.ints("objectX");
        int[] objectY = Emulator.ints("objectY");
        int[] types = Emulator.ints("objectTypes");
        for (int i = 0; i < spawned; i++) {
            assertEquals(columnX[i], objectX[i]);
            assertEquals(columnTypes[i], types[i]);
            assertTrue("ahead of the riders", objectY[i] < (Integer) Emulator.get("baseLine") + 512);
        }

        int lastX = objectX[spawned - 1];
        // One unit past baseLine + height puts object 0 below the view. ints returns the live
        // array, so this write reaches GameScene.
        objectY[0] = (Integer) Emulator.get("baseLine") + (Integer) Emulator.get("height") + 1;
        Emulator.call("updateSpawns", 0);
        assertEquals(spawned - 1, Emulator.get("objectCount"));
        // Freeing moves the last slot into the freed one rather than shifting the list, so slot 0
        // now holds the X of what was the last object.
        assertEquals("the last slot moves into the freed one", lastX, objectX[0]);

        // Moving scrollPos back by 20 * 3072 = 61440 units, 240 px, brings further entries within
        // the 200 px range.
        Emulator.set("scrollPos", (Integer) Emulator.get("scrollPos") - 20 * 3072);
        Emulator.call("updateSpawns", 0);
        int fed = (Integer) Emulator.get("columnIndex");
        assertTrue("the scroll feeds the next entries", fed > spawned);
        // The newest object, in the last used slot, has the type of the last entry fed, at fed -
        // 1.
        assertEquals(columnTypes[fed - 1], types[(Integer) Emulator.get("objectCount") - 1]);
    }

    @Test
    public void anEnemyLeftFromTheLastPassBlocksOnlyItsOwnEntry() throws Exception {
        Emulator.play(2);
        Emulator.call("updateSpawns", 0);
        int[] objectY = Emulator.ints("objectY");
        // The first update put entry 4's object in slot 4; moving it below the view makes the next
        // update free it, while entry 6's object stays live.
        objectY[4] = (Integer) Emulator.get("baseLine") + (Integer) Emulator.get("height") + 1;
        Emulator.call("updateSpawns", 0);
        // The asserts below expect these two scrollPos settings, each followed by an update, to
        // feed the list again. Entry 4, whose object was freed, spawns anew, while entry 6, whose
        // object is still live, must not spawn a second copy.
        Emulator.set("scrollPos", -1);
        Emulator.call("updateSpawns", 0);
        Emulator.set("scrollPos", 706560);
        Emulator.call("updateSpawns", 0);
        int[] columnX = Emulator.ints("columnX");
        int fromEntry4 = 0;
        int fromEntry6 = 0;
        for (int i = 0; i < (Integer) Emulator.get("objectCount"); i++) {
            if (Emulator.ints("objectTypes")[i] == 8) {
                fromEntry4 += Emulator.ints("objectX")[i] == columnX[4] ? 1 : 0;
                fromEntry6 += Emulator.ints("objectX")[i] == columnX[6] ? 1 : 0;
            }
        }
        assertEquals("entry 4's enemy is gone and comes again", 1, fromEntry4);
        assertEquals("entry 6's enemy still rides and is not doubled", 1, fromEntry6);
    }

    /**
     * Puts a single object of the given type on rider 0 and calls touchObjects for rider 0 with a
     * point 512 units above it. objectCount 1 limits the check to this object.
     */
    private static void touch(int type) throws Exception {
        Emulator.set("objectCount", 1);
        Emulator.ints("objectX")[0] = Emulator.ints("posX")[0];
        Emulator.ints("objectY")[0] = Emulator.ints("posY")[0];
        Emulator.ints("objectTypes")[0] = type;
        Emulator.call("touchObjects", 0, Emulator.ints("posX")[0], Emulator.ints("posY")[0] - 512);
    }

    @Test
    public void touchingAnObjectGivesItsEffect() throws Exception {
        Emulator.play(0);
        touch(5);
        assertEquals("the shield runs", 5000, ((int[][]) Emulator.get("effectTimers"))[0][5]);
        assertEquals("and is used up", 44, Emulator.ints("objectTypes")[0]);
        assertEquals(5, Emulator.get("powerUp"));
        assertEquals(145, Emulator.ints("queueIds")[0]);

        touch(9);
        assertEquals("the ramp's jump", 1200, Emulator.ints("hopVelocity")[0]);
        assertEquals(1200, Emulator.ints("hopStrength")[0]);

        // altitude is set back to 0 so the type 37 touch is made from altitude 0, whatever the
        // ramp touch left.
        Emulator.ints("altitude")[0] = 0;
        touch(37);
        assertEquals("pushed right", 3000, Emulator.ints("pushX")[0]);

        touch(14);
        assertEquals("knocked out", 3, Emulator.ints("states")[0]);
        assertEquals(0, Emulator.ints("health")[0]);
        // The knockout's 112 lands in queue slot 1 because the shield's 145 still sits in slot 0.
        assertEquals(112, Emulator.ints("queueIds")[1]);
    }
}
