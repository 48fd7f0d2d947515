import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{
    public static int viewportX = 0;
    public static int viewportY = 0;
    public static int viewportW = 128;
    public static int viewportH = 128;
    /**
     * Computed once from the initial viewportH (128 - 15 = 113), so changing viewportH later does
     * not move it. Rows below it are kept out of the play-area clip.
     */
    public static int barHeight = viewportH - 15;
    public static int currentBattleIndex = -1;
    private static boolean awaitingResult = false;
    private static boolean failureState = false;
    private static boolean controlSuspended = false;
    private static boolean resultPaused = false;
    private static boolean compactResultLayout = false;
    public static int flashTick;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static byte[] tmp = new byte[GameConstants.bufferSize];
    public static Hud hud;
    public static final short[] menuKeyIndexes = new short[] {105, 106, 107, 109, 108};
    private static int node1Y;
    private static int[] spriteX = new int[7];
    private static int[] spriteY = new int[7];
    private static int[] spriteDepth = new int[7];
    private static int[] spriteHalfSize = new int[7];
    private static int[] spriteAngle = new int[7];
    public static int levelState;
    private static int selectedOption;
    private static int bestTimeMs;
    private static int resultTimer;
    public static final short[] resultTextIndexes;
    private static final int[] segmentCounts;
    private static final byte[][] bloodX;
    private static final byte[][] bloodY;
    private static final byte[][] bloodW;
    private static final byte[][] bloodH;
    private static int[] drawOrder;
    private static int[] zDepths;
    private static Graphics g;
    private static int[] fuel;
    private static int levelTimer;
    private static int nextLevelSpeed;
    private static int[] outlinePoints;
    public static Image playerImage;
    public static Image enemyImage;
    public static Image playerAltImage;
    public static Image enemyAltImage;
    private static final int[] defaultPalette;
    private static int[] palette;
    private static int leftEdgeX;
    private static int rightEdgeX;
    private static int node1X;
    public static byte[] pulseTable;
    private static int wallX;
    private static int[] flamesY;
    private static int flamesOffsetY;
    public static final int[] scoreTable;

    // Returns which of the eight outline points (four corners, then edge midpoints) lies closest to (x2, y2).
    private static final int nearestPoint(int x1, int y1, int x2, int y2, int angle, int flag, int index)
    {
        int r = segmentIndex(angle);
        int sX = Painter.spriteMetric(index, 0);
        int sY = Painter.spriteMetric(index, 1);
        int oX = Painter.spriteMetric(index, 2);
        int oY = Painter.spriteMetric(index, 3);
        // The outline data holds 8 ints (four x,y corners) per segment and 72 per flag value,
        // which is nine segments per flag.
        int bo = r * 8 + flag * 72;
        int d = Integer.MAX_VALUE;
        int minT = 0;
        int d2 = 0;
        int px = 0;
        int py = 0;
        int minI = 0;
        for (int i = 0; i < 8; i++)
        {
            if (i < 4)
            {
                int o = i * 2 + bo;
                // Outline values are percentages of the sprite size, so a value of 50 with a width
                // of 20 gives 10 px. Positions are 8-bit fixed point, so >> 8 gives pixels.
                px = outlinePoints[o] * sX / 100 - oX + (x1 >> 8);
                py = outlinePoints[o + 1] * sY / 100 - oY + (y1 >> 8);
            }
            else if (i >= 4 && i <= 6)
            {
                // Points 4 to 6 are the midpoints of corners 0-1, 1-2 and 2-3. Point 7 closes the
                // outline between corner 0 and corner 3.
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
            // Squared distance is enough for the comparison. The strict test keeps the lowest
            // index on ties.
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
            // thresholds give 0 to 4 stars. currentBattleIndex must be 0 or more here.
            if (bestTimeMs >= GameConstants.starThresholds[currentBattleIndex * 4 + i])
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
            // There are three entries per battle. In levelState 4 a lower levelTimer earns the
            // medal; otherwise a higher one does. The highest index met wins, and 0 means no
            // medal.
            if (levelState == 4)
            {
                if (levelTimer <= scoreTable[currentBattleIndex * 3 + i])
                {
                    medal = (byte) (i + 1);
                }
            }
            else if (levelTimer >= scoreTable[currentBattleIndex * 3 + i])
            {
                medal = (byte) (i + 1);
            }
        }
        return medal;
    }

    private static void drawText(String s, int x, int y, int anchor, int font)
    {
        // A font of -1 selects font 26.
        if (font != -1)
        {
            Painter.selectFont(font, 3);
        }
        else
        {
            Painter.selectFont(26, 3);
        }
        Painter.drawSubstring(s, 0, s.length(), x, y, anchor);
    }

    private static void drawHud(boolean p)
    {
        if (levelState == 0)
        {
            if (resultTimer == -1)
            {
                // Pulsing red for the target box: a table value of 0 gives red (0 + 63) << 1 =
                // 126. The table index wraps every 255 ticks.
                int c = pulseTable[flashTick % 255];
                c += 63;
                g.setColor(c << 1, 0, 0);
                // Subtraction binds tighter than >>, so the offsets are applied in fixed point
                // before shifting. The scroll point sits at the viewport centre. The box spans
                // 6800 (about 26 px) on each side, 6800 above and 6000 below.
                int x1 = (node1X - scrollX - 6800 >> 8) + viewportX + (viewportW >> 1);
                int y1 = (node1Y - scrollY - 6800 >> 8) + viewportY + (viewportH >> 1);
                int w = (node1X - scrollX + 6800 >> 8) + viewportX + (viewportW >> 1) - x1;
                int h = (node1Y - scrollY + 6000 >> 8) + viewportY + (viewportH >> 1) - y1;
                if (p)
                {
                    g.drawRect(x1, y1, w, h);
                }
            }
        }
        else if (levelState == 1 || levelState == 3 || levelState == 4)
        {
            if (!p && levelState == 4)
            {
                int x = (leftEdgeX - scrollX >> 8) + viewportX + (viewportW >> 1);
                int x1 = (rightEdgeX - scrollX >> 8) + viewportX + (viewportW >> 1);
                int y = viewportY - 32;
                // Side posts tile every 35 px, starting 32 px above the viewport so that a partial
                // tile covers the top edge.
                do
                {
                    Painter.drawSprite(x, y, 83);
                    Painter.drawSprite(x1, y, 83);
                    y += 35;
                } while (y < viewportY + viewportH);
            }
            if (!p && resultTimer == -1)
            {
                int t = 0;
                byte n;
                if ((n = getMedal()) < 4)
                {
                    if (levelState != 4)
                    {
                        t = scoreTable[currentBattleIndex * 3 + n];
                    }
                    if (levelState == 4)
                    {
                        t = 10;
                    }
                    else if (levelState == 1)
                    {
                        // Targets in these modes are stored at 2000 units per displayed point, so
                        // 40000 shows as 20.
                        t /= 2000;
                    }
                    else if (levelState == 3)
                    {
                        t /= 2000;
                    }
                }
                // m is on for the second half of each 300-tick cycle. While a medal is shown and
                // nextLevelSpeed is positive, the number blinks through this.
                int m = flashTick % 300 >= 150 ? 1 : 0;
                if (n < 4)
                {
                    int numberX;
                    int medalX = numberX = viewportX + viewportW - 7 - 3;
                    // Two-digit values shift the medal 7 px further left of the number.
                    if (t > 9)
                    {
                        medalX -= 7;
                    }
                    int medalY = viewportY + 32 - 3;
                    if (n > 0 && nextLevelSpeed > 0 && levelState != 4)
                    {
                        Painter.drawSprite(medalX - 13 - 7 + 2, medalY - 13 + 7, resultTextIndexes[n]);
                    }
                }
                if (nextLevelSpeed <= 0 || m != 0 || levelState == 4)
                {
                    drawNumber(
                            viewportX + viewportW - 7 - 3,
                            viewportY + 32 - 3,
                            palette != null ? palette : defaultPalette,
                            fuel[0]);
                }
            }
        }
        if (resultTimer > -1 && !p)
        {
            int offset = Painter.fontHeight(26) + 1;
            Object spare = null;
            int icon1;
            String numStr;
            switch (levelState)
            {
            case 0:
                icon1 = -443;
                // Milliseconds are shown as m:ss, so 65000 gives "1:05".
                numStr = Integer.toString(levelTimer / 1000 / 60)
                        + (levelTimer / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(levelTimer / 1000 % 60);
                break;
            case 1:
                icon1 = -444;
                numStr = Integer.toString(fuel[0]);
                break;
            case 2:
                icon1 = -446;
                numStr = Integer.toString(levelTimer / 1000 / 60)
                        + (levelTimer / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(levelTimer / 1000 % 60);
                break;
            case 4:
                icon1 = -445;
                numStr = Integer.toString(levelTimer / 1000 / 60)
                        + (levelTimer / 1000 % 60 < 10 ? ":0" : ":")
                        + Integer.toString(levelTimer / 1000 % 60);
                break;
            default:
                icon1 = -447;
                numStr = Integer.toString(fuel[0]);
                break;
            }
            int headerH = icon1 >= 0 ? Painter.spriteMetric(icon1, 1) : Painter.fontHeight(26);
            // The panel starts five rows above the viewport middle, or four when there is no
            // header height.
            int top = -offset * (headerH > 0 ? 5 : 4) + viewportY;
            if (resultTimer > 2000)
            {
                g.setColor(0);
                // A black band behind the result, nine rows plus the header high, starting one row
                // above the title.
                g.fillRect(viewportX, (viewportH >> 1) + top - offset, viewportW, offset * 9 + headerH);
            }
            else if (levelState == 2 && resultTimer % 500 >= 250)
            {
                // Before the panel appears, levelState 2 blinks the marker during the last 250 ms
                // of each 500 ms.
                drawMarker((viewportW >> 1) + 28, viewportH >> 1, false, false);
            }
            g.setColor(16777215);
            int markerX = 0;
            int starIndex = getStarCount();
            byte medalIndex = getMedal();
            int txtSize = Painter.substringWidth(26, Painter.getText(91), 0, Painter.getText(91).length()) + 3;
            int txtSize1 = Painter.substringWidth(26, Painter.getText(90), 0, Painter.getText(90).length()) + 3;
            int txtSize4 = Painter.substringWidth(26, Painter.getText(92), 0, Painter.getText(92).length()) + 4;
            int txtSize5 = Painter.substringWidth(26, Painter.getText(93), 0, Painter.getText(93).length()) + 4;
            int spareY = 0;
            int starsShown = starIndex;
            // Cleared on every result frame and set again only while the options are visible, so
            // it always reflects the last frame drawn.
            awaitingResult = false;
            // Options appear 4400 ms plus 600 ms per earned star after the result starts, so 3
            // stars give 6200. starsShown keeps the earned count, so this and the other stage
            // times stay put after starIndex is adjusted below.
            if (resultTimer > 2400 + starsShown * 600 + 2000)
            {
                // Once the options show, medal 3 adds a star, medal 1 removes one, and no medal
                // clears all stars and resets selectedOption. The fill loop below shows the change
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
                    selectedOption = 0;
                }
                awaitingResult = true;
            }
            int left = viewportX + 6;
            Painter.prepareText();
            if (resultTimer > 2000)
            {
                drawText(
                    Painter.getText(89),
                    viewportX + (viewportW >> 1) - (Painter.substringWidth(26, Painter.getText(89), 0, Painter.getText(89).length()) >> 1),
                    (viewportH >> 1) + top,
                    20,
                    26);
            }
            if (icon1 >= 0 && resultTimer > 2600)
            {
                Painter.drawSprite(left + (Painter.spriteMetric(icon1, 0) >> 1), (viewportH >> 1) + top + offset, icon1);
                drawText(
                    numStr,
                    left + Painter.spriteMetric(icon1, 0),
                    (viewportH >> 1) + top + offset + (headerH >> 1),
                    6,
                    26);
            }
            if (resultTimer > 2600)
            {
                drawText(Painter.getText(90), left, (viewportH >> 1) + top + offset + headerH, 20, 26);
                for (int i = 0; i < 5; i++)
                {
                    // Five empty star slots sit 13 px apart to the right of the label. Earned
                    // stars are drawn over them below.
                    Painter.drawSprite(left + txtSize1 + i * 13, (viewportH >> 1) + top + offset + headerH, 82);
                }
            }
            // Star i fills 3200 + 600 * i ms after the result starts, so stars appear one by one,
            // 600 ms apart.
            for (int i = 0; i < starIndex; i++)
            {
                if (resultTimer > 1200 + i * 600 + 2000)
                {
                    Painter.drawSprite(left + txtSize1 + i * 13, (viewportH >> 1) + top + offset + headerH, 81);
                }
            }
            // The medal label appears when the next star would have, and the medal itself 600 ms
            // later.
            if (resultTimer > 1200 + starsShown * 600 + 2000)
            {
                drawText(Painter.getText(91), left, (viewportH >> 1) + top + offset + headerH + 10, 20, 26);
            }
            if (resultTimer > 1800 + starsShown * 600 + 2000 && medalIndex > 0)
            {
                Painter.drawSprite(left + txtSize, (viewportH >> 1) + top + offset + headerH + 10, resultTextIndexes[medalIndex]);
            }
            if (resultTimer > 1800 + starsShown * 600 + 2000 && medalIndex <= 0)
            {
                drawText(Painter.getText(125), left + txtSize, (viewportH >> 1) + top + offset + headerH + 10, 20, 26);
            }
            if (awaitingResult)
            {
                // While control is suspended or results are paused, only the single text-8 option
                // is boxed and the regular options are skipped.
                if (controlSuspended || resultPaused)
                {
                    int txtSize7 = Painter.substringWidth(26, Painter.getText(8), 0, Painter.getText(8).length()) + 4;
                    g.drawRect(left - 2, (viewportH >> 1) + top + headerH + offset * 3 - 1, txtSize7 + 4, offset + 2);
                    drawText(Painter.getText(8), left, (viewportH >> 1) + top + headerH + offset * 3, 20, 26);
                    return;
                }
                // The box marks the selected option: row 3 (text 93) normally, or row 4 (text 92)
                // in the compact layout. Each box width comes from its own text.
                if (!compactResultLayout)
                {
                    g.drawRect(left - 2, (viewportH >> 1) + top + headerH + offset * 3 - 1, txtSize5 + 4, offset + 2);
                }
                else
                {
                    g.drawRect(left - 2, (viewportH >> 1) + top + headerH + offset * 4 - 1, txtSize4 + 4, offset + 2);
                }
                drawText(Painter.getText(93), left, (viewportH >> 1) + top + headerH + offset * 3, 20, 26);
                drawText(Painter.getText(92), left, (viewportH >> 1) + top + headerH + offset * 4, 20, 26);
            }
        }
    }

    private static void drawTimes()
    {
        int offset = Painter.fontHeight(26) + 1;
        int headerH = 0;
        int headerHBig = 0;
        int width = offset * 3 + 42;
        // The panel is three text rows plus 42 px for the medal rows, centred vertically in the
        // viewport.
        int y = (viewportH >> 1) - (width >> 1) + viewportY;
        int x = 10 + viewportX;
        g.setColor(0);
        g.fillRect(viewportX, y, viewportW, width);
        drawText(
            Painter.getText(120),
            viewportX + (viewportW >> 1) - (Painter.substringWidth(26, Painter.getText(120), 0, Painter.getText(120).length()) >> 1),
            y + (offset >> 1),
            20,
            26);
        // Medal sprites 1 to 3 go in rows 14 px apart, each beside its target from scoreTable.
        Painter.drawSprite(x, y + offset * 2, resultTextIndexes[1]);
        Painter.drawSprite(x, y + offset * 2 + 14, resultTextIndexes[2]);
        Painter.drawSprite(x, y + offset * 2 + 28, resultTextIndexes[3]);
        int seconds = 0;
        int seconds1 = 0;
        int seconds2 = 0;
        int value = scoreTable[currentBattleIndex * 3];
        int value1 = scoreTable[currentBattleIndex * 3 + 1];
        int value2 = scoreTable[currentBattleIndex * 3 + 2];
        // Levels 0, 2 and 4 show targets as m:ss, so 90000 gives 1:30. Levels 1 and 3 show plain
        // points at 2000 units each.
        if (levelState != 0 && levelState != 4)
        {
            if (levelState == 2)
            {
                seconds = value / 1000 % 60;
                value = value / 1000 / 60;
                seconds1 = value1 / 1000 % 60;
                value1 = value1 / 1000 / 60;
                seconds2 = value2 / 1000 % 60;
                value2 = value2 / 1000 / 60;
            }
            else if (levelState == 1)
            {
                value /= 2000;
                value1 /= 2000;
                value2 /= 2000;
            }
            else if (levelState == 3)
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
        String rStr = null;
        if (levelState == 0)
        {
            rStr = Painter.getText(121);
        }
        if (levelState == 1)
        {
            rStr = Painter.getText(122);
        }
        if (levelState == 2 || levelState == 4)
        {
            rStr = Painter.getText(121);
        }
        if (levelState == 3)
        {
            rStr = Painter.getText(123);
        }
        if (levelState != 3 && levelState != 1)
        {
            drawText(
                value
                    + (seconds < 10 ? ":0" : ":")
                    + seconds
                    + " "
                    + rStr,
                x + 14,
                y + offset * 2,
                20,
                26);
            drawText(
                value1
                    + (seconds1 < 10 ? ":0" : ":")
                    + seconds1
                    + " "
                    + rStr,
                x + 14,
                y + offset * 2 + 14,
                20,
                26);
            drawText(
                value2
                    + (seconds2 < 10 ? ":0" : ":")
                    + seconds2
                    + " "
                    + rStr,
                x + 14,
                y + offset * 2 + 28,
                20,
                26);
            return;
        }
        drawText(
            value
                + " "
                + rStr,
            x + 14,
            y + offset * 2,
            20,
            26);
        drawText(
            value1
                + " "
                + rStr,
            x + 14,
            y + offset * 2 + 14,
            20,
            26);
        drawText(
            value2
                + " "
                + rStr,
            x + 14,
            y + offset * 2 + 28,
            20,
            26);
    }

    private static void drawNode(int i, int xx, int yy, Image img, Image imgAlt, int index)
    {
        int j = 0;
        int k = 0;
        // Shifts the image up and left by depth: a depth of 20480 gives (20480 >> 12) * 12 / 30 =
        // 5 * 12 / 30 = 2 px.
        int d = (spriteDepth[i] >> 12) * 12 / 30;
        for (int p = 0; p < 1; p++)
        {
            // Drawn only when the half size is zero or there is no alternate image.
            if (spriteHalfSize[i] == 0 || imgAlt == null)
            {
                // The clip stops one pixel above the bar. render restores the full clip after each
                // call.
                g.setClip(viewportX, viewportY, viewportW, barHeight - 1);
                if (i == 0)
                {
                    g.setColor(16711680);
                }
                else if (i == 1)
                {
                    g.setColor(255);
                }
                else
                {
                    g.setColor(65280);
                }
                int segment = segmentIndex(spriteAngle[i] >> 8);
                // The segment rectangles are drawn first so the sprite image covers them.
                for (int q = 0; q < segmentCounts[segment]; q++)
                {
                    g.fillRect(
                        xx - d + bloodX[segment][q],
                        yy - d + bloodY[segment][q],
                        bloodW[segment][q],
                        bloodH[segment][q]);
                }
                drawClippedImage(xx - d, yy - d, index, img);
            }
        }
    }

    public static final void render()
    {
        int i = 0;
        int j = 0;
        g.setClip(viewportX, viewportY, viewportW, barHeight);
        int baseXX = (leftEdgeX - scrollX >> 8) + viewportX + (viewportW >> 1);
        int seaWidthX = (rightEdgeX - scrollX >> 8) + viewportX + (viewportW >> 1);
        g.setColor(6052956);
        int x1 = 0;
        int x2 = 0;
        // Clamps the band between the two edges to the viewport. The width adds 1 so that both
        // edge columns are filled.
        x1 = baseXX < viewportX ? viewportX : baseXX;
        x2 = seaWidthX > viewportX + viewportW ? viewportX + viewportW : seaWidthX;
        g.fillRect(x1, viewportY, x2 - x1 + 1, barHeight);
        g.setColor(8676928);
        if (x1 > viewportX)
        {
            g.fillRect(viewportX, 0, x1 - viewportX, barHeight);
        }
        if (seaWidthX < viewportX + viewportW)
        {
            g.fillRect(viewportX + seaWidthX, 0, viewportX + viewportW, barHeight);
        }
        g.setColor(16777215);
        for (int q = 0; q < flamesY.length; q++)
        {
            // flamesOffsetY is fixed point and shifts every line together.
            int flameY = flamesY[q] + (flamesOffsetY >> 8);
            int lineX = (wallX - scrollX >> 8) + viewportX + (viewportW >> 1);
            // A 20 px line is drawn only if its top is at or above the bottom of the play area.
            if (flameY <= viewportY + barHeight)
            {
                g.fillRect(lineX, flameY, 1, 20);
            }
        }
        drawHud(true);
        int playerFrame = lookupAngle(GameConstants.BLOODANGLE, spriteAngle[0] >> 8);
        int enemyFrame = lookupAngle(GameConstants.BLOODANGLE, spriteAngle[1] >> 8);
        int x0 = (spriteX[0] - scrollX >> 8) + viewportX + (viewportW >> 1);
        int y0 = (spriteY[0] - scrollY >> 8) + viewportY + (viewportH >> 1);
        int x1n = (spriteX[1] - scrollX >> 8) + viewportX + (viewportW >> 1);
        int y1n = (spriteY[1] - scrollY >> 8) + viewportY + (viewportH >> 1);
        int k0 = 0;
        int k1 = 0;
        g.setClip(viewportX, viewportY, viewportW, barHeight);
        drawHudPass(false, true);
        drawHudPass(true, false);
        // Order the two sprites and the overlay layer by depth, nearest last.
        zDepths[0] = spriteDepth[0];
        zDepths[1] = spriteDepth[1];
        // The overlay layer has a fixed depth of 1. Sprites with a smaller depth draw beneath it
        // and larger ones above it.
        zDepths[2] = 1;
        // Selection sort over three entries. Each pass takes the smallest remaining depth and
        // marks it Integer.MAX_VALUE so it is not taken again. Ties keep the lower index, so a
        // sprite at depth 1 draws before the overlay layer.
        for (int k = 0; k < 3; k++)
        {
            int m = Integer.MAX_VALUE;
            for (int n = 0; n < 3; n++)
            {
                if (zDepths[n] < m)
                {
                    m = zDepths[n];
                    drawOrder[k] = n;
                }
            }
            zDepths[drawOrder[k]] = Integer.MAX_VALUE;
        }
        for (int k = 0; k < 3; k++)
        {
            if (drawOrder[k] == 0)
            {
                drawNode(0, x0, y0, playerImage, playerAltImage, playerFrame);
                g.setClip(viewportX, viewportY, viewportW, barHeight);
            }
            else if (drawOrder[k] == 1)
            {
                if (enemyImage != null)
                {
                    drawNode(1, x1n, y1n, enemyImage, enemyAltImage, enemyFrame);
                }
                else
                {
                    // With no enemyImage, the player image stands in, but the enemy's alternate
                    // image and frame are kept.
                    drawNode(1, x1n, y1n, playerImage, enemyAltImage, enemyFrame);
                }
                g.setClip(viewportX, viewportY, viewportW, barHeight);
            }
            else if (drawOrder[k] == 2)
            {
                g.setClip(viewportX, viewportY, viewportW, barHeight);
                drawHudPass(false, false);
            }
        }
        g.setClip(viewportX, viewportY, viewportW, barHeight);
        drawFrame(playerFrame);
    }
}
