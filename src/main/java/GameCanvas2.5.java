import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    public int actorArray = 40;
    public int shakeTimer;
    public boolean resumed;
    public int lives;
    public int elapsed;
    public int startIndex = defaultStartIndex;
    public String title = "";
    public String hint = "";
    public int pendingAction = -1;
    public boolean redrawAll = true;
    public byte screenMode;
    public int currentLevel;
    public int lastKey;
    public int dragOffset;
    public int cameraX2;
    public int cameraY2;
    public int cursorX2;
    public static boolean[] optionFlags = {true, false, false};
    public int itemIndex;
    public boolean dirty2 = false;
    public int selectedIndex = -1;
    public boolean dirty3 = false;
    public int frameCount;
    public static byte[] spawnPositions = new byte[16];
    public static byte[] spawnTimers = new byte[8];
    public static byte[] spawnTypes = new byte[8];
    public int spawnIndex;
    public int levelIndex;
    public static int pressedKeys;
    public boolean sceneDirty;
    public int spawnCount;
    public static byte[] spawnList;
    public byte gameMode = 0;
    public int cutsceneTimer;
    public int heartCount;
    public int bonusOffsetY;
    public byte pendingMove2 = 0;
    public byte lightLevel = 0;
    public int livesLeft;
    public int worldIndex;
    public int stageIndex;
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
    public static byte screenState = 0;
    public int creditsPhase;
    public static byte lastScreenState = screenState;
    public boolean confirmed = false;
    public static int globalTick;
    public long bestScore;
    public int playerX;
    public int playerY;
    public int flagsMask;
    public int stepState;
    public boolean levelExiting;
    public byte activeDifficulty;
    public int bonusCoins;
    public int bonusItems;
    public int killCount;
    public int deathCount;
    public int menuId;
    public int menuSelection;
    public int loadTotal;
    public int loadStep;
    public int currentCol;
    public int currentRow;
    public int actorFrame;
    public int actorParam;
    public int drawOffsetX;
    public int drawOffsetY;
    public boolean noHint = false;
    public Graphics screenGraphics;
    public static SpriteSheet[] sprites;
    public static SpriteSheet dialogSprite;
    public static AnimatedSprite[] animations;
    public static SpriteSheet currentSprite;
    // x offsets for directions 0..7, followed by the y offsets
    public static byte[] dirOffsets = {0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0};
    public long eventBits;
    public static byte[] saveData = null;
    public static int[][] cellTypes;
    public static int[][] cellIds;
    public static byte[][] cellTimers;
    public static byte[][] cellAges;
    public Actor activeOverlay = null;
    public boolean creditsOpen = false;
    public boolean dialogOpen = false;
    public int difficulty2;
    public int speedLevel;
    public boolean showGrid;
    public boolean showDebug;
    public boolean inputEnabled = true;
    public int menuTick;
    public int itemTotal;
    public int scrollStep = 2;
    public int scrollOffset;
    public int menuScrollPos;
    public int frameDelay = 3;
    public int transitionStep = -1;
    public long lastTickMillis;
    public int lastSelected = -1;
    public static boolean fullRedraw = false;
    public static boolean redrawScene = true;
    public static boolean redrawRequested = false;
    public boolean flagX;
    public boolean flagY;
    public boolean reverse = false;
    public int tabIndex;
    public int[] scoreSlots = {0, 0, 0, 0, 0};
    public boolean levelUnlocked = false;
    public static byte[] doorRows = new byte[16];
    public static byte[] doorCols = new byte[16];
    public boolean introDone = false;
    public static long[][] boardCells;
    public static int unlockedStage;
    public boolean bridgeMode = true;
    public boolean menuDirty = true;
    public static String[] labels;

    private void drawMenuList() {
        requestRedraw();
        if (flagY) {
            resetFlags();
        }
        // Rows are 11 pixels high and the list sits at the bottom of the 160-pixel screen; one row
        // is handed back when menu 0 hides entry 1.
        int baseY = 160 - (itemTotal * 11 + 1 + 2) + (!flagX && menuId == 0 ? 11 : 0);
        int clipHeight = 160;
        screenGraphics.setClip(0, 0, 128, 160);
        if (screenState == 2 && fullRedraw && redrawScene) {
            inputEnabled = false;
            drawScene();
            inputEnabled = true;
            redrawScene = false;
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
            int shift = menuId == 0 && lastSelected > 2 && MenuScreen.sentinelIndex == -1 ? 11 : 0;
            int clipY = baseY + lastSelected * 11 - shift;
            screenGraphics.setClip(0, clipY, 128, 12);
        }
        if (lastSelected != menuSelection || fullRedraw) {
            drawBorderLines(baseY, clipHeight);
        }
        for (int i = 0; i < itemTotal; i++) {
            // Menu 0 skips entry 1 without flagX and entry 2 without a sentinel; later rows shift
            // up to close the gaps.
            if ((lastSelected == -1 || i == lastSelected || i == menuSelection || fullRedraw)
                    && (menuId != 0 || i != 1 || flagX)
                    && (menuId != 0 || i != 2 || MenuScreen.sentinelIndex != -1)) {
                int rowY = baseY + i * 11;
                int textY = rowY + 5;
                if (menuId == 0 && i > 1 && !flagX) {
                    rowY -= 11;
                    textY -= 11;
                }
                if (menuId == 0 && i > 2 && MenuScreen.sentinelIndex == -1) {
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
                sprites[41].measureString(labels[menuTables[menuId][i * 2 + 1]]);
                int width;
                int fullWidth = width = SpriteSheet.measuredWidth;
                // Entry 2 gets a narrower width when new content is shown, leaving room for the
                // blinking marker.
                int maxWidth = i == 2 && hasNewContent() ? 64 : 84;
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
                sprites[41].outlineStyle = outline;
                sprites[41].drawString(screenGraphics, labels[menuTables[menuId][i * 2 + 1]], 64 - width / 2 - scrollX, textY + 1, 6);
                if (clipped) {
                    screenGraphics.setClip(0, 0, 128, 160);
                }
                if (i == menuSelection) {
                    screenGraphics.setColor(16777215);
                    sprites[18].drawFrame(screenGraphics, 2, menuSelection == 2 ? 64 - width / 2 - 7 + 1 : 64 - width / 2 - 7, textY, 0, 0, 10);
                    sprites[18].drawFrame(screenGraphics, 2, menuSelection == 2 ? 64 + width / 2 + 7 - 2 : 64 + width / 2 + 7, textY, 0, 0, 6);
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
        if (menuId == 0 && hasNewContent() && menuTick % 20 >= 10) {
            int slot = flagX ? 2 : 1;
            if (MenuScreen.sentinelIndex != -1) {
                MenuScreen.arrowSheet.drawFrame(screenGraphics, 0, 107, baseY - 2 + slot * 11 + 5, 0, 0, 6);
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
                redrawScene = true;
            }
            transitionStep = -1;
            sceneDirty = true;
            lastSelected = -1;
            GameLogic.dispatchState(this);
        }
        if (redrawRequested) {
            fullRedraw = true;
            redrawScene = true;
            redrawRequested = false;
        }
    }

    private void drawLoadingBar() {
        Graphics g = screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        int width;
        // The bar scales loadStep + 1 of loadTotal across 118 pixels and is capped once the step
        // passes the total; 2 of 5 gives 70. loadTotal must not be zero.
        if ((width = (loadStep + 1) * 118 / loadTotal) > 118) {
            width = 118;
        }
        g.setColor(13540096);
        screenGraphics.fillRect(5, 150, width, 6);
        g.setColor(16554500);
        screenGraphics.drawRoundRect(4, 149, 119, 7, 2, 2);
        sprites[41].outlineStyle = 0;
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

    private void updateFacing(byte kind) {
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
                actorFrame = 2;
            } else {
                actorFrame = 0;
            }
            tick = globalTick;
            frame = actorFrame;
        } else {
            if ((cell & 0xf8) >> 3 > 0) {
                actorFrame = 4;
            } else {
                actorFrame = dir - 1;
                if (actorFrame < 0) {
                    // Direction 0 falls back on bits 12..14 of the cell minus one, and may still
                    // come out -1.
                    actorFrame = ((cell & 0x7000) >> 12) - 1;
                }
            }
            // Animation here runs at half the global tick rate.
            tick = globalTick >> 1;
            // A frame row of -1 is read as row 0 when counting frames.
            if (actorFrame < 0) {
                frame = 0;
            } else {
                frame = actorFrame;
            }
        }
        // The tick wraps modulo the frame count of the chosen row, so animations loop.
        actorParam = tick % currentSprite.getFrameCount(frame);
        GameLogic.updateActor(this);
    }

    private void restoreScreenLoad() {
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
                    shake = 0 + remaining * remaining % ((remaining >> 1) + 1);
                    anim.frameSet.drawFrame(screenGraphics, 10, 82, 54 + shake, 0, 0, 0);
                } else {
                    anim.frameSet.drawFrame(screenGraphics, 4, 82, 54, 0, 0, 0);
                }
                anim.frameIndex = 0;
            } else {
                anim.frameSet.drawFrame(screenGraphics, 10, 82, 54, 0, 0, 0);
            }
            anim.posY = 54 + drop;
        } else {
            // Before the drop the sprite slides right 4 pixels per tick.
            anim.posX = globalTick * 4 - 1 + 18;
        }
        anim.posY += shake;
        anim.paint(screenGraphics);
        anim.frameSet.drawFrame(screenGraphics, 5, 82, 70 + shake, 0, 0, 0);
    }

    // draws value right-aligned, ending at x
    public static void drawNumber(Graphics g, int x, int y, int value, Image[] digits, int offset) {
        // Zero gets its own glyph, since the loop below draws nothing for it; negative values draw
        // nothing.
        if (value == 0) {
            g.drawImage(sprites[0].frames[0][0], x, y, 24);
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
            setState(4);
        }
        pressedKeys = 0;
    }

    private void handleInput2() {
        if (pressedKeys == 0) {
            pendingMove2 = 0;
            return;
        }
        if (hasPendingMessage()) {
            clearMessage(true);
            pressedKeys = 0;
            return;
        }
        switch (screenState) {
            case 1:
                if (dirty2 || introDone) {
                    pressedKeys = 0;
                }
                lastScreenState = screenState;
                GameLogic.advanceSequence(this);
                GameLogic.handlePlayerInput(this);
                break;
            case 2:
            case 7:
            case 32:
                GameLogic.handleNavigation(this);
                break;
            case 4:
                GameLogic.handleNavigation(this);
                break;
            case 12:
                handleStartGame();
                break;
            case 15:
                handleScroll();
                break;
            case 17:
            case 20:
                // Several key bits are combined in one mask, so any of those keys confirms.
                if (isKeyHeld(32944)) {
                    if (creditsPhase == 5) {
                        resumeGame();
                        GameLogic.resetInput(this);
                    }
                    confirmed = true;
                    pressedKeys = 0;
                }
                break;
            case 24:
                handleOptions();
                break;
            case 25:
                GameLogic.handleQuitMenu(this);
                break;
            case 26:
                handleInfo();
                break;
            case 27:
                lastScreenState = screenState;
                GameLogic.advanceSequence(this);
                handleSelect();
                break;
            case 30:
                if (!isKeyHeld(32784)) {
                    break;
                }
                screenState = 4;
                if (menuId == -1) {
                    creditsPhase = 0;
                    setState(0);
                } else {
                    creditsPhase = 2;
                }
                pressedKeys = 0;
                break;
            case 31:
                if (isKeyHeld(64)) {
                    loadStep = 0;
                    loadTotal = 5;
                    screenState = 9;
                    setState(-1);
                    pressedKeys = 0;
                    break;
                }
                if (isKeyHeld(32)) {
                    GameLogic.handleRetry(this);
                }
                pressedKeys = 0;
                break;
            case 33:
                handleConfirm();
                break;
            case 34:
                handleScroll2();
                break;
            default:
                break;
        }
        if (resumed) {
            return;
        }
        if ((flagsMask & 7) != 0) {
            shakeTimer = 8;
        }
    }

    private void handleConfirm() {
        if (isKeyHeld(64)) {
            if (menuId == 0) {
                screenState = 4;
                setState(0);
                forwardAction(19);
            }
            if (menuId == 1) {
                screenState = 2;
                fullRedraw = true;
                sceneDirty = true;
                setState(1);
            }
        }
    }

    private void handleSelect() {
        if (selectedIndex == -1 && cursorX2 == 0) {
            if (isKeyHeld(32944)) {
                pendingAction = 4;
            } else if (isKeyHeld(64)) {
                GameLogic.resetInput(this);
                screenState = 9;
                loadTotal = 29;
                setState(-1);
                loadStep = 0;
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

    public final void finishLevel() {
        if (worldIndex == 0 && stageIndex == 13) {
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

    private void handleOptions() {
        boolean close = false;
        if (isKeyHeld(512)) {
            reverse = !reverse;
        } else if (isKeyHeld(65536)) {
            bonusCoins += 50;
        } else if (isKeyHeld(131072)) {
            bonusItems += 5;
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
            showGrid = !showGrid;
        } else if (isKeyHeld(32768)) {
            screenState = 34;
        } else if (isKeyHeld(1024)) {
            showDebug = !showDebug;
        } else if (isKeyHeld(64)) {
            close = true;
        } else if (isKeyHeld(32)) {
            saveData[8] = (byte) difficulty2;
            saveData[9] = (byte) speedLevel;
            if (showGrid || showDebug) {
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
                    raiseLevel(world, last);
                }
                if (showDebug) {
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
                        raiseLevel(world, count - 1);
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

    private void handleScroll2() {
        int max = 0;
        if (isKeyHeld(96)) {
            restoreScreenState();
            applyFrameSet(dialogSprite, true);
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
        int value = scoreSlots[tabIndex];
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
        scoreSlots[tabIndex] = value;
        pressedKeys = 0;
    }

    private void handleStartGame() {
        if (!isKeyHeld(32)) {
            return;
        }
        livesLeft = 5;
        // Lives are reset to 5 and stored in save byte 3 before the game mode decides what
        // follows.
        saveData[3] = (byte) livesLeft;
        if (gameMode == 2) {
            resetLevel();
            return;
        }
        // Starting outside mode 2 costs 500 from the coin counter, which stops at zero.
        addStat(4, -500);
        screenState = 15;
        dialogOpen = true;
        creditsOpen = true;
        resetGame();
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
        for (int i = 0; i < spawnCount; i++) {
            // Entries in spawnList are byte pairs read unsigned, so coordinates 128..255 are not
            // taken as negative.
            spawnAt(worldIndex, stageIndex, spawnList[i << 1] & 0xff, spawnList[(i << 1) + 1] & 0xff);
        }
    }

    public final int applyBonusCoins() {
        return addStat(4, bonusCoins);
    }

    private int applyBonusItems() {
        return addStat(6, bonusItems);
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
        long record = findLevelRecord(stageIndex);
        // The stage stays locked when a nonzero stage's record has a field of at most 1 in bits
        // 11..13, when no record exists, or when the next stage already has flag 2.
        if (stageIndex != 0 && extractBits(record, (byte) 11, (byte) 3) <= 1 || record < 0L
                || (getFlags(worldIndex, stageIndex + 1) & 2) != 0) {
            unlockedStage = stageIndex;
            return;
        }
        unlockedStage = stageIndex + 1;
        addFlags(worldIndex, unlockedStage, (byte) 64);
        levelUnlocked = true;
    }

    private void resumeGame() {
        resetGame();
    }

    // stores a spawn in the 8-entry ring buffer
    public final void addSpawn(int x, int y, int type) {
        // Each slot takes two bytes of spawnPositions, x then y; slot 3 uses indices 6 and 7.
        int index = spawnIndex << 1;
        spawnPositions[index] = (byte) x;
        spawnPositions[index + 1] = (byte) y;
        spawnTypes[spawnIndex] = (byte) type;
        spawnTimers[spawnIndex] = 0;
        // Masking with 7 wraps the index after slot 7 back to 0, so the ninth spawn overwrites the
        // first.
        spawnIndex = spawnIndex + 1 & 7;
    }

    public final void loseLife() {
        livesLeft--;
        deathCount++;
        // The game continues while livesLeft stays at zero or above, so a start of 5 allows six
        // tries before screen 12.
        if (livesLeft >= 0) {
            resetPlayer();
            // Difficulty goes back to the value kept in the save data at each restart.
            activeDifficulty = saveData[8];
            requestRedraw();
            flagsMask = 0;
            stepState = 0;
            lightLevel = 0;
            pendingMove2 = 0;
            return;
        }
        screenState = 12;
    }

    public final void openDoor(int door) {
        // A negative door index means there is no door, so nothing is read from the door tables.
        if (door < 0) {
            return;
        }
        byte row = doorRows[door];
        byte col = doorCols[door];
        int type = cellTypes[row][col] & 0xff;
        int state;
        // Bits 8 and up of a cell hold its state; any bit in the state's high nibble means the
        // door already opened, so a repeat call changes nothing and sends no action.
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
            // With the last lock gone the closed count stays at zero and 0x10 is set in the high
            // nibble, which is the mark the early return above tests for.
            newState = state & ~0xf0 | 0x10;
            MapEffects.spawnEffect(this, row, col - 1, 1, 0, 1);
            MapEffects.spawnEffect(this, row, col - 1, -1, 0, 1);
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
        forwardAction(8);
    }
}
