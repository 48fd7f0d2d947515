import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public static int mode;
    public static int originX = 0;
    public static int originY = 0;
    private static int energy;
    private static int lockTimer;
    public static int scrollX;
    public static int scrollY;
    public static int noTarget = -1;
    private static int centerX;
    public static int viewWidth = 128;
    public static int viewHeight = 128;
    public static int lastSecond;
    public static int barTop = viewHeight - 15;
    public static int frameCounter;
    public static boolean dirty;
    private static boolean armed;
    public static int lookAhead;
    private static int baseLine;
    private static boolean busy;
    private static Graphics graphics;
    private static int[] slotX;
    private static int[] slotY;
    public static boolean enabled;
    private static long[] crcTable;
    private static boolean crcReady;
    private static long randomSeed;
    private static final int[] defaultPalette;
    private static int comboTimer;
    private static int bonusPoints;
    private static int bossState;
    private static int[] digitValues;
    private static final int[] digitWeights;
    public static Hud hud;
    private static byte currentState;
    private static boolean hasRetry;
    private static boolean hasLoser;
    private static boolean compactLayout;
    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int dirtyCount;
    private static boolean autoPlay;
    private static int activeSlot;
    private static int[][] effectTimers = new int[2][7];
    private static boolean bombReady = false;
    private static boolean[] alive = new boolean[7];
    private static int[] bulletX = new int[7];
    private static int[] comboTypes;


    private static final void drawStatusBar()
    {
        // Reset the clip to the whole view, because drawClippedImage leaves it narrowed to one
        // sprite.
        graphics.setClip(originX, originY, viewWidth, viewHeight);
        int bottom = originY + viewHeight;
        int line = 0;
        // Closed markers go first, so open markers at the same x are drawn over them.
        drawMarkers(originY + 8, false);
        drawMarkers(originY + 8, true);
        // The icon row is redrawn only when dirtyCount / 1000 changes. lastSecond holds the value
        // last drawn.
        if (dirtyCount / 1000 != lastSecond) {
            int clearX = originX + (viewWidth >> 1) - 7;
            graphics.setColor(0);
            graphics.fillRect(clearX, barTop, viewWidth - clearX, 15);
            drawIconRow(originX + viewWidth - 2, bottom - 7, false, false);
            lastSecond = dirtyCount / 1000;
        }

        // The energy bar area is cleared and redrawn on every call.
        int barEnd = originX + (viewWidth >> 1) - 7;
        int barStart = originX + 10;
        graphics.setColor(0);
        graphics.fillRect(originX, barTop, barEnd - originX, 15);
        drawBar(barStart, bottom - 7, barEnd - barStart);

        dirty = false;
        graphics.setColor(0);
        graphics.fillRect(originX + (viewWidth >> 1) - 14 + 3, barTop, 21, 15);
        graphics.setColor(15965184);
        // A 1-pixel line along the top row of the 15-pixel status bar.
        graphics.fillRect(originX, bottom - 15 + 1, viewWidth, 1);
        if (comboTimer > -1 && activeSlot == 0) {
            GameCanvas.drawSprite(originX + (viewWidth >> 1) + 3, bottom - 7, GameConstants.enabled[bonusPoints]);
        }
    }


    /**
     * Draws a sprite for each slot above baseLine - lookAhead. This happens only while lockTimer
     * is at most -1 and none of hasLoser, busy or hasRetry is set.
     */
    private static final void drawMarkers(int y, boolean open) {
        if (lockTimer <= -1 && !hasLoser && !busy && !hasRetry) {
            for (int index = 0; index < bossState; index++) {
                if ((open ? GameConstants.menuKeys[comboTypes[index]] == 0 : GameConstants.menuKeys[comboTypes[index]] == 2) && slotY[index] < baseLine - lookAhead) {
                    // Slot x has 8 fractional bits. It is placed relative to scrollX, with scrollX
                    // at the view centre.
                    int x = (slotX[index] - scrollX >> 8) + originX + (viewWidth >> 1);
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

        // Example: width 40 and energy 2048 fill 20 pixels. The bar is 9 pixels tall, starts 4
        // above y, and has 1-pixel edge rows in a second colour.
        y -= 4;
        if (filled > 0) {
            graphics.setColor(15965184);
            graphics.fillRect(x, y + 1, filled, 7);
            graphics.setColor(11103232);
            graphics.fillRect(x, y, filled, 1);
            graphics.fillRect(x, y + 9 - 1, filled, 1);
        }

        // Energy above 4096 makes filled exceed width, so this part is skipped.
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
     * Handles 0 to 99 only. Both digits use the first digit's width, and the tens digit sits one
     * width left of the units.
     */
    private static final void drawNumber(int x, int y, int[] digits, int value) {
        int digitWidth = GameCanvas.spriteInfo(digits[0], 0);
        x -= digitWidth >> 1;
        if (value > 9) {
            GameCanvas.drawSprite(x -= digitWidth, y, digits[value / 10]);
            GameCanvas.drawSprite(x += digitWidth, y, digits[value % 10]);
        } else {
            GameCanvas.drawSprite(x, y, digits[value]);
        }
    }


    private static final void drawIconRow(int x, int y, boolean forceShow, boolean shortForm) {
        int spacing = 0;
        int gap = 0;
        splitDigits(dirtyCount);
        // Only digits 0 to 3 are drawn, with a separator after digit 1: 4 x 7 + 3 = 31 pixels, so
        // the row ends at x.
        x -= 31;

        for (int digit = 0; digit < 5; digit++) {
            // in the timed modes the digits blink once little time is left
            if (mode != 3 && mode != 0 && mode != 1 || dirtyCount > 10000 || lockTimer > -1 || frameCounter % 250 >= 125 || forceShow) {
                GameCanvas.drawSprite(x, y, defaultPalette[digitValues[digit]]);
            }

            x += 7;
            if (shortForm && digit > 2) {
                break;
            }

            if (digit == 1) {
                if (mode != 3 && mode != 0 && mode != 1 || dirtyCount > 10000 || lockTimer > -1 || frameCounter % 250 >= 125 || forceShow) {
                    GameCanvas.drawSprite(x, y, 14);
                }

                x += 3;
            } else if (digit == 3) {
                break;
            }
        }
    }


    /**
     * Returns rows twice as wide, each source row followed by its mirror, so bytes AB become ABBA.
     * Source pixels start after a 4-byte prefix. Returns null when width or height is zero.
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
     * Returns twice the height: the source rows, then the same rows in reverse order. Source is
     * read from index 0. Returns null when width or height is zero.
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
        int rowCount = 0;
        int blockIndex = 0;
        // largest stored block below the limit that holds whole rows with their filter bytes
        int blockSize = 32751 - 32751 % (rowBytes + 1);
        // Example: 8-bit width 16 gives rowBytes 16 and blockSize 32751 - 9 = 32742, so each block
        // holds 1926 rows and 30816 pixel bytes.
        int rowsPerBlock = blockSize / (rowBytes + 1);
        int blockData = rowsPerBlock * rowBytes;
        int blockCount = (dataLength + blockSize - 1) / blockSize;
        // Size is 8 signature + 25 IHDR = 33, plus PLTE data and its 12 chunk bytes, plus pixels
        // with one filter byte per row. Then 2 zlib header bytes, 4 Adler-32, 17 per IDAT (12
        // chunk bytes + 5 stored-block header) and 12 for IEND.
        int size = 33 + palette.length + 12 + dataLength + height + 2 + 4 + 17 * blockCount + 12;
        if (transparency != null) {
            size += 12 + transparency.length;
        }

        byte[] png = new byte[size];
        // The CRC table is filled once, on first use, and shared by every later call.
        if (!crcReady) {
            buildCrcTable();
            crcReady = true;
        }

        int pos = 0;
        // PNG signature, then the IHDR length 13.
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
        int headerStart = 0;
        // IHDR holds big-endian width and height, bit depth, colour type 3 (indexed), then
        // compression, filter and interlace, all 0.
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
        // The CRC covers the IHDR type and data, bytes 12 to 28. The chunk ends at 33.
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

        // The PLTE type starts at 37, after the 33 header bytes and the 4-byte length.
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

        for (; offset < total; offset += chunk) {
            // Each IDAT holds one stored block of whole rows. The pixel data after offset must be
            // a whole number of rows.
            int rows = (chunk = Math.min(total - offset, blockData)) / rowBytes;
            // Only the first chunk carries the zlib header. Only the last carries the final-block
            // bit and the Adler-32 trailer.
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
            // 120 * 256 + 1 = 30721 is a multiple of 31, as the zlib header check requires.
            if (first) {
                // zlib header
                png[pos++] = 120;
                png[pos++] = 1;
            }

            png[pos++] = (byte) (last ? 1 : 0);
            // The block length counts the filter bytes. LEN is little-endian and is followed by
            // its one's complement.
            int blockLength = chunk + rows;
            png[pos++] = (byte) blockLength;
            png[pos++] = (byte) (blockLength >> 8);
            int inverted = 65535 - blockLength;
            png[pos++] = (byte) inverted;
            png[pos++] = (byte) (inverted >> 8);
            int source = offset;

            for (int row = 0; row < rows; row++) {
                // Filter type 0 (none) goes before each row.
                png[pos++] = 0;

                for (int column = 0; column < rowBytes; column++) {
                    png[pos++] = pixels[source++];
                }
            }

            // Adler-32 runs over the uncompressed stream, filter bytes included, and carries
            // across chunks.
            adler = adler32(png, pos - (chunk + rows), chunk + rows, adler);
            if (last) {
                png[pos++] = (byte) (adler >> 24);
                png[pos++] = (byte) (adler >> 16);
                png[pos++] = (byte) (adler >> 8);
                png[pos++] = (byte) adler;
            }

            // The chunk CRC covers the type and data, not the length.
            writeCrc(png, pos, chunkStart);
            pos += 4;
        }

        // An empty IEND chunk with its fixed CRC.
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


    private static final int adler32(byte[] buffer, int start, int count, int adler) {
        // 65521 is the largest prime below 65536. Reducing after every byte keeps both sums within
        // an int.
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
        // Standard CRC-32: start from all ones and invert at the end. The result is written
        // big-endian, as PNG expects.
        long crc = updateCrc(4294967295L, buffer, start, end - start);
        int value = (int) (crc ^ 4294967295L);

        buffer[end++] = (byte) (value >> 24);
        buffer[end++] = (byte) (value >> 16);
        buffer[end++] = (byte) (value >> 8);
        buffer[end] = (byte) value;
    }


    private static final void buildCrcTable() {
        for (int entry = 0; entry < 256; entry++) {
            long value = entry;

            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) == 1L) {
                    // 3988292384 is the reflected CRC-32 polynomial, so the low bit is processed
                    // first.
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
            // The & 255 removes the byte's sign extension from the index.
            value = crcTable[(int) ((value ^ buffer[start++]) & 255L)] ^ value >> 8;
        }

        return value;
    }


    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random. The result is
        // the top 32 of the 48 bits and can be negative.
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        return (int) (randomSeed >>> 16);
    }


    private static final void copyOffsets() {
        scrollX = centerX;
        scrollY = baseLine;
    }


    // integer square root, one result bit per step
    private static final int isqrt(int value) {
        int root = 0;
        int bit = 32768;
        int shift = 15;

        // trial equals (root + bit)^2 - root^2, so bit is kept only while the square still fits.
        // Example: isqrt(10) = 3, the floor of the root.
        do {
            int trial = (root << 1) + bit << shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);

        return root;
    }


    /**
     * Draws only the sprite's frame from image, at its anchor, cut to the view width and above
     * barTop. Sprites lying fully outside are skipped.
     */
    private static final void drawClippedImage(int x, int y, int sprite, Image image) {
        int width = GameCanvas.spriteInfo(sprite, 0);
        int height = GameCanvas.spriteInfo(sprite, 1);
        int anchorX = GameCanvas.spriteInfo(sprite, 2);
        int anchorY = GameCanvas.spriteInfo(sprite, 3);
        int sourceX = GameCanvas.spriteInfo(sprite, 4);
        int sourceY = GameCanvas.spriteInfo(sprite, 5);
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
            // Offsetting by the source position puts the frame at x, y, and the clip hides the
            // rest of the image.
            graphics.drawImage(image, x - sourceX, y - sourceY, 0);
        }
    }


    /**
     * Each digit is the quotient by its weight, and the remainder passes to the next weight.
     */
    private static final void splitDigits(int value) {
        for (int digit = 0; digit < 5; digit++) {
            int count = value / digitWeights[digit];
            digitValues[digit] = count;
            value -= count * digitWeights[digit];
        }
    }


    /**
     * Rebuilds the open dialog with the arguments last given to buildDialog.
     */
    public static final void flushPending() {
        if (currentState == 1) {
            buildDialog(flagA, flagB, flagC);
        }
    }


    /**
     * The arguments are saved first so flushPending can rebuild the same dialog. Every call
     * replaces hud with a new Hud.
     */
    private static void buildDialog(int textId, int firstArg, int secondArg) {
        flagA = textId;
        flagB = firstArg;
        flagC = secondArg;
        hud = new Hud();
        hud.setValue(10, viewWidth);
        hud.setValue(3, 32);
        hud.setValue(4, 64);
        hud.setValue(2, 0);
        hud.setValue(12, 26);
        hud.setValue(0, 3);

        Object previous = null;
        String string = null;
        Dialog dialog = null;
        // Text 116 takes text 45 or 46 depending on GameConstants.posX. Otherwise a negative
        // firstArg means no arguments, and a negative secondArg means one.
        if (textId == 116) {
            if (GameConstants.posX == 0) {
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
        // State 1 tells flushPending that a dialog is open.
        currentState = 1;
    }
}
