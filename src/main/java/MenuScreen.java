/*
 * Draws and drives up to seven promotional screens (indices 0 to 6) whose links come from MIDlet
 * application properties. Left and right keys cycle between enabled screens, and the select keys
 * store the chosen link in GameCanvas2.pendingUrl. The constructor builds itemSlotMap, which maps
 * each screen or list item to an index into appProperties. loadResources then fills appProperties,
 * so it must run after construction, and textRenderer must be assigned before paint. A property
 * that is absent, empty or "no" becomes null, and "del" hides a screen or item. Screens 3 and 4
 * are lists of up to four items, each list with its own selection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Promotional menu screens driven by MIDlet properties
public final class MenuScreen {
    public static Image[] adImages;        // Ad images
    public static Image[] iconImages;     // Icon images for menu
    public static SpriteSheet arrowSheet;    // Arrow graphics
    public static SpriteSheet textRenderer;     // Text rendering helper
    public static String[] appProperties; // MIDlet properties
    public static String[] langStrings;  // Localized strings
    /**
     * Ranges 0 to 6 and indexes itemSlotMap directly: 0 to 2 are image ads, 3 and 4 are item
     * lists, and 5 and 6 are text screens.
     */
    public static int screenIndex;       // Current menu screen
    /**
     * Only read here, by drawHint, to set the blink phase.
     */
    public static int tickCounter = 0;   // Timing counter
    /**
     * Set to 1 by paintConfirm, and back to 0 by the exit key and by releaseResources.
     */
    public static int promoState = 0; // Promo screen state
    /**
     * Highlighted item on screen 3, from 0 to 3; item 3 is the extra entry drawn with the second
     * icon image, and any other value highlights nothing.
     */
    public static int selectedItemScreen3 = 0; // Selected items
    public static int selectedItemScreen4 = 0; // Selected items
    /**
     * Slots 0 to 6 give each screen's own link, slots 7 to 9 give screen 3's items 0 to 2, and
     * slots 10 to 12 give screen 4's; slots 3 and 4 also serve as the fourth item of screens 3 and
     * 4.
     */
    public static int[] itemSlotMap = null;  // Mapping for items
    public static int firstScreen = -1; // First promo screen, -1 for none
    /**
     * Copied into selectedItemScreen3 when navigation arrives on screen 3 from another screen; -1
     * leaves no item highlighted.
     */
    public static int lastItemScreen3 = -1; // Last selected item
    public static int lastItemScreen4 = -1; // Last selected item
    /**
     * Screen shown before the last left or right key, compared to tell whether the screen really
     * changed.
     */
    public static int previousScreen = -1; // Previous screen


    public boolean arrowMovingBack; // Arrow animation
    public int arrowOffset;          // Arrow position

    /**
     * The static arrays are reallocated on every construction, which drops any earlier ad images
     * and properties; arrowSheet is loaded only while it is null.
     */
    public MenuScreen() {
        adImages = new Image[4];
        iconImages = new Image[2];
        appProperties = new String[13];
        GameCanvas2.backgroundImage = Image.createImage(128, 160); // Full screen buffer
        if (arrowSheet == null)
            arrowSheet = GameCanvas2.loadSpriteSheetAt("/iga.f", 0);
        itemSlotMap = new int[13];
        // Map menu items to property indices
        for (int slot = 0; slot < 3; slot++)
            itemSlotMap[slot] = slot;
        // The resulting map sends slots 0 to 12 to properties 0, 1, 2, 8, 12, 4, 3, 5, 6, 7, 9,
        // 10, 11, so each property is used exactly once.
        itemSlotMap[5] = 4;
        itemSlotMap[6] = 3;
        itemSlotMap[3] = 8;
        itemSlotMap[4] = 12;
        for (int slot = 7; slot < 10; slot++)
            itemSlotMap[slot] = 5 + (slot - 7);
        for (int slot = 10; slot < 13; slot++)
            itemSlotMap[slot] = 9 + (slot - 10);
    }

    private static void queueUrl(String url) {
        // A null link is ignored; otherwise it replaces any link already stored in pendingUrl.
        if (url == null) return;
        try {
            GameCanvas2.pendingUrl = url; // Queue URL for opening
        } catch (Exception e) {
        }
    }

    /**
     * Needs the constructor to have allocated adImages, iconImages and appProperties first.
     */
    public static void loadResources() {
        // One exception skips the rest of the block, so a missing /ad2 also leaves ad3, ad4, both
        // icons and the ui sprite unloaded.
        try {
            adImages[0] = Image.createImage("/ad1"); // Ad images for promotions
            adImages[1] = Image.createImage("/ad2");
            adImages[2] = Image.createImage("/ad3");
            adImages[3] = Image.createImage("/ad4");
            iconImages[0] = Image.createImage("/i");
            iconImages[1] = Image.createImage("/m");
            GameCanvas2.animations[0] = new AnimatedSprite(GameCanvas2.loadSpriteSheetAt("/ui.f", 0), 0, 0, null);
        } catch (Exception e) {
        }
        if (langStrings == null) // Load menu strings
        {
            // The null check also stops entry 17 from being passed through wrapText twice when
            // this runs again.
            langStrings = GameCanvas2.loadStrings("/lang_IGA.f", 35);
            langStrings[17] = GameCanvas2.wrapText(langStrings[17], 78);
        }
        // Property i is read under the name stored in langStrings[18 + i], so strings 18 to 30 are
        // property keys.
        for (int property = 0, nameIndex = 18; property < 13; nameIndex++, property++)
            if ((appProperties[property] = GameCanvas2.midlet.getAppProperty(langStrings[nameIndex])) != null) {
                // An empty value or a case-insensitive "no" becomes null, which the screens treat
                // as an absent property; "del" is kept as text and checked later.
                if (appProperties[property].toLowerCase().compareTo("no") == 0 ||
                        appProperties[property].compareTo("") == 0) // Don't show
                    appProperties[property] = null;
            }
    }

    /**
     * Blinks a red box with a prompt string. Nothing is drawn during the first 10 ticks of each
     * 20-tick cycle, or when the current screen has no link.
     */
    private static void drawHint(Graphics g, int lastTextHeight) {
        final int SLIDE_PERIOD = 20; // Blink period of the hint
        int slideCycle = tickCounter % SLIDE_PERIOD;
        if (appProperties[itemSlotMap[screenIndex]] == null) {
            return;
        }
        if (slideCycle < (SLIDE_PERIOD >> 1)) {
            return;
        }
        // Ad screens 0 to 2 use string 17, which was wrapped at load; the other screens use string
        // 16.
        String s = (screenIndex < 3) ? langStrings[17] : langStrings[16];
        // measuredWidth is read after the first call and the second call's return value gives the
        // height; the box adds 6 to the width and 4 to the height.
        textRenderer.measure(s);
        int textWidth = SpriteSheet.measuredWidth + 6;
        int textHeight = textRenderer.measure(s) + 4;
        // On screens 3 and up the box goes near the bottom, so a measuredHeight of 10 gives y 105,
        // plus the 20 added when it is filled; screens 0 to 2 centre it on line 80.
        int yPos = (screenIndex >= 3) ? 100 + lastTextHeight / 2 : 80 - (textHeight >> 1);
        g.setClip(0, 0, 128, 160);
        g.setColor(16711680);
        if (slideCycle >= (SLIDE_PERIOD >> 1)) // Fill background for text
        {
            // The box is centred on x 64, and the text starts 1 pixel below the box top.
            g.fillRect(64 - (textWidth >> 1), yPos + (screenIndex >= 3 ? 20 : 0), textWidth, textHeight);
            textRenderer.drawString(g, s, 64, yPos + (screenIndex >= 3 ? 21 : 1), 1);
        }
    }

    /**
     * Fills the 128x160 screen with 16 bands mirrored about y 80, each one darker than the band
     * nearer the centre. For iter 0 the bands start at y 80 and y 75; each band is 11 tall while
     * the step is 5, so neighbouring bands overlap and leave no gaps.
     */
    private static void drawGradientBackground(Graphics g) {
        int redStart = 0, greenStart = 0, blueStart = 250;
        int redStep = 0, blueStep = 15;
        if (screenIndex == 5 && !GameCanvas2.creditsMode) {
            redStart = 81;
            greenStart = 8;
            blueStart = 167;
            redStep = 3;
            blueStep = 7;
        }
        int red = redStart, green = greenStart, blue = blueStart;
        g.setClip(0, 0, 128, 160);
        // Colours stay in range: the default blue falls from 250 to 25, and on screen 5 red falls
        // from 81 to 36 and blue from 167 to 62.
        for (int iter = 0; iter < 16; iter++, red -= redStep, blue -= blueStep) {
            g.setColor((red << 16) | (green << 8) | blue);
            g.fillRect(0, 80 + 80 * iter / 16, 128, 11);
            g.fillRect(0, 80 - 80 * (iter + 1) / 16, 128, 11);
        }
    }

    /**
     * Draws the current screen, then handles at most one key in a fixed priority order. Left and
     * right move to the previous or next enabled screen, two select keys store the current link,
     * and key 64 leaves the menu.
     */
    public final void paint(Graphics g) {
        drawGradientBackground(g);
        if (screenIndex < 3) {
            // imageX centres the image. imgAltHeight is the space left
            // under the image, which is anchored with its bottom at y 120 (BOTTOM|HCENTER is 36).
            int imageX = (128 - adImages[screenIndex].getWidth()) >> 1,
                    imgAltHeight = 160 - adImages[screenIndex].getHeight() - 3;
            g.drawImage(adImages[screenIndex], imageX, 120, 36);
            textRenderer.palette = 0;
            // The caption is centred within imgAltHeight; for a 100-pixel-tall image, imgAltHeight
            // is 57 and the text is centred on y 132.
            textRenderer.drawString(g, langStrings[screenIndex], 64, 160 - (imgAltHeight >> 1), 1 | 2);
        } else if (screenIndex == 5) {
            // Screens 5 and 6 draw with lineSpacing 0 and set it back to 3 at the end.
            textRenderer.lineSpacing = 0;
            g.drawImage(adImages[3], 64, 3, 17);
            int lineY;
            lineY = 67;
            textRenderer.palette = 0;
            textRenderer.measure(langStrings[31]);
            textRenderer.drawString(g, langStrings[31], 64, lineY, 1 | 16);
            // Each line's y moves down by the static measuredHeight left by the measure call just
            // before its drawString, so each measure call must stay ahead of its drawString.
            lineY += SpriteSheet.measuredHeight;

            textRenderer.palette = 1;
            textRenderer.measure(langStrings[32]);
            textRenderer.drawString(g, langStrings[32], 64, lineY, 1 | 16);

            textRenderer.palette = 0;
            textRenderer.lineSpacing = 3;
        } else if (screenIndex == 6) {
            textRenderer.lineSpacing = 0;
            int lineY;
            int textHeight;

            // Frame 11 of the sheet that loadResources put in animations[0] is drawn at the top
            // centre on screens 3, 4 and 6.
            GameCanvas2.animations[0].frameSet.draw(g, 11, 64, 3, 0, 0, 0);
            textRenderer.palette = 1;
            textRenderer.measure(langStrings[33]);
            textRenderer.drawString(g, langStrings[33], 64, 30, 1 | 16);

            textRenderer.palette = 0;
            textRenderer.measure(langStrings[31]);
            textHeight = SpriteSheet.measuredHeight;
            textRenderer.drawString(g, langStrings[31], 64, 53, 1 | 16);
            lineY = 53 + textHeight;

            textRenderer.palette = 1;
            textRenderer.measure(langStrings[13]);
            textHeight = SpriteSheet.measuredHeight;
            textRenderer.drawString(g, langStrings[13], 64, lineY, 1 | 16);
            lineY += textHeight;

            textRenderer.palette = 0;
            textRenderer.measure(langStrings[14]);
            textHeight = SpriteSheet.measuredHeight;
            textRenderer.drawString(g, langStrings[14], 64, lineY, 1 | 16);
            lineY += textHeight;

            textRenderer.measure(langStrings[15]);
            textRenderer.drawString(g, langStrings[15], 64, lineY, 1 | 16);
            textRenderer.lineSpacing = 3;
        } else if (screenIndex == 4) {
            int item;
            GameCanvas2.animations[0].frameSet.draw(g, 11, 64, 3, 0, 0, 0);
            textRenderer.palette = 1;
            textRenderer.measure(langStrings[4]);
            textRenderer.drawString(g, langStrings[4], 64, 30, 1 | 16);
            textRenderer.lineSpacing = 0;
            textRenderer.palette = 0;
            // Items 0 to 2 take 28 pixels of row pitch (15 icon plus 13 gap), so row y is 48, 76
            // and 104. The loop leaves item at 3 for the extra item that follows.
            for (item = 0; item < 3; item++) {
                if (isItemEnabled(4, item)) {
                    // Icons come from iconImages[0], column item * 15; screen 4 uses row y 15 and
                    // screen 3 uses row 0.
                    g.drawRegion(iconImages[0],
                            item * 15, 15, 15, 15, 0,
                            25, 35 + item * 15 + (item + 1) * 13,
                            20);
                    textRenderer.measure(langStrings[9 + item]);
                    // extra centres text taller than the 15-pixel icon. A measuredHeight of 21
                    // raises the text 3 pixels on top of the fixed 2, and a height of 11 gives
                    // extra -2, so the text sits exactly at the row y.
                    int extra = (SpriteSheet.measuredHeight - 15) / 2;

                    // The highlight uses max, the taller of icon and text, and min, the same
                    // upward shift as extra but never negative.
                    int min = (SpriteSheet.measuredHeight > 15) ? (SpriteSheet.measuredHeight - 15) / 2 : 0;
                    int max = (15 > SpriteSheet.measuredHeight) ? 15 : SpriteSheet.measuredHeight;
                    textRenderer.drawString(g, langStrings[9 + item],
                            42,
                            35 + item * 15 + (item + 1) * 13 - extra - 2,
                            20);
                    if (selectedItemScreen4 == item) {
                        g.setColor(16711680);
                        // The frame starts at x 23 and is 82 wide and max + 2 tall; for 21-pixel
                        // text on row 48 its top is y 43 and its height 23.
                        g.drawRect(23, 35 + item * 15 + (item + 1) * 13 - min - 2,
                                82, max + 4 - 2);
                    }
                }
            }
            // item is 3 here, so the fourth entry sits at row y 132 and uses the second icon image
            // with palette 1.
            if (isItemEnabled(4, item)) {
                g.drawRegion(iconImages[1],
                        0, 0, 15, 15, 0,
                        25, 35 + item * 15 + (item + 1) * 13,
                        20);
                textRenderer.palette = 1;
                textRenderer.measure(langStrings[12]);
                int extra = (SpriteSheet.measuredHeight - 15) / 2;
                int min = (SpriteSheet.measuredHeight > 15) ? (SpriteSheet.measuredHeight - 15) / 2 : 0;
                int max = (15 > SpriteSheet.measuredHeight) ? 15 : SpriteSheet.measuredHeight;
                textRenderer.drawString(g, langStrings[12],
                        42,
                        35 + item * 15 + (item + 1) * 13 - extra - 2,
                        20);
                if (selectedItemScreen4 == item) {
                    g.setColor(16711680);
                    // The fourth entry's frame starts 2 pixels higher and is 2 pixels taller than
                    // the frames of the rows above.
                    g.drawRect(23, 35 + item * 15 + (item + 1) * 13 - min - 2 - 2,
                            82, max + 4);
                }
            }

            textRenderer.lineSpacing = 3;
            // These keys move the highlight to the next or previous enabled item; the list has
            // already been drawn, so the change appears on the next paint.
            if (GameCanvas2.isKeyHeld(262146))
                selectedItemScreen4 = nextEnabledItem(4, selectedItemScreen4);
            if (GameCanvas2.isKeyHeld(4097))
                selectedItemScreen4 = previousEnabledItem(4, selectedItemScreen4);
        } else if (screenIndex == 3) {
            // Same layout as screen 4, but with strings 3 and 5 to 8, icon row 0 and
            // selectedItemScreen3.
            int item;
            GameCanvas2.animations[0].frameSet.draw(g, 11, 64, 3, 0, 0, 0);
            textRenderer.palette = 1;
            textRenderer.measure(langStrings[3]);
            textRenderer.drawString(g, langStrings[3], 64, 30, 1 | 16);
            textRenderer.lineSpacing = 0;
            textRenderer.palette = 0;
            for (item = 0; item < 3; item++) {
                if (isItemEnabled(3, item)) {
                    g.drawRegion(iconImages[0],
                            item * 15, 0, 15, 15, 0,
                            25, 35 + item * 15 + (item + 1) * 13,
                            20);
                    textRenderer.measure(langStrings[5 + item]);
                    int extra = (SpriteSheet.measuredHeight - 15) / 2;
                    int min = (SpriteSheet.measuredHeight > 15) ? (SpriteSheet.measuredHeight - 15) / 2 : 0;
                    int max = (15 > SpriteSheet.measuredHeight) ? 15 : SpriteSheet.measuredHeight;
                    textRenderer.drawString(g, langStrings[5 + item],
                            42,
                            35 + item * 15 + (item + 1) * 13 - extra - 2,
                            20);
                    if (selectedItemScreen3 == item) {
                        g.setColor(16711680);
                        g.drawRect(23, 35 + item * 15 + (item + 1) * 13 - min - 2,
                                82, max + 4 - 2);
                    }
                }
            }
            if (isItemEnabled(3, item)) {
                g.drawRegion(iconImages[1],
                        0, 0, 15, 15, 0,
                        25, 35 + item * 15 + (item + 1) * 13,
                        20);
                textRenderer.palette = 1;
                textRenderer.measure(langStrings[8]);
                int extra = (SpriteSheet.measuredHeight - 15) / 2;
                int min = (SpriteSheet.measuredHeight > 15) ? (SpriteSheet.measuredHeight - 15) / 2 : 0;
                int max = (15 > SpriteSheet.measuredHeight) ? 15 : SpriteSheet.measuredHeight;
                textRenderer.drawString(g, langStrings[8],
                        42,
                        35 + item * 15 + (item + 1) * 13 - extra - 2,
                        20);
                if (selectedItemScreen3 == item) {
                    g.setColor(16711680);
                    g.drawRect(23, 35 + item * 15 + (item + 1) * 13 - min - 2 - 2,
                            82, max + 4);
                }
            }

            textRenderer.lineSpacing = 3;
            if (GameCanvas2.isKeyHeld(262146))
                selectedItemScreen3 = nextEnabledItem(3, selectedItemScreen3);
            if (GameCanvas2.isKeyHeld(4097))
                selectedItemScreen3 = previousEnabledItem(3, selectedItemScreen3);
        }

        // Keeps the height from the last measure call of the screen drawn above, and drawHint uses
        // it to place its box.
        int lastTextHeight = SpriteSheet.measuredHeight;
        // List screens 3 and 4 always get the footer; the other screens get it only when they have
        // a link.
        if (((screenIndex < 3 || screenIndex >= 5) && appProperties[itemSlotMap[screenIndex]] != null)
                || (screenIndex == 3) || (screenIndex == 4)) // Only when the screen has a link to open
        {
            if (!GameCanvas2.firstRun)
                GameLogic.drawFooter(GameCanvas2.instance);
        }

        if (!GameCanvas2.firstRun) {
            GameLogic.drawHeader(GameCanvas2.instance);
            if (screenIndex != 3 && screenIndex != 4 && appProperties[itemSlotMap[screenIndex]] != null)
                drawHint(g, lastTextHeight);
        }
        // On the first run no keys are handled and pressedKeys is not cleared.
        if (GameCanvas2.firstRun) {
            return;
        }
        if (GameCanvas2.isKeyHeld(16388)) {
            previousScreen = screenIndex;
            screenIndex = previousEnabledScreen(screenIndex);
            // Arriving on a list screen from another screen restores its remembered item; the last
            // check prevents a reset when the move wrapped back to the same screen.
            if (screenIndex == 4 && screenIndex != previousScreen)
                selectedItemScreen4 = lastItemScreen4;
            if (screenIndex == 3 && screenIndex != previousScreen)
                selectedItemScreen3 = lastItemScreen3;
        } else if (GameCanvas2.isKeyHeld(65544)) {
            previousScreen = screenIndex;
            screenIndex = nextEnabledScreen(screenIndex);
            if (screenIndex == 4 && screenIndex != previousScreen)
                selectedItemScreen4 = lastItemScreen4;
            if (screenIndex == 3 && screenIndex != previousScreen)
                selectedItemScreen3 = lastItemScreen3;
        } else if (GameCanvas2.isKeyHeld(32784)) {
            // Other screens store their own link. List screens store the selected item's link,
            // which is null and so ignored when no item is selected.
            if (screenIndex != 3 && screenIndex != 4)
                queueUrl(appProperties[itemSlotMap[screenIndex]]);
            else
                queueUrl(getItemUrl(screenIndex,
                        (screenIndex == 3) ? selectedItemScreen3 : selectedItemScreen4));
        } else if (GameCanvas2.isKeyHeld(32)) {
            if (screenIndex != 3 && screenIndex != 4)
                queueUrl(appProperties[itemSlotMap[screenIndex]]);
            else
                queueUrl(getItemUrl(screenIndex,
                        (screenIndex == 3) ? selectedItemScreen3 : selectedItemScreen4));
        } else if (GameCanvas2.isKeyHeld(64)) {
            // Resets promoState, gives GameCanvas2 its new state values and clears the keys, then
            // returns before the arrows are drawn or moved.
            promoState = 0;
            GameCanvas2.instance.setMenu(0);
            GameCanvas2.lastScreenState = 10;
            GameCanvas2.screenState = 9;
            GameCanvas2.instance.loadTotal = 29;
            GameCanvas2.instance.stepIndex = 0;
            GameCanvas2.pressedKeys = 0;
            return;
        }
        // Frames 5 and 6 are shown while the matching key is held and 3 and 4 otherwise; the left
        // arrow sits at x 8 + offset and the right at 120 - offset, so both move toward the centre
        // together.
        arrowSheet.draw(g, GameCanvas2.isKeyHeld(16388) ? 5 : 3,
                8 + arrowOffset, 80, 0, 0, 0);
        arrowSheet.draw(g, GameCanvas2.isKeyHeld(65544) ? 6 : 4,
                120 - arrowOffset, 80, 0, 0, 0);

        arrowOffset += (arrowMovingBack) ? -1 : 1;
        // Starting from 0 the offset runs 1, 2, 3, 4, turns, then 3, 2, 1, 0 and turns again, so
        // it stays between 0 and 4.
        if (arrowOffset > 3 || arrowOffset < 1)
            arrowMovingBack = !arrowMovingBack;

        // Every key test above runs before pressedKeys is cleared here, so this order must stay.
        GameCanvas2.pressedKeys = 0;
    }

    /**
     * After this call, paint and loadResources need the constructor to run and textRenderer to be
     * assigned again, because they use the arrays and references cleared here.
     */
    public static void releaseResources() {
        int length = 0;

        if (adImages != null) {
            length = adImages.length;
            for (int i = 0; i < length; i++)
                adImages[i] = null;
            adImages = null;
        }
        if (iconImages != null) {
            length = iconImages.length;
            for (int i = 0; i < length; i++)
                iconImages[i] = null;
            iconImages = null;
        }
        if (appProperties != null) {
            length = appProperties.length;
            for (int i = 0; i < length; i++)
                appProperties[i] = null;
            appProperties = null;
        }
        if (langStrings != null) {
            length = langStrings.length;
            for (int i = 0; i < length; i++)
                langStrings[i] = null;
            langStrings = null;
        }
        itemSlotMap = null;
        textRenderer = null;
        arrowSheet = null;
        promoState = 0;
        System.gc();
    }

    public final void paintConfirm(Graphics g) {
        drawGradientBackground(g);
        textRenderer.lineSpacing = 3;
        textRenderer.palette = 0;
        textRenderer.measure(langStrings[34]);
        // The text is centred on y 45 plus half its height; a 10-pixel string gives y 50.
        textRenderer.drawString(g, langStrings[34], 64,
                80 - SpriteSheet.measuredHeight / 2 + SpriteSheet.measuredHeight - 35,
                1 | 16);
        GameLogic.drawFooter(GameCanvas2.instance);
        if (GameCanvas2.isKeyHeld(32)) {
            GameCanvas2.pressedKeys = 0;
            // Sets promoState to 1 only on confirmation. It stays 0 until the select key is
            // held.
            promoState = 0x00000001;
        }
    }

    /**
     * Returns the lowest enabled screen from 0 to 6, or -1 when none is enabled.
     */
    public static int firstEnabledScreen() {
        int screenIndex = -1;
        for (int i = 0; i < 7; i++) {
            if (isScreenEnabled(i)) {
                screenIndex = i;
                break;
            }
        }
        return screenIndex;
    }


    private static boolean isScreenEnabled(int screenIndex) {
        // Screens 0 to 2 and 6 show unless their property is "del", so they also show when no link
        // is set. Screens 3 and 4 need at least one enabled item, and screen 5 needs a property
        // that is set and not "del"; any other index gives false.
        switch (screenIndex) {
            case 0:
            case 1:
            case 2:
            case 6: // Show only if property is not "del"
                if (appProperties[itemSlotMap[screenIndex]] != null && appProperties[itemSlotMap[screenIndex]].toLowerCase().compareTo("del") == 0)
                    return false;
                return true;
            case 3: // Show only if at least one item
                for (int j = 7; j < 7 + 3; j++) {
                    if (appProperties[itemSlotMap[j]] != null && appProperties[itemSlotMap[j]].toLowerCase().compareTo("del") != 0)
                        return true;
                }
                if (appProperties[itemSlotMap[3]] != null && appProperties[itemSlotMap[3]].toLowerCase().compareTo("del") != 0)
                    return true;
                return false;
            case 4: // Show only if at least one item
                for (int j = 10; j < 10 + 3; j++) {
                    if (appProperties[itemSlotMap[j]] != null && appProperties[itemSlotMap[j]].toLowerCase().compareTo("del") != 0)
                        return true;
                }
                if (appProperties[itemSlotMap[4]] != null && appProperties[itemSlotMap[4]].toLowerCase().compareTo("del") != 0)
                    return true;
                return false;
            case 5: // Show only if property is set and not "del"
                if (appProperties[itemSlotMap[screenIndex]] != null && (appProperties[itemSlotMap[screenIndex]] == null || appProperties[itemSlotMap[screenIndex]].toLowerCase().compareTo("del") != 0))
                    return true;
                return false;
        }
        return false;
    }

    /**
     * Walks forward and wraps from 6 to 0, stopping when it returns to the start index, so it
     * returns the start screen when no other screen is enabled. From 6 with only screen 2 enabled
     * it tries 0, 1, 2 and returns 2.
     */
    private static int nextEnabledScreen(int screenIndex) {
        int orig = screenIndex;
        screenIndex++;
        if (screenIndex > 6)
            screenIndex = 0;
        while (screenIndex != orig) {
            if (isScreenEnabled(screenIndex))
                return screenIndex;
            screenIndex++;
            if (screenIndex > 6)
                screenIndex = 0;
        }
        return screenIndex;
    }

    /**
     * Same walk as nextEnabledScreen but backward, wrapping from 0 to 6.
     */
    private static int previousEnabledScreen(int screenIndex) {
        int orig = screenIndex;
        screenIndex--;
        if (screenIndex < 0)
            screenIndex = 6;
        while (screenIndex != orig) {
            if (isScreenEnabled(screenIndex)) {
                return screenIndex;
            }
            screenIndex--;
            if (screenIndex < 0)
                screenIndex = 6;
        }
        return screenIndex;
    }

    /**
     * Only screens 3 and 4 have items; other screens, or item indices outside 0 to 3, give false,
     * and so does the -1 "nothing selected" value.
     */
    private static boolean isItemEnabled(int screen, int itemIndex) {
        if (screen == 3) {
            switch (itemIndex) {
                case 0:
                case 1:
                case 2:
                    if (appProperties[itemSlotMap[itemIndex + 7]] != null && appProperties[itemSlotMap[itemIndex + 7]].toLowerCase().compareTo("del") != 0)
                        return true;
                    return false;
                case 3:
                    if (appProperties[itemSlotMap[3]] != null && appProperties[itemSlotMap[3]].toLowerCase().compareTo("del") != 0)
                        return true;
                    return false;
            }
        } else if (screen == 4) {
            switch (itemIndex) {
                case 0:
                case 1:
                case 2:
                    if (appProperties[itemSlotMap[itemIndex + 10]] != null && appProperties[itemSlotMap[itemIndex + 10]].toLowerCase().compareTo("del") != 0)
                        return true;
                    return false;
                case 3:
                    if (appProperties[itemSlotMap[4]] != null && appProperties[itemSlotMap[4]].toLowerCase().compareTo("del") != 0)
                        return true;
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns -1 for a disabled or non-list screen; the loops count over map slots but shift back
     * to item numbers before each check.
     */
    public static int firstEnabledItem(int screenIndex) {
        if (!isScreenEnabled(screenIndex))
            return -1;
        if (screenIndex == 3) {
            for (int j = 7; j < 7 + 3; j++) {
                if (isItemEnabled(screenIndex, j - 7)) {
                    return j - 7;
                }
            }
            if (isItemEnabled(screenIndex, 3))
                return 3;
        }
        if (screenIndex == 4) {
            for (int j = 10; j < 10 + 3; j++) {
                if (isItemEnabled(screenIndex, j - 10)) {
                    return j - 10;
                }
            }
            if (isItemEnabled(screenIndex, 3))
                return 3;
        }
        return -1;
    }

    /**
     * Moves up toward item 3 without wrapping and skips disabled items; if no later item is
     * enabled, the current index is kept. From -1 it returns the first enabled item.
     */
    private static int nextEnabledItem(int screen, int current) {
        int orig = current;
        while (current < 3) {
            current++;
            if (isItemEnabled(screen, current))
                return current;
        }
        return orig;
    }

    /**
     * Moves down toward item 0 without wrapping; from 0 or -1 it returns the input unchanged.
     */
    private static int previousEnabledItem(int screen, int current) {
        int orig = current;
        while (current > 0) {
            current--;
            if (isItemEnabled(screen, current))
                return current;

        }
        return orig;
    }

    /**
     * Uses the same slot mapping as isItemEnabled and returns null for any other screen or item
     * index, including -1.
     */
    private static String getItemUrl(int screen, int itemIndex) {
        if (screen == 3) {
            if (itemIndex >= 0 && itemIndex <= 2)
                return appProperties[itemSlotMap[itemIndex + 7]];
            else if (itemIndex == 3)
                return appProperties[itemSlotMap[3]];
        }
        if (screen == 4) {
            if (itemIndex >= 0 && itemIndex <= 2)
                return appProperties[itemSlotMap[itemIndex + 10]];
            else if (itemIndex == 3)
                return appProperties[itemSlotMap[4]];
        }
        return null;
    }
}
