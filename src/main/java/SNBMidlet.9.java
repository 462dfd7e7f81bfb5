/**
 * All game state is static, and the level and bonus state machines share it. stage picks the
 * branch in each update.
 */
public final class SNBMidlet extends GameMidlet {

    public static int touchX;

    public static int cameraX;
    public static int cameraY3;

    public static boolean soundOn;
    public static int[] highScores;
    public static int[] levelScores;

    public static SpriteSheet hudScreen;
    public static SpriteSheet gameScreen;
    public static SpriteSheet mapScreen;

    public static Animation bodyAnim;
    public static Animation hudIconB;
    public static Animation hudIconC;
    public static Animation fallAnim;
    public static Animation bounceAnim;
    public static Animation moveAnim;

    public static Animation flagAnim;
    public static Animation gameButtonB;
    public static Animation gameButtonD;
    public static Animation fireAnim;
    public static Animation burstAnim;
    public static Animation dustAnim;
    public static Animation gameButtonF;
    public static Animation gameButtonG;

    public static Animation animator;
    public static Animation enemyAnim;

    public static int[] objectList;

    public static int[] enemyKinds;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] endX;
    public static int[] endY;
    public static int[] enemyTimer;
    public static int[] enemyLimit;
    public static int[] enemyFrame;

    public static int fixedX;

    public static int checkpoints;

    public static long elapsedTime;
    public static int[] soundIds;
    public static byte[] recordData;
    public static int level;
    public static short difficulty;
    public static int lives;
    public static int menuIndex;
    public static int score;
    public static int bestScore;
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom2;
    public static int hitLeft4;
    public static int hitRight4;
    public static int hitTop4;
    public static int hitBottom4;
    public static int moveTimer;
    public static int bossFrame;
    public static boolean flipped;
    public static int stage;
    public static int flashCount;
    public static int elapsed;
    public static int coins;
    public static int coinTotal;
    public static boolean dir;
    public static int diff;
    public static int boostTimer2;

    private static void renderLevel() {
        if (blink) return;
        int xPos = playerPos[0] - cameraX;
        int yPos = playerPos[1] - cameraY3;

        int shakeOffset = 0;
        // Cycles through -1, 0 and 1 while frameCounter is non-negative, jittering player and base
        // by one pixel while boostTimer runs.
        if (boostTimer > 0) shakeOffset = (frameCounter % 3) - 1;
        xPos += shakeOffset;

        drawSprite(gameScreen, 30, xPos + 1, 320 - cameraY3, 10);
        // Uses the frame at the same offset in the second half of the sheet: with 64 frames, 30 +
        // 32 = 62.
        drawSprite(gameScreen, 30 + (gameScreen.frameCount >> 1), xPos, 320 - cameraY3, 6);

        if (stage == 3 || stage == 4 || stage == 6 || stage == 7) {
            int h = gameScreen.frameHeight(0);
            Renderer.graphics.setColor(-11180340);
            // These lines run from below the sprite down to floorY in world units, so the camera
            // offsets cancel. When the player is at or below floorY - h, the height is zero or
            // negative and MIDP draws nothing.
            Renderer.graphics.fillRect(xPos - 13, yPos + h, 2, floorY - playerPos[1] - h);
            Renderer.graphics.fillRect(xPos + 11, yPos + h, 2, floorY - playerPos[1] - h);
            gameButtonG.draw(1, gameScreen, xPos, floorY - cameraY3, 0);
        }
        else if (stage == 9 || stage == 10 || stage == 15 || stage == 8) {
        }
        else {
            gameButtonF.draw(roadStep, gameScreen, xPos, layerY - cameraY3, 0);
        }

        if (stage == 9 || stage == 10 || stage == 11 || stage == 12 || stage == 15) {
            int py = goalTop - cameraY3;
            Renderer.graphics.setColor(-11180340);
            Renderer.graphics.fillRect(xPos - 6 - 1, py, 1, baseY - goalTop + gameScreen.frameHeight(3));
            Renderer.graphics.fillRect(xPos + 6 - 1, py, 1, baseY - goalTop + gameScreen.frameHeight(3));

            Renderer.graphics.setColor(0xffaaaaff);
            Renderer.graphics.fillRect(xPos - 17 - 1, py, 2, baseY - goalTop + gameScreen.frameHeight(3));
            Renderer.graphics.fillRect(xPos + 17 - 1 - 1, py, 2, baseY - goalTop + gameScreen.frameHeight(3));

            drawSprite(gameScreen, 5, goalX - cameraX, py, 3);
        }

        gameButtonB.draw(helperTimer, gameScreen, baseX - cameraX + shakeOffset - 1, baseY - cameraY3, 0);

        flagAnim.draw(energyShown, gameScreen, bonusX - cameraX + shakeOffset, bonusY - cameraY3, 0);
        flagAnim.draw(energyShown, gameScreen, bonusX - cameraX + shakeOffset + 1, bonusY - cameraY3, 4);

        dustAnim.draw(dustFrame, gameScreen, xPos, baseY - cameraY3, 0);

        // There are always three slots, so every enemy array must hold at least three entries.
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] != -1) {
                animator.draw(enemyFrame[i], mapScreen, enemyX[i] - cameraX, enemyY[i] - cameraY3, 0);
            }
        }
    }

    private static void releaseMap() {
        // Only map assets are dropped. hudScreen, bodyAnim, the hudIcons, fallAnim, bounceAnim,
        // moveAnim and enemyAnim stay. renderLevel and updateBonusStage use the nulled fields, so
        // those must be set again before either runs.
        releaseArrays();
        gameScreen = null;
        flagAnim = null;
        gameButtonB = null;
        gameButtonD = null;
        burstAnim = null;
        fireAnim = null;
        dustAnim = null;
        gameButtonF = null;
        gameButtonG = null;
        mapScreen = null;
        animator = null;
    }

    private static void updateLevelEnd() {
        // Motion runs first and updatePlayer last, so the derived body points read this frame's
        // stage and elapsed after any transition.
        updateMotion();

        showMessage(getString(90), getString(91));

        // The stage guard keeps stage 14 from being re-entered every frame while coins stay
        // negative.
        if (coins < 0 && stage != 14) changeStage(14);

        collectItems2();
        checkEnemyHit();
        checkGoalReach();
        checkCollisions(28, 26, 1638400);
        updateSlots();

        if (flipped) moveTimer = moveAnim.advance(moveTimer, deltaMs);
        if (stage == 7) bossFrame = bounceAnim.advance(bossFrame, deltaMs);

        switch (stage) {
            case 0:
                if (elapsed > 1000) changeStage(1);
                break;

            case 1:
                // Stage 1 heads away from the touch point (touch on the left gives target 32). It
                // ends once the touch point moves to the other side of the player.
                if ((!facingLeft && touchX > playerPos[0]) || (facingLeft && touchX < playerPos[0])) {
                    changeStage(2);
                }
                break;

            case 2:
                if (clearCount > flashCount) changeStage(3);
                break;

            case 3:
                if (playerPos[1] >= 288) {
                    playerPos[1] = 288;
                    changeStage(4);
                }
                break;

            case 4:
                if (clearCount > flashCount) changeStage(5);
                break;

            case 5:
                if (clearCount > flashCount) changeStage(1);
                break;

            case 6:
                if (elapsed > 1000) changeStage(7);
                break;

            case 7:
                if (elapsed > 3000) changeStage(8);
                break;

            case 8:
                if (elapsed > 1000) changeStage(5);
                break;

            case 9:
                if (elapsed > 400) changeStage(10);
                break;

            case 10:
                if (clearCount > flashCount) changeStage(11);
                break;

            case 11:
                if (clearCount >= flashCount) {
                    checkpoints--;
                    if (checkpoints < 0) {
                        checkpoints = 5;

                        changeStage(0);
                    }
                    else changeStage(12);
                }
                break;

            case 12:
                if (elapsed > 300) changeStage(13);
                break;

            case 13:
                if (elapsed > 300) changeStage(11);
                break;

            case 14:
                int ew = hudScreen.frameWidth(1) << 1;
                int eh = hudScreen.frameHeight(1) << 1;
                addEffect(2, playerPos[0] + randomInRange(-ew, ew), playerPos[1] + randomInRange(-eh, 0), 0);
                updateBlink();
                if (elapsed > 5000) {
                    blink = true;
                    beginLevel();
                }
                break;
        }

        updatePlayer();
    }

    private static void changeStage(int newStage) {
        stage = newStage;

        resetMotion();

        switch (stage) {
            case 0:
                flipped = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                flashCount = 65536;
                targetY2 = 208;
                targetX2 = playerPos[0];
                break;

            case 1:
                flipped = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                flashCount = 196608;
                targetY2 = 208;
                if (touchX < playerPos[0]) {
                    targetX2 = 32;
                    facingLeft = false;
                } else {
                    targetX2 = 416;
                    facingLeft = true;
                }
                diff = 10;
                dir = true;
                break;

            case 2:
                flipped = true;
                moveTimer = 1;
                moveAnim = hudIconC;
                flashCount = 19660;
                targetX2 = playerPos[0];
                targetY2 = 192;
                break;

            case 3:
                // Cases 3, 4 and 10 leave moveTimer alone, so the animation shared with the stage
                // before carries on without restarting.
                flipped = true;
                moveAnim = hudIconC;
                flashCount = 65536;
                targetX2 = playerPos[0];
                // Mirrors the current height about 288, so from y = 250 the target is 326. Stage 3
                // clamps y at 288 on reaching it and moves on to stage 4.
                targetY2 = 288 + (288 - playerPos[1]);
                break;

            case 4:
                bonusTimer = 2000;
                bonusLimit = 13;
                flipped = false;
                moveAnim = hudIconC;
                flashCount = 117964;
                targetX2 = playerPos[0];
                targetY2 = playerPos[1];
                break;

            case 5:
                flipped = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                flashCount = 45875;
                targetX2 = playerPos[0];
                targetY2 = 208;
                break;

            // Stages 6, 8, 9, 12, 13 and 14 set no flashCount or targets because they end on
            // elapsed time. Stage 7 has no case and keeps stage 6's settings.
            case 6:
                flipped = true;
                moveTimer = 1;
                moveAnim = bodyAnim;
                break;

            case 8:
                flipped = true;
                moveTimer = 1;
                moveAnim = fallAnim;
                break;

            case 9:
                flipped = true;
                moveTimer = 1;
                moveAnim = hudIconB;
                break;

            case 10:
                flipped = true;
                moveAnim = hudIconB;
                flashCount = 32768;
                targetX2 = playerPos[0];
                targetY2 = 160;
                break;

            case 11:
                flipped = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                flashCount = 98304;
                targetY2 = 160;
                // The touch side picks the direction only when checkpoints is exactly 5. Otherwise
                // the previous facing is kept and only clamped below.
                if (checkpoints == 5) facingLeft = touchX >= playerPos[0];

                // The sweep target is 128 px from the player, and these checks flip direction to
                // keep it within 32..416. For x = 350 with facingLeft, 478 > 416, so the target
                // becomes 222. The range is 384 wide, so for any x in 32..416 at least one side
                // fits, and the second check never undoes the first.
                if (facingLeft && playerPos[0] + 128 > 416) facingLeft = false;
                if (!facingLeft && playerPos[0] - 128 < 32) facingLeft = true;

                targetX2 = (!facingLeft) ? playerPos[0] - 128 : playerPos[0] + 128;
                diff = 10;
                dir = true;
                break;

            case 12:
                spawnSlot();
                flipped = false;
                moveTimer = 1;
                moveAnim = hudIconC;
                break;

            case 13:
                flipped = false;
                moveTimer = 1;
                moveAnim = hudIconC;
                break;

            case 14:
                flipped = true;
                moveTimer = 1;
                moveAnim = bodyAnim;
                break;
        }

        restoreAnchor();
    }

    private static void updatePlayer() {
        recordHistory();
        offsetX = getHistoryX(2);
        offsetY = getHistoryX(3);
        offsetX -= hudScreen.frameWidth(1);
        offsetY += hudScreen.frameWidth(1);
        spawnX = getHistoryY(4);
        originX = playerPos[0];
        rightY = getHistoryY(1);
        rightY -= (hudScreen.frameHeight(1) >> 1) * 3;
        switch (stage) {
            case 6:
                // Raises rightY by up to half a frame height over stage 6's 1000 ms. Multiplying
                // before dividing keeps integer precision: with height 20, the extra offset at 500
                // ms is 5.
                rightY -= ((hudScreen.frameHeight(1) >> 1) * elapsed) / 1000;
                break;

            case 7:
            case 14:
                rightY -= (hudScreen.frameHeight(1) >> 1);
                break;

            case 8:
                // Stage 8 undoes the stage-6 lift over its 1000 ms and stage 9 over its 400 ms.
                // These divisors match the timeouts in updateLevelEnd.
                rightY -= ((hudScreen.frameHeight(1) >> 1) * (1000 - elapsed)) / 1000;
                break;

            case 9:
                rightY -= ((hudScreen.frameHeight(1) >> 1) * (400 - elapsed)) / 400;
                break;
        }
        bodyX = playerPos[0];
        bodyY = getHistoryY(2);
        int quarterHeight = hudScreen.frameHeight(1) >> 2;
        bodyY -= quarterHeight;
        if (stage == 12) {
            // Stages 12 and 13 each last 300 ms. They shift bodyY by a quarter frame height and
            // back.
            bodyY += (quarterHeight * elapsed) / 300;
        } else if (stage == 13) {
            bodyY += (quarterHeight * (300 - elapsed)) / 300;
        }
    }

    private static void collectItems2() {
        if (stage != 7) return;

        // objects are stored as records of 7 ints
        int index = objectList.length;
        // Starts at the last record (length - 7) and steps down by 7. With 14 ints, the records at
        // 7 and 0 are checked. The length must be a multiple of 7 or the records misalign.
        for (; (index -= 7) >= 0;) {
            int type = objectList[index];
            if (type != 1) continue;

            computeSpawnBox(index);
            int px = playerPos[0] - 23;
            int py = playerPos[1] + (hudScreen.frameWidth(1) >> 1) - 33;
            if (hitLeft4 <= px + 46 && hitRight4 >= px && hitTop4 <= py && hitBottom4 >= py - 33) {
                int idx1 = objectList[index + 1];
                removeSpawn(index, true);
                // The record is removed before this test, so every touched type-1 record
                // disappears. Only values 3 to 5 and 12 go on to cost coins and start stage 9.
                if (idx1 / 3 != 1 && idx1 != 12) continue;

                boostTimer = 700;
                scheduleObjects(2);
                setPendingPosition(soundIds[2], 1);
                changeStage(9);
                // Values 3, 4 and 5 map through coinValues to 1, 2 and 3, and value 12 costs 3. A
                // negative total switches to stage 14 on the next update.
                int cnt = (idx1 == 12) ? 3 : coinValues[idx1 - 3];
                coins = coins - cnt;
                bonusActive2 = false;
            }
        }
    }

    private static void checkEnemyHit() {
        if (!isPointerInside(1, touchX, cameraY2)) {
            bonusTaken = false;
            return;
        }

        if (stage == 4 || stage == 5 || stage == 6 || stage == 7 || stage == 8) {
            // bonusTaken allows one hit per contact. It clears only when the pointer leaves region
            // 1.
            if (bonusTaken) return;

            int px = playerPos[0] - 23;
            int py = playerPos[1] - 66;
            if (hitLeft2 < px + 46 && hitRight2 > px && hitTop2 < playerPos[1] && hitBottom2 > py) {
                applyEvent(13, 0);
                // In stages 6 to 8 the event still fires, but helperCount is not reduced and the
                // latch is not set.
                if (stage == 6 || stage == 7 || stage == 8) return;

                boostTimer = 700;
                setPendingPosition(soundIds[2], 1);
                bonusTaken = true;
                isKeyboard = false;
                boostTimer2 = 150000;
                helperCount--;
                // When the last helper goes, the stage jumps to 6 and helperCount is refilled to
                // 1. The return skips the 4-to-5 step below.
                if (helperCount <= 0) {
                    changeStage(6);
                    helperCount = 1;
                    return;
                }
                if (stage == 4) changeStage(5);
            }
        }
    }

    private static void checkGoalReach() {
        if (stage == 14) {
            return;
        }

        isPointerInside(2, touchX, cameraY2);

        int px = playerPos[0] - 23;
        int py = playerPos[1] - 66;

        // Uses <= so touching edges count, unlike the strict test in checkEnemyHit.
        if (hitLeft2 <= px + 46 && hitRight2 >= px && hitTop2 <= playerPos[1] && hitBottom2 >= py) {
            takeDamage(3276800 * difficulty, fixedX - playerPos[0]);
            return;
        }
    }

    private static void updateSlots() {
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] == -1) {
                continue;
            }

            stepObject(i);
            // The compound assignment narrows the long elapsedTime to int implicitly.
            enemyTimer[i] += elapsedTime;
            switch (enemyKinds[i]) {
                case 0:
                    // Kind 0 turns into kind 1 at 65536, then frees its slot once enemyTimer
                    // passes enemyLimit (131072 set at spawn, 196608 set here).
                    if (enemyTimer[i] >= 65536) {
                        enemyKinds[i] = 1;
                        if (!facingLeft) {
                            endX[i] -= 768;
                        } else {
                            endX[i] += 768;
                        }
                        enemyY[i] = 320;
                        endY[i] = enemyY[i];
                        enemyLimit[i] = 196608;
                        resetObject(i);
                        break;
                    }
                    break;

                case 1:
                    enemyFrame[i] = enemyAnim.advance(enemyFrame[i], deltaMs);
                    if (enemyTimer[i] > enemyLimit[i]) enemyKinds[i] = -1;
                    break;
            }
        }
    }

    private static void spawnSlot() {
        // -1 marks a free slot. Only the first free one is filled, and with all three busy nothing
        // spawns.
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] == -1) {
                enemyKinds[i] = 0;
                enemyX[i] = playerPos[0];
                enemyY[i] = playerPos[1];
                endX[i] = enemyX[i];
                // Mirrors about 320, so from y = 280, endY is 360.
                endY[i] = 320 + (320 - enemyY[i]);
                enemyLimit[i] = 131072;
                resetObject(i);
                return;
            }
        }
    }

    private static void initGame() {
        // Animation counters start at 1, the same value every stage switch uses.
        startGame(256, 96, 5);
        changeBonusStage(0);
        energyShown = 1;
        helperTimer = 1;
        dustFrame = 1;
        roadStep = 1;
        checkpoints = 8;
        dustAnim = gameButtonD;
        updateHudPositions();
    }

    public static int cameraY2;
    public static int helperTimer;
    public static int checkpointTimer;
    public static int dustFrame;
    public static int roadStep;
    public static int energyShown;
    public static int energyLimit;
    public static int bonusTimer;
    public static int bonusLimit;
    public static int bonusX;
    public static int bonusY;
    public static int baseX;
    public static int baseY;
    public static int layerY;
    public static int floorY;
    public static int goalX;
    public static int goalTop;
    public static boolean facingLeft;

    private static void updateBonusStage() {
        updateMotion();

        showMessage(getString(153), getString(154));

        collectCoins();
        checkBonusHit();
        checkDoorHit();

        // The stage guard keeps stage 15 from being re-entered every frame while coins stay
        // negative.
        if (coins < 0 && stage != 15) changeBonusStage(15);

        updateEnemies3();

        if (stage == 14) checkCollisions(20, 36, 1638400);

        if (bonusVisible) energyShown = flagAnim.advance(energyShown, deltaMs);
        helperTimer = gameButtonB.advance(helperTimer, deltaMs);
        dustFrame = dustAnim.advance(dustFrame, deltaMs);
        roadStep = gameButtonF.advance(roadStep, deltaMs);

        switch (stage) {
            case 0:
                if (elapsed > 1500) changeBonusStage(1);
                break;

            case 1:
                if ((!facingLeft && touchX > playerPos[0]) || (facingLeft && touchX < playerPos[0])) {
                    changeBonusStage(2);
                }
                break;

            case 2:
                // bonusSpawned makes each animation swap happen once per stage, and
                // changeBonusStage clears it.
                if (elapsed >= 200 && !bonusSpawned) {
                    dustFrame = 1;
                    dustAnim = fireAnim;
                    bonusSpawned = true;
                }
                if (elapsed > 500) changeBonusStage(3);
                break;

            case 3:
                if (elapsed > 200) changeBonusStage(4);
                break;

            case 4:
                if (elapsed > 1800) changeBonusStage(6);
                break;

            case 5:
                if (elapsed > 500) changeBonusStage(1);
                break;

            case 6:
                if (elapsed >= 400 && !bonusSpawned) {
                    dustFrame = 1;
                    dustAnim = burstAnim;
                    bonusSpawned = true;
                }
                if (elapsed > 500) changeBonusStage(5);
                break;

            case 7:
                if (elapsed >= 200 && !bonusSpawned) {
                    dustFrame = 1;
                    dustAnim = burstAnim;
                    bonusSpawned = true;
                }
                if (elapsed > 300) changeBonusStage(8);
                break;

            case 8:
                if ((!facingLeft && touchX > playerPos[0]) || (facingLeft && touchX < playerPos[0])) {
                    changeBonusStage(9);
                }
                break;

            case 9:
                bonusDelay += deltaMs;
                // Holds elapsed at 0 for the first 400 ms of bonusDelay, so the 1000 ms check
                // below only starts counting after that. The stage lasts at least about 1400 ms.
                if (bonusDelay < 400) elapsed = 0;
                if (elapsed > 1000) changeBonusStage(10);
                break;

            case 10:
                if (elapsed > 3000) changeBonusStage(11);
                break;

            case 11:
                if (elapsed >= 700 && !bonusSpawned) {
                    dustFrame = 1;
                    dustAnim = burstAnim;
                    bonusSpawned = true;
                }
                if (elapsed > 800) changeBonusStage(0);
                break;

            case 12:
                if (elapsed >= 400 && !bonusSpawned) {
                    dustFrame = 1;
                    dustAnim = burstAnim;
                    bonusSpawned = true;
                }
                if (elapsed > 500) changeBonusStage(13);
                break;

            case 13:
                if (elapsed > 500) changeBonusStage(14);
                break;

            case 14:
                // Each 800 ms slice is restarted by hand because the stage does not change. Each
                // slice drops checkpoints and spawns another enemy until checkpoints goes below 0.
                // Then the loop resets to 8 and returns to stage 0.
                if (elapsed > 800) {
                    elapsed = 0;
                    checkpoints--;
                    if (checkpoints < 0) {
                        checkpoints = 8;
                        changeBonusStage(0);
                        break;
                    }

                    spawnEnemy();
                }
                break;

            case 15:
                updateBlink();
                int ew = gameScreen.frameWidth(3);
                int eh = gameScreen.frameHeight(3) << 1;
                addEffect(2, playerPos[0] + randomInRange(-ew, ew), playerPos[1] + randomInRange(0, eh), 0);

                if (elapsed > 5000) {
                    blink = true;
                    beginLevel();
                }
                break;
        }

        // Stage 15 leaves the HUD positions where they were.
        if (stage != 15) updateHudPositions();
    }

    private static void changeBonusStage(int newStage) {
        stage = newStage;
        resetMotion();
        bonusVisible = true;
        bonusSpawned = false;

        switch (stage) {
            case 0:
                flashCount = 98304;
                targetY2 = 96;
                targetX2 = playerPos[0];
                dustFrame = 1;
                dustAnim = gameButtonD;
                break;

            case 1:
            case 8:
                diff = 16;
                dir = true;
                flashCount = 196608;
                targetY2 = 96;

                if (touchX < playerPos[0]) {
                    targetX2 = 16;
                    facingLeft = false;
                } else {
                    targetX2 = 432;
                    facingLeft = true;
                }
                dustFrame = 1;
                dustAnim = gameButtonD;
                break;

            case 2:
                bonusVisible = false;
                dir = true;
                flashCount = 32768;
                targetY2 = playerPos[1];
                targetX2 = playerPos[0];
                break;

            case 3:
            case 4:
                bonusVisible = false;
                break;

            case 5:
                dir = true;
                flashCount = 32768;
                targetY2 = playerPos[1];
                targetX2 = playerPos[0];
                break;

            case 9:
                bonusVisible = false;
                bonusDelay = 0;
                dustFrame = 1;
                dustAnim = fireAnim;
                break;

            case 10:
                // No break follows: stage 10 runs on into case 15, so it also sets bonusVisible to
                // false.
                bonusTimer = 2000;
                bonusLimit = 13;

            case 15:
                bonusVisible = false;
                break;

            case 13:
                targetY2 = 64;
                targetX2 = playerPos[0];
                flashCount = 500;
                dustFrame = 1;
                dustAnim = gameButtonD;
                break;

            case 14:
                // Entering the stage also counts one checkpoint and spawns one enemy before the
                // 800 ms ticks begin.
                gameOver2 = true;
                checkpoints--;
                spawnEnemy();
                break;
        }

        restoreAnchor();
    }

    public static boolean bonusVisible;
    public static boolean bonusSpawned;
    public static int bonusDelay;

    public static int[] playerPos;
    public static int offsetX;
    public static int offsetY;
    public static int spawnX;
    public static int originX;
    public static int rightY;
    public static int bodyX;
    public static int bodyY;
    public static int targetX2;
    public static int targetY2;
    public static int clearCount;

    public static int frameCounter;
    public static boolean bonusTaken;
    public static boolean blink, gameOver2;
    private static boolean paused;
    public static int boostTimer;
    public static int helperCount;

    public static boolean isKeyboard;
    public static boolean bonusActive2;

    public static int menuState;
    public static final int[] coinValues = {1, 2, 3};

}
