import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
	public boolean creditsShown = false;
	public static GameCanvas2 instance = null;

	public int actorArray = 40;

	public int shakeTimer;

	public boolean isRunning = false;

	public boolean resumed;

	public int lives;

	/**
	 * This runs during field initialisation while lives is still 0, so it always reads
	 * LevelTable.levelIds[0].
	 */
	public int levelId = LevelTable.levelIds[lives];

	public String hasLoaded = "";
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

	public boolean loading = false;

	public boolean getTurnPhase = true;

	public byte screenMode;

	public int currentLevel;
	public int lastKey;

	public int mapIndex;
	public int dragOffset;

	public int cameraX2;

	public int cameraY2;
	public int cursorX2;
	public static boolean[] optionEnabled = {true, false, false};

	public int itemIndex;

	public static boolean[] soundFlags = {false, false, false};

	public boolean dirty2 = false;

	public int selectedIndex = -1;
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

	public int dirX;

	public int advanceBombCell;
	public int checkBombNeighbors;

	public int explodeCellAt;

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

	public boolean fogEnabled = false;
	public int frameCount;

	public int timerA;

	public int timerB;

	public static byte[] spawnPositions = new byte[16];

	public static byte[] keyBuffer = new byte[8];

	public static byte[] isMoveTypeValid = new byte[8];

	public int comboCount;

	public int hitCount;

	public byte spriteMode;

	public static boolean soundEnabled;

	public int levelIndex;

	public int difficulty;

	public static int heldKeys;

	public boolean active = true;

	public boolean sceneDirty;

	public int entryCount;

	public int elapsedTicks;

	public static byte[] spawnColumns;

	public byte gameMode = 0;

	public int cutsceneTimer;

	public int startY;

	public int endX;
	public int countA;

	public boolean firstRun2;
	public int countB;

	public int countC;
	public int bombTimer;

	public int chainCount;
	public int countF;
	public int colCount;

	public boolean dead = false;

	public boolean won = false;

	public boolean loaded = false;

	public boolean hasHint = false;

	public int bonusOffsetX;
	public int bonusOffsetY;
	public static byte[] cellBuffer;

	public int animTimer;
	public int blinkTimer;
	public int pauseFlag;

	public byte stepX = 0;
	public byte stepY = 0;

	public int cursorColumn;

	public int cursorPhase;
	public int levelIndex2;
	public int cameraX;
	public int cameraY;
	public int hiddenCount;

	public int offsetY;
	public int moveX;
	public int energy;

	public int mapWidth;

	public int mapHeight;
	public int animFrame;
	public int bossFlag;
	public int bossFrame;

	public int cursorX;
	public int cursorY;

	public int selectedSlot;

	public int trapState;
	public int pendingTileAnim;

	public int needsReset;

	public int pendingItemAnim;
	public int gridWidth;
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

	public boolean soundOn = false;

	public static int globalTick;

	public static int bestTime;

	public long bestScore;

	public boolean frameSkipped;

	public int menuTop;

	public int bonusPoints;

	public int playerHealth;

	public int flagsMask;

	public int drawMenu;

	public boolean menuVisible;

	public int pickupC;

	public int drawCredits;

	public boolean fading;

	public byte lives2;

	public int hitTimer;

	public long lastUpdateTime;

	public int drawMessage;

	public int sceneSpeed;

	public int healthLeft;
	public int pathCost;

	public int menuScroll;

	public int killCount;
	public int moveCount;
	public int targetX;
	public int targetY;
	public byte playerDir;

	public int bombX;
	public int bombY;
	public int bombCount;

	public int bombCount2;

	public int shakeOffset;
	public int bonusPoints2;

	public int pendingSlot = -1;

	public boolean alertShown;
	public int alertUntil;

	public String infoText;

	public boolean hintShown = false;

	public int menuId;

	public int menuArg;

	public int bonus2;

	public int bonusStep;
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

	public int cellRow;

	public int cellCol;

	public int currentCol;

	public int currentRow;

	public int currentTile;

	public int currentTileId;

	public int actorFrame;

	public int actorParam;

	public int overlayParam;

	public int drawOffsetX;

	public int drawOffsetY;

	public int drawAlpha;

	public int backdropIndex;

	public int paletteRow;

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

	public int dataCount;

	public int dataOffset;

	public int dataLength;

	public int dataPos;

	public Graphics screenGraphics;

	public static Image[][] tileImages;

	public static Image[][] tileImages2;

	public static SpriteSheet[] sprites;

	public static SpriteSheet dialogSprite;

	public static byte[] mapBytes;

	public static AnimatedSprite[] animations;

	public static SpriteSheet currentSprite;

	public static byte[] dirOffsets = {0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0};

	public static byte[] directionOrder = {0, 3, 4, 1, 2, 5, 6};
	public long frameStartTime;
	public long frameEndTime;
	public long eventBits;
	public static byte[] saveData = null;

	public static byte[] prefData = null;

	public static int[][] cellTypes;

	public static int[][] cellIds;

	public static byte[][] cellTiles;

	public static byte[][] cellTimers;

	public static byte[][] cellAges;

	public static byte[] pathData;

	public boolean gameComplete;
	public int chunkIndex;
	public int chunkSize;
	public int chunkLimit;
	public int chainSteps;

	public static byte[] levelBytes;

	public static byte[] levelSpare;

	public static int currentIndex;

	public static int loadTotal;

	public static byte[] chunkData;

	public static int[][] tileCost;

	public static int[][] cellCosts;

	public static byte[][] cellFlags;

	public static byte[][] cellOwners;

	public static byte[] mapCopy;

	public final SoundPlayer bitWriter;

	public Actor activeOverlay = null;

	public static Actor[] actors = null;

	public static byte[] actorConfig = null;

	public final Thread gameThread;

	public static GloftDIRU midlet;

	public int targetCol = -1;

	public int targetRow = -1;

	public int savedY;

	public int savedX;

	public int savedParam;

	public static SpriteSheet savedSprite;

	public int savedFrame;

	public byte savedFlags;

	public static boolean inFlash = false;

	public long frameStartMillis;

	public long frameEndMillis;

	public long frameElapsedMillis;

	public boolean enterDone = false;

	public boolean menuOpen = false;

	public boolean creditsOpen = false;

	public boolean dirty = false;

	public boolean dialogOpen = false;

	public boolean busyFlag = false;

	public boolean pendingGc = false;

	public boolean needRead = false;

	public boolean loadDone = false;

	public int lastFrame = -1;

	public static short bonus;

	public int prefLength;
	public int saveLength;
	public boolean noSave;
	public boolean hasKey = false;

	public int playerRow;

	public int playerCol;
	public boolean flashing = false;

	public boolean pauseRequested = false;

	public int difficulty2;
	public int speedLevel;

	public boolean showGrid;

	public boolean showDebug;

	public int sparkleIndex;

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
	public int menuWidth;
	public int itemTotal;

	public int menuMaxWidth;

	public int blinkStep = 2;

	public int blinkOffset;
	public int cursorColor;

	public int menuScrollPos;
	public int frameDelay = 3;

	public int pendingDoor = -1;

	public long lastTickMillis;
	public int[] indexBuffer = null;
	public int lastSelected = -1;

	public static boolean animating = false;

	public static boolean firstRun = true;

	public long lastStepMillis;

	public static boolean musicOn = false;

	public boolean flagX;

	public boolean flagY;

	public boolean flagZ;

	public boolean reverse = false;

	public int tabIndex;
	public int[] scoreSlots = {0, 0, 0, 0, 0};

	public static byte soundState;

	public static final int[] sizeTable = {512, 16384, 131072, 131072, 4096};

	public static String pendingUrl = null;

	public static String lastString = null;

	public static int tileSum;

	public static int tileRowCount;
	public static int tileColCount;

	public static int tileLoad;

	public static int tileScore;

	public static StringBuffer mapFileName;

	public byte cornerX;

	public byte cornerY;

	public boolean mapReady = false;

	public static byte[] moveTable = new byte[16];

	public static byte[] cellTable2 = new byte[16];

	public long lastGoalMillis;
	public boolean ready;
	public int turnCount;
	public boolean waitingFlag;
	public long pauseStart;
	public long pauseTotal;
	public boolean paused = false;
	public boolean resumeRequested = false;
	public long pausedMillis;
	public boolean hasSave;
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
	public boolean canMove = true;
	public int pendingMove = -1;
	public int splitCount;
	public int splitStep;
	public byte splitFlags;
	public int splitLimit;
	public int splitIndex;
	public int targetX2;
	public int targetY2;
	public int mode;
	public byte modeFlags;
	public int goalRow;
	public int animState = -1;
	public byte faceDir = 3;
	public byte faceFlags;
	public int introW;
	public int introH;
	public int baseY;
	public byte pixelFlags;
	public int pixelX;
	public int pixelY;
	public int pixelZ;
	public byte pixelD;
	public int pixelA;
	public int pixelB;
	public static SpriteSheet bannerSet;
	public static int[][] blockedCells;

	public static long[] slotFlags = new long[15];

	public static long[] unitBits = new long[15];

	public static int[][] spriteTable;

	public static long[] tickTimes;

	public static long[] tickBase;

	public static boolean sleepMode;

	public int waitA;
	public int waitB;
	public static long[][] boardCells;
	public static StringBuffer labelPrefix;
	public static StringBuffer helpText;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public int maxSteps = 100;

	public int visitedMask;

	public int lineX;
	public int lineY;
	public int lineError;
	public int lineDx;
	public int lineDy;
	public int lineErrStepA;
	public int lineErrStepB;
	public int lineStepX;
	public int lineStepY;
	public boolean lineActive = true;
	public boolean lineDone;
	public int selRow;
	public int selCol;
	public int destRow;
	public int destCol;
	public static int costTotal;
	public int pathX;
	public int pathY;
	public int pathErr;
	public int pathDx;
	public int pathDy;
	public int pathErrStepA;
	public int pathErrStepB;
	public int pathStep;
	public boolean drawEnabled = true;

	public boolean moveEnabled = true;
	public boolean allowMove = true;
	public int[] pathPoints;
	public int pathPointCount;
	public int pathAnimIndex;
	public int stepTimer = 2;

	public int arrowIndex;

	public int waitTimer = 2;

	public boolean reversePath;
	public boolean bridgeMode = true;

	public boolean needsBuffer = true;

	public long lastActionMillis;

	public int lastMenuIndex = -1;
	public String statusText;
	public StringBuffer scoreBuffer = new StringBuffer();

	public boolean menuDirty = true;

	public boolean needsDraw = true;

	public int creditsOffset;

	public int creditsLine;
	public static final short[][] menuTables = {{0, 0, 1, 1, 6, 3, 2, 2, 3, 4, 4, 5, 5, 6}, {0, 25, 1, 26, 2, 2, 3, 4, 4, 49, 6, 27, 5, 6}, {0, 28, 1, 29, 2, 30, 3, 31}, {0, 32, 1, 33}, {0, 45, 1, 46}, {0, 33, 1, 50}, {0, 101, 1, 100},};

	public static final int[] menuLabelIds = {28, 29, 30};

	public static final int[][] menuLabelRows = {{8, 9, 10, 11, 12, 14, 15, 16, 17, 20, 21, 22, 23}, {8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 20, 21, 22}, {8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 47},};

	public static String[] labels;

	public static byte[] spriteBytes = null;

	public static final String[] dataFiles = {"/w0.bin", "/w1.bin", "/w2.bin"};
	public static int eventCount;

	public long startMillis = System.currentTimeMillis();

	public String messageBody;
	public int messageX;
	public int messageY;
	public int messageW;
	public int messageH;

	public static boolean creditsMode = false;

	/**
	 * The constructor registers the static instance and starts the game thread last, after the
	 * arrays and the sound player exist, because run uses them at once.
	 */
	public GameCanvas2(GloftDIRU midlet) {
		instance = this;
		bossFlag = -1;
		cursorX = -1;
		selectedSlot = -1;
		animations = new AnimatedSprite[6];
		sprites = new SpriteSheet[57];
		initDefaults();
		tileImages = new Image[33][];
		tileImages2 = new Image[2][];
		GameCanvas2.midlet = midlet;
		bitWriter = new SoundPlayer();
		soundEnabled = true;
		setFullScreenMode(true);
		requestRedraw();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * menuArg keeps the previous menu id. A negative id records the change without building a
	 * menu.
	 */
	public final void setState(int id) {
		menuArg = menuId;
		hintShown = false;
		bonus2 = 0;
		menuId = id;
		menuWidth = 0;
		if (id >= 0) {
			initMenu();
		}
	}

	/**
	 * True if any bit in keyMask is held, not all of them.
	 */
	public static boolean isKeyHeld(int keyMask) {
		if ((heldKeys & keyMask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void keyPressed(int keyCode) {
		int keyMask = keyMask(keyCode);
		// heldKeys is static and collects every key currently down. isKeyHeld tests it, and some
		// states clear it outright to drop held input.
		heldKeys |= keyMask;
		resumed = false;
	}

	public final void keyReleased(int keyCode) {
		// XOR with -1 inverts the mask, so only this key's bits are cleared and keys still held
		// stay set.
		heldKeys &= keyMask(keyCode) ^ -1;
		resumed = true;
	}

	public final void resetTimers() {
		bestScore = System.currentTimeMillis();
		globalTick = 0;
		bestTime = 0;
		cutsceneTimer = 0;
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
		bestScore = System.currentTimeMillis();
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
			// State 2 freezes globalTick and bestTime, so timed states resume where they stopped.
			if (screenState != 2) {
				globalTick++;
			}
			frameEndMillis = System.currentTimeMillis();
			// If the previous frame's update and paint took more than 81 ms, this frame is not
			// painted: the loop sleeps and goes straight to the next update, and the skip is
			// recorded in frameSkipped.
			if (frameElapsedMillis > (long) 81) {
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
				bestTime++;
			}
			// Measures update plus repaint for this frame, so the skip test on the next pass can
			// use it.
			frameElapsedMillis = Math.abs(System.currentTimeMillis() - frameStartMillis);
			// Pads each painted frame to about 62 ms (roughly 16 frames a second). If the frame
			// already took longer, the value is zero or negative and sleep returns at once.
			sleep((long) 62 - (System.currentTimeMillis() - frameStartMillis));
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
		GameLogic.resetGame(this);
		bitWriter.shutdown();
		midlet.exitApp();
	}

	private void updateState() throws Exception {
		tickEffects();
		handleInput2();
		switch (screenState) {
			case 0:
				animations[0] = new AnimatedSprite(loadSpriteSheet("/ui.f", 0), 0, 0, null);
				animations[0].setAnimation(0);
				screenState = 6;
				resetTimers();
				break;
			case 1:
				GameLogic.updateFrame(this);
				break;
			case 2:
			case 12:
				break;
			case 3:
				quit = true;
				break;
			case 5:
				// While creditsShown, maps 0 to 5 are loaded one per frame. The last load also
				// sets the flags that follow loading; once stepIndex passes 5, runStep takes over.
				if (creditsShown && stepIndex <= 5) {
					loadMap(stepIndex++);
					for (int i = 0; i < 3; i++) {
						soundFlags[i] = false;
					}
					for (int i = 1; i < 3; i++) {
						optionEnabled[i] = false;
					}
					resetTimers();
					switch (stepIndex) {
						case 5:
							loadDone = true;
							needRead = true;
							pendingGc = true;
							cursorPhase = 0;
							levelIndex2 = 13;
							heldKeys = 0;
							break;
						default:
							break;
					}
				} else {
					runStep();
				}
				// Runs on both branches, so the frame timers restart after every load step and
				// after runStep.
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
					sprites[18] = loadSpriteSheet("/ui.f", 3);
					// The cursor colour is the low byte of header entry 2 of sprite sheet 18,
					// which must be loaded first on the line above.
					cursorColor = sprites[18].header[2] & 255;
					GameLogic.resetGame(this);
					setState(3);
					screenState = 7;
				}
				break;
			case 7:
				if (hintShown) {
					screenState = 8;
					stepIndex = 0;
					bonusStep = 29;
				}
				break;
			case 8:
				loadStage(stepIndex++);
				resetTimers();
				break;
			case 9:
				try {
					flushBuffers();
					// With bonusStep 29, set when entering state 8, steps continue from stepIndex,
					// which state 8 has advanced past 24. Subtracting 24 makes the event sequence
					// start at a low number.
					int nextStep = bonusStep == 5 ? stepIndex : stepIndex - 24;
					handleEvent(nextStep);
					nextStep++;
					stepIndex++;
					flagY = true;
					// After the event with index 4 (nextStep 5), the state moves on. The first
					// time through it goes to state 30 and sets enterDone; after that it goes to
					// state 4.
					switch (nextStep) {
						case 5:
							if (enterDone) {
								screenState = 4;
								if (menuId == -1) {
									creditsPhase = 0;
									setState(0);
								} else {
									creditsPhase = 2;
								}
							} else {
								screenState = 30;
								enterDone = true;
							}
							forwardAction(19);
							break;
						default:
							break;
					}
				} catch (Exception e) {
				}
				resetTimers();
				break;
			case 11:
				dialogOpen = true;
				creditsOpen = true;
				screenState = 5;
				pauseRequested = true;
				resetTimers();
				break;
			case 15:
				GameLogic.showPendingMessage(this);
				break;
			case 16:
				creditsShown = true;
				resetLevel();
				heldKeys = 0;
				break;
			case 17:
				GameLogic.updateResultPhase(this);
				break;
			case 20:
				if (globalTick > 30) {
					noHint = true;
					dialogOpen = true;
					creditsOpen = true;
					resetGame();
				}
				break;
			case 21:
				handleState(stepIndex++);
				resetTimers();
				break;
			case 22:
				handleItemUse();
				break;
			case 27:
				GameLogic.updateMovement(this);
				break;
			case 28:
				try {
					GameLogic.handleMenuAction(this, stepIndex);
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
				GameLogic.updateTransition(this);
				break;
			case 31:
				break;
			case 35:
				GameLogic.advanceCredits(this, stepIndex++);
				resetTimers();
				// After the twelfth credits step, move to the result state and forward action 15.
				if (stepIndex == 12) {
					screenState = 17;
					creditsPhase = 0;
					forwardAction(15);
				}
				break;
			default:
				break;
		}
	}

	public static boolean isUnlocked(int index) {
		// Levels 0 and 3 are always unlocked, whatever the save holds.
		if (index != 0 && index != 3) {
			int v;
			// Levels other than 0 and 3 unlock when the short at offset 6 of saveData reaches the
			// level's threshold in LevelTable.unlockScores. saveData must already be loaded, or
			// this throws.
			if ((v = readShort(saveData, 6)) >= LevelTable.unlockScores[index]) {
				return true;
			}
			return false;
		}
		return true;
	}

	private void loadStage(int index) {
		// Indexes 0 to 20 each load one sound, one per frame, so a long load is spread over many
		// frames. Index 0 first calls load, index 20 calls release after its sound, and each step
		// runs a collection to free memory.
		if (index < 21) {
			if (index == 0) {
				bitWriter.load();
			}
			bitWriter.loadSound(index);
			switch (index) {
				case 20:
					bitWriter.release();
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
				sprites[9] = loadSpriteSheet("/cm.f", 7);
				break;
			case 22:
				sprites[0] = loadSpriteSheet("/ui.f", 2);
				break;
			case 23:
				showSubScreenFive();
				MenuScreen.sentinelIndex = MenuScreen.firstEnabledScreen();
				MenuScreen.lastItemScreen3 = MenuScreen.firstEnabledItem(3);
				MenuScreen.lastItemScreen4 = MenuScreen.firstEnabledItem(4);
				if (MenuScreen.sentinelIndex == -1) {
					showSubScreenSix();
				}
				tileImages2[0] = loadFrames("/demoui.f", 0, 0);
				tileImages2[1] = loadFrames("/demoui.f", 0, 1);
				break;
			case 24:
				bitWriter.startThread();
				screenState = 9;
				setState(-1);
				labelPrefix = new StringBuffer(labels[8]);
				// Drops the last character of the label text before it is used as a prefix. An
				// empty label would make delete throw.
				labelPrefix.delete(labelPrefix.length() - 1, labelPrefix.length());
				helpText = new StringBuffer(labels[20]);
				helpText.delete(helpText.length() - 1, helpText.length());
				mapFileName = new StringBuffer("1");
				break;
			default:
				return;
		}
	}

	// Splits the file into NUL-terminated ISO-8859-1 strings.
	public static String[] loadStrings(String f, int count) {
		byte[] buf = loadBytes(f, 0);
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
}
