/*
 * Checks the riding controls through held keys. hold presses a key, runs frames of 30 and releases
 * it, and the tests read rider 0's forwardSpeed, angle and pushY and the energy bar from
 * GameScene. Down rides and left steers, and a running effect 6 reverses both. Fire spends a
 * quarter of a full 4096 bar on a bomb, and two quick downs spend 1365 on the turbo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Riding: held keys, the bomb and the turbo.
 */
public class RidingTest {
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int FIRE = -5;
    /**
     * 57 is the character code of '9', the code MIDP reports for keypad 9.
     */
    private static final int KEY_9 = 57;

    private static void hold(GameCanvas canvas, int key, int frames) {
        canvas.keyPressed(key);
        for (int i = 0; i < frames; i++) {
            canvas.frame(30);
        }
        canvas.keyReleased(key);
    }

    @Test
    public void heldKeysRideAndSteerAndPowerUp6SwapsThem() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        hold(canvas, DOWN, 3);
        assertTrue("forward", Emulator.ints("forwardSpeed")[0] > 0);
        hold(canvas, LEFT, 3);
        assertTrue("steer left", Emulator.ints("angle")[0] < 0);

        canvas = Emulator.play(0);
        hold(canvas, KEY_9, 3);
        assertTrue("keypad 9 rides forward", Emulator.ints("forwardSpeed")[0] > 0);
        assertTrue("and steers right", Emulator.ints("angle")[0] > 0);

        canvas = Emulator.play(0);
        ((int[][]) Emulator.get("effectTimers"))[0][6] = 5000;
        hold(canvas, DOWN, 3);
        assertTrue("reversed: back", Emulator.ints("forwardSpeed")[0] < 0);
        hold(canvas, LEFT, 3);
        assertTrue("reversed: right", Emulator.ints("angle")[0] > 0);
    }

    @Test
    public void fireDropsABombOnlyFromAFullEnoughBar() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        Emulator.set("energy", 4096);
        Emulator.set("energyTarget", 4096);
        canvas.keyPressed(FIRE);
        // The press lowers energyTarget by 1024 at once and readies the bomb, which goes off on
        // the next frame.
        assertEquals(3072, Emulator.get("energyTarget"));
        assertTrue((Boolean) Emulator.get("bombReady"));
        canvas.frame(30);
        assertFalse((Boolean) Emulator.get("bombReady"));
        assertEquals("the bomb's push", -2500, Emulator.ints("pushY")[0]);
        // energy follows its target by 30 in a frame of 30: 4096 - 30 = 4066.
        assertEquals("the bar drains toward its target", 4066, Emulator.get("energy"));

        Emulator.set("energy", 2000);
        Emulator.set("energyTarget", 1000);
        // With the target at 1000, fire takes nothing and readies no bomb.
        canvas.keyPressed(FIRE);
        assertEquals(1000, Emulator.get("energyTarget"));
        assertFalse((Boolean) Emulator.get("bombReady"));
    }

    @Test
    public void downTwiceIsTheTurboAndOnceIsNot() throws Exception {
        GameCanvas canvas = Emulator.play(0);
        Emulator.set("energy", 4096);
        Emulator.set("energyTarget", 4096);
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        // Seven frames of 30, 210 in all, separate the first two downs.
        for (int i = 0; i < 7; i++) {
            canvas.frame(30);
        }
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        assertFalse("200 ms apart is too late", (Boolean) Emulator.get("turbo"));

        // This down follows the previous one with no frame between, so the pair starts the turbo,
        // even though that earlier press came too late to pair with the first.
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        assertTrue((Boolean) Emulator.get("turbo"));
        // Unlike the bomb, the turbo takes 1365 from energy itself at once.
        assertEquals(4096 - 1365, Emulator.get("energy"));
        canvas.frame(30);
        assertEquals("twice the acceleration", 90, Emulator.ints("forwardSpeed")[0]);
    }
}
