import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends BaseMidlet {
    public static long elapsedTime;
    public static long unclampedTime;
    /**
     * -1 means no screen yet. The group checks in enterScreen and exitScreen treat -1 like a
     * screen at or below 11.
     */
    public static int currentScreen = -1;
    public static int nextScreen = -1;
    public static int previousScreen = -1;
    public static int screenTime;
    public static int screenFrameTime;
    public static int[] soundIds;
    public static boolean musicLoaded;
    /**
     * Set only in onPause; onResume leaves it as it is.
     */
    private static boolean paused;
    /**
     * Holds 15 names, the same count as areaKinds and areaTypes; an index must stay within 0..14
     * for all three.
     */
    public static final String[] areaFileNames = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
            "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
            "glvec.area", "glvss.area"};
    public static final byte[] areaKinds = {7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};
    public static final byte[] areaTypes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    private static DataInputStream areaStream;
    public static int loadStepIndex;
    public static boolean loadTitleDirty;
    public static short[] filledRects;
    public static int[] filledRectColors;
    public static short[] spriteCoords;
    public static byte[] spriteTypes;
    public static short[][] objectPaths;
    public static byte[] pathKinds;
    public static short[] rectBounds;
    public static byte[] rectTypes;
    public static int areaIndex;
    public static int unlockedAreas;
    public static int completedAreas;
    public static short difficulty;
    public static int totalScore;
    public static int gameMode = 1;
    public static int levelStartFlags;
    public static int countdown;
    private static int currentDay;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String languageCode;
    public static boolean gameCompleted;
    public static boolean challengeUnlocked;
    public static int keyLayout;
    public static boolean canContinue;
    public static int[] highScores;
    public static int[] takenPickups;
    public static boolean firstLaunch;
    public static int[] viewports;
    public static int viewportX;
    public static int viewportY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int cameraTop;
    public static int clipRight;
    public static int clipBottom;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int viewRegionMask;
    public static SpriteSheet font;
    /**
     * The font frame of each soft-key command's icon (commands 0..4, each frame once).
     */
    private static final byte[] softKeyIcons = {2, 4, 0, 1, 3};
    public static boolean lookingDown;
    public static boolean lookDownDisabled;
    public static int cameraCenterX;
    public static int cameraCenterY;
    public static int scrollSpeed;
    public static int shakeTimer;
    public static int shakeAmount;
    public static boolean mapLoaded;
    public static int mapWidthPx;
    private static int mapHeightPx;
    private static int mapWidthTiles;
    public static int mapHeightTiles;
    private static byte[] mapData;
    public static int hitDistance;
    private static int regionWidth;
    private static int regionHeight;
    private static int regionCols;
    private static int regionRows;
    private static SpriteSheet playerSheet;
    private static Animation[] playerAnims;
    public static boolean gameOver;
    private static int deathStep;
    public static int playerState;
    public static int elapsedMs;
    private static int previousState;
    public static int facing;
    public static int cooldown;
    public static int playerX;
    public static int playerY;
    public static int fixedX;
    public static int fixedY;
    public static int velocityX;
    public static int velocityY;
    private static int accelX;
    private static int accelY;
    private static int playerAnim;
    private static int animTimer;
    private static int phase;
    private static int bulletSlot;
    private static int bulletItem;
    private static int bulletLevel;
    public static int selectedItem;
    private static boolean bulletFired;
    private static int landingX;
    private static int landingY;
    private static int landingFacing;
    private static int respawnX;
    private static int respawnY;
    private static int respawnFacing;
    public static int disabledEvents;
    public static boolean hasPendingEvent;
    public static int health;
    public static int maxHealth;
    public static int fuel;
    public static int maxFuel;
    public static int bonusBits;
    public static int playerLeft;
    public static int playerRight;
    public static int playerTop;
    public static int playerBottom;
    /**
     * The spriteCache sheet of each object kind. Holds 11 entries, the same as KIND_CLASSES and
     * KIND_DIRECTIONS. Its values never decrease and run from 0 to 8.
     */
    private static final int[] KIND_SHEETS = {0, 1, 2, 2, 3, 4, 5, 6, 6, 7, 8};
    /**
     * Holds 26 entries, as objectAnimModes does. Every objectAnimModes entry is 0 or 1.
     */
    private static final int[] objectAnimIds = {49, 47, 48, 63, 62, 37, 36, 34, 35, 53, 50, 51, 52, 31, 29, 30, 33, 32,
            39, 38, 42, 40, 41, 66, 64, 65};
    private static final int[] objectAnimModes = {1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0,
            1, 1, 0};
    private static final int[] spriteIds = {123, 127, 119, 124, 117, 118, 120, 121, 128};
    /**
     * Holds 33 entries, each -1 or within 0..25, which is also the index range of objectAnimIds and
     * objectAnimModes.
     */
    private static final int[] OBJECT_STATE_ANIMS = {0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, -1,
            17, 18, -1, 19, 18, 18, 19, 20, 21, 22, 23, 24, 25};
    public static int[] objectRecords;
    private static Animation[] objectAnims;
    private static SpriteSheet[] spriteCache;
    private static int objectState;
    private static int objectStateTime;
    private static int objectAnimTimer;
    private static int objectAnimIndex;
    private static int direction;
    public static int objectFixedX;
    private static int objectFixedY;
    private static int offscreenTime;
    private static int pathPoint;
    private static int pathStep;
    public static int objectHealth;
    private static int objectKind;
    private static short[] path;
    private static int objectRegionMask;
    private static int posX;
    private static int posY;
    private static boolean singlePointPath;
    public static int objectLeft;
    public static int objectRight;
    public static int objectTop;
    public static int objectBottom;
    private static final short[] OBJECT_HIT_BOXES = {-18, 61, -45, 5, -7, 13, -34, -2, -71, 80, -26, -8, -11, 14, -37, 0,
            -39, 30, -74, 5, -14, 13, -42, -2, 0, 0, 0, 0, -17, 13, -45, 1, -37, 37, -68, 2, -21, 20, -58, -4, -37,
            109, -36, -7, -29, 33, -62, 0, -37, 37, -68, 2, -21, 20, -58, -4, -37, 109, -36, -7, -29, 33, -62, 0, -27,
            27, -36, 2, -17, 11, -26, -2, 2, 87, -29, -7, -18, 13, -27, 2, -36, 36, -55, 2, -4, 27, -43, 0, 14, 109,
            -29, -7, -18, 30, -48, 0, -21, 21, -50, 29, -10, 10, -36, 7, 0, 0, 0, 0, -13, 13, -36, 20, -27, 21, -40,
            7, -10, 13, -30, -7, 0, 0, 0, 0, -13, 16, -33, 0, -27, 21, -40, 7, -10, 13, -30, -7, -27, 87, -29, -7,
            -13, 16, -33, 0, -36, 36, -94, 0, -20, 13, -72, -17, -75, 87, -58, -29, -27, 20, -80, 0, -29, 80, -72, 2,
            -10, 66, -36, -11, -39, 130, -36, -14, -14, 36, -64, -1};
    private static final int[] SPEED_TABLE = {0, 0, 1677696, 0, 2097152, 4194304, 0, 4194304, 1677696, 6815744,
            2306848, 6710880, 2097152, 0, 1677696, 0, 1677696, 4194304, 0, 0, 0, 2516576};
    /**
     * Holds 11 entries to match KIND_DIRECTIONS, whose entries are only 1 or -1.
     */
    private static final int[] KIND_CLASSES = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    private static final byte[] KIND_DIRECTIONS = {1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1};
    private static final int[] OBJECT_STATS = {3276800, 39065061, 1638400, 1638400, 3276800, 22969922, 655360,
            1310720, 6553600, 22969922, 655360, 1310720, 6553600, 22969922, 655360, 1310720, 6553600, 39407866,
            983040, 1638400, 9830400, 39407866, 983040, 2621440, 9830400, 39407866, 983040, 1966080, 6553600,
            61094630, 1638400, 2621440, 9830400, 66338534, 1966080, 4915200, 7864320, 60047078, 1966080, 3276800,
            8519680, 17803749, 2621440, 3932160, 7864320, 17803749, 3276800, 3276800, 8519680, 17820154, 2621440,
            4915200};
    public static int[] bulletRecords;
    public static int bulletCount;
    public static int bulletLeft;
    public static int bulletRight;
    public static int bulletTop;
    public static int bulletBottom;
    private static SpriteSheet bulletSheet;
    /**
     * BULLET_SPEED, BULLET_LIFETIME and BULLET_HALF_SIZE hold 13 entries each. The first twelve
     * repeat a pattern of three and the last stands alone.
     */
    private static final int[] BULLET_SPEED = {6291456, 6710880, 7549728, 6291456, 6710880, 7549728, 6291456, 6710880,
            7549728, 6291456, 6710880, 7549728, 8388608};
    private static final int[] BULLET_LIFETIME = {550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 800};
    private static final byte[] BULLET_HALF_SIZE = {2, 4, 5, 2, 4, 5, 2, 4, 5, 2, 4, 5, 5};
    public static int[] pickupRecords;
    public static int pickupLeft;
    public static int pickupRight;
    public static int pickupTop;
    public static int pickupBottom;
    public static int spawnTimer;
    public static int pickupX;
    public static int pickupY;
    public static Animation[] pickupSprites;
    private static Animation pickupTakenSprite;
    /**
     * A single row of nine values, each 0 or one bit. 512, 16 and 128 each appear twice, so
     * different positions can map to the same bit.
     */
    private static final int[][] cheatSequences = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};
    public static boolean cheatEntered = false;
    public static int switchCount;
    public static int switchX;
    public static int switchY;
    public static int switchLeft;
    public static int switchRight;
    public static int switchTop;
    public static int switchBottom;
    public static int[] switchRecords;
    private static Animation[] switchSprites;
    public static int gateCount;
    public static int[] gateRecords;
    public static int gateLeft;
    public static int gateRight;
    public static int gateTop;
    public static int gateBottom;
    private static Animation gateSprite;
    public static int updraftCount;
    public static int[] updraftRecords;
    public static int updraftLeft;
    public static int updraftRight;
    public static int updraftTop;
    public static int updraftBottom;
    private static Animation updraftSprite;
    public static int checkpointCount;
    public static int[] checkpointRecords;
    public static int checkpointLeft;
    public static int checkpointRight;
    public static int checkpointTop;
    public static int checkpointBottom;
    public static int checkpointX;
    public static int checkpointY;
    private static Animation[] checkpointSprites;
    public static int[] effectRecords;
    public static int[] flashSlots;
    public static SpriteSheet propSheet;
    private static Animation[] effectSprites;
    private static SpriteSheet shadowSheet;
    private static Animation shadowSprite;
    private static Animation fxSprite;
    private static int fxState;
    private static int fxX;
    private static int fxY;
    public static boolean needsRedraw;
    private static SpriteSheet hudSheet;
    private static boolean hudDirty;
    private static int[] lastStateCache;
    /**
     * Holds 13 entries, matching the BULLET_* tables: 1, 2, 3 repeated four times, then 3.
     */
    public static final int[] lordShotDamage = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 3};
    public static SpriteSheet lordSheet;
    public static Animation lordTopAnim;
    public static Animation lordPowerAnim;
    public static Animation lordBeamAnim;
    public static Animation lordBeamEndAnim;
    public static int lordTopFrame;
    public static int lordPowerFrame;
    public static int lordBeamFrame;
    public static int lordHopCount;
    public static int lordWeakPower;
    public static int lordForm;
    public static int lordChasesLeft;
    public static int lordPart3X;
    public static int lordPart3Y;
    public static int lordPart2LeftX;
    public static int lordPart2LeftY;
    public static int lordPart2RightX;
    public static int lordPart2RightY;
    public static int lordPart4X;
    public static int lordPart4Y;
    public static int lordPart5X;
    public static int lordPart5Y;
    public static int lordPart1X;
    public static int lordPart1Y;
    public static int lordPart2RightLag;
    public static int messageTriggerCount;
    public static int[] messageTriggers;
    public static int triggerLeft;
    public static int triggerTop;
    public static int triggerRight;
    public static int triggerBottom;
    public static final int[] toadShotDamage = {1, 2, 3};
    public static SpriteSheet golemSheet;
    public static Animation bodyAnim;
    public static Animation golemRiseAnim;
    public static Animation golemAttackAnim;
    public static Animation fallAnim;
    public static Animation bounceAnim;
    public static Animation moveAnim;
    public static int moveTimer;
    public static int bounceFrame;
    public static boolean moveAnimPlaying;
    public static int golemPart3LeftX;
    public static int golemPart3RightX;
    public static int golemPart3Y;
    public static int golemPart0X;
    public static int golemPart0Y;
    public static int bodyX;
    public static int resultCoins;
    public static int bodyY;
    public static SpriteSheet enemySheet;
    public static Animation enemyAnim;
    public static final int[] mapLevels = {1, 2, 3};
    public static SpriteSheet toadSheet;
    public static Animation toadTopAnim;
    public static Animation toadHeadAnim;
    public static Animation toadMouthOpenAnim;
    public static Animation toadMouthIdleAnim;
    public static Animation toadMouthCloseAnim;
    public static Animation toadEyesAnim;
    public static Animation toadReachAnim;
    public static Animation trackStar;
    public static int toadTopFrame;
    public static int trackX;
    public static int trackY;
    public static int trackTimer;
    public static boolean trackUnlocked;
    public static SpriteSheet toadEnemySheet;
    public static Animation toadEnemyAnim;
    public static boolean infoVisible;
    public static int toadLowerDelay;
    public static int toadTopX;
    public static int toadTopY;
    public static int toadNeckX;
    public static int toadNeckTop;
    public static int toadHeadX;
    public static int toadHeadY;
    public static int toadEyesY;
    public static int toadReachY;
    public static int toadHeight;
    public static final int[] wyrmShotDamage = {1, 2, 3};
    public static int wyrmShieldCount;
    public static SpriteSheet wyrmSheet;
    public static Animation wyrmIdleAnim;
    public static Animation wyrmHeadUpAnim;
    public static Animation wyrmHeadLiftAnim;
    public static Animation wyrmShieldAnim;
    public static Animation enemyLayer;
    public static Animation activeLayer;
    public static int activeFrame;
    public static int wyrmShieldFrame;
    public static SpriteSheet thornBeastSheet;
    public static Animation thornBeastClosedAnim;
    public static Animation thornBeastOpenAnim;
    public static Animation thornBeastAnim;
    public static Animation risingEnemyAnim;
    public static Animation fallingEnemyAnim;
    public static int thornBeastFrame;
    public static int thornBeastEnemyFrame;
    public static int lastSpot;
    public static int stage;
    public static int[] bossPos;
    public static int anchorX;
    public static int anchorY;
    public static int raceDistance;
    public static int raceStart;
    public static int bossTargetX;
    public static int bossTargetY;
    public static int bossMoveTime;
    public static int bossMoveDuration;
    public static int elapsed;
    public static int bossHealth;
    public static int swayTimer;
    public static boolean swaying;
    public static int anchorBaseY;
    public static int bossTargetBaseY;
    public static int swayOffset;
    public static int swayAmplitude;
    public static boolean attackLatched;
    public static boolean blink;
    public static boolean shaking;
    public static boolean headingRight;
    public static int[] histX;
    public static int[] histY;
    public static int histIndex;
    public static int lastBossX;
    public static int lastBossY;
    public static int hitShakeTimer;
    public static int spotCount;
    public static int[] spotCoords;
    public static int repeatsLeft;
    public static int[] enemyKinds;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyStartX;
    public static int[] enemyStartY;
    public static int[] endX;
    public static int[] endY;
    public static int[] enemyTimer;
    public static int[] enemyLimit;
    public static int[] enemyFrame;
    public static boolean firstHintDue;
    public static boolean secondHintDue;
    public static int hintDelay;
    private static SpriteSheet[] imageSets;
    public static int storyFirstPage;
    public static int storyPageCount;
    private static int storyPage;
    private static int[] storyPages;
    private static int[] portraitStyles;
    private static String[] speakerNames;
    private static boolean lastPageReached;
    public static String[][] pageLines;
    public static String[] menuTexts;
    public static int[] commandCodes;
    public static String[] currentHeader;
    public static String[] firstHalf;
    public static String[] secondHalf;
    private static int pageLeft;
    private static int pageTop;
    private static int pageWidth;
    private static int pageHeight;
    private static SpriteSheet pageImages;
    private static int[] pageSlotCounts;
    private static int pageIndex;
    private static int commandOffset;
    private static int pagingStyle;
    private static int pageTime;
    private static int[] colorTable;
    private static int textEffect;
    private static int textEffectColor;
    private static int pageAlign;
    public static int pageContentHeight;
    public static int pageFontStyle = 0;
    public static boolean textsPreWrapped = false;
    public static long scrollDistance;
    public static int scrollSign;
    public static boolean awaitingConfirm;
    public static boolean atPageEnd;
    public static int ITEM_LINES = 5;
    public static int maxFrames = 6;
    public static boolean menusFramed = true;
    public static boolean hasSavedGame = false;
    public static int nextItemKeys;
    public static int prevItemKeys;
    public static int selectedIndex;
    private static String[][] menuRows;
    private static String[] menuTitleRows;
    private static int[] itemStates;
    private static int[] itemWidths;
    private static int menuHeight;
    private static int menuWidth;
    public static int menuStyle;
    public static int firstSelectableIndex;
    public static int titleState;
    public static SpriteSheet titleLogo;
    public static Image splashImage;
    public static int lastSelection;
    public static boolean menuMusicStopped;
    private static int[] mapPoints;
    private static int[] links;
    private static SpriteSheet mapSprites;
    private static Animation nodeCursor;
    private static int nodeCursorFrame;
    private static int mapCamX;
    private static int mapCamY;
    private static int easeFromX;
    private static int easeFromY;
    private static int selectedNode;
    private static int cameraEaseTime;
    private static int linkAnimTime;
    private static int animatedLink;
    private static int previousNode;
    private static String[] mapHint;
    public static int linkToOpen = -1;
    private static boolean stageUnavailable;
    public static String[] hubTexts;
    private static int[] starCoords;
    private static int starMin;
    private static int starMax;
    private static int offsetRange;
    private static int confirmReason;
    public static boolean soundAvailable;
    public static boolean vibrationAvailable;
    public static int timeScore;
    public static int bonusScore;
    public static int keyHoldTime;
    public static int[] codeDigits;
    private static int codeCursor;
    public static int touchX2;
    public static int touchY;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchDeltaX;
    public static int touchDeltaY;
    public static String dialogText;
    public static int dialogType;
    private static SpriteSheet panelSprites;
    private static int dialogTimer;
    private static boolean dialogOpen;
    public static boolean dialogConfirmed;
    public static int dayProgress;
    private static int pickupsTaken;
    public static int pickupsPlaced;
    public static int transitionDelay;
    public static int transitionTarget;
    public static int transitionMode;
    public static boolean softKeysVisible;
    public static int messageReturnScreen;
    public static String messageText;
    private static Image[] cachedImages;
    private static int cacheIndex;
    private static int cacheSize;
    public static SpriteSheet hudAnimation;
    public static boolean panelFramed;
    public static Image backgroundImage;
    public static boolean redrawBehindPanel;
    /**
     * Each row holds 0 plus the same seventeen single-bit values in a different order. Any two
     * entries can therefore be ORed into one mask without overlapping.
     */
    public static final int[][] flagMasks = {{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072},
            {0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072}};
    /**
     * These are the MIDP Canvas codes for the keys 0 to 9, then # (35) and * (42).
     */
    public static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42};
    public static int pressedKeys;
    public static int heldKeys;
    public static int previousKeyLayout;
    public static String[] languageNames;
    public static String[] languageTitles;
    private static int selectedLanguage;
    public static int languageCount;
    private static Font currentFont;
    private static int fontStyle = -1;
    public static int lineHeight;
    public static int baseline;
    private static int mWidth;
    private static int dotWidth;
    private static SpriteSheet[] tileSprites;
    private static Animation[] tileAnimations;
    private static int[] tileAnimTimers;
    private static byte[] mapTileIds;
    private static byte[] mapGrid;
    public static int mapCols;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileLayerWidth;
    public static int tileLayerHeight;
    /**
     * One Random instance shared by the whole class; it is created once, when the class loads.
     */
    public static Random random = new Random();
    private static int pendingFlags;
    private static int pendingSound;
    private static int pendingLoops;
    private static int pendingVibration;
    private static String[] strings;

    // Screens 0..11 are the in-game group (the level and its sounds), 12..25 the front end (the
    // menu background).
    private static void enterScreen() {
        // Reads currentScreen and previousScreen. The per-screen enter handler runs first and the
        // group resource loads run after it, so the first screen entered in a group has its
        // handler run before that group's resources are loaded.
        switch (currentScreen) {
            case 0:
                Engine.addSoftKey(2);
                break;
            case 1:
                showGameOverMenu();
                break;
            case 2:
                showPauseMenu();
                break;
            case 3:
                startCodeEntry();
                break;
            // Screens 4, 12 and 13 share one handler in the enter, exit, update and paint
            // switches, though 4 sits in the menu group and 12 and 13 in the game group.
            case 4:
            case 12:
            case 13:
                showOptionsMenu();
                break;
            // Screens 5, 11, 16 and 25 share enter, exit and update handlers across both groups. A
            // change to one of these handlers affects all four screens.
            case 5:
            case 11:
            case 16:
            case 25:
                showHelpPages();
                break;
            case 6:
            case 17:
                showConfirmMenu();
                break;
            case 7:
                enterTransitionScreen();
                break;
            case 8:
            case 9:
                enterMessageScreen();
                break;
            case 10:
            case 24:
                showKeyLayoutMenu();
                break;
            case 14:
                enterAboutScreen();
                break;
            case 15:
                openContinueMenu();
                break;
            case 18:
                showTitleScreen();
                break;
            case 19:
                showChallengeMenu();
                break;
            case 20:
                showHighScoreTable();
                break;
            case 21:
                enterWorldMap();
                break;
            case 23:
                showLanguageMenu();
                break;
            case 26:
                startLevelLoad();
                break;
            case 28:
                enterBootScreen();
                break;
            case 29:
                showNewGamePage();
                break;
            case 30:
                enterStoryScreen();
                break;
            case 32:
                loadSplashImage();
                break;
            // Screens 22, 27, 31 and any number above 32 have no enter handler, but the resource
            // checks below still run for them.
            default:
                break;
        }
        // Only compared against 11, so leaving any screen above 11 (including those above 25) for
        // one at or below 11 reloads the in-game sounds. On the very first switch previousScreen
        // is still -1, so this does not fire.
        if (previousScreen > 11 && currentScreen <= 11) {
            loadInGameResources();
        }
        // Fires only when crossing into 12..25 from outside it, so moving between two front-end
        // screens keeps what is already loaded. From the initial -1 into 28, neither this nor the
        // in-game load runs.
        if ((previousScreen <= 11 || previousScreen > 25) && currentScreen > 11 && currentScreen <= 25) {
            loadBackground();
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
                clearMenu();
                break;
            case 3:
                endCodeEntry();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                exitHelpPages();
                break;
            case 6:
            case 17:
            case 20:
            case 29:
                resetState();
                break;
            case 7:
                exitTransitionScreen();
                break;
            case 8:
            case 9:
                exitMessageScreen();
                break;
            case 14:
                exitAboutScreen();
                break;
            case 18:
                releaseTitleResources();
                break;
            case 21:
                releaseWorldMap();
                break;
            case 26:
                applyLevelFlags();
                break;
            case 28:
                exitBootScreen();
                break;
            case 30:
                exitStoryScreen();
                break;
            default:
                break;
        }
        // Set whenever the destination is 11 or below; nothing in this class clears it again.
        if (nextScreen <= 11) {
            needsRedraw = true;
        }
        // Compared only against 11, so leaving a screen at or below 11 for any screen above 11,
        // including those above 25, unloads the level.
        if (nextScreen > 11 && currentScreen <= 11) {
            unloadLevel();
        }
        // Mirrors the background load in enterScreen: it runs only when crossing out of 12..25, so
        // going from one front-end screen to another keeps the background.
        if ((nextScreen <= 11 || nextScreen > 25) && currentScreen > 11 && currentScreen <= 25) {
            releaseBackground();
        }
        // Runs on every exit, after the screen's own handler and any unload, whatever screen is
        // being left.
        Engine.clearSoftKeys();
    }

    private static void updateScreen() {
        switch (currentScreen) {
            case 0:
                updateGame();
                break;
            case 1:
                handleGameOverChoice();
                break;
            case 2:
                handlePauseChoice();
                break;
            case 3:
                updateCodeEntry();
                break;
            case 4:
            case 12:
            case 13:
                handleOptionsChoice();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                updateHelpPages();
                break;
            case 6:
            case 17:
                handleConfirmChoice();
                break;
            case 7:
                updateTransitionScreen();
                break;
            case 8:
            case 9:
                updateMessageScreen();
                break;
            case 10:
            case 24:
                handleKeyLayoutChoice();
                break;
            case 14:
                updateAboutScreen();
                break;
            case 15:
                handleContinueChoice();
                break;
            case 18:
                updateTitleScreen();
                break;
            case 19:
                handleChallengeChoice();
                break;
            case 20:
                updateHighScoreTable();
                break;
            case 21:
                updateMap();
                break;
            case 23:
                selectLanguage();
                break;
            case 26:
                loadStep();
                break;
            case 28:
                loadLanguage();
                break;
            case 29:
                updateNewGamePage();
                break;
            case 30:
                updateStoryScreen();
                break;
            case 32:
                updateGoodbye();
                break;
            default:
                break;
        }
        // Runs after every screen update, including screens that matched no case.
        flushPending();
    }

    private static void paintScreen() {
        // Runs before the switch, so a screen with no case still gets a frame filled with 0 and,
        // unless it is 32, the overlay.
        resetViewport(0);
        switch (currentScreen) {
            case 0:
                render();
                break;
            case 1:
                paintGameOverMenu();
                break;
            case 2:
                paintPauseMenu();
                break;
            case 3:
                paintCodeEntry();
                break;
            case 4:
            case 12:
            case 13:
                paintOptionsMenu();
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
                drawBackground();
                drawPageText();
                break;
            case 7:
                paintTransitionScreen();
                break;
            case 8:
            case 9:
                paintMessageScreen();
                break;
            case 10:
            case 24:
                paintKeyLayoutMenu();
                break;
            case 14:
                paintAboutScreen();
                break;
            // Screens 15, 19 and 23 share one painter but have separate enter and update handlers.
            case 15:
            case 19:
            case 23:
                drawCenteredList();
                break;
            case 18:
                drawTitleScreen();
                break;
            case 20:
                paintHighScoreTable();
                break;
            case 21:
                drawWorldMap();
                break;
            case 26:
                drawProgress();
                break;
            case 28:
                paintBootScreen();
                break;
            case 30:
                paintStoryScreen();
                break;
            case 32:
                drawGoodbye();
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
        soundAvailable = Engine.isSoundSupported();
        vibrationAvailable = Engine.isVibrationSupported();
        initDisplay();
        loadSettings();
        // Placed after loadSettings, so on a first launch these three are off regardless of what
        // was loaded.
        if (firstLaunch) {
            gameCompleted = false;
            challengeUnlocked = false;
            canContinue = false;
        }
        // The loaded sound setting is passed on only when sound is supported; otherwise
        // Engine is not told.
        if (soundAvailable) {
            Engine.setSoundOn(soundEnabled);
        }
        initGame();
        // nextScreen has to hold the target before switchScreen runs. Screen 28 is the first one
        // shown.
        nextScreen = 28;
        switchScreen();
    }

    public final void onPause() {
        Engine.setSoundOn(false);
        // Sound is switched off in every case. paused is left unset while on screen 28, or on 23
        // when it was reached from 28; any other screen sets it.
        if (currentScreen != 28 && (currentScreen != 23 || previousScreen != 28)) {
            paused = true;
        }
    }

    /**
     * Clearing pressedKeys and heldKeys drops the keys recorded before the pause. paused is not
     * touched here.
     */
    public final void onResume() {
        Engine.resume();
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Sound is switched off before resources are released.
     */
    public final void onDestroy() {
        Engine.setSoundOn(false);
        releaseResources();
    }

    /**
     * Restarts the frame clock, as onStart does before anything else.
     */
    public final void onShow() {
        resetFrameClock();
    }


    private static void loadSounds() {
        // -1 loads nothing, 0 loads the effect set and 1 loads the music; the music test comes
        // second, so screens 14, 18, 19 or musicLoaded win over the effect range.
        int soundSet = -1;
        if (currentScreen <= 11 || currentScreen == 26) {
            soundSet = 0;
        }
        if (currentScreen == 18 || currentScreen == 14 || currentScreen == 19 || musicLoaded) {
            soundSet = 1;
        }
        if (soundSet >= 0) {
            Engine.setSoundOn(soundEnabled);
            // Slots are created once and hold -1 while empty; unloadSounds puts them back to -1 so
            // they can be loaded again.
            if (soundIds == null) {
                soundIds = new int[8];
                for (int slot = 0; slot < 8; slot++) {
                    soundIds[slot] = -1;
                }
            }
            if (soundSet == 0) {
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
            // Once music is loaded musicLoaded stays true, so later calls always take the music
            // branch until startLevelLoad clears it.
            musicLoaded = true;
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
        elapsedTime = ((long) frameDelta << 16) / 1000;
        unclampedTime = ((long) elapsedDelta << 16) / 1000;
        if (!paused) {
            // A pending screen switch takes the whole tick: the counters restart at zero, this
            // frame's time is not added, and updateScreen is skipped until the next tick.
            if (nextScreen >= 0) {
                // previousScreen keeps the screen being left, so the entered screen can tell where
                // it came from.
                previousScreen = currentScreen;
                currentScreen = nextScreen;
                nextScreen = -1;
                screenTime = 0;
                screenFrameTime = 0;
                enterScreen();
                return;
            }
            screenFrameTime += frameDelta;
            screenTime += elapsedDelta;
            updateScreen();
            return;
        }
        // While paused, only the resume check runs; normal updates resume once
        // resumeWhenReady clears paused.
        resumeWhenReady();
    }

    public final void draw() {
        if (!paused) {
            paintScreen();
        } else {
            drawPausedScreen();
        }
    }

    /**
     * Runs exitScreen for the screen being left before update() performs the switch, and only when
     * a switch is pending and nothing is paused.
     */
    public final void loadPending() {
        if (!paused && nextScreen >= 0) {
            exitScreen();
        }
    }

    private static void loadLanguage() {
        loadLanguages();
        if (languageCount == 1) {
            languageCode = languageNames[0];
        }
        if (languageCode.equals("")) {
            nextScreen = 23;
            return;
        }
        try {
            if (languageCode != "") {
                loadStrings(languageCode + ".dat");
            }
        } catch (IOException unused) {
            exitGame();
        }
        setSoftKeyLayout();
        nextScreen = soundAvailable || vibrationAvailable ? 13 : 18;
    }

    private static void endChallenge() {
        // The score is dayProgress / 100 plus a completion bonus.
        timeScore = dayProgress / 100;
        // A full run (pickupsTaken equal to pickupsPlaced) earns 20 per step; otherwise the bonus
        // grows with the square, e.g. 5 of 10 steps gives 5 * 5 * 10 / 10 = 25 against 200 for all
        // 10. pickupsPlaced must be nonzero unless pickupsTaken equals it, or the division throws.
        if (pickupsTaken == pickupsPlaced) {
            bonusScore = pickupsTaken * 20;
        } else {
            bonusScore = (pickupsTaken * pickupsTaken * 10) / pickupsPlaced;
        }
        totalScore = timeScore + bonusScore;
        transitionMode = 1;
        transitionDelay = 3;
        nextScreen = 7;
        // highScores must have at least five entries; beating the fifth picks the 3-frame variant.
        transitionTarget = totalScore > highScores[4] ? 3 : 1;
    }

    private static void resumeWhenReady() {
        // Polled every paused tick until the engine reports ready; the sound set is rebuilt from
        // scratch for the current screen.
        if (Engine.ready) {
            unloadSounds();
            loadSounds();
            Engine.setSoundOn(false);
            Engine.setSoundOn(soundEnabled);
            // Music loops (-1) only with soundEnabled on and the menu music not stopped.
            if (soundEnabled && !menuMusicStopped) {
                queueSound(soundIds[3], -1);
            }
            needsRedraw = true;
            loadTitleDirty = true;
            if (currentScreen == 9 || currentScreen == 8) {
                redrawBehindPanel = true;
            }
            // Cleared last, so update() and draw() switch back to the normal path only after
            // sounds and flags are in place.
            paused = false;
        }
    }

    private static void drawPausedScreen() {
        fillViewport(0, -13430426);
        Engine.graphics.setColor(-1);
        setFontStyle(0);
        drawLines(wrapText(getString(190), screenWidth), 1, -10074949, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void loadSplashImage() {
        try {
            splashImage = Image.createImage("/ss.png");
        } catch (Exception ignored) {
        }
    }

    private static void updateGoodbye() {
        // screenTime accumulates elapsedDelta since the current screen was entered, because
        // update() resets it on every switch.
        if (screenTime >= 2000) {
            exitGame();
        }
    }

    private static void drawGoodbye() {
        fillViewport(0, -16777216);
        if (splashImage != null) {
            // The splash sits centred on the bottom edge.
            Engine.graphics.drawImage(splashImage, centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        Engine.graphics.setColor(-1);
        // The text is centred at three quarters of the height, e.g. 240 on a 320-pixel screen.
        drawLines(wrapText(getString(83), screenWidth), 1, -16777216, centerX, (3 * screenHeight) >>> 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void startLevelLoad() {
        // Restarts loadStep at step 0; loadTitleDirty makes drawProgress repaint the full title
        // once.
        loadStepIndex = 0;
        loadTitleDirty = true;
        dropPendingEffects();
        unloadSounds();
        musicLoaded = false;
    }

    private static int getLevelKind() {
        // areaKinds and areaFileNames are parallel, so areaIndex must be 0 to 14; gameMode == 0
        // always yields kind 2 and the separate "glvwc.area" file.
        return gameMode == 0 ? 2 : areaKinds[areaIndex];
    }

    // Loads the current area one step per call; loadStepIndex is the step index.
    private static void loadStep() {
        try {
            switch (loadStepIndex) {
                case 0:
                    Engine.openArchive("/b.mbf");
                    ++loadStepIndex;
                    break;
                case 1:
                    loadAnimations();
                    ++loadStepIndex;
                    break;
                case 2:
                    String fileName = gameMode == 0 ? "glvwc.area" : areaFileNames[areaIndex];
                    // The stream stays open through steps 3 to 8, which must read in exactly the
                    // file's order; step 9 closes it.
                    areaStream = Engine.openStream(fileName);
                    ++loadStepIndex;
                    break;
                case 3:
                    // Skips 6 header bytes before the area header proper.
                    areaStream.skipBytes(6);
                    loadTileLayer(areaStream);
                    ++loadStepIndex;
                    break;
                case 4:
                    loadCollisionMap(mapCols, mapRows, areaStream);
                    ++loadStepIndex;
                    break;
                case 5:
                    // The count is an unsigned byte, so 0 to 255 records of four shorts and one
                    // int each; the -1 start suits the pre-increments.
                    int rectTotal = areaStream.readUnsignedByte();
                    filledRects = new short[rectTotal * 4];
                    filledRectColors = new int[rectTotal];
                    int boundsPos = -1;
                    int colorPos = -1;
                    while (--rectTotal >= 0) {
                        filledRects[++boundsPos] = areaStream.readShort();
                        filledRects[++boundsPos] = areaStream.readShort();
                        filledRects[++boundsPos] = areaStream.readShort();
                        filledRects[++boundsPos] = areaStream.readShort();
                        filledRectColors[++colorPos] = areaStream.readInt();
                    }
                    ++loadStepIndex;
                    break;
                case 6:
                    bulletTop = 0;
                    switchCount = 0;
                    checkpointCount = 0;
                    spotCount = 0;
                    int markerTotal = areaStream.readUnsignedByte();
                    spriteCoords = new short[markerTotal * 2];
                    spriteTypes = new byte[markerTotal];
                    int coordPos = -1;
                    int typePos = -1;
                    while (--markerTotal >= 0) {
                        spriteCoords[++coordPos] = areaStream.readShort();
                        spriteCoords[++coordPos] = areaStream.readShort();
                        // readByte is signed, so type bytes of 128 and above become negative and
                        // fall into none of the tallies.
                        byte spriteType = areaStream.readByte();
                        spriteTypes[++typePos] = spriteType;
                        if (spriteType >= 20 && spriteType <= 69) {
                            ++switchCount;
                        } else if (spriteType >= 1 && spriteType <= 14) {
                            ++bulletTop;
                        } else if (spriteType == 70) {
                            checkpointCount++;
                        } else if (spriteType == 71) {
                            spotCount++;
                        }
                    }
                    ++loadStepIndex;
                    break;
                case 7:
                    int pathTotal = areaStream.readUnsignedByte();
                    objectPaths = new short[pathTotal][];
                    pathKinds = new byte[pathTotal];
                    for (int pathIndex = 0; pathIndex < pathTotal; pathIndex++) {
                        int pointsLeft = areaStream.readUnsignedByte();
                        objectPaths[pathIndex] = new short[pointsLeft * 2];
                        int pointPos = -1;
                        while (true) {
                            if (--pointsLeft < 0) {
                                break;
                            }
                            short pointX = areaStream.readShort();
                            int pointY = areaStream.readShort();
                            objectPaths[pathIndex][++pointPos] = pointX;
                            // The second coordinate is stored one lower than in the file.
                            objectPaths[pathIndex][++pointPos] = (short) (pointY - 1);
                        }
                        pathKinds[pathIndex] = areaStream.readByte();
                    }
                    ++loadStepIndex;
                    break;
                case 8:
                    gateCount = 0;
                    updraftCount = 0;
                    messageTriggerCount = 0;
                    int rectCount = areaStream.readUnsignedByte();
                    rectBounds = new short[rectCount * 4];
                    rectTypes = new byte[rectCount];
                    int rectPos = 0;
                    for (int rect = 0; rect < rectCount; rect++) {
                        rectBounds[rectPos++] = areaStream.readShort();
                        rectBounds[rectPos++] = areaStream.readShort();
                        rectBounds[rectPos++] = areaStream.readShort();
                        rectBounds[rectPos++] = areaStream.readShort();
                        // Types reach 217 but rectTypes is a byte array, so values above 127 are
                        // stored negative; readers must mask with 0xFF to recover them.
                        int cellType = areaStream.readUnsignedByte();
                        rectTypes[rect] = (byte) cellType;
                        if (cellType >= 20 && cellType <= 69) {
                            gateCount++;
                        } else if (cellType >= 120 && cellType <= 169) {
                            updraftCount++;
                        } else if (cellType >= 200 && cellType <= 217) {
                            messageTriggerCount++;
                        }
                    }
                    // Runs only after rectBounds and rectTypes are completely filled.
                    buildMessageTriggers();
                    ++loadStepIndex;
                    break;
                case 9:
                    areaStream.close();
                    areaStream = null;
                    ++loadStepIndex;
                    break;
                case 10:
                    loadObjects();
                    ++loadStepIndex;
                    break;
                case 11:
                    loadLayersAndSprites();
                    loadHud();
                    firstHintDue = true;
                    secondHintDue = true;
                    hintDelay = 150000;
                    // Kinds 0, 2 and 7 load no kind-specific sheet here; unloadLevel releases by
                    // the same switch.
                    switch (getLevelKind()) {
                        case 1:
                            lordSheet = loadSprite(109, null, null, false, true);
                            lordTopAnim = Animation.create(3, 0);
                            lordPowerAnim = Animation.create(2, 0);
                            lordBeamAnim = Animation.create(5, 1);
                            lordBeamEndAnim = Animation.create(4, 1);
                            break;
                        case 3:
                            golemSheet = loadSprite(111, null, null, false, true);
                            bodyAnim = Animation.create(23, 0);
                            golemRiseAnim = Animation.create(22, 0);
                            golemAttackAnim = Animation.create(0, 0);
                            fallAnim = Animation.create(24, 1);
                            enemySheet = loadSprite(124, null, null, false, true);
                            enemyAnim = Animation.create(50, 1);
                            bounceAnim = Animation.create(1, 1);
                            break;
                        case 4:
                            toadSheet = loadSprite(133, null, null, false, true);
                            toadTopAnim = Animation.create(7, 1);
                            toadHeadAnim = Animation.create(6, 1);
                            toadMouthIdleAnim = Animation.create(8, 1);
                            toadMouthOpenAnim = Animation.create(9, 0);
                            toadMouthCloseAnim = Animation.create(11, 0);
                            toadEyesAnim = Animation.create(12, 1);
                            toadReachAnim = Animation.create(10, 0);
                            toadEnemySheet = loadSprite(118, null, null, false, false);
                            toadEnemyAnim = Animation.create(33, 1);
                            break;
                        case 5:
                            wyrmSheet = loadSprite(112, null, null, false, true);
                            wyrmIdleAnim = Animation.create(14, 1);
                            wyrmHeadUpAnim = Animation.create(13, 1);
                            wyrmHeadLiftAnim = Animation.create(17, 0);
                            wyrmShieldAnim = Animation.create(15, 2);
                            enemyLayer = Animation.create(16, 1);
                            break;
                        case 6:
                            thornBeastSheet = loadSprite(110, null, null, false, true);
                            thornBeastClosedAnim = Animation.create(18, 1);
                            thornBeastOpenAnim = Animation.create(19, 0);
                            risingEnemyAnim = Animation.create(20, 1);
                            fallingEnemyAnim = Animation.create(21, 1);
                            break;
                    }
                    ++loadStepIndex;
                    break;
                case 12:
                    initBullets();
                    ++loadStepIndex;
                    break;
                case 13:
                    loadPickups();
                    ++loadStepIndex;
                    break;
                case 14:
                    loadSwitches();
                    ++loadStepIndex;
                    break;
                case 15:
                    loadGates();
                    ++loadStepIndex;
                    break;
                case 16:
                    if (updraftCount > 0) {
                        loadUpdrafts();
                    }
                    ++loadStepIndex;
                    break;
                case 17:
                    loadCheckpoints();
                    ++loadStepIndex;
                    break;
                case 18:
                    // Sounds load last, after every other asset for the area.
                    loadSounds();
                    Engine.closeArchive();
                    ++loadStepIndex;
                    break;
                case 19:
                    transitionMode = 1;
                    transitionDelay = 2;
                    transitionTarget = 0;
                    // Final step: loadStepIndex stays at 19, so any further call requests screen 7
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
        int stepCount = 19;
        // Step count for the bar: 19 for a full load, 7 for kind 2.
        if (getLevelKind() == 2) {
            stepCount = 7;
        }
        // The stage title and frame are drawn only once after loadTitleDirty is set; later calls
        // only advance the bar.
        if (loadTitleDirty) {
            loadTitleDirty = false;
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
            drawLines(lines, 1, -10074949, centerX, y, Graphics.TOP | Graphics.HCENTER);
            int hintY = y + (lineHeight * lines.length + (gap * 17 >> 5));
            drawTextWithShadow(getString(158), 0, 0, centerX, hintY, Graphics.TOP | Graphics.HCENTER);
        }
        Engine.graphics.setColor(-2258791);
        // Progress is a 16.16 fraction: step 10 of 19 gives (10 << 16) / 19 = 34492, about 0.53.
        drawFractionBar(0, screenHeight - 8, screenWidth, 2, (loadStepIndex << 16) / stepCount);
    }

    private static void paintOverlay() {
        drawSoftKeys();
    }

    /**
     * Cases follow the order of areaFileNames; an index past 14 returns null.
     */
    private static String getStageName(int area) {
        if (gameMode == 0) {
            return getString(17);
        } else {
            switch (area) {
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

private static String getAreaClearText (int area){
        String text = null;
        String bossName = null;
        switch (getLevelKind()) {
            case 1:
                bossName = getString(6);
                break;
            case 3:
                bossName = getString(7);
                break;
            case 4:
                bossName = getString(8);
                break;
            case 5:
                bossName = getString(9);
                break;
            case 6:
                bossName = getString(10);
                break;
            case 7:
                text = getString(207);
                break;
            default:
                // Area 14 shows string 54 while bit 14 of completedAreas is clear.
                if (area == 14 && (completedAreas & (1 << area)) == 0) {
                    text = getString(54);
                    break;
                } else if (area == 1 && !challengeUnlocked) {
                    text = getString(157) + "\n" + getString(18);
                    break;
                } else {
                    text = getString(157);
                    break;
                }
        }
        if (bossName != null) {
            // String 1 is a template: bossName replaces its first '%'. String 1 must
            // contain a '%', or substring(0, -1) throws.
            text = getString(1).substring(0, getString(1).indexOf('%')) + bossName + getString(1).substring(getString(1).indexOf('%') + 1);
        }
        // Kind 1 appends the extra hint until gameCompleted is set.
        if (getLevelKind() == 1 && !gameCompleted) {
            text = text + "\n" + getString(92);
        }
        return text;
    }

    private static void applyLevelFlags() {
        menuMusicStopped = true;
        requestRedraw();
        clearEffects();
        initLevelState();
        if (getLevelKind() == 2) {
            // Kind 2 centres the camera on the player and keeps cameraCenterX as cameraX in 16.16
            // fixed point.
            placeCamera(playerX, playerY, 3);
            cameraCenterX = cameraX << 16;
        } else {
            // Other kinds keep the camera inside the tile layer, with the view shifted up by 37.
            updateCamera(Engine.width, Engine.height - 37, tileLayerWidth, tileLayerHeight, false);
        }
        // Each levelStartFlags bit enables one reset; they are applied in this fixed order.
        if ((levelStartFlags & 0x4000) != 0) {
            buildObjects();
        }
        if ((levelStartFlags & 0x10000) != 0) {
            resetMessageTriggers();
        }
        if ((levelStartFlags & 0x100) != 0) {
            clearBullets();
        }
        if ((levelStartFlags & 0x200) != 0) {
            if (canContinue) {
                clearGameOver();
            }
            countdown = 0;
            if (getLevelKind() != 7) {
                disabledEvents = 0;
                lookDownDisabled = false;
            }
        }
        // Checked after 0x200, so with both bits set this branch decides the final combo state;
        // kind 7 starts with 177 and the bonus active.
        if ((levelStartFlags & 0x800) != 0) {
            // After the title's key sequence, stored progress is never reset or saved here.
            if (!cheatEntered) {
                resetProgress();
                canContinue = false;
                saveProgress();
            }
            countdown = 0;
            disabledEvents = 0;
            lookDownDisabled = false;
            if (getLevelKind() == 7) {
                disabledEvents = 177;
                lookDownDisabled = true;
            }
        }
        if ((levelStartFlags & 0x400) != 0) {
            resetOtherCheckpoints(-1);
        }
        if ((levelStartFlags & 0x1000) != 0) {
            switch (getLevelKind()) {
                case 1:
                    initDarkLord();
                    break;
                case 3:
                    initGolem();
                    break;
                case 4:
                    initToad();
                    break;
                case 5:
                    initWyrm();
                    break;
                case 6:
                    initThornBeast();
                    break;
                default:
                    break;
            }
        }
        if ((levelStartFlags & 0x2000) != 0) {
            resetPickups();
        }
    }

    private static void unloadLevel() {
        unloadSounds();
        filledRects = null;
        filledRectColors = null;
        spriteCoords = null;
        spriteTypes = null;
        objectPaths = null;
        pathKinds = null;
        rectBounds = null;
        rectTypes = null;
        unloadCollisionMap();
        releaseAnimations();
        clearObjects();
        releaseBullets();
        releasePickups();
        releaseSwitches();
        releaseGates();
        releaseUpdrafts();
        releaseCheckpoints();
        releaseLayersAndSprites();
        clearHudCache();
        clearMessageTriggers();
        // getLevelKind must still describe the loaded area here, so gameMode and areaIndex must
        // not change before unloading or the wrong assets are released.
        switch (getLevelKind()) {
            case 1:
                releaseDarkLord();
                break;
            case 3:
                releaseGolem();
                break;
            case 4:
                releaseToad();
                break;
            case 5:
                releaseWyrm();
                break;
            case 6:
                releaseThornBeast();
                break;
            default:
                break;
        }
        releaseTileLayer();
    }

        public static int targetX3;
        public static int targetY3;
        public static int menuState2;
        public static int menuStep;
        public static String highScoreInitials;

        private static void updateGame() {
                // countdown is clamped to zero as it crosses, so completeLevel runs once per
                // countdown.
                if (countdown > 0) {
                        countdown -= frameDelta;
                        if (countdown <= 0) {
                                countdown = 0;
                                completeLevel();
                        }
                }
                remapKeys();
                if (!gameOver) {
                        // Player physics runs before the camera and collision steps, so they use
                        // this frame's position.
                        stepPhysics();
                }
                if (getLevelKind() == 2) {
                        // The product is shifted down 16 bits so cameraCenterX stays in the 16.16
                        // scale that the rounding on the next line expects.
                        cameraCenterX += (int) ((unclampedTime * scrollSpeed) >> 16);
                        // Adding 1 << 15 before the shift rounds a 16.16 value to the nearest
                        // pixel, because + binds tighter than >>. For example 0x18000 (1.5)
                        // becomes 2.
                        placeCamera(cameraCenterX + (1 << 15) >> 16, playerY, 2);
                        if (gameMode == 0) {
                                if (isAtDayEnd()) {
                                        advanceDay();
                                }
                                dayProgress += frameDelta;
                        }
                } else {
                        if (playerState != 9) {
                                // Viewport 2 is the screen minus the 37-pixel top strip.
                                updateCamera(Engine.width, Engine.height - 37, tileLayerWidth, tileLayerHeight, true);
                        }
                }
                updateObjects();
                updatePickups();
                updateSwitches();
                if (bulletCount > 0) {
                        hitSwitchesWithBullets();
                }
                if (bulletCount > 0) {
                        updateBullets();
                        hitObjectsWithBullets();
                }
                updateGates();
                if (updraftCount > 0) {
                        updateUpdrafts();
                }
                updateCheckpoints();
                updateEffects();
                updateFlashes();
                updateLandingPuff();
                if (!gameOver) {
                        if (playerState != 9) {
                                collectPickups();
                                touchCheckpoints();
                                if (playerState == 6) {
                                        attackNearby();
                                        attackSwitches();
                                }
                                if (playerState != 8) {
                                        if (cooldown <= 0) {
                                                hurtPlayerOnContact();
                                        }
                                }
                                if (messageTriggerCount > 0) {
                                        updateZones();
                                }
                        }
                }
                updateHudDirty();
                if (Engine.softKeyCommand == 2) {
                        nextScreen = 2;
                }
                // Game over routes to screen 7 on the same frame, with the continue choices
                // preset.
                if (gameOver) {
                        transitionDelay = 3;
                        transitionMode = 1;
                        transitionTarget = 1;
                        nextScreen = 7;
                        if (gameMode == 0) {
                                endChallenge();
                        }
                }
                switch (getLevelKind()) {
                case 1:
                        updateDarkLord();
                        break;
                case 3:
                        updateGolem();
                        break;
                case 4:
                        updateToad();
                        break;
                case 5:
                        updateWyrm();
                        break;
                case 6:
                        updateThornBeast();
                        break;
                }
        }
        private static void hurtPlayerOnContact() {
                computePlayerBox(2, playerX, playerY);
                // objectRecords holds 18 ints per object, walked from the last record down. An
                // array shorter than one record skips the loop. A length that is not a multiple of
                // 18 leaves its leading entries unvisited.
                for (int i = objectRecords.length - OBJECT_ENTRY_SIZE; i >= 0; i -= OBJECT_ENTRY_SIZE) {
                        int type = objectRecords[i];
                        if (type == 1 || type == 2) {
                                loadState(i);
                                // Only objects whose hit box computes true are tested. The overlap
                                // tests are inclusive, so boxes that merely touch edges count as a
                                // hit.
                                if (computeHitBox(1)) {
                                        if (playerLeft <= objectRight && playerRight >= objectLeft) {
                                                if (playerTop <= objectBottom && playerBottom >= objectTop) {
                                                        // Damage comes from frame table 3. The sign
                                                        // of fixedX - objectFixedX gives the side
                                                        // the player was hit from.
                                                        takeDamage(lookupObjectStat(3, 0), fixedX - objectFixedX);
                                                }
                                        }
                                }
                        }
                }
        }
        private static void collectPickups() {
                computePlayerBox(2, playerX, playerY);
                // The region mask is a coarse filter. Only records whose stored mask shares a bit
                // with the player's regions get the exact box test.
                int regionMask = buildRegionMask(playerLeft, playerRight, playerTop, playerBottom);
                // pickupRecords holds 5 ints per record: the state at 0, the pickup type at 1 and
                // the region mask at 4.
                for (int i = pickupRecords.length - 5; i >= 0; i -= 5) {
                        if (pickupRecords[i] == 1 && (regionMask & pickupRecords[i + 4]) != 0) {
                                loadPickupBounds(i);
                                if (pickupLeft <= playerRight && pickupRight >= playerLeft) {
                                        if (pickupTop <= playerBottom && pickupBottom >= playerTop) {
                                                takePickup(i);
                                                // The pickup is recorded as taken before it is
                                                // applied.
                                                applyPickup(pickupRecords[i + 1]);
                                        }
                                }
                        }
                }
        }
        private static void touchCheckpoints() {
                computePlayerBox(2, playerX, playerY);
                int regionMask = buildRegionMask(playerLeft, playerRight, playerTop, playerBottom);
                // checkpointRecords holds 4 ints per record, with the region mask at 3. Only
                // records with state 0 are tested.
                for (int i = checkpointRecords.length - 4; i >= 0; i -= 4) {
                        if (checkpointRecords[i] == 0 && (regionMask & checkpointRecords[i + 3]) != 0) {
                                loadCheckpointBounds(i);
                                if (checkpointLeft <= playerRight && checkpointRight >= playerLeft) {
                                        if (checkpointTop <= playerBottom && checkpointBottom >= playerTop) {
                                                activateCheckpoint(i);
                                                saveCheckpoint(i);
                                        }
                                }
                        }
                }
        }
        private static void updateZones() {
                computePlayerBox(2, playerX, playerY);
                int regionMask = buildRegionMask(playerLeft, playerRight, playerTop, playerBottom);
                // messageTriggers holds 3 ints per record, with the region mask at 2.
                for (int i = messageTriggers.length - 3; i >= 0; i -= 3) {
                        if (messageTriggers[i] == 0 && (regionMask & messageTriggers[i + 2]) != 0) {
                                loadTriggerBounds(i);
                                if (triggerLeft <= playerRight && triggerRight >= playerLeft) {
                                        if (triggerTop <= playerBottom && triggerBottom >= playerTop) {
                                                showTriggerMessage(i);
                                        }
                                }
                        }
                }
        }
        private static void attackNearby() {
                // Attacks only run while the player's attack box (box 1) exists.
                if (!computePlayerBox(1, playerX, playerY)) {
                        return;
                }
                for (int i = objectRecords.length - OBJECT_ENTRY_SIZE; i >= 0; i -= OBJECT_ENTRY_SIZE) {
                        int type = objectRecords[i];
                        if ((type == 1) || (type == 2)) {
                                loadState(i);
                                computeHitBox(3);
                                if (playerLeft <= objectRight && playerRight >= objectLeft) {
                                        if (playerTop <= objectBottom && playerBottom >= objectTop) {
                                                int damage = lookupObjectStat(1, 0);
                                                if (damage > 0) {
                                                        // Only a positive frame value pushes the object back
                                                        // and raises event 13.
                                                        damageObject(objectFixedX - fixedX, damage);
                                                        applyEvent(13, 0);
                                                }
                                                if (objectHealth <= 0) {
                                                        // The effect is placed at the centre of the target's
                                                        // box. A box spanning 10 to 30 gives 20.
                                                        addEffect(0, objectLeft + (objectRight - objectLeft) / 2, objectTop + (objectBottom - objectTop) / 2, 0);
                                                        addFlash(400);
                                                }
                                                // Changes made since loadState(i) exist only in the
                                                // shared fields until they are written back here.
                                                saveState(i);
                                        }
                                }
                        }
                }
        }
        private static void attackSwitches() {
                if (!computePlayerBox(1, playerX, playerY)) {
                        return;
                }
                // switchRecords holds 5 ints per record. Only records with both the state and the
                // tier at zero can be collected.
                for (int i = switchRecords.length - 5; i >= 0; i -= 5) {
                        if (switchRecords[i] == 0 && switchRecords[i + 1] == 0) {
                                loadSwitchBounds(i);
                                if (switchLeft <= playerRight && switchRight >= playerLeft) {
                                        if (switchTop <= playerBottom && switchBottom >= playerTop) {
                                                triggerSwitch(i);
                                        }
                                }
                        }
                }
        }
        private static void hitObjectsWithBullets() {
                // bulletRecords holds 7 ints per bullet: the state at 0, the kind at 1 and the x
                // used for recoil at 2.
                for (int i = bulletRecords.length - BULLET_ENTRY_SIZE; i >= 0; i -= BULLET_ENTRY_SIZE) {
                        if (bulletRecords[i] == 1) {
                                computeBulletBox(i);
                                for (int j = objectRecords.length - OBJECT_ENTRY_SIZE; j >= 0; j -= OBJECT_ENTRY_SIZE) {
                                        int type = objectRecords[j];
                                        if ((type == 1) || (type == 2)) {
                                                loadState(j);
                                                computeHitBox(3);
                                                if (bulletLeft <= objectRight && bulletRight >= objectLeft) {
                                                        if (bulletTop <= objectBottom && bulletBottom >= objectTop) {
                                                                int damage = lookupObjectStat(2, bulletRecords[i + 1]);
                                                                if (damage > 0) {
                                                                        damageObject(objectFixedX - bulletRecords[i + BULLET_ENTRY_POS_X], damage);
                                                                }
                                                                if (objectHealth <= 0) {
                                                                        addEffect(0, objectLeft + (objectRight - objectLeft) / 2, objectTop + (objectBottom - objectTop) / 2, 0);
                                                                        addFlash(400);
                                                                }
                                                                saveState(j);
                                                                // The bullet is removed on the
                                                                // first overlap, and the flag says
                                                                // whether it did damage.
                                                                removeBullet(i, (damage > 0));
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
        private static void hitSwitchesWithBullets() {
                for (int i = bulletRecords.length - BULLET_ENTRY_SIZE; i >= 0; i -= BULLET_ENTRY_SIZE) {
                        if (bulletRecords[i] == 1) {
                                int kind = bulletRecords[i + 1];
                                computeBulletBox(i);
                                for (int j = switchRecords.length - 5; j >= 0; j -= 5) {
                                        if (switchRecords[j] != 0) {
                                                continue;
                                        }
                                        loadSwitchBounds(j);
                                        if (switchLeft <= bulletRight && switchRight >= bulletLeft) {
                                                if (switchTop <= bulletBottom && switchBottom >= bulletTop) {
                                                        int tier = switchRecords[j + 1];
                                                        // A bullet matches a switch tier by its
                                                        // kind: kinds 0-2 hit tier 1, 3-5 tier 2,
                                                        // 6-8 tier 3 and 9-11 tier 4. Kind 12 hits
                                                        // any non-zero tier.
                                                        boolean matches = ((kind == 12) && (tier != 0))
                                                                        || ((kind >= 0) && (kind <= 2) && (tier == 1))
                                                                        || ((kind >= 3) && (kind <= 5) && (tier == 2))
                                                                        || ((kind >= 6) && (kind <= 8) && (tier == 3))
                                                                        || ((kind >= 9) && (kind <= 11) && (tier == 4));
                                                        if (matches) {
                                                                triggerSwitch(j);
                                                                removeBullet(i, true);
                                                                break;
                                                        }
                                                        // An overlap with a switch of a tier the
                                                        // bullet cannot hit still removes the
                                                        // bullet, with false as the hit flag.
                                                        removeBullet(i, false);
                                                        break;
                                                }
                                        }
                                }
                        }
                }
        }

        private static void applyTileEffect(int pos) {
                byte tileCode = spriteTypes[switchRecords[pos + 3]];
                // gateRecords holds 9 ints per record, and updraftRecords holds 7. Both keep their
                // cell index at 2.
                for (int j = gateRecords.length - 9; j >= 0; j -= 9) {
                        if (gateRecords[j] != 0)
                                continue;
                        // The & 255 reads the byte as 0-255, so codes above 127 compare equal to
                        // tileCode rather than going negative.
                        int tile = (rectTypes[gateRecords[j + 2]] & 255);
                        if (tile != tileCode)
                                continue;
                        openGate(j);
                }
                if (updraftCount > 0) {
                        for (int j = updraftRecords.length - 7; j >= 0; j -= 7) {
                                if (updraftRecords[j] != 0)
                                        continue;
                                int tile = (rectTypes[updraftRecords[j + 2]] & 255);
                                // Hitbox cells store their tile code plus 100. Cell code 105
                                // matches tileCode 5.
                                tile -= 100;
                                if (tile == tileCode) {
                                        activateUpdraft(j);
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
                drawTileLayer(cameraX, cameraTop, boundsWidth, boundsHeight);
                switch (getLevelKind()) {
                case 1:
                        drawDarkLord();
                        break;
                case 3:
                        drawGolem();
                        break;
                case 4:
                        drawToad();
                        break;
                case 5:
                        drawWyrm();
                        break;
                case 6:
                        drawThornBeast();
                        break;
                }
                drawPickups();
                drawSwitches();
                drawGates();
                if (updraftCount > 0) {
                        drawUpdrafts();
                }
                drawCheckpoints();
                drawObjects();
                if (bulletCount > 0) {
                        drawBullets();
                }
                if (!gameOver) {
                        drawPlayer();
                }
                drawEffects();
                drawLandingPuff();
                drawFlashes();
        }

        private static void fillRects() {
                // There is one colour per rectangle, so filledRects must hold at least 4 *
                // filledRectColors.length entries.
                final int count = filledRectColors.length;
                for (int i = 0; i < count; i++) {
                        // four shorts per rectangle: x, y, width, height
                        int cursor = i * 4;
                        int left = filledRects[cursor++];
                        int top = filledRects[cursor++] - cameraTop;
                        int screenX = left - cameraX;
                        // A rectangle starting beyond the right or bottom edge is skipped before
                        // its size is read.
                        if (screenX >= boundsWidth || top >= boundsHeight) {
                                continue;
                        }

                        // right and bottom are inclusive. A rectangle at screenX -5 with width 20
                        // ends at 14, is clamped to start at 0, and draws 15 pixels wide.
                        int right = screenX + filledRects[cursor++] - 1;
                        int bottom = top + filledRects[cursor++] - 1;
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
                        Engine.graphics.setColor(filledRectColors[i]);
                        Engine.graphics.fillRect(screenX, top, width, height);
                }
        }

        private static boolean isAtDayEnd() {
                // The end of a day comes 10 tiles before its 60-tile span runs out. For day 0 that
                // is 50 * 32 = 1600 pixels.
                int ramp = (currentDay + 1) * 60 - 10;
                return cameraX >= 32 * ramp;
        }

        private static void initChallengeDay() {
                currentDay = randomInRange(0, 1);
                // The player starts at the first pixel of the chosen day, in 16.16. Day 1 adds
                // 1920 << 16.
                fixedX += (currentDay * 60) * 32 << 16;
                playerX = fixedX + (1 << 15) >> 16;
                dayProgress = 0;
                pickupsTaken = 0;
                pickupsPlaced = countDayPickups(currentDay);
        }

        private static void advanceDay() {
                int nextDay = randomInRange(2, 9);
                // Jumping from currentDay to nextDay moves the world by (nextDay - currentDay - 1)
                // full 1920-pixel days plus 320 pixels. With currentDay 0 and nextDay 3 that is 2
                // * 1920 + 320 = 4160 pixels. A camera that stopped at isAtDayEnd's threshold
                // (1600 for day 0) then lands on 5760, the first pixel of day 3.
                int delta = (nextDay - currentDay - 1) * (60 * 32) + (10 * 32);
                // The player, spawns, effects and camera all move by the same 16.16 delta, so
                // their positions relative to each other are kept.
                moveX(delta << 16);
                shiftBullets(delta << 16);
                scrollEffects(delta << 16);
                cameraCenterX += delta << 16;
                placeCamera(cameraCenterX + (1 << 15) >> 16, playerY, 2);
                resetPickups();
                if (!gameOver && playerState != 10) {
                        // Events of the new day are added to the running total, but only while
                        // play continues and state is not 10.
                        pickupsPlaced += countDayPickups(nextDay);
                }
                currentDay = nextDay;
        }

        private static int countDayPickups(int day) {
                int count = 0;
                for (int i = pickupRecords.length - 5; i >= 0; i -= 5) {
                        // one day spans 60 tiles of 32 pixels
                        int bucket = spriteCoords[pickupRecords[i + 3]] / 1920;
                        if (day == bucket) {
                                count++;
                        }
                }
                return count;
        }

        private static void loadSettings() {
                try {
                        byte[] data = Engine.readRecord("p");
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
                                soundEnabled = in.readBoolean();
                                vibrationEnabled = in.readBoolean();
                                languageCode = in.readUTF();
                                highScores = new int[5];
                                for (int i = 0; i < 5; i++) {
                                        highScores[i] = in.readInt();
                                }
                                highScoreInitials = in.readUTF();
                                challengeUnlocked = in.readBoolean();
                                gameCompleted = in.readBoolean();
                                keyLayout = in.readInt();
                                firstLaunch = in.readBoolean();
                        }
                } catch (Exception ex) {
                        soundEnabled = false;
                        vibrationEnabled = false;
                        languageCode = "";
                        highScores = new int[] {1000, 500, 400, 200, 30};
                        highScoreInitials = "TMTALEALSDAVRMY";
                        challengeUnlocked = false;
                        gameCompleted = false;
                        // firstLaunch is not reset here, so after a failed load it keeps whatever
                        // value it already had.
                        keyLayout = -1;
                }
        }

        private static void saveSettings() {
                try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bos);
                        int version = 11105;
                        out.writeShort(version);
                        out.writeBoolean(soundEnabled);
                        out.writeBoolean(vibrationEnabled);
                        out.writeUTF(languageCode);
                        for (int i = 0; i < 5; i++) {
                                out.writeInt(highScores[i]);
                        }
                        out.writeUTF(highScoreInitials);
                        out.writeBoolean(challengeUnlocked);
                        out.writeBoolean(gameCompleted);
                        out.writeInt(keyLayout);
                        out.writeBoolean(firstLaunch);
                        byte[] data = bos.toByteArray();
                        Engine.writeRecord("p", data);
                } catch (Exception ex) {
                        // On any write error the record is written with null data rather than
                        // partial bytes.
                        Engine.writeRecord("p", null);
                }
        }

        private static void loadProgress() {
                try {
                        byte[] data = Engine.readRecord("g");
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
                                unlockedAreas = in.readInt();
                                completedAreas = in.readInt();
                                takenPickups = new int[60];
                                for (int i = 0; i < 60; i++) {
                                        takenPickups[i] = in.readInt();
                                }
                                maxHealth = in.readInt();
                                maxFuel = in.readInt();
                                selectedItem = in.readInt();
                        }
                } catch (Exception ex) {
                        bonusBits = 0;
                        canContinue = false;
                        difficulty = 1;
                        resetProgress();
                        // 300 * 65536 is 300.0 in 16.16 fixed point.
                        maxHealth = 300 * 65536;
                        maxFuel = 300 * 65536;
                        selectedItem = -1;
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
                        out.writeInt(unlockedAreas);
                        out.writeInt(completedAreas);
                        for (int i = 0; i < 60; i++) {
                                out.writeInt(takenPickups[i]);
                        }
                        out.writeInt(maxHealth);
                        out.writeInt(maxFuel);
                        out.writeInt(selectedItem);
                        byte[] data = bos.toByteArray();
                        Engine.writeRecord("g", data);
                } catch (Exception ex) {
                        Engine.writeRecord("g", null);
                }
        }

        private static void resetProgress() {
                unlockedAreas = 1;
                completedAreas = 0;
                takenPickups = new int[60];
                for (int i = 0; i < 60; i++) {
                        // -1 marks a slot as empty. Saved records carry exactly 60 slots.
                        takenPickups[i] = -1;
                }
                areaIndex = 0;
        }

        private static void loadFont() {
                // The font loads once. Later calls return at once.
                if (font != null) {
                        return;
                }
                try {
                        Engine.openArchive("/b.mbf");
                        font = loadSprite(137, null, null, false, false);
                        Engine.closeArchive();
                } catch (Exception ex) {
                        BaseMidlet.reportError();
                }
        }

        private static void setOkSoftKeyLayout() {
                Engine.setButtons(new byte[] {0});
        }

        private static void setSoftKeyLayout() {
                byte[] btnIndices = new byte[] {0, 1, 2, 0, 1};
                String[] btnTitles = new String[] {getString(169), getString(0), getString(159), getString(166), getString(16)};
                Engine.setButtons(btnIndices);
        }

        private static void initViewports() {
                // There are three viewports of four values each: 0 is the full screen, 1 is the
                // 37-pixel top strip, and 2 is the area below that strip.
                if (viewports == null) {
                        viewports = new int[12];
                }
                viewports[0] = 0;
                viewports[1] = 0;
                viewports[2] = Engine.width;
                viewports[3] = Engine.height;
                viewports[4] = 0;
                viewports[5] = 0;
                viewports[6] = Engine.width;
                viewports[7] = 37;
                viewports[8] = 0;
                viewports[9] = 37;
                viewports[10] = Engine.width;
                viewports[11] = Engine.height - 37;
        }

        private static void setViewport(int vp) {
                // Viewport 2 starts at index 8.
                int base = 4 * vp;
                viewportX = viewports[base];
                viewportY = viewports[++base];
                screenWidth = viewports[++base];
                screenHeight = viewports[++base];
                Engine.setClip(viewportX, viewportY, screenWidth, screenHeight);
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
        }

        private static void setViewportBounds(int x, int y, int w, int h) {
                viewportX = x;
                viewportY = y;
                screenWidth = w;
                screenHeight = h;
                Engine.setClip(viewportX, viewportY, screenWidth, screenHeight);
                centerX = screenWidth / 2;
                centerY = screenHeight / 2;
        }

        private static void fillViewport(int vp, int color) {
                setViewport(vp);
                Engine.graphics.setColor(color);
                Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        private static void drawSoftKeys() {
                // The soft keys sit one pixel in from the bottom-left and bottom-right corners of
                // the current viewport.
                drawSoftKey(Engine.getKeyCode(0), 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                drawSoftKey(Engine.getKeyCode(1), screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        private static void drawSoftKey(int command, int x, int y, int anchor) {
                if (command < 0)
                        return;
                int yShift = 0;
                if (command == 2) {
                        // The key-2 label bobs up by one pixel for 300 counts out of every 600 of
                        // screenFrameTime.
                        if (((screenFrameTime % 600)) < 300) {
                                yShift = 1;
                        }
                }
                drawSprite(font, softKeyIcons[command], x, y - yShift, anchor);
        }

        private static void drawFractionBar(int x, int y, int width, int height, int fraction) {
                // The fill is width times a 16.16 fraction, rounded to the nearest pixel. The cast
                // to long keeps the product from overflowing. With width 51 and fraction 32768
                // (0.5) the bar is 25.5, which rounds to 26 pixels.
                int fill = (int) ((long) (width << 16) * fraction >> 16) + (1 << 15) >> 16;
                // The clamp keeps fractions below 0 or above 1.0 inside the bar's own width.
                if (fill < 0) fill = 0;
                else if (fill > width) fill = width;
                Engine.graphics.fillRect(x, y, fill, height);
        }

        private static void placeCameraBox(int x, int y, int w, int h, int align, int areaW, int areaH) {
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
                cameraTop = y;
                boundsWidth = w;
                boundsHeight = h;
                // clipRight and clipBottom are inclusive edges.
                clipRight = cameraX + w - 1;
                clipBottom = cameraTop + h - 1;
                // viewRegionMask is only recomputed while mapLoaded is set. Otherwise it keeps its
                // last value.
                if (mapLoaded) {
                        viewRegionMask = buildRegionMask(cameraX, clipRight, cameraTop, clipBottom);
                }
        }

        private static void placeCamera(int x, int y, int align) {
                // The box is sized to viewport 2 and kept inside the tileLayerWidth by
                // tileLayerHeight area.
                placeCameraBox(x, y, viewports[10], viewports[11], align, tileLayerWidth, tileLayerHeight);
        }


    /**
     * Smooths the camera toward a point ahead of the player, clamps it to the map, and rebuilds
     * viewRegionMask. cameraCenterX holds the horizontal centre and cameraCenterY the vertical
     * centre, both in 16.16.
     */
    private static void updateCamera(int width, int height, int limitX, int limitY, boolean snap) {
        // lookDownDisabled overrides auto-scroll, so it must be tested after this line.
        lookingDown = (heldKeys & 0x10200) != 0 && playerState == 0;
        if (lookDownDisabled) {
            lookingDown = false;
        }
        int followY = playerY;
        int halfW = width >> 1;
        int halfH = height >> 1;
        int lookAhead = width / 5;
        int viewCenterX = cameraX + halfW;
        // Looks ahead by a fifth of the screen in the facing direction, e.g. 48 px on a 240 px
        // wide view.
        int focusX = playerX + (facing < 0 ? -lookAhead : lookAhead);
        if (snap) {
            // The offset is scaled by 4 (<<18 instead of <<16). With speed capped at 16384 (0.25
            // in 16.16), the step is at most 4 × 0.25 = the whole offset, so a long frame lands on
            // the target instead of overshooting.
            scrollSpeed = (focusX - viewCenterX) << 18;
            long speed;
            if ((speed = elapsedTime) > 16384L) {
                speed = 16384L;
            }
            cameraCenterX += (int) ((scrollSpeed * speed) >> 16);
            focusX = cameraCenterX >> 16;
        } else {
            // Without smoothing the accumulator is reset to the target so a later smoothed call
            // starts from here.
            cameraCenterX = focusX << 16;
        }
        int viewCenterY = cameraTop + halfH;
        int ty;
        int ofs;
        if (lookingDown) {
            ty = followY + halfH;
            ofs = 64;
        } else {
            ty = followY;
            ofs = height / 4;
        }
        int focusY = ty - ofs;
        if (snap) {
            scrollSpeed = (focusY - viewCenterY) << 18;
            long speed;
            if ((speed = SNBMidlet.elapsedTime) > 16384L) {
                speed = 16384L;
            }
            // A positive velocityY is added to the vertical pull, speeding the catch-up in that
            // case only.
            if (velocityY > 0) {
                scrollSpeed += velocityY;
            }
            cameraCenterY += (int) ((scrollSpeed * speed) >> 16);
            focusY = cameraCenterY >> 16;
        } else {
            cameraCenterY = focusY << 16;
        }
        boundsWidth = width;
        boundsHeight = height;
        if (shakeTimer > 0) {
            // The pending index is set only on the first frame of the timer, while it still equals
            // 2000.
            if (shakeTimer == 2000) {
                queueVibration(300);
            }
            // The offset flips sign every frame and shrinks as shakeTimer runs down. This gives a
            // decaying vertical shake.
            shakeAmount = -shakeAmount * shakeTimer / 2000;
            shakeTimer -= frameDelta;
            focusY += shakeAmount;
        }
        cameraX = focusX - halfW;
        clipRight = cameraX + width;
        cameraTop = focusY - halfH;
        clipBottom = cameraTop + height;
        int clamped = 0;
        if (cameraX < 0) {
            cameraX = 0;
            clipRight = cameraX + width;
            clamped = 1;
        } else if (clipRight >= limitX) {
            // The right and bottom edges stop one pixel inside the limit, so clipRight and
            // clipBottom stay valid coordinates.
            clipRight = limitX - 1;
            cameraX = clipRight - width;
            clamped = 1;
        }
        if (cameraTop < 0) {
            cameraTop = 0;
            clipBottom = cameraTop + height;
            clamped = 1;
        } else if (clipBottom >= limitY) {
            clipBottom = limitY - 1;
            cameraTop = clipBottom - height;
            clamped = 1;
        }
        // After any clamp, both accumulators are reset to the clamped centre. Otherwise smoothing
        // would keep pulling past the edge on later frames.
        if (clamped != 0) {
            cameraCenterX = cameraX + halfW << 16;
            cameraCenterY = cameraTop + halfH << 16;
        }
        if (mapLoaded) {
            viewRegionMask = buildRegionMask(cameraX, clipRight, cameraTop, clipBottom);
        }
    }

    /**
     * Tiles are 32 px square. mapWidthTiles holds the width and mapHeightTiles the height, both in
     * tiles. The caller must place exactly mapW × mapH cell bytes on the stream.
     */
    private static void loadCollisionMap(int mapW, int mapH, DataInputStream stream) throws IOException {
        mapWidthPx = mapW << 5;
        mapHeightPx = mapH << 5;
        mapWidthTiles = mapW;
        mapHeightTiles = mapH;
        mapData = new byte[mapW * mapH];
        stream.readFully(mapData);
        mapLoaded = true;
        // The region grid is 8 × 4 or, for level kind 2, 32 × 1. Either way it has exactly 32
        // cells, one per bit of an int.
        regionCols = 8;
        regionRows = 4;
        if (getLevelKind() == 2) {
            regionCols = 32;
            regionRows = 1;
        }
        // Rounded division of the map size by the grid size, e.g. a 640 px wide map gives 80 px
        // per region column. The <<16 stays within int only for maps under 32768 px.
        regionWidth = (mapWidthPx << 16) / regionCols + 32768 >> 16;
        regionHeight = (mapHeightPx << 16) / regionRows + 32768 >> 16;
    }

    private static void unloadCollisionMap() {
        mapData = null;
        // With mapLoaded clear, updateCamera stops rebuilding viewRegionMask.
        mapLoaded = false;
    }

    /**
     * Rows outside the map are clamped to the nearest edge row instead of failing.
     */
    private static int getCell(int x, int y) {
        if (y < 0) {
            y = 0;
        } else if (y >= mapHeightTiles) {
            y = mapHeightTiles - 1;
        }
        // Columns outside the map count as solid
        return (x >= 0 && x < mapWidthTiles) ? mapData[y * mapWidthTiles + x] : 1;
    }

    private static void setCell(int x, int y, int value) {
        mapData[mapWidthTiles * y + x] = (byte) value;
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
        if (x1 < 0) {
            x1 = 0;
        } else if (x1 >= mapWidthPx) {
            x1 = mapWidthPx - 1;
        }
        if (x2 < 0) {
            x2 = 0;
        } else if (x2 >= mapWidthPx) {
            x2 = mapWidthPx - 1;
        }
        if (y1 < 0) {
            y1 = 0;
        } else if (y1 >= mapHeightPx) {
            y1 = mapHeightPx - 1;
        }
        if (y2 < 0) {
            y2 = 0;
        } else if (y2 >= mapHeightPx) {
            y2 = mapHeightPx - 1;
        }
        // Coordinates were clamped to the map first, so these region indices are never negative.
        int col1 = x1 / regionWidth;
        int row1 = y1 / regionHeight;
        int col2 = x2 / regionWidth;
        int row2 = y2 / regionHeight;
        int rowMask = 0;
        for (int col = col1; col <= col2; col++) {
            // Column 0 is the highest bit of a row. >>> is needed because with regionCols 32 the
            // start bit is the sign bit. Example: regionCols 8 with columns 2..3 gives 0x20 | 0x10
            // = 0x30.
            rowMask |= 1 << regionCols - 1 >>> col;
        }
        int mask = 0;
        // Row 0 ends up in the most significant byte after the later shifts. With regionCols 32
        // there is one row, and the shift of 0 leaves it 0.
        for (int row = 0; row < regionRows; row++) {
            mask <<= regionCols;
            if (row >= row1 && row <= row2) {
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
        int rowBase = tileRow * mapWidthTiles;
        for (; count >= 0; count--) {
            if (tx >= 0 && tx < mapWidthTiles) {
                hit |= mapData[rowBase + tx];
            } else if (getLevelKind() != 2) {
                hit |= 1;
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
        int count = toTileIndexClamped(y2) - tileRow;
        int hit = 0;
        int pos = tileRow * mapWidthTiles;
        while (true) {
            if (count < 0) {
                break;
            }
            if (tileX >= 0 && tileX < mapWidthTiles) {
                hit |= mapData[pos + tileX];
            } else if (getLevelKind() != 2) {
                hit |= 1;
            }
            count--;
            pos += mapWidthTiles;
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
        int rowBase = tileRow * mapWidthTiles;
        for (; count >= 0; count--) {
            if (tileX >= 0 && tileX < mapWidthTiles) {
                hit |= mapData[rowBase + tileX];
            } else if (getLevelKind() != 2) {
                hit |= 1;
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
     * The array index of each animation is the playerAnim value chosen in setPlayerState. The
     * player state is also reset here.
     */
    private static void loadAnimations() throws IOException {
        playerSheet = loadSprite(134, null, null, false, true);
        playerAnims = new Animation[14];
        playerAnims[0] = Animation.create(104, 1);
        playerAnims[1] = Animation.create(108, 1);
        playerAnims[2] = Animation.create(95, 0);
        playerAnims[3] = Animation.create(102, 0);
        playerAnims[4] = Animation.create(99, 0);
        playerAnims[5] = Animation.create(96, 1);
        playerAnims[6] = Animation.create(105, 0);
        playerAnims[7] = Animation.create(106, 0);
        playerAnims[8] = Animation.create(93, 0);
        playerAnims[9] = Animation.create(101, 0);
        playerAnims[10] = Animation.create(94, 0);
        playerAnims[11] = Animation.create(98, 1);
        playerAnims[12] = Animation.create(100, 1);
        playerAnims[13] = Animation.create(97, 1);
        playerState = 0;
        elapsedMs = 0;
        previousState = 0;
        facing = 1;
        cooldown = 0;
        playerX = 0;
        playerY = 0;
        fixedX = 0;
        fixedY = 0;
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        playerAnim = 0;
        animTimer = 0;
        phase = 0;
        bulletSlot = 0;
        selectedItem = -1;
        bulletFired = false;
    }

    /**
     * The levelStartFlags bits choose the spawn: 1 means the last type-0 sprite, 2 the target saved
     * by saveCheckpoint, and 4 the last landing point.
     */
    private static void initLevelState() {
        setPlayerState(getLevelKind() == 2 ? 11 : 0);
        velocityX = 0;
        velocityY = 0;
        gameOver = false;
        cooldown = 0;
        if ((levelStartFlags & 0x20) != 0) {
            // 19660800 is 300 in 16.16. The maxima are set before the refills below, so a refill
            // copies the new maximum.
            maxHealth = 19660800;
        }
        if ((levelStartFlags & 0x40) != 0) {
            maxFuel = 19660800;
        }
        if ((levelStartFlags & 8) != 0) {
            health = maxHealth;
        }
        if ((levelStartFlags & 0x10) != 0) {
            fuel = maxFuel;
        }
        if ((levelStartFlags & 1) != 0) {
            facing = 1;
            int i = spriteTypes.length;
            // Searches from the end, so the last type-0 sprite in the list wins. The spawn is
            // placed one pixel above its coordinate.
            while (--i >= 0) {
                if (spriteTypes[i] != 0) {
                    continue;
                }
                int coord = i << 1;
                setPosition(spriteCoords[coord], spriteCoords[++coord] - 1);
                hasPendingEvent = false;
                break;
            }
            if (gameMode == 0) {
                initChallengeDay();
            }
        } else {
            if ((levelStartFlags & 2) != 0) {
                setPosition(respawnX, respawnY);
                facing = respawnFacing;
            } else if ((levelStartFlags & 4) != 0) {
                // Builds the player's hit box at the landing point to test the cells under its two
                // bottom corners.
                computePlayerBox(0, landingX, landingY + 1);
                int cellA = getCell(toTileIndex(playerLeft), toTileIndexClamped(playerBottom));
                int cellB = getCell(toTileIndex(playerRight), toTileIndexClamped(playerBottom));
                boolean blockA = (cellA & 3) != 0;
                // If both corners stand on a cell with bits 1 or 2, the landing x is kept.
                // Otherwise the player is centred on the tile under the left corner if that one is
                // solid, else under the right.
                setPosition(blockA && (cellB & 3) != 0 ? landingX : toTileIndex(blockA ? playerLeft : playerRight) * 32 + 16, landingY);
                facing = landingFacing;
            }
        }
        // Clears all upgrade levels when the flag is set and either the title's key sequence was
        // not entered or gameMode is 0.
        if ((levelStartFlags & 0x80) != 0 && (!cheatEntered || gameMode == 0)) {
            bonusBits = 0;
        }
    }

    private static void releaseAnimations() {
        playerSheet = null;
        playerAnims = null;
    }

    // Positions are also kept in 16.16 fixed point
    private static void setPosition(int x, int y) {
        fixedX = x << 16;
        fixedY = y << 16;
        playerX = x;
        playerY = y;
    }

    private static void moveX(int delta) {
        fixedX += delta;
        // Adding 32768 rounds the fixed-point value to the nearest pixel.
        playerX = fixedX + 32768 >> 16;
    }

    /**
     * Sets playerLeft..playerBottom to box kind mode around (x, y). It returns false and leaves
     * them unchanged for an unknown kind, or for kind 1 outside its window.
     */
    private static boolean computePlayerBox(int mode, int x, int y) {
        boolean found = false;
        int boxLeft = 0;
        int boxRight = 0;
        int boxTop = 0;
        int boxBottom = 0;
        switch (mode) {
            case 0:
                boxLeft = -11;
                boxRight = 11;
                boxTop = -18;
                boxBottom = 0;
                found = true;
                break;
            case 1:
                int hi;
                // Kind 1 exists only while animation 8 is at timer values 300..700 in its integer
                // part.
                if (playerAnim == 8 && ((hi = animTimer >>> 16) >= 300 && hi <= 700)) {
                    boxLeft = 10;
                    boxRight = 36;
                    boxTop = -32;
                    boxBottom = -4;
                    found = true;
                }
                break;
            case 2:
                boxLeft = -10;
                boxRight = 10;
                boxTop = -37;
                boxBottom = 0;
                found = true;
                break;
            case 3:
                boxLeft = -7;
                boxRight = 5;
                boxTop = -21;
                boxBottom = -10;
                found = true;
                break;
        }
        if (found) {
            // Mirrors the box for left facing. For example, -7..5 becomes -5..7.
            if (facing < 0) {
                int tmp = boxLeft;
                boxLeft = -boxRight;
                boxRight = -tmp;
            }
            playerLeft = boxLeft + x;
            playerRight = boxRight + x;
            playerTop = boxTop + y;
            playerBottom = boxBottom + y;
        }
        return found;
    }

    private static void applyPickup(int type) {
        int special = (type >= 10 && type <= 13) ? 1 : 0;
        switch (type) {
            case 0:
                // 4915200 is 75 in 16.16 and 3276800 is 50. Both refills stop at their current
                // maximum.
                health += 4915200;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                break;
            case 1:
                fuel += 3276800;
                if (fuel > maxFuel) {
                    fuel = maxFuel;
                }
                break;
            case 2:
                fuel = maxFuel;
                health = maxHealth;
                break;
            case 3:
                maxHealth += 6553600;
                // Each maximum grows by 100 (6553600) up to 700 (45875200), and is then refilled.
                if (maxHealth > 45875200) {
                    maxHealth = 45875200;
                }
                health = maxHealth;
                nextScreen = 8;
                messageText = getString(51);
                messageReturnScreen = 0;
                break;
            case 4:
                maxFuel += 6553600;
                if (maxFuel > 45875200) {
                    maxFuel = 45875200;
                }
                fuel = maxFuel;
                nextScreen = 8;
                messageText = getString(52);
                messageReturnScreen = 0;
                break;
            default:
                health = maxHealth;
                fuel = maxFuel;
                // Each item keeps a 2-bit level in bonusBits
                int shift = type << 1;
                int level = (bonusBits >>> shift) & 3;
                // Item 9 is pinned to level 1. Items below 10 rise to at most 2. Items 10..13 keep
                // their stored level.
                if (type == 9) {
                    level = 1;
                } else if (type < 10 && level < 2) {
                    level++;
                }
                bonusBits &= ~(3 << shift);
                bonusBits |= level << shift;
                String label = null;
                switch (type) {
                    case 5:
                        label = getString(14);
                        break;
                    case 6:
                        label = getString(15);
                        break;
                    case 7:
                        label = getString(12);
                        break;
                    case 8:
                        label = getString(13);
                        break;
                }
                if (label != null) {
                    nextScreen = 9;
                    messageReturnScreen = 0;
                    StringBuffer buffer;
                    String part;
                    int idx;
                    if (level == 2) {
                        // The template is split at its first '%', and the label is
                        // inserted in its place.
                        buffer = new StringBuffer().append(getString(50).substring(0, getString(50).indexOf('%'))).append(label);
                        part = getString(50);
                        idx = 50;
                    } else {
                        buffer = new StringBuffer().append(getString(49).substring(0, getString(49).indexOf('%'))).append(label);
                        part = getString(49);
                        idx = 49;
                    }
                    messageText = buffer.append(part.substring(getString(idx).indexOf('%') + 1)).toString();
                    messageText = messageText.replace('5', indexToChar(5));
                }
                break;
        }
        if (special == 0) {
            if (type == 9) {
                selectedItem = 4;
                completeLevel();
            }
        } else {
            completeLevel();
        }
        int idx;
        // Items 0..2 play soundIds[0]; any other value plays soundIds[7].
        if (type > 2 || type < 0) {
            idx = 7;
        } else {
            idx = 0;
        }
        queueSound(soundIds[idx], 1);
        // 0x2A800 holds the high level bit of items 5..8 (bits 11, 13, 15, 17). The message shows
        // once all four reach level 2.
        if (type <= 8 && type >= 5 && (bonusBits & 0x2A800) == 0x2A800) {
            nextScreen = 8;
            messageText = getString(53);
            messageReturnScreen = 0;
        }
        if (gameMode == 0) {
            pickupsTaken++;
        }
    }

    /**
     * Records completion of the current area, unlocks the next one and saves. The saves run last,
     * so they store the updated bits.
     */
    private static void completeLevel() {
        messageText = getAreaClearText(areaIndex);
        if (getLevelKind() != 1) {
            int code = -1;
            switch (getLevelKind()) {
                case 3:
                    code = 12;
                    break;
                case 4:
                    code = 13;
                    break;
                case 5:
                    code = 11;
                    break;
                case 6:
                    code = 10;
                    break;
            }
            if (code >= 0) {
                // Marks items 10..13 at level 1 for level kinds 6, 5, 3, 4 respectively.
                bonusBits |= 1 << (code << 1);
                selectedItem = code - 10;
            }
            nextScreen = 9;
            messageReturnScreen = 7;
            transitionDelay = 3;
            transitionMode = 1;
            transitionTarget = 21;
            int next = areaIndex + 1;
            // Together these tests allow unlocking up to area 13 only. linkToOpen holds the area
            // that unlocked a new one, or -1 if none did.
            if ((1 << next & unlockedAreas) == 0 && next < 15 && next != 14) {
                linkToOpen = areaIndex;
                unlockedAreas |= 1 << next;
            } else {
                linkToOpen = -1;
            }
            if (areaIndex == 0) {
                storyFirstPage = 0;
                storyPageCount = 5;
                transitionTarget = 30;
            } else {
                transitionTarget = 30;
                switch (getLevelKind()) {
                    case 3:
                        storyFirstPage = 11;
                        storyPageCount = 3;
                        break;
                    case 4:
                        storyFirstPage = 14;
                        storyPageCount = 4;
                        break;
                    case 5:
                        storyFirstPage = 7;
                        storyPageCount = 4;
                        break;
                    case 6:
                        storyFirstPage = 5;
                        storyPageCount = 2;
                        break;
                    default:
                        transitionTarget = 21;
                        break;
                }
            }
        }  else {
            nextScreen = 9;
            messageReturnScreen = 7;
            transitionDelay = 3;
            transitionMode = 1;
            transitionTarget = 30;
            storyFirstPage = 18;
            storyPageCount = 5;
            gameCompleted = true;
        }
        if (getLevelKind() == 2) {
            challengeUnlocked = true;
        }
        completedAreas |= 1 << areaIndex;
        canContinue = true;
        saveProgress();
        saveSettings();
    }

    private static void saveCheckpoint(int pos) {
        respawnFacing = facing;
        hasPendingEvent = true;
        queueSound(soundIds[7], 1);
        // checkpointRecords[pos + 2] is a sprite index, and its x and y sit at twice that index in
        // spriteCoords.
        int coord = checkpointRecords[pos + 2] << 1;
        short px = spriteCoords[coord++];
        short py = spriteCoords[coord];
        if (getLevelKind() == 2) {
            respawnX = px;
            // Level kind 2 uses the sprite position directly, with no search for ground.
            respawnY = py + 11;
            return;
        } else {
            int tileX = toTileIndex(px);
            int tileY;
            // Drop down to the first solid tile below the target
            for (tileY = toTileIndexClamped(py); tileY <= mapHeightTiles && getCell(tileX, tileY) == 0; tileY++) {
            }
            // This is the last pixel row above the first solid tile, e.g. 159 for tile 5. Past the
            // bottom, getCell's clamping repeats the last row.
            respawnY = tileY * 32 - 1;
            respawnX = px;
        }
    }

    /**
     * previousState keeps the previous state for case 7. For an unknown state, playerState and
     * elapsedMs are still changed but animTimer is not.
     */
    private static void setPlayerState(int state) {
        previousState = playerState;
        playerState = state;
        elapsedMs = 0;
        switch (state) {
            case 0:
                playerAnim = 0;
                break;
            case 1:
                playerAnim = 1;
                break;
            case 2:
                playerAnim = 2;
                break;
            case 3:
                playerAnim = 3;
                break;
            case 4:
                playerAnim = 4;
                break;
            case 5:
                playerAnim = 3;
                break;
            case 6:
                playerAnim = 8;
                break;
            case 7:
                playerAnim = 6;
                if (previousState != 0) {
                    playerAnim = 7;
                }
                break;
            case 8:
                playerAnim = 9;
                break;
            case 9:
                playerAnim = 2;
                break;
            case 10:
                playerAnim = 10;
                break;
            case 11:
                playerAnim = 11;
                break;
            case 12:
                playerAnim = 9;
                break;
            default:
                return;
        }
        animTimer = 1;
    }


    /**
     * Most cases act only in particular states and do nothing otherwise, so callers can fire
     * events without checking the state first.
     */
    private static void applyEvent(int event, int direction) {
        // events whose bit is set in the mask are disabled
        if ((disabledEvents & 1 << event) != 0) {
            return;
        }
        switch (event) {
            case 0:
                if (playerState == 0) {
                    // A run starts only on a second press in the same direction; the first press
                    // only turns the player around.
                    if (facing == direction) {
                        setPlayerState(1);
                        velocityX = direction * 5242880;
                    } else {
                        facing = direction;
                    }
                } else if (playerState == 1) {
                    facing = direction;
                    velocityX = direction * 5242880;
                }
                break;
            case 6:
                if (playerState == 4) {
                    setPlayerState(2);
                    if (direction == 0) {
                        velocityX = 0;
                    } else {
                        facing = direction;
                        velocityX = direction * 3984576;
                    }
                }
                break;
            case 3:
                if (playerState == 1 || playerState == 0) {
                    setPlayerState(2);
                }
                break;
            case 11:
                if (playerState != 5 && playerState != 7 && playerState != 9 && playerState != 10) {
                    setPlayerState(5);
                }
                // The upward push of -1024.0 is set only while velocityY is at or above -192.0,
                // which caps the climb. stepPhysics resets accelY each step, so this must run
                // after that reset.
                if (playerState == 5 && velocityY >= -12582912) {
                    accelY = -67108864;
                }
                break;
            case 8:
                if (playerState != 0 && playerState != 2 && playerState != 3 && playerState != 4 && playerState != 5 && playerState != 11) {
                    break;
                }
                if (selectedItem < 0) {
                    break;
                }
                // Item 4 always costs 50.0 fuel; other items cost 40.0, 50.0 or 60.0 for level 0,
                // level 1 and higher levels.
                int itemLevel = getItemLevel();
                int slot = 0;
                int cost = selectedItem == 4 ? 3276800 : (itemLevel == 0 ? 2621440 : (itemLevel == 1 ? 3276800 : 3932160));
                // Fuel is spent only if a free bullet slot exists; with no slot, the state stays
                // unchanged.
                if (fuel >= cost && (slot = findFreeBullet()) >= 0) {
                    setPlayerState(7);
                    bulletFired = false;
                    bulletSlot = slot;
                    bulletItem = selectedItem;
                    bulletLevel = itemLevel;
                    fuel -= cost;
                    queueSound(soundIds[5], 1);
                }
                break;
            case 9:
                if (playerState == 6) {
                    if (phase == 1) {
                        // A wall hit mid-dash rebounds once at 0.7 of the speed, reversed. Phase 2
                        // makes later hits just stop.
                        velocityX = (int) (velocityX * -45875L >> 16);
                        phase = 2;
                    } else {
                        velocityX = 0;
                    }
                    break;
                }
                if (playerState == 4) {
                    // In state 4, a wall hit faster than 73.6 drops to state 2; slower hits only
                    // stop.
                    if (velocityX < -4823424 || velocityX > 4823424) {
                        setPlayerState(2);
                    }
                    velocityX = 0;
                    break;
                }
                if (playerState == 1) {
                    setPlayerState(0);
                    velocityX = 0;
                    break;
                }
                velocityX = 0;
                break;
            case 1:
                if (playerState == 3 || playerState == 2 || playerState == 4 || playerState == 5) {
                    if (direction > 0 && velocityX < 4823424) {
                        accelX = 15728640;
                        facing = 1;
                    } else if (direction < 0 && velocityX > -4823424) {
                        accelX = -15728640;
                        facing = -1;
                    }
                }
                break;
            case 5:
                if (playerState == 2) {
                    setPlayerState(4);
                    if (direction == 0) {
                        velocityX = 0;
                    } else {
                        facing = direction;
                        velocityX = direction * 4508864;
                    }
                }
                break;
            case 4:
                if (playerState == 0 || playerState == 1) {
                    setPlayerState(3);
                    // When direction is 0, facing keeps its value.
                    if (direction != 0) {
                        facing = direction;
                    }
                    velocityX = direction * 5452576;
                    velocityY = -15099488;
                }
                break;
            case 14:
                if (playerState != 10) {
                    setPlayerState(10);
                    deathStep = 0;
                }

                // The sound and queueVibration fire even when the player is already in state 10.
                queueSound(soundIds[4], 1);
                queueVibration(300);
                break;
            case 10:
                if (playerState != 9) {
                    setPlayerState(9);
                    // This costs 50.0 of health, clamped at 0, without going through takeDamage, so
                    // the cooldown does not block it.
                    health -= 3276800;
                    if (health < 0) {
                        health = 0;
                    }

                    velocityY = -6291456;
                }

                queueSound(soundIds[4], 1);
                break;
            case 13:
                if (phase < 2) {
                    // Rebounds at 1.2 times the speed, reversed. Setting phase 2 stops it from
                    // firing twice.
                    velocityX = (int) (velocityX * -78643L >> 16);
                    phase = 2;
                    addEffect(2, facing > 0 ? playerRight : playerLeft, playerY - 32 + 14, 0);
                }
                break;
            case 7:
                if (playerState == 0) {
                    setPlayerState(6);
                    facing = direction;
                    velocityX = direction * 1258272;
                    velocityY = -5452576;
                    phase = 0;
                }
                break;
            case 2:
                // The landing point and facing are recorded on every landing event, even in states
                // this case leaves unchanged.
                landingX = playerX;
                landingY = playerY;
                landingFacing = facing;
                if (playerState == 2 || playerState == 4) {
                    setPlayerState(0);
                    velocityX = 0;
                    startLandingPuff(playerX, playerY);
                } else if (playerState == 7) {
                    velocityX = 0;
                }
                break;
            case 12:
                if (playerState == 4) {
                    setPlayerState(2);
                }
        }

    }

    /**
     * Damage is ignored while cooldown is positive or in state 10. A hit that leaves health at
     * exactly 0 is survived with knockback; only going below 0 clamps it and fires event 14.
     */
    private static void takeDamage(int amount, int direction) {
        if (cooldown <= 0 && playerState != 10) {
            health -= amount;
            if (health < 0) {
                health = 0;
                applyEvent(14, 0);
            } else {
                queueSound(soundIds[6], 1);
                queueVibration(300);
                // Normalized so knockback is 48.0 in the hit's direction, or none when direction
                // is 0.
                direction = direction < 0 ? -1 : (direction > 0 ? 1 : 0);
                if (getLevelKind() == 2) {
                    setPlayerState(12);
                    cooldown = 2000;
                } else {
                    velocityX = direction * 3145728;
                    velocityY = -7340032;
                    cooldown = 2000;
                }
            }
        }
    }

    /**
     * The order matters. Accelerations are reset to gravity (320.0) first, then input, state and
     * hitbox events may replace them, then integration uses the result.
     */
    private static void stepPhysics() {
        if (getLevelKind() == 2) {
            stepGliding();
            return;
        } else {
            elapsedMs += frameDelta;
            accelX = 0;
            accelY = 20971520;
            animTimer = playerAnims[playerAnim].update(animTimer, frameDelta);
            if (playerState == 10) {
                updateState();
            } else {
                if (cooldown > 0) {
                    cooldown -= frameDelta;
                }

                if (gameMode == 1) {
                    // Fuel regrows at 15.0 times unclampedTime and is capped at maxFuel.
                    fuel += (int) (983040L * unclampedTime >> 16);
                    if (fuel > maxFuel) {
                        fuel = maxFuel;
                    }
                }

                handleInput();
                updateState();
                if (updraftCount > 0) {
                    // Runs after the acceleration reset, so event 11's upward push survives into
                    // integration.
                    checkUpdrafts();
                }

                int oldX = playerX;
                int oldY = playerY;
                int oldFixedY = fixedY;
                // Vertical drag opposes velocityY. It is -0.1 of it normally, and -7.0 in state 4
                // or in state 7 while previousState is 4.
                long drag = -6553L;
                if (playerState == 4 || playerState == 7 && previousState == 4) {
                    drag = -458752L;
                }

                // 16.16 fixed-point integration
                accelY += (int) (drag * velocityY >> 16);
                velocityX += (int) (accelX * unclampedTime >> 16);
                velocityY += (int) (accelY * unclampedTime >> 16);
                fixedX += (int) (unclampedTime * velocityX >> 16);
                fixedY += (int) (unclampedTime * velocityY >> 16);
                // Downward movement is capped at 31.0 per step before collision runs; upward
                // movement has no cap.
                if (fixedY - oldFixedY >= 2031616) {
                    fixedY = oldFixedY + 2031616;
                }

                // Adding 32768 rounds to the nearest whole unit, so fixedX 0x18000 (1.5) becomes
                // 2.
                playerX = fixedX + 32768 >> 16;
                playerY = fixedY + 32768 >> 16;
                if (playerState != 9) {
                    moveAndLand(oldX, oldY);
                }

            }
        }
    }

    /**
     * Flying-level step, used when getLevelKind() is 2. The base horizontal speed is 105.6, and
     * vertical input sets velocityY directly instead of accelerating.
     */
    private static void stepGliding() {
        elapsedMs += frameDelta;
        // In state 11 the animation freezes once fuel is empty.
        if (playerState != 11 || fuel != 0) {
            animTimer = playerAnims[playerAnim].update(animTimer, frameDelta);
        }

        if (playerState == 10) {
            updateState();
        } else {
            scrollSpeed = 6920576;
            if (cooldown > 0) {
                cooldown -= frameDelta;
            }

            updateState();
            velocityX = 6920576;
            int held = heldKeys;
            int pressed = pressedKeys;
            // If any of bits 13 to 16 are held, all other held bits are dropped, so those inputs
            // take priority.
            if ((held & 0x1e000) != 0) {
                held &= 0x1e000;
            }

            int boost;
            if (fuel > 0 && (playerState == 11 || playerState == 7)) {
                velocityY = 0;
                if ((held & 32796) != 0) {
                    velocityY = -6291456;
                }

                // This is checked after the up mask, so holding both moves down.
                if ((held & 67328) != 0) {
                    velocityY = 6291456;
                }

                // Near the left edge, left input only slows the player to 64.0 forward instead of
                // moving backward.
                if ((held & 8484) != 0) {
                    if (playerX - 7 >= cameraX) {
                        velocityX = -2097152;
                    } else {
                        velocityX = 4194304;
                        scrollSpeed = 4194304;
                    }
                }

                // Right input is ignored within 5 units of clipRight.
                if ((held & 17552) != 0) {
                    if (playerX + 5 <= clipRight) {
                        velocityX = 10485760;
                    }
                }

                if ((pressed & 131136) != 0) {
                    applyEvent(8, 0);
                }

                if ((pressed & 2048) != 0) {
                    cycleItem(1);
                } else if ((pressed & 4096) != 0) {
                    cycleItem(-1);
                }
            }

            // With no fuel there is no control, and gravity of 320.0 times unclampedTime is added
            // directly.
            if (fuel <= 0) {
                velocityY += (int) (20971520L * unclampedTime >> 16);
            }

            if (gameMode == 0) {
                // Dividing first makes the boost rise in steps every 10000 of dayProgress. For
                // example, 25000 gives 2 × 3.2 = 6.4. The cap is 137.6.
                boost = dayProgress / 10000 * 209696;
                if (boost > 9017728) {
                    boost = 9017728;
                }

                scrollSpeed += boost;
                velocityX += boost;
            }

            fixedX += (int) (velocityX * unclampedTime >> 16);
            fixedY += (int) (velocityY * unclampedTime >> 16);
            int oldX = playerX;
            int oldY = playerY;
            playerX = fixedX + 32768 >> 16;
            playerY = fixedY + 32768 >> 16;
            moveFreely(oldX, oldY);
            // Falling behind the left edge costs 1400.0. Clearing the cooldown first keeps the hit
            // from being ignored.
            if (playerX + 5 < cameraX) {
                cooldown = 0;
                takeDamage(91750400, 0);
            }

            // Passing 28 units beyond clipRight completes the level.
            if (playerX - 28 > clipRight) {
                completeLevel();
            }

        }
    }

    private static void drawPlayer() {
        boolean visible = true;
        if (cooldown > 0) {
            // The player blinks while cooldown is positive, flipping every 200. For example, 1950
            // gives 9 (odd, hidden) and 1750 gives 8 (shown).
            visible = cooldown / 200 % 2 == 0;
        } else if (playerState == 10 && deathStep >= 2) {
            visible = false;
        }

        if (visible) {
            drawShadows(playerX, playerY);
            playerAnims[playerAnim].draw(animTimer, playerSheet, playerX - cameraX, playerY - cameraTop, facing < 0 ? 4 : 0);
        }

    }

    /**
     * States 6, 7, 8 and 12 leave when the low two bits of animTimer are 0. The bits from 16 up
     * are compared as elapsed time.
     */
    private static void updateState() {
        switch (playerState) {
            case 0:
            case 1:
            case 2:
            default:
                break;
            case 3:
                if (velocityY >= 0) {
                    setPlayerState(2);
                }

                return;
            case 4:
                // State 4 burns 75.0 fuel times unclampedTime. Running dry fires event 12, which
                // returns to state 2.
                fuel -= (int) (4915200L * unclampedTime >> 16);
                if (fuel < 0) {
                    fuel = 0;
                    applyEvent(12, 0);
                }

                if (playerAnim == 4 && (animTimer & 3) == 0) {
                    playerAnim = 5;
                    animTimer = 1;
                }

                return;
            case 5:
                if (velocityY >= 0) {
                    setPlayerState(2);
                }

                return;
            case 6:
                if ((animTimer & 3) == 0) {
                    setPlayerState(0);
                    velocityX = 0;
                } else if (phase == 0) {
                    if (animTimer >>> 16 >= 400) {
                        velocityX = 8808032 * facing;
                        velocityY = 2097152;
                        phase = 1;
                    }
                }

                return;
            case 7:
                if (previousState == 4) {
                    fuel -= (int) (4915200L * unclampedTime >> 16);
                    if (fuel < 0) {
                        fuel = 0;
                        applyEvent(12, 0);
                    }
                }

                if ((animTimer & 3) == 0) {
                    setPlayerState(previousState);
                } else if (!bulletFired && animTimer >>> 16 >= 200) {
                    // The bullet type is bulletItem * 3 + bulletLevel, so item 2 at level 1
                    // gives 7. bulletFired limits it to once per use.
                    addBullet(bulletSlot, bulletItem * 3 + bulletLevel, fixedX, fixedY, facing);
                    bulletFired = true;
                }

                return;
            case 8:
                if ((animTimer & 3) == 0) {
                    setPlayerState(3);
                }

                return;
            case 9:
                // After 1500 elapsed, the player respawns with a 2000 cooldown if health remains;
                // otherwise the game ends.
                if (elapsedMs >= 1500) {
                    if (health > 0) {
                        levelStartFlags = 260;
                        initLevelState();
                        cooldown = 2000;
                    } else {
                        gameOver = true;
                    }
                }

                return;
            case 10:
                // Death runs in three steps: the effect and shake happen once, then it waits for
                // the animation, then the game ends after 1000 elapsed.
                switch (deathStep) {
                    case 0:
                        addEffect(0, playerX, playerY - 18, 0);
                        startShake(400);
                        deathStep = 1;
                        return;
                    case 1:
                        if ((animTimer & 3) == 0) {
                            deathStep = 2;
                            return;
                        }
                        break;
                    case 2:
                        if (elapsedMs > 1000) {
                            gameOver = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                // Animation 11 is for level flight, 13 for moving down and 12 for moving up. An
                // empty tank forces 13.
                playerAnim = velocityY == 0 ? 11 : (velocityY > 0 ? 13 : 12);
                fuel -= (int) (655360L * unclampedTime >> 16);
                if (fuel < 0) {
                    fuel = 0;
                    playerAnim = 13;
                }

                return;
            case 12:
                if ((animTimer & 3) == 0) {
                    setPlayerState(11);
                }

                return;
        }

    }

    /**
     * In each group the first matching branch wins, so left beats right and at most one direction
     * fires per step. Masks like 40960 need both of their bits.
     */
    private static void handleInput() {
        int held = heldKeys;
        int pressed = pressedKeys;
        if ((held & 8224) != 0) {
            applyEvent(0, -1);
            applyEvent(1, -1);
        } else if ((held & 16512) != 0) {
            applyEvent(0, 1);
            applyEvent(1, 1);
        } else if ((held & 4) != 0 || (held & 40960) == 40960) {
            applyEvent(1, -1);
        } else if ((held & 16) != 0 || (held & 49152) == 49152) {
            applyEvent(1, 1);
        }

        // Releasing every run input ends running at once.
        if (playerState == 1 && (held & 24736) == 0) {
            setPlayerState(0);
            velocityX = 0;
        }

        // Single bits count only while none of bits 13 to 16 are held; those bits act through the
        // combined masks instead.
        if ((pressed & 4) != 0 && (held & 122880) == 0 || (pressed & 40960) == 40960) {
            applyEvent(4, -1);
            applyEvent(5, -1);
        } else if ((pressed & 16) != 0 && (held & 122880) == 0 || (pressed & 49152) == 49152) {
            applyEvent(4, 1);
            applyEvent(5, 1);
        } else if ((pressed & 8) != 0 && (held & 122880) == 0 || (pressed & 32768) != 0) {
            applyEvent(4, 0);
            applyEvent(5, 0);
        }

        if ((pressed & 256) != 0 || (pressed & 73728) == 73728) {
            applyEvent(6, -1);
            applyEvent(7, -1);
        } else if ((pressed & 1024) != 0 || (pressed & 81920) == 81920) {
            applyEvent(6, 1);
            applyEvent(7, 1);
        } else if ((pressed & 66048) != 0) {
            applyEvent(6, 0);
        }

        if ((pressed & 131136) != 0) {
            applyEvent(8, 0);
        }

        if ((pressed & 2048) != 0) {
            cycleItem(1);
        } else if ((pressed & 4096) != 0) {
            cycleItem(-1);
        }

    }

    /**
     * Resolves one axis at a time: horizontal from the old row, then vertical at the new column.
     * Hit bit 1 blocks, bit 4 hurts, and bit 8 fires event 10 while falling.
     */
    private static void moveAndLand(int oldX, int oldY) {
        int deltaX;
        if ((deltaX = playerX - oldX) != 0) {
            computePlayerBox(0, playerX, oldY);
            int hits = scanColumnVertical(deltaX > 0 ? playerRight : playerLeft, playerTop, playerBottom, deltaX, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                playerX += hitDistance;
                fixedX = playerX << 16;
                applyEvent(9, facing);
            }
        }

        int deltaY = playerY - oldY;
        // When standing still, the probe sits one unit lower so the ground underfoot is still
        // found.
        computePlayerBox(0, playerX, deltaY == 0 ? playerY + 1 : playerY);
        boolean landed = false;
        int hits = scanRowHorizontalSimple(deltaY >= 0 ? playerBottom : playerTop, playerLeft, playerRight, deltaY, 15);
        if ((hits & 3) != 0) {
            // No correction is applied when there was no vertical motion.
            int push = deltaY == 0 ? 0 : hitDistance;
            boolean blocked = true;
            // A bit-2 hit blocks only when moving down and a depth-2 scan from the pre-move row
            // found nothing, that is, when the player started this step above it.
            if ((hits & 2) != 0) {
                blocked = false;
                if (deltaY >= 0) {
                    computePlayerBox(0, playerX, oldY);
                    if (scanRowHorizontalSimple(playerBottom, playerLeft, playerRight, deltaY, 2) == 0) {
                        blocked = true;
                    }
                }
            }

            if (blocked) {
                playerY += push;
                fixedY = playerY << 16;
                // State 5 keeps its vertical speed on contact so an active upward push is not
                // cancelled.
                if (playerState != 5) {
                    velocityY = 0;
                }

                if (deltaY >= 0) {
                    landed = true;
                }
            }
        }

        if ((hits & 4) != 0) {
            takeDamage(3276800, 0);
        }

        if (deltaY >= 0 && (hits & 3) == 0 && (hits & 8) != 0) {
            applyEvent(10, 0);
        }

        // Every step ends with exactly one of event 2 (landed) or event 3 (airborne).
        applyEvent(landed ? 2 : 3, 0);
    }

    /**
     * Each axis is checked only if it moved. Blocking hits stop motion but send no landing events.
     */
    private static void moveFreely(int oldX, int oldY) {
        int delta;
        int hits;
        if ((delta = playerX - oldX) != 0) {
            computePlayerBox(3, playerX, oldY);
            hits = scanColumnVertical(delta > 0 ? playerRight : playerLeft, playerTop, playerBottom, delta, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                playerX += hitDistance;
                fixedX = playerX << 16;
            }
        }

        if ((delta = playerY - oldY) != 0) {
            computePlayerBox(3, playerX, playerY);
            hits = scanRowHorizontalSimple(delta > 0 ? playerBottom : playerTop, playerLeft, playerRight, delta, 5);
            if ((hits & 4) != 0) {
                takeDamage(3276800, 0);
            }

            if ((hits & 1) != 0) {
                playerY += hitDistance;
                fixedY = playerY << 16;
                velocityY = 0;
            }
        }

    }

    /**
     * Any active entry whose region bits overlap the player's and whose bounds intersect fires
     * event 11. The walk starts from the end; if the length is not a multiple of 7, the first
     * length % 7 ints never start an entry.
     */
    private static void checkUpdrafts() {
        computePlayerBox(2, playerX, playerY);
        int regionMask = buildRegionMask(playerLeft, playerRight, playerTop, playerBottom);
        int index = updraftRecords.length;

        // entries are 7 ints wide
        while (true) {
            index -= 7;
            if (index < 0) {
                return;
            }

            if (updraftRecords[index] != 0 && (regionMask & updraftRecords[index + 5]) != 0) {
                setUpdraftBounds(index, 1);
                if (updraftLeft <= playerRight && updraftRight >= playerLeft && updraftTop <= playerBottom && updraftBottom >= playerTop) {
                    applyEvent(11, 0);
                }
            }
        }
    }

    /**
     * With none of bit 18 or bits 20, 22, 24 and 26 set, there is no item (-1). Bit 18 forces item
     * 4. Otherwise selectedItem steps through 0 to 3, wrapping, until the two-bit field at bit 20 +
     * 2 × item is non-zero. After four misses it ends where it began if that was within 0 to 3.
     */
    private static void cycleItem(int step) {
        if ((bonusBits & 0x5540000) == 0) {
            selectedItem = -1;
        } else if ((bonusBits & 0x40000) != 0) {
            selectedItem = 4;
        } else {
            for (int tries = 0; tries < 4; ++tries) {
                selectedItem += step;
                if (selectedItem > 3) {
                    selectedItem = 0;
                } else if (selectedItem < 0) {
                    selectedItem = 3;
                }

                // Shifting by selectedItem twice shifts by 2 × selectedItem, so item 2 reads bits
                // 24 and 25.
                if ((bonusBits >>> 20 >>> selectedItem >>> selectedItem & 3) != 0) {
                    return;
                }
            }

        }
    }

    /**
     * Two-bit level of the current item, read from bits 10 + 2 × item. Item 4 or no item gives 0.
     */
    private static int getItemLevel() {
        int bits = 0;
        if (selectedItem >= 0 && selectedItem < 4) {
            bits = bonusBits >>> 10 >>> selectedItem >>> selectedItem & 3;
        }

        return bits;
    }

    /**
     * Both caches are rebuilt, so area-dependent entries reflect areaIndex at this call. buffer
     * gets 18 ints per pathKinds entry in 0 to 10, duplicates included.
     */
    private static void loadObjects() throws IOException {
        objectAnims = new Animation[26];
        spriteCache = new SpriteSheet[9];
        int count = 0;

        for (int index = 0; index < pathKinds.length; ++index) {
            int type;
            if ((type = pathKinds[index]) >= 0 && type < 11) {
                ++count;
                int lastAnim;
                switch (type) {
                    case 0:
                        loadSprite(0);
                        loadObjectAnim(1);
                        loadObjectAnim(2);
                        lastAnim = 0;
                        break;
                    case 1:
                        loadSprite(1);
                        loadObjectAnim(4);
                        lastAnim = 3;
                        break;
                    case 2:
                        loadSprite(2);
                        loadObjectAnim(7);
                        loadObjectAnim(8);
                        lastAnim = 5;
                        break;
                    case 3:
                        loadSprite(2);
                        loadObjectAnim(7);
                        loadObjectAnim(8);
                        lastAnim = 6;
                        break;
                    case 4:
                        loadSprite(3);
                        loadObjectAnim(10);
                        loadObjectAnim(11);
                        loadObjectAnim(9);
                        lastAnim = 12;
                        break;
                    case 5:
                        loadSprite(4);
                        loadObjectAnim(14);
                        loadObjectAnim(15);
                        lastAnim = 13;
                        break;
                    case 6:
                        loadSprite(5);
                        loadObjectAnim(17);
                        lastAnim = 16;
                        break;
                    case 7:
                    case 8:
                        loadSprite(6);
                        loadObjectAnim(19);
                        lastAnim = 18;
                        break;
                    case 9:
                        loadSprite(7);
                        loadObjectAnim(21);
                        loadObjectAnim(22);
                        lastAnim = 20;
                        break;
                    case 10:
                        loadSprite(8);
                        loadObjectAnim(24);
                        loadObjectAnim(25);
                        lastAnim = 23;
                        break;
                    default:
                        continue;
                }
                // Each type's last image is loaded here; loadObjectAnim skips slots already filled.
                loadObjectAnim(lastAnim);
            }
        }

        objectRecords = new int[OBJECT_ENTRY_SIZE * count];
    }

    private static void loadSprite(int spriteIndex) throws IOException {
        if (spriteCache[spriteIndex] != null) {
            return;
        }
        int[] areaSpriteIds = {119, 126, 122, 116, 125};
        int[] table;
        int tableIndex;
        // sprite 2 depends on the current area's type
        if (spriteIndex == 2) {
            table = areaSpriteIds;
            tableIndex = areaTypes[areaIndex];
        } else {
            table = spriteIds;
            tableIndex = spriteIndex;
        }

        int resourceId = table[tableIndex];
        // Only sprite 5 passes false as the last argument.
        spriteCache[spriteIndex] = loadSprite(resourceId, null, null, false, spriteIndex != 5);
    }

    private static void loadObjectAnim(int animSlot) throws IOException {
        if (objectAnims[animSlot] != null) {
            return;
        }
        int[] areaIds7 = {34, 58, 43, 25, 54};
        int[] areaIds6 = {36, 60, 45, 27, 56};
        int[] areaIds5 = {37, 61, 46, 28, 57};
        int[] areaIds8 = {35, 59, 44, 26, 55};
        byte areaType = areaTypes[areaIndex];
        int[] table;
        int tableIndex;
        // animations 5 to 8 depend on the current area's type
        switch (animSlot) {
            case 5:
                table = areaIds5;
                tableIndex = areaType;
                break;
            case 6:
                table = areaIds6;
                tableIndex = areaType;
                break;
            case 7:
                table = areaIds7;
                tableIndex = areaType;
                break;
            case 8:
                table = areaIds8;
                tableIndex = areaType;
                break;
            default:
                table = objectAnimIds;
                tableIndex = animSlot;
                break;
        }

        int resourceId = table[tableIndex];
        objectAnims[animSlot] = Animation.create(resourceId, objectAnimModes[animSlot]);
    }

	/**
	 * Each object entry holds 18 ints: 11 state fields in saveState order, then kind, group index,
	 * region mask and the precomputed left, right, top and bottom bounds at offsets 14 to 17.
	 */
	private static final int OBJECT_ENTRY_SIZE = 18;

	private static final int BULLET_ENTRY_POS_X = 2; // 16.16
	private static final int BULLET_ENTRY_VELOCITY_X = 3; // 16.16
	private static final int BULLET_ENTRY_POS_Y = 4;
	private static final int BULLET_ENTRY_TIME_LEFT = 5;
	private static final int BULLET_ENTRY_SIZE = 7;


	private static void buildObjects()
	{
		int pos = 0;

		for (int k = 0; k < pathKinds.length; k++)
		{
			short[] points = objectPaths[k];

			objectKind = pathKinds[k];

			// bounding box of the path points, walked from the last pair back
			int n = points.length;
			int bottom = points[--n];
			int left = points[--n];
			int right = left;
			int top = bottom;
			while (n > 0)
			{
				short y = points[--n];
				short x = points[--n];
				if (x < left)
					left = x;
				else if (x > right)
					right = x;
				if (y < top)
					top = y;
				else if (y > bottom)
					bottom = y;
			}
			// Widen the path's bounding box by the kind's mode-0 hit box, so the object counts as
			// visible anywhere along its path.
			int box = objectKind << 4;
			left += OBJECT_HIT_BOXES[box++];
			right += OBJECT_HIT_BOXES[box++];
			top += OBJECT_HIT_BOXES[box++];
			bottom += OBJECT_HIT_BOXES[box];
			objectRecords[pos++] = 0;
			objectRecords[pos++] = 0;
			objectRecords[pos++] = 0;
			objectRecords[pos++] = 0;
			// Initial facing comes from the sign of the second x minus the first x; a single-point
			// path or equal x faces -1.
			objectRecords[pos++] = points.length < 3 ? -1 : points[2] - points[0] <= 0 ? -1 : 1;
			// Positions are kept in 16.16 fixed point, so x = 5 is stored as 0x50000.
			objectRecords[pos++] = points[0] << 16;
			objectRecords[pos++] = points[1] << 16;
			objectRecords[pos++] = 0;
			objectRecords[pos++] = 0;
			objectRecords[pos++] = 2;
			objectRecords[pos++] = lookupObjectStat(0, 0);
			objectRecords[pos++] = objectKind;
			objectRecords[pos++] = k;
			objectRecords[pos++] = buildRegionMask(left, right, top, bottom);
			objectRecords[pos++] = left;
			objectRecords[pos++] = right;
			objectRecords[pos++] = top;
			objectRecords[pos++] = bottom;
		}
	}

	private static void clearObjects()
	{
		objectRecords = null;
		objectAnims = null;
		spriteCache = null;
		path = null;
	}

	private static boolean computeHitBox(int mode)
	{
		if (mode == 1 && objectState == 3)
			return false;
		// Hit boxes are 16 shorts per kind, 4 per mode, as left, right, top, bottom; a box whose
		// left and right are both zero means none.
		int box = (objectKind << 4) + (mode << 2);
		if ((OBJECT_HIT_BOXES[box] | OBJECT_HIT_BOXES[box + 1]) == 0)
			return false;

		int left = OBJECT_HIT_BOXES[box++];
		int right = OBJECT_HIT_BOXES[box++];
		short top = OBJECT_HIT_BOXES[box++];
		short bottom = OBJECT_HIT_BOXES[box];
		
		if (objectKind == 0 && objectState == 2 && mode == 1)
		{
			// The upper 16 bits of the frame value pick the box: from 600 on the wider one is
			// used.
			int animMs = objectAnimTimer >>> 16;
			if (animMs >= 0x258)
			{
				left = -5;
				right = 58;
				top = -29;
				bottom = -10;
			}
			else
			{
				left = -10;
				right = 13;
				top = -36;
				bottom = -1;
			}
		}
		else if (objectKind == 9 && objectState == 2 && mode == 1)
		{
			int animMs = objectAnimTimer >>> 16;
			if (animMs >= 500)
			{
				left = -23;
				right = 45;
				top = -46;
				bottom = -17;
			}
		}
		// Mirror for left facing by swapping and negating left and right: -10..13 becomes -13..10.
		if (direction < 0)
		{
			int oldLeft = left;
			left = -right;
			right = -oldLeft;
		}
		objectLeft = left + posX;
		objectRight = right + posX;
		objectTop = top + posY;
		objectBottom = bottom + posY;

		return true;
	}

	private static void saveState(int objIndex)
	{
		objectRecords[objIndex++] = objectState;
		objectRecords[objIndex++] = objectStateTime;
		objectRecords[objIndex++] = objectAnimTimer;
		objectRecords[objIndex++] = objectAnimIndex;
		objectRecords[objIndex++] = direction;
		objectRecords[objIndex++] = objectFixedX;
		objectRecords[objIndex++] = objectFixedY;
		objectRecords[objIndex++] = offscreenTime;
		objectRecords[objIndex++] = pathPoint;
		objectRecords[objIndex++] = pathStep;
		objectRecords[objIndex] = objectHealth;
	}

	private static void loadState(int objIndex)
	{
		objectState = objectRecords[objIndex++];
		objectStateTime = objectRecords[objIndex++];
		objectAnimTimer = objectRecords[objIndex++];
		objectAnimIndex = objectRecords[objIndex++];
		direction = objectRecords[objIndex++];
		objectFixedX = objectRecords[objIndex++];
		objectFixedY = objectRecords[objIndex++];
		offscreenTime = objectRecords[objIndex++];
		pathPoint = objectRecords[objIndex++];
		pathStep = objectRecords[objIndex++];
		objectHealth = objectRecords[objIndex++];

		objectKind = objectRecords[objIndex++];
		path = objectPaths[objectRecords[objIndex++]];
		objectRegionMask = objectRecords[objIndex];

		// Round 16.16 to the nearest pixel: 0x18000 gives 2, 0x17FFF gives 1.
		posX = objectFixedX + 32768 >> 16;
		posY = objectFixedY + 32768 >> 16;

		// A path of one point never moves.
		singlePointPath = path.length == 2;
	}

	private static int lookupObjectStat(int stat, int shotType)
	{
		int row = 0;

		switch (objectKind)
		{
			case 0:
				row = 7;
				break;

			case 1:
				row = 4;
				break;

			case 2:
			case 3:
				switch (areaTypes[areaIndex])
				{
					case 0:
						row = 3;
						break;

					case 1:
						row = 6;
						break;

					case 2:
						row = 9;
						break;

					case 3:
						row = 12;
						break;

					case 4:
						row = 0;
						break;
				}
				break;

			case 4:
				row = 8;
				break;

			case 5:
				row = 10;
				break;

			case 6:
				row = 11;
				break;

			case 7:
			case 8:
				row = 1;
				break;

			case 9:
				row = 2;
				break;

			case 10:
				row = 5;
				break;
		}
		// OBJECT_STATS has 4 ints per row; the row comes from kind, or from the area type
		// for kinds 2 and 3.
		int base = row << 2;
		int result = 0;
		int scale = -1;
		switch (stat)
		{
			case 0:
				result = OBJECT_STATS[base];
				if (difficulty == 2)
					result += result / 2;
				break;

			case 1:
				if (objectKind == 4 && objectState == 2)
					break;
				result = 0x640000;
				scale = OBJECT_STATS[base + 1] & 3;
				break;

			case 2:
				if (shotType == 12)
				{
					// Shot type 12 returns the live value instead of a table entry.
					result = objectHealth;
					break;
				}
				if (objectKind == 4 && objectState == 2)
					break;
				result = 0x640000;
				// Two bits per shot type: type 0 reads bits 2-3. Code 0 gives 0, 1 a quarter, 2 half, 3 the
				// full 0x640000.
				scale = (OBJECT_STATS[base + 1] >>> (shotType + 1 << 1)) & 3;
				break;

			case 3:
				if (objectState == 1)
					result = OBJECT_STATS[base + 2];
				else if (objectState == 2)
					result = OBJECT_STATS[base + 3];
				if (difficulty == 2)
					result *= 2;
				break;
		}
		if (scale >= 0)
			switch (scale)
			{
				case 1:
					result /= 4;
					break;

				case 2:
					result /= 2;
					break;

				case 0:
					result = 0;
					break;
			}
		return result;
	}

	private static void setObjectState(int state)
	{
		if (state == 3)
			queueSound(soundIds[2], 1);
		else if (state == 4)
			queueSound(soundIds[1], 1);
		objectState = state;
		objectStateTime = 0;
		objectAnimTimer = 1;
		// OBJECT_STATE_ANIMS has three entries per kind, for states 1 to 3; states 0 and 4 keep the
		// current animation.
		if (state >= 1 && state <= 3)
		{
			// Kind 4 plays animation 12 first in state 2; updateObjectState switches it to 10 when
			// its frame value has low bits 0.
			if (objectKind == 4 && state == 2)
				objectAnimIndex = 12;
			else
				objectAnimIndex = OBJECT_STATE_ANIMS[objectKind * 3 + state - 1];
		}
	}

	private static void applyObjectEvent(int event, int playerDx)
	{
		int kindClass = KIND_CLASSES[objectKind];
		switch (event)
		{
			case 0:
				if (kindClass != 0 && kindClass != 2 && kindClass != 3)
					break;
				setObjectState(2);
				// When the target is behind, reverse along the path, unless already sitting on an
				// end point.
				if (playerDx * direction < 0 && !isAtPathEnd())
				{
					pathPoint += pathStep;
					if (pathPoint < 0)
						pathPoint = path.length - 2;
					else if (pathPoint == path.length)
						pathPoint = 0;
					pathStep = -pathStep;
				}
				if (playerDx != 0)
					direction = playerDx <= 0 ? -1 : 1;
				break;

			case 1:
				if (kindClass == 2 ? objectState == 2 : kindClass == 3)
					setObjectState(1);
				break;
		}
	}

	private static void damageObject(int attackerDx, int damage)
	{
		if (damage <= 0)
			return;
		if (objectState != 1 && objectState != 2)
			return;
		objectHealth -= damage;
		setObjectState(3);
		if (attackerDx != 0)
		{
			if (attackerDx * direction > 0 && !isAtPathEnd())
			{
				int next = pathPoint + pathStep;
				if (next < 0)
					next = path.length - 2;
				else if (next == path.length)
					next = 0;
				// Only reverse when the next point has a different x, so a vertical segment keeps
				// its order.
				if (path[pathPoint] != path[next])
				{
					pathPoint = next;
					pathStep = -pathStep;
				}
			}
			// Face away from the sign of attackerDx.
			direction = attackerDx <= 0 ? 1 : -1;
		}
	}

	private static void updateObjects()
	{
		computePlayerBox(2, playerX, playerY);

		// Entries are walked from the last back to the first; state 4 entries are skipped and
		// never updated again.
		int i = objectRecords.length;
		while ((i -= OBJECT_ENTRY_SIZE) >= 0)
		{
			if (objectRecords[i] == 4)
				continue;
			loadState(i);
			if (objectState != 0)
			{
				objectAnimTimer = objectAnims[objectAnimIndex].update(objectAnimTimer, frameDelta);
				if (objectState == 1 && computeHitBox(2) && objectLeft <= playerRight && objectRight >= playerLeft && objectTop <= playerBottom && objectBottom >= playerTop)
					applyObjectEvent(0, playerX - posX);
				if (!singlePointPath)
					moveAlongPath();
			}
			updateObjectState(i);
			// loadState and saveState copy through statics, so every change in between must come
			// before this save.
			saveState(i);
		}
	}

	private static void drawObjects()
	{
		int i = objectRecords.length;
		while ((i -= OBJECT_ENTRY_SIZE) >= 0)
		{
			int state = objectRecords[i];
			// States 0 and 4 are not drawn, yet shadows are drawn for every other entry even when
			// the view's region mask hides the sprite.
			if (state == 4 || state == 0)
				continue;
			loadState(i);
			if (objectKind != 9)
				drawShadows(posX, posY);
			if ((objectRegionMask & viewRegionMask) == 0)
				continue;
			computeHitBox(0);
			if (objectLeft <= clipRight && objectRight >= cameraX && objectTop <= clipBottom && objectBottom >= cameraTop)
			{
				int flipSign = KIND_DIRECTIONS[objectKind];
				// Kind 6 ignores facing; flag 4 flips the sprite when the combined sign is
				// negative.
				if (objectKind != 6)
					flipSign *= direction;
				objectAnims[objectAnimIndex].draw(objectAnimTimer, spriteCache[KIND_SHEETS[objectKind]], posX - cameraX, posY - cameraTop, flipSign < 0 ? 4 : 0);
			}
		}
	}

	private static void updateObjectState(int pos)
	{
		boolean visible = false;
		// Visible means the region mask shares a bit with viewRegionMask and the stored bounds overlap
		// the camera rectangle.
		if ((objectRegionMask & viewRegionMask) != 0)
		{
			int j = pos + 14;
			int left = objectRecords[j];
			int right = objectRecords[++j];
			int top = objectRecords[++j];
			int bottom = objectRecords[++j];
			if (left <= clipRight && right >= cameraX && top <= clipBottom && bottom >= cameraTop)
				visible = true;
		}
		offscreenTime = visible ? 0 : offscreenTime + frameDelta;
		int oldStateTime = objectStateTime;
		objectStateTime += frameDelta;
		int kindClass = KIND_CLASSES[objectKind];
		int animPhase = objectAnimTimer & 3;
		switch (objectState)
		{
			case 0:
				if (visible)
					setObjectState(1);
				break;

			case 1:
				if (!visible && offscreenTime >= 2000)
					setObjectState(0);
				else if (kindClass == 3 && oldStateTime / 2000 != objectStateTime / 2000)
					direction = -direction;
				break;

			case 2:
				if (kindClass == 0)
				{
					if (animPhase == 0)
						setObjectState(1);
				}
				else if (objectKind == 4 && objectAnimIndex == 12 && animPhase == 0)
				{
					objectAnimIndex = 10;
					objectAnimTimer = 1;
				}
				break;

			case 3:
				if (objectHealth > 0)
				{
					if (animPhase == 0)
						setObjectState(1);
				}
				else if (objectStateTime >= 400)
				{
					setObjectState(4);
					if (getLevelKind() == 7)
						countdown = 1000;
				}
				break;
		}
	}

	private static void moveAlongPath()
	{
		if ((objectState != 1 && objectState != 2) || (objectKind == 4 && objectState == 2 && objectAnimIndex == 12))
			return;
		// Two speeds per kind, one each for states 1 and 2; a zero speed keeps the object in
		// place.
		int speed = SPEED_TABLE[(objectKind << 1) + objectState - 1];
		if (speed == 0)
			return;
		int next = pathPoint + pathStep;
		// Indices wrap, so a closed path continues from the first point after the last, and
		// stepping back below 0 lands on the last pair.
		if (next == path.length)
			next = 0;
		else if (next < 0)
			next = path.length - 2;
		int from = path[pathPoint] << 16;
		int to = path[next] << 16;
		int dx = to - from;
		if (dx < 0)
			dx = -1;
		else if (dx > 0)
			dx = 1;
		// unclampedTime is a long, so the product cannot overflow int; 2097152 * t >> 16 moves 32
		// * t.
		int step = (int) (speed * unclampedTime >> 16);
		boolean arrived = false;
		if (dx != 0)
		{
			objectFixedX += step * dx;
			// Clamp overshoot to the target point and mark arrival so the next segment starts from
			// there.
			if (dx > 0 && objectFixedX > to || dx < 0 && objectFixedX < to)
			{
				objectFixedX = to;
				arrived = true;
			}
			posX = objectFixedX + 32768 >> 16;
			direction = dx;
		}
		else
		{
			from = path[pathPoint + 1] << 16;
			to = path[next + 1] << 16;
			int dy = to - from;
			if (dy < 0)
				dy = -1;
			else if (dy > 0)
				dy = 1;
			objectFixedY += step * dy;
			if (dy > 0 && objectFixedY > to || dy < 0 && objectFixedY < to)
			{
				objectFixedY = to;
				arrived = true;
				if (path.length == 4)
					direction = -direction;
			}
			posY = objectFixedY + 32768 >> 16;
		}
		if (arrived)
		{
			pathPoint = next;
			// Reaching either end point hands control to applyObjectEvent, which may end the walk.
			if (next == 0 || next == path.length - 2)
				applyObjectEvent(1, 0);
		}
	}

	private static boolean isAtPathEnd()
	{
		return pathPoint == 0 ? posX == path[0] && posY == path[1] : pathPoint == path.length - 2 && posX == path[path.length - 2] && posY == path[path.length - 1];
	}

	private static void initBullets()
		throws IOException
	{
		bulletSheet = loadSprite(136, null, null, false, true);
		// Three bullet slots of 7 ints: active flag, type, x in 16.16, x velocity in 16.16, y in
		// whole pixels, time left and facing sign.
		bulletRecords = new int[3 * BULLET_ENTRY_SIZE];
		bulletCount = 0;
	}

	private static void releaseBullets()
	{
		bulletSheet = null;
		bulletRecords = null;
	}

	private static void clearBullets()
	{
		int i = bulletRecords.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
			bulletRecords[i] = 0;
		bulletCount = 0;
	}

	private static void computeBulletBox(int pos)
	{
		int x = bulletRecords[pos + BULLET_ENTRY_POS_X] + 32768 >> 16;
		int y = bulletRecords[pos + BULLET_ENTRY_POS_Y];
		// Offset 1 holds the bullet type, which selects the half-size of the square box.
		int half = BULLET_HALF_SIZE[bulletRecords[pos + 1]];
		bulletLeft = x - half;
		bulletRight = x + half;
		bulletTop = y - half;
		bulletBottom = y + half;
	}

	private static int findFreeBullet()
	{
		int i = bulletRecords.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
		{
			if (bulletRecords[i] == 0)
				break;
		}
		// When every slot is in use the result is negative.
		return i;
	}

	private static void addBullet(int pos, int type, int x, int y, int facingSign)
	{
		int speedX = BULLET_SPEED[type] * facingSign;
		if (getLevelKind() == 2)
			speedX = (BULLET_SPEED[type] + 6920576) * facingSign;
		bulletRecords[pos++] = 1;
		bulletRecords[pos++] = type;
		// The bullet starts 24 pixels plus half its frame width ahead of x, on the facing side.
		bulletRecords[pos++] = ((24 + bulletSheet.frameWidth(type) / 2) * facingSign << 16) + x;
		bulletRecords[pos++] = speedX;
		// y is raised by 16 pixels (0x100000) and rounded to whole pixels.
		bulletRecords[pos++] = (y - 0x100000 + 32768) >> 16;
		bulletRecords[pos++] = BULLET_LIFETIME[type];
		bulletRecords[pos++] = facingSign;
		bulletCount++;
	}

	private static void removeBullet(int pos, boolean hit)
	{
		int x = bulletRecords[pos + BULLET_ENTRY_POS_X] + 32768 >> 16;
		int y = bulletRecords[pos + BULLET_ENTRY_POS_Y];
		// An expired bullet's effect takes its velocity; a hit passes 0.
		addEffect(hit ? 2 : 1, x, y, hit ? 0 : bulletRecords[pos + BULLET_ENTRY_VELOCITY_X]);
		bulletRecords[pos] = 0;
		bulletCount--;
	}

	private static void shiftBullets(int dx)
	{
		int pos = bulletRecords.length;
		while ((pos -= BULLET_ENTRY_SIZE) >= 0)
			if (bulletRecords[pos] != 0)
				bulletRecords[pos + BULLET_ENTRY_POS_X] += dx;
	}

	private static void updateBullets()
	{
		int i = bulletRecords.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
		{
			if (bulletRecords[i] == 0)
				continue;
			if ((bulletRecords[i + BULLET_ENTRY_TIME_LEFT] -= frameDelta) <= 0)
			{
				removeBullet(i, false);
				continue;
			}
			int oldX = bulletRecords[i + BULLET_ENTRY_POS_X];
			int y = bulletRecords[i + BULLET_ENTRY_POS_Y];
			int newX = oldX + (int) (bulletRecords[i + BULLET_ENTRY_VELOCITY_X] * unclampedTime >> 16);
			oldX = oldX + 32768 >> 16;
			// Scan the tile row from the old to the new x; a hit snaps x to old x plus hitDistance
			// before the bullet is removed there.
			boolean blocked = scanRowHorizontal(y, oldX, newX + 32768 >> 16, 1, true) != 0;
			if (blocked)
				newX = (oldX + hitDistance) << 16;
			bulletRecords[i + BULLET_ENTRY_POS_X] = newX;
			if (blocked)
				removeBullet(i, false);
		}
	}

	private static void drawBullets()
	{
		int i = bulletRecords.length;
		while ((i -= BULLET_ENTRY_SIZE) >= 0)
		{
			if (bulletRecords[i] == 0)
				continue;
			int x = bulletRecords[i + BULLET_ENTRY_POS_X] + 32768 >> 16;
			int y = bulletRecords[i + BULLET_ENTRY_POS_Y];
			x -= cameraX;
			y -= cameraTop;
			int frame = bulletRecords[i + 1];
			// Left-facing bullets use frames 13 on, one past the 13 types.
			if (bulletRecords[i + 6] < 0)
				frame += 13;
			drawSprite(bulletSheet, frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void loadPickups()
		throws IOException
	{
		int typeCount = 14;
		int type = 0;
		int[] animIds = { 78, 76, 77, 85, 79, 81, 83, 82, 80, 84, 86, 86, 86, 86 };
		pickupSprites = new Animation[typeCount];
		// bulletTop, which counts the pickups while the area loads, must be at least the number of
		// spriteTypes in 1 to 14, or the 5-int entries overflow pickupRecords.
		pickupRecords = new int[5 * bulletTop];
		int pos = 0;
		for (int marker = 0; marker < spriteTypes.length; marker++)
			if ((type = spriteTypes[marker] - 1) >= 0 && type < typeCount)
			{
				int slot = pos;
				pickupRecords[pos++] = 1;
				pickupRecords[pos++] = type;
				pickupRecords[pos++] = 1;
				// Each entry is active flag, sprite type, 1, marker index times 2, and a region mask
				// from the bounds loadPickupBounds leaves.
				pickupRecords[pos++] = marker << 1;
				loadPickupBounds(slot);
				pickupRecords[pos++] = buildRegionMask(pickupLeft, pickupRight, pickupTop, pickupBottom);
				if (pickupSprites[type] == null)
				{
					pickupSprites[type] = Animation.create(animIds[type], 1);
					// all sprite types from 10 up share one animation
					if (type >= 10)
					{
						Animation img = pickupSprites[type];
						pickupSprites[10] = img;
						pickupSprites[11] = img;
						pickupSprites[12] = img;
						pickupSprites[13] = img;
					}
				}
			}
		pickupTakenSprite = Animation.create(0x5a, 0);
	}


    /**
     * Taken pickups are cleared (state 0). All others go back to state 1 at frame 1.
     */
    private static void resetPickups() {
        for (int pos = pickupRecords.length - ITEM_LINES; pos >= 0; pos -= ITEM_LINES) {
            if (isPickupTaken(pos)) {
                pickupRecords[pos] = 0;
            } else {
                pickupRecords[pos] = 1;
                pickupRecords[pos + 2] = 1;
            }
        }
    }

    /**
     * Pickups in the current area's four takenPickups slots count as taken, but only when
     * canContinue is set and never for type 9.
     */
    private static boolean isPickupTaken(int pos) {
        if (!canContinue) {
            return false;
        }
        for (int j = 0; j < 4; j++) {
            if (pickupRecords[pos + 1] == 9) {
                return false;
            }
            if (pos == takenPickups[(areaIndex * 4) + j]) {
                return true;
            }
        }
        return false;
    }

    private static void releasePickups() {
        pickupRecords = null;
        pickupSprites = null;
        pickupTakenSprite = null;
    }

    private static void loadPickupBounds(int pos) {
        // Slot 3 is used directly as the offset of the x in spriteCoords, with y following it.
        int coord = pickupRecords[pos + 3];
        pickupX = spriteCoords[coord++];
        pickupY = spriteCoords[coord];

        // Boxes are 20 wide. Types 10 and up are 36 tall instead of 20. Example: type 4 at (100,
        // 50) spans x 90..110 and y 40..60.
        if (pickupRecords[pos + 1] >= 10) {
            pickupLeft = -10;
            pickupRight = 10;
            pickupTop = -18;
            pickupBottom = 18;
        } else {
            pickupLeft = -10;
            pickupRight = 10;
            pickupTop = -10;
            pickupBottom = 10;
        }

        pickupLeft = pickupLeft + pickupX;
        pickupRight = pickupRight + pickupX;
        pickupTop = pickupTop + pickupY;
        pickupBottom = pickupBottom + pickupY;
    }

    /**
     * Switches the object to the pickupTakenSprite animation from frame 1. Types 3..9 also record
     * pos in the first free (-1) slot of the current area's four. When all four are taken nothing
     * is recorded.
     */
    private static void takePickup(int pos) {
        pickupRecords[pos] = 2;
        pickupRecords[pos + 2] = 1;

        if ((pickupRecords[pos + 1] >= 3) && (pickupRecords[pos + 1] <= 9)) {
            int i = 0;
            int slotValue = 0;
            // Store the object in the first free slot of the current area
            while ((i < 4) && (slotValue != -1)) {
                int idx = (areaIndex * 4) + i;
                slotValue = takenPickups[idx];
                if (slotValue == -1) {
                    takenPickups[idx] = pos;
                }
                i++;
            }
        }
    }

    private static void updatePickups() {
        int pos = pickupRecords.length - ITEM_LINES;
        while (pos >= 0) {
            int timer;
            int state = pickupRecords[pos];
            // State 1 animates only in view. State 2 always animates and plays pickupTakenSprite
            // once: a result with its two low bits clear ends it and frees the record (state 0).
            if ((state != 0) && ((state != 1) || ((viewRegionMask & pickupRecords[pos + 4]) != 0))) {
                int type = pickupRecords[pos + 1];
                Animation anim = (state == 2) ? pickupTakenSprite : pickupSprites[type];
                timer = anim.update(pickupRecords[pos + 2], frameDelta);
                pickupRecords[pos + 2] = timer;
                if ((state == 2) && ((timer & 3) == 0)) {
                    pickupRecords[pos] = 0;
                }
            }
            pos -= ITEM_LINES;
        }
    }

    private static void drawPickups() {
        int pos = pickupRecords.length - ITEM_LINES;
        while (pos >= 0) {
            int state = pickupRecords[pos];
            if ((state != 0) && ((viewRegionMask & pickupRecords[pos + 4]) != 0)) {
                loadPickupBounds(pos);
                if ((pickupLeft <= clipRight) && (pickupRight >= cameraX) && (pickupTop <= clipBottom) && (pickupBottom >= cameraTop)) {
                    int type = pickupRecords[pos + 1];
                    Animation anim = (state == 2) ? pickupTakenSprite : pickupSprites[type];
                    anim.draw(pickupRecords[pos + 2], propSheet, pickupX - cameraX,
                            pickupY - cameraTop, 0);
                }
            }
            pos -= ITEM_LINES;
        }
    }

    private static void resetCheatSequences() {
        for (int i = 0; i < cheatSequences.length; i++) {
            cheatSequences[i][0] = 0;
        }
    }

    /**
     * Advances each key sequence on any frame with keys held. A press that includes the expected
     * key moves that row one step on, and any other press sends it back to the start. Frames with
     * no keys return early, so pauses between presses keep the progress. Other keys held together
     * with the expected one still count.
     */
    private static void trackCheatKeys() {
        if (Engine.keyStates == 0) {
            return;
        }

        for (int i = 0; i < cheatSequences.length; i++) {
            int step = cheatSequences[i][0] + 1;
            int key = cheatSequences[i][step];

            if ((Engine.keyStates & key) != 0) {
                cheatSequences[i][0] = step;
                // Mid-sequence the progress is kept. After the last key the row index goes to
                // applyCheat and the counter drops through to the reset below, so the same
                // sequence can be entered again.
                if (step != (cheatSequences[i].length - 1)) {
                    continue;
                }
                applyCheat(i);
            }

            cheatSequences[i][0] = 0;
        }
    }

    /**
     * While currentScreen is 18, only stage 0 is acted on. In stage 18 the pending position is not
     * set, but queueVibration(300) still runs.
     */
    private static void applyCheat(int cheat) {
        if ((currentScreen == 18) && (cheat != 0)) {
            return;
        }
        switch (cheat) {
            case 0:
                // The progress fields are assigned before saveProgress and the flags before
                // saveSettings, so each save sees the new values.
                resetProgress();
                unlockedAreas = 32767;
                completedAreas = 0;
                bonusBits = 89303040;
                selectedItem = 0;
                canContinue = true;
                saveProgress();
                gameCompleted = true;
                challengeUnlocked = true;
                cheatEntered = true;
                saveSettings();
                if (currentScreen == 18) {
                    nextScreen = 18;
                }
                break;
            default:
                break;
        }
        if (currentScreen != 18) {
            queueSound(soundIds[7], 1);
        }
        queueVibration(300);
    }

    /**
     * Each switch takes 5 ints: state, tier, frame, sprite index and region mask. switchCount must
     * equal the number of entries typed 20..69.
     */
    private static void loadSwitches() throws IOException {
        switchRecords = new int[5 * switchCount];
        switchSprites = new Animation[5];
        int[] switchAnimIds = {72, 69, 71, 70, 68};
        int pos = 0;
        for (int i = 0; i < spriteTypes.length; i++) {
            byte markerType = spriteTypes[i];
            if ((markerType >= 20) && (markerType <= 69)) {
                // Each block of ten type values picks one of five kinds, e.g. 47 gives 2. One
                // animation per kind is loaded and shared.
                int tier = (markerType - 20) / 10;
                int slot = pos;
                switchRecords[pos++] = 0;
                switchRecords[pos++] = tier;
                switchRecords[pos++] = 0;
                switchRecords[pos++] = i;
                // This reads the sprite index just written to slot 3 and must come before the mask
                // is built from its bounds.
                loadSwitchBounds(slot);
                switchRecords[pos++] = buildRegionMask(switchLeft, switchRight,
                        switchTop, switchBottom);
                if (switchSprites[tier] == null) {
                    switchSprites[tier] = Animation.create(switchAnimIds[tier], 0);
                }
            }
        }
    }

    private static void releaseSwitches() {
        switchRecords = null;
        switchSprites = null;
    }

    private static void triggerSwitch(int pos) {
        queueSound(soundIds[7], 1);
        switchRecords[pos + 0] = 1;
        switchRecords[pos + 2] = 1;
    }

    private static final int SWITCH_HALF_W = 14;

    private static final int SWITCH_HALF_H = 14;

    private static void loadSwitchBounds(int pos) {
        // Doubled because spriteCoords holds x,y pairs.
        int coord = switchRecords[pos + 3] << 1;
        switchX = spriteCoords[coord++];
        switchY = spriteCoords[coord];
        switchLeft = switchX - SWITCH_HALF_W;
        // The box is not centred. Example: (100, 200) spans x 86..129 and y 186..208.
        switchRight = switchX + 29;
        switchTop = switchY - SWITCH_HALF_H;
        switchBottom = switchY + 8;
    }

    private static void updateSwitches() {
        int pos = switchRecords.length - 5;
        while (pos >= 0) {
            if (switchRecords[pos] == 1) {
                int timer = switchSprites[switchRecords[pos + 1]].update(switchRecords[pos + 2], frameDelta);
                // Once its animation ends the switch turns into state 2 and its tile effect is
                // applied exactly once.
                if ((timer & 3) == 0) {
                    switchRecords[pos + 0] = 2;
                    applyTileEffect(pos);
                }
                switchRecords[pos + 2] = timer;
            }
            pos -= 5;
        }
    }

    /**
     * Every switch still in state 1 is finished at once. It becomes state 2 and its tile effect is
     * applied wherever the 60000 step leaves its frame.
     */
    private static void finishSwitches() {
        int pos = switchRecords.length - 5;
        while (pos >= 0) {
            if (switchRecords[pos] == 1) {
                switchRecords[pos] = 2;
                switchRecords[pos + 2] = switchSprites[switchRecords[pos + 1]].update(switchRecords[pos + 2], 60000);
                applyTileEffect(pos);
            }
            pos -= 5;
        }
    }

    private static void drawSwitches() {
        int pos = switchRecords.length - 5;
        while (pos >= 0) {
            if ((viewRegionMask & switchRecords[pos + 4]) == 0) {
                pos -= 5;
                continue;
            }
            loadSwitchBounds(pos);
            if ((switchLeft <= clipRight) && (switchRight >= cameraX) && (switchTop <= clipBottom) && (switchBottom >= cameraTop)) {
                switchSprites[switchRecords[pos + 1]].draw(switchRecords[pos + 2], propSheet, switchX - cameraX, switchY - cameraTop, 0);
            }
            pos -= 5;
        }
    }

    /**
     * Each gate takes 9 ints: state (0 closed, 1 open), frame, rectangle index, x, y, column and
     * first and last row. gateCount must equal the number of rectangles typed 20..69.
     */
    private static void loadGates() throws IOException {
        gateSprite = Animation.create(88, 1);
        gateRecords = new int[9 * gateCount];
        int pos = 0;
        for (int rect = 0; rect < rectTypes.length; rect++) {
            // Masked to read rectangle types above 127 as positive.
            int type = rectTypes[rect] & 255;
            if ((type >= 20) && (type <= 69)) {
                int rectPos = rect << 2;
                int left = rectBounds[rectPos++];
                int top = rectBounds[rectPos++];
                rectPos++;
                // rectBounds holds four shorts per rectangle. The third (width) is skipped.
                int h = rectBounds[rectPos];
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
                gateRecords[pos++] = 0;
                gateRecords[pos++] = 1;
                gateRecords[pos++] = rect;
                gateRecords[pos++] = x;
                gateRecords[pos++] = y;
                gateRecords[pos++] = cx;
                gateRecords[pos++] = cy1;
                gateRecords[pos++] = cy2;
                loadGateBounds(slot);
                gateRecords[pos++] = buildRegionMask(gateLeft, gateRight,
                        gateTop, gateBottom);
            }
        }
    }

    private static void releaseGates() {
        gateRecords = null;
        gateSprite = null;
    }

    private static final int GATE_HALF_W = 8;

    private static void loadGateBounds(int pos) {
        int x = gateRecords[pos + 3];
        int y = gateRecords[pos + 4];
        // 16 wide and 81 tall above the anchor, with gateTop as the top edge. Example: (80, 159)
        // spans x 72..88 and y 78..159.
        gateLeft = x - GATE_HALF_W;
        gateRight = x + GATE_HALF_W;
        gateTop = y - 81;
        gateBottom = y + 0;
    }

    /**
     * An opened gate frees its column cells (value 0) and takes a zero-length timer. Its next
     * update moves it straight to the flash state.
     */
    private static void openGate(int pos) {
        gateRecords[pos] = 1;
        int cx = gateRecords[pos + 5];
        int cy1 = gateRecords[pos + 6];
        int cy2 = gateRecords[pos + 7];
        for (int y = cy1; y <= cy2; y++) {
            setCell(cx, y, 0);
        }
        addFlash(0);
    }

    private static void updateGates() {
        for (int pos = gateRecords.length - 9; pos >= 0; pos -= 9) {
            if (gateRecords[pos] != 0) {
                continue;
            }
            gateRecords[pos + 1] = gateSprite.update(gateRecords[pos + 1], frameDelta);
        }
    }

    private static void drawGates() {
        for (int pos = gateRecords.length - 9; pos >= 0; pos -= 9) {
            if (gateRecords[pos] != 0) {
                continue;
            }
            if ((viewRegionMask & gateRecords[pos + 8]) == 0) {
                continue;
            }
            loadGateBounds(pos);
            if ((gateLeft <= clipRight) && (gateRight >= cameraX) && (gateTop <= clipBottom) && (gateBottom >= cameraTop)) {
                gateSprite.draw(gateRecords[pos + 1], propSheet, gateRecords[pos + 3] - cameraX,
                        gateRecords[pos + 4] - cameraTop, 0);
            }
        }
    }

    /**
     * Each updraft takes 7 ints: state, frame, rectangle index, anchor x, anchor y, trigger-area
     * mask and drawing-bounds mask. updraftCount must equal the number of rectangles typed
     * 120..169, or the writes overrun the array.
     */
    private static void loadUpdrafts() throws IOException {
        updraftSprite = Animation.create(92, 1);
        updraftRecords = new int[7 * updraftCount];
        int pos = 0;
        for (int i = 0; i < rectTypes.length; i++) {
            int type = rectTypes[i] & 255;
            if ((type >= 120) && (type <= 169)) {
                int slot = pos;
                updraftRecords[pos++] = 0;
                updraftRecords[pos++] = 0;
                updraftRecords[pos++] = i;
                // Mode 1 has to run first. Its trigger rectangle supplies the anchor (horizontal
                // middle, bottom edge), and mode 0 later reads that anchor from slots 3 and 4.
                // Example: left 64, width 64 gives right 127 and anchor x 95.
                setUpdraftBounds(slot, 1);
                updraftRecords[pos++] = updraftLeft + ((updraftRight - updraftLeft) >> 1);
                updraftRecords[pos++] = updraftBottom;
                updraftRecords[pos++] = buildRegionMask(updraftLeft, updraftRight, updraftTop,
                        updraftBottom);
                setUpdraftBounds(slot, 0);
                updraftRecords[pos++] = buildRegionMask(updraftLeft, updraftRight, updraftTop,
                        updraftBottom);
            }
        }
    }

    private static void releaseUpdrafts() {
        updraftRecords = null;
        updraftSprite = null;
    }

    // Mode 0: drawing bounds around the updraft anchor, mode 1: trigger area from rectBounds
    private static void setUpdraftBounds(int pos, int mode) {
        int x;
        int y;
        int w;
        int h;
        switch (mode) {
            case 0:
                x = updraftRecords[pos + 3];
                y = updraftRecords[pos + 4];
                // Drawing bounds are 64 wide and 42 tall, ending at the anchor.
                updraftLeft = x - 32;
                updraftTop = y - 42;
                updraftRight = x + 32;
                updraftBottom = y + 0;
                break;
            case 1:
                pos = updraftRecords[pos + 2] << 2;
                updraftLeft = rectBounds[pos++];
                updraftTop = rectBounds[pos++];
                w = rectBounds[pos++];
                h = rectBounds[pos];
                // Right and bottom are inclusive, hence the -1. Other modes leave the bounds from
                // the previous call in place.
                updraftRight = updraftLeft + w - 1;
                updraftBottom = updraftTop + h - 1;
                break;
            default:
                return;
        }
    }

    private static void activateUpdraft(int pos) {
        updraftRecords[pos] = 1;
        updraftRecords[pos + 1] = 1;
    }

    private static void updateUpdrafts() {
        for (int pos = 0; pos < updraftRecords.length; pos += 7) {
            if (updraftRecords[pos] == 0) {
                continue;
            }
            if ((viewRegionMask & updraftRecords[pos + 6]) == 0) {
                continue;
            }
            updraftRecords[pos + 1] = updraftSprite.update(updraftRecords[pos + 1],
                    frameDelta);
        }
    }

    private static void drawUpdrafts() {
        for (int pos = 0; pos < updraftRecords.length; pos += 7) {
            if (updraftRecords[pos] == 0) {
                continue;
            }
            if ((viewRegionMask & updraftRecords[pos + 6]) == 0) {
                continue;
            }
            setUpdraftBounds(pos, 0);
            if ((updraftLeft <= clipRight) && (updraftRight >= cameraX) && (updraftTop <= clipBottom) && (updraftBottom >= cameraTop)) {
                updraftSprite.draw(updraftRecords[pos + 1], propSheet, updraftRecords[pos + 3] - cameraX,
                        updraftRecords[pos + 4] - cameraTop, 0);
            }
        }
    }

    private static void loadCheckpoints() throws IOException {
        checkpointSprites = new Animation[]{
            Animation.create(73, 1),
            Animation.create(74, 0),
            Animation.create(75, 1)
        };
        // Each checkpoint takes 4 ints: state (0..2, also the index into checkpointSprites), frame,
        // sprite index and region mask. checkpointCount must equal the number of entries typed 70.
        checkpointRecords = new int[4 * checkpointCount];
        int pos = 0;
        for (int i = 0; i < spriteTypes.length; i++) {
            if (spriteTypes[i] != 70) {
                continue;
            }
            int slot = pos;
            checkpointRecords[pos++] = 0;
            checkpointRecords[pos++] = 1;
            checkpointRecords[pos++] = i;
            loadCheckpointBounds(slot);
            checkpointRecords[pos++] = buildRegionMask(checkpointLeft, checkpointRight, checkpointTop, checkpointBottom);
        }
    }

    private static void releaseCheckpoints() {
        checkpointRecords = null;
        checkpointSprites = null;
    }

    private static final int CHECKPOINT_HALF_W = 14;

    private static final int CHECKPOINT_HALF_H = 32;

    private static void loadCheckpointBounds(int pos) {
        int coord = checkpointRecords[pos + 2] << 1;
        checkpointX = spriteCoords[coord++];
        checkpointY = spriteCoords[coord];
        checkpointLeft = checkpointX - CHECKPOINT_HALF_W;
        checkpointRight = checkpointX + CHECKPOINT_HALF_W;
        checkpointTop = checkpointY - CHECKPOINT_HALF_H;
        checkpointBottom = checkpointY + CHECKPOINT_HALF_H;
    }

    /**
     * After this call only this checkpoint has a non-zero state. Every other one goes back to state
     * 0 at frame 1.
     */
    private static void activateCheckpoint(int pos) {
        checkpointRecords[pos] = 1;
        checkpointRecords[pos + 1] = 1;
        resetOtherCheckpoints(pos);
    }

    private static void resetOtherCheckpoints(int pos) {
        int other = checkpointRecords.length - 4;
        while (other >= 0) {
            if (other != pos) {
                checkpointRecords[other] = 0;
                checkpointRecords[other + 1] = 1;
            }
            other -= 4;
        }
    }

    private static void updateCheckpoints() {
        int pos = checkpointRecords.length - 4;
        while (pos >= 0) {
            int state = checkpointRecords[pos];
            // State 1 animates even out of view. When it ends the checkpoint stays in state
            // 2, restarted at frame 1.
            if (((state != 0) && (state != 2)) || ((viewRegionMask & checkpointRecords[pos + 3]) != 0)) {
                int val = checkpointSprites[state].update(checkpointRecords[pos + 1], frameDelta);
                if ((state == 1) && ((val & 3) == 0)) {
                    checkpointRecords[pos] = 2;
                    val = 1;
                }
                checkpointRecords[pos + 1] = val;
            }
            pos -= 4;
        }
    }

    private static void drawCheckpoints() {
        int pos = checkpointRecords.length - 4;
        while (pos >= 0) {
            if ((viewRegionMask & checkpointRecords[pos + 3]) == 0) {
                pos -= 4;
                continue;
            }
            loadCheckpointBounds(pos);
            if ((checkpointLeft <= clipRight) && (checkpointRight >= cameraX) && (checkpointTop <= clipBottom) && (checkpointBottom >= cameraTop)) {
                checkpointSprites[checkpointRecords[pos]].draw(checkpointRecords[pos + 1], propSheet, checkpointX - cameraX,
                        checkpointY - cameraTop, 0);
            }
            pos -= 4;
        }
    }

    /**
     * The sizes 30 and 6 are hard-coded again in the effect and timer loops and must stay in step
     * with them.
     */
    private static void loadLayersAndSprites() throws IOException {
        shadowSheet = loadSprite(135, null, null, false, false);
        shadowSprite = Animation.create(103, 0);
        fxSprite = Animation.create(107, 0);
        propSheet = loadSprite(132, null, null, false, false);
        effectSprites = new Animation[3];
        effectSprites[0] = Animation.create(87, 0);
        effectSprites[1] = Animation.create(89, 0);
        effectSprites[2] = Animation.create(91, 0);
        effectRecords = new int[30];
        flashSlots = new int[6];
    }

    /**
     * The update and draw methods use these without null checks, so they must not run after a
     * release.
     */
    private static void releaseLayersAndSprites() {
        shadowSheet = null;
        shadowSprite = null;
        fxSprite = null;
        propSheet = null;
        effectRecords = null;
        effectSprites = null;
        flashSlots = null;
    }

    /**
     * Only the state fields are cleared. addEffect overwrites the rest.
     */
    private static void clearEffects() {
        for (int i = 30 - 6; i >= 0; i -= 6) {
            effectRecords[i] = 0;
        }
        for (int k = 6 - 2; k >= 0; k -= 2) {
            flashSlots[k] = 0;
        }
        fxState = 0;
    }

    private static void scrollEffects(int amount) {
        fxX += amount >> 16;
        int i = effectRecords.length - 6;
        while (i >= 0) {
            if (effectRecords[i] != 0) {
                // Only live slots are moved.
                effectRecords[i + 3] = effectRecords[i + 3] + amount;
            }
            i -= 6;
        }
    }

    private static void startLandingPuff(int x, int y) {
        fxState = 1;
        fxX = x;
        fxY = y;
    }

    /**
     * fxState holds the landing puff's animation timer, and 0 means none. It is cleared when the
     * animation ends.
     */
    private static void updateLandingPuff() {
        if (fxState == 0) {
            return;
        }
        fxState = fxSprite.update(fxState, frameDelta);
        if ((fxState & 3) == 0) {
            fxState = 0;
        }
    }

    private static void drawLandingPuff() {
        if (fxState == 0) {
            return;
        }
        fxSprite.draw(fxState, shadowSheet, fxX - cameraX, fxY
                - cameraTop, 0);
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
        int sy2 = toTileIndexClamped(cameraTop + boundsHeight);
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
            int shy0 = ((sy * 32) - cameraTop);
            int shy = shy0 - 32;
            // The clip starts one tile above the receiving cell but never above viewportY. It is 32
            // wide and SHADOW_CLIP_H tall.
            if (shy < viewportY) {
                shy = viewportY;
            }
            Engine.graphics.setClip(shx, shy, 32, SHADOW_CLIP_H);
            shadowSprite.draw(1, shadowSheet, x - cameraX, shy0, 0);
            // The graphics object is shared, so the clip is put back to the full screen after
            // every column.
            Engine.graphics.setClip(0, 0, screenWidth, screenHeight);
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
                // The product is a long because unclampedTime is long, so it cannot overflow
                // before the shift. Example: speed 131072 and unclampedTime 50 add 100 to the
                // fixed-point x.
                effectRecords[pos + 3] += (int) (speed * unclampedTime >> 16);
            }
            int type = effectRecords[pos + 1];
            int timer = effectSprites[type].update(effectRecords[pos + 2], frameDelta);
            if ((timer & 3) == 0) {
                s = 0;
            }
            effectRecords[pos] = s;
            effectRecords[pos + 2] = timer;
        }
    }

    private static void drawEffects() {
        for (int pos = 30 - 6; pos >= 0; pos -= 6) {
            if (effectRecords[pos] == 0) {
                continue;
            }
            effectSprites[effectRecords[pos + 1]].draw(effectRecords[pos + 2], propSheet,
                    (effectRecords[pos + 3] + 32768 >> 16) - cameraX, effectRecords[pos + 5] - cameraTop, 0);
        }
    }

    // Timer slot: state (1 counting, 2 flash, 0 free), remaining time
    private static void addFlash(int delay) {
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            if (flashSlots[pos] != 0) {
                continue;
            }
            flashSlots[pos++] = 1;
            flashSlots[pos] = delay;
            return;
        }
    }

    /**
     * State 1 counts down by frameDelta and turns into state 2 at or below zero. State 2 lasts
     * exactly one update before the slot is freed, so a flash is shown for one frame.
     */
    private static void updateFlashes() {
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            int s = flashSlots[pos];
            if (s == 0) {
                continue;
            }
            if (s == 1) {
                flashSlots[pos + 1] -= frameDelta;
                if (flashSlots[pos + 1] <= 0) {
                    s = 2;
                }
            } else if (s == 2) {
                s = 0;
            }
            flashSlots[pos] = s;
        }
    }

    private static void drawFlashes() {
        // setColor(-1) selects white, because the high byte is ignored. Each flashing timer fills
        // the bounds once.
        Engine.graphics.setColor(-1);
        for (int pos = 6 - 2; pos >= 0; pos -= 2) {
            if (flashSlots[pos] != 2) {
                continue;
            }
            Engine.graphics.fillRect(0, 0, boundsWidth - 1, boundsHeight - 1);
        }
    }

    private static void loadHud() throws IOException {
        hudSheet = loadSprite(130, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 15}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4}, false, true);
        hudDirty = true;
        needsRedraw = true;
        lastStateCache = new int[2];
    }


    private static void paintHud() {
        setViewport(1);
        // A redraw request from outside is folded into hudDirty and cleared at once, so the static
        // part repaints once per request. The bars below are repainted on every call either way.
        hudDirty |= needsRedraw;
        needsRedraw = false;
        if (hudDirty) {
            Engine.graphics.setColor(0xff000000);
            Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(hudSheet, 15, centerX, 0, Graphics.TOP | Graphics.RIGHT);
            drawSprite(hudSheet, 16, centerX, 0, Graphics.TOP | Graphics.LEFT);
            drawSprite(hudSheet, 0, centerX - 16, 21, Graphics.TOP | Graphics.RIGHT);
            drawSprite(hudSheet, 1, centerX + 16, 21, Graphics.TOP | Graphics.LEFT);
            int[] powerXs = {centerX - 79, centerX - 46, centerX + 46, centerX + 79};
            for (int j = 0; j < powerXs.length; j++) {
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (powerXs[j] < centerX) {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                }
                // Field j sits in bits 20+2j and 21+2j because the shift count is (j + 10) << 1;
                // for j = 3 that is bits 26 and 27. Any nonzero field shows sprite 2 + j.
                if ((bonusBits & (3 << (j + 10 << 1))) != 0) {
                    drawSprite(hudSheet, 2 + j, powerXs[j], 4, anchor);
                }
            }
            int[] levelXs = {centerX - 95, centerX - 95 + 24, centerX - 62, centerX - 62 + 24, centerX + 62 - 24, centerX + 62, centerX + 95 - 24, centerX + 95};
            for (int j = 0; j < levelXs.length; j++) {
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (levelXs[j] < centerX) {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                }
                // Slots share 2-bit fields in pairs, starting at bit 10 + 2*(j / 2): slots 0 and 1
                // read bits 10-11, and slots 6 and 7 read bits 16-17. A field value of 1 shows
                // only the even slot of the pair; 2 or 3 shows both.
                int pair = bonusBits >> (j / 2 + 5) * 2 & 3;
                if (j % 2 == 0 && pair > 0 || j % 2 != 0 && pair > 1) {
                    drawSprite(hudSheet, 6 + (j >> 1), levelXs[j], 14, anchor);
                }
            }
            if (selectedItem != -1) {
                drawSprite(hudSheet, 10 + selectedItem, centerX, 19, Graphics.HCENTER | Graphics.VCENTER);
            }
            hudDirty = false;
        }
        // Bar widths: 16.16 fixed-point values rounded and scaled to 78 pixels per 700 units
        int fuelW = (fuel + 32768 >> 16) * 78 / 700;
        int maxFuelW = (maxFuel + 32768 >> 16) * 78 / 700;
        int healthW = (health + 32768 >> 16) * 78 / 700;
        int maxHealthW = (maxHealth + 32768 >> 16) * 78 / 700;
        Engine.graphics.setColor(-10072983);
        Engine.graphics.fillRect(centerX + 32, 23, maxHealthW, 6);
        Engine.graphics.setColor(-1933063);
        Engine.graphics.fillRect(centerX + 32, 23, healthW, 6);
        Engine.graphics.setColor(-7653702);
        Engine.graphics.drawLine(centerX + 32, 23, centerX + 32 - 1 + healthW, 23);
        Engine.graphics.setColor(-10072983);
        // Left-hand bars end at centerX - 32 and grow leftward; right-hand bars start at centerX +
        // 32 and grow rightward. Each back bar is filled before the bar drawn over it.
        Engine.graphics.fillRect(centerX - 32 - maxFuelW, 23, maxFuelW, 6);
        Engine.graphics.setColor(-6030328);
        Engine.graphics.fillRect(centerX - 32 - fuelW, 23, fuelW, 6);
        Engine.graphics.setColor(-10245364);
        Engine.graphics.drawLine(centerX - 32 - fuelW, 23, centerX - 32 - 1, 23);
    }

    private static void clearHudCache() {
        hudSheet = null;
        lastStateCache = null;
    }

    private static void updateHudDirty() {
        // lastStateCache needs at least two entries and must not be null, so this must not run
        // after clearHudCache until it is reassigned. Only bonusBits and selectedItem are tracked
        // because they are the only state the static HUD part reads.
        if (lastStateCache[0] != bonusBits || lastStateCache[1] != selectedItem) {
            hudDirty = true;
            lastStateCache[0] = bonusBits;
            lastStateCache[1] = selectedItem;
        }
    }

    private static void initDarkLord() {
        initBoss(256, 208, 8);
        lordTopFrame = 1;
        lordBeamFrame = 1;
        headingRight = true;
        setDarkLordStage(4);
        // Set after setDarkLordStage(4), which would otherwise leave bossMoveDuration at 262144;
        // 131072 is 2.0 in 16.16.
        bossMoveDuration = 131072;
        lordForm = 0;
        lordWeakPower = 0;
        lordChasesLeft = 0;
    }

    private static void drawDarkLord() {
        if (blink) {
            return;
        }
        int px = bossPos[0] - cameraX;
        int py = bossPos[1] - cameraTop;
        int shiftX = hitShakeTimer > 0 ? px + screenFrameTime % 3 - 1 : px;
        drawSprite(lordSheet, 16, shiftX + 1, 320 - cameraTop, Graphics.VCENTER | Graphics.RIGHT);
        drawSprite(lordSheet, 16 + (lordSheet.frameCount >> 1), px, 320 - cameraTop, Graphics.VCENTER | Graphics.LEFT);
        drawSprite(lordSheet, 5, lordPart5X - cameraX, lordPart5Y - cameraTop, Graphics.TOP | Graphics.RIGHT);
        drawSprite(lordSheet, 4, lordPart4X - cameraX - (lordSheet.frameWidth(3) >> 1), lordPart4Y - cameraTop, Graphics.TOP | Graphics.RIGHT);
        drawSprite(lordSheet, 4 + (lordSheet.frameCount >> 1), lordPart4X - cameraX + (lordSheet.frameWidth(3) >> 1), lordPart4Y - cameraTop, Graphics.TOP | Graphics.LEFT);
        drawSprite(lordSheet, 3, lordPart3X - cameraX, lordPart3Y - cameraTop, Graphics.TOP | Graphics.RIGHT);
        drawSprite(lordSheet, 3 + (lordSheet.frameCount >> 1), lordPart3X - cameraX, lordPart3Y - cameraTop, Graphics.TOP | Graphics.LEFT);
        drawSprite(lordSheet, 2, lordPart2LeftX - cameraX, lordPart2LeftY - cameraTop, Graphics.TOP | Graphics.LEFT);
        drawSprite(lordSheet, 2 + (lordSheet.frameCount >> 1), lordPart2RightX - cameraX, lordPart2RightY - cameraTop, Graphics.TOP | Graphics.RIGHT);
        drawSprite(lordSheet, 1, lordPart1X - cameraX, lordPart1Y - cameraTop, Graphics.TOP | Graphics.RIGHT);
        drawSprite(lordSheet, 1 + (lordSheet.frameCount >> 1), lordPart1X - cameraX, lordPart1Y - cameraTop, Graphics.TOP | Graphics.LEFT);
        if (stage == 3 || stage == 11) {
            int halfH = lordSheet.frameHeight(0) >> 1;
            Engine.graphics.setColor(-13391105);
            Engine.graphics.fillRect(px - 8, py - halfH, 17, 320 - bossPos[1] + halfH);
            int halfWidth = randomInRange(4, 7);
            Engine.graphics.setColor(-2228225);
            Engine.graphics.fillRect(px - halfWidth, py - halfH, (halfWidth << 1) + 1, 320 - bossPos[1] + halfH);
            lordBeamAnim.draw(lordBeamFrame, lordSheet, px, py, 0);
            lordBeamEndAnim.draw(lordBeamFrame, lordSheet, px, 320 - cameraTop, 0);
        }
        lordTopAnim.draw(lordTopFrame, lordSheet, shiftX + 1, py - lordSheet.frameHeight(0), 4);
        lordTopAnim.draw(lordTopFrame, lordSheet, shiftX, py - lordSheet.frameHeight(0), 0);
        if (lordForm == 0) {
            int powerStep;
            if (screenTime % 1200 < 150) {
                powerStep = 4;
            } else {
                powerStep = lordWeakPower;
            }
            lordPowerFrame = lordPowerAnim.firstFrame(powerStep);
            lordPowerAnim.draw(lordPowerFrame, lordSheet, shiftX + 1, py, 4);
            lordPowerAnim.draw(lordPowerFrame, lordSheet, shiftX, py, 0);
        }
    }

    private static void releaseDarkLord() {
        releaseArrays();
        lordSheet = null;
        lordTopAnim = null;
        lordPowerAnim = null;
        lordBeamAnim = null;
        lordBeamEndAnim = null;
    }

    private static void updateDarkLord() {
        updateMotion();
        showMessage(getString(79), getString(80));
        lordTopFrame = stage == 1 ? lordTopAnim.update(lordTopFrame, frameDelta) : 1;
        if (stage == 3 || stage == 11) {
            lordBeamFrame = lordBeamAnim.update(lordBeamFrame, frameDelta);
        }
        if (lordForm == 0) {
            checkDarkLordShots();
        }
        checkHit();
        checkDarkLordContact();
        // The first time bossHealth drops below zero there is a single refill: 6, or 9 on
        // difficulty 2, and state 5. Any later time goes to state 12, which this test then skips.
        // The switch below already sees the new stage in this same call.
        if (bossHealth < 0 && stage != 12) {
            int next;
            if (lordForm == 0) {
                lordForm = 1;
                bossHealth = 6;
                if (difficulty == 2) {
                    bossHealth += 3;
                }
                next = 5;
            } else {
                next = 12;
            }
            setDarkLordStage(next);
        }
        // Without input the stages loop 4 -> 0 -> 2 -> 1 -> 3 -> 4. Each pass through 3 cycles
        // lordWeakPower through 0..3.
        switch (stage) {
            case 0:
                if (elapsed > 1000) {
                    setDarkLordStage(2);
                }
                break;
            case 1:
                if (elapsed > 1000) {
                    setDarkLordStage(3);
                }
                break;
            case 2:
                if (bossMoveTime > bossMoveDuration) {
                    lordHopCount++;
                    if (lordHopCount == 1) {
                        bossMoveDuration = 65536;
                        bossTargetY = 288;
                    } else if (lordHopCount == 2) {
                        bossMoveDuration = 98304;
                        bossTargetY = 160;
                    } else {
                        setDarkLordStage(1);
                    }
                    resetAnchor();
                }
                break;
            case 3:
                if (bossMoveTime >= bossMoveDuration) {
                    setDarkLordStage(4);
                    lordWeakPower = (lordWeakPower + 1) % 4;
                }
                break;
            case 4:
                if (bossMoveTime >= bossMoveDuration) {
                    headingRight = !headingRight;
                    bossTargetY = 208;
                    bossMoveDuration = 262144;
                    bossTargetX = !headingRight ? 40 : 408;
                    if (8000 - elapsed < 4000) {
                        int timeLeft;
                        // bossMoveDuration holds seconds in 16.16 fixed point. For example, 3000 ms
                        // left gives (3000 << 16) / 1000 = 196608, which is 3.0.
                        bossMoveDuration = ((timeLeft = 8000 - elapsed) << 16) / 1000;
                        // The distance is scaled by the time left out of 8000. With the boss at
                        // 224, a destination of 408 and 2000 ms left, the target becomes 224 + 184
                        // * 2000 / 8000 = 270.
                        bossTargetX = bossPos[0] + (bossTargetX - bossPos[0]) * timeLeft / 8000;
                    }
                    resetAnchor();
                }
                if (elapsed > 8000) {
                    setDarkLordStage(0);
                }
                break;
            case 5:
                if (elapsed > 1000) {
                    setDarkLordStage(6);
                }
                break;
            case 6:
                // Fires once the player is on the other side of the boss from where it was when
                // stage 6 was entered. setDarkLordStage(6) sets headingRight from that side.
                if (!headingRight && playerX > bossPos[0] || headingRight && playerX < bossPos[0]) {
                    setDarkLordStage(7);
                }
                break;
            case 7:
                // Hands over at half the move's duration, not at its end.
                if (bossMoveTime >= bossMoveDuration >> 1) {
                    shakeTimer = 2000;
                    shakeAmount = 13;
                    setDarkLordStage(8);
                }
                break;
            case 8:
                if (elapsed > 1500) {
                    setDarkLordStage(9);
                    break;
                }
                // For the last 750 ms of the 1500 ms wait, the height jitters by -1, 0 or +1
                // around anchorY.
                if (1500 - elapsed < 750) {
                    bossPos[1] = anchorY + screenFrameTime % 3 - 1;
                }
                break;
            case 9:
                if (bossMoveTime >= bossMoveDuration) {
                    // lordChasesLeft is set to 3 only by a hit during stage 8. Stages 10 and 11
                    // then repeat, decrementing it each time, until it reaches zero.
                    setDarkLordStage(lordChasesLeft > 0 ? 10 : 6);
                }
                break;
            case 10:
                if (bossMoveTime >= bossMoveDuration) {
                    setDarkLordStage(11);
                }
                break;
            case 11:
                if (elapsed > 500) {
                    lordChasesLeft--;
                    if (lordChasesLeft > 0) {
                        setDarkLordStage(10);
                        break;
                    }
                    setDarkLordStage(6);
                }
                break;
            case 12:
                addEffect(2, bossPos[0] + randomInRange(-lordSheet.frameWidth(0), lordSheet.frameWidth(0)), bossPos[1] + randomInRange(-lordSheet.frameHeight(0), 0), 0);
                updateBlink();
                if (elapsed > 5000) {
                    blink = true;
                    completeLevel();
                }
                break;
        }
        layoutDarkLord();
    }

    /**
     * resetMotion runs before the new targets are set, and restoreAnchor after them. Stages 0, 8,
     * 11 and 12 set no case here, so they keep the previous bossMoveDuration, bossTargetX and
     * bossTargetY.
     */
    private static void setDarkLordStage(int newStage) {
        resetMotion();
        stage = newStage;
        lordHopCount = 0;
        switch (stage) {
            case 1:
                shaking = true;
                break;
            case 2:
                bossMoveDuration = 32768;
                bossTargetY = 192;
                bossTargetX = bossPos[0];
                break;
            case 3: {
                // 144179 is about 2.2 in 16.16. The target moves 170 toward the player's side and
                // is clamped to 40..408.
                bossMoveDuration = 144179;
                if (playerX < bossPos[0]) {
                    bossTargetX = bossPos[0] - 170;
                    headingRight = true;
                } else {
                    bossTargetX = bossPos[0] + 170;
                    headingRight = false;
                }
                if (bossTargetX < 40) {
                    bossTargetX = 40;
                }
                if (bossTargetX > 408) {
                    bossTargetX = 408;
                }
                bossTargetY = 208;
                break;
            }
            case 4:
                bossMoveDuration = 262144;
                bossTargetY = 208;
                bossTargetX = !headingRight ? 40 : 408;
                swaying = true;
                swayAmplitude = 32;
                break;
            case 5:
                bossMoveDuration = 65536;
                bossTargetY = 208;
                bossTargetX = bossPos[0];
                break;
            case 6: {
                bossMoveDuration = 196608;
                bossTargetY = 208;
                if (playerX < bossPos[0]) {
                    bossTargetX = 40;
                    headingRight = false;
                } else {
                    bossTargetX = 408;
                    headingRight = true;
                }
                swaying = true;
                swayAmplitude = 32;
                break;
            }
            case 7:
                bossMoveDuration = 78642;
                bossTargetX = bossPos[0];
                // Reflects the boss's height about the ground line at 320; a boss at 208 gets
                // 432.
                bossTargetY = 320 + (320 - bossPos[1]);
                break;
            case 9:
                // 39321 is about 0.6 in 16.16, and 78642 in stage 7 is about 1.2.
                bossMoveDuration = 39321;
                bossTargetX = bossPos[0];
                bossTargetY = 208;
                break;
            case 10:
                bossMoveDuration = 39321;
                bossTargetX = playerX;
                bossTargetY = 208;
                break;
        }
        restoreAnchor();
    }

    private static void checkDarkLordShots() {
        // Bullets are stored in records of BULLET_ENTRY_SIZE ints; walk them from the last one
        int index = bulletRecords.length;
        while (true) {
            index -= BULLET_ENTRY_SIZE;
            if (index < 0) {
                return;
            }
            if (bulletRecords[index] != 1) {
                continue;
            }
            computeBulletBox(index);
            // The boss box is 18 wide, centred on bossPos[0], and spans 183 up from
            // bossPos[1]. Edges that only touch still count here, unlike in checkHit.
            int left = bossPos[0] - 9;
            int top = bossPos[1] - 183;
            if (bulletLeft <= left + 18 && bulletRight >= left && bulletTop <= bossPos[1] && bulletBottom >= top) {
                int shotKind = bulletRecords[index + 1];
                // The object is removed on any overlap. Coins are charged only when its kind / 3
                // matches lordWeakPower or the kind is 12: kinds 0-2 match lordWeakPower 0, 3-5
                // match 1, 6-8 match 2 and 9-11 match 3.
                removeBullet(index, true);
                if (shotKind / 3 != lordWeakPower && shotKind != 12) {
                    continue;
                }
                bossHealth -= lordShotDamage[shotKind];
                hitShakeTimer = 700;
                scheduleFlashes(2);
                queueSound(soundIds[2], 1);
                firstHintDue = false;
                hintDelay = 150000;
            }
        }
    }

    private static void checkHit() {
        if (stage == 12) {
            return;
        }
        if (!computePlayerBox(1, playerX, playerY)) {
            attackLatched = false;
            return;
        }
        // attackLatched allows one hit per entry: it is set on a hit and cleared only when the
        // player's attack box (box 1) is gone.
        if (attackLatched) {
            return;
        }
        int left = bossPos[0] - 9;
        int top = bossPos[1] - 183;
        if (playerLeft < left + 18 && playerRight > left && playerTop < bossPos[1] && playerBottom > top) {
            applyEvent(13, 0);
            if (stage == 8) {
                lordChasesLeft = 3;
            }
            bossHealth--;
            attackLatched = true;
            hitShakeTimer = 700;
            scheduleFlashes(2);
            queueSound(soundIds[2], 1);
            secondHintDue = false;
        }
    }

    private static void checkDarkLordContact() {
        if (stage == 12) {
            return;
        }
        // The result is not used; the test below reads playerLeft..playerBottom.
        computePlayerBox(2, playerX, playerY);
        int left = bossPos[0] - 9;
        int top = bossPos[1] - 183;
        if (playerLeft > left + 18 || playerRight < left || playerTop > bossPos[1] || playerBottom < top || attackLatched) {
            // In stages 3 and 11 a hit that misses the boss box still counts if it crosses the
            // band 4 either side of bossPos[0], whatever attackLatched says.
            if (stage != 3 && stage != 11) {
                return;
            }
            if (playerLeft > bossPos[0] + 4 || playerRight < bossPos[0] - 4) {
                return;
            }
        }
        // 6553600 is 100.0 in 16.16, so difficulty 2 deals 200.0 and difficulty 0 deals none.
        takeDamage(6553600 * difficulty, fixedX - bossPos[0]);
    }

    private static void layoutDarkLord() {
        // Recorded first so every history read below includes this frame's sample.
        recordHistory();
        lordPart3X = getHistoryX(5);
        lordPart3Y = interpolate(320 - lordSheet.frameHeight(3), 288 - lordSheet.frameHeight(3), 2);
        lordPart3Y -= 32;
        lordPart2LeftX = getHistoryX(5);
        lordPart2LeftX -= lordSheet.frameWidth(3) + lordSheet.frameWidth(2) - (lordSheet.frameWidth(2) >> 2);
        lordPart2LeftY = interpolate(320 - lordSheet.frameHeight(2) - lordSheet.frameHeight(3), 208 - lordSheet.frameHeight(2) - lordSheet.frameHeight(3), 15);
        lordPart2LeftY += 32;
        if (lordForm == 1) {
            // While lordForm is 1, lordPart2RightLag drops 3 per call to a floor of 15; otherwise
            // it is held at 29. It is used as the history step for lordPart2RightY.
            lordPart2RightLag -= 3;
            if (lordPart2RightLag < 15) {
                lordPart2RightLag = 15;
            }
        } else {
            lordPart2RightLag = 29;
        }
        lordPart2RightX = getHistoryX(5);
        lordPart2RightX += lordSheet.frameWidth(3) + lordSheet.frameWidth(2) - (lordSheet.frameWidth(2) >> 2);
        lordPart2RightY = interpolate(320 - lordSheet.frameHeight(2) - lordSheet.frameHeight(3), 208 - lordSheet.frameHeight(2) - lordSheet.frameHeight(3), lordPart2RightLag);
        lordPart2RightY += 32;
        lordPart4X = getHistoryX(5);
        lordPart4Y = interpolate(240 - lordSheet.frameHeight(3), 208 - lordSheet.frameHeight(3), 5);
        lordPart5X = getHistoryX(8);
        lordPart5X -= lordSheet.frameWidth(3);
        lordPart5Y = interpolate(304 - lordSheet.frameHeight(3), 272 - lordSheet.frameHeight(3), 3);
        lordPart1X = bossPos[0];
        lordPart1Y = getHistoryY(1);
        // Keeps lordPart1Y within bossPos[1] - 2 .. bossPos[1] before the final lift of 3.
        if (lordPart1Y > bossPos[1]) {
            lordPart1Y = bossPos[1];
        }
        if (bossPos[1] - lordPart1Y > 2) {
            lordPart1Y = bossPos[1] - 2;
        }
        lordPart1Y -= 3;
    }

    // Blends between from and to by how far the sampled height lies above the ground line
    private static int interpolate(int from, int to, int steps) {
        // A sample at y = 320 gives from, 240 gives halfway and 160 gives to. Heights above 160 go
        // past to, and below 320 go past from.
        return from + (to - from) * ((320 - getHistoryY(steps)) * 2000 / 160) / 2000;
    }

    private static void buildMessageTriggers() {
        // messageTriggerCount must equal the number of cells typed 200..217, or the writes run past
        // the array. Each record holds 3 ints: flag, cell index and region mask.
        messageTriggers = new int[messageTriggerCount * 3];
        int k = 0;
        for (int cell = 0; cell < rectTypes.length; cell++) {
            int type;
            // The & 0xFF reads the byte unsigned; without it, types 200..217 are stored as
            // negative bytes and never match.
            if ((type = rectTypes[cell] & 0xFF) >= 200 && type <= 217) {
                int slot = k;
                messageTriggers[k++] = 0;
                messageTriggers[k++] = cell;
                // Must run after the cell index is stored; it sets the four globals that
                // buildRegionMask reads next.
                loadTriggerBounds(slot);
                messageTriggers[k++] = buildRegionMask(triggerLeft, triggerRight, triggerTop, triggerBottom);
            }
        }
    }

    private static void clearMessageTriggers() {
        messageTriggers = null;
    }

    private static void loadTriggerBounds(int slot) {
        // Each cell has 4 shorts. The third and fourth are lengths turned into inclusive ends, so
        // a start of 10 with a length of 5 gives 14.
        int idx = messageTriggers[slot + 1] << 2;
        triggerLeft = rectBounds[idx++];
        triggerTop = rectBounds[idx++];
        triggerRight = triggerLeft + rectBounds[idx++] - 1;
        triggerBottom = triggerTop + rectBounds[idx] - 1;
    }

    private static void showTriggerMessage(int slot) {
        // Bit areaIndex of completedAreas suppresses every message for this area.
        if ((completedAreas & (1 << areaIndex)) != 0) {
            return;
        }
        messageTriggers[slot] = 1;
        String text = null;
        switch (rectTypes[messageTriggers[slot + 1]] & 0xFF) {
            case 200:
                text = getString(195).replace('%', indexToChar(4)).replace('@', indexToChar(6));
                break;
            case 201:
                text = getString(196).replace('%', indexToChar(1)).replace('@', indexToChar(2)).replace('$', indexToChar(3));
                break;
            case 202:
                text = getString(197);
                break;
            case 203:
                text = getString(198);
                break;
            case 204:
                text = getString(199);
                break;
            case 205:
                text = getString(200).replace('%', indexToChar(1)).replace('@', indexToChar(2)).replace('$', indexToChar(3)) + " " + getString(201).replace('%', indexToChar(4)).replace('@', indexToChar(6));
                break;
            case 206:
                text = getString(202);
                break;
            case 207:
                text = getString(203).replace('%', indexToChar(7)).replace('@', indexToChar(9));
                break;
            case 208:
                text = getString(204).replace('8', indexToChar(8));
                break;
            case 209:
                text = getString(205);
                break;
            case 210:
                text = getString(206).replace('%', indexToChar(7)).replace('@', indexToChar(9));
                break;
            case 211:
                text = getString(207);
                break;
            case 212:
                text = getString(208);
                break;
            case 213:
                text = getString(209);
                break;
            case 214:
                text = getString(210);
                break;
            case 215:
                text = getString(211);
                break;
            case 216:
                text = getString(212);
                break;
            case 217:
                text = getString(213);
                break;
        }
        // Every type from 200 to 217 yields text, so text stays null only for other types.
        if (text != null) {
            nextScreen = 8;
            messageReturnScreen = 0;
            messageText = text;
        }
        // After the message, this clears the disabledEvents bit or the lookDownDisabled flag tied
        // to certain cell types.
        switch (rectTypes[messageTriggers[slot + 1]] & 0xFF) {
            case 200:
                disabledEvents &= ~1;
                return;
            case 201:
                disabledEvents &= ~0x10;
                return;
            case 205:
                disabledEvents &= ~0x20;
                return;
            case 208:
                lookDownDisabled = false;
                break;
            case 210:
                disabledEvents &= ~0x80;
                return;
        }
    }

    private static void resetMessageTriggers() {
        // Clears the flag at the start of each 3-int record, which showTriggerMessage sets to 1.
        for (int k = 0; k < messageTriggers.length; k += 3) {
            messageTriggers[k] = 0;
        }
    }

    private static void initGolem() {
        initBoss(256, 208, 5);
        moveTimer = 1;
        bounceFrame = 1;
        moveAnim = bodyAnim;
        moveAnimPlaying = false;
        setGolemStage(0);
        toadTopFrame = 1;
        layoutGolem();
        repeatsLeft = 5;
    }

    private static void drawGolem() {
        if (!blink) {
            int shakenCameraX = cameraX;
            // The shake offset applies only to shakenCameraX. The body and bounce animations below
            // use cameraX and do not shake.
            if (hitShakeTimer > 0) {
                shakenCameraX += screenFrameTime % 3 - 1;
            }
            drawSprite(golemSheet, 4, bodyX - shakenCameraX + 1, 320 - cameraTop, Graphics.VCENTER | Graphics.RIGHT);
            drawSprite(golemSheet, 4 + (golemSheet.frameCount >> 1), bodyX - shakenCameraX, 320 - cameraTop, Graphics.VCENTER | Graphics.LEFT);
            drawSprite(golemSheet, 3, golemPart3LeftX - shakenCameraX, golemPart3Y - cameraTop, Graphics.BOTTOM | Graphics.RIGHT);
            drawSprite(golemSheet, 3 + (golemSheet.frameCount >> 1), golemPart3RightX - shakenCameraX, golemPart3Y - cameraTop, Graphics.BOTTOM | Graphics.LEFT);
            drawSprite(golemSheet, 2, bodyX - shakenCameraX, bodyY - cameraTop, Graphics.TOP | Graphics.RIGHT);
            drawSprite(golemSheet, 2 + (golemSheet.frameCount >> 1), bodyX - shakenCameraX, bodyY - cameraTop, Graphics.TOP | Graphics.LEFT);
            for (int j = 0; j < 3; j++) {
                // There are always 3 enemy slots; -1 marks an empty slot, kind 1 is animated, and
                // every other kind draws frame 9.
                if (enemyKinds[j] != -1) {
                    if (enemyKinds[j] == 1) {
                        enemyAnim.draw(enemyFrame[j], enemySheet, enemyX[j] - shakenCameraX, enemyY[j] - cameraTop, 0);
                    } else {
                        drawSprite(enemySheet, 9, enemyX[j] - shakenCameraX, enemyY[j] - cameraTop, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            moveAnim.draw(moveTimer, golemSheet, bossPos[0] - cameraX, bossPos[1] - cameraTop, 0);
            moveAnim.draw(moveTimer, golemSheet, bossPos[0] - cameraX, bossPos[1] - cameraTop, 4);
            if (stage == 7) {
                bounceAnim.draw(bounceFrame, golemSheet, bossPos[0] - cameraX, bossPos[1] - cameraTop, 0);
            }
            drawSprite(golemSheet, 0, golemPart0X - shakenCameraX, golemPart0Y - cameraTop, Graphics.TOP | Graphics.RIGHT);
            drawSprite(golemSheet, 0 + (golemSheet.frameCount >> 1), golemPart0X - shakenCameraX, golemPart0Y - cameraTop, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Drops these references; the sheets and animations must be reassigned before drawGolem runs
     * again.
     */
    private static void releaseGolem() {
        releaseArrays();
        golemSheet = null;
        bodyAnim = null;
        golemRiseAnim = null;
        golemAttackAnim = null;
        fallAnim = null;
        moveAnim = null;
        enemySheet = null;
        enemyAnim = null;
    }

    public static Animation toadMouthAnim;
    public static byte[] recordData;
    public static int level;
    public static int bestScore;
    public static int coinTotal;
    public static boolean dir;
    public static int diff;

    private static void drawToad() {
        if (blink) return;
        int xPos = bossPos[0] - cameraX;
        int yPos = bossPos[1] - cameraTop;

        int shakeOffset = 0;
        // Cycles through -1, 0 and 1 while screenFrameTime is non-negative, jittering body and head
        // by one pixel while hitShakeTimer runs.
        if (hitShakeTimer > 0) shakeOffset = (screenFrameTime % 3) - 1;
        xPos += shakeOffset;

        drawSprite(toadSheet, 30, xPos + 1, 320 - cameraTop, Graphics.VCENTER | Graphics.RIGHT);
        // Uses the frame at the same offset in the second half of the sheet: with 64 frames, 30 +
        // 32 = 62.
        drawSprite(toadSheet, 30 + (toadSheet.frameCount >> 1), xPos, 320 - cameraTop, Graphics.VCENTER | Graphics.LEFT);

        if (stage == 3 || stage == 4 || stage == 6 || stage == 7) {
            int h = toadSheet.frameHeight(0);
            Engine.graphics.setColor(-11180340);
            // These lines run from below the sprite down to toadReachY in world units, so the
            // camera offsets cancel. When the boss is at or below toadReachY - h, the height is
            // zero or negative and MIDP draws nothing.
            Engine.graphics.fillRect(xPos - 13, yPos + h, 2, toadReachY - bossPos[1] - h);
            Engine.graphics.fillRect(xPos + 11, yPos + h, 2, toadReachY - bossPos[1] - h);
            toadReachAnim.draw(1, toadSheet, xPos, toadReachY - cameraTop, 0);
        }
        else if (stage == 9 || stage == 10 || stage == 15 || stage == 8) {
        }
        else {
            toadEyesAnim.draw(toadEyesFrame, toadSheet, xPos, toadEyesY - cameraTop, 0);
        }

        if (stage == 9 || stage == 10 || stage == 11 || stage == 12 || stage == 15) {
            int py = toadNeckTop - cameraTop;
            Engine.graphics.setColor(-11180340);
            Engine.graphics.fillRect(xPos - 6 - 1, py, 1, toadHeadY - toadNeckTop + toadSheet.frameHeight(3));
            Engine.graphics.fillRect(xPos + 6 - 1, py, 1, toadHeadY - toadNeckTop + toadSheet.frameHeight(3));

            Engine.graphics.setColor(0xffaaaaff);
            Engine.graphics.fillRect(xPos - 17 - 1, py, 2, toadHeadY - toadNeckTop + toadSheet.frameHeight(3));
            Engine.graphics.fillRect(xPos + 17 - 1 - 1, py, 2, toadHeadY - toadNeckTop + toadSheet.frameHeight(3));

            drawSprite(toadSheet, 5, toadNeckX - cameraX, py, Graphics.HCENTER | Graphics.VCENTER);
        }

        toadHeadAnim.draw(toadHeadFrame, toadSheet, toadHeadX - cameraX + shakeOffset - 1, toadHeadY - cameraTop, 0);

        toadTopAnim.draw(toadTopFrame, toadSheet, toadTopX - cameraX + shakeOffset, toadTopY - cameraTop, 0);
        toadTopAnim.draw(toadTopFrame, toadSheet, toadTopX - cameraX + shakeOffset + 1, toadTopY - cameraTop, 4);

        toadMouthAnim.draw(toadMouthFrame, toadSheet, xPos, toadHeadY - cameraTop, 0);

        // There are always three slots, so every enemy array must hold at least three entries.
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] != -1) {
                toadEnemyAnim.draw(enemyFrame[i], toadEnemySheet, enemyX[i] - cameraX, enemyY[i] - cameraTop, 0);
            }
        }
    }

    private static void releaseToad() {
        // Only the Toad's assets are dropped. golemSheet, bodyAnim, golemRiseAnim, golemAttackAnim,
        // fallAnim, bounceAnim, moveAnim and enemyAnim stay. drawToad and updateToad use the nulled
        // fields, so those must be set again before either runs.
        releaseArrays();
        toadSheet = null;
        toadTopAnim = null;
        toadHeadAnim = null;
        toadMouthIdleAnim = null;
        toadMouthCloseAnim = null;
        toadMouthOpenAnim = null;
        toadMouthAnim = null;
        toadEyesAnim = null;
        toadReachAnim = null;
        toadEnemySheet = null;
        toadEnemyAnim = null;
    }

    private static void updateGolem() {
        // Motion runs first and layoutGolem last, so the derived body points read this frame's
        // stage and elapsed after any transition.
        updateMotion();

        showMessage(getString(90), getString(91));

        // The stage guard keeps stage 14 from being re-entered every frame while bossHealth stays
        // negative.
        if (bossHealth < 0 && stage != 14) setGolemStage(14);

        checkGolemShots();
        checkEnemyHit();
        checkGolemContact();
        checkCollisions(28, 26, 1638400);
        updateSlots();

        if (moveAnimPlaying) moveTimer = moveAnim.update(moveTimer, frameDelta);
        if (stage == 7) bounceFrame = bounceAnim.update(bounceFrame, frameDelta);

        switch (stage) {
            case 0:
                if (elapsed > 1000) setGolemStage(1);
                break;

            case 1:
                // Stage 1 heads away from the player (the player on the left gives target 32). It
                // ends once the player moves to the other side of the boss.
                if ((!headingRight && playerX > bossPos[0]) || (headingRight && playerX < bossPos[0])) {
                    setGolemStage(2);
                }
                break;

            case 2:
                if (bossMoveTime > bossMoveDuration) setGolemStage(3);
                break;

            case 3:
                if (bossPos[1] >= 288) {
                    bossPos[1] = 288;
                    setGolemStage(4);
                }
                break;

            case 4:
                if (bossMoveTime > bossMoveDuration) setGolemStage(5);
                break;

            case 5:
                if (bossMoveTime > bossMoveDuration) setGolemStage(1);
                break;

            case 6:
                if (elapsed > 1000) setGolemStage(7);
                break;

            case 7:
                if (elapsed > 3000) setGolemStage(8);
                break;

            case 8:
                if (elapsed > 1000) setGolemStage(5);
                break;

            case 9:
                if (elapsed > 400) setGolemStage(10);
                break;

            case 10:
                if (bossMoveTime > bossMoveDuration) setGolemStage(11);
                break;

            case 11:
                if (bossMoveTime >= bossMoveDuration) {
                    repeatsLeft--;
                    if (repeatsLeft < 0) {
                        repeatsLeft = 5;

                        setGolemStage(0);
                    }
                    else setGolemStage(12);
                }
                break;

            case 12:
                if (elapsed > 300) setGolemStage(13);
                break;

            case 13:
                if (elapsed > 300) setGolemStage(11);
                break;

            case 14:
                int ew = golemSheet.frameWidth(1) << 1;
                int eh = golemSheet.frameHeight(1) << 1;
                addEffect(2, bossPos[0] + randomInRange(-ew, ew), bossPos[1] + randomInRange(-eh, 0), 0);
                updateBlink();
                if (elapsed > 5000) {
                    blink = true;
                    completeLevel();
                }
                break;
        }

        layoutGolem();
    }

    private static void setGolemStage(int newStage) {
        stage = newStage;

        resetMotion();

        switch (stage) {
            case 0:
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                bossMoveDuration = 65536;
                bossTargetY = 208;
                bossTargetX = bossPos[0];
                break;

            case 1:
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                bossMoveDuration = 196608;
                bossTargetY = 208;
                if (playerX < bossPos[0]) {
                    bossTargetX = 32;
                    headingRight = false;
                } else {
                    bossTargetX = 416;
                    headingRight = true;
                }
                diff = 10;
                dir = true;
                break;

            case 2:
                moveAnimPlaying = true;
                moveTimer = 1;
                moveAnim = golemAttackAnim;
                bossMoveDuration = 19660;
                bossTargetX = bossPos[0];
                bossTargetY = 192;
                break;

            case 3:
                // Cases 3, 4 and 10 leave moveTimer alone, so the animation shared with the stage
                // before carries on without restarting.
                moveAnimPlaying = true;
                moveAnim = golemAttackAnim;
                bossMoveDuration = 65536;
                bossTargetX = bossPos[0];
                // Mirrors the current height about 288, so from y = 250 the target is 326. Stage 3
                // clamps y at 288 on reaching it and moves on to stage 4.
                bossTargetY = 288 + (288 - bossPos[1]);
                break;

            case 4:
                shakeTimer = 2000;
                shakeAmount = 13;
                moveAnimPlaying = false;
                moveAnim = golemAttackAnim;
                bossMoveDuration = 117964;
                bossTargetX = bossPos[0];
                bossTargetY = bossPos[1];
                break;

            case 5:
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                bossMoveDuration = 45875;
                bossTargetX = bossPos[0];
                bossTargetY = 208;
                break;

            // Stages 6, 8, 9, 12, 13 and 14 set no bossMoveDuration or targets because they end on
            // elapsed time. Stage 7 has no case and keeps stage 6's settings.
            case 6:
                moveAnimPlaying = true;
                moveTimer = 1;
                moveAnim = bodyAnim;
                break;

            case 8:
                moveAnimPlaying = true;
                moveTimer = 1;
                moveAnim = fallAnim;
                break;

            case 9:
                moveAnimPlaying = true;
                moveTimer = 1;
                moveAnim = golemRiseAnim;
                break;

            case 10:
                moveAnimPlaying = true;
                moveAnim = golemRiseAnim;
                bossMoveDuration = 32768;
                bossTargetX = bossPos[0];
                bossTargetY = 160;
                break;

            case 11:
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = bodyAnim;
                bossMoveDuration = 98304;
                bossTargetY = 160;
                // The player's side picks the direction only when repeatsLeft is exactly 5.
                // Otherwise the previous facing is kept and only clamped below.
                if (repeatsLeft == 5) headingRight = playerX >= bossPos[0];

                // The sweep target is 128 px from the boss, and these checks flip direction to
                // keep it within 32..416. For x = 350 with headingRight, 478 > 416, so the target
                // becomes 222. The range is 384 wide, so for any x in 32..416 at least one side
                // fits, and the second check never undoes the first.
                if (headingRight && bossPos[0] + 128 > 416) headingRight = false;
                if (!headingRight && bossPos[0] - 128 < 32) headingRight = true;

                bossTargetX = (!headingRight) ? bossPos[0] - 128 : bossPos[0] + 128;
                diff = 10;
                dir = true;
                break;

            case 12:
                spawnSlot();
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = golemAttackAnim;
                break;

            case 13:
                moveAnimPlaying = false;
                moveTimer = 1;
                moveAnim = golemAttackAnim;
                break;

            case 14:
                moveAnimPlaying = true;
                moveTimer = 1;
                moveAnim = bodyAnim;
                break;
        }

        restoreAnchor();
    }

    private static void layoutGolem() {
        recordHistory();
        golemPart3LeftX = getHistoryX(2);
        golemPart3RightX = getHistoryX(3);
        golemPart3LeftX -= golemSheet.frameWidth(1);
        golemPart3RightX += golemSheet.frameWidth(1);
        golemPart3Y = getHistoryY(4);
        golemPart0X = bossPos[0];
        golemPart0Y = getHistoryY(1);
        golemPart0Y -= (golemSheet.frameHeight(1) >> 1) * 3;
        switch (stage) {
            case 6:
                // Raises golemPart0Y by up to half a frame height over stage 6's 1000 ms.
                // Multiplying before dividing keeps integer precision: with height 20, the extra
                // offset at 500 ms is 5.
                golemPart0Y -= ((golemSheet.frameHeight(1) >> 1) * elapsed) / 1000;
                break;

            case 7:
            case 14:
                golemPart0Y -= (golemSheet.frameHeight(1) >> 1);
                break;

            case 8:
                // Stage 8 undoes the stage-6 lift over its 1000 ms and stage 9 over its 400 ms.
                // These divisors match the timeouts in updateGolem.
                golemPart0Y -= ((golemSheet.frameHeight(1) >> 1) * (1000 - elapsed)) / 1000;
                break;

            case 9:
                golemPart0Y -= ((golemSheet.frameHeight(1) >> 1) * (400 - elapsed)) / 400;
                break;
        }
        bodyX = bossPos[0];
        bodyY = getHistoryY(2);
        int quarterHeight = golemSheet.frameHeight(1) >> 2;
        bodyY -= quarterHeight;
        if (stage == 12) {
            // Stages 12 and 13 each last 300 ms. They shift bodyY by a quarter frame height and
            // back.
            bodyY += (quarterHeight * elapsed) / 300;
        } else if (stage == 13) {
            bodyY += (quarterHeight * (300 - elapsed)) / 300;
        }
    }

    private static void checkGolemShots() {
        if (stage != 7) return;

        // bullets are stored as records of BULLET_ENTRY_SIZE ints
        int index = bulletRecords.length;
        // Starts at the last record (length - 7) and steps down by 7. With 14 ints, the records at
        // 7 and 0 are checked. The length must be a multiple of 7 or the records misalign.
        for (; (index -= BULLET_ENTRY_SIZE) >= 0;) {
            if (bulletRecords[index] != 1) continue;

            computeBulletBox(index);
            int left = bossPos[0] - 23;
            int bottom = bossPos[1] + (golemSheet.frameWidth(1) >> 1) - 33;
            if (bulletLeft <= left + 46 && bulletRight >= left && bulletTop <= bottom && bulletBottom >= bottom - 33) {
                int shotKind = bulletRecords[index + 1];
                removeBullet(index, true);
                // The record is removed before this test, so every touched type-1 record
                // disappears. Only values 3 to 5 and 12 go on to cost bossHealth and start stage 9.
                if (shotKind / 3 != 1 && shotKind != 12) continue;

                hitShakeTimer = 700;
                scheduleFlashes(2);
                queueSound(soundIds[2], 1);
                setGolemStage(9);
                // Values 3, 4 and 5 map through golemShotDamage to 1, 2 and 3, and value 12 costs
                // 3. A negative total switches to stage 14 on the next update.
                bossHealth -= (shotKind == 12) ? 3 : golemShotDamage[shotKind - 3];
                secondHintDue = false;
            }
        }
    }

    private static void checkEnemyHit() {
        if (!computePlayerBox(1, playerX, playerY)) {
            attackLatched = false;
            return;
        }

        if (stage == 4 || stage == 5 || stage == 6 || stage == 7 || stage == 8) {
            // attackLatched allows one hit per contact. It clears only when the player's attack
            // box (box 1) is gone.
            if (attackLatched) return;

            int left = bossPos[0] - 23;
            int top = bossPos[1] - 66;
            if (playerLeft < left + 46 && playerRight > left && playerTop < bossPos[1] && playerBottom > top) {
                applyEvent(13, 0);
                // In stages 6 to 8 the event still fires, but golemHitsLeft is not reduced and the
                // latch is not set.
                if (stage == 6 || stage == 7 || stage == 8) return;

                hitShakeTimer = 700;
                queueSound(soundIds[2], 1);
                attackLatched = true;
                firstHintDue = false;
                hintDelay = 150000;
                golemHitsLeft--;
                // When golemHitsLeft runs out, the stage jumps to 6 and golemHitsLeft is refilled
                // to 1. The return skips the 4-to-5 step below.
                if (golemHitsLeft <= 0) {
                    setGolemStage(6);
                    golemHitsLeft = 1;
                    return;
                }
                if (stage == 4) setGolemStage(5);
            }
        }
    }

    private static void checkGolemContact() {
        if (stage == 14) {
            return;
        }

        computePlayerBox(2, playerX, playerY);

        int left = bossPos[0] - 23;
        int top = bossPos[1] - 66;

        // Uses <= so touching edges count, unlike the strict test in checkEnemyHit.
        if (playerLeft <= left + 46 && playerRight >= left && playerTop <= bossPos[1] && playerBottom >= top) {
            takeDamage(3276800 * difficulty, fixedX - bossPos[0]);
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
                        if (!headingRight) {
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
                    enemyFrame[i] = enemyAnim.update(enemyFrame[i], frameDelta);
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
                enemyX[i] = bossPos[0];
                enemyY[i] = bossPos[1];
                endX[i] = enemyX[i];
                // Mirrors about 320, so from y = 280, endY is 360.
                endY[i] = 320 + (320 - enemyY[i]);
                enemyLimit[i] = 131072;
                resetObject(i);
                return;
            }
        }
    }

    private static void initToad() {
        // Animation counters start at 1, the same value every stage switch uses.
        initBoss(256, 96, 5);
        setToadStage(0);
        toadTopFrame = 1;
        toadHeadFrame = 1;
        toadMouthFrame = 1;
        toadEyesFrame = 1;
        repeatsLeft = 8;
        toadMouthAnim = toadMouthIdleAnim;
        layoutToad();
    }
    public static int toadHeadFrame;
    public static int checkpointTimer;
    public static int toadMouthFrame;
    public static int toadEyesFrame;
    public static int energyLimit;

    private static void updateToad() {
        updateMotion();

        showMessage(getString(153), getString(154));

        checkToadShots();
        checkToadRebound();
        checkToadContact();

        // The stage guard keeps stage 15 from being re-entered every frame while bossHealth stays
        // negative.
        if (bossHealth < 0 && stage != 15) setToadStage(15);

        updateToadEnemies();

        if (stage == 14) checkCollisions(20, 36, 1638400);

        if (toadTopAnimRunning) toadTopFrame = toadTopAnim.update(toadTopFrame, frameDelta);
        toadHeadFrame = toadHeadAnim.update(toadHeadFrame, frameDelta);
        toadMouthFrame = toadMouthAnim.update(toadMouthFrame, frameDelta);
        toadEyesFrame = toadEyesAnim.update(toadEyesFrame, frameDelta);

        switch (stage) {
            case 0:
                if (elapsed > 1500) setToadStage(1);
                break;

            case 1:
                if ((!headingRight && playerX > bossPos[0]) || (headingRight && playerX < bossPos[0])) {
                    setToadStage(2);
                }
                break;

            case 2:
                // toadMouthSwapped makes each animation swap happen once per stage, and
                // setToadStage clears it.
                if (elapsed >= 200 && !toadMouthSwapped) {
                    toadMouthFrame = 1;
                    toadMouthAnim = toadMouthOpenAnim;
                    toadMouthSwapped = true;
                }
                if (elapsed > 500) setToadStage(3);
                break;

            case 3:
                if (elapsed > 200) setToadStage(4);
                break;

            case 4:
                if (elapsed > 1800) setToadStage(6);
                break;

            case 5:
                if (elapsed > 500) setToadStage(1);
                break;

            case 6:
                if (elapsed >= 400 && !toadMouthSwapped) {
                    toadMouthFrame = 1;
                    toadMouthAnim = toadMouthCloseAnim;
                    toadMouthSwapped = true;
                }
                if (elapsed > 500) setToadStage(5);
                break;

            case 7:
                if (elapsed >= 200 && !toadMouthSwapped) {
                    toadMouthFrame = 1;
                    toadMouthAnim = toadMouthCloseAnim;
                    toadMouthSwapped = true;
                }
                if (elapsed > 300) setToadStage(8);
                break;

            case 8:
                if ((!headingRight && playerX > bossPos[0]) || (headingRight && playerX < bossPos[0])) {
                    setToadStage(9);
                }
                break;

            case 9:
                toadLowerDelay += frameDelta;
                // Holds elapsed at 0 for the first 400 ms of toadLowerDelay, so the 1000 ms check
                // below only starts counting after that. The stage lasts at least about 1400 ms.
                if (toadLowerDelay < 400) elapsed = 0;
                if (elapsed > 1000) setToadStage(10);
                break;

            case 10:
                if (elapsed > 3000) setToadStage(11);
                break;

            case 11:
                if (elapsed >= 700 && !toadMouthSwapped) {
                    toadMouthFrame = 1;
                    toadMouthAnim = toadMouthCloseAnim;
                    toadMouthSwapped = true;
                }
                if (elapsed > 800) setToadStage(0);
                break;

            case 12:
                if (elapsed >= 400 && !toadMouthSwapped) {
                    toadMouthFrame = 1;
                    toadMouthAnim = toadMouthCloseAnim;
                    toadMouthSwapped = true;
                }
                if (elapsed > 500) setToadStage(13);
                break;

            case 13:
                if (elapsed > 500) setToadStage(14);
                break;

            case 14:
                // Each 800 ms slice is restarted by hand because the stage does not change. Each
                // slice drops repeatsLeft and spawns another enemy until repeatsLeft goes below 0.
                // Then the loop resets to 8 and returns to stage 0.
                if (elapsed > 800) {
                    elapsed = 0;
                    repeatsLeft--;
                    if (repeatsLeft < 0) {
                        repeatsLeft = 8;
                        setToadStage(0);
                        break;
                    }

                    spawnEnemy();
                }
                break;

            case 15:
                updateBlink();
                int ew = toadSheet.frameWidth(3);
                int eh = toadSheet.frameHeight(3) << 1;
                addEffect(2, bossPos[0] + randomInRange(-ew, ew), bossPos[1] + randomInRange(0, eh), 0);

                if (elapsed > 5000) {
                    blink = true;
                    completeLevel();
                }
                break;
        }

        // Stage 15 leaves the part positions where they were.
        if (stage != 15) layoutToad();
    }

    private static void setToadStage(int newStage) {
        stage = newStage;
        resetMotion();
        toadTopAnimRunning = true;
        toadMouthSwapped = false;

        switch (stage) {
            case 0:
                bossMoveDuration = 98304;
                bossTargetY = 96;
                bossTargetX = bossPos[0];
                toadMouthFrame = 1;
                toadMouthAnim = toadMouthIdleAnim;
                break;

            case 1:
            case 8:
                diff = 16;
                dir = true;
                bossMoveDuration = 196608;
                bossTargetY = 96;

                if (playerX < bossPos[0]) {
                    bossTargetX = 16;
                    headingRight = false;
                } else {
                    bossTargetX = 432;
                    headingRight = true;
                }
                toadMouthFrame = 1;
                toadMouthAnim = toadMouthIdleAnim;
                break;

            case 2:
                toadTopAnimRunning = false;
                dir = true;
                bossMoveDuration = 32768;
                bossTargetY = bossPos[1];
                bossTargetX = bossPos[0];
                break;

            case 3:
            case 4:
                toadTopAnimRunning = false;
                break;

            case 5:
                dir = true;
                bossMoveDuration = 32768;
                bossTargetY = bossPos[1];
                bossTargetX = bossPos[0];
                break;

            case 9:
                toadTopAnimRunning = false;
                toadLowerDelay = 0;
                toadMouthFrame = 1;
                toadMouthAnim = toadMouthOpenAnim;
                break;

            case 10:
                // No break follows: stage 10 runs on into case 15, so it also sets
                // toadTopAnimRunning to false.
                shakeTimer = 2000;
                shakeAmount = 13;

            case 15:
                toadTopAnimRunning = false;
                break;

            case 13:
                bossTargetY = 64;
                bossTargetX = bossPos[0];
                bossMoveDuration = 500;
                toadMouthFrame = 1;
                toadMouthAnim = toadMouthIdleAnim;
                break;

            case 14:
                // Entering the stage also counts one round (repeatsLeft) and spawns one enemy
                // before the 800 ms ticks begin.
                shaking = true;
                repeatsLeft--;
                spawnEnemy();
                break;
        }

        restoreAnchor();
    }

    public static boolean toadTopAnimRunning;
    public static boolean toadMouthSwapped;
    public static int golemHitsLeft;

    public static int menuState;
    public static final int[] golemShotDamage = {1, 2, 3};


  /** Recomputes the body, head and floor positions for the current stage. */
  private static void layoutToad() {
    recordHistory();
    toadTopX = bossPos[0];
    toadTopY = getHistoryY(9);
    toadNeckX = bossPos[0];
    toadHeadX = bossPos[0];
    toadHeadY = bossPos[1];
    // Gap from the bottom of frame 3 to y 304. Stage 9 closes it over 1000 ms (distance 100 at
    // elapsed 500 adds 50). Stage 11 opens it again over 800 ms and stage 12 over 500 ms.
    int distance = 304 - (bossPos[1] + toadSheet.frameHeight(3));
    switch (stage) {
      case 9:
        toadHeadY += distance * elapsed / 1000;
        break;
      case 10:
      case 15:
        toadHeadY += distance;
        break;
      case 11:
        toadHeadY += distance * (800 - elapsed) / 800;
        break;
      case 12:
        toadHeadY += distance * (500 - elapsed) / 500;
        break;
      default:
        break;
    }
    toadEyesY = toadHeadY;
    int eyeShift = toadSheet.frameHeight(15) + toadSheet.frameHeight(19);
    switch (stage) {
      case 2:
        toadEyesY -= eyeShift * elapsed / 500;
        break;
      case 3:
      case 4:
      case 6:
      case 7:
        toadEyesY -= eyeShift;
        break;
      case 5:
        toadEyesY -= eyeShift * (500 - elapsed) / 500;
        break;
      case 9:
        toadEyesY -= eyeShift * elapsed / 1000;
        break;
      case 11:
        toadEyesY -= eyeShift * (800 - elapsed) / 800;
        break;
      case 12:
        toadEyesY -= eyeShift * (500 - elapsed) / 500;
        break;
      default:
        break;
    }
    toadReachY = bossPos[1] + toadSheet.frameHeight(3);
    int floorDist = 304 - toadReachY;
    switch (stage) {
      case 3:
        // Stage 3 reaches 304 at elapsed 200. Later values overshoot unless the stage changes by
        // then.
        toadReachY += floorDist * elapsed / 200;
        break;
      case 4:
        toadReachY = 304;
        break;
      case 6:
        toadReachY += floorDist * (500 - elapsed) / 500;
        break;
      case 7:
        toadReachY += floorDist * (300 - elapsed) / 300;
        break;
      default:
        break;
    }
    // The body reaches whichever is lower: the floor or the bottom of the lowered part.
    toadHeight = toadReachY - bossPos[1];
    if (toadHeadY + toadSheet.frameHeight(3) - bossPos[1] > toadHeight) {
      toadHeight = toadHeadY + toadSheet.frameHeight(3) - bossPos[1];
    }
    int neckShift = toadSheet.frameHeight(5);
    toadNeckX = toadTopX;
    toadNeckTop = toadTopY + toadSheet.frameHeight(0);
    switch (stage) {
      case 9:
        toadNeckTop -= neckShift * (1000 - elapsed) / 1000;
        break;
      case 11:
        toadNeckTop -= neckShift * elapsed / 800;
        break;
      case 12:
        toadNeckTop -= neckShift * elapsed / 500;
        break;
      default:
        break;
    }
  }

  /** Checks the active objects against the body and applies their hits. */
  private static void checkToadShots() {
    if (stage == 3 || stage == 4 || stage == 6 || stage == 10 || stage == 9 || stage == 11) {
      // Walks the list from the last seven-int entry back to the first. The length must be a
      // multiple of 7, or the offsets fall out of step with the entries.
      int offset = bulletRecords.length;
      int left = bossPos[0] - 13;
      int right = left + 26;
      int top;
      int bottom;
      // In stages 9, 10 and 11 only the lowered part is tested, a 29-pixel band from toadHeadY.
      // Otherwise the whole body is tested, from bossPos[1] down toadHeight pixels.
      if (stage != 10 && stage != 9 && stage != 11) {
        top = bossPos[1];
        bottom = bossPos[1] + toadHeight;
      } else {
        top = toadHeadY;
        bottom = toadHeadY + 29;
      }
      while (true) {
        offset -= BULLET_ENTRY_SIZE;
        if (offset < 0) {
          return;
        }
        if (bulletRecords[offset] != 1) {
          continue;
        }
        computeBulletBox(offset);
        if (bulletLeft <= right && bulletRight >= left && bulletTop <= bottom && bulletBottom >= top) {
          int bulletType = bulletRecords[offset + 1];
          removeBullet(offset, true);
          // Only types 6 to 8 (type / 3 == 2) and type 12 go on; every other hit entry is just
          // removed.
          if (bulletType / 3 != 2 && bulletType != 12) {
            continue;
          }
          hitShakeTimer = 700;
          queueSound(soundIds[2], 1);
          if (stage != 10 && stage != 9 && stage != 11) {
            firstHintDue = false;
            hintDelay = 150000;
            setToadStage(7);
            continue;
          }
          scheduleFlashes(2);
          // Types 6, 7 and 8 cost 1, 2 and 3 through toadShotDamage[type - 6]; type 12 costs 3.
          bossHealth -= bulletType == 12 ? 3 : toadShotDamage[bulletType - 6];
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
          setToadStage(12);
          // Set after the change to stage 12 so the raise resumes at the fraction the lowering had
          // reached. With elapsed 400 in stage 9 the body is 400/1000 down, and remainder 300
          // gives (500-300)/500, the same 0.4. Stage 10 leaves remainder 0, which starts the raise
          // from fully lowered.
          elapsed = remainder;
          secondHintDue = false;
        }
      }
    }
  }

  private static void checkToadRebound() {
    if (!computePlayerBox(1, playerX, playerY)) {
      return;
    }
    if (stage != 10 && stage != 9 && stage != 11 && stage != 12) {
      return;
    }
    int left = bossPos[0] - 13;
    int right = left + 26;
    int top = bossPos[1];
    int bottom = bossPos[1] + toadHeight;
    // Strict comparisons, so touching edges do not count, unlike in checkToadShots.
    if (playerLeft < right && playerRight > left && playerTop < bottom && playerBottom > top) {
      applyEvent(13, 0);
    }
  }

  /** Damages the player on contact with the body or, in the lowered stages, the head. */
  private static void checkToadContact() {
    if (stage == 15) {
      return;
    }
    // The return value is not used; the hit bounds are tested either way.
    computePlayerBox(2, playerX, playerY);
    int left = bossPos[0] - 13;
    int right = left + 26;
    int top = bossPos[1];
    int bottom = bossPos[1] + toadHeight;
    // A body miss is damage-free, except in stages 9 to 12. There the 116-by-14 band at the bottom
    // of the lowered part is tested as well.
    if (playerLeft > right || playerRight < left || playerTop > bottom || playerBottom < top) {
      if (stage != 10 && stage != 9 && stage != 11 && stage != 12) {
        return;
      }
      int headLeft = bossPos[0] - 58;
      int headRight = headLeft + 116;
      int headBottom = toadHeadY + toadSheet.frameHeight(3);
      int headTop = headBottom - 14;
      if (playerLeft > headRight || playerRight < headLeft || playerTop > headBottom || playerBottom < headTop) {
        return;
      }
    }
    // The int product overflows when difficulty is above 655. The second argument is signed by the
    // side of the body that fixedX is on.
    takeDamage(3276800 * difficulty, fixedX - bossPos[0]);
  }

  private static void updateToadEnemies() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] != -1) {
        enemyTimer[i] += elapsedTime;
        stepObject(i);
        enemyFrame[i] = toadEnemyAnim.update(enemyFrame[i], frameDelta);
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

  private static void initWyrm() {
    initBoss(224, 320, 5);
    activeLayer = wyrmIdleAnim;
    activeFrame = 1;
    setWyrmStage(0);
    wyrmShieldCount = 3;
    wyrmShieldFrame = wyrmShieldAnim.firstFrame(wyrmShieldCount - 1);
  }

  private static void drawWyrm() {
    if (blink) {
      return;
    }
    int screenX = bossPos[0] - cameraX;
    int screenY = bossPos[1] - cameraTop;
    // While hitShakeTimer runs, x jitters by -1, 0 and +1 in turn with screenFrameTime.
    int shakeX = hitShakeTimer > 0 ? screenX + screenFrameTime % 3 - 1 : screenX;
    drawSprite(wyrmSheet, 1, screenX, screenY, Graphics.BOTTOM | Graphics.RIGHT);
    // Draws from the second half of the frames: with 8 frames, frame 1 becomes frame 5.
    drawSprite(wyrmSheet, 1 + (wyrmSheet.frameCount >> 1), screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
    activeLayer.draw(activeFrame, wyrmSheet, shakeX, screenY - 8, 0);
    activeLayer.draw(activeFrame, wyrmSheet, shakeX + 1, screenY - 8, 4);
    if (wyrmShieldCount != 0) {
      // Three left shows frame 0 and one left shows frame 2. At zero the shield is not drawn.
      wyrmShieldFrame = wyrmShieldAnim.firstFrame(3 - wyrmShieldCount);
      wyrmShieldAnim.draw(wyrmShieldFrame, wyrmSheet, shakeX, screenY, 0);
    }
    if (stage != 4) {
      for (int i = 0; i < 3; i++) {
        if (enemyKinds[i] != -1) {
          enemyLayer.draw(enemyFrame[i], wyrmSheet, enemyX[i] - cameraX, enemyY[i] - cameraTop, 0);
        }
      }
    }
  }

  private static void releaseWyrm() {
    releaseArrays();
    wyrmSheet = null;
    wyrmIdleAnim = null;
    wyrmHeadUpAnim = null;
    wyrmHeadLiftAnim = null;
    wyrmShieldAnim = null;
    enemyLayer = null;
    activeLayer = null;
  }

  private static void updateWyrm() {
    updateMotion();
    showMessage(getString(143), getString(144));
    if (stage != 4) {
      checkWyrmShots();
      checkCollisions(10, 14, 3276800);
    }
    updateWyrmEnemies();
    activeFrame = activeLayer.update(activeFrame, frameDelta);
    // Only switches once; stage 4 is excluded so the countdown is not restarted.
    if (bossHealth < 0 && stage != 4) {
      setWyrmStage(4);
    }
    switch (stage) {
      case 0:
        break;
      case 1:
        // Waits for the one-shot animation to finish.
        if ((activeFrame & 3) == 0) {
          setWyrmStage(2);
        }
        break;
      case 2:
        // Spawns one enemy every 4800 ms; elapsed is reset so the interval restarts.
        if (elapsed > 4800) {
          elapsed = 0;
          dropWyrmEnemy();
        }
        break;
      case 3:
        // Counts back up at one per 100 ms, returning to stage 0 after 300 ms.
        wyrmShieldCount = elapsed / 100;
        if (wyrmShieldCount >= 3) {
          setWyrmStage(0);
        }
        break;
      case 4:
        updateBlink();
        addEffect(2, bossPos[0] + randomInRange(-wyrmSheet.frameWidth(1), wyrmSheet.frameWidth(1)), bossPos[1] - randomInRange(0, wyrmSheet.frameHeight(1)), 0);
        if (elapsed > 5000) {
          blink = true;
          completeLevel();
        }
        break;
      default:
        break;
    }
  }

  private static void setWyrmStage(int newStage) {
    stage = newStage;
    // Motion is reset before the stage setup and the anchor restored after it; updateWyrm and
    // updateThornBeast depend on both.
    resetMotion();
    switch (stage) {
      case 0:
        wyrmShieldCount = 3;
        break;
      case 1:
        activeLayer = wyrmHeadLiftAnim;
        activeFrame = 1;
        shakeTimer = 2000;
        shakeAmount = 8;
        break;
      case 2:
        activeLayer = wyrmHeadUpAnim;
        activeFrame = 1;
        dropWyrmEnemy();
        break;
      case 3:
        activeLayer = wyrmIdleAnim;
        activeFrame = 1;
        break;
      case 4:
        activeLayer = wyrmIdleAnim;
        activeFrame = 1;
        break;
      default:
        break;
    }
    restoreAnchor();
  }

  private static void checkWyrmShots() {
    int offset = bulletRecords.length;
    while (true) {
      offset -= BULLET_ENTRY_SIZE;
      if (offset < 0) {
        return;
      }
      if (bulletRecords[offset] != 1) {
        continue;
      }
      computeBulletBox(offset);
      if (stage == 0) {
        int right = bossPos[0] + 41;
        // The area's right edge is x+41 (x+26 at one left), and its width shrinks with the count.
        // Three left gives 82 (x-41 to x+41), two gives 66 and one gives 51 (x-25 to x+26).
        // Vertically it spans y-98 to y-70.
        int left = right;
        // The hit area shrinks with the remaining count.
        switch (wyrmShieldCount) {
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
        int areaY = bossPos[1] - 84;
        int areaTop = areaY - 14;
        if (bulletLeft < right && bulletRight > left && bulletTop < areaY + 14 && bulletBottom > areaTop) {
          removeBullet(offset, true);
          int bulletType = bulletRecords[offset + 1];
          // Only types 0 to 2 and 12 lower the count; reaching zero moves to stage 1 instead of
          // boosting.
          if (bulletType / 3 == 0 || bulletType == 12) {
            firstHintDue = false;
            hintDelay = 150000;
            wyrmShieldCount--;
            if (wyrmShieldCount == 0) {
              setWyrmStage(1);
            } else {
              hitShakeTimer = 700;
              queueSound(soundIds[2], 1);
            }
          }
        }
      }
      if (stage == 2) {
        int right = bossPos[0] + 25;
        // A 50 by 36 area from x-25 to x+25 and y-151 to y-115.
        int left = right - 50;
        int areaY = bossPos[1] - 133;
        int areaTop = areaY - 18;
        if (bulletLeft < right && bulletRight > left && bulletTop < areaY + 18 && bulletBottom > areaTop) {
          int bulletType = bulletRecords[offset + 1];
          removeBullet(offset, true);
          if (bulletType / 3 != 0 && bulletType != 12) {
            continue;
          }
          secondHintDue = false;
          // Types 0, 1 and 2 cost 1, 2 and 3 through wyrmShotDamage; type 12 costs 3.
          bossHealth -= bulletType == 12 ? 3 : wyrmShotDamage[bulletType];
          setWyrmStage(3);
          hitShakeTimer = 700;
          scheduleFlashes(2);
          queueSound(soundIds[2], 1);
          secondHintDue = false;
        }
      }
    }
  }

  private static void updateWyrmEnemies() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] != -1) {
        enemyTimer[i] += unclampedTime;
        stepObject(i);
        enemyFrame[i] = enemyLayer.update(enemyFrame[i], frameDelta);
        switch (enemyKinds[i]) {
          case 0:
            // Freed once its top edge has passed below clipBottom or its timer runs out.
            if (enemyY[i] - wyrmSheet.frameHeight(0) > clipBottom || enemyTimer[i] > enemyLimit[i]) {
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
  private static void dropWyrmEnemy() {
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == -1) {
        enemyKinds[i] = 0;
        enemyX[i] = playerX;
        enemyY[i] = cameraTop;
        endX[i] = enemyX[i];
        // The target is twice clipBottom, so the enemy falls past the view bottom rather than
        // stopping there.
        endY[i] = clipBottom << 1;
        enemyLimit[i] = 367000;
        resetObject(i);
        return;
      }
    }
  }

  private static void initThornBeast() {
    // -1 matches no spot, so the first pick in setThornBeastStage is unrestricted.
    lastSpot = -1;
    initBoss(0, 0, 5);
    setThornBeastStage(0);
    thornBeastAnim = thornBeastClosedAnim;
    thornBeastFrame = 1;
    thornBeastEnemyFrame = 1;
    repeatsLeft = 3;
    secondHintDue = false;
  }

  private static void drawThornBeast() {
    if (blink) {
      return;
    }
    int screenX = bossPos[0] - cameraX;
    int screenY = bossPos[1] - cameraTop;
    int shakeX = hitShakeTimer > 0 ? screenX + screenFrameTime % 3 - 1 : screenX;
    // Kind 0 is drawn before the boss and kind 2 after, so they sit below and above it.
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == 0) {
        risingEnemyAnim.draw(thornBeastEnemyFrame, thornBeastSheet, enemyX[i] - cameraX, enemyY[i] - cameraTop + 2, 0);
      }
    }
    if (stage != 0) {
      thornBeastAnim.draw(thornBeastFrame, thornBeastSheet, shakeX, screenY, 0);
      thornBeastAnim.draw(thornBeastFrame, thornBeastSheet, shakeX + 1, screenY, 4);
    }
    for (int i = 0; i < 3; i++) {
      if (enemyKinds[i] == 2) {
        fallingEnemyAnim.draw(thornBeastEnemyFrame, thornBeastSheet, enemyX[i] - cameraX, enemyY[i] - cameraTop + 2, 0);
      }
    }
  }

  private static void releaseThornBeast() {
    releaseArrays();
    thornBeastSheet = null;
    thornBeastClosedAnim = null;
    thornBeastOpenAnim = null;
    thornBeastAnim = null;
    risingEnemyAnim = null;
    fallingEnemyAnim = null;
  }

  private static void updateThornBeast() {
    updateMotion();
    showMessage(getString(193), null);
    if (bossHealth < 0 && stage != 5) {
      setThornBeastStage(5);
    }
    updateThornBeastEnemies();
    if (stage != 5) {
      checkThornBeastHit();
      checkThornBeastContact();
      checkCollisions(20, 16, 1638400);
    }
    thornBeastFrame = thornBeastAnim.update(thornBeastFrame, frameDelta);
    thornBeastEnemyFrame = risingEnemyAnim.update(thornBeastEnemyFrame, frameDelta);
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
            setThornBeastStage(1);
          }
        }
        break;
      case 1:
        if (elapsed > 2000) {
          setThornBeastStage(2);
        }
        break;
      case 2:
        if ((thornBeastFrame & 3) == 0) {
          setThornBeastStage(3);
        }
        break;
      case 3:
        // With the one spawned by setThornBeastStage(3), three objects come 500 ms apart. Stage 4
        // follows 2500 ms after the last.
        if (elapsed > 500 && repeatsLeft > 0) {
          elapsed = 0;
          repeatsLeft--;
          spawnObject();
        }
        if (repeatsLeft == 0 && elapsed > 2500) {
          setThornBeastStage(4);
        }
        break;
      case 4:
        if ((thornBeastFrame & 3) == 0) {
          setThornBeastStage(0);
        }
        break;
      case 5:
        updateBlink();
        addEffect(2, bossPos[0] + randomInRange(-thornBeastSheet.frameWidth(2), thornBeastSheet.frameWidth(2)), bossPos[1] - randomInRange(0, thornBeastSheet.frameHeight(2)), 0);
        if (elapsed > 5000) {
          blink = true;
          completeLevel();
        }
        break;
      default:
        break;
    }
  }

  private static void setThornBeastStage(int newStage) {
    stage = newStage;
    resetMotion();
    switch (stage) {
      case 1: {
        // Pick a spot other than the previous one.
        int spot = randomInRange(0, spotCount - 1);
        if (lastSpot == spot) {
          spot = (spot + 1) % spotCount;
        }
        lastSpot = spot;
        // spotCoords holds an x, y pair per spot, so spot n is at 2n and 2n+1.
        bossPos[0] = spotCoords[spot << 1];
        bossPos[1] = spotCoords[(spot << 1) + 1];
        thornBeastAnim = thornBeastClosedAnim;
        thornBeastFrame = 1;
        break;
      }
      case 2:
        thornBeastAnim = thornBeastOpenAnim;
        thornBeastFrame = 1;
        break;
      case 3:
        repeatsLeft = 2;
        spawnObject();
        break;
      case 4:
        thornBeastAnim = thornBeastOpenAnim;
        thornBeastFrame = thornBeastAnim.frameCount();
        break;
      default:
        break;
    }
    restoreAnchor();
  }

  private static void checkThornBeastHit() {
    if (!computePlayerBox(1, playerX, playerY)) {
      // Leaving region 1 clears the latch, so each press can score at most once.
      attackLatched = false;
      return;
    }
    if (stage != 3) {
      return;
    }
    if (attackLatched) {
      return;
    }
    int left = bossPos[0] - 36;
    int top = bossPos[1] - 130;
    if (playerLeft < left + 72 && playerRight > left && playerTop < bossPos[1] && playerBottom > top) {
      attackLatched = true;
      bossHealth--;
      hitShakeTimer = 700;
      scheduleFlashes(2);
      queueSound(soundIds[2], 1);
      applyEvent(13, 0);
      // A negative coin count leaves the stage at 3; updateThornBeast then switches to stage 5.
      if (bossHealth >= 0) {
        setThornBeastStage(4);
      }
      firstHintDue = false;
      hintDelay = 150000;
    }
  }

  private static void checkThornBeastContact() {
    if (stage != 2) {
      return;
    }
    computePlayerBox(2, playerX, playerY);
    int left = bossPos[0] - 36;
    int top = bossPos[1] - 130;
    // Same 72 by 130 area above the body as checkThornBeastHit, but edges count as touching here.
    if (playerLeft <= left + 72 && playerRight >= left && playerTop <= bossPos[1] && playerBottom >= top) {
      takeDamage(3276800 * difficulty, fixedX - bossPos[0]);
    }
  }

    public static int blinkTicks;
    public static int swayDir;

    private static void updateThornBeastEnemies() {
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] == -1) continue;
            enemyTimer[i] += elapsedTime;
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
                        enemyX[i] = randomInRange(32, tileLayerWidth - 32);
                        endX[i] = enemyX[i];
                        enemyLimit[i] = 262144;
                        // Must read the old endY before the next line replaces it. The fall then
                        // runs from there to tileLayerHeight << 1 with no horizontal move, since
                        // endX equals the new x.
                        enemyY[i] = endY[i];
                        endY[i] = tileLayerHeight << 1;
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
     * Uses only the first free slot. With all three slots busy, nothing changes, shakeTimer
     * included. The object starts 101 above the boss and rises straight to y = -2 over 32768.
     */
    private static void spawnObject() {
        for (int i = 0; i < 3; i++) {
            if (enemyKinds[i] != -1) continue;
            shakeTimer = 2000;
            shakeAmount = 12;
            enemyKinds[i] = 0;
            enemyX[i] = bossPos[0];
            enemyY[i] = bossPos[1] - 101;
            endX[i] = enemyX[i];
            endY[i] = -2;
            enemyLimit[i] = 32768;
            resetObject(i);
            break;
        }
    }

    private static void initBoss(int x, int y, int initialHealth) {
        bossPos = new int[2];
        bossPos[0] = x;
        bossPos[1] = y;
        attackLatched = false;
        elapsed = 0;
        histX = new int[40];
        histY = new int[40];
        for (int i = 0; i < 40; i++) {
            histX[i] = 0;
            histY[i] = 0;
        }
        histIndex = 0;
        blink = false;
        shaking = false;
        blinkTicks = 0;
        swayDir = 1;
        swayTimer = 0;
        swayOffset = 0;
        shakeTimer = 0;
        attackLatched = false;
        enemyKinds = new int[3];
        enemyX = new int[3];
        enemyY = new int[3];
        enemyStartX = new int[3];
        enemyStartY = new int[3];
        endX = new int[3];
        endY = new int[3];
        enemyFrame = new int[3];
        enemyTimer = new int[3];
        enemyLimit = new int[3];
        for (int i = 0; i < 3; i++) {
            enemyKinds[i] = -1;
            enemyFrame[i] = 1;
        }
        if (spotCount > 0) {
            // Holds x,y pairs for at most spotCount 'G' sprites. More 'G' entries than spotCount
            // would overrun the array. The reverse scan stores pairs in descending sprite index.
            spotCoords = new int[spotCount << 1];
            int k = 0;
            // collect the coordinates of every 'G' sprite
            for (int i = spriteTypes.length; --i >= 0;) {
                if (spriteTypes[i] == 'G') {
                    spotCoords[k++] = spriteCoords[i << 1];
                    spotCoords[k++] = spriteCoords[(i << 1) + 1];
                }
            }
        }
        bossHealth = initialHealth;
        if (difficulty == 2) {
            // Difficulty 2 adds half the starting health, e.g. 10 becomes 15.
            bossHealth += initialHealth >> 1;
        }
    }

    /**
     * After this, the game-state methods need initBoss again before use.
     */
    private static void releaseArrays() {
        bossPos = null;
        histX = null;
        histY = null;
        enemyKinds = null;
        enemyX = null;
        enemyY = null;
        enemyStartX = null;
        enemyStartY = null;
        endX = null;
        endY = null;
        enemyFrame = null;
        enemyTimer = null;
        enemyLimit = null;
        spotCoords = null;
    }

    private static void updateMotion() {
        bossMoveTime += elapsedTime;
        elapsed += frameDelta;
        hitShakeTimer -= frameDelta;
        hintDelay -= frameDelta;
        if (!shaking) {
            interpolatePosition();
        } else {
            // Shake: screenFrameTime % 3 - 1 adds -1, 0 or +1 to the anchor for non-negative frame
            // counts.
            bossPos[0] = anchorX + screenFrameTime % 3 - 1;
        }
        if (swaying) {
            swayTimer += elapsedTime;
            // swayTimer wraps at 65536 and flips direction, giving a back-and-forth cycle.
            if (swayTimer > 65536) {
                swayTimer = 0;
                swayDir = -swayDir;
            }
            long progress = computeScale(swayTimer, 65536L);
            // The product is shifted down 32 bits: 16 for the shift applied to swayAmplitude and 16
            // for the 16.16 scale. Example: swayAmplitude 20 with l = 32768 gives 10.
            swayOffset = (int)(((long)swayAmplitude << 16) * progress >> 16 >> 16);
            // Mirrors the offset on the way back, so the sway swings between 0 and swayAmplitude
            // instead of jumping back to 0 when swayDir flips.
            if (swayDir < 0) swayOffset = swayAmplitude - swayOffset;
            anchorY = anchorBaseY + swayOffset;
            bossTargetY = bossTargetBaseY + swayOffset;
        }
    }

    private static void resetMotion() {
        elapsed = 0;
        bossMoveDuration = 0;
        swaying = false;
        shaking = false;
    }

    /**
     * Must run after resetAnchor. Rebasing by the current swayOffset makes the next updateMotion
     * give the same anchorY and bossTargetY, so the sway does not jump.
     */
    private static void restoreAnchor() {
        resetAnchor();
        if (swaying) {
            anchorBaseY = anchorY - swayOffset;
            bossTargetBaseY = bossTargetY - swayOffset;
        }
    }

    private static void resetAnchor() {
        bossMoveTime = 0;
        anchorX = bossPos[0];
        anchorY = bossPos[1];
    }

    private static void interpolatePosition() {
        // When bossMoveDuration is 0 (after resetMotion), this always takes the else branch and the
        // anchor just follows the boss.
        if (bossMoveTime < bossMoveDuration) {
            // 16.16 fixed-point interpolation towards the target
            long progress = computeScale(bossMoveTime, bossMoveDuration);
            bossPos[0] = anchorX + (int)(((long)bossTargetX - anchorX << 16) * progress >> 16 >> 16);
            bossPos[1] = anchorY + (int)(((long)bossTargetY - anchorY << 16) * progress >> 16 >> 16);
        } else {
            anchorX = bossPos[0];
            anchorY = bossPos[1];
        }
    }

    private static void updateBlink() {
        if (elapsed > 2000) {
            blinkTicks++;
            // Blink period by elapsed time: 8 frames for 2001–3000, 5 for 3001–4000 and 2 for
            // 4001–5000. Since 3x+2 is never 0, the modulo below cannot divide by zero. From 6000
            // on, i is negative and blink stays true.
            int period = 3 * (5 * (5000 - elapsed) / 5000) + 2;
            // Blink is on for the second half of each period, e.g. frames 4–7 of every 8.
            blink = (blinkTicks % period >= period >> 1);
        }
    }

    /**
     * Keeps a 40-slot ring of trail offsets. Each step's movement is stored as last minus current,
     * clamped to ±1 in x and ±2 in y. The newest slot holds only this step, and the other 39 slots
     * add it too, so every slot holds the summed offset back to where the boss was when that
     * slot was written.
     */
    private static void recordHistory() {
        int stepX = 0;
        int stepY = 0;
        if ((stepX = (lastBossX - bossPos[0])) > 1) stepX = 1;
        if (stepX < -1) stepX = -1;
        if ((stepY = (lastBossY - bossPos[1])) > 2) stepY = 2;
        if (stepY < -2) stepY = -2;
        histIndex = (histIndex + 1) % 40;
        histX[histIndex] = stepX;
        histY[histIndex] = stepY;
        for (int j = 1; j < 40; j++) {
            int k = (histIndex + j) % 40;
            histX[k] += stepX;
            histY[k] += stepY;
        }
        lastBossX = bossPos[0];
        lastBossY = bossPos[1];
    }

    /**
     * Delay 0 gives the newest slot and 1 the one before it. The +40 keeps the index non-negative
     * for delays up to 40, and delays of 40 or more wrap round. Example: two steps of +3 in x each
     * clamp to -1, so getHistoryX(1) is bossPos[0] - 2, not - 6.
     */
    private static int getHistoryX(final int delay) {
        final int i = ((histIndex + 40) - delay) % 40;
        return bossPos[0] + histX[i];
    }

    private static int getHistoryY(final int delay) {
        final int i = ((histIndex + 40) - delay) % 40;
        return bossPos[1] + histY[i];
    }

    private static void checkCollisions(final int width, int height, int damage) {
        // Runs before the hit box fields are compared below.
        computePlayerBox(2, playerX, playerY);
        int halfWidth = width >> 1;
        for (int k = 0; k < 3; k++) {
            if (enemyKinds[k] == -1) continue;
            int left = enemyX[k] - halfWidth;
            int right = left + width;
            int top = enemyY[k] - height;
            // The enemy box is centred on enemyX and reaches height upward from enemyY. Strict
            // comparisons mean boxes that only touch do not hit. With an odd width, e.g. 7, the
            // box spans x-3 to x+4.
            if (playerLeft < right && playerRight > left && playerTop < enemyY[k] && playerBottom > top) {
                // Damage scales with difficulty, so difficulty 0 deals 0.
                takeDamage(damage * difficulty, fixedX - enemyX[k]);
            }
        }
    }

    private static void resetObject(int index) {
        enemyTimer[index] = 0;
        enemyStartX[index] = enemyX[index];
        enemyStartY[index] = enemyY[index];
    }

    private static void stepObject(int index) {
        if (enemyTimer[index] < enemyLimit[index]) {
            long progress = computeScale(enemyTimer[index], enemyLimit[index]);
            enemyX[index] = enemyStartX[index] + (int)(((long)endX[index] - enemyStartX[index] << 16) * progress >> 16 >> 16);
            enemyY[index] = enemyStartY[index] + (int)(((long)endY[index] - enemyStartY[index] << 16) * progress >> 16 >> 16);
        } else {
            enemyStartX[index] = enemyX[index];
            enemyStartY[index] = enemyY[index];
        }
    }

    private static void scheduleFlashes(int count) {
        for (int j = 0; j < count; j++) {
            // Timers start 200 apart: 0, 200, 400 and so on. A count of 0 adds none.
            addFlash(j * 200);
        }
    }

    private static void showMessage(final String firstHint, final String secondHint) {
        // Shows at most once per 60000 of hintDelay, which updateMotion counts down, and only
        // while firstHintDue or secondHintDue is set.
        if (hintDelay < 0 && (firstHintDue || secondHintDue)) {
            nextScreen = 8;
            messageReturnScreen = 0;
            hintDelay = 60000;
            messageText = firstHintDue ? firstHint : secondHint;
        }
    }

    private static void enterStoryScreen() {
        speakerNames = new String[]{getString(27), getString(28), getString(26), getString(19), getString(25), getString(29)};

        // per image frame: background colour, alignment, label index, label colour
        portraitStyles = new int[]{
            -7838004, 1, 0, -7838004,
            -7838004, 0, 1, -7838004,
            -17664, 1, 2, -17664,
            -5596690, 1, 3, -5596690,
            -10031429, 1, 4, -10031429,
            -6715154, 1, 5, -6715154,
            -7838004, 2, -1, -16777216
        };

        // per page: image set, frame, text
        storyPages = new int[]{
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
            // Loads only the image sets used by the pages from storyFirstPage to storyFirstPage +
            // storyPageCount - 1, each at most once.
            for (int k = storyFirstPage; k < storyFirstPage + storyPageCount; k++) {
                switch (storyPages[k * 3 + 0]) {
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

        storyPage = 0;
        // Needs the image sets loaded above, since it reads their frame heights.
        showStoryPage();
        Engine.addSoftKey(3);
        lastPageReached = false;
    }

    private static void showStoryPage() {
        setViewport(0);
        clearPageData();
        String[] lines = null;
        int entry = (storyFirstPage + storyPage) * 3;
        int textWidth = screenWidth - 30;

        switch (storyPages[entry + 2]) {
            case 0 -> {
                lines = wrapText(getString(34), textWidth);
            }
            case 1 -> {
                lines = wrapText(getString(30), textWidth);
            }
            case 2 -> {
                lines = wrapText(getString(31), textWidth);
            }
            case 3 -> {
                lines = wrapText(getString(35), textWidth);
            }
            case 4 -> {
                lines = wrapText(getString(32) + " " + getString(33), textWidth);
            }
            case 5 -> {
                String str = getString(36).replace('%', indexToChar(5));
                lines = wrapText(str, textWidth);
            }
            case 6 -> {
                lines = wrapText(getString(37), textWidth);
            }
            case 7 -> {
                String str = getString(38).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, textWidth);
            }
            case 8 -> {
                lines = wrapText(getString(39), textWidth);
            }
            case 9 -> {
                lines = wrapText(getString(41), textWidth);
            }
            case 10 -> {
                lines = wrapText(getString(40), textWidth);
            }
            case 11 -> {
                String str = getString(42).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, textWidth);
            }
            case 12 -> {
                lines = wrapText(getString(44), textWidth);
            }
            case 13 -> {
                lines = wrapText(getString(43), textWidth);
            }
            case 14 -> {
                String str = getString(47).replace('%', indexToChar(11)).replace('@', indexToChar(10));
                lines = wrapText(str, textWidth);
            }
            case 15 -> {
                lines = wrapText(getString(46), textWidth);
            }
            case 16 -> {
                lines = wrapText(getString(48), textWidth);
            }
            case 17 -> {
                lines = wrapText(getString(45), textWidth);
            }
            case 18 -> {
                lines = wrapText(getString(23), textWidth);
            }
            case 19 -> {
                lines = wrapText(getString(20), textWidth);
            }
            case 20 -> {
                lines = wrapText(getString(21), textWidth);
            }
            case 21 -> {
                lines = wrapText(getString(22), textWidth);
            }
            case 22 -> {
                // completion percentage from the collected upgrades
                int powerLevels = 0;
                for (int m = 5; m <= 9; m++) {
                    // Sums five 2-bit fields, bits 10 to 19 of bonusBits, each 0 to 3.
                    powerLevels += bonusBits >>> (m << 1) & 3;
                }
                // Each full 6553600 above 19660800 counts as one, e.g. 26214400 gives 1.
                int upgrades = (maxFuel - 19660800) / 6553600 + (maxHealth - 19660800) / 6553600;
                int extra = ((unlockedAreas & 0x4000) != 0) ? 3 : 0;
                // Example: powerLevels = 2, one upgrade and bit 0x4000 set gives 6 + 1 + 3 + 62 =
                // 72%.
                lines = wrapText(getString(24) + " " + (powerLevels * 3 + upgrades + extra + 62) + "%", textWidth);
            }
        }
        int align = Graphics.TOP | Graphics.LEFT;
        int imageHeight = imageSets[storyPages[entry + 0]].frameHeight(storyPages[entry + 1]);
        // The text starts below the header image plus 70 pixels. It moves down a line when a label
        // is drawn, or up 32 when there is none.
        int textTop = imageHeight + 64 + 4 + 2;
        int style = 4 * (storyPages[entry + 0] * 3 + storyPages[entry + 1]);
        if (portraitStyles[style + 2] != -1) {
            textTop += lineHeight;
        } else {
            align = Graphics.HCENTER | Graphics.VCENTER;
            textTop -= 32;
        }
        int[] cmds = new int[lines.length * 2];
        for (int j2 = 0; j2 < lines.length; j2++) {
            cmds[j2 << 1] = 0;
            cmds[(j2 << 1) + 1] = j2;
        }

        // The x of 15 with a width of screenWidth - 30 leaves a 15-pixel margin on each side.
        showTextMenu(lines, cmds, null, 15, textTop, textWidth, screenHeight - textTop, 1, -1, 0, 0, 0, 0, align);
    }

    private static void updateStoryScreen() {
        // lastPageReached makes the soft-key switch happen only once, when the last page's text is
        // exhausted.
        if (!lastPageReached && !hasMoreLines() && storyPage + 1 == storyPageCount) {
            lastPageReached = true;
            Engine.clearSoftKeys();
            Engine.addSoftKey(0);
        }
        if (Engine.softKeyCommand == 3 || Engine.softKeyCommand == 0 || (Engine.keyStates & 0x20040) != 0) {
            // Turns the page only when the current text has no more lines. Otherwise it lays out
            // the next portion of the same page.
            if (!hasMoreLines()) {
                if (storyPage + 1 == storyPageCount) {
                    // The last page leaves to screen 14 when storyFirstPage is 18, otherwise to
                    // screen 21.
                    if (storyFirstPage == 18) {
                        nextScreen = 14;
                    } else {
                        nextScreen = 21;
                    }
                } else {
                    storyPage++;
                    showStoryPage();
                }
            } else {
                layoutPage();
            }
        }
    }

    private static void paintStoryScreen() {
        fillViewport(0, -13430426);
        int entry = (storyFirstPage + storyPage) * 3;
        int style = 4 * (storyPages[entry + 0] * 3 + storyPages[entry + 1]);
        int imageHeight = imageSets[storyPages[entry + 0]].frameHeight(storyPages[entry + 1]);
        Engine.graphics.setColor(-154);
        Engine.graphics.fillRect(0, 32, screenWidth, 2);
        Engine.graphics.setColor(portraitStyles[style + 0]);
        Engine.graphics.fillRect(0, 35, screenWidth, imageHeight);
        if (portraitStyles[style + 1] == 0)
            drawSprite(imageSets[storyPages[entry + 0]], storyPages[entry + 1], 0, 35, Graphics.TOP | Graphics.LEFT);
        else if (portraitStyles[style + 1] == 1)
            drawSprite(imageSets[storyPages[entry + 0]], storyPages[entry + 1], screenWidth, 35, Graphics.TOP | Graphics.RIGHT);
        else
            drawSprite(imageSets[storyPages[entry + 0]], storyPages[entry + 1], screenWidth >> 1, 35, Graphics.TOP | Graphics.HCENTER);
        int y = 35 + (imageHeight + 1);
        Engine.graphics.setColor(-154);
        Engine.graphics.fillRect(0, y, screenWidth, 2);
        y += 34;
        if (portraitStyles[style + 2] != -1) {
            Engine.graphics.setColor(portraitStyles[style + 3]);
            drawTextWithShadow(speakerNames[portraitStyles[style + 2]], 0, 0, screenWidth >> 4, y, Graphics.TOP | Graphics.LEFT);
        }
        drawPageText();
    }

    /**
     * After this, showStoryPage and paintStoryScreen need enterStoryScreen to run first.
     */
    private static void exitStoryScreen() {
        clearPageData();
        for (int j = 0; j < imageSets.length; j++) {
            imageSets[j] = null;
        }
        imageSets = null;
        storyPages = null;
        portraitStyles = null;
        speakerNames = null;
    }

    private static void enterAboutScreen() {
        setViewport(0);
        String[] lines;
        int[] commands;
        String version = BaseMidlet.midlet.getAppProperty("MIDlet-Version");
        String vendor = BaseMidlet.midlet.getAppProperty("MIDlet-Vendor");
        // The longer layout is used only when both application properties exist. Each command pair
        // refers to a line by its index.
        if (version != null && vendor != null) {
            lines = new String[]{
                getString(67), getString(69), getString(70),
                getString(71) + " " + BaseMidlet.midlet.getAppProperty("MIDlet-Version") + '\n', getString(72), getString(73),
                "\n" + getString(74) + "\n",
                getString(75),
                BaseMidlet.midlet.getAppProperty("MIDlet-Vendor") + '.' + '\n' + getString(76),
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
        
        showTextMenu(lines, commands, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 0, -1, -8926, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        if (previousScreen == 18) Engine.addSoftKey(1);
        // Sounds are loaded here only once per saved game, because hasSavedGame is cleared
        // afterwards.
        if (previousScreen != 18 && hasSavedGame) {
            loadSounds();
            queueSound(soundIds[3], -1);
            hasSavedGame = false;
        }
    }

    private static void updateAboutScreen() {
        if (!hasMoreLines()) nextScreen = 18;

        if ((Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0)) nextScreen = 18;  
    }

    private static void paintAboutScreen() {
        if (nextScreen < 0) {
            drawBackground();
            drawPageText();
        }
    }

    private static void exitAboutScreen() {
        clearPageData();
    }

    private static void showTextMenu(final String[] texts, int[] commands, 
        final SpriteSheet image, final int x, final int y, final int width, 
        final int height, final int style, final int firstColor, 
        final int secondColor, final int thirdColor, final int shadow, 
        final int shadowColor, final int align) {
        
        panelFramed = menusFramed;
        currentHeader = null;

        colorTable = new int[3];
        colorTable[0] = firstColor;
        colorTable[1] = secondColor;
        colorTable[2] = thirdColor;

        pageAlign = align;
        textEffect = shadow;
        textEffectColor = shadowColor;
        commandOffset = 0;
        pageTime = 0;
        pageSlotCounts = new int[30];
        pageLeft = x;
        pageTop = y;
        pageWidth = width;
        pageHeight = height;

        // With no commands given, each text gets the pair (0, index).
        if (commands == null) {
            commands = new int[texts.length * 2];
            for (int k = 0; k < texts.length; k++) {
                commands[k * 2] = 0;
                commands[k * 2 + 1] = k;
            }
        }
        commandCodes = commands;

        pageImages = image;
        menuTexts = texts;
        pageLines = new String[texts.length][];
        pagingStyle = style;
        pageIndex = 0;
        // Runs last because it reads every field set above.
        layoutPage();
        loadPanelSprites();
    }

	
	/**
	 * Draws the current page of text: header, text blocks, images and split
	 * halves of blocks that were too high for one page.
	 */
	private static void drawPageText() {
		int i = 0;
		boolean hasColor = false;
		int overrideColor = 0;
		int y = pageTop;
		int x = pageLeft;
		if (currentHeader != null) {
			Engine.graphics.setColor(colorTable[2]);
			drawMenuText(pageTop, currentHeader, colorTable[2], 1, -10074949);
			y += measureBlockHeight(currentHeader);
		}
		setFontStyle(pageFontStyle);
		if ((pageAlign & 1) != 0) {
			// pageWidth is the width the page text is wrapped to, so half of it centers the text
			// and all of it right-aligns it.
			x += pageWidth >> 1;
		}
		if ((pageAlign & 8) != 0) {
			x += pageWidth;
		}
		if ((pageAlign & 2) != 0) {
			// Shift binds looser than minus: with pageHeight 100 and pageContentHeight 60 this adds
			// 20.
			y += pageHeight - pageContentHeight >> 1;
		}
		if ((pageAlign & 0x20) != 0) {
			y += pageHeight - pageContentHeight;
		}
		// Keeps only the horizontal anchor bits (Graphics.HCENTER 1, LEFT 4, RIGHT 8) and forces
		// TOP 16; vertical centering (2) and bottom (0x20) are done above by moving y with the
		// spare height.
		int anchor = pageAlign & 0xd | 0x10;
		// Walks only the slots of the current page, as counted by layoutPage.
		for (; i < pageSlotCounts[pageIndex]; i += 2) {
			switch (commandCodes[commandOffset + i]) {
				case 0: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[0]);
					int text = commandCodes[commandOffset + i + 1];
					drawLines(pageLines[text], textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * pageLines[text].length;
					break;
				}
				case 1: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[1]);
					int text = commandCodes[commandOffset + i + 1];
					drawLines(pageLines[text], textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * pageLines[text].length;
					break;
				}
				case 3:
					// color override for the following text
					hasColor = true;
					overrideColor = commandCodes[commandOffset + i + 1];
					break;
				case 7:
					drawSprite(pageImages, commandCodes[commandOffset + i + 1], x, y, anchor);
					y += pageImages.frameHeight(commandCodes[commandOffset + i + 1]);
					break;
				case 11:
				case 12: {
					Engine.graphics.setColor(hasColor ? overrideColor : colorTable[0]);
					String[] column = firstHalf;
					if (commandCodes[commandOffset + i] == 12) {
						column = secondHalf;
					}
					drawLines(column, textEffect, textEffectColor, x, y, anchor);
					y += lineHeight * firstHalf.length;
				}
				// falls through: these commands take a single slot
				case 9:
					i--;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Returns true if there is still text which isn't shown
	 */
	private static boolean hasMoreLines() {
		// pageTime collects frame time since the page was laid out; layoutPage resets it.
		pageTime += frameDelta;
		
		// In style 0 the check is whether the page just laid out has content; other styles check
		// whether anything lies past the page shown.
		if (pagingStyle == 0) {
			// pages turn by themselves after a while
			if (pageTime > 5000) {
				layoutPage();
			}
			if (commandOffset < commandCodes.length) {
				return true;
			}
			return false;
		}
		if (commandOffset + pageSlotCounts[pageIndex] < commandCodes.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prepares the next auto-wrapped page of text for display: finds how many
	 * commands fit on the page. A text block that is higher than the page is
	 * split into two halves.
	 */
	private static void layoutPage() {
		pageTime = 0;
		// pageSlotCounts[pageIndex] holds the slot count of the page shown, so the array needs an
		// entry for every page laid out.
		commandOffset += pageSlotCounts[pageIndex];
		pageIndex++;
		
		int slot = commandOffset;
		int pageEnd = commandOffset;
		int usedHeight = 0;
		if (currentHeader != null && slot < commandCodes.length
				&& commandCodes[slot] != 2) {
			usedHeight = measureBlockHeight(currentHeader);
		}
		
		int vpHeight = pageHeight - usedHeight;
		boolean done = false;
		int blocks = 0;
		
		while (!done && usedHeight < pageHeight && slot < commandCodes.length) {
			// whether the page may end after this command
			boolean goodPage = true;
			boolean isTextBlock = false;
			switch (commandCodes[slot]) {
				case 0:
					isTextBlock = true;
					break;
				
				case 1:
					// Type 1 text may not end a page, so it stays with whatever follows it.
					goodPage = false;
					isTextBlock = true;
					break;
				
				case 2:
					// header: starts a new page unless it is the first command
					if (slot != commandOffset) {
						done = true;
					} else {
						int headerText = commandCodes[slot + 1];
						currentHeader = wrapText(menuTexts[headerText], pageWidth);
						usedHeight += measureBlockHeight(currentHeader);
						vpHeight = pageHeight - usedHeight;
					}
					goodPage = false;
					break;
				
				case 7:
					// image - we know its height from its source
					usedHeight += pageImages.frameHeight(commandCodes[slot + 1]);
					// falls through
				default:
					goodPage = false;
					break;
				
				case 11:
					usedHeight += lineHeight * firstHalf.length;
					// 11 and 12 take one slot, so stepping back one before the += 2 moves on by
					// one: 11 at slot p leads to 12 at p+1 and then on to p+2.
					slot--;
					blocks++;
					break;
				
				case 12:
					usedHeight += lineHeight * secondHalf.length;
					slot--;
					// The second half always ends the page, so the two halves land on different
					// pages.
					done = true;
					blocks++;
					break;
			}
			if (isTextBlock) {
				int text = commandCodes[slot + 1];
				String[] half;
				if (textsPreWrapped) {
					pageLines[text] = new String[1];
					pageLines[text][0] = menuTexts[text];
				} else {
					pageLines[text] = wrapText(menuTexts[text], pageWidth);
				}
				// Find height of current block of text
				int blockHeight = lineHeight * pageLines[text].length;
				if (blockHeight >= vpHeight) {
					// The block of text doesn't fit: split it into two halves
					commandCodes[slot] = 11;
					commandCodes[slot + 1] = 12;
					// The second half takes the odd line, e.g. 7 lines give 3 lines in firstHalf
					// and 4 in secondHalf.
					int firstHalfLength = pageLines[text].length / 2;
					firstHalf = new String[firstHalfLength];
					secondHalf = new String[pageLines[text].length - firstHalfLength];
					for (int k = 0; k < pageLines[text].length; k++) {
						half = k < firstHalfLength ? firstHalf : secondHalf;
						half[k < firstHalfLength ? k : k - firstHalfLength] = pageLines[text][k];
					}
					// Stepping back two cancels the += 2 below, so the next pass reads the 11 just
					// written at the same slot.
					slot -= 2;
					blockHeight = 0;
				} else {
					blocks++;
				}
				usedHeight += blockHeight;
			}
			slot += 2;
			// a following 9 keeps this command on the page with the next one
			if (slot < commandCodes.length && commandCodes[slot] == 9) {
				goodPage = false;
				slot++;
			}
			// The end of the command list is always a valid page break.
			if (slot == commandCodes.length) {
				goodPage = true;
			}
			// A break is taken where the content fits, or where only one block or half is on the
			// page so far, so a lone block taller than the page still gets a page of its own.
			if (goodPage && (usedHeight < pageHeight || blocks == 1)) {
				pageEnd = slot;
				pageContentHeight = usedHeight;
			}
		}
		// Stores how many command slots this page uses; if no break was taken it is 0 and the next
		// call starts again from the same offset.
		pageSlotCounts[pageIndex] = pageEnd - commandOffset;
	}
	
	private static void clearPageData() {
		pageLines = null;
		currentHeader = null;
		
		menuTexts = null;
		commandCodes = null;
		pageSlotCounts = null;
		
		pageImages = null;
		colorTable = null;
		textsPreWrapped = false;
		
		releasePanelSprites();
		firstHalf = null;
		secondHalf = null;
	}
	
	private static void showNotice(String notice) {
		atPageEnd = false;
		
		setViewport(0);
		loadPanelSprites();
		// Text width is the screen less the icon, a 3 pixel gap and a 15 pixel margin, e.g. 240 -
		// 40 - 3 - 15 = 182.
		int menuTextW = screenWidth - panelSprites.frameWidth(0) - 3 - 15;
		
		String[] infoLines = wrapText(notice, menuTextW);
		textsPreWrapped = true;
		showTextMenu(infoLines, null, null, panelSprites.frameWidth(0) + 3, screenHeight - 58 + 3, menuTextW,
				54, 1, -1, -15790321, -1, 1, -10074949, Graphics.TOP | Graphics.LEFT);
		scrollDistance = 0L;
	}
	
	/**
	 * Turns the page on key press once the panel has stopped moving
	 */
	private static void updatePaging() {
		// Same confirm key mask as pollSelection; the page cannot turn while the panel moves.
		if ((Engine.softKeyCommand == 3 || (Engine.keyStates & 0x20040) != 0) && getProgress() == 0) {
			layoutPage();
		}
		atPageEnd = !hasMoreLines();
	}
	
	private static void drawNoticePanel() {
		setViewport(0);
		if (awaitingConfirm || getProgress() != 0) {
			// The panel is 58 pixels high. Scrolling up slides it in from the bottom edge,
			// scrolling down slides it out; at 50 percent, 29 pixels of it show.
			int y = scrollSign == -1 ? screenHeight - 58 * (100 - getProgress()) / 100
					: screenHeight - 58 * getProgress() / 100;
			Engine.graphics.setColor(-7837987);
			Engine.graphics.fillRect(panelSprites.frameWidth(0), y, screenWidth - panelSprites.frameWidth(0), 58);
			
			Engine.graphics.setColor(-16777216);
			Engine.graphics.drawLine(0, y, screenWidth, y);
			Engine.graphics.setColor(-10083687);
			Engine.graphics.drawLine(0, y + 2, screenWidth, y + 2);
			Engine.graphics.setColor(-154);
			Engine.graphics.drawRect(0, y + 1, screenWidth - 1, 56);
			
			drawSprite(panelSprites, 0, 0, y + 58, Graphics.BOTTOM | Graphics.LEFT);
			
			// Text is drawn only once the panel stands still.
			if (getProgress() == 0) {
				drawPageText();
			}
		}
	}
	
	/**
	 * Flushes page data and requests a repaint
	 */
	private static void resetState() {
		releasePanelSprites();
		
		clearPageData();
		
		Engine.requestRepaint();
		scrollDistance = 0L;
	}
	
	/**
	 * Prepare for scrolling down completely
	 */
	private static void startScrollDown() {
		// 32768 is the full distance that getProgress scales against.
		scrollDistance = 32768L;
		scrollSign = 1;
	}
	
	/**
	 * Prepare for scrolling up completely
	 */
	private static void startScrollUp() {
		scrollDistance = 32768L;
		scrollSign = -1;
	}
	
	/**
	 * @return progress of scrolling in percent, 0 when scrolling is over
	 */
	private static int getProgress() {
		long eased = computeScale(scrollDistance, 32768L);
		if (scrollDistance <= 0L) {
			return 0;
		}
		// Makes drawMenuPanel repaint the scene behind it while the panel moves.
		redrawBehindPanel = true;
		// 6553600 is 100 in 16.16 fixed point
		return (int) (6553600L * eased >> 16 >> 16);
	}
	
	/**
	 * Decrease scrolling progress by the time of the last frame
	 */
	private static void decayScroll() {
		// May go below zero; getProgress reports that as 0.
		scrollDistance = scrollDistance > 0L ? scrollDistance - unclampedTime
				: 0L;
	}
	
	private static void showMenuBlock(String header, boolean framed, String[] items,
			int[] itemTypes, int selectedIndex, int style, int maxWidth) {
		if (itemTypes != null) {
			itemStates = itemTypes;
		} else {
			// all items selectable
			itemStates = new int[items.length];
			for (int k = itemStates.length; --k >= 0;) {
				itemStates[k] = 0;
			}
		}
		
		menuStyle = style;
		
		// key masks for moving to the next and to the previous item
		switch (menuStyle) {
		case 0:
			nextItemKeys = 66048;
			prevItemKeys = 32776;
			break;
		
		case 1:
			nextItemKeys = 16512;
			prevItemKeys = 8224;
			break;
		
		// Other styles ignore the next and previous keys.
		default:
			nextItemKeys = 0;
			prevItemKeys = 0;
			break;
		}
		loadPanelSprites();
		
		panelFramed = framed;
		
		// clear everything from current menu
		menuTitleRows = null;
		menuWidth = 0;
		menuHeight = 0;
		
		menuRows = new String[items.length][];
		itemWidths = new int[items.length];
		
		// leave room for the selector markers on both sides
		maxWidth = maxWidth - (font.frameWidth(6) + 2) * 2;
		
		// remember width of every item, total width and height of menu
		if (header != null) {
			menuTitleRows = wrapText(header, maxWidth - 20);
			
			menuHeight += measureBlockHeight(menuTitleRows);
			if (maxLineWidth(menuTitleRows) > menuWidth) {
				menuWidth = maxLineWidth(menuTitleRows);
			}
		}
		
		for (int i = 0; i < items.length; i++) {
			// State 2 hides an item: it gets no rows, width or height and is skipped in drawing.
			if (itemStates[i] != 2) {
				// Item text wraps 20 pixels narrower than the margin, e.g. 240 with 10 pixel
				// markers leaves 216 and wraps at 196.
				menuRows[i] = wrapText(items[i], maxWidth - 20);
				
				menuHeight += menuRows[i].length * lineHeight;
				itemWidths[i] = maxLineWidth(menuRows[i]);
				if (itemWidths[i] > menuWidth) {
					menuWidth = itemWidths[i];
				}
			}
		}
		SNBMidlet.selectedIndex = selectedIndex;
		
		// The marker room taken off above is added back so the panel frames the selectors.
		menuWidth += (font.frameWidth(6) + 2) * 2;
		redrawBehindPanel = true;
	}
	
	/**
	 * @return index of the chosen item, or -1 if nothing was chosen
	 */
	private static int pollSelection() {
		int keys = Engine.keyStates;
		int selection = -1;
		if ((keys & nextItemKeys) != 0) {
			// Go to next selectable item
			do {
				selectedIndex++;
				selectedIndex %= menuRows.length;
			} while (itemStates[selectedIndex] != 0);
			// Moving returns -1, so a key press that moves never also chooses.
			return selection;
		}
		if ((keys & prevItemKeys) != 0) {
			// Go to previous selectable item, wrapping to the last one
			selectedIndex--;
			boolean aboveMinimum = selectedIndex >= 0;
			while (true) {
				if (aboveMinimum) {
					if (itemStates[selectedIndex] != 0) {
						selectedIndex--;
						aboveMinimum = selectedIndex >= 0;
						continue;
					}
					return selection;
				}
				selectedIndex = menuRows.length - 1;
				aboveMinimum = true;
			}
		}
		// Choosing uses the same key mask as page turning, or soft key 0.
		if ((keys & 0x20040) != 0 || Engine.softKeyCommand == 0) {
			selection = selectedIndex;
		}
		return selection;
	}
	
	private static void drawCenteredList() {
		drawBackground();
		int dy = screenHeight - menuHeight >> 1;
		drawMenuItems(dy);
		drawMenuText(0, menuTitleRows, -1, 1, -10074949);
	}
	
	private static void drawSelectedItem(int screenY) {
		drawBackground();
		Engine.graphics.setColor(-1);
		drawLines(menuRows[selectedIndex], 0, 0, centerX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		drawSelector(screenY - (lineHeight >> 1), itemWidths[selectedIndex], false);
	}
	
	private static void drawMenuPanel() {
		if (redrawBehindPanel) {
			// redraw what is behind the menu window
			needsRedraw = true;
			prepareRedraw();
			render();
			redrawBehindPanel = false;
		}
		setViewport(2);
		int top = screenHeight - menuHeight >> 1;
		int left = screenWidth - menuWidth >> 1;
		drawFrame(left, top, menuWidth, menuHeight);
		drawMenuText(top, menuTitleRows, -1, 1, -10074949);
		drawMenuItems(top);
	}
	
	private static void drawMenuItems(int top) {
		int itemTop = top + measureBlockHeight(menuTitleRows);
		for (int i = 0; i < menuRows.length; i++) {
			if (itemStates[i] != 2) {
				// Only state 0 can be selected; states 1 and 3 are still drawn, but in other
				// colours.
				if (itemStates[i] == 0) {
					Engine.graphics.setColor(-1);
				} else {
					if (itemStates[i] == 3) {
						Engine.graphics.setColor(-8926);
					} else {
						Engine.graphics.setColor(-10074949);
					}
				}
				drawLines(menuRows[i], 0, 0, centerX, itemTop, Graphics.TOP | Graphics.HCENTER);
				if (i == selectedIndex) {
					boolean currentItem = true;
					if (i < firstSelectableIndex) {
						// markers are swapped for items before the first selectable one
						currentItem = false;
					}
					// Centers the markers on a multi-line item: 3 lines of 12 pixels move them
					// down 12.
					drawSelector(itemTop + ((menuRows[i].length - 1) * lineHeight >> 1),
							itemWidths[i], currentItem);
				}
				itemTop += menuRows[i].length * lineHeight;
			}
		}
	}
	
	private static void drawSelector(int screenY, int width, boolean standardMarkers) {
		int dx = (width >> 1) + font.frameWidth(ITEM_LINES) + 2;
		
		// blinking
		if (screenTime % 400 < 200) {
			dx++;
		}
		int leftMarker = ITEM_LINES;
		int rightMarker = maxFrames;
		if (!standardMarkers) {
			// reverse markers
			leftMarker = maxFrames;
			rightMarker = ITEM_LINES;
		}
		screenY += 2 * baseline / 3 - (font.frameHeight(ITEM_LINES) >> 1) - 1;
		drawSprite(font, leftMarker, centerX - dx - 1, screenY,
				Graphics.TOP | Graphics.LEFT);
		drawSprite(font, rightMarker, centerX + dx - 1, screenY,
				Graphics.TOP | Graphics.RIGHT);
	}
	
	/**
	 * Set specified item of menu to new value
	 */
	private static void setLine(String text, int itemIndex) {
		menuRows[itemIndex] = wrapText(text, screenWidth);
		itemWidths[itemIndex] = maxLineWidth(menuRows[itemIndex]);
	}
	
	/***
	 * Flush all menu-related stuff
	 */
	private static void clearMenu() {
		menuRows = null;
		itemStates = null;
		itemWidths = null;
		releasePanelSprites();
		firstSelectableIndex = 0;
		menuTitleRows = null;
	}
	
	/***
	 * Loads title resources and builds the title menu
	 */
	private static void showTitleScreen() {
		resetCheatSequences();
		
		// Resources load once; releaseTitleResources clears them so they load again next time.
		if (titleLogo == null) {
			try {
				Engine.openArchive("/b.mbf");
				titleLogo = loadSprite(138, null, null, false, false);
				Engine.closeArchive();
				// menuMusicStopped is set by enterWorldMap, which unloads sounds; coming back reloads them
				// once.
				if (menuMusicStopped) {
					loadSounds();
					queueSound(soundIds[3], -1);
					menuMusicStopped = false;
				}
				if (titleState == 0) {
					splashImage = Engine.loadImage("ss.png");
				}
			} catch (Exception ex) {
				BaseMidlet.reportError();
			}
		}
		
		setViewport(0);
		
		String[] titleMenu = new String[] { getString(192),
				getString(17), getString(171),
				getString(93), getString(67),
				getString(82) };
		
		// Seven states for six items; state 1 on the second item shows it dimmed and unselectable
		// until challengeUnlocked makes it 0.
		int[] states = new int[] { 0, 1, 0, 0, 0, 0, 0 };
		
		if (challengeUnlocked) {
			states[1] = 0;
		}
		
		// updateTitleScreen stores -1 whenever nothing was chosen, so the menu starts on the first
		// item unless an item was picked.
		if (lastSelection == -1) {
			lastSelection = 0;
		}
		
		showMenuBlock(null, menusFramed, titleMenu, states, lastSelection, 1, screenWidth);
		Engine.clearSoftKeys();
		Engine.requestRepaint();
		if (titleState == 1) {
			Engine.addSoftKey(0);
		}
	}
	
	/**
	 * Handles selection of title menu items
	 */
	private static void updateTitleScreen() {
		trackCheatKeys();
		
		if (titleState == 0) {
			// any key or screen tap leaves the splash screen
			if (Engine.keyStates != 0 || Engine.softKeyCommand != -1) {
				titleState = 1;
				Engine.addSoftKey(0);
			}
		} else {
			lastSelection = pollSelection();
			int screen;
			switch (lastSelection) {
			case 0:
				screen = 15;
				break;
			case 1:
				screen = 19;
				break;
			case 2:
				screen = 12;
				break;
			case 3:
				screen = 16;
				break;
			case 4:
				screen = 14;
				break;
			case 5:
				confirmReason = 4;
				screen = 17;
				break;
			default:
				return;
			}
			nextScreen = screen;
		}
	}
	
	/**
	 * Draws title screen with items. Suppose to be run after showTitleScreen()
	 * method is called.
	 */
	private static void drawTitleScreen() {
		// One eighth of the height left after the logo and one text line, e.g. (320 - 16 - 80) >>
		// 3 = 28; the item then sits below the logo after four such gaps, at 80 + 112 + 8 = 200.
		int titleStartY = screenHeight - lineHeight - titleLogo.frameHeight(0) >> 3;
		int itemTitleStart = titleLogo.frameHeight(0) + 4 * titleStartY + (lineHeight >> 1);
		if (titleState == 0) {
			// "press any key" screen
			fillViewport(0, -16777216);
			Engine.graphics.drawImage(splashImage, centerX,
					screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			// Blinks: shown for half of every 600 frames.
			if (screenFrameTime % 600 < 300) {
				Engine.graphics.setColor(-1);
				drawLines(wrapText(getString(190), screenWidth), 1, -16777216, centerX, 3 * screenHeight >>> 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			drawSelectedItem(itemTitleStart);
			drawSprite(titleLogo, 0, centerX, titleStartY, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private static void releaseTitleResources() {
		clearMenu();
		titleLogo = null;
		splashImage = null;
	}
	
	/***
	 * Initializes the world map
	 */
	private static void enterWorldMap() {
		unloadSounds();
		menuMusicStopped = true;
		musicLoaded = false;
		hubTexts = new String[] { getString(125), getString(134), getString(135), getString(136),
				getString(137), getString(138), getString(139), getString(140),
				getString(141), getString(126),
				getString(127).replace('#', indexToChar(10)).replace('*',
						indexToChar(11)),
				getString(128), getString(129), getString(130), getString(131),
				getString(132), getString(133) };
		clearMenuTexts();
		transitionTarget = 26;
		transitionMode = 0;
		transitionDelay = 0;
		resetMapState();
		
		panelFramed = menusFramed;
		
		loadPanelSprites();
		awaitingConfirm = false;
		
		// four values per level; the first two are its map position
		mapPoints = new int[] {
				3, 2, 0, 6,
				4, 2, 11, 1,
				5, 2, 1, 4,
				5, 3, 6, 2,
				2, 2, 12, 1,
				2, 3, 2, 4,
				1, 3, 7, 2,
				3, 3, 13, 1,
				3, 4, 3, 4,
				4, 4, 8, 2,
				3, 1, 14, 1,
				4, 1, 4, 4,
				5, 1, 9, 2,
				2, 1, 10, 4,
				1, 2, 5, 4 };
		
		// links between levels: from, to, open flag
		links = new int[] {
				0, 1, 0,
				1, 2, 0,
				2, 3, 0,
				0, 4, 0,
				4, 5, 0,
				5, 6, 0,
				0, 7, 0,
				7, 8, 0,
				8, 9, 0,
				0, 10, 0,
				10, 11, 0,
				11, 12, 0,
				10, 13, 0,
				4, 14, 0 };
		
		try {
			Engine.openArchive("/b.mbf");
			
			mapSprites = loadSprite(129, null, null, false,
					false);
			
			nodeCursor = Animation.create(67, 1);
			Engine.closeArchive();
		} catch (Exception ex) {
		}
		
		selectedNode = areaIndex;
		nodeCursorFrame = 1;
		// Map positions are in grid units of 70 pixels.
		mapCamX = mapPoints[selectedNode * 4 + 0] * 70;
		mapCamY = mapPoints[selectedNode * 4 + 1] * 70;
		easeFromX = mapCamX;
		easeFromY = mapCamY;
		cameraEaseTime = 32768;
		linkAnimTime = 1500;
		animatedLink = -1;
		
		Engine.addSoftKey(0);
		Engine.addSoftKey(1);
		
		// open the links to unlocked areas
		for (int i = 0; i < 14; i++) {
			// unlockedAreas holds one bit per unlocked area, and a link opens when its target's bit
			// is set. The link at linkToOpen is left closed here for startLinkOpening to open.
			if (linkToOpen != i
					&& (unlockedAreas & 1 << links[i * 3 + 1]) != 0) {
				links[i * 3 + 2] = 1;
			}
		}
		if (linkToOpen != -1) {
			startLinkOpening(linkToOpen);
		}
		linkToOpen = -1;
		
		// determine if we have passed whole game
		if ((bonusBits & 0x2a800) == 0x2a800 && unlockedAreas == 0x3fff) {
			startLinkOpening(13);
			unlockedAreas |= 0x4000;
			saveProgress();
		}
		
		mapHint = wrapText(getString(142), screenWidth - 20);
		
		starCoords = new int[8];
		// The x range runs from half a screen left of 0 to half a screen right of 350 plus one
		// sprite width.
		starMin = -(screenWidth >> 1);
		starMax = 350 + (screenWidth >> 1) + mapSprites.frameWidth(17);
		offsetRange = starMax - starMin;
		for (int i = 0; i < 4; i++) {
			// Spreads four particles over an offsetRange by offsetRange square: with offsetRange
			// 400 the step is 40200, giving x 0, 200, 0, 200 and y 0, 100, 201, 301 before the ±35
			// jitter.
			int startIndex = i * (offsetRange * (offsetRange + 2) / 4);
			// Positions are stored shifted into 16.16 fixed point.
			starCoords[i * 2] = (startIndex % offsetRange + randomInRange(-35, 35)) << 16;
			starCoords[i * 2 + 1] = (startIndex / offsetRange + randomInRange(-35, 35)) << 16;
		}
	}

	private static int			starSpawnPos;
	public static int			lastMenuSelection,		modeChoice;
	public static int			resultStep,			codeX,					codeY,
								codeWidth,				codeHeight,				animX,
								newScoreRank,
								animY,					animTimer2,
								animFrame3;
	public static int			stageScore,				stageTime,				stageBonus,				stageResult;


	/**
	 * Updates the map screen: camera, path animation and input
	 */
	private static void updateMap()
	{
		updateStars();

		if (!advanceTransition())
		{
			// cameraEaseTime counts up to 32768 and may overshoot by one step. easeCamera treats any
			// value of 32768 or more as finished.
			if (cameraEaseTime < 32768)
			{
				cameraEaseTime = (int) (cameraEaseTime + elapsedTime);
			}

			// The path animation runs while linkAnimTime is below 1500, counted in frameDelta units.
			if (linkAnimTime < 1500)
			{
				linkAnimTime += frameDelta;
			}

			// the path animation has ended, mark the link as open
			if (linkAnimTime >= 1500 && animatedLink != -1)
			{
				// links holds 3 ints per link: two node indices and a state, where 0 is closed and
				// 1 is open. The 14 links take 42 ints.
				links[animatedLink*3 + 2] = 1;
				resetSmoothing();
				animatedLink = -1;
			}

			nodeCursorFrame = nodeCursor.update(nodeCursorFrame, frameDelta);
			moveSelection();

			if (awaitingConfirm)
			{
				// || binds looser than &&. Soft key 0 confirms at once, while the select keys
				// confirm only after paging has finished. In both cases the stage must be
				// available.
				if ((Engine.softKeyCommand == 0 || (Engine.keyStates & 0x20040) != 0 && atPageEnd) && !stageUnavailable)
				{
					Engine.clearSoftKeys();
					areaIndex = selectedNode;
					saveProgress();

					// and initiate the opening transition
					levelStartFlags = 30489;
					transitionTarget = 26;
					transitionMode = 0;
					transitionDelay = 3;
					startTransition();
				}
			}
			else if (Engine.softKeyCommand == 0 || (Engine.keyStates & 0x20040) != 0)
			{
				showPrompt(selectedNode);
			}

			if (Engine.softKeyCommand == 1 || Engine.softKeyCommand == 4)
			{
				if (awaitingConfirm)
				{
					hidePrompt();
				}
				else
				{
					confirmReason = 5;
					nextScreen = 17;
				}
			}

			decayScroll();

			if (awaitingConfirm && !atPageEnd)
			{
				updatePaging();

				if (atPageEnd)
				{
					Engine.clearSoftKeys();

					int key;
					if (!stageUnavailable)
					{
						Engine.addSoftKey(4);
						key = 0;
					}
					else
					{
						key = 1;
					}
					Engine.addSoftKey(key);
				}
			}
		}
	}


	/**
	 * Draw the game's map
	 */
	private static void drawWorldMap()
	{
		if (mapStillVisible())
		{
			fillViewport(0, -13430426);

			int viewportH;

			// leave room for the text box while a stage is being confirmed
			if (awaitingConfirm)
			{
				setViewportBounds(viewportX, viewportY, screenWidth, screenHeight);
				// 58 pixels are reserved for the text box. showPrompt lifts mapCamY by 29, half of
				// that, so the node stays centred in the remaining space.
				viewportH = screenHeight - 58;
			}
			else
			{
				setViewportBounds(viewportX, viewportY, screenWidth, screenHeight);
				viewportH = screenHeight;
			}

			// mapPoints holds 4 ints per node: grid x, grid y, sprite frame and sprite lift. Grid
			// cells are 70 map units apart, so grid (2,3) sits at (140,210).
			int curX = mapPoints[selectedNode * 4 + 0] * 70;
			int curY = mapPoints[selectedNode * 4 + 1] * 70;

			int dstX;
			int dstY;

			// while the path animation runs the camera follows its origin
			if (linkAnimTime < 1500)
			{
				dstX = mapPoints[previousNode * 4 + 0] * 70;
				dstY = mapPoints[previousNode * 4 + 1] * 70;
			}
			else
			{
				dstX = curX;
				dstY = curY;
			}

			easeCamera(dstX, dstY);

			int camLeft = mapCamX - (screenWidth >> 1);
			// + binds tighter than >>, so this halves the sum of the viewport and text heights and
			// centres both together.
			int camTop = mapCamY - (viewportH + measureBlockHeight(mapHint) >> 1);

			for (int i = 0; i < 14; i++)
			{
				if (links[i*3 + 2] != 0)
				{
					drawEdge(i, camLeft, camTop, 100);
				}
			}

			if (linkAnimTime < 1500)
			{
				// While animating, the chosen link is still in state 0. The loop above therefore
				// skips it, and only this partial draw shows it.
				drawEdge(animatedLink, camLeft, camTop, linkAnimTime * 100 / 1500);
			}

			// This draws the second endpoint of every open link. Node 0 is drawn unconditionally
			// below.
			for (int i = 0; i < 14; i++)
			{
				if (links[i*3 + 2] == 1)
				{
					int nodeBase = 4 * links[(i*3 + 1)];

					drawSprite( mapSprites,
							mapPoints[(nodeBase + 2)],
							mapPoints[(nodeBase + 0)] * 70 - camLeft,
							mapPoints[(nodeBase + 1)] * 70 - camTop - mapPoints[(nodeBase + 3)],
							3);
				}
			}

			drawSprite( mapSprites,
					mapPoints[2],
					mapPoints[0] * 70 - camLeft,
					mapPoints[1] * 70 - camTop - mapPoints[3],
					3);

			nodeCursor.draw(nodeCursorFrame, mapSprites, curX - camLeft, curY - camTop - 12, 3);

			drawStars(camLeft, camTop);
			drawNoticePanel();
			drawMenuText(0, mapHint, -1, 1, -10074949);
		}

		drawTransition();
	}


	/**
	 * Handles user input for map navigation
	 */
	private static void moveSelection()
	{
		int xPos = mapPoints[(selectedNode * 4 + 0)];
		int yPos = mapPoints[(selectedNode * 4 + 1)];

		int key = Engine.keyStates;
		// no movement while the path animation runs
		if (linkAnimTime < 1500)
		{
			// Keys are ignored while the path animation runs.
			key = 0;
		}

		if ((key & 0x2020) != 0)
		{
			xPos--;
		}

		if ((key & 0x4080) != 0)
		{
			xPos++;
		}

		if ((key & 0x8008) != 0)
		{
			yPos--;
		}

		if ((key & 0x10200) != 0)
		{
			yPos++;
		}

		// look for an open link from the current node to the requested position
		for (int i = 0; i < 42; i += 3)
		{
			int otherNode = -1;

			if (links[i+1] == selectedNode && links[i+2] == 1)
			{
				otherNode = links[i+0];
			}

			if (links[i+0] == selectedNode && links[i+2] == 1)
			{
				otherNode = links[i+1];
			}

			if (otherNode != -1)
			{
				int mapX = mapPoints[(otherNode * 4 + 0)];
				int mapY = mapPoints[(otherNode * 4 + 1)];

				// The target must sit exactly on the grid cell next to the current node in the
				// pressed direction.
				if (xPos == mapX && yPos == mapY)
				{
					selectedNode = otherNode;
					resetSmoothing();
					hidePrompt();
					return;
				}
			}
		}
	}


	/**
	 * Render a line to represent a connection between two map nodes
	 *
	 * @param linkIndex	Which link on the connection table to draw
	 * @param camLeft	x-position of left side of camera (in map coordinates)
	 * @param camTop 	y-position of top of camera (in map coordinates)
	 * @param prc	 	percent of the distance between the points to draw
	 */
	private static void drawEdge(int linkIndex, int camLeft, int camTop, int percent)
	{
		int entry = linkIndex * 3;

		int fromBase = links[entry + 0] * 4;
		int toBase = links[entry + 1] * 4;

		// vertical line
		if (mapPoints[(fromBase + 0)] == mapPoints[(toBase + 0)])
		{
			int lineStart, fullLength;

			if ((fullLength = (mapPoints[fromBase + 1] - mapPoints[toBase + 1]) * 70) < 0)
			{
				fullLength = -fullLength;
				lineStart = mapPoints[(fromBase + 1)] * 70;
			}
			else
			{
				// This anchors the partial line at the links[+0] end, because start + fullLength
				// equals that endpoint. For example, y1 = 3, y2 = 1 and prc = 50 give fullLength
				// 140, a start of 70 + 70 = 140, and a visible span 140..210 that ends at 3 * 70.
				// In both branches the line grows from links[+0] toward links[+1].
				lineStart = mapPoints[(toBase + 1)] * 70 + fullLength * (100 - percent) / 100;
			}

			int length = fullLength * percent / 100;

			Engine.graphics.setColor(-154);
			Engine.graphics.fillRect(mapPoints[(fromBase + 0)] * 70 - 3 - camLeft, lineStart - camTop, 6, length);
		}

		// horizontal line
		if (mapPoints[(fromBase + 1)] == mapPoints[(toBase + 1)])
		{
			int lineStart, fullLength;

			if ((fullLength = (mapPoints[fromBase + 0] - mapPoints[toBase + 0]) * 70) < 0)
			{
				fullLength = -fullLength;
				lineStart = mapPoints[(fromBase + 0)] * 70;
			}
			else
			{
				lineStart = mapPoints[(toBase + 0)] * 70 + fullLength * (100 - percent) / 100;
			}

			int length = fullLength * percent / 100;

			Engine.graphics.setColor(-154);
			int x = lineStart - camLeft;
			int y = mapPoints[(fromBase + 1)] * 70 - camTop - 3;
			Engine.graphics.fillRect(x, y, length, 5);

			Engine.graphics.setColor(-3364352);
			Engine.graphics.drawLine(x, y + 6 - 1, x + length - 1, y + 6 - 1);
		}
	}

	/**
	 * Moves the camera smoothly towards the given map position
	 */
	private static void easeCamera(int x, int y)
	{
		if (cameraEaseTime < 32768)
		{
			long mult = computeScale(cameraEaseTime, 32768L);

			// The delta is shifted up 16 bits, multiplied by mult and shifted down 32 bits, so
			// mult acts as a 16.16 fraction of the way from the eased start to the target. The
			// long arithmetic keeps the product from overflowing.
			mapCamX = easeFromX + (int) ((((long) x - easeFromX) << 16) * mult >> 16 >> 16);
			mapCamY = easeFromY + (int) ((((long) y - easeFromY) << 16) * mult >> 16 >> 16);
			return;
		}
		else
		{
			// Once cameraEaseTime reaches 32768 the easing is over. The camera snaps to the target, and
			// the start is rebased so the next resetSmoothing eases from here.
			mapCamX = x;
			mapCamY = y;

			easeFromX = mapCamX;
			easeFromY = mapCamY;
		}
	}

	/**
	 * Starts the path animation of a link that is not open yet
	 */
	private static void startLinkOpening(int n)
	{
		// Only a closed link inside the 14-entry table starts an animation. Meanwhile the camera
		// follows the link's first endpoint.
		if (n < 14 && links[n*3 + 2] == 0)
		{
			linkAnimTime = 0;
			animatedLink = n;
			previousNode = links[n*3 + 0];
			resetSmoothing();
		}
	}

	/**
	 * Releases the map resources
	 */
	private static void releaseWorldMap()
	{
		// After this, updateMap and drawWorldMap must not run until the map data is loaded again.
		mapPoints = null;
		links = null;
		mapSprites = null;
		nodeCursor = null;
		hubTexts = null;
		clearText();
		releaseTransition();
		starCoords = null;
		mapHint = null;
	}

	/**
	 * Restarts the camera easing from the current camera position
	 */
	private static void resetSmoothing()
	{
		cameraEaseTime = 0;
		easeFromX = mapCamX;
		easeFromY = mapCamY;
	}


	/**
	 * Shows the description of the given map node
	 */
	private static void showPrompt(int node)
	{
		stageUnavailable = false;
		clearText();

		String text;

		switch (node)
		{
			case 0:
				// hubTexts must cover every index that randomInRange(0, 16) can return. Node
				// 0 is never confirmable.
				text = hubTexts[randomInRange(0, 16)];
				stageUnavailable = true;
				break;

			default:
				// Node types 0, 1, 2 and 7 stay enterable. Any other type is blocked once its bit
				// in completedAreas is set. node must be below 15, the length of areaKinds.
				if (areaKinds[node] != 0 && areaKinds[node] != 2 && areaKinds[node] != 7 && areaKinds[node] != 1 &&
					(completedAreas & 1 << node) != 0)
				{
					stageUnavailable = true;
					text = getString(123);
				}
				else
				{
					// the stage name replaces the '%' of the text
					text = getString(124).substring(0, getString(124).indexOf('%')) + getStageName(node)
							+ getString(124).substring(getString(124).indexOf('%') + 1);
				}
				break;
		}

		awaitingConfirm = true;

		showNotice(text);

		// move the camera up to make room for the text
		mapCamY -= 29;
		resetSmoothing();

		Engine.clearSoftKeys();
		Engine.addSoftKey(3);
		Engine.addSoftKey(1);
		Engine.requestRepaint();

		startScrollUp();
	}

	/**
	 * Hides the node description and restores the map soft keys
	 */
	private static void hidePrompt()
	{
		// The 29-pixel shift is undone only when it was applied, which keeps mapCamY balanced.
		if (awaitingConfirm)
		{
			mapCamY += 29;
			resetSmoothing();

			awaitingConfirm = false;
			startScrollDown();
		}

		Engine.clearSoftKeys();
		Engine.addSoftKey(0);
		Engine.addSoftKey(1);
	}


	/**
	 * Moves the starfield
	 */
	private static void updateStars()
	{
		for (int i = 0; i < 4; i++)
		{
			// Star coordinates are 16.16 fixed point. Each star moves toward smaller x and y by
			// elapsedDelta / 32 pixels per axis, so 64 ms move it 2 pixels.
			starCoords[(i * 2 + 0)] -= elapsedDelta << 16 >> 5;
			starCoords[(i * 2 + 1)] -= elapsedDelta << 16 >> 5;

			// a star has left the area, put it back on an edge
			if (starCoords[(i * 2 + 0)] < starMin << 16 || starCoords[(i * 2 + 1)] < starMin << 16)
			{
				// Respawn positions advance by two star widths plus up to 70, then wrap at 2 *
				// offsetRange, so successive stars spread out. The lower half of the range respawns at
				// y = starMax, and the upper half uses starSpawnPos - offsetRange as y.
				starSpawnPos += randomInRange(mapSprites.frameWidth(17) << 1, (mapSprites.frameWidth(17) << 1) + 70);

				starSpawnPos %= offsetRange << 1;

				if (starSpawnPos < offsetRange)
				{
					starCoords[(i * 2 + 0)] = starSpawnPos << 16;
					starCoords[(i * 2 + 1)] = starMax << 16;
				}
				else
				{
					starCoords[(i * 2 + 0)] = starMax << 16;
					starCoords[(i * 2 + 1)] = (starSpawnPos - offsetRange) << 16;
				}
			}
		}
	}

	/**
	 * Paint the starfield
	 */
	private static void drawStars(int camLeft, int camTop)
	{
		for (int i = 0; i < 4; i++)
		{
			drawSprite(mapSprites, 17, (starCoords[(i * 2 + 0)] >> 16) - camLeft, (starCoords[(i * 2 + 1)] >> 16) - camTop, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Setup the options menu
	 */
	private static void showOptionsMenu()
	{
		setViewport(0);

		showOptionsList(0);

		if (currentScreen != 13)
		{
			Engine.addSoftKey(1);
		}

		Engine.addSoftKey(0);
	}

	/**
	 * Handles input on the options menu
	 */
	private static void handleOptionsChoice()
	{
		int selection = pollSelection();

		// The left and right keys toggle items 0 and 1 directly, as if they had been selected.
		if ((Engine.keyStates & 0x60a0) != 0 && (selectedIndex == 0 || selectedIndex == 1))
		{
			selection = selectedIndex;
		}

		// the highlighted item changed, update the soft keys
		if (lastMenuSelection != selectedIndex && currentScreen != 13)
		{
			int key;
			if (selectedIndex != 0 && selectedIndex != 1)
			{
				Engine.clearSoftKeys();
				Engine.addSoftKey(1);
				key = 0;
			}
			else
			{
				Engine.clearSoftKeys();
				key = 1;
			}
			Engine.addSoftKey(key);
			redrawBehindPanel = true;
		}

		if (currentScreen == 13 && Engine.softKeyCommand == 0)
		{
			selection = -1;
			nextScreen = 18;
		}

		switch (selection)
		{
			case 0:
				soundEnabled = !soundEnabled;
				Engine.setSoundOn(soundEnabled);
				// The looping menu music restarts only when no stage music is playing.
				if (soundEnabled && !menuMusicStopped)
				{
					queueSound(soundIds[3], -1);
				}
				showOptionsList(0);
				saveSettings();
				break;

			case 1:
				vibrationEnabled = !vibrationEnabled;
				showOptionsList(1);
				saveSettings();
				break;

			case 2:
				nextScreen = currentScreen == 12 ? 24 : 10;
				break;

			case 3:
				nextScreen = 23;
				break;

			default:
				break;
		}

		if (Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0)
		{
			nextScreen = currentScreen == 4 ? 2 : 18;
		}

		lastMenuSelection = selectedIndex;
	}

	/**
	 * Paints the options menu
	 */
	private static void paintOptionsMenu()
	{
		if (currentScreen == 4)
		{
			drawMenuPanel();
			return;
		}

		drawCenteredList();
	}

	/**
	 * Returns the label of a toggle option with its on / off state
	 */
	private static String optionLabel(int option)
	{
		switch (option)
		{
			case 0:
				if (soundEnabled)
				{
					return getString(189) + ' ' + getString(170);
				}
				return getString(189) + ' ' + getString(168);

			default:
				if (vibrationEnabled)
				{
					return getString(214) + ' ' + getString(170);
				}
				return getString(214) + ' ' + getString(168);
		}
	}

	/**
	 * Builds the options list, disabling the items that are not available
	 */
	private static void showOptionsList(int selected)
	{
		String title = null;

		clearMenu();

		String[] captions = {optionLabel(0), optionLabel(1), getString(155), getString(160)};
		// A value of 2 disables the item.
		int[] options = {0, 0, 0, 0};

		menuHeight = 2;

		if (!soundAvailable)
		{
			options[0] = 2;
			if (selected == 0)
			{
				selected++;
			}
			menuHeight--;
		}

		if (!vibrationAvailable)
		{
			options[1] = 2;
			if (selected == 1)
			{
				selected++;
			}
			menuHeight--;
		}

		boolean framed = menusFramed;
		if (currentScreen == 4)
		{
			framed = hasSavedGame;
		}

		if (currentScreen == 13)
		{
			options[2] = 2;
		}
		else
		{
			title = getString(171);
		}

		// Item 3 is offered only on screen 12, and only when there are several languages.
		if (currentScreen != 12 || languageCount == 1)
		{
			options[3] = 2;
		}

		showMenuBlock(title, framed, captions, options, selected, 0, screenWidth);

		lastMenuSelection = -1;
	}

	/**
	 * Opens the continue / new game menu
	 */
	private static void openContinueMenu()
	{
		setViewport(0);
		modeChoice = canContinue ? 0 : 1;
		showContinueDetails();
		Engine.addSoftKey(1);
		Engine.addSoftKey(0);
	}

	/**
	 * Handles input on the continue / new game menu
	 */
	private static void handleContinueChoice()
	{
		switch (pollSelection())
		{
			case 0:
				nextScreen = 21;
				gameMode = 1;
				break;

			case 2:
				modeChoice = 1;
				showContinueDetails();
				break;

			case 3:
				difficulty = 1;

				// With a saved game, starting anew goes through screen 17 with reason 0.
				// Confirming there leads to screen 29, the same as the branch below.
				if (canContinue)
				{
					confirmReason = 0;
					nextScreen = 17;
					break;
				}

				nextScreen = 29;
				gameMode = 1;
				break;

			case 4:
				difficulty = 2;

				if (canContinue)
				{
					confirmReason = 0;
					nextScreen = 17;
					break;
				}

				nextScreen = 29;
				gameMode = 1;
				break;

			default:
				break;
		}

		if (Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0)
		{
			// Back from the new-game choices returns to continue mode when a saved game exists.
			if (modeChoice == 1 && canContinue)
			{
				modeChoice = 0;
				showContinueDetails();
				return;
			}

			nextScreen = 18;
		}
	}

	/**
	 * Renders the game continue/load menu
	 */
	private static void showContinueDetails()
	{
		String[] captions =
			{getString(66),
			 "",
			 getString(161),
			 getString(163),
			 getString(162)};

		int[] options;

		int selected;

		if (modeChoice == 0)
		{
			options = new int[]{0, 2, 0, 2, 2};
			selected = 0;
		}
		else
		{
			options = new int[]{2, 2, 2, 0, 0};
			selected = 3;

			if (!gameCompleted)
			{
				options[4] = 1;
			}
		}

		showMenuBlock(getString(192), menusFramed, captions, options, selected, 0, screenWidth);
	}


	/**
	 * Shows the result text for the current game over reason
	 */
	private static void showConfirmMenu()
	{
		setViewport(0);

		String[] captions = null;
		int options[] = {2, 0, 0, 1};

		switch (confirmReason)
		{
			case 0:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(60) + "\n" + getString(62);
				break;
			case 1:
			case 6:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(59) + "\n" + getString(63);
				break;
			case 2:
				captions = new String[2];
				captions[0] = getString(192);
				captions[1] = getString(61) + "\n" + getString(63);
				break;
			case 3:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(58) + "\n" + getString(63);
				break;
			case 4:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(58);
				break;
			case 5:
				captions = new String[2];
				captions[0] = getString(82);
				captions[1] = getString(61);
				break;
			default:
				break;
		}

		showTextMenu(captions, options, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0),
				1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);

		Engine.addSoftKey(0);
		Engine.addSoftKey(4);
	}

	/**
	 * Handle input on the result screen
	 */
	private static void handleConfirmChoice()
	{
		if (Engine.softKeyCommand == 0 || (Engine.keyStates & 0x20040) != 0)
		{
			switch (confirmReason)
			{
				case 0: nextScreen = 29; gameMode = 1; break;
				case 1: nextScreen = 21; break;
				case 2: case 5: nextScreen = 18; break;
				case 6: nextScreen = 19; break;
				case 3: case 4: nextScreen = 32; break;
				default: break;
			}
		}

		if (Engine.softKeyCommand == 4 || (Engine.keyStates & 2) != 0)
		{
			nextScreen = previousScreen;
		}
	}

	/**
	 * Shows the retry menu
	 */
	private static void showChallengeMenu()
	{
		prepareMenuScreen();

		String[] captions = {getString(191), getString(122)};
		showMenuBlock(getString(17), menusFramed, captions, null, 0, 0, screenWidth);

		Engine.addSoftKey(1);
		Engine.addSoftKey(0);

		// switch back to the menu music
		if (menuMusicStopped)
		{
			stopSound();
			queueSound(soundIds[3], -1);
			menuMusicStopped = false;
		}
	}

	/**
	 * Handles input on the retry menu
	 */
	private static void handleChallengeChoice()
	{
		switch (pollSelection())
		{
			case 0:
				nextScreen = 26;
				gameMode = 0;
				levelStartFlags = 26105;
				break;

			case 1:
				nextScreen = 20;
				break;

			default:
				break;
		}

		if (Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0)
		{
			nextScreen = 18;
		}
	}


	/**
	 * Starts entry of the three-character code for the score table
	 */
	private static void startCodeEntry()
	{
		codeCursor = 0;

		codeDigits = new int[] {0, -1, -1};

		resultStep = 0;
		showResultDialog();
		Engine.clearSoftKeys();
		Engine.addSoftKey(0);
	}

	/**
	 * Updates the result texts and handles input during code entry
	 */
	private static void updateCodeEntry()
	{
		// reveal the result lines one after another
		if (resultStep == 0 && screenTime > 2000)
		{
			resultStep++;
			showResultDialog();
		}

		if (resultStep == 1 && screenTime > 4000)
		{
			resultStep++;
			showResultDialog();
		}

		if (resultStep == 2 && screenTime > 6000)
		{
			resultStep++;
			showResultDialog();
		}

		if (resultStep == 3 && screenTime > 8000)
		{
			resultStep++;
			showResultDialog();
		}

		if (resultStep == 4)
		{
			Engine.addSoftKey(4);
		}

		pollSelection();

		if (Engine.softKeyCommand == 0 || (Engine.keyStates & 0x20040) != 0)
		{
			// skip the remaining result lines first
			if (resultStep < 3)
			{
				resultStep = 3;
				showResultDialog();
				return;
			}

			if (resultStep < 4)
			{
				resultStep = 4;
				Engine.addSoftKey(4);
				showResultDialog();
				return;
			}

			if (codeCursor < 2)
			{
				codeCursor++;
				codeDigits[codeCursor] = 0;
			}
			else
			{
				// Confirming the third character stores the score with the entered code.
				newScoreRank = insertScore(totalScore, buildCodeString());
				nextScreen = 20;
				saveSettings();
			}
		}

		// Back on the first character does nothing, so codeCursor never drops below 0.
		if ((Engine.softKeyCommand == 4 || (Engine.keyStates & 2) != 0) && codeCursor > 0)
		{
			codeDigits[codeCursor] = -1;
			codeCursor--;
		}

		// cycle the current character through A-Z and 0-9
		int keys = Engine.keyStates;
		// The slot under codeCursor always holds 0..35. Confirm sets the new slot to 0, and back
		// clears only the slot it leaves, so -1 never reaches this cycle.
		int charIndex = codeDigits[codeCursor];

		if ((keys & 0x14280) != 0)
		{
			charIndex++;
			// Stepping forward wraps 35 to 0, and the decrement below wraps 0 to 35.
			charIndex %= 36;
		}

		if ((keys & 0xa028) != 0 && --charIndex < 0)
		{
			charIndex = 35;
		}

		codeDigits[codeCursor] = charIndex;

		setLine(buildCodeString(), 11);
	}


	/**
	 * Paints screen during code entry
	 */
	private static void paintCodeEntry()
	{
		fillViewport(0, -16777216);
		redrawBehindPanel = false;
		drawMenuPanel();
	}

	/**
	 * Cleanup after the code has been entered
	 */
	private static void endCodeEntry()
	{
		clearMenu();
		codeDigits = null;
	}


	/**
	 * Returns the code entered by the user as string to show in UI
	 */
	private static String buildCodeString()
	{
		StringBuffer result = new StringBuffer();

		int i = 3;

		// i runs 2, 1, 0, so index 2 - i reads the slots from left to right.
		while (--i >= 0)
		{
			int charIndex = codeDigits[(2 - i)];

			// unset characters are shown as '_'
			if (charIndex < 0)
			{
				result.append('_');
				continue;
			}

			if (charIndex >= 0 && charIndex <= 25)
			{
				// Values 0..25 map to 'A'..'Z' through 65 + charIndex.
				result.append((char) (65 + charIndex));
				continue;
			}

			if (charIndex >= 26 && charIndex <= 35)
			{
				// For charIndex in 26..35, 22 + charIndex gives character codes 48..57, the digits
				// '0'..'9'. For example, 26 becomes '0' and 35 becomes '9'.
				result.append((char) (22 + charIndex));
			}
		}

		return result.toString();
	}


	

	private static void releasePanelSprites() {
		panelSprites = null;
	}

	private static void loadBackground() {
		if (backgroundImage == null) {
			try {
				backgroundImage = Engine.loadImage("spbg.png");
			} catch (Exception e) {
				BaseMidlet.reportError();
			}
		}
	}

	private static void drawBackground() {
		fillViewport(0, -13430426);
		if (backgroundImage != null) {
			int xOff = (screenTime >> 5) % backgroundImage.getWidth();
			int yOff = (screenTime >> 5) % backgroundImage.getHeight();
			int ox = -xOff;
			int oy = -yOff;
			int i = 0;
			int j = 0;
			// Tiles in rows and draws only cells where i + j is even, giving a checkerboard. The
			// offset scrolls with screenTime >> 5.
			while (ox < screenWidth || oy < screenHeight) {
				if ((i + j) % 2 == 0) {
					Engine.graphics.drawImage(backgroundImage, ox, oy, Graphics.TOP | Graphics.LEFT);
				}
				ox += backgroundImage.getWidth();
				i++;
				if (ox >= screenWidth && oy < screenHeight) {
					ox = -xOff;
					oy += backgroundImage.getHeight();
					i = 0;
					j++;
				}
			}
			return;
		} 
	}
		
	private static void releaseBackground() {
		backgroundImage = null;
	}

	/**
	 * Three nested one-pixel borders, then a fill inside them. Corner sprites 1 to 4 are drawn
	 * only when panelSprites is loaded.
	 */
	private static void drawFrame(int x, int y, int w, int h) {
		int[] colors = {0xff000000, 0xFFFFFF66, 0xFF662299};
		for (int i = 0; i < colors.length; i++) {
				Engine.graphics.setColor(colors[i]);
				Engine.graphics.drawRect(x - 10 + i, y - 10 + i, w + 20 - 2 * i, h + 20 - 2 * i);
			}
		
		Engine.graphics.setColor(0xff8866dd);
		Engine.graphics.fillRect(x - 10 + 3, y - 10 + 3, w + 20 - 5, h + 20 - 5);
		x += 3;
		y += 3;
		w -= 5;
		h -= 5;
		if (panelSprites != null) {
			drawSprite(panelSprites, 1, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			drawSprite(panelSprites, 4, x, y + h, Graphics.TOP | Graphics.RIGHT);
			drawSprite(panelSprites, 3, x + w, y + h, Graphics.TOP | Graphics.LEFT);
			drawSprite(panelSprites, 2, x + w, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	private static void drawMenuText(int top, String[] text, int color, int shadow, int shadowCol) {
		if (text != null) {
			if (panelFramed) {
				drawFrame(screenWidth - maxLineWidth(text) >> 1, top + 7 + 10, maxLineWidth(text), text.length * lineHeight);
				Engine.graphics.setColor(color);
				drawLines(text, shadow, shadowCol, centerX, top + 7 + 10, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			Engine.graphics.setColor(color);
			drawLines(text, shadow, shadowCol, centerX, top + 4, Graphics.TOP | Graphics.HCENTER);
		}
	}
	private static int maxLineWidth(String[] text) {
		int max = 0;
		for (int i = 0; i < text.length; i++) {
			if (measureText(text[i]) > max)
				max = measureText(text[i]);
		}
		return max;
	}
	/**
	 * The padding must stay in step with the offsets and frame margins used in drawMenuText.
	 */
	private static int measureBlockHeight(String[] lines) {
		if (lines != null) {
			if (panelFramed)
				return lines.length * lineHeight + 14 + 10 + 10;
			else
				return lines.length * lineHeight + 8;
		}
		return 0;
	}

	private static void showKeyLayoutMenu() {
		String[] text = {getString(55), getString(56), getString(57)};
		boolean framed = currentScreen == 10 ? hasSavedGame : menusFramed;
		showMenuBlock(getString(78) + '\n' + text[keyLayout + 1], framed, text, null, keyLayout + 1, 0, screenWidth);
		Engine.addSoftKey(1);
		Engine.addSoftKey(0);
		previousKeyLayout = keyLayout;
	}

	
	
	private static void paintKeyLayoutMenu() {
		if (currentScreen == 10)
			drawMenuPanel();
		else
			drawCenteredList();
	}
	
	private static void handleKeyLayoutChoice() {
		int selected;
		if ((selected = pollSelection()) != -1) {
			// Option 0 becomes keyLayout -1, which switches the key remap off. showKeyLayoutMenu
			// indexes its text with keyLayout + 1 to match.
			keyLayout = selected - 1;
			saveSettings();
			nextScreen = currentScreen == 10 ? 11 : 25;
		}
		if (Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0) {
			nextScreen = currentScreen == 10 ? 4 : 12;
		}
	}

	private static void remapKeys() {
		pressedKeys = mapBitsToValues(Engine.keyStates);
		heldKeys = mapBitsToValues(Engine.keysHeld);
	}
	
	// przeloz bity klawiszy wedlug wybranego ukladu
	private static int mapBitsToValues(int flags) {
		if (keyLayout == -1)
			return flags;
		int val = 0;
		for (int j = 0; j < flagMasks[keyLayout].length; j++) {
			if ((flags >> j & 1) == 1) {
				val |= flagMasks[keyLayout][j];
			}
		}
		return val;
	}
	
	/**
	 * Reverse of the remap. With lives 0 and i 0 it looks for 1<<1 = 2, finds it at j 1 and
	 * returns keyCodes[0], '0'.
	 */
	private static char indexToChar(int i) {
		char c;
		if (keyLayout == -1)
			c = (char) keyCodes[i];
		else {
			i++;
			int j = 0;
			while (j < flagMasks[keyLayout].length && 1 << i != flagMasks[keyLayout][j]) {
				j++;
			}
			c = (char) keyCodes[--j];
		}
		return c;
	}

	// menu wyboru jezyka
	private static void showLanguageMenu() {
		if (languageNames == null)
			loadLanguages();
		String title = null;
		if (previousScreen != 28)
			title = getString(160);
		showMenuBlock(title, menusFramed, languageTitles, null, selectedLanguage, 0, screenWidth);
		int softKey = 1;
		if (previousScreen != 28) {
			Engine.addSoftKey(0);
		} else {
			setOkSoftKeyLayout();
			softKey = 0;
		}
		Engine.addSoftKey(softKey);
	}

	// na podstawie pliku lang.txt zaladuj nazwy jezykow i posortuj je
	private static void loadLanguages() {
		try {
			languageNames = readLanguageList();
			languageCount = languageNames.length;
			// Bubble sort by name. Titles are swapped together with names so the two arrays stay
			// index-aligned.
			for (boolean swapped = true; swapped;) {
				swapped = false;
				for (int k = languageNames.length; --k > 0;) {
					if (languageNames[k].compareTo(languageNames[k - 1]) >= 0)
						continue;
					String tmp = languageNames[k];
					languageNames[k] = languageNames[k - 1];
					languageNames[k - 1] = tmp;
					tmp = languageTitles[k];
					languageTitles[k] = languageTitles[k - 1];
					languageTitles[k - 1] = tmp;
					swapped = true;
				}
			}
			selectedLanguage = 0;
		} catch (Exception e) {
		}
	}

	// obsluga wyboru w menu jezyka
	private static void selectLanguage() {
		int chosen;
		if ((chosen = pollSelection()) != -1) {
			languageCode = languageNames[chosen];
			saveSettings();
			selectedLanguage = chosen;
			try {
				releaseStrings();
				loadStrings(languageCode + ".dat");
			} catch (Exception e) {
			}
			setSoftKeyLayout();
			// From screen 28 the next screen is the sound prompt (13) when the device has sound or
			// vibration, else the title (18). From
			// anywhere else it returns to 12.
			nextScreen = previousScreen != 28 ? 12 : (soundAvailable || vibrationAvailable) ? 13 : 18;
		}
		if (Engine.softKeyCommand == 1 || (Engine.keyStates & 2) != 0) {
			nextScreen = 12;
		}
	}

	private static String[] readLanguageList() throws IOException {
		DataInputStream stream = Engine.openStream("lang.txt");
		StringBuffer buffer = new StringBuffer();
		Vector vector = new Vector();
		// Entries are comma separated and read one byte per char. The last entry is added at end
		// of stream, so an empty file or a trailing comma yields an empty name.
		for (boolean moreBytes = true; moreBytes;) {
			try {
				char c;
				if ((c = (char) stream.readByte()) == ',') {
					vector.addElement(buffer.toString());
					buffer.setLength(0);
				} else {
					buffer.append(c);
				}
			} catch (EOFException exception) {
				moreBytes = false;
				vector.addElement(buffer.toString());
			}
		}

		stream.close();
		String[] names = new String[vector.size()];
		languageTitles = new String[vector.size()];
		// Loads every language file to read its title. It leaves strings holding the table of the
		// entry at index 0, not the language in use.
		for (int k = names.length; --k >= 0;) {
			names[k] = (String) vector.elementAt(k);
			releaseStrings();
			loadStrings(names[k] + ".dat");
			languageTitles[k] = getString(156);
		}

		return names;
	}

	// ustaw czcionke i jej rozmiar
	private static void setFontStyle(int fontId) {
		int face;
		int style;
		int size;
		// Low nibble 0 or 1 gives the medium font, anything else the large one. Bit 0x80 is kept
		// in fontStyle and makes text draw fixed-width at the 'M' width.
		switch (fontId & 0xF) {

		case 0:
		case 1:
			face = Font.FACE_PROPORTIONAL;
			style = Font.STYLE_BOLD;
			size = Font.SIZE_MEDIUM;
			break;
		default:
			face = Font.FACE_PROPORTIONAL;
			style = Font.STYLE_BOLD;
			size = Font.SIZE_LARGE;
			break;
		}
		currentFont = Font.getFont(face, style, size);
		fontStyle = fontId;
		lineHeight = currentFont.getHeight();
		mWidth = currentFont.charWidth('M');
		dotWidth = currentFont.charWidth('.');
		baseline = currentFont.getBaselinePosition();
		// If the baseline sits in the upper half of the line it is measured from the bottom
		// instead.
		if (baseline < lineHeight >> 1)
			baseline = lineHeight - baseline;
		
		if (Engine.graphics != null)
			Engine.graphics.setFont(currentFont);
	}

	private static int measureText(String str) {
		return (fontStyle & 0x80) == 0 ? currentFont.stringWidth(str) : str.length() * mWidth;
	}

	// rysuj wiersze tekstu jeden pod drugim
	private static void drawLines(String[] list, int shadow, int shadowColor, int x, int y, int anchor) {
		// Vertical anchoring is applied once to the whole block. Each line is then drawn
		// top-anchored, keeping only the horizontal bits.
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			int height = list.length * lineHeight;
			y -= ((anchor & Graphics.VCENTER) != 0 ? height >> 1 : height);
		}
		anchor &= (Graphics.RIGHT | Graphics.HCENTER);

		for (int i = 0; i < list.length; i++) {
			drawTextWithShadow(list[i], shadow, shadowColor, x, y, anchor);
			y += lineHeight;
		}
	}

	private static void drawTextWithShadow(String str, int shadow, int shadowColor, int x, int y, int anchor) {
		Graphics graphics = Engine.graphics;
		int color = graphics.getColor();
		// Shadow 1 draws a copy one pixel down and right, then the text. 0 draws the text only,
		// and any other value draws nothing.
		switch (shadow) {
		case 1:
			graphics.setColor(shadowColor);
			drawAlignedText(str, x + 1, y + 1, anchor);
			// fall through
		case 0:
			graphics.setColor(color);
			drawAlignedText(str, x, y, anchor);
			break;
		default:
			break;
		}
	}

	private static void drawAlignedText(String str, int x, int y, int anchor) {
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			int width = measureText(str);
			// (width + 1) >> 1 rounds half up, so width 7 shifts by 4.
			x -= (anchor & Graphics.RIGHT) != 0 ? width : (width + 1 >> 1); // round(w/2)
		}
		if ((anchor & (Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			y -= ((anchor & Graphics.VCENTER) != 0 ? lineHeight >> 1 : lineHeight);
		}
		Graphics graphics = Engine.graphics;
		if ((fontStyle & 0x80) == 0)
			graphics.drawString(str, x, y, 0);
		else {
			int idx = 0;
			int len = str.length();
			while (--len >= 0) {
				graphics.drawChar(str.charAt(idx++), x, y, 0);
				x += mWidth;
			}
		}
	}

	/**
	 * Returns -1 for a space before '!', '?' or ':' so the line never breaks there. Otherwise 1 is
	 * newline, 2 is other whitespace or control, 3 is '-', 4 is a '|' split mark and 0 is
	 * ordinary.
	 */
	private static int classifyBreak(char[] chars, int i) {
		char c = chars[i];
		if (i < chars.length - 1) {
			char next = chars[i + 1];
			if (c == ' ' && (next == '!' || next == '?' || next == ':'))
				return -1;
		}
		if (c == '\n')
			return 1;
		if (c <= ' ')
			return 2;
		if (c == '-')
			return 3;
		if (c == '|')
			return 4;
		return 0;
	}

	// zawijaj tekst do podanej szerokosci; \n wymusza nowy wiersz, | oznacza miejsce podzialu wyrazu
	private static String[] wrapText(String str, int maxWidth) {
		int pos = 0;
		char[] chars = str.toCharArray();
		int breakPos = 0;
		int breakLen = 0;
		int breakType = 0;
		int prevBreakPos = 0;
		int prevBreakLen = 0;
		int prevBreakType = 0;
		int breakSeen = 0;
		// The capacity is a guess from the '.' width, so setFontStyle must have run first or
		// dotWidth is 0.
		StringBuffer buffer = new StringBuffer(maxWidth / dotWidth);
		Vector vector = new Vector();
		while (pos < chars.length) {
			char c = chars[pos];
			int type;
			// Keeps the last two break points so that an overflow landing on a break can fall back
			// to the one before it in the same line.
			if ((type = classifyBreak(chars, pos)) > 0) {
				prevBreakPos = breakPos;
				prevBreakLen = breakLen;
				prevBreakType = breakType;
				breakPos = pos;
				breakLen = buffer.length();
				breakType = type;
				breakSeen = 1;
				if (type == 1) {
					vector.addElement(buffer.toString());
					buffer.setLength(0);
					breakSeen = 0;
					++pos;
					continue;
				}
			}
			if (type != 4)
				buffer.append(c);
			if (breakSeen == 1 && measureText(buffer.toString()) >= maxWidth) {
				// Overflow on a hyphen, or on the character right after a '|' mark, would leave
				// that break useless, so the earlier break is used instead if the line has one.
				// A newline (type 1) or a line just broken (type 0) is where the line starts.
				if ((type == 3 || (breakType == 4 && pos - breakPos == 1)) && prevBreakType > 1) {
					breakPos = prevBreakPos;
					breakLen = prevBreakLen;
					breakType = prevBreakType;
				}
				// A break at '-' keeps the hyphen on the finished line.
				if (breakType == 3)
					++breakLen;
				buffer.setLength(breakLen);
				// A '|' mark is never copied into the text; it shows as '-' only when the line
				// actually splits there.
				if (breakType == 4)
					buffer.append('-');
				vector.addElement(buffer.toString());
				buffer.setLength(0);
				// Rewinds to the break. The ++pos below resumes after it, so a space break drops
				// the space that was cut.
				pos = breakPos;
				breakType = 0;
				breakSeen = 0;
			}
			++pos;
		}
		vector.addElement(buffer.toString());
		String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	private static void setTileLayer(SpriteSheet[] sprites, Animation[] animations, byte[] tiles, byte[] map, int mapWidth,
			int mapHeight, int tileW, int tileH) {
		tileSprites = sprites;
		tileAnimations = animations;
		tileAnimTimers = new int[animations.length];
		mapTileIds = tiles;
		mapGrid = map;
		mapCols = mapWidth;
		mapRows = mapHeight;
		tileWidth = tileW;
		tileHeight = tileH;
		tileLayerWidth = mapWidth * tileW;
		tileLayerHeight = mapHeight * tileH;
	}

	private static void releaseTileLayer() {
		tileSprites = null;
		tileAnimations = null;
		mapTileIds = null;
		mapGrid = null;
		tileAnimTimers = null;
	}
	
	// rysuj widoczny fragment mapy kafelkow
	private static void drawTileLayer(int mapX, int mapY, int width, int height) {
		// Starts at the negative remainder so a partly scrolled row is drawn. For example, mapY 37
		// with tileHeight 16 gives y -5, beginning at map row 2.
		int y = -mapY % tileHeight;
		int row = mapY / tileHeight * mapCols;
		int x = -mapX % tileWidth;
		int col = mapX / tileWidth;
		for (; y < height; y += tileHeight) {
			int cell = row + col;
			for (int cx = x; cx < width; cx += tileWidth) {
				int tileOffset;
				// A map byte of 0xFF (index 0x1FE) is an empty cell and is skipped. Every other
				// cell uses two bytes in mapTileIds: sprite index and frame, or -1 minus the
				// sprite index and an animation index.
				if ((tileOffset = (mapGrid[cell++] & 0xFF) << 1) == 0x1FE)
					continue;
				byte id;
				if ((id = mapTileIds[tileOffset++]) >= 0)
					tileSprites[id].drawFrame(mapTileIds[tileOffset], cx, y);
				else {
					byte animId = mapTileIds[tileOffset];
					tileAnimations[animId].draw(tileAnimTimers[animId], tileSprites[-1 - id], cx, y, 0);
				}
			}
			row += mapCols;
		}
	}

	private static void loadTileLayer(DataInputStream stream) {
		try {
			int mapWidth = stream.readUnsignedShort();
			int mapHeight = stream.readUnsignedShort();
			int tileW = stream.readUnsignedByte();
			int tileH = stream.readUnsignedByte();
			int tileCount = stream.readUnsignedByte();
			// Two header bytes are read and ignored.
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int animCount = stream.readUnsignedByte();
			int spriteCount = stream.readUnsignedByte();
			SpriteSheet[] sprites = new SpriteSheet[spriteCount];
			Animation[] animations = new Animation[animCount];
			int animIdx = 0;
			byte[] tiles = new byte[2 * tileCount];
			int tileIdx = 0;
			// Tile indices are numbered in file order: each sprite's frames, then that sprite's
			// animations. The map bytes refer to this numbering.
			for (int spr = 0; spr < spriteCount; spr++) {
				int spriteId = stream.readUnsignedShort();
				int spriteFrames = stream.readUnsignedByte();
				byte[] frameOrder = new byte[spriteFrames];
				byte[] frameFlip = new byte[spriteFrames];
				for (int j = 0; j < spriteFrames; j++) {
					frameOrder[j] = stream.readByte();
					frameFlip[j] = stream.readByte();
					tiles[tileIdx * 2] = (byte) spr;
					tiles[tileIdx * 2 + 1] = (byte) j;
					tileIdx++;
				}
				sprites[spr] = loadSprite(spriteId, frameOrder, frameFlip, true, false);
				int spriteAnims = stream.readUnsignedByte();
				for (int j = 0; j < spriteAnims; j++) {
					int len = stream.readUnsignedByte();
					Animation anim = new Animation(len, len, 1);
					for (int k = 0; k < len; k++) {
						anim.setFrame(k, k, stream.readByte(), stream.readUnsignedShort(), 0, 0);
					}

					tiles[tileIdx * 2] = (byte) (-1 - spr);
					tiles[tileIdx * 2 + 1] = (byte) animIdx;
					tileIdx++;

					animations[animIdx] = anim;
					animIdx++;
				}
			}
			byte[] map = new byte[mapHeight * mapWidth];
			for (int i = 0; i < map.length; i++)
				map[i] = (byte) stream.readUnsignedByte();
			setTileLayer(sprites, animations, tiles, map, mapWidth, mapHeight, tileW, tileH);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inclusive on both ends; lo 3 and hi 5 give 3, 4 or 5. hi must be at least lo, or the divisor
	 * can be 0.
	 */
	private static int randomInRange(int lo, int hi) {
		return Math.abs(random.nextInt() % (hi - lo + 1)) + lo;
	}

	// laduj arkusz sprite'ow i jego klatki z zasobu o podanym indeksie
	private static SpriteSheet loadSprite(int resourceId, byte[] frameOrder, byte[] frameFlip, boolean flag, boolean mirrored) throws IOException {
		DataInputStream stream = Engine.openResource(resourceId);
		String fileName = stream.readUTF() + ".png";
		long[] frames = new long[stream.readUnsignedByte()];
		for (int i = 0; i < frames.length; i++)
			frames[i] = stream.readLong();
		if (frameOrder == null) {
			frameOrder = new byte[frames.length];
			for (int i = frameOrder.length - 1; i >= 0; i--)
				frameOrder[i] = (byte) i;
		}
		if (frameFlip == null)
			frameFlip = new byte[frames.length];
		// Mirroring doubles the frame list. The second half reuses the same frames with the flip
		// value shifted by 4 mod 8, so 1 becomes 5 and 6 becomes 2.
		if (mirrored) {
			int count = frameOrder.length;
			byte[] mirroredOrder = new byte[count << 1];
			byte[] mirroredFlip = new byte[count << 1];
			for (int m = count - 1; m >= 0; m--) {
				mirroredOrder[m] = frameOrder[m];
				mirroredOrder[m + count] = frameOrder[m];
				mirroredFlip[m] = frameFlip[m];
				mirroredFlip[m + count] = (byte) ((frameFlip[m] + 4) % 8);
			}
			frameOrder = mirroredOrder;
			frameFlip = mirroredFlip;
		}
		return SpriteSheet.create(fileName, frames, frameOrder, frameFlip);
	}
	
	private static void drawSprite(SpriteSheet sheet, int frame, int x, int y, int anchor) {
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			int width = sheet.frameWidth(frame);
			x -= (anchor & Graphics.RIGHT) != 0 ? width : width >>> 1;
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			int height = sheet.frameHeight(frame);
			y -= (anchor & Graphics.BOTTOM) != 0 ? height : height >>> 1;
		}
		sheet.drawFrame(frame, x, y);
	}
	
	// wygladzenie (smoothstep) w formacie 16.16
	private static long computeScale(long elapsed, long duration) {
		// Smoothstep in 16.16 fixed point. t runs from 65536 down to 0 as elapsed goes from 0 to
		// duration, and the result is 65536 - (3t² - 2t³). For example, elapsed 0 gives 0, elapsed
		// = duration/2 gives t 32768, sq 16384, result 32768, and elapsed = duration gives 65536.
		// duration must be nonzero.
		long t = (duration - elapsed << 16) / duration;
		long sq = t * t >> 16;
		return 65536L - (3L * sq - 2L * (sq * t >> 16));
	}

	private static void resetPending() {
		pendingFlags = 0;
		pendingSound = -1;
		pendingLoops = 0;
		pendingVibration = 0;
	}

	private static void queueSound(int soundId, int loops) {
		pendingFlags |= 2;
		pendingSound = soundId;
		pendingLoops = loops;
	}

	private static void queueVibration(int ms) {
		pendingVibration = ms;
		pendingFlags |= 1;
	}

	private static void flushPending() {

		// The position flag plays a sound, the index flag vibrates when vibration is on.
		if ((pendingFlags & 2) != 0) {
			Engine.playSound(pendingSound, pendingLoops);
		}
		
		if ((pendingFlags & 1) != 0 && vibrationEnabled) {
			Engine.vibrate(pendingVibration);
		}
		pendingFlags = 0;
	}

	// laduj teksty z pliku *.dat wybranego jezyka
	private static void loadStrings(String fileName) throws IOException {
		DataInputStream stream = Engine.openStream(fileName);
		stream.readInt();
		int tableSize = stream.readInt();
		stream.skipBytes(tableSize);
		stream.readInt();
		strings = new String[tableSize / 4];
		for (int idx = 0; idx < strings.length; idx++) {
			strings[idx] = stream.readUTF();
		}

		stream.close();
	}

	// uwalnia bufor Stringow z *.dat
	private static void releaseStrings() throws IOException {
		strings = null;
	}

	private static String getString(int idx) {
		return strings[idx];
	}

    // Screen switching, start-up and release, small helpers, and the handlers of screens 1, 2, 5,
    // 7, 8, 20, 28 and 29.
    private static void switchScreen() {
        exitScreen();
        previousScreen = currentScreen;
        currentScreen = nextScreen;
        nextScreen = -1;
        screenTime = 0;
        screenFrameTime = 0;
        enterScreen();
    }

    private static void initDisplay() {
        initViewports();
        setFontStyle(0);
        loadFont();
    }

    private static void initGame() {
        loadProgress();
        loadSounds();
    }

    private static void releaseResources() {
        unloadSounds();
        unloadLevel();
        releaseBackground();
    }

    private static void resetViewport(int vp) {
        setViewport(vp);
    }

    private static void loadInGameResources() {
        loadSounds();
    }

    private static void loadPanelSprites() {
        if (panelSprites != null) {
            return;
        }
        try {
            Engine.openArchive("/b.mbf");
            panelSprites = loadSprite(131, null, null, false, false);
            Engine.closeArchive();
        } catch (Exception ex) {
            BaseMidlet.reportError();
        }
    }

    private static void prepareRedraw() {
        setViewport(0);
    }

    private static void stopSound() {
        Engine.stopSound();
    }

    private static void dropPendingEffects() {
        resetPending();
    }

    private static void requestRedraw() {
        needsRedraw = true;
    }

    private static void clearGameOver() {
        gameOver = false;
    }

    private static void startShake(int ms) {
        queueVibration(ms);
    }

    private static void clearMenuTexts() {
        clearPageData();
    }

    private static void resetMapState() {
        releaseTransition();
    }

    private static void prepareMenuScreen() {
        setViewport(0);
    }

    private static void clearText() {
        resetState();
    }

    // The map's closing effect keeps its state in the camera-centre fields, which the map does not
    // use: cameraCenterY is its step (0 none, 1 closing), cameraCenterX its timer in ms.
    private static void startTransition() {
        cameraCenterY = 1;
        cameraCenterX = 0;
    }

    private static boolean advanceTransition() {
        if (cameraCenterY == 0) {
            return false;
        }
        cameraCenterX += frameDelta;
        if (cameraCenterX >= 500) {
            nextScreen = 7;
        }
        return true;
    }

    private static boolean mapStillVisible() {
        return cameraCenterY == 0 || cameraCenterX < 500;
    }

    private static void drawTransition() {
        if (cameraCenterY != 0) {
            drawBars(Math.min(cameraCenterX, 500) * (screenHeight >> 1) / 500);
        }
    }

    private static void releaseTransition() {
        cameraCenterY = 0;
        cameraCenterX = 0;
    }

    private static void drawBars(int h) {
        setViewport(0);
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, 0, screenWidth, h);
        Engine.graphics.fillRect(0, screenHeight - h, screenWidth, h);
    }

    private static void showResultDialog() {
        String[] items = new String[12];
        int[] states = new int[12];
        for (int i = 0; i < 11; i++) {
            items[i] = "";
            states[i] = 2;
        }
        items[0] = getString(97);
        states[0] = 1;
        if (resultStep >= 1) {
            items[1] = getString(110) + ": " + totalScore;
            states[1] = 1;
        }
        items[11] = buildCodeString();
        showMenuBlock(null, true, items, states, 11, 2, screenWidth);
    }

    private static int insertScore(int score, String initials) {
        int rank = 5;
        while (rank > 0 && score > highScores[rank - 1]) {
            rank--;
        }
        if (rank < 5) {
            for (int i = 4; i > rank; i--) {
                highScores[i] = highScores[i - 1];
            }
            highScores[rank] = score;
            highScoreInitials = (highScoreInitials.substring(0, rank * 3) + initials + highScoreInitials.substring(rank * 3)).substring(0, 15);
        }
        return rank;
    }

    private static void enterBootScreen() {
        setViewport(0);
    }

    private static void paintBootScreen() {
        fillViewport(0, 0);
    }

    private static void exitBootScreen() {
    }

    // Game over: retry the area, or leave to the map (the challenge menu in challenge mode).
    private static void showGameOverMenu() {
        String[] items = {getString(95), gameMode == 0 ? getString(17) : getString(96)};
        showMenuBlock(getString(97), menusFramed, items, null, 0, 0, screenWidth);
        Engine.addSoftKey(0);
    }

    private static void handleGameOverChoice() {
        switch (pollSelection()) {
            case 0:
                levelStartFlags = gameMode == 0 ? 26105 : 30488 | (hasPendingEvent ? 2 : 1); // at the checkpoint touched, if any
                nextScreen = 26;
                break;
            case 1:
                nextScreen = gameMode == 0 ? 19 : 21;
                break;
            default:
                break;
        }
    }

    private static void paintGameOverMenu() {
        drawCenteredList();
    }

    // Pause: resume, options, help, or leave through the confirm screen 6.
    private static void showPauseMenu() {
        String[] items = {getString(94), getString(171), getString(93), gameMode == 0 ? getString(17) : getString(96), getString(107)};
        showMenuBlock(getString(98), menusFramed, items, null, 0, 0, screenWidth);
        Engine.addSoftKey(0);
        Engine.addSoftKey(1);
    }

    private static void handlePauseChoice() {
        switch (pollSelection()) {
            case 0:
                nextScreen = 0;
                break;
            case 1:
                nextScreen = 4;
                break;
            case 2:
                nextScreen = 5;
                break;
            case 3:
                confirmReason = gameMode == 0 ? 6 : 1;
                nextScreen = 6;
                break;
            case 4:
                confirmReason = 3;
                nextScreen = 6;
                break;
            default:
                break;
        }
        if (Engine.softKeyCommand == 1) {
            nextScreen = 0;
        }
    }

    private static void paintPauseMenu() {
        drawMenuPanel();
    }

    // Help (16 from the title, 5 from pause) and controls pages (11, 25 after a key layout).
    private static void showHelpPages() {
        setViewport(0);
        boolean keys = currentScreen == 11 || currentScreen == 25;
        String[] pages = {keyText(getString(keys ? 104 : 102)), keyText(getString(keys ? 105 : 103))};
        showTextMenu(pages, null, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        Engine.addSoftKey(3);
        Engine.addSoftKey(1);
    }

    private static String keyText(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c >= '0' && c <= '9' ? indexToChar(c - '0') : c == '#' ? indexToChar(10) : c == '*' ? indexToChar(11) : c);
        }
        return sb.toString();
    }

    private static void updateHelpPages() {
        if (Engine.softKeyCommand == 3 || (Engine.keyStates & 0x20040) != 0) {
            if (hasMoreLines()) {
                layoutPage();
                return;
            }
        } else if (Engine.softKeyCommand != 1 && (Engine.keyStates & 2) == 0) {
            return;
        }
        nextScreen = currentScreen == 5 ? 2 : currentScreen == 11 ? 4 : currentScreen == 16 ? 18 : 12;
    }

    private static void exitHelpPages() {
        resetState();
    }

    // Transition: it lasts 400 + 100 * transitionDelay ms, transitionMode 0 closes and 1 opens,
    // transitionTarget is the next screen.
    private static void enterTransitionScreen() {
        Engine.clearSoftKeys();
    }

    private static void updateTransitionScreen() {
        if (screenTime >= 400 + 100 * transitionDelay) {
            nextScreen = transitionTarget;
        }
    }

    private static void paintTransitionScreen() {
        int h = Math.min(screenTime, 400) * (screenHeight >> 1) / 400;
        drawBars(transitionMode == 0 ? h : (screenHeight >> 1) - h);
    }

    private static void exitTransitionScreen() {
    }

    // In-game message: messageText in the notice panel, then back to the screen in
    // messageReturnScreen.
    private static void enterMessageScreen() {
        showNotice(messageText);
        startScrollUp();
        awaitingConfirm = true;
        Engine.addSoftKey(3);
    }

    private static void updateMessageScreen() {
        decayScroll();
        if (!awaitingConfirm) {
            if (getProgress() == 0) {
                nextScreen = messageReturnScreen;
            }
            return;
        }
        if (!hasMoreLines() && getProgress() == 0 && (Engine.softKeyCommand == 3 || (Engine.keyStates & 0x20040) != 0)) {
            awaitingConfirm = false;
            startScrollDown();
            return;
        }
        updatePaging();
    }

    private static void paintMessageScreen() {
        if (redrawBehindPanel) {
            render();
            redrawBehindPanel = false;
        }
        drawNoticePanel();
    }

    private static void exitMessageScreen() {
        resetState();
    }

    // High-score table: five scores with their initials, back to the challenge menu.
    private static void showHighScoreTable() {
        String[] lines = new String[6];
        lines[0] = getString(99);
        for (int i = 0; i < 5; i++) {
            lines[i + 1] = (i + 1) + ". " + highScoreInitials.substring(i * 3, i * 3 + 3) + " " + highScores[i];
        }
        showTextMenu(lines, null, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        Engine.addSoftKey(1);
    }

    private static void updateHighScoreTable() {
        if (Engine.softKeyCommand == 1 || (Engine.keyStates & 0x20042) != 0) {
            nextScreen = 19;
        }
    }

    private static void paintHighScoreTable() {
        drawBackground();
        drawPageText();
    }

    // New game: a page, then the first area loads with the new-game flags (progress starts over there).
    private static void showNewGamePage() {
        setViewport(0);
        showTextMenu(new String[] {getString(109), getString(190)}, null, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        Engine.addSoftKey(3);
    }

    private static void updateNewGamePage() {
        if (Engine.softKeyCommand != 3 && Engine.keyStates == 0) {
            return;
        }
        levelStartFlags = 32761;
        transitionDelay = 3;
        transitionTarget = 26;
        transitionMode = 0;
        nextScreen = 7;
    }
}
