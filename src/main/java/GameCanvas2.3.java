import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends Canvas implements Runnable
{

    /**
     * Order matters: the header and per-world progress are written into saveData before
     * saveRecordStore copies saveLength bytes to the store.
     */
    public final void saveGame()
    {
        dirty = false;
        writeHeader();
        raiseLevel(cursorPhase, itemsCollect);
        // The entry's byte 0 is increased by countStar and truncated to a byte, so totals above
        // 127 wrap.
        setEntryX(cursorPhase, levelIndex2, countStar + getEntryX(cursorPhase, levelIndex2));
        saveRecordStore();
    }

    private void loadSaveData()
    {
        try
        {
            // Record 1 is the only record used; an empty or missing store makes getRecord throw,
            // and the exception leaves saveData unchanged.
            RecordStore recordstore = RecordStore.openRecordStore(SAVE_NAME, true);
            saveData = recordstore.getRecord(1);
            saveLength = saveData.length;
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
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
    private void initSaveData(int offset)
    {
        try
        {
            String mapName = null;
            switch(offset)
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
                dataStream = getClass().getResourceAsStream(dataFiles[offset - 2]);
                dataStream.read();
                int world = offset - 2;
                int blockStart = saveLength;
                // The block start is stored little-endian at 14 + world*2, so world 1 starting at
                // offset 300 writes 44 at byte 16 and 1 at byte 17; getBlockOffset reads it back
                // through readShort.
                saveData[14 + world * 2] = (byte)(saveLength & 0xff);
                saveData[14 + world * 2 + 1] = (byte)(saveLength >> 8);
                int levelCount = dataStream.read();
                // Block layout: level count, a zero byte, maxSteps from the loaded map, then a
                // two-byte offset per level, so the entry table begins at blockStart + 3.
                saveData[saveLength++] = (byte)levelCount;
                saveData[saveLength++] = 0;
                allocArrays();
                loadMap(mapName);
                saveData[saveLength++] = (byte)maxSteps;
                releaseFonts();
                // This reserves the per-level offset table before any entry is written; with 12
                // levels, 24 bytes are skipped and the first entry starts 3 + 24 bytes after
                // blockStart.
                saveLength += levelCount << 1;
                for(int level = 0; level < levelCount; level++)
                {
                    // Entry layout: byte 0 is the stored value read by getEntryX, byte 1 is the
                    // target count, byte 2 is flags, byte 3 is the removed count, byte 4 is the
                    // marker count, then x,y pairs from byte 5.
                    int entryStart = saveLength;
                    saveData[blockStart + 3 + level * 2] = (byte)(entryStart & 0xff);
                    saveData[blockStart + 3 + level * 2 + 1] = (byte)(entryStart >> 8);
                    byte markerCount = 0;
                    byte targetCount = 0;
                    int width = readSize(dataStream);
                    int height = readSize(dataStream);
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
                                // than 127 cells would store negative coordinates that removeEntry
                                // and isFreeSlot still compare as ints.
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
                if(offset == 0)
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

    private void writeHeader()
    {
        saveData[3] = (byte)cursorColumn;
        saveData[11] = saveByte;
    }

    public final void readHeader()
    {
        needLoad = false;
        // Header bytes are signed, so values above 127 read back negative.
        cursorColumn = saveData[3];
        saveByte = saveData[11];
        // Bytes 4 and 5 hold a two-byte value read through readShort; paint case 18 shows the same
        // field.
        healthLeft = readShort(saveData, 4);
    }

    public final byte getFlags(int lvl, int index)
    {
        int s = getEntryOffset(lvl, index);
        return saveData[s + 2];
    }

    public final void addFlags(int lvl, int index, byte flags)
    {
        int s = getEntryOffset(lvl, index);
        saveData[s + 2] |= flags;
    }

    private void raiseLevel(int lvl, int value)
    {
        int i = getBlockOffset(lvl) + 1;
        // Only raises the stored level; a smaller value never lowers progress.
        if(saveData[i] < value)
            saveData[i] = (byte)value;
    }

    public final int getCount(int index)
    {
        int pos = getBlockOffset(index) + 1;
        // The check uses <= length, so pos equal to saveData.length passes and the read below
        // still throws.
        if(pos >= 0 && pos <= saveData.length)
            return saveData[getBlockOffset(index) + 1];
        else
            return 0;
    }

    private static int getBlockOffset(int index)
    {
        int l = index;
        // World indices are clamped to 0..2 because only three offset slots exist at bytes 14..19.
        if(l < 0)
            l = 0;
        else
        if(l >= 3)
            l = 2;
        int i1 = readShort(saveData, 14 + l * 2);
        return i1;
    }

    private int getLevelCount(int index)
    {
        try
        {
            int i = index;
            int s = getBlockOffset(i);
            // Byte 0 of a world block is its level count as written by initSaveData.
            int levels = saveData[s];
            return levels;
        }
        catch(Exception _ex)
        {
            return 0;
        }
    }

    private int getLevelExtra(int index)
    {
        int i = index;
        int s = getBlockOffset(i);
        int levels = saveData[s + 2];
        return levels;
    }

    private int getEntryOffset(int lvl, int index)
    {
        int i = getBlockOffset(lvl);
        int j = index;
        // Level entries are found through the offset table at blockStart + 3, two bytes per level.
        return readShort(saveData, i + 3 + j * 2);
    }

    private int getEntryX(int lvl, int index)
    {
        int i = getEntryOffset(lvl, index);
        int val = saveData[i + 0];
        return val;
    }

    private void setEntryX(int lvl, int index, int val)
    {
        int i = getEntryOffset(lvl, index);
        saveData[i + 0] = (byte)val;
    }

    private int getEntryY(int lvl, int index)
    {
        int i = getEntryOffset(lvl, index);
        int val = saveData[i + 1];
        return val;
    }

    public final void removeEntry(int lvl, int index, int x, int y)
    {
        int s = getEntryOffset(lvl, index);
        // Marker pairs start at entry byte 5; a matched pair is zeroed and the removed count at
        // byte 3 grows, so the same coordinates are found only once.
        byte b0 = saveData[s + 4];
        for(int j = 0; j < b0; j++)
            if(saveData[s + 5 + 2 * j + 0] == x && saveData[s + 5 + 2 * j + 1] == y)
            {
                saveData[s + 5 + 2 * j + 0] = 0;
                saveData[s + 5 + 2 * j + 1] = 0;
                saveData[s + 3]++;
                return;
            }

    }

    public final boolean isFreeSlot(int lvl, int index, int slotA, int slotB)
    {
        int r = getEntryOffset(lvl, index);
        byte byte0 = saveData[r + 4];
        // A slot is free when no stored marker pair still holds these coordinates; removed pairs
        // read as 0,0.
        for(int i1 = 0; i1 < byte0; i1++)
            if(saveData[r + 5 + 2 * i1 + 0] == slotA && saveData[r + 5 + 2 * i1 + 1] == slotB)
                return false;

        return true;
    }

    private void loadLevel()
        throws Exception
    {
        inFlash = false;
        inputEnabled2 = true;
        animFrame = 0;
        bombCount2 = 0;
        collectedBits = 0L;
        flagsB = 0L;
        eventBits = 0L;
        gameMode = 0;
        // Flag bit 2 in the saved entry shows the key was already taken on a previous play of this
        // level.
        hasKey = (getFlags(cursorPhase, levelIndex2) & 2) != 0;
        chainSteps = 0;
        switch(cursorPhase)
        {
        case 0:
            if(levelIndex2 == 5)
            {
                gameMode = 1;
                startY = 544;
                endX = 0;
            } else
            if(levelIndex2 == 13)
            {
                gameMode = 2;
                hasHint = false;
                if(sprites[10] == null)
                    sprites[10] = loadSprite("/mmv.f", 0);
            } else
            if(levelIndex2 == 8)
            {
                gameMode = 4;
                countB = 0;
                bombTimer = 3;
                chainCount = 0;
                countC = 0;
                dirty3 = false;
                collectedBits |= 8L;
                collectedBits |= 1024L;
                dirX = 2;
                advanceBombCell = 12;
                checkBombNeighbors = 15;
                explodeCellAt = 5;
            }
            break;

        case 2:
            if(levelIndex2 == 10)
            {
                prepareLevel();
                countF = 240;
                gameMode = 3;
                collectedBits |= 128L;
                collectedBits |= 8L;
            }
            break;

        case 1:
            if(levelIndex2 == 9)
                GameLogic.setDefaults(this);
            break;
        }
        dead = false;
        won = false;
        loaded = false;
        frameCount = 0;
        targetX = -1;
        targetY = -1;
        playerDir = 0;
        bombX = 0;
        bombY = 0;
        bombCount = 0;
        blinkTimer = 56;
        lives2 = saveData[8];
        lightLevel = 0;
        healthLeft = 0;
        killCount = 0;
        moveCount = 0;
        countStar = 0;
        hitTimer = 0;
        flagsMask = 0;
        menuState = 0;
        pickupC = 0;
        creditsState = 0;
        currentIndex = -1;
        levelSpare = null;
        levelBytes = null;
        // Levels are read in file order; each is a four-byte width/height header and three
        // width*height layers, and levels before the wanted one are skipped by width*height*3
        // bytes.
        dataStream = getClass().getResourceAsStream(dataFiles[cursorPhase]);
        dataStream.read();
        boolean flag = false;
        // The outer loop runs once: after one pass the inner loop has either set flag and the next
        // iteration breaks, or the level index was past the end and the loop would repeat reading
        // the stream.
        do
        {
            if(flag)
                break;
            int levelCount = dataStream.read();
            byte header[] = new byte[1 * 2 + 2];
            for(int level = 0; level < levelCount; level++)
            {
                if(flag)
                    break;
                dataStream.read(header);
                int width = readShort(header, 0);
                int height = readShort(header, 2);
                if(level == levelIndex2)
                {
                    mapWidth = width;
                    mapHeight = height;
                    cellTiles = (byte[][])null;
                    cellAges = (byte[][])null;
                    cellTypes = (int[][])null;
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
                    flag = true;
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
        GameCanvas.startLevel(this);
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
                drawScene();
                break;

            case 2:
                drawMenuList();
                break;

            case 4:
                drawTitleMenu();
                break;

            case 5:
                if(!pauseRequested)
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
                if(mapBytes == null || !pauseRequested)
                    break;
                drawTipsPanel();
                break;

            case 6:
                drawIntro();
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
                drawCellScreen(screenGraphics);
                break;

            case 12:
                GameLogic.drawGameOver(this);
                break;

            case 15:
                paintFrame();
                break;

            case 16:
                drawLoadingBar();
                break;

            case 17:
                GameLogic.drawResultScreen(this);
                break;

            case 18:
                resetMenu();
                menuDirty = true;
                // State 18 sets up the status text once, then moves to 25 and falls through so
                // this frame already draws it.
                screenState = 25;
                lastMenuIndex = lives;
                statusText = (new StringBuffer(labels[110])).append(" ").append(readShort(saveData, 4)).append(" ").append(labels[109]).toString();
                // fall through

            case 25:
                drawStatusScreen();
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
                GameLogic.drawPlayerScreen(this);
                break;

            case 28:
                bonusStep = 11;
                drawLoadingBar();
                break;

            case 29:
                GameLogic.drawWorld(this);
                break;

            case 30:
                GameLogic.drawTitle(this);
                // The prompt shows for 10 ticks and hides for 10.
                if(globalTick % 20 >= 10)
                    sprites[41].drawLabel(screenGraphics, labels[82], 64, 125, 17);
                break;

            case 31:
                // The no-save or save message is painted once; clearing flashing stops it from
                // repeating each frame.
                if(flashing && flagX)
                {
                    flashing = false;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    sprites[41].frameDelay = 5;
                    sprites[41].drawCentered(screenGraphics, wrapText(labels[noSave ? 69 : 68], 108), 64, 80, 3);
                    GameLogic.drawFooter(this);
                    GameLogic.drawHeader(this);
                }
                break;

            case 33:
                GameLogic.drawHud(this);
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

    public final void drawBackgroundAt(Graphics g, boolean flag, int xPos, int yPos)
    {
        byte byte0 = 16;
        g.setClip(0, 0, 128, 160);
        int startX = 0;
        int startY = 0;
        // With any offset, tiling starts one tile earlier so the shifted pattern still covers the
        // screen edge.
        if(xPos != 0 || yPos != 0)
        {
            startX -= byte0;
            startY -= byte0;
        }
        for(int i = startY; i < 160; i += byte0)
        {
            for(int l = startX; l < 128; l += byte0)
                g.drawImage(tileImages[8][0], l + xPos, i + yPos, 0);

        }

        sprites[10].draw(g, 0, drawXShake + xPos, drawYShake + yPos, 0, 0, 0);
        if(flag)
        {
            for(int i1 = 0; i1 < 160; i1 += byte0)
            {
                for(int k1 = 0; k1 < 128; k1 += byte0)
                    sprites[17].draw(g, 16, k1, i1, 0, 0, 0);

            }

        }
    }

    public final void drawBackground(Graphics g, boolean flag)
    {
        drawBackgroundAt(g, flag, 0, 0);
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

    public static int getSpriteId(int i)
    {
        switch(i)
        {
        case 0:
            return 42;

        case 1:
            return 55;

        case 3:
            // Cases 2/3, 14/15 and 22/23 share one sprite and differ only in the soundFlags they
            // set, so this call changes shared sprite state.
            sprites[54].soundFlags = 1;
            return 54;

        case 2:
            sprites[54].soundFlags = 0;
            return 54;

        case 14:
            sprites[52].soundFlags = 1;
            return 52;

        case 15:
            sprites[52].soundFlags = 0;
            return 52;

        case 4:
            return 51;

        case 16:
            return 53;

        case 20:
            return 43;

        case 22:
            sprites[45].soundFlags = 0;
            return 45;

        case 23:
            sprites[45].soundFlags = 1;
            return 45;
        }
        return -1;
    }

    private void drawTiles(int left, int top, int right, int bottom, boolean flag)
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
                currentTileId = cellTypes[currentCol][currentRow] & 0xff;
                if(currentTile < 80 && !flag)
                    g.drawImage(tileImages[8][0], drawX, drawY, 0);
                if(currentTileId > -1 && currentTileId < 38)
                {
                    switch(currentTileId)
                    {
                    case 4:
                        pendingTileAnim = 20;
                        tileAnimFrame = 7;
                        drawOffsetY = 0;
                        drawOffsetX = 0;
                        break;

                    case 15:
                        if(animPhase == 0)
                        {
                            pendingTileAnim = 14;
                            tileAnimFrame = 0 + animPhase * 5 / 10;
                        }
                        break;

                    case 16:
                        if(animPhase == 9)
                        {
                            pendingTileAnim = 15;
                            tileAnimFrame = 4 - animPhase * 5 / 10;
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
                if(currentTile != -1 && !flag)
                {
                    byte frame;
                    // tiles from 80 upwards are frames of tile image set 0
                    if((frame = (byte)(currentTile - 80)) >= 0)
                    {
                        pendingItemAnim = 0;
                        itemAnimFrame = frame;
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
                            sprites[getSpriteId(pendingItemAnim)].draw(g, itemAnimFrame, drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor, 0, 0);
                        else
                            g.drawImage(tileImages[pendingItemAnim][itemAnimFrame], drawX + drawOffsetX, drawY + drawOffsetY, drawAnchor);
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
    public boolean isRunning = false;
    public boolean paintLock;
    public int lives;
    public String hasLoaded = "";
    public boolean inputEnabled2 = true;
    public int frameDelayMs;
    public int elapsed;
    public int animatedTileCells;
    public int frameDelay;
    public int patternIndex;
    public int drawXShake;
    public int drawYShake;
    public int selectedIndex = -1;
    public int cursorCol2;
    public int dirX;
    public int advanceBombCell;
    public int checkBombNeighbors;
    public int explodeCellAt;
    public boolean dirty3 = false;
    public int frameCount;
    public int comboCount;
    public int hitCount;
    public byte gameMode = 0;
    public int startY;
    public int endX;
    public int countA;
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
    public int bonusOffsetY;
    public int blinkTimer;
    public byte lightLevel = 0;
    public int cursorColumn;
    public int cursorPhase;
    public int levelIndex2;
    public int cameraX;
    public int cameraY;
    public int hiddenCount;
    public int hiddenCount2;
    public int offsetY;
    public int moveX;
    public int mapWidth;
    public int mapHeight;
    public int animFrame;
    public int pendingTileAnim;
    public int tileAnimFrame;
    public int pendingItemAnim;
    public int itemAnimFrame;
    public int gridHeight;
    public static byte screenState = 0;
    public static int globalTick;
    public int flagsMask;
    public int menuState;
    public int pickupC;
    public int creditsState;
    public byte lives2;
    public int hitTimer;
    public int messageState;
    public int healthLeft;
    public int countStar;
    public int killCount;
    public int moveCount;
    public int targetX;
    public int targetY;
    public byte playerDir;
    public int bombX;
    public int bombY;
    public int bombCount;
    public int bombCount2;
    public int bonus2;
    public int bonusStep;
    public int drawX;
    public int drawY;
    public int currentCol;
    public int currentRow;
    public int currentTile;
    public int currentTileId;
    public int drawOffsetX;
    public int drawOffsetY;
    public int drawAnchor;
    public InputStream dataStream;
    public int animPhase;
    public Graphics screenGraphics;
    public static Image tileImages[][];
    public static SpriteSheet sprites[];
    public static byte mapBytes[];
    public long collectedBits;
    public long flagsB;
    public long eventBits;
    public static byte saveData[] = null;
    public static byte prefData[] = null;
    public static int cellTypes[][];
    public static int cellIds[][];
    public static byte cellTiles[][];
    public static byte cellTimers[][];
    public static byte cellAges[][];
    public int chainSteps;
    public static byte levelBytes[];
    public static byte levelSpare[];
    public static int currentIndex;
    public byte saveByte;
    public static boolean inFlash = false;
    public boolean dirty = false;
    public boolean needLoad = false;
    public boolean needRead = false;
    public int prefLength;
    public int saveLength;
    public boolean noSave;
    public boolean hasKey = false;
    public boolean flashing = false;
    public boolean pauseRequested = false;
    public static Image buffer = null;
    public static int bufferWidth;
    public static int bufferHeight;
    public boolean flagX;
    public int maxSteps = 100;
    public static int itemsCollect;
    public int lastMenuIndex = -1;
    public String statusText;
    public boolean menuDirty = true;
    public static String labels[];
    public static final String dataFiles[] = {
        "/w0.bin", "/w1.bin", "/w2.bin"
    };

}
