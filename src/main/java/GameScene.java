import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public static int originX = 0;

    public static int originY = 0;

    /**
     * viewWidth and viewHeight default to 128 by 128. Fields below derive sizes from viewHeight
     * only at class load.
     */
    public static int viewWidth = 128;

    public static int viewHeight = 128;

    /**
     * The static field is reached through a null-typed cast, which Java resolves without
     * dereferencing, so no NullPointerException occurs. Static initialisers run in textual order,
     * so viewHeight is already 128 here, giving 113. Moving this above viewHeight would read 0 and
     * give -15.
     */
    public static int barTop = ((GameScene)null).viewHeight - 15;

    /**
     * Public and not final, so other code can change this value.
     */
    public static int noTarget = -1;

    private static boolean isRunning2;

    private static boolean armed;

    private static boolean hasLoser;

    private static int pendingAction;

    public static boolean isRunning;

    private static boolean busy;

    private static boolean hasRetry;

    private static boolean compactLayout;

    public static int frameCounter;

    private static int dirtyCount;

    private static int elapsedTicks;

    public static int scrollX;

    public static int scrollY;

    private static int baseSpeed = 1;

    private static int maxSpeed = 2;

    private static int boardHeightPx = 400;

    private static int difficulty = 1;

    private static int gravity = 1;

    private static int maxSpeed2 = 500;

    /**
     * These three arrays are sized from GameConstants.levelCount when this class initialises, and
     * all share that length.
     */
    public static int[] outputBuffer = new int[GameConstants.levelCount];

    public static byte[] buffer = new byte[GameConstants.levelCount];

    public static byte[] bestStars = new byte[GameConstants.levelCount];

    public static Hud hud;

    public static final short[] keyCodes = {105, 106, 107, 109, 108};

    private static int comboTimer2;

    private static boolean autoPlay;

    /**
     * The second dimension, 7, matches the per-slot arrays.
     */
    private static int[][] effectTimers = new int[2][7];

    public static int gravityPercent = 70;

    private static boolean bombReady = false;

    private static int dragDivisor = 3000;

    private static int dragCoeff = 25;

    private static int bossHp;

    private static int baseLine;

    private static int centerX;

    // per-slot state arrays, indexed by slot
    private static int[] posX = new int[7];

    private static int[] posY = new int[7];

    private static boolean[] alive = new boolean[7];

    private static boolean[] enemyFlipped = new boolean[7];

    private static boolean[] enemyVisible = new boolean[7];

    private static boolean[] enemyHit = new boolean[7];

    private static int[] altitude = new int[7];

    private static int[] enemySpeed = new int[7];

    private static int[] delays = new int[7];

    private static int[] boosts = new int[7];

    private static int[] ammo2 = new int[7];

    private static int[] enemyAnimStep = new int[7];

    private static int[] enemyState = new int[7];

    private static int[] bulletX = new int[7];

    private static int[] angle = new int[7];

    private static boolean[] bulletActive = new boolean[7];

    private static boolean[] bulletHit = new boolean[7];

    private static int[] bulletSpeed = new int[7];

    private static int[] bulletOwner = new int[7];

    private static int[] bulletFrame = new int[7];

    private static int[] states = new int[7];

    private static int[] lastX = new int[7];

    private static int cameraX;

    private static int cameraY;

    private static int[] accel = new int[7];

    private static int[] attackTimers = new int[7];

    private static int[] deathTimers = new int[7];

    private static int[] particleColor = new int[7];

    private static int[] coinX = new int[7];

    private static int[] coinY = new int[7];

    private static int[] itemX = new int[7];

    private static int[] cooldown = new int[7];

    /**
     * One row per slot, five entries per row.
     */
    private static int[][] animFrames = new int[7][5];

    private static int[] itemKind = new int[7];

    /**
     * boardHeightPx must be declared above this line. With 400 each history array gets 4 entries.
     * A value below 100 would give zero-length arrays.
     */
    private static int[] historyX = new int[((GameScene)null).boardHeightPx / 100];

    private static int[] historyY = new int[((GameScene)null).boardHeightPx / 100];

    private static int historyTimer;

    private static int energy;

    private static int counter;

    private static int bonusTimer;

    private static int targetCentre;

    private static int targetCentreY;

    private static boolean decoy;

    private static boolean boostActive;

    private static int combo;

    private static int menuTop;

    private static int bossPhase;

    private static int keyRepeat;

    private static int[] accelX = new int[7];

    private static int[] accelY = new int[7];

    private static int[] accelBoost = new int[7];

    private static int[] deathTimer = new int[7];

    public static int mode;

    /**
     * Computed once at class load from viewHeight. Multiplying before dividing keeps precision:
     * 45000 * 128 = 5760000, / 309 = 18640 (truncated), - 3840 = 14800. bottomLimit then becomes
     * 9936, and lookAhead becomes 4480000 / 309 = 14498. A later change to viewHeight leaves all
     * three unchanged.
     */
    public static int height = 45000 * viewHeight / 309 - 3840;

    /**
     * Depends on height, so it must stay declared after it.
     */
    public static int bottomLimit = height - 4864;

    public static int lookAhead = 35000 * viewHeight / 309;

    private static int startX;

    private static int animFrame;

    private static int scoreFromTime;

    private static int lockTimer;

    private static boolean directTarget;

    private static int[] fontWidths;

    /**
     * Offsets alternate sign with growing magnitude, from -1/+1 out to -6/+6, twelve in all.
     */
    private static final byte[] jitterOffsets = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};

    private static int cursorIndex;

    private static int[] nextX = new int[5];

    private static int[] nextY = new int[5];

    private static int fadeLevel;

    private static boolean hasSpecialReady;

    private static boolean[] hasTouched = new boolean[8];

    private static int idleCounter;

    /**
     * Entry 0 is -1, unlike the other key codes.
     */
    public static final short[] directionKeys = {-1, 19, 21, 20};

    /**
     * This table and the four kick patterns below each hold 23 entries. Keep the lengths equal
     * when editing any of them.
     */
    private static final int[] segmentCounts = {1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1};

    /**
     * Each entry is a pair of signed byte offsets.
     */
    private static final byte[][] kickPatternA = {{-2, 0}, {-3, 0}, {-4, 0}, {-6, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-6, 0}, {-4, 0}, {-3, 0}, {-2, 0}, {-1, 0}, {-1, 0}, {-2, 0}, {1, -4}, {2, -4}, {3, -4}, {-6, 0}, {3, -4}, {2, -4}, {1, -4}, {-2, 0}, {-1, 0}};

    private static final byte[][] kickPatternB = {{-5, 0}, {-5, 0}, {3, -4}, {2, -4}, {1, -3}, {-1, 0}, {-5, 0}, {-6, 0}, {-7, 0}, {-8, 0}, {-9, 0}, {-8, 0}, {-9, 0}, {-8, 0}, {-7, 0}, {-6, 0}, {-5, 0}, {-1, 0}, {1, -3}, {2, -4}, {3, -4}, {-5, 0}, {-5, 0}};

    private static final byte[][] kickPatternC = {{3, 0}, {5, 0}, {3, 4}, {4, 4}, {4, 3}, {14, 0}, {4, 3}, {4, 4}, {3, 4}, {5, 0}, {3, 0}, {2, 0}, {3, 0}, {5, 0}, {3, 4}, {4, 4}, {4, 3}, {14, 0}, {4, 3}, {4, 4}, {3, 4}, {5, 0}, {3, 0}};

    private static final byte[][] kickPatternD = {{14, 0}, {13, 0}, {4, 4}, {4, 4}, {4, 3}, {2, 0}, {4, 3}, {4, 4}, {4, 4}, {13, 0}, {14, 0}, {14, 0}, {14, 0}, {13, 0}, {4, 4}, {4, 4}, {4, 3}, {2, 0}, {4, 3}, {4, 4}, {4, 4}, {13, 0}, {14, 0}};

    private static int[] drawOrder = new int[3];

    private static int[] distances = new int[3];

    private static int activeSlot;

    private static int tickScale = 1;

    private static Graphics graphics;

    public static int gameMode = 0;

    private static int[] columnX;

    private static int[] columnY;

    private static int[] columnChars;

    private static int[] slotIds = new int[5];

    private static int[] slotX = new int[30];

    private static int[] slotY = new int[30];

    private static int[] comboTypes = new int[30];

    private static int bossState;

    private static int bossTimer;

    private static int bossDamage;

    public static boolean enabled = false;

    private static int fallTimer;

    private static int cycleLength;

    private static final int[] levelThresholds = {10000, 5000, 5000, 0, 5000, 5000, 5000};

    private static int[] ammoCapacity = new int[2];

    private static int currentScore;

    private static int countdown;

    private static boolean firedOnce;

    private static int[] queueIds = new int[10];

    private static byte[] queuePriorities = new byte[10];

    private static int cheatCode;

    private static int cheatIndex;

    private static int pendingFlashId;

    private static int pendingIcon;

    private static int bonusPoints;

    private static int extraLives;

    private static final short[] menuKeys = {98, 94, 95, 99, 96, 97};

    private static final short[] bonusIds = {100, 101, 102, 103};

    private static int currentBand;

    private static int currentRank;

    private static int bonusTimerA;

    private static int checkpoint;

    private static int[] levelTable = {0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0, 0, 37, 21, 100, 100, 58, 85, 0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110, 0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110, 0, 0, 100, 0, 100, 100, 0, 100, 14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110, 0, 71, 90, 0, 100, 63, 20, 100, 0, 40, 0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100, 100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8};

    private static int fadeTimer;

    private static int shakeTimer;

    private static int[] bounceParams = new int[8];

    private static int[] skillCooldowns = new int[8];

    private static int[] skillReady = new int[8];

    private static int[] weaponSlots = new int[4];

    private static int[] weaponAmmo = new int[4];

    private static int[] playerState = new int[2];

    private static int[] playerCharge = new int[2];

    public static Image imageTitle;

    public static Image altImage;

    public static Image imageEnemies;

    public static Image imageEffects;

    public static Image imageHud;

    public static Image altMask;

    public static Image imageItems;

    private static final int[] defaultPalette = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    private static final int[] palette = null;

    private static int lastSoundTick = 0;

    private static int comboTimer;

    public static boolean dirty = true;

    public static int lastSecond;

    private static short flashTimer;

    private static int hitPoints;

    private static int baseY;

    private static int mapWidth;

    private static int mapHeight;

    private static int rangeY;

    private static int centerX2;

    /**
     * One entry per possible byte value. Long holds unsigned 32-bit CRC values, which would turn
     * negative in an int.
     */
    private static long[] crcTable = new long[256];

    /**
     * Starts false, so the table begins empty until it is filled.
     */
    private static boolean crcReady = false;

    /**
     * Seeded from the clock at class load, so each run starts from a different value.
     */
    private static long randomSeed = System.currentTimeMillis();

    public static byte[] waveTable = null;

    private static int[] ammo = new int[7];

    private static int defaultLife;

    private static int[] digitValues = new int[5];

    /**
     * Five weights in descending order, one per entry of digitValues. The two arrays must keep the
     * same length.
     */
    private static final int[] digitWeights = {600000, 60000, 10000, 1000, 100};

    private static int deaths;

    private static int[] combos;

    private static int bandOffsetY;

    private static byte currentState;

    private static int flagA;

    private static int flagB;

    private static int flagC;

    /**
     * Holds 54 values in runs of three. Some runs rise and some fall, so order within a run is not
     * uniform.
     */
    public static final int[] scoreTable = {8000, 14000, 20000, 150000, 120000, 90000, 8000, 12000, 16000, 10000, 18000, 25000, 135000, 105000, 75000, 4000, 8000, 12000, 4000, 8000, 12000, 30000, 45000, 60000, 6000, 12000, 18000, 10000, 15000, 20000, 120000, 90000, 60000, 4000, 8000, 12000, 35000, 50000, 65000, 120000, 90000, 60000, 8000, 12000, 20000, 10000, 15000, 20000, 6000, 10000, 14000, 30000, 40000, 50000};

}
