import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends Canvas implements Runnable {
	public boolean startingNewGame = false;
	public static GameCanvas2 instance = null;

	public int airTimer = 40;

	public int keyHoldTimer;

	public boolean isRunning = false;

	public boolean keyReleasedLast;

	public int shopCursor;

	/**
	 * This runs during field initialisation while shopCursor is still 0, so it always reads
	 * LevelTable.prices[0].
	 */
	public int shopPrice = LevelTable.prices[shopCursor];

	public String shopMessage = "";
	public boolean inputEnabled2 = true;

	public int elapsed;

	public int checkBombLineHit;
	public int initialValue;

	/**
	 * Both fields are copied from fields that are still 0 at this point, so they start at 0.
	 */
	public int initialDefault = checkBombLineHit;
	public int startIndex = initialValue;

	public String title = "";

	public String hint = "";

	public int pendingAction = -1;

	public boolean bonusActive = false;

	public boolean redrawAll = true;

	public byte screenMode;

	public int spriteHalfWidth;
	public int spriteHalfHeight;

	public int mapIndex;
	public int dragOffset;

	public int mapPictureX;

	public int mapPictureY;
	public int unlockingArea;
	public static boolean[] areaUnlocked = {true, false, false};

	public int itemIndex;

	public static boolean[] areaCompleted = {false, false, false};

	public boolean continueAfterCredits = false;

	public int flyingIconArea = -1;
	public int gridRows = 10;

	public int gridCols = 10;

	public int scrollX;
	public int scrollY;
	public int cursorCol2;
	public int cursorRow2;

	public int loadSceneZero;

	public boolean confirmPending = false;

	public int attackCount;

	public int lastRow = -1;
	public int lastCol = -1;

	public int wakeZoneMinX;

	public int wakeZoneMaxY;
	public int wakeZoneMaxX;

	public int wakeZoneMinY;

	public int removeBomb;

	public boolean gameOver = false;

	public boolean dirty3 = false;

	public int tileIndex;

	public int offsetA;

	public int offsetB;
	public int offsetC;
	public int countD;

	public int countE;

	public int score;

	public byte computeMoveResult = 1;

	public byte facingY = 1;

	public byte moveStepA = 2;
	public byte moveStepB = 2;

	public byte spriteFrameB = 2;
	public byte spriteFlags;

	public boolean waterFlowEnabled = false;
	public int itemsLeft;

	public int exitX;

	public int exitY;

	public static byte[] spawnPositions = new byte[16];

	public static byte[] spawnTimers = new byte[8];

	public static byte[] spawnTypes = new byte[8];

	public int effectHead;

	public int effectTail;

	public byte savedProgressByte;

	public static boolean vibrationEnabled;

	public int savedItemsLeft;

	public int tipIndex;

	public static int pressedKeys;

	public boolean active = true;

	public boolean sceneDirty;

	public int entryCount;

	public int savedEntryCount;

	public static byte[] spawnList;

	public byte gameMode = 0;

	public int hintBoxUntil;

	public int rockLevel;

	public int smokeOffset;
	public int countA;

	public boolean showExtendedHud;
	public int bossState;

	public int countC;
	public int heartCount;

	public int chainCount;
	public int colCount;

	public boolean dead = false;

	public boolean won = false;

	public boolean loaded = false;

	public boolean hasHint = false;

	public int tileShiftX;
	public int tileShiftY;
	public static byte[] ropeSpans;

	public int blinkTimer;
	public int bonusPoints;

	public byte requestedMove = 0;
	public byte direction = 0;

	public int livesLeft;

	public int worldIndex;
	public int levelIndex;
	public int cameraX;
	public int cameraY;
	public int hiddenCount;

	public int offsetY;
	public int moveX;
	public int energy;

	public int mapWidth;

	public int mapHeight;
	public int nextSavePoint;
	public int overheadTile;
	public int overheadFrame;

	public int heldItemTile;
	public int heldItemFrame;

	public int heldItemCount;

	public int trapState;
	public int pendingTileAnim;

	public int tileAnimFrame;

	public int pendingItemAnim;
	public int pendingItemFrame;
	public int gridHeight;
	public int cursorRow;
	public int cursorCol;
	public int choiceCount;

	public static byte screenState = 0;

	public int creditsPhase;

	/**
	 * Set once when the class loads from the initial screenState (0). It does not track later
	 * changes.
	 */
	public static byte lastScreenState = screenState;

	public boolean confirmed = false;

	public static int globalTick;

	public static int paintedFrames;

	public long startTime;

	public boolean frameSkipped;

	public int playerX;

	public int playerY;

	public int stepOffset;

	public int flagsMask;

	public int menuState;

	public boolean levelExiting;

	public int redKeys;

	public int greenKeys;

	public boolean fading;

	public byte heroEnergy;

	public int coinCount;

	public long actionTimer;

	public int gemCount;

	public int sceneSpeed;

	public int storedCoins;
	public int gemsTotal;

	public int floorGemsCollected;

	public int killCount;
	public int deathCount;
	public int targetX;
	public int targetY;
	public byte playerDir;

	public int bombX;
	public int bombY;
	public int collectTimer;

	public int screenShakeTimer;

	public int shakeOffset;
	public int letterboxHeight;

	public int pendingEmergeActor = -1;

	public boolean alertShown;
	public int alertUntil;

	public String infoText;

	public boolean hintShown = false;

	public int menuId;

	public int previousMenuId;

	public int menuSelection;

	public int loadTotal;
	public int stepIndex;

	public int genIndex;
	public int levelFlags;

	public int screenX;

	public int screenY;

	public int drawX;

	public int drawY;

	public int arrowOffsetX;

	public int arrowOffsetY;

	public int arrowTileX;

	public int arrowTileY;

	public boolean arrowVisible;

	public int arrowFrame;

	public int activeCellX;

	public int activeCellY;

	public int currentCol;

	public int currentRow;

	public int currentTile;

	public int currentCellType;

	public int currentSpriteAnim;

	public int currentSpriteFrame;

	public int currentSpriteFlags;

	public int drawOffsetX;

	public int drawOffsetY;

	public int drawAnchor;

	public int heroStepDirection;

	public int itemGlintFrame;

	public int paletteCol;

	public int tileBase;
	public int cellsLeft;
	public int rowStart;

	public int rowEnd;
	public int colStart;
	public int colEnd;
	public int waveAmp;

	public int waveStep;

	public int waveOffset;
	public boolean quit;

	public int chunkCount;

	public int pendingSkip;

	public InputStream dataStream;

	public byte dataVersion;
	public byte dataFlags;
	public boolean noHint = false;

	public int lavaLevel;

	public int dataOffset;

	public int dataLength;

	public int dataPos;

	public Graphics screenGraphics;

	public static Image[][] tileImages;

	public static Image[][] frameBorderImages;

	public static SpriteSheet[] sprites;

	public static SpriteSheet dialogSprite;

	public static byte[] mapData;

	public static AnimatedSprite[] animations;

	public static SpriteSheet currentSprite;

	public static byte[] dirOffsets = {0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0};

	public static byte[] directionOrder = {0, 3, 4, 1, 2, 5, 6};
	public long stageEntryMask;
	public long headerEntryMask;
	public long menuEntryMask;
	public static byte[] saveData = null;

	public static byte[] prefData = null;

	public static int[][] cellTypes;

	public static int[][] cellIds;

	public static byte[][] cellTiles;

	public static byte[][] cellTimers;

	public static byte[][] cellAges;

	public static byte[] pathData;

	public boolean gameComplete;
	public int snapX;
	public int snapY;
	public int chunkLimit;
	public int chainSteps;

	public static byte[] levelBytes;

	public static byte[] levelSpare;

	public static int currentIndex;

	public static int savedIndex;

	public static byte[] chunkData;

	public static int[][] savedCellIds;

	public static int[][] savedCellTypes;

	public static byte[][] savedCellTimers;

	public static byte[][] savedCellTiles;

	public static byte[] savedLevelSpare;

	public final SoundPlayer soundPlayer;

	public Actor activeOverlay = null;

	public static Actor[] actors = null;

	public static byte[] actorConfig = null;

	public static byte[][][] actorFrames = null;

	public final Thread gameThread;

	public static GloftDIRU midlet;

	public int targetCol = -1;

	public int targetRow = -1;

	public int savedY;

	public int savedX;

	public int savedSpriteFrame;

	public static SpriteSheet savedSprite;

	public int savedSpriteAnim;

	public byte alertCount;

	public static boolean flashFx = false;

	public long frameStartMillis;

	public long frameEndMillis;

	public long frameElapsedMillis;

	public boolean enterDone = false;

	public boolean menuOpen = false;

	public boolean menuUnloadPending = false;

	public boolean dirty = false;

	public boolean gameResetPending = false;

	public boolean busyFlag = false;

	public boolean pendingGc = false;

	public boolean needRead = false;

	public boolean saveStoreOnLoad = false;

	public int heroPalette = -1;

	public static short soundOptionLabel;

	public int prefLength;
	public int saveLength;
	public boolean noSave;
	public boolean hasKey = false;

	public int playerRow;

	public int playerCol;
	public boolean saveMessagePending = false;

	public boolean showLoadingTip = false;

	public int cheatMaxEnergy;
	public int speedLevel;

	public boolean unlockLevelsCheat;

	public boolean unlockAllLevelsCheat;

	public int splashFrame;

	public static Image buffer = null;

	public static int bufferWidth;
	public static int bufferHeight;

	public int mapColOrigin;
	public int mapRowOrigin;
	public int subTileX;
	public int subTileY;
	public static Image backdropImage = null;

	public static int backdropX;

	public static int backdropY;
	public static int backdropAnchor;
	public int prevTileX = -1;

	public int prevTileY = -1;

	public int prevCol = -1;

	public int prevRow = -1;

	public int prevSelX = -1;

	public int prevSelY = -1;
	public boolean inputEnabled = true;
	public long lastInputMillis;
	public int menuTick;
	public int itemTotal;

	public int menuMaxWidth;

	public int scrollStep = 2;

	public int scrollOffset;
	public int cursorColor;

	public int menuScrollPos;
	public int frameDelay = 3;

	public int transitionStep = -1;

	public long lastTickMillis;
	public int[] stripeBuffer = null;
	public int lastSelected = -1;

	public static boolean fullRedraw = false;

	public static boolean firstRun = true;

	public long eventTime;

	public static boolean redrawRequested = false;

	public boolean saveValid;

	public boolean saveCheckPending;

	public boolean flagZ;

	public boolean pathRevealPending = false;
	public boolean passLevelsCheat;

	public int tabIndex;
	public int[] tabSelections = {0, 0, 0, 0, 0};

	public static byte soundState;

	public static final int[] cheatSequence = {512, 16384, 131072, 131072, 4096};

	public static String pendingUrl = null;

	public static String lastString = null;

	public static int startPixelX;

	public static int startPixelY;
	public static int targetPixelX;

	public static int targetPixelY;

	public static int tileScore;

	public static StringBuffer textBuffer;

	public byte cornerX;

	public byte cornerY;

	public boolean levelUnlocked = false;

	public static byte[] doorCellX = new byte[16];

	public static byte[] doorCellY = new byte[16];

	public long lastGoalMillis;
	public boolean ready;
	public int turnCount;
	public boolean waitingFlag;
	public long pauseStart;
	public long pauseTotal;
	public boolean paused = false;
	public boolean resumeRequested = false;
	public long pausedMillis;
	public boolean hasHeader;
	public boolean hasFooter;
	public boolean hasSubtitle;
	public boolean introDone = false;
	public String footerText;
	public int fadeStep;
	public int fadeMax;
	public int fadeCount;
	public int fadeFrames;
	public static boolean keyLocked = false;
	public static int doorCount;
	public static int doorStep;
	public static int doorIndex;
	public static int doorTimer;
	public MenuScreen menuScreen;
	public boolean needsUpdate = true;
	public int drainTick = -1;
	public int splitCount;
	public int stepCount;
	public byte lastFillPart;
	public int savedFlagA;
	public int savedFlagB;
	public int openingX;
	public int openingY;
	public int drainDirection;
	public byte drainSlot;
	public int goalRow;
	public int fillTick = -1;
	public byte flowPhase = 3;
	public byte savedFlowPhase;
	public int savedDrainTick;
	public int savedSplitCount;
	public int savedStepCount;
	public byte savedLastFillPart;
	public int savedOpeningX;
	public int savedOpeningY;
	public int savedDrainDirection;
	public byte savedDrainSlot;
	public int savedGoalRow;
	public int savedFillTick;
	public static SpriteSheet waterSheet;
	public static int[][] waterCells;

	public static long[] slotBits = new long[15];

	public static long[] unitBits = new long[15];

	public static int[][] savedWaterCells;

	public static long[] savedSlotBits;

	public static long[] savedUnitBits;

	public static boolean savedNeedsUpdate;

	public int savedFlagC;
	public int savedFlagD;
	public static long[][] boardCells;
	public static StringBuffer labelPrefix;
	public static StringBuffer helpText;
	public static Image backgroundImage;
	public static Graphics backgroundGraphics;
	public int minTypeOneNodeId = 100;

	public int visitedMask;

	public int lineX;
	public int lineY;
	public int lineError;
	public int lineDx;
	public int lineDy;
	public int lineErrorDecrement;
	public int lineErrorIncrement;
	public int lineStepX;
	public int lineStepY;
	public boolean firstLine = true;
	public boolean facingLeft;
	public int selRow;
	public int selCol;
	public int destRow;
	public int destCol;
	public static int goalIndex;
	public int pathX;
	public int pathY;
	public int pathErr;
	public int pathDx;
	public int pathDy;
	public int pathErrorDecrement;
	public int pathErrorIncrement;
	public int pathStep;
	public boolean unlockShown = true;

	public boolean recordPath = true;
	public boolean goalUnlocked = true;
	public int[] pathPoints;
	public int pathPointCount;
	public int revealedCount;
	public int revealDelay = 2;

	public int effectFrame;

	public int blinkDelay = 2;

	public boolean reversePath;
	public boolean bridgeMode = true;

	public boolean needsFullRedraw = true;

	public long lastActionMillis;

	public int lastMenuIndex = -1;
	public String statusText;
	public StringBuffer priceText = new StringBuffer();

	public boolean menuDirty = true;

	public boolean showActor = true;

	public int creditsOffset;

	public int creditsStartIndex;
	public static final short[][] menuTables = {{0, 0, 1, 1, 6, 3, 2, 2, 3, 4, 4, 5, 5, 6}, {0, 25, 1, 26, 2, 2, 3, 4, 4, 49, 6, 27, 5, 6}, {0, 28, 1, 29, 2, 30, 3, 31}, {0, 32, 1, 33}, {0, 45, 1, 46}, {0, 33, 1, 50}, {0, 101, 1, 100},};

	public static final int[] worldNameLabels = {28, 29, 30};

	public static final int[][] levelNameLabels = {{8, 9, 10, 11, 12, 14, 15, 16, 17, 20, 21, 22, 23}, {8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 20, 21, 22}, {8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 47},};

	public static String[] labels;

	public static byte[] creditsText = null;

	public static final String[] dataFiles = {"/w0.bin", "/w1.bin", "/w2.bin"};
	public static int messageTimer;

	public long messageStart = System.currentTimeMillis();

	public String messageBody;
	public int messageX;
	public int messageY;
	public int messageBgColor;
	public int messageFrameType;

	public static boolean creditsMode = false;

	public int liftX;
	public int liftY;
	public int selectedArea;
	public static String valueText;
	public int endingStep;
	public int iconY;
	public int iconX;
	public int bossTimer;
	public int attackOffset;
	public boolean onSolidGround;
	public int bossX;
	public int earnedBonuses;
	public static int valueX;
	public int sparkleFrame;
	public boolean showAreaText;
	public int mapCursorY;
	public int mapCursorX;
	public int liftSteps;
	public int ropeHoldTurns;
	public boolean attacking;
	public int unlockedArea;
	public static int totalGems;
	public int logoOffsetY;
	public int logoOffsetX;
	public byte liftOffset;
	public int lavaDirection;
	public long invulnerableTime;
	public int upgradeLevel;
	public static int totalScore;
	public static int unlockFlags;
	public int spawnIndex;
	public int newBonuses;
	public int moveStep;
	public boolean levelTablePending;
	public boolean heroHidden;
	public int flashStep;
	public static int cheatIndex;
	public String areaName;
	public int pushTimer;
	public static int labelX;
	public int footerTimer;
	public int dizzyTimer;
	public int cursorFrames;
	public int cursorFrame;
	public boolean bossAwake;
	public String areaPrompt;
	public int swayDirY;
	public int swayDirX;
	public int sparkleFrames;
	public int sinkDepth;
	public static boolean scrollLocked;
	public boolean saveOnLoad;
	public boolean releasePending;
	public int prevCursorY;
	public int prevCursorX;
	public int mapTargetY;
	public int mapTargetX;
	public boolean idleWarned;
	public int hudExtraFrame;
	public int cutsceneTicks;
	public boolean cursorMoving;
	public int coinsTotal;
	public int blinkCount;
	public boolean airborne;
	public int trackStep;
	public int touchRange;
	public int savePointY;
	public int savePointX;
	public int swayLimitY;
	public int swayLimitX;
	public int spawnCount;
	public boolean resultsPending;
	public boolean loadPending;
	public int liftSavedId;
	public int lastLives;
	public long lastKeyTime;
	public static int lastKeyChar;
	public int lastHudExtra;
	public int lastGems;
	public int lastEnergy;
	public int lastCoins;
	public int lastAmmo;
	public boolean heroVisible;
	public int fadeColor;
	public boolean exitAlternate;
	public static boolean drowningShown;
	public boolean deathPending;
	public long crumbleTime;
	public int bossSlot;
	public long ammoEmptyTime;
	public static boolean advanceMenu;
	public int trapOffsetAlt;
	public int trapOffset;
	public int trapCountAlt;
	public int trapCount;
	public int swaySpeedY;
	public int swaySpeedX;
	public boolean showPointer;
	public boolean showMarker;
	public boolean shortcutTaken;
	public int shakeY;
	public int shakeX;
	public int savePointCooldown;
	public int ropeCount;
	public static byte[] messageTimes;
	public static byte[] messageQueue;
	public int liftCellId;
	public static byte[] levelTriggers;
	public static byte[] levelScript;
	public static byte[] levelLifts;
	public byte[] pathBuffer;
	public static byte[] levelItems;
	public static byte[] levelEvents;
	public static byte[] levelDoors;
	public boolean hudHighlight;
	public int footerOffset;
	public byte fallDir;
	public byte exitDir;
	public int entryY;
	public int entryX;
	public int deathY;
	public int deathX;
	public long deathTime;
	public static byte[] deathMarker;
	public boolean cursorFrozen;
	public int bossPhase;
	public boolean bossLifted;
	public int bossLift;
	public boolean borderPending;
	public int bonusWave;
	public int bonusScore;
	public boolean bonusMode;
	public int actorViewY;
	public int actorViewX;
	public int actorShiftY;
	public int actorShiftX;

	/**
	 * The constructor registers the static instance and starts the game thread last, after the
	 * arrays and the sound player exist, because run uses them at once.
	 */
	public GameCanvas2(GloftDIRU midlet) {
		instance = this;
		overheadTile = -1;
		heldItemTile = -1;
		heldItemCount = -1;
		animations = new AnimatedSprite[6];
		sprites = new SpriteSheet[57];
		initDefaults();
		tileImages = new Image[33][];
		frameBorderImages = new Image[2][];
		GameCanvas2.midlet = midlet;
		soundPlayer = new SoundPlayer();
		vibrationEnabled = true;
		setFullScreenMode(true);
		requestRedraw();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * previousMenuId keeps the previous menu id. A negative id records the change without building a
	 * menu.
	 */
	public final void setMenu(int id) {
		previousMenuId = menuId;
		hintShown = false;
		menuSelection = 0;
		menuId = id;
		menuTick = 0;
		if (id >= 0) {
			initMenu();
		}
	}

	/**
	 * True if any bit in keyMask is held, not all of them.
	 */
	public static boolean isKeyHeld(int keyMask) {
		if ((pressedKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void keyPressed(int keyCode) {
		int keyMask = getBitValue(keyCode);
		// pressedKeys is static and collects every key currently down. isKeyHeld tests it, and some
		// states clear it outright to drop held input.
		pressedKeys |= keyMask;
		keyReleasedLast = false;
	}

	public final void keyReleased(int keyCode) {
		// XOR with -1 inverts the mask, so only this key's bits are cleared and keys still held
		// stay set.
		pressedKeys &= getBitValue(keyCode) ^ -1;
		keyReleasedLast = true;
	}

	public final void resetTimers() {
		startTime = System.currentTimeMillis();
		globalTick = 0;
		paintedFrames = 0;
		hintBoxUntil = 0;
	}

	/**
	 * A zero or negative duration returns without sleeping. Interruption is ignored.
	 */
	private static void sleep(long ms) {
		if (ms <= 0L) return;
		System.currentTimeMillis();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public final void run() {
		startTime = System.currentTimeMillis();
		resetTimers();
		initRun();
		while (!quit) {
			Thread.yield();
			// While paused the loop only yields, so no timers advance and nothing is painted until
			// paused is cleared.
			if (paused) continue;
			frameStartMillis = System.currentTimeMillis();
			try {
				updateState();
			} catch (Exception e) {
				e.printStackTrace();
				sleep(5000L);
			}
			if (quit) {
				break;
			}
			// State 2 freezes globalTick and paintedFrames, so timed states resume where they stopped.
			if (screenState != 2) {
				globalTick++;
			}
			frameEndMillis = System.currentTimeMillis();
			// If the previous frame's update and paint took more than 81 ms, this frame is not
			// painted: the loop sleeps and goes straight to the next update, and the skip is
			// recorded in frameSkipped.
			if (frameElapsedMillis > 81L) {
				// The sleep argument subtracts the absolute clock value frameEndMillis, so it is
				// always negative and sleep returns at once; no real wait happens on a skipped
				// frame.
				sleep(124L - frameElapsedMillis - frameEndMillis);
				frameSkipped = true;
				// Clearing the measurement means at most one frame in a row is skipped; the next
				// pass always paints.
				frameElapsedMillis = 0L;
				continue;
			}
			repaint();
			serviceRepaints();
			frameSkipped = false;
			if (screenState != 2) {
				paintedFrames++;
			}
			// Measures update plus repaint for this frame, so the skip test on the next pass can
			// use it.
			frameElapsedMillis = Math.abs(System.currentTimeMillis() - frameStartMillis);
			// Pads each painted frame to about 62 ms (roughly 16 frames a second). If the frame
			// already took longer, the value is zero or negative and sleep returns at once.
			sleep(62L - (System.currentTimeMillis() - frameStartMillis));
			// A requested URL is handed to the platform on the game thread. It is cleared only on
			// success, so a failing request is tried again every frame.
			if (pendingUrl != null) {
				try {
					midlet.platformRequest(pendingUrl);
					pendingUrl = null;
				} catch (Exception e) {
				}
			}
		}
		// On quit the game is reset and sound is shut down before the MIDlet exits; the sound
		// player is the last thing stopped.
		GameLogic.releaseLevelResources(this);
		soundPlayer.shutdown();
		midlet.exitApp();
	}

	private void updateState() throws Exception {
		updateMessageTimer();
		dispatchInput();
		switch (screenState) {
			case 0:
				animations[0] = new AnimatedSprite(loadSpriteSheetAt("/ui.f", 0), 0, 0, null);
				animations[0].setAnimation(0);
				screenState = 6;
				resetTimers();
				break;
			case 1:
				GameLogic.updateGame(this);
				break;
			case 2:
			case 12:
				break;
			case 3:
				quit = true;
				break;
			case 5:
				// While startingNewGame, maps 0 to 5 are loaded one per frame. The last load also
				// sets the flags that follow loading; once stepIndex passes 5, loadLevelStep takes over.
				if (startingNewGame && stepIndex <= 5) {
					initSaveData(stepIndex++);
					for (int i = 0; i < 3; i++) {
						areaCompleted[i] = false;
					}
					for (int i = 1; i < 3; i++) {
						areaUnlocked[i] = false;
					}
					resetTimers();
					switch (stepIndex) {
						case 5:
							saveStoreOnLoad = true;
							needRead = true;
							pendingGc = true;
							worldIndex = 0;
							levelIndex = 13;
							pressedKeys = 0;
							break;
						default:
							break;
					}
				} else {
					loadLevelStep();
				}
				// Runs on both branches, so the frame timers restart after every load step and
				// after loadLevelStep.
				resetTimers();
				break;
			case 6:
				// The opening animation plays for 60 ticks, about four seconds at the 62 ms frame
				// pace. After that the strings, UI and sprites load in a single frame.
				if (globalTick < 60) {
					animations[0].advanceFrame();
				} else {
					labels = loadStrings("/lang.f", 115);
					loadUiResources();
					sprites[18] = loadSpriteSheetAt("/ui.f", 3);
					// The cursor colour is the low byte of header entry 2 of sprite sheet 18,
					// which must be loaded first on the line above.
					cursorColor = sprites[18].header[2] & 255;
					GameLogic.releaseLevelResources(this);
					setMenu(3);
					screenState = 7;
				}
				break;
			case 7:
				if (hintShown) {
					screenState = 8;
					stepIndex = 0;
					loadTotal = 29;
				}
				break;
			case 8:
				loadStartupStep(stepIndex++);
				resetTimers();
				break;
			case 9:
				try {
					clearHeldKeys();
					// With loadTotal 29, set when entering state 8, steps continue from stepIndex,
					// which state 8 has advanced past 24. Subtracting 24 makes the event sequence
					// start at a low number.
					int nextStep = loadTotal == 5 ? stepIndex : stepIndex - 24;
					loadMenuStep(nextStep);
					nextStep++;
					stepIndex++;
					saveCheckPending = true;
					// After the event with index 4 (nextStep 5), the state moves on. The first
					// time through it goes to state 30 and sets enterDone; after that it goes to
					// state 4.
					switch (nextStep) {
						case 5:
							if (enterDone) {
								screenState = 4;
								if (menuId == -1) {
									creditsPhase = 0;
									setMenu(0);
								} else {
									creditsPhase = 2;
								}
							} else {
								screenState = 30;
								enterDone = true;
							}
							playSound(19);
							break;
						default:
							break;
					}
				} catch (Exception e) {
				}
				resetTimers();
				break;
			case 11:
				gameResetPending = true;
				menuUnloadPending = true;
				screenState = 5;
				showLoadingTip = true;
				resetTimers();
				break;
			case 15:
				GameLogic.showPendingMessage(this);
				break;
			case 16:
				startingNewGame = true;
				startLevelLoad();
				pressedKeys = 0;
				break;
			case 17:
				GameLogic.updateResults(this);
				break;
			case 20:
				if (globalTick > 30) {
					noHint = true;
					gameResetPending = true;
					menuUnloadPending = true;
					openLevelBoard();
				}
				break;
			case 21:
				loadBoardStep(stepIndex++);
				resetTimers();
				break;
			case 22:
				updateCredits();
				break;
			case 27:
				GameLogic.updateMovement(this);
				break;
			case 28:
				try {
					GameLogic.loadWorldMapStep(this, stepIndex);
					stepIndex++;
					switch (stepIndex) {
						case 11:
							screenState = 27;
							break;
						default:
							break;
					}
				} catch (Exception e) {
				}
				resetTimers();
				break;
			case 29:
				GameLogic.updateEnding(this);
				break;
			case 31:
				break;
			case 35:
				GameLogic.resultStep(this, stepIndex++);
				resetTimers();
				// After the twelfth credits step, move to the result state and play sound 15.
				if (stepIndex == 12) {
					screenState = 17;
					creditsPhase = 0;
					playSound(15);
				}
				break;
			default:
				break;
		}
	}

	public static boolean isUnlocked(int index) {
		// Levels 0 and 3 are always unlocked, whatever the save holds.
		if (index != 0 && index != 3) {
			// Levels other than 0 and 3 unlock when the short at offset 6 of saveData reaches the
			// level's threshold in LevelTable.unlockCosts. saveData must already be loaded, or
			// this throws.
			if (readShort(saveData, 6) >= LevelTable.unlockCosts[index]) {
				return true;
			}
			return false;
		}
		return true;
	}

	private void loadStartupStep(int index) {
		// Indexes 0 to 20 each load one sound, one per frame, so a long load is spread over many
		// frames. Index 0 first calls load, index 20 calls release after its sound, and each step
		// runs a collection to free memory.
		if (index < 21) {
			if (index == 0) {
				soundPlayer.load();
			}
			soundPlayer.loadSound(index);
			switch (index) {
				case 20:
					soundPlayer.release();
					break;
				default:
					break;
			}
			System.gc();
			return;
		}
		// Indexes 21 to 24 load sprites and menu data. Index 24 ends the sequence by moving to
		// state 9, and any index above 24 does nothing.
		switch (index) {
			case 21:
				sprites[9] = loadSpriteSheetAt("/cm.f", 7);
				break;
			case 22:
				sprites[0] = loadSpriteSheetAt("/ui.f", 2);
				break;
			case 23:
				loadMenuScreen();
				MenuScreen.firstScreen = MenuScreen.firstEnabledScreen();
				MenuScreen.lastItemScreen3 = MenuScreen.firstEnabledItem(3);
				MenuScreen.lastItemScreen4 = MenuScreen.firstEnabledItem(4);
				if (MenuScreen.firstScreen == -1) {
					releaseMenuScreen();
				}
				frameBorderImages[0] = loadImagesRange("/demoui.f", 0, 0);
				frameBorderImages[1] = loadImagesRange("/demoui.f", 0, 1);
				break;
			case 24:
				soundPlayer.startThread();
				screenState = 9;
				setMenu(-1);
				labelPrefix = new StringBuffer(labels[8]);
				// Drops the last character of the label text before it is used as a prefix. An
				// empty label would make delete throw.
				labelPrefix.delete(labelPrefix.length() - 1, labelPrefix.length());
				helpText = new StringBuffer(labels[20]);
				helpText.delete(helpText.length() - 1, helpText.length());
				textBuffer = new StringBuffer("1");
				break;
			default:
				return;
		}
	}

	// Splits the file into NUL-terminated ISO-8859-1 strings.
	public static String[] loadStrings(String f, int count) {
		byte[] buf = readResource(f, 0);
		int offs = 0;
		int len = 0;
		int pos = 0;
		String[] arr = new String[count];
		while (pos < count) {
			// Each string ends at a zero byte; the loop stops only after count terminators, so a
			// file with fewer than count strings runs past the end of buf and throws
			// ArrayIndexOutOfBoundsException.
			if (buf[offs + len] == 0) {
				try {
					// If decoding fails the slot stays null and parsing carries on, so later
					// strings keep their positions.
					arr[pos] = new String(buf, offs, len, "ISO-8859-1");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Skip the string and its terminator. A zero length string (two zero bytes in a
				// row) still takes one slot in arr.
				offs += len + 1;
				len = 0;
				pos++;
			} else {
				len++;
			}
		}
		return arr;
	}

    // Performs one step of the incremental loading sequence.
    private void loadLevelStep() {
        try {
            // While startingNewGame is true the counter is shifted down by 5, so the first five calls
            // map to negative steps and hit the default branch with negative indexes that match no
            // range there.
            int step = this.stepIndex;
            if (startingNewGame) {
                step -= 5;
            }
            // The counter is advanced before the step runs, so a step that throws is not retried;
            // the catch resets the counter to 0 instead.
            this.stepIndex++;
            switch (step) {
                case 0:
                    if (saveStoreOnLoad) {
                        saveRecordStore();
                    }
                    return;
                case 1:
                    if (needRead) {
                        readHeader();
                    }
                    return;
                case 2:
                    if (pendingGc) {
                        System.gc();
                        pendingGc = false;
                    }
                    return;
                case 3:
                    sprites[41].releaseImages(1);
                    return;
                case 4:
                    if (MenuScreen.firstScreen != -1) {
                        releaseMenuScreen();
                    }
                    if (gameResetPending) {
                        GameLogic.releaseLevelResources(this);
                    }
                    return;
                case 5:
                    if (menuUnloadPending) {
                        releaseBoard();
                    }
                    return;
                case 6:
                    {
                        int savedTipIndex;
                        // Values 0 to 2 read from the save are taken as they are; otherwise a
                        // current tipIndex whose value mod 9 is below 3 is raised to 3.
                        if ((savedTipIndex = readTipIndex()) < 3) {
                            tipIndex = savedTipIndex;
                        } else if ((tipIndex + 9) % 9 < 3) {
                            tipIndex = 3;
                        }
                        // Only the remainder mod 9 is passed on, so for example 12 is applied as
                        // 3.
                        loadTip(tipIndex % 9);
                        return;
                    }
                case 7:
                    loadGemTotal();
                    return;
                case 8:
                    resetWaterState();
                    loadTables();
                    return;
                case 9:
                    loadLevel();
                    return;
                case 10:
                    {
                        // The per-phase archive path is built from worldIndex; for worldIndex 2
                        // it is "/2.f".
                        String path = new StringBuffer("/").append(worldIndex).append(".f").toString();
                        dataStream = this.getClass().getResourceAsStream(path);
                        // The first byte of each archive is its entry count, and the table that
                        // follows holds 8 bytes per entry, so 5 entries give a 40-byte table.
                        chunkCount = dataStream.read();
                        chunkData = new byte[chunkCount << 3];
                        dataStream.read(chunkData);
                        return;
                    }
                default:
                    {
                        int index;
                        // The default branch walks fixed ranges in order: 4 header entries at
                        // steps 11 to 14, 43 stage entries at steps 15 to 57, 8 menu entries at
                        // steps 58 to 65, 16 actor slots at steps 66 to 81, 3 mode-specific
                        // entries at steps 82 to 84, and then the final steps from 85 on.
                        if ((index = step - 10 - 1) < 4) {
                            loadHeaderFrame(index);
                            genIndex = 0;
                            return;
                        }
                        index -= 4;
                        if (index >= 0 && index < 43) {
                            loadStageFrame(index);
                            return;
                        }
                        index -= 43;
                        if (index >= 0 && index < 8) {
                            loadMenuFrame(index);
                            // The last menu entry closes the "/cm.f" stream that loadMenuFrame
                            // opened at index 0.
                            if (index == 7) {
                                dataStream.close();
                                dataStream = null;
                                System.gc();
                            }
                            return;
                        }
                        index -= 8;
                        if (index >= 0 && index < 16) {
                            // Actor slots below 16 are created one per step; a slot beyond
                            // actors.length is skipped.
                            if (index < actors.length) {
                                actors[index] = new Actor(this);
                                actors[index].setup(actorConfig[index]);
                            }
                            // At the sixteenth actor step, every slot from 16 up is created in one
                            // go, so arrays longer than 16 still get filled.
                            if (index == 15 && actors.length >= 16) {
                                for (int slot = 16; slot < actors.length; slot++) {
                                    actors[slot] = new Actor(this);
                                    actors[slot].setup(actorConfig[slot]);
                                }
                            }
                            return;
                        }
                        index -= 16;
                        if (index >= 0 && index < 3) {
                            // Modes 1, 3, 4 and 5 load their own extra assets over the three mode
                            // steps; any other mode does nothing in these steps.
                            switch (gameMode) {
                                case 1:
                                    loadIntroFrame(index);
                                    // Mode 1 closes the "/mm0.f" stream after its third entry,
                                    // which loadIntroFrame opened at index 0.
                                    if (index == 2) {
                                        dataStream.close();
                                        dataStream = null;
                                    }
                                    return;
                                case 3:
                                    {
                                        // Mode 3 does all of its loading in the first of the three
                                        // steps.
                                        if (index > 0) {
                                            return;
                                        }
                                        SpriteSheet sheet = loadSpriteSheet("/mmv.f", 1, 0);
                                        tileImages[31] = sheet.moduleImages[0];
                                        animations[5] = new AnimatedSprite(loadSpriteSheetAt("/mm1.f", 0), 0, 0, null);
                                        animations[5].setAnimation(0);
                                        return;
                                    }
                                case 4:
                                    {
                                        // Mode 4 loads over two steps, and the second one closes
                                        // the stream.
                                        if (index >= 2) {
                                            return;
                                        }
                                        GameLogic.loadPillarScenePart(this, index);
                                        SpriteSheet sheet = loadSpriteSheet("/mmv.f", 3, 0);
                                        tileImages[32] = sheet.moduleImages[0];
                                        sprites[20] = loadSpriteSheet("/gen0.f", 7, 0);
                                        if (index == 1) {
                                            dataStream.close();
                                            dataStream = null;
                                        }
                                        return;
                                    }
                                case 5:
                                    {
                                        SpriteSheet sheet = loadSpriteSheet("/mmv.f", 2, 0);
                                        tileImages[30] = sheet.moduleImages[0];
                                        sprites[20] = loadSpriteSheet("/gen0.f", 7, 0);
                                        animations[5] = new AnimatedSprite(loadSpriteSheetAt("/b1.f", 0), 0, 0, null);
                                        animations[5].setAnimation(10);
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                        index -= 3;
                        switch (index) {
                            case 0:
                                chunkData = null;
                                // The second section of the background archive is kept when any of
                                // these sprites or images is present or the mode is 1, 3, 4 or 5.
                                loadHeroSheets(sprites[12] != null || tileImages[6] != null || sprites[53] != null
                                        || gameMode == 1 || gameMode == 4 || gameMode == 5 || gameMode == 3);
                                break;
                            case 1:
                                stageEntryMask = 0L;
                                headerEntryMask = 0L;
                                menuEntryMask = 0L;
                                levelFlags = 0;
                                tipIndex++;
                                // The stored tipIndex is capped at 3 even though the field keeps
                                // counting up.
                                writeTipIndex(tipIndex < 3 ? tipIndex : 3);
                                setSaveValid(true);
                                break;
                            case 2:
                                savedCellIds = new int[mapWidth][mapHeight];
                                savedCellTimers = new byte[mapWidth][mapHeight];
                                savedCellTiles = new byte[mapWidth][mapHeight];
                                savedCellTypes = new int[mapWidth][mapHeight];
                                // When levelSpare is null, this step returns straight away and
                                // skips the shared break at the end of the switch.
                                if (levelSpare != null) {
                                    savedLevelSpare = new byte[levelSpare.length];
                                    break;
                                }
                                return;
                            case 3:
                                saveSnapshot();
                                break;
                            case 4:
                                letterboxHeight = 0;
                                effectTail = 0;
                                effectHead = 0;
                                resetCounters();
                                break;
                            case 5:
                                // The alert stays up for 48 ticks after the current tick.
                                alertUntil = globalTick + 48;
                                infoText = new StringBuffer(labels[38]).append("\n").append(itemsLeft).append(" ")
                                        .append(labels[39]).toString();
                                requestRedraw();
                                break;
                            case 6:
                                releaseSheet(dialogSprite, true);
                                dialogSprite = null;
                                System.gc();
                                break;
                            case 7:
                                // Clearing startingNewGame here drops the 5-step shift, so the next
                                // load sequence starts counting from step 0.
                                startingNewGame = false;
                                mapData = null;
                                System.gc();
                                soundPlayer.play(16 + worldIndex);
                                // Loading is finished, so control passes to screen state 1.
                                screenState = 1;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
            }
        } catch (Exception ex) {
            // On any failure during a step, the sequence is restarted from step 0 and the game is
            // reset to screen state 5.
            this.stepIndex = 0;
            GameLogic.releaseLevelResources(this);
            screenState = 5;
        }
    }

    private static int readHeroPalette() {
        // Save byte 8 minus 4 gives the palette; selectWorldMenuItem raises that byte to at least
        // 8, which gives a palette of 4 or more.
        return saveData[8] - 4;
    }

    private void loadHeroSheets(boolean keep) {
        try {
            InputStream stream;
            // "/o.f" starts with a count byte and then a table with 8 bytes per entry; entry 0's
            // size sits at offset 4 and entry 1's size at offset 12.
            byte[] data = new byte[(stream = this.getClass().getResourceAsStream("/o.f")).read() << 3];
            stream.read(data);
            byte[] data1 = new byte[readInt(data, 4)];
            stream.read(data1);
            // When the second section is not needed, the stream is closed early so its memory can
            // be reclaimed before the images are built.
            if (!keep) {
                stream.close();
                stream = null;
                System.gc();
            }
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(data1, 0);
            // The same value is used to build the images and as the sheet palette, and it is
            // remembered in heroPalette.
            heroPalette = readHeroPalette();
            sheet.buildImages(heroPalette, 0, -1, -1);
            sheet.palette = heroPalette;
            sheet.rawData = null;
            animations[0] = new AnimatedSprite(sheet, 0, 0, null);
            System.gc();
            // This reads on from the still-open stream, so it depends on the early close above
            // having been skipped.
            if (keep) {
                byte[] data2 = new byte[readInt(data, 12)];
                stream.read(data2);
                stream.close();
                System.gc();
                SpriteSheet sheet1;
                (sheet1 = new SpriteSheet()).load(data2, 0);
                sheet1.buildImages(0, 0, -1, -1);
                sheet1.rawData = null;
                animations[3] = new AnimatedSprite(sheet1, 0, 0, null);
                System.gc();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private int currentMenuOp() {
        // Menu tables store pairs, so the item at cursor c has its operation code at position 2c.
        return menuTables[menuId][menuSelection << 1];
    }

    public final void selectConfirmMenuItem() {
        switch (currentMenuOp()) {
            case 0:
                if (previousMenuId == 0) {
                    screenState = 4;
                }
                setMenu(previousMenuId);
                break;
            case 1:
                // creditsPhase holds the action that was chosen earlier by selectPauseMenuItem or
                // selectMainMenuItem, and it is cleared to -1 afterwards.
                switch (creditsPhase) {
                    case 1:
                        startLevelLoad();
                        break;
                    case 4:
                        screenState = 15;
                        gameResetPending = true;
                        menuUnloadPending = true;
                        openLevelBoard();
                        break;
                    case 5:
                        screenState = 3;
                        soundPlayer.shutdown();
                        midlet.notifyDestroyed();
                        break;
                    case 6:
                        GameLogic.releaseLevelResources(this);
                        screenState = 9;
                        loadTotal = 29;
                        setMenu(-1);
                        // Setting stepIndex to 0 restarts the loading sequence from its first
                        // step.
                        stepIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        creditsPhase = -1;
    }

    public final void toggleOption() {
        switch (currentMenuOp()) {
            case 0:
                // The sound writer setting is toggled, and the table entry is set to label 32 when
                // it is on or 33 when it is off.
                soundPlayer.enabled = !soundPlayer.enabled;
                if (soundPlayer.enabled) {
                    soundOptionLabel = 32;
                    playSound(0);
                } else {
                    soundPlayer.stopCurrent();
                    soundOptionLabel = 33;
                }
                setTableEntry(5, 0, soundOptionLabel);
                return;
            case 1:
                {
                    vibrationEnabled = !vibrationEnabled;
                    int index = 51;
                    // The vibration runs only when the option is being switched on, as feedback.
                    if (vibrationEnabled) {
                        index = 50;
                        vibrate(200);
                    }
                    setTableEntry(5, 1, (short) index);
                    break;
                }
            default:
                break;
        }
    }

    public final void selectPauseMenuItem() {
        switch (currentMenuOp()) {
            case 0:
                screenState = 1;
                backgroundImage = null;
                return;
            case 1:
                setMenu(6);
                creditsPhase = 1;
                return;
            case 2:
                setMenu(5);
                return;
            case 3:
                screenState = 33;
                menuDirty = true;
                return;
            case 4:
                // Operation 4 is ignored on level 13 of phase 0.
                if (levelIndex == 13 && worldIndex == 0) {
                    break;
                }
                setMenu(6);
                creditsPhase = 4;
                return;
            case 5:
                setMenu(6);
                creditsPhase = 5;
                return;
            case 6:
                setMenu(6);
                creditsPhase = 6;
                return;
            default:
                // Any other operation code closes the menu.
                hintShown = false;
                break;
        }
    }

    private void startLevelLoad() {
        // The restart uses a different loadTotal depending on whether the credits were shown.
        if (startingNewGame) {
            loadTotal = 97;
            stepIndex = 0;
        } else {
            loadTotal = 92;
            stepIndex = 0;
        }
        gameResetPending = true;
        fading = false;
        screenState = 11;
        requestedMove = 0;
        direction = 0;
        flagsMask = 0;
        heldItemFrame = -1;
        heldItemTile = -1;
        actionTimer = 0L;
    }

    public final void selectWorldMenuItem() {
        switch (currentMenuOp()) {
            case 0:
                soundPlayer.stopCurrent();
                worldIndex = 0;
                waterFlowEnabled = false;
                screenState = 15;
                goalIndex = getGoalLevel(worldIndex);
                menuUnloadPending = true;
                openLevelBoard();
                return;
            case 1:
                soundPlayer.stopCurrent();
                worldIndex = 1;
                levelIndex = 0;
                screenState = 15;
                goalIndex = getGoalLevel(worldIndex);
                menuUnloadPending = true;
                openLevelBoard();
                showExtendedHud = true;
                waterFlowEnabled = false;
                // Unlock progress in save byte 9 is only ever raised, never lowered.
                if (saveData[9] < 1) {
                    saveData[9] = 1;
                    return;
                }
                break;
            case 2:
                soundPlayer.stopCurrent();
                worldIndex = 2;
                levelIndex = 0;
                waterFlowEnabled = false;
                screenState = 15;
                goalIndex = getGoalLevel(worldIndex);
                menuUnloadPending = true;
                openLevelBoard();
                showExtendedHud = true;
                if (saveData[9] < 2) {
                    saveData[9] = 2;
                }
                // Choosing phase 2 raises save byte 8 to at least 8, which makes readHeroPalette
                // return at least 4.
                if (saveData[8] < 8) {
                    saveData[8] = 8;
                    return;
                }
                break;
            case 3:
                setMenu(4);
                return;
            default:
                screenState = 3;
                soundPlayer.shutdown();
                midlet.quit();
                break;
        }
    }

    public final void setSoundOption() {
        int index = 0;
        switch (currentMenuOp()) {
            case 0:
                soundPlayer.enabled = true;
                index = 32;
                break;
            case 1:
                soundPlayer.enabled = false;
                index = 33;
                break;
            default:
                break;
        }
        creditsPhase = 0;
        setTableEntry(5, 0, (short) index);
    }

    public final void selectMainMenuItem() {
        switch (currentMenuOp()) {
            case 0:
                break;
            case 1:
                soundPlayer.stopCurrent();
                releaseImages();
                // A continue is only possible when the save exists and byte 13 marks it valid;
                // otherwise it falls through to the code below the switch.
                if (saveData != null && isSaveValid()) {
                    tipIndex = 0;
                    needRead = true;
                    showExtendedHud = true;
                    stepIndex = 0;
                    screenState = 28;
                    return;
                }
                break;
            case 2:
                setMenu(5);
                return;
            case 3:
                screenState = 33;
                soundPlayer.stopCurrent();
                menuDirty = true;
                return;
            case 4:
                screenState = 22;
                creditsPhase = 0;
                soundPlayer.stopCurrent();
                return;
            case 5:
                setMenu(6);
                creditsPhase = 5;
                return;
            case 6:
                checkTrialFlag();
                screenState = 10;
                soundPlayer.stopCurrent();
                return;
            default:
                hintShown = false;
                return;
        }
        soundPlayer.stopCurrent();
        // Starts a new game when no valid save exists; otherwise it moves on to screen state 31.
        if (!isSaveValid()) {
            GameLogic.startBonusGame(this);
            return;
        }
        saveMessagePending = true;
        startingNewGame = false;
        screenState = 31;
    }

    public final void prevMenuItem() {
        menuSelection--;
        if (menuSelection < 0) {
            // Moving up from the first item wraps round to the last one, using the pair count of
            // the table.
            menuSelection = (menuTables[menuId].length >> 1) - 1;
        }
    }

    public final void nextMenuItem() {
        // Moving down wraps round to item 0; a table with no entries would cause a division by
        // zero here.
        menuSelection = (menuSelection + 1) % (menuTables[menuId].length >> 1);
    }

    public static final void releaseSheet(SpriteSheet sheet, boolean alsoImages) {
        if (sheet == null) {
            return;
        }
        sheet.release(alsoImages);
    }

    public final void requestRedraw() {
        sceneDirty = true;
    }

    private void loadHeaderFrame(int index) throws Exception {
        // This reads the size field of the header entry at index i, found at offset 8i + 4 of the
        // entry table.
        byte[] data = new byte[readInt(chunkData, index * 8 + 4)];
        dataStream.read(data);
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(data, 0);
        sheet.buildImages(0, 0, -1, -1);
        switch (index) {
            case 0:
                // Header sheets 0 and 1 are always read from the stream so the position stays in
                // step, but they are only kept when the matching bit in headerEntryMask is set.
                if ((headerEntryMask & 1L) != 0L) {
                    sprites[55] = sheet;
                }
                break;
            case 1:
                if ((headerEntryMask & 2L) != 0L) {
                    sprites[16] = sheet;
                }
                break;
            case 2:
                tileImages[0] = null;
                sprites[42] = sheet;
                break;
            case 3:
                tileImages[8] = sheet.moduleImages[0];
                break;
            default:
                break;
        }
        sheet.rawData = null;
    }

    private void loadMenuFrame(int index) {
        try {
            if (index == 0) {
                dataStream.close();
                dataStream = null;
                System.gc();
                // The menu entries come from their own archive, so the current stream is closed
                // first and "/cm.f" is opened at index 0.
                dataStream = this.getClass().getResourceAsStream("/cm.f");
                chunkCount = dataStream.read();
                chunkData = new byte[chunkCount << 3];
                dataStream.read(chunkData);
            }
            byte[] data = new byte[readInt(chunkData, index * 8 + 4)];
            dataStream.read(data);
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(data, 0);
            sheet.buildImages(0, 0, -1, -1);
            switch (index) {
                case 0:
                    tileImages[11] = sheet.moduleImages[0];
                    break;
                case 1:
                    switch (worldIndex) {
                        case 1:
                        case 2:
                            // This check is always true here, because only phases 1 and 2 reach
                            // this point.
                            if (worldIndex != 0) {
                                sheet.buildImages(worldIndex, 0, -1, -1);
                                sheet.releaseImages(0);
                                sheet.palette = worldIndex;
                            }
                            break;
                        default:
                            break;
                    }
                    sprites[51] = sheet;
                    break;
                case 2:
                    sheet.buildImages(1, 0, 0, -1);
                    sprites[54] = sheet;
                    tileImages[3] = sheet.moduleImages[1];
                    break;
                case 3:
                    sprites[13] = sheet;
                    clearFrameSlots();
                    break;
                case 4:
                    tileImages[5] = sheet.moduleImages[0];
                    break;
                case 5:
                    if ((menuEntryMask & 0x20L) != 0L) {
                        tileImages[18] = sheet.moduleImages[0];
                    }
                    break;
                case 6:
                    sprites[43] = sheet;
                    tileImages[20] = null;
                    break;
                case 7:
                    // The effect sheet (sprites[9] since start-up) read again: its frames draw the
                    // armed trap (type 3, tile animation 12), which no other entry loads.
                    tileImages[12] = sheet.moduleImages[0];
                    break;
                default:
                    break;
            }
            sheet.rawData = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void clearFrameSlots() {
        if ((headerEntryMask & 1L) == 0L) {
            for (int i = 0; i < 5; i++) {
                // Clears the first five frames of sprite 13 when bit 0 of headerEntryMask is not set.
                sprites[13].moduleImages[0][i] = null;
            }
        }
    }

    private void loadStageFrame(int index) {
        try {
            // Each "/genN.f" archive holds ten entries
            if (index % 10 == 0) {
                dataStream.close();
                dataStream = null;
                StringBuffer buffer = new StringBuffer("/gen").append(genIndex).append(".f");
                dataStream = this.getClass().getResourceAsStream(buffer.toString());
                chunkCount = dataStream.read();
                chunkData = new byte[chunkCount << 3];
                dataStream.read(chunkData);
                pendingSkip = 0;
                genIndex++;
            }
            // The slot within the current archive; for example, index 23 falls in "/gen2.f" at
            // slot 3.
            int slot = index - (genIndex - 1) * 10;
            int size = readInt(chunkData, slot * 8 + 4);
            // Bit index of stageEntryMask decides whether this entry is loaded. The shift works on
            // a long, so all 43 indexes have their own bit.
            if ((stageEntryMask & 1L << index) != 0L) {
                if (pendingSkip != 0) {
                    // Unwanted entries are not read; their sizes build up in pendingSkip and are
                    // skipped here in one go, just before the next wanted entry.
                    dataStream.skip(pendingSkip);
                    pendingSkip = 0;
                }
                byte[] data = new byte[size];
                dataStream.read(data);
                SpriteSheet sheet;
                (sheet = new SpriteSheet()).load(data, 0);
                // Entry 28 builds its default images only when hasHeader is set, and entry 24 only
                // when hasSubtitle is set.
                if ((index != 28 || hasHeader) && (index != 24 || hasSubtitle)) {
                    sheet.buildImages(0, 0, -1, -1);
                }
                int spriteIndex = -1;
                int imageIndex = -1;
                switch (index) {
                    case 0:
                        spriteIndex = 33;
                        break;
                    case 1:
                        spriteIndex = 34;
                        break;
                    case 2:
                        if (hasHeader) {
                            tileImages[24] = sheet.moduleImages[0];
                        }
                        if (hasFooter) {
                            sheet.buildImages(1, 0, -1, -1);
                            tileImages[25] = sheet.moduleImages[1];
                        }
                        break;
                    case 3:
                        spriteIndex = 7;
                        break;
                    case 4:
                    case 21:
                        if (worldIndex == 2) {
                            break;
                        }
                        spriteIndex = 3;
                        break;
                    case 5:
                        spriteIndex = 53;
                        break;
                    case 6:
                        imageIndex = 21;
                        break;
                    case 7:
                        if (worldIndex == 2) {
                            // In phase 2 this entry is rebuilt with palette 1 instead of the
                            // default images.
                            sheet.moduleImages = null;
                            sheet.buildImages(1, 0, -1, -1);
                            sheet.palette = 1;
                        }
                        spriteIndex = 20;
                        break;
                    case 8:
                        spriteIndex = 5;
                        break;
                    case 9:
                        spriteIndex = 12;
                        break;
                    case 10:
                        animations[4] = new AnimatedSprite(sheet, 0, 0, null);
                        animations[4].setAnimation(0);
                        break;
                    case 11:
                        spriteIndex = 11;
                        break;
                    case 12:
                        imageIndex = 10;
                        break;
                    case 13:
                        spriteIndex = 1;
                        break;
                    case 14:
                        imageIndex = 6;
                        break;
                    case 15:
                    case 17:
                        if ((levelFlags & 2) != 0) {
                            if (worldIndex == 2) {
                                sheet.moduleImages = null;
                                sheet.buildImages(2, 0, -1, -1);
                                sheet.palette = 2;
                            }
                            spriteIndex = 4;
                        }
                        // The same raw data is loaded a second time into its own sheet that uses
                        // palette 1.
                        if ((levelFlags & 1) != 0) {
                            sprites[21] = new SpriteSheet();
                            sprites[21].load(data, 0);
                            sprites[21].buildImages(1, 0, -1, -1);
                            sprites[21].palette = 1;
                            sprites[21].rawData = null;
                        }
                        break;
                    case 16:
                    case 18:
                        spriteIndex = 37;
                        break;
                    case 19:
                        imageIndex = 7;
                        break;
                    case 20:
                        imageIndex = 13;
                        break;
                    case 22:
                        spriteIndex = 8;
                        break;
                    case 23:
                        spriteIndex = 30;
                        break;
                    case 24:
                        tileImages[15] = null;
                        sheet.buildImages(1, 0, -1, -1);
                        spriteIndex = 52;
                        tileImages[14] = null;
                        break;
                    case 25:
                        imageIndex = 17;
                        break;
                    case 26:
                        waterSheet = sheet;
                        break;
                    case 27:
                        imageIndex = 19;
                        break;
                    case 28:
                        if (hasFooter) {
                            sheet.buildImages(1, 0, -1, -1);
                        }
                        spriteIndex = 45;
                        break;
                    case 29:
                        imageIndex = 26;
                        break;
                    case 30:
                        spriteIndex = 15;
                        break;
                    case 31:
                        imageIndex = 29;
                        break;
                    case 32:
                        spriteIndex = 32;
                        break;
                    case 33:
                        spriteIndex = 22;
                        break;
                    case 34:
                        spriteIndex = 27;
                        break;
                    case 35:
                        spriteIndex = 28;
                        break;
                    case 36:
                        spriteIndex = 35;
                        break;
                    case 37:
                        spriteIndex = 29;
                        break;
                    case 38:
                        spriteIndex = 36;
                        break;
                    case 39:
                        spriteIndex = 6;
                        break;
                    case 40:
                        spriteIndex = 2;
                        break;
                    case 41:
                        spriteIndex = 38;
                        break;
                    case 42:
                        spriteIndex = 39;
                        break;
                    default:
                        break;
                }
                if (spriteIndex != -1) {
                    sprites[spriteIndex] = sheet;
                }
                if (imageIndex != -1) {
                    tileImages[imageIndex] = sheet.moduleImages[0];
                }
                sheet.rawData = null;
                return;
            }
            // Entry not needed: remember its size so it is skipped before the next read
            pendingSkip += size;
            return;
        } catch (IOException ex) {
            return;
        }
    }

    private void loadIntroFrame(int index) {
        try {
            if (index == 0) {
                dataStream = this.getClass().getResourceAsStream("/mm0.f");
                chunkCount = dataStream.read();
                // The stream opened here stays open for the next two entries and is closed by
                // loadLevelStep once index 2 is done.
                chunkData = new byte[chunkCount * 8];
                dataStream.read(chunkData);
            }
            byte[] data = new byte[readInt(chunkData, index * 8 + 4)];
            dataStream.read(data);
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(data, 0);
            sheet.buildImages(0, 0, -1, -1);
            sheet.rawData = null;
            switch (index) {
                case 0:
                    animations[1] = new AnimatedSprite(sheet, 0, 0, null);
                    animations[1].setAnimation(2);
                    return;
                case 1:
                    animations[2] = new AnimatedSprite(sheet, 0, 0, null);
                    animations[2].setAnimation(0);
                    break;
                case 2:
                    tileImages[27] = sheet.moduleImages[0];
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {}
    }

    private static int readTipIndex() {
        // Save byte 12 holds the stored tipIndex.
        return saveData[12];
    }

    private static void writeTipIndex(int value) {
        saveData[12] = (byte) value;
    }

    private static boolean isSaveValid() {
        if (saveData == null) {
            return false;
        }
        // A save counts as valid only when byte 13 is non-zero.
        if (saveData[13] == 0) {
            return false;
        }
        return true;
    }

    private void setSaveValid(boolean valid) {
        saveData[13] = valid ? (byte) 1 : (byte) 0;
        // The change is written to the record store straight away.
        saveRecordStore();
    }

    private void loadGemTotal() {
        gemsTotal = getGemTotal(worldIndex, levelIndex);
    }

    /**
     * Order matters: the header and per-world progress are written into saveData before
     * saveRecordStore copies saveLength bytes to the store.
     */
    public final void saveGame()
    {
        dirty = false;
        writeHeader();
        raiseGoalLevel(worldIndex, goalIndex);
        // The entry's byte 0 is increased by floorGemsCollected and truncated to a byte, so totals above
        // 127 wrap.
        setSavedGems(worldIndex, levelIndex, floorGemsCollected + getSavedGems(worldIndex, levelIndex));
        saveRecordStore();
    }

    private void loadSaveData()
    {
        RecordStore recordstore = null;
        try
        {
            // Record 1 is the only record used; an empty or missing store makes getRecord throw,
            // and the exception leaves saveData unchanged and closes the store.
            recordstore = RecordStore.openRecordStore(SAVE_NAME, true);
            saveData = recordstore.getRecord(1);
            saveLength = saveData.length;
            recordstore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception ex) { }
        }
    }

    public final void saveRecordStore()
    {
        needRead = false;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(SAVE_NAME, true);
            // The first save adds record 1, and every later save overwrites it, so the store never
            // holds more than one record.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(saveData, 0, saveLength);
            else
                recordstore.setRecord(1, saveData, 0, saveLength);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    private void loadPreferences()
    {
        RecordStore store = null;
        try
        {
            // The store is opened without create first, so an absent store can be told apart from
            // an existing one and given a one-byte default.
            store = RecordStore.openRecordStore(PREFS_NAME, false);
        }
        catch(Exception _ex) { }
        prefData = new byte[1];
        if(store == null)
        {
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore(PREFS_NAME, true);
                prefData[0] = 0x00;
                prefLength = prefData.length;
                recordstore.closeRecordStore();
                // A fresh store is closed before savePreferences reopens it and adds the default
                // record.
                savePreferences();
            }
            catch(Exception _ex) { }
        }
        else
            try
            {
                prefData = store.getRecord(1);
                prefLength = prefData.length;
                store.closeRecordStore();
            }
            catch(Exception _ex) { }
    }

    private void savePreferences()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(PREFS_NAME, true);
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(prefData, 0, prefLength);
            else
                recordstore.setRecord(1, prefData, 0, prefLength);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    // 0: checks whether a save exists, 1: also creates an empty save, 2..4: appends the world's level table to the save
    private void initSaveData(int step)
    {
        try
        {
            String mapName = null;
            switch(step)
            {
            default:
                return;

            case 4:
                if(mapName == null)
                    mapName = "/map_tibet.out";
            case 2:
                if(mapName == null)
                    mapName = "/map_angkor.out";
            case 3:
                if(mapName == null)
                    mapName = "/map_scotland.out";

                // The first byte of the world file is skipped here, the same way loadLevel skips
                // it before reading the level count.
                dataStream = getClass().getResourceAsStream(dataFiles[step - 2]);
                dataStream.read();
                int world = step - 2;
                int blockStart = saveLength;
                // The block start is stored little-endian at 14 + world*2, so world 1 starting at
                // offset 300 writes 44 at byte 16 and 1 at byte 17; getBlockOffset reads it back
                // through readShort.
                saveData[14 + world * 2] = (byte)(saveLength & 0xff);
                saveData[14 + world * 2 + 1] = (byte)(saveLength >> 8);
                int levelCount = dataStream.read();
                // Block layout: level count, a zero byte, minTypeOneNodeId from the loaded map, then a
                // two-byte offset per level, so the entry table begins at blockStart + 3.
                saveData[saveLength++] = (byte)levelCount;
                saveData[saveLength++] = 0;
                allocArrays();
                loadMap(mapName);
                saveData[saveLength++] = (byte)minTypeOneNodeId;
                releaseBoard();
                // This reserves the per-level offset table before any entry is written; with 12
                // levels, 24 bytes are skipped and the first entry starts 3 + 24 bytes after
                // blockStart.
                saveLength += levelCount << 1;
                for(int level = 0; level < levelCount; level++)
                {
                    // Entry layout: byte 0 is the stored value read by getSavedGems, byte 1 is the
                    // target count, byte 2 is flags, byte 3 is the removed count, byte 4 is the
                    // marker count, then x,y pairs from byte 5.
                    int entryStart = saveLength;
                    saveData[blockStart + 3 + level * 2] = (byte)(entryStart & 0xff);
                    saveData[blockStart + 3 + level * 2 + 1] = (byte)(entryStart >> 8);
                    byte markerCount = 0;
                    byte targetCount = 0;
                    int width = readStreamShort(dataStream);
                    int height = readStreamShort(dataStream);
                    byte cells[] = new byte[width * height];
                    dataStream.read(cells);
                    for(int y = 0; y < height; y++)
                    {
                        for(int x = 0; x < width; x++)
                            if(cells[x + y * width] == 2)
                                targetCount++;

                    }

                    // Byte 0 of the save accumulates the number of value-2 cells over every world
                    // appended; it wraps past 127 because it is a byte.
                    saveData[0] += targetCount;
                    saveData[saveLength++] = 0;
                    saveData[saveLength++] = targetCount;
                    saveData[saveLength++] = 0;
                    // The second layer of the level is skipped; the third layer is read into the
                    // same buffer, which only works because every layer is width*height bytes.
                    dataStream.skip(width * height);
                    // The count position is reserved now and filled after the scan, because the
                    // number of marker pairs is only known once the layer has been walked.
                    int countPos = saveLength;
                    saveLength += 2;
                    dataStream.read(cells);
                    for(int y = 0; y < height; y++)
                    {
                        for(int x = 0; x < width; x++)
                            if(cells[x + y * width] == 14 || cells[x + y * width] == 33)
                            {
                                // Coordinates are stored as single bytes, so a map wider or taller
                                // than 127 cells would store negative coordinates that removeSavedChest
                                // and isChestTaken still compare as ints.
                                saveData[saveLength++] = (byte)x;
                                saveData[saveLength++] = (byte)y;
                                markerCount++;
                            }

                    }

                    saveData[countPos] = 0;
                    saveData[countPos + 1] = markerCount;
                }

                dataStream.close();
                dataStream = null;
                // The stream and the arrays filled by loadMap are dropped before the next world is
                // appended, keeping peak heap low on a small device.
                System.gc();
                break;

            case 0:
            case 1:
                RecordStore store = null;
                try
                {
                    // Opening without create only probes for an existing save; a missing store
                    // throws and leaves store null, which sets noSave.
                    store = RecordStore.openRecordStore(SAVE_NAME, false);
                }
                catch(Exception _ex) { }
                if(store == null)
                    noSave = true;
                else
                {
                    noSave = false;
                    store.closeRecordStore();
                }
                if(step == 0)
                    break;
                // The save is a fixed 1000-byte buffer; header bytes 0..13 hold counters and
                // settings, and 14..19 hold the three world block offsets, so data starts at 20.
                saveData = new byte[1000];
                saveData[3] = 5;
                saveData[8] = 4;
                saveData[9] = 0;
                saveData[10] = 0;
                saveLength = 14;
                saveLength += 6;
                break;
            }
        }
        catch(Exception _ex) { }
    }

    public final void writeHeader()
    {
        saveData[3] = (byte)livesLeft;
        saveData[11] = alertCount;
    }

    public final void readHeader()
    {
        gameResetPending = false;
        // Header bytes are signed, so values above 127 read back negative.
        livesLeft = saveData[3];
        alertCount = saveData[11];
        // Bytes 4 and 5 hold a two-byte value read through readShort; paint case 18 shows the same
        // field.
        storedCoins = readShort(saveData, 4);
    }

    public final byte getFlags(int world, int level)
    {
        int entryOffset = getEntryOffset(world, level);
        return saveData[entryOffset + 2];
    }

    public final void addFlags(int world, int level, byte flags)
    {
        int entryOffset = getEntryOffset(world, level);
        saveData[entryOffset + 2] |= flags;
    }

    private void raiseGoalLevel(int world, int level)
    {
        int goalOffset = getBlockOffset(world) + 1;
        // Only raises the stored level; a smaller value never lowers progress.
        if(saveData[goalOffset] < level)
            saveData[goalOffset] = (byte)level;
    }

    public final int getGoalLevel(int world)
    {
        int pos = getBlockOffset(world) + 1;
        // The check uses <= length, so pos equal to saveData.length passes and the read below
        // still throws.
        if(pos >= 0 && pos <= saveData.length)
            return saveData[getBlockOffset(world) + 1];
        else
            return 0;
    }

    private static int getBlockOffset(int world)
    {
        int clampedWorld = world;
        // World indices are clamped to 0..2 because only three offset slots exist at bytes 14..19.
        if(clampedWorld < 0)
            clampedWorld = 0;
        else
        if(clampedWorld >= 3)
            clampedWorld = 2;
        return readShort(saveData, 14 + clampedWorld * 2);
    }

    private int getLevelCount(int world)
    {
        try
        {
            int blockStart = getBlockOffset(world);
            // Byte 0 of a world block is its level count as written by initSaveData.
            return saveData[blockStart];
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    private int getLevelExtra(int world)
    {
        int blockStart = getBlockOffset(world);
        return saveData[blockStart + 2];
    }

    private int getEntryOffset(int world, int level)
    {
        int blockStart = getBlockOffset(world);
        // Level entries are found through the offset table at blockStart + 3, two bytes per level.
        return readShort(saveData, blockStart + 3 + level * 2);
    }

    private int getSavedGems(int world, int level)
    {
        int entryOffset = getEntryOffset(world, level);
        return saveData[entryOffset + 0];
    }

    private void setSavedGems(int world, int level, int gems)
    {
        int entryOffset = getEntryOffset(world, level);
        saveData[entryOffset + 0] = (byte)gems;
    }

    private int getGemTotal(int world, int level)
    {
        int entryOffset = getEntryOffset(world, level);
        return saveData[entryOffset + 1];
    }

    public final void removeSavedChest(int world, int level, int x, int y)
    {
        int entryOffset = getEntryOffset(world, level);
        // Marker pairs start at entry byte 5; a matched pair is zeroed and the removed count at
        // byte 3 grows, so the same coordinates are found only once.
        byte markerCount = saveData[entryOffset + 4];
        for(int marker = 0; marker < markerCount; marker++)
            if(saveData[entryOffset + 5 + 2 * marker + 0] == x && saveData[entryOffset + 5 + 2 * marker + 1] == y)
            {
                saveData[entryOffset + 5 + 2 * marker + 0] = 0;
                saveData[entryOffset + 5 + 2 * marker + 1] = 0;
                saveData[entryOffset + 3]++;
                return;
            }

    }

    public final boolean isChestTaken(int world, int level, int x, int y)
    {
        int entryOffset = getEntryOffset(world, level);
        byte markerCount = saveData[entryOffset + 4];
        // A slot is free when no stored marker pair still holds these coordinates; removed pairs
        // read as 0,0.
        for(int marker = 0; marker < markerCount; marker++)
            if(saveData[entryOffset + 5 + 2 * marker + 0] == x && saveData[entryOffset + 5 + 2 * marker + 1] == y)
                return false;

        return true;
    }

    private void loadLevel()
        throws Exception
    {
        flashFx = false;
        inputEnabled2 = true;
        nextSavePoint = 0;
        screenShakeTimer = 0;
        stageEntryMask = 0L;
        headerEntryMask = 0L;
        menuEntryMask = 0L;
        gameMode = 0;
        // Flag bit 2 in the saved entry shows the key was already taken on a previous play of this
        // level.
        hasKey = (getFlags(worldIndex, levelIndex) & 2) != 0;
        chainSteps = 0;
        switch(worldIndex)
        {
        case 0:
            if(levelIndex == 5)
            {
                gameMode = 1;
                rockLevel = 544;
                smokeOffset = 0;
            } else
            if(levelIndex == 13)
            {
                gameMode = 2;
                hasHint = false;
                if(sprites[10] == null)
                    sprites[10] = loadSpriteSheetAt("/mmv.f", 0);
            } else
            if(levelIndex == 8)
            {
                gameMode = 4;
                bossState = 0;
                heartCount = 3;
                chainCount = 0;
                countC = 0;
                dirty3 = false;
                stageEntryMask |= 8L;
                stageEntryMask |= 1024L;
                wakeZoneMinX = 2;
                wakeZoneMaxY = 12;
                wakeZoneMaxX = 15;
                wakeZoneMinY = 5;
            }
            break;

        case 2:
            if(levelIndex == 10)
            {
                prepareBossFight();
                bossX = 240;
                gameMode = 3;
                stageEntryMask |= 128L;
                stageEntryMask |= 8L;
            }
            break;

        case 1:
            if(levelIndex == 9)
                GameLogic.initBossScene(this);
            break;
        }
        dead = false;
        won = false;
        loaded = false;
        itemsLeft = 0;
        targetX = -1;
        targetY = -1;
        playerDir = 0;
        bombX = 0;
        bombY = 0;
        collectTimer = 0;
        blinkTimer = 56;
        heroEnergy = saveData[8];
        direction = 0;
        storedCoins = 0;
        killCount = 0;
        deathCount = 0;
        floorGemsCollected = 0;
        coinCount = 0;
        gemCount = 0;
        flagsMask = 0;
        menuState = 0;
        redKeys = 0;
        greenKeys = 0;
        currentIndex = -1;
        levelSpare = null;
        levelBytes = null;
        // Levels are read in file order; each is a four-byte width/height header and three
        // width*height layers, and levels before the wanted one are skipped by width*height*3
        // bytes.
        dataStream = getClass().getResourceAsStream(dataFiles[worldIndex]);
        dataStream.read();
        boolean levelFound = false;
        // The outer loop runs once: after one pass the inner loop has either set levelFound and the next
        // iteration breaks, or the level index was past the end and the loop would repeat reading
        // the stream.
        do
        {
            if(levelFound)
                break;
            int levelCount = dataStream.read();
            byte header[] = new byte[1 * 2 + 2];
            for(int level = 0; level < levelCount; level++)
            {
                if(levelFound)
                    break;
                dataStream.read(header);
                int width = readShort(header, 0);
                int height = readShort(header, 2);
                if(level == levelIndex)
                {
                    mapWidth = width;
                    mapHeight = height;
                    cellTiles = null;
                    cellAges = null;
                    cellTypes = null;
                    System.gc();
                    cellTiles = new byte[mapWidth][mapHeight];
                    cellAges = new byte[mapWidth][mapHeight];
                    cellTypes = new int[mapWidth][mapHeight];
                    byte cells[] = new byte[mapWidth * mapHeight];
                    dataStream.read(cells);
                    // Map bytes are row-major (x + y*width), while the arrays are indexed [x][y].
                    for(int x = 0; x < mapWidth; x++)
                    {
                        for(int y = 0; y < mapHeight; y++)
                            cellTiles[x][y] = cells[x + y * mapWidth];

                    }

                    cellTimers = new byte[mapWidth][mapHeight];
                    cellIds = new int[mapWidth][mapHeight];
                    dataStream.read(cells);
                    for(int x = 0; x < mapWidth; x++)
                    {
                        for(int y = 0; y < mapHeight; y++)
                            cellIds[x][y] = cells[x + y * mapWidth];

                    }

                    dataStream.read(cells);
                    for(int x = 0; x < mapWidth; x++)
                    {
                        for(int y = 0; y < mapHeight; y++)
                            cellTypes[x][y] = cells[x + y * mapWidth];

                    }

                    header = null;
                    levelFound = true;
                } else
                {
                    dataStream.skip(width * height * 3);
                }
            }

        } while(true);
        dataStream.close();
        dataStream = null;
        hiddenCount = 0;
        offsetY = 0;
        cameraX = 0;
        hiddenCount2 = 0;
        moveX = 0;
        cameraY = 0;
        GameCanvas2.startLevel(this);
        System.gc();
    }

    public final void paint(Graphics g)
    {
        try
        {
            screenGraphics = g;
            // The screen is fixed at 128x160 and every state draws in that space.
            screenGraphics.setClip(0, 0, 128, 160);
            switch(screenState)
            {
            case 1:
                drawGameView();
                break;

            case 2:
                drawMenuList();
                break;

            case 4:
                drawTitleMenu();
                break;

            case 5:
                if(!showLoadingTip)
                {
                    // While not paused, only the bottom 24-pixel strip is redrawn for the loading
                    // bar.
                    screenGraphics.setClip(0, 136, 128, 24);
                    drawLoadingBar();
                    screenGraphics.setClip(0, 0, 128, 160);
                } else
                {
                    drawLoadingBar();
                }
                if(mapData == null || !showLoadingTip)
                    break;
                drawTip();
                break;

            case 6:
                drawOpeningAnimation();
                break;

            case 7:
                drawMenuList();
                break;

            case 8:
            case 9:
            case 21:
            case 35:
                drawLoadingBar();
                break;

            case 10:
                runMenuScreen(screenGraphics);
                break;

            case 12:
                GameLogic.drawGameOver(this);
                break;

            case 15:
                drawBoardScreen();
                break;

            case 16:
                drawLoadingBar();
                break;

            case 17:
                GameLogic.drawResults(this);
                break;

            case 18:
                initShop();
                menuDirty = true;
                // State 18 sets up the status text once, then moves to 25 and falls through so
                // this frame already draws it.
                screenState = 25;
                lastMenuIndex = shopCursor;
                statusText = (new StringBuffer(labels[110])).append(" ").append(readShort(saveData, 4)).append(" ").append(labels[109]).toString();
                // fall through

            case 25:
                drawShop();
                break;

            case 20:
                drawTextBox(screenGraphics, sprites[41], labels[48], 64, 80, 3, 20, true);
                break;

            case 22:
                drawCredits();
                break;

            case 24:
                GameLogic.drawSettings(this);
                break;

            case 27:
                GameLogic.drawWorldMap(this);
                break;

            case 28:
                loadTotal = 11;
                drawLoadingBar();
                break;

            case 29:
                GameLogic.drawEnding(this);
                break;

            case 30:
                GameLogic.drawTitle(this);
                // The prompt shows for 10 ticks and hides for 10.
                if(globalTick % 20 >= 10)
                    sprites[41].drawString(screenGraphics, labels[82], 64, 125, 17);
                break;

            case 31:
                // The no-save or save message is painted once; clearing saveMessagePending stops it from
                // repeating each frame.
                if(saveMessagePending && saveValid)
                {
                    saveMessagePending = false;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    sprites[41].lineSpacing = 5;
                    sprites[41].drawString(screenGraphics, wrapText(labels[noSave ? 69 : 68], 108), 64, 80, 3);
                    GameLogic.drawFooter(this);
                    GameLogic.drawHeader(this);
                }
                break;

            case 33:
                GameLogic.drawHelp(this);
                break;

            case 34:
                GameLogic.drawTips(this);
                break;

            default:
                break;
            }
            drawMessage();
        }
        catch(Throwable throwable)
        {
            System.out.println((new StringBuffer()).append("Exception in paint: ").append(throwable).toString());
            throwable.printStackTrace();
        }
    }

    public final void drawBackgroundAt(Graphics g, boolean overlay, int xPos, int yPos)
    {
        byte tileSize = 16;
        g.setClip(0, 0, 128, 160);
        int startX = 0;
        int startY = 0;
        // With any offset, tiling starts one tile earlier so the shifted pattern still covers the
        // screen edge.
        if(xPos != 0 || yPos != 0)
        {
            startX -= tileSize;
            startY -= tileSize;
        }
        for(int y = startY; y < 160; y += tileSize)
        {
            for(int x = startX; x < 128; x += tileSize)
                g.drawImage(tileImages[8][0], x + xPos, y + yPos, 0);

        }

        sprites[10].draw(g, 0, mapPictureX + xPos, mapPictureY + yPos, 0, 0, 0);
        if(overlay)
        {
            for(int overlayY = 0; overlayY < 160; overlayY += tileSize)
            {
                for(int overlayX = 0; overlayX < 128; overlayX += tileSize)
                    sprites[17].draw(g, 16, overlayX, overlayY, 0, 0, 0);

            }

        }
    }

    public final void drawBackground(Graphics g, boolean overlay)
    {
        drawBackgroundAt(g, overlay, 0, 0);
    }

    private void drawTitleMenu()
    {
        GameLogic.drawTitle(this);
        drawMenuList();
    }

    private static void createBuffer()
    {
        bufferWidth = 144;
        bufferHeight = 160;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        buffer.getGraphics();
    }

    public static int getSpriteId(int imageIndex)
    {
        switch(imageIndex)
        {
        case 0:
            return 42;

        case 1:
            return 55;

        case 3:
            // Cases 2/3, 14/15 and 22/23 share one sprite and differ only in the palette they
            // set, so this call changes shared sprite state.
            sprites[54].palette = 1;
            return 54;

        case 2:
            sprites[54].palette = 0;
            return 54;

        case 14:
            sprites[52].palette = 1;
            return 52;

        case 15:
            sprites[52].palette = 0;
            return 52;

        case 4:
            return 51;

        case 16:
            return 53;

        case 20:
            return 43;

        case 22:
            sprites[45].palette = 0;
            return 45;

        case 23:
            sprites[45].palette = 1;
            return 45;
        }
        return -1;
    }

    private void drawTiles(int left, int top, int right, int bottom, boolean floorOnly)
    {
        Graphics g = screenGraphics;
        // The first column and row start a tile left and above and are advanced before use, so the
        // partial tile under the camera edge is drawn.
        int startX = -(cameraX % 16);
        drawY = -(cameraY % 16) - 16;
        currentRow = top / 16 - 1;
        for(int y = top; y <= bottom; y += 16)
        {
            drawX = startX - 16;
            currentCol = left / 16 - 1;
            drawY += 16;
            currentRow++;
            // Draw coordinates are reset near 10000 as a bound on runaway values.
            if(drawY >= 10000)
                drawY = 0;
            for(int x = left; x <= right; x += 16)
            {
                drawX += 16;
                currentCol++;
                if(drawX >= 10000)
                    drawX = 0;
                if(currentCol < 0 || currentCol >= mapWidth || currentRow < 0 || currentRow >= mapHeight)
                    continue;
                currentTile = cellTiles[currentCol][currentRow];
                // Masking gives 0..255, so the negative check never holds and only ids below 38
                // are animated.
                currentCellType = cellTypes[currentCol][currentRow] & 0xff;
                if(currentTile < 80 && !floorOnly)
                    g.drawImage(tileImages[8][0], drawX, drawY, 0);
                if(currentCellType > -1 && currentCellType < 38)
                {
                    switch(currentCellType)
                    {
                    case 4:
                        pendingTileAnim = 20;
                        tileAnimFrame = 7;
                        drawOffsetY = 0;
                        drawOffsetX = 0;
                        break;

                    case 15:
                        if(lavaLevel == 0)
                        {
                            pendingTileAnim = 14;
                            tileAnimFrame = lavaLevel * 5 / 10;
                        }
                        break;

                    case 16:
                        if(lavaLevel == 9)
                        {
                            pendingTileAnim = 15;
                            tileAnimFrame = 4 - lavaLevel * 5 / 10;
                            if(tileAnimFrame < 0)
                                tileAnimFrame = 0;
                        }
                        break;

                    case 27:
                        pendingTileAnim = 21;
                        tileAnimFrame = 0;
                        drawOffsetY = 0;
                        drawOffsetX = 0;
                        break;

                    default:
                        break;
                    }
                }
                if(pendingTileAnim != -1)
                {
                    if(tileImages[pendingTileAnim] == null)
                        sprites[getSpriteId(pendingTileAnim)].draw(g, tileAnimFrame, drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor, 0, 0);
                    else
                        g.drawImage(tileImages[pendingTileAnim][tileAnimFrame], drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor);
                    // The pending tile animation and its offsets are cleared after each cell, so
                    // nothing carries into the next cell.
                    drawAnchor = 0;
                    pendingTileAnim = -1;
                    drawOffsetY = 0;
                    drawOffsetX = 0;
                }
                if(currentTile != -1 && !floorOnly)
                {
                    byte frame;
                    // tiles from 80 upwards are frames of tile image set 0
                    if((frame = (byte)(currentTile - 80)) >= 0)
                    {
                        pendingItemAnim = 0;
                        pendingItemFrame = frame;
                    } else
                    {
                        switch(currentTile)
                        {
                        case 10:
                            sprites[16].draw(g, 0, drawX, drawY, 0, 0, 0);
                            break;
                        }
                    }
                    if(pendingItemAnim != -1)
                    {
                        if(tileImages[pendingItemAnim] == null)
                            sprites[getSpriteId(pendingItemAnim)].draw(g, pendingItemFrame, drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor, 0, 0);
                        else
                            g.drawImage(tileImages[pendingItemAnim][pendingItemFrame], drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor);
                        pendingItemAnim = -1;
                        drawAnchor = 0;
                        drawOffsetY = 0;
                        drawOffsetX = 0;
                    }
                }
            }

        }

    }

    private final String PREFS_NAME = "Preferences";
    private final String SAVE_NAME = "DiamondRush";
    public int hiddenCount2;

   
   // 맵 셀 그리기
   private void drawMap(Graphics graphics) {
	   for (int row = -1; row < 10; row++) {
		   for (int col = -1; col < 10; col++) {
			   currentCol = col + mapColOrigin;
			   currentRow = row + mapRowOrigin;
			   if (currentCol >= 0 && currentCol < mapWidth && currentRow >= 0 && currentRow < mapHeight) {
				   currentTile = cellTiles[currentCol][currentRow];
				   currentCellType = cellTypes[currentCol][currentRow] & 0xff;
				   drawX = col * 16 - subTileX;
				   drawY = row * 16 - subTileY;
				   resetClip();
				   
				   // 바닥 레이어
				   if (currentCellType > -1 && currentCellType < 38) {
					   switch (currentCellType) {
					   case 3:
						   {
							   int frame;
							   if ((frame = (cellTypes[currentCol][currentRow] >> 8) - 1) >= 0) {
								   pendingTileAnim = 12;
								   tileAnimFrame = (byte) frame;
							   }
							   // A value of 0 in bits 15:8 means no frame; otherwise the frame is
							   // that value minus one, so 1 selects frame 0.
							   break;
						   }
					   case 4:
						   if (cellTypes[currentCol][currentRow] >> 8 >= nextSavePoint) {
							   animateSavePoint();
						   }
						   break;
					   case 5:
					   case 28:
						   pendingTileAnim = 11;
						   tileAnimFrame = 0;
						   break;
					   case 6:
						   GameLogic.updateBonus(this);
						   if (drawY + 16 < 139) {
							   graphics.clipRect(drawX, drawY, 16, 16);
						   }
						   break;
					   case 7:
						   GameLogic.drawSign(this);
						   break;
					   case 8:
					   case 9:
						   GameLogic.updateDoor(this);
						   break;
					   case 14:
					   case 33:
						   drawChest(currentCellType);
						   break;
					   case 15:
						   if (lavaLevel != 0 && lavaLevel <= 5) {
							   pendingTileAnim = 14;
							   // lavaLevel 1..5 gives frame lavaLevel*5/10, so 1 gives 0, 2 and 3
							   // give 1, 4 and 5 give 2.
							   tileAnimFrame = lavaLevel * 5 / 10;
						   }
						   break;
					   case 16:
						   if (lavaLevel != 9 && lavaLevel >= 5) {
							   pendingTileAnim = 15;
							   // lavaLevel 5..8 gives 4 - lavaLevel*5/10: 5 gives 2, 6 and 7 give
							   // 1, 8 gives 0; the clamp guards against any larger value.
							   tileAnimFrame = 4 - lavaLevel * 5 / 10;
							   if (tileAnimFrame < 0) {
								   tileAnimFrame = 0;
							   }
						   }
						   break;
					   case 34:
						   sprites[27].drawFrame(graphics, 2, 0, drawX, drawY, 0, 0, 0);
						   break;
					   case 35:
						   GameLogic.setFrameSprite(this);
						   break;
					   case 37:
						   sprites[27].drawFrame(graphics, 2, 0, drawX, drawY, 0, 0, 0);
						   GameLogic.setFrameSprite(this);
						   break;
					   default:
						   break;
					   }
					   
					   // The floor layer uses pendingTileAnim as a -1 sentinel; once drawn it is
					   // reset to -1 together with drawAnchor and the offsets, so the next cell
					   // starts clean.
					   if (pendingTileAnim != -1) {
						   if (tileImages[pendingTileAnim] == null) {
							   sprites[getSpriteId(pendingTileAnim)].draw(graphics, tileAnimFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor, 0, 0);
						   } else {
							   graphics.drawImage(tileImages[pendingTileAnim][tileAnimFrame],
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor);
						   }
						   drawAnchor = 0;
						   pendingTileAnim = -1;
						   // The clip height is 139 and its top moves up by shakeOffset, so the
						   // shaken map keeps clear of the bottom strip.
						   graphics.setClip(0, -shakeOffset, 128, 139);
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   } else if (currentSprite != null) {
						   if (currentSpriteAnim != -1) {
							   currentSprite.drawFrame(graphics, currentSpriteAnim, currentSpriteFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, 0, 0, 0);
							   currentSpriteAnim = -1;
						   }
						   currentSprite = null;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   }
				   }
				   
				   // 오브젝트 레이어
				   if (currentTile != -1) {
					   // Only object tiles below 80 go through the switch; 80 and above are drawn
					   // from sprite 42 in drawGameView with index tile - 80.
					   if ((byte) (currentTile - 80) < 0) {
						   int cellId = cellIds[currentCol][currentRow];
						   switch (currentTile) {
						   case 0:
							   GameLogic.updateBlock(this);
							   break;
						   case 1:
						   case 2:
							   GameLogic.updateBlock(this);
							   break;
						   case 8:
							   GameLogic.updateBlock(this);
							   break;
						   case 9:
							   GameLogic.updateBlock(this);
							   // The mask keeps bits 27:22 of the cell id; only one value of that
							   // field shifts this object by tileShiftX/tileShiftY.
							   if ((cellIds[currentCol][currentRow] & 0xfc00000) == 138412032) {
								   drawOffsetX += tileShiftX;
								   drawOffsetY += tileShiftY;
							   }
							   break;
						   case 11:
							   GameLogic.setWalkerSprite(this);
							   break;
						   case 12:
							   GameLogic.updateSpring(this);
							   break;
						   case 14:
							   GameLogic.updateWalker(this);
							   break;
						   case 16:
							   GameLogic.drawAmmo(this);
							   break;
						   case 18:
							   GameLogic.setLavaSprite(this);
							   break;
						   case 19:
							   setBoxSprite((byte) currentTile);
							   break;
						   case 21:
							   GameLogic.updateSpike(this);
							   break;
						   case 22:
							   currentSprite = sprites[12];
							   currentSpriteFrame = 1;
							   GameLogic.drawBlock(this, (byte) 22);
							   break;
						   case 23:
							   currentSprite = sprites[12];
							   currentSpriteFrame = 0;
							   GameLogic.drawBlock(this, (byte) 23);
							   break;
						   case 28:
							   GameLogic.updateTrap(this);
							   break;
						   case 30:
							   currentSprite = sprites[20];
							   currentSpriteAnim = 0;
							   // The cell id 1..n maps to a frame by (id - 1) * 7 / 16; for
							   // example id 17 gives 7.
							   currentSpriteFrame = (cellId - 1) * 7 / 16;
							   break;
						   case 32:
							   GameLogic.setItemSprite(this);
							   break;
						   case 34:
							   if (lavaLevel < 5) {
								   break;
							   }
							   pendingItemAnim = 14;
							   // lavaLevel 5..9 gives frame 2, 3, 3, 4, 4.
							   pendingItemFrame = lavaLevel * 5 / 10;
							   break;
						   case 35:
							   if (lavaLevel > 5) {
								   break;
							   }
							   pendingItemAnim = 15;
							   // lavaLevel 0..5 gives 4, 4, 3, 3, 2, 2; the clamp keeps the frame
							   // from going below 0.
							   pendingItemFrame = 4 - lavaLevel * 5 / 10;
							   if (pendingItemFrame < 0) {
								   pendingItemFrame = 0;
							   }
							   break;
						   case 36:
							   GameLogic.drawLevelLabel(this);
							   break;
						   case 37:
							   pendingItemAnim = 17;
							   // The cell id maps to a frame by (id - 1) * 3 / 8; for example id 9
							   // gives 3.
							   pendingItemFrame = (cellId - 1) * 3 / 8;
							   break;
						   case 43:
							   setBoxSprite((byte) currentTile);
							   break;
						   case 44:
							   GameLogic.drawLine(this);
							   currentSpriteFrame = 0;
							   break;
						   case 45:
							   GameLogic.updateGoal(this);
							   break;
						   case 46:
							   GameLogic.setBonusSprite(this);
							   break;
						   case 47:
							   GameLogic.updateBlock(this);
							   break;
						   case 48:
							   GameLogic.updateCellSprite(this);
							   break;
						   case 49:
							   GameLogic.updateEnemy(this);
							   break;
						   default:
							   break;
						   }
					   }
					   
					   if (pendingItemAnim != -1) {
						   if (tileImages[pendingItemAnim] == null) {
							   sprites[getSpriteId(pendingItemAnim)].draw(graphics, pendingItemFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor, 0, 0);
						   } else {
							   graphics.drawImage(tileImages[pendingItemAnim][pendingItemFrame],
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor);
						   }
						   pendingItemAnim = -1;
						   drawAnchor = 0;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   } else if (currentSprite != null) {
						   // 대상 셀이면 나중에 다시 그리기 위해 저장
						   if (currentCol == targetCol && currentRow == targetRow) {
							   savedSprite = currentSprite;
							   savedSpriteAnim = currentSpriteAnim;
							   savedSpriteFrame = currentSpriteFrame;
							   savedX = drawX + drawOffsetX;
							   savedY = drawY + drawOffsetY;
						   }
						   if (currentSpriteAnim != -1) {
							   currentSprite.drawFrame(graphics, currentSpriteAnim, currentSpriteFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, currentSpriteFlags, 0, 0);
							   currentSpriteAnim = -1;
						   } else {
							   currentSprite.draw(graphics, currentSpriteFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, currentSpriteFlags, 0, 0);
						   }
						   currentSprite = null;
						   currentSpriteFlags = 0;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   }
				   }
			   }
		   }
	   }
   }
   
   private void resetClip() {
	   screenGraphics.setClip(0, 0, 128, 139);
   }
   
   // 화면 그리기
   private void drawGameView() {
	   Graphics screenGraphics = this.screenGraphics;
	   
	   // 전역 틱 가져오기
	   int tick = globalTick;
	   this.heroStepDirection = (this.flagsMask & 0x1000) == 0 ? this.direction : 0;
	   
	   this.shakeOffset = 0;
	   this.resetClip();
	   
	   if (screenShakeTimer > 0) {
		   // The shake offset stays in 0..7 and changes with the tick; for example screenShakeTimer = 4
		   // and tick = 5 give 20 % 3 % 8 = 2.
		   this.shakeOffset = screenShakeTimer * tick % ((screenShakeTimer >> 1) + 1) % 8;
	   }
	   
	   // The shake offset is capped at cameraY so the shifted camera never goes above row 0.
	   if (shakeOffset > cameraY) {
		   shakeOffset = cameraY;
	   }

	   // cameraY is lowered only for the length of this frame and restored further down; a return
	   // before that point leaves it shifted.
	   cameraY -= shakeOffset;
	   
	   this.mapColOrigin = cameraX / 16;
	   this.mapRowOrigin = cameraY / 16;
	   this.subTileX = cameraX % 16;
	   this.subTileY = cameraY % 16;
	   // itemGlintFrame climbs 0..31 every two ticks and is then folded to 0 for any value of 4 or
	   // more, so it cycles 0..3 only during the first 8 ticks of each 64.
	   this.itemGlintFrame = (tick & 63) >> 1;
	   this.itemGlintFrame = itemGlintFrame >= 4 ? 0 : itemGlintFrame;
	   
	   int loopStartX = cameraX - subTileX;
	   int loopStartY = cameraY - subTileY;
	   // The tile pass covers 144 px, one tile past the 128 px view, so sub-tile scrolling shows
	   // no gap.
	   this.drawTiles(
			 loopStartX, loopStartY, 
			 loopStartX + 144, loopStartY + 144, 
			 false);
	   
	   this.resetClip();
	   this.drawMap(screenGraphics);
	   
	   // In flash mode only black, the backdrop and the effects are drawn, and the method returns
	   // before cameraY is restored.
	   if (flashFx) {
		   screenGraphics.setColor(0);
		   screenGraphics.fillRect(0, 0, 128, 160);
		   GameLogic.drawEntities(this);
		   
		   if (backdropImage != null) {
			   screenGraphics.drawImage(backdropImage, backdropX, backdropY, backdropAnchor); 
		   }
		   
		   if (effectHead != effectTail) {
			   // The effect queue is a ring of 8 slots; slot &= 7 wraps the index, and head ==
			   // tail means the queue is empty.
			   for (int slot = effectHead; slot != effectTail; ++slot, slot &= 7) {
				   // spawnPositions holds the x,y tile pair of each slot at slot*2 and slot*2+1.
				   int posX = spawnPositions[slot << 1] * 16 - cameraX;
				   int posY = spawnPositions[(slot << 1) + 1] * 16 - cameraY;
				   // A negative move type draws from sheet 2 through findFrameIndex; otherwise it is
				   // the animation row in sheet 9.
				   if (spawnTypes[slot] < 0) {
					   SpriteSheet sheet = sprites[2]; 
					   sheet.drawFrame(screenGraphics, 0, GameLogic.findFrameIndex(sheet, 0, spawnTimers[slot]), posX, posY, 0, 0, 0);
				   } else {
					   sprites[9].drawFrame(screenGraphics, spawnTypes[slot], spawnTimers[slot], posX, posY, 0/*anchor*/, 0, 0);
				   }
			   }
		   }
		   
		   this.screenGraphics.setClip(0, 0, 128, 160);
		   GameLogic.drawStatusBar(this);
		   return;
	   }
	   
	   GameLogic.drawEntities(this);
	   if (waterFlowEnabled) {
		   drawWaterTiles(subTileX, subTileY);
	   }
	   if (backdropImage != null) {
		   screenGraphics.drawImage(backdropImage, backdropX, backdropY, backdropAnchor);
	   }

	   if (ropeCount > 0) {
		   GameLogic.drawRopes(this);
	   }
	   
	   if (gameMode != 0) {
		   GameLogic.drawScene(this);
	   }
	   
	   for (int row = -1; row < 10; ++row) {
		   for (int col = -1; col < 10; ++col) {
			   int mapX = col + this.mapColOrigin;
			   int mapY = row + this.mapRowOrigin;
			   if (mapX < 0 || mapX >= mapWidth
					   || mapY < 0 || mapY >= mapHeight) {
				   continue;
			   }
			   
			   int tileId = cellTypes[mapX][mapY] & 255;
			   byte tileValue = cellTiles[mapX][mapY];
			   
			   // Tile ids 38..79 have no draw in this pass.
			   if (tileId >= 38 && tileId < 80) {
				   continue;
			   }
			   
			   int px = col * 16 - this.subTileX; 
			   int py = row * 16 - this.subTileY;

			   if (tileId >= 20 && tileId < 26) {
				   int frame = tileId - 20;
				   // Ids 20..25 select rows 0..5 of sheet 3, which advance one frame every four
				   // ticks.
				   sprites[3].drawFrame(screenGraphics, frame, (tick >> 2) % (sprites[3].animLengths[frame] & 255), px, py, 0, 0, 0);
			   } else {
				   switch (tileId) {
				   case 31: {
					   int frame = cellTypes[mapX][mapY] >> 8 & 255;
					   
					   SpriteSheet sheet = sprites[15];
					   int phase = (globalTick >> 1) % (sheet.animLengths[frame] & 255);
					   sheet.drawFrame(this.screenGraphics, frame, phase, px, py, 0, 0, 0);
					   break;
				   }
					   
				   case 32:
					   sprites[16].drawFrame(this.screenGraphics, 0, cellTypes[mapX][mapY] >> 8 & 255, px, py, 0, 0, 0);
					   break;

				   case 36: {
					   int frame = ((cellTypes[mapX][mapY] >> 8) - 1) * 7 / 16;
					   sprites[20].drawFrame(screenGraphics, 0, frame, px, py, 0, 0, 0);
					   break;
				   }
				   default:
					   byte sub;
					   if ((sub = (byte)(tileId - 80)) >= 0) {
						   sprites[42].draw(screenGraphics, sub, px, py, 0, 0, 0);
					   }
					   break;
				   }

				   int effectId;
				   // Bits 31:28 hold an effect frame. With a signed shift a top bit of 1 gives a
				   // negative value, so such effects are skipped.
				   if ((effectId = (cellTypes[mapX][mapY] & 0xf0000000) >> 28) > 0) {
					   sprites[13].drawFrame(screenGraphics, 0, effectId, px, py, 0, 0, 0);
				   }
			   }

			   if (tileValue == 54) {
				   sprites[7].drawFrame(screenGraphics, 0, GameLogic.findFrameIndex(sprites[7], 0, cellIds[mapX][mapY]), px, py, 0, 0, 0);
			   }
		   }
	   }

	   if (this.arrowVisible) {
		   int posX = (this.arrowTileX - this.mapColOrigin) * 16 - this.subTileX + this.arrowOffsetX;
		   // The arrow sits one tile below its tile row.
		   int posY = (this.arrowTileY - this.mapRowOrigin + 1) * 16 - this.subTileY + this.arrowOffsetY;
		   screenGraphics.drawImage(sprites[13].moduleImages[0][this.arrowFrame], posX, posY, 0);
		   this.arrowVisible = false;		 
	   }
	   
	   if (overheadTile != -1) {
		   screenGraphics.drawImage(tileImages[13][0], this.screenX - 8, this.screenY - 16 + 2, 3);
		   screenGraphics.drawImage(tileImages[overheadTile][overheadFrame], this.screenX - 8, this.screenY - 16, 3);
	   }
	   
	   if (effectHead != effectTail) {
		   for (int slot = effectHead;
				   slot != effectTail;
				   ++slot, slot &= 7) {
			   int posX = spawnPositions[slot << 1] * 16 - cameraX;
			   int posY = spawnPositions[(slot << 1) + 1] * 16 - cameraY;
			   if (spawnTypes[slot] < 0) {
				   SpriteSheet sheet = sprites[2]; 
				   sheet.drawFrame(screenGraphics, 0, GameLogic.findFrameIndex(sheet, 0, spawnTimers[slot]), posX, posY, 0, 0, 0);
			   } else {
				   sprites[9].drawFrame(screenGraphics, spawnTypes[slot],
						   spawnTimers[slot], posX, posY, 0/*anchor*/, 0, 0);
			   }
		   }
	   }

	   cameraY += shakeOffset;
	   
	   if (fading) {
		   drawTextBox(screenGraphics, sprites[41], labels[40],
				   64, 70, 17,
				   20, false);
	   }
	   
	   if (alertUntil > globalTick 
			   && gameMode != 2) {
		   if (!introDone && !continueAfterCredits) {
			   // 좌우에서 들어오는 레벨 제목
			   int textWidth;
			   // The title slides in while remaining is 48..40, holds at the centre from 39 to 16,
			   // and slides out below 16; for example remaining 44 gives x = 4*128/16 = 32.
			   int remaining = alertUntil - globalTick;
			   if (remaining < 16) {
				   textWidth = (remaining - 8) * 128 / 16;
			   } else if (remaining >= 40) {
				   textWidth = (48 - remaining) * 128 / 16;
			   } else {
				   textWidth = 64;
			   }
			   // The second line mirrors the first and comes from the opposite side.
			   int remainingSpace = 128 - textWidth;
			   
			   drawTextBox(
					   screenGraphics,
					   sprites[41],
					   labels[worldNameLabels[worldIndex]],
					   textWidth,
					   15, 17, 
					   20, false);
			   
			   drawTextBox(
					   screenGraphics,
					   sprites[41],
					   labels[levelNameLabels[worldIndex][levelIndex]],
					   remainingSpace,
					   40, 17, 
					   20, false);

			   if (itemsLeft > 0) {
				   drawTextBox(
						   screenGraphics,
						   sprites[41],
						   infoText,
						   64,
						   96, 17, 
						   5, true);
			   }
		   }
		   
	   } else if (hintBoxUntil > globalTick
			   && alertCount <= 2) {
		   
		   drawTextBox(screenGraphics, sprites[41], labels[36],
				   64,
				   85,
				   17,
			   	   20, 
			   	   false);
	   } else if (hintBoxUntil == globalTick
			   && alertCount <= 2) {
		   ++alertCount;
		   showHint();
	   }
	   
	   switch (gameMode) {
	   case 3:
		   if (bossState != -1 && bossState != 15) {
			   drawHearts(screenGraphics, 5);
		   }
		   break;
	   case 4:
		   GameLogic.drawFallingItem(this);
		   break;
	   case 5:
		   if (bossState != -1 && bossState != 15 && bossState != 13 && bossState != 12) {
			   drawHearts(screenGraphics, 4);
		   }
		   break;
	   default:
		   break;
	   }
	   	   
	   screenGraphics.setClip(0, 0, 128, 160);

		if (activeOverlay == null) {
		    GameLogic.drawStatusBar(this);
		}
		
		if (footerText != null) {
			sceneDirty = true;
			drawTextBox(screenGraphics, sprites[41], footerText,
					64,		// x
					122,	// y
					33,
					4,
					true);
		}
		   
		if (activeOverlay != null && !flashFx) {
			sceneDirty = true; 
			activeOverlay.draw(screenGraphics);
		}
		
		if (letterboxHeight > 0) {
			sceneDirty = true;
			screenGraphics.setColor(0);
			// The letterbox bars are letterboxHeight pixels tall at the top and bottom of the 160 px
			// screen.
			screenGraphics.fillRect(0, 0, 128, letterboxHeight);		 			// 위쪽
			screenGraphics.fillRect(0, 160 - letterboxHeight, 128, letterboxHeight);	// 아래쪽

			GameLogic.drawEntities(this);
			if (backdropImage != null) {
				screenGraphics.drawImage(
						backdropImage,
						backdropX,
						backdropY,
						backdropAnchor);
			}
			
			// 저장된 대상 스프라이트를 가림막 위에 다시 그린다
			if (savedSprite != null) {
				// An animated saved sprite is drawn at the target cell's grid position and the
				// method returns; a still one uses the saved pixel position.
				if (savedSpriteAnim != -1) {
					savedSprite.drawFrame(screenGraphics, 
							savedSpriteAnim, savedSpriteFrame,
							(this.targetCol - this.mapColOrigin) * 16 - this.subTileX, 
							(this.targetRow - this.mapRowOrigin) * 16 - this.subTileY, 
							currentSpriteFlags, 0, 0);
					return;
				}
				savedSprite.draw(screenGraphics,
						savedSpriteFrame, savedX, savedY, currentSpriteFlags, 0, 0);
			}
		}
   }
   
   // 타일 맵의 물 그리기
   private void drawWaterTiles(int subX, int subY) {
	   Graphics screenGraphics = this.screenGraphics;
	   for (int row = 0; row < 10; row++) {
		   for (int col = 0; col < 10; col++) {
			   int mapX = col + cameraX / 16;
			   int mapY = row + cameraY / 16;
			   if (mapX >= 0 && mapX < mapWidth 
					   && mapY >= 0 && mapY < mapHeight) {

				   int cell = waterCells[mapX][mapY];
				   int drawX = col * 16 - subX;
				   int drawY = row * 16 - subY;
				   
				   int shift = 0;
				   if (cell > 0) {
					   for (byte level = 0; level <= 2; level++) {
						   // Each cell packs up to three water parts; a part is drawn only when
						   // its low three-bit field is nonzero.
						   if (extractInt(cell, level, (byte)0, (byte)3) != 0) {

							   // A 2-bit field at bit 7 times 8 gives a horizontal shift of 8, 16
							   // or 24, which is then turned toward or away from the cell
							   // depending on the kind.
							   if ((shift = (byte)(extractInt(cell, level, (byte)7, (byte)2) << 3)) > 0) {
								   shift = readSlotBits(extractInt(cell, level, (byte)0, (byte)3), (byte)45, (byte)2) <= 1 ?
										   (byte)(shift - 16) 
										   : (byte)(16 - shift);
								   
								   this.resetClip();
						
								   // A shifted level is clipped to an 8 px band that starts 4 px
								   // down for each level.
								   screenGraphics.clipRect(drawX, drawY + (level << 2), 16, 8);
							   }
							   
							   int cellKind;
							   // Kind group 7 flickers every 8 ticks; the other groups alternate
							   // each tick.
							   int frameOffset = (((cellKind = getWaterFrame(mapX, mapY, cell, level)) >> 1) == 7 ?
									   (globalTick >> 3 & 1) : (globalTick & 1));
							   
							   if (cellKind >> 1 == 15) {
								   waterSheet.draw(screenGraphics, 
										   cellKind + splashFrame,
										   drawX + shift - 8,
										   drawY + (level << 2) + 8,
										   36, 
										   0, 0
										   );
								
								   // splashFrame cycles 0, 1, 2 across the whole frame and is not
								   // reset per cell.
								   splashFrame++;
								   if (splashFrame > 2) {
									   splashFrame = 0;
								   }
							   } else if (cellKind >> 1 != 14
									   && cellKind >> 1 != 11) {
								   if (cellKind >> 1 == 8 
										   && level == 0 
										   && waterCells[mapX][mapY - 1] > 0) {
									   waterSheet.draw(screenGraphics, 
											   33, 
											   drawX + shift, 
											   drawY,
											   20, 
											   0, 0
											   );
									   
									   // Setting level to 3 ends the level loop after drawing the
									   // joined top piece.
									   level = 3;
								   } else {
									   waterSheet.draw(screenGraphics, 
											   cellKind + frameOffset, 
											   drawX + shift, 
											   drawY + (level << 2),
											   20, 
											   0, 0
											   );
									   this.resetClip();
								   }
							   } else {
								   waterSheet.draw(screenGraphics, 
										   cellKind + frameOffset, 
										   drawX + shift, 
										   drawY,
										   20, 
										   0, 0
										   );
								   this.resetClip();
							   }
						   }
					   }
				   }
			   }
		   }
	   }
   }
   
   // 틱에 따라 애니메이션 타일 프레임 선택
   private void animateSavePoint() {
	   pendingTileAnim = 20;
	   if ((cellTypes[currentCol][currentRow] >> 8) >= nextSavePoint) {
		   tileAnimFrame = (globalTick >> 1) % 7;
		   return;
	   }
	   tileAnimFrame = 7;
   }
   
   // 스프라이트 그리기
   private void drawChest(int chestType) {
	   int value;
	   if ((value = cellTypes[currentCol][currentRow] >> 8) == 0xFF) {
		   value = 0;
	   }
	   int spriteIndex = (14 == chestType) ? 8 : 22;	  
	   
	   if (sprites[spriteIndex] != null) {
		   sprites[spriteIndex].drawFrame(screenGraphics, 0, value, drawX, drawY, 0, 0, 0);  
	   } 
   }   

   private void loadMenuStep(int step) {
	    switch(step) {
	    case -10:
	    	// -10 opens sub screen five only when firstScreen is set.
	    	if (MenuScreen.firstScreen != -1){
	    		this.loadMenuScreen();
	    		return;
	    	}
	    	break;
	    case 0:
	    	if (MenuScreen.firstScreen == -1
	    			|| MenuScreen.firstScreen != -1 && lastScreenState != 10) {
	    		loadUiResources();
	    	}
	    	System.gc();
	    	break;
	    case 1:
	    	if (sprites[31] == null) {
	    		sprites[31] = loadSpriteSheetAt("/spl.f", 0);
	    	}
	    	if (sprites[56] == null) {
	    		sprites[56] = loadSpriteSheetAt("/spl.f", 1);
	    	}
	    	break;
	    case 2:
	    	sprites[41].lineSpacing = 11;
	    	break;
	    case 3:
	    	break;
	    case 4:
	    	if (sprites[18] == null) {
	    		sprites[18] = loadSpriteSheetAt("/ui.f", 3);
	    	}
	    	break;
	    default:
	    	break;
	    }
   }
   
   public static void releaseImages() {
	   // The two splash sprites are cleared and nulled so loadMenuStep(1) loads them again when it
	   // next runs.
	   releaseSheet(sprites[31], true);
	   releaseSheet(sprites[56], true);
	   
	   sprites[31] = null;
	   sprites[56] = null;
	   
	   backgroundImage = null;
	   backgroundGraphics = null;
	   
	   System.gc();
   }
   
   // 메뉴 항목 수와 최대 폭 계산
   private void initMenu() {
	   // Menu tables hold pairs, with the label id at each odd index.
	   this.itemTotal = menuTables[this.menuId].length >> 1;
	   this.menuMaxWidth = 0;
	   for (int i = 0; i < this.itemTotal; ++i) {
		   int width = this.measureLabel(sprites[41], 
				   labels[menuTables[this.menuId][i * 2 + 1]], 0);
		   
		   // Item 3 of menu 0 is left out of the width measure.
		   if ((this.menuId != 0 || i != 3) && width > this.menuMaxWidth) {
			   this.menuMaxWidth = width;
		   }
	   }
	   
	   this.menuScrollPos = 0;
	   this.menuTick = 0;
   }
   
   // 한 줄짜리 줄무늬 픽셀 버퍼 생성
   private void initStripeBuffer() {
	   if (this.stripeBuffer != null) {
		   return;
	   }

	   this.stripeBuffer = new int[128];
	   for (int i = 0; i < 128; i++) {
		   if ((i % 2) == 1) {
			   this.stripeBuffer[i] = 0;
		   } else {
			   // Even pixels are opaque black and odd ones clear; shifting the start by y % 2 on
			   // each row gives a checkerboard.
			   this.stripeBuffer[i] = -16777216;
		   }
	   }
   }
   
   // 버퍼 라인 그리기
   private void drawBorderLines(int top, int bottom) {
	   	if (screenState == 4) {
	         initStripeBuffer();

	         // Rows run from top-1 through bottom-3; the white and black edge lines are drawn
	         // after the fill so they stay visible.
	         for (int y = top - 1; y < bottom - 2; y++) {
	        	 this.screenGraphics.drawRGB(this.stripeBuffer, 0, 128, y % 2, y, 128, 1, true);
	         }
	    }
	   	
	   	if (screenState == 2) {
	         this.screenGraphics.setColor(0);
	         this.screenGraphics.fillRect(0, top - 1, 128, bottom - 2 - (top - 1));
	    }
	   	
	    screenGraphics.setColor(0xFFFFFF);
	    screenGraphics.drawLine(0, top - 1 - 1, 128, top - 1 - 1);
	    screenGraphics.drawLine(0, bottom - 1 ,128, bottom - 1);
	    
	    this.screenGraphics.setColor(0);
	    this.screenGraphics.drawLine(0, top - 1 - 2, 128, top - 1 - 2);
	    this.screenGraphics.drawLine(0, bottom - 2, 128, bottom - 2);
   }

   // 저장 데이터 유효 여부 갱신
   private void refreshSaveValid() {
		 this.saveCheckPending = false;
		 this.saveValid = isSaveValid();
   }

    private void drawMenuList() {
        requestRedraw();
        if (saveCheckPending) {
            refreshSaveValid();
        }
        // Rows are 11 pixels high and the list sits at the bottom of the 160-pixel screen; one row
        // is handed back when menu 0 hides entry 1.
        int baseY = 160 - (itemTotal * 11 + 1 + 2) + (!saveValid && menuId == 0 ? 11 : 0);
        int clipHeight = 160;
        screenGraphics.setClip(0, 0, 128, 160);
        if (screenState == 2 && fullRedraw && firstRun) {
            inputEnabled = false;
            drawGameView();
            inputEnabled = true;
            firstRun = false;
        }
        if (screenState == 7 || screenState == 2) {
            // On these screens the list is moved to centre on the screen's middle row, 80, and the
            // clip height drops by the same amount.
            int shift = baseY - (80 - (160 - baseY) / 2);
            baseY -= shift;
            clipHeight = 160 - shift;
        }
        if (menuId == 6) {
            sprites[41].drawString(screenGraphics, labels[creditsPhase == 5 ? 102 : 113], 64, baseY - 15, 17);
        }
        if (screenState == 7) {
            // When only the selection moved, just the old row is cleared; otherwise the whole
            // screen is.
            if (lastSelected != -1 && !fullRedraw) {
                int rowY = baseY + lastSelected * 11;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, rowY, 128, 12);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Transition steps come at most once every 100 ms, whatever the frame rate.
        if (transitionStep >= 0 && currentTimeMillis - lastTickMillis > 100L) {
            transitionStep++;
            lastTickMillis = currentTimeMillis;
        }
        // only the previously selected row needs repainting
        if (lastSelected != -1 && !fullRedraw) {
            // The clip must follow the same row shift applied when drawing menu 0, or the repaint
            // misses the row.
            int shift = (menuId == 0 && lastSelected > 1 && !saveValid ? 11 : 0)
                    + (menuId == 0 && lastSelected > 2 && MenuScreen.firstScreen == -1 ? 11 : 0);
            int clipY = baseY + lastSelected * 11 - shift;
            screenGraphics.setClip(0, clipY, 128, 12);
        }
        if (lastSelected != menuSelection || fullRedraw) {
            drawBorderLines(baseY, clipHeight);
        }
        for (int i = 0; i < itemTotal; i++) {
            // Menu 0 skips entry 1 without saveValid and entry 2 without a sentinel; later rows shift
            // up to close the gaps.
            if ((lastSelected == -1 || i == lastSelected || i == menuSelection || fullRedraw)
                    && (menuId != 0 || i != 1 || saveValid)
                    && (menuId != 0 || i != 2 || MenuScreen.firstScreen != -1)) {
                int rowY = baseY + i * 11;
                int textY = rowY + 5;
                if (menuId == 0 && i > 1 && !saveValid) {
                    rowY -= 11;
                    textY -= 11;
                }
                if (menuId == 0 && i > 2 && MenuScreen.firstScreen == -1) {
                    rowY -= 11;
                    textY -= 11;
                }
                int outline = 0;
                if (i == 2 && menuId == 0) {
                    outline = 1;
                }
                if (gameMode == 2 && i == 4 && menuId == 1) {
                    outline = 0;
                    if (i == menuSelection) {
                        screenGraphics.setColor(6710886);
                        screenGraphics.fillRect(0, textY - 5, 128, 12);
                    } else {
                        screenGraphics.setColor(13421772);
                        screenGraphics.fillRect(0, textY - 5 + 1, 128, 10);
                    }
                } else if (i == menuSelection) {
                    screenGraphics.setColor(13540096);
                    screenGraphics.fillRect(0, textY - 5, 128, 12);
                }
                int scrollX = 0;
                boolean clipped = false;
                sprites[41].measure(labels[menuTables[menuId][i * 2 + 1]]);
                int width;
                int fullWidth = width = SpriteSheet.measuredWidth;
                // Entry 2 gets a narrower width when new content is shown, leaving room for the
                // blinking marker.
                int maxWidth = i == 2 && isTrialUnset() ? 64 : 84;
                if (width > maxWidth) {
                    clipped = true;
                    width = maxWidth;
                }
                int textX = 64 - width / 2;
                if (clipped) {
                    if (i == menuSelection) {
                        scrollX = scrollOffset;
                    } else {
                        scrollX = 0;
                    }
                    screenGraphics.setClip(textX, rowY, width, 11);
                }
                sprites[41].palette = outline;
                sprites[41].drawString(screenGraphics, labels[menuTables[menuId][i * 2 + 1]], 64 - width / 2 - scrollX, textY + 1, 6);
                if (clipped) {
                    screenGraphics.setClip(0, 0, 128, 160);
                }
                if (i == menuSelection) {
                    screenGraphics.setColor(16777215);
                    sprites[18].draw(screenGraphics, 2, menuSelection == 2 ? 64 - width / 2 - 7 + 1 : 64 - width / 2 - 7, textY, 0, 0, 10);
                    sprites[18].draw(screenGraphics, 2, menuSelection == 2 ? 64 + width / 2 + 7 - 2 : 64 + width / 2 + 7, textY, 0, 0, 6);
                }
                // long labels of the selected row scroll back and forth
                if (i == menuSelection && clipped && menuTick % 2 == 0) {
                    scrollOffset += scrollStep;
                    // The scroll turns back 5 pixels past either end and undoes the step that
                    // crossed the limit.
                    if (scrollOffset < -5 || scrollOffset + maxWidth - 5 > fullWidth) {
                        scrollStep = -scrollStep;
                        scrollOffset += scrollStep;
                    }
                }
            }
        }
        lastSelected = menuSelection;
        menuTick++;
        if (frameDelay < 0) {
            frameDelay = 3;
        } else {
            frameDelay--;
        }
        if (frameDelay == 0 && menuScrollPos + 1 < itemTotal) {
            menuScrollPos++;
        }
        screenGraphics.setClip(0, 0, 128, 160);
        // blinking marker next to the new-content entry
        if (menuId == 0 && isTrialUnset() && menuTick % 20 >= 10) {
            int slot = saveValid ? 2 : 1;
            if (MenuScreen.firstScreen != -1) {
                MenuScreen.arrowSheet.draw(screenGraphics, 0, 107, baseY - 2 + slot * 11 + 5, 0, 0, 6);
            }
        }
        if (menuId != 0 && menuId != 3 && menuId != 1 && menuId != 6) {
            GameLogic.drawHeader(this);
        }
        GameLogic.drawFooter(this);
        if (screenState == 2) {
            fullRedraw = false;
        }
        // On step 2 the transition ends: the list is marked for a full redraw and the state change
        // is dispatched.
        if (transitionStep == 2) {
            if (screenState == 2) {
                fullRedraw = true;
                firstRun = true;
            }
            transitionStep = -1;
            sceneDirty = true;
            lastSelected = -1;
            GameLogic.dispatchState(this);
        }
        if (redrawRequested) {
            fullRedraw = true;
            firstRun = true;
            redrawRequested = false;
        }
    }

    private void drawLoadingBar() {
        Graphics g = screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        int width;
        // The bar scales stepIndex + 1 of loadTotal across 118 pixels and is capped once the step
        // passes the total; 2 of 5 gives 70. loadTotal must not be zero.
        if ((width = (stepIndex + 1) * 118 / loadTotal) > 118) {
            width = 118;
        }
        g.setColor(13540096);
        screenGraphics.fillRect(5, 150, width, 6);
        g.setColor(16554500);
        screenGraphics.drawRoundRect(4, 149, 119, 7, 2, 2);
        sprites[41].palette = 0;
        sprites[41].drawString(screenGraphics, labels[37], 64, 136, 1);
    }

    public final void drawHearts(Graphics g, int count) {
        int width = count * 12 + 2;
        // The heart row is centred in the 128-pixel screen; 3 hearts take 38 pixels and start at x
        // 45.
        int x = 128 - width >> 1;
        if (heartCount > 0) {
            g.setColor(0);
            g.fillRect(x, 5, width, 12);
            g.setColor(3913615);
            for (int i = 0; i < heartCount; i++) {
                g.fillRect(x + 2 + i * 12, 7, 10, 8);
            }
        }
    }

    private void setBoxSprite(byte kind) {
        int cell = cellIds[currentCol][currentRow];
        byte timer = cellTimers[currentCol][currentRow];
        // The low 3 bits of a cell give the direction 0..7, which indexes the x table and, with 8
        // added, the y table.
        int dir = cell & 7;
        // The draw offset grows with the cell timer; timer 3 in direction 2 gives drawOffsetX -3.
        drawOffsetX = timer * dirOffsets[dir];
        drawOffsetY = timer * dirOffsets[dir + 8];
        int spriteIndex;
        if (kind == 19) {
            spriteIndex = 4;
        } else {
            spriteIndex = 21;
        }
        currentSprite = sprites[spriteIndex];
        int tick;
        int frame;
        if (worldIndex == 1) {
            // Bits 3..7 of the cell are a count; any nonzero value picks the special frame row.
            if ((cell & 0xf8) >> 3 > 0) {
                currentSpriteAnim = 2;
            } else {
                currentSpriteAnim = 0;
            }
            tick = globalTick;
            frame = currentSpriteAnim;
        } else {
            if ((cell & 0xf8) >> 3 > 0) {
                currentSpriteAnim = 4;
            } else {
                currentSpriteAnim = dir - 1;
                if (currentSpriteAnim < 0) {
                    // Direction 0 falls back on bits 12..14 of the cell minus one, and may still
                    // come out -1.
                    currentSpriteAnim = ((cell & 0x7000) >> 12) - 1;
                }
            }
            // Animation here runs at half the global tick rate.
            tick = globalTick >> 1;
            // A frame row of -1 is read as row 0 when counting frames.
            if (currentSpriteAnim < 0) {
                frame = 0;
            } else {
                frame = currentSpriteAnim;
            }
        }
        // The tick wraps modulo the frame count of the chosen row, so animations loop.
        currentSpriteFrame = tick % currentSprite.frameCount(frame);
        GameLogic.setSpriteOffset(this);
    }

    private void drawOpeningAnimation() {
        AnimatedSprite anim = animations[0];
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        anim.posY = 54;
        int shake = 0;
        if (globalTick > 16) {
            if (anim.animationId == 0) {
                anim.setAnimation(1);
            }
            int drop;
            // After tick 16 the sprite drops 4 pixels per tick, up to 16, then shakes until tick
            // 42.
            if ((drop = (globalTick - 16) * 4) > 16) {
                drop = 16;
                if (globalTick < 42) {
                    int remaining = 42 - globalTick;
                    // The shake shrinks as tick 42 nears; at 10 ticks left it is 100 % 6, or 4.
                    shake = remaining * remaining % ((remaining >> 1) + 1);
                    anim.frameSet.draw(screenGraphics, 10, 82, 54 + shake, 0, 0, 0);
                } else {
                    anim.frameSet.draw(screenGraphics, 4, 82, 54, 0, 0, 0);
                }
                anim.frameIndex = 0;
            } else {
                anim.frameSet.draw(screenGraphics, 10, 82, 54, 0, 0, 0);
            }
            anim.posY = 54 + drop;
        } else {
            // Before the drop the sprite slides right 4 pixels per tick.
            anim.posX = globalTick * 4 - 1 + 18;
        }
        anim.posY += shake;
        anim.paint(screenGraphics);
        anim.frameSet.draw(screenGraphics, 5, 82, 70 + shake, 0, 0, 0);
    }

    // draws value right-aligned, ending at x
    public static void drawNumber(Graphics g, int x, int y, int value, Image[] digits, int offset) {
        // Zero gets its own glyph, since the loop below draws nothing for it; negative values draw
        // nothing.
        if (value == 0) {
            g.drawImage(sprites[0].moduleImages[0][0], x, y, 24);
            return;
        }
        while (value > 0) {
            int digit = value % 10;
            value /= 10;
            Image img = digits[digit + offset];
            x -= img.getWidth();
            g.drawImage(img, x, y, 0);
        }
    }

    // draws the digit string right-aligned; '/' uses the glyph after '9'
    public static void drawDigitString(Graphics g, int x, int y, String text, Image[] digits, int offset) {
        for (int i = text.length() - 1; i >= 0; i--) {
            char ch;
            if ((ch = text.charAt(i)) == '/') {
                // ':' follows '9' in ASCII, so mapping '/' to it picks the glyph after '9' in the
                // digit images.
                ch = ':';
            }
            Image img = digits[(char) (ch - 48) + offset];
            g.drawImage(img, x, y, 24);
            x -= img.getWidth();
        }
    }

    public final boolean isInsideMap() {
        // The border cells are left out, so only strictly inner positions count.
        if (playerX > 0 && playerX < mapWidth - 1 && playerY > 0 && playerY < mapHeight - 1) {
            return true;
        }
        return false;
    }

    private void handleInfo() {
        if (isKeyHeld(64)) {
            screenState = 4;
            setMenu(4);
        }
        pressedKeys = 0;
    }

    private void dispatchInput() {
        if (pressedKeys == 0) {
            requestedMove = 0;
            return;
        }
        if (isMessageShowing()) {
            clearMessage(true);
            pressedKeys = 0;
            return;
        }
        switch (screenState) {
            case 1:
                if (continueAfterCredits || introDone) {
                    pressedKeys = 0;
                }
                lastScreenState = screenState;
                GameLogic.checkCheatCode(this);
                GameLogic.handleGameInput(this);
                break;
            case 2:
            case 7:
            case 32:
                GameLogic.handleMenuInput(this);
                break;
            case 4:
                GameLogic.handleMenuInput(this);
                break;
            case 12:
                handleGameOverInput();
                break;
            case 15:
                handleBoardInput();
                break;
            case 17:
            case 20:
                // Several key bits are combined in one mask, so any of those keys confirms.
                if (isKeyHeld(32944)) {
                    if (creditsPhase == 5) {
                        resumeGame();
                        GameLogic.releaseLevelResources(this);
                    }
                    confirmed = true;
                    pressedKeys = 0;
                }
                break;
            case 24:
                handleSettingsInput();
                break;
            case 25:
                GameLogic.handleShopInput(this);
                break;
            case 26:
                handleInfo();
                break;
            case 27:
                lastScreenState = screenState;
                GameLogic.checkCheatCode(this);
                handleAreaMapInput();
                break;
            case 30:
                if (!isKeyHeld(32784)) {
                    break;
                }
                screenState = 4;
                fullRedraw = true;
                if (menuId == -1) {
                    creditsPhase = 0;
                    setMenu(0);
                } else {
                    creditsPhase = 2;
                }
                pressedKeys = 0;
                break;
            case 31:
                if (isKeyHeld(64)) {
                    stepIndex = 0;
                    loadTotal = 5;
                    screenState = 9;
                    setMenu(-1);
                    pressedKeys = 0;
                    break;
                }
                if (isKeyHeld(32)) {
                    GameLogic.startBonusGame(this);
                }
                pressedKeys = 0;
                break;
            case 33:
                handleHelpInput();
                break;
            case 34:
                handleTipsInput();
                break;
            default:
                break;
        }
        if (keyReleasedLast) {
            return;
        }
        if ((flagsMask & 7) != 0) {
            keyHoldTimer = 8;
        }
    }

    private void handleHelpInput() {
        if (isKeyHeld(64)) {
            if (menuId == 0) {
                screenState = 4;
                setMenu(0);
                playSound(19);
            }
            if (menuId == 1) {
                screenState = 2;
                fullRedraw = true;
                sceneDirty = true;
                setMenu(1);
            }
        }
    }

    private void handleAreaMapInput() {
        if (flyingIconArea == -1 && unlockingArea == 0) {
            if (isKeyHeld(32944)) {
                pendingAction = 4;
            } else if (isKeyHeld(64)) {
                GameLogic.releaseLevelResources(this);
                screenState = 9;
                loadTotal = 29;
                setMenu(-1);
                stepIndex = 0;
            } else if (isKeyHeld(4097)) {
                pendingAction = 0;
            } else if (isKeyHeld(262146)) {
                pendingAction = 2;
            } else if (isKeyHeld(16388)) {
                pendingAction = 3;
            } else if (isKeyHeld(65544)) {
                pendingAction = 1;
            }
            pressedKeys = 0;
            return;
        }
        pressedKeys = 0;
    }

    public final void skipLevel() {
        if (worldIndex == 0 && levelIndex == 13) {
            activeOverlay = null;
            playerX = 60;
            playerY = 3;
            return;
        }
        bridgeMode = isKeyHeld(524288);
        noHint = !bridgeMode;
        deathCount = 0;
        killCount = 0;
        levelExiting = true;
        // Placing the player past the right edge of the map ends the level, together with
        // levelExiting.
        playerX = mapWidth + 5 + 1;
    }

    private void handleSettingsInput() {
        boolean close = false;
        if (isKeyHeld(512)) {
            passLevelsCheat = !passLevelsCheat;
        } else if (isKeyHeld(65536)) {
            coinCount += 50;
        } else if (isKeyHeld(131072)) {
            gemCount += 5;
        } else if (isKeyHeld(262144)) {
            if (lastScreenState != 1) {
                // Speed cycles 0, 1, 2, 4, 8 and back to 0; above 2 the save byte 10 is set.
                speedLevel <<= 1;
                if (speedLevel == 0) {
                    speedLevel = 1;
                } else if (speedLevel > 8) {
                    speedLevel = 0;
                }
                if (speedLevel > 2) {
                    saveData[10] = 1;
                } else {
                    saveData[10] = 0;
                }
            }
        } else if (isKeyHeld(524288)) {
            unlockLevelsCheat = !unlockLevelsCheat;
        } else if (isKeyHeld(32768)) {
            screenState = 34;
        } else if (isKeyHeld(1024)) {
            unlockAllLevelsCheat = !unlockAllLevelsCheat;
        } else if (isKeyHeld(64)) {
            close = true;
        } else if (isKeyHeld(32)) {
            saveData[8] = (byte) cheatMaxEnergy;
            saveData[9] = (byte) speedLevel;
            if (unlockLevelsCheat || unlockAllLevelsCheat) {
                // Levels up to the extra limit of each world are unlocked, one more in world 2.
                for (int world = 0; world <= 2; world++) {
                    int last = getLevelExtra(world);
                    if (world == 2) {
                        last++;
                    }
                    for (int stage = 0; stage <= last; stage++) {
                        addFlags(world, stage, (byte) 2);
                        addFlags(world, stage, (byte) 64);
                    }
                    raiseGoalLevel(world, last);
                }
                if (unlockAllLevelsCheat) {
                    for (int world = 0; world <= 2; world++) {
                        int count = getLevelCount(world);
                        if (world == 0) {
                            count--;
                        }
                        // Debug also unlocks the remaining levels, leaving out the last one of
                        // world 0.
                        for (int stage = getLevelExtra(world); stage < count; stage++) {
                            addFlags(world, stage, (byte) 2);
                            addFlags(world, stage, (byte) 64);
                        }
                        raiseGoalLevel(world, count - 1);
                    }
                }
            }
            applyBonusCoins();
            applyBonusItems();
            saveRecordStore();
            close = true;
        }
        if (close) {
            restoreScreenState();
        }
        pressedKeys = 0;
    }

    private void restoreScreenState() {
        screenState = lastScreenState;
        if (lastScreenState == 27) {
            menuDirty = true;
            redrawAll = true;
        } else if (lastScreenState == 1) {
            requestRedraw();
        }
        pressedKeys = 0;
    }

    private void handleTipsInput() {
        int max = 0;
        if (isKeyHeld(96)) {
            restoreScreenState();
            releaseSheet(dialogSprite, true);
            dialogSprite = null;
        }
        if (isKeyHeld(4097)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = 0;
            }
        }
        if (isKeyHeld(262146)) {
            tabIndex++;
            if (tabIndex >= 2) {
                tabIndex = 1;
            }
        }
        // The value is clamped to 0..max-1 for the current tab, 0..114 for tab 0 and 0..8 for tab
        // 1.
        int value = tabSelections[tabIndex];
        if (isKeyHeld(16388)) {
            value--;
        }
        if (isKeyHeld(65544)) {
            value++;
        }
        if (value < 0) {
            value = 0;
        }
        switch (tabIndex) {
            case 0:
                max = 115;
                break;
            case 1:
                max = 9;
                break;
            default:
                break;
        }
        if (value >= max) {
            value = max - 1;
        }
        tabSelections[tabIndex] = value;
        pressedKeys = 0;
    }

    private void handleGameOverInput() {
        if (!isKeyHeld(32)) {
            return;
        }
        livesLeft = 5;
        // Lives are reset to 5 and stored in save byte 3 before the game mode decides what
        // follows.
        saveData[3] = (byte) livesLeft;
        if (gameMode == 2) {
            startLevelLoad();
            return;
        }
        // Starting outside mode 2 costs 500 from the coin counter, which stops at zero.
        addStat(4, -500);
        screenState = 15;
        gameResetPending = true;
        menuUnloadPending = true;
        openLevelBoard();
    }

    // little-endian 16-bit value
    public static int readShort(byte[] data, int offset) {
        // Bytes are masked with 0xff so a negative signed byte does not sign-extend into the high
        // bits; bytes 0x34, 0x12 give 0x1234.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // little-endian 32-bit value
    public static int readInt(byte[] data, int offset) {
        // The top byte shifted by 24 sets the sign bit, so values of 2^31 and above come back
        // negative.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    // adds amount to the 16-bit counter at offset in the save data, not going below zero
    public static int addStat(int offset, int amount) {
        int value;
        // The counter is clamped at zero: 30 plus -500 stores 0, not a negative wrapped into two
        // bytes.
        if ((value = readShort(saveData, offset) + amount) < 0) {
            value = 0;
        }
        // Written back little-endian to match readShort; values above 65535 lose their high bits.
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
        return value;
    }

    public final void applySpawnList() {
        for (int i = 0; i < entryCount; i++) {
            // Entries in spawnList are byte pairs read unsigned, so coordinates 128..255 are not
            // taken as negative.
            removeSavedChest(worldIndex, levelIndex, spawnList[i << 1] & 0xff, spawnList[(i << 1) + 1] & 0xff);
        }
    }

    public final int applyBonusCoins() {
        return addStat(4, coinCount);
    }

    private int applyBonusItems() {
        return addStat(6, gemCount);
    }

    private long findLevelRecord(int stage) {
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 12; col++) {
                long record;
                // The stage number sits in the 5 bits from bit 6 on; an empty cell (0) never
                // matches, and -1 means no record.
                if ((record = boardCells[row][col]) != 0L && extractBits(record, (byte) 6, (byte) 5) == stage) {
                    return record;
                }
            }
        }
        return -1L;
    }

    public final void advanceLevel() {
        long record = findLevelRecord(levelIndex);
        // The stage stays locked when a nonzero stage's record has a field of at most 1 in bits
        // 11..13, when no record exists, or when the next stage already has flag 2.
        if (levelIndex != 0 && extractBits(record, (byte) 11, (byte) 3) <= 1 || record < 0L
                || (getFlags(worldIndex, levelIndex + 1) & 2) != 0) {
            goalIndex = levelIndex;
            return;
        }
        goalIndex = levelIndex + 1;
        addFlags(worldIndex, goalIndex, (byte) 64);
        levelUnlocked = true;
    }

    private void resumeGame() {
        openLevelBoard();
    }

    // stores a spawn in the 8-entry ring buffer
    public final void addEffect(int x, int y, int type) {
        // Each slot takes two bytes of spawnPositions, x then y; slot 3 uses indices 6 and 7.
        int index = effectTail << 1;
        spawnPositions[index] = (byte) x;
        spawnPositions[index + 1] = (byte) y;
        spawnTypes[effectTail] = (byte) type;
        spawnTimers[effectTail] = 0;
        // Masking with 7 wraps the index after slot 7 back to 0, so the ninth spawn overwrites the
        // first.
        effectTail = effectTail + 1 & 7;
    }

    public final void loseLife() {
        livesLeft--;
        deathCount++;
        // The game continues while livesLeft stays at zero or above, so a start of 5 allows six
        // tries before screen 12.
        if (livesLeft >= 0) {
            restoreSnapshot();
            // Difficulty goes back to the value kept in the save data at each restart.
            heroEnergy = saveData[8];
            requestRedraw();
            flagsMask = 0;
            menuState = 0;
            direction = 0;
            requestedMove = 0;
            return;
        }
        screenState = 12;
    }

    public final void openDoor(int door) {
        // A negative door index means there is no door, so nothing is read from the door tables.
        if (door < 0) {
            return;
        }
        byte row = doorCellX[door];
        byte col = doorCellY[door];
        int type = cellTypes[row][col] & 0xff;
        int state;
        // Bits 8 and up of a cell hold its state; any bit in the state's high nibble means the
        // door already opened, so a repeat call changes nothing and plays no sound.
        if (((state = cellTypes[row][col] >> 8) & 0xf0) != 0) {
            return;
        }
        if (type != 7 || (state & 0xff00) >> 8 != door) {
            System.out.println("!!!!!!!!!!!!!! door missing");
        }
        // the low nibble counts the locks still closed
        int locks = state & 0xf;
        int newState;
        if (--locks == 0) {
            // With the last lock gone the closed count is zero and 0x10 is set in the high
            // nibble, which is the mark the early return above tests for.
            newState = state & ~0xf | 0x10;
            LevelLogic.spread(this, row, col - 1, 1, 0, 1);
            LevelLogic.spread(this, row, col - 1, -1, 0, 1);
            // The cell at col - 1 keeps its low type byte and gains 0x200 in its state, so its
            // type survives the write below.
            int above = cellTypes[row][col - 1] >> 8 | 0x200;
            cellTypes[row][col - 1] = above << 8 | cellTypes[row][col - 1] & 0xff;
            cellAges[row][col] = 16;
        } else {
            // Only the lock count changes here; a door with 3 locks goes to 2 and stays closed.
            newState = state & ~0xf | locks;
        }
        // The type byte is put back under the new state, so the cell's kind survives the update.
        cellTypes[row][col] = newState << 8 | type;
        playSound(8);
    }

 	   /**
 	    * Takes the first unit slot whose 4-bit state at bit 0 is zero and fills it with state 1,
 	    * direction (2 bits at 4), the amount twice (7 bits at 6 and at 27), and position (7 bits
 	    * each at 13 and 20). Returns -1 when all 15 slots are in use.
 	    */
 	   public final byte spawnUnit(byte amount, byte posX, byte posY, byte direction) {
 		   byte slot;
 		   // The empty loop body is intended: the loop only advances slot to the first free entry.
 		   for(slot = 0; slot < 15 && readUnitBits(slot, (byte)0, (byte)4) != 0; ++slot) {
 			   ;
 		   }
 		   if (slot < 15) {
 			   writeUnitBits(slot, (byte)1, (byte)0, (byte)4);
 			   writeUnitBits(slot, direction, (byte)4, (byte)2);
 			   writeUnitBits(slot, amount, (byte)6, (byte)7);
 			   // A second copy of the amount goes to bits 27..33. Bits 6..12 are the copy that
 			   // moveUnitStep later lowers.
 			   writeUnitBits(slot, amount, (byte)27, (byte)7);
 			   writeUnitBits(slot, posX, (byte)13, (byte)7);
 			   writeUnitBits(slot, posY, (byte)20, (byte)7);
 			   return slot;
 		   } else {
 			   return -1;
 		   }
 	   }
 	  public static int extractInt(int value, byte part, byte shift, byte width) {
 		  // Reads a width-bit field that starts at bit part * 9 + shift, so each part owns its own
 		  // 9-bit window. Precedence gives (value >>> (part*9+shift)) & mask. Example: part 1,
 		  // shift 3, width 4 reads bits 12..15.
 		  return value >>> part * 9 + shift & ~(-1 << width);
 	  }
 	   public final void setCellValue(int x, int y, byte part, byte value, byte shift, byte width) {
 		   int oldValue = extractInt(waterCells[x][y], part, shift, width);
 		   byte offset = (byte)(part * 9 + shift);
 		   // XOR with the old field's own bits clears exactly that field, so the OR below lands on
 		   // zeros. If value has bits above width, they spill into the next field; callers keep
 		   // value within width.
 		   waterCells[x][y] ^= oldValue << offset;
 		   waterCells[x][y] |= value << offset;
 		   // Marks this cell and the one below it with age 16, so y + 1 must also be in range of
 		   // cellAges.
 		   cellAges[x][y] = 16;
 		   cellAges[x][y + 1] = 16;
 	   }
 	   private static int readSlotBits(final int slot, final byte off, final byte sz) {
 	        // Slots are numbered 1..15, so slot 0 would index -1 and throw.
 	        return (int)(GameCanvas2.slotBits[slot - 1] >>> off & ~(-1L << sz));
 	    }

 	    public final void writeSlotBits(final int slot, final byte val, final byte off, final byte sz) {
 	        final long oldValue = readSlotBits(slot, off, sz);
 	        final long newValue = val;
 	        // Clears the field by XOR with its current content, then ORs in the new value. The new
 	        // value is not masked, so val must fit in sz bits, and a negative byte would set every
 	        // higher bit.
 	        GameCanvas2.slotBits[slot - 1] ^= oldValue << off;
 	        GameCanvas2.slotBits[slot - 1] |= newValue << off;
 	    }
 	   public static int readUnitBits(byte slot, byte shift, byte width) {
	     	 // The mask ~(-1L << width) keeps the low width bits. Example: width 7 gives 0x7F, so
	     	 // positions and amounts stay in 0..127.
	     	 return (int)(unitBits[slot] >>> shift & ~(-1L << width));
	 		
	 	}
	    private void writeUnitBits(final byte slot, byte value, final byte bitOffset, final byte bitWidth) {
	       
	    	final long fieldVal =  readUnitBits(slot, bitOffset, bitWidth);
	        GameCanvas2.unitBits[slot] ^= fieldVal << bitOffset;
	        // value is a byte that is widened to long before the shift, so a negative value sets
	        // bits above the field.
	        GameCanvas2.unitBits[slot] |= (long)value << bitOffset;
	      
	    }
 	   /**
 	    * Returns the first slot whose stored position matches, including freed slots. A cleared
 	    * slot reads as (0,0), so a query for (0,0) can match an empty slot.
 	    */
 	   private byte findUnitAt(int posX, int posY) {
 		   for(byte slot = 0; slot < 15; ++slot) {
 			   if (posX == readUnitBits(slot, (byte)13, (byte)7) && posY == readUnitBits(slot, (byte)20, (byte)7)) {
 				   return slot;
 			   }
 		   }
 		   return -1;
 	   }
 	   // Sets the state of the unit at the given cell; returns a tile code for states 1..3, else the unit's slot.
 	   private byte markUnitAt(int posX, int posY, byte state) {
 		   byte result;
 		   // The state is written before it is mapped to a tile code. Any state other than 1..3
 		   // returns the slot index instead.
 		   if ((result = findUnitAt(posX, posY)) >= 0) {
 			   writeUnitBits(result, state, (byte)0, (byte)4);
 			   switch (state) {
 			   case 1:
 				   result = 38;
 				   break;
 			   case 2:
 				   result = 39;
 				   break;
 			   case 3:
 				   result = 39;
 				   break;
 			   default:
 				   break;
 			   }
 			   return result;
 		   }
 		   return -1;
 	   }
 	   /**
 	    * Runs once per frame, and does nothing while waterFlowEnabled is false. flowPhase acts as the
 	    * phase: 1 moves on to 2, 2 updates each slot, 4 removes finished units and goes back to 2,
 	    * and 5 runs drainPoolInto. Other values do nothing.
 	    */
 	   public final void updateWaterFlow() {
 	        if (!this.waterFlowEnabled) {
 	            return;
 	        }
 	        // drainTick counts frames for the active unit. It advances only while both counters
 	        // are at 0 or above, and -1 stops it.
 	        if (this.drainTick >= 0 && this.fillTick >= 0) {
 	            ++this.drainTick;
 	            this.advanceUnit();
 	        }
 	        switch (this.flowPhase) {
 	            case 1: {
 	                 this.flowPhase = 2;
 	                break;
 	            }
 	            case 2: {
 	               for (byte slot = 1; slot <= 15; ++slot) {
 	                    // The state in bits 28..30 selects the per-slot action. States 1, 6 and 7
 	                    // decode, 2 moves, 3 clears, and 0, 4 and 5 are left alone.
 	                    switch (readSlotBits(slot, (byte)28, (byte)3)) {
 	                        case 1:
 	                        case 6:
 	                        case 7: {
 	                           moveFlowHead(slot);
 	                            break;
 	                        }
 	                        case 2: {
 	                            if (this.fillTick >= 0) {
 	                                ++this.fillTick;
 	                               moveUnitStep(slot);
 	                                break;
 	                            }
 	                            break;
 	                        }
 	                        case 3: {
 	                           clearSlot(slot);
 	                            break;
 	                        }
 	                    }
 	                }
 	                break;
 	            }
 	            case 4: {
 	               removeFinishedUnits();
 	                this.flowPhase = 2;
 	                break;
 	            }
 	            case 5: {
 	               drainPoolInto(openingX, openingY);
 	                break;
 	            }
 	        }
 	    }
 	   private static void clearSlot(final byte slot) {
 	        GameCanvas2.slotBits[slot - 1] = 0L;
 	    }
 	 
 	   /**
 	    * A unit in state 3 is freed. Its cell is then shifted one step by its direction (0 moves
 	    * down, 1 right, 2 left) before allocSlot is called. Direction 3 keeps the position.
 	    */
 	   private void removeFinishedUnits() {
 		   for(byte slot = 0; slot < 15; ++slot) {
 			   if (readUnitBits(slot, (byte)0, (byte)4) == 3) {
 				   int posX = readUnitBits(slot, (byte)13, (byte)7);
 				   int posY = readUnitBits(slot, (byte)20, (byte)7);
 				   int direction = readUnitBits(slot, (byte)4, (byte)2);
 				   unitBits[slot] = 0L;
 				   byte dir = 0;
 				   byte part = 0;
 				   switch(direction) {
 				   case 0:
 					   ++posY;
 					   break;
 				   case 1:
 					   ++posX;
 					   dir = 1;
 					   part = 2;
 					   break;
 				   case 2:
 					   --posX;
 					   dir = -1;
 					   part = 2;
 				   }

 				   // findUnitAt runs after this unit's bits were zeroed, so the freed slot can
 				   // match only when the shifted cell is (0,0).
 				   allocSlot(posX, posY, (byte)7, dir, part, findUnitAt(posX, posY));
 			   }
 		   }

 	   }
 	   private void advanceUnit() {
 	        int posX = readSlotBits(this.drainSlot, (byte)14, (byte)6);
 	        int posY = readSlotBits(this.drainSlot, (byte)20, (byte)6);
 	        // Bits 47..48 hold the phase. Phase 0 places the unit once, and phase 1 steps it every
 	        // length frames.
 	        final int phase = readSlotBits(this.drainSlot, (byte)47, (byte)2);
 	        switch (phase) {
 	            case 0: {
 	               writeSlotBits(this.drainSlot, (byte)1, (byte)47, (byte)2);
 	                final byte length = (byte)readSlotBits(this.drainSlot, (byte)49, (byte)5);
 	                final byte moveDir = (byte)readSlotBits(this.drainSlot, (byte)45, (byte)2);
 	                int steps = 0;
 	                if (moveDir == 0) {
 	                    // A cell is passable when its tile code is below 80 and is not 10, 34, 35
 	                    // or 37. The (byte) cast makes codes of 80 and above come out as >= 0
 	                    // after subtracting 80. The same test is repeated throughout.
 	                    if ((byte)(GameCanvas2.cellTiles[posX + 1][posY] - 80) >= 0 || GameCanvas2.cellTiles[posX + 1][posY] == 10 || GameCanvas2.cellTiles[posX + 1][posY] == 37 || GameCanvas2.cellTiles[posX + 1][posY] == 34 || GameCanvas2.cellTiles[posX + 1][posY] == 35) {
 	                        while (steps < length) {
 	                            ++steps;
 	                            if ((byte)(GameCanvas2.cellTiles[posX][posY] - 80) < 0 && GameCanvas2.cellTiles[posX][posY] != 10 && GameCanvas2.cellTiles[posX][posY] != 37 && GameCanvas2.cellTiles[posX][posY] != 34 && GameCanvas2.cellTiles[posX][posY] != 35) {
 	                                steps = length;
 	                                continue;
 	                            }
 	                            --posX;
 	                        }
 	                    }
 	                    else {
 	                        while ((byte)(GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                            ++posX;
 	                        }
 	                    }
 	                }
 	                else if (moveDir == 2) {
 	                    while (posX >= this.openingX && (byte)( GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	                else {
 	                    while (posX <= this.openingX && (byte)( GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	                if (this.drainDirection != 2 && posX <= this.openingX) {
 	                    while ((byte)(GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	               writeSlotBits(this.drainSlot, (byte)posX, (byte)14, (byte)6);
 	                byte size;
 	                // Measures the free run to the left of posX and stores it as the length,
 	                // starting at 1. The column left of the run must be blocked, or the index goes
 	                // out of range.
 	                for (size = 1; (byte)(GameCanvas2.cellTiles[posX - size][posY] - 80) < 0 && GameCanvas2.cellTiles[posX - size][posY] != 10 && GameCanvas2.cellTiles[posX - size][posY] != 37 && GameCanvas2.cellTiles[posX - size][posY] != 34 && GameCanvas2.cellTiles[posX - size][posY] != 35; ++size) {}
 	               writeSlotBits(this.drainSlot, size, (byte)49, (byte)5);
 	                break;
 	            }
 	            case 1: {
 	                if (posY == this.goalRow) {
 	                    this.drainTick = -1;
 	                    this.fillTick = -1;
 	                   clearSlot(this.drainSlot);
 	                    this.flowPhase = 4;
 	                    return;
 	                }
 	                final byte length = (byte)readSlotBits(this.drainSlot, (byte)49, (byte)5);
 	                // Moves only on frames that are a multiple of length, so longer pieces step
 	                // more slowly. A stored length of 0 would throw on the modulo.
 	                if (this.drainTick != 0 && this.drainTick % length == 0) {
 	                    this.drainTick = 0;
 	                    byte part = (byte)readSlotBits(this.drainSlot, (byte)26, (byte)2);
 	                    // part comes from a 2-bit field, so it is always at least 0 and this check
 	                    // always passes.
 	                    if (part >= 0) {
 	                        for (byte i = 0; i < length; ++i) {
 	                           clearCellBits(posX - i, posY, part);
 	                            byte nextPart = part;
 	                            int nextY = posY;
 	                            // The part order is 0, 1, 2, then part 0 of the next row down,
 	                            // which gives three sub-rows per cell.
 	                            if (++nextPart > 2) {
 	                                nextPart = 0;
 	                                ++nextY;
 	                            }
 	                            final int cellValue = extractInt(GameCanvas2.waterCells[posX - i][nextY], nextPart, (byte)3, (byte)4);
 	                            if (nextY == this.goalRow && part == 2) {
 	                                if (cellValue != 0 && cellValue != 3) {
 	                                   setCellValue(posX - i, nextY, nextPart, (byte)7, (byte)3, (byte)4);
 	                                }
 	                            }
 	                            else if (cellValue != 12 && cellValue != 9) {
 	                               setCellValue(posX - i, nextY, nextPart, (byte)7, (byte)3, (byte)4);
 	                            }
 	                        }
 	                        // After the last sub-row the unit goes down a row and starts again in
 	                        // phase 0 at part 0.
 	                        if (part == 2) {
 	                           writeSlotBits(this.drainSlot, (byte)0, (byte)47, (byte)2);
 	                           writeSlotBits(this.drainSlot, (byte)0, (byte)26, (byte)2);
 	                            ++posY;
 	                           writeSlotBits(this.drainSlot, (byte)posY, (byte)20, (byte)6);
 	                        }
 	                        else {
 	                            ++part;
 	                           writeSlotBits(this.drainSlot, part, (byte)26, (byte)2);
 	                        }
 	                        return;
 	                    }
 	                    break;
 	                }
 	                break;
 	            }
 	        }
 	    }
 	   private void moveUnitStep(final byte slot) {
 	        int posX = readSlotBits(slot, (byte)14, (byte)6);
 	        int posY = readSlotBits(slot, (byte)20, (byte)6);
 	        // The capacity is in bits 0..6 and the fill in bits 7..13, both from 0 to 127. The
 	        // unit index is in bits 54..56.
 	        final int capacity = readSlotBits(slot, (byte)0, (byte)7);
 	        final int filled = readSlotBits(slot, (byte)7, (byte)7);
 	        final int phase = readSlotBits(slot, (byte)47, (byte)2);
 	        final byte unit = (byte)readSlotBits(slot, (byte)54, (byte)3);
 	        final byte remaining = (byte)readUnitBits(unit, (byte)6, (byte)7);
 	        switch (phase) {
 	            case 0: {
 	               writeSlotBits(slot, (byte)1, (byte)47, (byte)2);
 	                --posY;
 	               writeSlotBits(slot, (byte)posY, (byte)20, (byte)6);
 	                if ((byte)(GameCanvas2.cellTiles[posX][posY] - 80) >= 0 || GameCanvas2.cellTiles[posX][posY] == 10 || GameCanvas2.cellTiles[posX][posY] == 37 || GameCanvas2.cellTiles[posX][posY] == 34 || GameCanvas2.cellTiles[posX][posY] == 35) {
 	                    while ((byte)(GameCanvas2.cellTiles[posX][posY] - 80) >= 0 || GameCanvas2.cellTiles[posX][posY] == 10 || GameCanvas2.cellTiles[posX][posY] == 37 || GameCanvas2.cellTiles[posX][posY] == 34 || GameCanvas2.cellTiles[posX][posY] == 35) {
 	                        --posX;
 	                    }
 	                }
 	                else {
 	                    while ((byte)(GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	               writeSlotBits(slot, (byte)posX, (byte)14, (byte)6);
 	                byte length;
 	                for (length = 1; (byte)(GameCanvas2.cellTiles[posX - length][posY] - 80) < 0 && GameCanvas2.cellTiles[posX - length][posY] != 10 && GameCanvas2.cellTiles[posX - length][posY] != 37 && GameCanvas2.cellTiles[posX - length][posY] != 34 && GameCanvas2.cellTiles[posX - length][posY] != 35; ++length) {}
 	               writeSlotBits(slot, length, (byte)49, (byte)5);
 	                // This is the amount left after filling length cells. Example: remaining 2
 	                // with length 5 gives overflow -3 and scaled 9, so lastFillPart is 9/5 = 1.
 	                // partial is 6, which is at most 7, so it rounds up and lastFillPart becomes 2.
 	                byte overflow = (byte)(remaining - length);
 	                int shortfall = 0;
 	                this.lastFillPart = 0;
 	                if (overflow < 0) {
 	                    int scaled = -overflow * 3;
 	                    int roundUp = 0;
 	                    if ((length + overflow) * 3 - length != 0) {
 	                        int partial = (length + overflow) * 3;
 	                        if (partial <= length * 3 / 2) {
 	                            roundUp = 1;
 	                        }
 	                    }
 	                    this.lastFillPart = (byte)(scaled / length);
 	                    this.lastFillPart += (byte)roundUp;
 	                    // A lastFillPart above 2 sets the one-shot flag in bit 57, and the case-1
 	                    // branch ends the slot at once.
 	                    if (this.lastFillPart > 2) {
 	                       writeSlotBits(slot, (byte)1, (byte)57, (byte)1);
 	                    }
 	                    shortfall = (byte)Math.abs(overflow);
 	                    overflow = 0;
 	                }
 	                int newFilled = filled + (length - shortfall);
 	                // Caps the fill at capacity and adds the excess back onto overflow. Example:
 	                // capacity 10, fill 8 and length 5 give diff -3, a fill of 10 and overflow +
 	                // 3.
 	                if (newFilled > capacity) {
 	                    final int diff = capacity - newFilled;
 	                    newFilled += diff;
 	                    overflow -= diff;
 	                }
 	               writeSlotBits(slot, (byte)newFilled, (byte)7, (byte)7);
 	               // overflow is at least 0 here and becomes the unit's new remaining amount.
 	               writeUnitBits(unit, overflow, (byte)6, (byte)7);
 	                break;
 	            }
 	            case 1: {
 	                final byte length = (byte)readSlotBits(slot, (byte)49, (byte)5);
 	                // fillTick is a frame counter like drainTick. A slot acts only every length
 	                // frames.
 	                if (this.fillTick != 0 && this.fillTick % length == 0) {
 	                    this.fillTick = 0;
 	                    final byte part = (byte)readSlotBits(slot, (byte)26, (byte)2);
 	                    final byte overflowFlag = (byte)readSlotBits(slot, (byte)57, (byte)1);
 	                    if (part >= 0) {
 	                        if (overflowFlag != 1) {
 	                            for (byte i = 0; i < length; ++i) {
 	                               setCellValue(posX - i, posY, part, (byte)7, (byte)3, (byte)4);
 	                               writeSlotBits(slot, part, (byte)43, (byte)2);
 	                               setCellValue(posX - i, posY, part, slot, (byte)0, (byte)3);
 	                            }
 	                            if (this.splitCount > 0) {
 	                                byte nextPart = part;
 	                                int nextY = posY;
 	                                if (++nextPart > 2) {
 	                                    nextPart = 0;
 	                                    ++nextY;
 	                                }
 	                                for (byte i = 0; i < length; ++i) {
 	                                    if ((byte)(GameCanvas2.cellTiles[posX - i][nextY] - 80) < 0 && GameCanvas2.cellTiles[posX - i][nextY] != 10 && GameCanvas2.cellTiles[posX - i][nextY] != 37 && GameCanvas2.cellTiles[posX - i][nextY] != 34 && GameCanvas2.cellTiles[posX - i][nextY] != 35) {
 	                                       setCellValue(posX - i, nextY, nextPart, (byte)8, (byte)3, (byte)4);
 	                                    }
 	                                }
 	                            }
 	                            ++this.splitCount;
 	                        }
 	                        // The slot finishes when the flag is set, or when it is full or empty
 	                        // and part has reached lastFillPart. State 3 clears it on the next tick,
 	                        // and state 5 is set when the unit is used up.
 	                        if (overflowFlag == 1 || (filled >= capacity || remaining == 0) && part == this.lastFillPart) {
 	                            if (overflowFlag == 1) {
 	                               writeSlotBits(slot, (byte)0, (byte)57, (byte)1);
 	                            }
 	                           writeSlotBits(slot, (byte)3, (byte)28, (byte)3);
 	                            if (remaining == 0) {
 	                               writeUnitBits(unit, (byte)3, (byte)0, (byte)4);
 	                               writeSlotBits(slot, (byte)5, (byte)28, (byte)3);
 	                                if (this.drainTick == -1) {
 	                                    this.fillTick = -1;
 	                                    this.flowPhase = 4;
 	                                }
 	                                return;
 	                            }
 	                        }
 	                        // Parts count down from 2 to 0 here, the reverse of advanceUnit. At
 	                        // part 0 it wraps back to 2 with the phase reset.
 	                        if (part == 0) {
 	                           writeSlotBits(slot, (byte)0, (byte)47, (byte)2);
 	                           writeSlotBits(slot, (byte)2, (byte)26, (byte)2);
 	                        }
 	                        else {
 	                            final byte previousPart = (byte)(part - 1);
 	                           writeSlotBits(slot, previousPart, (byte)26, (byte)2);
 	                        }
 	                    }
 	                    break;
 	                }
 	                break;
 	            }
 	        }
 	    }
 	   // Returns the direction moved, or -2 when the target cell is blocked.
 	   private byte tryMove(final byte slot, final int posX, final int posY, final byte currentDir, final byte part, byte direction, final boolean clear) {
 	        byte result = 0;
 	        if ((byte)(GameCanvas2.cellTiles[posX + direction][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + direction][posY] != 10 && GameCanvas2.cellTiles[posX + direction][posY] != 37 && GameCanvas2.cellTiles[posX + direction][posY] != 34 && GameCanvas2.cellTiles[posX + direction][posY] != 35) {
 	            result = direction;
 	            if (currentDir != direction) {
 	               // A negative step is stored as direction code 2, since the 2-bit field cannot
 	               // hold -1.
 	               writeSlotBits(slot, direction < 0 ? (byte)2 : direction, (byte)45, (byte)2);
 	            }
 	           writeSlotBits(slot, (byte)(posX + direction), (byte)31, (byte)6);
 	           setCellValue(posX + direction, posY, part, slot, (byte)0, (byte)3);
 	            if (clear) {
 	                clearCellBits(posX + direction, posY, part);
 	            }
 	            else {
 	                int sideValue = 0;
 	                int downValue = 0;
 	                final int state = readSlotBits(slot, (byte)28, (byte)3);
 	                if (direction > 0) {
 	                    if (state == 6 && this.openingX == posX + direction && this.openingY == posY) {
 	                        sideValue = 11;
 	                    }
 	                    else {
 	                        sideValue = 4;
 	                    }
 	                    downValue = 9;
 	                }
 	                else {
 	                    if (state == 6 && this.openingX == posX + direction && this.openingY == posY) {
 	                        sideValue = 14;
 	                    }
 	                    else {
 	                        sideValue = 5;
 	                    }
 	                    downValue = 12;
 	                }
 	                // Checks whether the cell below the new one is open.
 	                if ((byte)(GameCanvas2.cellTiles[posX + direction][posY + 1] - 80) < 0 && GameCanvas2.cellTiles[posX + direction][posY + 1] != 10 && GameCanvas2.cellTiles[posX + direction][posY + 1] != 37 && GameCanvas2.cellTiles[posX + direction][posY + 1] != 34 && GameCanvas2.cellTiles[posX + direction][posY + 1] != 35) {
 	                   setCellValue(posX + direction, posY, part, (byte)downValue, (byte)3, (byte)4);
 	                }
 	                else {
 	                   setCellValue(posX + direction, posY, part, (byte)sideValue, (byte)3, (byte)4);
 	                }
 	            }
 	        }
 	        else {
 	            result = -2;
 	        }
 	        return result;
 	    }
 	   private boolean hasFlag(final int unit) {
 	        // Tests bit 6 of the unit value. -1 means no unit.
 	        if (unit != -1 && getFieldByte(unit, (byte)6, (byte)1) == 1) {
 	            return true;
 	        }
 	        return false;
 	    }
 	   private static byte getFieldByte(final int value, final byte bitOffset, final byte bitWidth) {
	        // 16777215 is 0xFFFFFF, so the mask keeps the low bitWidth bits only while bitWidth is
	        // 24 or less. The result is narrowed to a byte.
	        return (byte)((value >>> bitOffset) & ~(16777215 << bitWidth));
	    }
 	   /**
 	    * Walks x by -step each pass. The row must end in a blocked cell or the loop runs off the
 	    * array.
 	    */
 	   private static boolean isPathClear(int x, int y, int step) {
 	        boolean clear = true;
 	        boolean searching = true;
 	        while (searching) {
 	            searching = true;
 	            x -= step;
 	            // When step is 0, x never changes, so this branch loops forever unless the
 	            // neighbour test fails.
 	            if (step == 0) {
 	                if ((byte)(GameCanvas2.cellTiles[x - 1][y] - 80) < 0 && GameCanvas2.cellTiles[x - 1][y] != 10 && GameCanvas2.cellTiles[x - 1][y] != 37
 	                        && GameCanvas2.cellTiles[x - 1][y] != 34 && (GameCanvas2.cellTiles[x - 1][y] != 35 || (byte)(GameCanvas2.cellTiles[x + 1][y] - 80) < 0)
 	                        && GameCanvas2.cellTiles[x + 1][y] != 10 && GameCanvas2.cellTiles[x + 1][y] != 37 && GameCanvas2.cellTiles[x + 1][y] != 34
 	                        && GameCanvas2.cellTiles[x + 1][y] != 35) {
 	                    continue;
 	                }
 	                clear = true;
 	                searching = false;
 	                continue;
 	            }
 	            if ((byte)(GameCanvas2.cellTiles[x][y + 1] - 80) < 0 && GameCanvas2.cellTiles[x][y + 1] != 10
	                    && GameCanvas2.cellTiles[x][y + 1] != 37
	                    && GameCanvas2.cellTiles[x][y + 1] != 34
	                    && GameCanvas2.cellTiles[x][y + 1] != 35) {
 	                searching = false;
 	            }
 	            if ((byte)(GameCanvas2.cellTiles[x][y] - 80) < 0
	                    && GameCanvas2.cellTiles[x][y] != 10
	                    && GameCanvas2.cellTiles[x][y] != 37
	                    && GameCanvas2.cellTiles[x][y] != 34
	                    && GameCanvas2.cellTiles[x][y] != 35) {
 	                if (!searching) {
 	                    return searching;
 	                }
 	                continue;
 	            }
 	            clear = searching;
 	            searching = false;
 	        }

 	        return clear;
 	    }

    // Board cell layout: bits 0-2 state, 3-5 kind, 6-10 type, 11-13 link count,
    // from bit 14 on one 4-bit column and one 4-bit row per link.

    private void drawCellInfo() {
        if (selRow == destRow && selCol == destCol) {
            long cell = boardCells[selRow][selCol];
            // Bits 6-10 hold the cell type, which indexes the per-phase progress entries.
            int cellType = extractBits(cell, (byte) 6, (byte) 5);
            int savedGems = getSavedGems(worldIndex, cellType);
            int gemTotal = getGemTotal(worldIndex, cellType);
            // The first number is capped at the second, so the box never shows a count above its
            // total, e.g. 7/5 becomes 5/5.
            if (savedGems > gemTotal) {
                savedGems = gemTotal;
            }
            // textBuffer is a shared scratch buffer; it is cleared before every use, so its
            // earlier text is never kept.
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(savedGems);
            textBuffer.append('/');
            textBuffer.append(gemTotal);
            sprites[41].measure(textBuffer.toString());

            // Box width is the text width plus 6 of padding plus 12 for the icon drawn at the
            // right edge.
            int boxW = SpriteSheet.measuredWidth + 6 + 12;
            // Screen x comes from selRow and screen y from selCol: cell (r, c) has its centre at
            // (16 + 12r + 6, 29 + 12c + 6).
            int cellCenterXForBox = 16 + selRow * 12 + 6;
            int cellCenterYForBox = 29 + selCol * 12 + 6;

            int startX = cellCenterXForBox - (boxW >> 1);
            int startY;
            // The box would sit 47 pixels above the cell centre; a result at or above y 63 is too
            // high, so it is pinned at 63.
            if ((startY = cellCenterYForBox - 16 - 31) <= 63) {
                // No room above the cell: place the box beside it
                startY = 63;
                // When beside the cell, it goes 20 pixels right, or 20 pixels left when it would
                // reach x 113.
                if ((startX = cellCenterXForBox + 20) + boxW >= 113) {
                    startX = cellCenterXForBox - boxW - 20;
                }
            }
            // Final clamp into the range 15..113; a box still too wide is pinned at x 67.
            if (startX <= 15) {
                startX = 15;
            }
            if (startX + boxW >= 113) {
                startX = 67;
            }

            drawFrame(screenGraphics, startX, startY, boxW, 16, 37042, 0);
            sprites[41].drawString(screenGraphics, textBuffer.toString(), startX + 2, startY + 2, 20);

            if (sprites[17] != null) {
                // The icon is drawn 2 pixels in from the box's right edge, inside the 12 pixels
                // reserved in boxW.
                sprites[17].draw(screenGraphics, 10, startX + boxW - 2 - 12, startY + 2 + 1, 0, 0, 0);
            }
        }
    }

    /**
     * Must run before a new path is recorded: it empties pathPoints and restarts the reveal and
     * blink counters.
     */
    private void resetPathReveal() {
        effectFrame = 0;
        pathPointCount = 0;
        revealedCount = 0;
        goalUnlocked = false;
        recordPath = true;
        unlockShown = false;
        revealDelay = 2;
        blinkDelay = 2;
        reversePath = false;
    }

    /**
     * Draws one frame of the reveal from the selected cell to the destination; returns true once
     * the path is fully shown and the effect animation has ended.
     */
    private boolean animatePathReveal() {
        boolean done = false;
        // pathPoints stores x and y in pairs, so the point count is half the stored length.
        int pointTotal = this.pathPointCount >> 1;
        // revealDelay counts 2, 1, 0, then goes below zero and reloads, so one more point appears
        // every few frames.
        if (this.revealDelay < 0) {
            this.revealDelay = 2;
        } else {
            --this.revealDelay;
        }

        // A destination of (0, 0) is read as unset and replaced by the current cell.
        if (this.destRow == 0 && this.destCol == 0) {
            this.destRow = this.selRow;
            this.destCol = this.selCol;
        }

        if (this.revealDelay == 0) {
            if (this.revealedCount == pointTotal) {
                done = true;
            } else {
                ++this.revealedCount;
                done = false;
            }
        }

        int fromKind = extractBits(boardCells[this.selRow][this.selCol], (byte) 3, (byte) 3);
        int toKind = extractBits(boardCells[this.destRow][this.destCol], (byte) 3, (byte) 3);
        int pathTile = 0;
        int kind;
        // If either end is kind 1, the whole path is drawn with the kind 1 tile.
        if (fromKind != 1 && toKind != 1) {
            kind = fromKind;
        } else {
            kind = 1;
        }

        switch (kind) {
            case 0:
                pathTile = 2;
                break;
            case 1:
                pathTile = 8;
                break;
            default:
                break;
        }

        int drawn = 0;
        // With reversePath set the points were stored goal-first, so they are walked from the last
        // point back to the first.
        int point = this.reversePath ? pointTotal - 1 : 0;
        int pointStep = this.reversePath ? -1 : 1;
        while (drawn < this.revealedCount) {
            int offset = point * 2;
            this.sprites[17].draw(this.screenGraphics, pathTile, this.pathPoints[offset], this.pathPoints[offset + 1], 0, 0, 0);
            ++drawn;
            point += pointStep;
        }

        int frame = 0;
        int inset = 0;
        switch (fromKind) {
            case 0:
                inset = 0;
                frame = 0;
                break;
            case 1:
                inset = 2;
                frame = 9;
                break;
            default:
                break;
        }

        // Kind 1 cells use a sprite that is 2 pixels inset inside the 12-pixel cell.
        int fromX = this.selRow * 12 + inset + 16;
        int fromY = this.selCol * 12 + inset + 29;
        this.sprites[17].draw(this.screenGraphics, frame, fromX, fromY, 0, 0, 0);
        int actorFrame = this.facingLeft ? 7 : 6;
        this.sprites[17].draw(this.screenGraphics, actorFrame, fromX + 6, fromY + 6, 0, 0, 0);

        // Once the whole path is shown, the target cell blinks
        boolean steady = true;
        // Blinking starts only after every recorded point has been drawn.
        if (drawn == pointTotal) {
            if (this.blinkDelay < 0) {
                this.blinkDelay = 2;
            } else {
                --this.blinkDelay;
            }

            if (this.blinkDelay == 0) {
                this.blinkDelay = 1;
                steady = false;
            }
        }

        if (!steady) {
            switch (toKind) {
                case 0:
                    inset = 0;
                    frame = 0;
                    break;
                case 1:
                    inset = 2;
                    frame = 9;
                    break;
                default:
                    break;
            }
        } else {
            switch (toKind) {
                case 0:
                    inset = 0;
                    frame = 1;
                    break;
                case 1:
                    inset = 2;
                    frame = 5;
                    break;
                default:
                    break;
            }
        }

        int toX = this.destRow * 12 + inset + 16;
        int toY = this.destCol * 12 + inset + 29;
        this.sprites[17].draw(this.screenGraphics, frame, toX, toY, 0, 0, 0);
        if (!steady) {
            // The effect ends after its last frame; effectFrame steps back so the final frame
            // stays shown on later calls.
            if (this.effectFrame == this.sprites[9].frameCount(0)) {
                --this.effectFrame;
                this.goalUnlocked = true;
                done = true;
            } else {
                done = false;
            }

            // dirty only skips the drawing; the frame counter still advances, so the
            // timing stays the same.
            if (!this.dirty) {
                this.sprites[9].draw(this.screenGraphics, this.effectFrame, toX, toY, 0, 0, 0);
            }

            ++this.effectFrame;
        }

        return done;
    }

    /**
     * Runs once per frame: animates the reveal first, and moves the actor only after the reveal is
     * done or not needed.
     */
    private void updateMoveTarget() {
        int startX = 16 + this.selRow * 12 + 6;
        int startY = 29 + this.selCol * 12 + 6;

        if (this.selRow == this.destRow && this.selCol == this.destCol) {
            if (this.showActor) {
                int frame = this.facingLeft ? 7 : 6;
                this.sprites[17].draw(this.screenGraphics, frame, startX, startY, 0, 0, 0);
            }
        } else {
            int endX = 16 + this.destRow * 12 + 6;
            int endY = 29 + this.destCol * 12 + 6;
            // The reveal is skipped when the level is already the goal, or when the next level has
            // flag 2 and is the goal.
            if ((getFlags(this.worldIndex, this.levelIndex + 1) & 2) != 0 && this.levelIndex + 1 == goalIndex || this.levelIndex == goalIndex) {
                this.unlockShown = true;
            }

            if (!this.unlockShown) {
                this.unlockShown = this.animatePathReveal();
                if (this.unlockShown) {
                    // The frame the reveal finishes returns early, so the actor's move starts on
                    // the next call.
                    this.menuDirty = true;
                    return;
                }
            } else if (this.drawLineStep(startX, startY, endX, endY)) {
                // On arrival the selection moves to the destination, which ends the move because
                // both pairs now match.
                this.selRow = this.destRow;
                this.selCol = this.destCol;
            }
        }
    }

    // Moves the actor one step along a Bresenham line; returns true on arrival
    private boolean drawLineStep(int startX, int startY, int endX, int endY) {
        // State persists across calls; firstLine is cleared here and set again on arrival, so one
        // call gives one 10-pixel step.
        if (this.firstLine) {
            this.firstLine = false;
            this.lineX = startX;
            this.lineY = startY;
            this.lineError = 0;
            this.lineDx = endX - startX;
            this.lineDy = endY - startY;
            this.lineErrorDecrement = 0;
            this.lineErrorIncrement = 0;
            this.lineStepX = 10;
            this.lineStepY = 10;
        }

        // Signs are folded into the step once; lineDx and lineDy stay non-negative for every later
        // call.
        if (this.lineDx < 0) {
            this.lineStepX = -10;
            this.lineDx = -this.lineDx;
        }

        if (this.lineDy < 0) {
            this.lineStepY = -10;
            this.lineDy = -this.lineDy;
        }

        this.facingLeft = this.lineStepX <= 0;
        int frame = this.facingLeft ? 7 : 6;
        int arrivalX;
        int arrivalY;
        // X is the major axis when the line is at least as wide as it is tall; the minor axis then
        // steps by 10 whenever the error passes lineDx.
        if (this.lineDy <= this.lineDx) {
            this.lineErrorDecrement = 2 * this.lineDx;
            this.lineErrorIncrement = 2 * this.lineDy;
            // A step can overshoot the end, so arrival is tested as reaching or passing endX in
            // the step direction, not as equality.
            if (this.lineStepX < 0 && this.lineX <= endX || this.lineStepX > 0 && this.lineX >= endX) {
                // On arrival the actor is drawn on the exact centre of the destination cell,
                // hiding any overshoot.
                arrivalX = 16 + this.destRow * 12 + 6;
                arrivalY = 29 + this.destCol * 12 + 6;
                this.sprites[17].draw(this.screenGraphics, frame, arrivalX, arrivalY, 0, 0, 0);
                this.firstLine = true;
                return true;
            }

            this.sprites[17].draw(this.screenGraphics, frame, this.lineX, this.lineY, 0, 0, 0);
            this.lineX += this.lineStepX;
            this.lineError += this.lineErrorIncrement;
            if (this.lineError > this.lineDx) {
                this.lineY += this.lineStepY;
                this.lineError -= this.lineErrorDecrement;
            }
        } else {
            this.lineErrorDecrement = 2 * this.lineDy;
            this.lineErrorIncrement = 2 * this.lineDx;
            if (this.lineStepY < 0 && this.lineY <= endY || this.lineStepY > 0 && this.lineY >= endY) {
                arrivalX = 16 + this.destRow * 12 + 6;
                arrivalY = 29 + this.destCol * 12 + 6;
                this.sprites[17].draw(this.screenGraphics, frame, arrivalX, arrivalY, 0, 0, 0);
                this.firstLine = true;
                return true;
            }

            this.sprites[17].draw(this.screenGraphics, frame, this.lineX, this.lineY, 0, 0, 0);
            this.lineY += this.lineStepY;
            this.lineError += this.lineErrorIncrement;
            if (this.lineError > this.lineDy) {
                this.lineX += this.lineStepX;
                this.lineError -= this.lineErrorDecrement;
            }
        }

        return false;
    }

    // Draws the dotted links from a cell to its not yet visited neighbours
    private void drawCellLinks(int col, int row, long cell, int tileType, int cellState) {
        int type = extractBits(cell, (byte) 6, (byte) 5);
        this.visitedMask |= 1 << type;
        int count = extractBits(cell, (byte) 11, (byte) 3);
        int entryBits = 14;

        for (int i = 0; i < count; ++i) {
            int startX = 16 + col * 12;
            int startY = 29 + row * 12;
            // Each link takes 8 bits: a 4-bit row index, then a 4-bit column index, starting at
            // bit 14.
            int entryType = extractBits(cell, (byte) entryBits, (byte) 4);
            entryBits += 4;
            int targetPacked = extractBits(cell, (byte) entryBits, (byte) 4);
            int targetRow = entryType;
            int targetCol = targetPacked;
            long packedCell = boardCells[targetRow][targetCol];
            int targetType = extractBits(packedCell, (byte) 6, (byte) 5);
            drawPath:
            if ((this.visitedMask & 1 << targetType) <= 0) {
                int endX = 16 + targetRow * 12;
                int endY = 29 + targetCol * 12;
                startX += 6;
                startY += 6;
                endX += 6;
                endY += 6;
                this.pathX = startX;
                this.pathY = startY;
                this.pathErr = 0;
                this.pathDx = endX - startX;
                this.pathDy = endY - startY;
                this.pathErrorDecrement = 0;
                this.pathErrorIncrement = 0;
                this.pathStep = 1;
                int stepX = 1;
                int stepY = 1;
                if (this.pathDx < 0) {
                    stepX = -1;
                    this.pathDx = -this.pathDx;
                }

                if (this.pathDy < 0) {
                    stepY = -1;
                    this.pathDy = -this.pathDy;
                }

                int pathTile = 0;
                int startTile = extractBits(packedCell, (byte) 0, (byte) 3);
                int endTile = extractBits(packedCell, (byte) 3, (byte) 3);
                // If this cell is kind 1, the link is drawn in the kind 1 style.
                if (tileType == 1) {
                    endTile = tileType;
                }

                // From a cell in state 1, links to kind 1 cells are skipped; the others are drawn
                // in the state 1 style.
                if (cellState == 1) {
                    if (endTile == 1) {
                        break drawPath;
                    }

                    startTile = cellState;
                }

                // While locked, the goal cell counts as state 1, so its links use the locked
                // tiles.
                if (!this.goalUnlocked && targetType == goalIndex) {
                    startTile = 1;
                }

                if (startTile == 0) {
                    switch (endTile) {
                        case 0:
                            pathTile = 2;
                            break;
                        case 1:
                            pathTile = 8;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (endTile) {
                        case 0:
                            pathTile = 3;
                            break;
                        case 1:
                            pathTile = 4;
                            break;
                        default:
                            break;
                    }
                }

                // Walks the line one pixel at a time and places a tile every 8th pixel, so tiles
                // are 8 pixels apart.
                if (this.pathDy <= this.pathDx) {
                    this.pathErrorDecrement = this.pathDx << 1;
                    this.pathErrorIncrement = this.pathDy << 1;

                    while (true) {
                        if (this.pathStep % 8 == 0) {
                            // The background image starts 6 pixels right and 42 pixels down from
                            // the screen, hence the offsets.
                            this.sprites[17].draw(backgroundGraphics, pathTile, this.pathX - 6, this.pathY - 42, 0, 0, 0);
                            if (this.recordPath) {
                                this.recordPathTile(type, targetType);
                            }
                        }

                        // Unlike drawLineStep, this loop steps one pixel, so it stops on exact
                        // equality with the end coordinate.
                        if (this.pathX == endX) {
                            break;
                        }

                        this.pathX += stepX;
                        this.pathErr += this.pathErrorIncrement;
                        if (this.pathErr > this.pathDx) {
                            this.pathY += stepY;
                            this.pathErr -= this.pathErrorDecrement;
                        }

                        ++this.pathStep;
                    }
                } else {
                    this.pathErrorDecrement = 2 * this.pathDy;
                    this.pathErrorIncrement = 2 * this.pathDx;

                    while (true) {
                        if (this.pathStep % 8 == 0) {
                            this.sprites[17].draw(backgroundGraphics, pathTile, this.pathX - 6, this.pathY - 42, 0, 0, 0);
                            if (this.recordPath) {
                                this.recordPathTile(type, targetType);
                            }
                        }

                        if (this.pathY == endY) {
                            break;
                        }

                        this.pathY += stepY;
                        this.pathErr += this.pathErrorIncrement;
                        if (this.pathErr > this.pathDy) {
                            this.pathX += stepX;
                            this.pathErr -= this.pathErrorDecrement;
                        }

                        ++this.pathStep;
                    }
                }
            }

            // Skips the column nibble so the next link is read from 8 bits further on.
            entryBits += 4;
        }
    }

    // Stores the current dot position when it lies on the link leading to the goal
    private void recordPathTile(int fromType, int toType) {
        // Without bridgeMode, the link between the player's cell and the goal is
        // recorded; otherwise the link from goalIndex - 1 to the goal.
        if (!this.bridgeMode) {
            long cell = boardCells[this.playerRow][this.playerCol];
            int startType = extractBits(cell, (byte) 6, (byte) 5);
            if (toType == goalIndex && fromType == startType || fromType == goalIndex && toType == startType) {
                if (fromType == goalIndex && toType == startType) {
                    // When drawn from the goal end, the points are stored in reverse order, and
                    // reversePath tells animatePathReveal to walk them back to front.
                    this.reversePath = true;
                }

                // pathPointCount is not checked against the array length; pathPoints must hold two
                // ints per recorded tile.
                this.pathPoints[this.pathPointCount++] = this.pathX;
                this.pathPoints[this.pathPointCount++] = this.pathY;
                return;
            }
        } else if (toType == goalIndex && fromType == goalIndex - 1 || fromType == goalIndex && toType == goalIndex - 1) {
            if (fromType == goalIndex && toType == goalIndex - 1) {
                this.reversePath = true;
            }

            this.pathPoints[this.pathPointCount++] = this.pathX;
            this.pathPoints[this.pathPointCount++] = this.pathY;
        }
    }

    private void drawBoard() {
        this.visitedMask = 0;
        // Same goal test as updateMoveTarget; here it also turns off recording, since no reveal
        // will run.
        if ((getFlags(this.worldIndex, this.levelIndex + 1) & 2) != 0 && this.levelIndex + 1 == goalIndex || this.levelIndex == goalIndex) {
            this.recordPath = false;
            this.goalUnlocked = true;
        }

        for (int col = 0; col < 12; ++col) {
            for (int row = 0; row < 12; ++row) {
                long cell = boardCells[col][row];
                boolean completed = false;
                if (cell != 0L) {
                    int tileType = extractBits(cell, (byte) 3, (byte) 3);
                    int cellType = extractBits(cell, (byte) 6, (byte) 5);
                    int cellState;
                    // Until unlocked, the goal cell is drawn as state 1, unless its type is 0.
                    if (!this.goalUnlocked && cellType == goalIndex && cellType != 0) {
                        cellState = 1;
                    } else {
                        cellState = extractBits(cell, (byte) 0, (byte) 3);
                    }

                    int objTile = -1;
                    int floorTile = -1;
                    int coverTile = -1;
                    if (cellState == 0) {
                        // A cell counts as completed when both progress entries for its type are
                        // equal; only then is the floor tile drawn.
                        completed = getSavedGems(this.worldIndex, cellType) == getGemTotal(this.worldIndex, cellType);
                        switch (tileType) {
                            case 0:
                                floorTile = 17;
                                coverTile = 0;
                                // Kind 0 cells with more than two links use a different object
                                // tile.
                                if (extractBits(cell, (byte) 11, (byte) 3) > 2) {
                                    objTile = 13;
                                } else {
                                    objTile = 0;
                                }
                                break;
                            case 1:
                                floorTile = 18;
                                coverTile = 2;
                                objTile = 9;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (tileType) {
                            case 0:
                                coverTile = 0;
                                objTile = 1;
                                break;
                            default:
                                break;
                        }
                    }

                    // Links are drawn before the cell sprites so the cell covers the ends of its
                    // lines.
                    this.drawCellLinks(col, row, cell, tileType, cellState);
                    if (coverTile != -1 && objTile != -1) {
                        if (completed && floorTile != -1) {
                            this.sprites[17].draw(backgroundGraphics, floorTile, col * 12 + coverTile + 16 - 6, row * 12 + coverTile + 29 - 42, 0, 0, 0);
                        }

                        this.sprites[17].draw(backgroundGraphics, objTile, col * 12 + coverTile + 16 - 6, row * 12 + coverTile + 29 - 42, 0, 0, 0);
                        int markerSprite = -1;
                        switch (this.worldIndex) {
                            case 0:
                                if (cellType == 8) {
                                    markerSprite = 47;
                                }
                                break;

                            case 1:
                                if (cellType == 9) {
                                    markerSprite = 48;
                                }
                                break;

                            case 2:
                                if (cellType == 10) {
                                    markerSprite = 49;
                                }
                                break;

                            default:
                                break;
                        }

                        if (markerSprite != -1) {
                            this.sprites[markerSprite].draw(backgroundGraphics, 0, col * 12 - 8 + 16 - 6 + 4, row * 12 - 8 + 29 - 42 + 4, 0, 0, 0);
                        }
                    }
                }
            }
        }

        // Recording stays on only for the first board draw after resetPathReveal, so later redraws
        // do not add duplicate points.
        this.recordPath = false;
    }

    private void drawStatusScreen() {
        this.screenGraphics.setClip(0, 0, 128, 160);
        int boardBgColor = 0;
        int accentColor = 0;
        int strokeColor = 0;
        int worldNameLabel = -1;
        int worldSprite = 0;
        switch (this.worldIndex) {
            case 0:
                boardBgColor = 939282;
                accentColor = 3111750;
                strokeColor = 8635434;
                worldSprite = 24;
                worldNameLabel = 28;
                break;
            case 1:
                boardBgColor = 869201;
                accentColor = 4022666;
                strokeColor = 5873874;
                worldSprite = 25;
                worldNameLabel = 29;
                break;
            case 2:
                boardBgColor = 5210510;
                accentColor = 3711421;
                strokeColor = 7469567;
                worldSprite = 26;
                worldNameLabel = 30;
                break;
            default:
                break;
        }

        this.screenGraphics.setColor(boardBgColor);
        this.screenGraphics.fillRect(0, 0, 128, 160);
        this.sprites[worldSprite].draw(this.screenGraphics, 0, 87, 0, 0, 0, 0);
        this.sprites[41].drawString(this.screenGraphics, this.labels[worldNameLabel], 8, 3, 20);

        // The background is cleared to the board colour before drawBoard paints onto it.
        backgroundGraphics = backgroundImage.getGraphics();
        backgroundGraphics.setColor(boardBgColor);
        backgroundGraphics.fillRect(0, 0, 119, 89);
        this.sprites[23].draw(backgroundGraphics, 0, 57, 18, 0, 0, 0);
        this.screenGraphics.setClip(0, 0, 128, 160);
        this.screenGraphics.setColor(accentColor);
        this.screenGraphics.fillRoundRect(1, 131, 125, 16, 8, 8);
        this.screenGraphics.setColor(strokeColor);
        this.screenGraphics.drawRoundRect(1, 131, 125, 16, 8, 8);
        GameLogic.drawHeader(this);
        GameLogic.drawFooter(this);
        this.sprites[41].drawString(this.screenGraphics, this.labels[96], 111, 157, 40);
        if (this.sprites[17] != null) {
            this.sprites[17].draw(this.screenGraphics, 12, 5, 135, 0, 0, 0);
            this.sprites[17].draw(this.screenGraphics, 10, 82, 135, 0, 0, 0);
            this.sprites[17].draw(this.screenGraphics, 11, 38, 135, 0, 0, 0);
        }

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(this.livesLeft);
        this.sprites[41].drawString(this.screenGraphics, textBuffer.toString(), 21, 134, 20);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(readShort(saveData, 4));
        this.sprites[41].drawString(this.screenGraphics, textBuffer.toString(), 51, 134, 20);
        textBuffer.delete(0, textBuffer.length());
        int gemsCollected = readShort(saveData, 6);
        // Byte 0 of saveData is the cap; a count at or above it is shown over itself, e.g. 12 with
        // cap 10 shows 12/12.
        byte gemTotal = saveData[0];
        if (gemsCollected >= gemTotal) {
            textBuffer.append(gemsCollected).append("/").append(gemsCollected);
        } else {
            textBuffer.append(gemsCollected).append("/").append(gemTotal);
        }

        this.sprites[41].drawString(this.screenGraphics, textBuffer.toString(), 95, 134, 20);
        // Cleared so the full status screen is not redrawn every frame.
        this.needsFullRedraw = false;
    }

    private void drawTitleBar() {
        int fillColor = 0;
        int borderColor = 0;
        switch (this.worldIndex) {
            case 0:
                fillColor = 3111750;
                borderColor = 8635434;
                break;
            case 1:
                fillColor = 4022666;
                borderColor = 5873874;
                break;
            case 2:
                fillColor = 3711421;
                borderColor = 7469567;
                break;
            default:
                break;
        }

        this.screenGraphics.setColor(fillColor);
        this.screenGraphics.fillRoundRect(1, 22, 125, 19, 8, 8);
        this.screenGraphics.setColor(borderColor);
        this.screenGraphics.drawRoundRect(1, 22, 125, 19, 8, 8);
    }

    private void handleBoardInput() {
        // Input is read only while the actor is standing still, when selection equals destination.
        if (this.selRow == this.destRow && this.selCol == this.destCol) {
            int direction = 0;
            if (isKeyHeld(4097)) {
                direction = 2;
            } else if (isKeyHeld(262146)) {
                direction = 3;
            } else if (isKeyHeld(16388)) {
                direction = -1;
            } else if (isKeyHeld(65544)) {
                direction = 1;
            } else {
                if (isKeyHeld(32944)) {
                    if (System.currentTimeMillis() - this.lastActionMillis < 2000L) {
                        return;
                    }

                    long curCell = boardCells[this.selRow][this.selCol];
                    int cellType = extractBits(curCell, (byte) 6, (byte) 5);
                    // The level is entered from the type of the selected cell; pressedKeys is
                    // cleared so the key does not act again.
                    GameLogic.releaseLevelResources(this);
                    this.releaseBoard();
                    System.gc();
                    this.levelIndex = cellType;
                    this.startLevelLoad();
                    pressedKeys = 0;
                    return;
                }

                if (isKeyHeld(64)) {
                    this.menuOpen = true;
                    this.enterDone = true;
                    this.menuUnloadPending = true;
                    this.stepIndex = 0;
                    screenState = 28;
                    pressedKeys = 0;
                    return;
                }
            }

            // The keys are used up before the search, so one press gives at most one move.
            pressedKeys = 0;
            int selRow = this.selRow;
            int selCol = this.selCol;
            long cell = boardCells[selRow][selCol];
            int linkCount = extractBits(cell, (byte) 11, (byte) 3);
            int bitIndex = 14;
            int firstMatch = -1;
            int secondMatch = -1;
            int linkIndex = 0;

            int row;
            int col;
            long neighborCell;
            int neighborState;
            // Collect up to two open neighbours lying in the pressed direction
            while (linkIndex < linkCount) {
                row = extractBits(cell, (byte) bitIndex, (byte) 4);
                bitIndex += 4;
                col = extractBits(cell, (byte) bitIndex, (byte) 4);
                neighborCell = boardCells[row][col];
                neighborState = extractBits(neighborCell, (byte) 0, (byte) 3);
                // Neighbours in state 1 are never chosen as targets.
                if (neighborState != 1) {
                    switch (direction) {
                        case -1:
                            if (row < selRow) {
                                if (firstMatch >= 0) {
                                    secondMatch = linkIndex;
                                } else {
                                    firstMatch = linkIndex;
                                }
                            }
                            break;

                        case 1:
                            if (row > selRow) {
                                if (firstMatch >= 0) {
                                    secondMatch = linkIndex;
                                } else {
                                    firstMatch = linkIndex;
                                }
                            }
                            break;

                        case 2:
                            if (col < selCol) {
                                if (firstMatch >= 0) {
                                    secondMatch = linkIndex;
                                } else {
                                    firstMatch = linkIndex;
                                }
                            }
                            break;

                        case 3:
                            if (col > selCol) {
                                if (firstMatch >= 0) {
                                    secondMatch = linkIndex;
                                } else {
                                    firstMatch = linkIndex;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                ++linkIndex;
                bitIndex += 4;
            }

            if (firstMatch != -1) {
                linkIndex = -1;
                if (secondMatch != -1) {
                    // Link k starts at bit 14 + 8k: its row nibble, then its column nibble.
                    bitIndex = 14 + firstMatch * 2 * 4;
                    int firstX = extractBits(cell, (byte) bitIndex, (byte) 4);
                    bitIndex += 4;
                    int firstY = extractBits(cell, (byte) bitIndex, (byte) 4);
                    bitIndex = 14 + secondMatch * 2 * 4;
                    int secondX = extractBits(cell, (byte) bitIndex, (byte) 4);
                    bitIndex += 4;
                    int secondY = extractBits(cell, (byte) bitIndex, (byte) 4);
                    switch (direction) {
                        case -1:
                        case 1:
                            // For a vertical press, a neighbour in the same column wins; if
                            // neither is, the second one wins unless the first is farther away.
                            if (selCol == firstY) {
                                linkIndex = firstMatch;
                            } else if (selCol == secondY) {
                                linkIndex = secondMatch;
                            } else if (Math.abs(selRow - firstX) > Math.abs(selRow - secondX)) {
                                linkIndex = firstMatch;
                            } else {
                                linkIndex = secondMatch;
                            }
                            break;

                        case 2:
                        case 3:
                            // For a horizontal press, a neighbour in the same row wins; otherwise
                            // the second wins when it is in the same row or has the larger row.
                            if (selRow == firstX) {
                                linkIndex = firstMatch;
                            } else if (selRow == secondX || firstX <= secondX) {
                                linkIndex = secondMatch;
                            } else {
                                linkIndex = firstMatch;
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    linkIndex = firstMatch;
                }

                if (linkIndex != -1) {
                    bitIndex = 14 + linkIndex * 2 * 4;
                    row = extractBits(cell, (byte) bitIndex, (byte) 4);
                    bitIndex += 4;
                    col = extractBits(cell, (byte) bitIndex, (byte) 4);
                    neighborCell = boardCells[row][col];
                    neighborState = extractBits(neighborCell, (byte) 0, (byte) 3);
                    // Only state 0 neighbours become the destination; setting it starts the move
                    // on the next frame.
                    if (neighborState == 0) {
                        this.destRow = row;
                        this.destCol = col;
                        this.showActor = true;
                    }
                }
            }
        }
    }

  private void loadBoardStep(int step) {
    try {
      switch (step) {
        case 0:
          if (this.menuUnloadPending == true)
            GameLogic.unloadResources(this);
          break;

        case 1:
          if (this.dirty == true)
            saveGame();
          break;

        case 2:
          if (this.enterDone == true)
            loadSecondAssets();
          break;

        case 3:
          if (this.menuOpen == true)
            loadExtraGraphics();
          break;

        // Step 4 rebuilds the 12x12 cell grid; an unknown worldIndex leaves the path empty and the
        // resource open fails.
        case 4:
          sprites[41].palette = 0;
          textBuffer.delete(0, textBuffer.length());
          switch (this.worldIndex) {
            default:
              break;

            case 0:
              textBuffer.append("/map_angkor.out");
              break;

            case 1:
              textBuffer.append("/map_scotland.out");
              break;

            case 2:
              textBuffer.append("/map_tibet.out");
              break;
          }
          boardCells = new long[12][12];
          pathPoints = new int[20];
          loadMap(textBuffer.toString());
          break;

        case 5:
          sprites[17] = loadSpriteSheetAt("/ms.f", 0);
          sprites[23] = loadSpriteSheetAt("/ms.f", 1);
          break;

        case 6:
          switch (this.worldIndex) {
            default:
              break;

            case 0:
              sprites[24] = loadSpriteSheetAt("/ms.f", 2);
              break;

            case 1:
              sprites[25] = loadSpriteSheetAt("/ms.f", 3);
              break;

            case 2:
              sprites[26] = loadSpriteSheetAt("/ms.f", 4);
              break;
          }
          break;

        case 7:
          if (sprites[49] == null)
            sprites[49] = loadSpriteSheetAt("/mmv.f", 1);
          // Half sizes of frame 0 are kept for centring; e.g. a 20x14 frame gives 10 and 7.
          spriteHalfWidth = frameWidth(sprites[49], 0) >> 1;
          spriteHalfHeight = frameHeight(sprites[49], 0) >> 1;
          break;

        case 8:
          if (sprites[48] == null)
            sprites[48] = loadSpriteSheetAt("/mmv.f", 2);
          break;

        case 9:
          if (sprites[47] == null)
            sprites[47] = loadSpriteSheetAt("/mmv.f", 3);
          break;

        case 10:
          if (this.pathRevealPending == true)
            resetPathReveal();
          break;

        // The last step marks loading done by moving to state 15; steps 11-13 do nothing.
        case 14:
          if (this.noHint == true)
            noHint = false;
          refreshMapCells();
          screenState = 15;
          break;
      }
    } catch (Exception exception) {
      return;
    }
  }

  // Map file: 2-byte little-endian data size, 1-byte cell count, then per cell
  // x, y, type, node id, link count and two bytes per link, packed into boardCells.
  private void loadMap(String fileName) throws IOException {
    InputStream inputstream = getClass().getResourceAsStream(fileName);
    // Size is two bytes, low byte first; e.g. bytes 0x10, 0x02 give 16 + 2*256 = 784 bytes of cell
    // data.
    int size = ((byte) inputstream.read() & 0xff) + ((byte) inputstream.read() & 0xff) * 256;
    int count = inputstream.read();
    mapData = new byte[size];
    // A single read may return fewer bytes than requested; the loop below assumes the whole block
    // arrived.
    inputstream.read(mapData);
    inputstream.close();
    int pos = 0;
    for (int cellIndex = 0; cellIndex < count; cellIndex++) {
      byte cellX = mapData[pos++];
      byte cellY = mapData[pos++];
      byte nodeKind = mapData[pos++];
      byte nodeId = mapData[pos++];
      if (nodeKind == 1 && nodeId < this.minTypeOneNodeId)
        this.minTypeOneNodeId = nodeId;
      byte linkCount = mapData[pos++];
      // Bits 0-2 start as 1 (node available); refreshMapCells later rewrites them from the node
      // flags.
      setCellBits(cellX, cellY, 1, (byte)0, (byte)3);
      setCellBits(cellX, cellY, nodeKind, (byte)3, (byte)3);
      // Node id takes 5 bits from bit 6, so ids above 31 do not fit; refreshMapCells reads the
      // same field back.
      setCellBits(cellX, cellY, nodeId, (byte)6, (byte)5);
      setCellBits(cellX, cellY, linkCount, (byte)11, (byte)3);
      byte bitOffset = 14;
      // Each link adds two 4-bit fields from bit 14 on, so link n sits at bits 14+8n and 18+8n;
      // six links reach bit 62 of the long.
      for (int link = 0; link < linkCount; link++) {
        setCellBits(cellX, cellY, mapData[pos++], bitOffset, (byte)4);
        bitOffset += 4;
        setCellBits(cellX, cellY, mapData[pos++], bitOffset, (byte)4);
        bitOffset += 4;
      }

    }
    // The raw bytes are only needed while decoding; everything lives in boardCells afterwards.
    mapData = null;
    System.gc();
  }

  private void refreshMapCells() {
    this.selRow = -1;
    // When a saved map is being restored, the restored selection is kept instead of jumping back
    // to the home node.
    if (this.pathRevealPending == false)
      this.levelIndex = goalIndex;
    this.pathRevealPending = false;
    for (int row = 0; row < 12; row++) {
      for (int col = 0; col < 12; col++) {
        if (boardCells[row][col] != 0L) {
          int nodeId = extractBits(boardCells[row][col], (byte)6, (byte)5);
          boolean unlocked;
          if ((getFlags(this.worldIndex, nodeId) & 0x40) != 0)
            unlocked = true;
          else
            unlocked = false;
          // Cells whose node has flag 0x40 set, or whose id is 0, get state 0 in the low three
          // bits; all other occupied cells get state 1.
          if (unlocked || nodeId == 0)
            setCellBits(row, col, 0, (byte)0, (byte)3);
          else
            setCellBits(row, col, 1, (byte)0, (byte)3);
          // selRow stays -1 when no cell holds the selected node, which is how callers can
          // tell nothing matched.
          if (nodeId == this.levelIndex) {
            this.selRow = row;
            this.selCol = col;
          }
          if (nodeId == goalIndex) {
            this.destRow = row;
            this.destCol = col;
          }
          this.facingLeft = false;
        }
      }

    }

  }

  private void initShop() {
    sprites[17] = loadSpriteSheetAt("/ms.f", 0);
    updateShopInfo();
  }



  public static final void drawFrame(Graphics g, int x, int y, int w, int h, int bgColour, int type) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip(x, y, w, h);
    g.setColor(bgColour);
    g.fillRect(x, y, w, h);
    // Side pieces are drawn 2 pixels outside the box, so the clip is widened by 2 on each side to
    // keep them.
    g.setClip(x - 2, y, w + 4, h);
    for (int i = y; i < y + h; i += 8) {
      // Edge tiles are repeated every 8 pixels; a frame height that is not a multiple of 8 lets
      // the last tile run past, which the clip trims.
      g.drawImage(frameBorderImages[type][7], x, i, 16 | 8);
      g.drawImage(frameBorderImages[type][5], x + w, i, 4 | 16);
    }

    g.setClip(x, y - 2, w, h + 4);
    for (int j = x; j < x + w; j += 8) {
      g.drawImage(frameBorderImages[type][4], j, y, 1 | 32);
      g.drawImage(frameBorderImages[type][6], j, y + h, 1 | 16);
    }

    // Corners go last so they overlap the ends of the edge strips.
    g.setClip(x - 2, y - 2, w + 4, h + 4);
    g.drawImage(frameBorderImages[type][0], x, y, 8 | 32);
    g.drawImage(frameBorderImages[type][1], x + w, y, 4 | 32);
    g.drawImage(frameBorderImages[type][2], x, y + h, 16 | 8);
    g.drawImage(frameBorderImages[type][3], x + w, y + h, 4 | 16);
    // The caller's clip is restored so the frame leaves no clip change behind.
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public static final void drawTitledFrame(Graphics g, int x, int y, int w, int h, int bgColour, int type, int titleW, int titleH) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    drawFrame(g, x, y, w, h, bgColour, type);
    // The title box sits 10 pixels in from the left and just above the main frame, 2 pixels above
    // its top edge.
    drawFrame(g, x + 10, y - 2 - titleH, titleW, titleH, bgColour, type);
    g.setClip(x + 10 - 2, y - 2, titleW + 4, 3);
    g.setColor(bgColour);
    // The 3-pixel strip joins the title box to the main frame by blanking the border between them.
    g.fillRect(x + 10 - 2, y - 2, titleW + 4, 3);
    g.drawImage(frameBorderImages[type][3], x + 10, y - 2, 16 | 8);
    g.drawImage(frameBorderImages[type][2], x + 10 + titleW, y - 2, 4 | 16);
    g.setClip(clipX, clipY, clipW, clipH);
  }


  // Top Y of the first menu row
  private static final int MENU_TOP = 30;
  private void drawShop() {
    // Nothing is drawn when the highlighted row is unchanged and no full redraw was requested.
    if (this.shopCursor == lastMenuIndex && menuDirty == false) return;
    // --- full redraw needed ---
    if (this.shopCursor != lastMenuIndex)
        menuDirty = true;
    screenGraphics.setClip(0, 0, 128, 160);
    if (menuDirty) {
        drawBackground(screenGraphics, true);

        // header bar (y=0..11)
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 12);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 12, 128, 12);

        measureLabel(sprites[41], labels[72], 0);
        sprites[41].drawString(screenGraphics, labels[72], 64, 2, 1 | 16);

        drawFrame(screenGraphics, 3, 23, 122, 66, 0x41340D, 0);

        if (shopPrice != -1) {
            sprites[41].drawString(screenGraphics, shopMessage, 64, 125, 1 | 16);
        }

        measureLabel(sprites[41], statusText, 0);
        sprites[41].drawString(screenGraphics, statusText, 64, 136, 1 | 16);

        GameLogic.drawHeader(this);
        GameLogic.drawFooter(this);

        menuDirty = false;
    }
    if (this.shopCursor != lastMenuIndex) {
        screenGraphics.setColor(0x41340D);
        // Erases the old cursor by painting the frame colour over it; on the first draw
        // lastMenuIndex is -1, so the current row is used.
        screenGraphics.fillRect(20, MENU_TOP + (lastMenuIndex >= 0 ? lastMenuIndex : this.shopCursor) * 12 + 2, 7, 9);
    }
    // Rows are 12 pixels apart from y 30; row 2 puts the cursor at 30 + 24 + 2 = 56.
    sprites[17].draw(screenGraphics, 14, 5, MENU_TOP + this.shopCursor * 12 + 2, 0, 0, 0);

    drawFrame(screenGraphics, 3, 97, 122, 24, 0x41340D, 0);

    if (shopPrice != -1) {
        String priceLine = labels[74] + " " + priceText.toString() + " " + labels[109];
        sprites[41].lineSpacing = 0;
        sprites[41].drawString(screenGraphics, priceLine, 13, 109, 0);
    } else {
        sprites[41].drawString(screenGraphics, shopMessage, 64, 109, 1);
    }

    for (int item = 0; item < 4; item++) {
        int rowY = MENU_TOP + 12 * item;
        sprites[46].draw(screenGraphics, item, 12, rowY, 0, 0, 0);
        sprites[41].drawString(screenGraphics, labels[85 + item], 28, rowY, 0);
    }

    Image images[] = sprites[0].moduleImages[0];
    int capWidth = images[11].getWidth();
    int tileWidth = images[15].getWidth();
    int barX = capWidth;
    screenGraphics.drawImage(images[11], 44, 98, 0);
    // The bar is a left cap, eight middle tiles (four of type 15 then four of type 13) and a right
    // cap.
    for (int tile = 0; tile < 8; tile++) {
        int tileType;
        if (tile >= 4)
            tileType = 13;
        else
            tileType = 15;
        screenGraphics.drawImage(images[tileType], 44 + barX, 98, 0);
        barX += tileWidth;
    }

    int cursor = this.shopCursor;
    int halfBarWidth = tileWidth * 4;
    int fillX = barX - halfBarWidth;
    // Starts over the fifth tile and fills shopCursor + 1 tiles, so with shopCursor 0 one tile is filled.
    for (int filled = 0; filled <= cursor; filled++) {
        screenGraphics.drawImage(images[15], 44 + fillX, 98, 0);
        fillX += tileWidth;
    }

    screenGraphics.drawImage(images[17], 44 + barX, 98, 0);

    if (this.shopCursor != lastMenuIndex) {
        lastMenuIndex = this.shopCursor;
    }
  }

  private static void setTableEntry(int tableIdx, int key, short value) {
    // Tables hold key, value pairs side by side; an absent key changes nothing.
    for (int index = 0; index < menuTables[tableIdx].length; index += 2) {
      if (key == menuTables[tableIdx][index]) {
        menuTables[tableIdx][index + 1] = value;
        return;
      }
    }
  }

  public final void playSound(int sound) {
    this.soundPlayer.play(sound);
  }

  private void updateCredits() {
    switch (creditsPhase) {
      case 0:
        creditsOffset = 0;
        creditsStartIndex = 0;
        creditsPhase = 1;
        return;

      case 1: {
        creditsText = readResource("/cr.f", 0);
        int pos = 0;
        // turn each "\n" escape (92, 110) into a line break and a space
        while (pos < creditsText.length) {
          // Reading creditsText[pos + 1] assumes a backslash is never the last byte.
          if (creditsText[pos] == 92 && creditsText[pos + 1] == 110) {
            creditsText[pos++] = 10;
            creditsText[pos++] = 32;
            continue;
          }
          pos++;
        }
        int textPos;
        // The text must contain a '$'; without one the scan runs past the end of the array.
        for (textPos = 0; creditsText[textPos] != 36; textPos++) {}
        // overwrite from the '$' marker on with the MIDlet's bytes
        int insertPos = 0;
        // The inserted bytes overwrite in place and must fit before the end of the credits array.
        while (insertPos < GloftDIRU.creditsInsert.length) {
          creditsText[textPos] = GloftDIRU.creditsInsert[insertPos];
          insertPos++;
          textPos++;
        }
        creditsPhase = 2;
        return;
      }

      case 2: {
        if (isKeyHeld(4097)) {
          // Holding this key scrolls back 3 per frame but not below 120; under 120 it still
          // advances by 1.
          if (creditsOffset >= 120) {
            creditsOffset -= 3;
            if (creditsOffset < 120)
                creditsOffset = 120;
          } else {
            creditsOffset++;
          }
        } else if (isKeyHeld(262146)) {
          creditsOffset += 3;
        } else if ((creditsMode == false && isKeyHeld(64)) || (creditsMode == true && isKeyHeld(32))) {
          if (this.continueAfterCredits == true) {
                if (!creditsMode) {
                    stepIndex = 0;
                    loadTotal = 29;
                    screenState = 9;
                } else {
                    pressedKeys = 0;
                    checkTrialFlag();
                    loadMenuScreen();
                    loadTotal = 29;
                    stepIndex = 0;
                    screenState = 10;
                }
                this.continueAfterCredits = false;
          } else {
                creditsPhase = 3;
          }
        } else {
          creditsOffset++;
        }
        int lineY = -creditsOffset;
        int textPos;
        // Skips every line lying 180 or more pixels above the view; lines are 15 pixels tall.
        for (textPos = 0; textPos < creditsText.length && lineY <= -180; textPos++) {
          if (creditsText[textPos] == '\n')
            lineY += 15;
        }

        creditsStartIndex = textPos;
        // Once every line has scrolled off, the credits start over from the top.
        if (creditsStartIndex >= creditsText.length) {
          creditsStartIndex = 0;
          creditsOffset = 0;
          return;
        }
        break;
      }

      case 3:
        creditsText = null;
        System.gc();
        screenState = 4;
        // Step is reset to 2 so a later visit shows the credits without reloading the cleared
        // text.
        creditsPhase = 2;
        setMenu(0);
        playSound(19);
        break;

      default:
        break;
    }

  }

  private void drawCredits() {
    if (creditsPhase != 2)
        return;
    Graphics graphics = screenGraphics;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 160);
    int lineY = -15;
    int pos = creditsStartIndex;
    int lineStart = creditsStartIndex;
    int scrollY;
    // Before the text reaches the top, it starts lower on screen; afterwards only the partial-line
    // offset in 0..14 is kept.
    if (creditsOffset >= 180)
        scrollY = -(creditsOffset % 15);
    else
        scrollY = 180 - creditsOffset - 15;
    for (; pos < creditsText.length && lineY < 180; pos++) {
        if (creditsText[pos] == '\n') {
            sprites[41].palette = 0;
            drawTextBytes(graphics, creditsText, sprites[41], lineStart, pos - lineStart, lineY + scrollY, null, 0, 122);
            lineY += 15;
            lineStart = pos + 1;
        }
    }

    int bandY = 0;
    // Draws black bands of 6 down to 1 pixels with 1-pixel gaps at top and bottom, fading the
    // scroll edges.
    for (int bandHeight = 6; bandHeight > 0; bandHeight--) {
        graphics.setColor(0);
        graphics.fillRect(0, bandY, 128, bandHeight);
        graphics.fillRect(0, 160 - bandY - bandHeight, 128, bandHeight);
        bandY += bandHeight + 1;
    }

    if (creditsMode == true)
        GameLogic.drawFooter(this);
    else
        GameLogic.drawHeader(this);

  }

  private void updateMessageTimer() {
    if (messageTimer > 0) {
        // Counts down by real elapsed milliseconds rather than frames, so the message lasts the
        // same time at any frame rate.
        messageTimer = (int) (messageTimer - (System.currentTimeMillis() - messageStart));
        messageStart = System.currentTimeMillis();
        if (messageTimer <= 0)
            clearMessage(true);
    }
  }

  public final void showMessage(String text, int x, int y, int durationMillis, int bgColour, int frameType) {
    messageStart = System.currentTimeMillis();
    messageTimer = durationMillis;
    messageX = x;
    messageY = y;
    messageBody = wrapText(text, 108);
    messageBgColor = bgColour;
    messageFrameType = frameType;
  }

  private void clearMessage(boolean redraw) {
    messageTimer = 0;
    if (redraw)
        menuDirty = true;
  }

  private static boolean isMessageShowing() {
    if (messageTimer > 0)
        return true;
    return false;
  }

  private void drawMessage() {
    SpriteSheet sf = sprites[41];
    if (messageTimer <= 0)
        return;
    int savedLineHeight = sf.lineSpacing;
    sf.lineSpacing = 3;
    sf.measure(messageBody);
    int textHeight = SpriteSheet.measuredHeight;
    int textWidth = SpriteSheet.measuredWidth;
    // -1 means centre; e.g. a 60-pixel-wide text gets x = (128 - 60) / 2 = 34.
    if (messageX == -1)
        messageX = 128 - textWidth >> 1;
    if (messageY == -1)
        messageY = 160 - textHeight >> 1;
    // The box has 6 pixels of margin left and right and 3 above and below the text.
    screenGraphics.setClip(messageX - 6, messageY - 3, textWidth + 12, textHeight + 6);
    drawFrame(screenGraphics, messageX - 6, messageY - 3, textWidth + 12, textHeight + 6, messageBgColor, messageFrameType);
    sf.drawString(screenGraphics, messageBody, messageX, messageY, 0);
    // The shared font's line spacing is put back for other callers.
    sf.lineSpacing = savedLineHeight;
  }

  // Breaks the text at the last space before a line grows wider than maxWidth pixels.
  public static String wrapText(String text, int maxWidth) {
    SpriteSheet sf = sprites[41];
    int lineWidth = 0;
    int lastSpace = 0;
    int widthAtSpace = 0;
    int lastBreak = 0;
    StringBuffer stringbuffer = new StringBuffer(text);
    // Runs one index past the end with a virtual line break, so the last line is checked too.
    for (int pos = 0; pos <= stringbuffer.length(); pos++) {
        char ch = '\n';
        if (pos < stringbuffer.length())
            ch = (char) (stringbuffer.charAt(pos) & 0xff);
        // Breaking goes back to the last space and resumes from there; lastSpace != lastBreak stops a single
        // over-long word from looping for ever.
        if (lineWidth > maxWidth && lastSpace != lastBreak) {
            lineWidth = widthAtSpace;
            stringbuffer.setCharAt(lastSpace, '\n');
            pos = lastSpace - 1;
            lastBreak = lastSpace;
        } else if (ch == '\n') {
            lineWidth = 0;
        } else if (ch <= ' ') {
            if (ch == ' ') {
                lastSpace = pos;
                widthAtSpace = lineWidth;
                lineWidth += (sf.moduleSizes[0] & 0xff) + sf.frameModules[1];
            }
        } else if (ch == '@') {
            // '@' counts as a fixed 14 pixels wide.
            lineWidth += 14;
        } else {
            int glyph = SpriteSheet.charMap[ch] & 0xff;
            if (glyph >= sf.getModuleCount(0)) {
                glyph -= sf.getModuleCount(0);
                lineWidth += (sf.frameRects[(glyph << 2) + 2] & 0xff) - (sf.frameRects[glyph << 2] & 0xff);
                lineWidth += sf.frameModules[1];
            } else {
                int sizeIndex = (sf.frameModules[glyph << 2] & 0xff) << 1;
                lineWidth += (sf.moduleSizes[sizeIndex] & 0xff) - sf.frameModules[(glyph << 2) + 1];
                lineWidth += sf.frameModules[1];
            }
        }
    }

    return stringbuffer.toString();
  }

  public static void loadUiResources() {
    // Images from an earlier load are released before rebuilding so two copies are never held at
    // once.
    if (sprites[41] != null) {
      sprites[41].releaseImages(0);
      sprites[41].releaseImages(1);
      sprites[41] = null;
      System.gc();
    }
    sprites[41] = new SpriteSheet();
    byte data[] = readResource("/ui.f", 1);
    sprites[41].load(data, 0);
    sprites[41].buildImages(0, 0, -1, -1);
    sprites[41].buildImages(1, 0, -1, -1);
    // Raw data is dropped once the images are built.
    sprites[41].rawData = null;
  }

  private void loadMenuScreen() {
    // promoState is saved and put back because the sub-screen switch may change it.
    int savedScreenStep = MenuScreen.promoState;
    setScreen(5);
    runMenuScreen(null);
    MenuScreen.promoState = savedScreenStep;
  }

  public final void releaseMenuScreen() {
      int savedScreenStep = MenuScreen.promoState;
      setScreen(6);
      runMenuScreen(null);
      MenuScreen.promoState = savedScreenStep;
  }
    public int savedPlayerX;
    public int savedPlayerY;
    public int savedRedKeys;
    public int savedGreenKeys;
    public int savedBonusPoints;
    public int savedGemCount;
    public int savedFloorGemsCollected;
    public int savedNextSavePoint;
    public int savedSmokeOffset;
    public int savedRockLevel;
    public int levelDifficulty;
    public int levelNumber;
    public int savedDifficulty;
    public int savedLevelNumber;

    /**
     * Advances a fuse cell one step per call while its id is positive. At id 4 it lights every
     * adjacent tile 30 by bumping that neighbour's id. From id 16 on, the tile is removed. The id
     * always increments, so the fuse keeps counting after the tile is gone.
     */
    public final void updateFuseCell() {
        int code;
        if ((code = cellIds[this.activeCellX][this.activeCellY]) > 0) {
            int row = this.activeCellX;
            int col = this.activeCellY;
            if (code == 4) {
                // Offsets 1..4 are the four directions. dirOffsets[off] is the row step and
                // dirOffsets[off + 8] is the column step. For example, off 2 gives row +1 and
                // column 0.
                for (int off = 1; off < 5; ++off) {
                    byte stepX = dirOffsets[off];
                    byte stepY = dirOffsets[off + 8];
                    // This reads row ± 1 and column ± 1 with no bounds check, so the fuse cell
                    // must never lie on the map border.
                    if (cellTiles[row + stepX][col + stepY] == 30) {
                        ++cellIds[row + stepX][col + stepY];
                        cellAges[row + stepX][col + stepY] = 0x10;
                    }
                }
            } else if (code >= 16) {
                cellTiles[row][col] = -1;
                wakeNeighbors(row, col);
            }
            // Runs on every branch, including after the tile was cleared. The age of 0x10 keeps
            // the cell in the update pass.
            cellIds[row][col] = code + 1;
            cellAges[row][col] = 0x10;
        }
    }

    /**
     * A cracking cell counts up from id 1. From id 8 on, it starts a move at this cell and removes
     * the tile each tick. An id of 0 or below means the cell is idle.
     */
    public final void updateCrackingCell() {
        int row = this.activeCellX;
        int col = this.activeCellY;
        int id;
        if ((id = cellIds[row][col]) > 0) {
            if (id >= 8) {
                releaseCell(row, col);
                cellTiles[row][col] = -1;
                wakeNeighbors(row, col);
            }
            cellIds[row][col] = id + 1;
            cellAges[row][col] = 0x10;
        }
    }

    /**
     * Clears the tile and sets the type to 32 only while the cell's id is positive. The order
     * matters: the tile is cleared and the ages marked before releaseCell runs.
     */
    public final void destroyCurrentCell() {
        int row = this.activeCellX;
        int col = this.activeCellY;
        if (cellIds[row][col] > 0) {
            cellTiles[row][col] = -1;
            cellTypes[row][col] = 32;
            wakeNeighbors(row, col);
            releaseCell(row, col);
            cellAges[row][col] = 0x10;
        }
    }

    public final void markFlag(int row, int col) {
        // This keeps the low 28 bits and forces the top nibble to 1, so any previous top-nibble
        // flag is replaced.
        cellTypes[row][col] = (cellTypes[row][col] & 0xFFFFFFF) | 0x10000000;
        requestRedraw();
    }

    /**
     * cellTypes packs a state in the low 8 bits and flags above them. Flag bit 256 (bit 16 of the
     * int) blocks pushing. Only states 9 and 8 can be pushed, and each needs its own counter
     * (redKeys or greenKeys) to be above zero.
     */
    public final void tryUseKey() {
        int row = this.activeCellX;
        int col = this.activeCellY;
        int cell = cellTypes[row][col] >> 8;
        int state = cellTypes[row][col] & 255;
        int anim;
        if ((cell & 256) == 0
                && ((state == 9 && redKeys > 0) || (state == 8 && greenKeys > 0))
                && playerY == col) {
            // The player must stand in the same column and in an adjacent row. No push starts
            // while animation 17 or 18 is already playing or while stepOffset is above 4.
            if ((playerX == row - 1 || playerX == row + 1)
                    && (anim = animations[0].animationId) != 18 && anim != 17 && stepOffset <= 4) {
                requestedMove = 0;
                direction = 0;

                if (playerX == row - 1) {
                    // The low 3 bits of flagsMask hold the push side. The value 2 means the player
                    // is at row - 1, and 4 means the player is at row + 1.
                    flagsMask = flagsMask & ~0x7 | 0x2;
                    GameLogic.setHeroAnimation(this, 18);
                } else {
                    flagsMask = flagsMask & ~0x7 | 0x4;
                    GameLogic.setHeroAnimation(this, 17);
                }

                if (state == 9) {
                    heldItemTile = 24;
                    heldItemFrame = 0;
                } else {
                    heldItemTile = 25;
                    heldItemFrame = 0;
                }
            }
        }
    }

    /**
     * A switch phase lives in bits 4..7 of the flags. A nonzero phase advances once every 3 global
     * ticks and stops at 3.
     */
    public final void updateDoorCell() {
        int row = this.activeCellX;
        int col = this.activeCellY;
        int flags = cellTypes[row][col] >> 8;
        int phase = (flags & 240) >> 4;
        if (phase != 0) {
            if (globalTick % 3 == 0 && phase < 3) {
                flags = (flags & 0xFFFFFF0F) | (phase + 1) << 4;
                if (phase == 2) {
                    int neighbour;
                    // This reads column - 1 with no bounds check, so a switch must never sit in
                    // column 0.
                    if (((neighbour = cellTypes[row][col - 1] & 255) == 9) || (neighbour == 8)) {
                        int wasSelectable = cellTypes[row][col - 1] >> 8;
                        // -513 clears 0x200, the opening loop that openDoor set on this door,
                        // as the spreads below do along its row; the open bit 0x100 stays.
                        wasSelectable &= -513;
                        cellTypes[row][col - 1] = wasSelectable << 8 | neighbour;
                    }
                    // Spreads from the cell above in both row directions once the switch reaches
                    // phase 3. This happens exactly once, on the tick where the phase moves from 2
                    // to 3.
                    LevelLogic.spread(this, row, col - 1, 1, 0, 0);
                    LevelLogic.spread(this, row, col - 1, -1, 0, 0);
                }
                cellAges[row][col] = 0x10;
            }
            // The cell is rewritten as state 7 on every call with a nonzero phase, even on ticks
            // where the phase did not change.
            cellTypes[row][col] = (flags << 8) | 7;
        }
    }

    /**
     * Trap class is stored in the flags. A class of 6 or more is final: the age is set to 0 and
     * the cell is no longer refreshed.
     */
    public final void updateTrapCell() {
        int row = this.activeCellX;
        int col = this.activeCellY;
        int cellClass;
        if ((cellClass = cellTypes[row][col] >> 8) < 6) {
            switch (cellClass) {
                // Class -1 arms to 3 when the player is within 3 cells on both axes. A distance of
                // 4 in either direction does not count.
                case -1:
                    if (Math.abs(playerX - row) < 4 && Math.abs(playerY - col) < 4) {
                        cellClass = 3;
                    }
                    break;
                case 0:
                case 1:
                    break;
                // Class 2 arms only when the cell the player is heading toward is passable.
                // Directions 1 to 4 map to column - 1, row + 1, column + 1 and row - 1.
                case 2:
                    switch (direction) {
                        case 1:
                            if (isHeroAt(row, col - 1)) {
                                cellClass = 3;
                            }
                            break;
                        case 2:
                            if (isHeroAt(row + 1, col)) {
                                cellClass = 3;
                            }
                            break;
                        case 3:
                            if (isHeroAt(row, col + 1)) {
                                cellClass = 3;
                            }
                            break;
                        case 4:
                            if (isHeroAt(row - 1, col)) {
                                cellClass = 3;
                            }
                            break;
                        default:
                    }
                    break;
                // Classes 3..5 advance on even ticks only. From class 3 they reach 6, the final
                // class, after 3 even ticks.
                default:
                    if ((globalTick & 1) == 0) {
                        ++cellClass;
                    }
                    break;
            }
            cellAges[row][col] = 0x10;
            // The state byte is always rewritten as 3, which is the trap state.
            cellTypes[row][col] = cellClass << 8 | 3;
        } else {
            cellAges[row][col] = 0;
        }
    }

    /**
     * Replaces the low state byte and keeps the flags. Nothing further happens while the cell's
     * timer is positive.
     */
    public final void updateChestCell(int state) {
        int row = this.activeCellX;
        int col = this.activeCellY;
        int flags = cellTypes[row][col] >> 8;
        cellTypes[row][col] = flags << 8 | state;
        if (cellTimers[row][col] <= 0) {
            if (flags == 0) {
                // With flags 0, this handles a passable cell while stepOffset is 0 or below.
                // -2049 clears bit 11 of flagsMask, and the cell's flags become 1 so this branch
                // runs only once.
                if (isHeroAt(row, col) && stepOffset <= 0) {
                    flagsMask &= -2049;
                    cellTypes[row][col] = 0x100 | state;
                    // Uses action 40 when eventTime is at least 5 seconds from now, in either
                    // direction, and action 48 otherwise.
                    if (Math.abs(eventTime - System.currentTimeMillis()) >= 5000L) {
                        GameLogic.setHeroAnimation(this, 40);
                    } else {
                        GameLogic.setHeroAnimation(this, 48);
                    }
                    playSound(3);
                }
            } else if ((globalTick >> 1 & 1) == 0
                    && sprites[state == 14 ? 8 : 22] != null
                    && flags < sprites[state == 14 ? 8 : 22].frameCount(0) - 1) {
                cellTypes[row][col] = flags + 1 << 8 | state;
                cellAges[row][col] = 0x10;
            }
        }
    }

    /**
     * Column - 1 is treated as the cell above. The check is true when the cell above is settled
     * (timer 4 or less) and walkable, or is tile 46, 14 or 48. It is also true when a tile 14
     * beside the cell, with a timer of 0 or less, has its bit-8 direction facing this cell and low
     * bits other than 3.
     */
    public final boolean isBlockingCell(int row, int col) {
        int above = col - 1;
        int left = row - 1;
        int right = row + 1;
        return cellTimers[row][above] <= 4
                && (isWalkable(row, above) && ((cellIds[row][above] & 7) == 3
                || (cellTiles[row][col] != 16 && cellTiles[row][above] != 1))
                || cellTiles[row][above] == 46 || cellTiles[row][above] == 14 || cellTiles[row][above] == 48)
                || (cellTimers[right][col] <= 0 && cellTiles[right][col] == 14
                && (cellIds[right][col] & 8) != 0 && (cellIds[right][col] & 7) != 3)
                || (cellTimers[left][col] <= 0 && cellTiles[left][col] == 14
                && (cellIds[left][col] & 8) == 0 && (cellIds[left][col] & 7) != 3);
    }

    /**
     * Tiles 0, 1, 8 and 9 are walkable. A negative tile means empty and is not walkable.
     */
    public static boolean isWalkable(int row, int col) {
        return cellTiles[row][col] >= 0 && (cellTiles[row][col] == 0
                || cellTiles[row][col] == 1 || cellTiles[row][col] == 8 || cellTiles[row][col] == 9);
    }

    /**
     * Marks the 3x3 block around the cell with age 32. Callers must keep the cell off the map
     * border.
     */
    public static void wakeNeighbors(int row, int col) {
        int rowL = row - 1;
        int rowR = row + 1;
        int colL = col - 1;
        int colR = col + 1;
        cellAges[rowL][colL] = 32;
        cellAges[row][colL] = 32;
        cellAges[rowR][colL] = 32;
        cellAges[rowL][col] = 32;
        cellAges[row][col] = 32;
        cellAges[rowR][col] = 32;
        cellAges[rowL][colR] = 32;
        cellAges[row][colR] = 32;
        cellAges[rowR][colR] = 32;
    }

    /**
     * Copies every variable that restoreSnapshot needs into its saved field. The cell grids are
     * copied into the spare arrays, so those arrays double as the snapshot store and must already
     * have the map's size.
     */
    public final void saveSnapshot() {
        savedProgressByte = saveData[10];
        savedLevelNumber = levelNumber;
        savedDifficulty = levelDifficulty;
        savedItemsLeft = itemsLeft;
        savedNextSavePoint = nextSavePoint;
        savedGemCount = gemCount;
        savedFloorGemsCollected = floorGemsCollected;
        savedPlayerX = playerX;
        savedPlayerY = playerY;
        savedRedKeys = redKeys;
        savedGreenKeys = greenKeys;
        savedBonusPoints = bonusPoints;
        savedEntryCount = entryCount;
        savedSmokeOffset = smokeOffset;
        savedRockLevel = rockLevel;
        savedIndex = currentIndex;
        if (levelSpare != null) {
            System.arraycopy(levelSpare, 0, savedLevelSpare, 0, levelSpare.length);
        }

        int idx = 0;

        while (idx < mapWidth) {
            // Rows are indexed by x up to mapWidth, and each copy covers mapHeight entries.
            System.arraycopy(cellIds[idx], 0, savedCellIds[idx], 0, mapHeight);
            System.arraycopy(cellTimers[idx], 0, savedCellTimers[idx], 0, mapHeight);
            System.arraycopy(cellTiles[idx], 0, savedCellTiles[idx], 0, mapHeight);
            System.arraycopy(cellTypes[idx], 0, savedCellTypes[idx], 0, mapHeight);
            ++idx;
        }

        saveWaterState();
    }

    /**
     * Restores the last snapshot. The cursor and bomb state are reset, and the camera is placed
     * 64/80 pixels from the saved player cell. For example, a playerX of 10 gives snapX = 160 - 64
     * = 96.
     */
    public final void restoreSnapshot() {
        heldItemCount = -1;
        heldItemFrame = -1;
        heldItemTile = -1;
        bombX = 0;
        bombY = 0;
        gameComplete = true;
        snapX = (savedPlayerX << 4) - 64;
        snapY = (savedPlayerY << 4) - 80;
        letterboxHeight = 0;
        if (dead) {
            pendingEmergeActor = 15;
            dead = false;
            // These fixed cells in the snapshot are cleared depending on how the level ended. This
            // runs before the grids are copied back, so the clears take effect on restore.
            savedCellTypes[37][7] = -1;
            savedCellTypes[39][5] = -1;
        } else if (won) {
            pendingEmergeActor = 17;
            won = false;
            savedCellTypes[46][7] = -1;
            savedCellTypes[50][7] = -1;
        }

        hasHint = false;
        blinkTimer = 56;
        saveData[10] = savedProgressByte;
        itemsLeft = savedItemsLeft;
        levelNumber = savedLevelNumber;
        levelDifficulty = savedDifficulty;
        nextSavePoint = savedNextSavePoint;
        floorGemsCollected = savedFloorGemsCollected;
        gemCount = savedGemCount;
        animations[0].setAnimation(2);
        flagsMask = 2;
        screenShakeTimer = 0;
        playerX = savedPlayerX;
        playerY = savedPlayerY;
        redKeys = savedRedKeys;
        greenKeys = savedGreenKeys;
        entryCount = savedEntryCount;
        switch (gameMode) {
            case 1:
                rockLevel = savedRockLevel;
                smokeOffset = savedSmokeOffset;
                break;
            case 3:
                heartCount = 5;
                break;
            case 4:
                bossState = 0;
                chainCount = 0;
                heartCount = 3;
                bonusActive = false;
                break;
            case 5:
                GameLogic.initBossScene(this);
                break;
            default:
                break;
        }

        currentIndex = savedIndex;
        if (levelSpare != null) {
            System.arraycopy(savedLevelSpare, 0, levelSpare, 0, levelSpare.length);
        }

        int idx = 0;

        while (idx < mapWidth) {
            System.arraycopy(savedCellIds[idx], 0, cellIds[idx], 0, mapHeight);
            System.arraycopy(savedCellTimers[idx], 0, cellTimers[idx], 0, mapHeight);
            System.arraycopy(savedCellTiles[idx], 0, cellTiles[idx], 0, mapHeight);
            System.arraycopy(savedCellTypes[idx], 0, cellTypes[idx], 0, mapHeight);
            ++idx;
        }

        int lastRow = mapHeight - 1;
        // Only interior cells are scanned, because wakeNeighbors touches neighbours on every
        // side. Any tile or state in 0..79 is marked for redraw.
        for (int y = 1; y < lastRow; ++y) {
            int lastCol = mapWidth - 1;
            for (int x = 1; x < lastCol; ++x) {
                byte tile = cellTiles[x][y];
                int type = cellTypes[x][y] & 255;
                if (tile > -1 && tile < 80 || type > -1 && type < 80) {
                    wakeNeighbors(x, y);
                }
            }
        }

        if (animations[2] != null) {
            animations[2].setAnimation(0);
            cellTiles[18][63] = -1;
        }

        bonusPoints = savedBonusPoints;
        requestRedraw();
        if (waterFlowEnabled) {
            // This requires saveWaterState to have run with tracking on. Otherwise savedWaterCells is
            // null.
            restoreWaterState();
        }

        // Snapshot restore does not keep tile 48 runtime state, so every tile 48 is re-activated.
        // Bit 8 of its id picks the alternate activation.
        if (ropeSpans != null) {
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    if (cellTiles[x][y] == 48) {
                        this.activeCellX = x;
                        this.activeCellY = y;
                        if ((cellIds[x][y] & 8) == 0) {
                            LevelLogic.activate(this, (byte) 48);
                        } else {
                            LevelLogic.activateAlternate(this);
                        }
                    }
                }
            }
        }
    }

    public static void setCell(short x, short y, byte type, int id) {
        cellTiles[x][y] = type;
        cellIds[x][y] = id;
    }

    public static final boolean isNear(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) < 16 && Math.abs(y1 - y2) < 16;
    }

    /**
     * Only adjacent cells, at a distance of 1 or less on both axes, are tested. Each is projected
     * to pixels (cell × 16) plus an offset along its direction. On failure the line fields hold 0
     * and 100.
     */
    public static boolean isNearby(int startX, int startY, int dir, int dist,
                                   int targetX, int targetY, int dir2, int dist2) {
        startPixelY = 0;
        startPixelX = 0;
        targetPixelY = 100;
        targetPixelX = 100;
        if (Math.abs(startX - targetX) <= 1 && Math.abs(startY - targetY) <= 1) {
            startPixelX = (startX << 4) + dirOffsets[dir] * dist;
            startPixelY = (startY << 4) + dirOffsets[(8 + dir)] * dist;
            targetPixelX = (targetX << 4) + dirOffsets[dir2] * dist2;
            targetPixelY = (targetY << 4) + dirOffsets[(8 + dir2)] * dist2;
            // The four arguments pair start x with start y as the first point. For example, start
            // (3,4) dir 0 dist 0 gives the point (48,64).
            return isNear(startPixelX, startPixelY, targetPixelX, targetPixelY);
        } else {
            return false;
        }
    }

    public final void collectGem(int row, int col) {
        this.floorGemsCollected++;
        this.gemCount++;
        cellTiles[row][col] = -1;
        this.itemsLeft--;
        this.collectTimer = 0;
        // Collecting the last item opens the exit by clearing its tile.
        if (this.itemsLeft == 0) {
            cellTiles[this.exitX][this.exitY] = -1;
        }

        requestRedraw();
    }

    /**
     * Load failures are ignored. The sheet may come back partly loaded, with no frames.
     */
    private static SpriteSheet loadSpriteSheetRange(String resource, int id, int firstPalette, int lastPalette) {
        SpriteSheet sheet = null;

        try {
            sheet = new SpriteSheet();
            sheet.load(readResource(resource, id), 0);
            int palette = firstPalette;

            while (palette <= lastPalette) {
                sheet.buildImages(palette, 0, -1, -1);
                ++palette;
            }

            sheet.palette = firstPalette;
            sheet.rawData = null;
            // rawData is released after decoding so the source bytes can be collected.
            System.gc();
        } catch (Exception ignored) {
        }

        return sheet;
    }

    public static SpriteSheet loadSpriteSheetAt(String resource, int id) {
        return loadSpriteSheet(resource, id, 0);
    }

    public static SpriteSheet loadSpriteSheet(String resource, int id, int palette) {
        return loadSpriteSheetRange(resource, id, palette, palette);
    }

    public static Image[] loadImages(String resource, int id) {
        return loadImagesRange(resource, id, 0);
    }

    private static Image[] loadImagesRange(String resource, int id, int palette) {
        SpriteSheet sheet = null;

        try {
            sheet = new SpriteSheet();
            sheet.load(readResource(resource, id), 0);
            sheet.buildImages(palette, 0, -1, -1);
            releaseSheet(sheet, false);
            System.gc();
        } catch (Exception ignored) {
        }

        // If the load threw, sheet or frames[palette] may be null and this line fails.
        return sheet.moduleImages[palette];
    }

    // Packed resource: first byte is the entry count, then 8-byte (offset, length) entries.
    public static byte[] readResource(String resource, int id) {
        byte[] rawData = null;
        InputStream stream = GameCanvas2.class.getResourceAsStream(resource);

        try {
            // The entry count is shifted by 3 because each entry is 8 bytes. For example, a count
            // of 5 gives a 40-byte index. Offsets are counted from the end of that index.
            rawData = new byte[stream.read() << 3];
            stream.read(rawData);
            int pos = readInt(rawData, id << 3);
            int len = readInt(rawData, (id << 3) + 4);
            stream.skip(pos);
            rawData = new byte[len];
            stream.read(rawData);
            stream.close();
        } catch (Exception ignored) {
        }

        return rawData;
    }

    private void loadCharMap() {
        if (SpriteSheet.charMap == null) {
            InputStream stream = getClass().getResourceAsStream("/mc");
            SpriteSheet.charMap = new byte[256];
            try {
                stream.read(SpriteSheet.charMap);
                stream.close();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    public static final int measureLabel(SpriteSheet glyphData, String text, int width) {
        if (width != -1) {
            int line;
            // With a width given, only the first line (up to character 10, a newline) is measured.
            // Text after character 125 ('}') is always dropped.
            if ((line = text.indexOf(10)) != -1) {
                text = text.substring(0, line);
            }
        }

        int end;
        if ((end = text.indexOf(125)) != -1) {
            text = text.substring(0, end);
        }

        glyphData.measure(text);
        return SpriteSheet.measuredWidth;
    }

    public static int getLabelSize(SpriteSheet glyphData) {
        return glyphData.lineSpacing + (glyphData.header[1] & 255);
    }

    private static void setScreen(int id) {
        MenuScreen.promoState = id;
    }

    /**
     * Returns false only for state 4, which resets to state 0 and signals that the screen is
     * finished.
     */
    private boolean runMenuScreen(Graphics graphics) {
        ++MenuScreen.tickCounter;
        switch (MenuScreen.promoState) {
            case 0:
                if (!creditsMode) {
                    setScreen(1);
                } else {
                    MenuScreen.textRenderer = sprites[41];
                    setScreen(7);
                }
                break;
            case 1:
                MenuScreen.textRenderer = sprites[41];
                MenuScreen.textRenderer.lineSpacing = 3;
                MenuScreen.screenIndex = MenuScreen.firstScreen;
                MenuScreen.selectedItemScreen3 = MenuScreen.lastItemScreen3;
                MenuScreen.selectedItemScreen4 = MenuScreen.lastItemScreen4;
                if (creditsMode) {
                    creditsMode = false;
                }

                setScreen(3);
                firstRun = false;
                break;
            case 2:
                screenState = 9;
                loadTotal = 5;
                stepIndex = 0;
                break;
            case 3:
                menuScreen.paint(graphics);
                break;
            case 4:
                setScreen(0);
                System.gc();
                return false;
            case 5:
                if (menuScreen == null) {
                    this.menuScreen = new MenuScreen();
                    MenuScreen.loadResources();
                    System.out.println(" ******* LOAD IGA *******");
                }
                break;
            case 6:
                MenuScreen.releaseResources();
                this.menuScreen = null;
                GameLogic.closeMenu(this);
                break;
            case 7:
                menuScreen.paintConfirm(graphics);
                break;
            default:
                break;
        }

        return true;
    }

    private void checkTrialFlag() {
        if (isTrialUnset()) {
            prefData[0] |= 1;
            savePreferences();
        }
    }

    private static boolean isTrialUnset() {
        return (prefData[0] & 1) == 0;
    }

    // Little-endian unsigned 16-bit value.
    private static int readStreamShort(InputStream input) throws IOException {
        // The low byte comes first. For example, bytes 0x34 0x12 give 0x1234.
        return input.read() & 255 | (input.read() & 255) << 8;
    }

    /**
     * Maps a signed code to a single bit by its absolute value. Unlisted codes give 0.
     */
    private static int getBitValue(int keyCode) {
        int key;
        int bit;
        if ((key = keyCode) < 0) {
            key = Math.abs(keyCode);
        }

        switch (key) {
            case 1:
                bit = 1;
                break;
            case 2:
                bit = 2;
                break;
            case 3:
                bit = 4;
                break;
            case 4:
                bit = 8;
                break;
            case 5:
                bit = 16;
                break;
            case 6:
                bit = 32;
                break;
            case 7:
                bit = 64;
                break;
            case 23:
                bit = 128;
                break;
            case 35:
                bit = 512;
                break;
            case 42:
                bit = 256;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            default:
                bit = 0;
                break;
            case 48:
                bit = 1024;
                break;
            case 49:
                bit = 2048;
                break;
            case 50:
                bit = 4096;
                break;
            case 51:
                bit = 8192;
                break;
            case 52:
                bit = 16384;
                break;
            case 53:
                bit = 32768;
                break;
            case 54:
                bit = 65536;
                break;
            case 55:
                bit = 131072;
                break;
            case 56:
                bit = 262144;
                break;
            case 57:
                bit = 524288;
        }

        return bit;
    }

    /**
     * Does nothing unless tracking is on. The saved arrays are created lazily at the current map
     * size.
     */
    private void saveWaterState() {
        if (!waterFlowEnabled) {
            return;
        }
        if (savedWaterCells == null) {
            savedWaterCells = new int[mapWidth][mapHeight];
        }

        int idx = 0;

        while (idx < mapWidth) {
            System.arraycopy(waterCells[idx], 0, savedWaterCells[idx], 0, mapHeight);
            ++idx;
        }

        if (savedSlotBits == null) {
            savedSlotBits = new long[15];
        }

        System.arraycopy(slotBits, 0, savedSlotBits, 0, slotBits.length);
        if (savedUnitBits == null) {
            savedUnitBits = new long[15];
        }

        System.arraycopy(unitBits, 0, savedUnitBits, 0, unitBits.length);
        savedFlowPhase = flowPhase;
        savedDrainTick = drainTick;
        savedSplitCount = splitCount;
        savedStepCount = stepCount;
        savedLastFillPart = lastFillPart;
        savedOpeningX = openingX;
        savedOpeningY = openingY;
        savedDrainDirection = drainDirection;
        savedDrainSlot = drainSlot;
        savedGoalRow = goalRow;
        savedFillTick = fillTick;
        savedNeedsUpdate = needsUpdate;
        savedFlagC = savedFlagA;
        savedFlagD = savedFlagB;
    }

    private void restoreWaterState() {
        needsUpdate = savedNeedsUpdate;
        savedFlagA = savedFlagC;
        savedFlagB = savedFlagD;

        int idx = 0;
        while (idx < mapWidth) {
            System.arraycopy(savedWaterCells[idx], 0, waterCells[idx], 0, mapHeight);
            ++idx;
        }

        System.arraycopy(savedSlotBits, 0, slotBits, 0, slotBits.length);
        System.arraycopy(savedUnitBits, 0, unitBits, 0, unitBits.length);
        flowPhase = savedFlowPhase;
        drainTick = savedDrainTick;
        splitCount = savedSplitCount;
        stepCount = savedStepCount;
        lastFillPart = savedLastFillPart;
        openingX = savedOpeningX;
        openingY = savedOpeningY;
        drainDirection = savedDrainDirection;
        drainSlot = savedDrainSlot;
        goalRow = savedGoalRow;
        fillTick = savedFillTick;
    }

    /**
     * A fresh grid is allocated per level, so it always matches the current map size before
     * initTracking runs.
     */
    private void initWaterIfNeeded() {
        if (waterFlowEnabled) {
            resetWaterState();
            waterCells = new int[mapWidth][mapHeight];
            LevelLogic.initTracking(this);
        }
    }

    public final void resetWaterState() {
        if (waterFlowEnabled) {
            slotBits = new long[15];
            savedSlotBits = new long[15];
            unitBits = new long[15];
            savedUnitBits = new long[15];
            flowPhase = 3;
            needsUpdate = true;
            drainTick = -1;
            splitCount = 0;
            stepCount = 0;
            lastFillPart = 0;
            openingX = 0;
            openingY = 0;
            drainDirection = 0;
            drainSlot = 0;
            goalRow = 0;
            fillTick = -1;
            savedFlagA = 0;
            savedFlagB = 0;
        }
    }

    /**
     * Sets up the level once loadLevel has read its three layers. Type 60 is the hero's start and
     * type 61 the exit (the closed exit tile 81 lies on it); both types are cleared. Every tile 2
     * is an item still to collect. Chests (types 14, 33) taken on an earlier play are no longer in
     * the save and get flags 0xFF, which keeps them shut. A trap (type 3) takes its class from
     * its id (layer B: -1 arms near the hero, 2 when the hero steps off it) and starts in the
     * cell pass. Doors (type 7) are numbered into doorCellX/doorCellY, the number in state bits
     * 8..15 and, as the lock count, the key gates (types 8, 9) whose state names that door. Each
     * tile 48 post gets a rope, its index in the top byte of the id, started by
     * LevelLogic.activate as restoreSnapshot does.
     */
    public static void startLevel(GameCanvas2 game) {
        int doors = 0;
        int ropes = 0;
        // Every object sheet (the 43 gen entries), both tile-set extras, the picture tile 16
        // draws (menuEntryMask 0x20) and every palette they offer (both box kinds, red and green keys
        // and doors) are loaded.
        game.stageEntryMask = (1L << 43) - 1;
        game.headerEntryMask = 3;
        game.menuEntryMask = 0x20;
        game.levelFlags = 3;
        game.hasHeader = true;
        game.hasFooter = true;
        game.hasSubtitle = true;
        for (int y = 0; y < game.mapHeight; y++) {
            for (int x = 0; x < game.mapWidth; x++) {
                int type = cellTypes[x][y];
                if (type == 60) {
                    game.playerX = x;
                    game.playerY = y;
                    cellTypes[x][y] = -1;
                } else if (type == 61) {
                    game.exitX = x;
                    game.exitY = y;
                    cellTypes[x][y] = -1;
                } else if ((type == 14 || type == 33) && game.isChestTaken(game.worldIndex, game.levelIndex, x, y)) {
                    cellTypes[x][y] = 0xff << 8 | type;
                } else if (type == 3) {
                    cellTypes[x][y] = cellIds[x][y] << 8 | type;
                    cellAges[x][y] = 0x10;
                } else if (type == 7 && doors < doorCellX.length) {
                    doorCellX[doors] = (byte) x;
                    doorCellY[doors] = (byte) y;
                    cellTypes[x][y] = doors++ << 16 | type;
                }
                if (cellTiles[x][y] == 2) {
                    game.itemsLeft++;
                } else if (cellTiles[x][y] == 48 && (cellIds[x][y] & 8) == 0) {
                    cellIds[x][y] |= ropes++ << 24;
                    // The upper half of a two-cell post shares the rope.
                    if (cellTiles[x][y - 1] == 48) {
                        cellIds[x][y - 1] |= cellIds[x][y] & 0xff000000;
                    }
                }
            }
        }
        // The lock count is the low nibble of the door's state.
        for (int y = 0; y < game.mapHeight; y++) {
            for (int x = 0; x < game.mapWidth; x++) {
                int type = cellTypes[x][y] & 0xff;
                int door = cellTypes[x][y] >> 8 & 0xff;
                if ((type == 8 || type == 9) && door < doors) {
                    cellTypes[doorCellX[door]][doorCellY[door]] += 0x100;
                }
            }
        }
        game.ropeCount = ropes;
        ropeSpans = null;
        if (ropes > 0) {
            ropeSpans = new byte[ropes * 3];
            for (int y = 0; y < game.mapHeight; y++) {
                for (int x = 0; x < game.mapWidth; x++) {
                    if (cellTiles[x][y] == 48 && (cellIds[x][y] & 8) == 0) {
                        game.activeCellX = x;
                        game.activeCellY = y;
                        LevelLogic.activate(game, (byte) 48);
                    }
                }
            }
        }
        game.heroVisible = true;
        game.initWaterIfNeeded();
        updateScroll(game);
    }

    /**
     * Scene 3 (world 2 level 10): the boss waits (state -1) with 5 hearts, and the crumble of
     * row 15 waits until the fight sets crumbleTime to the tick it starts at.
     */
    private void prepareBossFight() {
        bossState = -1;
        heartCount = 5;
        bossTimer = 0;
        bossAwake = false;
        crumbleTime = Integer.MAX_VALUE;
    }

    /**
     * Starts actor id (15 after a death, 17 after a win) with its script: the letterbox closes
     * for 16 ticks while the view pans to the figure, and the hint box shows.
     */
    public final void emergeActor(int id) {
        if (actors != null && id < actors.length && actors[id] != null) {
            actors[id].parts = actorFrames[id];
            actors[id].setup(actorConfig[id]);
            activeOverlay = actors[id];
            cutsceneTicks = 16;
            showHint();
        }
    }

    /**
     * Shows the hint box labels[36] for the next 48 ticks.
     */
    private void showHint() {
        hintBoxUntil = globalTick + 48;
    }

    /**
     * One tick of a scripted pause; cutsceneTicks counts its ticks. The letterbox bars close in
     * to 16 pixels and open again over the last 8 ticks, and the view pans 4 pixels a tick
     * toward the actor's view.
     */
    public static void updateCutscene(GameCanvas2 game) {
        if (--game.cutsceneTicks > 8) {
            if (game.letterboxHeight < 16) {
                game.letterboxHeight += 2;
            }
        } else if (game.letterboxHeight > 0) {
            game.letterboxHeight -= 2;
        }
        if (game.cutsceneTicks < 0) {
            game.cutsceneTicks = 0;
        }
        int dx = game.actorViewX + game.actorShiftX - game.cameraX;
        int dy = game.actorViewY + game.actorShiftY - game.cameraY;
        game.cameraX += dx > 4 ? 4 : dx < -4 ? -4 : dx;
        game.cameraY += dy > 4 ? 4 : dy < -4 ? -4 : dy;
        if (game.cameraX < 0) {
            game.cameraX = 0;
        }
        if (game.cameraY < 0) {
            game.cameraY = 0;
        }
    }

    /**
     * The camera keeps the hero, where drawEntities draws it, at (64, 80) of the 128x139 view
     * above the status bar, clamped to the map.
     */
    public static void updateScroll(GameCanvas2 game) {
        int facing = (game.flagsMask & 0x800) == 0 ? game.heroStepDirection : game.flagsMask & 7;
        int x = (game.playerX << 4) + dirOffsets[facing] * game.stepOffset - 64;
        int y = (game.playerY << 4) + dirOffsets[facing + 8] * game.stepOffset - 80;
        int maxX = (game.mapWidth << 4) - 128;
        int maxY = (game.mapHeight << 4) - 139;
        game.cameraX = x > maxX ? maxX : x;
        game.cameraY = y > maxY ? maxY : y;
        if (game.cameraX < 0) {
            game.cameraX = 0;
        }
        if (game.cameraY < 0) {
            game.cameraY = 0;
        }
    }

    /** Ticks left before a hero hidden in a save point comes out again (see useSavePoint). */
    public int hiddenTicks;

    /**
     * True when the hero stands on cell (x, y).
     */
    public final boolean isHeroAt(int x, int y) {
        return playerX == x && playerY == y;
    }

    /**
     * Cell (x, y) has just been emptied. Its neighbours go back into the update pass, so that an
     * object resting on it can fall. On a water level with the flow running, the flow is
     * recomputed from this cell.
     */
    public final void releaseCell(int x, int y) {
        wakeNeighbors(x, y);
        if (waterFlowEnabled && flowPhase == 2) {
            openingX = x;
            openingY = y;
            flowPhase = 5;
        }
    }

    /**
     * The idle pose for the facing direction: animation facing - 1, at least 0.
     */
    public final int idleAnimation() {
        int anim = (flagsMask & 7) - 1;
        if (anim < 0) {
            anim = 0;
        }
        return anim;
    }

    /**
     * Ends the dizzy state and the stuck animation 19. setHeroAnimation refuses changes while 19
     * plays, so the idle pose is set on the sprite directly.
     */
    public final void endDizzy() {
        dizzyTimer = 0;
        idleWarned = false;
        animations[0].setAnimation(idleAnimation());
    }

    /**
     * The direction 1..4 (up, right, down, left) that leads from (x, y) toward (tx, ty) along the
     * longer axis. On equal distances the vertical one wins when preferVertical is set. The same
     * cell gives 0.
     */
    public final int directionTo(int x, int y, int tx, int ty, boolean preferVertical) {
        int dx = tx - x;
        int dy = ty - y;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ay > ax || ay == ax && preferVertical) {
            return dy < 0 ? 1 : 3;
        }
        return dx > 0 ? 2 : 4;
    }

    /**
     * Plugs the cell the hero jumps from: its state byte goes one step on and its type becomes
     * kind.
     */
    public final void plugCell(int x, int y, byte kind) {
        cellTypes[x][y] = (cellTypes[x][y] >> 8) + 1 << 8 | kind;
        wakeNeighbors(x, y);
    }

    /**
     * Pushes the resting object on (x, y) one cell further away from the hero, if that cell is
     * empty. It slides over 12 pixels like a hero step.
     */
    public final void pushBlock(int x, int y) {
        int dx = x < playerX ? -1 : x > playerX ? 1 : 0;
        int dy = dx == 0 ? (y < playerY ? -1 : 1) : 0;
        int nx = x + dx;
        int ny = y + dy;
        if (cellTiles[x][y] < 0 || cellTimers[x][y] > 0 || cellTiles[nx][ny] >= 0 || isHeroAt(nx, ny)) {
            return;
        }
        moveObject(x, y, nx, ny, directionTo(x, y, nx, ny, false));
    }

    /**
     * Moves the object on (x, y) to (nx, ny) in direction dir, with a 12-pixel slide left to run.
     */
    private static void moveObject(int x, int y, int nx, int ny, int dir) {
        cellTiles[nx][ny] = cellTiles[x][y];
        cellIds[nx][ny] = cellIds[x][y] & ~7 | dir;
        cellTimers[nx][ny] = 12;
        cellTiles[x][y] = -1;
        cellIds[x][y] = 0;
        cellTimers[x][y] = 0;
        wakeNeighbors(x, y);
        wakeNeighbors(nx, ny);
    }

    /**
     * Objects that fall into empty cells below them: the walkable ones (0, 1, 8, 9) and the boxes
     * 19, 43, 46 and 49.
     */
    private static boolean isLooseObject(byte tile) {
        return tile == 0 || tile == 1 || tile == 8 || tile == 9 || tile == 19 || tile == 43 || tile == 46
                || tile == 49;
    }

    /**
     * The hero's step by (dx, dy). A wall, a closed lock or door, or an object that cannot be
     * pushed stops it. A round object (0) or box (19, 43) is pushed sideways into an empty cell,
     * and flag 8 selects the push animations. A gem (2) is collected, and the open exit starts the
     * walk off the map. With probe set, it only tells whether the step is possible.
     */
    public static boolean tryMove(GameCanvas2 game, int dx, int dy, boolean probe) {
        int nx = game.playerX + dx;
        int ny = game.playerY + dy;
        if (nx < 1 || ny < 1 || nx >= game.mapWidth - 1 || ny >= game.mapHeight - 1) {
            return false;
        }
        byte tile = cellTiles[nx][ny];
        int type = cellTypes[nx][ny] & 0xff;
        int flags = cellTypes[nx][ny] >> 8;
        // A lock with a zero phase, and a door without its open bit 0x100, are solid.
        if (type == 7 && (flags & 0xf0) == 0 || (type == 8 || type == 9) && (flags & 0x100) == 0) {
            return false;
        }
        boolean push = false;
        if (tile >= 0 && tile != 2) {
            // Only a resting round object or box can be pushed, only sideways, into an empty cell.
            if (dy != 0 || cellTimers[nx][ny] > 0 || tile != 0 && tile != 19 && tile != 43
                    || cellTiles[nx + dx][ny] >= 0 || (cellTypes[nx + dx][ny] & 0xff) == 7) {
                return false;
            }
            push = true;
        }
        if (probe) {
            return true;
        }
        int dir = game.directionTo(0, 0, dx, dy, true);
        if (push) {
            moveObject(nx, ny, nx + dx, ny, dir);
            game.flagsMask |= 8;
        } else {
            game.flagsMask &= ~8;
            if (tile == 2) {
                game.collectGem(nx, ny);
            }
        }
        game.playerX = nx;
        game.playerY = ny;
        game.flagsMask = game.flagsMask & ~7 | dir;
        game.stepOffset = 12;
        if (type == 4) {
            game.savePointX = nx;
            game.savePointY = ny;
        }
        if (nx == game.exitX && ny == game.exitY && game.itemsLeft <= 0) {
            // The exit of a world's scene level ends the world: updateGame saves it and opens the
            // world map.
            game.saveOnLoad = game.gameMode > 2;
            game.loadPending = game.gameMode == 2;
            game.levelExiting = game.gameMode < 2;
            game.exitAlternate = false;
            game.fallDir = (byte) dir;
        }
        return true;
    }

    /**
     * Works the save point under the hero (type 4 at savePointX/savePointY). A point whose number
     * (state byte) is not below nextSavePoint saves the level, stops animating with every earlier
     * point, and hides the hero for 16 ticks. savePointCooldown keeps it from being used again at once.
     */
    public final void useSavePoint() {
        int number = cellTypes[savePointX][savePointY] >> 8;
        if (savePointCooldown > 0 || heroHidden || number < nextSavePoint) {
            return;
        }
        nextSavePoint = number + 1;
        saveSnapshot();
        heroHidden = true;
        hiddenTicks = 16;
        requestRedraw();
    }

    /**
     * Counts down the hidden time. True on the tick the hero comes out of the save point.
     */
    public static boolean countDownHidden(GameCanvas2 game) {
        return --game.hiddenTicks <= 0;
    }

    /**
     * The hero side of the save point: after coming out, savePointCooldown runs down before it can be
     * used again.
     */
    public static void coolDownSavePoint(GameCanvas2 game) {
        if (!game.heroHidden && game.savePointCooldown > 0) {
            game.savePointCooldown--;
        }
    }

    /**
     * Frame 13 (animation 40) or 6 (48) of opening a chest (type 14 or 33) under the hero: the
     * hero takes its content, which the animation then shows above the head. Id 4 is a red key,
     * 5 a green key, anything else a gem.
     */
    public static void takeChestItem(GameCanvas2 game) {
        int content = cellIds[game.playerX][game.playerY] & 0xff;
        game.heldItemFrame = 0;
        game.heldItemCount = -1;
        if (content == 4) {
            game.redKeys++;
            game.heldItemTile = 24;
        } else if (content == 5) {
            game.greenKeys++;
            game.heldItemTile = 25;
        } else {
            game.gemCount++;
            game.heldItemTile = 2;
        }
        game.requestRedraw();
    }

    /**
     * Runs the special scene of the level each tick: the rising rock (1), the intro's end (2), the
     * boss fights of scenes 3 and 5 and the pillar boss (4).
     */
    public final void updateScene() {
        switch (gameMode) {
            case 1:
                GameLogic.updateRock(this);
                break;
            case 2:
                // The intro ends won at its banner, or dead where the hero dies before it; the
                // restart after a death then plays actor 17 or 15.
                if (isHeroAt(60, 3) || isHeroAt(61, 3)) {
                    won = true;
                } else if (deathPending && !won) {
                    dead = true;
                }
                break;
            case 3:
            case 5:
                GameLogic.updateBoss(this);
                break;
            case 4:
                GameLogic.updatePillars(this);
                break;
            default:
                break;
        }
    }

    /**
     * The boss stage of scene 4: the hearts it has lost, 3 when beaten.
     */
    public final int bossStage() {
        return 3 - heartCount;
    }

    /**
     * The column of the pillar the boss stands on (10, 13 or 16), as drawPillarScene places it.
     */
    public final int bossColumn() {
        return 10 + bossSlot * (2 + (bossSlot > 0 ? 1 : 0));
    }

    /**
     * The boss lands a ground slam: the screen shakes.
     */
    public final void bossImpact() {
        screenShakeTimer = 8;
        playSound(6);
    }

    /**
     * Every 16 frames: a loose object with an empty cell below it that is not in the update pass
     * is put back into it, so that it falls.
     */
    public final void updateEnvironment() {
        for (int y = 1; y < mapHeight - 2; y++) {
            for (int x = 1; x < mapWidth - 1; x++) {
                if (cellAges[x][y] <= 0 && isLooseObject(cellTiles[x][y]) && cellTiles[x][y + 1] < 0) {
                    cellAges[x][y] = 0x10;
                }
            }
        }
    }

    /**
     * The chain traps go out and back in over 64 ticks, 0 to 32 pixels, the second set half a
     * cycle later. trapCount is the number of 16-pixel links drawn.
     */
    public final void updateTraps() {
        int phase = globalTick & 63;
        trapOffset = phase < 32 ? phase : 64 - phase;
        trapCount = (trapOffset + 15) >> 4;
        phase = phase + 32 & 63;
        trapOffsetAlt = phase < 32 ? phase : 64 - phase;
        trapCountAlt = (trapOffsetAlt + 15) >> 4;
    }

    /**
     * Object physics, once per tick, from the bottom row up. A sliding object runs its slide down
     * by 4 pixels. A loose object at rest falls into an empty cell below it (direction 3); one that
     * lands on the hero hits for full energy, and one on a round object rolls off to a free side.
     * An object that cannot move rests with direction 0.
     */
    public static void updateObjects(GameCanvas2 game) {
        for (int y = game.mapHeight - 2; y > 0; y--) {
            for (int x = 1; x < game.mapWidth - 1; x++) {
                byte tile = cellTiles[x][y];
                if (cellTimers[x][y] > 0) {
                    if (isLooseObject(tile) || tile == 32) {
                        cellTimers[x][y] -= 4;
                        if (cellTimers[x][y] < 0) {
                            cellTimers[x][y] = 0;
                        }
                        cellAges[x][y] = 0x10;
                    }
                    continue;
                }
                if (!isLooseObject(tile) || cellAges[x][y] <= 0) {
                    continue;
                }
                boolean falling = (cellIds[x][y] & 7) == 3;
                byte below = cellTiles[x][y + 1];
                if (game.isHeroAt(x, y + 1)) {
                    // A falling object that reaches the hero's head hits once, then rests on it.
                    if (falling && game.ropeHoldTurns <= 0) {
                        GameLogic.tryAttack(game, saveData[8], 32, 0);
                    }
                    cellIds[x][y] &= ~7;
                } else if (below < 0 && (cellTypes[x][y + 1] & 0xff) != 7) {
                    moveObject(x, y, x, y + 1, 3);
                } else if (tile == 0 && (below == 0 || below == 1) && cellTimers[x][y + 1] <= 0) {
                    // A round object on a round object rolls to the first side that is free down
                    // to the row below.
                    int side = 0;
                    if (cellTiles[x - 1][y] < 0 && cellTiles[x - 1][y + 1] < 0 && !game.isHeroAt(x - 1, y)
                            && !game.isHeroAt(x - 1, y + 1)) {
                        side = -1;
                    } else if (cellTiles[x + 1][y] < 0 && cellTiles[x + 1][y + 1] < 0 && !game.isHeroAt(x + 1, y)
                            && !game.isHeroAt(x + 1, y + 1)) {
                        side = 1;
                    }
                    if (side != 0) {
                        moveObject(x, y, x + side, y, side < 0 ? 4 : 2);
                    } else {
                        cellIds[x][y] &= ~7;
                    }
                } else {
                    cellIds[x][y] &= ~7;
                }
            }
        }
    }

    /**
     * The per-tick cell pass. The water flow steps first. Then every cell whose age is above 0
     * loses one age and runs the handler of its tile or type, with activeCellX/activeCellY on it. A handler
     * that sets the age again keeps the cell in the pass.
     */
    public final void updateCells() {
        updateWaterFlow();
        for (int y = 1; y < mapHeight - 1; y++) {
            for (int x = 1; x < mapWidth - 1; x++) {
                if (cellAges[x][y] <= 0) {
                    continue;
                }
                cellAges[x][y]--;
                activeCellX = x;
                activeCellY = y;
                switch (cellTiles[x][y]) {
                    case 10:
                        destroyCurrentCell();
                        break;
                    case 37:
                        updateCrackingCell();
                        break;
                    case 30:
                        updateFuseCell();
                        break;
                    case 45:
                        GameLogic.updateProjectile(this);
                        break;
                    default:
                        break;
                }
                int type = cellTypes[x][y] & 0xff;
                switch (type) {
                    case 3:
                        updateTrapCell();
                        break;
                    case 7:
                        updateDoorCell();
                        break;
                    case 8:
                    case 9:
                        tryUseKey();
                        break;
                    case 14:
                    case 33:
                        updateChestCell(type);
                        break;
                    case 0x24:
                        GameLogic.ageCell(this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Reads a width-bit field of a 64-bit value from bit shift on (the board cells of boardCells).
    public static int extractBits(long value, byte shift, byte width) {
        return (int)(value >>> shift & ~(-1L << width));
    }

    // Writes a width-bit field of boardCells[x][y] from bit shift on; the writer of extractBits.
    public final void setCellBits(int x, int y, int value, byte shift, byte width) {
        long mask = ~(-1L << width);
        // The value is masked first, so a negative byte does not spill into the higher fields.
        boardCells[x][y] = boardCells[x][y] & ~(mask << shift) | (value & mask) << shift;
    }

    // Empties part of waterCells[x][y]: slot, kind and shift, the whole 9-bit part.
    public final void clearCellBits(int x, int y, byte part) {
        setCellValue(x, y, part, (byte)0, (byte)0, (byte)9);
    }

    /**
     * Takes the first free flow slot and fills it with state (3 bits at 28), x (6 bits at 14,
     * and as the head at 31), y (6 bits at 20), part (2 bits at 26), direction (2 bits at 45)
     * and unit (3 bits at 54), and ties part of cell (x, y) to it. Returns -1 when all slots are
     * in use.
     */
    public final byte allocSlot(int x, int y, byte state, byte dir, byte part, byte unit) {
        byte slot;
        // A cell keeps its slot in 3 bits, so only slots 1..7 can be tied to cells. The empty
        // loop body is intended: the loop only advances slot to the first free entry.
        for (slot = 1; slot <= 7 && slotBits[slot - 1] != 0L; ++slot) {
            ;
        }
        if (slot > 7) {
            return -1;
        }
        // The fields are masked to their widths: scanCorridor's 8 keeps no state bits (it writes
        // state 5 itself), and findUnitAt's -1 would set every higher bit.
        writeSlotBits(slot, (byte)(state & 7), (byte)28, (byte)3);
        writeSlotBits(slot, (byte)x, (byte)14, (byte)6);
        writeSlotBits(slot, (byte)x, (byte)31, (byte)6);
        writeSlotBits(slot, (byte)y, (byte)20, (byte)6);
        writeSlotBits(slot, part, (byte)26, (byte)2);
        // A negative step is stored as direction code 2, as tryMove does.
        writeSlotBits(slot, dir < 0 ? (byte)2 : dir, (byte)45, (byte)2);
        writeSlotBits(slot, (byte)(unit & 7), (byte)54, (byte)3);
        setCellValue(x, y, part, slot, (byte)0, (byte)3);
        return slot;
    }

    /**
     * Moves the head of a flow slot one cell every fourth frame: down while the cell below is
     * open, else sideways by its direction through tryMove. A head over water, or shut in on
     * both sides, becomes a pool in state 2 that moveUnitStep fills from its unit. State 7 is a
     * tail that empties the stream it follows and ends where the stream meets a pool.
     */
    private void moveFlowHead(byte slot) {
        if ((globalTick & 3) != 0) {
            return;
        }
        int x = readSlotBits(slot, (byte)31, (byte)6);
        int y = readSlotBits(slot, (byte)20, (byte)6);
        byte dirCode = (byte)readSlotBits(slot, (byte)45, (byte)2);
        // Direction code 2 is the step -1; code 0 means the head is falling.
        byte dir = dirCode == 2 ? (byte)-1 : dirCode;
        if (readSlotBits(slot, (byte)28, (byte)3) == 7) {
            for (byte part = 0; part <= 2; ++part) {
                clearCellBits(x, y, part);
            }
            // A falling piece has kind 7 in parts 0 and 2; a pool never has both.
            if (extractInt(waterCells[x][y + 1], (byte)0, (byte)3, (byte)4) == 7
                    && extractInt(waterCells[x][y + 1], (byte)2, (byte)3, (byte)4) == 7) {
                writeSlotBits(slot, (byte)(y + 1), (byte)20, (byte)6);
                writeSlotBits(slot, (byte)0, (byte)45, (byte)2);
                return;
            }
            // Sideways the stream has the kinds tryMove writes (4, 5, 9, 11, 12, 14), never a
            // pool's 7 or 8.
            int kind = extractInt(waterCells[x + 1][y], (byte)2, (byte)3, (byte)4);
            if (dir == 0) {
                dir = kind != 0 && kind != 7 && kind != 8 ? (byte)1 : (byte)-1;
            }
            kind = extractInt(waterCells[x + dir][y], (byte)2, (byte)3, (byte)4);
            if (kind == 0 || kind == 7 || kind == 8 || tryMove(slot, x, y, dirCode, (byte)2, dir, true) == -2) {
                // State 3 frees the slot on the next tick.
                writeSlotBits(slot, (byte)3, (byte)28, (byte)3);
            }
            return;
        }
        if (waterCells[x][y + 1] == 0) {
            if ((byte)(cellTiles[x][y + 1] - 80) < 0 && cellTiles[x][y + 1] != 10 && cellTiles[x][y + 1] != 37
                    && cellTiles[x][y + 1] != 34 && cellTiles[x][y + 1] != 35) {
                ++y;
                writeSlotBits(slot, (byte)y, (byte)20, (byte)6);
                writeSlotBits(slot, (byte)0, (byte)45, (byte)2);
                // A falling piece fills all three parts of the cell.
                for (byte part = 0; part <= 2; ++part) {
                    setCellValue(x, y, part, slot, (byte)0, (byte)3);
                    setCellValue(x, y, part, (byte)7, (byte)3, (byte)4);
                }
                return;
            }
            if (dir == 0) {
                // Just landed: isPathClear is true when the row to the left ends in a wall with
                // no drop before it, so the water turns right, else left.
                dir = isPathClear(x, y, 1) ? (byte)1 : (byte)-1;
            }
            if (tryMove(slot, x, y, dirCode, (byte)2, dir, false) != -2) {
                return;
            }
            // A drop behind the head turns it round.
            if (!isPathClear(x, y, dir)) {
                writeSlotBits(slot, dir > 0 ? (byte)2 : (byte)1, (byte)45, (byte)2);
                return;
            }
        }
        // The pool starts one row down, as moveUnitStep's phase 0 goes up a row first. Its
        // capacity is the 7-bit maximum, so the unit's amount decides how high it fills.
        writeSlotBits(slot, (byte)x, (byte)14, (byte)6);
        writeSlotBits(slot, (byte)(y + 1), (byte)20, (byte)6);
        writeSlotBits(slot, (byte)0, (byte)47, (byte)2);
        writeSlotBits(slot, (byte)2, (byte)26, (byte)2);
        writeSlotBits(slot, (byte)127, (byte)0, (byte)7);
        writeSlotBits(slot, (byte)2, (byte)28, (byte)3);
        if (fillTick < 0) {
            fillTick = 0;
        }
    }

    /**
     * Water phase 5: cell (x, y) has opened. The first pool found left of, right of or above it
     * drains: it becomes the active unit that advanceUnit lowers down to the opening, and a head
     * in state 6 starts from the pool's cell beside the opening with the water let out as its
     * unit. The phase then goes back to 2
     * while any water moves, else to 3.
     */
    public final void drainPoolInto(int x, int y) {
        for (int side = -1; side <= 1; ++side) {
            // side is the step from the pool into the opening; 0 is the pool above it.
            int poolX = x - side;
            int poolY = side == 0 ? y - 1 : y;
            byte pool = (byte)extractInt(waterCells[poolX][poolY], (byte)2, (byte)0, (byte)3);
            if (pool != 0) {
                drainSlot = pool;
                // advanceUnit empties rows until it reaches goalRow, the row under the pool's cell.
                goalRow = poolY + 1;
                drainDirection = side < 0 ? 2 : side;
                writeSlotBits(pool, (byte)0, (byte)47, (byte)2);
                writeSlotBits(pool, (byte)0, (byte)26, (byte)2);
                // The drain steps only while a pool fills (fillTick), so it starts when the
                // head below becomes a pool.
                drainTick = 0;
                // The water let out is a new unit at the pool's cell, holding the pool's fill and
                // facing the opening (direction code 2 is left), which the head carries.
                byte unit = spawnUnit((byte)readSlotBits(pool, (byte)7, (byte)7), (byte)poolX, (byte)poolY,
                        side < 0 ? (byte)2 : (byte)side);
                allocSlot(poolX, poolY, (byte)6, (byte)side, (byte)2, unit);
                break;
            }
        }
        flowPhase = drainTick >= 0 ? (byte)2 : (byte)3;
        for (byte slot = 1; slot <= 15; ++slot) {
            int state = readSlotBits(slot, (byte)28, (byte)3);
            if (state == 1 || state == 2 || state >= 6) {
                flowPhase = 2;
            }
        }
    }

    /**
     * Returns the water frame for part level of cell (mapX, mapY): its 4-bit kind times 2, to
     * which the caller adds the animation frame. The bottom part of a falling piece (kind 7 in
     * parts 0 and 2) over a cell that holds water is the splash, kind 15.
     */
    private int getWaterFrame(int mapX, int mapY, int cell, byte level) {
        int kind = extractInt(cell, level, (byte)3, (byte)4);
        if (kind == 7 && level == 2 && extractInt(cell, (byte)0, (byte)3, (byte)4) == 7
                && waterCells[mapX][mapY + 1] != 0) {
            kind = 15;
        }
        return kind << 1;
    }

    /**
     * Puts back the static state that class loading set, so a MIDlet started again in the same VM
     * begins at the splash (state 0) with no keys held and no URL pending.
     */
    private void initDefaults() {
        screenState = 0;
        lastScreenState = 0;
        pressedKeys = 0;
        pendingUrl = null;
    }

    /**
     * First work of the game thread: the glyph map /mc (needed before any text is drawn in state
     * 6), the preferences and the save. Without a save record saveData stays null, and the header
     * fields keep their defaults.
     */
    private void initRun() {
        loadCharMap();
        loadPreferences();
        loadSaveData();
        if (saveData != null) {
            readHeader();
        }
    }

    /**
     * Drops the keys pressed while the menus are prepared in state 9, so they do not act on the
     * title or the menu that follows.
     */
    private void clearHeldKeys() {
        pressedKeys = 0;
    }

    /**
     * Makes the level board's arrays for loadMap: the 12x12 cell grid and the path points. The
     * lowest secret node id starts again at 100, because loadMap only lowers it and each world
     * stores its own.
     */
    private void allocArrays() {
        boardCells = new long[12][12];
        pathPoints = new int[20];
        minTypeOneNodeId = 100;
    }

    /**
     * Releases the level board: the cell grid and the path from allocArrays, and the board picture,
     * which drawBoardScreen makes again on the next visit.
     */
    public final void releaseBoard() {
        pathPoints = null;
        backgroundImage = null;
        backgroundGraphics = null;
    }

    /**
     * Level-loader step 8, before loadLevel reads the map: the actor tables from /sc.f, whose
     * first byte is the number of actor slots. Each slot has its sheet (actorConfig) and its
     * number of parts, each part its number of records and the records, 4 bytes each (see
     * Actor); a slot without parts has no scene. The figures are drawn from the hero's sheet in
     * palette 1.
     */
    private void loadTables() {
        try {
            InputStream in = getClass().getResourceAsStream("/sc.f");
            int count = in.read();
            actors = new Actor[count];
            actorConfig = new byte[count];
            actorFrames = new byte[count][][];
            for (int n = 0; n < count; n++) {
                actorConfig[n] = (byte) in.read();
                actorFrames[n] = new byte[in.read()][];
                for (int part = 0; part < actorFrames[n].length; part++) {
                    actorFrames[n][part] = new byte[in.read() * 4];
                    in.read(actorFrames[n][part]);
                }
            }
            in.close();
        } catch (Exception ex) {}
        Actor.sharedSprites = new SpriteSheet[] {loadSpriteSheet("/o.f", 0, 1)};
    }

    /**
     * Clears the per-level state that outlives a level and that the snapshot does not keep: the
     * exit walk (levelExiting blocks the hero's input), the hero's invulnerability and the spawn
     * queue.
     */
    private void resetCounters() {
        levelExiting = false;
        invulnerableTime = 0L;
        spawnIndex = 0;
        spawnCount = 0;
    }

    /**
     * Loads tip n (0 to 8) for the loading screen into mapData, which drawTip shows while it is set.
     * The tips are the entries of the archive /tips.f; while that file is missing, mapData stays
     * null and no tip is shown.
     */
    public static void loadTip(int n) {
        mapData = readResource("/tips.f", n);
    }

    /**
     * Draws the tip loaded by loadTip in a box over the middle of the screen, wrapped to 108
     * pixels.
     */
    public final void drawTip() {
        String tip = null;
        try {
            tip = new String(mapData, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        drawTextBox(screenGraphics, sprites[41], wrapText(tip, 108), 64, 68, 3, 3, true);
    }

    /**
     * Paints the level board (state 15). The status screen and the board picture are drawn once per
     * visit; every frame then copies the picture back at (6, 42), which also wipes the moving actor,
     * and draws the title bar, the actor or path reveal, and the info box of the selected level.
     */
    private void drawBoardScreen() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(119, 89);
            needsFullRedraw = true;
        }
        if (needsFullRedraw) {
            drawStatusScreen();
            drawBoard();
        }
        screenGraphics.setClip(6, 42, 119, 89);
        screenGraphics.drawImage(backgroundImage, 6, 42, 20);
        screenGraphics.setClip(0, 0, 128, 160);
        drawTitleBar();
        updateMoveTarget();
        drawCellInfo();
    }

    /**
     * Draws text placed by anchor like drawString, with spacing as the font's line spacing for this
     * call only (the font is shared). A boxed text gets a frame 6 pixels wider and 3 pixels taller
     * than the text on each side, as drawMessage draws it.
     */
    public static void drawTextBox(Graphics g, SpriteSheet font, String text, int x, int y, int anchor,
            int spacing, boolean boxed) {
        int savedSpacing = font.lineSpacing;
        font.lineSpacing = spacing;
        if (boxed) {
            font.measure(text);
            int w = SpriteSheet.measuredWidth;
            int h = SpriteSheet.measuredHeight;
            int left = x;
            int top = y;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                top -= h >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top -= h;
            }
            drawFrame(g, left - 6, top - 3, w + 12, h + 6, 7096587, 0);
        }
        font.drawString(g, text, x, y, anchor);
        font.lineSpacing = savedSpacing;
    }

    /**
     * Draws length bytes of text from start as one line at y, centred in the span x..x+width. The
     * credits pass null for unused.
     */
    public static void drawTextBytes(Graphics g, byte[] text, SpriteSheet font, int start, int length, int y,
            Object unused, int x, int width) {
        try {
            font.drawString(g, new String(text, start, length, "ISO-8859-1"), x + (width >> 1), y, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates for ms milliseconds when the vibration option (vibrationEnabled, labels 50/51) is on.
     */
    public static void vibrate(int ms) {
        if (vibrationEnabled) {
            try {
                javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The pause key during play: opens the pause menu (menu 1) over the scene, as handleHelpInput
     * returns to it.
     */
    public final void openPauseMenu() {
        screenState = 2;
        fullRedraw = true;
        sceneDirty = true;
        setMenu(1);
    }

    // Width of frame f from its bounds in frameRects.
    public static int frameWidth(SpriteSheet sheet, int f) {
        return (sheet.frameRects[(f << 2) + 2] & 0xff) - (sheet.frameRects[f << 2] & 0xff);
    }

    // Height of frame f from its bounds in frameRects.
    public static int frameHeight(SpriteSheet sheet, int f) {
        return (sheet.frameRects[(f << 2) + 3] & 0xff) - (sheet.frameRects[(f << 2) + 1] & 0xff);
    }

    // Total ticks of an animation, the sum of its frame durations.
    public static int animationLength(SpriteSheet sheet, int anim) {
        return GameLogic.sumFrameDurations(sheet, anim, sheet.frameCount(anim));
    }

    /**
     * Opens the level board of world worldIndex: the board loader (state 21, loadBoardStep) runs its
     * 15 steps one per frame and ends in state 15. Also reached as GameLogic's world choice.
     */
    public final void openLevelBoard() {
        stepIndex = 0;
        loadTotal = 15;
        screenState = 21;
        needsFullRedraw = true;
        resetTimers();
    }

    /**
     * Board-loader step 2. The board's own sheets are loaded by steps 5 to 9, and enterDone stays
     * set because state 9 reads it as "title shown", so nothing is left to do here.
     */
    private void loadSecondAssets() {
    }

    /**
     * Board-loader step 3, armed when the board is left for the area map. The area map's sheets
     * are freed by step 0, so only the request is cleared.
     */
    private void loadExtraGraphics() {
        menuOpen = false;
    }

    /**
     * Area-map loader step 2: frees the level board's own sheets (/ms.f 1 to 4, the board frame
     * and the three world pictures), which the area map does not draw.
     */
    public final void releaseBoardSheets() {
        borderPending = false;
        for (int n = 23; n <= 26; n++) {
            releaseSheet(sprites[n], true);
            sprites[n] = null;
        }
        System.gc();
    }

    /**
     * Last step of GameLogic.releaseLevelResources: drops the per-level static data it leaves, the level
     * bytes and their spare copy, the path data, the taken markers and the death marker.
     */
    public static void clearLevelData() {
        levelBytes = null;
        levelSpare = null;
        pathData = null;
        spawnList = null;
        deathMarker = null;
    }

    /**
     * Records the result of the level just played: the markers taken go into its save entry, and
     * the board loader is told to save (dirty, step 1) and to show the path from this level to
     * the new goal (pathRevealPending, step 10).
     */
    public final void storeProgress() {
        applySpawnList();
        dirty = true;
        pathRevealPending = true;
    }

    /**
     * A level that ends the world: marks world worldIndex complete (bits 0 to 2 of save byte 2,
     * which the area map shows) and writes the save.
     */
    public final void saveProgress() {
        saveData[2] |= 1 << worldIndex;
        saveGame();
    }

    /**
     * Shop set-up (state 18): the info line shows the item under the cursor, as handleShopInput
     * sets it after each move.
     */
    private void updateShopInfo() {
        if (GameLogic.checkPurchase(shopCursor) == 0) {
            shopPrice = -1;
            shopMessage = labels[81];
            return;
        }
        shopPrice = LevelTable.prices[shopCursor];
        priceText.delete(0, priceText.length());
        priceText.append(shopPrice);
        shopMessage = labels[90];
    }
}
