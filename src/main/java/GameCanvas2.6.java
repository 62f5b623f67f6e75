import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas     implements Runnable     
{ 
 	    public final Thread gameThread;
 	 	public final SoundPlayer bitWriter;
 	 	
 	    public int width;
 	    public int height;
 	    public int timer;
 	    public int lives;
 	    public int currentLevel;
 	    public int cameraY2;
 	 	public int splitCount;
 	 	public byte maxTurns;
 	 	public int targetX2;
 	 	public int targetY2;
 	 	public int mode;
 	 	public byte activeUnit;
 	 	public int goalRow;
 	  	public static GloftDIRU midlet;
 	  	public static short counter;
 	  	public byte enemyType = 3;
 	  	// three 9-bit parts per cell
 	  	public static int[][] blockedCells;
 	    public boolean fogEnabled = false;
 	    public int animState = -1;
 	    public int pendingMove = -1;
 	    // indexed by slot number - 1 (slots are numbered 1..15)
 	    public static long[] slotFlags = new long[15];
 	    // indexed by unit number 0..14
 	   public static long[] unitBits = new long[15];
 	   public Actor activeOverlay = null;
 	   public static Actor[] actors = null;
 	   public static Image[][] tileImages2;  
 	   public static byte[][] cellTiles;
 	   public static byte[][] cellAges;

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
 		   int oldValue = extractInt(blockedCells[x][y], part, shift, width);
 		   byte offset = (byte)(part * 9 + shift);
 		   // XOR with the old field's own bits clears exactly that field, so the OR below lands on
 		   // zeros. If value has bits above width, they spill into the next field; callers keep
 		   // value within width.
 		   blockedCells[x][y] ^= oldValue << offset;
 		   blockedCells[x][y] |= value << offset;
 		   // Marks this cell and the one below it with age 16, so y + 1 must also be in range of
 		   // cellAges.
 		   cellAges[x][y] = 16;
 		   cellAges[x][y + 1] = 16;
 	   }
 	   private static int readSlotBits(final int slot, final byte off, final byte sz) {
 	        // Slots are numbered 1..15, so slot 0 would index -1 and throw.
 	        return (int)(GameCanvas2.slotFlags[slot - 1] >>> off & ~(-1L << sz));
 	    }

 	    public final void writeTileBits(final int slot, final byte val, final byte off, final byte sz) {
 	        final long _oldVal = (long)readSlotBits(slot, off, sz);
 	        final long _newVal = (long)val;
 	        // Clears the field by XOR with its current content, then ORs in the new value. The new
 	        // value is not masked, so val must fit in sz bits, and a negative byte would set every
 	        // higher bit.
 	        GameCanvas2.slotFlags[slot - 1] ^= _oldVal << off;
 	        GameCanvas2.slotFlags[slot - 1] |= _newVal << off;
 	    }
 	   public static int readUnitBits(byte slot, byte shift, byte width) {
	     	 // The mask ~(-1L << width) keeps the low width bits. Example: width 7 gives 0x7F, so
	     	 // positions and amounts stay in 0..127.
	     	 int val = (int)(unitBits[slot] >>> shift & ~(-1L << width));
	 		
	 		return val;
	 	}
	    private void writeUnitBits(final byte slot, byte value, final byte bitOffset, final byte bitWidth) {
	       
	    	final long fieldVal =  readUnitBits(slot, bitOffset, bitWidth);
	        GameCanvas2.unitBits[slot] ^= fieldVal << bitOffset;
	        // value is a byte that is widened to int before the shift, so a negative value sets
	        // bits above the field. Offsets of 32 or more wrap in int shift arithmetic rather than
	        // reaching the upper half of the long.
	        GameCanvas2.unitBits[slot] |= value << bitOffset;
	      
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
 	    * Runs once per frame, and does nothing while fogEnabled is false. enemyType acts as the
 	    * phase: 1 moves on to 2, 2 updates each slot, 4 removes finished units and goes back to 2,
 	    * and 5 runs executeMove. Other values do nothing.
 	    */
 	   public final void tick() {
 	        if (!this.fogEnabled) {
 	            return;
 	        }
 	        // pendingMove counts frames for the active unit. It advances only while both counters
 	        // are at 0 or above, and -1 stops it.
 	        if (this.pendingMove >= 0 && this.animState >= 0) {
 	            ++this.pendingMove;
 	            this.advanceUnit();
 	        }
 	        switch (this.enemyType) {
 	            case 1: {
 	                 this.enemyType = 2;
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
 	                           decodeStep(slot);
 	                            break;
 	                        }
 	                        case 2: {
 	                            if (this.animState >= 0) {
 	                                ++this.animState;
 	                               moveUnitStep(slot);
 	                                break;
 	                            }
 	                            break;
 	                        }
 	                        case 3: {
 	                           clearTile(slot);
 	                            break;
 	                        }
 	                    }
 	                }
 	                break;
 	            }
 	            case 4: {
 	               removeFinishedUnits();
 	                this.enemyType = 2;
 	                break;
 	            }
 	            case 5: {
 	               executeMove(targetX2, targetY2);
 	                break;
 	            }
 	        }
 	    }
 	   private static void clearTile(final byte slot) {
 	        GameCanvas2.slotFlags[slot - 1] = 0L;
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
 				   byte offsetX = 0;
 				   byte step = 0;
 				   switch(direction) {
 				   case 0:
 					   ++posY;
 					   break;
 				   case 1:
 					   ++posX;
 					   offsetX = 1;
 					   step = 2;
 					   break;
 				   case 2:
 					   --posX;
 					   offsetX = -1;
 					   step = 2;
 				   }

 				   // findUnitAt runs after this unit's bits were zeroed, so the freed slot can
 				   // match only when the shifted cell is (0,0).
 				   allocSlot(posX, posY, (byte)7, offsetX, step, findUnitAt(posX, posY));
 			   }
 		   }

 	   }
 	   private void advanceUnit() {
 	        int posX = readSlotBits(this.activeUnit, (byte)14, (byte)6);
 	        int posY = readSlotBits(this.activeUnit, (byte)20, (byte)6);
 	        // Bits 47..48 hold the phase. Phase 0 places the unit once, and phase 1 steps it every
 	        // length frames.
 	        final int phase = readSlotBits(this.activeUnit, (byte)47, (byte)2);
 	        switch (phase) {
 	            case 0: {
 	               writeTileBits(this.activeUnit, (byte)1, (byte)47, (byte)2);
 	                final byte length = (byte)readSlotBits(this.activeUnit, (byte)49, (byte)5);
 	                final byte moveDir = (byte)readSlotBits(this.activeUnit, (byte)45, (byte)2);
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
 	                    while (posX >= this.targetX2 && (byte)( GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	                else {
 	                    while (posX <= this.targetX2 && (byte)( GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	                if (this.mode != 2 && posX <= this.targetX2) {
 	                    while ((byte)(GameCanvas2.cellTiles[posX + 1][posY] - 80) < 0 && GameCanvas2.cellTiles[posX + 1][posY] != 10 && GameCanvas2.cellTiles[posX + 1][posY] != 37 && GameCanvas2.cellTiles[posX + 1][posY] != 34 && GameCanvas2.cellTiles[posX + 1][posY] != 35) {
 	                        ++posX;
 	                    }
 	                }
 	               writeTileBits(this.activeUnit, (byte)posX, (byte)14, (byte)6);
 	                byte size;
 	                // Measures the free run to the left of posX and stores it as the length,
 	                // starting at 1. The column left of the run must be blocked, or the index goes
 	                // out of range.
 	                for (size = 1; (byte)(GameCanvas2.cellTiles[posX - size][posY] - 80) < 0 && GameCanvas2.cellTiles[posX - size][posY] != 10 && GameCanvas2.cellTiles[posX - size][posY] != 37 && GameCanvas2.cellTiles[posX - size][posY] != 34 && GameCanvas2.cellTiles[posX - size][posY] != 35; ++size) {}
 	               writeTileBits(this.activeUnit, size, (byte)49, (byte)5);
 	                break;
 	            }
 	            case 1: {
 	                if (posY == this.goalRow) {
 	                    this.pendingMove = -1;
 	                    this.animState = -1;
 	                   clearTile(this.activeUnit);
 	                    this.enemyType = 4;
 	                    return;
 	                }
 	                final byte length = (byte)readSlotBits(this.activeUnit, (byte)49, (byte)5);
 	                // Moves only on frames that are a multiple of length, so longer pieces step
 	                // more slowly. A stored length of 0 would throw on the modulo.
 	                if (this.pendingMove != 0 && this.pendingMove % length == 0) {
 	                    this.pendingMove = 0;
 	                    byte part = (byte)readSlotBits(this.activeUnit, (byte)26, (byte)2);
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
 	                            final int cellValue = extractInt(GameCanvas2.blockedCells[posX - i][nextY], nextPart, (byte)3, (byte)4);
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
 	                           writeTileBits(this.activeUnit, (byte)0, (byte)47, (byte)2);
 	                           writeTileBits(this.activeUnit, (byte)0, (byte)26, (byte)2);
 	                            ++posY;
 	                           writeTileBits(this.activeUnit, (byte)posY, (byte)20, (byte)6);
 	                        }
 	                        else {
 	                            ++part;
 	                           writeTileBits(this.activeUnit, part, (byte)26, (byte)2);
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
 	               writeTileBits(slot, (byte)1, (byte)47, (byte)2);
 	                --posY;
 	               writeTileBits(slot, (byte)posY, (byte)20, (byte)6);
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
 	               writeTileBits(slot, (byte)posX, (byte)14, (byte)6);
 	                byte length;
 	                for (length = 1; (byte)(GameCanvas2.cellTiles[posX - length][posY] - 80) < 0 && GameCanvas2.cellTiles[posX - length][posY] != 10 && GameCanvas2.cellTiles[posX - length][posY] != 37 && GameCanvas2.cellTiles[posX - length][posY] != 34 && GameCanvas2.cellTiles[posX - length][posY] != 35; ++length) {}
 	               writeTileBits(slot, length, (byte)49, (byte)5);
 	                // This is the amount left after filling length cells. Example: remaining 2
 	                // with length 5 gives overflow -3 and scaled 9, so maxTurns is 9/5 = 1.
 	                // partial is 6, which is at most 7, so it rounds up and maxTurns becomes 2.
 	                byte overflow = (byte)(remaining - length);
 	                int shortfall = 0;
 	                this.maxTurns = 0;
 	                if (overflow < 0) {
 	                    int scaled = -overflow * 3;
 	                    int roundUp = 0;
 	                    if ((length + overflow) * 3 - length != 0) {
 	                        int partial = (length + overflow) * 3;
 	                        if (partial <= length * 3 / 2) {
 	                            roundUp = 1;
 	                        }
 	                    }
 	                    this.maxTurns = (byte)(scaled / length);
 	                    this.maxTurns += (byte)roundUp;
 	                    // A maxTurns above 2 sets the one-shot flag in bit 57, and the case-1
 	                    // branch ends the slot at once.
 	                    if (this.maxTurns > 2) {
 	                       writeTileBits(slot, (byte)1, (byte)57, (byte)1);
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
 	               writeTileBits(slot, (byte)newFilled, (byte)7, (byte)7);
 	               // overflow is at least 0 here and becomes the unit's new remaining amount.
 	               writeUnitBits(unit, overflow, (byte)6, (byte)7);
 	                break;
 	            }
 	            case 1: {
 	                final byte length = (byte)readSlotBits(slot, (byte)49, (byte)5);
 	                // animState is a frame counter like pendingMove. A slot acts only every length
 	                // frames.
 	                if (this.animState != 0 && this.animState % length == 0) {
 	                    this.animState = 0;
 	                    final byte part = (byte)readSlotBits(slot, (byte)26, (byte)2);
 	                    final byte overflowFlag = (byte)readSlotBits(slot, (byte)57, (byte)1);
 	                    if (part >= 0) {
 	                        if (overflowFlag != 1) {
 	                            for (byte i = 0; i < length; ++i) {
 	                               setCellValue(posX - i, posY, part, (byte)7, (byte)3, (byte)4);
 	                               writeTileBits(slot, part, (byte)43, (byte)2);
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
 	                        // and part has reached maxTurns. State 3 clears it on the next tick,
 	                        // and state 5 is set when the unit is used up.
 	                        if (overflowFlag == 1 || (filled >= capacity || remaining == 0) && part == this.maxTurns) {
 	                            if (overflowFlag == 1) {
 	                               writeTileBits(slot, (byte)0, (byte)57, (byte)1);
 	                            }
 	                           writeTileBits(slot, (byte)3, (byte)28, (byte)3);
 	                            if (remaining == 0) {
 	                               writeUnitBits(unit, (byte)3, (byte)0, (byte)4);
 	                               writeTileBits(slot, (byte)5, (byte)28, (byte)3);
 	                                if (this.pendingMove == -1) {
 	                                    this.animState = -1;
 	                                    this.enemyType = 4;
 	                                }
 	                                return;
 	                            }
 	                        }
 	                        // Parts count down from 2 to 0 here, the reverse of advanceUnit. At
 	                        // part 0 it wraps back to 2 with the phase reset.
 	                        if (part == 0) {
 	                           writeTileBits(slot, (byte)0, (byte)47, (byte)2);
 	                           writeTileBits(slot, (byte)2, (byte)26, (byte)2);
 	                        }
 	                        else {
 	                            final byte previousPart = (byte)(part - 1);
 	                           writeTileBits(slot, previousPart, (byte)26, (byte)2);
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
 	               writeTileBits(slot, direction < 0 ? (byte)2 : direction, (byte)45, (byte)2);
 	            }
 	           writeTileBits(slot, (byte)(posX + direction), (byte)31, (byte)6);
 	           setCellValue(posX + direction, posY, part, slot, (byte)0, (byte)3);
 	            if (clear) {
 	                clearCellBits(posX + direction, posY, part);
 	            }
 	            else {
 	                int sideValue = 0;
 	                int downValue = 0;
 	                final int state = readSlotBits(slot, (byte)28, (byte)3);
 	                if (direction > 0) {
 	                    if (state == 6 && this.targetX2 == posX + direction && this.targetY2 == posY) {
 	                        sideValue = 11;
 	                    }
 	                    else {
 	                        sideValue = 4;
 	                    }
 	                    downValue = 9;
 	                }
 	                else {
 	                    if (state == 6 && this.targetX2 == posX + direction && this.targetY2 == posY) {
 	                        sideValue = 14;
 	                    }
 	                    else {
 	                        sideValue = 5;
 	                    }
 	                    downValue = 12;
 	                }
 	                // Checks whether the cell below is open, but the blocked-code tests look at
 	                // the cell two steps to the side.
 	                if ((byte)(GameCanvas2.cellTiles[posX + direction][posY + 1] - 80) < 0 && GameCanvas2.cellTiles[posX + direction + direction][posY] != 10 && GameCanvas2.cellTiles[posX + direction + direction][posY] != 37 && GameCanvas2.cellTiles[posX + direction + direction][posY] != 34 && GameCanvas2.cellTiles[posX + direction + direction][posY] != 35) {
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
	        return (byte)((value >>> (int)bitOffset) & ~(16777215 << (int)bitWidth));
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
}
