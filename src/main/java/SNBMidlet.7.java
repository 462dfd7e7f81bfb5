import java.io.IOException;

public final class SNBMidlet extends GameCore {
    public static long elapsedTime;
    public static long lastScrollTime;
    public static int currentStage = -1;
    public static int nextScreen = -1;
    public static int currentScreen = -1;
    public static int[] soundIds;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static short[] cellData;
    public static byte[] cellTypes;
    public static int areaIndex;
    public static int maxScroll;
    public static int counter;
    public static int lives;
    public static int heartCount = 1;
    public static boolean hintShown;
    public static boolean cheatsOn;
    public static int difficulty3;
    public static boolean canContinue;
    public static int[] gridSlots;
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
    /** Bitmaska z warstwą na której znajduje się gracz */
    public static int layerMask;
    public static int cameraY;
    public static int cursorX;
    public static int fixedY;
    public static int cursorY2;
    public static int lastItem;
    public static int bonusBits;
    public static int[] itemTable;
    public static int dropCount;
    public static int hitRight5;
    public static int hitTop5;
    public static int hitBottom5;
    public static int spriteBank;
    public static int spriteY;
    public static Animation[] objectSprites;
    private static Animation hudImage;
    // Key sequences: the first cell holds how many keys of the sequence were matched so far
    private static final int[][] buttonCooldowns = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};
    public static boolean isTutorial = false;
    public static int enemyCount;
    public static int enemyX;
    public static int enemyY;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static int[] enemyRecords;
    private static Animation[] enemySprites;
    public static int itemCount;
    public static int[] itemRecords;
    public static int itemLeft;
    public static int itemRight;
    public static int hudScore;
    public static int itemBottom;
    private static Animation itemSprite;
    public static int hitCount2;
    public static int[] hitboxes;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static Animation portalSprite;
    public static int doorCount;
    public static int[] doorRecords;
    public static int doorLeft;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static int doorTimer;
    public static int doorY;
    private static Animation[] doorSprites;
    public static int[] effectRecords;
    public static int[] effectTimers;
    public static Layer canvasLayer;
    private static Animation[] effectSprites;
    private static Layer layersA;
    private static Animation shadowSprite;
    private static Animation fxSprite;
    private static int fxState;
    private static int fxX;
    private static int fxY;
    public static boolean needsRedraw;
    private static Layer hudSheet;
    private static boolean hudDirty;
    private static int[] lastStateCache;
    public static int stateMC;
    public static int anim8M;
    public static int anim8S;
    public static int anim8L;
    public static int counter3;
    public static int labelY1;
    public static int labelY2;
    public static int progMax;
    public static int progVal;

    /**
     * Record size of itemTable: state, type, frame, spriteCoords offset, layer mask. The loops
     * step back from length - 5, so the length must be a multiple of 5.
     */
    private static final int ITEM_LINES = 5;

    /**
     * Grid objects are cleared (state 0). All others go back to state 1 at frame 1.
     */
    private static void clearObjectStates() {
        for (int pos = itemTable.length - ITEM_LINES; pos >= 0; pos -= ITEM_LINES) {
            if (isOnGrid(pos)) {
                itemTable[pos] = 0;
            } else {
                itemTable[pos] = 1;
                itemTable[pos + 2] = 1;
            }
        }
    }

    /**
     * Objects in the current area's four grid slots count as on the grid, but only when
     * canContinue is set and never for type 9.
     */
    private static boolean isOnGrid(int pos) {
        if (!canContinue) {
            return false;
        }
        for (int j = 0; j < 4; j++) {
            if (itemTable[pos + 1] == 9) {
                return false;
            }
            if (pos == gridSlots[(areaIndex * 4) + j]) {
                return true;
            }
        }
        return false;
    }

    private static void releaseObjects() {
        itemTable = null;
        objectSprites = null;
        hudImage = null;
    }

    private static void loadObjectBounds(int pos) {
        // Slot 3 is used directly as the offset of the x in spriteCoords, with y following it.
        int bank = itemTable[pos + 3];
        spriteBank = spriteCoords[bank++];
        spriteY = spriteCoords[bank];

        // Boxes are 20 wide. Types 10 and up are 36 tall instead of 20. Example: type 4 at (100,
        // 50) spans x 90..110 and y 40..60.
        if (itemTable[pos + 1] >= 10) {
            dropCount = -10;
            hitRight5 = 10;
            hitTop5 = -18;
            hitBottom5 = 18;
        } else {
            dropCount = -10;
            hitRight5 = 10;
            hitTop5 = -10;
            hitBottom5 = 10;
        }

        dropCount = dropCount + spriteBank;
        hitRight5 = hitRight5 + spriteBank;
        hitTop5 = hitTop5 + spriteY;
        hitBottom5 = hitBottom5 + spriteY;
    }

    /**
     * Switches the object to the hudImage animation from frame 1. Types 3..9 also record pos in
     * the first free (-1) slot of the current area's four. When all four are taken nothing is
     * recorded.
     */
    private static void claimGridSlots(int pos) {
        itemTable[pos] = 2;
        itemTable[pos + 2] = 1;

        if ((itemTable[pos + 1] >= 3) && (itemTable[pos + 1] <= 9)) {
            int i = 0;
            int k = 0;
            // Store the object in the first free slot of the current area
            while ((i < 4) && (k != -1)) {
                int idx = (areaIndex * 4) + i;
                k = gridSlots[idx];
                if (k == -1) {
                    gridSlots[idx] = pos;
                }
                i++;
            }
        }
    }

    private static void updateObjects2() {
        int pos = itemTable.length - ITEM_LINES;
        while (pos >= 0) {
            int i;
            int state = itemTable[pos];
            // State 1 animates only on the player's layer. State 2 always animates and plays
            // hudImage once: a result with its two low bits clear ends it and frees the record
            // (state 0).
            if ((state != 0) && ((state != 1) || ((layerMask & itemTable[pos + 4]) != 0))) {
                int type = itemTable[pos + 1];
                Animation a = (state == 2) ? hudImage : objectSprites[type];
                i = a.update(itemTable[pos + 2], frameDelta);
                itemTable[pos + 2] = i;
                if ((state == 2) && ((i & 3) == 0)) {
                    itemTable[pos] = 0;
                }
            }
            pos -= ITEM_LINES;
        }
    }

    private static void drawObjects2() {
        int pos = itemTable.length - ITEM_LINES;
        while (pos >= 0) {
            int state = itemTable[pos];
            if ((state != 0) && ((layerMask & itemTable[pos + 4]) != 0)) {
                loadObjectBounds(pos);
                if ((dropCount <= clipRight) && (hitRight5 >= cameraX) && (hitTop5 <= clipBottom) && (hitBottom5 >= cameraY3)) {
                    int type = itemTable[pos + 1];
                    Animation a = (state == 2) ? hudImage : objectSprites[type];
                    a.draw(itemTable[pos + 2], canvasLayer, spriteBank - cameraX,
                            spriteY - cameraY3, 0);
                }
            }
            pos -= ITEM_LINES;
        }
    }

    private static void clearButtonCooldowns() {
        for (int i = 0; i < buttonCooldowns.length; i++) {
            buttonCooldowns[i][0] = 0;
        }
    }

    /**
     * Advances each key sequence on any frame with keys held. A press that includes the expected
     * key moves that row one step on, and any other press sends it back to the start. Frames with
     * no keys return early, so pauses between presses keep the progress. Other keys held together
     * with the expected one still count.
     */
    private static void tickButtonCooldowns() {
        if (sample.pressedKeys == 0) {
            return;
        }

        for (int i = 0; i < buttonCooldowns.length; i++) {
            int ref = buttonCooldowns[i][0] + 1;
            int key = buttonCooldowns[i][ref];

            if ((sample.pressedKeys & key) != 0) {
                buttonCooldowns[i][0] = ref;
                // Mid-sequence the progress is kept. After the last key the row index goes to
                // startStage and the counter drops through to the reset below, so the same
                // sequence can be entered again.
                if (ref != (buttonCooldowns[i].length - 1)) {
                    continue;
                }
                startStage(i);
            }

            buttonCooldowns[i][0] = 0;
        }
    }

    /**
     * While currentStage is 18, only stage 0 is acted on. In stage 18 the pending position is not
     * set, but setPendingIndex(300) still runs.
     */
    private static void startStage(int stage) {
        if ((currentStage == 18) && (stage != 0)) {
            return;
        }
        switch (stage) {
            case 0:
                // The progress fields are assigned before saveProgress and the flags before
                // saveSettings, so each save sees the new values.
                resetProgress();
                maxScroll = 32767;
                SNBMidlet.counter = 0;
                bonusBits = 89303040;
                lastItem = 0;
                canContinue = true;
                saveProgress();
                hintShown = true;
                cheatsOn = true;
                isTutorial = true;
                saveSettings();
                if (currentStage == 18) {
                    nextScreen = 18;
                }
                break;
            default:
                break;
        }
        if (currentStage != 18) {
            setPendingPosition(soundIds[7], 1);
        }
        setPendingIndex(300);
    }

    /**
     * Each enemy takes 5 ints: state, type, frame, sprite index and layer mask. enemyCount must
     * equal the number of entries typed 20..69.
     */
    private static void loadEnemies() throws IOException {
        enemyRecords = new int[5 * enemyCount];
        enemySprites = new Animation[5];
        int[] enemyIds = {72, 69, 71, 70, 68};
        int pos = 0;
        for (int i = 0; i < spriteTypes.length; i++) {
            byte val = spriteTypes[i];
            if ((val >= 20) && (val <= 69)) {
                // Each block of ten type values picks one of five kinds, e.g. 47 gives 2. One
                // animation per kind is loaded and shared.
                int type = (val - 20) / 10;
                int slot = pos;
                enemyRecords[pos++] = 0;
                enemyRecords[pos++] = type;
                enemyRecords[pos++] = 0;
                enemyRecords[pos++] = i;
                // This reads the sprite index just written to slot 3 and must come before the mask
                // is built from its bounds.
                loadEnemyBounds(slot);
                enemyRecords[pos++] = buildRegionMask(boundLeft, boundRight,
                        boundTop, boundBottom);
                if (enemySprites[type] == null) {
                    enemySprites[type] = Animation.load(enemyIds[type], 0);
                }
            }
        }
    }

    private static void releaseEnemies() {
        enemyRecords = null;
        enemySprites = null;
    }

    private static void resetEnemy(int pos) {
        setPendingPosition(soundIds[7], 1);
        enemyRecords[pos + 0] = 1;
        enemyRecords[pos + 2] = 1;
    }

    private static final int ENEMY_HALF_W = 14;

    private static final int ENEMY_HALF_H = 14;

    private static void loadEnemyBounds(int pos) {
        // Doubled because spriteCoords holds x,y pairs.
        int bank = enemyRecords[pos + 3] << 1;
        enemyX = spriteCoords[bank++];
        enemyY = spriteCoords[bank];
        boundLeft = enemyX - ENEMY_HALF_W;
        // The box is not centred. Example: (100, 200) spans x 86..129 and y 186..208.
        boundRight = enemyX + 29;
        boundTop = enemyY - ENEMY_HALF_H;
        boundBottom = enemyY + 8;
    }

    private static void updateEnemies2() {
        int pos = enemyRecords.length - 5;
        while (pos >= 0) {
            if (enemyRecords[pos] == 1) {
                int val = enemyRecords[pos + 2];
                val = enemySprites[enemyRecords[pos + 1]].update(val, frameDelta);
                // Once its animation ends the enemy turns into state 2 and its tile effect is
                // applied exactly once.
                if ((val & 3) == 0) {
                    enemyRecords[pos + 0] = 2;
                    applyTileEffect(pos);
                }
                enemyRecords[pos + 2] = val;
            }
            pos -= 5;
        }
    }

    /**
     * Every enemy still in state 1 is finished at once. It becomes state 2 and its tile effect is
     * applied wherever the 60000 step leaves its frame.
     */
    private static void finishEnemyMoves() {
        int pos = enemyRecords.length - 5;
        while (pos >= 0) {
            if (enemyRecords[pos] == 1) {
                enemyRecords[pos] = 2;
                enemyRecords[pos + 2] = enemySprites[enemyRecords[pos + 1]].update(enemyRecords[pos + 2], 60000);
                applyTileEffect(pos);
            }
            pos -= 5;
        }
    }

    private static void drawEnemies() {
        int pos = enemyRecords.length - 5;
        while (pos >= 0) {
            if ((layerMask & enemyRecords[pos + 4]) == 0) {
                pos -= 5;
                continue;
            }
            loadEnemyBounds(pos);
            if ((boundLeft <= clipRight) && (boundRight >= cameraX) && (boundTop <= clipBottom) && (boundBottom >= cameraY3)) {
                enemySprites[enemyRecords[pos + 1]].draw(enemyRecords[pos + 2], canvasLayer, enemyX - cameraX, enemyY - cameraY3, 0);
            }
            pos -= 5;
        }
    }

    /**
     * Each item takes 9 ints: state (0 present, 1 collected), frame, cell index, x, y, column and
     * first and last row. itemCount must equal the number of cells typed 20..69.
     */
    private static void loadItems() throws IOException {
        itemSprite = Animation.load(88, 1);
        itemRecords = new int[9 * itemCount];
        int pos = 0;
        for (int ti = 0; ti < cellTypes.length; ti++) {
            // Masked to read cell types above 127 as positive.
            int val = cellTypes[ti] & 255;
            if ((val >= 20) && (val <= 69)) {
                int csi = ti << 2;
                int left = cellData[csi++];
                int top = cellData[csi++];
                csi++;
                // cellData holds four shorts per cell. The third (width) is skipped.
                int h = cellData[csi];
                int cx = toTileIndex(left);
                int cy1 = toTileIndexClamped(top);
                int cy2 = toTileIndexClamped(top + h - 1);
                for (int y = cy1; y <= cy2; y++) {
                    setCell(cx, y, 1);
                }
                // The anchor is the column centre and the bottom pixel of the last row. Example:
                // column 2 and last row 4 give (80, 159).
                int x = (cx * 32) + (32 >> 1);
                int y = ((cy2 + 1) * 32) - 1;
                int slot = pos;
                itemRecords[pos++] = 0;
                itemRecords[pos++] = 1;
                itemRecords[pos++] = ti;
                itemRecords[pos++] = x;
                itemRecords[pos++] = y;
                itemRecords[pos++] = cx;
                itemRecords[pos++] = cy1;
                itemRecords[pos++] = cy2;
                loadItemBounds(slot);
                itemRecords[pos++] = buildRegionMask(itemLeft, itemRight,
                        hudScore, itemBottom);
            }
        }
    }

    private static void releaseItems() {
        itemRecords = null;
        itemSprite = null;
    }

    private static final int ITEM_HALF_W = 8;

    private static void loadItemBounds(int pos) {
        int a = itemRecords[pos + 3];
        int b = itemRecords[pos + 4];
        // 16 wide and 81 tall above the anchor, with hudScore as the top edge. Example: (80, 159)
        // spans x 72..88 and y 78..159.
        itemLeft = a - ITEM_HALF_W;
        itemRight = a + 8;
        hudScore = b - 81;
        itemBottom = b + 0;
    }

    /**
     * A collected item frees its column cells (value 0) and takes a zero-length timer. Its next
     * update moves it straight to the flash state.
     */
    private static void collectItem(int pos) {
        itemRecords[pos] = 1;
        int cx = itemRecords[pos + 5];
        int cy1 = itemRecords[pos + 6];
        int cy2 = itemRecords[pos + 7];
        for (int y = cy1; y <= cy2; y++) {
            setCell(cx, y, 0);
        }
        addTimer(0);
    }

    private static void updateItems() {
        for (int pos = itemRecords.length - 9; pos >= 0; pos -= 9) {
            if (itemRecords[pos] != 0) {
                continue;
            }
            int iv = itemRecords[pos + 1];
            int val = itemSprite.update(iv, frameDelta);
            itemRecords[pos + 1] = val;
        }
    }

    private static void drawItems() {
        for (int pos = itemRecords.length - 9; pos >= 0; pos -= 9) {
            if (itemRecords[pos] != 0) {
                continue;
            }
            if ((layerMask & itemRecords[pos + 8]) == 0) {
                continue;
            }
            loadItemBounds(pos);
            if ((itemLeft <= clipRight) && (itemRight >= cameraX) && (hudScore <= clipBottom) && (itemBottom >= cameraY3)) {
                itemSprite.draw(itemRecords[pos + 1], canvasLayer, itemRecords[pos + 3] - cameraX,
                        itemRecords[pos + 4] - cameraY3, 0);
            }
        }
    }

    /**
     * Each portal takes 7 ints: state, frame, cell index, anchor x, anchor y, trigger-area mask
     * and drawing-bounds mask. hitCount2 must equal the number of cells typed 120..169, or the
     * writes overrun the array.
     */
    private static void loadPortals() throws IOException {
        portalSprite = Animation.load(92, 1);
        hitboxes = new int[7 * hitCount2];
        int pos = 0;
        for (int i = 0; i < cellTypes.length; i++) {
            int val = cellTypes[i] & 255;
            if ((val >= 120) && (val <= 169)) {
                int slot = pos;
                hitboxes[pos++] = 0;
                hitboxes[pos++] = 0;
                hitboxes[pos++] = i;
                // Mode 1 has to run first. Its trigger rectangle supplies the anchor (horizontal
                // middle, bottom edge), and mode 0 later reads that anchor from slots 3 and 4.
                // Example: left 64, width 64 gives right 127 and anchor x 95.
                setPortalBounds(slot, 1);
                hitboxes[pos++] = hitLeft + ((hitRight - hitLeft) >> 1);
                hitboxes[pos++] = hitBottom;
                hitboxes[pos++] = buildRegionMask(hitLeft, hitRight, hitTop,
                        hitBottom);
                setPortalBounds(slot, 0);
                hitboxes[pos++] = buildRegionMask(hitLeft, hitRight, hitTop,
                        hitBottom);
            }
        }
    }

    private static void releasePortals() {
        hitboxes = null;
        portalSprite = null;
    }

    // Mode 0: drawing bounds around the portal anchor, mode 1: trigger area from the cell data
    private static void setPortalBounds(int pos, int ti) {
        int a;
        int b;
        int w;
        int h;
        switch (ti) {
            case 0:
                a = hitboxes[pos + 3];
                b = hitboxes[pos + 4];
                // Drawing bounds are 64 wide and 42 tall, ending at the anchor.
                hitLeft = a - 32;
                hitTop = b - 42;
                hitRight = a + 32;
                hitBottom = b + 0;
                break;
            case 1:
                pos = hitboxes[pos + 2] << 2;
                hitLeft = cellData[pos++];
                hitTop = cellData[pos++];
                w = cellData[pos++];
                h = cellData[pos];
                // Right and bottom are inclusive, hence the -1. Other modes leave the bounds from
                // the previous call in place.
                hitRight = hitLeft + w - 1;
                hitBottom = hitTop + h - 1;
                break;
            default:
                return;
        }
    }

    private static void activatePortal(int pos) {
        hitboxes[pos] = 1;
        hitboxes[pos + 1] = 1;
    }

    private static void updatePortals() {
        for (int pos = 0; pos < hitboxes.length; pos += 7) {
            if (hitboxes[pos] == 0) {
                continue;
            }
            if ((layerMask & hitboxes[pos + 6]) == 0) {
                continue;
            }
            hitboxes[pos + 1] = portalSprite.update(hitboxes[pos + 1],
                    frameDelta);
        }
    }

    private static void drawPortals() {
        for (int pos = 0; pos < hitboxes.length; pos += 7) {
            if (hitboxes[pos] == 0) {
                continue;
            }
            if ((layerMask & hitboxes[pos + 6]) == 0) {
                continue;
            }
            setPortalBounds(pos, 0);
            if ((hitLeft <= clipRight) && (hitRight >= cameraX) && (hitTop <= clipBottom) && (hitBottom >= cameraY3)) {
                portalSprite.draw(hitboxes[pos + 1], canvasLayer, hitboxes[pos + 3] - cameraX,
                        hitboxes[pos + 4] - cameraY3, 0);
            }
        }
    }

    private static void loadDoors() throws IOException {
        doorSprites = new Animation[]{
            Animation.load(73, 1),
            Animation.load(74, 0),
            Animation.load(75, 1)
        };
        // Each door takes 4 ints: state (0..2, also the index into doorSprites), frame, sprite
        // index and layer mask. doorCount must equal the number of entries typed 70.
        doorRecords = new int[4 * doorCount];
        int pos = 0;
        for (int i = 0; i < spriteTypes.length; i++) {
            if (spriteTypes[i] != 70) {
                continue;
            }
            int slot = pos;
            doorRecords[pos++] = 0;
            doorRecords[pos++] = 1;
            doorRecords[pos++] = i;
            loadDoorBounds(slot);
            doorRecords[pos++] = buildRegionMask(doorLeft, doorRight, doorTop, doorBottom);
        }
    }

    private static void releaseDoors() {
        doorRecords = null;
        doorSprites = null;
    }

    private static final int DOOR_HALF_W = 14;

    private static final int DOOR_HALF_H = 32;

    private static void loadDoorBounds(int pos) {
        int bank = doorRecords[pos + 2] << 1;
        doorTimer = spriteCoords[bank++];
        doorY = spriteCoords[bank];
        doorLeft = doorTimer - DOOR_HALF_W;
        doorRight = doorTimer + 14;
        doorTop = doorY - DOOR_HALF_H;
        doorBottom = doorY + DOOR_HALF_H;
    }

    /**
     * After this call only this door has a non-zero state. Every other door goes back to state 0
     * at frame 1.
     */
    private static void openDoor(int pos) {
        doorRecords[pos] = 1;
        doorRecords[pos + 1] = 1;
        closeOtherDoors(pos);
    }

    private static void closeOtherDoors(int pos) {
        int other = doorRecords.length - 4;
        while (other >= 0) {
            if (other != pos) {
                doorRecords[other] = 0;
                doorRecords[other + 1] = 1;
            }
            other -= 4;
        }
    }

    private static void updateDoors() {
        int pos = doorRecords.length - 4;
        while (pos >= 0) {
            int state = doorRecords[pos];
            // State 1 animates even off the player's layer. When it ends the door stays in state
            // 2, restarted at frame 1.
            if (((state != 0) && (state != 2)) || ((layerMask & doorRecords[pos + 3]) != 0)) {
                int iv = doorRecords[pos + 1];
                int val = doorSprites[state].update(iv, frameDelta);
                if ((state == 1) && ((val & 3) == 0)) {
                    doorRecords[pos] = 2;
                    val = 1;
                }
                doorRecords[pos + 1] = val;
            }
            pos -= 4;
        }
    }

    private static void drawDoors() {
        int pos = doorRecords.length - 4;
        while (pos >= 0) {
            if ((layerMask & doorRecords[pos + 3]) == 0) {
                pos -= 4;
                continue;
            }
            loadDoorBounds(pos);
            if ((doorLeft <= clipRight) && (doorRight >= cameraX) && (doorTop <= clipBottom) && (doorBottom >= cameraY3)) {
                doorSprites[doorRecords[pos]].draw(doorRecords[pos + 1], canvasLayer, doorTimer - cameraX,
                        doorY - cameraY3, 0);
            }
            pos -= 4;
        }
    }

    /**
     * The sizes 30 and 6 are hard-coded again in the effect and timer loops and must stay in step
     * with them.
     */
    private static void loadLayersAndSprites() throws IOException {
        layersA = loadSprite(135, null, null, false, false);
        shadowSprite = Animation.load(103, 0);
        fxSprite = Animation.load(107, 0);
        canvasLayer = loadSprite(132, null, null, false, false);
        effectSprites = new Animation[3];
        effectSprites[0] = Animation.load(87, 0);
        effectSprites[1] = Animation.load(89, 0);
        effectSprites[2] = Animation.load(91, 0);
        effectRecords = new int[30];
        effectTimers = new int[6];
    }

    /**
     * The update and draw methods use these without null checks, so they must not run after a
     * release.
     */
    private static void releaseLayersAndSprites() {
        layersA = null;
        shadowSprite = null;
        fxSprite = null;
        canvasLayer = null;
        effectRecords = null;
        effectSprites = null;
        effectTimers = null;
    }

    /**
     * Only the state fields are cleared. addEffect overwrites the rest.
     */
    private static void clearEffects() {
        for (int i = 30 - 6; i >= 0; i -= 6) {
            effectRecords[i] = 0;
        }
        for (int k = 6 - 2; k >= 0; k -= 2) {
            effectTimers[k] = 0;
        }
        fxState = 0;
    }

    private static void scrollEffects(int amount) {
        fxX += amount;
        int i = effectRecords.length - 6;
        while (i >= 0) {
            if (effectRecords[i] != 0) {
                // Only live slots are moved.
                effectRecords[i + 3] = effectRecords[i + 3] + amount;
            }
            i -= 6;
        }
    }

    private static void startMessage(int x, int y) {
        fxState = 1;
        SNBMidlet.fxX = x;
        SNBMidlet.fxY = y;
    }

    /**
     * fxState holds the message frame, and 0 means none. It is cleared when the animation ends.
     */
    private static void updateMessage() {
        if (fxState == 0) {
            return;
        }
        fxState = fxSprite.update(fxState, frameDelta);
        if ((fxState & 3) == 0) {
            fxState = 0;
        }
    }

    private static void drawMessage() {
        if (fxState == 0) {
            return;
        }
        fxSprite.draw(fxState, layersA, fxX - cameraX, fxY
                - cameraY3, 0);
    }

    private static final int SHADOW_CLIP_H = 64;

    /**
     * Each 32-pixel column under x±14 is scanned from the row of y down to the row at the bottom
     * of the view. A cell with bit 0x10 ends the scan with no shadow. A cell with bit 0 or 1 set
     * receives the shadow.
     */
    private static void drawShadows(int x, int y) {
        int left = x - 14;
        int right = x + 14;
        int sx1 = toTileIndex(left);
        int sx2 = toTileIndex(right);
        int sy1 = toTileIndexClamped(y);
        int sy2 = toTileIndexClamped(cameraY3 + boundsHeight);
        for (int sx = sx1; sx <= sx2; sx++) {
            boolean hit = false;
            int sy = sy1;
            // Look down the column for the first cell that receives the shadow
            while ((sy <= sy2)) {
                int f = getCell(sx, sy);
                if ((f & 0x10) != 0) {
                    break;
                }
                if ((f & 3) != 0) {
                    hit = true;
                    break;
                }
                sy++;
            }
            if (!hit) {
                continue;
            }
            // A hit in the starting row casts nothing.
            if (sy <= sy1) {
                continue;
            }
            int shx = (sx * 32) - cameraX;
            int shy0 = ((sy * 32) - cameraY3);
            int shy = shy0 - 32;
            // The clip starts one tile above the receiving cell but never above clipTop. It is 32
            // wide and SHADOW_CLIP_H tall.
            if (shy < clipTop) {
                shy = clipTop;
            }
            sample.graphics.setClip(shx, shy, 32, SHADOW_CLIP_H);
            shadowSprite.draw(1, layersA, x - cameraX, shy0, 0);
            // The graphics object is shared, so the clip is put back to the full screen after
            // every column.
            sample.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Effect slot: state, type, frame, x (16.16 fixed point), horizontal speed, y
    private static void addEffect(int type, int x, int y, int speed) {
        for (int pos = 30 - 6; pos >= 0; pos -= 6) {
            if (effectRecords[pos] != 0) {
                continue;
            }
            effectRecords[pos++] = 1;
            effectRecords[pos++] = type;
            effectRecords[pos++] = 1;
            effectRecords[pos++] = x << 16;
            effectRecords[pos++] = speed;
            effectRecords[pos] = y;
            return;
        }
    }

    private static void updateEffects() {
        for (int pos = 30 - 6; pos >= 0; pos -= 6) {
            int s = effectRecords[pos];
            if (s == 0) {
                continue;
            }
            int speed = effectRecords[pos + 4];
            if (speed != 0) {
                // The product is a long because lastScrollTime is long, so it cannot overflow
                // before the shift. Example: speed 131072 and lastScrollTime 50 add 100 to the
                // fixed-point x.
                effectRecords[pos + 3] += (int) (speed * lastScrollTime >> 16);
            }
            int ti = effectRecords[pos + 1];
            int tv = effectRecords[pos + 2];
            int val = effectSprites[ti].update(tv, frameDelta);
            if ((val & 3) == 0) {
                s = 0;
            }
            effectRecords[pos] = s;
            effectRecords[pos + 1] = ti;
            effectRecords[pos + 2] = val;
        }
    }

    private static void drawEffects() {
        for (int pos = 30 - 6; pos >= 0; pos -= 6) {
            if (effectRecords[pos] == 0) {
                continue;
            }
            effectSprites[effectRecords[pos + 1]].draw(effectRecords[pos + 2], canvasLayer,
                    (effectRecords[pos + 3] + 32768 >> 16) - cameraX, effectRecords[pos + 5] - cameraY3, 0);
        }
    }

    // Timer slot: state (1 counting, 2 flash, 0 free), remaining time
    private static void addTimer(int time) {
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            if (effectTimers[pos] != 0) {
                continue;
            }
            effectTimers[pos++] = 1;
            effectTimers[pos] = time;
            return;
        }
    }

    /**
     * State 1 counts down by frameDelta and turns into state 2 at or below zero. State 2 lasts
     * exactly one update before the slot is freed, so a flash is shown for one frame.
     */
    private static void updateTimers() {
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            int s = effectTimers[pos];
            if (s == 0) {
                continue;
            }
            if (s == 1) {
                effectTimers[pos + 1] -= frameDelta;
                if (effectTimers[pos + 1] <= 0) {
                    s = 2;
                }
            } else if (s == 2) {
                s = 0;
            }
            effectTimers[pos] = s;
        }
    }

    private static void drawTimers() {
        // setColor(-1) selects white, because the high byte is ignored. Each flashing timer fills
        // the bounds once.
        sample.graphics.setColor(-1);
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            if (effectTimers[pos] != 2) {
                continue;
            }
            sample.graphics.fillRect(0, 0, boundsWidth - 1, boundsHeight - 1);
        }
    }

    private static void loadMenu() throws IOException {
        hudSheet = loadSprite(130, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4}, false, true);
        hudDirty = true;
        needsRedraw = true;
        lastStateCache = new int[2];
    }

}
