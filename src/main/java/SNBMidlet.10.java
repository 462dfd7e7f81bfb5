public final class SNBMidlet extends GameCore {
  public static long elapsedTime;
  public static long lastScrollTime;
  public static int frameCounter;
  public static int[] soundIds;
  public static boolean soundOn;
  private static boolean paused;
  public static byte[] cellTypes;
  public static int shakeOffset;
  public static short difficulty;
  public static int lives;
  public static int[] highScores;
  public static int[] gridSlots;
  public static int scrollX;
  public static int cameraX;
  public static int cameraY;
  public static int clipBottom;
  public static int bonusTimer;
  public static int bonusLimit;
  public static int hitCount;
  public static int hitDistance;
  public static int currentState;
  public static int elapsedMs;
  public static int cooldown;
  public static int touchX;
  public static int touchY;
  public static int fixedX;
  public static int hitLeft2;
  public static int hitRight2;
  public static int hitTop2;
  public static int hitBottom2;
  /** Seven ints per entry: active flag, type, then the entry's own data. */
  public static int[] objectList;
  public static int hitLeft4;
  public static int hitRight4;
  public static int hitTop4;
  public static int hitBottom4;
  public static final int[] coinValues2 = {1, 2, 3};
  public static SpriteSheet gameScreen;
  public static int dustFrame;
  public static int roadStep;
  public static Animation animator;
  public static int bonusDelay;
  public static int bonusX;
  public static int bonusY;
  public static int goalX;
  public static int goalTop;
  public static int baseX;
  public static int baseY;
  public static int layerY;
  public static int floorY;
  public static int levelHeight;
  public static final int[] moveSteps = {1, 2, 3};
  public static int lifeCount2;
  public static SpriteSheet playerSprite;
  public static Animation menuLayer;
  public static Animation levelLayer;
  public static Animation bonusLayer;
  public static Animation effectLayer;
  public static Animation enemyLayer;
  public static Animation activeLayer;
  public static int activeFrame;
  public static int effectFrame;
  public static SpriteSheet ghostSprite;
  public static Animation optionsButtonA;
  public static Animation optionsButtonB;
  public static Animation activeRoad;
  public static Animation obstacleLayer;
  public static Animation carLayer;
  public static int optionsCursor;
  public static int obstacleFrame;
  public static int lastRoad;
  public static int stage;
  public static int[] playerPos;
  public static int anchorX;
  public static int anchorY;
  public static int targetX2;
  public static int targetY2;
  public static int clearCount;
  public static int flashCount;
  public static int elapsed;
  public static int coins;
  public static int frameTicks;
  public static boolean bonusTaken;
  public static boolean blink;
  public static int boostTimer;
  public static int crateCount;
  public static int[] objectPairs;
  public static int checkpoints;
  public static int[] enemyKinds;
  public static int[] enemyX;
  public static int[] enemyY;
  public static int[] endX;
  public static int[] endY;
  public static int[] enemyTimer;
  public static int[] enemyLimit;
  public static int[] enemyFrame;
  public static boolean isKeyboard;
  public static boolean bonusActive2;
  public static int boostTimer2;

  /** Recomputes the body, head and floor positions for the current stage. */
  private static void updateHudPositions() {
    recordHistory();
    bonusX = playerPos[0];
    bonusY = getHistoryY(9);
    goalX = playerPos[0];
    baseX = playerPos[0];
    baseY = playerPos[1];
    // Gap from the bottom of frame 3 to y 304. Stage 9 closes it over 1000 ms (distance 100 at
    // elapsed 500 adds 50). Stage 11 opens it again over 800 ms and stage 12 over 500 ms.
    int distance = 304 - (playerPos[1] + gameScreen.getHeight(3));
    switch (stage) {
      case 9:
        baseY += distance * elapsed / 1000;
        break;
      case 10:
      case 15:
        baseY += distance;
        break;
      case 11:
        baseY += distance * (800 - elapsed) / 800;
        break;
      case 12:
        baseY += distance * (500 - elapsed) / 500;
        break;
      default:
        break;
    }
    layerY = baseY;
    int eyeShift = gameScreen.getHeight(15) + gameScreen.getHeight(19);
    switch (stage) {
      case 2:
        layerY -= eyeShift * elapsed / 500;
        break;
      case 3:
      case 4:
      case 6:
      case 7:
        layerY -= eyeShift;
        break;
      case 5:
        layerY -= eyeShift * (500 - elapsed) / 500;
        break;
      case 9:
        layerY -= eyeShift * elapsed / 1000;
        break;
      case 11:
        layerY -= eyeShift * (800 - elapsed) / 800;
        break;
      case 12:
        layerY -= eyeShift * (500 - elapsed) / 500;
        break;
      default:
        break;
    }
    floorY = playerPos[1] + gameScreen.getHeight(3);
    int floorDist = 304 - floorY;
    switch (stage) {
      case 3:
        // Stage 3 reaches 304 at elapsed 200. Later values overshoot unless the stage changes by
        // then.
        floorY += floorDist * elapsed / 200;
        break;
      case 4:
        floorY = 304;
        break;
      case 6:
        floorY += floorDist * (500 - elapsed) / 500;
        break;
      case 7:
        floorY += floorDist * (300 - elapsed) / 300;
        break;
      default:
        break;
    }
    // The body reaches whichever is lower: the floor or the bottom of the lowered part.
    levelHeight = floorY - playerPos[1];
    if (baseY + gameScreen.getHeight(3) - playerPos[1] > levelHeight) {
      levelHeight = baseY + gameScreen.getHeight(3) - playerPos[1];
    }
    int goalOff = gameScreen.getHeight(5);
    goalX = bonusX;
    goalTop = bonusY + gameScreen.getHeight(0);
    switch (stage) {
      case 9:
        goalTop -= goalOff * (1000 - elapsed) / 1000;
        break;
      case 11:
        goalTop -= goalOff * elapsed / 800;
        break;
      case 12:
        goalTop -= goalOff * elapsed / 500;
        break;
      default:
        break;
    }
  }

  /** Checks the active objects against the body and applies their hits. */
  private static void collectCoins() {
    if (stage == 3 || stage == 4 || stage == 6 || stage == 10 || stage == 9 || stage == 11) {
      // Walks the list from the last seven-int entry back to the first. The length must be a
      // multiple of 7, or the offsets fall out of step with the entries.
      int offset = objectList.length;
      int left = playerPos[0] - 13;
      int right = left + 26;
      int top;
      int bottom;
      // In stages 9, 10 and 11 only the lowered part is tested, a 29-pixel band from baseY.
      // Otherwise the whole body is tested, from playerPos[1] down levelHeight pixels.
      if (stage != 10 && stage != 9 && stage != 11) {
        top = playerPos[1];
        bottom = playerPos[1] + levelHeight;
      } else {
        top = baseY;
        bottom = baseY + 29;
      }
      while (true) {
        offset -= 7;
        if (offset < 0) {
          return;
        }
        if (objectList[offset] != 1) {
          continue;
        }
        computeSpawnBox(offset);
        if (hitLeft4 <= right && hitRight4 >= left && hitTop4 <= bottom && hitBottom4 >= top) {
          int baseType = objectList[offset + 1];
          removeSpawn(offset, true);
          // Only types 6 to 8 (type / 3 == 2) and type 12 go on; every other hit entry is just
          // removed.
          if (baseType / 3 != 2 && baseType != 12) {
            continue;
          }
          boostTimer = 700;
          setPendingPosition(soundIds[2], 1);
          if (stage != 10 && stage != 9 && stage != 11) {
            isKeyboard = false;
            boostTimer2 = 150000;
            changeBonusStage(7);
            continue;
          }
          scheduleObjects(2);
          // Types 6, 7 and 8 cost 1, 2 and 3 through coinValues2[type - 6]; type 12 costs 3.
          coins -= baseType == 12 ? 3 : coinValues2[baseType - 6];
          int remainder = 0;
          if (stage == 9) {
            // Converts the remaining time of the 1000 ms lowering into the 500 ms time base of
            // stage 12: elapsed 400 gives 600*500/1000 = 300.
            remainder = (1000 - elapsed) * 500 / 1000;
          }
          if (stage == 11) {
            // Same conversion from the 800 ms base: elapsed 200 gives 600*500/800 = 375.
            remainder = (800 - elapsed) * 500 / 800;
          }
          changeBonusStage(12);
          // Set after the change to stage 12 so the raise resumes at the fraction the lowering had
          // reached. With elapsed 400 in stage 9 the body is 400/1000 down, and remainder 300
          // gives (500-300)/500, the same 0.4. Stage 10 leaves remainder 0, which starts the raise
          // from fully lowered.
          elapsed = remainder;
          bonusActive2 = false;
        }
      }
    }
  }

  private static void checkBonusHit() {
    if (!isPointerInside(1, touchX, touchY)) {
      return;
    }
    if (stage != 10 && stage != 9 && stage != 11 && stage != 12) {
      return;
    }
    int left = playerPos[0] - 13;
    int right = left + 26;
    int top = playerPos[1];
    int bottom = playerPos[1] + levelHeight;
    // Strict comparisons, so touching edges do not count, unlike in collectCoins.
    if (hitLeft2 < right && hitRight2 > left && hitTop2 < bottom && hitBottom2 > top) {
      applyEvent(13, 0);
    }
  }

  /** Damages the player on contact with the body or, in the lowered stages, the head. */
  private static void checkDoorHit() {
    if (stage == 15) {
      return;
    }
    // The return value is not used; the hit bounds are tested either way.
    isPointerInside(2, touchX, touchY);
    int left = playerPos[0] - 13;
    int right = left + 26;
    int top = playerPos[1];
    int bottom = playerPos[1] + levelHeight;
    // A body miss is damage-free, except in stages 9 to 12. There the 116-by-14 band at the bottom
    // of the lowered part is tested as well.
    if (hitLeft2 > right || hitRight2 < left || hitTop2 > bottom || hitBottom2 < top) {
      if (stage != 10 && stage != 9 && stage != 11 && stage != 12) {
        return;
      }
      int headLeft = playerPos[0] - 58;
      int headRight = headLeft + 116;
      int headBottom = baseY + gameScreen.getHeight(3);
      int headTop = headBottom - 14;
      if (hitLeft2 > headRight || hitRight2 < headLeft || hitTop2 > headBottom || hitBottom2 < headTop) {
        return;
      }
    }
    // The int product overflows when difficulty is above 655. The second argument is signed by the
    // side of the body that fixedX is on.
    takeDamage(3276800 * difficulty, fixedX - playerPos[0]);
  }

  private static void updateEnemies3() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] != -1) {
        enemyTimer[i] += elapsedTime;
        stepObject(i);
        enemyFrame[i] = animator.advance(enemyFrame[i], animDelta);
        switch (enemyKinds[i]) {
          case 0:
            // Kind 0 switches to kind 1 on this constant, not on enemyLimit, jumping to its end y
            // and starting a second timer of 98304.
            if (enemyTimer[i] > 131072) {
              enemyKinds[i] = 1;
              enemyY[i] = endY[i];
              endY[i] = 0;
              enemyLimit[i] = 98304;
              resetObject(i);
            }
            break;
          case 1:
            if (enemyTimer[i] > enemyLimit[i]) {
              // Setting the kind to -1 frees the slot for reuse.
              enemyKinds[i] = -1;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /** Starts a new enemy in the first free slot. */
  private static void spawnEnemy() {
    // With all three slots in use nothing is spawned.
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == -1) {
        enemyKinds[i] = 0;
        enemyX[i] = randomInRange(16, 432);
        enemyY[i] = 432;
        endX[i] = enemyX[i];
        endY[i] = 346;
        enemyLimit[i] = 131072;
        resetObject(i);
        return;
      }
    }
  }

  private static void initLevel2() {
    startGame(224, 320, 5);
    activeLayer = menuLayer;
    activeFrame = 1;
    setState2(0);
    lifeCount2 = 3;
    effectFrame = effectLayer.frameAt(lifeCount2 - 1);
  }

  private static void drawPlayer2() {
    if (blink) {
      return;
    }
    int screenX = playerPos[0] - cameraX;
    int screenY = playerPos[1] - cameraY;
    // While boostTimer runs, x jitters by -1, 0 and +1 in turn with frameCounter.
    int shakeX = boostTimer > 0 ? screenX + frameCounter % 3 - 1 : screenX;
    drawSprite(playerSprite, 1, screenX, screenY, 40);
    // Draws from the second half of the frames: with 8 frames, frame 1 becomes frame 5.
    drawSprite(playerSprite, 1 + (playerSprite.frameCount >> 1), screenX, screenY, 36);
    activeLayer.draw(activeFrame, playerSprite, shakeX, screenY - 8, 0);
    activeLayer.draw(activeFrame, playerSprite, shakeX + 1, screenY - 8, 4);
    if (lifeCount2 != 0) {
      // Three left shows frame 0 and one left shows frame 2. At zero the effect is not drawn.
      effectFrame = effectLayer.frameAt(3 - lifeCount2);
      effectLayer.draw(effectFrame, playerSprite, shakeX, screenY, 0);
    }
    if (stage != 4) {
      for (int i = 0; i < 3; i++) {
        if (enemyKinds[i] != -1) {
          enemyLayer.draw(enemyFrame[i], playerSprite, enemyX[i] - cameraX, enemyY[i] - cameraY, 0);
        }
      }
    }
  }

  private static void releaseLevelImages() {
    releaseArrays();
    playerSprite = null;
    menuLayer = null;
    levelLayer = null;
    bonusLayer = null;
    effectLayer = null;
    enemyLayer = null;
    activeLayer = null;
  }

  private static void updateLevel() {
    updateMotion();
    showMessage(getString(143), getString(144));
    if (stage != 4) {
      checkRoadPickups();
      checkCollisions(10, 14, 3276800);
    }
    updateEnemyMotion();
    activeFrame = activeLayer.advance(activeFrame, animDelta);
    // Only switches once; stage 4 is excluded so the countdown is not restarted.
    if (coins < 0 && stage != 4) {
      setState2(4);
    }
    switch (stage) {
      case 0:
        break;
      case 1:
        // Waits for the animation to reach a frame that is a multiple of 4.
        if ((activeFrame & 3) == 0) {
          setState2(2);
        }
        break;
      case 2:
        // Spawns one enemy every 4800 ms; elapsed is reset so the interval restarts.
        if (elapsed > 4800) {
          elapsed = 0;
          spawnEnemyAt();
        }
        break;
      case 3:
        // Counts back up at one per 100 ms, returning to stage 0 after 300 ms.
        lifeCount2 = elapsed / 100;
        if (lifeCount2 >= 3) {
          setState2(0);
        }
        break;
      case 4:
        updateBlink();
        addEffect(2, playerPos[0] + randomInRange(-playerSprite.getWidth(1), playerSprite.getWidth(1)), playerPos[1] - randomInRange(0, playerSprite.getHeight(1)), 0);
        if (elapsed > 5000) {
          blink = true;
          beginLevel();
        }
        break;
      default:
        break;
    }
  }

  private static void setState2(int newStage) {
    stage = newStage;
    // Motion is reset before the stage setup and the anchor restored after it; updateLevel and
    // updateMenu depend on both.
    resetMotion();
    switch (stage) {
      case 0:
        lifeCount2 = 3;
        break;
      case 1:
        activeLayer = bonusLayer;
        activeFrame = 1;
        bonusTimer = 2000;
        bonusLimit = 8;
        break;
      case 2:
        activeLayer = levelLayer;
        activeFrame = 1;
        spawnEnemyAt();
        break;
      case 3:
        activeLayer = menuLayer;
        activeFrame = 1;
        break;
      case 4:
        activeLayer = menuLayer;
        activeFrame = 1;
        break;
      default:
        break;
    }
    restoreAnchor();
  }

  private static void checkRoadPickups() {
    int offset = objectList.length;
    while (true) {
      offset -= 7;
      if (offset < 0) {
        return;
      }
      if (objectList[offset] != 1) {
        continue;
      }
      computeSpawnBox(offset);
      if (stage == 0) {
        int right = playerPos[0] + 41;
        // The area's right edge is x+41 (x+26 at one left), and its width shrinks with the count.
        // Three left gives 82 (x-41 to x+41), two gives 66 and one gives 51 (x-25 to x+26).
        // Vertically it spans y-98 to y-70.
        int left = right;
        // The hit area shrinks with the remaining count.
        switch (lifeCount2) {
          case 1:
            right -= 15;
            left = right - 51;
            break;
          case 2:
            left -= 66;
            break;
          case 3:
            left -= 82;
            break;
          default:
            break;
        }
        int areaY = playerPos[1] - 84;
        int areaTop = areaY - 14;
        if (hitLeft4 < right && hitRight4 > left && hitTop4 < areaY + 14 && hitBottom4 > areaTop) {
          removeSpawn(offset, true);
          int baseType = objectList[offset + 1];
          // Only types 0 to 2 and 12 lower the count; reaching zero moves to stage 1 instead of
          // boosting.
          if (baseType / 3 == 0 || baseType == 12) {
            isKeyboard = false;
            boostTimer2 = 150000;
            lifeCount2--;
            if (lifeCount2 == 0) {
              setState2(1);
            } else {
              boostTimer = 700;
              setPendingPosition(soundIds[2], 1);
            }
          }
        }
      }
      if (stage == 2) {
        int right = playerPos[0] + 25;
        // A 50 by 36 area from x-25 to x+25 and y-151 to y-115.
        int left = right - 50;
        int areaY = playerPos[1] - 133;
        int areaTop = areaY - 18;
        if (hitLeft4 < right && hitRight4 > left && hitTop4 < areaY + 18 && hitBottom4 > areaTop) {
          int baseType = objectList[offset + 1];
          removeSpawn(offset, true);
          if (baseType / 3 != 0 && baseType != 12) {
            continue;
          }
          bonusActive2 = false;
          // Types 0, 1 and 2 cost 1, 2 and 3 through moveSteps; type 12 costs 3.
          coins -= baseType == 12 ? 3 : moveSteps[baseType];
          setState2(3);
          boostTimer = 700;
          scheduleObjects(2);
          setPendingPosition(soundIds[2], 1);
          bonusActive2 = false;
        }
      }
    }
  }

  private static void updateEnemyMotion() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] != -1) {
        enemyTimer[i] += lastScrollTime;
        stepObject(i);
        enemyFrame[i] = enemyLayer.advance(enemyFrame[i], animDelta);
        switch (enemyKinds[i]) {
          case 0:
            // Freed once its top edge has passed below clipBottom or its timer runs out.
            if (enemyY[i] - playerSprite.getHeight(0) > clipBottom || enemyTimer[i] > enemyLimit[i]) {
              enemyKinds[i] = -1;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /** Drops a new enemy from the top of the view in the first free slot. */
  private static void spawnEnemyAt() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == -1) {
        enemyKinds[i] = 0;
        enemyX[i] = touchX;
        enemyY[i] = cameraY;
        endX[i] = enemyX[i];
        endY[i] = clipBottom;
        // The target is twice clipBottom, so the enemy falls past the view bottom rather than
        // stopping there.
        endY[i] = endY[i] << 1;
        enemyLimit[i] = 367000;
        resetObject(i);
        return;
      }
    }
  }

  private static void initMenu() {
    // -1 matches no spot, so the first pick in changeState is unrestricted.
    lastRoad = -1;
    startGame(0, 0, 5);
    changeState(0);
    activeRoad = optionsButtonA;
    optionsCursor = 1;
    obstacleFrame = 1;
    checkpoints = 3;
    bonusActive2 = false;
  }

  private static void drawEnemies2() {
    if (blink) {
      return;
    }
    int screenX = playerPos[0] - cameraX;
    int screenY = playerPos[1] - cameraY;
    int shakeX = boostTimer > 0 ? screenX + frameCounter % 3 - 1 : screenX;
    // Kind 0 is drawn before the player and kind 2 after, so they sit below and above it.
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == 0) {
        obstacleLayer.draw(obstacleFrame, ghostSprite, enemyX[i] - cameraX, enemyY[i] - cameraY + 2, 0);
      }
    }
    if (stage != 0) {
      activeRoad.draw(optionsCursor, ghostSprite, shakeX, screenY, 0);
      activeRoad.draw(optionsCursor, ghostSprite, shakeX + 1, screenY, 4);
    }
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == 2) {
        carLayer.draw(obstacleFrame, ghostSprite, enemyX[i] - cameraX, enemyY[i] - cameraY + 2, 0);
      }
    }
  }

  private static void releaseMenuImages() {
    releaseArrays();
    ghostSprite = null;
    optionsButtonA = null;
    optionsButtonB = null;
    activeRoad = null;
    obstacleLayer = null;
    carLayer = null;
  }

  private static void updateMenu() {
    updateMotion();
    showMessage(getString(193), null);
    if (coins < 0 && stage != 5) {
      changeState(5);
    }
    updateObjects3();
    if (stage != 5) {
      checkTrigger();
      checkGoal();
      checkCollisions(20, 16, 1638400);
    }
    optionsCursor = activeRoad.advance(optionsCursor, animDelta);
    obstacleFrame = obstacleLayer.advance(obstacleFrame, animDelta);
    switch (stage) {
      case 0:
        // Stage 0 waits 2000 ms and then until every enemy slot is free.
        if (elapsed > 2000) {
          int anyAlive = 0;
          for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] != -1) {
              anyAlive = 1;
            }
          }
          if (anyAlive == 0) {
            changeState(1);
          }
        }
        break;
      case 1:
        if (elapsed > 2000) {
          changeState(2);
        }
        break;
      case 2:
        if ((optionsCursor & 3) == 0) {
          changeState(3);
        }
        break;
      case 3:
        // With the one spawned by changeState(3), three objects come 500 ms apart. Stage 4 follows
        // 2500 ms after the last.
        if (elapsed > 500 && checkpoints > 0) {
          elapsed = 0;
          checkpoints--;
          spawnObject();
        }
        if (checkpoints == 0 && elapsed > 2500) {
          changeState(4);
        }
        break;
      case 4:
        if ((optionsCursor & 3) == 0) {
          changeState(0);
        }
        break;
      case 5:
        updateBlink();
        addEffect(2, playerPos[0] + randomInRange(-ghostSprite.getWidth(2), ghostSprite.getWidth(2)), playerPos[1] - randomInRange(0, ghostSprite.getHeight(2)), 0);
        if (elapsed > 5000) {
          blink = true;
          beginLevel();
        }
        break;
      default:
        break;
    }
  }

  private static void changeState(int newStage) {
    stage = newStage;
    resetMotion();
    switch (stage) {
      case 1: {
        // Pick a spot other than the previous one.
        int startRoad = randomInRange(0, crateCount - 1);
        if (lastRoad == startRoad) {
          startRoad = (startRoad + 1) % crateCount;
        }
        lastRoad = startRoad;
        // objectPairs holds an x, y pair per spot, so spot n is at 2n and 2n+1.
        playerPos[0] = objectPairs[startRoad << 1];
        playerPos[1] = objectPairs[(startRoad << 1) + 1];
        activeRoad = optionsButtonA;
        optionsCursor = 1;
        break;
      }
      case 2:
        activeRoad = optionsButtonB;
        optionsCursor = 1;
        break;
      case 3:
        checkpoints = 2;
        spawnObject();
        break;
      case 4:
        activeRoad = optionsButtonB;
        optionsCursor = activeRoad.frameCount();
        break;
      default:
        break;
    }
    restoreAnchor();
  }

  private static void checkTrigger() {
    if (!isPointerInside(1, touchX, touchY)) {
      // Leaving region 1 clears the latch, so each press can score at most once.
      bonusTaken = false;
      return;
    }
    if (stage != 3) {
      return;
    }
    if (bonusTaken) {
      return;
    }
    int left = playerPos[0] - 36;
    int top = playerPos[1] - 130;
    if (hitLeft2 < left + 72 && hitRight2 > left && hitTop2 < playerPos[1] && hitBottom2 > top) {
      bonusTaken = true;
      coins--;
      boostTimer = 700;
      scheduleObjects(2);
      setPendingPosition(soundIds[2], 1);
      applyEvent(13, 0);
      // A negative coin count leaves the stage at 3; updateMenu then switches to stage 5.
      if (coins >= 0) {
        changeState(4);
      }
      isKeyboard = false;
      boostTimer2 = 150000;
    }
  }

  private static void checkGoal() {
    if (stage != 2) {
      return;
    }
    isPointerInside(2, touchX, touchY);
    int left = playerPos[0] - 36;
    int top = playerPos[1] - 130;
    // Same 72 by 130 area above the body as checkTrigger, but edges count as touching here.
    if (hitLeft2 <= left + 72 && hitRight2 >= left && hitTop2 <= playerPos[1] && hitBottom2 >= top) {
      takeDamage(3276800 * difficulty, fixedX - playerPos[0]);
    }
  }
}
