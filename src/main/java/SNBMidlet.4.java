import java.io.DataInputStream;
import java.io.IOException;

public final class SNBMidlet extends GameBase {

    public static long elapsedTime;
    public static long lastScrollTime;
    public static int currentStage = -1;
    public static int nextScreen = -1;
    public static int currentScreen = -1;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    public static int bounceOffset;
    public static short[] charCodes;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static int areaIndex;
    public static int maxScroll;
    public static int counter;
    public static int difficulty3 = 1;
    public static int camX;
    public static boolean hintShown;
    public static boolean cheatsOn;
    public static int lives;
    public static boolean canContinue;
    public static int[] gridSlots;
    public static int centerX;
    public static int cameraX;
    public static int cameraY3;
    public static int clipRight;
    public static int clipBottom;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int layerMask;
    public static boolean isAutoScroll;
    public static boolean bonusActive;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int bonusTimer;
    public static int bonusLimit;
    public static boolean clipping;
    public static int gameStep;
    private static int mapHeightPx;
    private static int lastY;
    public static int hitCount;
    private static byte[] mapData;
    public static int hitDistance;
    private static int lastX;
    private static int lastSeed;
    private static int cellBits;
    private static int blinkTimer2;
    private static ResourceBank resourceBank;
    private static Animation[] animations;
    public static boolean gameOver;
    public static int currentState;
    public static int elapsedMs;
    private static int modeFlag;
    public static int facing;
    public static int cooldown;
    public static int touchX;
    public static int cameraY2;
    public static int fixedX;
    public static int fixedY;
    public static int resetFlag;
    public static int cursorY2;
    private static int accelX;
    private static int accelY;
    private static int animIndex3;
    private static int animTimer;
    private static int phase;
    private static int effectSlot;
    public static int lastItem;
    private static boolean effectSpawned;
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorTarget;
    private static int fadeTarget;
    private static int jumpTargetY;
    private static int savedDir;
    public static boolean hasPendingEvent;
    public static int dragY;
    public static int bonusA;
    public static int fuel;
    public static int bonusB;
    public static int bonusBits;
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom2;
    public static boolean isTutorial = false;
    public static int[] doorRecords;
    public static int exitState;
    public static int iconY2;
    public static int pendingIndex = -1;
    public static int dayStep;
    public static int animSpeed;
    public static int animFrames2;
    public static int animLoop;
    public static int messageTimer;
    public static String messageText;
    public static int inputMask2;

    /**
     * Smooths the camera toward a point ahead of the player, clamps it to the map, and rebuilds
     * layerMask. cameraY holds the horizontal centre and cursorX the vertical centre, both in
     * 16.16.
     */
    private static void updateCamera(int width, int height, int limitX, int limitY, boolean snap) {
        // bonusActive overrides auto-scroll, so it must be tested after this line.
        isAutoScroll = (inputMask2 & 0x10200) != 0 && currentState == 0;
        if (bonusActive) {
            isAutoScroll = false;
        }
        int baseY = cameraY2;
        int halfW = width >> 1;
        int halfH = height >> 1;
        int stepX = width / 5;
        int centerLeft = cameraX + halfW;
        int baseX;
        // Looks ahead by a fifth of the screen in the facing direction, e.g. 48 px on a 240 px
        // wide view.
        int targetX = (baseX = touchX) + (facing < 0 ? -stepX : stepX);
        if (snap) {
            // The offset is scaled by 4 (<<18 instead of <<16). With speed capped at 16384 (0.25
            // in 16.16), the step is at most 4 × 0.25 = the whole offset, so a long frame lands on
            // the target instead of overshooting.
            cursorY = (targetX - centerLeft) << 18;
            long speed;
            if ((speed = SNBMidlet.elapsedTime) > 16384L) {
                speed = 16384L;
            }
            cameraY += (int) (((long) cursorY * speed) >> 16);
            targetX = cameraY >> 16;
        } else {
            // Without smoothing the accumulator is reset to the target so a later smoothed call
            // starts from here.
            cameraY = targetX << 16;
        }
        int targetTop = cameraY3 + halfH;
        int ty;
        int ofs;
        if (isAutoScroll) {
            ty = baseY + halfH;
            ofs = 64;
        } else {
            ty = baseY;
            ofs = height / 4;
        }
        int adjY = ty - ofs;
        if (snap) {
            cursorY = (adjY - targetTop) << 18;
            long speed;
            if ((speed = SNBMidlet.elapsedTime) > 16384L) {
                speed = 16384L;
            }
            // A positive cursorY2 is added to the vertical pull, speeding the catch-up in that
            // case only.
            if (cursorY2 > 0) {
                cursorY += cursorY2;
            }
            cursorX += (int) (((long) cursorY * speed) >> 16);
            adjY = cursorX >> 16;
        } else {
            cursorX = adjY << 16;
        }
        boundsWidth = width;
        boundsHeight = height;
        if (bonusTimer > 0) {
            // The pending index is set only on the first frame of the timer, while it still equals
            // 2000.
            if (bonusTimer == 2000) {
                setPendingIndex(300);
            }
            // The offset flips sign every frame and shrinks as bonusTimer runs down. This gives a
            // decaying vertical shake.
            bonusLimit = -bonusLimit * bonusTimer / 2000;
            bonusTimer -= frameDelta;
            adjY += bonusLimit;
        }
        cameraX = targetX - halfW;
        clipRight = cameraX + width;
        cameraY3 = adjY - halfH;
        clipBottom = cameraY3 + height;
        int moved = 0;
        if (cameraX < 0) {
            cameraX = 0;
            clipRight = cameraX + width;
            moved = 1;
        } else if (clipRight >= limitX) {
            // The right and bottom edges stop one pixel inside the limit, so clipRight and
            // clipBottom stay valid coordinates.
            clipRight = limitX - 1;
            cameraX = clipRight - width;
            moved = 1;
        }
        if (cameraY3 < 0) {
            cameraY3 = 0;
            clipBottom = cameraY3 + height;
            moved = 1;
        } else if (clipBottom >= limitY) {
            clipBottom = limitY - 1;
            cameraY3 = clipBottom - height;
            moved = 1;
        }
        // After any clamp, both accumulators are reset to the clamped centre. Otherwise smoothing
        // would keep pulling past the edge on later frames.
        if (moved != 0) {
            cameraY = cameraX + halfW << 16;
            cursorX = cameraY3 + halfH << 16;
        }
        if (clipping) {
            layerMask = buildRegionMask(cameraX, clipRight, cameraY3, clipBottom);
        }
    }

    /**
     * Tiles are 32 px square. lastY holds the width and hitCount the height, both in tiles. The
     * caller must place exactly mapW × mapH cell bytes on the stream.
     */
    private static void loadMap(int mapW, int mapH, DataInputStream stream) throws IOException {
        gameStep = mapW << 5;
        mapHeightPx = mapH << 5;
        lastY = mapW;
        hitCount = mapH;
        mapData = new byte[mapW * mapH];
        stream.readFully(mapData);
        clipping = true;
        // The region grid is 8 × 4 or, for level kind 2, 32 × 1. Either way it has exactly 32
        // cells, one per bit of an int.
        cellBits = 8;
        blinkTimer2 = 4;
        if (getLevelKind() == 2) {
            cellBits = 32;
            blinkTimer2 = 1;
        }
        // Rounded division of the map size by the grid size, e.g. a 640 px wide map gives 80 px
        // per region column. The <<16 stays within int only for maps under 32768 px.
        lastX = (gameStep << 16) / cellBits + 32768 >> 16;
        lastSeed = (mapHeightPx << 16) / blinkTimer2 + 32768 >> 16;
    }

    private static void unloadMap() {
        mapData = null;
        // With clipping off, updateCamera stops rebuilding layerMask.
        clipping = false;
    }

    /**
     * Rows outside the map are clamped to the nearest edge row instead of failing.
     */
    private static int getCell(int x, int y) {
        int zero = 0;
        int clampY;
        if (y < 0) {
            clampY = zero;
            y = clampY;
        } else if (y >= hitCount) {
            clampY = hitCount - 1;
            y = clampY;
        }
        byte cell;
        // Columns outside the map count as solid
        return cell = (x >= 0 && x < lastY) ? mapData[y * lastY + x] : (byte) 1;
    }

    private static void setCell(int x, int y, int value) {
        mapData[lastY * y + x] = (byte) value;
    }

    /**
     * Floor division for negative positions, since Java division truncates toward zero. For
     * example, -1 and -32 give -1, and -33 gives -2.
     */
    private static int toTileIndex(int pos) {
        if (pos >= 0) {
            return pos / 32;
        }
        return -((-pos - 1) / 32 + 1);
    }

    /**
     * Positions above or below the map clamp to the first or last tile row.
     */
    private static int toTileIndexClamped(int pos) {
        if (pos >= 0 && pos < mapHeightPx) {
            return pos / 32;
        }
        if (pos < 0) {
            return 0;
        }
        return (mapHeightPx - 1) / 32;
    }

    // Builds a bit mask of the screen regions covered by the given rectangle
    private static int buildRegionMask(int x1, int x2, int y1, int y2) {
        int clampX1;
        if (x1 < 0) {
            clampX1 = 0;
            x1 = clampX1;
        } else if (x1 >= gameStep) {
            clampX1 = gameStep - 1;
            x1 = clampX1;
        }
        int clampX2;
        if (x2 < 0) {
            clampX2 = 0;
            x2 = clampX2;
        } else if (x2 >= gameStep) {
            clampX2 = gameStep - 1;
            x2 = clampX2;
        }
        int clampY1;
        if (y1 < 0) {
            clampY1 = 0;
            y1 = clampY1;
        } else if (y1 >= mapHeightPx) {
            clampY1 = mapHeightPx - 1;
            y1 = clampY1;
        }
        int clampY2;
        if (y2 < 0) {
            clampY2 = 0;
            y2 = clampY2;
        } else if (y2 >= mapHeightPx) {
            clampY2 = mapHeightPx - 1;
            y2 = clampY2;
        }
        // Coordinates were clamped to the map first, so these region indices are never negative.
        int tx1 = x1 / lastX;
        int ty1 = y1 / lastSeed;
        int tx2 = x2 / lastX;
        int ty2 = y2 / lastSeed;
        int rowMask = 0;
        for (int col = tx1; col <= tx2; col++) {
            // Column 0 is the highest bit of a row. >>> is needed because with cellBits 32 the
            // start bit is the sign bit. Example: cellBits 8 with columns 2..3 gives 0x20 | 0x10 =
            // 0x30.
            rowMask |= 1 << cellBits - 1 >>> col;
        }
        int mask = 0;
        // Row 0 ends up in the most significant byte after the later shifts. With cellBits 32
        // there is one row, and the shift of 0 leaves it 0.
        for (int row = 0; row < blinkTimer2; row++) {
            mask <<= cellBits;
            if (row >= ty1 && row <= ty2) {
                mask |= rowMask;
            }
        }
        return mask;
    }

    /**
     * Walks tiles from x1 toward x2 in either direction and stops at the first tile whose bits
     * meet mask. Off-map columns count as solid except on level kind 2, where they are empty.
     */
    private static int scanRowHorizontal(int y, int x1, int x2, int mask, boolean record) {
        int tileRow = toTileIndexClamped(y);
        int tileX;
        int tx = tileX = toTileIndex(x1);
        int count = toTileIndex(x2) - tx;
        int step = 1;
        if (x2 < x1) {
            count = -count;
            step = -1;
        }
        int hit = 0;
        int rowBase = tileRow * lastY;
        for (; count >= 0; count--) {
            int prev;
            byte cell;
            if (tx >= 0 && tx < lastY) {
                prev = hit;
                cell = mapData[rowBase + tx];
                hit = prev | cell;
            } else if (getLevelKind() != 2) {
                prev = hit;
                cell = 1;
                hit = prev | cell;
            }
            // The accumulated bits are masked every step, so only masked bits survive into the
            // result.
            if ((hit &= mask) != 0) {
                break;
            }
            tx += step;
        }
        // hitDistance is how far x1 may move before touching the blocking tile. It stays 0 if the
        // block is in the start tile. Example: moving right from x1 = 40 with the block in tile 3
        // gives 95 − 40 = 55.
        if (hit != 0 && record) {
            hitDistance = 0;
            if (tx != tileX) {
                hitDistance = (step > 0 ? tx * 32 - 1 : (tx + 1) * 32) - x1;
            }
        }
        return hit;
    }

    /**
     * Combines the cells of one column from row y1 down to row y2 without stopping early. It scans
     * nothing if y1 lies below y2.
     */
    private static int scanColumnVertical(int x, int y1, int y2, int dir, int mask) {
        int tileX = toTileIndex(x);
        int tileRow = toTileIndexClamped(y1);
        int rowEnd;
        int count = (rowEnd = toTileIndexClamped(y2)) - tileRow;
        int hit = 0;
        int pos = tileRow * lastY;
        while (true) {
            int off = pos;
            if (count < 0) {
                break;
            }
            int prev;
            byte cell;
            if (tileX >= 0 && tileX < lastY) {
                prev = hit;
                cell = mapData[off + tileX];
                hit = prev | cell;
            } else if (getLevelKind() != 2) {
                prev = hit;
                cell = 1;
                hit = prev | cell;
            }
            count--;
            pos = off + lastY;
        }
        int result;
        if ((result = hit & mask) != 0 && dir != 0) {
            // The distance is horizontal, from x to the near edge of this column on the side given
            // by dir.
            hitDistance = (dir > 0 ? tileX * 32 - 1 : (tileX + 1) * 32) - x;
        }
        return result;
    }

    /**
     * Scans left to right only. If x2 is left of x1 the count is negative and no tile is read.
     */
    private static int scanRowHorizontalSimple(int y, int x1, int x2, int dir, int mask) {
        int tileRow = toTileIndexClamped(y);
        int tileX = toTileIndex(x1);
        int count = toTileIndex(x2) - tileX;
        int hit = 0;
        int rowBase = tileRow * lastY;
        for (; count >= 0; count--) {
            int prev;
            byte cell;
            if (tileX >= 0 && tileX < lastY) {
                prev = hit;
                cell = mapData[rowBase + tileX];
                hit = prev | cell;
            } else if (getLevelKind() != 2) {
                prev = hit;
                cell = 1;
                hit = prev | cell;
            }
            tileX++;
        }
        int result;
        if ((result = hit & mask) != 0 && dir != 0) {
            // The distance is vertical, from y to the near edge of this row on the side given by
            // dir.
            hitDistance = (dir > 0 ? tileRow * 32 - 1 : (tileRow + 1) * 32) - y;
        }
        return result;
    }

    /**
     * The array index of each animation is the animIndex3 value chosen in setMode. The player
     * state is also reset here.
     */
    private static void loadAnimations() throws IOException {
        resourceBank = loadSprite(134, null, null, false, true);
        animations = new Animation[14];
        animations[0] = Animation.create(104, 1);
        animations[1] = Animation.create(108, 1);
        animations[2] = Animation.create(95, 0);
        animations[3] = Animation.create(102, 0);
        animations[4] = Animation.create(99, 0);
        animations[5] = Animation.create(96, 1);
        animations[6] = Animation.create(105, 0);
        animations[7] = Animation.create(106, 0);
        animations[8] = Animation.create(93, 0);
        animations[9] = Animation.create(101, 0);
        animations[10] = Animation.create(94, 0);
        animations[11] = Animation.create(98, 1);
        animations[12] = Animation.create(100, 1);
        animations[13] = Animation.create(97, 1);
        currentState = 0;
        elapsedMs = 0;
        modeFlag = 0;
        facing = 1;
        cooldown = 0;
        touchX = 0;
        cameraY2 = 0;
        fixedX = 0;
        fixedY = 0;
        resetFlag = 0;
        cursorY2 = 0;
        accelX = 0;
        accelY = 0;
        animIndex3 = 0;
        animTimer = 0;
        phase = 0;
        effectSlot = 0;
        lastItem = -1;
        effectSpawned = false;
    }

    /**
     * The camX bits choose the spawn: 1 means the last type-0 sprite, 2 the target saved by
     * selectLevelTarget, and 4 the anchor.
     */
    private static void initLevelState() {
        setMode(getLevelKind() == 2 ? 11 : 0);
        resetFlag = 0;
        cursorY2 = 0;
        gameOver = false;
        cooldown = 0;
        if ((camX & 0x20) != 0) {
            // 19660800 is 300 in 16.16. The maxima are set before the refills below, so a refill
            // copies the new maximum.
            bonusA = 19660800;
        }
        if ((camX & 0x40) != 0) {
            bonusB = 19660800;
        }
        if ((camX & 8) != 0) {
            dragY = bonusA;
        }
        if ((camX & 0x10) != 0) {
            fuel = bonusB;
        }
        if ((camX & 1) != 0) {
            facing = 1;
            int length = spriteTypes.length;
            // Searches from the end, so the last type-0 sprite in the list wins. The spawn is
            // placed one pixel above its coordinate.
            while (--length >= 0) {
                if (spriteTypes[length] != 0) {
                    continue;
                }
                int index = length;
                int coord = length << 1;
                setPosition(spriteCoords[coord], spriteCoords[++coord] - 1);
                hasPendingEvent = false;
                break;
            }
            if (difficulty3 == 0) {
                initLevel();
            }
        } else {
            int dir;
            if ((camX & 2) != 0) {
                setPosition(fadeTarget, jumpTargetY);
                dir = savedDir;
                facing = dir;
            } else if ((camX & 4) != 0) {
                // Builds the player's hit box at the anchor to test the cells under its two bottom
                // corners.
                isPointerInside(0, anchorX2, anchorY2 + 1);
                int cellA = getCell(toTileIndex(hitLeft2), toTileIndexClamped(hitBottom2));
                int cellB = getCell(toTileIndex(hitRight2), toTileIndexClamped(hitBottom2));
                int blockA = (cellA & 3) != 0 ? 1 : 0;
                // If both corners stand on a cell with bits 1 or 2, the anchor x is kept.
                // Otherwise the player is centred on the tile under the left corner if that one is
                // solid, else under the right.
                setPosition(blockA != 0 && ((cellB & 3) != 0 ? 1 : 0) != 0 ? anchorX2 : toTileIndex(blockA != 0 ? hitLeft2 : hitRight2) * 32 + 16, anchorY2);
                dir = anchorTarget;
                facing = dir;
            }
        }
        int notTutorial;
        int combined;
        // Clears all upgrade levels when the flag is set and either not in the tutorial or
        // difficulty3 is 0.
        if ((camX & 0x80) != 0 && (combined = (notTutorial = !isTutorial ? 1 : 0) | (difficulty3 == 0 ? 1 : 0)) != 0) {
            bonusBits = 0;
        }
    }

    private static void releaseAnimations() {
        resourceBank = null;
        animations = null;
    }

    // Positions are also kept in 16.16 fixed point
    private static void setPosition(int x, int y) {
        fixedX = x << 16;
        fixedY = y << 16;
        touchX = x;
        cameraY2 = y;
    }

    private static void moveX(int delta) {
        fixedX += delta;
        // Adding 32768 rounds the fixed-point value to the nearest pixel.
        touchX = fixedX + 32768 >> 16;
    }

    /**
     * Sets hitLeft2..hitBottom2 to box kind i around (i1, i2). It returns false and leaves them
     * unchanged for an unknown kind, or for kind 1 outside its window.
     */
    private static boolean isPointerInside(int i, int i1, int i2) {
        boolean found = false;
        int boundLeft = 0;
        int boundRight = 0;
        int boundTop = 0;
        int boundBottom = 0;
        int pad;
        switch (i) {
            case 0:
                boundLeft = -11;
                boundRight = 11;
                boundTop = -18;
                pad = 0;
                boundBottom = pad;
                found = true;
                break;
            case 1:
                int timer;
                int hi;
                // Kind 1 exists only while animation 8 is at timer values 300..700 in its integer
                // part.
                if (animIndex3 == 8 && ((hi = (timer = animTimer) >>> 16) >= 300 && hi <= 700)) {
                    boundLeft = 10;
                    boundRight = 36;
                    boundTop = -32;
                    boundBottom = -4;
                    found = true;
                }
                break;
            case 2:
                boundLeft = -10;
                boundRight = 10;
                boundTop = -37;
                pad = 0;
                boundBottom = pad;
                found = true;
                break;
            case 3:
                boundLeft = -7;
                boundRight = 5;
                boundTop = -21;
                pad = -10;
                boundBottom = pad;
                found = true;
                break;
        }
        if (found) {
            // Mirrors the box for left facing. For example, -7..5 becomes -5..7.
            if (facing < 0) {
                int tmp = boundLeft;
                boundLeft = -boundRight;
                boundRight = -tmp;
            }
            int left = boundLeft + i1;
            int right = boundRight + i1;
            int top = boundTop + i2;
            int bottom = boundBottom + i2;
            hitLeft2 = left;
            hitRight2 = right;
            hitTop2 = top;
            hitBottom2 = bottom;
        }
        return found;
    }

    private static void applyUpgrade(int i) {
        int special = (i >= 10 && i <= 13) ? 1 : 0;
        switch (i) {
            case 0:
                // 4915200 is 75 in 16.16 and 3276800 is 50. Both refills stop at their current
                // maximum.
                dragY += 4915200;
                if (dragY > bonusA) {
                    dragY = bonusA;
                }
                break;
            case 1:
                fuel += 3276800;
                if (fuel > bonusB) {
                    fuel = bonusB;
                }
                break;
            case 2:
                fuel = bonusB;
                dragY = bonusA;
                break;
            case 3:
                bonusA += 6553600;
                // Each maximum grows by 100 (6553600) up to 700 (45875200), and is then refilled.
                if (bonusA > 45875200) {
                    bonusA = 45875200;
                }
                dragY = bonusA;
                nextScreen = 8;
                messageText = getString(51);
                messageTimer = 0;
                break;
            case 4:
                bonusB += 6553600;
                if (bonusB > 45875200) {
                    bonusB = 45875200;
                }
                fuel = bonusB;
                nextScreen = 8;
                messageText = getString(52);
                messageTimer = 0;
                break;
            default:
                dragY = bonusA;
                fuel = bonusB;
                // Each item keeps a 2-bit level in bonusBits
                int shift = i << 1;
                int level = (bonusBits >>> shift) & 3;
                // Item 9 is pinned to level 1. Items below 10 rise to at most 2. Items 10..13 keep
                // their stored level.
                if (i == 9) {
                    level = 1;
                } else if (i < 10 && level < 2) {
                    level++;
                }
                bonusBits &= ~(3 << shift);
                bonusBits |= level << shift;
                String label = null;
                int key;
                switch (i) {
                    case 5:
                        key = 14;
                        label = getString(key);
                        break;
                    case 6:
                        key = 15;
                        label = getString(key);
                        break;
                    case 7:
                        key = 12;
                        label = getString(key);
                        break;
                    case 8:
                        key = 13;
                        label = getString(key);
                        break;
                }
                if (label != null) {
                    nextScreen = 9;
                    messageTimer = 0;
                    StringBuffer buffer;
                    String part;
                    int idx;
                    if (level == 2) {
                        // The template is split at its first '%' (char 37), and the label is
                        // inserted in its place.
                        buffer = new StringBuffer().append(getString(50).substring(0, getString(50).indexOf(37))).append(label);
                        part = getString(50);
                        idx = 50;
                    } else {
                        buffer = new StringBuffer().append(getString(49).substring(0, getString(49).indexOf(37))).append(label);
                        part = getString(49);
                        idx = 49;
                    }
                    messageText = buffer.append(part.substring(getString(idx).indexOf(37) + 1)).toString();
                    messageText = messageText.replace('5', indexToChar(5));
                }
                break;
        }
        if (special == 0) {
            if (i == 9) {
                lastItem = 4;
                beginLevel();
            }
        } else {
            beginLevel();
        }
        int[] sounds;
        int idx;
        // Items 0..2 play soundIds[0]; any other value plays soundIds[7].
        if (i > 2 || i < 0) {
            sounds = soundIds;
            idx = 7;
        } else {
            sounds = soundIds;
            idx = 0;
        }
        setPendingPosition(sounds[idx], 1);
        // 0x2A800 holds the high level bit of items 5..8 (bits 11, 13, 15, 17). The message shows
        // once all four reach level 2.
        if (i <= 8 && i >= 5 && (bonusBits & 0x2A800) == 174080) {
            nextScreen = 8;
            messageText = getString(53);
            messageTimer = 0;
        }
        if (difficulty3 == 0) {
            dayStep++;
        }
    }

    /**
     * Records completion of the current area, unlocks the next one and saves. The saves run last,
     * so they store the updated bits.
     */
    private static void beginLevel() {
        messageText = getHelpText(areaIndex);
        if (getLevelKind() != 1) {
            int code = -1;
            int mapped;
            switch (getLevelKind()) {
                case 3:
                    mapped = 12;
                    code = mapped;
                    break;
                case 4:
                    mapped = 13;
                    code = mapped;
                    break;
                case 5:
                    mapped = 11;
                    code = mapped;
                    break;
                case 6:
                    mapped = 10;
                    code = mapped;
                    break;
            }
            if (code >= 0) {
                // Marks items 10..13 at level 1 for level kinds 6, 5, 3, 4 respectively.
                bonusBits |= 1 << (code << 1);
                lastItem = code - 10;
            }
            nextScreen = 9;
            messageTimer = 7;
            animSpeed = 3;
            animLoop = 1;
            animFrames2 = 21;
            int next = areaIndex + 1;
            // Together these tests allow unlocking up to area 13 only. pendingIndex holds the area
            // that unlocked a new one, or -1 if none did.
            if ((1 << next & maxScroll) == 0 && next < 15 && next != 14) {
                pendingIndex = areaIndex;
                maxScroll |= 1 << next;
            } else {
                pendingIndex = -1;
            }
            int frames;
            if (areaIndex == 0) {
                exitState = 0;
                iconY2 = 5;
                frames = 30;
                animFrames2 = frames;
            } else {
                animFrames2 = 30;
                switch (getLevelKind()) {
                    case 3:
                        exitState = 11;
                        iconY2 = 3;
                        break;
                    case 4:
                        exitState = 14;
                        iconY2 = 4;
                        break;
                    case 5:
                        exitState = 7;
                        iconY2 = 4;
                        break;
                    case 6:
                        exitState = 5;
                        iconY2 = 2;
                        break;
                    default:
                        frames = 21;
                        animFrames2 = frames;
                        break;
                }
            }
        }  else {
            nextScreen = 9;
            messageTimer = 7;
            animSpeed = 3;
            animLoop = 1;
            animFrames2 = 30;
            exitState = 18;
            iconY2 = 5;
            hintShown = true;
        }
        if (getLevelKind() == 2) {
            cheatsOn = true;
        }
        counter |= 1 << areaIndex;
        canContinue = true;
        saveProgress();
        saveSettings();
    }

    private static void selectLevelTarget(int i) {
        savedDir = facing;
        hasPendingEvent = true;
        setPendingPosition(soundIds[7], 1);
        // doorRecords[i + 2] is a sprite index, and its x and y sit at twice that index in
        // spriteCoords.
        int coord = doorRecords[i + 2] << 1;
        short px = spriteCoords[coord++];
        short py = spriteCoords[coord];
        if (getLevelKind() == 2) {
            fadeTarget = px;
            // Level kind 2 uses the sprite position directly, with no search for ground.
            jumpTargetY = py + 11;
            return;
        } else {
            int tileX = toTileIndex(px);
            int tileY;
            // Drop down to the first solid tile below the target
            for (tileY = toTileIndexClamped(py); tileY <= hitCount && getCell(tileX, tileY) == 0; tileY++) {
            }
            // This is the last pixel row above the first solid tile, e.g. 159 for tile 5. Past the
            // bottom, getCell's clamping repeats the last row.
            jumpTargetY = tileY * 32 - 1;
            fadeTarget = px;
        }
    }

    /**
     * modeFlag keeps the previous state for case 7. For an unknown mode, currentState and
     * elapsedMs are still changed but animTimer is not.
     */
    private static void setMode(int i) {
        modeFlag = currentState;
        currentState = i;
        elapsedMs = 0;
        int frame;
        int delay;
        switch (i) {
            case 0:
                frame = 0;
                animIndex3 = frame;
                delay = 1;
                break;
            case 1:
                frame = 1;
                animIndex3 = frame;
                delay = 1;
                break;
            case 2:
                frame = 2;
                animIndex3 = frame;
                delay = 1;
                break;
            case 3:
                frame = 3;
                animIndex3 = frame;
                delay = 1;
                break;
            case 4:
                frame = 4;
                animIndex3 = frame;
                delay = 1;
                break;
            case 5:
                frame = 3;
                animIndex3 = frame;
                delay = 1;
                break;
            case 6:
                frame = 8;
                animIndex3 = frame;
                delay = 1;
                break;
            case 7:
                animIndex3 = 6;
                if (modeFlag != 0) {
                    animIndex3 = 7;
                }
                delay = 1;
                break;
            case 8:
                frame = 9;
                animIndex3 = frame;
                delay = 1;
                break;
            case 9:
                frame = 2;
                animIndex3 = frame;
                delay = 1;
                break;
            case 10:
                frame = 10;
                animIndex3 = frame;
                delay = 1;
                break;
            case 11:
                frame = 11;
                animIndex3 = frame;
                delay = 1;
                break;
            case 12:
                frame = 9;
                animIndex3 = frame;
                delay = 1;
                break;
            default:
                return;
        }
        animTimer = delay;
    }

}
