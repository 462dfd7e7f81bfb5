import java.io.IOException;

public final class SNBMidlet extends BaseCanvas {

    public static long elapsedTime;
    public static int nextScreen = -1;
    public static int currentScreen = -1;
    public static int inputFlags;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    private static boolean stateFlag;
    public static short[] charCodes;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static short[] cellData;
    public static byte[] cellTypes;
    public static int maxScroll;
    public static int counter;
    public static short difficulty;
    public static String mapName;
    public static int lives;
    public static int[] highScores;
    public static int[] gridSlots;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static SpriteSheet font;
    public static int cursorX;
    public static int bonusTimer;
    public static int bonusLimit;
    public static int elapsedMs;
    public static int cooldown;
    public static int touchX;
    public static int cameraY2;
    public static int fixedX;
    private static int stateValue;
    private static int stateCounter;
    public static int bonusA;
    public static int bonusB;
    public static int bonusBits;
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom2;
    public static int[] playerPos;
    public static int anchorX;
    public static int anchorY;
    public static int targetX2;
    public static int targetY2;
    public static int clearCount;
    public static int flashCount;
    public static int elapsed;
    public static int animFrame;
    public static int coins;
    public static int frameTicks;
    public static int swayDir;
    public static boolean drawFlag;
    public static int swayBaseX;
    public static int swayBaseY;
    public static int swayOffset;
    public static int fadeAlpha;
    public static boolean bonusTaken;
    public static boolean blink;
    public static boolean gameOver2;
    public static int[] histX;
    public static int[] histY;
    public static int histIndex;
    public static int lastPlayerX;
    public static int lastPlayerY;
    public static int boostTimer;
    public static int crateCount;
    public static int[] objectPairs;
    public static int checkpoints;
    public static int[] enemyKinds;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] startX;
    public static int[] startY;
    public static int[] endX;
    public static int[] endY;
    public static int[] enemyTimer;
    public static int[] enemyLimit;
    public static int[] enemyFrame;
    public static boolean isKeyboard;
    public static boolean bonusActive2;
    public static int boostTimer2;
    private static SpriteSheet[] imageSets;
    public static int exitState;
    public static int iconY2;
    private static int menuPage2;
    private static int[] menuActions;
    private static int[] menuStyles;
    private static String[] menuLabels;
    private static boolean menuDone;
    public static String[][] pageLines;
    public static String[] menuTexts;
    public static int[] commandCodes;
    public static String[] currentHeader;
    private static int drawX;
    private static int drawY;
    private static int fontHeight;
    private static int titleHeight;
    private static SpriteSheet imageFont;
    private static int menuRowWidths[];
    private static int menuTop;
    private static int commandOffset;
    private static int menuStyle2;
    private static int menuHover;
    private static int[] colorTable;
    private static int menuPadX;
    private static int menuPadY;
    private static int alignFlags;
    public static boolean defaultSound = true;
    public static boolean hasSavedGame;
    public static int loseChoice;
    public static String messageText;
    public static boolean isCentered;
    public static int lineHeight;
    public static int itemX;
    public static int itemY;

    private static void updateObjects3() {
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] == -1) continue;
            enemyTimer[i] += (int)elapsedTime;
            stepObject(i);
            switch (enemyKinds[i]) {
                case 0 -> {
                    if (enemyTimer[i] > 32768) enemyKinds[i] = 1;
                }
                case 1 -> {
                    // Staggers the slots: slot 0 switches at once, slot 1 after 65536 and slot 2
                    // after 131072.
                    if (enemyTimer[i] > 65536 * i) {
                        enemyKinds[i] = 2;
                        enemyX[i] = randomInRange(32, itemX - 32);
                        endX[i] = enemyX[i];
                        enemyLimit[i] = 262144;
                        // Must read the old endY before the next line replaces it. The fall then
                        // runs from there to itemY << 1 with no horizontal move, since endX equals
                        // the new x.
                        enemyY[i] = endY[i];
                        endY[i] = itemY << 1;
                        // Comes after the new position is set, because it copies that position as
                        // the start and zeroes the timer.
                        resetObject(i);
                    }
                }
                case 2 -> {
                    // Frees the slot at 131072, half of the 262144 duration set in case 1.
                    if (enemyTimer[i] > 131072) enemyKinds[i] = -1;
                }
            }
        }
    }
    /**
     * Uses only the first free slot. With all three slots busy, nothing changes, bonusTimer
     * included. The object starts 101 above the player and rises straight to y = -2 over 32768.
     */
    private static void spawnObject() {
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] != -1) continue;
            bonusTimer = 2000;
            bonusLimit = 12;
            enemyKinds[i] = 0;
            enemyX[i] = playerPos[0];
            enemyY[i] = playerPos[1] - 101;
            endX[i] = enemyX[i];
            endY[i] = -2;
            enemyLimit[i] = 32768;
            resetObject(i);
            break;
        }
    }

    private static void startGame(int x, int y, int initialCoins) {
        playerPos = new int[2];
        playerPos[0] = x;
        playerPos[1] = y;
        bonusTaken = false;
        elapsed = 0;
        histX = new int[40];
        histY = new int[40];
        for (int i = 0; i < 40; i++) {
            histX[i] = 0;
            histY[i] = 0;
        }
        histIndex = 0;
        blink = false;
        gameOver2 = false;
        animFrame = 0;
        swayDir = 1;
        frameTicks = 0;
        swayOffset = 0;
        bonusTimer = 0;
        bonusTaken = false;
        enemyKinds = new int[3];
        enemyX = new int[3];
        enemyY = new int[3];
        startX = new int[3];
        startY = new int[3];
        endX = new int[3];
        endY = new int[3];
        enemyFrame = new int[3];
        enemyTimer = new int[3];
        enemyLimit = new int[3];
        for (int i = 0; i < 3; i++) {
            enemyKinds[i] = -1;
            enemyFrame[i] = 1;
        }
        if (crateCount > 0) {
            // Holds x,y pairs for at most crateCount 'G' sprites. More 'G' entries than crateCount
            // would overrun the array. The reverse scan stores pairs in descending sprite index.
            objectPairs = new int[crateCount << 1];
            int k = 0;
            // collect the coordinates of every 'G' sprite
            for (int i = spriteTypes.length; --i >= 0;) {
                if (spriteTypes[i] == 'G') {
                    objectPairs[k++] = spriteCoords[i << 1];
                    objectPairs[k++] = spriteCoords[(i << 1) + 1];
                }
            }
        }
        coins = initialCoins;
        if (difficulty == 2) {
            // Difficulty 2 adds half the starting coins, e.g. 10 becomes 15.
            coins += initialCoins >> 1;
        }
    }

    /**
     * After this, the game-state methods need startGame again before use.
     */
    private static void releaseArrays() {
        playerPos = null;
        histX = null;
        histY = null;
        enemyKinds = null;
        enemyX = null;
        enemyY = null;
        startX = null;
        startY = null;
        endX = null;
        endY = null;
        enemyFrame = null;
        enemyTimer = null;
        enemyLimit = null;
        objectPairs = null;
    }

    private static void updateMotion() {
        clearCount += (int)elapsedTime;
        elapsed += deltaMs;
        boostTimer -= deltaMs;
        boostTimer2 -= deltaMs;
        if (!gameOver2) {
            interpolatePosition();
        } else {
            // Shake: frameCounter % 3 - 1 adds -1, 0 or +1 to the anchor for non-negative frame
            // counts.
            playerPos[0] = anchorX + frameCounter % 3 - 1;
        }
        if (drawFlag) {
            frameTicks += (int)elapsedTime;
            // frameTicks wraps at 65536 and flips direction, giving a back-and-forth cycle.
            if (frameTicks > 65536) {
                frameTicks = 0;
                swayDir = -swayDir;
            }
            long l = computeScale(frameTicks, 65536L);
            // The product is shifted down 32 bits: 16 for the shift applied to fadeAlpha and 16
            // for the 16.16 scale. Example: fadeAlpha 20 with l = 32768 gives 10.
            swayOffset = (int)(((long)fadeAlpha << 16) * l >> 16 >> 16);
            // Mirrors the offset on the way back, so the sway swings between 0 and fadeAlpha
            // instead of jumping back to 0 when swayDir flips.
            if (swayDir < 0) swayOffset = fadeAlpha - swayOffset;
            anchorY = swayBaseX + swayOffset;
            targetY2 = swayBaseY + swayOffset;
        }
    }

    private static void resetMotion() {
        elapsed = 0;
        flashCount = 0;
        drawFlag = false;
        gameOver2 = false;
    }

    /**
     * Must run after resetAnchor. Rebasing by the current swayOffset makes the next updateMotion
     * give the same anchorY and targetY2, so the sway does not jump.
     */
    private static void restoreAnchor() {
        resetAnchor();
        if (drawFlag) {
            swayBaseX = anchorY - swayOffset;
            swayBaseY = targetY2 - swayOffset;
        }
    }

    private static void resetAnchor() {
        clearCount = 0;
        anchorX = playerPos[0];
        anchorY = playerPos[1];
    }

    private static void interpolatePosition() {
        // When flashCount is 0 (after resetMotion), this always takes the else branch and the
        // anchor just follows the player.
        if (clearCount < flashCount) {
            // 16.16 fixed-point interpolation towards the target
            long l = computeScale((long)clearCount, (long)flashCount);
            playerPos[0] = anchorX + (int)(((long)targetX2 - anchorX << 16) * l >> 16 >> 16);
            playerPos[1] = anchorY + (int)(((long)targetY2 - anchorY << 16) * l >> 16 >> 16);
        } else {
            anchorX = playerPos[0];
            anchorY = playerPos[1];
        }
    }

    private static void updateBlink() {
        if (elapsed > 2000) {
            animFrame++;
            // Blink period by elapsed time: 8 frames for 2001–3000, 5 for 3001–4000 and 2 for
            // 4001–5000. Since 3x+2 is never 0, the modulo below cannot divide by zero. From 6000
            // on, i is negative and blink stays true.
            int i = 3 * (5 * (5000 - elapsed) / 5000) + 2;
            // Blink is on for the second half of each period, e.g. frames 4–7 of every 8.
            blink = (animFrame % i >= i >> 1);
        }
    }

    /**
     * Keeps a 40-slot ring of trail offsets. Each step's movement is stored as last minus current,
     * clamped to ±1 in x and ±2 in y. The newest slot holds only this step, and the other 39 slots
     * add it too, so every slot holds the summed offset back to where the player was when that
     * slot was written.
     */
    private static void recordHistory() {
        int i2 = 0;
        int i3 = 0;
        if ((i2 = (lastPlayerX - playerPos[0])) > 1) i2 = 1;
        if (i2 < -1) i2 = -1;
        if ((i3 = (lastPlayerY - playerPos[1])) > 2) i3 = 2;
        if (i3 < -2) i3 = -2;
        histIndex = (histIndex + 1) % 40;
        histX[histIndex] = i2;
        histY[histIndex] = i3;
        for (int j = 1; j < 40; j++) {
            int k = (histIndex + j) % 40;
            histX[k] += i2;
            histY[k] += i3;
        }
        lastPlayerX = playerPos[0];
        lastPlayerY = playerPos[1];
    }

    /**
     * Delay 0 gives the newest slot and 1 the one before it. The +40 keeps the index non-negative
     * for delays up to 40, and delays of 40 or more wrap round. Example: two steps of +3 in x each
     * clamp to -1, so getHistoryX(1) is playerPos[0] - 2, not - 6.
     */
    private static int getHistoryX(final int delay) {
        final int i = ((histIndex + 40) - delay) % 40;
        return playerPos[0] + histX[i];
    }

    private static int getHistoryY(final int delay) {
        final int i = ((histIndex + 40) - delay) % 40;
        return playerPos[1] + histY[i];
    }

    private static void checkCollisions(final int width, int height, int damage) {
        // Runs before the hit box fields are compared below.
        isPointerInside(2, touchX, cameraY2);
        int i = width >> 1;
        for (int k = 0; k < 3; k++) {
            if (enemyKinds[k] == -1) continue;
            int left = enemyX[k] - i;
            int right = left + width;
            int top = enemyY[k] - height;
            // The enemy box is centred on enemyX and reaches height upward from enemyY. Strict
            // comparisons mean boxes that only touch do not hit. With an odd width, e.g. 7, the
            // box spans x-3 to x+4.
            if (hitLeft2 < right && hitRight2 > left && hitTop2 < enemyY[k] && hitBottom2 > top) {
                // Damage scales with difficulty, so difficulty 0 deals 0.
                takeDamage(damage * difficulty, fixedX - enemyX[k]);
            }
        }
    }

    private static void resetObject(int index) {
        enemyTimer[index] = 0;
        startX[index] = enemyX[index];
        startY[index] = enemyY[index];
    }

    private static void stepObject(int index) {
        if (enemyTimer[index] < enemyLimit[index]) {
            long l = computeScale((long)enemyTimer[index], (long)enemyLimit[index]);
            enemyX[index] = startX[index] + (int)(((long)endX[index] - startX[index] << 16) * l >> 16 >> 16);
            enemyY[index] = startY[index] + (int)(((long)endY[index] - startY[index] << 16) * l >> 16 >> 16);
        } else {
            startX[index] = enemyX[index];
            startY[index] = enemyY[index];
        }
    }

    private static void scheduleObjects(int count) {
        for (int j = 0; j < count; j++) {
            // Timers start 200 apart: 0, 200, 400 and so on. A count of 0 adds none.
            addTimer(j * 200);
        }
    }

    private static void showMessage(final String keyboardMessage, final String otherMessage) {
        // Shows at most once per 60000 of boostTimer2, which updateMotion counts down, and only
        // for keyboard input or while bonusActive2 is set.
        if (boostTimer2 < 0 && (isKeyboard || bonusActive2)) {
            nextScreen = 8;
            loseChoice = 0;
            boostTimer2 = 60000;
            messageText = isKeyboard ? keyboardMessage : otherMessage;
        }
    }

    private static void loadMenus() {
        menuLabels = new String[]{getString(27), getString(28), getString(26), getString(19), getString(25), getString(29)};

        // per image frame: background colour, alignment, label index, label colour
        menuStyles = new int[]{
            -7838004, 1, 0, -7838004,
            -7838004, 0, 1, -7838004,
            -17664, 1, 2, -17664,
            -5596690, 1, 3, -5596690,
            -10031429, 1, 4, -10031429,
            -6715154, 1, 5, -6715154,
            -7838004, 2, -1, -16777216
        };

        // per page: image set, frame, text
        menuActions = new int[]{
            0, 0, 0,
            0, 2, 1,
            0, 2, 2,
            0, 1, 3,
            0, 2, 4,
            0, 2, 5,
            0, 0, 6,
            1, 0, 7,
            1, 0, 8,
            0, 1, 9,
            1, 0, 10,
            1, 1, 11,
            0, 1, 12,
            1, 1, 13,
            1, 2, 14,
            0, 0, 15,
            1, 2, 16,
            0, 2, 17,
            1, 2, 18,
            1, 0, 19,
            1, 1, 20,
            0, 2, 21,
            2, 0, 22
        };

        imageSets = new SpriteSheet[3];
        try {
            Engine.openArchive("/b.mbf");
            // Loads only the image sets used by the pages from exitState to exitState + iconY2 -
            // 1, each at most once.
            for (int k = exitState; k < exitState + iconY2; k++) {
                switch (menuActions[k * 3 + 0]) {
                    case 0 -> {
                        if (imageSets[0] == null)
                            imageSets[0] = loadSprite(113, null, null, true, false);
                    }
                    case 1 -> {
                        if (imageSets[1] == null)
                            imageSets[1] = loadSprite(114, null, null, true, false);
                    }
                    case 2 -> {
                        if (imageSets[2] == null)
                            imageSets[2] = loadSprite(115, null, null, true, false);
                    }
                }
            }
            Engine.closeArchive();
        } catch (IOException ignored) {}

        menuPage2 = 0;
        // Needs the image sets loaded above, since it reads their frame heights.
        showMenu2();
        Engine.playTune(3);
        menuDone = false;
    }

    private static void showMenu2() {
        setViewport(0);
        clearPageData();
        String[] lines = null;
        int i = (exitState + menuPage2) * 3;
        int j = screenWidth - 30;

        switch (menuActions[i + 2]) {
            case 0 -> {
                lines = wrapText(getString(34), j);
            }
            case 1 -> {
                lines = wrapText(getString(30), j);
            }
            case 2 -> {
                lines = wrapText(getString(31), j);
            }
            case 3 -> {
                lines = wrapText(getString(35), j);
            }
            case 4 -> {
                lines = wrapText(getString(32) + " " + getString(33), j);
            }
            case 5 -> {
                String str = getString(36).replace('%', indexToChar(5));
                lines = wrapText(str, j);
            }
            case 6 -> {
                lines = wrapText(getString(37), j);
            }
            case 7 -> {
                String str = getString(38).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, j);
            }
            case 8 -> {
                lines = wrapText(getString(39), j);
            }
            case 9 -> {
                lines = wrapText(getString(41), j);
            }
            case 10 -> {
                lines = wrapText(getString(40), j);
            }
            case 11 -> {
                String str = getString(42).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, j);
            }
            case 12 -> {
                lines = wrapText(getString(44), j);
            }
            case 13 -> {
                lines = wrapText(getString(43), j);
            }
            case 14 -> {
                String str = getString(47).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, j);
            }
            case 15 -> {
                lines = wrapText(getString(46), j);
            }
            case 16 -> {
                lines = wrapText(getString(48), j);
            }
            case 17 -> {
                lines = wrapText(getString(45), j);
            }
            case 18 -> {
                lines = wrapText(getString(23), j);
            }
            case 19 -> {
                lines = wrapText(getString(20), j);
            }
            case 20 -> {
                lines = wrapText(getString(21), j);
            }
            case 21 -> {
                lines = wrapText(getString(22), j);
            }
            case 22 -> {
                // completion percentage from the collected upgrades
                int k = 0;
                for (int m = 5; m <= 9; m++) {
                    // Sums five 2-bit fields, bits 10 to 19 of bonusBits, each 0 to 3.
                    k += bonusBits >>> (m << 1) & 3;
                }
                // Each full 6553600 above 19660800 counts as one, e.g. 26214400 gives 1.
                int upgrades = (bonusB - 19660800) / 6553600 + (bonusA - 19660800) / 6553600;
                int extra = ((maxScroll & 0x4000) != 0) ? 3 : 0;
                // Example: k = 2, one upgrade and bit 0x4000 set gives 6 + 1 + 3 + 62 = 72%.
                lines = wrapText(getString(24) + " " + (k * 3 + upgrades * 1 + extra + 62) + "%", j);
            }
        }
        int k1 = 20;
        int l = imageSets[menuActions[i + 0]].getHeight(menuActions[i + 1]);
        // The text starts below the header image plus 70 pixels. It moves down a line when a label
        // is drawn, or up 32 when there is none.
        int i1 = l + 64 + 4 + 2;
        int j1 = 4 * (menuActions[i + 0] * 3 + menuActions[i + 1]);
        if (menuStyles[j1 + 2] != -1) {
            i1 += lineHeight;
        } else {
            k1 = 3;
            i1 -= 32;
        }
        int[] cmds = new int[lines.length * 2];
        for (int j2 = 0; j2 < lines.length; j2++) {
            cmds[j2 << 1] = 0;
            cmds[(j2 << 1) + 1] = j2;
        }

        // The x of 15 with a width of screenWidth - 30 leaves a 15-pixel margin on each side.
        showTextMenu(lines, cmds, null, 15, i1, j, screenHeight - i1, 1, -1, 0, 0, 0, 0, k1);
    }

    private static void handleMenuInput2() {
        // menuDone makes the tune switch happen only once, when the last page's text is exhausted.
        if (!menuDone && !hasMoreLines() && menuPage2 + 1 == iconY2) {
            menuDone = true;
            Engine.stopTune();
            Engine.playTune(0);
        }
        if (Engine.lastKey == 3 || Engine.lastKey == 0 || (Engine.keyMask & 0x20040) != 0) {
            // Turns the page only when the current text has no more lines. Otherwise it lays out
            // the next portion of the same page.
            if (!hasMoreLines()) {
                if (menuPage2 + 1 == iconY2) {
                    // The last page leaves to screen 14 when exitState is 18, otherwise to screen
                    // 21.
                    if (exitState == 18) {
                        nextScreen = 14;
                    } else {
                        nextScreen = 21;
                    }
                } else {
                    menuPage2++;
                    showMenu2();
                }
            } else {
                layoutPage();
            }
        }
    }

    private static void drawMenu() {
        fillViewport(0, -13430426);
        int i = (exitState + menuPage2) * 3;
        int k = 4 * (menuActions[i + 0] * 3 + menuActions[i + 1]);
        int m = imageSets[menuActions[i + 0]].getHeight(menuActions[i + 1]);
        Engine.graphics.setColor(-154);
        Engine.graphics.fillRect(0, 32, screenWidth, 2);
        Engine.graphics.setColor(menuStyles[k + 0]);
        Engine.graphics.fillRect(0, 35, screenWidth, m);
        // Anchors 20, 24 and 17 are the MIDP Graphics TOP|LEFT, TOP|RIGHT and TOP|HCENTER values.
        if (menuStyles[k + 1] == 0)
            drawSprite(imageSets[menuActions[i + 0]], menuActions[i + 1], 0, 35, 20);
        else if (menuStyles[k + 1] == 1)
            drawSprite(imageSets[menuActions[i + 0]], menuActions[i + 1], screenWidth, 35, 24);
        else
            drawSprite(imageSets[menuActions[i + 0]], menuActions[i + 1], screenWidth >> 1, 35, 17);
        int n = 35 + (m + 1);
        Engine.graphics.setColor(-154);
        Engine.graphics.fillRect(0, n, screenWidth, 2);
        n += 34;
        if (menuStyles[k + 2] != -1) {
            Engine.graphics.setColor(menuStyles[k + 3]);
            drawTextWithShadow(menuLabels[menuStyles[k + 2]], 0, 0, screenWidth >> 4, n, 20);
        }
        drawPageText();
    }

    /**
     * After this, showMenu2 and drawMenu need loadMenus to run first.
     */
    private static void unloadMenus() {
        clearPageData();
        for (int j = 0; j < imageSets.length; j++) {
            imageSets[j] = null;
        }
        imageSets = null;
        menuActions = null;
        menuStyles = null;
        menuLabels = null;
    }

    private static void showStartMenu() {
        setViewport(0);
        String[] lines;
        int[] commands;
        String version = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
        String vendor = BaseCanvas.midlet.getAppProperty("MIDlet-Vendor");
        // The longer layout is used only when both application properties exist. Each command pair
        // refers to a line by its index.
        if (version != null && vendor != null) {
            lines = new String[]{
                getString(67), getString(69), getString(70),
                getString(71) + " " + BaseCanvas.midlet.getAppProperty("MIDlet-Version") + '\n', getString(72), getString(73),
                "\n" + getString(74) + "\n",
                getString(75),
                BaseCanvas.midlet.getAppProperty("MIDlet-Vendor") + '.' + '\n' + getString(76),
                getString(77), getString(68)
            };
            commands = new int[]{
                2, 0,
                0, 1,
                0, 2,
                0, 3,
                1, 4,
                0, 5,
                0, 6,
                1, 7,
                0, 8,
                2, 0,
                0, 9,
                0, 10
            };
        } else {
            lines = new String[]{
                getString(67), getString(69), getString(70) + " \n", getString(72), getString(73), "\n" + getString(74) + "\n", getString(77), getString(68)
            };
            commands = new int[]{
                2, 0,
                0, 1,
                0, 2,
                1, 3,
                0, 4,
                0, 5,
                2, 0,
                0, 6,
                0, 7
            };
        }
        
        showTextMenu(lines, commands, null, 0, 0, screenWidth, screenHeight - font.getHeight(0), 0, -1, -8926, -1, 0, 0, 3);
        if (currentScreen == 18) Engine.playTune(1);
        // Sounds are loaded here only once per saved game, because hasSavedGame is cleared
        // afterwards.
        if (currentScreen != 18 && hasSavedGame) {
            loadSounds();
            setPendingPosition(soundIds[3], -1);
            hasSavedGame = false;
        }
    }

    private static void handleLinkLoss() {
        if (!hasMoreLines()) nextScreen = 18;

        if ((Engine.lastKey == 1 || (Engine.keyMask & 2) != 0)) nextScreen = 18;  
    }

    private static void updateScene() {
        if (nextScreen < 0) {
            drawBackground();
            drawPageText();
        }
    }

    private static void clearMenuCache() {
        clearPageData();
    }

    private static void showTextMenu(final String[] texts, int[] commands, 
        final SpriteSheet image, final int x, final int y, final int width, 
        final int height, final int align, final int firstColor, 
        final int secondColor, final int thirdColor, final int padX, 
        final int padY, final int flags) {
        
        isCentered = defaultSound;
        currentHeader = null;

        colorTable = new int[3];
        colorTable[0] = firstColor;
        colorTable[1] = secondColor;
        colorTable[2] = thirdColor;

        alignFlags = flags;
        menuPadX = padX;
        menuPadY = padY;
        commandOffset = 0;
        menuHover = 0;
        menuRowWidths = new int[30];
        drawX = x;
        drawY = y;
        fontHeight = width;
        titleHeight = height;

        // With no commands given, each text gets the pair (0, index).
        if (commands == null) {
            commands = new int[texts.length * 2];
            for (int k = 0; k < texts.length; k++) {
                commands[k * 2] = 0;
                commands[k * 2 + 1] = k;
            }
        }
        commandCodes = commands;

        imageFont = image;
        menuTexts = texts;
        pageLines = new String[texts.length][];
        menuStyle2 = align;
        menuTop = 0;
        // Runs last because it reads every field set above.
        layoutPage();
        loadDataFile();
    }
}
