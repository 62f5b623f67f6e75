import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    public int frameDelay = 40;
    public int actorRow;
    public int actorCol;
    public int lives;
    public int hitCount;
    public int timer;
    public static int keyStates;
    public int selection;
    public int currentLevel;
    public int cursorPhase;
    public int levelIndex;
    public int offsetX;
    public int offsetY;
    public static byte gameState = 0;
    public int stateTimer;
    public static int tickCount;
    public static int frameCount;
    public int posX;
    public int posY;
    public int stateStep;
    public Graphics screenGraphics;
    public static Sprite[] sprites;
    public static byte[] saveData = null;
    public long frameStartMillis;
    public boolean needsDraw = false;
    public boolean boardDirty = false;
    public boolean screenDirty = false;
    public boolean effectsDisabled = false;
    public int playerRow;
    public int playerCol;
    public static long[][] boardCells;
    public static StringBuffer mapFileName;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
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
    public int pathErrStepA;
    public int pathErrStepB;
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
    public boolean startAtPreviousGoal = true;
    public boolean needsFullRedraw = true;
    public long lastActionMillis;
    public boolean revealFinished = true;
    public boolean showActor = true;
    public static String[] labels;

    // Board cell layout: bits 0-2 state, 3-5 kind, 6-10 type, 11-13 link count,
    // from bit 14 on one 4-bit column and one 4-bit row per link.

    private void drawCellInfo() {
        if (selRow == destRow && selCol == destCol) {
            long cell = boardCells[selRow][selCol];
            // Bits 6-10 hold the cell type, which indexes the per-phase progress entries.
            int cellType = extractBits(cell, (byte) 6, (byte) 5);
            int infoA = getEntryX(cursorPhase, cellType);
            int infoB = getEntryY(cursorPhase, cellType);
            // The first number is capped at the second, so the box never shows a count above its
            // total, e.g. 7/5 becomes 5/5.
            if (infoA > infoB) {
                infoA = infoB;
            }
            // mapFileName is a shared scratch buffer; it is cleared before every use, so its
            // earlier text is never kept.
            mapFileName.delete(0, mapFileName.length());
            mapFileName.append(infoA);
            mapFileName.append('/');
            mapFileName.append(infoB);
            sprites[41].measureText(mapFileName.toString());

            // Box width is the text width plus 6 of padding plus 12 for the icon drawn at the
            // right edge.
            int boxW = Sprite.textWidth + 6 + 12;
            // Screen x comes from selRow and screen y from selCol: cell (r, c) has its centre at
            // (16 + 12r + 6, 29 + 12c + 6).
            int cellCenterXForBox = 16 + selRow * 12 + 6;
            int cellCenterYForBox = 29 + selCol * 12 + 6;

            int startX = cellCenterXForBox - (boxW >> 1) + 0;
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
            sprites[41].drawString(screenGraphics, mapFileName.toString(), startX + 2, startY + 2, 20);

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
    private boolean animateMove() {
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
            if (this.effectFrame == this.sprites[9].getFrameCount(0)) {
                --this.effectFrame;
                this.goalUnlocked = true;
                done = true;
            } else {
                done = false;
            }

            // effectsDisabled only skips the drawing; the frame counter still advances, so the
            // timing stays the same.
            if (!this.effectsDisabled) {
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
            if ((getLevelFlags(this.cursorPhase, this.levelIndex + 1) & 2) != 0 && this.levelIndex + 1 == goalIndex || this.levelIndex == goalIndex) {
                this.unlockShown = true;
            }

            if (!this.unlockShown) {
                this.unlockShown = this.animateMove();
                if (this.unlockShown) {
                    // The frame the reveal finishes returns early, so the actor's move starts on
                    // the next call.
                    this.revealFinished = true;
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
            this.lineErrStepA = 0;
            this.lineErrStepB = 0;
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
        int endYTile;
        int endXTile;
        // X is the major axis when the line is at least as wide as it is tall; the minor axis then
        // steps by 10 whenever the error passes lineDx.
        if (this.lineDy <= this.lineDx) {
            this.lineErrStepA = 2 * this.lineDx;
            this.lineErrStepB = 2 * this.lineDy;
            // A step can overshoot the end, so arrival is tested as reaching or passing endX in
            // the step direction, not as equality.
            if (this.lineStepX < 0 && this.lineX <= endX || this.lineStepX > 0 && this.lineX >= endX) {
                // On arrival the actor is drawn on the exact centre of the destination cell,
                // hiding any overshoot.
                endYTile = 16 + this.destRow * 12 + 6;
                endXTile = 29 + this.destCol * 12 + 6;
                this.sprites[17].draw(this.screenGraphics, frame, endYTile, endXTile, 0, 0, 0);
                this.firstLine = true;
                return true;
            }

            this.sprites[17].draw(this.screenGraphics, frame, this.lineX, this.lineY, 0, 0, 0);
            this.lineX += this.lineStepX;
            this.lineError += this.lineErrStepB;
            if (this.lineError > this.lineDx) {
                this.lineY += this.lineStepY;
                this.lineError -= this.lineErrStepA;
            }
        } else {
            this.lineErrStepA = 2 * this.lineDy;
            this.lineErrStepB = 2 * this.lineDx;
            if (this.lineStepY < 0 && this.lineY <= endY || this.lineStepY > 0 && this.lineY >= endY) {
                endYTile = 16 + this.destRow * 12 + 6;
                endXTile = 29 + this.destCol * 12 + 6;
                this.sprites[17].draw(this.screenGraphics, frame, endYTile, endXTile, 0, 0, 0);
                this.firstLine = true;
                return true;
            }

            this.sprites[17].draw(this.screenGraphics, frame, this.lineX, this.lineY, 0, 0, 0);
            this.lineY += this.lineStepY;
            this.lineError += this.lineErrStepB;
            if (this.lineError > this.lineDy) {
                this.lineX += this.lineStepX;
                this.lineError -= this.lineErrStepA;
            }
        }

        return false;
    }

    // Draws the dotted links from a cell to its not yet visited neighbours
    private void drawCellTiles(int col, int row, long cell, int tileType, int i2) {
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
                this.pathErrStepA = 0;
                this.pathErrStepB = 0;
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
                if (i2 == 1) {
                    if (endTile == 1) {
                        break drawPath;
                    }

                    startTile = i2;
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
                    this.pathErrStepA = this.pathDx << 1;
                    this.pathErrStepB = this.pathDy << 1;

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
                        this.pathErr += this.pathErrStepB;
                        if (this.pathErr > this.pathDx) {
                            this.pathY += stepY;
                            this.pathErr -= this.pathErrStepA;
                        }

                        ++this.pathStep;
                    }
                } else {
                    this.pathErrStepA = 2 * this.pathDy;
                    this.pathErrStepB = 2 * this.pathDx;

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
                        this.pathErr += this.pathErrStepB;
                        if (this.pathErr > this.pathDy) {
                            this.pathX += stepX;
                            this.pathErr -= this.pathErrStepA;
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
    private void recordPathTile(int i1, int i2) {
        // Without startAtPreviousGoal, the link between the player's cell and the goal is
        // recorded; otherwise the link from goalIndex - 1 to the goal.
        if (!this.startAtPreviousGoal) {
            long cell = boardCells[this.playerRow][this.playerCol];
            int startType = extractBits(cell, (byte) 6, (byte) 5);
            if (i2 == goalIndex && i1 == startType || i1 == goalIndex && i2 == startType) {
                if (i1 == goalIndex && i2 == startType) {
                    // When drawn from the goal end, the points are stored in reverse order, and
                    // reversePath tells animateMove to walk them back to front.
                    this.reversePath = true;
                }

                // pathPointCount is not checked against the array length; pathPoints must hold two
                // ints per recorded tile.
                this.pathPoints[this.pathPointCount++] = this.pathX;
                this.pathPoints[this.pathPointCount++] = this.pathY;
                return;
            }
        } else if (i2 == goalIndex && i1 == goalIndex - 1 || i1 == goalIndex && i2 == goalIndex - 1) {
            if (i1 == goalIndex && i2 == goalIndex - 1) {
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
        if ((getLevelFlags(this.cursorPhase, this.levelIndex + 1) & 2) != 0 && this.levelIndex + 1 == goalIndex || this.levelIndex == goalIndex) {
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
                    int i4;
                    // Until unlocked, the goal cell is drawn as state 1, unless its type is 0.
                    if (!this.goalUnlocked && cellType == goalIndex && cellType != 0) {
                        i4 = 1;
                    } else {
                        i4 = extractBits(cell, (byte) 0, (byte) 3);
                    }

                    int objTile = -1;
                    int floorTile = -1;
                    int coverTile = -1;
                    if (i4 == 0) {
                        // A cell counts as completed when both progress entries for its type are
                        // equal; only then is the floor tile drawn.
                        completed = getEntryX(this.cursorPhase, cellType) == getEntryY(this.cursorPhase, cellType);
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
                    this.drawCellTiles(col, row, cell, tileType, i4);
                    if (coverTile != -1 && objTile != -1) {
                        if (completed && floorTile != -1) {
                            this.sprites[17].draw(backgroundGraphics, floorTile, col * 12 + coverTile + 16 - 6, row * 12 + coverTile + 29 - 42, 0, 0, 0);
                        }

                        this.sprites[17].draw(backgroundGraphics, objTile, col * 12 + coverTile + 16 - 6, row * 12 + coverTile + 29 - 42, 0, 0, 0);
                        int markerSprite = -1;
                        switch (this.cursorPhase) {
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
        int logoFrame = -1;
        int dataBarFrame = 0;
        switch (this.cursorPhase) {
            case 0:
                boardBgColor = 939282;
                accentColor = 3111750;
                strokeColor = 8635434;
                dataBarFrame = 24;
                logoFrame = 28;
                break;
            case 1:
                boardBgColor = 869201;
                accentColor = 4022666;
                strokeColor = 5873874;
                dataBarFrame = 25;
                logoFrame = 29;
                break;
            case 2:
                boardBgColor = 5210510;
                accentColor = 3711421;
                strokeColor = 7469567;
                dataBarFrame = 26;
                logoFrame = 30;
                break;
            default:
                break;
        }

        this.screenGraphics.setColor(boardBgColor);
        this.screenGraphics.fillRect(0, 0, 128, 160);
        this.sprites[dataBarFrame].draw(this.screenGraphics, 0, 87, 0, 0, 0, 0);
        this.sprites[41].drawString(this.screenGraphics, this.labels[logoFrame], 8, 3, 20);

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

        mapFileName.delete(0, mapFileName.length());
        mapFileName.append(this.currentLevel);
        this.sprites[41].drawString(this.screenGraphics, mapFileName.toString(), 21, 134, 20);
        mapFileName.delete(0, mapFileName.length());
        mapFileName.append(readShort(saveData, 4));
        this.sprites[41].drawString(this.screenGraphics, mapFileName.toString(), 51, 134, 20);
        mapFileName.delete(0, mapFileName.length());
        int gameSize = readShort(saveData, 6);
        // Byte 0 of saveData is the cap; a count at or above it is shown over itself, e.g. 12 with
        // cap 10 shows 12/12.
        byte maxSize = saveData[0];
        if (gameSize >= maxSize) {
            mapFileName.append(gameSize).append("/").append(gameSize);
        } else {
            mapFileName.append(gameSize).append("/").append(maxSize);
        }

        this.sprites[41].drawString(this.screenGraphics, mapFileName.toString(), 95, 134, 20);
        // Cleared so the full status screen is not redrawn every frame.
        this.needsFullRedraw = false;
    }

    private void drawTitleBar() {
        int fillColor = 0;
        int borderColor = 0;
        switch (this.cursorPhase) {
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

    private void handleInput() {
        // Input is read only while the actor is standing still, when selection equals destination.
        if (this.selRow == this.destRow && this.selCol == this.destCol) {
            int direction = -1;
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
                    // The level is entered from the type of the selected cell; keyStates is
                    // cleared so the key does not act again.
                    GameLogic.resetGame(this);
                    this.releaseFonts();
                    System.gc();
                    this.levelIndex = cellType;
                    this.resetLevel();
                    keyStates = 0;
                    return;
                }

                if (isKeyHeld(64)) {
                    this.boardDirty = true;
                    this.needsDraw = true;
                    this.screenDirty = true;
                    this.stateStep = 0;
                    gameState = 28;
                    keyStates = 0;
                    return;
                }
            }

            // The keys are used up before the search, so one press gives at most one move.
            keyStates = 0;
            int selRow = this.selRow;
            int selCol = this.selCol;
            long cell = boardCells[selRow][selCol];
            int numEntries = extractBits(cell, (byte) 11, (byte) 3);
            int bitIndex = 14;
            int firstMatch = -1;
            int secondMatch = -1;
            int validCount = 0;

            int row;
            int col;
            long neighborCell;
            int neighborType;
            // Collect up to two open neighbours lying in the pressed direction
            while (validCount < numEntries) {
                row = extractBits(cell, (byte) bitIndex, (byte) 4);
                bitIndex += 4;
                col = extractBits(cell, (byte) bitIndex, (byte) 4);
                neighborCell = boardCells[row][col];
                neighborType = extractBits(neighborCell, (byte) 0, (byte) 3);
                // Neighbours in state 1 are never chosen as targets.
                if (neighborType != 1) {
                    switch (direction) {
                        case -1:
                            if (row < selRow) {
                                if (firstMatch >= 0) {
                                    secondMatch = validCount;
                                } else {
                                    firstMatch = validCount;
                                }
                            }
                            break;

                        case 1:
                            if (row > selRow) {
                                if (firstMatch >= 0) {
                                    secondMatch = validCount;
                                } else {
                                    firstMatch = validCount;
                                }
                            }
                            break;

                        case 2:
                            if (col < selCol) {
                                if (firstMatch >= 0) {
                                    secondMatch = validCount;
                                } else {
                                    firstMatch = validCount;
                                }
                            }
                            break;

                        case 3:
                            if (col > selCol) {
                                if (firstMatch >= 0) {
                                    secondMatch = validCount;
                                } else {
                                    firstMatch = validCount;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                ++validCount;
                bitIndex += 4;
            }

            if (firstMatch != -1) {
                validCount = -1;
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
                                validCount = firstMatch;
                            } else if (selCol == secondY) {
                                validCount = secondMatch;
                            } else if (Math.abs(selRow - firstX) > Math.abs(selRow - secondX)) {
                                validCount = firstMatch;
                            } else {
                                validCount = secondMatch;
                            }
                            break;

                        case 2:
                        case 3:
                            // For a horizontal press, a neighbour in the same row wins; otherwise
                            // the second wins when it is in the same row or has the larger row.
                            if (selRow == firstX) {
                                validCount = firstMatch;
                            } else if (selRow == secondX || firstX <= secondX) {
                                validCount = secondMatch;
                            } else {
                                validCount = firstMatch;
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    validCount = firstMatch;
                }

                if (validCount != -1) {
                    bitIndex = 14 + validCount * 2 * 4;
                    row = extractBits(cell, (byte) bitIndex, (byte) 4);
                    bitIndex += 4;
                    col = extractBits(cell, (byte) bitIndex, (byte) 4);
                    neighborCell = boardCells[row][col];
                    neighborType = extractBits(neighborCell, (byte) 0, (byte) 3);
                    // Only state 0 neighbours become the destination; setting it starts the move
                    // on the next frame.
                    if (neighborType == 0) {
                        this.destRow = row;
                        this.destCol = col;
                        this.showActor = true;
                    }
                }
            }
        }
    }
}
