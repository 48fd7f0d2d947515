/*
 * Runs one battle of a scrolling track game. A key-driven player sits in slot 0, a steered rival
 * in slot 1 and up to five spawned units in slots 2 to 6, all sharing the per-slot arrays, while
 * items feed in from a level table as the track scrolls. step is the per-frame driver: it moves
 * every slot through updateEntity, applies the mode rules in tickState, scrolls, resolves item
 * touches and impact damage, and lets steer pick the rival's next aim. paint draws the same static
 * state through render, drawHud and drawStatusBar, and handleCommand feeds key commands in.
 * loadLevel and then resetLevel prepare a battle; at the end saveResults records medals and stars
 * once and showResults routes onward, while encodeImage separately builds mirrored PNG images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game scene update: scrolling, entity movement, item pickups and damage.
 *
 * Holds all per-level state as statics. Positions are fixed point with 8 fraction bits, and one
 * track row or column is 12 pixels, so a cell is 12 << 8 = 3072 units.
 */
public final class GameScene {
	/**
	 * Values of mode. They choose the end condition and score source in tickState, the counter and
	 * results layout in drawHud and drawTargets, and whether getMedal rewards a high or a low
	 * shownScore; modeIntroMessages is indexed by the same numbers.
	 */
	private static final int MODE_KILL = 0;
	private static final int MODE_COLLECT = 1;
	private static final int MODE_SURVIVE = 2;
	private static final int MODE_WALLS = 3;
	private static final int MODE_AVOID = 4;

    /**
     * Screen origin of the play view. Every world position becomes a pixel as ((world - scrollX)
     * >> 8) + originX + viewWidth / 2, and the same for y with scrollY, originY and viewHeight, so
     * the camera point lands in the middle of the view.
     */
    public static int originX = 0;

    public static int originY = 0;

    /**
     * Pixel width of the view; drawing clips to it and the camera point is placed at half of it.
     */
    public static int viewWidth = 128;

    /**
     * Besides barTop, the fields height, bottomLimit and lookAhead further down also read this
     * once at class initialisation, so a later change only affects drawing and the values that
     * resetLevel computes.
     */
    public static int viewHeight = 128;

    /**
     * Computed once from the initial viewHeight (128 - 15 = 113), so changing viewHeight later does
     * not move it. Static initialisers run in textual order, so this must stay below viewHeight.
     * It is the clip height that keeps drawing off the bottom 15 px.
     */
    public static int barTop = viewHeight - 15;

    /**
     * Index of the current battle into every per-level table: levelSettings in groups of six,
     * starThresholds in groups of four, scoreTable in groups of three, and the three per-level
     * result arrays. It starts at -1, so it has to be set before resetLevel or any medal or star
     * lookup runs.
     */
    public static int level = -1;

    /**
     * Raised by a fire press while the result options are on screen. step checks it as its very
     * last action and calls showResults, so the screen change happens after that frame's physics.
     */
    private static boolean optionConfirmed;

    /**
     * Cleared and recomputed by each full drawHud pass, becoming true once resultTimer passes the
     * last reveal delay of the results panel. handleCommand uses it to decide whether commands 1
     * and 2 toggle retrySelected.
     */
    private static boolean optionsShown;

    /**
     * Set by saveResults when the stars just earned cross at least one entry of
     * GameData.rewardThresholds. showResults then opens a reward dialog instead of leaving, and
     * the fire press that closes that dialog clears the flag and calls showResults again.
     */
    private static boolean rewardUnlocked;

    /**
     * How many reward thresholds the new star total reaches; showResults picks the entry of
     * GameData.rewardMessages by it.
     */
    private static int rewardCount;

    /**
     * Set together with showWorldUnlock when saveResults opens the next world; showResults then
     * leaves to screen 26 instead of screen 5.
     */
    public static boolean worldUnlocked;

    /**
     * Pending dialog flags from saveResults. While either is set, the results panel shows a single
     * option, commands 1 and 2 stop toggling retrySelected, and showResults turns each flag into a
     * dialog before leaving.
     */
    private static boolean showWorldUnlock;

    private static boolean showWorldComplete;

    /**
     * Selects between the two result options. true makes showResults go to screen 36; saveResults
     * forces it true when no medal was earned and false when a world is unlocked or completed.
     */
    private static boolean retrySelected;

    /**
     * Grows by the clamped dt each step and restarts at 0 in resetLevel. Blinks use its remainder
     * modulo 200, 250 or 300, while waveTable lookups use modulo 255 so the index stays inside the
     * table.
     */
    public static int frameCounter;

    /**
     * resetLevel sets it to 60000 for KILL, COLLECT and WALLS, which tickState counts down, and to
     * 0 for SURVIVE and AVOID, which count up. drawTime reads it as minutes and seconds at 1000
     * per second.
     */
    private static int timer;

    /**
     * Track width in cells, set to 9 in resetLevel, giving trackRight - trackLeft = 9 * 3072 =
     * 27648.
     */
    private static int trackColumns;

    /**
     * Camera position in world units, copied from centerX and baseLine by centreCamera and
     * subtracted from every drawn position.
     */
    public static int scrollX;

    public static int scrollY;

    // Damage scale for player 0: damage * damageScale / damageDivisor.
    private static int damageScale = 1;

    private static int damageDivisor = 2;

    /**
     * Overwritten per level by resetLevel, while the trail arrays below keep the length taken from
     * this starting value.
     */
    private static int trailTime = 400;

    /**
     * Together with forceDivisor this scales the sideways drag on the rival and on units in
     * updateEntity and their impact limits in collisions; the player uses fixed limits instead.
     * Both come from levelSettings for each level.
     */
    private static int forceScale = 1;

    private static int forceDivisor = 1;

    /**
     * Per-level speed limit: the rival caps its driving speed at it, units at up to three times
     * it, and sliding slots at four times it. The player's normal driving cap is a fixed 500.
     */
    private static int speedCap = 500;

    /**
     * These three arrays are sized from GameData.levelCount when this class initialises, and
     * all share that length.
     */
    public static int[] bestScores = new int[GameData.levelCount];

    public static byte[] levelStars = new byte[GameData.levelCount];

    public static byte[] levelMedals = new byte[GameData.levelCount];

    public static Hud hud;

    /**
     * Intro dialog text per mode, opened by resetLevel as modeIntroMessages[mode].
     */
    public static final short[] modeIntroMessages = {105, 106, 107, 109, 108};

    /**
     * handleCommand sets this to 200 on each press of command 2 and step drains it by dt. A second
     * press of command 2 while it is still positive starts turbo, provided 1365 energy is
     * available.
     */
    private static int doubleTapTimer;

    /**
     * While set, the player accelerates twice as fast up to 1500 and its collision limit rises to
     * 15000. It ends when the player lands on the ground line in state 0, or on any collision
     * between the player and the rival.
     */
    private static boolean turbo;

    // Powerup timers: [side][powerupType].
    /**
     * The second dimension, 7, matches the per-slot arrays.
     *
     * Two rows of seven timers, one row per slot 0 and 1. Index 6 swaps the key sets in
     * updatePlayer.
     */
    private static int[][] effectTimers = new int[2][7];

    /**
     * Percent of the computed scroll applied each frame; resetLevel sets 60, 70 or 80 from
     * GameData.difficulty.
     */
    public static int scrollPercent = 70;

    /**
     * Set by a fire press that spends energy or by picking up item 2; the player's next
     * updateEntity call consumes it as a pushY of -2500.
     */
    private static boolean bombReady = false;

    /**
     * rampTime grows by dt up to dragDivisor, so drag = -(rampTime * dragCoeff * dt) / dragDivisor
     * ramps from 0 to -dragCoeff * dt over the first 3000 of play; at dt 20 it settles at -500.
     */
    private static int dragDivisor = 3000;

    private static int dragCoeff = 25;

    /**
     * Play time since resetLevel, capped at dragDivisor by step; it scales both the sideways drag
     * and the scroll speed.
     */
    private static int rampTime;

    /**
     * World y of the ground reference. step moves it by the scroll each frame, the camera follows
     * it, and the floor, ceiling, spawn and removal lines are all measured from it.
     */
    private static int baseLine;

    /**
     * Camera x. step moves it toward cameraTargetX each frame and centreCamera copies it to
     * scrollX.
     */
    private static int centerX;

    // per-slot state arrays, indexed by slot
    /**
     * Seven slots per array. Index 0 is updated by updatePlayer and index 1 by updateRival. Slots
     * from 2 map to unitObjects[slot - 2].
     *
     * steer reads indices 0 and 1 directly. Indices 2 to 6 belong to slots linked through unitObjects,
     * so unitObjects can hold at most 5 entries.
     */
    private static int[] posX = new int[7];

    /**
     * World coordinates in 8.8 fixed point. y grows toward the ground line: positions greater than
     * baseLine + height count as past it.
     */
    private static int[] posY = new int[7];

    /**
     * Set by a head-on hit with obstacle type 7; while the slot is in state 3, step raises it by
     * 70 * dt * 12 / 30 per frame instead of scrolling it.
     */
    private static boolean[] thrownUp = new boolean[7];

    /**
     * For units: true for a spawned type 27. Such a unit adds no propulsion or drag of its own in
     * updateEntity and is not moved by the scroll in step.
     */
    private static boolean[] enemyFlipped = new boolean[7];

    /**
     * For units: true for type 42, false for types 8 and 27. updateUnit runs visible units at
     * speedCap and the others at twice speedCap.
     */
    private static boolean[] enemyVisible = new boolean[7];

    /**
     * Set by respawn and resetEntity. While set, the slot takes part in no slot collisions, edge
     * tests or item touches; step clears it once the slot is back within 768 of the ground line
     * and gives it a fresh x from findFreeX.
     */
    private static boolean[] respawning = new boolean[7];

    /**
     * Height above the track in 8.8 units, raised by hops. Two slots collide only when their
     * altitudes differ by at most 28672, and items are touched only at or below that altitude.
     * drawRider lifts the sprite by it and render draws higher contestants later.
     */
    private static int[] altitude = new int[7];

    private static int[] enemySpeed = new int[7];

    /**
     * Vertical speed of a hop: updateSlot adds hopVelocity * dt >> 2 to altitude and lowers the
     * velocity each call until the slot lands.
     */
    private static int[] hopVelocity = new int[7];

    /**
     * Remaining slow effect, set to 2000 by item 13. While positive, acceleration and turning
     * rates are divided by five.
     */
    private static int[] slowTimer = new int[7];

    /**
     * Size of the current hop, used on landing to launch the next, smaller bounce. 1200 marks a
     * ramp launch from item 9 and 600 a tumble hop.
     */
    private static int[] hopStrength = new int[7];

    /**
     * Time spent in the tipped-over angle band; once it reaches 300 the tumble starts and
     * updateSlot reuses the field for the tipping side.
     */
    private static int[] tumbleTimer = new int[7];

    private static int[] tumbleRate = new int[7];

    /**
     * Zero while idle. Once started it grows by dt * tumbleRate each updateSlot call; while
     * nonzero, the slot does not steer back, its spin does not turn the heading, and each landing
     * relaunches a 600 hop.
     */
    private static int[] tumble = new int[7];

    /**
     * Heading in 8.8 units. Within ±8192 a slot counts as upright and can steer and be propelled;
     * a full turn is 65536, wrapped at ±32768. angle >> 8 gives -128..128, which bucketIndex maps
     * to one of 23 sprite frames.
     */
    private static int[] angle = new int[7];

    /**
     * While set, spin turns the heading only within ±8192 and decays at full rate; heavy impacts
     * clear it so the slot can spin freely.
     */
    private static boolean[] upright = new boolean[7];

    /**
     * Recomputed in each updateEntity call: true while the heading is outside the upright band. It
     * exempts the slot from the floor clamp and makes a collision drag the partner along.
     */
    private static boolean[] sliding = new boolean[7];

    /**
     * Drive speed along y; updateEntity adds forwardSpeed * dt >> 4 to the vertical move, or 1.5
     * times that while the player is charged. Positive values move toward the ground line.
     */
    private static int[] forwardSpeed = new int[7];

    private static int[] hurtTimer = new int[7];

    /**
     * Outline point nearest the last damaging contact, from nearestPoint; point 4 triples that
     * hit's damage.
     */
    private static int[] hitZone = new int[7];

    /**
     * Slot state: 0 normal; 1 knocked out, counting stateTime toward a respawn; 2 returning after
     * respawn or landing, held until the slot is back at or above baseLine + bottomLimit; 3 thrown
     * by a head-on obstacle hit, which also counts toward a respawn.
     */
    private static int[] states = new int[7];

    /**
     * Time in states 1 to 3, read by the timeouts in updateSlot; resetState and each state change
     * zero it.
     */
    private static int[] stateTime = new int[7];

    /**
     * cameraStepX is this frame's camera move and cameraTargetX its goal, which stays fixed once
     * the results begin.
     */
    private static int cameraStepX;

    private static int cameraTargetX;

    /**
     * Angular speed; updateEntity turns the heading by spinSpeed * dt >> 5 per call and updateSlot
     * decays it toward zero.
     */
    private static int[] spinSpeed = new int[7];

    /**
     * Knockback velocity per slot; updateEntity adds push * dt >> 6 to the move and updateSlot
     * decays it by dt * 50 >> 4 each call.
     */
    private static int[] pushX = new int[7];

    private static int[] pushY = new int[7];

    /**
     * Where the last hit landed, in world units; applyImpact passes it to nearestPoint to pick the
     * hit zone.
     */
    private static int[] contactPointX = new int[7];

    private static int[] contactPointY = new int[7];

    /**
     * This frame's hit velocity. step clears it for slots 0 and 1 before movement, then passes the
     * larger magnitude of the two to applyImpact.
     */
    private static int[] impactX = new int[7];

    private static int[] impactY = new int[7];

    /**
     * Set to 200 after a hit; while positive the slot adds no propulsion or sideways drag of its
     * own, so the knockback plays out.
     */
    private static int[] cooldown = new int[7];

    /**
     * Five counters per slot, updated at the end of updateEntity.
     */
    private static int[][] blockedFrames = new int[7][5];

    private static int[] reverseTimer = new int[7];

    /**
     * Sized from the starting trailTime of 400, so both trails hold 4 entries. trailTime must be
     * declared above this line and be at least 100, because steer reads the last entry. resetLevel
     * changes trailTime but never resizes these arrays.
     */
    private static int[] historyX = new int[trailTime / 100];

    private static int[] historyY = new int[trailTime / 100];

    /**
     * Counts down from 100; when it runs out step shifts the trail and records the player's
     * position at index 0, so the last of the four entries is three samples behind the player.
     */
    private static int historyTimer;

    /**
     * Energy in 0..4096, shown by drawBar as a 12-bit fraction of the bar. It moves toward
     * energyTarget by dt per player update, so when the target drops the bar drains and the player
     * counts as charged meanwhile.
     */
    private static int energy;

    /**
     * Goal for energy. Pickups, hits, respawns and bonus events raise it up to 4096, but each
     * raise applies only while energy has caught up (energyTarget >= energy), so a drain in
     * progress is not interrupted.
     */
    private static int energyTarget;

    /**
     * Time the forward keys have been held at the floor line; updatePlayer clears it whenever the
     * player is neither charging nor past the ground line.
     */
    private static int chargeTime;

    /**
     * Rival's target point, set by steer at the end of each step and moved by the scroll in step
     * so it keeps its place relative to the track.
     */
    private static int aimX;

    private static int aimY;

    /**
     * Set when the rival's knockout came from a spin of more than 2100; it then stops the tumble
     * counting and scoring for the rival in updateSlot while its health stays at zero.
     */
    private static boolean spinKnockout;

    /**
     * Raised when a turbo player collides and cleared at the start of the next step; a rival
     * knockout while it is set scores 3000 instead of 2000.
     */
    private static boolean turboHit;

    /**
     * Blocks a further near-miss bonus for 500 after one is awarded.
     */
    private static int nearMissTimer;

    /**
     * Rival swerve after a side hit: swingCount legs remain, each lasting swingTimer, and
     * swingDirection picks the turn side, flipping after each leg.
     */
    private static int swingTimer;

    private static int swingCount;

    private static int swingDirection;

    /**
     * Displacement actually applied in this frame's updateEntity, zero when a collision or edge
     * blocked the slot. The rival's chase tests compare them against the direction to the target.
     */
    private static int[] movedX = new int[7];

    private static int[] movedY = new int[7];

    /**
     * Overflow from the player's limits: holding a key at the speed or turn limit pushes the
     * excess here, and updateSlot bleeds it off by dt / 2 per call.
     */
    private static int[] driftX = new int[7];

    private static int[] driftY = new int[7];

    /**
     * One of the MODE_ values, chosen before resetLevel.
     */
    public static int mode;

    /**
     * With viewHeight 128 this is 45000 * 128 / 309 - 3840 = 18640 - 3840 = 14800, making
     * bottomLimit 9936 and lookAhead 35000 * 128 / 309 = 14498. baseLine + height is the ground
     * line, baseLine + bottomLimit the floor for normal driving and baseLine - lookAhead the
     * ceiling.
     */
    public static int height = 45000 * viewHeight / 309 - 3840;

    public static int bottomLimit = height - 4864;

    public static int lookAhead = 35000 * viewHeight / 309;

    /**
     * totalScore is styleScore plus collectScore. Style points feed shownScore and the medal in
     * getMedal; collect points feed the stars in getStarCount.
     */
    private static int totalScore;

    private static int styleScore;

    private static int collectScore;

    /**
     * -1 while the round runs. tickState sets it to 0 when the round ends and then adds dt each
     * frame; drawHud uses it to time the results reveal.
     */
    private static int resultTimer;

    /**
     * Set when steer wants the rival to go straight at the aim; updateRival then accelerates and
     * turns toward it without the stopping-distance tests.
     */
    private static boolean directAim;

    /**
     * Four x,y offsets from (trackCenter, baseLine) built in resetLevel. With the 9-column track
     * and viewHeight 128 they are (±11264, -11520) and (±11264, 6656): a point near each side
     * edge, one pair above baseLine and one below.
     */
    private static int[] aimOffsets;

    // Horizontal offsets tried in turn when the aim point is blocked.
    private static final byte[] jitterOffsets = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};

    /**
     * The scroll applied in this frame, kept so contact points and the aim can be shifted by the
     * same amount.
     */
    private static int scrollStep;

    /**
     * Unit positions before this frame's movement; touchObjects sweeps each unit from here to its
     * new position.
     */
    private static int[] unitStartX = new int[5];

    private static int[] unitStartY = new int[5];

    private static int fadeLevel;

    /**
     * Set when anything hit the rival in this frame and cleared at the start of the next step;
     * applyImpact converts rival damage into score only while it is set.
     */
    private static boolean rivalContact;

    /**
     * One-shot bonus flags, cleared in resetLevel. Each index guards a first-time bonus, for
     * example index 1 for the first time the player's hit removes the rival and index 0 for the
     * first hard edge hit by the rival.
     */
    private static boolean[] bonusGiven = new boolean[8];

    private static int idleCounter;

    /**
     * Sprite per medal rank 1 to 3; rank 0 holds -1 and is not drawn, since callers test for a
     * rank above 0.
     */
    public static final short[] medalIcons = {-1, 19, 21, 20};

    /**
     * This table and the four rider rectangle tables below each hold 23 entries. Keep the lengths equal
     * when editing any of them.
     */
    private static final int[] riderRectCounts = {1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1};

    /**
     * Per-frame body rectangles for drawRider, up to two each, as pixel offsets from the rider's
     * position and pixel sizes; riderRectCounts tells how many of the two are used.
     */
    private static final byte[][] riderRectX = {{-2, 0}, {-3, 0}, {-4, 0}, {-6, 0}, {-8, 0}, {-8, 0}, {-8, 0}, {-6, 0}, {-4, 0}, {-3, 0}, {-2, 0}, {-1, 0}, {-1, 0}, {-2, 0}, {1, -4}, {2, -4}, {3, -4}, {-6, 0}, {3, -4}, {2, -4}, {1, -4}, {-2, 0}, {-1, 0}};

    private static final byte[][] riderRectY = {{-5, 0}, {-5, 0}, {3, -4}, {2, -4}, {1, -3}, {-1, 0}, {-5, 0}, {-6, 0}, {-7, 0}, {-8, 0}, {-9, 0}, {-8, 0}, {-9, 0}, {-8, 0}, {-7, 0}, {-6, 0}, {-5, 0}, {-1, 0}, {1, -3}, {2, -4}, {3, -4}, {-5, 0}, {-5, 0}};

    private static final byte[][] riderRectWidth = {{3, 0}, {5, 0}, {3, 4}, {4, 4}, {4, 3}, {14, 0}, {4, 3}, {4, 4}, {3, 4}, {5, 0}, {3, 0}, {2, 0}, {3, 0}, {5, 0}, {3, 4}, {4, 4}, {4, 3}, {14, 0}, {4, 3}, {4, 4}, {3, 4}, {5, 0}, {3, 0}};

    private static final byte[][] riderRectHeight = {{14, 0}, {13, 0}, {4, 4}, {4, 4}, {4, 3}, {2, 0}, {4, 3}, {4, 4}, {4, 4}, {13, 0}, {14, 0}, {14, 0}, {14, 0}, {13, 0}, {4, 4}, {4, 4}, {4, 3}, {2, 0}, {4, 3}, {4, 4}, {4, 4}, {13, 0}, {14, 0}};

    /**
     * Scratch for render's three-way depth sort.
     */
    private static int[] drawOrder = new int[3];

    private static int[] depths = new int[3];

    /**
     * Which side picked up the current powerup; drawStatusBar shows the icon only for side 0.
     */
    private static int powerUpOwner;

    private static int tickScale = 1;

    /**
     * Set at the start of every paint call; all draw helpers use it, so they rely on paint having
     * run first.
     */
    private static Graphics graphics;

    public static int gameMode = 0;

    /**
     * Spawn table from loadLevel, in stored order. x is a cell centre, y is row * 3072 and type
     * the item kind; updateSpawns consumes the entries in order.
     */
    private static int[] columnX;

    private static int[] columnY;

    private static int[] columnTypes;

    /**
     * Link from each unit entry j to its object index, or -1 when free; row j + 2 of the per-slot
     * arrays holds that unit's physics.
     */
    private static int[] unitObjects = new int[5];

    // The column entry that each linked enemy was spawned from, read while unitObjects links it.
    private static int[] unitColumns = new int[5];

    /**
     * Live objects on the track, at most 30, of which the first objectCount are valid. Type 44
     * marks a used or removed entry, skipped by item touches and drawing until it scrolls off.
     */
    private static int[] objectX = new int[30];

    private static int[] objectY = new int[30];

    private static int[] objectTypes = new int[30];

    private static int objectCount;

    /**
     * Distance left in the course cycle. It starts at courseLength - viewHeight * 256 and falls by
     * the scroll each frame; when it goes negative updateSpawns adds courseLength back and
     * restarts the spawn table.
     */
    private static int scrollPos;

    /**
     * Row index (scrollPos / 3072) at the last spawn pass; updateSpawns feeds the table only when
     * the row index has dropped below it.
     */
    private static int lastRow;

    /**
     * true once the whole spawn table has been fed in this cycle; it is cleared again when
     * scrollPos comes within spawnAhead of the cycle start.
     */
    public static boolean columnDone = false;

    private static int columnIndex;

    private static int courseLength;

    /**
     * Effect length per item type 1 to 6, written into effectTimers on pickup. Type 3 has 0
     * because its effect is an instant heal, and step uses a fixed 2048 to time its icon.
     */
    private static final int[] powerUpDurations = {10000, 5000, 5000, 0, 5000, 5000, 5000};

    /**
     * Per-side counters whose meaning depends on the mode: respawns add to the opposite side's
     * index, WALLS counts unit hits, and AVOID counts edge touches. The results show hitCounts[0]
     * for COLLECT and WALLS, and tickState ends SURVIVE and AVOID on them.
     */
    private static int[] hitCounts = new int[2];

    /**
     * Score the medal is judged on. In KILL, SURVIVE and AVOID tickState adds time to it, shown as
     * minutes and seconds; in COLLECT and WALLS it gains style points from respawns and hits.
     */
    private static int shownScore;

    /**
     * Pre-start countdown, 2999 after resetLevel. step returns early while it runs, and paint
     * shows countdown / 1000 + 1.
     */
    private static int countdown;

    private static boolean started;

    /**
     * Message queue: queueIds[0] is the message on screen and -1 marks an empty entry; each
     * entry's priority sits at the same index alongside.
     */
    private static int[] queueIds = new int[10];

    private static byte[] queuePriorities = new byte[10];

    /**
     * messageTime is how long the head message stays before updateMessages shifts the queue.
     */
    private static int messageCount;

    private static int messageTime;

    /**
     * Last rank and star messages queued, set to -1 in resetLevel.
     */
    private static int rankMessage;

    private static int starMessage;

    /**
     * Item type of the active powerup icon, or -1; powerUpTime counts up from 0 after a pickup and
     * returns to -1 when the icon's time is up.
     */
    private static int powerUp;

    /**
     * Time left on the blinking rank icon after a rank change; while positive the score counter
     * blinks.
     */
    private static int rankBlinkTime;

    /**
     * Indexed by rank - 1 when the medal rank rises and by rank + 3 when it falls, so falling to
     * no medal uses entry 3.
     */
    private static final short[] rankMessages = {98, 94, 95, 99, 96, 97};

    /**
     * Indexed by stars - 1 when the star count changes.
     */
    private static final short[] starMessages = {100, 101, 102, 103};

    /**
     * Rank and star count last announced, so addScore queues a message only on a change. AVOID
     * starts at rank 3 because getMedal gives a zero score that rank there.
     */
    private static int currentStars;

    private static int currentRank;

    /**
     * Screen shake time and range; while shakeTime is positive step adds a random offset below
     * shakeAmount in magnitude to the camera and the scroll.
     */
    private static int shakeTime;

    private static int shakeAmount;

    /**
     * Outline polygons, 8 ints per frame: four x,y vertices in percent of the sprite's width and
     * height. A frame's block starts at bucketIndex * 8, and callers add frame * 72, which is 0 in
     * every call here.
     */
    private static int[] outlinePoints = {0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0, 0, 37, 21, 100, 100, 58, 85, 0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110, 0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110, 0, 0, 100, 0, 100, 100, 0, 100, 14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110, 0, 71, 90, 0, 100, 63, 20, 100, 0, 40, 0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100, 100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8};

    /**
     * Crossing point written by segmentsCross when asked to record it.
     */
    private static int crossX;

    private static int crossY;

    /**
     * Scratch output shared by computeCorners and collideShapes; collideShapes fills it with its
     * hit results.
     */
    private static int[] corners = new int[8];

    /**
     * Whole-pixel corners of the two shapes in collideShapes, followed by their axes and
     * projections for the overlap test.
     */
    private static int[] cornersA = new int[8];

    private static int[] cornersB = new int[8];

    private static int[] axesA = new int[4];

    private static int[] axesB = new int[4];

    private static int[] projectionsA = new int[2];

    private static int[] projectionsB = new int[2];

    /**
     * Sprite sheets for the player, rival and units; drawRider only checks the Alt images for
     * null.
     */
    public static Image playerImage;

    public static Image rivalImage;

    public static Image unitImage;

    public static Image imageEffects;

    public static Image playerAltImage;

    public static Image rivalAltImage;

    public static Image unitAltImage;

    /**
     * Sprite ids for digits 0 to 9 used by drawNumber and drawTime.
     */
    private static final int[] digitSprites = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    private static final int[] palette = null;

    private static int lastSoundTick = 0;

    private static int powerUpTime;

    /**
     * Set when energy changes; drawStatusBar clears it. While set, updatePlayer counts flashTimer
     * down.
     */
    public static boolean dirty = true;

    /**
     * timer / 1000 at the last redraw of the time area; resetLevel sets -1 to force a redraw.
     */
    public static int lastSecond;

    private static short flashTimer;

    /**
     * resetLevel sets startRow to 16384, trackLeft to 12592128 and trackStartY to startRow * 3072;
     * trackRight, trackWidth and trackCenter follow from the column count.
     */
    private static int startRow;

    private static int trackLeft;

    private static int trackRight;

    private static int trackStartY;

    private static int trackWidth;

    private static int trackCenter;

    /**
     * Lookup table for the PNG checksums, filled once on the first encodePng call.
     */
    private static long[] crcTable = new long[256];

    private static boolean crcReady = false;

    /**
     * State of nextRandom, seeded from the clock.
     */
    private static long randomSeed = System.currentTimeMillis();

    /**
     * 256-entry signed table, looked up by the heading's high byte in updateEntity and by
     * frameCounter elsewhere. It is null here, so it must be assigned before step or paint runs.
     */
    public static byte[] waveTable = null;

    /**
     * Hit points per slot, refilled to maxHealth on respawn. maxHealth is 126, doubled to 252 in
     * COLLECT and SURVIVE.
     */
    private static int[] health = new int[7];

    private static int maxHealth;

    /**
     * Digits of a time split by splitDigits: tens of minutes, minutes, tens of seconds, seconds
     * and tenths, at 1000 per second.
     */
    private static int[] digitValues = new int[5];

    private static final int[] digitWeights = {600000, 60000, 10000, 1000, 100};

    /**
     * World x of the dashed centre line; stripeY holds the screen y of each dash before
     * stripeOffset is added.
     */
    private static int centreLineX;

    private static int[] stripeY;

    /**
     * Scroll of the dashes in 8.8; it wraps every 40 pixels, the dash spacing.
     */
    private static int stripeOffset;

    // Current state of the scene (1 while a dialogue is shown, 0 while playing).
    private static byte currentState;

    /**
     * Text and arguments of the open dialog, kept so flushPending can rebuild it.
     */
    private static int dialogText;

    private static int dialogFirstArg;

    private static int dialogSecondArg;

    /**
     * Medal thresholds, three per level: medal n is earned when shownScore reaches
     * scoreTable[level * 3 + n - 1], or in AVOID when it stays at or below it. COLLECT and WALLS
     * divide the values by 2000 for display, so 8000 shows as 4.
     */
    public static final int[] scoreTable = {8000, 14000, 20000, 150000, 120000, 90000, 8000, 12000, 16000, 10000, 18000, 25000, 135000, 105000, 75000, 4000, 8000, 12000, 4000, 8000, 12000, 30000, 45000, 60000, 6000, 12000, 18000, 10000, 15000, 20000, 120000, 90000, 60000, 4000, 8000, 12000, 35000, 50000, 65000, 120000, 90000, 60000, 8000, 12000, 20000, 10000, 15000, 20000, 6000, 10000, 14000, 30000, 40000, 50000};

    /**
     * Reacts to one input command. Commands 7 and 15 act as fire: they close dialogs, start the
     * round, speed up or confirm the results screen and drop bombs. Command 2 toggles the results
     * choice or, pressed twice within 200, starts turbo; command 1 only toggles; 20 and 21 cycle
     * tickScale through 0 to 2.
     */
    public static final void handleCommand(int command){
        switch(command){
            case 7:
            case 15:
                System.out.println("Fire 11111111111 ");
                if (currentState == 1) {
                    // The first close of a dialog may chain into help text 110 once, when intro
                    // help is enabled. After that, closing a reward or world dialog goes back to
                    // showResults, so the next pending dialog or screen follows.
                    if (GameData.helpShown == 0 && GameData.introEnabled) {
                        buildDialog(110, -1, -1);
                        GameData.helpShown = 1;
                    } else if (rewardUnlocked) {
                        currentState = 0;
                        rewardUnlocked = false;
                        showResults();
                        return;
                    } else if (showWorldUnlock || showWorldComplete) {
                        // Unlike the reward branch this one does not return, so the results and
                        // bomb checks below also see this press.
                        currentState = 0;
                        showWorldUnlock = false;
                        showWorldComplete = false;
                        showResults();
                    } else {
                        currentState = 0;
                    }
                } else if (!started) {
                    // The first fire press after the intro dialog starts the round; step does
                    // nothing until then.
                    started = true;
                }
                // A press during the results jumps resultTimer to 20000, beyond every reveal delay
                // in drawHud (at most 6800 with four stars), so the whole panel appears; if the
                // options were already shown it also confirms the highlighted choice.
                if (resultTimer > -1) {
                    resultTimer = 20000;
                    if (optionsShown) {
                        optionConfirmed = true;
                        currentState = 0;
                    }
                }
                // A bomb needs energyTarget to be at least energy. It takes 1024 from energyTarget, floored
                // at 0. updatePlayer then drains energy toward the new energyTarget.
                if (states[0] == 0 && energyTarget >= energy && resultTimer == -1) {
                    // With energy and energyTarget both at 3000, energyTarget drops to 1976 and
                    // the following player updates drain energy toward it, during which the player
                    // counts as charged.
                    energyTarget -= 1024;
                    if (energyTarget < 0)
                        energyTarget = 0;
                    if (energy > 0)
                        bombReady = true;
                }
                break;
            case 2:{
                // The toggle returns early, so doubleTapTimer is not refreshed by this press.
                if (optionsShown && !showWorldUnlock && !showWorldComplete && !(rewardUnlocked && currentState == 1)) {
                    retrySelected = !retrySelected;
                    return;
                } else if (doubleTapTimer > 0 && energy >= 1365 && resultTimer == -1 && currentState != 1) {
                    turbo = true;
                    energy -= 1365;
                    energyTarget = energy;
                    dirty = true;
                }
                doubleTapTimer = 200;
                break;
            }
            case 1:{
                if (optionsShown && !showWorldUnlock && !showWorldComplete && !(rewardUnlocked && currentState == 1))
                    retrySelected = !retrySelected;
                break;
            }
            // tickScale wraps within 0..2 in both directions.
            case 21:
                tickScale++;
                if (tickScale > 2)
                    tickScale = 0;
                break;
            case 20:
                tickScale--;
                if (tickScale < 0)
                    tickScale = 2;
                break;
        }
    }

    private static final void fill(int arr[], int val) {
        for (int i = 0; i < arr.length; ++i)
            arr[i] = val;
    }

    /**
     * energy moves toward energyTarget by dt per call and is clamped, so it never overshoots.
     */
    private static final void updatePlayer(int dt) {
        if (energy < energyTarget) {
            dirty = true;
            energy += dt;
            if (energy > energyTarget) {
                energy = energyTarget;
            }
        } else if (energy > energyTarget) {
            dirty = true;
            energy -= dt;
            if (energy < energyTarget) {
                energy = energyTarget;
            }
        }
        // flashTimer runs down only while the energy display is marked for redrawing.
        if (dirty) {
            flashTimer -= dt;
        }
        // speed1 is 1.5 × dt, so dt 30 gives 45 per update; baseSpeed keeps that value for
        // reversing, while slowTimer cuts speed1 and speed2 to a fifth (45 becomes 9).
        int speed1 = 3 * dt;
        speed1 >>= 1;
        int baseSpeed = speed1;
        if (slowTimer[0] > 0) {
            speed1 /= 5;
        }

        int speed2 = dt;
        if (slowTimer[0] > 0) {
            speed2 /= 5;
        }

        // Once the player is past the ground line (baseLine + height), forward is forced on,
        // backward off and steering is ignored.
        boolean flag = false;
        if (posY[0] > baseLine + height) {
            flag = true;
        }

        boolean charging = false;

        if (states[0] == 0) {
            if (reverseTimer[0] > 0) {
                forwardSpeed[0] -= baseSpeed;
                if (forwardSpeed[0] < -500) {
                    forwardSpeed[0] = -500;
                }
            } else if (angle[0] >= -8192 && angle[0] <= 8192) {
                if (turbo && resultTimer == -1) {
                    // turbo accelerates twice as fast and allows a cap of 1500 instead of 500.
                    forwardSpeed[0] += speed1 * 2;
                    if (forwardSpeed[0] > 1500) {
                        forwardSpeed[0] = 1500;
                    }
                } else {
                    boolean forward, backward;
                    // With effect 6 active the forward and backward key groups are swapped, and
                    // further down so are the two turning groups.
                    if (effectTimers[0][6] > 0) {
                        forward = GameCanvas.isKeyDown(1)
                                || GameCanvas.isKeyDown(11)
                                || GameCanvas.isKeyDown(13);
                    } else {
                        forward = GameCanvas.isKeyDown(2)
                                || GameCanvas.isKeyDown(17)
                                || GameCanvas.isKeyDown(19);
                    }
                    if (effectTimers[0][6] > 0) {
                        backward = GameCanvas.isKeyDown(2)
                                || GameCanvas.isKeyDown(17)
                                || GameCanvas.isKeyDown(19);
                    } else {
                        backward = GameCanvas.isKeyDown(1)
                                || GameCanvas.isKeyDown(11)
                                || GameCanvas.isKeyDown(13);
                    }
                    // chargeTime accumulates only while forward is held at or past bottomLimit. It
                    // is cleared after the speed update unless the unit is charging or below the
                    // line.
                    if (forward && posY[0] >= baseLine + bottomLimit) {
                        chargeTime += dt;
                        charging = true;
                    }
                    if (flag) {
                        forward = true;
                        backward = false;
                    }
                    // Accelerates by speed1 up to 500; holding forward at the cap spills speed2
                    // into driftY instead, which updateSlot bleeds off by dt / 2.
                    if (forward && resultTimer == -1) {
                        forwardSpeed[0] += speed1;
                        if (forwardSpeed[0] > 500) {
                            forwardSpeed[0] = 500;
                            driftY[0] += speed2;
                        }
                    } else if (backward && resultTimer == -1) {
                        forwardSpeed[0] -= speed1;
                        if (forwardSpeed[0] < -500) {
                            forwardSpeed[0] = -500;
                            driftY[0] -= speed2;
                        }
                    } else if (forwardSpeed[0] > 0) {
                        forwardSpeed[0] -= speed1;
                        if (forwardSpeed[0] < 0) {
                            forwardSpeed[0] = 0;
                        }
                    } else if (forwardSpeed[0] < 0) {
                        forwardSpeed[0] += speed1;
                        if (forwardSpeed[0] > 0) {
                            forwardSpeed[0] = 0;
                        }
                    }
                }
            } else {
                sliding[0] = true;
                forwardSpeed[0] += speed2 * 2 / 3;
                if (forwardSpeed[0] > speedCap * 4) {
                    forwardSpeed[0] = speedCap * 4;
                }
            }
        }

        // Knocked out (state 1), the player rolls on, gaining speed2 per update up to speedCap, or
        // up to four times that while sliding.
        if (states[0] == 1) {
            if (angle[0] < -8192 || angle[0] > 8192) {
                sliding[0] = true;
                forwardSpeed[0] += speed2 * 2 / 3;
                if (forwardSpeed[0] > speedCap * 4) {
                    forwardSpeed[0] = speedCap * 4;
                }
            } else {
                forwardSpeed[0] += speed2;
                if (forwardSpeed[0] > speedCap) {
                    forwardSpeed[0] = speedCap;
                }
            }
        }

        // Returning after a respawn the player backs up at a fixed -250 until updateSlot restores
        // state 0.
        if (states[0] == 2) {
            forwardSpeed[0] = -250;
        }

        if (!charging && !flag) {
            chargeTime = 0;
        }

        // Angular speed control

        int speed3 = dt * 34;
        // The turning rate is 34 × dt, 680 per call at dt 20, so turning from straight to the 8192
        // limit takes 13 calls; beyond the band the rate is 0 and there is no steering.
        if (slowTimer[0] > 0) {
            speed3 /= 5;
        }
        if (Math.abs(angle[0]) > 8192) {
            speed3 = 0;
        }

        if ((states[0] == 0 || !respawning[0]) && tumble[0] == 0) {
            boolean key1, key2;
            if (effectTimers[0][6] > 0) {
                key1 = GameCanvas.isKeyDown(4)
                        || GameCanvas.isKeyDown(13)
                        || GameCanvas.isKeyDown(19);
            } else {
                key1 = GameCanvas.isKeyDown(3)
                        || GameCanvas.isKeyDown(11)
                        || GameCanvas.isKeyDown(17);
            }
            if (effectTimers[0][6] > 0) {
                key2 = GameCanvas.isKeyDown(3)
                        || GameCanvas.isKeyDown(11)
                        || GameCanvas.isKeyDown(17);
            } else {
                key2 = GameCanvas.isKeyDown(4)
                        || GameCanvas.isKeyDown(13)
                        || GameCanvas.isKeyDown(19);
            }
            if (flag) {
                key1 = key2 = false;
            }
            // Turning into the limit clamps the heading and converts speed2 into sideways driftX,
            // as the forward cap does for driftY.
            if (key1 && resultTimer == -1) {
                angle[0] -= speed3;
                if (speed3 > 0) {
                    if (angle[0] < -8192) {
                        angle[0] = -8192;
                        driftX[0] -= speed2;
                        return;
                    }
                }
            } else if (key2 && resultTimer == -1) {
                angle[0] += speed3;
                if (speed3 > 0) {
                    if (angle[0] > 8192) {
                        angle[0] = 8192;
                        driftX[0] += speed2;
                        return;
                    }
                }
            } else if (angle[0] < 0) {
                // With no turn key, the heading springs back toward zero by speed3 without
                // overshooting.
                angle[0] += speed3;
                if (speed3 > 0) {
                    if (angle[0] > 0) {
                        angle[0] = 0;
                        return;
                    }
                }
            } else if (angle[0] > 0) {
                angle[0] -= speed3;
                if (speed3 > 0) {
                    if (angle[0] < 0) {
                        angle[0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Movement rule for spawned units in slots 2 to 6. In state 0 a unit stands still while more
     * than 1.5 × lookAhead above baseLine (21747 units with lookAhead 14498) and otherwise runs at
     * speedCap, or twice that when not enemyVisible. In state 1 it speeds up to three times
     * speedCap. It then straightens its heading at 16 × dt per call.
     */
    private static final void updateUnit(int slot, int dt) {
        int temp = dt;
        if (slowTimer[slot] > 0) {
            temp /= 5;
        }

        if (states[slot] == 0) {
            // Past the upright band units slide, gaining a third of dt per call up to four times
            // speedCap.
            if (angle[slot] < -8192 || angle[slot] > 8192) {
                sliding[slot] = true;
                forwardSpeed[slot] += temp / 3;
                if (forwardSpeed[slot] > speedCap * 4) {
                    forwardSpeed[slot] = speedCap * 4;
                }
            } else {
                if (posY[slot] < (baseLine - lookAhead - (lookAhead >> 1))) {
                    forwardSpeed[slot] = 0;
                } else {
                    if (enemyVisible[slot]) {
                        forwardSpeed[slot] = speedCap;
                    } else {
                        forwardSpeed[slot] = speedCap * 2;
                    }
                }
            }
        } else if (states[slot] == 1) {
            if (angle[slot] < -8192 || angle[slot] > 8192) {
                sliding[slot] = true;
                forwardSpeed[slot] += temp / 3;
                if (forwardSpeed[slot] > speedCap * 4) {
                    forwardSpeed[slot] = speedCap * 4;
                }
            } else {
                forwardSpeed[slot] += temp;
                if (forwardSpeed[slot] > speedCap * 3) {
                    forwardSpeed[slot] = speedCap * 3;
                }
            }
        }

        // Angular speed control

        int speed3 = dt * 16;
        if (slowTimer[slot] > 0) {
            speed3 /= 5;
        }
        if (Math.abs(angle[slot]) > 8192) {
            speed3 = 0;
        }

        // Steering back to zero happens only in state 0 with tumble idle.
        if ((states[slot] != 0 || tumble[slot] != 0)) {
            return;
        }

        if (angle[slot] < 0) {
            angle[slot] += speed3;
            if (speed3 > 0) {
                if (angle[slot] > 0) {
                    angle[slot] = 0;
                    return;
                }
            }
        } else if (angle[slot] > 0) {
            angle[slot] -= speed3;
            if (speed3 > 0) {
                if (angle[slot] < 0) {
                    angle[slot] = 0;
                }
            }
        }
    }

    /**
     * Drives the rival toward aimX/aimY, which steer set at the end of the previous step. Speed
     * and heading each follow a stopping rule: keep pushing toward the target while it is farther
     * than the current speed or angle projects, otherwise ease back to zero. A pending swing
     * overrides the heading rule.
     */
    private static final void updateRival(int dt) {

        if (swingCount > 0) {
            swingTimer -= dt;
            if (swingTimer <= 0) {
                // The remainder keeps the jitter within 161 of 650. Each expiry flips swingDirection,
                // so the swing direction below alternates.
                swingTimer = 650 + (nextRandom() % (162));
                --swingCount;
                if (swingDirection == 0) {
                    swingDirection = 1;
                } else {
                    swingDirection = 0;
                }
            }
        }

        int dy = 0;
        int dx = 0;

        dx = aimX - posX[1];
        dy = aimY - posY[1];


        // The speed and angle used for the stopping tests are floored at ±10 and ±100 so the
        // thresholds are never zero; at speed 10 the vertical threshold is 17 × 10 × 12 / 30 = 68.
        int speedRef = forwardSpeed[1];
        if (Math.abs(speedRef) < 10) {
            if (speedRef < 0) {
                speedRef = -10;
            } else {
                speedRef = 10;
            }
        }
        int angleRef = angle[1];
        if (Math.abs(angleRef) < 100) {
            if (angleRef < 0) {
                angleRef = -100;
            } else {
                angleRef = 100;
            }
        }

        int temp = dt;
        if (slowTimer[1] > 0) {
            temp /= 5;
        }

        if (states[1] == 0) {
            if (reverseTimer[1] > 0) {
                // Reversing uses the unboosted dt and is capped at speedCap in size.
                forwardSpeed[1] -= dt;
                if (forwardSpeed[1] < -speedCap) {
                    forwardSpeed[1] = -speedCap;
                }
            } else if (angle[1] < -8192 || angle[1] > 8192) {
                sliding[1] = true;
                forwardSpeed[1] += temp * 2 / 3;
                if (forwardSpeed[1] > speedCap * 4) {
                    forwardSpeed[1] = speedCap * 4;
                }
            } else if ((((dy < 0) && (dy < ((17 * speedRef * 12) / 30)))
                    || ((dy > 0) && (dy > ((17 * speedRef * 12) / 30)))
                    || directAim) && resultTimer == -1 && swingCount == 0) {
                // Vertical rule: a target in the direction of travel must be farther than 17 ×
                // speedRef × 12 / 30 (3400 at speed 500) for the rival to keep accelerating, while
                // a target against the direction of travel passes at once. Swings and the results
                // screen stop this acceleration.
                if (posY[1] < aimY) {
                    forwardSpeed[1] += temp;
                    if (forwardSpeed[1] > speedCap) {
                        forwardSpeed[1] = speedCap;
                    }
                } else if (posY[1] > aimY) {
                    forwardSpeed[1] -= temp;
                    if (forwardSpeed[1] < -speedCap) {
                        forwardSpeed[1] = -speedCap;
                    }
                }
            } else if (forwardSpeed[1] < 0) {
                // Otherwise the rival brakes toward zero speed without crossing it.
                forwardSpeed[1] += temp;
                if (forwardSpeed[1] > 0) {
                    forwardSpeed[1] = 0;
                }
            } else if (forwardSpeed[1] > 0) {
                forwardSpeed[1] -= temp;
                if (forwardSpeed[1] < 0) {
                    forwardSpeed[1] = 0;
                }
            }
        } else if (states[1] == 1) {
            if (angle[1] < -8192 || angle[1] > 8192) {
                sliding[1] = true;
                forwardSpeed[1] += temp * 2 / 3;
                if (forwardSpeed[1] > speedCap * 4) {
                    forwardSpeed[1] = speedCap * 4;
                }
            } else {
                forwardSpeed[1] += temp;
                if (forwardSpeed[1] > speedCap) {
                    forwardSpeed[1] = speedCap;
                }
            }
        } else if (states[1] == 2) {
            forwardSpeed[1] = -250;
        }

        // The rival turns at 16 × dt, under half the player's 34 × dt.
        temp = dt * 16;
        if (slowTimer[1] > 0) {
            temp /= 5;
        }
        if (Math.abs(angle[1]) > 8192) {
            temp = 0;
        }

        if (states[1] != 0 || tumble[1] != 0 || respawning[1]) {
            return;
        }

        // While swingCount counts down, the rival swings at twice the steering rate instead of
        // tracking the target.
        if (swingCount > 0) {

            if (swingDirection == 0) {
                angle[1] += temp * 2;
                if (temp > 0) {
                    if (angle[1] > 8192) {
                        angle[1] = 8192;
                        return;
                    }
                }
            } else {
                angle[1] -= temp * 2;
                if (temp > 0) {
                    if (angle[1] < -8192) {
                        angle[1] = -8192;
                        return;
                    }
                }
            }
        } else if (((dx < 0 && dx < ((6 * angleRef / 5 * 12) / 30))
                || (dx > 0 && dx > ((6 * angleRef / 5 * 12) / 30)) || directAim) && resultTimer == -1) {
            // Horizontal rule with threshold 6 × angleRef / 5 × 12 / 30: at a heading of 8192 the
            // target must be more than 3932 away sideways for the rival to keep turning toward it;
            // closer targets let the heading straighten.
            if (posX[1] < aimX) {
                angle[1] += temp;
                if (temp > 0) {
                    if (angle[1] > 8192) {
                        angle[1] = 8192;
                        return;
                    }
                }
            } else if (posX[1] > aimX) {
                angle[1] -= temp;
                if (temp > 0) {
                    if (angle[1] < -8192) {
                        angle[1] = -8192;
                        return;
                    }
                }
            }
        } else if (angle[1] < 0) {
            angle[1] += temp;
            if (temp > 0) {
                if (angle[1] > 0) {
                    angle[1] = 0;
                    return;
                }
            }
        } else if (angle[1] > 0) {
            angle[1] -= temp;
            if (temp > 0) {
                if (angle[1] < 0) {
                    angle[1] = 0;
                }
            }
        }
    }

    /**
     * Per-slot bookkeeping that updateEntity runs before the slot's controller: timers, drift and
     * push decay, tipping into a tumble, hop arcs, and the state timeouts that end in a respawn or
     * removal. Effect timers exist only for slots 0 and 1.
     */
    private static final void updateSlot(int dt, int slot) {
        if (slot == 0) {
            nearMissTimer -= dt;
            if (nearMissTimer < 0) {
                nearMissTimer = 0;
            }
        }
        if (slot < 2) {
            for (int i = 0; i < effectTimers[slot].length; ++i) {
                effectTimers[slot][i] -= dt;
                if (effectTimers[slot][i] < 0) {
                    effectTimers[slot][i] = 0;
                }
            }
        }

        // Decay rate for spin and push: dt × 50 / 16, so 100 at dt 32.
        int temp = (dt * 50) >> 4;

        if (driftX[slot] < 0) {
            driftX[slot] += (dt / 2);
            if (driftX[slot] > 0) {
                driftX[slot] = 0;
            }
        }
        if (driftX[slot] > 0) {
            driftX[slot] -= (dt / 2);
            if (driftX[slot] < 0) {
                driftX[slot] = 0;
            }
        }
        if (driftY[slot] < 0) {
            driftY[slot] += (dt / 2);
            if (driftY[slot] > 0) {
                driftY[slot] = 0;
            }
        }
        if (driftY[slot] > 0) {
            driftY[slot] -= (dt / 2);
            if (driftY[slot] < 0) {
                driftY[slot] = 0;
            }
        }

        // A slot tipped past the upright band, up to ±18944, counts toward a tumble; for the rival
        // this counting stops once a spin knockout has left it at zero health.
        if (tumble[slot] > 0) {
            tumble[slot] += dt * tumbleRate[slot];
        } else if ((((angle[slot] < -8192) && (angle[slot] >= -8192 - 2048 - 8704)) || ((angle[slot] > 8192) && (angle[slot] <= 8192 + 2048 + 8704)))
                && (health[slot] > 0 || slot != 1 || !spinKnockout)) {
            tumbleTimer[slot] += dt;
            // While the knocked-out rival lies tipped without a spin knockout, each call scores,
            // 4000 the first time and 2000 after that.
            if (slot == 1 && health[1] == 0 && !spinKnockout) {
                if (!bonusGiven[6]) {
                    bonusGiven[6] = true;
                    addScore(4000, 16, false);
                } else {
                    addScore(2000, 16, false);
                }
            }
            // After 300 ticks in the band, tumble starts counting from 1, and tumbleTimer is
            // reused to record the side: 1 for positive, 0 for negative.
            if (tumbleTimer[slot] >= 300) {
                tumbleTimer[slot] = 0;

                tumble[slot] = 1;

                if (angle[slot] > 8192 && angle[slot] <= 8192 + 2048 + 8704) {
                    tumbleTimer[slot] = 1;
                }

                hopVelocity[slot] = 600;
                hopStrength[slot] = 600;
                // The absolute value of a remainder in -5..5 is 0..5, so tumbleRate is 4 to 9.
                tumbleRate[slot] = (Math.abs(nextRandom() % 6) + 4);
            }
        } else {
            tumbleTimer[slot] = 0;
        }

        // altitude rises by hopVelocity and hopVelocity falls each tick, 2.5×dt normally or 2.25×dt when
        // hopStrength is 1200. Either way the value comes back down to zero.
        if ((hopVelocity[slot] != 0) || (altitude[slot] != 0)) {

            // A hop at dt 20 from hopVelocity 600 raises altitude by 3000 in the first call, and
            // the velocity falls by 50 per call, so it peaks after 12 calls.
            altitude[slot] += (hopVelocity[slot] * dt >> 2);

            if (hopStrength[slot] == 1200) {
                hopVelocity[slot] -= (9 * dt >> 2);
            } else {
                hopVelocity[slot] -= (10 * dt >> 2);
            }

            // On landing the next hop starts at two thirds of the last one (one third when it was
            // 1200). From 600 the hops go 600, 400, 266. Because 266 is under 400, hopStrength then
            // drops to 0 and the bouncing stops.
            if (altitude[slot] <= 0) {
                altitude[slot] = 0;
                hopVelocity[slot] = 0;

                // While tumble is counting, every landing relaunches a full 600 hop with a new
                // rate.
                if (tumble[slot] != 0) {
                    hopVelocity[slot] = 600;
                    hopStrength[slot] = 600;
                    tumbleRate[slot] = (Math.abs(nextRandom() % 6) + 4);
                } else if (hopStrength[slot] >= 400) {
                    if (hopStrength[slot] == 1200) {
                        hopVelocity[slot] = (hopStrength[slot] / 3);
                    } else {
                        hopVelocity[slot] = (hopStrength[slot] * 2 / 3);
                    }

                    hopStrength[slot] = hopVelocity[slot];
                } else {
                    hopStrength[slot] = 0;
                }
            }
        }

        // State timeouts run only while the round is live, so the results screen freezes them.
        if (resultTimer == -1) {
            if (states[slot] == 1 || states[slot] == 3) {
                stateTime[slot] += dt;

                // Slots above 1 expire after 800. Slots 0 and 1 expire after 1500 or when they are
                // at or below baseLine + height. Only the 1500 timeout passes true to respawn.
                if ((stateTime[slot] >= 1500) || (posY[slot] >= baseLine + height) || ((stateTime[slot] >= 800) && (slot > 1))) {
                    boolean flag = ((states[slot] == 1) || (states[slot] == 3)) && (stateTime[slot] >= 1500);

                    if (slot < 2) {
                        respawn(slot, flag);
                    } else {
                        // Slots from 2 map to entries of unitObjects offset by 2, and -1 marks the
                        // entry as freed.
                        objectTypes[unitObjects[slot - 2]] = 44;
                        unitObjects[slot - 2] = -1;
                    }
                }
            }

            // The return ends once the slot is back at or above baseLine + height - 4864, which is
            // the floor line baseLine + bottomLimit.
            if ((states[slot] == 2) && !respawning[slot]) {
                stateTime[slot] += dt;

                if (posY[slot] <= (baseLine + height - 4864)) {
                    states[slot] = 0;
                    stateTime[slot] = 0;
                }
            }
        }

        hurtTimer[slot] -= dt;
        if (hurtTimer[slot] < 0) {
            hurtTimer[slot] = 0;
        }

        slowTimer[slot] -= dt;
        if (slowTimer[slot] < 0) {
            slowTimer[slot] = 0;
        }

        if (spinSpeed[slot] != 0) {

            // Slot 1 earns dt/5 score per call while |spinSpeed| is above 1000 in state 0.
            if (Math.abs(spinSpeed[slot]) > 1000 && slot == 1 && states[1] == 0 && upright[1]) {
                addScore(dt / 5, 1, false);
            }

            // Spin decays at the full rate while upright is set and at a quarter rate
            // otherwise. Overshooting zero re-enables upright only when the angle is within
            // ±8192.
            if (spinSpeed[slot] > 0) {
                if (upright[slot]) {
                    spinSpeed[slot] -= temp;
                } else {
                    spinSpeed[slot] -= (temp >> 2);
                }

                if (spinSpeed[slot] < 0) {
                    spinSpeed[slot] = 0;
                    if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                        upright[slot] = true;
                    }
                }

            } else {
                if (upright[slot]) {
                    spinSpeed[slot] += temp;
                } else {
                    spinSpeed[slot] += (temp >> 2);
                }
                if (spinSpeed[slot] > 0) {
                    spinSpeed[slot] = 0;
                    if (angle[slot] >= -8192 && angle[slot] <= 8192) {
                        upright[slot] = true;
                    }
                }
            }
        }

        // Push decays toward zero by temp per call on each axis without crossing it.
        if (pushX[slot] > 0) {
            pushX[slot] -= temp;
            if (pushX[slot] < 0) {
                pushX[slot] = 0;
            }
        } else if (pushX[slot] < 0) {
            pushX[slot] += temp;
            if (pushX[slot] > 0) {
                pushX[slot] = 0;
            }
        }

        if (pushY[slot] == 0) {
            return;
        } else if (pushY[slot] > 0) {
            pushY[slot] -= temp;
            if (pushY[slot] < 0) {
                pushY[slot] = 0;
            }
        } else {
            pushY[slot] += temp;
            if (pushY[slot] > 0) {
                pushY[slot] = 0;
            }
        }
    }

	/**
	 * Advances one slot by dt. Slot 0 is the player, slot 1 the rival, and slots 2 to 6 are units
	 * whose entry in unitObjects[slot - 2] is -1 while the slot is empty. Velocity is built up in
	 * deltaVx/deltaVy, checked for collision or placement, and only applied to posX/posY when
	 * neither happens.
	 */
	private static final void updateEntity(int dt, int s) {
		int deltaVx = 0;
		int deltaVy = 0;
		int savedAngle = angle[s];
		sliding[s] = false;
		movedX[s] = 0;
		movedY[s] = 0;
		// hitSlot starts as the other contestant and is replaced by the slot actually hit.
		int hitSlot = 0;
		if (s == 0) {
			hitSlot = 1;
		}

		// Timers and decay run first so the controller below sees this frame's slow, hop and state
		// values.
		updateSlot(dt, s);
		if (s == 1) {
			updateRival(dt);
		} else if (s == 0) {
			if (bombReady) {
				bombReady = false;
				pushY[s] -= 2500;
			}
			updatePlayer(dt);
		} else {
			updateUnit(s, dt);
		}

		// Push adds push × dt >> 6, so the bomb's -2500 at dt 20 moves y by -781 before scaling.
		deltaVx += (pushX[s] * dt >> 6);
		deltaVy += (pushY[s] * dt >> 6);

		boolean charged = false;
		// The player counts as charged while energy drains toward a lower target or effect 2 runs.
		if ((s == 0 && energyTarget < energy) || (s == 0 && effectTimers[0][2] > 0)) {
			charged = true;
			computeCorners(posX[0], posY[0],
					angle[0],
					valueAt(GameData.playerFrames, angle[0] >> 8),
					false);
		}

		// Own propulsion is skipped during the post-hit cooldown and for flipped units. Charged
		// driving uses 3/32 instead of 2/32 of speed × dt: speed 500 at dt 20 gives 937 instead of
		// 625.
		if (cooldown[s] == 0 && (s <= 1 || !enemyFlipped[s])) {
			if (charged)
				deltaVy += (forwardSpeed[s] * dt * 3 >> 5);
			else
				deltaVy += (forwardSpeed[s] * dt >> 4);
			deltaVy += (driftY[s] * dt >> 4);
		}

		if (tumble[s] == 0) {
			// Spin turns the heading by spinSpeed × dt >> 5 unless the slot is tumbling.
			int spin = spinSpeed[s] * dt >> 5;
			angle[s] += spin;
			if (upright[s]) {
				// A slot with upright set is held to ±8192 instead of wrapping. The same
				// ±8192 band gates the surface drag and the collision spin further down.
				if (angle[s] < -8192)
					angle[s] = -8192;
				if (angle[s] > 8192)
					angle[s] = 8192;
			} else {
				// A free-spinning rival in normal play earns 6 points per whole heading unit
				// turned.
				if (s == 1 && states[1] == 0)
					addScore(Math.abs(spin >> 8) * 6, 2, false);
				if (angle[s] < -32768)
					angle[s] += 65536;
				if (angle[s] > 32768)
					angle[s] -= 65536;
			}
		}

		// Sideways drift from the heading: the table entry for the heading's high byte times drag.
		// With drag -500 at full ramp and an entry of 32, deltaVx gains 32 × 500 >> 5 = 500; a
		// swinging rival gets half the force.
		byte wave = waveTable[(angle[s] >> 8) & 0xFF];
		int drag = -(rampTime * dragCoeff * dt) / dragDivisor;
		if (Math.abs(angle[s]) <= 8192 && cooldown[s] == 0 && (s <= 1 || !enemyFlipped[s])) {
			if (s == 0) {
				if (charged)
					deltaVx += ((-(wave * drag * 3)) >> 6);
				else
					deltaVx += ((-(wave * drag)) >> 5);
			} else if (s == 1 && swingCount > 0)
				deltaVx += ((-(wave * drag)) >> 5) * forceScale / forceDivisor / 2;
			else
				deltaVx += ((-(wave * drag)) >> 5) * forceScale / forceDivisor;
			deltaVx += (driftX[s] * dt >> 4);
		}

		cooldown[s] -= dt;
		if (cooldown[s] < 0)
			cooldown[s] = 0;

		reverseTimer[s] -= dt;
		if (reverseTimer[s] < 0)
			reverseTimer[s] = 0;

		// Sprite frame for the current heading, whose metrics give the collision box.
		int sizeSelf;
		if (s < 2)
			sizeSelf = valueAt(GameData.playerFrames, angle[s] >> 8);
		else
			sizeSelf = valueAt(GameData.enemyFrames, angle[s] >> 8);

		int collideSide = 0;
		int blockedLeft = 0;
		int blockedRight = 0;
		int collideObj = -1;
		// The move is scaled by 12 / 30 before the tests, so 625 becomes 250.
		deltaVx = deltaVx * 12 / 30;
		deltaVy = deltaVy * 12 / 30;

		// Floor clamp at baseLine + bottomLimit. The player's forwardSpeed and driftY are
		// zeroed as well, so the next frame does not push into the floor again.
		if (s == 0 && (posY[0] + deltaVy) > (baseLine + bottomLimit) && states[0] == 0 && !sliding[0]
				&& !turbo && chargeTime < 99999999) {
			deltaVy = (baseLine + bottomLimit) - posY[0];
			forwardSpeed[0] = 0;
			driftY[0] = 0;
		}
		// The rival gets the same floor clamp but keeps its speed.
		if (s == 1 && (posY[1] + deltaVy) > (baseLine + bottomLimit) && states[1] == 0 && !sliding[1]
				&& chargeTime < 99999999) {
			deltaVy = (baseLine + bottomLimit) - posY[1];
		}
		// The ceiling clamp applies only while the round is running (resultTimer == -1).
		if (resultTimer == -1) {
			if (s == 1 && (posY[1] + deltaVy) < (baseLine - lookAhead)) {
				deltaVy = (baseLine - lookAhead) - posY[1];
			}
			if (s == 0 && (posY[0] + deltaVy) < (baseLine - lookAhead)) {
				deltaVy = (baseLine - lookAhead) - posY[0];
				forwardSpeed[0] = 0;
				driftY[0] = 0;
			}
		}

		// The first slot that overlaps after the move is taken as the collision; free unit entries
		// are skipped.
		for (int other = 0; other < 7; other++) {
			if (other == s)
				continue;
			if (other > 1 && unitObjects[other - 2] == -1)
				continue;
			int sizeOther;
			if (other < 2)
				sizeOther = valueAt(GameData.playerFrames, angle[other] >> 8);
			else
				sizeOther = valueAt(GameData.enemyFrames, angle[other] >> 8);

			int canHit = 0;
			int altDiff;
			// Two slots can touch only when their altitudes differ by at most 28672 either way,
			// and neither has respawning set.
			if ((altDiff = altitude[s] - altitude[other]) >= 0 && altDiff <= 28672)
				canHit = 1;
			else if (altDiff <= 0 && altDiff >= -28672)
				canHit = 1;
			if (respawning[s] || respawning[other])
				canHit = 0;

			if (canHit != 0 && collideShapes(posX[s], posY[s], deltaVx, deltaVy,
					angle[s] >> 8, 0, sizeSelf,
					posX[other], posY[other],
					0, 0, angle[other] >> 8, 0,
					sizeOther, false)) {
				collideObj = other;
				hitSlot = other;
				break;
			}
		}

		// A hit cancels this frame's move: positions stay, and the slots get contact, impact and
		// push values instead.
		if (collideObj != -1) {
			int playerHit = 0;
			// playerHit means a unit ran into the player or rival. opponentHit means the player or
			// rival ran into a unit.
			if (s > 1 && hitSlot < 2)
				playerHit = 1;
			int opponentHit = 0;
			if (s < 2 && hitSlot > 1)
				opponentHit = 1;

			// Hits score only while the round is running.
			if (mode == MODE_WALLS && (playerHit != 0 || opponentHit != 0)
					&& resultTimer == -1) {
				if (playerHit != 0 && states[s] == 0) {
					hitCounts[hitSlot]++;
					if (hitSlot == 0)
						addScore(2000, -1, true);
					else
						addScore(-1000, -1, true);
				}
				if ((opponentHit != 0) && states[hitSlot] == 0) {
					hitCounts[s]++;
					if (s == 0)
						addScore(2000, -1, true);
					else
						addScore(-1000, -1, true);
				}
			}

			int partner = hitSlot;
			if (deltaVx != 0 || deltaVy != 0) {
				// collideShapes left the contact point in corners[2..3] and three times the move
				// in corners[4..5]; impact is that × 50 / dt, so a move of 250 at dt 20 gives 750
				// × 50 / 20 = 1875.
				contactPointX[hitSlot] = corners[2];
				contactPointY[hitSlot] = corners[3] + scrollStep;
				impactX[hitSlot] = corners[4] * 50 / dt;
				impactY[hitSlot] = corners[5] * 50 / dt;

				if (playerHit != 0) {
					// A unit that runs into a contestant is knocked out and thrown sideways away
					// from it at 2300 to 2799, spinning at 1.5 times that plus a random spread of
					// up to ±2199, while the contestant's vertical impact is halved.
					pushY[s] = -impactY[hitSlot];
					int jitter = Math.abs(nextRandom() % 500);
					int spread = nextRandom() % 2200;
					if (posX[s] < posX[hitSlot])
						pushX[s] = -2300 - jitter;
					else
						pushX[s] = 2300 + jitter;
					spinSpeed[s] = ((pushX[s] + spread) * 3) >> 1;
					upright[s] = false;
					impactY[hitSlot] = impactY[hitSlot] / 2;
					if (states[s] == 0) {
						states[s] = 1;
						health[s] = 0;
						stateTime[s] = 0;
					}
				}

				// Impact limit: the player's is 4000, 6000 when charged and 15000 in turbo; other
				// slots use 4000 scaled by forceScale / forceDivisor. Values beyond the limit are
				// replaced by ±100, not clamped to it.
				int limit = 4000 * forceScale / forceDivisor;
				if (s == 0) {
					limit = 4000;
					if (turbo) {
						limit = 15000;
						turboHit = true;
					} else if (charged)
						limit = 6000;
				}
				if (impactX[hitSlot] > limit)
					impactX[hitSlot] = 100;
				if (impactX[hitSlot] < -limit)
					impactX[hitSlot] = -100;
				if (impactY[hitSlot] > limit)
					impactY[hitSlot] = 100;
				if (impactY[hitSlot] < -limit)
					impactY[hitSlot] = -100;
				cooldown[hitSlot] = 200;
				if (opponentHit != 0 && states[hitSlot] == 0) {
					states[hitSlot] = 1;
					health[hitSlot] = 0;
					stateTime[hitSlot] = 0;
				}
				spinSpeed[hitSlot] = 0;
				// An upright struck slot starts spinning at 4/5 of the sideways impact, its sign
				// set by which side of the contact point it sits on.
				if (Math.abs(angle[hitSlot]) <= 8192) {
					int duckDir = 1;
					int delta = (contactPointY[hitSlot] - scrollStep);
					if ((posY[hitSlot] - delta) < 0)
						duckDir = -1;
					spinSpeed[hitSlot] += (impactX[hitSlot] * duckDir * 4 / 5);

					// sideA and sideB test whether the contact is at least 1824 above or below the
					// partner's y. Such off-centre hits harder than 2500 knock the slot over,
					// scaling its spin by 2/3 below 2650 and by 3/2 above 2800.
					boolean sideA = (posY[partner] - delta) >= 1824;
					boolean sideB = (delta - posY[partner]) >= 1824;
					boolean sideC = sideA || sideB;
					if (sideC) {
						int absVx = 0;
						if ((absVx = Math.abs(impactX[hitSlot])) > 2500) {
							upright[hitSlot] = false;
							int speedBoost = 1;
							int divisor = 1;
							if (absVx < 2650) {
								speedBoost = 2;
								divisor = 3;
							} else if (absVx > 2800) {
								speedBoost = 3;
								divisor = 2;
							}
							spinSpeed[hitSlot] *= speedBoost;
							spinSpeed[hitSlot] /= divisor;
						} else if ((absVx > 1800) && hitSlot == 1) {
							// A softer off-centre hit on the rival, between 1801 and 2500, starts
							// a swing: one long 14000 leg when the contact is above it, or three
							// or four short legs when below.
							if (sideA) {
								swingTimer = 14000;
								swingCount = 1;
								if (posX[0] > posX[1])
									swingDirection = 1;
								else
									swingDirection = 0;
							} else if (sideB) {
								// swingTimer falls in 650..730 and swingCount is 3 or 4, because abs()
								// of each remainder is taken before the offset.
								swingTimer = 650 + Math.abs(nextRandom() % 81);
								swingCount = Math.abs(nextRandom() % 2) + 3;
								if (posX[0] > posX[1])
									swingDirection = 0;
								else
									swingDirection = 1;
							}
						}
					}
				}

				// If the mover has no impact of its own yet, it recoils with 5/6 of the impact it
				// gave, so -1562 for 1875.
				if (playerHit == 0 && impactX[s] == 0 && impactY[s] == 0) {
					pushX[s] = -(impactX[hitSlot] * 5) / 6;
					pushY[s] = -(impactY[hitSlot] * 5) / 6;
				}
				if (hitSlot == 1)
					rivalContact = true;

				// A sliding mover drags the partner along by the scaled vertical move.
				if (sliding[s]) {
					int lift = (deltaVy * 12 / 30);
					posY[s] += lift;
					movedY[s] = lift;
					posY[partner] += lift;
					movedY[partner] = lift;
				}

				if (hitSlot == 1) {
					pushX[hitSlot] = impactX[hitSlot];
					pushY[hitSlot] = impactY[hitSlot];
				} else {
					pushX[hitSlot] = impactX[hitSlot];
					pushY[hitSlot] = impactY[hitSlot];
				}
				// Effect 4 on the mover doubles the push it gives.
				if (s < 2) {
					if (effectTimers[s][4] > 0) {
						pushX[hitSlot] *= 2;
						pushY[hitSlot] *= 2;
					}
				}

				// Removal needs one side below altitude 28672 and hopStrength[s] of at least 600. The
				// player and rival are reset. A unit is marked with type 44 and its slot is freed.
				if ((altitude[s] < 28672 || altitude[partner] < 28672) && hopStrength[s] >= 600) {
					// A removed contestant is respawned. The rival's removal scores 6000 the first
					// time the untumbled player does it while the rival is in normal play, and
					// 2000 otherwise; the player is reset only when the mover is not tumbling.
					if (partner < 2) {
						if (partner == 1 && (s == 0) && tumble[0] == 0 && states[1] == 0 && !bonusGiven[1]) {
							resetState(partner);
							respawn(partner, true);
							addScore(6000, 11, false);
							bonusGiven[1] = true;
						} else if (partner != 0 || tumble[s] == 0) {
							resetState(partner);
							respawn(partner, true);
							if (partner == 1) {
								if (tumble[0] == 0 && s == 0)
									addScore(2000, 11, false);
								else
									addScore(2000, 7, false);
							}
						}
					} else {
						objectTypes[unitObjects[partner - 2]] = 44;
						unitObjects[partner - 2] = -1;
					}
				}
			}
			// Any collision between the player and the rival ends turbo.
			if (s < 2 && hitSlot < 2)
				turbo = false;
			collideSide = 1;
			angle[s] = savedAngle;
		} else {
			// trackLeft is tried first and trackRight second. placed records which one matched, and that
			// choice decides the value copied into contactPointX.
			int placed = -1;
			// No slot was hit, so the track edges are tested, left first.
			if ((!respawning[s]) && pointsPastEdge(posX[s], posY[s],
					deltaVx, deltaVy, angle[s] >> 8, 0, sizeSelf, trackLeft,
					0)) {
				placed = 0;
				blockedLeft = 1;
			} else if ((!respawning[s]) && pointsPastEdge(posX[s], posY[s],
					deltaVx, deltaVy, angle[s] >> 8, 0, sizeSelf, trackRight,
					1)) {
				placed = 1;
				blockedRight = 1;
			}

			// An edge contact blocks the move and, if no impact is set yet, bounces the slot: the
			// contact point sits half a frame height above it, and the impact is the reversed move
			// × 8/5 × 50 / dt, so a move of 100 at dt 20 gives -400.
			if (placed >= 0) {
				if (s == 1)
					swingCount = 0;
				collideSide = 1;
				angle[s] = savedAngle;
				if (impactX[s] == 0 && impactY[s] == 0) {
					if (placed == 0)
						contactPointX[s] = trackLeft;
					else
						contactPointX[s] = trackRight;
					contactPointY[s] = (posY[s] - (GameCanvas.frameMetric(sizeSelf, 1) << 7))
							+ scrollStep;
					impactX[s] = -((deltaVx * 8 / 5) * 50) / dt;
					impactY[s] = 0;
					// The cap is 6000, 9000 for a charged player and scaled for other slots;
					// larger values become ±100.
					int capX = 6000 * forceScale / forceDivisor;
					if (s == 0) {
						capX = 6000;
						if (charged)
							capX = 6000 + 3000;
					}
					if (impactX[s] > capX)
						impactX[s] = 100;
					if (impactX[s] < -capX)
						impactX[s] = -100;
					cooldown[s] = 200;
					spinSpeed[s] = 0;
					// An upright slot spins at half the impact, and every bounced slot is pushed
					// at half.
					if (Math.abs(angle[s]) <= 8192)
						spinSpeed[s] = impactX[s] >> 1;
					pushX[s] = impactX[s] >> 1;
					// This bonus is given at most once, because bonusGiven[0] is set.
					if (s == 1 && states[1] == 0
							&& Math.abs(impactX[s]) > 4000
							&& !bonusGiven[0] && mode != MODE_AVOID) {
						bonusGiven[0] = true;
						resetState(s);
						respawn(s, true);
						addScore(4000, 10, false);
					}
				}
				// In AVOID any edge touch by a contestant respawns it; the rival's touch counts
				// for the player with 1000 points, the player's counts for the rival.
				if (mode == MODE_AVOID && s < 2) {
					resetState(s);
					respawn(s, true);
					if (s == 1) {
						addScore(0, 20, true);
						hitCounts[0]++;
						addScore(1000, -1, false);
					} else if (s == 0) {
						hitCounts[1]++;
					}
				}
			} else {
				posX[s] += deltaVx;
				posY[s] += deltaVy;
				movedX[s] = deltaVx;
				movedY[s] = deltaVy;
			}
		}

		// blockedFrames[s][0..3] count consecutive blocked frames per direction, and [4] counts
		// frames without movement. After 20 still frames the player or rival is reset. After 5
		// blocked frames in one direction a 2000 push is applied and a 1-tick cooldown is set.
		if (collideSide != 0) {
			// The right and left counters grow while the slot keeps moving into a side or is
			// blocked by an edge there; the vertical ones grow while it keeps pushing down or up.
			if (deltaVx <= 0 && blockedRight == 0)
				blockedFrames[s][1] = 0;
			else
				blockedFrames[s][1]++;
			if (deltaVx >= 0 && blockedLeft == 0)
				blockedFrames[s][0] = 0;
			else
				blockedFrames[s][0]++;
			if (deltaVy > 0)
				blockedFrames[s][3]++;
			else
				blockedFrames[s][3] = 0;
			if (deltaVy < 0)
				blockedFrames[s][2]++;
			else
				blockedFrames[s][2] = 0;
			if (movedX[s] == 0 && movedY[s] == 0)
				blockedFrames[s][4]++;
			else
				blockedFrames[s][4] = 0;
			// Twenty blocked frames in a row without movement reset a contestant; units are left
			// alone.
			if (blockedFrames[s][4] >= 20 && s < 2) {
				fill(blockedFrames[s], 0);
				resetState(s);
				respawn(s, true);
			}
			for (int axis = 0; axis < 4; axis++) {
				if (blockedFrames[s][axis] >= 5) {
					switch (axis) {
						case 0:
							pushX[s] = 2000;
							break;
						case 1:
							pushX[s] = -2000;
							break;
						case 2:
							pushY[s] = 2000;
							break;
						case 3:
							pushY[s] = -2000;
							break;
					}
					blockedFrames[s][axis] = 0;
					cooldown[s] = 1;
				}
			}
		} else
			blockedFrames[s][4] = 0;
	}

	/**
	 * resultTimer == -1 means the round is live. Setting it to 0 before saveResults()
	 * ensures that call runs once, and the timer then counts elapsed time.
	 */
	private static final void tickState(int dt) {
		switch (mode) {
			// The player gains dt while alone near the target. The rival alone subtracts dt / 2.
			// Both or neither changes nothing.
			case MODE_KILL: {
				timer -= dt;
				boolean p1Near = false;
				boolean p2Near = false;
				for (int s = 0; s < 2; s++) {
					if (isNearTarget(posX[s], posY[s])
							&& states[s] == 0) {
						if (s == 0)
							p1Near = true;
						else
							p2Near = true;
					}
				}
				if (resultTimer == -1) {
					if (p1Near && !p2Near)
						addScore(dt, -1, true);
					if (p2Near && !p1Near)
						addScore(-(dt >> 1), -1, true);
				}
				if (timer <= 0) {
					timer = 0;
					if (resultTimer == -1) {
						resultTimer = 0;
						saveResults();
					}
				}
				break;
			}
			// COLLECT and WALLS only count the timer down; their points come from respawns and
			// hits.
			case MODE_COLLECT: {
				timer -= dt;
				if (timer <= 0) {
					timer = 0;
					if (resultTimer == -1) {
						resultTimer = 0;
						saveResults();
					}
				}
				break;
			}
			// SURVIVE and AVOID count timer upward. They end on hitCounts reaching 1 for
			// slot 1 and 10 for slot 0, respectively.
			case MODE_SURVIVE: {
				if (resultTimer == -1) {
					timer += dt;
					addScore(dt, -1, true);
				}
				if (hitCounts[1] >= 1 && resultTimer == -1) {
					resultTimer = 0;
					saveResults();
				}
				break;
			}
			case MODE_WALLS: {
				timer -= dt;
				if (timer <= 0) {
					timer = 0;
					if (resultTimer == -1) {
						resultTimer = 0;
						saveResults();
					}
				}
				break;
			}
			case MODE_AVOID: {
				if (resultTimer == -1) {
					timer += dt;
					addScore(dt, -1, true);
				}
				if (hitCounts[0] >= 10 && resultTimer == -1) {
					resultTimer = 0;
					saveResults();
				}
				break;
			}
		}
		// After the end resultTimer grows by dt each frame, which drives the results reveal.
		if (resultTimer >= 0) {
			resultTimer += dt;
		}
	}

	/**
	 * True when strictly within 9216 units of (trackCenter, baseLine). The squared sum fits in an int
	 * only while both offsets stay below 46341 in magnitude.
	 */
	private static boolean isNearTarget(int px, int py) {
		int dxC = px - trackCenter;
		int dyC = py - baseLine;
		if (dxC * dxC + dyC * dyC < 9216 * 9216)
			return true;
		return false;
	}

	/**
	 * Checks only the first objectCount slots, skipping index skip. With useKey it tests the
	 * vertical range only and returns that slot's objectX. Otherwise it returns the slot index. Both
	 * return -1 when nothing matches.
	 */
	private static int findHitObject(int px, int py, int size, int skip, int offset, boolean useKey) {
		for (int i = 0; i < objectCount; i++) {
			if (i == skip)
				continue;
			// With useKey only kind 0 objects are considered, otherwise only kind 2.
			if (useKey ? GameData.markerKinds[objectTypes[i]] != 0
					: GameData.markerKinds[objectTypes[i]] != 2)
				continue;
			// The box spans 3686 either side of the object, starts (2560 + offset × 256) × 12 / 30
			// above it, 1024 for offset 0, and reaches size × 2560 below it, 35840 for size 14.
			int left = objectX[i] - 3686;
			int top = objectY[i] - (2560 + (offset << 8)) * 12 / 30;
			int right = objectX[i] + 3686;
			int bottom = objectY[i] + size * 2560;

			if (useKey) {
				if (py >= top && py <= bottom)
					return objectX[i];
			} else {
				if (px >= left && px <= right && py >= top
						&& py <= bottom)
					return i;
			}
		}
		return -1;
	}

    /**
     * Chooses the rival's aim point after all movement of a step. Each mode picks a raw aim from
     * the player's trail or from track offsets; then the aim and a straight walk toward it are
     * checked against solid objects, and a blocked aim is moved sideways cell by cell until a
     * clear one is found.
     */
    private static void steer(int step) {
        int prevAimY = aimY;
        directAim = false;
        // The oldest trail entry, three samples behind the player, gives the rival a delayed view
        // of it.
        int predX = historyX[historyX.length - 1];
        int predY = historyY[historyY.length - 1];
        int obstacle = findHitObject(posX[1], posY[1], 14, -1, 0, true);
        // KILL: chase the delayed player when above it or when the delayed player is near the
        // target zone (the combined test reduces to aheadPlayer alone); otherwise patrol around a
        // point above the zone.
        if (mode == MODE_KILL) {
            boolean aheadPlayer = isNearTarget(predX, predY);
            boolean playerBlocks = isNearTarget(posX[1], posY[1]);
            // The shift binds after the sums, so this is ((baseLine << 1) - 800) >> 1 = baseLine -
            // 400.
            int returnRef = (baseLine << 1) - 6800 + 6000 >> 1;
            if (altitude[1] > altitude[0] && states[0] == 0) {
                aimX = predX; aimY = predY; directAim = true;
            } else if (states[0] == 0 && (aheadPlayer || playerBlocks) && (aheadPlayer || !playerBlocks)) {
                aimX = predX; aimY = predY; directAim = true;
            } else {
                aimX = trackCenter; aimY = returnRef;
                // Patrol amplitude: each axis uses 20 divided by its distance in steps of 4096
                // after scaling by 30/12. Within about 4915 raw units on one axis, that axis gets
                // the full ±63 swing and the other stops, for an offset of 20 × (63 × 8 × 12 / 30)
                // = 4020.
                int distX = Math.abs(predX - aimX) * 30 / 12;
                int distY = Math.abs(predY - aimY) * 30 / 12;
                int speed = 20, speedx, speedy;
                int buf = distX >> 12; if (buf <= 0) buf = 1; speedx = speed / buf;
                buf = distY >> 12; if (buf <= 0) buf = 1; speedy = speed / buf;
                byte sinx = waveTable[frameCounter / 8 % 255];
                byte siny = waveTable[(frameCounter / 8 + 63) % 255];
                if (speedx >= speed / 2) {
                    if (sinx < 0) sinx = -63;
                    else sinx = 63;
                    speedy = 0;
                }
                if (speedy >= speed / 2) {
                    if (siny < 0) siny = -63;
                    else siny = 63;
                    speedx = 0;
                }
                speedx = speedx * ((sinx << 3) * 12 / 30);
                speedy = speedy * ((siny << 3) * 12 / 30);
                aimX += speedx; aimY += speedy;
            }
        } else if (mode == MODE_COLLECT) {
            // COLLECT and WALLS keep away from the player; WALLS then heads for the first unit of
            // type 8 or 42 already below the ceiling.
            avoidObstacles(predX, predY, step, obstacle, prevAimY);
        } else if (mode == MODE_WALLS) {
            avoidObstacles(predX, predY, step, obstacle, prevAimY);
            for (int i = 0; i < objectCount; i++) {
                if ((objectTypes[i] == 8 || objectTypes[i] == 42) && objectY[i] > baseLine - lookAhead) {
                    aimX = objectX[i]; aimY = objectY[i];
                    break;
                }
            }
        } else if (mode == MODE_SURVIVE) {
            // SURVIVE chases the delayed player.
            aimX = predX; aimY = predY; directAim = true;
        } else if (mode == MODE_AVOID) {
            // AVOID evades the player's current position using the wider candidate set.
            avoidObstaclesWide(posX[0], posY[0], step, obstacle, prevAimY);
        }
        // Candidate 0 is the raw aim and candidates 1 to 12 shift it by jitterOffsets cells of
        // 3072, starting toward the side away from the player. A candidate must lie 1280 inside
        // each edge, between the ceiling and the ground line, and on no kind 2 object.
        int idx = 0;
        int startX = aimX;
        int behind = posX[0] < posX[1] ? 1 : 0;
        int dir = 1;
        if (behind != 0) dir = -1;
        int firstEmpty = -2;
        int touchedObstacle = findHitObject(posX[1], posY[1], 14, -1, 0, false);
        do {
            int toAim = aimX - posX[1], walkDir = 1; if (toAim < 0) walkDir = -1;
            int aimBlocked = 0;
            int pathBlocked = 0;
            int walkX = posX[1];
            int walkDone = 0;
            // firstEmpty records the first candidate whose point is free even if the path is not,
            // as an index into jitterOffsets with -1 for the raw aim.
            if (aimX >= trackLeft + 1280 && aimX <= trackRight - 1280 && aimY >= baseLine - lookAhead && aimY <= baseLine + height && findHitObject(aimX, aimY, 14, -1, 0, false) <= -1) {
                if (firstEmpty == -2) {
                    firstEmpty = idx - 1;
                }
            } else {
                aimBlocked = 1;
            }
            if (aimBlocked == 0) {
                for (; ; ) {
                    // Walks from object 1 toward the aim in steps of 3072, at the aim's height.
                    // The walk stops once it reaches or passes aimX, so a target within 3072 gets
                    // no intermediate check. Hits on touchedObstacle are ignored.
                    walkX += walkDir * 3072;
                    if (walkDir < 0) {
                        if (walkX <= aimX) walkDone = 1;
                    }
                    else if (walkX >= aimX) walkDone = 1;

                    if (walkDone != 0) break;
                    if (aimX >= trackLeft + 1280 && aimX <= trackRight - 1280 && aimY >= baseLine - lookAhead && aimY <= baseLine + height
                            && findHitObject(walkX, aimY, 14, touchedObstacle, 0, false) <= -1) {
                        continue;
                    }
                    pathBlocked = 1;
                    walkDone = 1;
                }
            }
            // A free point with a free path is accepted at once.
            if (aimBlocked == 0 && pathBlocked == 0) {
                return;
            }
            if (idx < jitterOffsets.length) aimX = startX + (jitterOffsets[idx] * 12 << 8) * dir;
            idx++;
        } while (idx <= jitterOffsets.length);
        // No candidate had a clear path: fall back to the first free point, or to the raw aim if
        // none was free.
        if (firstEmpty > -2) {
            if (firstEmpty > -1) {
                aimX = startX + (jitterOffsets[firstEmpty] * 12 << 8) * dir;
                return;
            }
            aimX = startX;
            return;
        }
        aimX = startX;
    }

    /**
     * Evasion aim for the rival in COLLECT and WALLS. It chases the point directly when above the
     * player's altitude or when the two are already closing; with the player out of normal play it
     * goes to the track centre or the given fallback; otherwise it takes the farthest track corner
     * whose route does not cross the player's outline.
     */
    private static void avoidObstacles(int checkX, int checkY, int step, int fallbackX, int fallbackY) {
        if (altitude[1] > altitude[0] && states[0] == 0) {
            aimX = checkX; aimY = checkY;
            directAim = true;
            return;
        }
        if (states[0] != 0) {
            aimX = trackCenter; aimY = baseLine;
            // Any findHitObject result other than -1 replaces the centre aim and ends the step. Its
            // y is the aim held before this step.
            if (fallbackX != -1) {
                aimX = fallbackX; aimY = fallbackY;
                return;
            }
        } else {
            // Closing test: both slots' moves this frame, signed toward the target, summed and
            // divided by step; a sum of at least step, such as 25 at step 20, means chase.
            int curdistance = Math.abs(posX[1] - checkX) + Math.abs(posY[1] - checkY);
            int chase = 0;
            int currentA, currentB;
            if (checkX > posX[1]) currentA = movedX[1] + movedX[0];
            else currentA = -movedX[1] - movedX[0];
            if (checkY > posY[1]) currentB = movedY[1] + movedY[0];
            else currentB = -movedY[1] - movedY[0];
            if ((currentA + currentB) / step > 0) {
                chase = 1;
            }
            if (chase != 0) {
                aimX = checkX; aimY = checkY;
                directAim = true;
                return;
            }
            int bestDistance = 0, bestX = 0, bestY = 0;
            int playerSprite = valueAt(GameData.playerFrames, angle[0] >> 8);
            int rivalSprite = valueAt(GameData.playerFrames, angle[1] >> 8);
            // Rival corners relative to its own position, so they can be moved to each candidate.
            computeCorners(posX[1], posY[1], angle[1], rivalSprite, true);
            int found = 0;
            int bestIndex = -1;
            for (int i = 0; i < aimOffsets.length >> 1; i++) {
                int otherX = trackCenter + aimOffsets[i << 1];
                int otherY = baseLine + aimOffsets[(i << 1) + 1];
                int dx = checkX - otherX >> 8;
                int dy = checkY - otherY >> 8;
                int distance = dx * dx + dy * dy;
                // Only candidates farther from the target than the best so far are tested, by
                // whole-unit squared distance; one is rejected if any of the four corner paths
                // from the rival to it crosses an edge of the target's outline.
                if (distance > bestDistance) {
                    int bucket = bucketIndex(angle[0] >> 8);
                    int offsetXb = GameCanvas.frameMetric(playerSprite, 0);
                    int offsetYb = GameCanvas.frameMetric(playerSprite, 1);
                    int offsetXa = GameCanvas.frameMetric(playerSprite, 2);
                    int offsetYa = GameCanvas.frameMetric(playerSprite, 3);
                    int boxStart = bucket * 8;
                    boolean blocked = false;
                    for (int corner = 0; corner < 4; corner++) {
                        for (int edge = 0; edge < 4; edge++) {
                            int vertex = edge * 2 + boxStart;
                            int wrap = 0;
                            // The fourth edge wraps back to the first vertex: with vertex = boxStart +
                            // 6, vertex + 2 - 8 is boxStart. Each frame takes 8 ints in outlinePoints, as
                            // four x,y vertices.
                            if (edge == 3) wrap -= 8;
                            // Segments run from object 1 to the candidate, each shifted by one of
                            // the four corner pairs. They are tested against the target's frame
                            // box, scaled by the frameMetric percent: a vertex of 50 with metric
                            // 120 becomes 60 before the offset is subtracted.
                            blocked = segmentsCross(outlinePoints[vertex] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    outlinePoints[vertex + 1] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    outlinePoints[vertex + 2 + wrap] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    outlinePoints[vertex + 3 + wrap] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    (corners[corner << 1] >> 8) + (posX[1] >> 8), (corners[(corner << 1) + 1] >> 8) + (posY[1] >> 8),
                                    (corners[corner << 1] >> 8) + (otherX >> 8), (corners[(corner << 1) + 1] >> 8) + (otherY >> 8),
                                    false);
                            if (blocked) break;
                        }
                        if (blocked) break;
                    }
                    if (!blocked) {
                        bestDistance = distance;
                        bestX = otherX; bestY = otherY;
                        found = 1;
                        bestIndex = i;
                    }
                }
            }
            if (found != 0) {
                aimX = bestX; aimY = bestY;
            } else {
                aimX = checkX; aimY = checkY;
                directAim = true;
            }
            if ((bestIndex == 5 || bestIndex == 6 || bestIndex == 7) && curdistance < 12288) {
                aimY += 76 * 256;
            }
        }
    }

    /**
     * AVOID variant of avoidObstacles. The chase test also leans toward chasing when the target is
     * nearer a side edge than the rival, two extra candidates on the centre line come first, and a
     * usable centre candidate wins over the table corners.
     */
    private static void avoidObstaclesWide(int checkX, int checkY, int step, int fallbackX, int fallbackY) {
        if (altitude[1] > altitude[0] && states[0] == 0) {
            aimX = checkX; aimY = checkY;
            directAim = true;
            return;
        }
        if (states[0] != 0) {
            aimX = trackCenter; aimY = baseLine;
            if (fallbackX != -1) {
                aimX = fallbackX; aimY = fallbackY;
                return;
            }
        } else {
            int curdistance = Math.abs(posX[1] - checkX) + Math.abs(posY[1] - checkY);
            int chase = 0;
            int currentA, currentB;
            if (checkX > posX[1]) currentA = movedX[1] + movedX[0];
            else currentA = -movedX[1] - movedX[0];
            if (checkY > posY[1]) currentB = movedY[1] + movedY[0];
            else currentB = -movedY[1] - movedY[0];
            currentA = (currentA + currentB) / step;
            int targetGap = checkX - trackLeft;
            int rivalGap = posX[1] - trackLeft;
            int targetRightGap = trackRight - checkX;
            int rivalRightGap = trackRight - posX[1];
            targetGap = targetGap < targetRightGap ? targetGap : targetRightGap;
            rivalGap = rivalGap < rivalRightGap ? rivalGap : rivalRightGap;
            // targetGap and rivalGap are the distances of the target and of object 1 to the nearer side edge.
            // Their difference is scaled by 2.5 and shifted to whole units, so 2048 gives 5120 >>
            // 8 = 20. A target closer to a wall than object 1 favours chasing.
            if (currentA + ((rivalGap - targetGap) * 30 / 12 >> 8) > 0) {
                chase = 1;
            }
            if (chase != 0) {
                aimX = checkX; aimY = checkY;
                directAim = true;
                return;
            }
            int bestDistance = 0, bestX = 0, bestY = 0;
            int centreAimX = -666, centreAimY = -666;
            int playerSprite = valueAt(GameData.playerFrames, angle[0] >> 8);
            int rivalSprite = valueAt(GameData.playerFrames, angle[1] >> 8);
            computeCorners(posX[1], posY[1], angle[1], rivalSprite, true);
            int found = 0;
            int bestIndex = -1;
            // The first two candidates lie above and below the centre; the rest come from the offset table.
            for (int i = 0; i < (aimOffsets.length >> 1) + 2; i++) {
                int otherX, otherY;
                if (i == 0) {
                    otherX = trackCenter;
                    // With viewHeight 128 the two centre candidates sit 11520 above and below
                    // baseLine.
                    otherY = baseLine + (-(viewHeight << 7) + 76 * 64);
                } else if (i == 1) {
                    otherX = trackCenter;
                    otherY = baseLine + ((viewHeight << 7) - 76 * 64);
                } else {
                    otherX = trackCenter + aimOffsets[(i - 2) * 2];
                    otherY = baseLine + aimOffsets[(i - 2) * 2 + 1];
                }
                int dx = checkX - otherX >> 8;
                int dy = checkY - otherY >> 8;
                int distance = dx * dx + dy * dy;
                if (distance > bestDistance) {
                    int bucket = bucketIndex(angle[0] >> 8);
                    int offsetXb = GameCanvas.frameMetric(playerSprite, 0);
                    int offsetYb = GameCanvas.frameMetric(playerSprite, 1);
                    int offsetXa = GameCanvas.frameMetric(playerSprite, 2);
                    int offsetYa = GameCanvas.frameMetric(playerSprite, 3);
                    int boxStart = bucket * 8;
                    boolean blocked = false;
                    for (int corner = 0; corner < 4; corner++) {
                        for (int edge = 0; edge < 4; edge++) {
                            int vertex = edge * 2 + boxStart;
                            int wrap = 0;
                            if (edge == 3) wrap -= 8;
                            blocked = segmentsCross(outlinePoints[vertex] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    outlinePoints[vertex + 1] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    outlinePoints[vertex + 2 + wrap] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    outlinePoints[vertex + 3 + wrap] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    (corners[corner << 1] >> 8) + (posX[1] >> 8), (corners[(corner << 1) + 1] >> 8) + (posY[1] >> 8),
                                    (corners[corner << 1] >> 8) + (otherX >> 8), (corners[(corner << 1) + 1] >> 8) + (otherY >> 8),
                                    false);
                            if (blocked) break;
                        }
                        if (blocked) break;
                    }
                    if (!blocked) {
                        bestDistance = distance;
                        bestX = otherX; bestY = otherY;
                        found = 1;
                        bestIndex = i;
                        if (i < 2) {
                            centreAimX = otherX; centreAimY = otherY;
                        }
                    }
                }
            }
            if (found != 0) {
                aimX = bestX; aimY = bestY;
                if (centreAimX != -666 && centreAimY != -666) {
                    aimX = centreAimX; aimY = centreAimY;
                }
            } else {
                aimX = checkX; aimY = checkY;
                directAim = true;
            }
            // Here bestIndex also counts the two centre candidates, so 5 to 7 are table pairs 3 to
            // 5. The shift still applies when the aim was replaced by centreAimX.
            if ((bestIndex == 5 || bestIndex == 6 || bestIndex == 7) && curdistance < 12288) {
                aimY += 76 * 256;
            }
        }
    }

    /**
     * Slots of types 8, 42 and 27 are linked through unitObjects, which maps enemy j + 2 to its slot
     * index. Every removal or move must keep those links pointing at live slots.
     */
    private static void updateSpawns(int distance) {
        int spawnAhead = 200 * 256;
        // When the cycle ends, scrollPos wraps and the table restarts from entry 0.
        if (scrollPos < 0) {
            scrollPos += courseLength;
            columnIndex = 0;
            lastRow = scrollPos / 12 >> 8;
        }
        for (int i = 0; i < objectCount; i++) {
            // Objects past the ground line are dropped, freeing their unit link first.
            if (objectY[i] > baseLine + height) {
                if (objectTypes[i] == 8 || objectTypes[i] == 42 || objectTypes[i] == 27) {
                    for (int j = 0; j < unitObjects.length; j++) {
                        if (unitObjects[j] == i) {
                            unitObjects[j] = -1;
                            break;
                        }
                    }
                }
                // Removal moves the last slot into i and repeats i, so the moved slot is checked
                // too. Its unitObjects link is repointed before the move.
                if (i == objectCount - 1) {
                    objectCount--;
                } else {
                    if (objectTypes[objectCount - 1] == 8 || objectTypes[objectCount - 1] == 42 || objectTypes[objectCount - 1] == 27) {
                        for (int j = 0; j < unitObjects.length; j++) {
                            if (unitObjects[j] == objectCount - 1) {
                                unitObjects[j] = i;
                                break;
                            }
                        }
                    }
                    objectX[i] = objectX[objectCount - 1]; objectY[i] = objectY[objectCount - 1];
                    objectTypes[i] = objectTypes[objectCount - 1];
                    objectCount--;
                    i--;
                }
            } else {
                // Type 7 obstacles within 1.5 × lookAhead above baseLine move up by 70 × distance
                // × 12 / 30 per call, 560 at a distance of 20.
                if (objectTypes[i] == 7) {
                    if (objectY[i] >= baseLine - lookAhead - (lookAhead >> 1)) {
                        objectY[i] -= 70 * distance * 12 / 30;
                    }
                }
            }
        }
        // Spawning runs once per row crossed, when scrollPos / 3072 drops.
        int n = scrollPos / 12 >> 8;
        if (n < lastRow) {
            lastRow = n;
            // While columnDone is false the column is fed. Feeding starts once scroll comes within
            // spawnAhead (51200) of the cycle start.
            if (scrollPos - spawnAhead <= 0 && columnDone) {
                columnDone = false; columnIndex = 0;
            }
            if (!columnDone) {
                // spawnLine lies spawnAhead ahead of the scroll, wrapped into the next cycle near
                // the end; entries whose y is past it are due.
                int spawnLine = scrollPos - spawnAhead > 0 ? scrollPos - spawnAhead : scrollPos - spawnAhead + courseLength;
                // Entries are taken in order while their y is above the spawn line, so columnY
                // must descend for every due entry to spawn. With 30 slots in use the loop stops
                // without advancing columnIndex, and the entry is retried on the next step.
                while (columnY[columnIndex] > spawnLine) {
                    if (objectCount >= 30) {
                        break;
                    }
                    boolean spawn = true;
                    if (columnTypes[columnIndex] == 8 || columnTypes[columnIndex] == 42 || columnTypes[columnIndex] == 27) {
                        for (int j = 0; j < unitObjects.length; j++) {
                            // A unit entry is not spawned again while an earlier spawn from the
                            // same entry is still linked.
                            if (unitObjects[j] != -1 && unitColumns[j] == columnIndex) {
                                spawn = false;
                                break;
                            }
                        }
                    }
                    if (spawn) {
                        // The new object takes the entry's x and type; its y keeps the distance
                        // past spawnLine, so an entry 1000 past it with viewHeight 128 lands at
                        // baseLine - 32768 - 51200 + 1000.
                        objectX[objectCount] = columnX[columnIndex];
                        objectTypes[objectCount] = columnTypes[columnIndex];
                        // Places the slot viewHeight whole units plus spawnAhead above baseLine, keeping
                        // its distance past the spawn line.
                        objectY[objectCount] = baseLine - (viewHeight << 8) - spawnAhead + (columnY[columnIndex] - spawnLine);
                        if (objectTypes[objectCount] == 8 || objectTypes[objectCount] == 42 || objectTypes[objectCount] == 27) {
                            for (int j = 0; j < unitObjects.length; j++) {
                                // Takes the first free enemy entry. If none is free, objectCount
                                // does not advance, so the slot data just written is overwritten
                                // later.
                                if (unitObjects[j] == -1) {
                                    unitObjects[j] = objectCount;
                                    unitColumns[j] = columnIndex;
                                    initEntity(j + 2);
                                    posX[j + 2] = objectX[objectCount]; posY[j + 2] = objectY[objectCount];
                                    if (objectTypes[objectCount] == 8 || objectTypes[objectCount] == 42) {
                                        enemyFlipped[j + 2] = false;
                                        if (objectTypes[objectCount] == 8) {
                                            enemyVisible[j + 2] = false;
                                        } else {
                                            enemyVisible[j + 2] = true;
                                        }
                                    } else {
                                        enemyFlipped[j + 2] = true;
                                        enemyVisible[j + 2] = false;
                                    }
                                    objectCount++;
                                    break;
                                }
                            }
                        } else {
                            objectCount++;
                        }
                    }
                    // Reaching the last entry ends feeding for this cycle.
                    if (columnIndex + 1 >= columnTypes.length) {
                        columnDone = true;
                        break;
                    }
                    columnIndex++;
                }
            }
        }
    }

  /**
   * Main game loop update for one frame.
   */
  public static final int step(int dt) {
    // Nothing advances while a dialog is open or before the first fire press.
    if (currentState == 1) {
      return 0;
    }
    if(started==false){return 0;}
    // The argument is replaced by GameCanvas.frameTime, so what callers pass has no effect.
    dt = GameCanvas.frameTime;
    if (lastSoundTick > 0) lastSoundTick -= dt;
    // dt is clamped to 1..150 so one stalled frame moves slots by at most 150 worth of time and no
    // division by dt in updateEntity sees zero.
    if (dt <= 0) dt = 1;
    if (dt > 150) dt = 150;
    if (rivalContact) rivalContact = false;
    if (turboHit) turboHit = false;
    enemySpeed[0]=altitude[0];
    enemySpeed[1]=altitude[1];
    doubleTapTimer -= dt;
    if (doubleTapTimer < 0) doubleTapTimer = 0;
    fadeLevel -= dt;
    if (fadeLevel < 0) fadeLevel = 0;
    frameCounter += dt;
    // During the countdown only timers and counters advance; movement waits.
    if (countdown > 0) {
      countdown -= dt;
      if (countdown < 0) countdown = 0;
      return 0;
    }
    if (rankBlinkTime > 0) {
      rankBlinkTime -= dt;
      if (rankBlinkTime < 0) rankBlinkTime =0;
    }
    rampTime += dt;
    if (rampTime > dragDivisor) rampTime = dragDivisor;
    if (shakeTime > 0) shakeTime -= dt;
    // The contestants' hit velocities are cleared so applyImpact below sees only this frame's
    // hits.
    impactX[0]=0;
    impactY[0]=0;
    impactX[1]=0;
    impactY[1]=0;
    int oldX0=posX[0];
    int oldY0=posY[0];
    int oldX1=posX[1];
    int oldY1=posY[1];
    // Keeps the slot entities' positions from before movement, because touchObjects needs them as
    // the start of each sweep.
    for(int idx=0;idx<5;idx++){
      unitStartX[idx]=posX[idx+2];unitStartY[idx]=posY[idx+2];
    }
    // Order matters: spawns first so new units move this frame, then the player, rival and units,
    // then the mode rules on the new positions.
    updateMessages(dt);
    updateSpawns(dt);
    int dx;

    updateEntity(dt,0);
    updateEntity(dt,1);
    for(int idx=0;idx<unitObjects.length;idx++){if(unitObjects[idx]!=-1){updateEntity(dt,idx+2);}}
    tickState(dt);

    // A powerUpTime of -1 means off. It stops after 2048 for powerup 3, otherwise after
    // powerUpDurations[powerUp].
    if (powerUpTime > -1) {powerUpTime += dt;if(powerUpTime>=(powerUp==3?2048:powerUpDurations[powerUp])){powerUpTime=-1;}}
    // The camera aims at the centre plus 2/5 of the player's offset, 4000 for a player 10000 right
    // of centre, and holds still once the results start.
    dx = posX[0]-trackCenter;
    if(resultTimer==-1){cameraTargetX=trackCenter+(((dx*2)/5));}
    // Moves centerX toward cameraTargetX by at most 32 per unit of dt (640 at dt = 20), clamped so it
    // never overshoots.
    if(cameraTargetX>centerX){cameraStepX=(dt*32);if(cameraStepX+centerX>cameraTargetX){cameraStepX=cameraTargetX-centerX;}}else
    if(cameraTargetX<centerX){cameraStepX=(-dt*32);if(cameraStepX+centerX<cameraTargetX){cameraStepX=cameraTargetX-centerX;}}else
    {cameraStepX=(0);}
    // Screen shake. shakeAmount must be nonzero whenever shakeTime is positive, or the remainder
    // throws ArithmeticException.
    if(shakeTime>0){cameraStepX+=((nextRandom()%shakeAmount)*12)/30;}
    centerX+=cameraStepX;
    // Every 100 the trail shifts one place and records the player's position.
    historyTimer -= dt;
    if (historyTimer <= 0) {
      historyTimer = 100;
      for (int i = historyX.length - 1; i >= 1; i--) {
        historyX[i] = historyX[i - 1];
        historyY[i] = historyY[i - 1];
      }
      historyX[0] = posX[0];
      historyY[0] = posY[0];
    }
    // Scroll grows with rampTime, which fills with elapsed time up to dragDivisor. At full, with dt =
    // 30, this is -(3000*25*30)/3000 = -750.
    int mult=(-(rampTime*dragCoeff*dt)/dragDivisor);

    // scrollStep follows mult, so it is 0 at the start of a round and grows as rampTime fills;
    // scrollPercent scales the final amount. The same step moves the scrolling slots, the aim and
    // the trail.
    scrollStep=waveTable[63]*mult/22*12/15*scrollPercent/100;
    int yDelta=scrollStep;
    if(shakeTime>0){yDelta+=((nextRandom()%shakeAmount)*12)/30;}
    // The results freeze baseLine and scrollPos, while slots still get scrollStep.
    if(resultTimer>-1){yDelta=0;}
    baseLine+=yDelta;
    // A state 3 entity with thrownUp set rises by 70*dt*12/30 instead of scrolling, which is 840 at
    // dt = 30.
    if(states[0]!=3){posY[0]+=scrollStep;}else{if(thrownUp[0]){posY[0]-=(70*dt*12)/30;}}
    if(states[1]!=3){posY[1]+=scrollStep;}else{if(thrownUp[1]){posY[1]-=(70*dt*12)/30;}}
    // Slot entities scroll only while within lookAhead of baseLine or while locked. Their new
    // positions are copied back to objectX/objectY by slot id.
    for(int idx=0;idx<unitObjects.length;idx++){if(unitObjects[idx]!=-1){if(!enemyFlipped[idx+2]){if(states[idx+2]!=3&&(posY[idx+2]>=baseLine-lookAhead||resultTimer>-1)){posY[idx+2]+=scrollStep;}else{if(thrownUp[idx+2]){posY[idx+2]-=(70*dt*12)/30;}}}objectX[unitObjects[idx]]=posX[idx+2];objectY[unitObjects[idx]]=posY[idx+2];}}
    scrollPos+=yDelta;

    aimY+=scrollStep;
    // Item touches are swept from each slot's position before this frame's movement to its
    // position after the scroll.
    touchObjects(0,oldX0,oldY0);touchObjects(1,oldX1,oldY1);
    for(int idx=0;idx<unitObjects.length;idx++){if(unitObjects[idx]!=-1){
      touchObjects(idx+2,unitStartX[idx],unitStartY[idx]);
    }}

    // Only the contestant with the strictly larger impact this frame takes damage, and only in
    // state 0 while the round runs.
    int ap1=isqrt((impactX[0]*impactX[0])+(impactY[0]*impactY[0]));
    int ap2=isqrt((impactX[1]*impactX[1])+(impactY[1]*impactY[1]));
    if (ap1 > ap2 && (states[0]==0) && resultTimer==-1) {
      applyImpact(0, ap1);
    } else if (ap2 > ap1 && (states[1]==0) && resultTimer==-1) {
      applyImpact(1, ap2);
    }
    for (int idx = 0; idx < historyX.length; idx++) {
      historyY[idx] += scrollStep;
    }

    // A respawning slot becomes active again within 768 below the ground line and gets an x away
    // from the other contestant.
    if(posY[1]<=(baseLine+ height+768)){if(respawning[1]==true){respawning[1]=false;posX[1]=findFreeX(0);}}
    if(posY[0]<=(baseLine+ height+768)){if(respawning[0]==true){respawning[0]=false;posX[0]=findFreeX(1);}}
    // Landing on the ground line.
    if(posY[1]>(baseLine+ height)){if(states[1]!=2){

      // A rival in normal play that lands here scores 1000 if tumbling, else 500, and returns
      // through resetEntity.
      posY[1]=(baseLine+ height);
      if(states[1]==0){if(tumble[1]!=0){addScore(1000,5,false);}else{addScore(500,4,false);}resetEntity(1);}idleCounter=0;}}

    if(posY[0]>(baseLine+ height)){if(states[0]!=2){

      posY[0]=(baseLine+ height);
      if((states[0]==0)){resetEntity(0);turbo=false;}idleCounter=0;}}

    // stripeOffset is 8.8 fixed point. Once its whole part reaches 40 it drops by 40 units (10240),
    // so 10300 becomes 60.
    stripeOffset -= yDelta;if ((stripeOffset >>8) >= 20 * 2) stripeOffset -= 20 * 256 * 2;

    // steer runs last so it sees this frame's final positions and scroll.
    centreCamera();

    steer(dt);
    if(optionConfirmed){optionConfirmed=false;showResults();}
    return 0;
  }

  /**
   * Pushes an entity away from an object it hit: sideways if it is far enough to
   * the left or right of it, else vertically.
   */
  private static void pushAway(int speed, int accelVal, int slot, int object) {
    int vx=0,v=0,vy=0,vSpeed=0;
    // object is an object index. The push goes sideways when the entity is more than 1280 (five whole
    // units) away horizontally, otherwise vertically. A zero speed pushes nothing.
    if(posX[slot]-objectX[object]>1280){
      vx=accelVal;
      v=speed;
    }else
    if(posX[slot]-objectX[object]<-1280){
      vx=-accelVal;
      v=-speed;
    }else{vy=accelVal;
      vSpeed=speed;}

    // A sideways push also sets spin when upright; both kinds set a 200 cooldown and record
    // accelVal as the impact, so a zero accelVal causes no damage.
    if(v!=0){
      contactPointX[slot] = objectX[object];contactPointY[slot] = objectY[object]+scrollStep;
      impactX[slot] = vx;
      cooldown[slot] = 200;
      if(Math.abs(angle[slot])<=8192){spinSpeed[slot]=v;}
      pushX[slot]=v;
      return;
    }
    if(vSpeed!=0){
      contactPointX[slot] = objectX[object];contactPointY[slot] = objectY[object]+scrollStep;
      impactY[slot] = vy;
      cooldown[slot] = 200;
      pushY[slot]=vSpeed;
    }
  }

  /**
   * Checks the entity's movement since (oldX, oldY) against every slot item and
   * applies the effect of each one it touches.
   */
  private static void touchObjects(int slot,int oldX,int oldY) {
    // The movement is the full change since before updateEntity, scroll included.
    int moveX = (posX[slot] - oldX);
    int moveY = (posY[slot] - oldY);
    int w;
    if(slot<2){w = valueAt(GameData.playerFrames, angle[slot]>>8);}
    else
    {w = valueAt(GameData.enemyFrames, angle[slot]>>8);}

    // Items are touched only near the ground, at altitude 28672 or less, and not while respawning
    // or returning.
    if (altitude[slot] <= 28672 && !respawning[slot] && states[slot] != 2) {
      int type;
      for (int object = 0; object < objectCount; object++) {

        // Types 44, 45, 17 to 20 and 30 are inert here.
        type = objectTypes[object];
        if (type == 44) continue;
        if (type == 45) continue;
        if (type == 17) continue;
        if (type == 18) continue;
        if (type == 20) continue;
        if (type == 19) continue;
        if (type == 30) continue;

        if (type == 38) type = 34;
        if (type == 39) type = 35;
        if (type == 40) type = 36;
        if (type == 41) type = 37;
        // Only the two players can pick up powerups 1..6.
        if(slot>1&&type<=6){continue;}

        if (collideShapes(oldX, oldY, moveX, moveY, angle[slot]>>8, 0, w, objectX[object], objectY[object], 0, 0, 0, 0, GameData.itemSprites[type], true)) {
          switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
              // The player scores 100 for powerups 1 to 5. Either contestant starts the effect
              // timer, and only the player gets the pickup message.
              if (slot == 0 && (type == 2 || type == 3 || type == 4 || type == 1 || type == 5)) {
                addScore(100, 0, false);
              }
              if (slot == 0) {
                powerUp = type;
                powerUpTime = 0;
                powerUpOwner = 0;
                queueMessage(GameData.powerUpMessages[powerUp], 0);
              }
              if (slot == 1) {
                powerUp = type;
                powerUpTime = 0;
                powerUpOwner = 1;
              }
              // Type 2 also arms a bomb and type 3 refills health; the item is used up.
              effectTimers[slot][type] = powerUpDurations[type];
              if (type == 2) {
                bombReady = true;
              }
              if (type == 3 && slot < 2) {
                health[slot] = maxHealth;
              }
              objectTypes[object] = 44;
              break;
            case 7:
            case 14:
            case 21:
            case 22:
            case 23:
            case 25:
            case 28:
            case 29:
            case 31:
            case 34:
            case 35:
            case 36:
            case 37:
              {
                // Touching an obstacle cancels the rival's swing and scores 100 in normal play.
                if (slot == 1) {
                  swingCount = 0;
                  if (states[1] == 0) {
                    addScore(100, 3, false);
                  }
                }
                int impact = 0;
                int push = 0;
                // reach is half the item's width in 8.8 units. A slot more than reach to either
                // side glances off with impact ±3000 and push ±2000; types 36 and 37 push in a
                // fixed direction, and type 31 has no glancing case.
                int reach = GameCanvas.frameMetric(GameData.itemSprites[type], 0) << 7;
                if (type == 37) {
                  impact = 3000;
                  push = 2000;
                } else if (type == 36) {
                  impact = -3000;
                  push = -2000;
                } else if (posX[slot] - objectX[object] > reach && type != 31) {
                  impact = 3000;
                  push = 2000;
                } else if (posX[slot] - objectX[object] < -reach && type != 31) {
                  impact = -3000;
                  push = -2000;
                } else if (states[slot] != 3) {
                  // Head-on collision: the entity is knocked out.
                  if (slot == 1 && states[1] == 0 && type == 7) {
                    if (!bonusGiven[2]) {
                      bonusGiven[2] = true;
                      addScore(4000, 12, false);
                    } else {
                      addScore(3000, 12, false);
                    }
                  } else if (slot == 1 && states[1] == 0 && type == 14) {
                    if (!bonusGiven[3]) {
                      addScore(4000, 13, false);
                      bonusGiven[3] = true;
                    } else {
                      addScore(3000, 13, false);
                    }
                  } else if (slot == 1 && states[1] == 0 && slowTimer[1] > 0 && !bonusGiven[4]) {
                    addScore(4000, 14, false);
                    bonusGiven[4] = true;
                  }
                  // A head-on hit knocks the slot out into state 3 and stops it; type 7 also
                  // throws it upward.
                  health[slot] = 0;
                  if (type == 7) {
                    // With thrownUp set, a state 3 entity rises instead of scrolling in step.
                    thrownUp[slot] = true;
                  }
                  states[slot] = 3;
                  forwardSpeed[slot] = 0;
                  driftX[slot] = 0;
                  driftY[slot] = 0;
                  if (slot == 0) {
                    queueMessage(112, 1);
                  }
                  resetState(slot);
                }
                if (impact != 0) {
                  contactPointX[slot] = objectX[object];
                  contactPointY[slot] = objectY[object] + scrollStep;
                  impactX[slot] = impact;
                  cooldown[slot] = 200;
                  spinSpeed[slot] = 0;
                  if (Math.abs(angle[slot]) <= 8192) {
                    spinSpeed[slot] = push;
                  }
                  if (type != 37 && type != 36) {
                    pushX[slot] = push;
                    break;
                  }
                  // Types 36 and 37 push 1000 harder and undo the slot's vertical move for this
                  // frame.
                  if (push < 0) {
                    pushX[slot] = push - 1000;
                  } else {
                    pushX[slot] = push + 1000;
                  }
                  posY[slot] = oldY;
                }
                break;
              }
            case 9:
              // Type 9 launches a 1200 hop from the ground; the player also gains 1365 of energy
              // target, up to 4096, unless energy is draining.
              if (altitude[slot] == 0) {
                hopVelocity[slot] = 1200;
                hopStrength[slot] = 1200;
                if (slot == 0 && energyTarget >= energy) {
                  energyTarget += 1365;
                  if (energyTarget > 4096) {
                    energyTarget = 4096;
                  }
                }
              }
              break;
            case 10:
            case 32:
            case 33:
              objectTypes[object] = 44;
              pushAway(1300, 0, slot, object);
              break;
            case 12:
            case 24:
            case 26:
              {
                objectTypes[object] = 44;
                nextRandom();
                break;
              }
            case 13:
              slowTimer[slot] = 2000;
              break;
            case 16:
              if (slot == 1 && states[1] == 0) {
                addScore(100, 3, false);
              }
              objectTypes[object] = 44;
              // pushAway with 5000 also records an impact, so applyImpact can damage the slot.
              pushAway(1300, 5000, slot, object);
              if (slot == 1 && states[1] == 0 && slowTimer[1] > 0 && !bonusGiven[4]) {
                addScore(4000, 14, false);
                bonusGiven[4] = true;
                resetState(slot);
                respawn(slot, true);
              }
              break;
            default:
              break;
          }
        } else if (slot == 0 && (type == 14 || type == 7 || type == 35 || type == 34 || type == 31 || type == 22
            || type == 23 || type == 21 || type == 25 || type == 29) && nearMissTimer <= 0) {
          // Near miss: bonus when passing just above an obstacle.
          int offX = (oldX + moveX >> 8) - (objectX[object] >> 8);
          int offY = (oldY + moveY >> 8) - (objectY[object] >> 8);
          // The obstacle must lie below the new position (larger y) and within 18 units, since 324
          // is 18 squared. Setting nearMissTimer to 500 blocks further near-miss bonuses while nearMissTimer stays
          // above 0.
          if (objectY[object] > oldY + moveY && offX * offX + offY * offY < 324) {
            nearMissTimer = 500;
            if (states[0] == 0) {
              addScore(50, 6, false);
            }
          }
        }
      }
      return;
    }
  }

  private static void resetState(int side) {
    stateTime[side] = 0;
    idleCounter = 0;
  }

  /**
   * Health may go below zero here; callers test for <= 0. With maxHealth 126 the warning fires on
   * the call that first takes health to 31 or less.
   */
  private static void reduceHealth(int side, int damage) {
    if (side < 2) {
      int other = 0;
      if (side == 0) {
        other = 1;
      }
      // Powerup 5 makes the side immune; powerup 1 on the other side doubles damage.
      if (effectTimers[side][5] > 0) {
        damage = 0;
      } else if (effectTimers[other][1] > 0) {
        damage *= 2;
      }
    }
    health[side] -= damage;
    // Warn once when the player's health drops to a quarter.
    if (side == 0 && health[side] <= maxHealth / 4 && health[side] + damage > maxHealth / 4) {
      queueMessage(104, 6);
    }
  }

  /**
   * Turns the frame's impact speed into damage: each 80 above 1200 costs one point, so 2000 gives
   * 10, halved for the player by the default damageScale / damageDivisor of 1/2. A hit nearest
   * outline point 4 costs three times the damage in total, and a knockout moves the slot to state
   * 1 and may score.
   */
  private static final void applyImpact(int side, int speed) {
    int excess = speed - 1200;
    int damage = excess / 80;
    if (side == 0) {
      damage = damage * damageScale / damageDivisor;
    }
    if (damage > 0) {
      hurtTimer[side] = 1500;
      int frame;
      if (side < 2) {
        frame = valueAt(GameData.playerFrames, angle[side] >> 8);
      } else {
        frame = valueAt(GameData.enemyFrames, angle[side] >> 8);
      }
      int zone = nearestPoint(posX[side], posY[side], contactPointX[side], contactPointY[side], angle[side] >> 8, 0, frame);
      reduceHealth(side, damage);
      // Point 4 is the midpoint of the outline's first edge.
      if (zone == 4) {
        reduceHealth(side, damage << 1);
      }
      hitZone[side] = zone;
      // Player 1's hits raise energyTarget by 30 per damage point, capped at 4096, but only once
      // energyTarget has reached energy.
      if (side == 1 && energyTarget >= energy) {
        energyTarget += damage * 30;
        if (energyTarget > 4096) {
          energyTarget = 4096;
        }
      }
      if (side == 1 && rivalContact && states[1] == 0) {
        addScore(damage, -1, false);
      }
      // Health at or below zero knocks the side out into state 1. For player 1, a knockout with
      // spinSpeed[1] above 2100 in magnitude and not upright scores 4000 the first time and 2000
      // after.
      if (health[side] <= 0) {
        spinKnockout = false;
        if (side == 1 && !upright[1] && Math.abs(spinSpeed[1]) > 2100) {
          if (!bonusGiven[5]) {
            bonusGiven[5] = true;
            addScore(4000, 15, false);
            spinKnockout = true;
          } else {
            bonusGiven[5] = true;
            addScore(2000, 15, false);
            spinKnockout = true;
          }
        } else if (side == 1) {
          if (turboHit) {
            addScore(3000, 9, false);
          } else {
            addScore(2000, 7, false);
          }
        }
        states[side] = 1;
        health[side] = 0;
        if (side == 0) {
          queueMessage(111, 2);
        }
        resetState(side);
      }
    }
  }

    // Returns which of the eight outline points (four corners, then edge midpoints) lies closest to (x2, y2).
    private static final int nearestPoint(int x1, int y1, int x2, int y2, int angle, int flag, int index)
    {
        int r = bucketIndex(angle);
        int sX = GameCanvas.frameMetric(index, 0);
        int sY = GameCanvas.frameMetric(index, 1);
        int oX = GameCanvas.frameMetric(index, 2);
        int oY = GameCanvas.frameMetric(index, 3);
        // Points 0 to 3 are vertices, 4 to 6 midpoints of the edges from vertex i - 4 to the next,
        // and 7 the midpoint between vertices 0 and 3. Vertices scale by the frame metrics as
        // percentages: 50 on a 12-wide frame with anchor 6 lands at the slot's x.
        int bo = r * 8 + flag * 72;
        int d = Integer.MAX_VALUE;
        int px = 0;
        int py = 0;
        int minI = 0;
        for (int i = 0; i < 8; i++)
        {
            if (i < 4)
            {
                int o = i * 2 + bo;
                px = outlinePoints[o] * sX / 100 - oX + (x1 >> 8);
                py = outlinePoints[o + 1] * sY / 100 - oY + (y1 >> 8);
            }
            else if (i >= 4 && i <= 6)
            {
                int o = (i - 4) * 2 + bo;
                px = (outlinePoints[o] * sX / 100 - oX + (x1 >> 8)
                        + (outlinePoints[o + 2] * sX / 100 - oX + (x1 >> 8)))
                        / 2;
                py = (outlinePoints[o + 1] * sY / 100 - oY + (y1 >> 8)
                        + (outlinePoints[o + 3] * sY / 100 - oY + (y1 >> 8)))
                        / 2;
            }
            else if (i == 7)
            {
                px = (outlinePoints[bo] * sX / 100 - oX + (x1 >> 8)
                        + (outlinePoints[bo + 6] * sX / 100 - oX + (x1 >> 8)))
                        / 2;
                py = (outlinePoints[bo + 1] * sY / 100 - oY + (y1 >> 8)
                        + (outlinePoints[bo + 7] * sY / 100 - oY + (y1 >> 8)))
                        / 2;
            }
            int dx = (x2 >> 8) - px;
            int dy = (y2 >> 8) - py;
            int dist;
            if ((dist = dx * dx + dy * dy) < d)
            {
                d = dist;
                minI = i;
            }
        }
        return minI;
    }

    private static int getStarCount()
    {
        int stars = 0;
        for (int i = 0; i < 4; i++)
        {
            // There are four thresholds per battle, and the last one met wins, so ascending
            // thresholds give 0 to 4 stars. level must be 0 or more here.
            if (collectScore >= GameData.starThresholds[level * 4 + i])
            {
                stars = i + 1;
            }
        }
        return stars;
    }

    private static byte getMedal()
    {
        byte medal = 0;
        for (int i = 0; i < 3; i++)
        {
            // There are three entries per battle. In mode 4 a lower shownScore earns the
            // medal; otherwise a higher one does. The highest index met wins, and 0 means no
            // medal.
            if (mode == MODE_AVOID)
            {
                if (shownScore <= scoreTable[level * 3 + i])
                {
                    medal = (byte) (i + 1);
                }
            }
            else if (shownScore >= scoreTable[level * 3 + i])
            {
                medal = (byte) (i + 1);
            }
        }
        return medal;
    }

    private static void drawText(String s, int x, int y, int anchor, int font)
    {
        if (font != -1)
        {
            GameCanvas.selectFont(font, 3);
        }
        else
        {
            GameCanvas.selectFont(26, 3);
        }
        GameCanvas.drawSubstring(s, 0, s.length(), x, y, anchor);
    }

    /**
     * Draws the mode overlay in two passes. With targetBoxOnly it draws only the KILL zone box,
     * under the entities as render calls it; otherwise the AVOID edge markers, the live counter
     * and, after the round, the timed results panel and its options.
     */
    private static void drawHud(boolean targetBoxOnly)
    {
        if (mode == MODE_KILL)
        {
            if (resultTimer == -1)
            {
                int c = waveTable[frameCounter % 255];
                c += 63;
                graphics.setColor(c << 1, 0, 0);
                // Zone box from trackCenter ±6800 and from 6800 above to 6000 below baseLine,
                // pulsing red with waveTable.
                int x1 = (trackCenter - scrollX - 6800 >> 8) + originX + (viewWidth >> 1);
                int y1 = (baseLine - scrollY - 6800 >> 8) + originY + (viewHeight >> 1);
                int w = (trackCenter - scrollX + 6800 >> 8) + originX + (viewWidth >> 1) - x1;
                int h = (baseLine - scrollY + 6000 >> 8) + originY + (viewHeight >> 1) - y1;
                if (targetBoxOnly)
                {
                    graphics.drawRect(x1, y1, w, h);
                }
            }
        }
        else if (mode == MODE_COLLECT || mode == MODE_WALLS || mode == MODE_AVOID)
        {
            if (!targetBoxOnly && mode == MODE_AVOID)
            {
                // Edge sprites repeat every 35 pixels from 32 above the view to its bottom.
                int x = (trackLeft - scrollX >> 8) + originX + (viewWidth >> 1);
                int x1 = (trackRight - scrollX >> 8) + originX + (viewWidth >> 1);
                int y = originY - 32;
                do
                {
                    GameCanvas.drawSprite(x, y, 83);
                    GameCanvas.drawSprite(x1, y, 83);
                    y += 35;
                } while (y < originY + viewHeight);
            }
            if (!targetBoxOnly && resultTimer == -1)
            {
                // t is the next medal target in display units, used only to move the counter left
                // when it has two digits.
                int t = 0;
                byte n;
                if ((n = getMedal()) < 4)
                {
                    if (mode != MODE_AVOID)
                    {
                        t = scoreTable[level * 3 + n];
                    }
                    if (mode == MODE_AVOID)
                    {
                        t = 10;
                    }
                    else if (mode == MODE_COLLECT)
                    {
                        t /= 2000;
                    }
                    else if (mode == MODE_WALLS)
                    {
                        t /= 2000;
                    }
                }
                // m is on for the second half of each 300-tick cycle. While a medal is shown and
                // rankBlinkTime is positive, the number blinks through this.
                int m = frameCounter % 300 >= 150 ? 1 : 0;
                if (n < 4)
                {
                    int medalX = originX + viewWidth - 7 - 3;
                    if (t > 9)
                    {
                        medalX -= 7;
                    }
                    int medalY = originY + 32 - 3;
                    if (n > 0 && rankBlinkTime > 0 && mode != MODE_AVOID)
                    {
                        GameCanvas.drawSprite(medalX - 13 - 7 + 2, medalY - 13 + 7, medalIcons[n]);
                    }
                }
                if (rankBlinkTime <= 0 || m != 0 || mode == MODE_AVOID)
                {
                    drawNumber(
                            originX + viewWidth - 7 - 3,
                            originY + 32 - 3,
                            palette != null ? palette : digitSprites,
                            hitCounts[0]);
                }
            }
        }
        if (resultTimer > -1 && !targetBoxOnly)
        {
            int offset = GameCanvas.fontHeight(26) + 1;
            int headerIcon;
            String resultText;
            switch (mode)
            {
            case MODE_KILL:
                headerIcon = -443;
                // Minutes and seconds at 1000 per second, so 75000 gives 1:15.
                resultText = Integer.toString(shownScore / 1000 / 60)
                        + (shownScore / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(shownScore / 1000 % 60);
                break;
            case MODE_COLLECT:
                headerIcon = -444;
                resultText = Integer.toString(hitCounts[0]);
                break;
            case MODE_SURVIVE:
                headerIcon = -446;
                resultText = Integer.toString(shownScore / 1000 / 60)
                        + (shownScore / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(shownScore / 1000 % 60);
                break;
            case MODE_AVOID:
                headerIcon = -445;
                resultText = Integer.toString(shownScore / 1000 / 60)
                        + (shownScore / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(shownScore / 1000 % 60);
                break;
            default:
                headerIcon = -447;
                resultText = Integer.toString(hitCounts[0]);
                break;
            }
            // Every header id in this switch is negative, so the header height comes from the
            // font.
            int headerH = headerIcon >= 0 ? GameCanvas.frameMetric(headerIcon, 1) : GameCanvas.fontHeight(26);
            int top = -offset * (headerH > 0 ? 5 : 4) + originY;
            if (resultTimer > 2000)
            {
                graphics.setColor(0);
                graphics.fillRect(originX, (viewHeight >> 1) + top - offset, viewWidth, offset * 9 + headerH);
            }
            else if (mode == MODE_SURVIVE && resultTimer % 500 >= 250)
            {
                // Before the panel appears, mode 2 blinks the marker during the last 250 ms
                // of each 500 ms.
                drawTime((viewWidth >> 1) + 28, viewHeight >> 1, false, false);
            }
            graphics.setColor(16777215);
            int starIndex = getStarCount();
            byte medalIndex = getMedal();
            int medalLabelWidth = GameCanvas.substringWidth(26, GameCanvas.getText(91), 0, GameCanvas.getText(91).length()) + 3;
            int starsLabelWidth = GameCanvas.substringWidth(26, GameCanvas.getText(90), 0, GameCanvas.getText(90).length()) + 3;
            int retryWidth = GameCanvas.substringWidth(26, GameCanvas.getText(92), 0, GameCanvas.getText(92).length()) + 4;
            int continueWidth = GameCanvas.substringWidth(26, GameCanvas.getText(93), 0, GameCanvas.getText(93).length()) + 4;
            int starsShown = starIndex;
            optionsShown = false;
            // Reveal schedule in resultTimer: title after 2000, star row after 2600, star i after
            // 3200 + 600 × i, medal label after 3200 + 600 × stars, medal after 3800 + 600 ×
            // stars, and options after 4400 + 600 × stars; with two stars the options appear after
            // 5600.
            if (resultTimer > 2400 + starsShown * 600 + 2000)
            {
                // Once the options show, medal 3 adds a star, medal 1 removes one, and no medal
                // clears all stars and resets totalScore. The fill loop below shows the change
                // at once because every slot's delay has already passed.
                if (medalIndex == 3)
                {
                    starIndex++;
                }
                if (medalIndex == 1)
                {
                    starIndex--;
                }
                else if (medalIndex == 0)
                {
                    starIndex = 0;
                    totalScore = 0;
                }
                optionsShown = true;
            }
            int left = originX + 6;
            GameCanvas.prepareText();
            if (resultTimer > 2000)
            {
                drawText(
                    GameCanvas.getText(89),
                    originX + (viewWidth >> 1) - (GameCanvas.substringWidth(26, GameCanvas.getText(89), 0, GameCanvas.getText(89).length()) >> 1),
                    (viewHeight >> 1) + top,
                    Graphics.TOP | Graphics.LEFT,
                    26);
            }
            if (headerIcon >= 0 && resultTimer > 2600)
            {
                GameCanvas.drawSprite(left + (GameCanvas.frameMetric(headerIcon, 0) >> 1), (viewHeight >> 1) + top + offset, headerIcon);
                drawText(
                    resultText,
                    left + GameCanvas.frameMetric(headerIcon, 0),
                    (viewHeight >> 1) + top + offset + (headerH >> 1),
                    Graphics.VCENTER | Graphics.LEFT,
                    26);
            }
            if (resultTimer > 2600)
            {
                drawText(GameCanvas.getText(90), left, (viewHeight >> 1) + top + offset + headerH, Graphics.TOP | Graphics.LEFT, 26);
                for (int i = 0; i < 5; i++)
                {
                    GameCanvas.drawSprite(left + starsLabelWidth + i * 13, (viewHeight >> 1) + top + offset + headerH, 82);
                }
            }
            for (int i = 0; i < starIndex; i++)
            {
                if (resultTimer > 1200 + i * 600 + 2000)
                {
                    GameCanvas.drawSprite(left + starsLabelWidth + i * 13, (viewHeight >> 1) + top + offset + headerH, 81);
                }
            }
            if (resultTimer > 1200 + starsShown * 600 + 2000)
            {
                drawText(GameCanvas.getText(91), left, (viewHeight >> 1) + top + offset + headerH + 10, Graphics.TOP | Graphics.LEFT, 26);
            }
            if (resultTimer > 1800 + starsShown * 600 + 2000 && medalIndex > 0)
            {
                GameCanvas.drawSprite(left + medalLabelWidth, (viewHeight >> 1) + top + offset + headerH + 10, medalIcons[medalIndex]);
            }
            if (resultTimer > 1800 + starsShown * 600 + 2000 && medalIndex <= 0)
            {
                drawText(GameCanvas.getText(125), left + medalLabelWidth, (viewHeight >> 1) + top + offset + headerH + 10, Graphics.TOP | Graphics.LEFT, 26);
            }
            if (optionsShown)
            {
                if (showWorldUnlock || showWorldComplete)
                {
                    int singleOptionWidth = GameCanvas.substringWidth(26, GameCanvas.getText(8), 0, GameCanvas.getText(8).length()) + 4;
                    graphics.drawRect(left - 2, (viewHeight >> 1) + top + headerH + offset * 3 - 1, singleOptionWidth + 4, offset + 2);
                    drawText(GameCanvas.getText(8), left, (viewHeight >> 1) + top + headerH + offset * 3, Graphics.TOP | Graphics.LEFT, 26);
                    return;
                }
                // The box marks the highlighted option: continue on the upper row, retry on the
                // lower.
                if (!retrySelected)
                {
                    graphics.drawRect(left - 2, (viewHeight >> 1) + top + headerH + offset * 3 - 1, continueWidth + 4, offset + 2);
                }
                else
                {
                    graphics.drawRect(left - 2, (viewHeight >> 1) + top + headerH + offset * 4 - 1, retryWidth + 4, offset + 2);
                }
                drawText(GameCanvas.getText(93), left, (viewHeight >> 1) + top + headerH + offset * 3, Graphics.TOP | Graphics.LEFT, 26);
                drawText(GameCanvas.getText(92), left, (viewHeight >> 1) + top + headerH + offset * 4, Graphics.TOP | Graphics.LEFT, 26);
            }
        }
    }

    /**
     * Pre-start panel listing the level's three medal targets. KILL, SURVIVE and AVOID show them
     * as minutes:seconds (150000 reads 2:30), COLLECT and WALLS as counts divided by 2000.
     */
    private static void drawTargets()
    {
        int offset = GameCanvas.fontHeight(26) + 1;
        int width = offset * 3 + 42;
        int y = (viewHeight >> 1) - (width >> 1) + originY;
        int x = 10 + originX;
        graphics.setColor(0);
        graphics.fillRect(originX, y, viewWidth, width);
        drawText(
            GameCanvas.getText(120),
            originX + (viewWidth >> 1) - (GameCanvas.substringWidth(26, GameCanvas.getText(120), 0, GameCanvas.getText(120).length()) >> 1),
            y + (offset >> 1),
            Graphics.TOP | Graphics.LEFT,
            26);
        GameCanvas.drawSprite(x, y + offset * 2, medalIcons[1]);
        GameCanvas.drawSprite(x, y + offset * 2 + 14, medalIcons[2]);
        GameCanvas.drawSprite(x, y + offset * 2 + 28, medalIcons[3]);
        int seconds = 0;
        int seconds1 = 0;
        int seconds2 = 0;
        int value = scoreTable[level * 3];
        int value1 = scoreTable[level * 3 + 1];
        int value2 = scoreTable[level * 3 + 2];
        if (mode != MODE_KILL && mode != MODE_AVOID)
        {
            if (mode == MODE_SURVIVE)
            {
                seconds = value / 1000 % 60;
                value = value / 1000 / 60;
                seconds1 = value1 / 1000 % 60;
                value1 = value1 / 1000 / 60;
                seconds2 = value2 / 1000 % 60;
                value2 = value2 / 1000 / 60;
            }
            else if (mode == MODE_COLLECT)
            {
                value /= 2000;
                value1 /= 2000;
                value2 /= 2000;
            }
            else if (mode == MODE_WALLS)
            {
                value /= 2000;
                value1 /= 2000;
                value2 /= 2000;
            }
        }
        else
        {
            seconds = value / 1000 % 60;
            value = value / 1000 / 60;
            seconds1 = value1 / 1000 % 60;
            value1 = value1 / 1000 / 60;
            seconds2 = value2 / 1000 % 60;
            value2 = value2 / 1000 / 60;
        }
        String unit = null;
        if (mode == MODE_KILL)
        {
            unit = GameCanvas.getText(121);
        }
        if (mode == MODE_COLLECT)
        {
            unit = GameCanvas.getText(122);
        }
        if (mode == MODE_SURVIVE || mode == MODE_AVOID)
        {
            unit = GameCanvas.getText(121);
        }
        if (mode == MODE_WALLS)
        {
            unit = GameCanvas.getText(123);
        }
        if (mode != MODE_WALLS && mode != MODE_COLLECT)
        {
            drawText(
                value
                    + (seconds < 10 ? ":0" : ":")
                    + seconds
                    + " "
                    + unit,
                x + 14,
                y + offset * 2,
                Graphics.TOP | Graphics.LEFT,
                26);
            drawText(
                value1
                    + (seconds1 < 10 ? ":0" : ":")
                    + seconds1
                    + " "
                    + unit,
                x + 14,
                y + offset * 2 + 14,
                Graphics.TOP | Graphics.LEFT,
                26);
            drawText(
                value2
                    + (seconds2 < 10 ? ":0" : ":")
                    + seconds2
                    + " "
                    + unit,
                x + 14,
                y + offset * 2 + 28,
                Graphics.TOP | Graphics.LEFT,
                26);
            return;
        }
        drawText(
            value
                + " "
                + unit,
            x + 14,
            y + offset * 2,
            Graphics.TOP | Graphics.LEFT,
            26);
        drawText(
            value1
                + " "
                + unit,
            x + 14,
            y + offset * 2 + 14,
            Graphics.TOP | Graphics.LEFT,
            26);
        drawText(
            value2
                + " "
                + unit,
            x + 14,
            y + offset * 2 + 28,
            Graphics.TOP | Graphics.LEFT,
            26);
    }

    /**
     * Draws slot i at screen point (xx, yy): coloured body rectangles for the heading's frame,
     * then the sprite, both lifted up-left by the altitude, (28672 >> 12) × 12 / 30 = 2 pixels at
     * 28672. While the slot is slowed and an alternate image exists, nothing is drawn.
     */
    private static void drawRider(int i, int xx, int yy, Image img, Image imgAlt, int index)
    {
        int d = (altitude[i] >> 12) * 12 / 30;
        for (int p = 0; p < 1; p++)
        {
            if (slowTimer[i] == 0 || imgAlt == null)
            {
                graphics.setClip(originX, originY, viewWidth, barTop - 1);
                if (i == 0)
                {
                    graphics.setColor(16711680);
                }
                else if (i == 1)
                {
                    graphics.setColor(255);
                }
                else
                {
                    graphics.setColor(65280);
                }
                int segment = bucketIndex(angle[i] >> 8);
                for (int q = 0; q < riderRectCounts[segment]; q++)
                {
                    graphics.fillRect(
                        xx - d + riderRectX[segment][q],
                        yy - d + riderRectY[segment][q],
                        riderRectWidth[segment][q],
                        riderRectHeight[segment][q]);
                }
                drawClippedImage(xx - d, yy - d, index, img);
            }
        }
    }

    /**
     * Draws the track, centre line, objects and contestants for one frame; paint calls it first
     * and then adds the HUD. The play area is clipped above barTop so the status bar is left
     * alone.
     */
    public static final void render()
    {
        graphics.setClip(originX, originY, viewWidth, barTop);
        int leftEdgeX = (trackLeft - scrollX >> 8) + originX + (viewWidth >> 1);
        int rightEdgeX = (trackRight - scrollX >> 8) + originX + (viewWidth >> 1);
        graphics.setColor(6052956);
        int x1 = 0;
        int x2 = 0;
        // The grey track fill is clamped to the view; the strip left of it takes the border
        // colour.
        x1 = leftEdgeX < originX ? originX : leftEdgeX;
        x2 = rightEdgeX > originX + viewWidth ? originX + viewWidth : rightEdgeX;
        graphics.fillRect(x1, originY, x2 - x1 + 1, barTop);
        graphics.setColor(8676928);
        if (x1 > originX)
        {
            graphics.fillRect(originX, 0, x1 - originX, barTop);
        }
        if (rightEdgeX < originX + viewWidth)
        {
            graphics.fillRect(originX + rightEdgeX, 0, originX + viewWidth, barTop);
        }
        graphics.setColor(16777215);
        for (int q = 0; q < stripeY.length; q++)
        {
            // stripeOffset is fixed point and shifts every line together.
            int stripeTop = stripeY[q] + (stripeOffset >> 8);
            int lineX = (centreLineX - scrollX >> 8) + originX + (viewWidth >> 1);
            if (stripeTop <= originY + barTop)
            {
                graphics.fillRect(lineX, stripeTop, 1, 20);
            }
        }
        drawHud(true);
        int playerFrame = valueAt(GameData.playerFrames, angle[0] >> 8);
        int enemyFrame = valueAt(GameData.playerFrames, angle[1] >> 8);
        int x0 = (posX[0] - scrollX >> 8) + originX + (viewWidth >> 1);
        int y0 = (posY[0] - scrollY >> 8) + originY + (viewHeight >> 1);
        int x1n = (posX[1] - scrollX >> 8) + originX + (viewWidth >> 1);
        int y1n = (posY[1] - scrollY >> 8) + originY + (viewHeight >> 1);
        graphics.setClip(originX, originY, viewWidth, barTop);
        // Layering: unit riders first, then the overlay item types, then the player, rival and the
        // remaining items ordered by depth.
        drawObjects(false, true);
        drawObjects(true, false);
        // Order the two sprites and the overlay layer by depth, nearest last.
        depths[0] = altitude[0];
        depths[1] = altitude[1];
        depths[2] = 1;
        for (int k = 0; k < 3; k++)
        {
            int m = Integer.MAX_VALUE;
            for (int n = 0; n < 3; n++)
            {
                if (depths[n] < m)
                {
                    m = depths[n];
                    drawOrder[k] = n;
                }
            }
            depths[drawOrder[k]] = Integer.MAX_VALUE;
        }
        for (int k = 0; k < 3; k++)
        {
            if (drawOrder[k] == 0)
            {
                drawRider(0, x0, y0, playerImage, playerAltImage, playerFrame);
                graphics.setClip(originX, originY, viewWidth, barTop);
            }
            else if (drawOrder[k] == 1)
            {
                if (rivalImage != null)
                {
                    drawRider(1, x1n, y1n, rivalImage, rivalAltImage, enemyFrame);
                }
                else
                {
                    // With no rivalImage, the player image stands in, but the enemy's alternate
                    // image and frame are kept.
                    drawRider(1, x1n, y1n, playerImage, rivalAltImage, enemyFrame);
                }
                graphics.setClip(originX, originY, viewWidth, barTop);
            }
            else if (drawOrder[k] == 2)
            {
                graphics.setClip(originX, originY, viewWidth, barTop);
                drawObjects(false, false);
            }
        }
        graphics.setClip(originX, originY, viewWidth, barTop);
        drawPowerDots(playerFrame);
    }

    // Tests segment (x1,y1)-(x2,y2) against (x3,y3)-(x4,y4); optionally stores the hit point.
    private static final boolean segmentsCross(int x1, int y1, int x2,
                                               int y2, int x3,
                                               int y3, int x4,
                                               int y4,
                                               boolean recordHit) {
        // s and t are the positions along each segment in 8-bit fixed point, so 0..256 on both
        // means the crossing lies within both; crossX/crossY sit at s along the first segment.
        long den =
                x1 * (y4 - y3)
                        + x2 * (y3 - y4)
                        + x4 * (y2 - y1)
                        + x3 * (y1 - y2);
        // Parallel or collinear segments report no crossing and leave crossX/crossY unchanged.
        if (den == 0)
            return false;
        long s = (x1 * (y4 - y3)
                + x3 * (y1 - y4)
                + x4 * (y3 - y1)
                << 8)
                / den;
        long t =
                -(x1 * (y3 - y2)
                        + x2 * (y1 - y3)
                        + x3 * (y2 - y1)
                        << 8)
                        / den;
        if (recordHit) {
            crossX = (int) (x1 + (s * (x2 - x1) >> 8));
            crossY = (int) (y1 + (s * (y2 - y1) >> 8));
        }
        return (0 <= s && s <= 256) && (0 <= t && t <= 256);
    }

    /**
     * Writes the four outline vertices of a sprite frame into corners as 8.8 world coordinates, x
     * then y; with atOrigin they are offsets from the slot's own position, ready to be added to
     * other points.
     */
    private static void computeCorners(int x, int y, int angle,
                                        int spriteId,
                                        boolean atOrigin) {
        int v = bucketIndex(angle >> 8);
        int pw = GameCanvas.frameMetric(spriteId, 0);
        int ph = GameCanvas.frameMetric(spriteId, 1);
        int pdx = GameCanvas.frameMetric(spriteId, 2);
        int pdy = GameCanvas.frameMetric(spriteId, 3);

        int ox = v * 8;
        if (atOrigin) {
            x = 0;
            y = 0;
        }
        for (int i = 0; i < 8; i++)
            if (i % 2 == 0)
                corners[i] = outlinePoints[ox + i] * pw / 100 - pdx
                        + (x >> 8)
                        << 8;
            else
                corners[i] = outlinePoints[ox + i] * ph / 100 - pdy
                        + (y >> 8)
                        << 8;
    }

    /**
     * Takes the edges from vertex 0 to vertices 1 and 3 as axes, scales each by 65536 / length²,
     * and stores vertex 0's projection; on these axes the box itself spans projection to
     * projection + 65536.
     */
    private static final void prepareAxes(int[] srcPoints, int[] axes,
                                          int[] projections) {
        axes[0] = srcPoints[2] - srcPoints[0];
        axes[1] = srcPoints[3] - srcPoints[1];
        axes[2] = srcPoints[6] - srcPoints[0];
        axes[3] = srcPoints[7] - srcPoints[1];
        for (int n = 0; n < 2; n++) {
            int t = axes[n << 1] * axes[n << 1]
                    + axes[(n << 1) + 1] * axes[(n << 1) + 1];
            if (t == 0)
                t = 1;
            axes[n << 1] = axes[n << 1] << 16;
            axes[n << 1] /= t;
            axes[(n << 1) + 1] = axes[(n << 1) + 1] << 16;
            axes[(n << 1) + 1] /= t;
            projections[n] = srcPoints[0] * axes[n << 1]
                    + srcPoints[1] * axes[(n << 1) + 1];
        }
    }

    /**
     * Projects the other box's four vertices on both axes and fails when their range misses the
     * box's own span on either one.
     */
    private static final boolean overlapsOnAxes(int[] axes, int[] projections,
                                                int[] points) {
        for (int n = 0; n < 2; n++) {
            int min =
                    points[0] * axes[n << 1] + points[1] * axes[(n << 1) + 1];
            int max = min;
            for (int j = 1; j < 4; j++) {
                int t = points[j << 1] * axes[n << 1]
                        + points[(j << 1) + 1] * axes[(n << 1) + 1];
                if (t < min)
                    min = t;
                else if (t > max)
                    max = t;
            }
            if (min > 65536 + projections[n] || max < projections[n])
                return false;
        }
        return true;
    }

    /**
     * Tests shape A after moving by (aDX, aDY) against shape B: a distance reject, a bounding box
     * test, then separating axes using the edges of both outlines. With simple set a hit just
     * returns true; otherwise it estimates how deep A went along its move and writes the
     * pushed-back position, contact point and scaled move into corners.
     */
    private static final boolean collideShapes(int aX, int aY, int aDX,
                                                int aDY, int aAngle,
                                                int aFrame, int aIconId,
                                                int bX, int bY, int bDX,
                                                int bDY, int bAngle,
                                                int bFrame, int bIconId,
                                                boolean simple) {
        int x1 = aX + aDX, y1 = aY + aDY;
        int x4 = bX + bDX, y4 = bY + bDY;

        int temp;
        // Centres more than 8704 apart vertically or 6912 horizontally are treated as not
        // touching.
        if ((temp = y1 - y4) > 8704 || temp < -8704)
            return false;
        if ((temp = x1 - x4) > 6912 || temp < -6912)
            return false;

        int pw1 = GameCanvas.frameMetric(aIconId, 0);
        int ph1 = GameCanvas.frameMetric(aIconId, 1);
        int pdx1 = GameCanvas.frameMetric(aIconId, 2);
        int pdy1 = GameCanvas.frameMetric(aIconId, 3);
        int pw2 = GameCanvas.frameMetric(bIconId, 0);
        int ph2 = GameCanvas.frameMetric(bIconId, 1);
        int pdx2 = GameCanvas.frameMetric(bIconId, 2);
        int pdy2 = GameCanvas.frameMetric(bIconId, 3);
        int L = x1 - (pdx1 << 8);
        int T = y1 - (pdy1 << 8);
        int R = L + (pw1 << 8);
        int B = T + (ph1 << 8);
        int l = x4 - (pdx2 << 8);
        int t = y4 - (pdy2 << 8);
        if (B < t)
            return false;
        if (L > l + (pw2 << 8))
            return false;
        if (T > t + (ph2 << 8))
            return false;
        if (R < l)
            return false;

        int a = bucketIndex(aAngle), ba = bucketIndex(bAngle);
        int aa = a * 8 + aFrame * 72, ab = ba * 8 + bFrame * 72;

        // 1. 计算两个形状的角点
        cornersA[0] =
                outlinePoints[aa] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[1] =
                outlinePoints[aa + 1] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[2] =
                outlinePoints[aa + 2] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[3] =
                outlinePoints[aa + 3] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[4] =
                outlinePoints[aa + 4] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[5] =
                outlinePoints[aa + 5] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[6] =
                outlinePoints[aa + 6] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[7] =
                outlinePoints[aa + 7] * ph1 / 100 - pdy1
                        + (y1 >> 8);

        cornersB[0] =
                outlinePoints[ab] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[1] =
                outlinePoints[ab + 1] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[2] =
                outlinePoints[ab + 2] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[3] =
                outlinePoints[ab + 3] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[4] =
                outlinePoints[ab + 4] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[5] =
                outlinePoints[ab + 5] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[6] =
                outlinePoints[ab + 6] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[7] =
                outlinePoints[ab + 7] * ph2 / 100 - pdy2
                        + (y4 >> 8);

        // 2. 预计算轴和投影
        prepareAxes(cornersA, axesA, projectionsA);
        prepareAxes(cornersB, axesB, projectionsB);

        // 3. 快速SAT检测
        boolean result =
                overlapsOnAxes(axesA, projectionsA, cornersB)
                        && overlapsOnAxes(axesB, projectionsB, cornersA);

        if (!result)
            return false;

        // A true result here leaves corners untouched.
        if (simple)
            return true;

        // squared distance of the deepest hit, later turned into a length in fixed point
        int depth = 0;
        int closestX = 0;
        int closestY = 0;

        // A's vertex nearest its new centre casts a ray back along the move, 100 moves long, and
        // the farthest crossing with B's edges sets the depth; if there is none, B's nearest
        // vertex is tried with the ray along the move.
        for (int s = 0; s < 2; s++) {
            int pw, ph, pdx, pdy;
            int p1x, p1y;
            int qw, qh, qdx, qdy;
            int q2x, q2y;

            if (s == 0) {
                pw = pw1;
                ph = ph1;
                pdx = pdx1;
                pdy = pdy1;
                p1x = aX;
                p1y = aY;

                qw = pw2;
                qh = ph2;
                qdx = pdx2;
                qdy = pdy2;
                q2x = x4;
                q2y = y4;
            } else {
                pw = pw2;
                ph = ph2;
                pdx = pdx2;
                pdy = pdy2;
                p1x = bX;
                p1y = bY;

                qw = pw1;
                qh = ph1;
                qdx = pdx1;
                qdy = pdy1;
                q2x = x1;
                q2y = y1;
            }

            int minDistSq = Integer.MAX_VALUE;
            closestX = 0;
            closestY = 0;

            for (int i = 0; i < 4; i++) {
                int idx = i * 2 + aa;
                if (s == 1) {
                    idx = i * 2 + ab;
                }
                int vx =
                        outlinePoints[idx]
                                * pw / 100
                                - pdx + (p1x >> 8);
                int vy =
                        outlinePoints[idx + 1]
                                * ph / 100
                                - pdy + (p1y >> 8);

                int dx = (x1 >> 8) - vx;
                int dy = (y1 >> 8) - vy;
                int distSq = dx * dx + dy * dy;

                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closestX = vx;
                    closestY = vy;
                }
            }

            int rayEndX, rayEndY;
            if (s == 0) {
                closestX += aDX >> 8;
                closestY += aDY >> 8;
                rayEndX = closestX - (aDX >> 8) * 100;
                rayEndY = closestY - (aDY >> 8) * 100;
            } else {
                rayEndX = closestX + (aDX >> 8) * 100;
                rayEndY = closestY + (aDY >> 8) * 100;
            }

            depth = 0;
            for (int i = 0; i < 4; i++) {
                int edge = i * 2 + ab;
                if (s == 1) {
                    edge = i * 2 + aa;
                }
                // the last edge closes back to the first corner
                int wrap = 0;
                if (i == 3)
                    wrap -= 8;
                boolean hasIntersect =
                        segmentsCross(closestX, closestY, rayEndX,
                                rayEndY,
                                outlinePoints[edge] * qw / 100 - qdx
                                        + (q2x >> 8),
                                outlinePoints[edge + 1] * qh / 100
                                        - qdy
                                        + (q2y >> 8),
                                outlinePoints[edge + 2 + wrap] * qw / 100
                                        - qdx
                                        + (q2x >> 8),
                                outlinePoints[edge + 3 + wrap] * qh / 100
                                        - qdy
                                        + (q2y >> 8),
                                true);
                if (hasIntersect) {
                    int dx = crossX - closestX;
                    int dy2 = crossY - closestY;
                    int distSq = dx * dx + dy2 * dy2;
                    if (distSq >= depth)
                        depth = distSq + 1;
                }
            }

            if (depth > 0) {
                depth = isqrt(depth) << 8;
                break;
            }
        }

        // Depth is rounded up by one pixel, and the correction is the move direction scaled to
        // that length.
        depth += 256;

        int dirLen = isqrt(aDX * aDX + aDY * aDY);
        if (dirLen < 1)
            dirLen = 1;
        int scale = (depth << 8) / dirLen;

        int correctionX = (aDX) * scale >> 8;
        int correctionY = (aDY) * scale >> 8;

        int newX = x1 - correctionX;
        int newY = y1 - correctionY;

        int contactX = closestX - (correctionX >> 8);
        int contactY = closestY - (correctionY >> 8);

        // corners is shared scratch output, and computeCorners also writes it. Read it
        // before the next call.
        corners[0] = (newX);
        corners[1] = (newY);
        corners[2] = (contactX) << 8;
        corners[3] = (contactY) << 8;
        // corners[4..5] hold the move × 6/5 × 30/12, which is three times the move.
        corners[4] = aDX * 6 / 5 * 30 / 12;
        corners[5] = aDY * 6 / 5 * 30 / 12;
        return true;
    }

    /**
     * True when any outline vertex of the moved sprite lies at or left of level (side 0) or at or
     * right of it (side 1), comparing whole pixels.
     */
    private static final boolean pointsPastEdge(int aX, int aY, int aDX,
                                                int aDY, int aAngle,
                                                int aFrame, int aIconId,
                                                int level,
                                                int side) {

        int a = bucketIndex(aAngle);
        int pw = GameCanvas.frameMetric(aIconId, 0);
        int pdx = GameCanvas.frameMetric(aIconId, 2);
        int x = aX + aDX;
        int aa = a * 8 + aFrame * 72;

        boolean result = false;

        for (int i = 0; i < 4; i++) {
            int dx = aa + i * 2;
            if (side == 0 && outlinePoints[dx] * pw / 100 - pdx + (x >> 8) <= level >> 8) {
                result = true;
                break;
            }
            if (side == 1 && outlinePoints[dx] * pw / 100 - pdx + (x >> 8) >= level >> 8) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Puts a slot in its starting pose at trackLeft + 17408, trackStartY + 5120 with full health.
     * swingCount is shared, so initialising any slot also ends the rival's swing.
     */
    private static final void initEntity(int row) {
        cooldown[row] = 0;
        spinSpeed[row] = 0;
        pushX[row] = 0;
        pushY[row] = 0;
        forwardSpeed[row] = 0;
        hurtTimer[row] = 0;
        tumbleTimer[row] = 0;
        tumble[row] = 0;
        health[row] = maxHealth;
        upright[row] = true;
        angle[row] = 0;
        states[row] = 0;
        stateTime[row] = 0;
        swingCount = 0;
        posX[row] = trackLeft + 17408;
        posY[row] = trackStartY + 5120;
        reverseTimer[row] = 0;
        fill(blockedFrames[row], 0);
        altitude[row] = 0;
        hopVelocity[row] = 0;
        hopStrength[row] = 0;
        driftX[row] = 0;
        driftY[row] = 0;
        slowTimer[row] = 0;
        thrownUp[row] = false;
        if (row == 1)
            fill(effectTimers[1], 0);
    }

    /**
     * Draws live objects in passes chosen by the flags. Used items (44), types 15 and 45, and
     * types 38 to 41 are not drawn; type 7 comes from imageEffects and linked units go through
     * drawRider.
     */
    private static void drawObjects(boolean overlay, boolean unitsOnly) {
        for (int i = 0; i < objectCount; i++) {
            // Unless unitsOnly, the listed types draw only in the overlay pass and all others only
            // in the non-overlay pass.
            if (!unitsOnly
                    && (objectTypes[i] == 12 || objectTypes[i] == 13 || objectTypes[i] == 9
                    || objectTypes[i] == 18 || objectTypes[i] == 20
                    || objectTypes[i] == 19 || objectTypes[i] == 17 || objectTypes[i] == 30 ? !overlay
                    : overlay))
                continue;
            if (objectTypes[i] == 38 || objectTypes[i] == 39
                    || objectTypes[i] == 41 || objectTypes[i] == 40)
                continue;
            int x = (objectX[i] - scrollX >> 8) + originX
                    + (viewWidth >> 1);
            int y = (objectY[i] - scrollY >> 8) + originY
                    + (viewHeight >> 1);
            if (objectTypes[i] == 44 || objectTypes[i] == 15 || objectTypes[i] == 45)
                continue;
            if (objectTypes[i] != 8 && objectTypes[i] != 42 && objectTypes[i] != 27) {
                if (!unitsOnly) {
                    if (objectTypes[i] == 7) {
                        drawClippedImage(x, y, GameData.itemSprites[objectTypes[i]], imageEffects);
                        graphics.setClip(originX, originY, viewWidth, barTop);
                    } else
                        GameCanvas.drawSprite(x, y, GameData.itemSprites[objectTypes[i]]);
                }
            } else {
                int unit;
                // unit is this object's index in unitObjects. Its per-entity data sits two rows
                // further on (unit + 2).
                for (unit = 0; unit < unitObjects.length && unitObjects[unit] != i; unit++) {
                }
                int frame;
                // The image set and angle-frame table are chosen together by whether unitImage
                // is loaded.
                if (unitImage != null)
                    frame = valueAt(GameData.enemyFrames, angle[unit + 2] >> 8);
                else
                    frame = valueAt(GameData.playerFrames, angle[unit + 2] >> 8);
                if (unitImage != null)
                    drawRider(unit + 2, x, y, unitImage, unitAltImage, frame);
                else
                    drawRider(unit + 2, x, y, playerImage, playerAltImage, frame);
                graphics.setClip(originX, originY, viewWidth, barTop);
            }
        }
    }

    /**
     * Builds a PNG twice as wide and high from an 8-bit image by mirroring it to the right and
     * then downward. res becomes the PNG palette and palette the transparency data; bmp's first
     * four bytes are skipped.
     */
    public static final byte[] encodeImage(byte[] bmp, byte[] palette,
                                           byte[] res, int w, int h) {
        return encodePng(mirrorVertical(mirrorHorizontal(bmp, w, h, 8), w << 1, h, 8), w << 1, h << 1, 8, res, palette, 0);
    }

    private static final int valueAt(int[] t, int angle) {

        return t[bucketIndex(angle)];
    }

    /**
     * Maps a heading byte in -128..128 to frames 0 to 22: 11 covers -4..4, steps of 7 reach ±32
     * (frames 7 to 15, the upright band), and steps of 14 cover the rest. 32 gives 15 and -40
     * gives 6.
     */
    public static final int bucketIndex(int angle) {
        if (angle < -4 && angle >= -11)
            return 10;
        else if (angle < -11 && angle >= -18)
            return 9;
        else if (angle < -18 && angle >= -25)
            return 8;
        else if (angle < -25 && angle >= -32)
            return 7;
        else if (angle > 4 && angle <= 11)
            return 12;
        else if (angle > 11 && angle <= 18)
            return 13;
        else if (angle > 18 && angle <= 25)
            return 14;
        else if (angle > 25 && angle <= 32)
            return 15;
        else if (angle < -32 && angle >= -46)
            return 6;
        else if (angle < -46 && angle >= -60)
            return 5;
        else if (angle < -60 && angle >= -74)
            return 4;
        else if (angle < -74 && angle >= -88)
            return 3;
        else if (angle < -88 && angle >= -102)
            return 2;
        else if (angle < -102 && angle >= -116)
            return 1;
        else if (angle < -116 && angle >= -128)
            return 0;
        else if (angle > 32 && angle <= 46)
            return 16;
        else if (angle > 46 && angle <= 60)
            return 17;
        else if (angle > 60 && angle <= 74)
            return 18;
        else if (angle > 74 && angle <= 88)
            return 19;
        else if (angle > 88 && angle <= 102)
            return 20;
        else if (angle > 102 && angle <= 116)
            return 21;
        else if (angle > 116 && angle <= 128)
            return 22;
        else
            return 11;
    }

    /**
     * Draws the bottom bar: markers for approaching items, the time on the right, redrawn only
     * when its second changes, the energy bar on the left and the player's powerup icon in the
     * middle.
     */
    private static final void drawStatusBar()
    {
        graphics.setClip(originX, originY, viewWidth, viewHeight);
        int bottom = originY + viewHeight;
        drawMarkers(originY + 8, false);
        drawMarkers(originY + 8, true);
        // The icon row is redrawn only when timer / 1000 changes. lastSecond holds the value
        // last drawn.
        if (timer / 1000 != lastSecond) {
            int clearX = originX + (viewWidth >> 1) - 7;
            graphics.setColor(0);
            graphics.fillRect(clearX, barTop, viewWidth - clearX, 15);
            drawTime(originX + viewWidth - 2, bottom - 7, false, false);
            lastSecond = timer / 1000;
        }

        int barEnd = originX + (viewWidth >> 1) - 7;
        int barStart = originX + 10;
        graphics.setColor(0);
        graphics.fillRect(originX, barTop, barEnd - originX, 15);
        drawBar(barStart, bottom - 7, barEnd - barStart);

        dirty = false;
        graphics.setColor(0);
        graphics.fillRect(originX + (viewWidth >> 1) - 14 + 3, barTop, 21, 15);
        graphics.setColor(15965184);
        graphics.fillRect(originX, bottom - 15 + 1, viewWidth, 1);
        if (powerUpTime > -1 && powerUpOwner == 0) {
            GameCanvas.drawSprite(originX + (viewWidth >> 1) + 3, bottom - 7, GameData.itemSprites[powerUp]);
        }
    }

    /**
     * Draws a sprite for each slot above baseLine - lookAhead. This happens only while resultTimer
     * is at most -1 and none of rewardUnlocked, showWorldUnlock or showWorldComplete is set.
     */
    private static final void drawMarkers(int y, boolean open) {
        if (resultTimer <= -1 && !rewardUnlocked && !showWorldUnlock && !showWorldComplete) {
            for (int index = 0; index < objectCount; index++) {
                // Only items still above the ceiling line get a marker, at their x.
                if ((open ? GameData.markerKinds[objectTypes[index]] == 0 : GameData.markerKinds[objectTypes[index]] == 2) && objectY[index] < baseLine - lookAhead) {
                    int x = (objectX[index] - scrollX >> 8) + originX + (viewWidth >> 1);
                    if (open) {
                        GameCanvas.drawSprite(x, y, 16);
                    } else {
                        GameCanvas.drawSprite(x, y, 17);
                        // blinking overlay
                        if (frameCounter % 200 >= 100) {
                            GameCanvas.drawSprite(x, y, 18);
                        }
                    }
                }
            }
        }
    }

    private static final void drawBar(int x, int y, int width) {
        // energy is a 12-bit fixed-point fraction of the full bar
        int filled = width * energy >> 12;

        y -= 4;
        // Width 47 at energy 2048 fills 23 pixels; the bar is 9 pixels tall with darker top and
        // bottom rows.
        if (filled > 0) {
            graphics.setColor(15965184);
            graphics.fillRect(x, y + 1, filled, 7);
            graphics.setColor(11103232);
            graphics.fillRect(x, y, filled, 1);
            graphics.fillRect(x, y + 9 - 1, filled, 1);
        }

        if (width - filled > 0) {
            int restX = x + filled;
            int restWidth = width - filled;
            graphics.setColor(5855577);
            graphics.fillRect(restX, y + 1, restWidth, 7);
            graphics.setColor(4079166);
            graphics.fillRect(restX, y, restWidth, 1);
            graphics.fillRect(restX, y + 9 - 1, restWidth, 1);
        }
    }

    /**
     * Draws 0 to 99 centred on x: one digit, or two spread around it.
     */
    private static final void drawNumber(int x, int y, int[] digits, int value) {
        int digitWidth = GameCanvas.frameMetric(digits[0], 0);
        x -= digitWidth >> 1;
        if (value > 9) {
            GameCanvas.drawSprite(x -= digitWidth, y, digits[value / 10]);
            GameCanvas.drawSprite(x += digitWidth, y, digits[value % 10]);
        } else {
            GameCanvas.drawSprite(x, y, digits[value]);
        }
    }

    /**
     * Draws the timer as four digits with a colon sprite after the second, so 75300 reads 01:15.
     * In KILL, COLLECT and WALLS the digits blink in the last 10000 unless forceShow is set or the
     * results are on.
     */
    private static final void drawTime(int x, int y, boolean forceShow, boolean shortForm) {
        splitDigits(timer);
        x -= 31;

        for (int digit = 0; digit < 5; digit++) {
            // in the timed modes the digits blink once little time is left
            if (mode != MODE_WALLS && mode != MODE_KILL && mode != MODE_COLLECT || timer > 10000 || resultTimer > -1 || frameCounter % 250 >= 125 || forceShow) {
                GameCanvas.drawSprite(x, y, digitSprites[digitValues[digit]]);
            }

            x += 7;
            if (shortForm && digit > 2) {
                break;
            }

            if (digit == 1) {
                if (mode != MODE_WALLS && mode != MODE_KILL && mode != MODE_COLLECT || timer > 10000 || resultTimer > -1 || frameCounter % 250 >= 125 || forceShow) {
                    GameCanvas.drawSprite(x, y, 14);
                }

                x += 3;
            } else if (digit == 3) {
                break;
            }
        }
    }

    /**
     * Doubles the width: each output row is the source row followed by its mirror image, reading
     * the source from byte 4. At 4 bits two pixels share a byte, so the mirror also swaps the
     * nibbles.
     */
    private static final byte[] mirrorHorizontal(byte[] source, int width, int height, int bitDepth) {
        if (bitDepth == 4) {
            width >>= 1;
        }

        byte[] mirrored;
        if ((mirrored = new byte[(width << 1) * height]).length == 0) {
            return null;
        } else {
            int offset = 0;

            for (int row = 0; row < height; row++) {
                int rowStart = offset << 1;

                for (int column = 0; column < width; column++) {
                    mirrored[rowStart + column] = source[4 + offset + column];
                    if (bitDepth == 4) {
                        // two pixels per byte: the nibbles swap as well
                        byte packed = source[4 + offset + width - 1 - column];
                        mirrored[rowStart + width + column] = (byte) (packed >> 4 & 15 | packed << 4);
                    } else {
                        mirrored[rowStart + width + column] = source[4 + offset + width - 1 - column];
                    }
                }

                offset += width;
            }

            return mirrored;
        }
    }

    /**
     * Doubles the height: row r is copied as is and again at row 2h - 1 - r.
     */
    private static final byte[] mirrorVertical(byte[] source, int width, int height, int bitDepth) {
        if (bitDepth == 4) {
            width >>= 1;
        }

        byte[] mirrored;
        if ((mirrored = new byte[(height << 1) * width]).length == 0) {
            return null;
        } else {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    mirrored[column + row * width] = source[column + row * width];
                    mirrored[column + (2 * height - row - 1) * width] = source[column + row * width];
                }
            }

            return mirrored;
        }
    }

    // Builds a palette PNG in memory; the pixel rows go out as stored (uncompressed) deflate blocks.
    private static final byte[] encodePng(byte[] pixels, int width, int height, int bitDepth, byte[] palette, byte[] transparency, int offset) {
        int dataLength = pixels.length - offset;
        int rowBytes = bitDepth == 4 ? width >> 1 : width;
        // largest stored block below the limit that holds whole rows with their filter bytes
        int blockSize = 32751 - 32751 % (rowBytes + 1);
        // 64-byte rows take 65 bytes with the filter byte: 32751 % 65 = 56, so blocks hold 32695
        // bytes, 503 rows.
        int rowsPerBlock = blockSize / (rowBytes + 1);
        int blockData = rowsPerBlock * rowBytes;
        int blockCount = (dataLength + blockData - 1) / blockData;
        // size counts the fixed chunks, palette and optional transparency data, one filter byte
        // per row, two zlib header bytes, the 4-byte checksum and 17 bytes per data chunk for its
        // framing and stored block header.
        int size = 33 + palette.length + 12 + dataLength + height + 2 + 4 + 17 * blockCount + 12;
        if (transparency != null) {
            size += 12 + transparency.length;
        }

        byte[] png = new byte[size];
        if (!crcReady) {
            buildCrcTable();
            crcReady = true;
        }

        int pos = 0;
        png[pos++] = -119;
        png[pos++] = 80;
        png[pos++] = 78;
        png[pos++] = 71;
        png[pos++] = 13;
        png[pos++] = 10;
        png[pos++] = 26;
        png[pos++] = 10;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 13;
        png[pos++] = 73;
        png[pos++] = 72;
        png[pos++] = 68;
        png[pos++] = 82;
        png[pos++] = (byte) (width >> 24);
        png[pos++] = (byte) (width >> 16);
        png[pos++] = (byte) (width >> 8);
        png[pos++] = (byte) width;
        png[pos++] = (byte) (height >> 24);
        png[pos++] = (byte) (height >> 16);
        png[pos++] = (byte) (height >> 8);
        png[pos++] = (byte) height;
        png[pos++] = (byte) bitDepth;
        png[pos++] = 3;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        // Checksums cover the chunk type and data: bytes 12 to 28 here, written at 29.
        writeCrc(png, 29, 12);
        pos += 4;
        int length = palette.length;
        png[pos++] = (byte) (length >> 24);
        png[pos++] = (byte) (length >> 16);
        png[pos++] = (byte) (length >> 8);
        png[pos++] = (byte) length;
        png[pos++] = 80;
        png[pos++] = 76;
        png[pos++] = 84;
        png[pos++] = 69;

        for (int i = 0; i < palette.length; i++) {
            png[pos++] = palette[i];
        }

        writeCrc(png, pos, 37);
        pos += 4;
        if (transparency != null) {
            int transparencyLength = transparency.length;
            png[pos++] = (byte) (transparencyLength >> 24);
            png[pos++] = (byte) (transparencyLength >> 16);
            png[pos++] = (byte) (transparencyLength >> 8);
            png[pos++] = (byte) transparencyLength;
            int chunkStart = pos;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;

            for (int i = 0; i < transparency.length; i++) {
                png[pos++] = transparency[i];
            }

            writeCrc(png, pos, chunkStart);
            pos += 4;
        }

        int total = pixels.length;
        int adler = 1;
        int chunk;

        // One data chunk per stored block; the first adds the zlib header and the last the
        // Adler-32 of all row bytes.
        for (; offset < total; offset += chunk) {
            int rows = (chunk = Math.min(total - offset, blockData)) / rowBytes;
            boolean first = offset < chunk;
            boolean last = chunk + offset >= total;
            int chunkLength = 5 + chunk + rows;
            if (first) {
                chunkLength += 2;
            }

            if (last) {
                chunkLength += 4;
            }

            png[pos++] = (byte) (chunkLength >> 24);
            png[pos++] = (byte) (chunkLength >> 16);
            png[pos++] = (byte) (chunkLength >> 8);
            png[pos++] = (byte) chunkLength;
            int chunkStart = pos;
            png[pos++] = 73;
            png[pos++] = 68;
            png[pos++] = 65;
            png[pos++] = 84;
            if (first) {
                // zlib header
                png[pos++] = 120;
                png[pos++] = 1;
            }

            // Stored block header: final flag, then the length and its one's complement, low byte
            // first.
            png[pos++] = (byte) (last ? 1 : 0);
            int blockLength = chunk + rows;
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte) (blockLength >> 8);
            int inverted = 65535 - blockLength;
            png[pos++] = (byte) inverted;
            png[pos++] = (byte) (inverted >> 8);
            int source = offset;

            for (int row = 0; row < rows; row++) {
                // Filter byte 0 before each row.
                png[pos++] = 0;

                for (int column = 0; column < rowBytes; column++) {
                    png[pos++] = pixels[source++];
                }
            }

            // The checksum runs over the filter bytes and rows just written, continuing across
            // blocks.
            adler = adler32(png, pos - (chunk + rows), chunk + rows, adler);
            if (last) {
                png[pos++] = (byte) (adler >> 24);
                png[pos++] = (byte) (adler >> 16);
                png[pos++] = (byte) (adler >> 8);
                png[pos++] = (byte) adler;
            }

            writeCrc(png, pos, chunkStart);
            pos += 4;
        }

        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;
    }

    /**
     * Adler-32 over count bytes, continuing from a previous value; a new sum starts from 1.
     */
    private static final int adler32(byte[] buffer, int start, int count, int adler) {
        int low = adler & 65535;
        int high = adler >> 16 & 65535;

        for (int i = 0; i < count; i++) {
            low = (low + (buffer[start++] & 255)) % 65521;
            high = (high + low) % 65521;
        }

        return (high << 16) + low;
    }

    // Writes the CRC of buffer[start, end) at end.
    private static final void writeCrc(byte[] buffer, int end, int start) {
        long crc = updateCrc(4294967295L, buffer, start, end - start);
        int value = (int) (crc ^ 4294967295L);

        buffer[end++] = (byte) (value >> 24);
        buffer[end++] = (byte) (value >> 16);
        buffer[end++] = (byte) (value >> 8);
        buffer[end] = (byte) value;
    }

    /**
     * Fills the 256-entry table for the byte-at-a-time checksum in updateCrc, shifting right and
     * folding in the constant on each set low bit.
     */
    private static final void buildCrcTable() {
        for (int entry = 0; entry < 256; entry++) {
            long value = entry;

            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) == 1L) {
                    value = 3988292384L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            crcTable[entry] = value;
        }
    }

    private static final long updateCrc(long crc, byte[] buffer, int start, int count) {
        long value = crc;

        for (int i = 0; i < count; i++) {
            value = crcTable[(int) ((value ^ buffer[start++]) & 255L)] ^ value >> 8;
        }

        return value;
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // Returns bits 16 to 47 as an int, which may be negative; callers take Math.abs of
        // remainders where they need a non-negative range.
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        return (int) (randomSeed >>> 16);
    }

    private static final void centreCamera() {
        scrollX = centerX;
        scrollY = baseLine;
    }

    // integer square root, one result bit per step
    private static final int isqrt(int value) {
        int root = 0;
        int bit = 32768;
        int shift = 15;

        do {
            // Floor square root of a non-negative value: each pass tries the next lower bit of the
            // root, so 100 gives 10.
            int trial = (root << 1) + bit << shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);

        return root;
    }

    /**
     * Draws one frame of a sheet by clipping to the frame's box anchored at (x, y). Frames wholly
     * outside the view above barTop are skipped, and one overflowing side per axis is trimmed,
     * with the source offset following a left or top cut.
     */
    private static final void drawClippedImage(int x, int y, int sprite, Image image) {
        int width = GameCanvas.frameMetric(sprite, 0);
        int height = GameCanvas.frameMetric(sprite, 1);
        int anchorX = GameCanvas.frameMetric(sprite, 2);
        int anchorY = GameCanvas.frameMetric(sprite, 3);
        int sourceX = GameCanvas.frameMetric(sprite, 4);
        int sourceY = GameCanvas.frameMetric(sprite, 5);
        x -= anchorX;
        y -= anchorY;
        if (x > originX + viewWidth) {
            return;
        } else if (y > originY + barTop) {
            return;
        } else if (x + width < originX) {
            return;
        } else if (y + height < originY) {
            return;
        } else {
            if (x + width > originX + viewWidth) {
                width = originX + viewWidth - x;
            } else if (x < originX) {
                int cut = originX - x;
                x += cut;
                width -= cut;
                sourceX += cut;
            }

            if (y + height > originY + barTop) {
                height = originY + barTop - y;
            } else if (y < originY) {
                int cut = originY - y;
                y += cut;
                height -= cut;
                sourceY += cut;
            }

            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - sourceX, y - sourceY, 0);
        }
    }

    /**
     * 75300 gives 0, 1, 1, 5 and 3.
     */
    private static final void splitDigits(int value) {
        for (int digit = 0; digit < 5; digit++) {
            int count = value / digitWeights[digit];
            digitValues[digit] = count;
            value -= count * digitWeights[digit];
        }
    }

    /**
     * Rebuilds the open dialog and its Hud from the saved text and arguments.
     */
    public static final void flushPending() {
        if (currentState == 1) {
            buildDialog(dialogText, dialogFirstArg, dialogSecondArg);
        }
    }

    /**
     * Creates a new Hud sized to the view and puts one dialog in it; setting currentState to 1
     * pauses step and makes paint draw the Hud until a fire press closes it.
     */
    private static void buildDialog(int textId, int firstArg, int secondArg) {
        dialogText = textId;
        dialogFirstArg = firstArg;
        dialogSecondArg = secondArg;
        hud = new Hud();
        hud.setValue(10, viewWidth);
        hud.setValue(3, 32);
        hud.setValue(4, 64);
        hud.setValue(2, 0);
        hud.setValue(12, 26);
        hud.setValue(0, 3);

        String string = null;
        Dialog dialog = null;
        // Text 116 takes text 45 or 46 depending on GameData.world. Otherwise a negative
        // firstArg means no arguments, and a negative secondArg means one.
        if (textId == 116) {
            if (GameData.world == 0) {
                string = GameCanvas.formatText(116, (new String[]{GameCanvas.getText(45)}));
                dialog = new Dialog(string, -1, hud, -1);
            } else {
                string = GameCanvas.formatText(116, (new String[]{GameCanvas.getText(46)}));
                dialog = new Dialog(string, -1, hud, -1);
            }
        } else if (firstArg < 0) {
            string = GameCanvas.getText(textId);
            dialog = new Dialog(string, -1, hud, -1);
        } else if (secondArg >= 0) {
            string = GameCanvas.formatText(textId, (new String[]{GameCanvas.getText(firstArg), GameCanvas.getText(secondArg)}));
            dialog = new Dialog(string, -1, hud, -1);
        } else {
            string = GameCanvas.formatText(textId, (new String[]{GameCanvas.getText(firstArg)}));
            dialog = new Dialog(string, -1, hud, -1);
        }

        dialog.setOffset(9, 26);
        dialog.setOffset(0, 3);
        dialog.setText(string, -1);
        hud.addDialog(dialog);
        currentState = 1;
    }

    /**
     * While the player is charged, draws two pulsing white dots at vertices 2 and 3 of its
     * outline, sized from waveTable by frameCounter.
     */
    private static void drawPowerDots(int spriteId) {
        if (energyTarget < energy || effectTimers[0][2] > 0) {
            computeCorners(posX[0], posY[0], angle[0], spriteId, false);
            int leftX = (corners[4] - scrollX >> 8) + originX + (viewWidth >> 1);
            int leftY = (corners[5] - scrollY >> 8) + originY + (viewHeight >> 1);
            int leftSize;
            int leftRadius = (leftSize = waveTable[frameCounter % 255] / 15 + 4) >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(leftX - leftRadius - 1, leftY - leftRadius, leftSize, leftSize, 0, 360);
            int rightX = (corners[6] - scrollX >> 8) + originX + (viewWidth >> 1);
            int rightY = (corners[7] - scrollY >> 8) + originY + (viewHeight >> 1);
            int rightSize;
            int rightRadius = (rightSize = waveTable[frameCounter % 255] / 12 + 2) >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(rightX - rightRadius + 1, rightY - rightRadius, rightSize, rightSize, 0, 360);
        }
    }

    /**
     * Draws one frame: track and entities, then the HUD, the countdown digit, the rank and time
     * counter for KILL and SURVIVE, the current message, the dialog or the pre-start targets, and
     * the status bar.
     */
    public static final int paint(int delta) {
        graphics = GameCanvas.getGraphics();
        render();
        drawHud(false);
        if (countdown > 0 && currentState != 1 && started) {
            // 2999 shows 3, 1999 shows 2 and 999 shows 1.
            int seconds = countdown / 1000 + 1;
            GameCanvas.drawSubstring(Integer.toString(seconds), 0, 1, originX + (viewWidth >> 1), originY + (barTop >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if ((mode == MODE_KILL || mode == MODE_SURVIVE) && resultTimer == -1) {
            int savedTimer = timer;
            byte rank = getMedal();
            int blink = frameCounter % 300 >= 150 ? 1 : 0;
            if (rank < 4) {
                int iconX = originX + viewWidth - 3 - 31 - 13 - 2;
                if (rank > 0 && rankBlinkTime > 0) {
                    GameCanvas.drawSprite(iconX, originY + 32 - 13 + 6, medalIcons[rank]);
                }
            }
            if (rankBlinkTime <= 0 || blink != 0) {
                int right = originX + viewWidth - 3;
                // the score display reads the timer field, so it is swapped in for this call
                timer = shownScore;
                drawTime(right, originY + 32, true, false);
            }
            timer = savedTimer;
        }
        if (resultTimer == -1) {
            drawMessage();
        }
        graphics.setClip(originX, originY, viewWidth, viewHeight);
        if (currentState == 1) {
            hud.paint();
        } else if (!started) {
            drawTargets();
        }
        drawStatusBar();
        return 0;
    }

    /**
     * Draws the head of the message queue a third of the way down; message 104 shows only in the
     * second half of each 200 cycle.
     */
    private static void drawMessage() {
        if (queueIds[0] != -1) {
            if (queueIds[0] == 104) {
                // message 104 blinks
                if (frameCounter % 200 >= 100) {
                    drawText(GameCanvas.getText(104), originX + viewWidth >> 1, originY + viewHeight / 3, Graphics.HCENTER | Graphics.TOP, 26);
                    return;
                }
            } else {
                drawText(GameCanvas.getText(queueIds[0]), originX + viewWidth >> 1, originY + viewHeight / 3, Graphics.HCENTER | Graphics.TOP, 26);
            }
        }
    }

    /**
     * Appends a message if the queue has room and its priority beats the message on screen; with
     * an empty queue the head priority is -1, so any priority from 0 is accepted. Display time is
     * set only for the first message: 1200, or 2400 for 104.
     */
    private static void queueMessage(int messageId, int priority) {
        if (messageCount < queueIds.length && priority > queuePriorities[0]) {
            queueIds[messageCount] = messageId;
            queuePriorities[messageCount] = (byte) priority;
            if (messageCount == 0) {
                messageTime = 1200;
                if (messageId == 104) {
                    messageTime = 2400;
                }
            }
            messageCount++;
        }
    }

    /**
     * Counts down the head's time; when it runs out the queue shifts one place and the next
     * message gets 1200, or 2400 for 104.
     */
    private static void updateMessages(int delta) {
        if (queueIds[0] != -1) {
            messageTime -= delta;
            if (messageTime < 0) {
                messageTime = 1200;
                for (int slot = 0; slot < queueIds.length - 1; slot++) {
                    queueIds[slot] = queueIds[slot + 1];
                    queuePriorities[slot] = queuePriorities[slot + 1];
                }
                queueIds[queueIds.length - 1] = -1;
                queuePriorities[queuePriorities.length - 1] = -1;
                messageCount--;
                if (messageCount < 0) {
                    messageCount = 0;
                }
                if (queueIds[0] == 104) {
                    messageTime = 2400;
                }
            }
        }
    }

    /**
     * Reads the level's spawn table from resource 0. The data is a chain of blocks, each preceded
     * by a 2-byte big-endian length, and earlier levels' blocks are skipped. A block holds the
     * course length in rows, the entry count and one skipped byte, then 4 bytes per entry: column,
     * 2-byte row and type.
     */
    public static final void loadLevel() {
        columnDone = false;
        byte[] data = (byte[]) GameCanvas.loadResource(0);
        int pos = 0;
        pos++;
        int high = (data[0] & 0xff) << 8;
        pos++;
        short blockSize = (short) (high + (data[1] & 0xff));
        // skip the blocks of the preceding levels
        for (int skipped = 0; skipped < level; skipped++) {
            pos += blockSize;
            blockSize = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
        }
        // Course length in 8.8 units: 100 rows give 100 × 3072 = 307200.
        courseLength = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff)) * 12 << 8;
        scrollPos = courseLength - (viewHeight << 8);
        // With 100 rows and viewHeight 128: scrollPos = 307200 - 32768 = 274432, and 274432 / 12
        // >> 8 = 89, so lastRow is 90.
        lastRow = (scrollPos / 12 >> 8) + 1;
        columnIndex = 0;
        objectCount = 0;
        short count = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
        pos++;
        columnX = new int[count];
        columnY = new int[count];
        columnTypes = new int[count];
        // firstColumnX is trackLeft + 1536, so column c sits at the centre of cell c.
        int firstColumnX = 12593664;
        int added = 0;
        for (int index = 0; index < count; index++) {
            byte column = (byte) (data[pos++] & 0xff);
            short row = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            byte type;
            // Types 38 to 41 load as used (44) and types 46 to 57 are dropped, so fewer than count
            // entries may be filled.
            if ((type = (byte) (data[pos++] & 0xff)) >= 38 && type <= 41) {
                type = 44;
            }
            if (type < 46 || type > 57) {
                columnTypes[added] = type;
                columnX[added] = firstColumnX + (column * 12 << 8);
                columnY[added] = row * 12 << 8;
                added++;
            }
        }
    }

    /**
     * Prepares a new round after loadLevel: per-level tuning from levelSettings, the difficulty's
     * scroll share, cleared flags, queues and units, the mode timer, track geometry, the
     * contestants' starting state and the intro dialog. The round waits until that dialog is
     * closed and fire is pressed again.
     */
    public static final void resetLevel() {
        GameCanvas.setMode(2);
        rankBlinkTime = 0;
        damageScale = GameData.levelSettings[level * 6];
        damageDivisor = GameData.levelSettings[level * 6 + 1];
        trailTime = GameData.levelSettings[level * 6 + 2];
        forceScale = GameData.levelSettings[level * 6 + 3];
        forceDivisor = GameData.levelSettings[level * 6 + 4];
        speedCap = GameData.levelSettings[level * 6 + 5];
        columnDone = false;
        scrollPos = courseLength - (viewHeight << 8);
        lastRow = (scrollPos / 12 >> 8) + 1;
        columnIndex = 0;
        objectCount = 0;
        started = false;
        GameData.prepareLevel();
        shownScore = 0;
        fadeLevel = 0;
        if (GameData.difficulty == 0) {
            scrollPercent = 60;
        } else if (GameData.difficulty == 1) {
            scrollPercent = 70;
        } else {
            scrollPercent = 80;
        }
        buildDialog(modeIntroMessages[mode], -1, -1);
        currentStars = 0;
        currentRank = 0;
        if (mode == MODE_AVOID) {
            currentRank = 3;
        }
        for (int index = 0; index < respawning.length; index++) {
            respawning[index] = false;
        }
        retrySelected = false;
        rewardUnlocked = false;
        showWorldUnlock = false;
        showWorldComplete = false;
        worldUnlocked = false;
        dirty = true;
        lastSecond = -1;
        optionsShown = false;
        chargeTime = 0;
        maxHealth = 126;
        spinKnockout = false;
        powerUpTime = -1;
        powerUp = -1;
        for (int index = 0; index < queueIds.length; index++) {
            queueIds[index] = -1;
            queuePriorities[index] = -1;
        }
        for (int index = 0; index < bonusGiven.length; index++) {
            bonusGiven[index] = false;
        }
        messageCount = 0;
        messageTime = 0;
        rankMessage = -1;
        starMessage = -1;
        for (int index = 0; index < unitObjects.length; index++) {
            unitObjects[index] = -1;
        }
        nearMissTimer = 0;
        bombReady = false;
        idleCounter = 0;
        turbo = false;
        doubleTapTimer = 0;
        optionConfirmed = false;
        historyTimer = 0;
        frameCounter = 0;
        if (mode != MODE_KILL && mode != MODE_COLLECT && mode != MODE_WALLS) {
            timer = 0;
        } else {
            timer = 60000;
        }
        fill(hitCounts, 0);
        resultTimer = -1;
        countdown = 2999;
        shakeTime = 0;
        trackColumns = 9;
        startRow = 16384;
        trackLeft = 12592128;
        // trackStartY is 16384 × 3072 = 50331648; trackRight is trackLeft + 27648 and trackCenter
        // trackLeft + 13824.
        trackStartY = startRow * 12 << 8;
        trackRight = trackLeft + (trackColumns * 12 << 8);
        trackWidth = trackRight - trackLeft;
        trackCenter = trackLeft + (trackWidth >> 1);
        aimOffsets = new int[]{-(trackWidth >> 1) + 2560, -(viewHeight << 7) + 4864, (trackWidth >> 1) - 2560, -(viewHeight << 7) + 4864, -(trackWidth >> 1) + 2560,
                (viewHeight << 7) - 9728, (trackWidth >> 1) - 2560, (viewHeight << 7) - 9728};
        centreLineX = trackCenter;
        // With barTop 113 this is 4 offsets, 40 pixels apart: -20, 20, 60, 100.
        stripeY = new int[barTop / 40 + 2];
        for (int index = 0; index < stripeY.length; index++) {
            stripeY[index] = 40 * index - 20;
        }
        driftX[0] = 0;
        driftY[0] = 0;
        rampTime = 0;
        energy = 0;
        energyTarget = 0;
        posX[0] = trackLeft + 10240;
        posY[0] = trackStartY + 5120;
        baseLine = trackStartY;
        tumbleTimer[0] = 0;
        tumble[0] = 0;
        upright[0] = true;
        forwardSpeed[0] = 0;
        cooldown[0] = 0;
        angle[0] = 0;
        states[0] = 0;
        stateTime[0] = 0;
        reverseTimer[0] = 0;
        hurtTimer[0] = 0;
        altitude[0] = 0;
        hopVelocity[0] = 0;
        hopStrength[0] = 0;
        slowTimer[0] = 0;
        spinSpeed[0] = 0;
        pushX[0] = 0;
        pushY[0] = 0;
        // COLLECT and SURVIVE double maxHealth to 252 before the player is filled.
        if (mode == MODE_COLLECT || mode == MODE_SURVIVE) {
            maxHealth <<= 1;
        }
        health[0] = maxHealth;
        thrownUp[0] = false;
        fill(historyX, posX[0]);
        fill(historyY, posY[0]);
        fill(blockedFrames[0], 0);
        fill(effectTimers[0], 0);
        totalScore = 0;
        styleScore = 0;
        collectScore = 0;
        // Entity 1 must be placed first because centerX reads its x.
        initEntity(1);
        centerX = (posX[0] + posX[1]) / 2;
        centreCamera();
    }

    /**
     * Scores only while the round is live. Style points go to styleScore and shownScore and can
     * change the medal rank; other points go to collectScore, raised by 20 or 40 percent on higher
     * difficulty, and can change the star count. Some event ids refill energyTarget to 4096, and
     * ids from 6 queue their message.
     */
    private static void addScore(int points, int eventId, boolean style) {
        if (resultTimer != -1) {
            return;
        }
        if ((eventId == 13 || eventId == 10 || eventId == 17 || eventId == 12 || eventId == 16 || eventId == 11 || eventId == 14 || eventId == 15) && energyTarget >= energy) {
            energyTarget = 4096;
        }
        if (eventId != -1 && eventId >= 6) {
            queueMessage(GameData.eventMessages[eventId], 3);
        }
        if (style) {
            if (mode == MODE_SURVIVE) {
                styleScore += points >> 2;
            } else if (mode != MODE_AVOID) {
                styleScore += points;
            }
            // Negative style points lower shownScore only in KILL; elsewhere only gains show.
            if (points > 0 || mode == MODE_KILL) {
                shownScore += points;
                if (shownScore < 0) {
                    shownScore = 0;
                }
            }
            byte rank;
            if ((rank = getMedal()) != currentRank && mode != MODE_AVOID) {
                if (rank > currentRank) {
                    rankMessage = rankMessages[rank - 1];
                } else {
                    rankMessage = rankMessages[rank + 3];
                }
                currentRank = rank;
                queueMessage(rankMessage, 5);
                rankBlinkTime = 1200;
            }
        } else {
            if (points > 0) {
                if (GameData.difficulty == 1) {
                    // 2000 becomes 2400 at difficulty 1 and 2800 at difficulty 2.
                    points = points * 120 / 100;
                }
                if (GameData.difficulty == 2) {
                    points = points * 140 / 100;
                }
            }
            collectScore += points;
            int rank;
            if ((rank = getStarCount()) != currentStars) {
                starMessage = starMessages[rank - 1];
                currentStars = rank;
                queueMessage(starMessage, 4);
            }
        }
        if (collectScore < 0) {
            collectScore = 0;
        }
        if (styleScore < 0) {
            styleScore = 0;
        }
        totalScore = styleScore + collectScore;
    }

    /**
     * Takes a contestant out after a loss. Outside WALLS and AVOID it counts for the other side,
     * with points in COLLECT; the rival's loss doubles a settled energyTarget; the slot is reset
     * and placed 1.5 × height below baseLine with respawning set. For the player the trail is
     * reset to its position and its effects end.
     */
    private static final void respawn(int index, boolean forced) {
        if (mode != MODE_WALLS && mode != MODE_AVOID) {
            if (index == 1) {
                hitCounts[0]++;
                if (mode == MODE_COLLECT) {
                    addScore(2000, -1, true);
                }
            } else {
                hitCounts[1]++;
                if (mode == MODE_COLLECT) {
                    addScore(-1000, -1, true);
                }
            }
        }
        if (index == 1 && energyTarget >= energy) {
            energyTarget *= 2;
            if (energyTarget > 4096) {
                energyTarget = 4096;
            }
        }
        states[index] = 2;
        stateTime[index] = 0;
        cooldown[index] = 0;
        forwardSpeed[index] = 0;
        hurtTimer[index] = 0;
        slowTimer[index] = 0;
        thrownUp[index] = false;
        driftX[index] = 0;
        driftY[index] = 0;
        health[index] = maxHealth;
        spinSpeed[index] = 0;
        pushX[index] = 0;
        pushY[index] = 0;
        angle[index] = 0;
        upright[index] = true;
        tumbleTimer[index] = 0;
        tumble[index] = 0;
        altitude[index] = 0;
        hopVelocity[index] = 0;
        hopStrength[index] = 0;
        respawning[index] = true;
        // Only y is reset. For height 1000 the entity lands 1500 units below baseLine,
        // and x is kept.
        posY[index] = baseLine + height * 3 / 2;
        fill(blockedFrames[index], 0);
        if (index == 1) {
            swingCount = 0;
            fill(effectTimers[1], 0);
            return;
        }
        fill(historyX, posX[0]);
        fill(historyY, posY[0]);
        if (energyTarget == 0) {
            energy = 0;
            dirty = true;
        }
        fill(effectTimers[0], 0);
        fadeLevel = 0;
    }

    /**
     * Same reset as respawn without scoring, energy or health changes; step uses it when a slot
     * lands on the ground line.
     */
    private static final void resetEntity(int index) {
        states[index] = 2;
        stateTime[index] = 0;
        cooldown[index] = 0;
        forwardSpeed[index] = 0;
        hurtTimer[index] = 0;
        slowTimer[index] = 0;
        thrownUp[index] = false;
        driftX[index] = 0;
        driftY[index] = 0;
        spinSpeed[index] = 0;
        pushX[index] = 0;
        pushY[index] = 0;
        angle[index] = 0;
        upright[index] = true;
        tumbleTimer[index] = 0;
        tumble[index] = 0;
        altitude[index] = 0;
        hopVelocity[index] = 0;
        hopStrength[index] = 0;
        respawning[index] = true;
        posY[index] = baseLine + height * 3 / 2;
        fill(blockedFrames[index], 0);
        if (index == 1) {
            swingCount = 0;
            return;
        }
        fill(historyX, posX[0]);
        fill(historyY, posY[0]);
    }

    // picks a random free x on the track away from the entity, falling back to the center
    private static final int findFreeX(int index) {
        int result = trackCenter;
        for (int attempt = 0; attempt < 20; attempt++) {
            int candidate;
            // Candidates lie at least 2560 inside either edge, must be more than 5120 from the
            // given slot's x and touch no kind 2 object in a size 19 box.
            if (Math.abs((candidate = Math.abs(nextRandom() % (trackRight - trackLeft - 5120)) + 2560 + trackLeft) - posX[index]) > 5120
                    && findHitObject(candidate, posY[index], 19, -1, 0, false) == -1) {
                result = candidate;
                break;
            }
        }
        return result;
    }

    /**
     * Records the round once: a better medal and best score, then stars adjusted by the medal
     * (none clears them, medal 1 loses one, medal 3 gains one), reward thresholds crossed by the
     * gain, and level or world unlocks. Without a medal it stops before unlocking and saving.
     */
    private static void saveResults() {
        byte previousRank = levelMedals[level];
        byte rank;
        if ((rank = getMedal()) > previousRank) {
            levelMedals[level] = rank;
        }
        if (totalScore > bestScores[level] && rank > 0) {
            bestScores[level] = totalScore;
        }
        int starTotal = 0;
        for (int index = 0; index < GameData.levelCount; index++) {
            starTotal += levelStars[index];
        }
        byte stars = (byte) getStarCount();
        if (rank == 0) {
            stars = 0;
            retrySelected = true;
        } else if (rank == 1 && stars > 0) {
            stars--;
        } else if (rank == 3) {
            stars++;
        }
        if (levelStars[level] < stars) {
            int gained = stars - levelStars[level];
            levelStars[level] = stars;
            int reachedBefore = 0;
            rewardCount = 0;
            for (int index = 0; index < GameData.rewardThresholds.length; index++) {
                if (GameData.rewardThresholds[index] <= starTotal) {
                    reachedBefore++;
                }
                if (GameData.rewardThresholds[index] <= starTotal + gained) {
                    rewardCount++;
                }
            }
            if (rewardCount != reachedBefore) {
                rewardUnlocked = true;
            }
        }
        if (rank == 0) {
            return;
        }
        int levelInWorld = level;
        for (int index = 0; index < GameData.world; index++) {
            levelInWorld -= GameData.levelsPerWorld[index];
        }
        // In world 0 the fourth level opens once each of the first three has a medal.
        if (level < 3) {
            if (GameData.world == 0 && !GameData.levelUnlocked[GameData.world][3]) {
                int allRanked = 0;
                for (int index = 0; index < 3; index++) {
                    if (levelMedals[index] < 1) {
                        allRanked = 0;
                        break;
                    }
                    allRanked = 1;
                }
                if (allRanked != 0) {
                    GameData.levelUnlocked[GameData.world][3] = true;
                }
            }
        } else if (levelInWorld + 1 == GameData.levelsPerWorld[GameData.world] - 1 && GameData.world + 1 < 3 && !GameData.levelUnlocked[GameData.world + 1][0]) {
            // Clearing the second-to-last level of world 0 or 1 opens both the last level and the
            // next world, and sets difficulty to the new world's index.
            GameData.levelUnlocked[GameData.world][levelInWorld + 1] = true;
            GameData.levelUnlocked[GameData.world + 1][0] = true;
            GameData.difficulty = (byte) (GameData.world + 1 < 3 ? GameData.world + 1 : (int) GameData.world);
            GameData.refresh();
            worldUnlocked = true;
            showWorldUnlock = true;
            retrySelected = false;
        } else if (levelInWorld + 1 < GameData.levelsPerWorld[GameData.world] && !GameData.levelUnlocked[GameData.world][levelInWorld + 1]) {
            GameData.levelUnlocked[GameData.world][levelInWorld + 1] = true;
        } else if (levelInWorld + 1 == GameData.levelsPerWorld[GameData.world] && previousRank == 0 && rank > 0) {
            // A first medal on a world's last level shows the completion dialog.
            retrySelected = false;
            showWorldComplete = true;
        }
        GameCanvas.instance.save();
    }

    /**
     * Routes after the results: pending reward, world unlock and world complete dialogs come
     * first, each leading back here when closed; then retry goes to screen 36, a newly unlocked
     * world to 26, a completed game to 25, and anything else to 5.
     */
    private static void showResults() {
        if (rewardUnlocked) {
            resultTimer = -1;
            buildDialog(115, GameData.rewardMessages[rewardCount], -1);
            return;
        }
        if (showWorldUnlock) {
            resultTimer = -1;
            buildDialog(116, -1, -1);
            return;
        }
        if (showWorldComplete) {
            resultTimer = -1;
            buildDialog(117, GameData.worldMessages[GameData.world], -1);
            return;
        }
        if (retrySelected) {
            GameCanvas.setScreen(36);
            return;
        }
        GameCanvas.instance.inGame = false;
        if (worldUnlocked) {
            GameCanvas.setScreen(26);
            return;
        }
        if (GameData.gameCompleted) {
            GameCanvas.setScreen(25);
            return;
        }
        GameCanvas.setScreen(5);
    }
}
