import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends GameCore {
    public static long xel;
    public static long upaya;
    public static int currentStage = -1;
    public static int nextScreen = -1;
    public static int currentScreen = -1;
    public static int inputFlags;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    private static boolean paused;
    public static final String[] areaFileNames = new String[] { "glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area", "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area", "glvec.area", "glvss.area" };
    public static final byte[] areaTable = new byte[] { 0x7, 0x2, 0x0, 0x6, 0x2, 0x0, 0x5, 0x2, 0x0, 0x3, 0x2, 0x0, 0x4, 0x1, 0x0 };
    private static DataInputStream areaStream;
    public static int bounceOffset;
    public static boolean atEnd;
    public static short[] charCodes;
    public static int[] bonusValues;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static short[][] groupCells;
    public static byte[] groupCounts;
    public static short[] cellData;
    public static byte[] cellTypes;
    public static int areaIndex;
    public static int maxScroll;
    public static int counter;
    public static int totalScore;
    public static int difficulty3 = 1;
    public static int layerMask;
    public static int countdown;
    public static boolean showTutorial;
    public static String mapName;
    public static boolean hintShown;
    public static boolean cheatsOn;
    public static int lives;
    public static boolean canContinue;
    public static int[] highScores;
    public static int[] gridSlots;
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
    public static int layoutMode;
    public static boolean bonusActive;
    public static int cameraY;
    public static int touchX;
    public static int cameraY2;
    public static int levelTimer;
    public static int cursorY2;
    public static int lastItem;
    private static int anchorY2;
    private static int anchorTarget;
    public static int comboCount;
    public static int bonusA;
    public static int bonusBits;
    public static int animCount;
    public static int animFrame;
    public static int animTimer;
    private static int itemIndex;
    private static int itemEnd;
    private static int pathStep;
    public static int ammoCount;
    public static int hitLeft4;
    public static int hitRight4;
    public static int pickupCount;
    public static int dropCount;
    public static int hitRight5;
    public static int hitTop5;
    public static int spriteY;
    public static boolean isTutorial = false;
    public static int bossPhase;
    public static int bossTimer;
    public static int enemyTotal;
    public static int enemyCount;
    public static int itemRight;
    public static int itemBottom;
    public static int portalCount;
    public static int hitTop;
    public static int hitBottom;
    public static int coinCount;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static boolean needsRedraw;
    public static SpriteSheet levelSheet;
    public static Animation backgroundAnim;
    public static Animation iconAnim;
    public static Animation tankAnim;
    public static Animation shotAnim;
    public static int backgroundFrame;
    public static int currentFrame;
    public static int labelY1;
    public static int labelY2;
    public static int ammoSlot;
    public static int iconY;
    public static int doorCount;
    public static int hazardTimer;
    public static int blinkTimer;
    public static int flashTimer;
    public static SpriteSheet hudScreen;
    public static Animation bodyAnim;
    public static Animation hudIconB;
    public static Animation hudIconC;
    public static Animation fallAnim;
    public static Animation bounceAnim;
    public static int moveTimer;
    public static int bodyY;
    public static SpriteSheet enemySheet;
    public static Animation enemyAnim;
    public static SpriteSheet gameScreen;
    public static Animation flagAnim;
    public static Animation gameButtonB;
    public static Animation fireAnim;
    public static Animation gameButtonD;
    public static Animation burstAnim;
    public static Animation gameButtonF;
    public static Animation gameButtonG;
    public static int energyShown;
    public static SpriteSheet mapScreen;
    public static Animation animator;
    public static int goalTop;
    public static int baseY;
    public static SpriteSheet playerSprite;
    public static Animation menuLayer;
    public static Animation levelLayer;
    public static Animation bonusLayer;
    public static Animation effectLayer;
    public static Animation enemyLayer;
    public static int activeFrame;
    public static SpriteSheet ghostSprite;
    public static Animation optionsButtonA;
    public static Animation optionsButtonB;
    public static Animation obstacleLayer;
    public static Animation carLayer;
    public static int optionsCursor;
    public static int crateCount;
    public static boolean isKeyboard;
    public static boolean bonusActive2;
    public static int boostTimer2;
    public static Image splashImage;
    public static boolean hudShown;
    public static boolean hasSave;
    public static boolean hasConfig;
    public static int attempts;
    public static int bonusScore;
    public static int dayProgress;
    public static int dayStep;
    public static int dayEvents;
    public static int animSpeed;
    public static int animFrames2;
    public static int animLoop;
    public static boolean finished;
    public static String[] languageNames;
    public static int languageCount;
    public static int lineHeight;
    public static int areaOffsetA;
    public static int areaOffsetB;
    public static int itemX;
    public static int itemY;

    private static void loadSounds() {
        // -1 loads nothing, 0 loads the effect set and 1 loads the music; the music test comes
        // second, so stages 14, 18, 19 or soundOn win over the effect range.
        int i = -1;
        if (currentStage <= 11 || currentStage == 26) {
            i = 0;
        }
        if (currentStage == 18 || currentStage == 14 || currentStage == 19 || soundOn) {
            i = 1;
        }
        if (i >= 0) {
            Engine.setSoundOn(showTutorial);
            // Slots are created once and hold -1 while empty; unloadSounds puts them back to -1 so
            // they can be loaded again.
            if (soundIds == null) {
                soundIds = new int[8];
                for (int i2 = 0; i2 < 8; i2++) {
                    soundIds[i2] = -1;
                }
            }
            if (i == 0) {
                // Slot 0 stands for the whole effect set: if it is loaded, slots 1, 2 and 4 to 7
                // are assumed loaded too.
                if (soundIds[0] >= 0) {
                    return;
                }
                soundIds[0] = Engine.loadSound("sc", true);
                soundIds[1] = Engine.loadSound("sed", true);
                soundIds[2] = Engine.loadSound("seh", true);
                soundIds[4] = Engine.loadSound("spd", true);
                soundIds[5] = Engine.loadSound("spf", true);
                soundIds[6] = Engine.loadSound("sph", true);
                soundIds[7] = Engine.loadSound("spps", true);
                return;
            }
            // Slot 3 is reserved for the music track and is never filled by the effect branch.
            if (soundIds[3] >= 0) {
                return;
            }
            // Once music is loaded soundOn stays true, so later calls always take the music branch
            // until resetGame2 clears it.
            soundOn = true;
            soundIds[3] = Engine.loadSound("ms", false);
        }
    }

    private static void unloadSounds() {
        Engine.setSoundOn(false);
        if (soundIds != null) {
            for (int i = 0; i < 8; i++) {
                Engine.releaseSound(soundIds[i]);
                soundIds[i] = -1;
            }
        }
        resetPending();
    }

    public final void update() {
        // Converts the millisecond deltas to 16.16 fixed-point seconds; for example a 50 ms frame
        // gives (50 << 16) / 1000 = 3276, about 0.05 of 65536.
        xel = ((long) frameDelta << 16) / 1000;
        upaya = ((long) elapsedDelta << 16) / 1000;
        if (!paused) {
            // A pending screen switch takes the whole tick: the counters restart at zero, this
            // frame's time is not added, and updateFrame is skipped until the next tick.
            if (nextScreen >= 0) {
                // currentScreen keeps the stage being left, so the entered scene can tell where it
                // came from.
                currentScreen = currentStage;
                currentStage = nextScreen;
                nextScreen = -1;
                inputFlags = 0;
                frameCounter = 0;
                enterScene();
                return;
            }
            frameCounter += frameDelta;
            inputFlags += elapsedDelta;
            updateFrame();
            return;
        }
        // While paused, only the loading completion check runs; normal updates resume once
        // finishLoading clears paused.
        finishLoading();
    }

    public final void draw() {
        if (!paused) {
            renderFrame();
        } else {
            drawTitle();
        }
    }

    /**
     * Runs the new scene's preparation before update() performs the switch, and only when a switch
     * is pending and nothing is paused.
     */
    public final void loadPending() {
        if (!paused && nextScreen >= 0) {
            prepareScene();
        }
    }

    private static void loadLanguage() {
        findLanguages();
        if (languageCount == 1) {
            mapName = languageNames[0];
        }
        if (mapName == "") {
            nextScreen = 23;
            return;
        }
        try {
            if (mapName != "") {
                loadStrings(mapName + ".dat");
            }
        } catch (IOException unused) {
            exitGame();
        }
        showMenu();
        nextScreen = hasSave || hasConfig ? 13 : 18;
    }

    private static void initLayout() {
        // The score is dayProgress / 100 plus a completion bonus.
        attempts = dayProgress / 100;
        // A full run (dayStep equal to dayEvents) earns 20 per step; otherwise the bonus grows
        // with the square, e.g. 5 of 10 steps gives 5 * 5 * 10 / 10 = 25 against 200 for all 10.
        // dayEvents must be nonzero unless dayStep equals it, or the division throws.
        if (dayStep == dayEvents) {
            bonusScore = dayStep * 20;
        } else {
            bonusScore = (dayStep * dayStep * 10) / dayEvents;
        }
        totalScore = attempts + bonusScore;
        animLoop = 1;
        animSpeed = 3;
        nextScreen = 7;
        // highScores must have at least five entries; beating the fifth picks the 3-frame variant.
        animFrames2 = totalScore > highScores[4] ? 3 : 1;
    }

    private static void finishLoading() {
        // Polled every paused tick until the engine reports ready; the sound set is rebuilt from
        // scratch for the current stage.
        if (Engine.ready) {
            unloadSounds();
            loadSounds();
            Engine.setSoundOn(false);
            Engine.setSoundOn(showTutorial);
            // Music loops (-1) only with showTutorial on and the HUD not yet shown.
            if (showTutorial && !hudShown) {
                playSound(soundIds[3], -1);
            }
            needsRedraw = true;
            atEnd = true;
            if (currentStage == 9 || currentStage == 8) {
                finished = true;
            }
            // Cleared last, so update() and draw() switch back to the normal path only after
            // sounds and flags are in place.
            paused = false;
        }
    }

    private static void drawTitle() {
        fillViewport(0, -13430426);
        Engine.graphics.setColor(-1);
        setFontStyle(0);
        drawLines(wrapText(getString(190), screenWidth), 1, -10074949, centerX, centerY, 3);
    }

    private static void loadSplashImage() {
        try {
            splashImage = Image.createImage("/ss.png");
        } catch (Exception ignored) {
        }
    }

    private static void checkTimeout2() {
        // inputFlags accumulates elapsedDelta since the current screen was entered, because
        // update() resets it on every switch.
        if (inputFlags >= 2000) {
            exitGame();
        }
    }

    private static void drawLoading() {
        fillViewport(0, -16777216);
        if (splashImage != null) {
            // Anchor 33 is HCENTER | BOTTOM, so the splash sits centred on the bottom edge.
            Engine.graphics.drawImage(splashImage, centerX, screenHeight, 33);
        }
        Engine.graphics.setColor(-1);
        // The text is centred at three quarters of the height, e.g. 240 on a 320-pixel screen.
        drawLines(wrapText(getString(83), screenWidth), 1, -16777216, centerX, (3 * screenHeight) >>> 2, 3);
    }

    private static void resetGame2() {
        // Restarts loadStep at step 0; atEnd makes drawProgress repaint the full title once.
        bounceOffset = 0;
        atEnd = true;
        resetLoadingState();
        unloadSounds();
        soundOn = false;
    }

    private static int getLevelKind() {
        // areaTable and areaFileNames are parallel, so areaIndex must be 0 to 14; difficulty3 == 0
        // always yields kind 2 and the separate "glvwc.area" file.
        return difficulty3 == 0 ? (byte) 2 : areaTable[areaIndex];
    }

    // Loads the current area one step per call; bounceOffset is the step index.
    private static void loadStep() {
        try {
            switch (bounceOffset) {
                case 0:
                    Engine.loadFile("/b.mbf");
                    ++bounceOffset;
                    break;
                case 1:
                    loadAnimations();
                    ++bounceOffset;
                    break;
                case 2:
                    String path = difficulty3 == 0 ? "glvwc.area" : areaFileNames[areaIndex];
                    // The stream stays open through steps 3 to 8, which must read in exactly the
                    // file's order; step 9 closes it.
                    areaStream = Engine.openStream(path);
                    ++bounceOffset;
                    break;
                case 3:
                    // Skips 6 header bytes before the area header proper.
                    areaStream.skipBytes(6);
                    readAreaHeader(areaStream);
                    ++bounceOffset;
                    break;
                case 4:
                    loadMap(areaOffsetA, areaOffsetB, areaStream);
                    ++bounceOffset;
                    break;
                case 5:
                    // The count is an unsigned byte, so 0 to 255 records of four shorts and one
                    // int each; the -1 start suits the pre-increments.
                    int i = areaStream.readUnsignedByte();
                    charCodes = new short[i * 4];
                    int[] ints = bonusValues = new int[i];
                    int pos1 = -1;
                    int pos2 = -1;
                    while (--i >= 0) {
                        charCodes[++pos1] = areaStream.readShort();
                        charCodes[++pos1] = areaStream.readShort();
                        charCodes[++pos1] = areaStream.readShort();
                        charCodes[++pos1] = areaStream.readShort();
                        ints[++pos2] = areaStream.readInt();
                    }
                    ++bounceOffset;
                    break;
                case 6:
                    pickupCount = 0;
                    bossPhase = 0;
                    coinCount = 0;
                    crateCount = 0;
                    int m = areaStream.readUnsignedByte();
                    spriteCoords = new short[m * 2];
                    byte[] bytes = spriteTypes = new byte[m];
                    int i1 = -1;
                    int i2 = -1;
                    while (--m >= 0) {
                        spriteCoords[++i1] = areaStream.readShort();
                        spriteCoords[++i1] = areaStream.readShort();
                        // readByte is signed, so type bytes of 128 and above become negative and
                        // fall into none of the tallies.
                        byte spriteType = areaStream.readByte();
                        bytes[++i2] = spriteType;
                        if (spriteType >= 20 && spriteType <= 69) {
                            ++bossPhase;
                        } else if (spriteType >= 1 && spriteType <= 14) {
                            ++pickupCount;
                        } else if (spriteType == 70) {
                            coinCount++;
                        } else if (spriteType == 71) {
                            crateCount++;
                        }
                    }
                    ++bounceOffset;
                    break;
                case 7:
                    int groupTotal = areaStream.readUnsignedByte();
                    groupCells = new short[groupTotal][];
                    groupCounts = new byte[groupTotal];
                    for (int i4 = 0; i4 < groupTotal; i4++) {
                        int i5 = areaStream.readUnsignedByte();
                        groupCells[i4] = new short[i5 * 2];
                        int i6 = -1;
                        while (true) {
                            if (--i5 < 0) {
                                break;
                            }
                            short cellX = areaStream.readShort();
                            int ii = areaStream.readShort();
                            groupCells[i4][++i6] = cellX;
                            // The second coordinate is stored one lower than in the file.
                            groupCells[i4][++i6] = (short) (ii - 1);
                        }
                        groupCounts[i4] = areaStream.readByte();
                    }
                    ++bounceOffset;
                    break;
                case 8:
                    enemyCount = 0;
                    portalCount = 0;
                    doorCount = 0;
                    int i7 = areaStream.readUnsignedByte();
                    cellData = new short[i7 * 4];
                    cellTypes = new byte[i7];
                    int pos3 = 0;
                    for (int i8 = 0; i8 < i7; i8++) {
                        cellData[pos3++] = areaStream.readShort();
                        cellData[pos3++] = areaStream.readShort();
                        cellData[pos3++] = areaStream.readShort();
                        cellData[pos3++] = areaStream.readShort();
                        // Types reach 217 but cellTypes is a byte array, so values above 127 are
                        // stored negative; readers must mask with 0xFF to recover them.
                        int cellType = areaStream.readUnsignedByte();
                        cellTypes[i8] = (byte) cellType;
                        if (cellType >= 20 && cellType <= 69) {
                            enemyCount++;
                        } else if (cellType >= 120 && cellType <= 169) {
                            portalCount++;
                        } else if (cellType >= 200 && cellType <= 217) {
                            doorCount++;
                        }
                    }
                    // Runs only after cellData and cellTypes are completely filled.
                    initCells();
                    ++bounceOffset;
                    break;
                case 9:
                    areaStream.close();
                    areaStream = null;
                    ++bounceOffset;
                    break;
                case 10:
                    initTables();
                    ++bounceOffset;
                    break;
                case 11:
                    loadLayersAndSprites();
                    loadHud();
                    isKeyboard = true;
                    bonusActive2 = true;
                    boostTimer2 = 150000;
                    // Kinds 0, 2 and 7 load no kind-specific sheet here; unloadLevel releases by
                    // the same switch.
                    switch (getLevelKind()) {
                        case 1:
                            levelSheet = loadSprite(109, null, null, false, true);
                            backgroundAnim = Animation.create(3, 0);
                            iconAnim = Animation.create(2, 0);
                            tankAnim = Animation.create(5, 1);
                            shotAnim = Animation.create(4, 1);
                            break;
                        case 3:
                            hudScreen = loadSprite(111, null, null, false, true);
                            bodyAnim = Animation.create(23, 0);
                            hudIconB = Animation.create(22, 0);
                            hudIconC = Animation.create(0, 0);
                            fallAnim = Animation.create(24, 1);
                            enemySheet = loadSprite(124, null, null, false, true);
                            enemyAnim = Animation.create(50, 1);
                            bounceAnim = Animation.create(1, 1);
                            break;
                        case 4:
                            gameScreen = loadSprite(133, null, null, false, true);
                            flagAnim = Animation.create(7, 1);
                            gameButtonB = Animation.create(6, 1);
                            gameButtonD = Animation.create(8, 1);
                            fireAnim = Animation.create(9, 0);
                            burstAnim = Animation.create(11, 0);
                            gameButtonF = Animation.create(12, 1);
                            gameButtonG = Animation.create(10, 0);
                            mapScreen = loadSprite(118, null, null, false, false);
                            animator = Animation.create(33, 1);
                            break;
                        case 5:
                            playerSprite = loadSprite(112, null, null, false, true);
                            menuLayer = Animation.create(14, 1);
                            levelLayer = Animation.create(13, 1);
                            bonusLayer = Animation.create(17, 0);
                            effectLayer = Animation.create(15, 2);
                            enemyLayer = Animation.create(16, 1);
                            break;
                        case 6:
                            ghostSprite = loadSprite(110, null, null, false, true);
                            optionsButtonA = Animation.create(18, 1);
                            optionsButtonB = Animation.create(19, 0);
                            obstacleLayer = Animation.create(20, 1);
                            carLayer = Animation.create(21, 1);
                            break;
                    }
                    ++bounceOffset;
                    break;
                case 12:
                    initSpawns();
                    ++bounceOffset;
                    break;
                case 13:
                    loadTileImages();
                    ++bounceOffset;
                    break;
                case 14:
                    loadEnemies();
                    ++bounceOffset;
                    break;
                case 15:
                    loadItems();
                    ++bounceOffset;
                    break;
                case 16:
                    if (portalCount > 0) {
                        loadPortals();
                    }
                    ++bounceOffset;
                    break;
                case 17:
                    loadDoors();
                    ++bounceOffset;
                    break;
                case 18:
                    // Sounds load last, after every other asset for the area.
                    loadSounds();
                    Engine.flush();
                    ++bounceOffset;
                    break;
                case 19:
                    animLoop = 1;
                    animSpeed = 2;
                    animFrames2 = 0;
                    // Final step: bounceOffset stays at 19, so any further call requests screen 7
                    // again; values above 19 do nothing.
                    nextScreen = 7;
                    break;
                default:
                    return;
            }
        } catch (IOException ignored) {
        }
    }

    private static void drawProgress() {
        setViewport(0);
        int frames = 19;
        // Step count for the bar: 19 for a full load, 7 for kind 2.
        if (getLevelKind() == 2) {
            frames = 7;
        }
        // The stage title and frame are drawn only once after atEnd is set; later calls only
        // advance the bar.
        if (atEnd) {
            atEnd = false;
            int screenHeight = SNBMidlet.screenHeight;
            // Wrapping 34 pixels narrower than the screen leaves room for the frame drawn around
            // the text.
            String[] lines = wrapText(getStageName(areaIndex), screenWidth - 34);
            // With height 320, lineHeight 20 and two lines: top 280, gap 252, y = 252 * 14 >> 5 =
            // 110, and the hint goes at 110 + 40 + (252 * 17 >> 5) = 283.
            int top = screenHeight - lineHeight * lines.length;
            int gap = top - lineHeight;
            gap -= 8;
            int y = gap * 14 >> 5;
            fillViewport(0, -13430426);
            int lineWidth = maxLineWidth(lines);
            drawFrame((screenWidth - lineWidth) >> 1, y, lineWidth, lineHeight * lines.length);
            Engine.graphics.setColor(-1);
            // Anchor 17 is HCENTER | TOP.
            drawLines(lines, 1, -10074949, centerX, y, 17);
            int hintY = y + (lineHeight * lines.length + (gap * 17 >> 5));
            drawText(getString(158), 0, 0, centerX, hintY, 17);
        }
        Engine.graphics.setColor(-2258791);
        // Progress is a 16.16 fraction: step 10 of 19 gives (10 << 16) / 19 = 34492, about 0.53.
        drawProgressBar(0, SNBMidlet.screenHeight - 8, screenWidth, 2, (bounceOffset << 16) / frames);
    }

    private static void drawHud2() {
        drawHud();
    }

    /**
     * Cases follow the order of areaFileNames; an index past 14 returns null.
     */
    private static String getStageName(int i) {
        if (difficulty3 == 0) {
            return getString(17);
        } else {
            switch (i) {
                case 0:
                    return getString(173);
                case 1:
                    return getString(84);
                case 2:
                    return getString(175);
                case 3:
                    return getString(11);
                case 4:
                    return getString(85);
                case 5:
                    return getString(176);
                case 6:
                    return getString(5);
                case 7:
                    return getString(86);
                case 8:
                    return getString(177);
                case 9:
                    return getString(3);
                case 10:
                    return getString(87);
                case 11:
                    return getString(178);
                case 12:
                    return getString(4);
                case 13:
                    return getString(2);
                case 14:
                    return getString(174);
                default:
                    return null;
            }
        }
    }

private static String getHelpText (int i){
        String str = null;
        String str2 = null;
        switch (getLevelKind()) {
            case 1:
                str2 = getString(6);
                break;
            case 3:
                str2 = getString(7);
                break;
            case 4:
                str2 = getString(8);
                break;
            case 5:
                str2 = getString(9);
                break;
            case 6:
                str2 = getString(10);
                break;
            case 7:
                str = getString(207);
                break;
            default:
                // Area 14 shows string 54 while bit 14 of counter is clear.
                if (i == 14 && (counter & (1 << i)) == 0) {
                    str = getString(54);
                    break;
                } else if (i == 1 && !cheatsOn) {
                    str = getString(157) + "\n" + getString(18);
                    break;
                } else {
                    str = getString(157);
                    break;
                }
        }
        if (str2 != null) {
            // String 1 is a template: str2 replaces its first '%' (character 37). String 1 must
            // contain a '%', or substring(0, -1) throws.
            str = getString(1).substring(0, getString(1).indexOf(37)) + str2 + getString(1).substring(getString(1).indexOf(37) + 1);
        }
        // Kind 1 appends the extra hint until hintShown is set.
        if (getLevelKind() == 1 && !hintShown) {
            str = str + "\n" + getString(92);
        }
        return str;
    }

    private static void applyLevelFlags() {
        hudShown = true;
        updateCameraState();
        clearEffects();
        initLevelState();
        if (getLevelKind() == 2) {
            // Kind 2 centres the camera on the touch point and keeps cameraY as cameraX in 16.16
            // fixed point.
            centerCamera(touchX, cameraY2, 3);
            SNBMidlet.cameraY = cameraX << 16;
        } else {
            // Other kinds follow the item position with the view shifted up by 37.
            updateCamera(Engine.viewOffsetX, Engine.viewOffsetY - 37, SNBMidlet.itemX, SNBMidlet.itemY, false);
        }
        // Each layerMask bit enables one reset; they are applied in this fixed order.
        if ((layerMask & 0x4000) != 0) {
            buildObjects();
        }
        if ((layerMask & 0x10000) != 0) {
            clearRects();
        }
        if ((layerMask & 0x100) != 0) {
            clearSpawns();
        }
        if ((layerMask & 0x200) != 0) {
            if (canContinue) {
                clearSession();
            }
            countdown = 0;
            if (getLevelKind() != 7) {
                comboCount = 0;
                bonusActive = false;
            }
        }
        // Checked after 0x200, so with both bits set this branch decides the final combo state;
        // kind 7 starts with 177 and the bonus active.
        if ((layerMask & 0x800) != 0) {
            // Tutorial runs never reset or save stored progress.
            if (!isTutorial) {
                resetProgress();
                canContinue = false;
                saveProgress();
            }
            countdown = 0;
            comboCount = 0;
            bonusActive = false;
            if (getLevelKind() == 7) {
                comboCount = 177;
                bonusActive = true;
            }
        }
        if ((layerMask & 0x400) != 0) {
            closeOtherDoors(-1);
        }
        if ((layerMask & 0x1000) != 0) {
            switch (getLevelKind()) {
                case 1:
                    initGame();
                    break;
                case 3:
                    initPlayer();
                    break;
                case 4:
                    initLevel2();
                    break;
                case 5:
                    goalTop();
                    break;
                case 6:
                    initMenu();
                    break;
                default:
                    break;
            }
        }
        if ((layerMask & 0x2000) != 0) {
            clearObjectStates();
        }
    }

    private static void unloadLevel() {
        unloadSounds();
        charCodes = null;
        bonusValues = null;
        spriteCoords = null;
        spriteTypes = null;
        groupCells = null;
        groupCounts = null;
        cellData = null;
        cellTypes = null;
        unloadMap();
        releaseAnimations();
        clearObjects();
        releaseSpawns();
        releaseObjects();
        releaseEnemies();
        releaseItems();
        releasePortals();
        releaseDoors();
        releaseLayersAndSprites();
        clearHudCache();
        releaseRects();
        // getLevelKind must still describe the loaded area here, so difficulty3 and areaIndex must
        // not change before unloading or the wrong assets are released.
        switch (getLevelKind()) {
            case 1:
                releaseLevelAssets();
                break;
            case 3:
                releaseAssets();
                break;
            case 4:
                releaseImages();
                break;
            case 5:
                releaseLevelImages();
                break;
            case 6:
                releaseMenuImages();
                break;
            default:
                break;
        }
        releaseMapData();
    }
}
