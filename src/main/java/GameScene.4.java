public final class GameScene {
    public static int originY = 0;
    private static int baseLine;
    public static final short[] keyCodes = {105, 106, 107, 109, 108};
    public static int viewHeight = 128;
    /**
     * Computed once at class load, so later changes to viewHeight do not move it.
     */
    public static int barTop = viewHeight - 15;
    public static int currentIndex = -1;
    private static boolean active;
    public static boolean started;
    public static int frameCounter;
    private static boolean ready = false;
    /**
     * steer reads indices 0 and 1 directly. Indices 2 to 6 belong to slots linked through slotIds,
     * so slotIds can hold at most 5 entries.
     */
    private static int[] posX = new int[7];
    private static int[] posY = new int[7];
    private static boolean[] enemyFlipped = new boolean[7];
    private static boolean[] enemyVisible = new boolean[7];
    private static int[] altitude = new int[7];
    private static int[] angle = new int[7];
    private static int[] states = new int[7];
    /**
     * steer reads the last entry, so boardHeightPx must be at least 100.
     */
    private static int[] historyX = new int[boardHeightPx / 100];
    private static int[] historyY = new int[boardHeightPx / 100];
    private static int aimX;
    private static int aimY;
    private static int[] accelX = new int[7];
    private static int[] accelY = new int[7];
    public static int mode;
    public static int height;
    public static int lookAhead;
    private static boolean directAim;
    private static int[] fontWidths;
    // Horizontal offsets tried in turn when the aim point is blocked.
    private static final byte[] jitterOffsets;
    private static final byte[][] kickPatternA;
    private static int[] columnX;
    private static int[] columnY;
    private static int[] columnChars;
    private static int[] slotIds;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] comboTypes;
    private static int bossTimer;
    private static int scrollPos;
    private static int bossDamage;
    public static boolean enabled;
    private static int fallTimer;
    private static int cycleLength;
    private static int[] boxPoints;
    private static int[] points_zb;
    private static int baseY;
    private static int rightEdge;
    private static int centerX2;
    public static byte[] waveTable;

    private static void steer(int step) {
        int prevAimY = aimY;
        directAim = false;
        int predX = historyX[historyX.length - 1];
        int predY = historyY[historyY.length - 1];
        int obstacle = findHitSlot(posX[1], posY[1], 14, -1, 0, true);
        if (mode == 0) {
            boolean aheadPlayer = isNearTarget(predX, predY);
            boolean playerBlocks = isNearTarget(posX[1], posY[1]);
            // Equals baseLine - 400, because + binds tighter than >>. For example, baseLine 10000
            // gives (20000 - 800) >> 1 = 9600.
            int returnRef = (baseLine << 1) - 6800 + 6000 >> 1;
            if (altitude[1] > altitude[0] && states[0] == 0) {
                aimX = predX; aimY = predY; directAim = true;
            } else if (states[0] == 0 && (aheadPlayer || playerBlocks) && (aheadPlayer || !playerBlocks)) {
                aimX = predX; aimY = predY; directAim = true;
            } else {
                aimX = centerX2; aimY = returnRef;
                int distX = Math.abs(predX - aimX) * 30 / 12;
                int distY = Math.abs(predY - aimY) * 30 / 12;
                int speed = 20, speedx, speedy;
                // buf is clamped to 1 so the division never divides by zero. A distance under 4096
                // keeps full speed 20; 10240 gives buf 2 and speed 10.
                int buf = distX >> 12; if (buf <= 0) buf = 1; speedx = speed / buf;
                buf = distY >> 12; if (buf <= 0) buf = 1; speedy = speed / buf;
                // frameCounter must be non-negative, and waveTable must hold at least 255 entries.
                // siny reads 63 entries later to get a phase-shifted partner.
                byte sinx = waveTable[frameCounter / 8 % 255];
                byte siny = waveTable[(frameCounter / 8 + 63) % 255];
                // An axis at half speed or more swings at full amplitude and freezes the other
                // axis. x is checked first, so once x snaps, speedy is already 0 and y cannot
                // snap.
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
                // A full swing of 63 gives 504 * 12 / 30 = 201 per speed unit, so speed 20 moves
                // the aim by 4020.
                speedx = speedx * ((sinx << 3) * 12 / 30);
                speedy = speedy * ((siny << 3) * 12 / 30);
                aimX += speedx; aimY += speedy;
            }
        } else if (mode == 1) {
            avoidObstacles(predX, predY, step, obstacle, prevAimY);
        } else if (mode == 3) {
            avoidObstacles(predX, predY, step, obstacle, prevAimY);
            for (int i = 0; i < bossTimer; i++) {
                // The first type 8 or 42 slot below the look-ahead line overrides the avoidance
                // aim.
                if ((comboTypes[i] == 8 || comboTypes[i] == 42) && slotY[i] > baseLine - lookAhead) {
                    aimX = slotX[i]; aimY = slotY[i];
                    break;
                }
            }
        } else if (mode == 2) {
            aimX = predX; aimY = predY; directAim = true;
        } else if (mode == 4) {
            avoidObstaclesWide(posX[0], posY[0], step, obstacle, prevAimY);
        }
        int idx = 0;
        int startX = aimX;
        int behind = posX[0] < posX[1] ? 1 : 0;
        int dir = 1;
        if (behind != 0) dir = -1;
        int firstEmpty = -2;
        int finddownObstacle = findHitSlot(posX[1], posY[1], 14, -1, 0, false);
        do {
            int ddX = aimX - posX[1], ond = 1; if (ddX < 0) ond = -1;
            int anyHitWall = 0;
            int pathBlocked = 0;
            int checkWall = posX[1];
            int wallIngoWall = 0;
            // The aim must lie 1280 inside both side edges, between the look-ahead line and
            // baseLine + height, and must hit no slot.
            if (aimX >= baseY + 1280 && aimX <= rightEdge - 1280 && aimY >= baseLine - lookAhead && aimY <= baseLine + height && findHitSlot(aimX, aimY, 14, -1, 0, false) <= -1) {
                if (firstEmpty == -2) {
                    // Records which offset gave the first in-bounds point that hits no slot. A
                    // value of -1 means startX itself, and -2 means none yet. It is used after the
                    // loop when no point also has a clear path.
                    firstEmpty = idx - 1;
                }
            } else {
                anyHitWall = 1;
            }
            if (anyHitWall == 0) {
                for (; ; ) {
                    // Walks from object 1 toward the aim in steps of 3072, at the aim's height.
                    // The walk stops once it reaches or passes aimX, so a target within 3072 gets
                    // no intermediate check. Hits on finddownObstacle are ignored.
                    checkWall += ond * 3072;
                    if (ond < 0) {
                        if (checkWall <= aimX) wallIngoWall = 1;
                    }
                    else if (checkWall >= aimX) wallIngoWall = 1;

                    if (wallIngoWall != 0) break;
                    if (aimX >= baseY + 1280 && aimX <= rightEdge - 1280 && aimY >= baseLine - lookAhead && aimY <= baseLine + height
                            && findHitSlot(checkWall, aimY, 14, finddownObstacle, 0, false) <= -1) {
                        continue;
                    }
                    pathBlocked = 1;
                    wallIngoWall = 1;
                }
            }
            if (anyHitWall == 0 && pathBlocked == 0) {
                return;
            }
            // jitterOffsets[idx] * 12 << 8 parses as (offset * 12) << 8, so an offset of 2 moves
            // the aim by 6144. dir mirrors the offset when object 0 is left of object 1.
            aimX = startX + (jitterOffsets[idx] * 12 << 8) * dir;
            idx++;
        } while (idx < jitterOffsets.length);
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

    private static void avoidObstacles(int checkX, int checkY, int step, int fallbackX, int fallbackY) {
        if (altitude[1] > altitude[0] && states[0] == 0) {
            aimX = checkX; aimY = checkY;
            directAim = true;
            return;
        }
        if (states[0] != 0) {
            aimX = centerX2; aimY = baseLine;
            // Any findHitSlot result other than -1 replaces the centre aim and ends the step. Its
            // y is the aim held before this step.
            if (fallbackX != -1) {
                aimX = fallbackX; aimY = fallbackY;
                return;
            }
        } else {
            int curdistance = Math.abs(posX[1] - checkX) + Math.abs(posY[1] - checkY);
            int chase = 0;
            int currentA, currentB;
            if (checkX > posX[1]) currentA = accelX[1] + accelX[0];
            else currentA = -accelX[1] - accelX[0];
            if (checkY > posY[1]) currentB = accelY[1] + accelY[0];
            else currentB = -accelY[1] - accelY[0];
            // Chases when the accelerations summed along the target's direction, divided by step,
            // are positive. step must be non-zero, and integer division drops sums smaller than
            // step.
            if ((currentA + currentB) / step > 0) {
                chase = 1;
            }
            if (chase != 0) {
                aimX = checkX; aimY = checkY;
                directAim = true;
                return;
            }
            int bestDistance = 0, bestX = 0, bestY = 0;
            int gun = keyAt(GameConstants.frameTable, angle[0] >> 8);
            int keyCode = keyAt(GameConstants.frameTable, angle[1] >> 8);
            aimAt(posX[1], posY[1], angle[1], keyCode, true);
            int found = 0;
            int bestIndex = -1;
            for (int i = 0; i < fontWidths.length >> 1; i++) {
                int otherX = centerX2 + fontWidths[i << 1];
                int otherY = baseLine + fontWidths[(i << 1) + 1];
                // Distances are shifted to whole units before squaring, which keeps the product
                // within int range. Only a candidate farther than the best so far is line-of-sight
                // tested, so a candidate at distance 0 never wins.
                int dwd = checkX - otherX >> 8;
                int dhd = checkY - otherY >> 8;
                int dtt = dwd * dwd + dhd * dhd;
                if (dtt > bestDistance) {
                    int framek = spriteIndex(angle[0] >> 8);
                    int offsetXb = GameCanvas.frameMetric(gun, 0);
                    int offsetYb = GameCanvas.frameMetric(gun, 1);
                    int offsetXa = GameCanvas.frameMetric(gun, 2);
                    int offsetYa = GameCanvas.frameMetric(gun, 3);
                    int boxStart = framek * 8;
                    boolean blocked = false;
                    for (int sbox = 0; sbox < 4; sbox++) {
                        for (int sboxkk = 0; sboxkk < 4; sboxkk++) {
                            int kk = sboxkk * 2 + boxStart;
                            int kkr = 0;
                            // The fourth edge wraps back to the first vertex: with kk = boxStart +
                            // 6, kk + 2 - 8 is boxStart. Each frame takes 8 ints in boxPoints, as
                            // four x,y vertices.
                            if (sboxkk == 3) kkr -= 8;
                            // Segments run from object 1 to the candidate, each shifted by one of
                            // four points_zb pairs. They are tested against the target's frame
                            // box, scaled by the frameMetric percent: a vertex of 50 with metric
                            // 120 becomes 60 before the offset is subtracted.
                            blocked = boxHit(boxPoints[kk] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    boxPoints[kk + 1] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    boxPoints[kk + 2 + kkr] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    boxPoints[kk + 3 + kkr] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    (points_zb[sbox << 1] >> 8) + (posX[1] >> 8), (points_zb[(sbox << 1) + 1] >> 8) + (posY[1] >> 8),
                                    (points_zb[sbox << 1] >> 8) + (otherX >> 8), (points_zb[(sbox << 1) + 1] >> 8) + (otherY >> 8),
                                    false);
                            if (blocked) break;
                        }
                        if (blocked) break;
                    }
                    if (!blocked) {
                        bestDistance = dtt;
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
            // For these table entries with a near target (Manhattan distance under 12288, 48 whole
            // units), the aim drops by 76 whole units.
            if ((bestIndex == 5 || bestIndex == 6 || bestIndex == 7) && curdistance < 12288) {
                aimY += 76 * 256;
            }
        }
    }

    private static void avoidObstaclesWide(int checkX, int checkY, int step, int fallbackX, int fallbackY) {
        if (altitude[1] > altitude[0] && states[0] == 0) {
            aimX = checkX; aimY = checkY;
            directAim = true;
            return;
        }
        if (states[0] != 0) {
            aimX = centerX2; aimY = baseLine;
            if (fallbackX != -1) {
                aimX = fallbackX; aimY = fallbackY;
                return;
            }
        } else {
            int curdistance = Math.abs(posX[1] - checkX) + Math.abs(posY[1] - checkY);
            int chase = 0;
            int currentA, currentB;
            if (checkX > posX[1]) currentA = accelX[1] + accelX[0];
            else currentA = -accelX[1] - accelX[0];
            if (checkY > posY[1]) currentB = accelY[1] + accelY[0];
            else currentB = -accelY[1] - accelY[0];
            currentA = (currentA + currentB) / step;
            int hlx = checkX - baseY;
            int hlr = posX[1] - baseY;
            int hwx = rightEdge - checkX;
            int hwr = rightEdge - posX[1];
            hlx = hlx < hwx ? hlx : hwx;
            hlr = hlr < hwr ? hlr : hwr;
            // hlx and hlr are the distances of the target and of object 1 to the nearer side edge.
            // Their difference is scaled by 2.5 and shifted to whole units, so 2048 gives 5120 >>
            // 8 = 20. A target closer to a wall than object 1 favours chasing.
            if (currentA + ((hlr - hlx) * 30 / 12 >> 8) > 0) {
                chase = 1;
            }
            if (chase != 0) {
                aimX = checkX; aimY = checkY;
                directAim = true;
                return;
            }
            int bestDistance = 0, bestX = 0, bestY = 0;
            int fbX = -666, fbY = -666;
            int gun = keyAt(GameConstants.frameTable, angle[0] >> 8);
            int keyCode = keyAt(GameConstants.frameTable, angle[1] >> 8);
            aimAt(posX[1], posY[1], angle[1], keyCode, true);
            int found = 0;
            int bestIndex = -1;
            // The first two candidates lie above and below the centre; the rest come from the offset table.
            for (int i = 0; i < (fontWidths.length >> 1) + 2; i++) {
                int otherX, otherY;
                if (i == 0) {
                    otherX = centerX2;
                    // Candidates sit half the view height, less 19 whole units, above and below
                    // the centre. With viewHeight 128 this is (128 << 7) - 4864 = 11520.
                    otherY = baseLine + (-(viewHeight << 7) + 76 * 64);
                } else if (i == 1) {
                    otherX = centerX2;
                    otherY = baseLine + ((viewHeight << 7) - 76 * 64);
                } else {
                    otherX = centerX2 + fontWidths[(i - 2) * 2];
                    otherY = baseLine + fontWidths[(i - 2) * 2 + 1];
                }
                int dwd = checkX - otherX >> 8;
                int dhd = checkY - otherY >> 8;
                int dtt = dwd * dwd + dhd * dhd;
                if (dtt > bestDistance) {
                    int framek = spriteIndex(angle[0] >> 8);
                    int offsetXb = GameCanvas.frameMetric(gun, 0);
                    int offsetYb = GameCanvas.frameMetric(gun, 1);
                    int offsetXa = GameCanvas.frameMetric(gun, 2);
                    int offsetYa = GameCanvas.frameMetric(gun, 3);
                    int boxStart = framek * 8;
                    boolean blocked = false;
                    for (int sbox = 0; sbox < 4; sbox++) {
                        for (int sboxkk = 0; sboxkk < 4; sboxkk++) {
                            int kk = sboxkk * 2 + boxStart;
                            int kkr = 0;
                            if (sboxkk == 3) kkr -= 8;
                            blocked = boxHit(boxPoints[kk] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    boxPoints[kk + 1] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    boxPoints[kk + 2 + kkr] * offsetXb / 100 - offsetXa + (checkX >> 8),
                                    boxPoints[kk + 3 + kkr] * offsetYb / 100 - offsetYa + (checkY >> 8),
                                    (points_zb[sbox << 1] >> 8) + (posX[1] >> 8), (points_zb[(sbox << 1) + 1] >> 8) + (posY[1] >> 8),
                                    (points_zb[sbox << 1] >> 8) + (otherX >> 8), (points_zb[(sbox << 1) + 1] >> 8) + (otherY >> 8),
                                    false);
                            if (blocked) break;
                        }
                        if (blocked) break;
                    }
                    if (!blocked) {
                        bestDistance = dtt;
                        bestX = otherX; bestY = otherY;
                        found = 1;
                        bestIndex = i;
                        if (i < 2) {
                            fbX = otherX; fbY = otherY;
                        }
                    }
                }
            }
            if (found != 0) {
                aimX = bestX; aimY = bestY;
                // A clear centre candidate beats any farther table candidate; -666 marks that none
                // was found.
                if (fbX != -666 && fbY != -666) {
                    aimX = fbX; aimY = fbY;
                }
            } else {
                aimX = checkX; aimY = checkY;
                directAim = true;
            }
            // Here bestIndex also counts the two centre candidates, so 5 to 7 are table pairs 3 to
            // 5. The shift still applies when the aim was replaced by fbX.
            if ((bestIndex == 5 || bestIndex == 6 || bestIndex == 7) && curdistance < 12288) {
                aimY += 76 * 256;
            }
        }
    }

    /**
     * Slots of types 8, 42 and 27 are linked through slotIds, which maps enemy j + 2 to its slot
     * index. Every removal or move must keep those links pointing at live slots.
     */
    private static void updateSpawns(int distance) {
        int ad3 = 200 * 256;
        // A negative scroll wraps back into the cycle, and the column restarts from its first
        // entry.
        if (scrollPos < 0) {
            scrollPos += cycleLength;
            fallTimer = 0;
            bossDamage = scrollPos / 12 >> 8;
        }
        for (int i = 0; i < bossTimer; i++) {
            if (slotY[i] > baseLine + height) {
                if (comboTypes[i] == 8 || comboTypes[i] == 42 || comboTypes[i] == 27) {
                    for (int j = 0; j < slotIds.length; j++) {
                        if (slotIds[j] == i) {
                            slotIds[j] = -1;
                            break;
                        }
                    }
                }
                // Removal moves the last slot into i and repeats i, so the moved slot is checked
                // too. Its slotIds link is repointed before the move.
                if (i == bossTimer - 1) {
                    bossTimer--;
                } else {
                    if (comboTypes[bossTimer - 1] == 8 || comboTypes[bossTimer - 1] == 42 || comboTypes[bossTimer - 1] == 27) {
                        for (int j = 0; j < slotIds.length; j++) {
                            if (slotIds[j] == bossTimer - 1) {
                                slotIds[j] = i;
                                break;
                            }
                        }
                    }
                    slotX[i] = slotX[bossTimer - 1]; slotY[i] = slotY[bossTimer - 1];
                    comboTypes[i] = comboTypes[bossTimer - 1];
                    bossTimer--;
                    i--;
                }
            } else {
                if (comboTypes[i] == 7) {
                    if (slotY[i] >= baseLine - lookAhead - (lookAhead >> 1)) {
                        // Type 7 slots rise by 28 per distance unit (distance 10 gives 280) while
                        // they are below one and a half look-aheads above baseLine.
                        slotY[i] -= 70 * distance * 12 / 30;
                    }
                }
            }
        }
        // Spawning runs only when scrollPos / 3072 drops below the last step seen. For example,
        // scrollPos 30720 gives step 10.
        int n = scrollPos / 12 >> 8;
        if (n < bossDamage) {
            bossDamage = n;
            // While enabled is false the column is fed. Feeding starts once scroll comes within
            // ad3 (51200) of the cycle start.
            if (scrollPos - ad3 <= 0 && enabled) {
                enabled = false; fallTimer = 0;
            }
            if (!enabled) {
                int pyy = scrollPos - ad3 > 0 ? scrollPos - ad3 : scrollPos - ad3 + cycleLength;
                // Entries are taken in order while their y is above the spawn line, so columnY
                // must descend for every due entry to spawn. With 30 slots in use the loop stops
                // without advancing fallTimer, and the entry is retried on the next step.
                while (columnY[fallTimer] > pyy) {
                    if (bossTimer >= 30) {
                        break;
                    }
                    boolean deleCombine = true;
                    if (columnChars[fallTimer] == 8 || columnChars[fallTimer] == 42 || columnChars[fallTimer] == 27) {
                        for (int j = 0; j < slotIds.length; j++) {
                            if (slotIds[j] == fallTimer) {
                                deleCombine = false;
                                break;
                            }
                        }
                    }
                    if (deleCombine) {
                        slotX[bossTimer] = columnX[fallTimer];
                        comboTypes[bossTimer] = columnChars[fallTimer];
                        // Places the slot viewHeight whole units plus ad3 above baseLine, keeping
                        // its distance past the spawn line.
                        slotY[bossTimer] = baseLine - (viewHeight << 8) - ad3 + (columnY[fallTimer] - pyy);
                        if (comboTypes[bossTimer] == 8 || comboTypes[bossTimer] == 42 || comboTypes[bossTimer] == 27) {
                            for (int j = 0; j < slotIds.length; j++) {
                                // Takes the first free enemy entry. If none is free, bossTimer
                                // does not advance, so the slot data just written is overwritten
                                // later.
                                if (slotIds[j] == -1) {
                                    slotIds[j] = bossTimer;
                                    clearSlot(j + 2);
                                    posX[j + 2] = slotX[bossTimer]; posY[j + 2] = slotY[bossTimer];
                                    // Type 8 is unflipped and hidden, 42 is unflipped and visible,
                                    // and 27 is flipped and hidden.
                                    if (comboTypes[bossTimer] == 8 || comboTypes[bossTimer] == 42) {
                                        enemyFlipped[j + 2] = false;
                                        if (comboTypes[bossTimer] == 8) {
                                            enemyVisible[j + 2] = false;
                                        } else {
                                            enemyVisible[j + 2] = true;
                                        }
                                    } else {
                                        enemyFlipped[j + 2] = true;
                                        enemyVisible[j + 2] = false;
                                    }
                                    bossTimer++;
                                    break;
                                }
                            }
                        } else {
                            bossTimer++;
                        }
                    }
                    // After the last entry, feeding stops until the scroll wraps again.
                    if (fallTimer + 1 >= columnChars.length) {
                        enabled = true;
                        break;
                    }
                    fallTimer++;
                }
            }
        }
    }

}
