import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SNBMidlet extends GameCanvas {
        public static long startTime;
        public static long lastScrollTime;
        public static int nextScreen = -1;
        public static int frameCounter;
        public static boolean inGame;
        private static boolean levelLoaded;
        public static final String[] areaFiles = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
                        "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
                        "glvec.area", "glvss.area"};
        /**
         * This runs parallel to areaFiles: both have 15 entries and are indexed by the same area
         * number.
         */
        public static final byte[] areaThemes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
        public static int stage;
        public static short[] charCodes;
        public static int[] bonusValues;
        public static short[] spriteCoords;
        public static byte[] spriteTypes;
        public static byte[] cellTypes;
        public static int areaIndex;
        public static int maxScroll;
        public static int counter;
        public static short difficulty;
        public static int difficulty3 = 1;
        public static int menuIndex;
        public static int countdown;
        private static int currentDay;
        public static boolean showTutorial;
        public static boolean hardMode;
        public static String mapName;
        public static boolean hintShown;
        public static boolean cheatsOn;
        public static int lives;
        public static boolean canContinue;
        public static int[] highScores;
        public static int[] gridSlots;
        public static boolean useTouch;
        // Viewport rectangles, four values (x, y, width, height) per viewport
        public static int[] itemCounts;
        public static int scrollX;
        public static int clipTop;
        public static int screenWidth;
        public static int screenHeight;
        public static int centerX;
        public static int centerY;
        public static int cameraX;
        public static int cameraY3;
        public static int clipRight;
        public static int clipBottom;
        public static int boundsWidth;
        public static int boundsHeight;
        public static int layerMask;
        public static SpriteSheet font;
        /**
         * Maps key codes 0-4 to font frames. Negative codes are skipped by drawSoftKey, and
         * anything above 4 would index out of range.
         */
        private static final byte[] slotOrder = {2, 4, 0, 1, 3};
        public static int cameraY;
        public static int scrollOffset;
        public static int cursorY;
        public static int playerState;
        public static int playerFrame;
        public static boolean clipping;
        public static int playerDir;
        public static int playerSpeed;
        public static int jumpTimer;
        public static boolean gameOver;
        public static int currentState;
        public static int stateTimer;
        public static int cooldown;
        public static int touchX;
        public static int cameraY2;
        public static int fixedX;
        public static int targetX;
        public static int targetY;
        public static int fixedY;
        public static int lastItem;
        public static int velocityX;
        public static int velocityY;
        public static int bonusA;
        public static int bonusC;
        public static int bonusB;
        public static int bonusBits;
        public static int hitLeft2;
        public static int hitRight2;
        public static int hitTop2;
        public static int hitBottom2;
        public static int[] buffer;
        private static int frameIndex;
        public static int checkpointX;
        public static int attackCooldown;
        public static int hitLeft3;
        public static int hitRight3;
        public static int hitTop3;
        public static int hitBottom3;
        public static int[] objectList;
        public static int ammoCount;
        public static int hitLeft4;
        public static int hitRight4;
        public static int hitTop4;
        public static int hitBottom4;
        public static int[] itemTable;
        public static int dropCount;
        public static int hitRight5;
        public static int hitTop5;
        public static int hitBottom5;
        public static int spawnTimer;
        public static boolean isTutorial = false;
        public static int spawnDelay;
        public static int spawnCount;
        public static int boundLeft;
        public static int boundRight;
        public static int boundTop;
        public static int boundBottom;
        public static int[] enemyRecords;
        public static int[] itemRecords;
        public static int enemyCount;
        public static int enemyTimer;
        public static int hitCount2;
        public static int[] hitboxes;
        public static int itemCount;
        public static int itemTimer;
        public static int portalTimer;
        public static int[] doorRecords;
        public static int doorLeft;
        public static int doorRight;
        public static int doorTop;
        public static int doorBottom;
        public static int doorCount;
        public static int effectCount;
        public static int effectTimer;
        public static int messageTimer;
        public static int messageIndex;
        public static int timerCount;
        public static int timerIndex;
        public static int hudState;
        public static int hudTimer;
        public static int sceneState;
        public static int sceneTimer;
        public static int bossCount;
        public static int[] rectIndex;
        public static int hazardTimer;
        public static int blinkTimer;
        public static int flashTimer;
        public static int buttonStyle;
        public static int gameplayState;
        public static int bonusStageState;
        public static int bonusStageTimer;
        public static int levelState;
        public static int levelTimer;
        public static int menuState;
        public static int menuStep;
        public static int menuPhase;
        public static int menuFlagTwo;
        public static int menuTimer;
        public static String checksumText;
        public static int levelChoice;
        public static int continueOption;
        public static int helpPage;
        public static int itemX;
        public static int itemY;

        private static void updateGame() {
                // countdown is clamped to zero as it crosses, so beginLevel runs once per
                // countdown.
                if (countdown > 0) {
                        countdown -= timeStep;
                        if (countdown <= 0) {
                                countdown = 0;
                                beginLevel();
                        }
                }
                updateFlags();
                if (!gameOver) {
                        // Player physics runs before the camera and collision steps, so they use
                        // this frame's position.
                        stepPhysics();
                }
                if (getLevelKind() == 2) {
                        // The product is shifted down 16 bits so cameraY stays in the 16.16 scale
                        // that the rounding on the next line expects.
                        cameraY += (int) ((lastScrollTime * cursorY) >> 16);
                        // Adding 1 << 15 before the shift rounds a 16.16 value to the nearest
                        // pixel, because + binds tighter than >>. For example 0x18000 (1.5)
                        // becomes 2.
                        setViewportArea(cameraY + (1 << 15) >> 16, cameraY2, 2);
                        if (difficulty3 == 0) {
                                if (isAtLevelEnd()) {
                                        advanceDay();
                                }
                                menuPhase += timeStep;
                        }
                } else {
                        if (currentState != 9) {
                                // Viewport 2 is the screen minus the 37-pixel top strip.
                                updateCamera(Device.width, Device.height - 37, itemX, itemY, true);
                        }
                }
                updateObjects();
                updateObjects2();
                updateEnemies2();
                if (ammoCount > 0) {
                        updateSpells();
                }
                if (ammoCount > 0) {
                        updateSpawns();
                        updateMonsters();
                }
                updateItems();
                if (hitCount2 > 0) {
                        updatePortals();
                }
                updateDoors();
                updateEffects();
                updateTimers();
                updateMessage();
                if (!gameOver) {
                        if (currentState != 9) {
                                updateTeleports();
                                updateSwitches();
                                if (currentState == 6) {
                                        attackNearby();
                                        collectItems();
                                }
                                if (currentState != 8) {
                                        if (cooldown <= 0) {
                                                updateEnemies();
                                        }
                                }
                                if (bossCount > 0) {
                                        updateZones();
                                }
                        }
                }
                updateHudDirty();
                if (Device.currentScreen == 2) {
                        nextScreen = 2;
                }
                // Game over routes to screen 7 on the same frame, with the continue choices
                // preset.
                if (gameOver) {
                        levelChoice = 3;
                        helpPage = 1;
                        continueOption = 1;
                        nextScreen = 7;
                        if (difficulty3 == 0) {
                                initLayout();
                        }
                }
                switch (getLevelKind()) {
                case 1:
                        updateGame2();
                        break;
                case 3:
                        updateGameplay();
                        break;
                case 4:
                        updateBonusStage();
                        break;
                case 5:
                        updateLevel();
                        break;
                case 6:
                        updateMenu();
                        break;
                }
        }
        private static void updateEnemies() {
                isPointerInside(2, touchX, cameraY2);
                // buffer holds 18 ints per object, walked from the last record down. An array
                // shorter than one record skips the loop. A length that is not a multiple of 18
                // leaves its leading entries unvisited.
                for (int i = buffer.length - 18; i >= 0; i -= 18) {
                        int type = buffer[i];
                        if (type == 1 || type == 2) {
                                loadState(i);
                                // Only objects whose hit box computes true are tested. The overlap
                                // tests are inclusive, so boxes that merely touch edges count as a
                                // hit.
                                if (computeHitBox(1)) {
                                        if (hitLeft2 <= hitRight3 && hitRight2 >= hitLeft3) {
                                                if (hitTop2 <= hitBottom3 && hitBottom2 >= hitTop3) {
                                                        // Damage comes from frame table 3. The sign of
                                                        // fixedX - checkpointX gives the side the player was
                                                        // hit from.
                                                        takeDamage(lookupFrameValue(3, 0), fixedX - checkpointX);
                                                }
                                        }
                                }
                        }
                }
        }
        private static void updateTeleports() {
                isPointerInside(2, touchX, cameraY2);
                // The region mask is a coarse filter. Only records whose stored mask shares a bit
                // with the player's regions get the exact box test.
                int tileMask = buildRegionMask(hitLeft2, hitRight2, hitTop2, hitBottom2);
                // itemTable holds 5 ints per record: the type at 0, the upgrade value at 1 and the
                // region mask at 4.
                for (int i = itemTable.length - 5; i >= 0; i -= 5) {
                        if (itemTable[i] == 1 && (tileMask & itemTable[i + 4]) != 0) {
                                loadObjectBounds(i);
                                if (dropCount <= hitRight2 && hitRight5 >= hitLeft2) {
                                        if (hitTop5 <= hitBottom2 && hitBottom5 >= hitTop2) {
                                                claimGridSlots(i);
                                                // Grid slots are claimed before the upgrade is
                                                // applied.
                                                applyUpgrade(itemTable[i + 1]);
                                        }
                                }
                        }
                }
        }
        private static void updateSwitches() {
                isPointerInside(2, touchX, cameraY2);
                int tileMask = buildRegionMask(hitLeft2, hitRight2, hitTop2, hitBottom2);
                // doorRecords holds 4 ints per record, with the region mask at 3. Only records
                // with state 0 are tested.
                for (int i = doorRecords.length - 4; i >= 0; i -= 4) {
                        if (doorRecords[i] == 0 && (tileMask & doorRecords[i + 3]) != 0) {
                                loadDoorBounds(i);
                                if (doorLeft <= hitRight2 && doorRight >= hitLeft2) {
                                        if (doorTop <= hitBottom2 && doorBottom >= hitTop2) {
                                                openDoor(i);
                                                selectLevelTarget(i);
                                        }
                                }
                        }
                }
        }
        private static void updateZones() {
                isPointerInside(2, touchX, cameraY2);
                int tileMask = buildRegionMask(hitLeft2, hitRight2, hitTop2, hitBottom2);
                // rectIndex holds 3 ints per record, with the region mask at 2.
                for (int i = rectIndex.length - 3; i >= 0; i -= 3) {
                        if (rectIndex[i] == 0 && (tileMask & rectIndex[i + 2]) != 0) {
                                loadRect(i);
                                if (hazardTimer <= hitRight2 && flashTimer >= hitLeft2) {
                                        if (blinkTimer <= hitBottom2 && buttonStyle >= hitTop2) {
                                                buildMessage(i);
                                        }
                                }
                        }
                }
        }
        private static void attackNearby() {
                // Attacks and pickups only run when pointer check 1 succeeds for the player's
                // position.
                if (!isPointerInside(1, touchX, cameraY2)) {
                        return;
                }
                for (int i = buffer.length - 18; i >= 0; i -= 18) {
                        int type = buffer[i];
                        if ((type == 1) || (type == 2)) {
                                loadState(i);
                                computeHitBox(3);
                                if (hitLeft2 <= hitRight3 && hitRight2 >= hitLeft3) {
                                        if (hitTop2 <= hitBottom3 && hitBottom2 >= hitTop3) {
                                                int damage = lookupFrameValue(1, 0);
                                                if (damage > 0) {
                                                        // Only a positive frame value pushes the object back
                                                        // and raises event 13.
                                                        applyRecoil(checkpointX - fixedX, damage);
                                                        applyEvent(13, 0);
                                                }
                                                if (attackCooldown <= 0) {
                                                        // The effect is placed at the centre of the target's
                                                        // box. A box spanning 10 to 30 gives 20.
                                                        addEffect(0, hitLeft3 + (hitRight3 - hitLeft3) / 2, hitTop3 + (hitBottom3 - hitTop3) / 2, 0);
                                                        addTimer(400);
                                                }
                                                // Changes made since loadState(i) exist only in the
                                                // shared fields until they are written back here.
                                                saveState(i);
                                        }
                                }
                        }
                }
        }
        private static void collectItems() {
                if (!isPointerInside(1, touchX, cameraY2)) {
                        return;
                }
                // enemyRecords holds 5 ints per record. Only records with both the state and the
                // tier at zero can be collected.
                for (int i = enemyRecords.length - 5; i >= 0; i -= 5) {
                        if (enemyRecords[i] == 0 && enemyRecords[i + 1] == 0) {
                                loadEnemyBounds(i);
                                if (boundLeft <= hitRight2 && boundRight >= hitLeft2) {
                                        if (boundTop <= hitBottom2 && boundBottom >= hitTop2) {
                                                resetEnemy(i);
                                        }
                                }
                        }
                }
        }
        private static void updateMonsters() {
                // objectList holds 7 ints per spawn: the state at 0, the kind at 1 and the x used
                // for recoil at 2.
                for (int i = objectList.length - 7; i >= 0; i -= 7) {
                        if (objectList[i] == 1) {
                                computeSpawnBox(i);
                                for (int j = buffer.length - 18; j >= 0; j -= 18) {
                                        int type = buffer[j];
                                        if ((type == 1) || (type == 2)) {
                                                loadState(j);
                                                computeHitBox(3);
                                                if (hitLeft4 <= hitRight3 && hitRight4 >= hitLeft3) {
                                                        if (hitTop4 <= hitBottom3 && hitBottom4 >= hitTop3) {
                                                                int damage = lookupFrameValue(2, objectList[i + 1]);
                                                                if (damage > 0) {
                                                                        applyRecoil(checkpointX - objectList[i + 2], damage);
                                                                }
                                                                if (attackCooldown <= 0) {
                                                                        addEffect(0, hitLeft3 + (hitRight3 - hitLeft3) / 2, hitTop3 + (hitBottom3 - hitTop3) / 2, 0);
                                                                        addTimer(400);
                                                                }
                                                                saveState(j);
                                                                // The spawn is removed on any overlap, and the flag
                                                                // says whether it did damage.
                                                                removeSpawn(i, (damage > 0));
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
        private static void updateSpells() {
                for (int i = objectList.length - 7; i >= 0; i -= 7) {
                        if (objectList[i] == 1) {
                                int kind = objectList[i + 1];
                                computeSpawnBox(i);
                                for (int j = enemyRecords.length - 5; j >= 0; j -= 5) {
                                        if (enemyRecords[j] != 0) {
                                                continue;
                                        }
                                        loadEnemyBounds(j);
                                        if (boundLeft <= hitRight4 && boundRight >= hitLeft4) {
                                                if (boundTop <= hitBottom4 && boundBottom >= hitTop4) {
                                                        char tier = 0;
                                                        int t = enemyRecords[j + 1];
                                                        // A spell matches an enemy tier by its kind: kinds
                                                        // 0-2 hit tier 1, 3-5 tier 2, 6-8 tier 3 and 9-11
                                                        // tier 4. Kind 12 hits any non-zero tier.
                                                        boolean active = ((kind == 12) && (t != tier))
                                                                        || ((kind >= 0) && (kind <= 2) && (t == 1))
                                                                        || ((kind >= 3) && (kind <= 5) && (t == 2))
                                                                        || ((kind >= 6) && (kind <= 8) && (t == 3))
                                                                        || ((kind >= 9) && (kind <= 11) && (t == 4));
                                                        if (active) {
                                                                resetEnemy(j);
                                                                removeSpawn(i, true);
                                                                continue;
                                                        }
                                                        // An overlap with an enemy of a tier the spell
                                                        // cannot hit still removes the spawn, with false as
                                                        // the hit flag.
                                                        removeSpawn(i, false);
                                                }
                                        }
                                }
                        }
                }
        }

        private static void applyTileEffect(int i) {
                byte tileCode = spriteTypes[enemyRecords[i + 3]];
                // itemRecords holds 9 ints per record, and hitboxes holds 7. Both keep their cell
                // index at 2.
                for (int j = itemRecords.length - 9; j >= 0; j -= 9) {
                        if (itemRecords[j] != 0)
                                continue;
                        // The & 255 reads the byte as 0-255, so codes above 127 compare equal to
                        // tileCode rather than going negative.
                        int tile = (cellTypes[itemRecords[j + 2]] & 255);
                        if (tile != tileCode)
                                continue;
                        collectItem(j);
                }
                if (hitCount2 > 0) {
                        for (int j = hitboxes.length - 7; j >= 0; j -= 7) {
                                if (hitboxes[j] != 0)
                                        continue;
                                int tile = (cellTypes[hitboxes[j + 2]] & 255);
                                // Hitbox cells store their tile code plus 100. Cell code 105
                                // matches tileCode 5.
                                tile -= 100;
                                if (tile == tileCode) {
                                        activatePortal(j);
                                }
                        }
                }
        }
        private static void render() {
                paintHud();
                // The HUD is drawn first, then the clip is narrowed to the play area for
                // everything after it.
                setViewport(2);
                fillRects();
                // The map is drawn first and timers last, so later layers paint over earlier ones.
                drawMap(cameraX, cameraY3, boundsWidth, boundsHeight);
                switch (getLevelKind()) {
                case 1:
                        drawScene();
                        break;
                case 3:
                        drawPlayer3();
                        break;
                case 4:
                        renderScene();
                        break;
                case 5:
                        drawPlayer2();
                        break;
                case 6:
                        drawEnemies2();
                        break;
                }
                drawObjects2();
                drawEnemies();
                drawItems();
                if (hitCount2 > 0) {
                        drawPortals();
                }
                drawDoors();
                drawObjects();
                if (ammoCount > 0) {
                        drawSpawns();
                }
                if (!gameOver) {
                        drawPlayer();
                }
                drawEffects();
                drawMessage();
                drawTimers();
        }

        private static void fillRects() {
                // There is one colour per rectangle, so charCodes must hold at least 4 *
                // bonusValues.length entries.
                final int count = bonusValues.length;
                for (int i = 0; i < count; i++) {
                        // four shorts per rectangle: x, y, width, height
                        int cursor = i * 4;
                        int left = charCodes[cursor++];
                        int top = charCodes[cursor++] - cameraY3;
                        int screenX = left - cameraX;
                        // A rectangle starting beyond the right or bottom edge is skipped before
                        // its size is read.
                        if (screenX >= boundsWidth || top >= boundsHeight) {
                                continue;
                        }

                        // right and bottom are inclusive. A rectangle at screenX -5 with width 20
                        // ends at 14, is clamped to start at 0, and draws 15 pixels wide.
                        int right = screenX + charCodes[cursor++] - 1;
                        int bottom = top + charCodes[cursor++] - 1;
                        if (right < 0 || bottom < 0) {
                                continue;
                        }

                        if (screenX < 0)
                                screenX = 0;
                        if (right >= boundsWidth)
                                right = boundsWidth - 1;
                        if (top < 0)
                                top = 0;
                        if (bottom >= boundsHeight)
                                bottom = boundsHeight - 1;

                        int width = right - screenX + 1;
                        int height = bottom - top + 1;
                        Device.graphics.setColor(bonusValues[i]);
                        Device.graphics.fillRect(screenX, top, width, height);
                }
        }

        private static boolean isAtLevelEnd() {
                // The end of a day comes 10 tiles before its 60-tile span runs out. For day 0 that
                // is 50 * 32 = 1600 pixels.
                int ramp = (currentDay + 1) * 60 - 10;
                return cameraX >= 32 * ramp;
        }

        private static void initLevel() {
                currentDay = randomInRange(0, 1);
                // The player starts at the first pixel of the chosen day, in 16.16. Day 1 adds
                // 1920 << 16.
                fixedX += (currentDay * 60) * 32 << 16;
                touchX = fixedX + (1 << 15) >> 16;
                menuPhase = 0;
                menuFlagTwo = 0;
                menuTimer = countDayEvents(currentDay);
        }

        private static void advanceDay() {
                int nextDay = randomInRange(2, 9);
                // Jumping from currentDay to nextDay moves the world by (nextDay - currentDay - 1)
                // full 1920-pixel days plus 320 pixels. With currentDay 0 and nextDay 3 that is 2
                // * 1920 + 320 = 4160 pixels. A camera that stopped at isAtLevelEnd's threshold
                // (1600 for day 0) then lands on 5760, the first pixel of day 3.
                int delta = (nextDay - currentDay - 1) * (60 * 32) + (10 * 32);
                // The player, spawns, effects and camera all move by the same 16.16 delta, so
                // their positions relative to each other are kept.
                moveX(delta << 16);
                shiftSpawns(delta << 16);
                scrollEffects(delta << 16);
                cameraY += delta << 16;
                setViewportArea(cameraY + (1 << 15) >> 16, cameraY2, 2);
                clearObjectStates();
                if (!gameOver && currentState != 10) {
                        // Events of the new day are added to the running total, but only while
                        // play continues and state is not 10.
                        menuTimer += countDayEvents(nextDay);
                }
                currentDay = nextDay;
        }

        private static int countDayEvents(int day) {
                int count = 0;
                for (int i = itemTable.length - 5; i >= 0; i -= 5) {
                        // one day spans 60 tiles of 32 pixels
                        int bucket = spriteCoords[itemTable[i + 3]] / 1920;
                        if (day == bucket) {
                                count++;
                        }
                }
                return count;
        }

        private static void loadSettings() {
                try {
                        byte[] data = Device.readRecord("p");
                        if (data == null)
                                throw new IOException();
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        int version = in.readShort();
                        // Any other version rejects the whole record, and every field falls back
                        // to the defaults below.
                        if (version != 11105)
                                throw new Exception();
                        // The field order below is the record format. The reader and saveSettings
                        // must list the same types in the same order.
                        if (version >= 1) {
                                showTutorial = in.readBoolean();
                                hardMode = in.readBoolean();
                                mapName = in.readUTF();
                                highScores = new int[5];
                                for (int i = 0; i < 5; i++) {
                                        highScores[i] = in.readInt();
                                }
                                checksumText = in.readUTF();
                                cheatsOn = in.readBoolean();
                                hintShown = in.readBoolean();
                                lives = in.readInt();
                                useTouch = in.readBoolean();
                        }
                } catch (Exception ex) {
                        showTutorial = false;
                        hardMode = false;
                        mapName = "";
                        highScores = new int[] {1000, 500, 400, 200, 30};
                        checksumText = "TMTALEALSDAVRMY";
                        cheatsOn = false;
                        hintShown = false;
                        // useTouch is not reset here, so after a failed load it keeps whatever
                        // value it already had.
                        lives = -1;
                }
        }

        private static void saveSettings() {
                try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bos);
                        int version = 11105;
                        out.writeShort(version);
                        out.writeBoolean(showTutorial);
                        out.writeBoolean(hardMode);
                        out.writeUTF(mapName);
                        for (int i = 0; i < 5; i++) {
                                out.writeInt(highScores[i]);
                        }
                        out.writeUTF(checksumText);
                        out.writeBoolean(cheatsOn);
                        out.writeBoolean(hintShown);
                        out.writeInt(lives);
                        out.writeBoolean(isTutorial);
                        byte[] data = bos.toByteArray();
                        Device.writeRecord("p", data);
                } catch (Exception ex) {
                        // On any write error the record is written with null data rather than
                        // partial bytes.
                        Device.writeRecord("p", null);
                }
        }

        private static void loadProgress() {
                try {
                        byte[] data = Device.readRecord("g");
                        if (data == null)
                                throw new IOException();
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        int version = in.readShort();
                        // A version mismatch or a short record discards all saved progress and
                        // restores the defaults.
                        if (version != 11103)
                                throw new Exception();
                        if (version >= 1) {
                                // Only one byte is stored for areaIndex, so it must stay within
                                // 0-255. read() returns -1 rather than throwing when the data is
                                // cut short here.
                                areaIndex = in.read();
                                bonusBits = in.readInt();
                                canContinue = in.readBoolean();
                                difficulty = in.readShort();
                                maxScroll = in.readInt();
                                counter = in.readInt();
                                gridSlots = new int[60];
                                for (int i = 0; i < 60; i++) {
                                        gridSlots[i] = in.readInt();
                                }
                                bonusA = in.readInt();
                                bonusB = in.readInt();
                                lastItem = in.readInt();
                        }
                } catch (Exception ex) {
                        bonusBits = 0;
                        canContinue = false;
                        difficulty = (short) 1;
                        resetProgress();
                        // 300 * 65536 is 300.0 in 16.16 fixed point.
                        bonusA = 300 * 65536;
                        bonusB = 300 * 65536;
                        lastItem = -1;
                }
        }

        private static void saveProgress() {
                try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bos);
                        int version = 11103;
                        out.writeShort(version);
                        out.write(areaIndex);
                        out.writeInt(bonusBits);
                        out.writeBoolean(canContinue);
                        out.writeShort(difficulty);
                        out.writeInt(maxScroll);
                        out.writeInt(counter);
                        for (int i = 0; i < 60; i++) {
                                out.writeInt(gridSlots[i]);
                        }
                        out.writeInt(bonusA);
                        out.writeInt(bonusB);
                        out.writeInt(lastItem);
                        byte[] data = bos.toByteArray();
                        Device.writeRecord("g", data);
                } catch (Exception ex) {
                        Device.writeRecord("g", null);
                }
        }

        private static void resetProgress() {
                maxScroll = 1;
                counter = 0;
                gridSlots = new int[60];
                for (int i = 0; i < 60; i++) {
                        // -1 marks a grid slot as empty. Saved records carry exactly 60 slots.
                        gridSlots[i] = -1;
                }
                areaIndex = 0;
        }

        private static void loadSprites() {
                // The font loads once. Later calls return at once.
                if (font != null) {
                        return;
                }
                try {
                        Device.loadResource("/b.mbf");
                        font = loadSprite(137, null, null, false, false);
                        Device.releaseResource();
                } catch (Exception ex) {
                        GameCanvas.reportError();
                }
        }

        private static void showOkMessage() {
                byte[] btnIndices = new byte[] {0};
                String[] btnTitles = new String[] {"OK"};
                Device.setButtons(btnIndices);
        }

        private static void showMenu() {
                byte[] btnIndices = new byte[] {0, 1, 2, 0, 1};
                String[] btnTitles = new String[] {getString(169), getString(0), getString(159), getString(166), getString(16)};
                Device.setButtons(btnIndices);
        }

        private static void initViewports() {
                // There are three viewports of four values each: 0 is the full screen, 1 is the
                // 37-pixel top strip, and 2 is the area below that strip.
                int cells = 12;
                if (itemCounts == null) {
                        itemCounts = new int[cells];
                }
                itemCounts[0] = 0;
                itemCounts[1] = 0;
                itemCounts[2] = Device.width;
                itemCounts[3] = Device.height;
                itemCounts[4] = 0;
                itemCounts[5] = 0;
                itemCounts[6] = Device.width;
                itemCounts[7] = 37;
                itemCounts[8] = 0;
                itemCounts[9] = 37;
                itemCounts[10] = Device.width;
                itemCounts[11] = Device.height - 37;
        }

        private static void setViewport(int vp) {
                int stride = 4;
                // Viewport 2 starts at index 8.
                int base = stride * vp;
                scrollX = itemCounts[base];
                clipTop = itemCounts[++base];
                screenWidth = itemCounts[++base];
                screenHeight = itemCounts[++base];
                Device.setClip(scrollX, clipTop, screenWidth, screenHeight);
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
        }

        private static void setViewportBounds(int x, int y, int w, int h) {
                scrollX = x;
                clipTop = y;
                screenWidth = w;
                screenHeight = h;
                Device.setClip(scrollX, clipTop, screenWidth, screenHeight);
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
        }

        private static void fillViewport(int vp, int color) {
                setViewport(vp);
                Device.graphics.setColor(color);
                Device.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        private static void drawHud() {
                // The soft keys sit one pixel in from the bottom-left and bottom-right corners of
                // the current viewport.
                drawSoftKey(Device.getKeyCode(0), 1, screenHeight - 1, 36);
                drawSoftKey(Device.getKeyCode(1), screenWidth - 1, screenHeight - 1, 40);
        }

        private static void drawSoftKey(int keyCode, int x, int y, int anchor) {
                if (keyCode < 0)
                        return;
                int yShift = 0;
                if (keyCode == 2) {
                        // The key-2 label bobs up by one pixel for 300 counts out of every 600 of
                        // frameCounter.
                        if (((frameCounter % 600)) < 300) {
                                yShift = 1;
                        }
                }
                drawFrame(font, slotOrder[keyCode], x, y - yShift, anchor);
        }

        private static void drawHealthBar(int x, int y, int width, int height, int percentage) {
                // The fill is width times a 16.16 fraction, rounded to the nearest pixel. The cast
                // to long keeps the product from overflowing. With width 51 and percentage 32768
                // (0.5) the bar is 25.5, which rounds to 26 pixels.
                int fill = (int) ((long) (width << 16) * percentage >> 16) + (1 << 15) >> 16;
                // The clamp keeps fractions below 0 or above 1.0 inside the bar's own width.
                if (fill < 0) fill = 0;
                else if (fill > width) fill = width;
                Device.graphics.fillRect(x, y, fill, height);
        }

        private static void layoutSprite(int x, int y, int w, int h, int align, int areaW, int areaH) {
                // Bit 1 centres horizontally and bit 8 right-aligns. Bit 2 centres vertically and
                // bit 32 bottom-aligns. A box at x 100 with width 40 and bit 1 starts at 80.
                if ((align & 1) != 0) {
                        x -= w >> 1;
                } else if ((align & 8) != 0) {
                        x -= w;
                }
                if ((align & 2) != 0) {
                        y -= h >> 1;
                } else if ((align & 32) != 0) {
                        y -= h;
                }
                if (x < 0) {
                        x = 0;
                } else if (x + w > areaW) {
                        x = areaW - w;
                }
                if (y < 0) {
                        y = 0;
                } else if (y + h > areaH) {
                        y = areaH - h;
                }
                cameraX = x;
                cameraY3 = y;
                boundsWidth = w;
                boundsHeight = h;
                // clipRight and clipBottom are inclusive edges.
                clipRight = cameraX + w - 1;
                clipBottom = cameraY3 + h - 1;
                // layerMask is only recomputed while clipping is on. Otherwise it keeps its last
                // value.
                if (clipping) {
                        layerMask = buildRegionMask(cameraX, clipRight, cameraY3, clipBottom);
                }
        }

        private static void setViewportArea(int x, int y, int align) {
                // The box is sized to viewport 2 and kept inside the itemX by itemY area.
                layoutSprite(x, y, itemCounts[10], itemCounts[11], align, itemX, itemY);
        }

}
