import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    public static int originX = 0;
    public static int originY = 0;
    public static int viewWidth = 128;
    public static int viewHeight = 128;
    /**
     * Computed once from the initial viewHeight (128-15 = 113). Later changes to viewHeight do not
     * move it. It is the clip height that keeps drawing off the bottom 15 px.
     */
    public static int barTop = viewHeight - 15;
    private static boolean win;
    private static boolean hasLoser;
    public static int frameCounter;
    public static int scrollX;
    public static int scrollY;
    public static Hud hud;
    public static final short[] keyCodes = {105, 106, 107, 109, 108};
    private static int[][] pairSlots = new int[2][7];
    private static boolean armed = false;
    private static int[] entityX = new int[7];
    private static int[] entityY = new int[7];
    private static boolean[] finished = new boolean[7];
    private static int[] scores = new int[7];
    private static int[] laps = new int[7];
    private static int[] states = new int[7];
    private static int[] checkpoints = new int[7];
    private static int[] hitTimers = new int[7];
    private static int[] hitCounts = new int[7];
    private static int[] angles = new int[7];
    private static boolean[] alive = new boolean[7];
    private static int[] steps = new int[7];
    private static int[] stepTimers = new int[7];
    private static int[] targetAngles = new int[7];
    private static int[] turnRates = new int[7];
    private static int[] velocityX = new int[7];
    private static int[] velocityY = new int[7];
    private static int[] accelerations = new int[7];
    private static int[] speeds = new int[7];
    private static int[][] slotValues = new int[7][5];
    private static int[] boosts = new int[7];
    private static int sharedCounter;
    private static int[] delays = new int[7];
    private static int[] cooldowns = new int[7];
    private static Graphics graphics;
    private static int[] nodeObjects;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] types;
    private static int objectCount;
    public static boolean dirty;
    private static int[] levelTable;
    private static int hitX;
    private static int hitY;
    private static int[] bounceParams;
    private static int[] cornersA;
    private static int[] cornersB;
    private static int[] axesA;
    private static int[] axesB;
    private static int[] projA;
    private static int[] projB;
    public static Image imageTitle;
    public static Image imageEnemies;
    public static Image imageEffects;
    public static Image imageHud;
    public static Image imageItems;
    private static int spawnX;
    private static int spawnY;
    private static int[] lives;
    private static int numLives;

    // Tests segment (x1,y1)-(x2,y2) against (x3,y3)-(x4,y4); optionally stores the hit point.
    private static final boolean segmentsCross(int x1, int y1, int x2,
                                               int y2, int x3,
                                               int y3, int x4,
                                               int y4,
                                               boolean recordHit) {
        long den =
                x1 * (y4 - y3)
                        + x2 * (y3 - y4)
                        + x4 * (y2 - y1)
                        + x3 * (y1 - y2);
        // Parallel or collinear segments report no crossing and leave hitX/hitY unchanged.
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
        // The hit point is written before the range test, so it is set even when this returns
        // false. Read it only after a true result.
        if (recordHit) {
            hitX = (int) (x1 + (s * (x2 - x1) >> 8));
            hitY = (int) (y1 + (s * (y2 - y1) >> 8));
        }
        // s and t are 8-bit fractions along each segment (256 = end point). Touching at an end
        // point counts as a crossing.
        return (0 <= s && s <= 256) && (0 <= t && t <= 256);
    }

    private static void setBounceParams(int x, int y, int angle,
                                        int spriteId,
                                        boolean atOrigin) {
        int v = bucketIndex(angle >> 8);
        int pw = SpriteSheet.frameMetric(spriteId, 0);
        int ph = SpriteSheet.frameMetric(spriteId, 1);
        int pdx = SpriteSheet.frameMetric(spriteId, 2);
        int pdy = SpriteSheet.frameMetric(spriteId, 3);

        int ox = v * 8;
        if (atOrigin) {
            x = 0;
            y = 0;
        }
        // Corners are frame-0 table percentages of the sprite size, less the pivot offset, stored
        // in 24.8 fixed point. With atOrigin they are relative to the pivot only.
        for (int i = 0; i < 8; i++)
            if (i % 2 == 0)
                bounceParams[i] = levelTable[ox + i] * pw / 100 - pdx
                        + (x >> 8)
                        << 8;
            else
                bounceParams[i] = levelTable[ox + i] * ph / 100 - pdy
                        + (y >> 8)
                        << 8;
    }

    private static final void prepareAxes(int[] srcPoints, int[] axes,
                                          int[] projections) {
        axes[0] = srcPoints[2] - srcPoints[0];
        axes[1] = srcPoints[3] - srcPoints[1];
        axes[2] = srcPoints[6] - srcPoints[0];
        axes[3] = srcPoints[7] - srcPoints[1];
        for (int n = 0; n < 2; n++) {
            int t = axes[n << 1] * axes[n << 1]
                    + axes[(n << 1) + 1] * axes[(n << 1) + 1];
            // A degenerate edge (two equal corners) would otherwise divide by zero.
            if (t == 0)
                t = 1;
            // Dividing each edge vector by its squared length, in 16.16, makes a point's
            // projection run from projections[n] at corner 0 to projections[n]+65536 at the far
            // corner. For example, edge (10,0) gives axis x = 655360/100 = 6553, and corner 1
            // projects about 65530 past corner 0.
            axes[n << 1] = axes[n << 1] << 16;
            axes[n << 1] /= t;
            axes[(n << 1) + 1] = axes[(n << 1) + 1] << 16;
            axes[(n << 1) + 1] /= t;
            projections[n] = srcPoints[0] * axes[n << 1]
                    + srcPoints[1] * axes[(n << 1) + 1];
        }
    }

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
            // Points are on the far side of this edge range when all lie past its end (65536) or
            // all lie before its start. One such axis is enough to show separation.
            if (min > 65536 + projections[n] || max < projections[n])
                return false;
        }
        return true;
    }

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
        // Cheap reject before any table work. Pivots more than 34 px apart vertically (8704 =
        // 34<<8) or 27 px apart horizontally (6912) never collide.
        if ((temp = y1 - y4) > 8704 || temp < -8704)
            return false;
        if ((temp = x1 - x4) > 6912 || temp < -6912)
            return false;

        int pw1 = SpriteSheet.frameMetric(aIconId, 0);
        int ph1 = SpriteSheet.frameMetric(aIconId, 1);
        int pdx1 = SpriteSheet.frameMetric(aIconId, 2);
        int pdy1 = SpriteSheet.frameMetric(aIconId, 3);
        int pw2 = SpriteSheet.frameMetric(bIconId, 0);
        int ph2 = SpriteSheet.frameMetric(bIconId, 1);
        int pdx2 = SpriteSheet.frameMetric(bIconId, 2);
        int pdy2 = SpriteSheet.frameMetric(bIconId, 3);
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
        // Corner tables hold four x,y percentage pairs (8 entries) per angle bucket, and each
        // animation frame starts 72 entries further on.
        int aa = a * 8 + aFrame * 72, ab = ba * 8 + bFrame * 72;

        // 1. 计算两个形状的角点
        cornersA[0] =
                levelTable[aa] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[1] =
                levelTable[aa + 1] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[2] =
                levelTable[aa + 2] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[3] =
                levelTable[aa + 3] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[4] =
                levelTable[aa + 4] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[5] =
                levelTable[aa + 5] * ph1 / 100 - pdy1
                        + (y1 >> 8);
        cornersA[6] =
                levelTable[aa + 6] * pw1 / 100 - pdx1 + (x1 >> 8);
        cornersA[7] =
                levelTable[aa + 7] * ph1 / 100 - pdy1
                        + (y1 >> 8);

        cornersB[0] =
                levelTable[ab] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[1] =
                levelTable[ab + 1] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[2] =
                levelTable[ab + 2] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[3] =
                levelTable[ab + 3] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[4] =
                levelTable[ab + 4] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[5] =
                levelTable[ab + 5] * ph2 / 100 - pdy2
                        + (y4 >> 8);
        cornersB[6] =
                levelTable[ab + 6] * pw2 / 100 - pdx2 + (x4 >> 8);
        cornersB[7] =
                levelTable[ab + 7] * ph2 / 100 - pdy2
                        + (y4 >> 8);

        // 2. 预计算轴和投影
        prepareAxes(cornersA, axesA, projA);
        prepareAxes(cornersB, axesB, projB);

        // 3. 快速SAT检测
        boolean result =
                overlapsOnAxes(axesA, projA, cornersB)
                        && overlapsOnAxes(axesB, projB, cornersA);

        if (!result)
            return false;

        // A true result here leaves bounceParams untouched.
        if (simple)
            return true;

        // squared distance of the deepest hit, later turned into a length in fixed point
        int depth = 0;
        int closestX = 0;
        int closestY = 0;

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
                        levelTable[idx]
                                * pw / 100
                                - pdx + (p1x >> 8);
                int vy =
                        levelTable[idx + 1]
                                * ph / 100
                                - pdy + (p1y >> 8);

                // Both passes measure distance to a's moved pivot (x1,y1), not to the other
                // shape's pivot.
                int dx = (x1 >> 8) - vx;
                int dy = (y1 >> 8) - vy;
                int distSq = dx * dx + dy * dy;

                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closestX = vx;
                    closestY = vy;
                }
            }

            // The ray from the closest corner runs 100 steps of the per-frame motion: against it
            // for shape a, along it for shape b. It is tested against every edge of the other
            // shape.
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
                // With 8 entries per shape, edge+2-8 points back at the shape's first corner,
                // closing the quad.
                if (i == 3)
                    wrap -= 8;
                boolean hasIntersect =
                        segmentsCross(closestX, closestY, rayEndX,
                                rayEndY,
                                levelTable[edge] * qw / 100 - qdx
                                        + (q2x >> 8),
                                levelTable[edge + 1] * qh / 100
                                        - qdy
                                        + (q2y >> 8),
                                levelTable[edge + 2 + wrap] * qw / 100
                                        - qdx
                                        + (q2x >> 8),
                                levelTable[edge + 3 + wrap] * qh / 100
                                        - qdy
                                        + (q2y >> 8),
                                true);
                if (hasIntersect) {
                    int dx = hitX - closestX;
                    int dy2 = hitY - closestY;
                    int distSq = dx * dx + dy2 * dy2;
                    // Keeps the farthest crossing as squared distance plus one, so a hit at zero
                    // distance still counts as a hit in the depth > 0 test below.
                    if (distSq >= depth)
                        depth = distSq + 1;
                }
            }

            // The second pass runs only when the first found no edge crossing. If both find none,
            // depth stays 0 and the closest point comes from the second pass.
            if (depth > 0) {
                depth = isqrt(depth) << 8;
                break;
            }
        }

        // Adds one pixel (256) of clearance, so even a zero-depth hit pushes the shape back.
        depth += 256;

        int dirLen = isqrt(aDX * aDX + aDY * aDY);
        // A zero motion vector would divide by zero below.
        if (dirLen < 1)
            dirLen = 1;
        // The correction is scaled so its length is about depth. For example, aDX=512 and aDY=0
        // give dirLen=512. A depth of 768 gives scale=384, so correctionX=512*384>>8=768, which
        // moves the pivot back 3 px against the motion.
        int scale = (depth << 8) / dirLen;

        int correctionX = (aDX) * scale >> 8;
        int correctionY = (aDY) * scale >> 8;

        int newX = x1 - correctionX;
        int newY = y1 - correctionY;

        int contactX = closestX - (correctionX >> 8);
        int contactY = closestY - (correctionY >> 8);

        // bounceParams is shared scratch output, and setBounceParams also writes it. Read it
        // before the next call.
        bounceParams[0] = (newX);
        bounceParams[1] = (newY);
        bounceParams[2] = (contactX) << 8;
        bounceParams[3] = (contactY) << 8;
        // Scales velocity by 6/5*30/12 with truncation at each step, so it is near 3x but not
        // exact: 512 becomes 614, then 18420, then 1535.
        bounceParams[4] = aDX * 6 / 5 * 30 / 12;
        bounceParams[5] = aDY * 6 / 5 * 30 / 12;
        return true;
    }

    private static final boolean pointsPastEdge(int aX, int aY, int aDX,
                                                int aDY, int aAngle,
                                                int aFrame, int aIconId,
                                                int level,
                                                int side) {

        int a = bucketIndex(aAngle);
        int pw = SpriteSheet.frameMetric(aIconId, 0);
        int pdx = SpriteSheet.frameMetric(aIconId, 2);
        int x = aX + aDX;
        int aa = a * 8 + aFrame * 72;

        boolean result = false;

        for (int i = 0; i < 4; i++) {
            int dx = aa + i * 2;
            // Only corner x values are compared; level is fixed point, the corners are pixels.
            // Side 0 means any corner at or left of level, side 1 at or right. Any other side
            // gives false.
            if (side == 0 && levelTable[dx] * pw / 100 - pdx + (x >> 8) <= level >> 8) {
                result = true;
                break;
            }
            if (side == 1 && levelTable[dx] * pw / 100 - pdx + (x >> 8) >= level >> 8) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static final void resetEntity(int row) {
        speeds[row] = 0;
        velocityX[row] = 0;
        velocityY[row] = 0;
        accelerations[row] = 0;
        steps[row] = 0;
        stepTimers[row] = 0;
        hitTimers[row] = 0;
        hitCounts[row] = 0;
        lives[row] = numLives;
        alive[row] = true;
        angles[row] = 0;
        targetAngles[row] = 0;
        turnRates[row] = 0;
        // This counter is shared by all rows, so resetting any row clears it.
        sharedCounter = 0;
        // Spawn offsets are 68 px right (17408 = 68<<8) and 20 px down (5120 = 20<<8) of the spawn
        // point.
        entityX[row] = spawnX + 17408;
        entityY[row] = spawnY + 5120;
        boosts[row] = 0;
        fillArray(slotValues[row], 0);
        scores[row] = 0;
        laps[row] = 0;
        checkpoints[row] = 0;
        delays[row] = 0;
        cooldowns[row] = 0;
        states[row] = 0;
        finished[row] = false;
        // Only row 1 clears its pair slots.
        if (row == 1)
            fillArray(pairSlots[1], 0);
    }

    private static void drawSlots(boolean overlay, boolean nodesOnly) {
        for (int i = 0; i < objectCount; i++) {
            // Unless nodesOnly, the listed types draw only in the overlay pass and all others only
            // in the non-overlay pass.
            if (!nodesOnly
                    && (types[i] == 12 || types[i] == 13 || types[i] == 9
                    || types[i] == 18 || types[i] == 20
                    || types[i] == 19 || types[i] == 17 || types[i] == 30 ? !overlay
                    : overlay))
                continue;
            // These types are never drawn here.
            if (types[i] == 38 || types[i] == 39
                    || types[i] == 41 || types[i] == 40)
                continue;
            // World positions are 24.8 fixed point. Scroll is removed and the result centred in
            // the view.
            int x = (objectX[i] - scrollX >> 8) + originX
                    + (viewWidth >> 1);
            int y = (objectY[i] - scrollY >> 8) + originY
                    + (viewHeight >> 1);
            if (types[i] == 44 || types[i] == 15 || types[i] == 45)
                continue;
            if (types[i] != 8 && types[i] != 42 && types[i] != 27) {
                if (!nodesOnly) {
                    if (types[i] == 7) {
                        drawClippedImage(x, y, Resources.objectSprites[types[i]], imageEffects);
                        // Restores the game-area clip, which the draw call above may have changed.
                        graphics.setClip(originX, originY, viewWidth, barTop);
                    } else
                        SpriteSheet.draw(x, y, Resources.objectSprites[types[i]]);
                }
            } else {
                int realj;
                // realj is this object's index in nodeObjects. Its per-entity data sits two rows
                // further on (realj + 2).
                for (realj = 0; realj < nodeObjects.length && nodeObjects[realj] != i; realj++) {
                }
                int colorHalo;
                // The image set and angle-frame table are chosen together by whether imageEnemies
                // is loaded.
                if (imageEnemies != null)
                    colorHalo = valueAt(Resources.altAngleFrames, angles[realj + 2] >> 8);
                else
                    colorHalo = valueAt(Resources.angleFrames, angles[realj + 2] >> 8);
                if (imageEnemies != null)
                    drawNode(realj + 2, x, y, imageEnemies, imageItems, colorHalo);
                else
                    drawNode(realj + 2, x, y, imageTitle, imageHud, colorHalo);
                graphics.setClip(originX, originY, viewWidth, barTop);
            }
        }
    }

    public static final byte[] encodeImage(byte[] bmp, byte[] palette,
                                           byte[] res, int w, int h) {
        // Mirroring horizontally then vertically doubles both sides. The encoded image is 2w by 2h
        // at 8 bits per pixel.
        return encodePng(mirrorVertical(mirrorHorizontal(bmp, w, h, 8), w << 1, h, 8), w << 1, h << 1, 8, res, palette, 0);
    }

    private static final int valueAt(int[] t, int angle) {

        // The table needs an entry for every bucket, 0..22.
        return t[bucketIndex(angle)];
    }

    /**
     * Maps an angle in -128..128 to 23 buckets. 11 covers -4..4, the ±32 range uses 7-wide
     * buckets, and beyond that they are 14 wide. Any value outside -128..128 also falls to 11.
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
}
