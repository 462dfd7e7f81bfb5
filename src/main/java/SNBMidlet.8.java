public final class SNBMidlet extends GameBase {
    public static long elapsedTime;
    public static int nextScreen = -1;
    public static int inputFlags;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    public static final byte[] areaTable = {7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};
    public static short[] charCodes;
    public static short[] cellData;
    public static byte[] cellTypes;
    public static int areaIndex;
    public static int counter;
    public static short difficulty;
    public static int lives;
    public static int[] highScores;
    public static int[] gridSlots;
    public static int scrollX;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int cameraX;
    public static int cameraY3;
    public static int boundsHeight;
    public static boolean bonusActive;
    public static int cursorY;
    public static int bonusTimer;
    public static int bonusLimit;
    public static int gameStep;
    public static int cooldown;
    public static int touchX;
    public static int cameraY2;
    public static int fixedX;
    public static int lastItem;
    public static int comboCount;
    public static int dragY;
    public static int bonusA;
    public static int fuel;
    public static int bonusB;
    public static int bonusBits;
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom2;
    public static int[] objectList;
    public static int hitLeft4;
    public static int hitRight4;
    public static int hitTop4;
    public static int hitBottom4;
    public static boolean needsRedraw;
    private static SpriteSheet hudSheet;
    private static boolean hudDirty;
    private static int[] lastStateCache;
    /**
     * Coin cost per object kind, indexed by kinds 0..12.
     */
    public static final int[] costTable = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 3};
    public static SpriteSheet levelSheet;
    public static Animation backgroundAnim;
    public static Animation iconAnim;
    public static Animation tankAnim;
    public static Animation shotAnim;
    public static int backgroundFrame;
    public static int currentFrame;
    public static int lifeCount;
    public static int coinCount2;
    public static int heartCount;
    public static int bonusTimer2;
    public static int ammoCount2;
    public static int ammoCount3;
    public static int labelY1;
    public static int buffCount;
    public static int labelY2;
    public static int debuffCount;
    public static int ammoSlot;
    public static int iconX;
    public static int iconY;
    public static int barX;
    public static int barY;
    public static int targetX;
    public static int targetY;
    public static int markerY;
    public static int bossCount;
    public static int[] rectIndex;
    public static int hazardTimer;
    public static int blinkTimer;
    public static int flashTimer;
    public static int buttonStyle;
    public static SpriteSheet hudScreen;
    public static Animation bodyAnim;
    public static Animation hudIconB;
    public static Animation hudIconC;
    public static Animation fallAnim;
    public static Animation bounceAnim;
    public static Animation moveAnim;
    public static int moveTimer;
    public static int bossFrame;
    public static boolean flipped;
    public static int offsetX;
    public static int offsetY;
    public static int spawnX;
    public static int originX;
    public static int rightY;
    public static int bodyX;
    public static int bodyY;
    public static int helperCount;
    public static SpriteSheet enemySheet;
    public static Animation enemyAnim;
    public static int stage;
    public static int[] playerPos;
    public static int anchorY;
    public static int targetX2;
    public static int targetY2;
    public static int clearCount;
    public static int flashCount;
    public static int elapsed;
    public static int coins;
    public static int frameTicks;
    public static boolean drawFlag;
    public static int fadeAlpha;
    public static boolean bonusTaken;
    public static boolean blink;
    public static boolean gameOver2;
    public static boolean facingLeft;
    public static int boostTimer;
    public static int checkpoints;
    public static int[] enemyKinds;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyFrame;
    public static boolean isKeyboard;
    public static boolean bonusActive2;
    public static int boostTimer2;
    public static int loseChoice;
    public static String messageText;

    private static void paintHud() {
        setViewport(1);
        // A redraw request from outside is folded into hudDirty and cleared at once, so the static
        // part repaints once per request. The bars below are repainted on every call either way.
        hudDirty |= needsRedraw;
        needsRedraw = false;
        if (hudDirty) {
            Renderer.graphics.setColor(0xff000000);
            Renderer.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(hudSheet, 15, centerX, 0, 24);
            drawSprite(hudSheet, 16, centerX, 0, 20);
            drawSprite(hudSheet, 0, centerX - 16, 21, 24);
            drawSprite(hudSheet, 1, centerX + 16, 21, 20);
            int[] xs = {centerX - 79, centerX - 46, centerX + 46, centerX + 79};
            for (int j = 0; j < xs.length; j++) {
                int h = 20;
                if (xs[j] < centerX) {
                    h = 24;
                }
                // Field j sits in bits 20+2j and 21+2j because the shift count is (j + 10) << 1;
                // for j = 3 that is bits 26 and 27. Any nonzero field shows sprite 2 + j.
                if ((bonusBits & (3 << (j + 10 << 1))) != 0) {
                    drawSprite(hudSheet, 2 + j, xs[j], 4, h);
                }
            }
            int[] xs1 = {centerX - 95, centerX - 95 + 24, centerX - 62, centerX - 62 + 24, centerX + 62 - 24, centerX + 62, centerX + 95 - 24, centerX + 95};
            for (int j = 0; j < xs1.length; j++) {
                int h = 20;
                if (xs1[j] < centerX) {
                    h = 24;
                }
                int bits;
                // Slots share 2-bit fields in pairs, starting at bit 10 + 2*(j / 2): slots 0 and 1
                // read bits 10-11, and slots 6 and 7 read bits 16-17. A field value of 1 shows
                // only the even slot of the pair; 2 or 3 shows both.
                int pair = (bits = bonusBits >> (j / 2 + 5) * 2) & 3;
                if (j % 2 == 0 && pair > 0 || j % 2 != 0 && pair > 1) {
                    drawSprite(hudSheet, 6 + (j >> 1), xs1[j], 14, h);
                }
            }
            if (lastItem != -1) {
                drawSprite(hudSheet, 10 + lastItem, centerX, 19, 3);
            }
            hudDirty = false;
        }
        int zero = 0;
        // Bar widths: 16.16 fixed-point values rounded and scaled to 78 pixels per 700 units
        int fuelW = (fuel + 32768 >> 16) * 78 / 700;
        int bonusBW = (bonusB + 32768 >> 16) * 78 / 700;
        int dragW = (dragY + 32768 >> 16) * 78 / 700;
        int bonusAW = (bonusA + 32768 >> 16) * 78 / 700;
        Renderer.graphics.setColor(-10072983);
        Renderer.graphics.fillRect(centerX + 32, 23, bonusAW, 6);
        Renderer.graphics.setColor(-1933063);
        Renderer.graphics.fillRect(centerX + 32, 23, dragW, 6);
        Renderer.graphics.setColor(-7653702);
        Renderer.graphics.drawLine(centerX + 32, 23, centerX + 32 - 1 + dragW, 23);
        Renderer.graphics.setColor(-10072983);
        // Left-hand bars end at centerX - 32 and grow leftward; right-hand bars start at centerX +
        // 32 and grow rightward. Each back bar is filled before the bar drawn over it.
        Renderer.graphics.fillRect(centerX - 32 - bonusBW, 23, bonusBW, 6);
        Renderer.graphics.setColor(-6030328);
        Renderer.graphics.fillRect(centerX - 32 - fuelW, 23, fuelW, 6);
        Renderer.graphics.setColor(-10245364);
        Renderer.graphics.drawLine(centerX - 32 - fuelW, 23, centerX - 32 - 1, 23);
    }

    private static void clearHudCache() {
        hudSheet = null;
        lastStateCache = null;
    }

    private static void updateHudDirty() {
        // lastStateCache needs at least two entries and must not be null, so this must not run
        // after clearHudCache until it is reassigned. Only bonusBits and lastItem are tracked
        // because they are the only state the static HUD part reads.
        if (lastStateCache[0] != bonusBits || lastStateCache[1] != lastItem) {
            hudDirty = true;
            lastStateCache[0] = bonusBits;
            lastStateCache[1] = lastItem;
        }
    }

    private static void resetGame() {
        startGame(256, 208, 8);
        backgroundFrame = 1;
        lifeCount = 1;
        facingLeft = true;
        setState(4);
        // Set after setState(4), which would otherwise leave flashCount at 262144; 131072 is 2.0
        // in 16.16.
        flashCount = 131072;
        bonusTimer2 = 0;
        heartCount = 0;
        ammoCount2 = 0;
    }

    private static void drawScene() {
        if (blink) {
            return;
        }
        int px = playerPos[0] - cameraX;
        int py = playerPos[1] - cameraY3;
        int shiftX = boostTimer > 0 ? px + frameCounter % 3 - 1 : px;
        drawSprite(levelSheet, 16, shiftX + 1, 320 - cameraY3, 10);
        drawSprite(levelSheet, 16 + (levelSheet.frameCount >> 1), px, 320 - cameraY3, 6);
        drawSprite(levelSheet, 5, barX - cameraX, barY - cameraY3, 24);
        drawSprite(levelSheet, 4, iconX - cameraX - (levelSheet.frameWidth(3) >> 1), iconY - cameraY3, 24);
        drawSprite(levelSheet, 4 + (levelSheet.frameCount >> 1), iconX - cameraX + (levelSheet.frameWidth(3) >> 1), iconY - cameraY3, 20);
        drawSprite(levelSheet, 3, ammoCount3 - cameraX, labelY1 - cameraY3, 24);
        drawSprite(levelSheet, 3 + (levelSheet.frameCount >> 1), ammoCount3 - cameraX, labelY1 - cameraY3, 20);
        drawSprite(levelSheet, 2, buffCount - cameraX, labelY2 - cameraY3, 20);
        drawSprite(levelSheet, 2 + (levelSheet.frameCount >> 1), debuffCount - cameraX, ammoSlot - cameraY3, 24);
        drawSprite(levelSheet, 1, targetX - cameraX, targetY - cameraY3, 24);
        drawSprite(levelSheet, 1 + (levelSheet.frameCount >> 1), targetX - cameraX, targetY - cameraY3, 20);
        if (stage == 3 || stage == 11) {
            int halfH = levelSheet.frameHeight(0) >> 1;
            Renderer.graphics.setColor(-13391105);
            Renderer.graphics.fillRect(px - 8, py - halfH, 17, 320 - playerPos[1] + halfH);
            int halfWidth = randomInRange(4, 7);
            Renderer.graphics.setColor(-2228225);
            Renderer.graphics.fillRect(px - halfWidth, py - halfH, (halfWidth << 1) + 1, 320 - playerPos[1] + halfH);
            tankAnim.draw(lifeCount, levelSheet, px, py, 0);
            shotAnim.draw(lifeCount, levelSheet, px, 320 - cameraY3, 0);
        }
        backgroundAnim.draw(backgroundFrame, levelSheet, shiftX + 1, py - levelSheet.frameHeight(0), 4);
        backgroundAnim.draw(backgroundFrame, levelSheet, shiftX, py - levelSheet.frameHeight(0), 0);
        if (bonusTimer2 == 0) {
            Animation anim;
            int animId;
            if (inputFlags % 1200 < 150) {
                anim = SNBMidlet.iconAnim;
                animId = 4;
            } else {
                anim = SNBMidlet.iconAnim;
                animId = heartCount;
            }
            currentFrame = anim.firstFrame(animId);
            SNBMidlet.iconAnim.draw(currentFrame, levelSheet, shiftX + 1, py, 4);
            SNBMidlet.iconAnim.draw(currentFrame, levelSheet, shiftX, py, 0);
        }
    }

    private static void releaseLevelAssets() {
        releaseArrays();
        levelSheet = null;
        backgroundAnim = null;
        iconAnim = null;
        tankAnim = null;
        shotAnim = null;
    }

    private static void updateGame2() {
        updateMotion();
        showMessage(getString(79), getString(80));
        backgroundFrame = stage == 1 ? backgroundAnim.advance(backgroundFrame, frameDelta) : 1;
        if (stage == 3 || stage == 11) {
            lifeCount = tankAnim.advance(lifeCount, frameDelta);
        }
        if (0 == bonusTimer2) {
            checkObjectCollisions();
        }
        checkHit();
        aimAtPointer();
        // The first time coins drop below zero there is a single refill: 6 coins, or 9 on
        // difficulty 2, and state 5. Any later time goes to state 12, which this test then skips.
        // The switch below already sees the new stage in this same call.
        if (coins < 0 && stage != 12) {
            int next;
            if (bonusTimer2 == 0) {
                bonusTimer2 = 1;
                coins = 6;
                if (difficulty == 2) {
                    coins += 3;
                }
                next = 5;
            } else {
                next = 12;
            }
            setState(next);
        }
        int next;
        // Without input the stages loop 4 -> 0 -> 2 -> 1 -> 3 -> 4. Each pass through 3 cycles
        // heartCount through 0..3.
        switch (stage) {
            case 0:
                if (elapsed > 1000) {
                    next = 2;
                    setState(next);
                }
                break;
            case 1:
                if (elapsed > 1000) {
                    next = 3;
                    setState(next);
                }
                break;
            case 2:
                if (clearCount > flashCount) {
                    coinCount2++;
                    if (coinCount2 == 1) {
                        flashCount = 65536;
                        targetY2 = 288;
                    } else if (coinCount2 == 2) {
                        flashCount = 98304;
                        targetY2 = 160;
                    } else {
                        setState(1);
                    }
                    resetAnchor();
                }
                break;
            case 3:
                if (clearCount >= flashCount) {
                    setState(4);
                    heartCount = (heartCount + 1) % 4;
                }
                break;
            case 4:
                if (clearCount >= flashCount) {
                    facingLeft = !facingLeft;
                    targetY2 = 208;
                    flashCount = 262144;
                    targetX2 = !facingLeft ? 40 : 408;
                    if (8000 - elapsed < 4000) {
                        int timeLeft;
                        // flashCount holds seconds in 16.16 fixed point. For example, 3000 ms left
                        // gives (3000 << 16) / 1000 = 196608, which is 3.0.
                        flashCount = ((timeLeft = 8000 - elapsed) << 16) / 1000;
                        // The distance is scaled by the time left out of 8000. With the player at
                        // 224, a destination of 408 and 2000 ms left, the target becomes 224 + 184
                        // * 2000 / 8000 = 270.
                        targetX2 = playerPos[0] + (targetX2 - playerPos[0]) * timeLeft / 8000;
                    }
                    resetAnchor();
                }
                if (elapsed > 8000) {
                    next = 0;
                    setState(next);
                }
                break;
            case 5:
                if (elapsed > 1000) {
                    next = 6;
                    setState(next);
                }
                break;
            case 6:
                // Fires once the pointer is on the other side of the player from where it was when
                // stage 6 was entered. setState(6) sets facingLeft from that side.
                if (!facingLeft && touchX > playerPos[0] || facingLeft && touchX < playerPos[0]) {
                    next = 7;
                    setState(next);
                }
                break;
            case 7:
                // Hands over at half the move's duration, not at its end.
                if (clearCount >= flashCount >> 1) {
                    bonusTimer = 2000;
                    bonusLimit = 13;
                    next = 8;
                    setState(next);
                }
                break;
            case 8:
                if (elapsed > 1500) {
                    next = 9;
                    setState(next);
                    break;
                }
                // For the last 750 ms of the 1500 ms wait, the height jitters by -1, 0 or +1
                // around anchorY.
                if (1500 - elapsed < 750) {
                    playerPos[1] = anchorY + frameCounter % 3 - 1;
                }
                break;
            case 9:
                if (clearCount >= flashCount) {
                    // ammoCount2 is set to 3 only by a hit during stage 8. Stages 10 and 11 then
                    // repeat, decrementing it each time, until it reaches zero.
                    next = ammoCount2 > 0 ? 10 : 6;
                    setState(next);
                }
                break;
            case 10:
                if (clearCount >= flashCount) {
                    next = 11;
                    setState(next);
                }
                break;
            case 11:
                if (elapsed > 500) {
                    ammoCount2--;
                    if (ammoCount2 > 0) {
                        next = 10;
                        setState(next);
                        break;
                    }
                    next = 6;
                    setState(next);
                }
                break;
            case 12:
                addEffect(2, playerPos[0] + randomInRange(-levelSheet.frameWidth(0), levelSheet.frameWidth(0)), playerPos[1] + randomInRange(-levelSheet.frameHeight(0), 0), 0);
                updateBlink();
                if (elapsed > 5000) {
                    blink = true;
                    onStageFinished();
                }
                break;
        }
        layoutScene();
    }

    /**
     * resetMotion runs before the new targets are set, and restoreAnchor after them. Stages 0, 8,
     * 11 and 12 set no case here, so they keep the previous flashCount, targetX2 and targetY2.
     */
    private static void setState(int newStage) {
        resetMotion();
        SNBMidlet.stage = newStage;
        coinCount2 = 0;
        int next;
        int value;
        switch (SNBMidlet.stage) {
            case 1:
                gameOver2 = true;
                break;
            case 2:
                flashCount = 32768;
                targetY2 = 192;
                targetX2 = playerPos[0];
                break;
            case 3: {
                // 144179 is about 2.2 in 16.16. The target moves 170 toward the pointer's side and
                // is clamped to 40..408.
                flashCount = 144179;
                boolean facing;
                if (touchX < playerPos[0]) {
                    targetX2 = playerPos[0] - 170;
                    facing = true;
                } else {
                    targetX2 = playerPos[0] + 170;
                    facing = false;
                }
                facingLeft = facing;
                if (targetX2 < 40) {
                    targetX2 = 40;
                }
                if (targetX2 > 408) {
                    targetX2 = 408;
                }
                next = 208;
                targetY2 = next;
                break;
            }
            case 4:
                flashCount = 262144;
                targetY2 = 208;
                targetX2 = !facingLeft ? 40 : 408;
                drawFlag = true;
                fadeAlpha = 32;
                break;
            case 5:
                flashCount = 65536;
                targetY2 = 208;
                targetX2 = playerPos[0];
                break;
            case 6: {
                flashCount = 196608;
                targetY2 = 208;
                boolean facing;
                if (touchX < playerPos[0]) {
                    targetX2 = 40;
                    facing = false;
                } else {
                    targetX2 = 408;
                    facing = true;
                }
                facingLeft = facing;
                drawFlag = true;
                fadeAlpha = 32;
                break;
            }
            case 7:
                flashCount = 78642;
                targetX2 = playerPos[0];
                // Reflects the player's height about the ground line at 320; a player at 208 gets
                // 432.
                next = 320 + (320 - playerPos[1]);
                targetY2 = next;
                break;
            case 9:
                // 39321 is about 0.6 in 16.16, and 78642 in stage 7 is about 1.2.
                flashCount = 39321;
                value = playerPos[0];
                targetX2 = value;
                next = 208;
                targetY2 = next;
                break;
            case 10:
                flashCount = 39321;
                value = touchX;
                targetX2 = value;
                next = 208;
                targetY2 = next;
                break;
        }
        restoreAnchor();
    }

    private static void checkObjectCollisions() {
        // Objects are stored in records of 7 ints; walk them from the last one
        int index = objectList.length;
        while (true) {
            index -= 7;
            if (index < 0) {
                return;
            }
            int kind;
            if ((kind = objectList[index]) != 1) {
                continue;
            }
            computeSpawnBox(index);
            // The player box is 18 wide, centred on playerPos[0], and spans 183 up from
            // playerPos[1]. Edges that only touch still count here, unlike in checkHit.
            int left = playerPos[0] - 9;
            int top = playerPos[1] - 183;
            if (hitLeft4 <= left + 18 && hitRight4 >= left && hitTop4 <= playerPos[1] && hitBottom4 >= top) {
                int kindNext = objectList[index + 1];
                // The object is removed on any overlap. Coins are charged only when its kind / 3
                // matches heartCount or the kind is 12: kinds 0-2 match heartCount 0, 3-5 match 1,
                // 6-8 match 2 and 9-11 match 3.
                removeSpawn(index, true);
                if (kindNext / 3 != heartCount && kindNext != 12) {
                    continue;
                }
                coins -= costTable[kindNext];
                boostTimer = 700;
                scheduleObjects(2);
                setPendingPosition(soundIds[2], 1);
                isKeyboard = false;
                boostTimer2 = 150000;
            }
        }
    }

    private static void checkHit() {
        if (stage == 12) {
            return;
        }
        if (!isPointerInside(1, touchX, cameraY2)) {
            bonusTaken = false;
            return;
        }
        // bonusTaken allows one hit per entry: it is set on a hit and cleared only when the
        // pointer leaves region 1.
        if (bonusTaken) {
            return;
        }
        int left = playerPos[0] - 9;
        int top = playerPos[1] - 183;
        if (hitLeft2 < left + 18 && hitRight2 > left && hitTop2 < playerPos[1] && hitBottom2 > top) {
            applyEvent(13, 0);
            if (stage == 8) {
                ammoCount2 = 3;
            }
            coins--;
            bonusTaken = true;
            boostTimer = 700;
            scheduleObjects(2);
            setPendingPosition(soundIds[2], 1);
            bonusActive2 = false;
        }
    }

    private static void aimAtPointer() {
        if (stage == 12) {
            return;
        }
        // The result is not used; the test below reads hitLeft2..hitBottom2.
        isPointerInside(2, touchX, cameraY2);
        int left = playerPos[0] - 9;
        int top = playerPos[1] - 183;
        if (hitLeft2 > left + 18 || hitRight2 < left || hitTop2 > playerPos[1] || hitBottom2 < top || bonusTaken) {
            // In stages 3 and 11 a hit that misses the player box still counts if it crosses the
            // band 4 either side of playerPos[0], whatever bonusTaken says.
            if (stage != 3 && stage != 11) {
                return;
            }
            if (hitLeft2 > playerPos[0] + 4 || hitRight2 < playerPos[0] - 4) {
                return;
            }
        }
        // 6553600 is 100.0 in 16.16, so difficulty 2 deals 200.0 and difficulty 0 deals none.
        takeDamage(6553600 * difficulty, fixedX - playerPos[0]);
    }

    private static void layoutScene() {
        // Recorded first so every history read below includes this frame's sample.
        recordHistory();
        ammoCount3 = getHistoryX(5);
        labelY1 = interpolate(320 - levelSheet.frameHeight(3), 288 - levelSheet.frameHeight(3), 2);
        labelY1 -= 32;
        buffCount = getHistoryX(5);
        buffCount -= levelSheet.frameWidth(3) + levelSheet.frameWidth(2) - (levelSheet.frameWidth(2) >> 2);
        labelY2 = interpolate(320 - levelSheet.frameHeight(2) - levelSheet.frameHeight(3), 208 - levelSheet.frameHeight(2) - levelSheet.frameHeight(3), 15);
        labelY2 += 32;
        int y;
        if (bonusTimer2 == 1) {
            // While bonusTimer2 is 1, markerY drops 3 per call to a floor of 15; otherwise it is
            // held at 29. It is used as the history step for ammoSlot.
            markerY -= 3;
            if (markerY < 15) {
                y = 15;
                markerY = y;
            }
        } else {
            y = 29;
            markerY = y;
        }
        debuffCount = getHistoryX(5);
        debuffCount += levelSheet.frameWidth(3) + levelSheet.frameWidth(2) - (levelSheet.frameWidth(2) >> 2);
        ammoSlot = interpolate(320 - levelSheet.frameHeight(2) - levelSheet.frameHeight(3), 208 - levelSheet.frameHeight(2) - levelSheet.frameHeight(3), markerY);
        ammoSlot += 32;
        iconX = getHistoryX(5);
        iconY = interpolate(240 - levelSheet.frameHeight(3), 208 - levelSheet.frameHeight(3), 5);
        barX = getHistoryX(8);
        barX -= levelSheet.frameWidth(3);
        barY = interpolate(304 - levelSheet.frameHeight(3), 272 - levelSheet.frameHeight(3), 3);
        targetX = playerPos[0];
        targetY = getHistoryY(1);
        // Keeps targetY within playerPos[1] - 2 .. playerPos[1] before the final lift of 3.
        if (targetY > playerPos[1]) {
            targetY = playerPos[1];
        }
        if (playerPos[1] - targetY > 2) {
            targetY = playerPos[1] - 2;
        }
        targetY -= 3;
    }

    // Blends between from and to by how far the sampled height lies above the ground line
    private static int interpolate(int from, int to, int steps) {
        // A sample at y = 320 gives from, 240 gives halfway and 160 gives to. Heights above 160 go
        // past to, and below 320 go past from.
        return from + (to - from) * ((320 - getHistoryY(steps)) * 2000 / 160) / 2000;
    }

    private static void buildRectIndex() {
        // bossCount must equal the number of cells typed 200..217, or the writes run past the
        // array. Each record holds 3 ints: flag, cell index and region mask.
        rectIndex = new int[bossCount * 3];
        int k = 0;
        for (int cell = 0; cell < cellTypes.length; cell++) {
            int type;
            // The & 0xFF reads the byte unsigned; without it, types 200..217 are stored as
            // negative bytes and never match.
            if ((type = cellTypes[cell] & 0xFF) >= 200 && type <= 217) {
                int slot = k;
                rectIndex[k++] = 0;
                rectIndex[k++] = cell;
                // Must run after the cell index is stored; it sets the four globals that
                // buildRegionMask reads next.
                loadRect(slot);
                rectIndex[k++] = buildRegionMask(hazardTimer, flashTimer, blinkTimer, buttonStyle);
            }
        }
    }

    private static void clearRects() {
        rectIndex = null;
    }

    private static void loadRect(int slot) {
        // Each cell has 4 shorts. The third and fourth are lengths turned into inclusive ends, so
        // a start of 10 with a length of 5 gives 14.
        int idx = rectIndex[slot + 1] << 2;
        hazardTimer = cellData[idx++];
        blinkTimer = cellData[idx++];
        flashTimer = hazardTimer + cellData[idx++] - 1;
        buttonStyle = blinkTimer + cellData[idx] - 1;
    }

    private static void buildMessage(int slot) {
        // Bit areaIndex of counter suppresses every message for this area.
        if ((counter & (1 << areaIndex)) != 0) {
            return;
        }
        rectIndex[slot] = 1;
        String text = null;
        String built;
        int key;
        switch (cellTypes[rectIndex[slot + 1]] & 0xFF) {
            case 200:
                built = getString(195).replace('%', indexToChar(4)).replace('@', indexToChar(6));
                text = built;
                break;
            case 201:
                built = getString(196).replace('%', indexToChar(1)).replace('@', indexToChar(2)).replace('$', indexToChar(3));
                text = built;
                break;
            case 202:
                key = 197;
                built = getString(key);
                text = built;
                break;
            case 203:
                key = 198;
                built = getString(key);
                text = built;
                break;
            case 204:
                key = 199;
                built = getString(key);
                text = built;
                break;
            case 205:
                built = new StringBuffer().append(getString(200).replace('%', indexToChar(1)).replace('@', indexToChar(2)).replace('$', indexToChar(3))).append(" ").append(getString(201).replace('%', indexToChar(4)).replace('@', indexToChar(6))).toString();
                text = built;
                break;
            case 206:
                key = 202;
                built = getString(key);
                text = built;
                break;
            case 207:
                built = getString(203).replace('%', indexToChar(7)).replace('@', indexToChar(9));
                text = built;
                break;
            case 208:
                built = getString(204).replace('8', indexToChar(8));
                text = built;
                break;
            case 209:
                key = 205;
                built = getString(key);
                text = built;
                break;
            case 210:
                built = getString(206).replace('%', indexToChar(7)).replace('@', indexToChar(9));
                text = built;
                break;
            case 211:
                key = 207;
                built = getString(key);
                text = built;
                break;
            case 212:
                key = 208;
                built = getString(key);
                text = built;
                break;
            case 213:
                key = 209;
                built = getString(key);
                text = built;
                break;
            case 214:
                key = 210;
                built = getString(key);
                text = built;
                break;
            case 215:
                key = 211;
                built = getString(key);
                text = built;
                break;
            case 216:
                key = 212;
                built = getString(key);
                text = built;
                break;
            case 217:
                key = 213;
                built = getString(key);
                text = built;
                break;
        }
        // Every type from 200 to 217 yields text, so text stays null only for other types.
        if (text != null) {
            nextScreen = 8;
            loseChoice = 0;
            messageText = text;
        }
        // After the message, this clears the comboCount bit or the bonusActive flag tied to
        // certain cell types.
        switch (cellTypes[rectIndex[slot + 1]] & 0xFF) {
            case 200:
                comboCount &= ~1;
                return;
            case 201:
                comboCount &= ~0x10;
                return;
            case 205:
                comboCount &= ~0x20;
                return;
            case 208:
                bonusActive = false;
                break;
            case 210:
                comboCount &= ~0x80;
                return;
        }
    }

    private static void resetRectFlags() {
        // Clears the flag at the start of each 3-int record, which buildMessage sets to 1.
        for (int k = 0; k < rectIndex.length; k += 3) {
            rectIndex[k] = 0;
        }
    }

    private static void initPlayer() {
        startGame(256, 208, 5);
        moveTimer = 1;
        bossFrame = 1;
        moveAnim = bodyAnim;
        flipped = false;
        changeStage(0);
        helperCount = 1;
        updatePlayer();
        checkpoints = 5;
    }

    private static void drawPlayer3() {
        if (!blink) {
            int camX = SNBMidlet.cameraX;
            // The shake offset applies only to camX. The player and bounce animations below use
            // cameraX and do not shake.
            if (boostTimer > 0) {
                camX += frameCounter % 3 - 1;
            }
            drawSprite(hudScreen, 4, bodyX - camX + 1, 320 - cameraY3, 10);
            drawSprite(hudScreen, 4 + (hudScreen.frameCount >> 1), bodyX - camX, 320 - cameraY3, 6);
            drawSprite(hudScreen, 3, offsetX - camX, spawnX - cameraY3, 40);
            drawSprite(hudScreen, 3 + (hudScreen.frameCount >> 1), offsetY - camX, spawnX - cameraY3, 36);
            drawSprite(hudScreen, 2, bodyX - camX, bodyY - cameraY3, 24);
            drawSprite(hudScreen, 2 + (hudScreen.frameCount >> 1), bodyX - camX, bodyY - cameraY3, 20);
            for (int j = 0; j < 3; j++) {
                // There are always 3 enemy slots; -1 marks an empty slot, kind 1 is animated, and
                // every other kind draws frame 9.
                if (enemyKinds[j] != -1) {
                    if (enemyKinds[j] == 1) {
                        enemyAnim.draw(enemyFrame[j], enemySheet, enemyX[j] - camX, enemyY[j] - cameraY3, 0);
                    } else {
                        drawSprite(enemySheet, 9, enemyX[j] - camX, enemyY[j] - cameraY3, 33);
                    }
                }
            }
            moveAnim.draw(moveTimer, hudScreen, playerPos[0] - SNBMidlet.cameraX, playerPos[1] - cameraY3, 0);
            moveAnim.draw(moveTimer, hudScreen, playerPos[0] - SNBMidlet.cameraX, playerPos[1] - cameraY3, 4);
            if (stage == 7) {
                bounceAnim.draw(bossFrame, hudScreen, playerPos[0] - SNBMidlet.cameraX, playerPos[1] - cameraY3, 0);
            }
            drawSprite(hudScreen, 0, originX - camX, rightY - cameraY3, 24);
            drawSprite(hudScreen, 0 + (hudScreen.frameCount >> 1), originX - camX, rightY - cameraY3, 20);
        }
    }

    /**
     * Drops these references; the sheets and animations must be reassigned before drawPlayer3 runs
     * again.
     */
    private static void releaseAssets() {
        releaseArrays();
        hudScreen = null;
        bodyAnim = null;
        hudIconB = null;
        hudIconC = null;
        fallAnim = null;
        moveAnim = null;
        enemySheet = null;
        enemyAnim = null;
    }
}
