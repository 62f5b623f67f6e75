/*
 * Runs the game's rules, drawing and screen steps as static methods over one GameCanvas2 and the
 * cell grids it keeps statically (cellTiles, cellIds, cellTypes, cellTimers, cellAges,
 * waterCells). updateGame drives one level tick: lava, lift, ropes and objects first, then hero
 * movement, falling and camera, and it ends in updateHeroAnimation, whose frame triggers call
 * interactWithCell, tryAttack, the door and chest actions. The per-cell update methods mostly set
 * drawOffsetX/Y, currentSprite and the pending animation fields instead of drawing. Loading and
 * results work is split into numbered steps (loadWorldMapStep, resultStep), one step per call.
 * Release methods drop references and then call System.gc.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no instance state. Every method is static and works on the GameCanvas2 passed in and on
 * the static arrays of GameCanvas2, LevelTable, Screens and MenuScreen.
 */
public final class GameLogic {

    /**
     * Starting at (x, y), skips cells that block a run along trackStep, then tags each open cell
     * of the run with one slot. It drops a row and continues from a water cell found within the
     * run's width, and returns the summed run lengths. Example with trackStep 1: three open cells,
     * then a row below with no water cell close enough, returns 3.
     */
    public static final int scanCorridor(GameCanvas2 game, int x, int y) {
        // Stays 0 until the first open cell allocates a slot. Every later row reuses that same
        // slot.
        byte slot = 0;
        boolean first = true;
        // The sign of trackStep sets the scan direction. Math.abs on length below allows a
        // negative step.
        int step = game.trackStep;
        int total = 0;
        // Each pass handles one row. The only exit is the return inside the water search below.
        while (true) {
            int walked = 0;
            // Advances past blocking cells. For tile values from -1 to 127, (byte)(tile - 80) >= 0
            // means tile 80 or more, and that only blocks while the next cell along the row above
            // holds water. Tiles 10, 37, 34 and 35 always block.
            for (; GameCanvas2.waterCells[x + step][y - 1] != 0 && (byte) (GameCanvas2.cellTiles[x][y] - 80) >= 0
                    || GameCanvas2.cellTiles[x][y] == 10 || GameCanvas2.cellTiles[x][y] == 37
                    || GameCanvas2.cellTiles[x][y] == 34 || GameCanvas2.cellTiles[x][y] == 35; x += step) {
            }
            // length grows by step, so with a negative step it ends negative. The cells tagged are
            // x, x + step, and so on up to the first blocking cell.
            int length;
            for (length = 0; (byte) (GameCanvas2.cellTiles[x + length][y] - 80) < 0
                    && GameCanvas2.cellTiles[x + length][y] != 10 && GameCanvas2.cellTiles[x + length][y] != 37
                    && GameCanvas2.cellTiles[x + length][y] != 34 && GameCanvas2.cellTiles[x + length][y] != 35; length += step) {
                // The slot is allocated only when an open cell exists, so a scan that finds none
                // allocates nothing.
                if (first) {
                    // first item:
                    first = false;
                    // After allocation, writeSlotBits records the value 5 and the starting x and y
                    // in the new slot.
                    slot = game.allocSlot(x, y, (byte) 8, (byte) -2, (byte) 2, (byte) 0);
                    game.writeSlotBits(slot, (byte) 5, (byte) 28, (byte) 3);
                    game.writeSlotBits(slot, (byte) x, (byte) 14, (byte) 6);
                    game.writeSlotBits(slot, (byte) y, (byte) 20, (byte) 6);
                }
                // Every open cell of the run, on every row, gets the same slot.
                game.setCellValue(x + length, y, (byte) 2, slot, (byte) 0, (byte) 3);
            }
            // The run's cell count, which is positive whatever the direction.
            int span = Math.abs(length);
            total += span;
            // Drops to the next row. x still points at the start of the run just tagged.
            y++;
            // Walks along the new row from the run start, looking for a water cell. Finding one
            // leaves this loop, and the outer loop then scans a run there. Going more than span
            // steps, or reaching column -1 or mapWidth, ends the whole scan.
            while (GameCanvas2.waterCells[x][y] == 0) {
                x += step;
                if (walked < span && x >= 0 && x != game.mapWidth) {
                    walked++;
                    continue;
                }
                // Skipped when nothing was tagged, because no slot was allocated and slot is still
                // 0. Example: runs of 3 and then 2 cells write 5 here and return 5.
                if (total > 0) {
                    game.writeSlotBits(slot, (byte) total, (byte) 7, (byte) 7);
                }
                return total;
            }
        }
    }

    /**
     * Applies a hit to the hero: damage energy points and a hit kind (16, 32, 48 or 64 in this
     * class). For other kinds it tries a knock-back starting from backDir. The call does nothing
     * during animations 40, 47 and 48. Unless rope-hold turns remain, it is also ignored while the
     * hero is invulnerable, dizzy, lifting (liftSteps non-zero), moving in direction 6, or still
     * inside an earlier hit.
     */
    public static final void tryAttack(GameCanvas2 game, int damage, int hitKind, int backDir) {
        // The held item is dropped first, even when the hit is then ignored.
        game.heldItemTile = -1;
        game.overheadTile = -1;
        game.heldItemCount = -1;
        // The active hero sprite is animations[3] while flag 0x4000 is set (the big sprite started
        // by animation id 1000), and animations[0] otherwise.
        AnimatedSprite anim = GameCanvas2.animations[(game.flagsMask & 0x4000) == 0 ? 0 : 3];
        int animation = anim.animationId;
        if (animation == 40) {
            return;
        }
        if (animation == 48) {
            return;
        }
        if (animation == 47) {
            return;
        }
        // Precedence groups this as (all five checks) || ropeHoldTurns > 0. While rope-hold turns remain, a
        // hit always lands, whatever the timers and flags say.
        if (game.invulnerableTime <= 0L && game.dizzyTimer == 0 && game.liftSteps == 0 && game.direction != 6
                && (game.flagsMask & 0x70) == 0 || game.ropeHoldTurns > 0) {
            // killCount counts hits taken. drawResults shows it, and resultStep step 11 grants its
            // bonus only while it is still 0.
            game.killCount++;
            // The byte cast and setEnergy's clamp keep the result within 0 to the maximum: energy
            // 2 hit for 5 becomes 0.
            setEnergy(game, (byte) (game.heroEnergy - damage));
            // check if dead:
            if (game.sinkDepth == 0 && game.heroEnergy == 0) {
                // A sinking hero (sinkDepth above 0) is not sent into the death sequence here.
                // updateGame acts on deathPending once the hero's step offset reaches 0.
                game.deathTime = 0L;
                game.deathX = game.activeCellX;
                game.deathY = game.activeCellY;
                GameCanvas2.deathMarker = null;
                game.deathPending = true;
            }
            // Replaces the 0x70 hit bits with this kind. Until they are cleared again (by
            // updateGame when a step ends, or by updateHeroAnimation), later hits are ignored.
            game.flagsMask = game.flagsMask & ~0x70 | hitKind;
            game.playSound(5);
            switch (hitKind) {
                // Hit kind 16 starts a rope hold of 5 turns. It puts tile 9 on the hero's
                // cell and then clears the hit bits again, so movement is not blocked by the hit
                // state.
                case 16:
                    game.tileShiftY = 0;
                    game.tileShiftX = 0;
                    game.ropeHoldTurns = 5;
                    GameCanvas2.cellTiles[game.playerX][game.playerY] = 9;
                    game.flagsMask = game.flagsMask & ~0x70;
                    // updateBlock draws tile 9 from sprites[(id & 0xfc00000) >> 22], so this id
                    // selects the sheet for the rope cell.
                    GameCanvas2.cellIds[game.playerX][game.playerY] = 138412032;
                    GameCanvas2.cellAges[game.playerX][game.playerY] = 16;
                    return;
                // Kind 64 hands over to the big sprite: setHeroAnimation turns id 1000 into
                // animations[3] plus flag 0x4000.
                case 64:
                    setHeroAnimation(game, 1000);
                    return;
                default:
                    // updateHeroAnimation keeps the hero invulnerable while animation 10 plays.
                    // When it ends, the hit bits and 0x800 are cleared.
                    setHeroAnimation(game, 10);
                    if (backDir != 0) { // try to go back
                        // Tries backDir first, then cycles 1, 2, 3, 4 round to backDir again, so
                        // at most four cells are tested. Example: backDir 3 tests 3, 4, 1 and 2.
                        byte dir = (byte) backDir;
                        do {
                            // Moves are made by subtracting dirOffsets: the x step is at [dir] and
                            // the y step at [dir + 8], as everywhere in this class.
                            int x = game.playerX - GameCanvas2.dirOffsets[dir];
                            int y = game.playerY - GameCanvas2.dirOffsets[dir + 8];
                            // The target must be empty (tile below 0), and its type must read
                            // negative as a signed byte, which means 128 or more in its low 8
                            // bits.
                            if (GameCanvas2.cellTiles[x][y] < 0 && (byte) (GameCanvas2.cellTypes[x][y] & 0xff) < 0) {
                                game.playerX = x;
                                game.playerY = y;
                                // stepOffset 12 starts the slide into the new cell. Flag 0x800
                                // makes the drawing code face the hero by the low flag bits
                                // instead of heroStepDirection.
                                game.stepOffset = 12;
                                // Clearing requestedMove drops any move queued before the hit.
                                game.requestedMove = 0;
                                game.flagsMask = game.flagsMask & ~7 | dir | 0x800;
                                return;
                            }
                            if (dir >= 4) {
                                dir = 1;
                            } else {
                                dir++;
                            }
                        } while (dir != backDir);
                    }
                    break;
            }
        }
    }

    /**
     * Sets hero energy clamped to 0 .. saveData[8], the maximum that buyUpgrade raises. It then
     * asks for a redraw so the status bar shows the change. Example: with maximum 5, energy 7
     * becomes 5 and -2 becomes 0.
     */
    public static final void setEnergy(GameCanvas2 game, byte energy) {
        game.heroEnergy = energy;
        if (game.heroEnergy <= 0) {
            game.heroEnergy = 0;
        } else if (game.heroEnergy > GameCanvas2.saveData[8]) {
            game.heroEnergy = GameCanvas2.saveData[8];
        }
        game.requestRedraw();
    }

    /**
     * Moves the ending's map offsets back and forth, reversing each axis once it reaches
     * ±swayLimit. The test runs before the step, so an offset can pass the limit by up to one
     * step. Example: limit 4, speed 3 and direction 1 give 0, 3, 6, 3, 0, -3, -6, -3.
     */
    private static void swayLogo(GameCanvas2 game) {
        if (game.logoOffsetY >= game.swayLimitY) {
            game.swayDirY = -1;
        } else if (game.logoOffsetY <= -game.swayLimitY) {
            game.swayDirY = 1;
        }
        game.logoOffsetY += game.swayDirY * game.swaySpeedY;
        if (game.logoOffsetX >= game.swayLimitX) {
            game.swayDirX = -1;
        } else if (game.logoOffsetX <= -game.swayLimitX) {
            game.swayDirX = 1;
        }
        game.logoOffsetX += game.swayDirX * game.swaySpeedX;
    }

    /**
     * Advances the ending one step per call, driven by wall-clock time since startTime. Each
     * step that moves on calls resetTimers, except steps 3, 4 and 5, so the waits in 4, 5 and 6 are
     * measured from the last reset.
     */
    public static final void updateEnding(GameCanvas2 game) {
        switch (game.endingStep) {
            // Step 0 moves on 3 s after the last resetTimers.
            case 0:
                // wait for loading or quick update:
                if (System.currentTimeMillis() - game.startTime >= 3000L) {
                    game.endingStep++;
                    game.resetTimers();
                    return;
                }
                // From 0.5 s until the 3 s mark, while firstScreen is set, loadUiResources is
                // called on each frame.
                if (System.currentTimeMillis() - game.startTime >= 500L && MenuScreen.firstScreen != -1) {
                    GameCanvas2.loadUiResources();
                    return;
                }
                break;
            case 1:
                // Fade frames are the second half of each 6-tick cycle, where globalTick % 6 is 3,
                // 4 or 5. fadeColor grows by the same amount on each of them.
                if (GameCanvas2.globalTick % 6 >= 3) {
                    game.fadeColor += 1677721;
                    // The fade frames paint over the map, so the map redraw is suppressed on them.
                    // drawEnding relies on menuDirty being false to draw the fade rectangle.
                    game.menuDirty = false;
                } else {
                    game.menuDirty = true;
                }
                // After 5 s the fade ends, and menuDirty makes drawEnding paint the map over it.
                if (System.currentTimeMillis() - game.startTime >= 5000L) {
                    game.endingStep++;
                    game.menuDirty = true;
                    game.resetTimers();
                    return;
                }
                break;
            case 2:
                // Step 2 sways the map and icons for 10 s, then centres them again.
                swayLogo(game);
                if (System.currentTimeMillis() - game.startTime >= 10000L) {
                    game.logoOffsetX = 0;
                    game.logoOffsetY = 0;
                    game.resetTimers();
                    game.endingStep++;
                    return;
                }
                break;
            case 3:
                // Step 3 waits 1 s, counted from step 2's reset.
                if (System.currentTimeMillis() - game.startTime >= 1000L) {
                    game.endingStep++;
                    return;
                }
                break;
            case 4:
                // There has been no reset since step 2 ended, and step 3 only moved on after 1000
                // ms, so this test already holds. Step 4 therefore lasts one frame, and step 5
                // below does the same.
                if (System.currentTimeMillis() - game.startTime >= 1000L) {
                    game.endingStep++;
                    return;
                }
                break;
            case 5:
                if (System.currentTimeMillis() - game.startTime >= 1000L) {
                    game.endingStep++;
                    return;
                }
                break;
            case 6:
                // Step 6 also measures from step 2's reset, so it moves on at once. Its
                // resetTimers starts step 7's 1 s wait.
                if (System.currentTimeMillis() - game.startTime >= 1000L) {
                    game.endingStep++;
                    game.resetTimers();
                    return;
                }
                break;
            case 7:
                // Step 7 waits 1 s, then sets up a fresh 10 x 11 grid in Screens, starts effect 3
                // and plays sound 19. Steps 8 and 9 update that effect and drawEnding draws it.
                if (System.currentTimeMillis() - game.startTime >= 1000L) {
                    Screens.tileGrid = new byte[10][11];
                    game.endingStep++;
                    Screens.startEffect(3);
                    game.playSound(19);
                    game.resetTimers();
                    return;
                }
                break;
            case 8:
                // Step 8 runs the effect for 15 s and marks the screen dirty every frame.
                Screens.updateEffect(3);
                game.menuDirty = true;
                if (System.currentTimeMillis() - game.startTime >= 15000L) {
                    game.endingStep++;
                    game.resetTimers();
                    return;
                }
                break;
            case 9:
                // Step 9 keeps the effect going for 12 s while drawEnding adds the please-wait
                // box.
                game.menuDirty = true;
                Screens.updateEffect(3);
                if (System.currentTimeMillis() - game.startTime >= 12000L) {
                    game.endingStep++;
                    game.resetTimers();
                    return;
                }
                break;
            case 10:
                // Final step: clears all level data and opens main menu 0. The step counter is not
                // advanced, so this runs every frame while endingStep stays 10.
                releaseLevelResources(game);
                game.setMenu(0);
                GameCanvas2.screenState = 22;
                game.creditsPhase = 0;
                game.soundPlayer.stopCurrent();
                if (MenuScreen.firstScreen != -1) {
                    GameCanvas2.firstRun = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the menu-screen graphics. Each sheet goes through releaseSheet(..., true) before its
     * slot is cleared.
     */
    public static final void unloadResources(GameCanvas2 game) {
        // updateMovement sets menuUnloadPending when an area is entered. Clearing it marks this
        // unload as done.
        game.menuUnloadPending = false;
        // The slots freed here are the ones loadWorldMapStep fills: 10, 46 and 50 from /mmv.f, 54
        // from /cm.f, 17 from /ms.f, and the logo image in tileImages[8].
        GameCanvas2.releaseSheet(GameCanvas2.sprites[17], true);
        GameCanvas2.sprites[17] = null;
        // Each image reference is dropped before the array itself.
        final int len = MenuScreen.adImages.length;
        for (int i = 0; i < len; i++) {
            MenuScreen.adImages[i] = null;
        }
        MenuScreen.adImages = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[10], true);
        GameCanvas2.sprites[10] = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[46], true);
        GameCanvas2.sprites[46] = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[50], true);
        GameCanvas2.sprites[50] = null;
        GameCanvas2.tileImages[8] = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[54], true);
        GameCanvas2.tileImages[3] = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[17], true);
        GameCanvas2.sprites[17] = null;
        // Asks the VM for a collection now that the images are no longer referenced.
        System.gc();
    }

    /**
     * Loads one group of resources for loading stage `step`. Most stages return right after doing
     * real work and fall through to break when the item was already present. The caller can use
     * this to spread loading over several frames.
     */
    public static final void loadWorldMapStep(GameCanvas2 game, int step) {
        switch (step) {
            case 0:
                // Step 0 releases the menu screen while firstScreen is set. It also frees actor
                // buffers when releasePending is set, which updateGame does before switching to
                // screen 28.
                if (MenuScreen.firstScreen != -1) {
                    game.releaseMenuScreen();
                }
                if (game.releasePending) {
                    releaseBuffers(game);
                    return;
                }
                break;
            case 1:
                // levelTablePending is raised by updateMovement and by resultStep step 11. This
                // step releases the level board and clears nothing else.
                if (game.levelTablePending) {
                    game.releaseBoard();
                    return;
                }
                break;
            case 2:
                if (game.borderPending) {
                    game.releaseBoardSheets();
                    return;
                }
                break;
            case 3:
                // Step 3 runs a garbage collection only when pendingGc asks for one, then clears
                // the flag.
                if (game.pendingGc) {
                    System.gc();
                    game.pendingGc = false;
                    return;
                }
                break;
            case 4:
                // Step 4 always returns. It first releases all level data, then loads the demo
                // images and the map picture sheets 10 and 46.
                releaseLevelResources(game);
                MenuScreen.adImages = GameCanvas2.loadImages("/demoui.f", 0);
                if (GameCanvas2.sprites[10] == null) {
                    GameCanvas2.sprites[10] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 0);
                }
                if (GameCanvas2.sprites[46] == null) {
                    GameCanvas2.sprites[46] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 5);
                }
                // Centres the map picture on the 128-pixel width. >> binds more loosely than -, so
                // this is (128 - width) / 2: width 100 gives x 14.
                game.mapPictureX = 128 - GameCanvas2.frameWidth(GameCanvas2.sprites[10], 0) >> 1;
                // Centres the picture in the top 128 rows (160 minus 32) and lifts it by one
                // pixel: height 96 gives (160 - 96 - 32) / 2 - 1 = 15.
                game.mapPictureY = (160 - GameCanvas2.frameHeight(GameCanvas2.sprites[10], 0) - 32 >> 1) - 1;
                return;
            case 5:
                if (GameCanvas2.sprites[50] == null) {
                    GameCanvas2.sprites[50] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 4);
                    // The cursor animation length is read from the sheet just loaded.
                    // drawWorldMap uses it as a modulus, so it must be non-zero.
                    game.cursorFrames = GameCanvas2.animationLength(GameCanvas2.sprites[50], 0);
                    // currentSprite is pointed at the cursor sheet as soon as that sheet loads.
                    GameCanvas2.currentSprite = GameCanvas2.sprites[50];
                }
                // Sheet 18 also backs drawHeader and drawFooter, which load it themselves if this
                // slot is empty.
                if (GameCanvas2.sprites[18] == null) {
                    GameCanvas2.sprites[18] = GameCanvas2.loadSpriteSheetAt("/ui.f", 3);
                    return;
                }
                break;
            case 6:
                if (GameCanvas2.sprites[49] == null) {
                    GameCanvas2.sprites[49] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 1);
                }
                // Half the size of sheet 49's first frame is used to centre all three area icons
                // (sheets 47 to 49) in drawWorldMap, drawEnding and moveFlyingIcon.
                game.spriteHalfWidth = GameCanvas2.frameWidth(GameCanvas2.sprites[49], 0) >> 1;
                game.spriteHalfHeight = GameCanvas2.frameHeight(GameCanvas2.sprites[49], 0) >> 1;
                return;
            case 7:
                // Steps 7 and 8 load the other two area icon sheets. sprites[47 + n] is the icon
                // of area n.
                if (GameCanvas2.sprites[48] == null) {
                    GameCanvas2.sprites[48] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 2);
                    return;
                }
                break;
            case 8:
                if (GameCanvas2.sprites[47] == null) {
                    GameCanvas2.sprites[47] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 3);
                    return;
                }
                break;
            case 9:
                try {
                    // Only the first module image set of /0.f is kept, as the logo image in
                    // tileImages[8].
                    SpriteSheet logo = GameCanvas2.loadSpriteSheet("/0.f", 3, 0);
                    GameCanvas2.tileImages[8] = logo.moduleImages[0];

                    SpriteSheet confirm = GameCanvas2.loadSpriteSheet("/cm.f", 2, 0);
                    // Builds two image sets from the confirm sheet, then drops its raw bytes once
                    // both exist.
                    confirm.buildImages(0, 0, -1, -1);
                    confirm.buildImages(1, 0, 0, -1);
                    GameCanvas2.sprites[54] = confirm;
                    // The image count of the first set is kept.
                    Screens.mapImageCount = confirm.moduleImages[0].length;
                    confirm.rawData = null;

                    if (GameCanvas2.sprites[17] == null) {
                        GameCanvas2.sprites[17] = GameCanvas2.loadSpriteSheetAt("/ms.f", 0);
                    }
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 10: {
                if (GameCanvas2.sprites[9] == null) {
                    GameCanvas2.sprites[9] = GameCanvas2.loadSpriteSheetAt("/cm.f", 7);
                }
                // sparkleFrames is the sparkle length that drawWorldMap and moveFlyingIcon count
                // up to.
                game.sparkleFrames = GameCanvas2.animationLength(GameCanvas2.sprites[9], 5);
                // Bits 0 to 2 of saveData[2] mark areas 0 to 2 as completed: 5 (binary 101) sets
                // areas 0 and 2. Flags that are already true stay true.
                byte completed = GameCanvas2.saveData[2];
                for (int area = 0; area < 3; area++) {
                    if ((completed & 1 << area) != 0) {
                        GameCanvas2.areaCompleted[area] = true;
                    }
                }
                // A flying icon starts near the top-left corner at (10, 10).
                game.iconX = 10;
                game.iconY = 10;
                // A world just ended: its icon flies in (the intro's end, also pending, ends none).
                if (game.resultsPending && GameCanvas2.areaCompleted[game.worldIndex]) {
                    // flyingIconArea is set only while resultsPending holds. Clearing that flag
                    // just below keeps a later visit to this step from replaying the fly-in.
                    game.flyingIconArea = game.worldIndex;
                }
                game.resultsPending = false;
                // area selection
                byte levels = GameCanvas2.saveData[1];
                // Bit 0 of saveData[1] records area 1 as bought, and bit 1 records area 2.
                // readShort(saveData, 6) is the banked gem total that resultStep steps 3 and 4
                // write.
                if ((levels & 1) != 0) {
                    GameCanvas2.areaUnlocked[1] = true;
                } else if (GameCanvas2.readShort(GameCanvas2.saveData, 6) >= LevelTable.unlockCosts[1]) {
                    // Reaching the cost marks the area in the save at once but leaves areaUnlocked
                    // false. drawWorldMap sets it when the unlock animation for unlockingArea
                    // ends.
                    GameCanvas2.saveData[1] |= 1;
                    game.saveRecordStore();
                    game.unlockingArea = 1;
                    game.selectedArea = 1;
                } else {
                    GameCanvas2.areaUnlocked[1] = false;
                }
                // Area 2 is tested after area 1, so if both unlock in one pass, unlockingArea and
                // selectedArea end at 2.
                if ((levels & 2) != 0) {
                    GameCanvas2.areaUnlocked[2] = true;
                } else if (GameCanvas2.readShort(GameCanvas2.saveData, 6) >= LevelTable.unlockCosts[2]) {
                    GameCanvas2.saveData[1] |= 2;
                    game.saveRecordStore();
                    game.unlockingArea = 2;
                    game.selectedArea = 2;
                } else {
                    GameCanvas2.areaUnlocked[2] = false;
                }
                // cursorPositions holds x, y pairs, so area n uses entries 2n and 2n+1.
                game.mapCursorX = LevelTable.cursorPositions[game.selectedArea << 1];
                // The y value of the pair for the selected area.
                game.mapCursorY = LevelTable.cursorPositions[(game.selectedArea << 1) + 1];
                game.prevCursorX = game.mapCursorX;
                game.prevCursorY = game.mapCursorY;
                // Builds the prompt and name for the area box. showAreaText and menuDirty make the
                // next drawWorldMap paint the full map with the box.
                updateAreaText(game);
                game.showAreaText = true;
                game.menuDirty = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets areaPrompt and areaName for selectedArea. Area 3 and unlocked areas get labels 82 and
     * 79. A locked area shows its cost: cost 40 gives "40 ", then label 114 in lower case, a space
     * and label 79. Names come from labels 28 to 31 for areas 0 to 3; any other value leaves
     * areaName unchanged.
     */
    private static void updateAreaText(GameCanvas2 game) {
        if (game.selectedArea == 3) {
            game.areaPrompt = GameCanvas2.labels[82] + " " + GameCanvas2.labels[79];
        } else {
            final boolean unlocked = GameCanvas2.isUnlocked(game.selectedArea);
            if (unlocked) {
                game.areaPrompt = GameCanvas2.labels[82] + " " + GameCanvas2.labels[79];
            } else {
                game.areaPrompt = LevelTable.unlockCosts[game.selectedArea] + " " + GameCanvas2.labels[114].toLowerCase()
                        + " " + GameCanvas2.labels[79];
            }
        }
        switch (game.selectedArea) {
            case 0:
                game.areaName = GameCanvas2.labels[28];
                return;
            case 1:
                game.areaName = GameCanvas2.labels[29];
                return;
            case 2:
                game.areaName = GameCanvas2.labels[30];
                return;
            case 3:
                game.areaName = GameCanvas2.labels[31];
                break;
            default:
                break;
        }
    }

    /**
     * Shows one message covering the area unlock and the energy upgrade that the results steps
     * found, then clears both so each appears once. Nothing happens when neither is pending.
     */
    public static final void showPendingMessage(GameCanvas2 game) {
        if (game.unlockedArea > 0 || game.upgradeLevel > 0) {
            final StringBuffer alert = new StringBuffer();
            if (game.unlockedArea > 0) {
                alert.append(GameCanvas2.labels[92]).append("\n");
                switch (game.unlockedArea) {
                    case 1:
                        alert.append(GameCanvas2.labels[29]);
                        // Bits 0x08 and 0x10 of saveData[2] mark the unlock messages for areas 1
                        // and 2 as shown, and resultStep step 5 skips an area whose bit is set.
                        // Unlocking area 2 sets both bits.
                        GameCanvas2.saveData[2] |= 8;
                        break;
                    case 2:
                        alert.append(GameCanvas2.labels[30]);
                        GameCanvas2.saveData[2] |= 8;
                        GameCanvas2.saveData[2] |= 0x10;
                        break;
                    default:
                        break;
                }
                // The changed bits are written to the record store right away.
                game.saveRecordStore();
                game.unlockedArea = 0;
            }
            if (game.upgradeLevel > 0) {
                // A blank line separates the two parts when both are present.
                if (alert.length() > 0) {
                    alert.append("\n\n");
                }
                // upgradeLevel 1 to 4 selects labels 85 to 88.
                alert.append(GameCanvas2.labels[99]).append("\n")
                        .append(GameCanvas2.labels[85 + game.upgradeLevel - 1]);
                game.upgradeLevel = 0;
            }
            if (alert.length() > 0) {
                game.showMessage(alert.toString(), -1, -1, 5000, 4273165, 0);
            }
        }
    }

    public static final void updateMovement(GameCanvas2 game) {
        if (!game.cursorFrozen) {
            // The previous position is kept so drawWorldMap can repaint only the cell the
            // cursor left.
            game.prevCursorX = game.mapCursorX;
            game.prevCursorY = game.mapCursorY;
        }
        if (game.cursorMoving) {
            // hide cursor while selecting area
            GameCanvas2.pressedKeys = 0;
            final int dx = game.mapTargetX - game.mapCursorX;
            final int dy = game.mapTargetY - game.mapCursorY;
            game.mapCursorX += dx / (8 - game.moveStep);
            game.mapCursorY += dy / (8 - game.moveStep);
            game.moveStep++;
            if (game.moveStep == 8) {
                game.mapCursorX = game.mapTargetX;
                game.mapCursorY = game.mapTargetY;
                game.cursorMoving = false;
                game.moveStep = 0;
                game.showAreaText = true;
                updateAreaText(game);
                return;
            }
        } else {
            switch (game.pendingAction) {
                case -1:
                    break;
                case 4:
                    switch (game.selectedArea) {
                        case 0:
                            game.menuUnloadPending = true;
                            game.levelTablePending = true;
                            game.soundPlayer.stopCurrent();
                            game.worldIndex = 0;
                            game.waterFlowEnabled = false;
                            GameCanvas2.screenState = 15;
                            GameCanvas2.goalIndex = game.getGoalLevel(game.worldIndex);
                            game.openLevelBoard();
                            break;
                        case 1:
                            if (GameCanvas2.isUnlocked(game.selectedArea)) {
                                game.menuUnloadPending = true;
                                game.levelTablePending = true;
                                game.soundPlayer.stopCurrent();
                                game.worldIndex = 1;
                                game.levelIndex = 0;
                                GameCanvas2.screenState = 15;
                                GameCanvas2.goalIndex = game.getGoalLevel(game.worldIndex);
                                game.openLevelBoard();
                                game.showExtendedHud = true;
                                game.waterFlowEnabled = false;
                                if (GameCanvas2.saveData[9] < 1) {
                                    GameCanvas2.saveData[9] = 1;
                                }
                            }
                            break;
                        case 2:
                            if (GameCanvas2.isUnlocked(game.selectedArea)) {
                                game.menuUnloadPending = true;
                                game.levelTablePending = true;
                                game.soundPlayer.stopCurrent();
                                game.worldIndex = 2;
                                game.levelIndex = 0;
                                game.waterFlowEnabled = false;
                                GameCanvas2.screenState = 15;
                                GameCanvas2.goalIndex = game.getGoalLevel(game.worldIndex);
                                game.openLevelBoard();
                                game.showExtendedHud = true;
                                if (GameCanvas2.saveData[9] < 2) {
                                    GameCanvas2.saveData[9] = 2;
                                }
                            }
                            break;
                        case 3:
                            GameCanvas2.screenState = 18;
                            break;
                        default:
                            break;
                    }
                    break;
                default: {
                    byte neighbour;
                    if ((neighbour = LevelTable.neighbours[game.pendingAction][game.selectedArea]) != -1) {
                        game.selectedArea = neighbour;
                        game.cursorMoving = true;
                        game.mapTargetX = LevelTable.cursorPositions[game.selectedArea * 2];
                        game.mapTargetY = LevelTable.cursorPositions[game.selectedArea * 2 + 1];
                    }
                    break;
                }
            }
            game.pendingAction = -1;
        }
    }

    public static final void dispatchState(GameCanvas2 game) {
        GameCanvas2.sprites[41].palette = 0;
        game.hintShown = true;
        switch (game.menuId) {
            case 0:
                game.selectMainMenuItem();
                return;
            case 1:
                game.selectPauseMenuItem();
                return;
            case 2:
                game.selectWorldMenuItem();
                return;
            case 3:
                game.setSoundOption();
                return;
            case 5:
                game.toggleOption();
                break;
            case 6:
                game.selectConfirmMenuItem();
                return;
            default:
                break;
        }
    }

    // load/unload helper
    private static void releaseBuffers(GameCanvas2 game) {
        game.releasePending = false;
        if (GameCanvas2.actors != null) {
            final int count = GameCanvas2.actors.length;
            for (int n = 0; n < count; n++) {
                releaseActor(GameCanvas2.actors[n]);
                GameCanvas2.actors[n] = null;
            }
        }
        GameCanvas2.actors = null;
        GameCanvas2.releaseSheet(GameCanvas2.sprites[42], true);
        GameCanvas2.releaseSheet(GameCanvas2.sprites[43], true);
        System.gc();
    }

    /**
     * Releases the parts and script of one actor. The shared sprites are static, so the first
     * actor released clears them for all.
     */
    private static void releaseActor(Actor actor) {
        if (actor == null) {
            return;
        }
        if (Actor.sharedSprites != null) {
            for (int n = 0; n < Actor.sharedSprites.length; n++) {
                GameCanvas2.releaseSheet(Actor.sharedSprites[n], true);
                Actor.sharedSprites[n] = null;
            }
        }
        if (actor.parts != null) {
            for (int n = 0; n < actor.parts.length; n++) {
                actor.parts[n] = null;
            }
            actor.parts = null;
        }
        actor.script = null;
    }

    public static final void releaseLevelResources(GameCanvas2 game) {
        game.paused = false;
        game.sceneDirty = true;
        game.heroHidden = false;
        game.footerTimer = 0;
        game.footerText = null;
        GameCanvas2.messageQueue = null;
        GameCanvas2.messageTimes = null;
        game.shakeX = 0;
        game.shakeY = 0;
        GameCanvas2.levelScript = null;
        GameCanvas2.ropeSpans = null;
        game.dataStream = null;
        GameCanvas2.chunkData = null;
        GameCanvas2.levelTriggers = null;
        GameCanvas2.levelEvents = null;
        GameCanvas2.levelItems = null;
        GameCanvas2.levelDoors = null;
        GameCanvas2.levelLifts = null;
        if (GameCanvas2.actors != null) {
            final int count = GameCanvas2.actors.length;
            for (int n = 0; n < count; n++) {
                releaseActor(GameCanvas2.actors[n]);
                GameCanvas2.actors[n] = null;
            }
        }
        GameCanvas2.actors = null;
        if (game.activeOverlay != null) {
            releaseActor(game.activeOverlay);
            game.activeOverlay = null;
        }
        if (GameCanvas2.tileImages != null) {
            for (int n = 0; n < 33; n++) {
                if (GameCanvas2.tileImages[n] != null) {
                    final int count = GameCanvas2.tileImages[n].length;
                    for (int m = 0; m < count; m++) {
                        GameCanvas2.tileImages[n][m] = null;
                    }
                    GameCanvas2.tileImages[n] = null;
                }
            }
        }
        GameCanvas2.releaseSheet(GameCanvas2.waterSheet, true);
        System.gc();
        if (GameCanvas2.sprites != null) {
            for (int n = 0; n < 57; n++) {
                if (n != 41 && n != 0 && n != 9 && n != 18) {
                    GameCanvas2.releaseSheet(GameCanvas2.sprites[n], true);
                    GameCanvas2.sprites[n] = null;
                }
            }
        }
        if (GameCanvas2.animations != null) {
            for (int n = 0; n < 6; n++) {
                if (GameCanvas2.animations[n] != null) {
                    GameCanvas2.releaseSheet(GameCanvas2.animations[n].frameSet, true);
                    GameCanvas2.animations[n].frameSet = null;
                    GameCanvas2.animations[n] = null;
                }
            }
        }
        GameCanvas2.cellIds = null;
        GameCanvas2.cellTypes = null;
        GameCanvas2.cellTimers = null;
        GameCanvas2.cellTiles = null;
        GameCanvas2.cellAges = null;
        GameCanvas2.savedCellIds = null;
        GameCanvas2.savedCellTypes = null;
        GameCanvas2.savedCellTimers = null;
        GameCanvas2.savedCellTiles = null;
        GameCanvas2.savedLevelSpare = null;
        game.stageEntryMask = 0L;
        game.bonusWave = 0;
        game.pendingAction = -1;
        game.heldItemTile = -1;
        game.heldItemCount = -1;
        game.overheadTile = -1;
        GameCanvas2.currentSprite = null;
        game.currentSpriteAnim = -1;
        game.pathBuffer = null;
        // flowPhase 3 is the value toggleLava and interactWithCell check before allowing switch
        // use.
        game.flowPhase = 3;
        GameCanvas2.waterCells = null;
        GameCanvas2.savedWaterCells = null;
        GameCanvas2.slotBits = null;
        GameCanvas2.savedSlotBits = null;
        GameCanvas2.unitBits = null;
        GameCanvas2.savedUnitBits = null;
        game.needsUpdate = false;
        game.drainTick = -1;
        game.splitCount = 0;
        game.stepCount = 0;
        game.lastFillPart = 0;
        game.openingX = 0;
        game.openingY = 0;
        game.trackStep = 0;
        game.drainSlot = 0;
        game.goalRow = 0;
        game.fillTick = -1;
        game.waterFlowEnabled = false;
        GameCanvas2.ropeSpans = null;
        GameCanvas2.clearLevelData();
        System.gc();
    }

    public static final void loadPillarScenePart(GameCanvas2 game, int part) {
        try {
            if (part == 0) {
                game.dataStream = game.getClass().getResourceAsStream("/b0.f");
                game.chunkCount = game.dataStream.read();
                GameCanvas2.chunkData = new byte[game.chunkCount * 8];
                game.dataStream.read(GameCanvas2.chunkData);
            }
            byte[] data = new byte[GameCanvas2.readInt(GameCanvas2.chunkData, part * 8 + 4)];
            game.dataStream.read(data);

            SpriteSheet sheet = new SpriteSheet();
            sheet.load(data, 0);
            sheet.buildImages(0, 0, -1, -1);
            sheet.rawData = null;
            switch (part) {
                case 0:
                    GameCanvas2.animations[5] = new AnimatedSprite(sheet, 0, 0, null);
                    break;
                case 1:
                    GameCanvas2.sprites[40] = sheet;
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    public static final void initBossScene(GameCanvas2 game) {
        game.bossState = 13;
        game.heartCount = 4;
        game.bossX = 272;
        game.gameMode = 5;
        game.stageEntryMask |= 0x80L;
        game.stageEntryMask |= 8L;
        game.bossAwake = false;
        game.wakeZoneMinX = 16;
        game.wakeZoneMaxY = 16;
        game.wakeZoneMaxX = 19;
        game.wakeZoneMinY = 18;
    }

    private static void pickNextLevel(GameCanvas2 game) {
        int exitX = game.selRow;
        int exitY = game.selCol;
        long cell = GameCanvas2.boardCells[exitX][exitY];
        int level = GameCanvas2.extractBits(cell, (byte) 6, (byte) 5);
        int links = GameCanvas2.extractBits(cell, (byte) 11, (byte) 3);
        int bit = 14;
        // Reaching or passing minTypeOneNodeId marks the current level with flag 2.
        if (game.levelIndex >= game.minTypeOneNodeId) {
            game.addFlags(game.worldIndex, game.levelIndex, (byte) 2);
        }
        if (links > 1) {
            int n = 0;
            while (n < links) {
                int linkX = GameCanvas2.extractBits(cell, (byte) bit, (byte) 4);
                bit += 4;
                int linkY = GameCanvas2.extractBits(cell, (byte) bit, (byte) 4);
                long target = GameCanvas2.boardCells[linkX][linkY];
                int targetLevel;
                if (GameCanvas2.extractBits(target, (byte) 3, (byte) 3) == 1
                        && (targetLevel = GameCanvas2.extractBits(target, (byte) 6, (byte) 5)) > level) {
                    GameCanvas2.goalIndex = targetLevel;
                    game.entryX = exitX;
                    game.entryY = exitY;
                    game.addFlags(game.worldIndex, GameCanvas2.goalIndex, (byte) 64);
                    game.shortcutTaken = true;
                }
                n++;
                bit += 4;
            }
        } else {
            GameCanvas2.goalIndex = game.levelIndex;
        }
    }

    public static final void drawHelp(GameCanvas2 game) {
        if (game.menuDirty) {
            Graphics g = game.screenGraphics;
            final SpriteSheet sheet = GameCanvas2.sprites[41];
            GameCanvas2.labels[103] = GameCanvas2.wrapText(GameCanvas2.labels[103], 108);
            GameCanvas2.labels[4] = GameCanvas2.wrapText(GameCanvas2.labels[4], 108);
            GameCanvas2.labels[106] = GameCanvas2.wrapText(GameCanvas2.labels[106], 108);
            g.setColor(0);
            g.setClip(0, 0, 128, 160);
            g.fillRect(0, 0, 128, 160);
            sheet.drawString(g, GameCanvas2.labels[4], 64, 3, 17);
            // lineSpacing 0 is set before measuring, so the measured height uses the same spacing
            // as the draw.
            sheet.lineSpacing = 0;
            sheet.measure(GameCanvas2.labels[103]);
            int height = SpriteSheet.measuredHeight;
            sheet.drawString(g, GameCanvas2.labels[103], 64, 20, 17);
            int y = 20 + (height + 7);
            String s = GameCanvas2.wrapText(GameCanvas2.labels[104] + GameCanvas2.labels[105], 108);
            sheet.measure(s);
            height = SpriteSheet.measuredHeight;
            sheet.drawString(g, s, 64, y, 17);
            y += height + 7;
            sheet.measure(GameCanvas2.labels[106]);
            height = SpriteSheet.measuredHeight;
            sheet.drawString(g, GameCanvas2.labels[106], 64, y, 17);
            y += height + 7;
            s = GameCanvas2.wrapText(GameCanvas2.labels[107] + GameCanvas2.labels[108], 108);
            sheet.drawString(g, s, 64, y, 17);
            drawHeader(game);
            game.menuDirty = false;
        }
    }

    /**
     * Draws the map screen for the ending, shifted by the logo sway. The ending step decides what
     * goes on top.
     */
    public static final void drawEnding(GameCanvas2 game) {
        if (game.menuDirty) {
            game.drawBackgroundAt(game.screenGraphics, false, game.logoOffsetX, game.logoOffsetY);
            GameCanvas2.sprites[17].draw(game.screenGraphics, 11, 64 + LevelTable.iconPositions[6] + game.logoOffsetX,
                    64 + LevelTable.iconPositions[7] + game.logoOffsetY, 0, 0, 0);
            for (int n = 0; n < 3; n++) {
                GameCanvas2.sprites[47 + n].draw(game.screenGraphics, 0,
                        LevelTable.iconPositions[n << 1] + 64 - game.spriteHalfWidth + game.logoOffsetX,
                        LevelTable.iconPositions[(n << 1) + 1] + 64 - game.spriteHalfHeight + game.logoOffsetY, 0, 0, 0);
            }
        }
        switch (game.endingStep) {
            case 1:
                if (!game.menuDirty) {
                    game.screenGraphics.setColor(game.fadeColor);
                    game.screenGraphics.fillRect(0, 0, 128, 160);
                    for (int n = 0; n < 3; n++) {
                        GameCanvas2.sprites[47 + n].draw(game.screenGraphics, 0,
                                LevelTable.iconPositions[n << 1] + 64 - game.spriteHalfWidth,
                                LevelTable.iconPositions[(n << 1) + 1] + 64 - game.spriteHalfHeight, 0, 0, 0);
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return;
            case 8:
                Screens.drawEffect(game.screenGraphics);
                return;
            case 9:
            case 10: { // "please wait" box
                Screens.drawEffect(game.screenGraphics);
                int spacing = GameCanvas2.sprites[41].lineSpacing;
                GameCanvas2.sprites[41].lineSpacing = 3;
                String s = GameCanvas2.wrapText(GameCanvas2.labels[40] + "\n" + GameCanvas2.labels[97], 108);
                GameCanvas2.sprites[41].measure(s);
                GameCanvas2.drawFrame(game.screenGraphics, (128 - SpriteSheet.measuredWidth >> 1) - 3,
                        (160 - SpriteSheet.measuredHeight >> 1) - 3, SpriteSheet.measuredWidth + 6,
                        SpriteSheet.measuredHeight + 6, 7096587, 0);
                GameCanvas2.sprites[41].drawString(game.screenGraphics, s, 64, 80, 3);
                GameCanvas2.sprites[41].lineSpacing = spacing;
                break;
            }
            default:
                break;
        }
    }

    public static final void drawWorldMap(GameCanvas2 game) {
        Graphics g = game.screenGraphics;
        if (!game.menuDirty && !game.showAreaText) {
            g.setClip(game.prevCursorX + 64, game.prevCursorY + 64, 14, 22);
            GameCanvas2.sprites[10].draw(g, 0, game.mapPictureX, game.mapPictureY, 0, 0, 0);
        } else {
            g.setClip(0, 0, 128, 160);
            game.drawBackground(g, false);
            GameCanvas2.sprites[17].draw(g, 11, 64 + LevelTable.iconPositions[6], 64 + LevelTable.iconPositions[7], 0, 0, 0);
            GameCanvas2.sprites[41].drawString(g, GameCanvas2.labels[27].toLowerCase(), 111, 157, 40);
            drawHeader(game);
            drawFooter(game);
            game.menuDirty = false;
        }
        if (game.unlockingArea != 0) {
            game.showAreaText = false;
            game.menuDirty = true;
            for (int n = 0; n < game.unlockingArea; n++) {
                if (GameCanvas2.isUnlocked(n)) {
                    GameCanvas2.sprites[10].draw(g, n + 1, game.mapPictureX, game.mapPictureY, 0, 0, 0);
                }
            }
            g.setClip(0, 0, 128, 160);
            if (game.sparkleFrame < game.sparkleFrames) {
                GameCanvas2.sprites[9].drawFrame(g, 5, game.sparkleFrame,
                        LevelTable.iconPositions[game.unlockingArea << 1] + 64 - 8,
                        LevelTable.iconPositions[(game.unlockingArea << 1) + 1] + 56, 0, 0, 0);
                game.sparkleFrame++;
            } else {
                if (game.cursorFrame % game.cursorFrames >= game.cursorFrames >> 1) {
                    GameCanvas2.sprites[10].draw(g, game.unlockingArea + 1, game.mapPictureX, game.mapPictureY, 0, 0, 0);
                    game.blinkCount++;
                }
                if (game.blinkCount >= 15) {
                    GameCanvas2.areaUnlocked[game.unlockingArea] = true;
                    game.blinkCount = 0;
                    game.unlockingArea = 0;
                    game.sparkleFrame = 0;
                    updateAreaText(game);
                    game.showAreaText = true;
                    game.menuDirty = false;
                }
            }
        } else {
            for (int n = 0; n < 3; n++) {
                if (GameCanvas2.areaUnlocked[n]) {
                    GameCanvas2.sprites[10].draw(g, n + 1, game.mapPictureX, game.mapPictureY, 0, 0, 0);
                }
            }
        }
        for (int n = 0; n < 3; n++) {
            if (GameCanvas2.areaCompleted[n]) {
                int index = 47 + n;
                // The icon that is still flying is not drawn in place. moveFlyingIcon draws it
                // moving.
                if (game.flyingIconArea != n) {
                    GameCanvas2.sprites[index].draw(g, 0, LevelTable.iconPositions[n << 1] + 64 - game.spriteHalfWidth,
                            LevelTable.iconPositions[(n << 1) + 1] + 64 - game.spriteHalfHeight, 0, 0, 0);
                }
            }
        }
        if (game.flyingIconArea != -1) {
            game.menuDirty = true;
            if (moveFlyingIcon(game, game.flyingIconArea)) {
                game.flyingIconArea = -1;
                if (GameCanvas2.areaCompleted[0] && GameCanvas2.areaCompleted[1] && GameCanvas2.areaCompleted[2]) {
                    game.resetTimers();
                    game.menuDirty = true;
                    game.continueAfterCredits = true;
                    GameCanvas2.screenState = 29;
                }
            }
            return;
        }
        game.cursorFrame %= game.cursorFrames;
        g.setClip(game.mapCursorX + 64, 64 + game.mapCursorY, 14, 22);
        GameCanvas2.sprites[50].drawFrame(g, 0, game.cursorFrame, 64 + game.mapCursorX, 64 + game.mapCursorY, 0, 0, 0);
        game.cursorFrame++;
        g.setClip(64 + LevelTable.iconPositions[6], 64 + LevelTable.iconPositions[7], 10, 10);
        GameCanvas2.sprites[17].draw(g, 11, 64 + LevelTable.iconPositions[6], 64 + LevelTable.iconPositions[7], 0, 0, 0);
        if (game.showAreaText) {
            int spacing = GameCanvas2.sprites[41].lineSpacing;
            GameCanvas2.sprites[41].lineSpacing = 1;
            String s = GameCanvas2.wrapText(game.areaPrompt + "\n" + game.areaName, 108);
            GameCanvas2.sprites[41].measure(s);
            int boxX = (128 - SpriteSheet.measuredWidth >> 1) - 3;
            int boxY = 120 - (SpriteSheet.measuredHeight >> 1) - 3;
            int boxWidth = SpriteSheet.measuredWidth + 6;
            int boxHeight = SpriteSheet.measuredHeight + 6;
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            GameCanvas2.drawFrame(g, boxX, boxY, boxWidth, boxHeight, 7096587, 0);
            GameCanvas2.sprites[41].drawString(g, s, 64, 120, 3);
            GameCanvas2.sprites[41].lineSpacing = spacing;
            game.showAreaText = false;
        }
    }

    private static boolean moveFlyingIcon(GameCanvas2 game, int area) {
        int index = 47 + area;
        int targetX = LevelTable.iconPositions[area << 1] + 64;
        int targetY = LevelTable.iconPositions[(area << 1) + 1] + 64;
        int dy = targetY - game.iconY;
        int dx = targetX - game.iconX;
        if (dy < 0) {
            game.iconY -= 2;
            if (game.iconY <= targetY) {
                game.iconY = targetY;
            }
        } else if (dy > 0) {
            game.iconY += 2;
            if (game.iconY >= targetY) {
                game.iconY = targetY;
            }
        }
        if (dx < 0) {
            game.iconX -= 3;
            if (game.iconX <= targetX) {
                game.iconX = targetX;
            }
        } else if (dx > 0) {
            game.iconX += 3;
            if (game.iconX >= targetX) {
                game.iconX = targetX;
            }
        }
        GameCanvas2.sprites[index].draw(game.screenGraphics, 0, game.iconX - game.spriteHalfWidth,
                game.iconY - game.spriteHalfHeight, 0, 0, 0);
        if (game.iconX == targetX && game.iconY == targetY) {
            game.iconX = targetX;
            game.iconY = targetY;
            if (game.flashStep < 20) {
                if (game.flashStep % 2 == 1) {
                    game.screenGraphics.setColor(838860 * game.flashStep);
                    game.screenGraphics.fillRect(0, 0, 128, 160);
                }
                game.flashStep++;
                return false;
            }
            if (game.sparkleFrame < game.sparkleFrames) {
                GameCanvas2.sprites[9].drawFrame(game.screenGraphics, 5, game.sparkleFrame,
                        LevelTable.iconPositions[area << 1] + 64 - 8, LevelTable.iconPositions[(area << 1) + 1] + 56, 0, 0, 0);
                game.sparkleFrame++;
                return false;
            }
            game.sparkleFrame = 0;
            game.flashStep = 0;
            return true;
        }
        return false;
    }

    public static final void drawSettings(GameCanvas2 game) {
        String s = null;
        final SpriteSheet sheet = GameCanvas2.sprites[41];
        sheet.lineSpacing = 15;
        game.screenGraphics.setColor(0);
        game.screenGraphics.fillRect(0, 0, 128, 160);
        for (int row = 0; row < 6; row++) {
            int labelIndex = -1;
            switch (row) {
                case 0:
                    labelIndex = 60;
                    s = " 6 - Add " + game.coinCount;
                    break;
                case 1:
                    labelIndex = 61;
                    s = " 7 - Add " + game.gemCount;
                    break;
                case 2:
                    labelIndex = 62;
                    s = " 8 - x " + game.speedLevel + (game.speedLevel >= 4 ? " blue potion" : "");
                    break;
                case 3:
                    labelIndex = 63;
                    s = " 9 - " + GameCanvas2.labels[game.unlockLevelsCheat ? 66 : 67];
                    break;
                case 4:
                    labelIndex = 64;
                    s = " 0 - " + GameCanvas2.labels[game.unlockAllLevelsCheat ? 66 : 67];
                    break;
                case 5:
                    labelIndex = -1;
                    s = "5 to activate lang cheat";
                    break;
                default:
                    break;
            }
            final int y = row * 30;
            if (labelIndex >= 0) {
                sheet.drawString(game.screenGraphics, GameCanvas2.labels[labelIndex], 54, y, 17);
            }
            int lineY = y + sheet.lineSpacing;
            sheet.drawString(game.screenGraphics, GameCanvas2.labels[65], 54, lineY, 24);
            sheet.drawString(game.screenGraphics, s, 54, lineY, 20);
        }
        s = "Pound - Pass levels ";
        if (game.passLevelsCheat) {
            s = s + "on";
        } else {
            s = s + "off";
        }
        sheet.drawString(game.screenGraphics, s, 5, 155, 20);
        drawFooter(game);
        drawHeader(game);
    }

    /**
     * Draws the tip page selected by tabIndex. Pages other than 0 and 1 show an empty title.
     */
    public static void drawTips(GameCanvas2 game) {
        final SpriteSheet sheet = GameCanvas2.sprites[41];
        sheet.lineSpacing = 2;
        game.screenGraphics.setColor(0);
        game.screenGraphics.fillRect(0, 0, 128, 160);
        String s;
        switch (game.tabIndex) {
            case 0:
                s = "Mix";
                sheet.drawString(game.screenGraphics, GameCanvas2.labels[game.tabSelections[0]], 10, 5, 20);
                break;
            case 1:
                s = "Tips";
                GameCanvas2.loadTip(game.tabSelections[1]);
                game.drawTip();
                break;
            default:
                s = "";
                break;
        }
        sheet.lineSpacing = 2;
        sheet.drawString(game.screenGraphics, s, 40, 148, 20);
        // Shows the id of the current tip in the corner. tabIndex must stay a valid index into
        // tabSelections.
        sheet.drawString(game.screenGraphics, "" + game.tabSelections[game.tabIndex], 120, 148, 20);
        sheet.drawString(game.screenGraphics, "Use up, down, left and right to navigate", 10, 120, 20);
        drawFooter(game);
        drawHeader(game);
    }

    public static final void drawTitle(GameCanvas2 game) {
        GameCanvas2.sprites[31].draw(game.screenGraphics, 0, 64, 80, 0, 0, 3);
        if (GameCanvas2.screenState == 30) {
            GameCanvas2.sprites[56].draw(game.screenGraphics, 0, 64, 145, 0, 0, 17);
        }
    }

    public static final void drawGameOver(GameCanvas2 game) {
        game.screenGraphics.setColor(0);
        game.screenGraphics.fillRect(0, 0, 128, 160);
        final SpriteSheet sheet = GameCanvas2.sprites[41];
        sheet.drawString(game.screenGraphics, GameCanvas2.labels[35], 64, 30, 17);
        sheet.drawString(game.screenGraphics, GameCanvas2.labels[1], 0, 160, 36);
        drawEntities(game);
        String s = new StringBuffer(GameCanvas2.labels[111]).append(" ")
                .append(GameCanvas2.readShort(GameCanvas2.saveData, 4) < 500 ? GameCanvas2.readShort(GameCanvas2.saveData, 4) : 500)
                .append(" ").append(GameCanvas2.labels[109]).toString();
        int spacing = sheet.lineSpacing;
        sheet.lineSpacing = 3;
        sheet.drawString(game.screenGraphics, s, 64, 100, 17);
        sheet.lineSpacing = spacing;
    }

    /**
     * Draws each visible rope from ropeSpans. Each rope is three bytes: start column, end column,
     * row. Ropes whose row lies outside the view by this test are skipped.
     */
    public static final void drawRopes(GameCanvas2 game) {
        int top = game.cameraY - 16;
        int bottom = game.cameraY + 160;
        int left = game.cameraX;
        int right = game.cameraX + 128;
        int frame = (GameCanvas2.globalTick >> 1) % GameCanvas2.sprites[2].frameCount(1);
        for (int idx = 0; idx < GameCanvas2.ropeSpans.length; idx += 3) {
            int sag = 0;
            byte row = GameCanvas2.ropeSpans[idx + 2];
            int rowY = row * 16;
            if (rowY > top && rowY < bottom) {
                byte startCol = GameCanvas2.ropeSpans[idx + 0];
                byte endCol = GameCanvas2.ropeSpans[idx + 1];
                int x1 = startCol * 16;
                int x2 = endCol * 16 + 16;
                if (x1 >= left && x1 <= right || x2 >= left && x2 <= right || x1 <= left && x2 >= right) {
                    int screenX1 = x1 - left;
                    int leftCol = startCol + (startCol != 0 ? -1 : 0);
                    boolean leftHook = true;
                    if (GameCanvas2.cellTiles[leftCol][row] == 48 && (GameCanvas2.cellIds[leftCol][row] & 8) != 0) {
                        screenX1 -= 12;
                        leftHook = false;
                        if ((GameCanvas2.cellIds[leftCol][row + 1] & 7) == 3) {
                            sag = -GameCanvas2.cellTimers[leftCol][row + 1];
                        } else {
                            screenX1 -= -GameCanvas2.cellTimers[leftCol][row + 1];
                        }
                    }
                    int screenX2 = x2 - left;
                    int rightCol = endCol + (endCol < game.mapWidth - 1 ? 1 : 0);
                    boolean rightHook = true;
                    if (GameCanvas2.cellTiles[rightCol][row] == 48 && (GameCanvas2.cellIds[rightCol][row] & 8) != 0) {
                        screenX2 += 12;
                        rightHook = false;
                        if ((GameCanvas2.cellIds[rightCol][row + 1] & 7) == 3) {
                            sag = -GameCanvas2.cellTimers[rightCol][row + 1];
                        } else {
                            screenX2 += -GameCanvas2.cellTimers[rightCol][row + 1];
                        }
                    }
                    int lineY = rowY - game.cameraY + 10 + sag;
                    game.screenGraphics.setColor(1820159);
                    game.screenGraphics.drawLine(screenX1, lineY, screenX2, lineY);
                    lineY += 2;
                    game.screenGraphics.drawLine(screenX1, lineY, screenX2, lineY);
                    lineY--;
                    game.screenGraphics.setColor(14153215);
                    game.screenGraphics.drawLine(screenX1, lineY, screenX2, lineY);
                    if (leftHook) {
                        GameCanvas2.sprites[2].drawFrame(game.screenGraphics, 1, frame, screenX1, lineY, 1, 0, 0);
                    } else if (rightHook) {
                        GameCanvas2.sprites[2].drawFrame(game.screenGraphics, 1, frame, screenX2, lineY, 0, 0, 0);
                    }
                }
            }
        }
    }

    public static final void updateCellSprite(GameCanvas2 game) {
        final int id = GameCanvas2.cellIds[game.currentCol][game.currentRow];
        if ((id & 8) == 0) {
            GameCanvas2.currentSprite = GameCanvas2.sprites[32];
            final int dir = id & 7;
            final boolean plain = (id & 0x10) == 0;
            if (plain && dir == 2 || !plain && dir == 4) {
                game.currentSpriteFrame = 2;
            } else {
                game.currentSpriteFrame = plain ? 1 : 0;
            }
            final byte offset = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
            game.drawOffsetX = offset * GameCanvas2.dirOffsets[dir];
            game.drawOffsetY = offset * GameCanvas2.dirOffsets[dir + 8];
        }
    }

    public static final void setSpriteOffset(GameCanvas2 game) {
        if ((GameCanvas2.cellIds[game.currentCol][game.currentRow] & 7) == 1
                && (GameCanvas2.cellTypes[game.currentCol][game.currentRow] & 0xff) == 35) {
            game.drawOffsetX = 0;
            game.drawOffsetY = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
        }
    }

    /**
     * Picks the bonus frame from globalTick modulo the animation's total length, so the
     * animation loops.
     */
    public static final void setBonusSprite(GameCanvas2 game) {
        GameCanvas2.currentSprite = GameCanvas2.sprites[30];
        game.currentSpriteAnim = 1;
        game.currentSpriteFrame = findFrameIndex(GameCanvas2.currentSprite, 1,
                GameCanvas2.globalTick % GameCanvas2.animationLength(GameCanvas2.currentSprite, 1));
    }

    public static final void setWalkerSprite(GameCanvas2 game) {
        final int dir = GameCanvas2.cellIds[game.currentCol][game.currentRow] & 7;
        GameCanvas2.currentSprite = GameCanvas2.sprites[29];
        if ((GameCanvas2.cellIds[game.currentCol][game.currentRow] & 8) == 0) {
            switch (dir) {
                case 1:
                    game.currentSpriteFrame = 2;
                    break;
                case 2:
                    game.currentSpriteFrame = 1;
                    break;
                case 4:
                    game.currentSpriteFrame = 0;
                    break;
                default:
                    break;
            }
            game.drawOffsetX = GameCanvas2.cellTimers[game.currentCol][game.currentRow] * GameCanvas2.dirOffsets[dir];
            game.drawOffsetY = GameCanvas2.cellTimers[game.currentCol][game.currentRow] * GameCanvas2.dirOffsets[8 + dir];
            return;
        }
        switch (dir) {
            case 1:
                game.currentSpriteAnim = 14;
                break;
            case 2:
                game.currentSpriteAnim = 13;
                break;
            case 4:
                game.currentSpriteAnim = 12;
                break;
            default:
                break;
        }
        game.currentSpriteFrame = findFrameIndex(GameCanvas2.currentSprite, game.currentSpriteAnim,
                GameCanvas2.cellTimers[game.currentCol][game.currentRow]);
        int base = (GameCanvas2.currentSprite.animStart[game.currentSpriteAnim] + game.currentSpriteFrame) * 5;
        game.drawOffsetX = GameCanvas2.currentSprite.frameData[base + 2];
        game.drawOffsetY = GameCanvas2.currentSprite.frameData[base + 3];
    }

    public static final void setItemSprite(GameCanvas2 game) {
        GameCanvas2.currentSprite = GameCanvas2.sprites[29];
        game.currentSpriteAnim = GameCanvas2.cellIds[game.currentCol][game.currentRow] & 0x1f;
        if (game.currentSpriteAnim != 8 && game.currentSpriteAnim != 9) {
            final int progress = (GameCanvas2.cellIds[game.currentCol][game.currentRow] & 0x1fe0) >> 5;
            int frame = findFrameIndex(GameCanvas2.currentSprite, game.currentSpriteAnim, progress);
            game.currentSpriteFrame = frame;
            int base = (GameCanvas2.currentSprite.animStart[game.currentSpriteAnim] + frame) * 5;
            game.drawOffsetX = GameCanvas2.currentSprite.frameData[base + 2];
            game.drawOffsetY = GameCanvas2.currentSprite.frameData[base + 3];
            return;
        }
        game.currentSpriteFrame = 0;
        int base = GameCanvas2.currentSprite.animStart[game.currentSpriteAnim] * 5;
        game.drawOffsetX = GameCanvas2.currentSprite.frameData[base + 2];
        game.drawOffsetY = -GameCanvas2.cellTimers[game.currentCol][game.currentRow];
    }

    public static final void setFrameSprite(GameCanvas2 game) {
        game.currentSpriteAnim = (GameCanvas2.cellIds[game.currentCol][game.currentRow] & 0x38) >> 3;
        GameCanvas2.currentSprite = GameCanvas2.sprites[27];
        switch (game.currentSpriteAnim) {
            case 1:
                game.currentSpriteFrame = (GameCanvas2.cellTimers[game.currentCol][game.currentRow] >> 1) % GameCanvas2.sprites[27].frameCount(1);
                return;
            case 3:
                game.currentSpriteFrame = 0;
                game.drawOffsetY = -GameCanvas2.cellTimers[game.currentCol][game.currentRow];
                return;
            default:
                game.currentSpriteFrame = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
                return;
        }
    }

    public static final void drawAmmo(GameCanvas2 game) {
        final Image[] tiles = GameCanvas2.tileImages[18];
        game.screenGraphics.drawImage(tiles[0], game.drawX, game.drawY, 0);
        int shift = 0;
        if (game.itemsLeft < 10) {
            shift = GameCanvas2.sprites[0].moduleImages[0][0].getWidth() >> 1;
            shift++;
        }
        GameCanvas2.drawNumber(game.screenGraphics, game.drawX + 13 - shift, game.drawY + 7, game.itemsLeft,
                GameCanvas2.sprites[0].moduleImages[0], 0);
    }

    /**
     * Draws the status bar with the origin moved to the bottom centre (64, 160). When the bar has
     * not changed it clips to the top 139 rows, so the bottom 21-pixel strip keeps its old pixels.
     * Each value is redrawn only when it differs from its last drawn copy or sceneDirty is set.
     */
    public static final void drawStatusBar(GameCanvas2 game) {
        boolean clipped = false;
        Graphics g = game.screenGraphics;
        final SpriteSheet hud = GameCanvas2.sprites[0];
        g.translate(64, 160);
        if (!game.sceneDirty && GameCanvas2.screenState != 2) {
            clipped = true;
            g.setClip(-64, -160, 128, 139);
            hud.draw(g, 1, 0, 0, 0, 0, 0);
        } else {
            SpriteSheet background;
            if ((background = GameCanvas2.sprites[0]) != null) {
                background.draw(g, 0, 0, 0, 0, 0, 0);
                if (game.hudHighlight) {
                    background.draw(g, 19, 0, 0, 0, 0, 0);
                }
            }
            hud.draw(g, 1, 0, 0, 0, 0, 0);
        }
        if (game.showExtendedHud) {
            if (clipped && game.lastHudExtra != game.hudExtraFrame) {
                g.setClip(-64, -160, 128, 160);
                clipped = false;
            }
            hud.draw(g, 2, 0, 0, 0, 0, 0);
            hud.draw(g, 3 + game.hudExtraFrame, 0, 0, 0, 0, 0);
            game.lastHudExtra = game.hudExtraFrame;
        }
        if (clipped) {
            g.setClip(-64, -160, 128, 160);
        }
        if (game.itemsLeft > 0) {
            game.ammoEmptyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - game.ammoEmptyTime < 1500L) {
            GameCanvas2.drawTextBox(g, GameCanvas2.sprites[41], GameCanvas2.labels[34], 0, -26, 33, 5, true);
        }
        Image keyImage = null;
        int keys = 0;
        if (game.redKeys > 0) {
            keyImage = GameCanvas2.tileImages[24][0];
            keys = game.redKeys;
        } else if (game.greenKeys > 0) {
            keyImage = GameCanvas2.tileImages[25][0];
            keys = game.greenKeys;
        }
        if (keys > 0) {
            g.drawImage(keyImage, 32, -37, 0);
            GameCanvas2.drawNumber(g, 56, -27, keys, GameCanvas2.sprites[0].moduleImages[0], 0);
        }
        if (game.heroEnergy != game.lastEnergy || game.sceneDirty || game.heroEnergy <= 1) {
            final Image[] images = GameCanvas2.sprites[0].moduleImages[0];
            int warn = game.heroEnergy <= 1 ? 1 : 0;
            int startX = GameCanvas2.saveData[8] > 4 ? -16 : -7;
            g.drawImage(images[11 + warn], startX, -15, 0);
            int x = images[11 + warn].getWidth();
            int width = images[15].getWidth();
            for (int n = 0; n < GameCanvas2.saveData[8]; n++) {
                if (game.heroEnergy == 1 && n == 0 && (GameCanvas2.globalTick >> 2 & 1) == 0 || n < game.heroEnergy && game.heroEnergy > 1) {
                    g.drawImage(images[15 + warn], startX + x, -15, 0);
                } else {
                    g.drawImage(images[13 + warn], startX + x, -15, 0);
                }
                x += width;
            }
            g.drawImage(images[17 + warn], startX + x, -15, 0);
            game.lastEnergy = game.heroEnergy;
        }
        if (game.lastCoins != game.coinCount || game.lastAmmo != game.itemsLeft || game.sceneDirty) {
            game.lastCoins = game.coinCount;
            game.lastAmmo = game.itemsLeft;
            if (game.itemsLeft > 0) {
                GameCanvas2.drawDigitString(g, 41, -7, "" + game.coinCount + "/" + (game.itemsLeft + game.coinCount),
                        GameCanvas2.sprites[0].moduleImages[0], 0);
            } else {
                GameCanvas2.drawNumber(g, 36, -7, game.coinCount, GameCanvas2.sprites[0].moduleImages[0], 0);
            }
        }
        if (game.lastGems != game.gemCount || game.sceneDirty) {
            game.lastGems = game.gemCount;
            GameCanvas2.drawNumber(g, 55, -7, game.gemCount, GameCanvas2.sprites[0].moduleImages[0], 0);
        }
        if (game.lastLives != game.livesLeft || game.sceneDirty) {
            game.lastLives = game.livesLeft;
            GameCanvas2.drawNumber(g, -20, -7, game.livesLeft, GameCanvas2.sprites[0].moduleImages[0], 0);
        }
        g.translate(-64, -160);
        game.sceneDirty = false;
    }

    public static final void setLavaSprite(GameCanvas2 game) {
        GameCanvas2.currentSprite = GameCanvas2.sprites[6];
        game.currentSpriteAnim = 0;
        if (game.lavaLevel == 0) {
            game.currentSpriteFrame = 0;
        } else if (game.lavaLevel == 9) {
            game.currentSpriteFrame = 2;
        } else {
            game.currentSpriteFrame = game.lavaDirection < 0 ? 1 : 3;
        }
    }

    public static final void drawLevelLabel(GameCanvas2 game) {
        int anim = GameCanvas2.cellIds[game.currentCol][game.currentRow] == 1 ? 1 : 0;
        final SpriteSheet sheet = GameCanvas2.sprites[5];
        sheet.drawFrame(game.screenGraphics, anim, (GameCanvas2.globalTick >> 1) % sheet.frameCount(anim),
                game.drawX, game.drawY, 0, 0, 0);
    }

    public static final void drawBlock(GameCanvas2 game, byte kind) {
        final AnimatedSprite anim = GameCanvas2.animations[4];
        if (kind == 23) {
            anim.posX = game.drawX;
            anim.flipFlags |= 1;
        } else {
            anim.flipFlags &= ~1;
            anim.posX = game.drawX + 16;
        }
        anim.posY = game.drawY;
        anim.updateMotion();
        anim.paint(game.screenGraphics);
    }

    public static final void drawFooter(GameCanvas2 game) {
        if (GameCanvas2.sprites[18] == null) {
            GameCanvas2.sprites[18] = GameCanvas2.loadSpriteSheetAt("/ui.f", 3);
        }
        if (GameCanvas2.sprites[18] != null) {
            GameCanvas2.sprites[18].draw(game.screenGraphics, 3, 2, 151, 0, 0, 0);
        }
    }

    public static final void drawHeader(GameCanvas2 game) {
        if (GameCanvas2.sprites[18] == null) {
            GameCanvas2.sprites[18] = GameCanvas2.loadSpriteSheetAt("/ui.f", 3);
        }
        if (GameCanvas2.sprites[18] != null) {
            GameCanvas2.sprites[18].draw(game.screenGraphics, 0, 126 - game.footerOffset, 151, 0, 0, 0);
        }
    }

    public static final void drawScene(GameCanvas2 game) {
        switch (game.gameMode) {
            case 1:
                drawUpperScene(game);
                return;
            case 2:
                drawLowerScene(game);
                drawBanner(game);
                return;
            case 3:
                drawForegroundScene(game);
                return;
            case 4:
                drawPillarScene(game);
                return;
            case 5:
                drawFlyingItem(game);
                break;
            default:
                break;
        }
    }

    private static void drawBanner(GameCanvas2 game) {
        if (game.cameraX + 128 > 960 && game.cameraY + 160 > 32) {
            if (GameCanvas2.sprites[10] == null) {
                GameCanvas2.sprites[10] = GameCanvas2.loadSpriteSheetAt("/mmv.f", 0);
            }
            final SpriteSheet banner = GameCanvas2.sprites[10];
            banner.draw(game.screenGraphics, 0, 960 - game.cameraX, 32 - game.cameraY, 0, 0, 0);
            if (game.isHeroAt(60, 3) || game.isHeroAt(61, 3)) {
                banner.draw(game.screenGraphics, 1, 960 - game.cameraX, 32 - game.cameraY, 0, 0, 0);
            }
        }
        if (game.playerX > 55 && game.heroVisible) {
            GameCanvas2.animations[0].paint(game.screenGraphics);
        }
    }

    private static void drawFlyingItem(GameCanvas2 game) {
        if (game.bossState != -1) {
            final AnimatedSprite boss = GameCanvas2.animations[5];
            boss.posX = game.bossX - game.cameraX;
            boss.posY = 336 - game.cameraY;
            boss.updateMotion();
            boss.paint(game.screenGraphics);
            if (game.bossState == 12) {
                // The item drifts 0..31 pixels right of the boss, stepping with globalTick *
                // bossTimer.
                int x = game.bossX - game.cameraX + GameCanvas2.globalTick * game.bossTimer % 32;
                int y = GameCanvas2.animations[5].posY + 16;
                GameCanvas2.sprites[7].drawFrame(game.screenGraphics, 0,
                        GameCanvas2.globalTick % GameCanvas2.sprites[7].frameCount(0), x, y, 0, 0, 0);
                hitHeroNear(game, x, y);
                if ((game.bossTimer & 0x6f) == 1) {
                    game.playSound(7);
                }
            }
        }
    }

    private static void drawForegroundScene(GameCanvas2 game) {
        if (game.gameMode == 3 && GameCanvas2.globalTick >= game.crumbleTime + 64L) {
            for (int x = 14; x <= 21; x++) {
                GameCanvas2.cellIds[x][15] = 0;
                GameCanvas2.cellTypes[x][15] = -1;
                GameCanvas2.cellTiles[x][15] = 44;
                GameCanvas2.cellTimers[x][15] = 0;
                GameCanvas2.cellAges[x][15] = 24;
            }
            game.crumbleTime = 0L;
        }
        if (game.bossState != 15) {
            if (game.cameraX + 128 + 32 >= game.bossX && game.cameraY + 160 + 32 >= 336) {
                final AnimatedSprite boss = GameCanvas2.animations[5];
                boss.posX = game.bossX - game.cameraX;
                boss.posY = 336 - game.cameraY;
                boss.updateMotion();
                boss.paint(game.screenGraphics);
            }
            if (game.bossState == 12) {
                int x = game.bossX - game.cameraX + GameCanvas2.globalTick * game.bossTimer % 32;
                int y = GameCanvas2.animations[5].posY + 16;
                GameCanvas2.sprites[7].drawFrame(game.screenGraphics, 0,
                        GameCanvas2.globalTick % GameCanvas2.sprites[7].frameCount(0), x, y, 0, 0, 0);
                hitHeroNear(game, x, y);
                if ((game.bossTimer & 0x6f) == 1) {
                    game.playSound(7);
                }
            }
        }
    }

    private static void hitHeroNear(GameCanvas2 game, int x, int y) {
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                if (game.isHeroAt((game.cameraX + x) / 16 + dx, (game.cameraY + y) / 16 + dy)) {
                    tryAttack(game, 1, 64, 0);
                }
            }
        }
    }

    public static final void drawFallingItem(GameCanvas2 game) {
        final Graphics g = game.screenGraphics;
        final AnimatedSprite boss = GameCanvas2.animations[5];
        if (game.bossState == 7) {
            int x = boss.posX + GameCanvas2.globalTick * game.bossTimer % 32;
            int y = boss.posY;
            if (game.bossPhase == 10) {
                y -= 96;
            }
            GameCanvas2.sprites[7].drawFrame(g, 1, GameCanvas2.globalTick % GameCanvas2.sprites[7].frameCount(1), x, y, 0, 0, 0);
            hitHeroNear(game, x, y);
            return;
        }
        if (game.bossState != 8 && game.bossState != 0) {
            game.drawHearts(g, 3);
        }
    }

    private static void drawPillarScene(GameCanvas2 game) {
        final Graphics graphics = game.screenGraphics;
        final AnimatedSprite boss = GameCanvas2.animations[5];
        final AnimatedSprite marker = GameCanvas2.animations[4];
        int lift;
        switch (game.bossState) {
            case 1:
                lift = game.bossTimer;
                break;
            case 2:
            case 7:
                lift = 40;
                break;
            case 3:
                lift = 40;
                break;
            case 4:
                lift = 40 - (game.bossTimer * 2 << 1);
                break;
            case 5:
                lift = 15 + game.bossTimer * 18;
                game.bossLifted = false;
                break;
            case 9:
            case 10:
            case 11:
                lift = 15 + game.bossTimer * 18;
                break;
            default:
                lift = -1000;
                break;
        }
        boss.posX = (10 + game.bossSlot * (2 + (game.bossSlot > 0 ? 1 : 0))) * 16 - game.cameraX;
        if (game.bossState == 5) {
            int previousY = boss.posY;
            boss.posY = 184 - game.cameraY - game.bossLift - 15;
            if (game.bossStage() == 3) {
                boss.posY = previousY;
            }
        } else {
            boss.posY = 184 - lift - game.cameraY;
        }
        boss.paint(graphics);
        if (game.showMarker) {
            marker.posY = 64 - game.cameraY;
            marker.posX = (game.bossColumn() + 1) * 16 - game.cameraX;
            marker.paint(graphics);
        }
        for (int n = 0; n < 3; n++) {
            int x = (n * (2 + (n > 0 ? 1 : 0)) + 10) * 16 - game.cameraX;
            if (x < 128 && x > -32 && game.cameraY > 0) {
                GameCanvas2.sprites[40].draw(graphics, 1, x, 144 - game.cameraY, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the upper scene: two smoke columns while the view is near row 672, moving cloud images
     * while screenShakeTimer is above 10, and the rising rock layer.
     */
    private static void drawUpperScene(GameCanvas2 game) {
        final int tick = GameCanvas2.globalTick;
        final AnimatedSprite smoke = GameCanvas2.animations[2];
        if (game.cameraY + game.smokeOffset < 672 && game.cameraY + game.smokeOffset > 448) {
            smoke.flipFlags = 0;
            smoke.posX = 160 - game.cameraX;
            smoke.posY = 672 - game.cameraY;
            smoke.updateMotion();
            smoke.paint(game.screenGraphics);
            smoke.posX = 224 - game.cameraX;
            smoke.posY = 672 - game.cameraY;
            smoke.updateMotion();
            smoke.flipFlags = 1;
            smoke.paint(game.screenGraphics);
        }
        if (game.screenShakeTimer > 10) {
            drawFallingAsh(game);
        }
        int rockY = game.mapHeight * 16 - game.rockLevel - game.cameraY;
        int xoff = 112 - game.cameraX;
        int xstart = xoff;
        int xmax = xoff + 160;
        for (; xoff <= -16; xoff += 16) {
        }
        final AnimatedSprite rock = GameCanvas2.animations[1];
        if ((game.rockLevel >= 544 || rock.animationId == 2) && game.rockLevel > 544) {
            for (int y = rockY + 20; y < 160; y += 16) {
                for (int x = xoff; x < xmax; x += 16) {
                    rock.frameSet.drawFrame(game.screenGraphics, 1, ((tick >> 1) + x + y) % 2, x, y, 0, 0, 0);
                }
            }
        }
        if (smoke.animationId == 2) {
            rock.flipFlags = 0;
            rock.posX = xstart + 80;
            rock.posY = rockY;
            rock.updateMotion();
            rock.paint(game.screenGraphics);
            rock.flipFlags = 1;
            rock.paint(game.screenGraphics);
            drawBorder(game);
        }
    }

    private static void drawFallingAsh(GameCanvas2 game) {
        for (int n = 3; n < 13; n += 2) {
            final int speed = 10 * (2 * n / 5 + 1);
            int x = (speed + GameCanvas2.globalTick / speed) * n % 128;
            int y = 160 / speed * GameCanvas2.globalTick % 160;
            game.screenGraphics.drawImage(GameCanvas2.tileImages[27][n & 1], x, y, 0);
        }
    }

    private static void drawLowerScene(GameCanvas2 game) {
        if (game.showPointer && game.activeOverlay == null && game.pendingEmergeActor == -1) {
            GameCanvas2.sprites[15].drawFrame(game.screenGraphics, 0, GameCanvas2.globalTick >> 1 & 3,
                    game.screenX, game.screenY - 16, 0, 0, 0);
        }
    }

    private static void drawBorder(GameCanvas2 game) {
        final Graphics graphics = game.screenGraphics;
        int phase = (GameCanvas2.globalTick << 3) % 160;
        int green;
        if ((GameCanvas2.globalTick / 160 & 1) == 0) {
            green = 160 - phase;
        } else {
            green = phase;
        }
        graphics.setColor(255, green, 0);
        graphics.drawRect(0, 0, 127, 159);
    }

    public static final void drawEntities(GameCanvas2 game) {
        if (game.heroHidden) {
            return;
        }
        int cellX = game.playerX;
        int cellY = game.playerY;
        int tick = GameCanvas2.globalTick;
        int state = game.flagsMask & 7;
        int animIndex = (game.flagsMask & 0x4000) == 0 ? 0 : 3;
        AnimatedSprite anim = GameCanvas2.animations[animIndex];
        boolean aligned = game.isInsideMap();
        int facing;
        if ((game.flagsMask & 0x800) == 0) {
            facing = game.heroStepDirection;
        } else {
            facing = game.flagsMask & 7;
        }
        if (!game.heroVisible) {
            return;
        }
        game.screenX = cellX * 16 + GameCanvas2.dirOffsets[facing] * game.stepOffset - game.cameraX;
        game.screenY = cellY * 16 + GameCanvas2.dirOffsets[facing + 8] * game.stepOffset - game.cameraY;
        // While invulnerable the hero is drawn on alternate pairs of frames. During rope-hold turns the
        // hero is not drawn.
        if ((game.invulnerableTime <= 0L || (tick >> 1 & 1) == 0) && game.ropeHoldTurns <= 0) {
            anim.posX = game.screenX;
            anim.posY = game.screenY;
            // bob on floating cells
            if (GameCanvas2.waterCells != null && aligned && state != 1 && state != 3
                    && GameCanvas2.waterCells[cellX][cellY + 1] != 0 && GameCanvas2.isWalkable(cellX, cellY + 1)) {
                int phase = (tick >> 1) + cellX;
                int bob = phase % 4;
                if ((phase / 4 & 1) == 1) {
                    bob = 4 - bob;
                }
                anim.posY += bob;
            }
            anim.updateMotion();
            anim.paint(game.screenGraphics);
            int animation = anim.animationId;
            if (animation == 47 && anim.frameIndex == 0) {
                GameCanvas2.drowningShown = true;
            } else {
                GameCanvas2.drowningShown = false;
            }
            switch (animation) {
                case 17:
                case 18:
                    if (anim.frameIndex == 0) {
                        game.screenGraphics.drawImage(GameCanvas2.tileImages[game.heldItemTile][game.heldItemFrame],
                                anim.posX, anim.posY - 8, 0);
                    }
                    break;
                case 40:
                case 47:
                case 48:
                    if (anim.frameIndex <= (animation == 40 ? 13 : 6) && animation != 47) {
                        break;
                    }
                    try {
                        int itemX = game.heldItemTile != 32 && game.heldItemTile != 30 && game.heldItemTile != 31
                                ? anim.posX : anim.posX - 2;
                        if (GameCanvas2.tileImages[game.heldItemTile] == null) {
                            GameCanvas2.sprites[GameCanvas2.getSpriteId(game.heldItemTile)].draw(game.screenGraphics,
                                    game.heldItemFrame, itemX, anim.posY - 16, 0, 0, 0);
                        } else {
                            game.screenGraphics.drawImage(GameCanvas2.tileImages[game.heldItemTile][game.heldItemFrame],
                                    itemX, anim.posY - 16, 0);
                        }
                    } catch (Exception exception) {
                    }
                    if (game.heldItemCount > 0) {
                        int shift = game.heldItemCount < 10 ? 6 : 3;
                        GameCanvas2.drawNumber(game.screenGraphics, anim.posX + 16 - shift, anim.posY - 10, game.heldItemCount,
                                GameCanvas2.sprites[0].moduleImages[0], 0);
                    }
                    break;
                default:
                    break;
            }
        }
        if (aligned && GameCanvas2.cellTiles[cellX][cellY] == 0) {
            int dir = GameCanvas2.cellIds[cellX][cellY] & 7;
            byte offset = GameCanvas2.cellTimers[cellX][cellY];
            try {
                GameCanvas2.sprites[GameCanvas2.getSpriteId(1)].draw(game.screenGraphics,
                        (GameCanvas2.cellIds[cellX][cellY] & 0x38),
                        cellX * 16 - game.cameraX + GameCanvas2.dirOffsets[dir] * offset,
                        cellY * 16 - game.cameraY + GameCanvas2.dirOffsets[dir + 8] * offset, 0, 0, 0);
                return;
            } catch (Exception exception) {
                return;
            }
        }
    }

    public static final void updateBlock(GameCanvas2 game) {
        int x = game.currentCol;
        int y = game.currentRow;
        int below = y + 1;
        game.arrowOffsetX = 0;
        game.arrowOffsetY = 0;
        game.arrowVisible = false;
        int id = GameCanvas2.cellIds[x][y];
        int dir = id & 7;
        byte offset = GameCanvas2.cellTimers[x][y];
        if (id == -1) {
            id = -1;
        }
        game.drawOffsetX += offset * GameCanvas2.dirOffsets[dir];
        game.drawOffsetY += offset * GameCanvas2.dirOffsets[dir + 8];
        boolean floating = GameCanvas2.waterCells != null && GameCanvas2.waterCells[x][y] != 0;
        switch (game.currentTile) {
            case 0: {
                int frame = (id & 0x38) >> 3;
                int drift = (id & 0x7000) >> 12;
                boolean forward = (id & 0x10000) == 0;
                if (!floating && dir == 0 && GameCanvas2.isWalkable(x, below)) {
                    int kept = id & ~0x7000 | drift << 12;
                    if (forward) {
                        id = kept & ~0x10000;
                    } else {
                        id = kept | 0x10000;
                        drift = -drift;
                    }
                    game.drawOffsetX = drift;
                } else {
                    id &= ~0x7000;
                }
                GameCanvas2.cellIds[x][y] = id;
                game.pendingItemAnim = 1;
                game.pendingItemFrame = frame;
                break;
            }
            case 1:
                game.pendingItemAnim = 2;
                game.pendingItemFrame = game.itemGlintFrame;
                break;
            case 2:
                updateGrowingSprite(game);
                break;
            case 4:
                game.pendingItemAnim = 24;
                game.pendingItemFrame = game.itemGlintFrame;
                break;
            case 5:
                game.pendingItemAnim = 25;
                game.pendingItemFrame = game.itemGlintFrame;
                break;
            case 6:
                game.pendingItemAnim = 5;
                game.pendingItemFrame = 0;
                break;
            case 7:
                game.pendingItemAnim = 5;
                game.pendingItemFrame = 1;
                break;
            case 8:
                game.pendingItemAnim = 16;
                game.pendingItemFrame = GameCanvas2.globalTick >> 1 & 1;
                break;
            case 9:
                GameCanvas2.currentSprite = GameCanvas2.sprites[(id & 0xfc00000) >> 22];
                game.currentSpriteFrame = 0;
                break;
            case 47:
                GameCanvas2.currentSprite = GameCanvas2.sprites[30];
                game.currentSpriteAnim = 0;
                game.currentSpriteFrame = findFrameIndex(GameCanvas2.currentSprite, 0,
                        GameCanvas2.globalTick % GameCanvas2.animationLength(GameCanvas2.currentSprite, 0));
                break;
            default:
                break;
        }
        if (floating || GameCanvas2.waterCells != null && GameCanvas2.waterCells[x][below] != 0
                && GameCanvas2.isWalkable(x, below)) {
            int phase = (GameCanvas2.globalTick >> 1) + x;
            int bob = phase % 4;
            if ((phase / 4 & 1) == 1) {
                bob = 4 - bob;
            }
            game.drawOffsetY += bob;
        }
        if (((id & 0x200) != 0 || GameCanvas2.cellTiles[x - GameCanvas2.dirOffsets[dir]][below] < 0
                && GameCanvas2.isWalkable(x, below) && (GameCanvas2.cellIds[x][below] & 7) == 0
                && x != game.liftX && y != game.liftY) && (game.flagsMask & 8) == 0) {
            game.drawOffsetY += offset * offset / 16;
            if (game.currentTile != 9) {
                game.drawOffsetX += -1 + GameCanvas2.globalTick % 3;
            }
        }
        if ((id & 0x200) != 0) {
            game.drawOffsetX = -game.drawOffsetX;
        }
        if (game.currentTile == 0) {
            game.arrowFrame = ((id & 0x1c0) >> 6) - 1;
            if (game.arrowFrame >= 0 && game.arrowFrame < 5) {
                game.arrowVisible = true;
                switch (id & 7) {
                    case 2:
                        game.arrowOffsetX = -16;
                        break;
                    case 4:
                        game.arrowOffsetX = 16;
                        break;
                    default:
                        game.arrowOffsetX = 0;
                        break;
                }
                game.arrowOffsetY = 13;
                game.arrowTileX = game.currentCol;
                game.arrowTileY = game.currentRow - 1;
            }
        }
        setSpriteOffset(game);
    }

    public static final void updateEnemy(GameCanvas2 game) {
        final int x = game.currentCol;
        final int y = game.currentRow;
        final int id = GameCanvas2.cellIds[x][y];
        final byte offset = GameCanvas2.cellTimers[x][y];
        final int dir = id & 7;
        game.drawOffsetX = offset * GameCanvas2.dirOffsets[dir];
        game.drawOffsetY = offset * GameCanvas2.dirOffsets[dir + 8];
        GameCanvas2.currentSprite = GameCanvas2.sprites[38];
        int flight = (id & 0x7000) >> 12;
        if ((flight != 2 && flight != 4 && dir != 2 && dir != 4 || GameCanvas2.cellTiles[x - 1][y] < 0
                || GameCanvas2.cellTiles[x + 1][y] < 0)
                && (flight != 1 && flight != 3 && dir != 1 && dir != 3 || GameCanvas2.cellTiles[x][y - 1] < 0
                || GameCanvas2.cellTiles[x][y + 1] < 0)) {
            if (dir != 1 && dir != 3) {
                game.currentSpriteAnim = 0;
            } else {
                game.currentSpriteAnim = dir - 1;
            }
            game.currentSpriteFrame = (GameCanvas2.globalTick >> 1) % GameCanvas2.currentSprite.frameCount(game.currentSpriteAnim);
        } else {
            game.currentSpriteAnim = 1;
            game.currentSpriteFrame = 0;
        }
        setSpriteOffset(game);
    }

    public static final void updateBonus(GameCanvas2 game) {
        final int x = game.currentCol;
        final int y = game.currentRow;
        game.pendingTileAnim = 26;
        game.tileAnimFrame = 0;
        if (GameCanvas2.isWalkable(x, y) && GameCanvas2.cellTimers[x][y] <= 8) {
            game.drawOffsetY = -(GameCanvas2.cellTimers[x][y] - 8);
        } else if (game.isHeroAt(x, y)) {
            if ((game.flagsMask & 0x1000) == 0) {
                if (game.stepOffset <= 8) {
                    game.drawOffsetY = -(game.stepOffset - 8);
                }
            } else {
                game.drawOffsetY = 8;
            }
        } else if (game.isHeroAt(x - 1, y)) {
            if (game.heroStepDirection == 4 && game.stepOffset > 8) {
                game.drawOffsetY = game.stepOffset - 8;
            }
        } else if (game.isHeroAt(x + 1, y) && game.heroStepDirection == 2 && game.stepOffset > 8) {
            game.drawOffsetY = game.stepOffset - 8;
        }
        game.drawOffsetY += 16;
        game.drawAnchor = 36;
    }

    private static void updateGrowingSprite(GameCanvas2 game) {
        int type = GameCanvas2.cellTypes[game.currentCol][game.currentRow] & 0xff;
        int growth = GameCanvas2.cellTypes[game.currentCol][game.currentRow] >> 8;
        if (type != 14 && type != 33 || growth > 11) {
            game.pendingItemAnim = 3;
            game.pendingItemFrame = game.itemGlintFrame;
            if (type == 14) {
                game.drawOffsetY = -(GameCanvas2.sprites[8].frameCount(0) - growth);
                return;
            }
            if (type == 33) {
                game.drawOffsetY = -(GameCanvas2.sprites[22].frameCount(0) - growth);
            }
        }
    }

    /**
     * Bits 8..11 hold the spring tension. Values of 4 or more hide it (pendingItemAnim -1). 0 loops
     * frames 0..2, and 1..3 use frames 3..5.
     */
    public static final void updateSpring(GameCanvas2 game) {
        final int x = game.currentCol;
        final int y = game.currentRow;
        game.pendingItemAnim = 6;
        final int tension = (GameCanvas2.cellIds[x][y] & 0xf00) >> 8;
        if (tension >= 4) {
            game.pendingItemAnim = -1;
            return;
        }
        if (tension == 0) {
            game.pendingItemFrame = (GameCanvas2.globalTick >> 1) % 3;
        } else {
            game.pendingItemFrame = 3 + tension - 1;
        }
        final int dir = GameCanvas2.cellIds[x][y] & 7;
        game.drawOffsetX = GameCanvas2.cellTimers[x][y] * GameCanvas2.dirOffsets[dir] + 2;
        game.drawOffsetY = GameCanvas2.cellTimers[x][y] * GameCanvas2.dirOffsets[dir + 8] + 2;
        if ((GameCanvas2.cellIds[x][y] & 0x10) == 0) {
            switch (dir) {
                case 1:
                    game.drawOffsetX -= 2;
                    return;
                case 2:
                    game.drawOffsetY -= 2;
                    return;
                case 3:
                    game.drawOffsetX -= 4;
                    return;
                case 4:
                    game.drawOffsetY -= 4;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (dir) {
            case 1:
                game.drawOffsetX -= 4;
                return;
            case 2:
                game.drawOffsetY -= 4;
                return;
            case 3:
                game.drawOffsetX += 4;
                return;
            case 4:
                game.drawOffsetY += 4;
                break;
            default:
                break;
        }
    }

    public static final void drawLine(GameCanvas2 game) {
        game.screenGraphics.setColor(13883367);
        final byte length = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
        int startX;
        int endX;
        if ((GameCanvas2.cellIds[game.currentCol][game.currentRow] & 1) != 0) {
            startX = game.drawX;
            endX = game.drawX + 16 - length;
            game.currentSpriteFrame = 0;
        } else {
            startX = game.drawX + 16;
            endX = game.drawX + length;
            game.currentSpriteFrame = 1;
        }
        game.screenGraphics.drawLine(startX, game.drawY + 8, endX, game.drawY + 8);
        if (length > 0) {
            GameCanvas2.animations[0].frameSet.drawPart(game.screenGraphics, game.currentSpriteFrame, endX, game.drawY + 8 - 2, 0);
        }
    }

    public static final void updateDoor(GameCanvas2 game) {
        int state = GameCanvas2.cellTypes[game.currentCol][game.currentRow] >> 8;
        game.pendingTileAnim = game.currentCellType == 9 ? 22 : 23;
        if ((state & 0x200) != 0) {
            game.tileAnimFrame = (byte) (1 + (GameCanvas2.globalTick >> 2) % 6);
            return;
        }
        if ((state & 0x100) != 0) {
            game.tileAnimFrame = 1;
            return;
        }
        game.tileAnimFrame = 0;
    }

    public static final void drawSign(GameCanvas2 game) {
        final int x = game.currentCol;
        final int y = game.currentRow;
        int state = GameCanvas2.cellTypes[x][y] >> 8;
        int frame = ((state & 0xf0) >> 4) - 1;
        if (frame < 0) {
            frame = 0;
        }
        if ((GameCanvas2.cellTypes[x][y - 1] & 0xff) != 9 && (GameCanvas2.cellTypes[x][y - 1] & 0xff) != 8) {
            GameCanvas2.sprites[51].draw(game.screenGraphics, frame, game.drawX, game.drawY, 0, 0, 0);
        }
        game.pendingTileAnim = 4;
        game.tileAnimFrame = (byte) (frame + 3);
    }

    public static final void updateWalker(GameCanvas2 game) {
        final int tick = GameCanvas2.globalTick;
        final int id = GameCanvas2.cellIds[game.currentCol][game.currentRow];
        byte offset = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
        if (offset > 16) {
            offset = 16;
        }
        final int dir = id & 7;
        game.drawOffsetX = offset * GameCanvas2.dirOffsets[dir];
        game.drawOffsetY = offset * GameCanvas2.dirOffsets[dir + 8];
        if ((id & 8) == 0) {
            game.pendingItemAnim = 10;
            game.pendingItemFrame = (tick >> 1) % 3;
            if (dir != 3) {
                int dust = (tick >> 1) % 5;
                game.screenGraphics.drawImage(GameCanvas2.tileImages[10][3 + dust],
                        game.drawX + game.drawOffsetX - dust * 4, game.drawY + (game.drawOffsetY + 16), 36);
                return;
            }
        } else {
            game.pendingItemAnim = 10;
            game.pendingItemFrame = 2 - (tick >> 1) % 3;
            if (dir != 3) {
                int dust = (tick >> 1) % 5;
                game.screenGraphics.drawImage(GameCanvas2.tileImages[10][8 + dust],
                        game.drawX + 16 - 8 + game.drawOffsetX + dust * 3, game.drawY + (game.drawOffsetY + 16), 36);
                if ((tick >> 1 & 1) == 0 && GameCanvas2.cellTiles[game.currentCol - 1][game.currentRow] >= 0) {
                    game.drawOffsetX--;
                    game.drawOffsetY++;
                }
            }
        }
    }

    public static final void updateSpike(GameCanvas2 game) {
        if (GameCanvas2.cellTiles[game.currentCol][game.currentRow + 1] == 16) {
            return;
        }
        int id = GameCanvas2.cellIds[game.currentCol][game.currentRow];
        SpriteSheet sheet = GameCanvas2.sprites[1];
        GameCanvas2.currentSprite = sheet;
        byte timer = GameCanvas2.cellTimers[game.currentCol][game.currentRow];
        int remaining = 36 - timer;
        int frame = 0;
        game.currentSpriteAnim = (id & 7) == 4 ? 1 : 0;
        if (timer != 0) {
            int next = 0;
            while (remaining > 0) {
                remaining -= sheet.frameDuration(game.currentSpriteAnim, next);
                frame = next;
                next++;
            }
        }
        game.currentSpriteFrame = frame;
        int base = (sheet.animStart[game.currentSpriteAnim] + frame) * 5;
        game.drawOffsetX = sheet.frameData[base + 2];
    }

    public static final void updateGoal(GameCanvas2 game) {
        final int id = GameCanvas2.cellIds[game.currentCol][game.currentRow];
        GameCanvas2.currentSprite = GameCanvas2.sprites[28];
        game.currentSpriteAnim = id & 0xf;
        final int progress = (GameCanvas2.cellIds[game.currentCol][game.currentRow] & 0x1fe000) >> 13;
        if (game.currentSpriteAnim == 10) {
            // this animation loops
            int remaining = progress;
            int frame = 0;
            int frames = GameCanvas2.currentSprite.frameCount(game.currentSpriteAnim);
            int next = 0;
            while (remaining > 0) {
                remaining -= GameCanvas2.currentSprite.frameDuration(game.currentSpriteAnim, next);
                frame = next;
                next = (next + 1) % frames;
            }
            game.currentSpriteFrame = frame;
        } else {
            int frame = findFrameIndex(GameCanvas2.currentSprite, game.currentSpriteAnim, progress);
            game.currentSpriteFrame = frame;
            int base = (GameCanvas2.currentSprite.animStart[game.currentSpriteAnim] + frame) * 5;
            game.drawOffsetX = GameCanvas2.currentSprite.frameData[base + 2];
            game.drawOffsetY = GameCanvas2.currentSprite.frameData[base + 3];
        }
        setSpriteOffset(game);
    }

    /**
     * Returns the frame that covers time `elapsed` from the start of the animation.
     * Durations 3, 3 give frame 1 at offset 4, and offset 0 gives frame 0.
     */
    public static final int findFrameIndex(SpriteSheet sheet, int animId, int elapsed) {
        int frame = 0;
        int next = 0;
        while (elapsed > 0) {
            elapsed -= sheet.frameDuration(animId, next);
            frame = next;
            next++;
        }
        return frame;
    }

    public static final int sumFrameDurations(SpriteSheet sheet, int animId, int numFrames) {
        int sum = 0;
        for (int n = 0; n < numFrames; n++) {
            sum += sheet.frameDuration(animId, n);
        }
        return sum;
    }

    public static final void updateProjectile(GameCanvas2 game) {
        final int x = game.activeCellX;
        final int y = game.activeCellY;
        GameCanvas2.cellAges[x][y] = 16;
        final int variant = (GameCanvas2.cellIds[x][y] & 0x1c00) >> 10;
        final int kind = GameCanvas2.cellIds[x][y] & 0xf;
        int duration = 0;
        final boolean shallowWater = (GameCanvas2.cellTypes[x][y] & 0xff) == 35;
        if (kind == 10) {
            duration = 80;
        } else {
            int frames = GameCanvas2.sprites[28].frameCount(kind);
            for (int n = 0; n < frames; n++) {
                duration += GameCanvas2.sprites[28].frameDuration(kind, n);
            }
        }
        int age = (GameCanvas2.cellIds[x][y] & 0x1fe000) >> 13;
        age++;
        GameCanvas2.cellIds[x][y] = GameCanvas2.cellIds[x][y] & ~0x1fe000 | age << 13;
        if (kind >= 4 && kind <= 9) {
            GameCanvas2.cellTimers[x][y] = 8;
        } else {
            GameCanvas2.cellTimers[x][y] = 0;
        }
        if (age > duration >> 1) {
            if (!shallowWater) {
                if (game.isHeroAt(x, y) && kind != 10) {
                    byte attackDir;
                    // The knock-back direction follows the projectile kind. Other kinds knock the
                    // hero back the way it faces, via directionOrder.
                    switch (kind) {
                        case 4:
                        case 5:
                            attackDir = 1;
                            break;
                        case 6:
                            attackDir = 2;
                            break;
                        case 7:
                        case 8:
                            attackDir = 3;
                            break;
                        case 9:
                            attackDir = 4;
                            break;
                        default:
                            attackDir = GameCanvas2.directionOrder[game.flagsMask & 7];
                            break;
                    }
                    tryAttack(game, 1, 48, attackDir);
                }
                if (game.isBlockingCell(x, y)) {
                    GameCanvas2.cellTiles[x][y] = -1;
                    game.releaseCell(x, y);
                    return;
                }
            }
            if (age >= duration) {
                GameCanvas2.wakeNeighbors(x, y);
                int dir = game.directionTo(x, y, game.playerX, game.playerY, true);
                boolean vertical = false;
                switch (kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                    case 9:
                        vertical = true;
                        break;
                    default:
                        break;
                }
                boolean down = dir == 4;
                int newKind;
                int targetX;
                int targetY;
                if (vertical != down) {
                    if (down) {
                        newKind = 3;
                    } else {
                        newKind = 2;
                    }
                    targetX = x;
                    targetY = y;
                } else {
                    targetX = x - GameCanvas2.dirOffsets[dir];
                    targetY = y - GameCanvas2.dirOffsets[8 + dir];
                    if (down) {
                        if (game.isHeroAt(targetX, targetY) && kind != 0) {
                            newKind = 0;
                            targetX = x;
                            targetY = y;
                        } else {
                            switch (dir) {
                                case 1:
                                    newKind = 4;
                                    break;
                                case 3:
                                    newKind = 7;
                                    break;
                                case 4:
                                    newKind = 9;
                                    break;
                                default:
                                    newKind = 0;
                                    break;
                            }
                        }
                    } else if (game.isHeroAt(targetX, targetY) && kind != 1) {
                        newKind = 1;
                        targetX = x;
                        targetY = y;
                    } else {
                        switch (dir) {
                            case 1:
                                newKind = 5;
                                break;
                            case 2:
                                newKind = 6;
                                break;
                            case 3:
                                newKind = 8;
                                break;
                            default:
                                newKind = 1;
                                break;
                        }
                    }
                }
                if (GameCanvas2.cellTiles[targetX][targetY] >= 0 || shallowWater) {
                    if (targetX != x || targetY != y) {
                        newKind = 0;
                    }
                    targetX = x;
                    targetY = y;
                }
                GameCanvas2.cellTiles[x][y] = -1;
                GameCanvas2.cellTimers[targetX][targetY] = 0;
                GameCanvas2.cellIds[targetX][targetY] = variant << 10 | newKind;
                GameCanvas2.cellIds[targetX][targetY] = GameCanvas2.cellIds[targetX][targetY] & ~0x1fe000;
                GameCanvas2.cellTiles[targetX][targetY] = 45;
            }
        }
        // water affects if player stands on it
        if (shallowWater) {
            if (game.isHeroAt(x, y) && kind != 10) {
                tryAttack(game, 1, 48, GameCanvas2.directionOrder[game.flagsMask & 7]);
                return;
            }
        } else {
            int hitX = x;
            int hitY = y;
            switch (kind) {
                case 4:
                case 5:
                    hitY++;
                    break;
                case 6:
                    hitX--;
                    break;
                case 7:
                case 8:
                    hitY--;
                    break;
                case 9:
                    hitX++;
                    break;
                case 10:
                    hitX = -1;
                    hitY = -1;
                    break;
                default:
                    break;
            }
            if (game.isHeroAt(hitX, hitY)) {
                tryAttack(game, 1, 48, GameCanvas2.directionOrder[game.flagsMask & 7]);
            }
        }
    }

    public static final void updateTrap(GameCanvas2 game) {
        int sign = -1;
        int firstFrame = 3;
        int id;
        if (((id = GameCanvas2.cellIds[game.currentCol][game.currentRow]) & 7) == 3) {
            sign = 1;
            firstFrame = 0;
        }
        int count;
        int offset;
        if ((id & 8) == 0) {
            count = game.trapCount;
            offset = game.trapOffset;
        } else {
            count = game.trapCountAlt;
            offset = game.trapOffsetAlt;
        }
        for (int n = 0; n < count; n++) {
            GameCanvas2.sprites[11].draw(game.screenGraphics, firstFrame + n * sign, game.drawX + 3,
                    game.drawY + sign * (offset - n * 16), 0, 0, 0);
        }
        if (sign == 1) {
            GameCanvas2.sprites[42].draw(game.screenGraphics, GameCanvas2.cellTiles[game.currentCol][game.currentRow - 1] - 80,
                    game.drawX, game.drawY - 16, 0, 0, 0);
            return;
        }
        GameCanvas2.sprites[42].draw(game.screenGraphics, GameCanvas2.cellTiles[game.currentCol][game.currentRow + 1] - 80,
                game.drawX, game.drawY + 16, 0, 0, 0);
    }

    public static final void setHeroAnimation(GameCanvas2 game, int animId) {
        if (game.dizzyTimer > 0 && animId != 12) {
            return;
        }
        int current;
        if ((current = GameCanvas2.animations[0].animationId) != 19 && (game.flagsMask & 0x4000) == 0
                && (game.flagsMask & 0x800) == 0) {
            if (game.isInsideMap()) {
                int modifier;
                if (GameCanvas2.waterCells == null) {
                    modifier = 0;
                } else {
                    modifier = GameCanvas2.extractInt(GameCanvas2.waterCells[game.playerX][game.playerY], (byte) 0, (byte) 3, (byte) 4);
                }
                if (modifier != 8 && modifier != 7) {
                    if (GameCanvas2.cellTiles[game.playerX][game.playerY + 1] < 0
                            || GameCanvas2.cellTiles[game.playerX][game.playerY + 1] == 14) {
                        switch (animId) {
                            case 0:
                                animId = 0;
                                break;
                            case 1:
                                animId = 35;
                                break;
                            case 2:
                                animId = 2;
                                break;
                            case 3:
                                animId = 34;
                                break;
                            case 14:
                                animId = 28;
                                break;
                            case 16:
                                animId = 29;
                                break;
                            case 20:
                                animId = 30;
                                break;
                            case 21:
                                animId = 32;
                                break;
                            case 22:
                                animId = 31;
                                break;
                            case 23:
                                animId = 33;
                                break;
                            case 42:
                                animId = 46;
                                break;
                            case 44:
                                animId = 45;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (animId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                            animId = 36 + (game.flagsMask & 7) - 1;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (animId == 1000) {
                GameCanvas2.animations[3].setAnimation(0);
                game.flagsMask |= 0x4000;
            } else {
                GameCanvas2.animations[0].setAnimation(animId);
            }
            if (current != animId) {
                game.blinkTimer = 56;
            }
        }
    }

    public static final void handleShopInput(GameCanvas2 game) {
        if (GameCanvas2.isKeyHeld(32944)) {
            GameCanvas2.pressedKeys = 0;
            game.menuDirty = true;
            buyUpgrade(game, game.shopCursor);
            return;
        }
        if (GameCanvas2.isKeyHeld(64)) {
            // return to menu:
            GameCanvas2.pressedKeys = 0;
            GameCanvas2.screenState = 27;
            game.menuDirty = true;
            game.showAreaText = true;
            GameCanvas2.pressedKeys = 0;
            return;
        }
        if (GameCanvas2.isKeyHeld(4097)) {
            moveShopCursor(game, -1);
        } else if (GameCanvas2.isKeyHeld(262146)) {
            moveShopCursor(game, 1);
        }
        GameCanvas2.pressedKeys = 0;
        if (checkPurchase(game.shopCursor) == 0) {
            game.shopPrice = -1;
            game.shopMessage = GameCanvas2.labels[81];
            game.menuDirty = true;
            return;
        }
        game.shopPrice = LevelTable.prices[game.shopCursor];
        game.priceText.delete(0, game.priceText.length());
        game.priceText.append(game.shopPrice);
        game.shopMessage = GameCanvas2.labels[90];
        game.menuDirty = true;
    }

    static int checkPurchase(int upgrade) {
        final byte maxEnergy = GameCanvas2.saveData[8];
        if (maxEnergy >= 4 + upgrade + 1) {
            return 0;
        }
        if (GameCanvas2.readShort(GameCanvas2.saveData, 4) < LevelTable.prices[upgrade]) {
            return -1;
        }
        return 1;
    }

    private static void buyUpgrade(GameCanvas2 game, int upgrade) {
        game.lastMenuIndex = -1;
        switch (checkPurchase(upgrade)) {
            case -1:
                game.shopMessage = GameCanvas2.labels[89];
                return;
            case 0:
                game.shopMessage = GameCanvas2.labels[81];
                return;
            case 1:
                game.coinCount = GameCanvas2.readShort(GameCanvas2.saveData, 4) - LevelTable.prices[game.shopCursor];
                game.statusText = null;
                System.gc();
                game.statusText = new StringBuffer(GameCanvas2.labels[110]).append(" ").append(game.coinCount).append(" ")
                        .append(GameCanvas2.labels[109]).toString();
                GameCanvas2.saveData[4] = (byte) (game.coinCount & 0xff);
                GameCanvas2.saveData[5] = (byte) (game.coinCount >> 8 & 0xff);
                GameCanvas2.saveData[8] = (byte) (4 + upgrade + 1);
                game.saveRecordStore();
                game.shopPrice = -1;
                game.shopMessage = GameCanvas2.labels[81];
                game.showMessage(GameCanvas2.labels[91], -1, -1, 5000, 4273165, 0);
                break;
            default:
                break;
        }
    }

    private static void moveShopCursor(GameCanvas2 game, int delta) {
        game.shopCursor += delta;
        if (game.shopCursor < 0) {
            game.shopCursor = 3;
        }
        if (game.shopCursor == 4) {
            game.shopCursor = 0;
        }
    }

    public static final void startBonusGame(GameCanvas2 game) {
        game.bonusMode = true;
        GameCanvas2.screenState = 16;
        game.stepIndex = 0;
        game.loadTotal = 6;
        game.livesLeft = 0;
        game.gemCount = 0;
        game.coinCount = 0;
        game.showExtendedHud = false;
        game.bonusScore = 0;
        GameCanvas2.goalIndex = 0;
    }

    public static final void checkCheatCode(GameCanvas2 game) {
        if (GameCanvas2.cheatIndex < GameCanvas2.cheatSequence.length
                && GameCanvas2.isKeyHeld(GameCanvas2.cheatSequence[GameCanvas2.cheatIndex])) {
            GameCanvas2.pressedKeys = 0;
            if (++GameCanvas2.cheatIndex == GameCanvas2.cheatSequence.length) {
                GameCanvas2.pressedKeys = 0;
                GameCanvas2.screenState = 24;
                game.cheatMaxEnergy = GameCanvas2.saveData[8];
                game.speedLevel = GameCanvas2.saveData[9];
                game.unlockLevelsCheat = false;
                game.unlockAllLevelsCheat = false;
            }
        } else {
            GameCanvas2.cheatIndex = 0;
            if (GameCanvas2.isKeyHeld(GameCanvas2.cheatSequence[0])) {
                GameCanvas2.pressedKeys = 0;
                GameCanvas2.cheatIndex = 1;
            }
        }
    }

    /**
     * Turns the pressed keys into hero actions. Every branch clears pressedKeys, so each press is
     * used once.
     */
    public static final void handleGameInput(GameCanvas2 game) {
        if (game.passLevelsCheat && (GameCanvas2.isKeyHeld(524288) || GameCanvas2.isKeyHeld(131072))) {
            game.skipLevel();
        }
        if (game.cutsceneTicks != 0 && !GameCanvas2.isKeyHeld(64) || game.pushTimer != 0 || game.levelExiting
                || game.heroEnergy <= 0 || GameCanvas2.animations[0].animationId == 19 || game.heroHidden) {
            GameCanvas2.pressedKeys = 0;
            return;
        }
        if (game.activeOverlay != null) {
            if (GameCanvas2.isKeyHeld(32784)) {
                game.activeOverlay.skip();
            } else if (GameCanvas2.isKeyHeld(32)) {
                game.activeOverlay.fastForward = true;
            }
            GameCanvas2.pressedKeys = 0;
            return;
        }
        // During rope-hold turns each key spends one turn, and only the spin changes. The last turn
        // puts the hero back on its feet with 32 ticks of invulnerability.
        if (game.ropeHoldTurns > 0) {
            boolean used = true;
            if (GameCanvas2.isKeyHeld(4097)) {
                game.tileShiftY = -5;
            } else if (GameCanvas2.isKeyHeld(262146)) {
                game.tileShiftY = 5;
            } else if (GameCanvas2.isKeyHeld(16388)) {
                game.tileShiftX = -5;
            } else if (GameCanvas2.isKeyHeld(65544)) {
                game.tileShiftX = 5;
            } else if (!GameCanvas2.isKeyHeld(32784)) {
                if (GameCanvas2.isKeyHeld(64)) {
                    game.openPauseMenu();
                    GameCanvas2.pressedKeys = 0;
                } else {
                    used = false;
                }
            }
            if (used) {
                game.ropeHoldTurns--;
                if (game.ropeHoldTurns == 0) {
                    // A cell whose type byte reads negative is reset to type 32. A leftover rope
                    // tile 9 is removed.
                    if ((byte) (GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) < 0) {
                        GameCanvas2.cellTypes[game.playerX][game.playerY] = 32;
                    }
                    if (GameCanvas2.cellTiles[game.playerX][game.playerY] == 9) {
                        GameCanvas2.cellTiles[game.playerX][game.playerY] = -1;
                    }
                    game.invulnerableTime = 32L;
                    game.stepOffset = 0;
                    game.flagsMask = game.flagsMask & ~0x70;
                    setHeroAnimation(game, game.idleAnimation());
                }
                GameCanvas2.pressedKeys = 0;
                return;
            }
        } else {
            if (GameCanvas2.isKeyHeld(4097)) {
                game.requestedMove = 1;
            } else if (GameCanvas2.isKeyHeld(262146)) {
                game.requestedMove = 3;
            } else if (GameCanvas2.isKeyHeld(16388)) {
                game.requestedMove = 4;
            } else if (GameCanvas2.isKeyHeld(65544)) {
                game.requestedMove = 2;
            } else if (GameCanvas2.isKeyHeld(32784)) {
                GameCanvas2.pressedKeys = 0;
                if (game.savePointX == game.playerX && game.savePointY == game.playerY
                        && (GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) == 4) {
                    game.playSound(9);
                    game.useSavePoint();
                } else {
                    int modifier;
                    if (GameCanvas2.waterCells == null) {
                        modifier = 0;
                    } else {
                        modifier = GameCanvas2.extractInt(GameCanvas2.waterCells[game.playerX][game.playerY], (byte) 0, (byte) 3, (byte) 4);
                    }
                    if (modifier != 8 && modifier != 7) {
                        int facing = game.flagsMask & 7;
                        int targetDir = -1;
                        int jumpDir = -1;
                        boolean blockedJump = false;
                        if (GameCanvas2.saveData[9] >= 2) {
                            int sides = 0;
                            for (int side = 0; side < 2; side++) {
                                int sign;
                                if (side == 0) {
                                    sign = 1;
                                } else {
                                    sign = -1;
                                }
                                if (sign > 0 && game.playerX < game.mapWidth - 3 || sign < 0 && game.playerX > 3) {
                                    // scan up to three cells sideways for a jump target
                                    for (int dist = 1; dist <= 3; dist++) {
                                        int cx = game.playerX + sign * dist;
                                        byte tile = GameCanvas2.cellTiles[cx][game.playerY];
                                        scan: {
                                            if ((GameCanvas2.cellTypes[cx][game.playerY] & 0xff) != 7
                                                    || (GameCanvas2.cellTypes[cx][game.playerY] >> 8 & 0xf0) != 0) {
                                                if (tile == 48 && (GameCanvas2.cellIds[cx][game.playerY] & 8) != 0) {
                                                    continue;
                                                }
                                                switch (tile) {
                                                    case -1:
                                                        continue;
                                                    case 0:
                                                    case 1:
                                                    case 8:
                                                    case 9:
                                                    case 14:
                                                    case 47:
                                                    case 48:
                                                        break;
                                                    case 11:
                                                    case 19:
                                                    case 43:
                                                        if (sign > 0) {
                                                            sides |= 2;
                                                            break;
                                                        }
                                                        if (sign < 0) {
                                                            sides |= 4;
                                                        }
                                                        break;
                                                    default:
                                                        break scan;
                                                }
                                                if (dist == 1) {
                                                    dist = 4;
                                                    continue;
                                                }
                                                if (jumpDir >= 0) {
                                                    blockedJump = true;
                                                    if (sides == 2) {
                                                        jumpDir = 2;
                                                    } else if (sides == 4) {
                                                        jumpDir = 4;
                                                    } else {
                                                        jumpDir = -1;
                                                    }
                                                    dist = 4;
                                                    continue;
                                                }
                                                jumpDir = sign > 0 ? 2 : 4;
                                            }
                                        }
                                        dist = 4;
                                    }
                                }
                            }
                        }
                        if (GameCanvas2.saveData[9] >= 1) {
                            game.requestedMove = 5;
                            int found = 0;
                            int[] offsetX = {0, 1, 0, -1, 1, 1, -1, -1, 0, 2, 0, -2};
                            int[] offsetY = {-1, 0, 1, 0, -1, 1, 1, -1, -2, 0, 2, 0};
                            int[] masks = {0, 0, 0, 0, 3, 6, 12, 9, 1, 2, 4, 8};
                            for (int n = 0; n < offsetX.length; n++) {
                                int nx = game.playerX + offsetX[n];
                                int ny = game.playerY + offsetY[n];
                                if (nx >= 0 && nx < game.mapWidth && ny >= 0 && ny < game.mapHeight) {
                                    int dir = GameCanvas2.cellIds[nx][ny] & 7;
                                    boolean movable = false;
                                    int pushDir = -1;
                                    boolean target = false;
                                    switch (GameCanvas2.cellTiles[nx][ny]) {
                                        case 9:
                                        case 18:
                                        case 30:
                                            if (masks[n] == 0) {
                                                target = true;
                                            }
                                            break;
                                        case 19:
                                        case 43:
                                            if ((GameCanvas2.cellIds[nx][ny] & 0xf8) == 0) {
                                                movable = true;
                                            }
                                            break;
                                        case 45:
                                            if ((GameCanvas2.cellIds[nx][ny] & 0xf) != 10) {
                                                movable = true;
                                            }
                                            break;
                                        case 46:
                                        case 49:
                                        case 50:
                                            if (masks[n] == 0) {
                                                found++;
                                                target = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (movable) {
                                        if (masks[n] == 0) {
                                            pushDir = n + 1;
                                        } else if (GameCanvas2.cellTimers[nx][ny] >= 8) {
                                            if ((masks[n] & 1) != 0 && dir == 3) {
                                                if (offsetX[n] == 0) {
                                                    pushDir = 1;
                                                } else if (offsetX[n] < 0) {
                                                    pushDir = 4;
                                                } else if (offsetX[n] > 0) {
                                                    pushDir = 2;
                                                }
                                            } else if ((masks[n] & 8) != 0 && dir == 2) {
                                                if (offsetY[n] == 0) {
                                                    pushDir = 4;
                                                } else if (offsetY[n] < 0) {
                                                    pushDir = 1;
                                                } else if (offsetY[n] > 0) {
                                                    pushDir = 3;
                                                }
                                            }
                                        }
                                        if (pushDir != -1) {
                                            target = true;
                                            found++;
                                        }
                                    }
                                    if (target) {
                                        if (found == 0) {
                                            if (facing == n + 1) {
                                                targetDir = facing;
                                            } else if (targetDir < 0) {
                                                targetDir = n + 1;
                                            }
                                        } else {
                                            if (found != 1) {
                                                targetDir = facing;
                                                break;
                                            }
                                            targetDir = pushDir;
                                        }
                                    }
                                }
                            }
                        }
                        if (targetDir > 0 && jumpDir == facing) {
                            game.requestedMove = 6;
                            game.flagsMask = game.flagsMask & ~7 | facing;
                        } else if (targetDir > 0 && jumpDir < 0 && !blockedJump) {
                            game.flagsMask = game.flagsMask & ~7 | targetDir;
                        } else if (targetDir < 0 && jumpDir > 0 && !blockedJump) {
                            game.requestedMove = 6;
                            game.flagsMask = game.flagsMask & ~7 | jumpDir;
                        } else if (blockedJump && (facing == 2 || facing == 4)) {
                            game.requestedMove = 6;
                            game.flagsMask = game.flagsMask & ~7 | facing;
                        } else if (blockedJump && jumpDir > 0) {
                            game.requestedMove = 6;
                            game.flagsMask = game.flagsMask & ~7 | jumpDir;
                        }
                        if (game.requestedMove == 6 && (GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) == 2
                                && GameCanvas2.cellTypes[game.playerX][game.playerY] >> 8 == 1) {
                            game.pendingAction = -1;
                            game.plugCell(game.playerX, game.playerY, (byte) 2);
                        }
                    }
                }
            } else if (GameCanvas2.isKeyHeld(256)) {
                game.pendingAction = -1;
                int animation;
                if ((animation = GameCanvas2.animations[0].animationId) == 36 + (game.flagsMask & 7) - 1) {
                    if ((GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) == 4) {
                        game.useSavePoint();
                    } else {
                        game.playSound(2);
                        setHeroAnimation(game, 19);
                    }
                }
                switch (animation) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 34:
                    case 35:
                        if ((GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) == 4) {
                            game.useSavePoint();
                            break;
                        }
                        game.playSound(2);
                        setHeroAnimation(game, 19);
                        break;
                    default:
                        break;
                }
            } else if (GameCanvas2.isKeyHeld(64)) {
                game.openPauseMenu();
                GameCanvas2.pressedKeys = 0;
            }
            if (game.requestedMove != 5 && game.direction == 0 && game.keyHoldTimer == 0 && game.requestedMove != (game.flagsMask & 7)) {
                game.flagsMask |= 0x1000;
            }
        }
    }

    /**
     * Moves through and confirms menus. A confirmation in progress (transitionStep 0..2) swallows
     * all keys. Repeats within 300 ms are ignored.
     */
    public static final void handleMenuInput(GameCanvas2 game) {
        if (game.transitionStep >= 0 && game.transitionStep <= 2) {
            GameCanvas2.pressedKeys = 0;
            return;
        }
        if (GameCanvas2.isKeyHeld(4097)) {
            if (System.currentTimeMillis() - game.lastKeyTime < 300L) {
                // prevent double keys:
                return;
            }
            game.prevMenuItem();
            // On the main menu, entry 2 is skipped when no platform id is set, and entry 1 when
            // there is nothing to continue.
            if (game.menuId == 0 && game.menuSelection == 2 && MenuScreen.firstScreen == -1) {
                game.prevMenuItem();
            }
            if (game.menuId == 0 && game.menuSelection == 1 && !game.saveValid) {
                game.prevMenuItem();
            }
        } else if (GameCanvas2.isKeyHeld(262146)) {
            if (System.currentTimeMillis() - game.lastKeyTime < 300L) {
                // prevent double keys:
                return;
            }
            game.nextMenuItem();
            if (game.menuId == 0 && game.menuSelection == 1 && !game.saveValid) {
                game.nextMenuItem();
            }
            if (game.menuId == 0 && game.menuSelection == 2 && MenuScreen.firstScreen == -1) {
                game.nextMenuItem();
            }
        } else if (GameCanvas2.isKeyHeld(32944)) {
            if (game.transitionStep < 0 || game.transitionStep > 2) {
                game.transitionStep = 0;
                game.lastTickMillis = System.currentTimeMillis();
            }
        } else if (GameCanvas2.isKeyHeld(64)) {
            handleMenuBack(game);
        }
        GameCanvas2.pressedKeys = 0;
    }

    private static void handleMenuBack(GameCanvas2 game) {
        switch (game.menuId) {
            case 2:
                GameCanvas2.screenState = 9;
                game.setMenu(0);
                game.loadTotal = 5;
                game.stepIndex = 0;
                return;
            case 4:
                game.setMenu(2);
                break;
            case 5:
                GameCanvas2.redrawRequested = true;
                GameCanvas2.advanceMenu = false;
                if (GameCanvas2.screenState == 2) {
                    game.setMenu(1);
                    game.requestRedraw();
                    GameCanvas2.advanceMenu = true;
                }
                if (GameCanvas2.screenState == 4) {
                    game.setMenu(0);
                    if (GameCanvas2.lastKeyChar == 32) {
                        game.playSound(19);
                        GameCanvas2.lastKeyChar = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles item and tile interactions.
     */
    private static void interactWithCell(GameCanvas2 game, int x, int y) {
        int[] dirX = {0, 1, -1, 0, 0};
        int[] dirY = {0, 0, 0, 1, -1};
        boolean handled = false;
        boolean canChain = GameCanvas2.saveData[9] >= 8;
        boolean solid = false;
        switch (GameCanvas2.cellTiles[x][y]) {
            case 0:
                solid = true;
                break;
            case 9:
                if ((game.flagsMask & 0x2000) == 0) {
                    game.flagsMask |= 0x2000;
                    handled = true;
                    dropCachedTile(game, x, y);
                }
                break;
            case 10:
                if (game.flowPhase == 3 && GameCanvas2.cellIds[x][y] <= 0) {
                    handled = true;
                    GameCanvas2.cellIds[x][y] = 1;
                }
                break;
            case 16:
                handled = true;
                solid = true;
                break;
            case 18:
                handled = toggleLava(game);
                break;
            case 30:
                handled = true;
                if (GameCanvas2.cellIds[x][y] == 0) {
                    game.playSound(11);
                    GameCanvas2.cellIds[x][y] = 1;
                }
                break;
            default:
                if (GameCanvas2.cellTiles[x][y] - 80 < 0 && ((GameCanvas2.cellTypes[x][y] & 0xff) != 7
                        || (GameCanvas2.cellTypes[x][y] >> 8 & 0xf0) != 0)) {
                    break;
                }
                solid = true;
                handled = true;
                break;
        }
        if (solid) {
            game.playSound(6);
            setHeroAnimation(game, 41 + (game.flagsMask & 7) - 1);
        }
        if (!handled) {
            // scan neighbours
            for (int n = 0; n < 5; n++) {
                int nx = x + dirX[n];
                int ny = y + dirY[n];
                if (nx >= 0 && nx < game.mapWidth && ny >= 0 && ny < game.mapHeight) {
                    byte tile = GameCanvas2.cellTiles[nx][ny];
                    boolean breakable = false;
                    boolean hit = false;
                    switch (tile) {
                        case 1:
                            if (nx == game.playerX - GameCanvas2.dirOffsets[game.flagsMask & 7]
                                    && ny == game.playerY - GameCanvas2.dirOffsets[(game.flagsMask & 7) + 8]) {
                                hit = true;
                            }
                            break;
                        case 19:
                        case 43:
                        case 45:
                        case 46:
                        case 49: {
                            int dir = GameCanvas2.cellIds[nx][ny] & 7;
                            byte offset = dir == 0 ? (byte) 0 : GameCanvas2.cellTimers[nx][ny];
                            boolean canBreak = tile != 49 && tile != 46;
                            if (GameCanvas2.isNearby(x, y, 0, 0, nx, ny, dir, offset)) {
                                hit = true;
                                breakable = canBreak;
                            }
                            if (hit) {
                                game.playSound(10);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (canChain && hit && (nx != game.playerX || ny != game.playerY)) {
                        if (convertRopeCell(game, nx, ny)) {
                            game.flagsMask |= 0x2000;
                        }
                    } else if (breakable) {
                        game.flagsMask |= 0x2000;
                        if (tile == 45) {
                            int stage;
                            if ((stage = (GameCanvas2.cellIds[nx][ny] & 0x1c00) >> 10) == 3) {
                                GameCanvas2.cellTiles[nx][ny] = -1;
                                game.releaseCell(nx, ny);
                            } else {
                                stage++;
                                GameCanvas2.cellIds[nx][ny] = 0xa | stage << 10;
                                GameCanvas2.cellIds[nx][ny] = GameCanvas2.cellIds[nx][ny] & ~0xf8 | 0x78;
                                GameCanvas2.cellTimers[nx][ny] = 0;
                            }
                        } else {
                            hitBox(game, tile, nx, ny);
                        }
                    }
                }
            }
        }
    }

    private static void dropCachedTile(GameCanvas2 game, int x, int y) {
        if (isRopeEnd(x, y)) {
            return;
        }
        GameCanvas2.wakeNeighbors(x, y);
        final int dir = game.isHeroAt(x, y - 1) ? 2 : 1;
        switch ((GameCanvas2.cellIds[x][y] & 0xfc00000) >> 22) {
            case 34:
                GameCanvas2.cellTiles[x][y] = 1;
                return;
            case 35:
                GameCanvas2.cellTiles[x][y] = 45;
                GameCanvas2.cellIds[x][y] = GameCanvas2.cellIds[x][y] & ~0xf | 0xa;
                return;
            case 36:
                GameCanvas2.cellTiles[x][y] = 46;
                GameCanvas2.cellIds[x][y] = 0;
                GameCanvas2.cellTimers[x][y] = 0;
                break;
            case 37:
                if ((GameCanvas2.cellIds[x][y] & 0x10000000) != 0) {
                    GameCanvas2.cellTiles[x][y] = 43;
                } else {
                    GameCanvas2.cellTiles[x][y] = 19;
                }
                GameCanvas2.cellIds[x][y] = dir;
                hitBox(game, 19, x, y);
                return;
            case 39:
                GameCanvas2.cellTiles[x][y] = 49;
                GameCanvas2.cellIds[x][y] = dir;
                return;
            default:
                break;
        }
    }

    public static final boolean toggleLava(GameCanvas2 game) {
        if (game.flowPhase == 3) {
            final int type = GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff;
            if (game.lavaDirection == 0 && type != 15 && type != 16) {
                game.playSound(0);
                if (game.lavaLevel <= 0) {
                    game.lavaDirection = 1;
                } else {
                    game.lavaDirection = -1;
                }
            }
            return true;
        }
        return false;
    }

    private static void hitBox(GameCanvas2 game, int tile, int x, int y) {
        int id = GameCanvas2.cellIds[x][y];
        if (tile == 43 && (id & 0xf8) == 0) {
            if ((id & 0x18000) == 0) {
                // one hit box
                GameCanvas2.cellTiles[x][y] = -1;
                game.releaseCell(x, y);
                return;
            }
            int moved = (id - 32768 & ~0xfe0000 | x << 17) & 0x80ffffff | y << 24;
            if ((moved & 7) != 1 && (moved & 7) != 3) {
                id = moved & 0x7fffffff;
            } else {
                id = moved | 0x80000000;
            }
        }
        GameCanvas2.cellIds[x][y] = id & ~0xf8 | 0x78;
    }

    public static final void ageCell(GameCanvas2 game) {
        int age = GameCanvas2.cellTypes[game.activeCellX][game.activeCellY] >> 8;
        if (++age >= 16) {
            GameCanvas2.cellTypes[game.activeCellX][game.activeCellY] = -1;
            return;
        }
        GameCanvas2.cellAges[game.activeCellX][game.activeCellY] = 16;
        GameCanvas2.cellTypes[game.activeCellX][game.activeCellY] = age << 8 | 0x24;
    }

    /**
     * Removes the object on (x, y), freeing its cell data. Tile 48 also removes the other half of
     * its post, below or else above, and disables its rope by setting the rope's row to -1.
     */
    public static final void removeCellObject(GameCanvas2 game, int x, int y) {
        switch (GameCanvas2.cellTiles[x][y]) {
            case 0:
                game.playSound(11);
                break;
            case 19:
            case 43:
            case 45:
            case 46:
                break;
            case 48: {
                GameCanvas2.cellTypes[x][y] = -1;
                game.releaseCell(x, y);
                int below = y + 1;
                if (GameCanvas2.cellTiles[x][below] != 48) {
                    below = y - 1;
                }
                GameCanvas2.cellTiles[x][below] = -1;
                game.releaseCell(x, below);
                // The rope index is in the top byte of the id. Each rope uses 3 bytes of ropeSpans,
                // with the row at +2.
                int rope = (GameCanvas2.cellIds[x][y] >> 24) * 3;
                GameCanvas2.ropeSpans[rope + 2] = -1;
                return;
            }
            default:
                GameCanvas2.cellTypes[x][y] = -1;
                return;
        }
        GameCanvas2.cellTypes[x][y] = -1;
        game.releaseCell(x, y);
    }

    public static final void updateGame(GameCanvas2 game) {
        if (game.airborne) {
            game.airTimer--;
        }
        if ((game.loadPending || game.saveOnLoad) && GameCanvas2.globalTick > 140) {
            if (game.saveOnLoad) {
                game.saveProgress();
            }
            game.loadPending = false;
            game.saveOnLoad = false;
            game.releasePending = true;
            game.stepIndex = 0;
            game.resetTimers();
            game.resultsPending = true;
            GameCanvas2.screenState = 28;
        }
        boolean aligned = game.isInsideMap();
        if (game.needsUpdate) {
            game.needsUpdate = false;
            if (game.spawnIndex < game.spawnCount) {
                GameLogic.scanCorridor(game, GameCanvas2.readUnitBits((byte) game.spawnIndex, (byte) 13, (byte) 7),
                        GameCanvas2.readUnitBits((byte) game.spawnIndex, (byte) 20, (byte) 7));
                game.spawnIndex++;
            } else {
                game.spawnIndex = 0;
                game.spawnCount = 0;
            }
        }
        if (GameCanvas2.animations[4] != null) {
            GameCanvas2.animations[4].advanceFrame();
        }
        if (game.screenShakeTimer > 0) {
            game.screenShakeTimer--;
        }
        if (game.footerTimer > 0) {
            game.footerTimer--;
            if (game.footerTimer == 0) {
                game.footerText = null;
            }
        }
        // process sound queue
        if (game.effectHead != game.effectTail) {
            for (int n = game.effectHead; n != game.effectTail; n = n + 1 & 7) {
                GameCanvas2.spawnTimers[n]++;
                int length;
                if (GameCanvas2.spawnTypes[n] < 0) {
                    length = GameCanvas2.animationLength(GameCanvas2.sprites[2], 0);
                } else {
                    length = GameCanvas2.sprites[9].frameCount(GameCanvas2.spawnTypes[n]);
                }
                if (GameCanvas2.spawnTimers[n] >= length) {
                    game.effectHead++;
                    game.effectHead &= 7;
                }
            }
        }
        if (game.gameMode != 0) {
            game.updateScene();
            if (GameCanvas2.screenState != 1) {
                return;
            }
        }
        if ((GameCanvas2.globalTick & 0xf) == 0) {
            game.updateEnvironment();
        }
        if (game.lavaDirection != 0 && (GameCanvas2.globalTick >> 1 & 1) == 0) {
            game.lavaLevel += game.lavaDirection;
            if (game.lavaLevel != 0 && game.lavaLevel != 9) {
                if (game.lavaLevel == 5) {
                    int height = game.mapHeight - 1;
                    int width = game.mapWidth - 1;
                    for (int cy = 1; cy < height; cy++) {
                        for (int cx = 1; cx < width; cx++) {
                            int type = GameCanvas2.cellTypes[cx][cy] & 0xff;
                            byte tile = GameCanvas2.cellTiles[cx][cy];
                            boolean changed = false;
                            if (type == 15) {
                                removeCellObject(game, cx, cy);
                                GameCanvas2.cellTiles[cx][cy] = 34;
                                changed = true;
                            } else if (type == 16) {
                                removeCellObject(game, cx, cy);
                                GameCanvas2.cellTiles[cx][cy] = 35;
                                changed = true;
                            } else if (tile == 34) {
                                GameCanvas2.cellTypes[cx][cy] = 15;
                                GameCanvas2.cellTiles[cx][cy] = -1;
                                game.markFlag(cx, cy);
                                changed = true;
                            } else if (tile == 35) {
                                GameCanvas2.cellTypes[cx][cy] = 16;
                                GameCanvas2.cellTiles[cx][cy] = -1;
                                game.markFlag(cx, cy);
                                changed = true;
                            }
                            if (changed) {
                                GameCanvas2.wakeNeighbors(cx, cy);
                            }
                        }
                    }
                }
            } else {
                game.lavaDirection = 0;
            }
        }
        game.invulnerableTime -= 1L;
        if (game.dizzyTimer > 0 && --game.dizzyTimer == 0) {
            game.endDizzy();
        }
        if (game.stepOffset <= 0 && game.deathPending) {
            game.deathPending = false;
            game.playSound(9);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedexception) {
            }
            game.loseLife();
        }
        if (GameCanvas2.sprites[11] != null) {
            game.updateTraps();
        }
        if (game.liftSteps != 0 && game.liftX != 0) {
            updateLift(game);
        }
        GameCanvas2.updateObjects(game);
        if (game.ropeCount > 0) {
            updateRopes(game);
        }
        game.updateCells();
        if (game.cutsceneTicks != 0) {
            GameCanvas2.updateCutscene(game);
        }
        if (game.activeOverlay != null) {
            game.blinkTimer = 56;
            if (game.activeOverlay.isDone() && game.activeOverlay.next() == null) {
                game.activeOverlay = null;
            }
            if (game.activeOverlay != null) {
                game.activeOverlay.update();
            }
        } else if (game.pendingEmergeActor != -1) {
            game.emergeActor(game.pendingEmergeActor);
            game.pendingEmergeActor = -1;
            game.requestedMove = 0;
        }
        // During rope-hold turns the hero slides with the rope tile 9 below, going down, down-left or
        // down-right, and copies its timer.
        if (game.ropeHoldTurns > 0) {
            if (GameCanvas2.cellTiles[game.playerX][game.playerY] < 0) {
                if (GameCanvas2.cellTiles[game.playerX][game.playerY + 1] == 9
                        && (GameCanvas2.cellIds[game.playerX][game.playerY + 1] & 7) == 3) {
                    game.playerY++;
                    game.flagsMask = game.flagsMask & ~7 | 3;
                } else if (GameCanvas2.cellTiles[game.playerX - 1][game.playerY + 1] == 9
                        && (GameCanvas2.cellIds[game.playerX - 1][game.playerY + 1] & 7) == 3) {
                    game.playerY++;
                    game.playerX--;
                    game.flagsMask = game.flagsMask & ~7 | 3;
                } else if (GameCanvas2.cellTiles[game.playerX + 1][game.playerY + 1] == 9
                        && (GameCanvas2.cellIds[game.playerX + 1][game.playerY + 1] & 7) == 3) {
                    game.playerY++;
                    game.playerX++;
                    game.flagsMask = game.flagsMask & ~7 | 3;
                } else {
                    game.flagsMask = game.flagsMask & ~7;
                }
            }
            game.stepOffset = GameCanvas2.cellTimers[game.playerX][game.playerY];
        } else if (game.direction != 0 && (game.stepOffset > 0 || game.direction == 5) || game.levelExiting
                || (game.flagsMask & 0x70) != 0 || game.heldItemTile != -1) {
            if (game.levelExiting && game.stepOffset <= 0) {
                if (game.exitAlternate) {
                    game.direction = game.exitDir;
                } else {
                    game.direction = game.fallDir;
                }
                game.flagsMask = game.flagsMask & ~7 | game.direction;
                game.playerX += -GameCanvas2.dirOffsets[game.direction];
                game.playerY += -GameCanvas2.dirOffsets[game.direction + 8];
                aligned = game.isInsideMap();
                game.stepOffset = 12;
                if (GameCanvas2.animations[0].animationId != 4) {
                    setHeroAnimation(game, 4 + game.direction - 1);
                }
            }
            if ((game.flagsMask & 0x70) <= 32 || (game.flagsMask & 0x800) != 0) {
                game.stepOffset -= 4;
                if (game.stepOffset <= 0) {
                    game.flagsMask &= ~0x1070;
                    game.stepOffset = 0;
                }
            }
        } else {
            game.direction = game.requestedMove;
            boolean moved = false;
            if (game.pushTimer > 0) {
                game.direction = 2;
                game.pushTimer--;
                if (game.pushTimer == 0) {
                    game.pushBlock(game.playerX - 1, game.playerY);
                    game.requestedMove = 0;
                    GameCanvas2.pressedKeys = 0;
                }
            } else if (aligned) {
                GameCanvas2.wakeNeighbors(game.playerX, game.playerY);
            }
            switch (game.direction) {
                case 0: {
                    game.flagsMask &= ~8;
                    boolean turn = false;
                    switch (GameCanvas2.animations[0].animationId) {
                        case 0:
                        case 2:
                        case 10:
                        case 11:
                        case 12:
                        case 34:
                        case 35:
                        case 40:
                        case 48:
                            break;
                        default:
                            if ((game.flagsMask & 0x4000) == 0) {
                                turn = true;
                            }
                            break;
                    }
                    if (turn) {
                        int anim = (game.flagsMask & 7) - 1;
                        if (anim < 0) {
                            anim = 0;
                        }
                        setHeroAnimation(game, anim);
                    }
                    if (game.activeOverlay == null) {
                        game.touchRange = 4;
                    } else {
                        game.touchRange = 0;
                    }
                    if (game.stepOffset > 0) {
                        game.stepOffset -= 4;
                    }
                    break;
                }
                case 3:
                    game.flagsMask &= ~8;
                case 1:
                case 2:
                case 4:
                    if (GameCanvas2.animations[0].animationId != 40 && GameCanvas2.animations[0].animationId != 48) {
                        if ((game.flagsMask & 0x1000) == 0) {
                            moved = GameCanvas2.tryMove(game, -GameCanvas2.dirOffsets[game.direction],
                                    -GameCanvas2.dirOffsets[game.direction + 8], false);
                            aligned = game.isInsideMap();
                            if (moved) {
                                game.airTimer = 40;
                                game.airborne = false;
                                int anim = game.direction - 1;
                                if (anim < 0) {
                                    anim = 0;
                                }
                                if ((game.flagsMask & 8) != 0) {
                                    if (game.direction == 2) {
                                        setHeroAnimation(game, 8);
                                    } else {
                                        setHeroAnimation(game, 9);
                                    }
                                } else {
                                    setHeroAnimation(game, 4 + anim);
                                }
                            }
                        } else {
                            game.flagsMask = game.flagsMask & ~7 | game.direction;
                            game.stepOffset = 12;
                            int anim = game.direction - 1;
                            if (anim < 0) {
                                anim = 0;
                            }
                            setHeroAnimation(game, anim);
                        }
                    }
                    break;
                case 5: {
                    game.stepOffset = 0;
                    int facing = game.flagsMask & 7;
                    if (game.isInsideMap()) {
                        setHeroAnimation(game, 13 + facing - 1);
                    }
                    break;
                }
                case 6: {
                    int side = (game.flagsMask & 7) == 2 ? 1 : -1;
                    if (aligned && GameCanvas2.cellTiles[game.playerX + side][game.playerY] < 0) {
                        setHeroAnimation(game, side == -1 ? 22 : 20);
                        GameCanvas2.cellTiles[game.playerX + side][game.playerY] = 32;
                        GameCanvas2.cellTimers[game.playerX + side][game.playerY] = 12;
                        GameCanvas2.cellIds[game.playerX + side][game.playerY] = 4 | (side > 0 ? 1 : 0);
                        GameCanvas2.cellAges[game.playerX + side][game.playerY] = 20;
                        game.stepOffset = 48;
                        game.requestedMove = 0;
                        // The lift pulls the object two or three cells away in to the hook.
                        game.liftX = game.playerX + (GameCanvas2.cellTiles[game.playerX + 2 * side][game.playerY] < 0 ? 3 : 2) * side;
                        game.liftY = game.playerY;
                        game.liftSteps = game.playerX - game.liftX;
                        game.liftSavedId = GameCanvas2.cellIds[game.liftX][game.liftY];
                        game.liftCellId = game.liftSavedId & ~7 | (side > 0 ? 4 : 2);
                    }
                    break;
                }
                default:
                    break;
            }
            if (aligned) {
                byte above = GameCanvas2.cellTiles[game.playerX][game.playerY - 1];
                if (!moved && game.direction != 5 && game.stepOffset <= 0
                        && (above == 0 || above == 9 || above == 8 || above == 48)
                        && (GameCanvas2.cellTypes[game.playerX][game.playerY] & 0xff) != 35) {
                    int modifier = 0;
                    if (GameCanvas2.waterCells != null) {
                        modifier = GameCanvas2.extractInt(GameCanvas2.waterCells[game.playerX][game.playerY], (byte) 0, (byte) 3, (byte) 4);
                    }
                    if (!game.waterFlowEnabled || modifier == 0 && modifier != 3) {
                        if ((game.flagsMask & 8) == 0 && GameCanvas2.animations[0].animationId != 11
                                && GameCanvas2.animations[0].animationId != 10 && GameCanvas2.animations[0].animationId != 12) {
                            setHeroAnimation(game, 11);
                        }
                        game.airborne = true;
                        if (game.airTimer <= 0) {
                            game.airTimer = 40;
                            game.invulnerableTime = 0L;
                            tryAttack(game, GameCanvas2.saveData[8], 32, 0);
                            return;
                        }
                    }
                }
            }
            if (moved) {
                game.idleWarned = false;
            } else if (aligned && (GameCanvas2.globalTick & 0x1f) == 0) {
                boolean canMove = GameCanvas2.cellTiles[game.playerX][game.playerY - 1] == 0;
                int dir = 1;
                while (!canMove && dir <= 4) {
                    canMove |= GameCanvas2.tryMove(game, GameCanvas2.dirOffsets[dir], GameCanvas2.dirOffsets[dir + 8], true);
                    dir++;
                }
                if (!canMove) {
                    if (game.idleWarned) {
                        setHeroAnimation(game, 19);
                    } else {
                        game.idleWarned = true;
                    }
                }
            }
        }
        if (game.cutsceneTicks == 0) {
            GameCanvas2.coolDownSavePoint(game);
            if (game.heroHidden) {
                game.savePointCooldown = 8;
                if (GameCanvas2.countDownHidden(game)) {
                    game.addEffect(game.savePointX, game.savePointY, 5);
                    game.heroHidden = false;
                }
            } else if (game.activeOverlay == null) {
                if (GameCanvas2.scrollLocked && game.direction != 0) {
                    GameCanvas2.scrollLocked = false;
                    game.blinkTimer = 0;
                }
                if (!GameCanvas2.scrollLocked) {
                    GameCanvas2.updateScroll(game);
                }
            } else {
                game.cameraX = game.actorViewX + game.actorShiftX;
                game.cameraY = game.actorViewY + game.actorShiftY;
                if (game.cameraY < 0) {
                    game.cameraY = 0;
                }
                if (game.cameraX < 0) {
                    game.cameraX = 0;
                }
            }
        }
        if (game.direction != 0 && aligned) {
            game.onSolidGround = GameCanvas2.cellTiles[game.playerX][game.playerY + 1] >= 0;
        }
        updateHeroAnimation(game);
        // Once the hero is more than 5 cells outside the map, the level ends. A normal exit below
        // minTypeOneNodeId goes to screen 20 and records the gems. Otherwise it goes to screen 35.
        if (game.levelExiting && (game.playerX < -5 || game.playerX > game.mapWidth + 5 || game.playerY < -5
                || game.playerY > game.mapHeight + 5)) {
            releaseBuffers(game);
            if (!game.exitAlternate && game.levelIndex < game.minTypeOneNodeId) {
                GameCanvas2.screenState = 20;
                game.stepIndex = 0;
                game.advanceLevel();
                pickNextLevel(game);
                GameCanvas2.addStat(6, game.gemCount);
                game.storeProgress();
            } else {
                game.stepIndex = 0;
                game.loadTotal = 12;
                GameCanvas2.screenState = 35;
            }
            game.resetTimers();
        }
    }

    private static byte extendRopeEnd(GameCanvas2 game, int col, int step, int limit, int row) {
        int next = col + step;
        if ((col > 0 && limit == 0 || col < limit && limit > 0)
                && (GameCanvas2.cellTiles[next][row] < 0 || GameCanvas2.cellTiles[next][row] == 31 || cacheTypeFor(next, row) >= 0)) {
            do {
                col = next;
                next += step;
            } while ((col > 0 && limit == 0 || col < limit && limit > 0)
                    && (GameCanvas2.cellTiles[next][row] < 0 || cacheTypeFor(next, row) >= 0
                    || GameCanvas2.cellTiles[next][row] == 31));
        }
        return (byte) col;
    }

    private static boolean isRopeEnd(int x, int y) {
        if (GameCanvas2.ropeSpans == null) {
            return false;
        }
        for (int n = 0; n < GameCanvas2.ropeSpans.length; n += 3) {
            if (GameCanvas2.ropeSpans[n + 2] == y
                    && (GameCanvas2.ropeSpans[n + 0] - 1 == x || GameCanvas2.ropeSpans[n + 1] + 1 == x)) {
                return true;
            }
        }
        return false;
    }

    private static void updateRopes(GameCanvas2 game) {
        int lastCol = game.mapWidth - 1;
        for (int n = 0; n < GameCanvas2.ropeSpans.length; n += 3) {
            byte row;
            if ((row = GameCanvas2.ropeSpans[n + 2]) > 0) {
                byte endCol = GameCanvas2.ropeSpans[n + 1];
                byte startCol = GameCanvas2.ropeSpans[n + 0];
                byte newStart = extendRopeEnd(game, startCol, -1, 0, row);
                GameCanvas2.ropeSpans[n + 0] = newStart;
                byte newEnd = extendRopeEnd(game, endCol, 1, lastCol, row);
                GameCanvas2.ropeSpans[n + 1] = newEnd;
                for (int col = newStart; col <= newEnd; col++) {
                    convertRopeCell(game, col, row);
                }
            }
        }
    }

    private static boolean convertRopeCell(GameCanvas2 game, int x, int y) {
        int cacheType = cacheTypeFor(x, y);
        int extraBits = 0;
        if (cacheType >= 0) {
            if (cacheType == 37 && GameCanvas2.cellTiles[x][y] == 43) {
                extraBits = 268435456;
            }
            GameCanvas2.wakeNeighbors(x, y);
            GameCanvas2.cellTiles[x][y] = 9;
            GameCanvas2.cellIds[x][y] = GameCanvas2.cellIds[x][y] & 0xf03fffff | cacheType << 22 | extraBits;
            game.addEffect(x, y, 1);
        }
        final int animIndex = (game.flagsMask & 0x4000) == 0 ? 0 : 3;
        final AnimatedSprite anim = GameCanvas2.animations[animIndex];
        if (game.isHeroAt(x, y) && game.ropeHoldTurns <= 0 && anim.animationId != 40 && anim.animationId != 48
                && anim.animationId != 47) {
            tryAttack(game, 0, 16, 0);
        }
        if (cacheType >= 0) {
            return true;
        }
        return false;
    }

    public static final int cacheTypeFor(int x, int y) {
        if (GameCanvas2.cellTiles[x][y] < 0) {
            return -1;
        }
        switch (GameCanvas2.cellTiles[x][y]) {
            case 1:
                return 34;
            case 19:
            case 43:
                return 37;
            case 45:
                return 35;
            case 46:
                return 36;
            case 49:
                return 39;
            default:
                return -1;
        }
    }

    public static final void drawResults(GameCanvas2 game) {
        final int stage = game.creditsPhase;
        final SpriteSheet font = GameCanvas2.sprites[41];
        final Graphics g = game.screenGraphics;
        g.setColor(2496263);
        g.fillRect(0, 0, 128, 160);
        coinsRow: {
            gemsRow: {
                damageRow: {
                    switch (stage) {
                        case 0:
                            font.drawString(g, GameCanvas2.labels[GameCanvas2.levelNameLabels[game.worldIndex][game.levelIndex]], 64, 10, 17);
                            GameCanvas2.sprites[41].drawString(game.screenGraphics, GameCanvas2.labels[game.creditsPhase == 5 ? 98 : 53], 0, 156, 36);
                            return;
                        case 1:
                            break coinsRow;
                        case 2:
                            break gemsRow;
                        case 3:
                            break damageRow;
                        case 4:
                            break;
                        case 5:
                            if (game.deathCount == 0) {
                                g.drawImage(GameCanvas2.tileImages[28][0], 80, 137, 0);
                                if ((game.earnedBonuses & 0x20) == 0) {
                                    g.drawImage(GameCanvas2.tileImages[5][0], 110, 120, 0);
                                    if (stage == 5) {
                                        SpriteSheet sparkle = GameCanvas2.sprites[9];
                                        int frames = sparkle.frameCount(0);
                                        if (GameCanvas2.globalTick < frames * 2) {
                                            sparkle.drawFrame(g, 0, GameCanvas2.globalTick / 2, 110, 120, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            GameCanvas2.sprites[41].drawString(game.screenGraphics, GameCanvas2.labels[game.creditsPhase == 5 ? 98 : 53], 0, 156, 36);
                            return;
                    }
                    // mistakes row
                    int slide;
                    if (stage != 4 || (slide = -100 + GameCanvas2.globalTick * 10) > 0) {
                        slide = 0;
                    }
                    GameCanvas2.animations[0].frameSet.drawFrame(g, 12, 0, 5 + slide, 125, 0, 0, 0);
                    GameCanvas2.labelX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                            - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[44], 0) / 2;
                    font.drawString(g, GameCanvas2.labels[44], GameCanvas2.labelX, 122, 0);
                    GameCanvas2.valueText = String.valueOf(game.deathCount);
                    GameCanvas2.valueX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                            - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.valueText, 0) / 2;
                    font.drawString(g, GameCanvas2.valueText, GameCanvas2.valueX, 132, 4);
                    if (game.killCount == 0) {
                        g.drawImage(GameCanvas2.tileImages[28][0], 80, 107, 0);
                        if ((game.earnedBonuses & 0x10) == 0) {
                            g.drawImage(GameCanvas2.tileImages[5][0], 110, 90, 0);
                            if (stage == 4) {
                                SpriteSheet sparkle = GameCanvas2.sprites[9];
                                int frames = sparkle.frameCount(0);
                                if (GameCanvas2.globalTick < frames * 2) {
                                    sparkle.drawFrame(g, 0, GameCanvas2.globalTick >> 1, 110, 90, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                // damage row
                int slide;
                if (stage != 3 || (slide = -100 + GameCanvas2.globalTick * 10) > 0) {
                    slide = 0;
                }
                GameCanvas2.animations[0].frameSet.drawFrame(g, 10, 0, 5 + slide - 2, 95, 0, 0, 0);
                GameCanvas2.labelX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                        - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[43], 0) / 2;
                font.drawString(g, GameCanvas2.labels[43], GameCanvas2.labelX, 92, 0);
                GameCanvas2.valueText = String.valueOf(game.killCount);
                GameCanvas2.valueX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                        - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.valueText, 0) / 2;
                font.drawString(g, GameCanvas2.valueText, GameCanvas2.valueX, 102, 4);
                if (game.gemCount == game.gemsTotal) {
                    g.drawImage(GameCanvas2.tileImages[28][0], 80, 77, 0);
                    if ((game.earnedBonuses & 8) == 0) {
                        g.drawImage(GameCanvas2.tileImages[5][0], 110, 60, 0);
                        if (stage == 3) {
                            SpriteSheet sparkle = GameCanvas2.sprites[9];
                            int frames = sparkle.frameCount(0);
                            if (GameCanvas2.globalTick < frames * 2) {
                                sparkle.drawFrame(g, 0, GameCanvas2.globalTick >> 1, 110, 60, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            // gems row
            int slide;
            if (stage != 2 || (slide = -100 + GameCanvas2.globalTick * 10) > 0) {
                slide = 0;
            }
            g.drawImage(GameCanvas2.tileImages[3][0], 5 + slide, 65, 0);
            font.drawString(g, GameCanvas2.labels[109], 30 + slide, 62, 0);
            GameCanvas2.valueText = new StringBuffer().append(game.gemCount).append("/").append(game.gemsTotal).toString();
            GameCanvas2.valueX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                    - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.valueText, 0) / 2;
            font.drawString(g, GameCanvas2.valueText, GameCanvas2.valueX, 72, 4);
            if (game.coinCount == game.coinsTotal) {
                g.drawImage(GameCanvas2.tileImages[28][0], 80, 47, 0);
                if ((game.earnedBonuses & 4) == 0) {
                    g.drawImage(GameCanvas2.tileImages[5][0], 110, 30, 0);
                    if (stage == 2) {
                        SpriteSheet sparkle = GameCanvas2.sprites[9];
                        int frames = sparkle.frameCount(0);
                        if (GameCanvas2.globalTick < frames >> 1) {
                            sparkle.drawFrame(g, 0, GameCanvas2.globalTick * 2, 110, 30, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // coins row
        int slide;
        if (stage != 1 || (slide = -100 + GameCanvas2.globalTick * 10) > 0) {
            slide = 0;
        }
        GameCanvas2.sprites[GameCanvas2.getSpriteId(2)].draw(g, 0, 5 + slide, 35, 0, 0, 0);
        font.drawString(g, GameCanvas2.labels[109], 30 + slide, 32, 0);
        int shown;
        if (stage != 1 || (shown = GameCanvas2.globalTick >> 1) > game.coinCount) {
            shown = game.coinCount;
        }
        GameCanvas2.valueText = new StringBuffer().append(shown).append("/").append(game.coinsTotal).toString();
        GameCanvas2.valueX = 30 + slide + GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.labels[109], 0) / 2
                - GameCanvas2.measureLabel(GameCanvas2.sprites[41], GameCanvas2.valueText, 0) / 2;
        font.drawString(g, GameCanvas2.valueText, GameCanvas2.valueX, 42, 4);
        font.drawString(g, GameCanvas2.labels[GameCanvas2.levelNameLabels[game.worldIndex][game.levelIndex]], 64, 10, 17);
        GameCanvas2.sprites[41].drawString(game.screenGraphics, GameCanvas2.labels[game.creditsPhase == 5 ? 98 : 53], 0, 156, 36);
    }

    public static final void resultStep(GameCanvas2 game, int step) {
        switch (step) {
            case 0: // set initial values
                GameCanvas2.totalScore = 0;
                GameCanvas2.totalGems = 0;
                GameCanvas2.unlockFlags = 0;
                game.earnedBonuses = game.getFlags(game.worldIndex, game.levelIndex);
                game.newBonuses = 0;
                return;
            case 1:
                GameCanvas2.totalScore = GameCanvas2.readShort(GameCanvas2.saveData, 4);
                GameCanvas2.totalScore += game.coinCount;
                return;
            case 2:
                GameCanvas2.saveData[4] = (byte) (GameCanvas2.totalScore & 0xff);
                GameCanvas2.saveData[5] = (byte) (GameCanvas2.totalScore >> 8 & 0xff);
                return;
            case 3:
                GameCanvas2.totalGems = GameCanvas2.readShort(GameCanvas2.saveData, 6);
                GameCanvas2.totalGems += game.gemCount;
                return;
            case 4:
                GameCanvas2.saveData[6] = (byte) (GameCanvas2.totalGems & 0xff);
                GameCanvas2.saveData[7] = (byte) (GameCanvas2.totalGems >> 8 & 0xff);
                return;
            case 5:
                GameCanvas2.unlockFlags = GameCanvas2.saveData[2];
                game.unlockedArea = 0;
                if ((GameCanvas2.unlockFlags & 8) == 0 && GameCanvas2.totalGems >= LevelTable.unlockCosts[1]) {
                    game.unlockedArea = 1;
                    return;
                }
                if ((GameCanvas2.unlockFlags & 0x10) == 0 && GameCanvas2.totalGems >= LevelTable.unlockCosts[2]) {
                    game.unlockedArea = 2;
                    return;
                }
                break;
            case 6:
                try {
                    GameCanvas2.tileImages[28] = GameCanvas2.loadImages("/ui.f", 4);
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 7:
                game.addFlags(game.worldIndex, game.levelIndex, (byte) 2);
                game.upgradeLevel = 0;
                return;
            case 8: {
                int from;
                int to;
                for (to = from = (GameCanvas2.unlockFlags & 0xe0) >> 5; to < 4 && GameCanvas2.totalScore >= LevelTable.prices[to]; to++) {
                }
                if (from < to) {
                    GameCanvas2.saveData[2] &= ~0xe0;
                    GameCanvas2.saveData[2] |= to << 5 & 0xe0;
                    game.saveRecordStore();
                    game.upgradeLevel = to;
                }
            }
            // fall through
            case 9:
                game.advanceLevel();
                return;
            case 10:
                game.resetTimers();
                System.gc();
                return;
            case 11:
                if (game.livesLeft < 99 && game.coinCount == game.coinsTotal && (game.earnedBonuses & 4) == 0) {
                    game.addFlags(game.worldIndex, game.levelIndex, (byte) 4);
                    game.newBonuses |= 4;
                    game.livesLeft++;
                }
                if (game.livesLeft < 99 && game.gemCount == game.gemsTotal && (game.earnedBonuses & 8) == 0) {
                    game.addFlags(game.worldIndex, game.levelIndex, (byte) 8);
                    game.newBonuses |= 8;
                    game.livesLeft++;
                }
                if (game.livesLeft < 99 && game.killCount == 0 && (game.earnedBonuses & 0x10) == 0) {
                    game.addFlags(game.worldIndex, game.levelIndex, (byte) 16);
                    game.newBonuses |= 0x10;
                    game.livesLeft++;
                }
                if (game.livesLeft < 99 && game.deathCount == 0 && (game.earnedBonuses & 0x20) == 0) {
                    game.addFlags(game.worldIndex, game.levelIndex, (byte) 32);
                    game.newBonuses |= 0x20;
                    game.livesLeft++;
                }
                game.writeHeader();
                game.storeProgress();
                game.resultsPending = false;
                game.levelTablePending = true;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the results screen to the next stage after its wait, or at once when confirmed is
     * set. Stage 1 waits 2 frames per coin and at least 40 frames.
     */
    public static final void updateResults(GameCanvas2 game) {
        switch (game.creditsPhase) {
            case 0:
                if (GameCanvas2.globalTick <= 40 && !game.confirmed) {
                    break;
                }
                game.creditsPhase++;
                game.resetTimers();
                return;
            case 1:
                if (GameCanvas2.globalTick > game.coinCount << 1 && GameCanvas2.globalTick > 40 || game.confirmed) {
                    game.creditsPhase++;
                    game.resetTimers();
                    return;
                }
                break;
            case 2:
                if (GameCanvas2.globalTick <= 40 && !game.confirmed) {
                    break;
                }
                game.creditsPhase++;
                game.resetTimers();
                return;
            case 3:
                if (GameCanvas2.globalTick <= 10 && !game.confirmed) {
                    break;
                }
                game.creditsPhase++;
                game.resetTimers();
                return;
            case 4:
                if (GameCanvas2.globalTick <= 10 && !game.confirmed) {
                    break;
                }
                game.creditsPhase++;
                game.resetTimers();
                game.confirmed = false;
                break;
            default:
                break;
        }
    }

    private static void updateHeroAnimation(GameCanvas2 game) {
        final int animIndex = (game.flagsMask & 0x4000) == 0 ? 0 : 3;
        final AnimatedSprite anim = GameCanvas2.animations[animIndex];
        int next = -1;
        boolean advance = true;
        boolean idle = false;
        boolean finished;
        if (finished = anim.isLastFrame()) {
            game.flagsMask &= ~0x2000;
        }
        // The big sprite (index 3) returns to idle when it finishes and clears 0x4000, 0x800 and
        // the hit bits; as after the hurt animation 10, the hero is invulnerable for 32 ticks.
        if (animIndex == 3) {
            if (finished) {
                game.flagsMask &= ~0x4870;
                game.invulnerableTime = 32L;
                next = game.idleAnimation();
            }
        } else {
            switch (anim.animationId) {
                case 0:
                    idle = true;
                    next = 0;
                    break;
                case 1:
                case 3:
                    if (finished) {
                        next = (game.flagsMask & 7) - 1;
                    }
                    idle = true;
                    break;
                case 2:
                    idle = true;
                    next = 2;
                    break;
                case 4:
                case 6:
                    if (game.onSolidGround) {
                        next = anim.animationId;
                    }
                    break;
                case 5:
                    if (!game.onSolidGround) {
                        next = 24;
                    }
                    break;
                case 7:
                    if (!game.onSolidGround) {
                        next = 25;
                    }
                    break;
                case 8:
                    if (!game.onSolidGround) {
                        next = 26;
                    }
                    break;
                case 9:
                    if (!game.onSolidGround) {
                        next = 27;
                    }
                    break;
                case 10:
                    // Its end also clears the hit bits of a hit without knock-back (48 or 64),
                    // which no step clears.
                    if (finished) {
                        game.flagsMask &= ~0x870;
                        next = game.idleAnimation();
                        break;
                    }
                    game.invulnerableTime = 32L;
                    break;
                case 11:
                    if (GameCanvas2.cellTiles[game.playerX][game.playerY - 1] == -1) {
                        next = (game.flagsMask & 7) - 1;
                        break;
                    }
                    if (finished && GameCanvas2.cellTiles[game.playerX][game.playerY - 1] != -1) {
                        game.invulnerableTime = 0L;
                        tryAttack(game, GameCanvas2.saveData[8], 32, 0);
                    }
                    break;
                case 12:
                    if (game.sinkDepth < 80) {
                        game.sinkDepth += 8;
                    }
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 28:
                case 29:
                    if (finished) {
                        GameCanvas2.pressedKeys = 0;
                        game.direction = 0;
                        game.stepOffset = 0;
                        next = (game.flagsMask & 7) - 1;
                        break;
                    }
                    if ((game.flagsMask & 0x2000) == 0 && anim.frameIndex == 2 && anim.frameTick == 0) {
                        int targetX = game.playerX - GameCanvas2.dirOffsets[game.flagsMask & 7];
                        int targetY = game.playerY - GameCanvas2.dirOffsets[(game.flagsMask & 7) + 8];
                        if (GameCanvas2.saveData[9] >= 8 && anim.frameIndex == 2 && anim.frameTick == 0) {
                            game.addEffect(targetX, targetY, -1);
                        }
                        if (anim.frameIndex == 2 && anim.frameTick == 0 && GameCanvas2.cellTiles[targetX][targetY] != -1) {
                            GameCanvas2.vibrate(200);
                        }
                        interactWithCell(game, targetX, targetY);
                        game.requestedMove = 0;
                        GameCanvas2.pressedKeys = 0;
                    }
                    break;
                case 17:
                case 18:
                    if (finished) {
                        next = (game.flagsMask & 7) - 1;
                        game.stepOffset = 0;
                        break;
                    }
                    if (anim.frameIndex > 0 && game.heldItemTile != -1) {
                        int doorX = (game.flagsMask & 7) == 2 ? game.playerX + 1 : game.playerX - 1;
                        int count = GameCanvas2.cellTypes[doorX][game.playerY] >> 8;
                        int type = GameCanvas2.cellTypes[doorX][game.playerY] & 0xff;
                        int opened = count | 0x100;
                        if (type == 9) {
                            game.redKeys--;
                        } else {
                            game.greenKeys--;
                        }
                        GameCanvas2.cellTypes[doorX][game.playerY] = opened << 8 | type;
                        game.openDoor(opened & 0xff);
                        game.heldItemCount = -1;
                        game.heldItemTile = -1;
                    }
                    break;
                case 19:
                    if (finished) {
                        advance = false;
                        game.endDizzy();
                    }
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 30:
                case 31:
                case 32:
                case 33:
                    if (finished) {
                        advance = false;
                        GameCanvas2.pressedKeys = 0;
                    }
                    break;
                case 24:
                    if (game.onSolidGround) {
                        next = 5;
                    }
                    break;
                case 25:
                    if (game.onSolidGround) {
                        next = 7;
                    }
                    break;
                case 26:
                    if (game.onSolidGround) {
                        next = 8;
                    }
                    break;
                case 27:
                    if (game.onSolidGround) {
                        next = 9;
                    }
                    break;
                case 34:
                    idle = true;
                    next = 34;
                    break;
                case 35:
                    idle = true;
                    next = 35;
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                    if (finished) {
                        next = 4 + (game.flagsMask & 7) - 1;
                    }
                    break;
                case 40:
                case 48:
                    game.stepOffset = 0;
                    game.direction = 0;
                    game.requestedMove = 0;
                    if (anim.frameTick == 0) {
                        if (anim.frameIndex == (anim.animationId == 40 ? 12 : 6)) {
                            game.playSound(4);
                        }
                        if (anim.frameIndex == (anim.animationId == 40 ? 13 : 6)) {
                            GameCanvas2.takeChestItem(game);
                        }
                    }
                    if (anim.isLastFrame()) {
                        game.eventTime = System.currentTimeMillis();
                        next = (game.flagsMask & 7) - 1;
                        game.heldItemCount = -1;
                        game.heldItemFrame = -1;
                        game.heldItemTile = -1;
                    }
                    break;
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    if (finished) {
                        next = (game.flagsMask & 7) - 1;
                        game.requestedMove = 0;
                        game.direction = 0;
                        game.stepOffset = 0;
                        GameCanvas2.pressedKeys = 0;
                    }
                    break;
                case 47:
                    game.stepOffset = 0;
                    game.direction = 0;
                    game.requestedMove = 0;
                    if ((GameCanvas2.globalTick & 1) == 0) {
                        int effectX = game.playerX - 2 + GameCanvas2.globalTick % 5;
                        int effectY = game.playerY - 2 + GameCanvas2.globalTick % 3;
                        if (effectX == game.playerX && (effectY == game.playerY || effectY == game.playerY - 1)) {
                            effectX += (GameCanvas2.globalTick >> 1 & 1) == 0 ? 1 : -1;
                        }
                        game.addEffect(effectX, effectY, GameCanvas2.globalTick * 3 % 5);
                    }
                    if (finished) {
                        next = (game.flagsMask & 7) - 1;
                        game.heldItemCount = -1;
                        game.heldItemFrame = -1;
                        game.heldItemTile = -1;
                    }
                    break;
                default:
                    next = 36 + (game.flagsMask & 7) - 1;
                    break;
            }
        }
        if (idle) {
            game.blinkTimer--;
        } else {
            game.blinkTimer = 56;
        }
        if (next != -1) {
            setHeroAnimation(game, next);
        }
        if (advance) {
            anim.advanceFrame();
        }
        // keyHoldTimer counts down to 0 and stops there.
        int recover;
        if (game.keyHoldTimer > 0) {
            game.keyHoldTimer = recover = game.keyHoldTimer - 1;
        } else {
            recover = 0;
        }
        game.keyHoldTimer = recover;
    }

    private static void updateLift(GameCanvas2 game) {
        if (game.liftOffset <= 0) {
            int step = game.liftSteps > 0 ? 1 : -1;
            game.liftSteps -= step;
            if (game.liftSteps != 0) {
                if (GameCanvas2.cellTiles[game.liftX][game.liftY] == 48) {
                    final int shape = GameCanvas2.cellIds[game.liftX][game.liftY];
                    final int ropeY = game.liftY + ((shape & 8) == 0 ? -1 : 1);
                    if (GameCanvas2.cellTiles[game.liftX + step][ropeY] >= 0) {
                        for (int scan = game.playerX - step; GameCanvas2.cellTiles[scan][game.playerY] == 32; scan -= step) {
                            GameCanvas2.cellTiles[scan][game.playerY] = -1;
                        }
                        game.liftSteps = 0;
                        return;
                    }
                    GameCanvas2.cellTiles[game.liftX + step][ropeY] = GameCanvas2.cellTiles[game.liftX][ropeY];
                    GameCanvas2.cellTiles[game.liftX][ropeY] = -1;
                    GameCanvas2.cellIds[game.liftX + step][ropeY] = GameCanvas2.cellIds[game.liftX][ropeY];
                    GameCanvas2.cellTimers[game.liftX][ropeY] = game.liftOffset;
                }
                GameCanvas2.cellTiles[game.liftX + step][game.liftY] = GameCanvas2.cellTiles[game.liftX][game.liftY];
                GameCanvas2.cellTiles[game.liftX][game.liftY] = -1;
                game.liftX += step;
                GameCanvas2.cellIds[game.liftX][game.liftY] = game.liftCellId | 0x80000000;
                game.liftOffset = 12;
                GameCanvas2.cellTimers[game.liftX][game.liftY] = game.liftOffset;
            } else {
                if (GameCanvas2.cellTiles[game.liftX][game.liftY] == 48) {
                    final int shape = GameCanvas2.cellIds[game.liftX][game.liftY];
                    GameCanvas2.cellTimers[game.liftX][game.liftY + ((shape & 8) == 0 ? -1 : 1)] = 0;
                } else {
                    // restore current lift:
                    GameCanvas2.cellIds[game.liftX][game.liftY] = game.liftSavedId;
                }
                GameCanvas2.cellTimers[game.liftX][game.liftY] = 0;
                game.liftSavedId = -1;
            }
            GameCanvas2.wakeNeighbors(game.liftX - step, game.liftY);
            return;
        }
        game.liftOffset -= 4;
        GameCanvas2.cellTimers[game.liftX][game.liftY] = game.liftOffset;
        if ((game.liftSteps == 1 || game.liftSteps == -1) && game.liftOffset <= 4 && (game.flagsMask & 0x70) == 0) {
            setHeroAnimation(game, (game.flagsMask & 7) == 4 ? 23 : 21);
        }
    }

    /**
     * Runs one tick of scene 1 (world 0 level 5). The rock waits in the crater, its top rockLevel
     * pixels above the map's bottom, until the hero comes between the smoke columns (x 160 to
     * 224). Then the smoke plays animation 2 (drawUpperScene then draws the rock and the blinking
     * border), the ground shakes with falling ash, and the rock rises a pixel every other tick,
     * the smoke offset smokeOffset with it, until its top is 64 pixels below the map's top. The rock
     * crushes a hero whose cell it reaches.
     */
    public static final void updateRock(GameCanvas2 game) {
        final AnimatedSprite smoke = GameCanvas2.animations[2];
        if (smoke.animationId != 2) {
            if (game.playerX >= 10 && game.playerX <= 14) {
                smoke.setAnimation(2);
                game.screenShakeTimer = 30;
                game.playSound(7);
            }
            return;
        }
        int top = game.mapHeight * 16 - game.rockLevel;
        if (top > 64 && (GameCanvas2.globalTick & 1) == 0) {
            game.rockLevel++;
            game.smokeOffset++;
        }
        if (game.playerY * 16 > top) {
            tryAttack(game, GameCanvas2.saveData[8], 32, 0);
        }
    }

    /**
     * Runs one tick of the pillar boss (scene 4, world 0 level 8), in the states drawPillarScene draws.
     * It waits hidden (0) until the hero is inside the bounds the level set-up gives: columns
     * wakeZoneMinX to wakeZoneMaxX, rows wakeZoneMinY to wakeZoneMaxY. Then, while the marker
     * shows its pillar bossSlot, it pauses (6), rises (1), stands (2), throws (7, high in
     * bossPhase 10), stands (3) and sinks (4), and pauses again under the next pillar. A boulder
     * in the pit of its pillar (rows 8 to 12) while it is up (1 to 4, 7) burns away, takes a
     * heart and knocks it down (5, bossLift falls from 25 to -25). With no hearts left it flies
     * off (9) and is gone (8).
     */
    public static final void updatePillars(GameCanvas2 game) {
        int next = -1;
        game.bossTimer++;
        switch (game.bossState) {
            case 0:
                if (game.playerX >= game.wakeZoneMinX && game.playerX <= game.wakeZoneMaxX
                        && game.playerY >= game.wakeZoneMinY && game.playerY <= game.wakeZoneMaxY) {
                    next = 6;
                }
                break;
            case 1:
                next = game.bossTimer < 40 ? -1 : 2;
                break;
            case 2:
                next = game.bossTimer < 16 ? -1 : 7;
                break;
            case 3:
                next = game.bossTimer < 16 ? -1 : 4;
                break;
            case 4:
                next = game.bossTimer < 10 ? -1 : 6;
                break;
            case 5:
                game.bossLift -= 2;
                if (game.bossLift <= -25) {
                    next = game.heartCount > 0 ? 6 : 9;
                }
                break;
            case 6:
                next = game.bossTimer < 24 ? -1 : 1;
                break;
            case 7:
                game.bossPhase = game.bossTimer < 24 ? 0 : 10;
                next = game.bossTimer < 48 ? -1 : 3;
                break;
            case 9:
                next = game.bossTimer < 12 ? -1 : 8;
                break;
            default:
                break;
        }
        final int column = game.bossColumn();
        for (int col = column; col < column + 2; col++) {
            for (int row = 8; row < 13; row++) {
                if (GameCanvas2.cellTiles[col][row] == 0 && next == -1
                        && (game.bossState > 0 && game.bossState < 5 || game.bossState == 7)) {
                    game.heartCount--;
                    game.bossLift = 25;
                    next = 5;
                    game.playSound(10);
                    GameCanvas2.cellTiles[col][row] = 30;
                    GameCanvas2.cellAges[col][row] = 16;
                    GameCanvas2.cellIds[col][row] = 4;
                }
            }
        }
        if (next == 6) {
            game.bossSlot = (game.bossSlot + 1) % 3;
        } else if (next == 9) {
            game.bossImpact();
        }
        if (next != -1) {
            game.bossState = next;
            game.bossTimer = 0;
        }
        game.showMarker = game.bossState > 0 && game.bossState < 8;
    }

    public static final void updateBoss(GameCanvas2 game) {
        final AnimatedSprite boss = GameCanvas2.animations[5];
        if (game.bossState == 12) {
            if (game.bossTimer++ > 100) {
                game.bossState = 15;
                game.releaseCell(11, 11);
            }
            boss.advanceFrame();
            return;
        }
        if (game.bossState == -1) {
            // The fight begins when the hero reaches x pixel 240; 64 ticks later row 15 crumbles
            // (drawForegroundScene).
            if (game.playerX * 16 >= 240) {
                game.bossState = 10;
                game.crumbleTime = GameCanvas2.globalTick;
                boss.setAnimation(10);
                return;
            }
        } else if (game.bossState != 15 && game.bossState != -1) {
            int next = -1;
            int heroPx = game.playerX * 16 + 8;
            int heroPy = game.playerY * 16;
            int bossPx = game.bossX + 16;
            if (game.bossState == 13) {
                next = 13;
                if (heroPx > bossPx) {
                    game.bossAwake = true;
                }
            }
            // The boss takes a double step on frames divisible by its lives, so it speeds up as
            // lives drop. States 6 and 7 also double on frames where globalTick & 0xb is 0.
            int steps = game.heartCount <= 0 || GameCanvas2.globalTick % game.heartCount != 0 ? 1 : 2;
            if (game.bossState == 6 || game.bossState == 7) {
                steps = (GameCanvas2.globalTick & 0xb) == 0 ? 2 : steps;
            }
            if (!game.attacking && (game.bossState == 0 || game.bossState == 1)) {
                if (game.bossState == 0) {
                    game.attackOffset = 24;
                    game.attackOffset ^= 0xffffffff;
                    game.attackOffset++;
                } else {
                    game.attackOffset = 24;
                }
                if (heroPy < 336 && (heroPx == bossPx + game.attackOffset || GameCanvas2.globalTick % 76 == 0)) {
                    game.attacking = true;
                }
            }
            while (steps-- > 0) {
                switch (game.bossState) {
                    case 0:
                        if (heroPy >= 336 && bossPx > 240) {
                            if (heroPx < bossPx) {
                                next = 6;
                                game.bossState = 6;
                                break;
                            }
                            game.bossX--;
                            break;
                        }
                        if (game.attacking) {
                            next = 2;
                            game.bossState = 2;
                            break;
                        }
                        if (bossPx <= 240) {
                            next = 1;
                            game.bossState = 1;
                            break;
                        }
                        game.bossX--;
                        break;
                    case 1:
                        if (heroPy >= 336 && bossPx < 336) {
                            if (heroPx < bossPx) {
                                game.bossX++;
                                break;
                            }
                            next = 7;
                            game.bossState = 7;
                            break;
                        }
                        if (game.attacking) {
                            next = 3;
                            game.bossState = 3;
                            break;
                        }
                        if (bossPx >= 336) {
                            next = 0;
                            game.bossState = 0;
                            break;
                        }
                        game.bossX++;
                        break;
                    case 2:
                        if (boss.frameIndex == 5 && boss.frameTick == 0) {
                            game.screenShakeTimer = 30;
                        }
                        if (boss.isLastFrame()) {
                            next = 10;
                            game.bossState = 10;
                            game.attacking = false;
                            game.attackOffset = 0;
                        }
                        if (boss.frameIndex >= 7 && heroPy < 336 && heroPx == bossPx + game.attackOffset) {
                            tryAttack(game, 1, 48, 0);
                        }
                        break;
                    case 3:
                        if (boss.frameIndex == 5 && boss.frameTick == 0) {
                            game.screenShakeTimer = 30;
                        }
                        if (boss.isLastFrame()) {
                            next = 11;
                            game.bossState = 11;
                            game.attacking = false;
                            game.attackOffset = 0;
                        }
                        if (boss.frameIndex >= 7 && heroPy < 336 && heroPx == bossPx + game.attackOffset) {
                            tryAttack(game, 1, 48, 0);
                        }
                        break;
                    case 4:
                    case 5:
                        if (boss.isLastFrame()) {
                            game.bossState = next = game.bossState == 4 ? 0 : 1;
                        }
                        game.attacking = false;
                        game.attackOffset = 0;
                        break;
                    case 6:
                        if (heroPy >= 336) {
                            if (heroPx >= bossPx - 32) {
                                next = 8;
                                game.bossState = 8;
                                break;
                            }
                            game.bossX -= 2;
                            break;
                        }
                        if (bossPx >= 240) {
                            next = 0;
                            game.bossState = 0;
                        }
                        break;
                    case 7:
                        if (heroPy >= 336) {
                            if (heroPx <= bossPx + 32) {
                                next = 9;
                                game.bossState = 9;
                                break;
                            }
                            game.bossX += 2;
                            break;
                        }
                        if (bossPx <= 336) {
                            next = 1;
                            game.bossState = 1;
                        }
                        break;
                    case 8:
                        if (boss.isLastFrame()) {
                            next = 10;
                            game.bossState = 10;
                        }
                        if (boss.frameIndex >= 4 && heroPy >= 336 && heroPx >= bossPx - 32 && heroPx <= bossPx) {
                            tryAttack(game, 1, 48, 0);
                        }
                        break;
                    case 9:
                        if (boss.isLastFrame()) {
                            next = 11;
                            game.bossState = 11;
                        }
                        if (boss.frameIndex >= 4 && heroPy >= 336 && heroPx >= bossPx && heroPx <= bossPx + 32) {
                            tryAttack(game, 1, 48, 0);
                        }
                        break;
                    case 10:
                    case 11:
                        if (heroPx > bossPx && bossPx < 336) {
                            next = 1;
                            game.bossState = 1;
                        } else if (heroPx < bossPx && bossPx > 240) {
                            next = 0;
                            game.bossState = 0;
                        }
                        game.attacking = false;
                        game.attackOffset = 0;
                        break;
                    case 13:
                        if (boss.isLastFrame()) {
                            next = 0;
                            game.bossState = 0;
                            game.bossAwake = false;
                            break;
                        }
                        if (game.bossAwake) {
                            boss.advanceFrame();
                        }
                        break;
                    default:
                        break;
                }
                if (heroPy >= 336 && heroPx >= bossPx - 16 && heroPx <= bossPx - 16) {
                    tryAttack(game, 1, 48, GameCanvas2.directionOrder[game.flagsMask & 7]);
                }
            }
            if ((game.bossState == 8 || game.bossState == 9) && boss.frameIndex == 5) {
                game.bossImpact();
            }
            if (game.bossState != 6 && game.bossState != 7) {
                // cells under the boss collapse
                for (int row = 21; row < 23; row++) {
                    for (int col = bossPx / 16 - 1; col < bossPx / 16 - 2 + 4; col++) {
                        if (GameCanvas2.cellTiles[col][row] == 0) {
                            if ((GameCanvas2.cellIds[col][row] & 7) == 3 && game.bossState != 13) {
                                game.heartCount--;
                                switch (game.bossState) {
                                    case 0:
                                    case 2:
                                    case 4:
                                    case 8:
                                    case 10:
                                        next = 4;
                                        game.bossState = 4;
                                        break;
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        next = 5;
                                        game.bossState = 5;
                                        break;
                                    default:
                                        break;
                                }
                                game.playSound(10);
                            }
                            GameCanvas2.cellTiles[col][row] = -1;
                            GameCanvas2.cellTiles[col][row] = 30;
                            GameCanvas2.cellAges[col][row] = 16;
                            GameCanvas2.cellIds[col][row] = 4;
                        }
                    }
                }
            }
            if (game.heartCount <= 0) {
                game.bossState = 12;
                game.bossTimer = 0;
                next = 12;
            }
            if (next != -1) {
                boss.setAnimation(next);
                return;
            }
            boss.advanceFrame();
            return;
        }
    }

    /**
     * Last step of closing the promo screen (MenuScreen sub-state 6), after MenuScreen has dropped
     * its own data: frees the full-screen buffer its constructor made, with the title sheets that
     * loadMenuStep(1) loads again.
     */
    public static void closeMenu(GameCanvas2 game) {
        GameCanvas2.releaseImages();
    }
}
