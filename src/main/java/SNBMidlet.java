import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends BaseMidlet {
    public static long scrollDistance;
    public static long elapsedTime;
    /**
     * -1 means no screen yet. The group checks in enterScreen and exitScreen treat -1 like a
     * screen at or below 11.
     */
    public static int currentScreen = -1;
    public static int nextScreen = -1;
    public static int previousScreen = -1;
    public static int inputFlags;
    public static int frameCounter;
    public static int[] soundIds;
    public static boolean soundOn;
    /**
     * Set only in onPause; onResume leaves it as it is.
     */
    private static boolean paused;
    /**
     * Holds 15 names, the same count as areaTable and areaTypes; an index must stay within 0..14
     * for all three.
     */
    public static final String[] areaFileNames = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
            "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
            "glvec.area", "glvss.area"};
    public static final byte[] areaTable = {7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};
    public static final byte[] areaTypes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    private static DataInputStream areaStream;
    public static int maxScroll;
    public static boolean areaLoaded;
    public static short[] charCodes;
    public static int[] bonusValues;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static short[][] groupCells;
    public static byte[] groupCounts;
    public static short[] cellData;
    public static byte[] cellTypes;
    public static int areaIndex;
    public static int areaRow;
    public static int camX;
    public static short areaFlags;
    public static int levelNumber;
    public static int difficultyLevel = 1;
    public static int lives;
    public static int score;
    private static int scoreBuffer;
    public static boolean soundSetting;
    public static boolean vibrationSetting;
    public static String statusText;
    public static boolean hintsEnabled;
    public static boolean cheatsOn;
    public static int hitDistance;
    public static boolean hardMode;
    public static int[] highScores;
    public static int[] gridSlots;
    public static boolean firstLaunch;
    public static int[] itemCounts;
    public static int clipTop;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipRight;
    public static int boundsHeight;
    public static int layerMask;
    public static int clipLeft;
    public static int clipBottom;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfWidth;
    public static Animation fontSheet;
    /**
     * Holds each of 0..4 exactly once, so it reorders five slots without dropping or repeating
     * any.
     */
    private static final byte[] slotOrder = {2, 4, 0, 1, 3};
    public static boolean isAutoScroll;
    public static boolean bonusActive;
    public static int cameraY;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static int scrollSpeed;
    public static int scrollOffset;
    public static boolean scrollLocked;
    public static int playerX;
    private static int lastX;
    private static int mapHeightPx;
    public static int mapRows;
    private static byte[] mapData;
    public static int mapColumns;
    private static int accelY;
    private static int accelX;
    private static int animTimer;
    private static int phase;
    private static Animation effectAnimation;
    private static SpriteImage[] effectSprites;
    public static boolean hasPendingEvent;
    private static int effectTimer;
    public static int comboCount;
    public static int comboTimer;
    private static int comboDelay;
    public static int fuel;
    public static int playerHitLeft;
    public static int playerHitRight;
    public static int playerHitTop;
    public static int playerHitBottom;
    public static int attackCooldown;
    public static int attackRange;
    public static int attackPower;
    private static int jumpVelocity;
    private static int jumpHeight;
    private static int fallSpeed;
    private static int landTimer;
    private static int slideTimer;
    private static int boostTimer;
    private static int crashTimer;
    private static int trickTimer;
    public static int trickScore;
    private static boolean trickActive;
    private static int trickIndex;
    private static int trickFrame;
    private static int spinAngle;
    private static int spinSpeed;
    private static int airTime;
    private static int groundY;
    public static int speed;
    public static boolean onGround;
    public static int obstacleCount;
    public static int obstacleX;
    public static int obstacleY;
    public static int obstacleType;
    public static int pickupCount;
    public static int pickupX;
    public static int pickupY;
    public static int pickupType;
    public static int pickupTimer;
    /**
     * Holds 11 entries, the same as directionTable and directionSigns. Its values never decrease
     * and run from 0 to 8.
     */
    private static final int[] speedStepTable = {0, 1, 2, 2, 3, 4, 5, 6, 6, 7, 8};
    /**
     * Holds 26 entries, as frameFlipTable does. Every frameFlipTable entry is 0 or 1.
     */
    private static final int[] frameTable = {49, 47, 48, 63, 62, 37, 36, 34, 35, 53, 50, 51, 52, 31, 29, 30, 33, 32,
            39, 38, 42, 40, 41, 66, 64, 65};
    private static final int[] frameFlipTable = {1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0,
            1, 1, 0};
    private static final int[] effectFrameTable = {123, 127, 119, 124, 117, 118, 120, 121, 128};
    /**
     * Holds 33 entries, each -1 or within 0..25, which is also the index range of frameTable and
     * frameFlipTable.
     */
    private static final int[] frameIndexTable = {0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, -1,
            17, 18, -1, 19, 18, 18, 19, 20, 21, 22, 23, 24, 25};
    public static int[] enemyData;
    private static SpriteImage[] enemySprites;
    private static Animation[] enemyAnimations;
    private static int enemyIndex;
    private static int enemySpawnTimer;
    private static int enemySpawnX;
    private static int enemySpawnY;
    private static int enemyDelay;
    public static int enemiesActive;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossTimer;
    public static int bossPhase;
    private static int bossFrame;
    private static short[] bossPath;
    private static int pathIndex;
    private static int pathX;
    private static int pathY;
    private static boolean bossVisible;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    private static final short[] hitboxTable = {-18, 61, -45, 5, -7, 13, -34, -2, -71, 80, -26, -8, -11, 14, -37, 0,
            -39, 30, -74, 5, -14, 13, -42, -2, 0, 0, 0, 0, -17, 13, -45, 1, -37, 37, -68, 2, -21, 20, -58, -4, -37,
            109, -36, -7, -29, 33, -62, 0, -37, 37, -68, 2, -21, 20, -58, -4, -37, 109, -36, -7, -29, 33, -62, 0, -27,
            27, -36, 2, -17, 11, -26, -2, 2, 87, -29, -7, -18, 13, -27, 2, -36, 36, -55, 2, -4, 27, -43, 0, 14, 109,
            -29, -7, -18, 30, -48, 0, -21, 21, -50, 29, -10, 10, -36, 7, 0, 0, 0, 0, -13, 13, -36, 20, -27, 21, -40,
            7, -10, 13, -30, -7, 0, 0, 0, 0, -13, 16, -33, 0, -27, 21, -40, 7, -10, 13, -30, -7, -27, 87, -29, -7,
            -13, 16, -33, 0, -36, 36, -94, 0, -20, 13, -72, -17, -75, 87, -58, -29, -27, 20, -80, 0, -29, 80, -72, 2,
            -10, 66, -36, -11, -39, 130, -36, -14, -14, 36, -64, -1};
    private static final int[] colorTable = {0, 0, 1677696, 0, 2097152, 4194304, 0, 4194304, 1677696, 6815744,
            2306848, 6710880, 2097152, 0, 1677696, 0, 1677696, 4194304, 0, 0, 0, 2516576};
    /**
     * Holds 11 entries to match directionSigns, whose entries are only 1 or -1.
     */
    private static final int[] directionTable = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    private static final byte[] directionSigns = {1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1};
    private static final int[] physicsTable = {3276800, 39065061, 1638400, 1638400, 3276800, 22969922, 655360,
            1310720, 6553600, 22969922, 655360, 1310720, 6553600, 22969922, 655360, 1310720, 6553600, 39407866,
            983040, 1638400, 9830400, 39407866, 983040, 2621440, 9830400, 39407866, 983040, 1966080, 6553600,
            61094630, 1638400, 2621440, 9830400, 66338534, 1966080, 4915200, 7864320, 60047078, 1966080, 3276800,
            8519680, 17803749, 2621440, 3932160, 7864320, 17803749, 3276800, 3276800, 8519680, 17820154, 2621440,
            4915200};
    public static int[] riderStats;
    public static int riderX;
    public static int riderY;
    public static int riderSpeed;
    public static int riderLean;
    public static int riderState;
    private static Animation riderAnimation;
    /**
     * boardSpeeds, boardJumpPower and boardLevels hold 13 entries each. The first twelve repeat a
     * pattern of three and the last stands alone.
     */
    private static final int[] boardSpeeds = {6291456, 6710880, 7549728, 6291456, 6710880, 7549728, 6291456, 6710880,
            7549728, 6291456, 6710880, 7549728, 8388608};
    private static final int[] boardJumpPower = {550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 800};
    private static final byte[] boardLevels = {2, 4, 5, 2, 4, 5, 2, 4, 5, 2, 4, 5, 5};
    public static int[] boardStats;
    public static int boardIndex;
    public static int boardX;
    public static int boardY;
    public static int boardPrice;
    public static int boardSpeed;
    public static int boardControl;
    public static int boardJump;
    public static SpriteImage[] boardSprites;
    private static SpriteImage boardIcon;
    /**
     * A single row of nine values, each 0 or one bit. 512, 16 and 128 each appear twice, so
     * different positions can map to the same bit.
     */
    private static final int[][] keyMaskTable = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};
    public static boolean keysLocked = false;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuScroll;
    public static int[] menuItems;
    private static SpriteImage[] menuSprites;
    public static int menuOffset;
    public static int[] menuOffsets;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int cursorTimer;
    private static SpriteImage cursorSprite;
    public static int arrowFrame;
    public static int[] arrowPositions;
    public static int arrowX;
    public static int arrowY;
    public static int arrowTimer;
    public static int arrowDirection;
    private static SpriteImage arrowSprite;
    public static int listIndex;
    public static int[] listItems;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    public static int listTop;
    public static int listCount;
    private static SpriteImage[] listSprites;
    public static int[] unlockFlags;
    public static int[] unlockCosts;
    public static Animation iconAnimation;
    private static SpriteImage[] iconSprites;
    private static Animation titleAnimation;
    private static SpriteImage titleSprite;
    private static SpriteImage logoSprite;
    private static int titleX;
    private static int titleY;
    private static int titleTimer;
    public static boolean menuReturn;
    private static Animation backgroundAnimation;
    private static boolean backgroundLoaded;
    private static int[] backgroundLayers;
    /**
     * Holds 13 entries, matching the board tables: 1, 2, 3 repeated four times, then 3.
     */
    public static final int[] tierLevels = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 3};
    public static Animation shopAnimation;
    public static SpriteImage shopBackground;
    public static SpriteImage shopFrame;
    public static SpriteImage shopCursor;
    public static SpriteImage shopIcon;
    public static int shopX;
    public static int shopY;
    public static int shopWidth;
    public static int shopHeight;
    public static int shopSelection;
    public static int shopScroll;
    public static int shopItemCount;
    public static int shopTimer;
    public static int shopPrice;
    public static int shopMoney;
    public static int shopMessageTimer;
    public static int shopCursorX;
    public static int shopCursorY;
    public static int shopIconX;
    public static int shopIconY;
    public static int shopTitleY;
    public static int shopListY;
    public static int shopRowHeight;
    public static int shopArrowY;
    public static int shopState;
    public static int shopDelay;
    public static int[] shopItems;
    public static int statsX;
    public static int statsY;
    public static int statsWidth;
    public static int statsHeight;
    public static final int[] statsLevels = {1, 2, 3};
    public static Animation resultAnimation;
    public static SpriteImage resultBackground;
    public static SpriteImage resultFrame;
    public static SpriteImage resultMedal;
    public static SpriteImage resultStar;
    public static SpriteImage resultIcon;
    public static SpriteImage resultArrow;
    public static int resultX;
    public static int resultY;
    public static boolean resultShown;
    public static int resultTimer;
    public static int resultStep;
    public static int resultScore;
    public static int resultBonus;
    public static int resultTotal;
    public static int resultRank;
    public static int resultCoins;
    public static int resultTime;
    public static Animation mapAnimation;
    public static SpriteImage mapSprite;
    public static final int[] mapLevels = {1, 2, 3};
    public static Animation trackAnimation;
    public static SpriteImage trackBackground;
    public static SpriteImage trackFrame;
    public static SpriteImage trackMarker;
    public static SpriteImage trackFlag;
    public static SpriteImage trackIcon;
    public static SpriteImage trackLock;
    public static SpriteImage trackArrow;
    public static SpriteImage trackStar;
    public static int trackIndex;
    public static int trackX;
    public static int trackY;
    public static int trackTimer;
    public static boolean trackUnlocked;
    public static Animation infoAnimation;
    public static SpriteImage infoSprite;
    public static boolean infoVisible;
    public static int infoX;
    public static int infoY;
    public static int infoWidth;
    public static int infoHeight;
    public static int infoPage;
    public static int infoPageCount;
    public static int infoLine;
    public static int infoLineCount;
    public static int infoScroll;
    public static int infoTimer;
    public static final int[] infoLevels = {1, 2, 3};
    public static int upgradeIndex;
    public static Animation upgradeAnimation;
    public static SpriteImage upgradeBackground;
    public static SpriteImage upgradeFrame;
    public static SpriteImage upgradeBar;
    public static SpriteImage upgradeIcon;
    public static SpriteImage upgradeArrow;
    public static SpriteImage upgradeCursor;
    public static int upgradeX;
    public static int upgradeY;
    public static Animation pauseAnimation;
    public static SpriteImage pauseBackground;
    public static SpriteImage pauseFrame;
    public static SpriteImage pauseIcon;
    public static SpriteImage pauseCursor;
    public static SpriteImage pauseArrow;
    public static int pauseX;
    public static int pauseY;
    public static int pauseSelection;
    public static int pauseTimer;
    public static int[] pauseItems;
    public static int raceTime;
    public static int raceTimer;
    public static int raceDistance;
    public static int raceStart;
    public static int raceEnd;
    public static int racePosition;
    public static int raceLap;
    public static int raceLapCount;
    public static int raceBest;
    public static int raceCountdown;
    public static int raceState;
    public static boolean raceFinished;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointIndex;
    public static int checkpointCount;
    public static boolean raceStarted;
    public static boolean raceWon;
    public static boolean raceLost;
    public static boolean newRecord;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static int goalX;
    public static int goalY;
    public static int goalDistance;
    public static int goalTimer;
    public static int goalState;
    public static int[] goalFlags;
    public static int ghostIndex;
    public static int[] ghostX;
    public static int[] ghostY;
    public static int[] ghostFrame;
    public static int[] ghostSpeed;
    public static int[] ghostState;
    public static int[] trailX;
    public static int[] trailY;
    public static int[] trailFrame;
    public static int[] trailTimer;
    public static int[] trailState;
    public static boolean ghostEnabled;
    public static boolean trailEnabled;
    public static int ghostCount;
    private static Animation[] riderAnimations;
    public static int riderFrame;
    public static int riderFrameTimer;
    private static int riderFrameDelay;
    private static int[] riderOffsetsX;
    private static int[] riderOffsetsY;
    private static String[] loadedTexts;
    private static boolean textsLoaded;
    public static String[][] textPages;
    public static String[] menuLabels;
    public static int[] labelWidths;
    public static String[] helpLines;
    public static String[] aboutLines;
    public static String[] messageLines;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static Animation textAnimation;
    private static int[] textOffsets;
    private static int scrollTextY;
    private static int scrollTextSpeed;
    private static int scrollTextTimer;
    private static int scrollTextHeight;
    private static int[] scrollTextLines;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    public static int popupState;
    public static int popupResult = 0;
    public static boolean popupVisible = false;
    public static long popupStartTime;
    public static int confirmSelection;
    public static boolean confirmShown;
    public static boolean confirmAccepted;
    public static int confirmRows = 5;
    public static int confirmColumns = 6;
    public static boolean firstPlay = true;
    public static boolean tutorialDone = false;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialPage;
    private static String[][] tutorialTexts;
    private static String[] tutorialTitles;
    private static int[] tutorialX;
    private static int[] tutorialY;
    private static int tutorialIndex;
    private static int tutorialCount;
    public static int languageIndex;
    public static int languageCount;
    public static int languageSelection;
    public static Animation languageAnimation;
    public static Image splashImage;
    public static int splashTimer;
    public static boolean splashDone;
    private static int[] loadingSteps;
    private static int[] loadingWeights;
    private static Animation loadingAnimation;
    private static SpriteImage loadingSprite;
    private static int loadingProgress;
    private static int loadingTotal;
    private static int loadingStep;
    private static int loadingX;
    private static int loadingY;
    private static int loadingWidth;
    private static int loadingHeight;
    private static int loadingFrame;
    private static int loadingTimer;
    private static int loadingDelay;
    private static String[] loadingTips;
    public static int selectedTip = -1;
    private static boolean tipShown;
    public static String[] creditLines;
    private static int[] creditOffsets;
    private static int creditY;
    private static int creditSpeed;
    private static int creditTimer;
    private static int creditHeight;
    public static boolean soundAvailable;
    public static boolean vibrationAvailable;
    public static int keyCode;
    public static int keyRepeat;
    public static int keyHoldTime;
    public static int[] keyStates;
    private static int keyTimer;
    public static int touchX;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchDeltaX;
    public static int touchDeltaY;
    public static String dialogText;
    public static int dialogType;
    private static Animation dialogAnimation;
    private static int dialogTimer;
    private static boolean dialogOpen;
    public static boolean dialogConfirmed;
    public static int dialogSelection;
    private static int dialogDelay;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyX;
    public static int softKeyY;
    public static boolean softKeysVisible;
    public static int softKeyHeight;
    public static String versionText;
    private static Image[] cachedImages;
    private static int cacheIndex;
    private static int cacheSize;
    public static Animation hudAnimation;
    public static boolean hudVisible;
    public static Image hudImage;
    public static boolean hudDirty;
    /**
     * Each row holds 0 plus the same seventeen single-bit values in a different order. Any two
     * entries can therefore be ORed into one mask without overlapping.
     */
    public static final int[][] keyMaps = {{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072},
            {0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072}};
    /**
     * These are the MIDP Canvas codes for the keys 0 to 9, then # (35) and * (42).
     */
    public static final int[] digitKeyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42};
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    public static String[] optionLabels;
    public static String[] optionValues;
    private static int optionIndex;
    public static int optionCount;
    private static Font textFont;
    private static int currentColor = -1;
    public static int fontHeight;
    public static int fontBaseline;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static Animation[] sharedAnimations;
    private static SpriteImage[] sharedSprites;
    private static int[] sharedIds;
    private static byte[] saveData;
    private static byte[] saveBackup;
    public static int saveSlot;
    public static int saveVersion;
    public static int saveSize;
    public static int saveChecksum;
    public static int saveOffset;
    public static int saveCount;
    /**
     * One Random instance shared by the whole class; it is created once, when the class loads.
     */
    public static Random random = new Random();
    private static int randomSeed;
    private static int randomIndex;
    private static int randomMin;
    private static int randomMax;
    private static String[] statusLines;

    // Screens 0..11 and above 25 use the menu resources, 12..25 the game resources.
    private static void enterScreen() {
        // Reads currentScreen and previousScreen. The per-screen enter handler runs first and the
        // group resource loads run after it, so the first screen entered in a group has its
        // handler run before that group's resources are loaded.
        switch (currentScreen) {
            case 0:
                SoundManager.play(2);
                break;
            case 1:
                enterScreen1();
                break;
            case 2:
                enterScreen2();
                break;
            case 3:
                enterScreen3();
                break;
            // Screens 4, 12 and 13 share one handler in the enter, exit, update and paint
            // switches, though 4 sits in the menu group and 12 and 13 in the game group.
            case 4:
            case 12:
            case 13:
                enterScreen4();
                break;
            // Screens 5, 11, 16 and 25 share enter, exit and update handlers across both groups. A
            // change to one of these handlers affects all four screens.
            case 5:
            case 11:
            case 16:
            case 25:
                enterScreen5();
                break;
            case 6:
            case 17:
                enterScreen6();
                break;
            case 7:
                enterScreen7();
                break;
            case 8:
            case 9:
                enterScreen8();
                break;
            case 10:
            case 24:
                enterScreen10();
                break;
            case 14:
                enterScreen14();
                break;
            case 15:
                enterScreen15();
                break;
            case 18:
                enterScreen18();
                break;
            case 19:
                enterScreen19();
                break;
            case 20:
                enterScreen20();
                break;
            case 21:
                enterScreen21();
                break;
            case 23:
                enterScreen23();
                break;
            case 26:
                enterScreen26();
                break;
            case 28:
                enterScreen28();
                break;
            case 29:
                enterScreen29();
                break;
            case 30:
                enterScreen30();
                break;
            case 32:
                enterScreen32();
                break;
            // Screens 22, 27, 31 and any number above 32 have no enter handler, but the resource
            // checks below still run for them.
            default:
                break;
        }
        // Only compared against 11, so leaving any screen above 11 (including those above 25) for
        // one at or below 11 reloads the menu resources. On the very first switch previousScreen
        // is still -1, so this does not fire.
        if (previousScreen > 11 && currentScreen <= 11) {
            loadMenuResources();
        }
        // Fires only when crossing into 12..25 from outside it, so moving between two game screens
        // keeps what is already loaded. From the initial -1 into 28, neither this nor the menu
        // load runs.
        if ((previousScreen <= 11 || previousScreen > 25) && currentScreen > 11 && currentScreen <= 25) {
            loadGameResources();
        }
    }

    /**
     * Reads nextScreen as the destination while currentScreen still holds the screen being left,
     * so both must be set that way before this runs.
     */
    private static void exitScreen() {
        switch (currentScreen) {
            case 1:
            case 2:
            case 4:
            case 10:
            case 12:
            case 13:
            case 15:
            case 19:
            case 23:
            case 24:
                exitDefaultScreen();
                break;
            case 3:
                exitScreen3();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                exitScreen5();
                break;
            case 6:
            case 17:
            case 20:
            case 29:
                exitCommonScreen();
                break;
            case 7:
                exitScreen7();
                break;
            case 8:
            case 9:
                exitScreen8();
                break;
            case 14:
                exitScreen14();
                break;
            case 18:
                exitScreen18();
                break;
            case 21:
                exitScreen21();
                break;
            case 26:
                exitScreen26();
                break;
            case 28:
                exitScreen28();
                break;
            case 30:
                exitScreen30();
                break;
            default:
                break;
        }
        // Set whenever the destination is 11 or below; nothing in this class clears it again.
        if (nextScreen <= 11) {
            menuReturn = true;
        }
        // Compared only against 11, so leaving a screen at or below 11 for any screen above 11,
        // including those above 25, unloads the menu resources.
        if (nextScreen > 11 && currentScreen <= 11) {
            unloadMenuResources();
        }
        // Mirrors the game load in enterScreen: it runs only when crossing out of 12..25, so going
        // from one game screen to another keeps the game resources.
        if ((nextScreen <= 11 || nextScreen > 25) && currentScreen > 11 && currentScreen <= 25) {
            unloadGameResources();
        }
        // Runs on every exit, after the screen's own handler and any unload, whatever screen is
        // being left.
        SoundManager.stopAll();
    }

    private static void updateScreen() {
        switch (currentScreen) {
            case 0:
                updateScreen0();
                break;
            case 1:
                updateScreen1();
                break;
            case 2:
                updateScreen2();
                break;
            case 3:
                updateScreen3();
                break;
            case 4:
            case 12:
            case 13:
                updateScreen4();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                updateScreen5();
                break;
            case 6:
            case 17:
                updateScreen6();
                break;
            case 7:
                updateScreen7();
                break;
            case 8:
            case 9:
                updateScreen8();
                break;
            case 10:
            case 24:
                updateScreen10();
                break;
            case 14:
                updateScreen14();
                break;
            case 15:
                updateScreen15();
                break;
            case 18:
                updateScreen18();
                break;
            case 19:
                updateScreen19();
                break;
            case 20:
                updateScreen20();
                break;
            case 21:
                updateScreen21();
                break;
            case 23:
                updateScreen23();
                break;
            case 26:
                updateScreen26();
                break;
            case 28:
                updateScreen28();
                break;
            case 29:
                updateScreen29();
                break;
            case 30:
                updateScreen30();
                break;
            case 32:
                updateScreen32();
                break;
            default:
                break;
        }
        // Runs after every screen update, including screens that matched no case.
        finishUpdate();
    }

    private static void paintScreen() {
        // Runs before the switch, so a screen with no case still gets a frame filled with 0 and,
        // unless it is 32, the overlay.
        fillBackground(0);
        switch (currentScreen) {
            case 0:
                paintScreen0();
                break;
            case 1:
                paintScreen1();
                break;
            case 2:
                paintScreen2();
                break;
            case 3:
                paintScreen3();
                break;
            case 4:
            case 12:
            case 13:
                paintScreen4();
                break;
            // These seven screens share playfield painting even though their enter and update
            // handlers differ. The playfield is drawn before its overlay, so the overlay lands on
            // top.
            case 5:
            case 6:
            case 11:
            case 16:
            case 17:
            case 25:
            case 29:
                paintPlayfield();
                paintPlayfieldOverlay();
                break;
            case 7:
                paintScreen7();
                break;
            case 8:
            case 9:
                paintScreen8();
                break;
            case 10:
            case 24:
                paintScreen10();
                break;
            case 14:
                paintScreen14();
                break;
            // Screens 15, 19 and 23 share one painter but have separate enter and update handlers.
            case 15:
            case 19:
            case 23:
                paintCommonScreen();
                break;
            case 18:
                paintScreen18();
                break;
            case 20:
                paintScreen20();
                break;
            case 21:
                paintScreen21();
                break;
            case 26:
                paintScreen26();
                break;
            case 28:
                paintScreen28();
                break;
            case 30:
                paintScreen30();
                break;
            case 32:
                paintScreen32();
                break;
            default:
                break;
        }
        // Only screen 32 skips the overlay. For every other screen it is drawn last, over whatever
        // the screen painted.
        if (currentScreen != 32) {
            paintOverlay();
        }
    }

    /**
     * Order matters here. Capabilities are read before settings are loaded, the first-launch
     * defaults must follow loadSettings, and the first screen switch comes last, after initGame.
     */
    public final void onStart() {
        resetFrameClock();
        soundAvailable = SoundManager.isSoundSupported();
        vibrationAvailable = SoundManager.isVibrationSupported();
        initDisplay();
        loadSettings();
        // Placed after loadSettings, so on a first launch these three are off regardless of what
        // was loaded.
        if (firstLaunch) {
            hintsEnabled = false;
            cheatsOn = false;
            hardMode = false;
        }
        // The loaded sound setting is passed on only when sound is supported; otherwise
        // SoundManager is not told.
        if (soundAvailable) {
            SoundManager.setSoundOn(soundSetting);
        }
        initGame();
        // nextScreen has to hold the target before switchScreen runs. Screen 28 is the first one
        // shown.
        nextScreen = 28;
        switchScreen();
    }

    public final void onPause() {
        SoundManager.setSoundOn(false);
        // Sound is switched off in every case. paused is left unset while on screen 28, or on 23
        // when it was reached from 28; any other screen sets it.
        if (currentScreen != 28 && (currentScreen != 23 || previousScreen != 28)) {
            paused = true;
        }
    }

    /**
     * Clearing the pressed and released masks drops key edges recorded before the pause. heldKeys
     * and paused are not touched here.
     */
    public final void onResume() {
        SoundManager.resume();
        releasedKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Sound is switched off before resources are released.
     */
    public final void onDestroy() {
        SoundManager.setSoundOn(false);
        releaseResources();
    }

    /**
     * Restarts the frame clock, as onStart does before anything else.
     */
    public final void onShow() {
        resetFrameClock();
    }
}
