import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: per-cell grid logic, level snapshots, resource loading helpers
// and the save/restore of the tracking state.
public final class GameCanvas extends Canvas implements Runnable {
    public int frameCounter;
    public int stateIndex = startScreen;
    public int pendingAction = -1;
    public int nextState;
    public int repeatCount;
    public int holdTime = 0;
    public boolean bonusActive = false;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public byte volume = 2;
    public byte speedSetting = 2;
    public byte languageIndex;
    public boolean trackingEnabled = false;
    public int itemsLeft;
    public int exitX;
    public int exitY;
    public byte savedProgressByte;
    public int savedItemsLeft;
    public int entryCount;
    public int savedEntryCount;
    public byte gameMode = 0;
    public int startY;
    public int endX;
    public int countB;
    public int countA;
    public int bombTimer;
    public int chainCount;
    public boolean dead = false;
    public boolean won = false;
    public boolean hasHint = false;
    public static byte[] triggerData;
    public int blinkTimer;
    public int bonusPoints;
    public byte moveStep = 0;
    public byte direction = 0;
    public int mapWidth;
    public int mapHeight;
    public int score;
    public int cursorX;
    public int cursorY;
    public int cursorState;
    public int targetCursorX;
    public int targetCursorY;
    public static byte spareFlag = 0;
    public static int globalTick;
    public int menuTop;
    public int playerY;
    public int playerHealth;
    public int flagsMask;
    public int pickupC;
    public int drawCredits;
    public long lastTime;
    public int bombCount;
    public int menuScroll;
    public int bombX;
    public int bombY;
    public int collectTimer;
    public int bombCount2;
    public int bonusStep;
    public int bombNone = -1;
    public int bombRange;
    public int screenDelay;
    public int stepIndex;
    public int cellRow;
    public int cellCol;
    public int savedMenuTop;
    public int savedPlayerY;
    public int savedPickupC;
    public int savedDrawCredits;
    public int savedBonusPoints;
    public int savedBombCount;
    public int savedMenuScroll;
    public int savedScore;
    public int savedEndX;
    public int savedStartY;
    public int difficulty;
    public int levelNumber;
    public int savedDifficulty;
    public int savedLevelNumber;
    public static SpriteSheet[] sprites;
    public static SpriteSheet fontSprite;
    public static Animation[] animations;
    // x offsets at 0..7, y offsets at 8..15, indexed by direction
    public static byte[] dirOffsets = {0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0};
    public long lastTickTime;
    public static byte[] saveData = null;
    public static byte[] prefData = null;
    public static int[][] cellTypes;
    public static int[][] cellIds;
    public static byte[][] cellTiles;
    public static byte[][] cellTimers;
    public static byte[][] cellAges;
    public boolean gameComplete;
    public int snapX;
    public int snapY;
    public static byte[] levelSpare;
    public static int currentIndex;
    public static int savedIndex;
    public static int[][] tileCost;
    public static int[][] cellCosts;
    public static byte[][] cellFlags;
    public static byte[][] cellOwners;
    public static byte[] mapCopy;
    public static boolean firstRun = true;
    public long eventTime;
    public static int lineX1;
    public static int lineX2;
    public static int lineY1;
    public static int lineY2;
    public MenuScreen menuScreen;
    public boolean needsUpdate = true;
    public int pendingMove = -1;
    public int splitCount;
    public int stepCount;
    public byte maxTurns;
    public int savedFlagA;
    public int savedFlagB;
    public int targetX2;
    public int targetY2;
    public int mode;
    public byte activeUnit;
    public int goalRow;
    public int animState = -1;
    public byte enemyType = 3;
    public byte savedEnemyType;
    public int savedPendingMove;
    public int savedSplitCount;
    public int savedStepCount;
    public byte savedMaxTurns;
    public int savedTargetX;
    public int savedTargetY;
    public int savedMode;
    public byte savedActiveUnit;
    public int savedGoalRow;
    public int savedAnimState;
    public static int[][] blockedCells;
    public static long[] slotFlags = new long[15];
    public static long[] unitBits = new long[15];
    public static int[][] savedBlocked;
    public static long[] savedSlotFlags;
    public static long[] savedUnitBits;
    public static boolean savedNeedsUpdate;
    public int savedFlagC;
    public int savedFlagD;
    public static boolean creditsMode = false;

    /**
     * Advances a fuse cell one step per call while its id is positive. At id 4 it lights every
     * adjacent tile 30 by bumping that neighbour's id. From id 16 on, the tile is removed. The id
     * always increments, so the fuse keeps counting after the tile is gone.
     */
    public final void updateFuseCell() {
        int code;
        if ((code = cellIds[this.cellRow][this.cellCol]) > 0) {
            int row = this.cellRow;
            int col = this.cellCol;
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
                clearNeighborAges(row, col);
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
        int row = this.cellRow;
        int col = this.cellCol;
        int id;
        if ((id = cellIds[row][col]) > 0) {
            if (id >= 8) {
                beginMove(row, col);
                cellTiles[row][col] = -1;
                clearNeighborAges(row, col);
            }
            cellIds[row][col] = id + 1;
            cellAges[row][col] = 0x10;
        }
    }

    /**
     * Clears the tile and sets the type to 32 only while the cell's id is positive. The order
     * matters: the tile is cleared and the ages marked before beginMove runs.
     */
    public final void destroyCurrentCell() {
        int row = this.cellRow;
        int col = this.cellCol;
        int id;
        if ((id = cellIds[row][col]) > 0) {
            cellTiles[row][col] = -1;
            cellTypes[row][col] = 32;
            clearNeighborAges(row, col);
            beginMove(row, col);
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
     * (pickupC or drawCredits) to be above zero.
     */
    public final void tryPushCell() {
        int row = this.cellRow;
        int col = this.cellCol;
        int cell = cellTypes[row][col] >> 8;
        int state = cellTypes[row][col] & 255;
        int anim;
        if ((cell & 256) == 0
                && ((state == 9 && pickupC > 0) || (state == 8 && drawCredits > 0))
                && playerY == col) {
            // The player must stand in the same column and in an adjacent row. No push starts
            // while animation 17 or 18 is already playing or while playerHealth is above 4.
            if ((menuTop == row - 1 || menuTop == row + 1)
                    && (anim = animations[0].animationId) != 18 && anim != 17 && playerHealth <= 4) {
                moveStep = 0;
                direction = 0;

                if (menuTop == row - 1) {
                    // The low 3 bits of flagsMask hold the push side. The value 2 means the player
                    // is at row - 1, and 4 means the player is at row + 1.
                    flagsMask = flagsMask & ~0x7 | 0x2;
                    GameLogic.startAction(this, 18);
                } else {
                    flagsMask = flagsMask & ~0x7 | 0x4;
                    GameLogic.startAction(this, 17);
                }

                if (state == 9) {
                    cursorX = 24;
                    cursorY = 0;
                } else {
                    cursorX = 25;
                    cursorY = 0;
                }
            }
        }
    }

    /**
     * A switch phase lives in bits 4..7 of the flags. A nonzero phase advances once every 3 global
     * ticks and stops at 3.
     */
    public final void updateSwitchCell() {
        int row = this.cellRow;
        int col = this.cellCol;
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
                        // -513 clears bit 9 of the flags. That is the same bit as the 256 flag
                        // that tryPushCell reads after shifting, so clearing it makes the
                        // neighbour pushable again.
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
        int row = this.cellRow;
        int col = this.cellCol;
        int cellClass;
        if ((cellClass = cellTypes[row][col] >> 8) < 6) {
            switch (cellClass) {
                // Class -1 arms to 3 when the player is within 3 cells on both axes. A distance of
                // 4 in either direction does not count.
                case -1:
                    if (Math.abs(menuTop - row) < 4 && Math.abs(playerY - col) < 4) {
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
                            if (isPassable(row, col - 1)) {
                                cellClass = 3;
                            }
                            break;
                        case 2:
                            if (isPassable(row + 1, col)) {
                                cellClass = 3;
                            }
                            break;
                        case 3:
                            if (isPassable(row, col + 1)) {
                                cellClass = 3;
                            }
                            break;
                        case 4:
                            if (isPassable(row - 1, col)) {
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
    public final void setCellState(int state) {
        int row = this.cellRow;
        int col = this.cellCol;
        int flags = cellTypes[row][col] >> 8;
        cellTypes[row][col] = flags << 8 | state;
        if (cellTimers[row][col] <= 0) {
            if (flags == 0) {
                // With flags 0, this handles a passable cell while playerHealth is 0 or below.
                // -2049 clears bit 11 of flagsMask, and the cell's flags become 1 so this branch
                // runs only once.
                if (isPassable(row, col) && playerHealth <= 0) {
                    flagsMask &= -2049;
                    cellTypes[row][col] = 0x100 | state;
                    // Uses action 40 when eventTime is at least 5 seconds from now, in either
                    // direction, and action 48 otherwise.
                    if (Math.abs(eventTime - System.currentTimeMillis()) >= 5000L) {
                        GameLogic.startAction(this, 40);
                    } else {
                        GameLogic.startAction(this, 48);
                    }
                    forwardAction(3);
                }
            } else if ((globalTick >> 1 & 1) == 0
                    && sprites[state == 14 ? 8 : 22] != null
                    && flags < sprites[state == 14 ? 8 : 22].getFrameCount(0) - 1) {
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
    public static void clearNeighborAges(int row, int col) {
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
        savedDifficulty = difficulty;
        savedItemsLeft = itemsLeft;
        savedScore = score;
        savedBombCount = bombCount;
        savedMenuScroll = menuScroll;
        savedMenuTop = menuTop;
        savedPlayerY = playerY;
        savedPickupC = pickupC;
        savedDrawCredits = drawCredits;
        savedBonusPoints = bonusPoints;
        savedEntryCount = entryCount;
        savedEndX = endX;
        savedStartY = startY;
        savedIndex = currentIndex;
        if (levelSpare != null) {
            System.arraycopy(levelSpare, 0, mapCopy, 0, levelSpare.length);
        }

        int idx = 0;

        while (idx < mapWidth) {
            // Rows are indexed by x up to mapWidth, and each copy covers mapHeight entries.
            System.arraycopy(cellIds[idx], 0, tileCost[idx], 0, mapHeight);
            System.arraycopy(cellTimers[idx], 0, cellFlags[idx], 0, mapHeight);
            System.arraycopy(cellTiles[idx], 0, cellOwners[idx], 0, mapHeight);
            System.arraycopy(cellTypes[idx], 0, cellCosts[idx], 0, mapHeight);
            ++idx;
        }

        saveLevelState();
    }

    /**
     * Restores the last snapshot. The cursor and bomb state are reset, and the camera is placed
     * 64/80 pixels from the saved player cell. For example, a menuTop of 10 gives snapX = 160 - 64
     * = 96.
     */
    public final void restoreSnapshot() {
        cursorState = -1;
        cursorY = -1;
        cursorX = -1;
        bombX = 0;
        bombY = 0;
        gameComplete = true;
        snapX = (savedMenuTop << 4) - 64;
        snapY = (savedPlayerY << 4) - 80;
        bonusStep = 0;
        if (dead) {
            bombNone = 15;
            dead = false;
            // These fixed cells in the snapshot are cleared depending on how the level ended. This
            // runs before the grids are copied back, so the clears take effect on restore.
            cellCosts[37][7] = -1;
            cellCosts[39][5] = -1;
        } else if (won) {
            bombNone = 17;
            won = false;
            cellCosts[46][7] = -1;
            cellCosts[50][7] = -1;
        }

        hasHint = false;
        blinkTimer = 56;
        saveData[10] = savedProgressByte;
        itemsLeft = savedItemsLeft;
        levelNumber = savedLevelNumber;
        difficulty = savedDifficulty;
        score = savedScore;
        menuScroll = savedMenuScroll;
        bombCount = savedBombCount;
        animations[0].setAnimation(2);
        flagsMask = 2;
        bombCount2 = 0;
        menuTop = savedMenuTop;
        playerY = savedPlayerY;
        pickupC = savedPickupC;
        drawCredits = savedDrawCredits;
        entryCount = savedEntryCount;
        switch (gameMode) {
            case 1:
                startY = savedStartY;
                endX = savedEndX;
                break;
            case 3:
                bombTimer = 5;
                break;
            case 4:
                countB = 0;
                chainCount = 0;
                bombTimer = 3;
                bonusActive = false;
                break;
            case 5:
                GameLogic.resetSpecialMode(this);
                break;
            default:
                break;
        }

        currentIndex = savedIndex;
        if (levelSpare != null) {
            System.arraycopy(mapCopy, 0, levelSpare, 0, levelSpare.length);
        }

        int idx = 0;

        while (idx < mapWidth) {
            System.arraycopy(tileCost[idx], 0, cellIds[idx], 0, mapHeight);
            System.arraycopy(cellFlags[idx], 0, cellTimers[idx], 0, mapHeight);
            System.arraycopy(cellOwners[idx], 0, cellTiles[idx], 0, mapHeight);
            System.arraycopy(cellCosts[idx], 0, cellTypes[idx], 0, mapHeight);
            ++idx;
        }

        int lastRow = mapHeight - 1;
        // Only interior cells are scanned, because clearNeighborAges touches neighbours on every
        // side. Any tile or state in 0..79 is marked for redraw.
        for (int y = 1; y < lastRow; ++y) {
            int lastCol = mapWidth - 1;
            for (int x = 1; x < lastCol; ++x) {
                byte tile = cellTiles[x][y];
                int type = cellTypes[x][y] & 255;
                if (tile > -1 && tile < 80 || type > -1 && type < 80) {
                    clearNeighborAges(x, y);
                }
            }
        }

        if (animations[2] != null) {
            animations[2].setAnimation(0);
            cellTiles[18][63] = -1;
        }

        bonusPoints = savedBonusPoints;
        refreshLevel();
        if (trackingEnabled) {
            // This requires saveLevelState to have run with tracking on. Otherwise savedBlocked is
            // null.
            restoreLevelState();
        }

        // Snapshot restore does not keep tile 48 runtime state, so every tile 48 is re-activated.
        // Bit 8 of its id picks the alternate activation.
        if (triggerData != null) {
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    if (cellTiles[x][y] == 48) {
                        this.cellRow = x;
                        this.cellCol = y;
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
        lineX2 = 0;
        lineX1 = 0;
        lineY2 = 100;
        lineY1 = 100;
        if (Math.abs(startX - targetX) <= 1 && Math.abs(startY - targetY) <= 1) {
            lineX1 = (startX << 4) + dirOffsets[dir] * dist;
            lineX2 = (startY << 4) + dirOffsets[(8 + dir)] * dist;
            lineY1 = (targetX << 4) + dirOffsets[dir2] * dist2;
            lineY2 = (targetY << 4) + dirOffsets[(8 + dir2)] * dist2;
            // The four arguments pair start x with start y as the first point. For example, start
            // (3,4) dir 0 dist 0 gives the point (48,64).
            return isNear(lineX1, lineX2, lineY1, lineY2);
        } else {
            return false;
        }
    }

    public final void consumeCell(int row, int col) {
        addFlags(row, col, (byte) 3);
        this.bombCount++;
        cellTiles[row][col] = -1;
        this.itemsLeft--;
        this.collectTimer = 0;
        // Collecting the last item opens the exit by clearing its tile.
        if (this.itemsLeft == 0) {
            cellTiles[this.exitX][this.exitY] = -1;
        }

        refreshLevel();
    }

    /**
     * Load failures are ignored. The sheet may come back partly loaded, with no frames.
     */
    private static SpriteSheet loadSpriteSheetRange(String resource, int id, int from, int to) {
        SpriteSheet glyphData = null;

        try {
            glyphData = new SpriteSheet();
            glyphData.load(readResource(resource, id), 0);
            int frame = from;

            while (frame <= to) {
                glyphData.loadFrame(frame, 0, -1, -1);
                ++frame;
            }

            glyphData.firstFrame = from;
            glyphData.rawData = null;
            // rawData is released after decoding so the source bytes can be collected.
            System.gc();
        } catch (Exception ignored) {
        }

        return glyphData;
    }

    public static SpriteSheet loadSpriteSheetAt(String resource, int id) {
        return loadSpriteSheet(resource, id, 0);
    }

    public static SpriteSheet loadSpriteSheet(String resource, int id, int index) {
        return loadSpriteSheetRange(resource, id, index, index);
    }

    public static Image[] loadImages(String resource, int id) {
        return loadImagesRange(resource, id, 0);
    }

    private static Image[] loadImagesRange(String resource, int id, int index) {
        SpriteSheet glyphData = null;

        try {
            glyphData = new SpriteSheet();
            glyphData.load(readResource(resource, id), 0);
            glyphData.loadFrame(index, 0, -1, -1);
            applyFrameSet(glyphData, false);
            System.gc();
        } catch (Exception ignored) {
        }

        // If the load threw, glyphData or frames[index] may be null and this line fails.
        return glyphData.frames[index];
    }

    // Packed resource: first byte is the entry count, then 8-byte (offset, length) entries.
    public static byte[] readResource(String resource, int id) {
        byte[] rawData = null;
        InputStream stream = resource.getClass().getResourceAsStream(resource);

        try {
            // The entry count is shifted by 3 because each entry is 8 bytes. For example, a count
            // of 5 gives a 40-byte index. Offsets are counted from the end of that index.
            int n = (stream.read() << 3);
            rawData = new byte[n];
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

    private void loadHeaderBytes() {
        if (SpriteSheet.colorMap == null) {
            InputStream stream = getClass().getResourceAsStream("/mc");
            SpriteSheet.colorMap = new byte[256];
            try {
                stream.read(SpriteSheet.colorMap);
                stream.close();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    public static final int loadLabel(SpriteSheet glyphData, String text, int width) {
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
        return SpriteSheet.lastWidth;
    }

    public static int getLabelSize(SpriteSheet glyphData) {
        return glyphData.spacing + (glyphData.header[1] & 255);
    }

    private static void setScreen(int id) {
        MenuScreen.state = id;
    }

    /**
     * Returns false only for state 4, which resets to state 0 and signals that the screen is
     * finished.
     */
    private boolean drawScreenState(Graphics graphics) {
        ++MenuScreen.tickCounter;
        switch (MenuScreen.state) {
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
                MenuScreen.textRenderer.spacing = 3;
                MenuScreen.screenIndex = MenuScreen.sentinelIndex;
                MenuScreen.selectedItemScreen3 = MenuScreen.lastItemScreen3;
                MenuScreen.selectedItemScreen4 = MenuScreen.lastItemScreen4;
                if (creditsMode) {
                    creditsMode = false;
                }

                setScreen(3);
                firstRun = false;
                break;
            case 2:
                spareFlag = 9;
                screenDelay = 5;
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
            clearStatus();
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
    private static int getBitValue(int value) {
        int key;
        int bit;
        if ((key = value) < 0) {
            key = Math.abs(value);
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
    private void saveLevelState() {
        if (!trackingEnabled) {
            return;
        }
        if (savedBlocked == null) {
            savedBlocked = new int[mapWidth][mapHeight];
        }

        int idx = 0;

        while (idx < mapWidth) {
            System.arraycopy(blockedCells[idx], 0, savedBlocked[idx], 0, mapHeight);
            ++idx;
        }

        if (savedSlotFlags == null) {
            savedSlotFlags = new long[15];
        }

        System.arraycopy(slotFlags, 0, savedSlotFlags, 0, slotFlags.length);
        if (savedUnitBits == null) {
            savedUnitBits = new long[15];
        }

        System.arraycopy(unitBits, 0, savedUnitBits, 0, unitBits.length);
        savedEnemyType = enemyType;
        savedPendingMove = pendingMove;
        savedSplitCount = splitCount;
        savedStepCount = stepCount;
        savedMaxTurns = maxTurns;
        savedTargetX = targetX2;
        savedTargetY = targetY2;
        savedMode = mode;
        savedActiveUnit = activeUnit;
        savedGoalRow = goalRow;
        savedAnimState = animState;
        savedNeedsUpdate = needsUpdate;
        savedFlagC = savedFlagA;
        savedFlagD = savedFlagB;
    }

    private void restoreLevelState() {
        needsUpdate = savedNeedsUpdate;
        savedFlagA = savedFlagC;
        savedFlagB = savedFlagD;

        int idx = 0;
        while (idx < mapWidth) {
            System.arraycopy(savedBlocked[idx], 0, blockedCells[idx], 0, mapHeight);
            ++idx;
        }

        System.arraycopy(savedSlotFlags, 0, slotFlags, 0, slotFlags.length);
        System.arraycopy(savedUnitBits, 0, unitBits, 0, unitBits.length);
        enemyType = savedEnemyType;
        pendingMove = savedPendingMove;
        splitCount = savedSplitCount;
        stepCount = savedStepCount;
        maxTurns = savedMaxTurns;
        targetX2 = savedTargetX;
        targetY2 = savedTargetY;
        mode = savedMode;
        activeUnit = savedActiveUnit;
        goalRow = savedGoalRow;
        animState = savedAnimState;
    }

    /**
     * A fresh grid is allocated per level, so it always matches the current map size before
     * initTracking runs.
     */
    private void initLevelIfNeeded() {
        if (trackingEnabled) {
            resetLevelState();
            blockedCells = new int[mapWidth][mapHeight];
            LevelLogic.initTracking(this);
        }
    }

    public final void resetLevelState() {
        if (trackingEnabled) {
            slotFlags = new long[15];
            savedSlotFlags = new long[15];
            unitBits = new long[15];
            savedUnitBits = new long[15];
            enemyType = 3;
            needsUpdate = true;
            pendingMove = -1;
            splitCount = 0;
            stepCount = 0;
            maxTurns = 0;
            targetX2 = 0;
            targetY2 = 0;
            mode = 0;
            activeUnit = 0;
            goalRow = 0;
            animState = -1;
            savedFlagA = 0;
            savedFlagB = 0;
        }
    }
}
