import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the game screens; runStep advances a loading sequence one step per call, keyed by
 * stepIndex0.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    public boolean ready = false;
    public int frame;
    public boolean canRepaint = true;
    public int offsetX;
    public int offsetY;
    public int mode = defaultMode;
    public int selection = -1;
    public boolean busy = false;
    public int tileCount;
    public int rowCount;
    public int cellCount;
    public static boolean[] pressedFlags = {false, false, false};
    public boolean dirty = false;
    public int target = -1;
    public boolean blocked = false;
    public boolean highlighted = false;
    public int offset;
    public boolean fogEnabled = false;
    public int score;
    public int comboCount;
    public int hitCount;
    public static boolean soundEnabled;
    public int stage;
    public int difficulty;
    public static int globalCounter;
    public boolean sceneDirty;
    public int cursor;
    public byte gameMode = 0;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public boolean firstRun2;
    public int gridX;
    public int gridY;
    public byte pendingMove2 = 0;
    public byte lightLevel = 0;
    public int cursorPhase;
    public int levelIndex;
    public int mapWidth;
    public int mapHeight;
    public int cursorX;
    public int cursorY;
    public int pendingTileAnim;
    public static byte screenState = 0;
    public int creditsPhase;
    public static int globalTick;
    public long startTime;
    public int flagsMask;
    public boolean fading;
    public long actionTimer;
    public int pathCost;
    public int bonusPoints2;
    public int alertUntil;
    public String infoText;
    public boolean menuActive;
    public int menuId;
    public int menuArg;
    public int menuCursor;
    public int bonusStep;
    public int stepIndex0;
    public int genIndex;
    public int levelFlags;
    public int chunkCount;
    public int pendingSkip;
    public InputStream dataStream;
    public static Image[][] tileImages;
    public static SpriteSheet[] sprites;
    public static SpriteSheet dialogSprite;
    public static byte[] mapBytes;
    public static AnimatedSprite[] animations;
    public long collectedBits;
    public long flagsB;
    public long eventBits;
    public boolean creditsShown = false;
    public static byte[] saveData = null;
    public static byte[] levelSpare;
    public static byte[] chunkData;
    public static int[][] tileCost;
    public static int[][] cellCosts;
    public static byte[][] cellFlags;
    public static byte[][] cellOwners;
    public static byte[] mapCopy;
    public final JavaBitWriter bitWriter;
    public static Actor[] actors = null;
    public static byte[] actorConfig = null;
    public static GloftDIRU midlet;
    public boolean creditsOpen = false;
    public boolean dialogOpen = false;
    public boolean pendingGc = false;
    public boolean needRead = false;
    public boolean loadDone = false;
    public int lastFrame = -1;
    public static short bonus;
    public boolean flashing = false;
    public boolean hasHeader;
    public boolean hasFooter;
    public boolean hasSubtitle;
    public static SpriteSheet bannerSet;
    public static Image splashImage;
    public static int stageCount;
    public boolean menuDirty = true;
    public static String[] labels;

    // Performs one step of the incremental loading sequence.
    private void runStep() {
        try {
            // While creditsShown is true the counter is shifted down by 5, so the first five calls
            // map to negative steps and hit the default branch with negative indexes that match no
            // range there.
            int step = this.stepIndex0;
            if (creditsShown) {
                step -= 5;
            }
            // The counter is advanced before the step runs, so a step that throws is not retried;
            // the catch resets the counter to 0 instead.
            this.stepIndex0++;
            switch (step) {
                case 0:
                    if (loadDone) {
                        saveRecordStore();
                    }
                    return;
                case 1:
                    if (needRead) {
                        loadRecordStore();
                    }
                    return;
                case 2:
                    if (pendingGc) {
                        System.gc();
                        pendingGc = false;
                    }
                    return;
                case 3:
                    sprites[41].prepare(1);
                    return;
                case 4:
                    if (MenuScreen.sentinelIndex != -1) {
                        showSubScreenSix();
                    }
                    if (dialogOpen) {
                        GameLogic.resetGame(this);
                    }
                    return;
                case 5:
                    if (creditsOpen) {
                        releaseFonts();
                    }
                    return;
                case 6:
                    {
                        int savedDifficulty;
                        // Values 0 to 2 read from the save are taken as they are; otherwise a
                        // current difficulty whose value mod 9 is below 3 is raised to 3.
                        if ((savedDifficulty = readDifficulty()) < 3) {
                            difficulty = savedDifficulty;
                        } else if ((difficulty + 9) % 9 < 3) {
                            difficulty = 3;
                        }
                        // Only the remainder mod 9 is passed on, so for example 12 is applied as
                        // 3.
                        applyDifficulty(difficulty % 9);
                        return;
                    }
                case 7:
                    computePath();
                    return;
                case 8:
                    resetSlots();
                    loadTables();
                    return;
                case 9:
                    GameCanvas.loadLevel(this);
                    return;
                case 10:
                    {
                        // The per-phase archive path is built from cursorPhase; for cursorPhase 2
                        // it is "/2.f".
                        String path = new StringBuffer("/").append(cursorPhase).append(".f").toString();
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
                                        SpriteSheet sheet = loadSheetFrame("/mmv.f", 1, 0);
                                        tileImages[31] = sheet.frames[0];
                                        animations[5] = new AnimatedSprite(loadSprite("/mm1.f", 0), 0, 0, null);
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
                                        GameLogic.loadSprite(this, index);
                                        SpriteSheet sheet = loadSheetFrame("/mmv.f", 3, 0);
                                        tileImages[32] = sheet.frames[0];
                                        sprites[20] = loadSheetFrame("/gen0.f", 7, 0);
                                        if (index == 1) {
                                            dataStream.close();
                                            dataStream = null;
                                        }
                                        return;
                                    }
                                case 5:
                                    {
                                        SpriteSheet sheet = loadSheetFrame("/mmv.f", 2, 0);
                                        tileImages[30] = sheet.frames[0];
                                        sprites[20] = loadSheetFrame("/gen0.f", 7, 0);
                                        animations[5] = new AnimatedSprite(loadSprite("/b1.f", 0), 0, 0, null);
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
                                loadBackground(sprites[12] != null || tileImages[6] != null || sprites[53] != null
                                        || gameMode == 1 || gameMode == 4 || gameMode == 5 || gameMode == 3);
                                break;
                            case 1:
                                collectedBits = 0L;
                                flagsB = 0L;
                                eventBits = 0L;
                                levelFlags = 0;
                                difficulty++;
                                // The stored difficulty is capped at 3 even though the field keeps
                                // counting up.
                                writeDifficulty(difficulty < 3 ? difficulty : 3);
                                saveRecordStore();
                                break;
                            case 2:
                                tileCost = new int[mapWidth][mapHeight];
                                cellFlags = new byte[mapWidth][mapHeight];
                                cellOwners = new byte[mapWidth][mapHeight];
                                cellCosts = new int[mapWidth][mapHeight];
                                // When levelSpare is null, this step returns straight away and
                                // skips the shared break at the end of the switch.
                                if (levelSpare != null) {
                                    mapCopy = new byte[levelSpare.length];
                                    break;
                                }
                                return;
                            case 3:
                                flushTileAnim();
                                break;
                            case 4:
                                bonusPoints2 = 0;
                                hitCount = 0;
                                comboCount = 0;
                                resetCounters();
                                break;
                            case 5:
                                // The alert stays up for 48 ticks after the current tick.
                                alertUntil = globalTick + 48;
                                infoText = new StringBuffer(labels[38]).append("\n").append(score).append(" ")
                                        .append(labels[39]).toString();
                                requestRedraw();
                                break;
                            case 6:
                                applyFrameSet(dialogSprite, true);
                                dialogSprite = null;
                                System.gc();
                                break;
                            case 7:
                                // Clearing creditsShown here drops the 5-step shift, so the next
                                // load sequence starts counting from step 0.
                                creditsShown = false;
                                mapBytes = null;
                                System.gc();
                                bitWriter.play(16 + cursorPhase);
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
            this.stepIndex0 = 0;
            GameLogic.resetGame(this);
            screenState = 5;
        }
    }

    private static int readSlotCount() {
        int unlocked;
        // Save byte 8 minus 4 gives the slot count; handleMenuSelect raises that byte to at least
        // 8, which gives a count of 4 or more.
        unlocked = saveData[8] - 4;
        return unlocked;
    }

    private void loadBackground(boolean keep) {
        try {
            InputStream stream;
            int count;
            // "/o.f" starts with a count byte and then a table with 8 bytes per entry; entry 0's
            // size sits at offset 4 and entry 1's size at offset 12.
            byte[] data = new byte[(count = (stream = this.getClass().getResourceAsStream("/o.f")).read()) << 3];
            stream.read(data);
            int size;
            byte[] data1 = new byte[size = readInt(data, 4)];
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
            // remembered in lastFrame.
            lastFrame = readSlotCount();
            sheet.buildImages(lastFrame, 0, -1, -1);
            sheet.palette = lastFrame;
            sheet.rawData = null;
            animations[0] = new AnimatedSprite(sheet, 0, 0, null);
            System.gc();
            // This reads on from the still-open stream, so it depends on the early close above
            // having been skipped.
            if (keep) {
                int size2;
                byte[] data2 = new byte[size2 = readInt(data, 12)];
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
        return menuTables[menuId][menuCursor << 1];
    }

    public final void handleLeftCommand() {
        switch (currentMenuOp()) {
            case 0:
                if (menuArg == 0) {
                    screenState = 4;
                }
                setState(menuArg);
                break;
            case 1:
                // creditsPhase holds the action that was chosen earlier by handleMiddleCommand or
                // handleActionKey, and it is cleared to -1 afterwards.
                switch (creditsPhase) {
                    case 1:
                        resetLevel();
                        break;
                    case 4:
                        screenState = 15;
                        dialogOpen = true;
                        creditsOpen = true;
                        resetGame();
                        break;
                    case 5:
                        screenState = 3;
                        bitWriter.shutdown();
                        ((MIDlet) midlet).notifyDestroyed();
                        break;
                    case 6:
                        GameLogic.resetGame(this);
                        screenState = 9;
                        bonusStep = 29;
                        setState(-1);
                        // Setting stepIndex0 to 0 restarts the loading sequence from its first
                        // step.
                        stepIndex0 = 0;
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
                bitWriter.enabled = !bitWriter.enabled;
                if (bitWriter.enabled) {
                    bonus = 32;
                    forwardAction(0);
                } else {
                    bitWriter.stopCurrent();
                    bonus = 33;
                }
                setTableEntry(5, 0, bonus);
                return;
            case 1:
                {
                    soundEnabled = !soundEnabled;
                    int index = 51;
                    // The vibration runs only when the option is being switched on, as feedback.
                    if (soundEnabled) {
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

    public final void handleMiddleCommand() {
        switch (currentMenuOp()) {
            case 0:
                screenState = 1;
                splashImage = null;
                return;
            case 1:
                setState(6);
                creditsPhase = 1;
                return;
            case 2:
                setState(5);
                return;
            case 3:
                screenState = 33;
                menuDirty = true;
                return;
            case 4:
                // Operation 4 is ignored on level 13 of phase 0.
                if (levelIndex == 13 && cursorPhase == 0) {
                    break;
                }
                setState(6);
                creditsPhase = 4;
                return;
            case 5:
                setState(6);
                creditsPhase = 5;
                return;
            case 6:
                setState(6);
                creditsPhase = 6;
                return;
            default:
                // Any other operation code closes the menu.
                menuActive = false;
                break;
        }
    }

    private void resetLevel() {
        // The restart uses a different bonusStep depending on whether the credits were shown.
        if (creditsShown) {
            bonusStep = 97;
            stepIndex0 = 0;
        } else {
            bonusStep = 92;
            stepIndex0 = 0;
        }
        dialogOpen = true;
        fading = false;
        screenState = 11;
        pendingMove2 = 0;
        lightLevel = 0;
        flagsMask = 0;
        cursorY = -1;
        cursorX = -1;
        actionTimer = 0L;
    }

    public final void handleMenuSelect() {
        switch (currentMenuOp()) {
            case 0:
                bitWriter.stopCurrent();
                cursorPhase = 0;
                fogEnabled = false;
                screenState = 15;
                stageCount = getCount(cursorPhase);
                creditsOpen = true;
                resetGame();
                return;
            case 1:
                bitWriter.stopCurrent();
                cursorPhase = 1;
                levelIndex = 0;
                screenState = 15;
                stageCount = getCount(cursorPhase);
                creditsOpen = true;
                resetGame();
                firstRun2 = true;
                fogEnabled = false;
                // Unlock progress in save byte 9 is only ever raised, never lowered.
                if (saveData[9] < 1) {
                    saveData[9] = 1;
                    return;
                }
                break;
            case 2:
                bitWriter.stopCurrent();
                cursorPhase = 2;
                levelIndex = 0;
                fogEnabled = false;
                screenState = 15;
                stageCount = getCount(cursorPhase);
                creditsOpen = true;
                resetGame();
                firstRun2 = true;
                if (saveData[9] < 2) {
                    saveData[9] = 2;
                }
                // Choosing phase 2 raises save byte 8 to at least 8, which makes readSlotCount
                // return at least 4.
                if (saveData[8] < 8) {
                    saveData[8] = 8;
                    return;
                }
                break;
            case 3:
                setState(4);
                return;
            default:
                screenState = 3;
                bitWriter.shutdown();
                midlet.quit();
                break;
        }
    }

    public final void setSoundOption() {
        int index = 0;
        switch (currentMenuOp()) {
            case 0:
                bitWriter.enabled = true;
                index = 32;
                break;
            case 1:
                bitWriter.enabled = false;
                index = 33;
                break;
            default:
                break;
        }
        creditsPhase = 0;
        setTableEntry(5, 0, (short) index);
    }

    public final void handleActionKey() {
        switch (currentMenuOp()) {
            case 0:
                break;
            case 1:
                bitWriter.stopCurrent();
                releaseBuffers();
                // A continue is only possible when the save exists and byte 13 marks it valid;
                // otherwise it falls through to the code below the switch.
                if (saveData != null && isSaveValid()) {
                    difficulty = 0;
                    needRead = true;
                    firstRun2 = true;
                    stepIndex0 = 0;
                    screenState = 28;
                    return;
                }
                break;
            case 2:
                setState(5);
                return;
            case 3:
                screenState = 33;
                bitWriter.stopCurrent();
                menuDirty = true;
                return;
            case 4:
                screenState = 22;
                creditsPhase = 0;
                bitWriter.stopCurrent();
                return;
            case 5:
                setState(6);
                creditsPhase = 5;
                return;
            case 6:
                resetCursor();
                screenState = 10;
                bitWriter.stopCurrent();
                return;
            default:
                menuActive = false;
                return;
        }
        bitWriter.stopCurrent();
        // Starts a new game when no valid save exists; otherwise it moves on to screen state 31.
        if (!isSaveValid()) {
            GameLogic.startNewGame(this);
            return;
        }
        flashing = true;
        creditsShown = false;
        screenState = 31;
    }

    public final void prevMenuItem() {
        menuCursor--;
        if (menuCursor < 0) {
            // Moving up from the first item wraps round to the last one, using the pair count of
            // the table.
            menuCursor = (menuTables[menuId].length >> 1) - 1;
        }
    }

    public final void nextMenuItem() {
        // Moving down wraps round to item 0; a table with no entries would cause a division by
        // zero here.
        menuCursor = (menuCursor + 1) % (menuTables[menuId].length >> 1);
    }

    public static final void applyFrameSet(SpriteSheet sheet, boolean keep) {
        if (sheet == null) {
            return;
        }
        sheet.release(keep);
    }

    public final void requestRedraw() {
        sceneDirty = true;
    }

    private void loadHeaderFrame(int index) throws Exception {
        int size;
        // This reads the size field of the header entry at index i, found at offset 8i + 4 of the
        // entry table.
        byte[] data = new byte[size = readInt(chunkData, index * 8 + 4)];
        dataStream.read(data);
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(data, 0);
        sheet.buildImages(0, 0, -1, -1);
        switch (index) {
            case 0:
                // Header sheets 0 and 1 are always read from the stream so the position stays in
                // step, but they are only kept when the matching bit in flagsB is set.
                if ((flagsB & 1L) != 0L) {
                    sprites[55] = sheet;
                }
                break;
            case 1:
                if ((flagsB & 2L) != 0L) {
                    sprites[16] = sheet;
                }
                break;
            case 2:
                tileImages[0] = null;
                sprites[42] = sheet;
                break;
            case 3:
                tileImages[8] = sheet.frames[0];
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
            int size;
            byte[] data = new byte[size = readInt(chunkData, index * 8 + 4)];
            dataStream.read(data);
            SpriteSheet sheet;
            (sheet = new SpriteSheet()).load(data, 0);
            sheet.buildImages(0, 0, -1, -1);
            switch (index) {
                case 0:
                    tileImages[11] = sheet.frames[0];
                    break;
                case 1:
                    switch (cursorPhase) {
                        case 1:
                        case 2:
                            // This check is always true here, because only phases 1 and 2 reach
                            // this point.
                            if (cursorPhase != 0) {
                                sheet.buildImages(cursorPhase, 0, -1, -1);
                                sheet.prepare(0);
                                sheet.palette = cursorPhase;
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
                    tileImages[3] = sheet.frames[1];
                    break;
                case 3:
                    sprites[13] = sheet;
                    clearFrameSlots();
                    break;
                case 4:
                    tileImages[5] = sheet.frames[0];
                    break;
                case 5:
                    if ((eventBits & 0x20L) != 0L) {
                        tileImages[18] = sheet.frames[0];
                    }
                    break;
                case 6:
                    sprites[43] = sheet;
                    tileImages[20] = null;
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
        if ((flagsB & 1L) == 0L) {
            for (int i = 0; i < 5; i++) {
                // Clears the first five frames of sprite 13 when bit 0 of flagsB is not set.
                sprites[13].frames[0][i] = null;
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
            // Bit index of collectedBits decides whether this entry is loaded. The shift works on
            // a long, so all 43 indexes have their own bit.
            if ((collectedBits & 1L << index) != 0L) {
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
                            tileImages[24] = sheet.frames[0];
                        }
                        if (hasFooter) {
                            sheet.buildImages(1, 0, -1, -1);
                            tileImages[25] = sheet.frames[1];
                        }
                        break;
                    case 3:
                        spriteIndex = 7;
                        break;
                    case 4:
                    case 21:
                        if (cursorPhase == 2) {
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
                        if (cursorPhase == 2) {
                            // In phase 2 this entry is rebuilt with palette 1 instead of the
                            // default images.
                            sheet.frames = (Image[][]) null;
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
                            if (cursorPhase == 2) {
                                sheet.frames = (Image[][]) null;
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
                        bannerSet = sheet;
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
                    tileImages[imageIndex] = sheet.frames[0];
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
                // runStep once index 2 is done.
                chunkData = new byte[chunkCount * 8];
                dataStream.read(chunkData);
            }
            int size;
            byte[] data = new byte[size = readInt(chunkData, index * 8 + 4)];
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
                    tileImages[27] = sheet.frames[0];
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {}
    }

    private static int readDifficulty() {
        byte value;
        // Save byte 12 holds the stored difficulty.
        return value = saveData[12];
    }

    private static void writeDifficulty(int value) {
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

    private void computePath() {
        pathCost = getEntryY(cursorPhase, levelIndex);
    }
}
