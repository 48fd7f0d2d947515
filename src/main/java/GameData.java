/**
 * The level tables and the saved progress that GameScene reads. Levels are numbered 0 to 17 over
 * three worlds of six; text ids point into the text resource, sprite ids into GameCanvas's sprite
 * table.
 */
public final class GameData {
    public static final int levelCount = 18;

    public static final int[] levelsPerWorld = {6, 6, 6};

    /**
     * The mode (0 to 4) of each level. Mode 4 is the only one where a lower result is better, so
     * the levels whose scoreTable targets fall are mode 4; mode 2 targets are survival times.
     */
    private static final int[] levelModes = {0, 4, 3, 0, 4, 1, 1, 2, 3, 0, 4, 3, 2, 4, 0, 3, 1, 2};

    /**
     * Six per level, in resetLevel's order: damageScale, damageDivisor, trailTime, forceScale,
     * forceDivisor, speedCap.
     */
    public static final int[] levelSettings = {
        1, 2, 400, 1, 1, 500,
        1, 2, 400, 1, 1, 500,
        1, 2, 400, 1, 1, 500,
        1, 2, 400, 1, 1, 500,
        1, 2, 400, 1, 1, 500,
        1, 2, 400, 1, 1, 500,
        2, 3, 400, 5, 4, 550,
        2, 3, 400, 5, 4, 550,
        2, 3, 400, 5, 4, 550,
        2, 3, 400, 5, 4, 550,
        2, 3, 400, 5, 4, 550,
        2, 3, 400, 5, 4, 550,
        1, 1, 400, 3, 2, 600,
        1, 1, 400, 3, 2, 600,
        1, 1, 400, 3, 2, 600,
        1, 1, 400, 3, 2, 600,
        1, 1, 400, 3, 2, 600,
        1, 1, 400, 3, 2, 600,
    };

    /**
     * Four collect-score thresholds per level, one per star.
     */
    public static final int[] starThresholds = {
        1000, 4000, 10000, 20000,
        1000, 4000, 10000, 20000,
        1000, 4000, 10000, 20000,
        1000, 4000, 10000, 20000,
        1000, 4000, 10000, 20000,
        1000, 4000, 10000, 20000,
        1500, 6000, 15000, 30000,
        1500, 6000, 15000, 30000,
        1500, 6000, 15000, 30000,
        1500, 6000, 15000, 30000,
        1500, 6000, 15000, 30000,
        1500, 6000, 15000, 30000,
        2000, 8000, 20000, 40000,
        2000, 8000, 20000, 40000,
        2000, 8000, 20000, 40000,
        2000, 8000, 20000, 40000,
        2000, 8000, 20000, 40000,
        2000, 8000, 20000, 40000,
    };

    /**
     * Star totals that unlock a reward. rewardMessages is indexed by how many of them are
     * reached, so its entry 0 is never shown.
     */
    public static final int[] rewardThresholds = {10, 25, 45, 70};

    public static final short[] rewardMessages = {147, 147, 148, 149, 150};

    /**
     * The text given to the world-complete popup, one per world: the world's name.
     */
    public static final short[] worldMessages = {44, 45, 46};

    /**
     * The message queued for each addScore event id 6 to 20 (8 and 17 to 19 are never given).
     */
    public static final short[] eventMessages = {0, 0, 0, 0, 0, 0, 126, 127, 0, 129, 130, 131, 132, 133, 134, 135, 136, 0, 0, 0, 140};

    /**
     * The message queued when the player takes power-up 1 to 6.
     */
    public static final short[] powerUpMessages = {0, 141, 142, 143, 144, 145, 146};

    /**
     * Sprite ids per angle bucket (23): riders 22 to 44, roaming units 45 to 67.
     */
    public static final int[] playerFrames = new int[23];

    public static final int[] enemyFrames = new int[23];

    /**
     * Sprite id per object type 0 to 57: 84 + type.
     */
    public static final int[] itemSprites = new int[58];

    /**
     * Category per object type: 0 a guide (power-ups and ramps), 2 an obstacle, 1 anything else.
     */
    public static final int[] markerKinds = {
        1, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1,
        1, 2, 2, 2, 1, 2, 1, 1, 2, 2, 1, 2, 1, 1, 2, 2, 2, 2, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    };

    static {
        for (int bucket = 0; bucket < 23; bucket++) {
            playerFrames[bucket] = 22 + bucket;
            enemyFrames[bucket] = 45 + bucket;
        }
        for (int type = 0; type < itemSprites.length; type++) {
            itemSprites[type] = 84 + type;
        }
    }

    // saved progress

    public static byte world;

    public static final boolean[][] levelUnlocked = {
        {true, true, true, false, false, false},
        new boolean[6],
        new boolean[6],
    };

    /**
     * The world difficulty, 0 to 2, raised as worlds unlock. Not GameScene's forceScale.
     */
    public static byte difficulty;

    public static boolean gameCompleted;

    /**
     * 0 until the help text 110 has been shown once.
     */
    public static int helpShown;

    public static boolean introEnabled = true;

    /**
     * Puts the mode of level GameScene.level into GameScene.mode.
     */
    public static void prepareLevel() {
        GameScene.mode = levelModes[GameScene.level];
    }

    /**
     * Recomputes what follows from the unlock and medal tables: the game is completed once the
     * last level of the last world has a medal.
     */
    public static void refresh() {
        gameCompleted = GameScene.levelMedals[levelCount - 1] > 0;
    }
}
