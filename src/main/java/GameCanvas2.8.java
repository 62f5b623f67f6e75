import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
  public int frameDelay = 40;
  public int lives;
  public int levelId = LevelData.ids[lives];
  public String hasLoaded = "";
  public int frameCounter;
  public int keyCode;
  public int lastKeyCode;
  public int repeatCount;
  public static boolean[] optionFlags = {false, false, false};
  public int selectedOption = -1;
  public int spriteHalfWidth;
  public int spriteHalfHeight;
  public boolean continueAfterCredits = false;
  public int scrollX;
  public int scrollY;
  public static int creditScroll;
  public int mapIndex;
  public int selectedNodeId;
  public int animFrame;
  public int animTimer;
  public static byte gameState = 0;
  public int creditsStep;
  public int cameraX;
  public int cameraY;
  public int cursorX;
  public int cursorY;
  public int targetX;
  public int targetY;
  public int moveStep;
  public int blinkTimer;
  public int pendingAction;
  public int bonusStep;
  public int bonusSubStep;
  public boolean askExitWhenLogin = false;
  public Graphics screenGraphics;
  public static Image[][] tileImages2;
  public static SpriteSheet[] sprites;
  public static byte[] mapData;
  public static byte[] directionOffsets = {0, 0, -1, 0, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0};
  public static int[][] pathTable;
  public static byte[][] cellLayers;
  public final SoundPlayer bitWriter;
  public boolean needsSecondAssets = false;
  public boolean needsExtraGraphics = false;
  public boolean needsLevelGraphics = false;
  public boolean needsFirstAssets = false;
  public static Image backgroundImage = null;
  public boolean restoringMap = false;
  public static long[][] mapCells;
  public static StringBuffer pathBuffer;
  public int minTypeOneNodeId = 100;
  public boolean mapDirty;
  public int selectedCellX;
  public int selectedCellY;
  public int homeCellX;
  public int homeCellY;
  public static int homeNodeId;
  public int[] pathPoints;
  public int lastMenuIndex = -1;
  public String statusText;
  public StringBuffer scoreBuffer = new StringBuffer();
  public boolean menuDirty = true;
  public int creditsOffset;
  public int creditsStartIndex;
  public static String[] labels;
  public static byte[] creditsText = null;
  public static int messageTimer;
  public long messageStart = System.currentTimeMillis();
  public String messageBody;
  public int messageX;
  public int messageY;
  public int messageW;
  public int messageH;
  public static boolean altSoftKeys = false;

  private void loadStep(int step) {
    try {
      switch (step) {
        case 0:
          if (this.needsLevelGraphics == true)
            loadLevelGraphics();
          break;

        case 1:
          if (this.needsFirstAssets == true)
            ScreenHelper.loadFirstAssets(this);
          break;

        case 2:
          if (this.needsSecondAssets == true)
            ScreenHelper.loadSecondAssets(this);
          break;

        case 3:
          if (this.needsExtraGraphics == true)
            loadExtraGraphics();
          break;

        // Step 4 rebuilds the 12x12 cell grid; an unknown mapIndex leaves the path empty and the
        // resource open fails.
        case 4:
          sprites[41].palette = 0;
          pathBuffer.delete(0, pathBuffer.length());
          switch (this.mapIndex) {
            default:
              break;

            case 0:
              pathBuffer.append("/map_angkor.out");
              break;

            case 1:
              pathBuffer.append("/map_scotland.out");
              break;

            case 2:
              pathBuffer.append("/map_tibet.out");
              break;
          }
          mapCells = new long[12][12];
          pathPoints = new int[20];
          loadMap(pathBuffer.toString());
          break;

        case 5:
          sprites[17] = loadSprite("/ms.f", 0);
          sprites[23] = loadSprite("/ms.f", 1);
          break;

        case 6:
          switch (this.mapIndex) {
            default:
              break;

            case 0:
              sprites[24] = loadSprite("/ms.f", 2);
              break;

            case 1:
              sprites[25] = loadSprite("/ms.f", 3);
              break;

            case 2:
              sprites[26] = loadSprite("/ms.f", 4);
              break;
          }
          break;

        case 7:
          if (sprites[49] == null)
            sprites[49] = loadSprite("/mmv.f", 1);
          // Half sizes of frame 0 are kept for centring; e.g. a 20x14 frame gives 10 and 7.
          spriteHalfWidth = frameWidth(sprites[49], 0) >> 1;
          spriteHalfHeight = frameHeight(sprites[49], 0) >> 1;
          break;

        case 8:
          if (sprites[48] == null)
            sprites[48] = loadSprite("/mmv.f", 2);
          break;

        case 9:
          if (sprites[47] == null)
            sprites[47] = loadSprite("/mmv.f", 3);
          break;

        case 10:
          if (this.restoringMap == true)
            reloadMapState();
          break;

        // The last step marks loading done by moving to state 15; steps 11-13 do nothing.
        case 14:
          if (this.askExitWhenLogin == true)
            askExitWhenLogin = false;
          refreshMapCells();
          gameState = 15;
          break;
      }
    } catch (Exception exception) {
      return;
    }
  }

  // Map file: 2-byte little-endian data size, 1-byte cell count, then per cell
  // x, y, type, node id, link count and two bytes per link, packed into mapCells.
  private void loadMap(String s) throws IOException {
    InputStream inputstream = getClass().getResourceAsStream(s);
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
    for (int i1 = 0; i1 < count; i1++) {
      byte byte1 = mapData[pos++];
      byte byte2 = mapData[pos++];
      byte byte3 = mapData[pos++];
      byte byte4 = mapData[pos++];
      if (byte3 == 1 && byte4 < this.minTypeOneNodeId)
        this.minTypeOneNodeId = byte4;
      byte byte5 = mapData[pos++];
      // Bits 0-2 start as 1 (node available); refreshMapCells later rewrites them from the node
      // flags.
      setCellBits(byte1, byte2, 1, (byte)0, (byte)3);
      setCellBits(byte1, byte2, byte3, (byte)3, (byte)3);
      // Node id takes 5 bits from bit 6, so ids above 31 do not fit; refreshMapCells reads the
      // same field back.
      setCellBits(byte1, byte2, byte4, (byte)6, (byte)5);
      setCellBits(byte1, byte2, byte5, (byte)11, (byte)3);
      byte byte6 = 14;
      // Each link adds two 4-bit fields from bit 14 on, so link n sits at bits 14+8n and 18+8n;
      // six links reach bit 62 of the long.
      for (int j1 = 0; j1 < byte5; j1++) {
        setCellBits(byte1, byte2, mapData[pos++], byte6, (byte)4);
        byte6 += 4;
        setCellBits(byte1, byte2, mapData[pos++], byte6, (byte)4);
        byte6 += 4;
      }

    }
    // The raw bytes are only needed while decoding; everything lives in mapCells afterwards.
    mapData = null;
    System.gc();
  }

  private void refreshMapCells() {
    this.selectedCellX = -1;
    // When a saved map is being restored, the restored selection is kept instead of jumping back
    // to the home node.
    if (this.restoringMap == false)
      this.selectedNodeId = homeNodeId;
    this.restoringMap = false;
    for (int i1 = 0; i1 < 12; i1++) {
      for (int j1 = 0; j1 < 12; j1++) {
        if (mapCells[i1][j1] != 0L) {
          int k1 = extractBits(mapCells[i1][j1], (byte)6, (byte)5);
          boolean flag;
          if ((getNodeFlags(this.mapIndex, k1) & 0x40) != 0)
            flag = true;
          else
            flag = false;
          // Cells whose node has flag 0x40 set, or whose id is 0, get state 0 in the low three
          // bits; all other occupied cells get state 1.
          if (flag || k1 == 0)
            setCellBits(i1, j1, 0, (byte)0, (byte)3);
          else
            setCellBits(i1, j1, 1, (byte)0, (byte)3);
          // selectedCellX stays -1 when no cell holds the selected node, which is how callers can
          // tell nothing matched.
          if (k1 == this.selectedNodeId) {
            this.selectedCellX = i1;
            this.selectedCellY = j1;
          }
          if (k1 == homeNodeId) {
            this.homeCellX = i1;
            this.homeCellY = j1;
          }
          this.mapDirty = false;
        }
      }

    }

  }

  private void reloadInputSprite() {
    sprites[17] = loadSprite("/ms.f", 0);
    ScreenHelper.initCursor(this);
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
      g.drawImage(tileImages2[type][7], x, i, 16 | 8);
      g.drawImage(tileImages2[type][5], x + w, i, 4 | 16);
    }

    g.setClip(x, y - 2, w, h + 4);
    for (int j = x; j < x + w; j += 8) {
      g.drawImage(tileImages2[type][4], j, y, 1 | 32);
      g.drawImage(tileImages2[type][6], j, y + h, 1 | 16);
    }

    // Corners go last so they overlap the ends of the edge strips.
    g.setClip(x - 2, y - 2, w + 4, h + 4);
    g.drawImage(tileImages2[type][0], x, y, 8 | 32);
    g.drawImage(tileImages2[type][1], x + w, y, 4 | 32);
    g.drawImage(tileImages2[type][2], x, y + h, 16 | 8);
    g.drawImage(tileImages2[type][3], x + w, y + h, 4 | 16);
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
    g.drawImage(tileImages2[type][3], x + 10, y - 2, 16 | 8);
    g.drawImage(tileImages2[type][2], x + 10 + titleW, y - 2, 4 | 16);
    g.setClip(clipX, clipY, clipW, clipH);
  }


  // Top Y of the first menu row
  private static final int MENU_TOP = 30;
  private void drawMenu() {
    // Nothing is drawn when the highlighted row is unchanged and no full redraw was requested.
    if (this.lives == lastMenuIndex && menuDirty == false) return;
    // --- full redraw needed ---
    if (this.lives != lastMenuIndex)
        menuDirty = true;
    screenGraphics.setClip(0, 0, 128, 160);
    if (menuDirty) {
        drawBackground(screenGraphics, true);

        // header bar (y=0..11)
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 128, 12);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 12, 128, 12);

        prepareText(sprites[41], labels[72], 0);
        sprites[41].drawString(screenGraphics, labels[72], 64, 2, 1 | 16);

        drawFrame(screenGraphics, 3, 23, 122, 66, 0x41340D, 0);

        if (levelId != -1) {
            sprites[41].drawString(screenGraphics, hasLoaded, 64, 125, 1 | 16);
        }

        prepareText(sprites[41], statusText, 0);
        sprites[41].drawString(screenGraphics, statusText, 64, 136, 1 | 16);

        ScreenHelper.drawLeftSoftKey(this);
        ScreenHelper.drawRightSoftKey(this);

        menuDirty = false;
    }
    if (this.lives != lastMenuIndex) {
        screenGraphics.setColor(0x41340D);
        // Erases the old cursor by painting the frame colour over it; on the first draw
        // lastMenuIndex is -1, so the current row is used.
        screenGraphics.fillRect(20, 30 + (lastMenuIndex >= 0 ? lastMenuIndex : this.lives) * 12 + 2, 7, 9);
    }
    // Rows are 12 pixels apart from y 30; row 2 puts the cursor at 30 + 24 + 2 = 56.
    sprites[17].paintFrame(screenGraphics, 14, 5, 30 + this.lives * 12 + 2, 0, 0, 0);

    drawFrame(screenGraphics, 3, 97, 122, 24, 0x41340D, 0);

    if (levelId != -1) {
        String s1 = labels[74] + " " + scoreBuffer.toString() + " " + labels[109];
        sprites[41].lineSpacing = 0;
        sprites[41].drawString(screenGraphics, s1, 13, 109, 0);
    } else {
        sprites[41].drawString(screenGraphics, hasLoaded, 64, 109, 1);
    }

    for (int k1 = 0; k1 < 4; k1++) {
        int k = MENU_TOP + 12 * k1;
        sprites[46].paintFrame(screenGraphics, 0 + k1, 12, k, 0, 0, 0);
        sprites[41].drawString(screenGraphics, labels[85 + k1], 28, k, 0);
    }

    int i2 = 0;
    Image aimage[] = sprites[0].frameImages[0];
    int l1 = aimage[11].getWidth();
    int i3 = aimage[15].getWidth();
    i2 = l1;
    screenGraphics.drawImage(aimage[11], 44, 98, 0);
    // The bar is a left cap, eight middle tiles (four of type 15 then four of type 13) and a right
    // cap.
    for (int j3 = 0; j3 < 8; j3++) {
        int l3;
        if (j3 >= 4)
            l3 = 13;
        else
            l3 = 15;
        screenGraphics.drawImage(aimage[l3], 44 + i2, 98, 0);
        i2 += i3;
    }

    int k2 = this.lives;
    int i3a = i3 * 4;
    int k3 = i2 - i3a;
    // Starts over the fifth tile and fills lives + 1 tiles, so with lives 0 one tile is filled.
    for (int l3 = 0; l3 <= k2; l3++) {
        screenGraphics.drawImage(aimage[15], 44 + k3, 98, 0);
        k3 += i3;
    }

    screenGraphics.drawImage(aimage[17], 44 + i2, 98, 0);

    if (this.lives != lastMenuIndex) {
        lastMenuIndex = this.lives;
    }
  }

  private static void setTableEntry(int tableIdx, int key, short value) {
    // Tables hold key, value pairs side by side; an absent key changes nothing.
    for (int i1 = 0; i1 < menuTables[tableIdx].length; i1 += 2) {
      if (key == menuTables[tableIdx][i1]) {
        menuTables[tableIdx][i1 + 1] = value;
        return;
      }
    }
  }

  public final void forwardAction(int action) {
    this.bitWriter.play(action);
  }

  private void updateCredits() {
    switch (creditsStep) {
      case 0:
        creditsOffset = 0;
        creditsStartIndex = 0;
        creditsStep = 1;
        return;

      case 1: {
        creditsText = loadByteArray("/cr.f", 0);
        int i1 = 0;
        // turn each "\n" escape (92, 110) into a line break and a space
        while (i1 < creditsText.length) {
          // Reading creditsText[i1 + 1] assumes a backslash is never the last byte.
          if (creditsText[i1] == 92 && creditsText[i1 + 1] == 110) {
            creditsText[i1++] = 10;
            creditsText[i1++] = 32;
            continue;
          }
          i1++;
        }
        int j1;
        // The text must contain a '$'; without one the scan runs past the end of the array.
        for (j1 = 0; creditsText[j1] != 36; j1++) {}
        // overwrite from the '$' marker on with the MIDlet's bytes
        int k1 = 0;
        // The inserted bytes overwrite in place and must fit before the end of the credits array.
        while (k1 < GloftDIRU.creditsInsert.length) {
          creditsText[j1] = GloftDIRU.creditsInsert[k1];
          k1++;
          j1++;
        }
        creditsStep = 2;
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
        } else if ((altSoftKeys == false && isKeyHeld(64)) || (altSoftKeys == true && isKeyHeld(32))) {
          if (this.continueAfterCredits == true) {
                if (!altSoftKeys) {
                    bonusSubStep = 0;
                    bonusStep = 5;
                    gameState = 9;
                } else {
                    creditScroll = 0;
                    prepareNewGame();
                    showSubScreenFive();
                    bonusStep = 29;
                    bonusSubStep = 0;
                    gameState = 10;
                }
                this.continueAfterCredits = false;
          } else {
                creditsStep = 3;
          }
        } else {
          creditsOffset++;
        }
        int i1 = -creditsOffset;
        int j1;
        // Skips every line lying 180 or more pixels above the view; lines are 15 pixels tall.
        for (j1 = 0; j1 < creditsText.length && i1 <= -180; j1++) {
          if (creditsText[j1] == '\n')
            i1 += 15;
        }

        creditsStartIndex = j1;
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
        gameState = 4;
        // Step is reset to 2 so a later visit shows the credits without reloading the cleared
        // text.
        creditsStep = 2;
        handleState(0);
        forwardAction(19);
        break;

      default:
        break;
    }

  }

  private void drawCredits() {
    if (creditsStep != 2)
        return;
    Graphics graphics = screenGraphics;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 160);
    int i1 = 0;
    int j1 = -15;
    int k1 = creditsStartIndex;
    int l1 = creditsStartIndex;
    int i2 = 0;
    int j2;
    // Before the text reaches the top, it starts lower on screen; afterwards only the partial-line
    // offset in 0..14 is kept.
    if (creditsOffset >= 180)
        j2 = -(creditsOffset % 15);
    else
        j2 = 180 - creditsOffset - 15;
    for (; k1 < creditsText.length && j1 < 180; k1++) {
        if (creditsText[k1] == '\n') {
            sprites[41].palette = 0;
            drawTextBytes(graphics, creditsText, sprites[41], l1, k1 - l1, j1 + j2, null, 0, 122);
            j1 += 15;
            l1 = k1 + 1;
        }
    }

    int k2 = 0;
    // Draws black bands of 6 down to 1 pixels with 1-pixel gaps at top and bottom, fading the
    // scroll edges.
    for (int l2 = 6; l2 > 0; l2--) {
        graphics.setColor(0);
        graphics.fillRect(0, k2, 128, l2);
        graphics.fillRect(0, 160 - k2 - l2, 128, l2);
        k2 += l2 + 1;
    }

    if (altSoftKeys == true)
        ScreenHelper.drawRightSoftKey(this);
    else
        ScreenHelper.drawLeftSoftKey(this);

  }

  private void updateMessageTimer() {
    if (messageTimer > 0) {
        // Counts down by real elapsed milliseconds rather than frames, so the message lasts the
        // same time at any frame rate.
        messageTimer = (int) (((long) messageTimer) - (System.currentTimeMillis() - messageStart));
        messageStart = System.currentTimeMillis();
        if (messageTimer <= 0)
            clearMessage(true);
    }
  }

  public final void showMessage(String s, int i1, int j1, int k1, int l1, int i2) {
    messageStart = System.currentTimeMillis();
    messageTimer = k1;
    messageX = i1;
    messageY = j1;
    messageBody = wrapText(s, 108);
    messageW = l1;
    messageH = i2;
  }

  private void clearMessage(boolean flag) {
    messageTimer = 0;
    if (flag)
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
    int i1 = sf.lineSpacing;
    sf.lineSpacing = 3;
    sf.measure(messageBody);
    int j1 = SpriteSheet.measuredHeight;
    int l1 = SpriteSheet.measuredWidth;
    // -1 means centre; e.g. a 60-pixel-wide text gets x = (128 - 60) / 2 = 34.
    if (messageX == -1)
        messageX = 128 - l1 >> 1;
    if (messageY == -1)
        messageY = 160 - j1 >> 1;
    // The box has 6 pixels of margin left and right and 3 above and below the text.
    screenGraphics.setClip(messageX - 6, messageY - 3, l1 + 12, j1 + 6);
    drawFrame(screenGraphics, messageX - 6, messageY - 3, l1 + 12, j1 + 6, messageW, messageH);
    sf.drawMultiline(screenGraphics, messageBody, messageX, messageY, 0);
    // The shared font's line spacing is put back for other callers.
    sf.lineSpacing = i1;
  }

  // Breaks the text at the last space before a line grows wider than i1 pixels.
  public static String wrapText(String s, int i1) {
    SpriteSheet sf = sprites[41];
    int j1 = 0;
    int k1 = 0;
    int i2 = 0;
    int l1 = 0;
    StringBuffer stringbuffer = new StringBuffer(s);
    // Runs one index past the end with a virtual line break, so the last line is checked too.
    for (int l2 = 0; l2 <= stringbuffer.length(); l2++) {
        char c1 = '\n';
        if (l2 < stringbuffer.length())
            c1 = (char) (stringbuffer.charAt(l2) & 0xff);
        // Breaking goes back to the last space and resumes from there; k1 != l1 stops a single
        // over-long word from looping for ever.
        if (j1 > i1 && k1 != l1) {
            j1 = i2;
            stringbuffer.setCharAt(k1, '\n');
            l2 = k1 - 1;
            l1 = k1;
        } else if (c1 == '\n') {
            j1 = 0;
        } else if (c1 <= ' ') {
            if (c1 == ' ') {
                k1 = l2;
                i2 = j1;
                j1 += (sf.moduleSizes[0] & 0xff) + sf.frameModules[1];
            }
        } else if (c1 == '@') {
            // '@' counts as a fixed 14 pixels wide.
            j1 += 14;
        } else {
            int j2 = SpriteSheet.charMap[c1] & 0xff;
            if (j2 >= sf.getModuleCount(0)) {
                j2 -= sf.getModuleCount(0);
                j1 += (sf.frameRects[(j2 << 2) + 2] & 0xff) - (sf.frameRects[j2 << 2] & 0xff);
                j1 += sf.frameModules[1];
            } else {
                int k2 = (sf.frameModules[j2 << 2] & 0xff) << 1;
                j1 += (sf.moduleSizes[k2] & 0xff) - sf.frameModules[(j2 << 2) + 1];
                j1 += sf.frameModules[1];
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
    byte abyte1[] = loadByteArray("/ui.f", 1);
    sprites[41].load(abyte1, 0);
    sprites[41].buildImages(0, 0, -1, -1);
    sprites[41].buildImages(1, 0, -1, -1);
    // Raw data is dropped once the images are built.
    sprites[41].sourceData = null;
  }

  private void showSubScreenFive() {
    // exitRequested is saved and put back because the sub-screen switch may change it.
    int i1 = MenuScreen.exitRequested;
    setSubScreen(5);
    paintCells(null);
    MenuScreen.exitRequested = i1;
  }

  public final void showSubScreenSix() {
      int i1 = MenuScreen.exitRequested;
      setSubScreen(6);
      paintCells(null);
      MenuScreen.exitRequested = i1;
  }

}
