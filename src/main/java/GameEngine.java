import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-level state as statics. Positions are fixed point with 8 fraction bits, and one
 * track row or column is 12 pixels, so a cell is 12 << 8 = 3072 units.
 */
public final class GameEngine {
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 128;
    public static int viewHeight = 128;
    /**
     * Computed once from the starting viewHeight (128 - 15 = 113). Assigning viewHeight later does
     * not change it.
     */
    public static int playHeight = viewHeight - 15;
    public static int level = -1;
    private static boolean bonusActive;
    private static boolean alertActive;
    private static boolean rewardUnlocked;
    private static int rewardCount;
    public static boolean worldUnlocked;
    private static boolean showWorldUnlock;
    private static boolean showWorldComplete;
    private static boolean levelFailed;
    public static int ticks;
    private static int timer;
    private static int trackColumns;
    public static int cameraX;
    public static int cameraY;
    private static int aiLevel = 1;
    private static int aiSpeed = 2;
    private static int trailTime = 400;
    private static int aiAccuracy = 1;
    private static int aiAggression = 1;
    private static int aiDelay = 500;
    public static int[] bestScores = new int[GameData.levelCount];
    public static byte[] levelStars = new byte[GameData.levelCount];
    public static byte[] levelRanks = new byte[GameData.levelCount];
    public static GameOverlay overlay;
    public static final short[] modeIntroMessages = {105, 106, 107, 109, 108};
    private static int streak;
    private static boolean streakActive;
    private static int[][] playerStats = new int[2][7];
    public static int difficultySpeed = 70;
    private static boolean powerUsed = false;
    private static int distance;
    private static int respawnBaseY;
    private static int midX;
    private static int[] entityX = new int[7];
    private static int[] entityY = new int[7];
    private static boolean[] entityHit = new boolean[7];
    private static boolean[] entityVisible = new boolean[7];
    private static boolean[] entitySpawned = new boolean[7];
    private static int[] entityVelX = new int[7];
    private static int[] entityVelY = new int[7];
    private static int[] entityAccel = new int[7];
    private static int[] entitySpin = new int[7];
    private static int[] entityAngle = new int[7];
    private static int[] entityTurn = new int[7];
    private static int[] entityFrame = new int[7];
    private static boolean[] entityGrounded = new boolean[7];
    private static int[] entityJumpTime = new int[7];
    private static int[] entityAirTime = new int[7];
    private static int[] entityState = new int[7];
    private static int[] entityStateTime = new int[7];
    private static int[] entityTrickId = new int[7];
    private static int[] entityTrickTime = new int[7];
    private static int[] entityTrickPoints = new int[7];
    private static int[] entityBoost = new int[7];
    private static int[][] entityTricks = new int[7][5];
    private static int[] entityCombo = new int[7];
    /**
     * Sized from the starting trailTime of 400, so both trails hold 4 entries. resetLevel changes
     * trailTime but never resizes these arrays.
     */
    private static int[] trailX = new int[trailTime / 100];
    private static int[] trailY = new int[trailTime / 100];
    private static int spawnIndex;
    private static int powerThreshold;
    private static int power;
    private static int pickupCount;
    private static boolean turboActive;
    private static int bonusCount;
    private static int rivalDelay;
    private static int[] entityOffsetX = new int[7];
    private static int[] entityOffsetY = new int[7];
    public static int gameMode;
    public static int respawnOffset;
    private static int score;
    private static int styleScore;
    private static int collectScore;
    private static int popupId;
    private static int[] spawnCorners;
    private static int comboTimer;
    private static boolean[] collectedItems;
    private static int bonusTimer;
    public static final short[] rankIcons;
    private static Graphics graphics;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectType;
    private static int[] objectState;
    private static int scrollY;
    private static int scrollLimit;
    private static int lastRow;
    public static boolean levelEnded;
    private static int currentRow;
    private static int courseLength;
    private static int[] respawnCounts;
    private static int shownScore;
    private static int countdown;
    private static boolean countdownActive;
    private static int[] messageQueue;
    private static byte[] messagePriority;
    private static int messageCount;
    private static int messageTime;
    private static int rankMessage;
    private static int bonusMessage;
    private static int lastMessage;
    private static int rankBlinkTime;
    private static final short[] rankMessages;
    private static final short[] bonusMessages;
    private static int bonusRank;
    private static int currentRank;
    private static int finishTime;
    private static int[] markerPositions;
    public static Image backgroundImage;
    private static int selectedItem;
    public static boolean powerReset;
    public static int lastEvent;
    private static int startRow;
    private static int trackLeft;
    private static int trackRight;
    private static int trackStartY;
    private static int trackWidth;
    private static int trackCenter;
    public static byte[] waveTable;
    private static int[] entityEnergy;
    private static int maxEnergy;
    private static int targetX;
    private static int[] stripeOffsets;
    private static byte screenState;

    private static void drawPowerEffect(int delta) {
        if (power < powerThreshold || playerStats[0][2] > 0) {
            drawEntity(entityX[0], entityY[0], entityFrame[0], delta, false);
            // World to screen: subtract the camera, drop the 8 fraction bits, and offset to the
            // view center. A marker 2560 units right of the camera lands 10 pixels right of
            // center.
            int leftX = (markerPositions[4] - cameraX >> 8) + viewX + (viewWidth >> 1);
            int leftY = (markerPositions[5] - cameraY >> 8) + viewY + (viewHeight >> 1);
            int leftSize;
            // Both dots pulse with waveTable. A table value of 60 makes the left dot 8 pixels
            // across with radius 4, and the right dot 7 pixels across.
            int leftRadius = (leftSize = waveTable[ticks % 255] / 15 + 4) >> 1;
            graphics.setColor(16777215);
            // The left dot is nudged one pixel left and the right dot one pixel right.
            graphics.fillArc(leftX - leftRadius - 1, leftY - leftRadius, leftSize, leftSize, 0, 360);
            int rightX = (markerPositions[6] - cameraX >> 8) + viewX + (viewWidth >> 1);
            int rightY = (markerPositions[7] - cameraY >> 8) + viewY + (viewHeight >> 1);
            int rightSize;
            int rightRadius = (rightSize = waveTable[ticks % 255] / 12 + 2) >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(rightX - rightRadius + 1, rightY - rightRadius, rightSize, rightSize, 0, 360);
        }
    }

    public static final int paint(int delta) {
        graphics = GameCanvas.getGraphics();
        drawBackground();
        drawObjects(false);
        if (countdown > 0 && screenState != 1 && countdownActive) {
            // The +1 makes 2999 show 3 and 999 show 1. 0 is never shown because drawing needs
            // countdown above 0.
            int seconds = countdown / 1000 + 1;
            int padding = 0;
            GameCanvas.drawText(Integer.toString(seconds), 0, 1, viewX + (viewWidth >> 1), viewY + (playHeight >> 1), 3);
        }
        if ((gameMode == 0 || gameMode == 2) && popupId == -1) {
            int savedTimer = timer;
            byte rank = getRank();
            // On for 150 of every 300 ticks.
            int blink = ticks % 300 >= 150 ? 1 : 0;
            if (rank < 4) {
                int padding = 0;
                int right;
                int iconX = (right = viewX + viewWidth - 3) - 31 - 13 - 2;
                if (rank > 0 && rankBlinkTime > 0) {
                    GameCanvas.drawIcon(iconX, viewY + 32 - 13 + 6, rankIcons[rank]);
                }
            }
            // While a rank change blinks, the score is hidden for half of each cycle.
            if (rankBlinkTime <= 0 || blink != 0) {
                int right = viewX + viewWidth - 3;
                // the score display reads the timer field, so it is swapped in for this call
                timer = shownScore;
                drawNumber(right, viewY + 32, true, false);
            }
            // Restored on every path, whether or not the score was drawn.
            timer = savedTimer;
        }
        if (popupId == -1) {
            drawMessage();
        }
        // The clip is reset to the full view before the overlay or prompt is drawn.
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if (screenState == 1) {
            overlay.paint();
        } else if (!countdownActive) {
            drawStartPrompt();
        }
        drawForeground();
        return 0;
    }

    private static void drawMessage() {
        if (messageQueue[0] != -1) {
            if (messageQueue[0] == 104) {
                // message 104 blinks
                if (ticks % 200 >= 100) {
                    drawFramedImage(GameCanvas.getImage(104), viewX + viewWidth >> 1, viewY + viewHeight / 3, 17, 26);
                    return;
                }
            } else {
                int padding = 0;
                drawFramedImage(GameCanvas.getImage(messageQueue[0]), viewX + viewWidth >> 1, viewY + viewHeight / 3, 17, 26);
            }
        }
    }

    private static void queueMessage(int messageId, int priority) {
        // Space must remain, and the priority must be above that of the head slot, not the tail.
        // An empty head has priority -1, so any priority of 0 or more is accepted. A message is
        // dropped silently when the queue is full, and the same id may be queued twice.
        if (messageCount < messageQueue.length && priority > messagePriority[0]) {
            int padding = 0;
            messageQueue[messageCount] = messageId;
            messagePriority[messageCount] = (byte) priority;
            // Only a message that becomes the head starts its display time here. Later entries get
            // theirs when the queue shifts.
            if (messageCount == 0) {
                messageTime = 1200;
                if (messageId == 104) {
                    messageTime = 2400;
                }
            }
            messageCount++;
        }
    }

    private static void updateMessages(int delta) {
        if (messageQueue[0] != -1) {
            messageTime -= delta;
            // When the head's time runs out, every entry moves up one slot and the tail is cleared
            // to -1. The new head gets 1200, or 2400 for message 104.
            if (messageTime < 0) {
                messageTime = 1200;
                for (int slot = 0; slot < messageQueue.length - 1; slot++) {
                    messageQueue[slot] = messageQueue[slot + 1];
                    messagePriority[slot] = messagePriority[slot + 1];
                }
                messageQueue[messageQueue.length - 1] = -1;
                messagePriority[messagePriority.length - 1] = -1;
                messageCount--;
                if (messageCount < 0) {
                    messageCount = 0;
                }
                if (messageQueue[0] == 104) {
                    messageTime = 2400;
                }
            }
        }
    }

    public static final void loadLevel() {
        levelEnded = false;
        // The resource holds one block per level, each headed by a big-endian 16-bit byte count.
        // After the size come the row count, the object count, one skipped byte, then four bytes
        // per object: column, big-endian row, type.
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
        short rows;
        // For 100 rows this gives 100 * 12 = 1200 pixels, or 307200 units.
        courseLength = (rows = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff))) * 12 << 8;
        scrollLimit = courseLength - (viewHeight << 8);
        // With 100 rows and viewHeight 128: scrollLimit = 307200 - 32768 = 274432, and 274432 / 12
        // >> 8 = 89, so lastRow is 90.
        lastRow = (scrollLimit / 12 >> 8) + 1;
        currentRow = 0;
        scrollY = 0;
        short count = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
        pos++;
        int padding = 0;
        // Arrays are sized to the full count, but filtered types are not stored, so the trailing
        // slots stay 0.
        objectX = new int[count];
        objectY = new int[count];
        objectType = new int[count];
        int originX = 12593664;
        int added = 0;
        for (int index = 0; index < count; index++) {
            byte column = (byte) (data[pos++] & 0xff);
            short row = (short) (((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff));
            byte type;
            // Types 38 to 41 all load as type 44.
            if ((type = (byte) (data[pos++] & 0xff)) >= 38 && type <= 41) {
                type = 44;
            }
            // Types 46 to 57 are not kept as objects.
            if (type < 46 || type > 57) {
                objectType[added] = type;
                objectX[added] = originX + (column * 12 << 8);
                objectY[added] = row * 12 << 8;
                added++;
            }
        }
    }

    public static final void resetLevel() {
        GameCanvas.setMode(2);
        rankBlinkTime = 0;
        // Six settings per level, read in this fixed order.
        aiLevel = GameData.levelSettings[level * 6];
        aiSpeed = GameData.levelSettings[level * 6 + 1];
        trailTime = GameData.levelSettings[level * 6 + 2];
        aiAccuracy = GameData.levelSettings[level * 6 + 3];
        aiAggression = GameData.levelSettings[level * 6 + 4];
        aiDelay = GameData.levelSettings[level * 6 + 5];
        levelEnded = false;
        // Uses the courseLength from loadLevel, so loadLevel must run for this level first.
        scrollLimit = courseLength - (viewHeight << 8);
        lastRow = (scrollLimit / 12 >> 8) + 1;
        currentRow = 0;
        scrollY = 0;
        countdownActive = false;
        GameData.prepareLevel();
        shownScore = 0;
        comboTimer = 0;
        if (GameData.difficulty == 0) {
            difficultySpeed = 60;
        } else if (GameData.difficulty == 1) {
            difficultySpeed = 70;
        } else {
            difficultySpeed = 80;
        }
        showPopup(modeIntroMessages[gameMode], -1, -1);
        bonusRank = 0;
        currentRank = 0;
        if (gameMode == 4) {
            currentRank = 3;
        }
        for (int index = 0; index < entitySpawned.length; index++) {
            entitySpawned[index] = false;
        }
        levelFailed = false;
        rewardUnlocked = false;
        showWorldUnlock = false;
        showWorldComplete = false;
        worldUnlocked = false;
        powerReset = true;
        lastEvent = -1;
        alertActive = false;
        pickupCount = 0;
        maxEnergy = 126;
        turboActive = false;
        selectedItem = -1;
        lastMessage = -1;
        for (int index = 0; index < messageQueue.length; index++) {
            messageQueue[index] = -1;
            messagePriority[index] = -1;
        }
        for (int index = 0; index < collectedItems.length; index++) {
            collectedItems[index] = false;
        }
        messageCount = 0;
        messageTime = 0;
        rankMessage = -1;
        bonusMessage = -1;
        for (int index = 0; index < objectState.length; index++) {
            objectState[index] = -1;
        }
        bonusCount = 0;
        powerUsed = false;
        bonusTimer = 0;
        streakActive = false;
        streak = 0;
        bonusActive = false;
        spawnIndex = 0;
        ticks = 0;
        // Modes 0, 1 and 3 start the timer at 60000. The other modes start it at 0.
        if (gameMode != 0 && gameMode != 1 && gameMode != 3) {
            timer = 0;
        } else {
            timer = 60000;
        }
        fill(respawnCounts, 0);
        popupId = -1;
        // Counted as milliseconds by paint, so 2999 shows 3, then 2, then 1.
        countdown = 2999;
        finishTime = 0;
        trackColumns = 9;
        startRow = 16384;
        trackLeft = 12592128;
        // Start row 16384 puts the track start at 16384 * 12 << 8 = 50331648. Nine columns give a
        // width of 108 pixels (27648), so the center is 13824 right of trackLeft.
        trackStartY = startRow * 12 << 8;
        trackRight = trackLeft + (trackColumns * 12 << 8);
        trackWidth = trackRight - trackLeft;
        trackCenter = trackLeft + (trackWidth >> 1);
        // Four x,y pairs relative to the track center and view. x is inset 10 pixels (2560) from
        // each edge. y is half a view up plus 19 pixels, or half a view down less 38 pixels. With
        // a 128-pixel view the top y is -16384 + 4864 = -11520.
        spawnCorners = new int[]{-(trackWidth >> 1) + 2560, -(viewHeight << 7) + 4864, (trackWidth >> 1) - 2560, -(viewHeight << 7) + 4864, -(trackWidth >> 1) + 2560,
                (viewHeight << 7) - 9728, (trackWidth >> 1) - 2560, (viewHeight << 7) - 9728};
        targetX = trackCenter;
        // With playHeight 113 this is 4 offsets, 40 pixels apart: -20, 20, 60, 100.
        stripeOffsets = new int[playHeight / 40 + 2];
        for (int index = 0; index < stripeOffsets.length; index++) {
            stripeOffsets[index] = 40 * index - 20;
        }
        entityOffsetX[0] = 0;
        entityOffsetY[0] = 0;
        distance = 0;
        powerThreshold = 0;
        power = 0;
        // The player starts 40 pixels right of trackLeft and 20 pixels below the track start.
        entityX[0] = trackLeft + 10240;
        entityY[0] = trackStartY + 5120;
        respawnBaseY = trackStartY;
        entityAngle[0] = 0;
        entityTurn[0] = 0;
        entityGrounded[0] = true;
        entityJumpTime[0] = 0;
        entityBoost[0] = 0;
        entityFrame[0] = 0;
        entityState[0] = 0;
        entityStateTime[0] = 0;
        entityCombo[0] = 0;
        entityAirTime[0] = 0;
        entityVelX[0] = 0;
        entityVelY[0] = 0;
        entitySpin[0] = 0;
        entityAccel[0] = 0;
        entityTrickId[0] = 0;
        entityTrickTime[0] = 0;
        entityTrickPoints[0] = 0;
        if (gameMode == 1 || gameMode == 2) {
            // Modes 1 and 2 double energy from 126 to 252.
            maxEnergy <<= 1;
        }
        entityEnergy[0] = maxEnergy;
        entityHit[0] = false;
        // The trail is filled with the start position so the first frames show no streak.
        fill(trailX, entityX[0]);
        fill(trailY, entityY[0]);
        fill(entityTricks[0], 0);
        fill(playerStats[0], 0);
        score = 0;
        styleScore = 0;
        collectScore = 0;
        // Entity 1 must be placed first because midX reads its x.
        initEntity(1);
        midX = (entityX[0] + entityX[1]) / 2;
        initObjects();
    }

    private static void addScore(int points, int eventId, boolean style) {
        if (popupId != -1) {
            return;
        }
        // These events fill power to 4096, the same cap respawn uses, but only once power has
        // reached its threshold.
        if ((eventId == 13 || eventId == 10 || eventId == 17 || eventId == 12 || eventId == 16 || eventId == 11 || eventId == 14 || eventId == 15) && power >= powerThreshold) {
            power = 4096;
        }
        if (eventId != -1 && eventId >= 6) {
            queueMessage(GameData.eventMessages[eventId], 3);
        }
        if (style) {
            if (gameMode == 2) {
                // Mode 2 keeps a quarter of style points, and mode 4 keeps none. The displayed
                // score still moves by the full amount.
                styleScore += points >> 2;
            } else if (gameMode != 4) {
                styleScore += points;
            }
            // Outside mode 0 only gains change the shown score. It never drops below 0.
            if (points > 0 || gameMode == 0) {
                shownScore += points;
                if (shownScore < 0) {
                    shownScore = 0;
                }
            }
            byte rank;
            if ((rank = getRank()) != currentRank && gameMode != 4) {
                if (rank > currentRank) {
                    // A rise uses entries from 0 up, and a drop uses entries from 3 up.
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
                    // For example, 500 points become 600 on difficulty 1 and 700 on difficulty 2.
                    // Losses are never scaled.
                    points = points * 120 / 100;
                }
                if (GameData.difficulty == 2) {
                    points = points * 140 / 100;
                }
            }
            collectScore += points;
            int rank;
            if ((rank = getBonusRank()) != bonusRank) {
                // The index needs the new bonus rank to be at least 1.
                bonusMessage = bonusMessages[rank - 1];
                bonusRank = rank;
                queueMessage(bonusMessage, 4);
            }
        }
        if (collectScore < 0) {
            collectScore = 0;
        }
        if (styleScore < 0) {
            styleScore = 0;
        }
        // Both parts are floored at 0 before they are summed.
        score = styleScore + collectScore;
    }

    private static final void respawn(int index, boolean forced) {
        if (gameMode != 3 && gameMode != 4) {
            // Entity 1's respawns are counted in slot 0 and the player's in slot 1. In mode 1 each
            // rival respawn gives 2000 points and each player respawn costs 1000. Modes 3 and 4
            // count nothing.
            if (index == 1) {
                respawnCounts[0]++;
                if (gameMode == 1) {
                    addScore(2000, -1, true);
                }
            } else {
                respawnCounts[1]++;
                if (gameMode == 1) {
                    addScore(-1000, -1, true);
                }
            }
        }
        if (index == 1 && power >= powerThreshold) {
            // Each rival respawn doubles power, capped at 4096.
            power *= 2;
            if (power > 4096) {
                power = 4096;
            }
        }
        entityState[index] = 2;
        entityStateTime[index] = 0;
        entityBoost[index] = 0;
        entityJumpTime[index] = 0;
        entityAirTime[index] = 0;
        entityAccel[index] = 0;
        entityHit[index] = false;
        entityOffsetX[index] = 0;
        entityOffsetY[index] = 0;
        entityEnergy[index] = maxEnergy;
        entityTrickId[index] = 0;
        entityTrickTime[index] = 0;
        entityTrickPoints[index] = 0;
        entityFrame[index] = 0;
        entityGrounded[index] = true;
        entityAngle[index] = 0;
        entityTurn[index] = 0;
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        entitySpin[index] = 0;
        entitySpawned[index] = true;
        // Only y is reset. For respawnOffset 1000 the entity lands 1500 units below respawnBaseY,
        // and x is kept.
        entityY[index] = respawnBaseY + respawnOffset * 3 / 2;
        fill(entityTricks[index], 0);
        if (index == 1) {
            rivalDelay = 0;
            fill(playerStats[1], 0);
            return;
        }
        fill(trailX, entityX[0]);
        fill(trailY, entityY[0]);
        // Reaching zero power also drops the threshold back to 0.
        if (power == 0) {
            powerThreshold = 0;
            powerReset = true;
        }
        fill(playerStats[0], 0);
        comboTimer = 0;
    }

    /**
     * Same reset as respawn, but it leaves energy, respawn counts, power and stats untouched.
     */
    private static final void resetEntity(int index) {
        entityState[index] = 2;
        entityStateTime[index] = 0;
        entityBoost[index] = 0;
        entityJumpTime[index] = 0;
        entityAirTime[index] = 0;
        entityAccel[index] = 0;
        entityHit[index] = false;
        entityOffsetX[index] = 0;
        entityOffsetY[index] = 0;
        entityTrickId[index] = 0;
        entityTrickTime[index] = 0;
        entityTrickPoints[index] = 0;
        entityFrame[index] = 0;
        entityGrounded[index] = true;
        entityAngle[index] = 0;
        entityTurn[index] = 0;
        entityVelX[index] = 0;
        entityVelY[index] = 0;
        entitySpin[index] = 0;
        entitySpawned[index] = true;
        entityY[index] = respawnBaseY + respawnOffset * 3 / 2;
        fill(entityTricks[index], 0);
        if (index == 1) {
            rivalDelay = 0;
            return;
        }
        fill(trailX, entityX[0]);
        fill(trailY, entityY[0]);
    }

    // picks a random free x on the track away from the entity, falling back to the center
    private static final int findFreeX(int index) {
        int result = trackCenter;
        for (int attempt = 0; attempt < 20; attempt++) {
            int candidate;
            int gap;
            // Candidates lie in [trackLeft + 2560, trackRight - 2560), 10 pixels inside each edge.
            // A candidate must be more than 20 pixels from the entity's x. The track must be wider
            // than 5120, or the modulo has no valid range.
            if ((gap = Math.abs((candidate = Math.abs(random() % (trackRight - trackLeft - 5120)) + 2560 + trackLeft) - entityX[index])) > 5120
                    && findCollision(candidate, entityY[index], 19, -1, 0, false) == -1) {
                result = candidate;
                break;
            }
        }
        return result;
    }

    private static void saveResults() {
        byte previousRank = levelRanks[level];
        byte rank;
        if ((rank = getRank()) > previousRank) {
            levelRanks[level] = rank;
        }
        if (score > bestScores[level] && rank > 0) {
            bestScores[level] = score;
        }
        // The star total is taken before this level's stars are updated, so rewards compare the
        // totals before and after.
        int starTotal = 0;
        int padding = 0;
        for (int index = 0; index < GameData.levelCount; index++) {
            starTotal += levelStars[index];
        }
        byte stars = (byte) getBonusRank();
        // Rank 0 gives no stars and marks failure. Rank 1 costs one star, and rank 3 adds one.
        if (rank == 0) {
            stars = 0;
            levelFailed = true;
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
                    // Counts the thresholds reached with the new stars. Any change unlocks a
                    // reward, and the count picks its message.
                    rewardCount++;
                }
            }
            if (rewardCount != reachedBefore) {
                rewardUnlocked = true;
            }
        }
        // A failed run returns here, so it neither unlocks anything nor saves.
        if (rank == 0) {
            return;
        }
        // Subtracts the levels of earlier worlds to get the index within the current world.
        int levelInWorld = level;
        for (int index = 0; index < GameData.world; index++) {
            levelInWorld -= GameData.levelsPerWorld[index];
        }
        // The first three overall levels unlock world 0's fourth level once all three have rank 1
        // or better.
        if (level < 3) {
            if (GameData.world == 0 && !GameData.levelUnlocked[GameData.world][3]) {
                int allRanked = 0;
                for (int index = 0; index < 3; index++) {
                    if (levelRanks[index] < 1) {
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
            GameData.levelUnlocked[GameData.world][levelInWorld + 1] = true;
            GameData.levelUnlocked[GameData.world + 1][0] = true;
            GameData.difficulty = (byte) (GameData.world + 1 < 3 ? GameData.world + 1 : (int) GameData.world);
            GameData.refresh();
            worldUnlocked = true;
            showWorldUnlock = true;
            levelFailed = false;
        } else if (levelInWorld + 1 < GameData.levelsPerWorld[GameData.world] && !GameData.levelUnlocked[GameData.world][levelInWorld + 1]) {
            GameData.levelUnlocked[GameData.world][levelInWorld + 1] = true;
        } else if (levelInWorld + 1 == GameData.levelsPerWorld[GameData.world] && previousRank == 0 && rank > 0) {
            levelFailed = false;
            showWorldComplete = true;
        }
        GameCanvas.instance.save();
    }

    private static void showResults() {
        // Popups are checked in priority order: reward, world unlock, world complete. Each one
        // replaces any open popup. Failure and the leaving screens come after them.
        if (rewardUnlocked) {
            popupId = -1;
            showPopup(115, GameData.rewardMessages[rewardCount], -1);
            return;
        }
        if (showWorldUnlock) {
            popupId = -1;
            showPopup(116, -1, -1);
            return;
        }
        if (showWorldComplete) {
            popupId = -1;
            showPopup(117, GameData.worldMessages[GameData.world], -1);
            return;
        }
        if (levelFailed) {
            GameCanvas.setScreen(36);
            return;
        }
        // Play ends only on the paths below, after every popup and the failure screen have been
        // passed.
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
