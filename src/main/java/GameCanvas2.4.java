import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
   public boolean running;
   public boolean paused = false;
   public int currentLevel; 
   public int mapIndex;
   public int dragOffset;
   public int cameraX2;
   public int cameraY2;
   public boolean resumed = false;
   public boolean fogEnabled = false;
   public int frameCount;
   // 효과 큐: 타일 좌표 (x, y) 쌍
   public static byte[] spawnPositions = new byte[16];
   public static byte[] keyBuffer = new byte[8];
   public static byte[] isMoveTypeValid = new byte[8];
   public int effectHead;
   public int effectTail;
   public int difficulty;
   public boolean dirty;
   public byte gameMode = 0;
   public int cutsceneTimer;
   public int countB;
   public int stepCounter;
   public int tileShiftX;
   public int tileShiftY;
   public int animTimer;
   public int targetX;
   public int targetY;
   public byte lightLevel = 0;
   public int levelIndex2;
   public int cursorPhase;
   public int cursorColumn;
   
   // 카메라 위치 조정 변수
   public int cameraX;
   public int cameraY;
   public int mapWidth;
   public int mapHeight;
   public int animFrame;
   public int bossFlag;
   public int bossFrame;
   public int pendingTileAnim;
   public int needsReset;
   public int pendingItemAnim;
   public int pendingItemFrame;
   public static byte screenState = 0;
   public static byte lastScreenState = screenState;
   public static int globalTick;
   public int flagsMask;
   public boolean fading;
   public int messageTimer;
   public int bombCount2;
   public int shakeOffset;
   public int bonusPoints2;
   public int alertUntil;
   public String infoText;
   
   // 메뉴
   public int menuId;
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
   public int currentCol;
   public int currentRow;
   public int currentTile;
   public int currentTileId;
   public int actorFrame;
   public int actorParam;
   public int overlayParam;
   
   // Actor 그리기 위한 변수들
   public int drawOffsetX;
   public int drawOffsetY;
   public int drawAlpha;
   public int activeLight;
   public int paletteRow;
   public int wavePhase;
   
   // screen
   public Graphics screenGraphics;
   public static Image[][] tileImages;
   public static SpriteSheet[] sprites;
   public static SpriteSheet currentSprite;
   
   // 셀 정보 (타입[7:0] + 파라미터[15:8] + 효과[31:28])
   public static int[][] cellTypes;
   public static int[][] cellIds;
   public static byte[][] cellTiles;
   public Actor activeOverlay = null;
   public int targetCol = -1;
   public int targetRow = -1;
   public int savedY;
   public int savedX;
   public int savedParam;
   public static SpriteSheet savedSprite;
   public int savedFrame;
   public byte alertCount;
   public static boolean flashFx = false;
   public int fogFrame;
	
   public int mapColOrigin;
   public int mapRowOrigin;
   public int subTileX;
   public int subTileY;
	   
   public static Image backdropImage = null;
   public static int backdropX;
   public static int backdropY;
   public static int backdropAnchor;
   
   public int menuWidth;
   public int itemTotal;
   public int menuMaxWidth;
   public int menuScrollPos;
   public int[] indexBuffer = null;
   public boolean flagX;
   public boolean flagY;
   public boolean introDone = false;
   public String footerText;
   public static SpriteSheet fogSheet;
   public static int[][] blockedCells;
   
   // LB버퍼 이미지
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   
   public static final int[] menuLabelIds = {28, 29, 30};
   
   public static final int[][] menuLabelRows = {
   		{8, 9, 10, 11, 12, 14, 15, 16, 17, 20, 21, 22, 23},
   		{8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 20, 21, 22},
   		{8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 47}};
   
   public static String[] labels;

   
   // 맵 셀 그리기
   private void drawMap(Graphics graphics) {
	   for (int row = -1; row < 10; row++) {
		   for (int col = -1; col < 10; col++) {
			   currentCol = col + mapColOrigin;
			   currentRow = row + mapRowOrigin;
			   if (currentCol >= 0 && currentCol < mapWidth && currentRow >= 0 && currentRow < mapHeight) {
				   currentTile = cellTiles[currentCol][currentRow];
				   currentTileId = cellTypes[currentCol][currentRow] & 0xff;
				   drawX = col * 16 - subTileX;
				   drawY = row * 16 - subTileY;
				   resetClip();
				   
				   // 바닥 레이어
				   if (currentTileId > -1 && currentTileId < 38) {
					   switch (currentTileId) {
					   case 3:
						   {
							   int frame;
							   if ((frame = (cellTypes[currentCol][currentRow] >> 8) - 1) >= 0) {
								   pendingTileAnim = 12;
								   needsReset = (byte) frame;
							   }
							   // A value of 0 in bits 15:8 means no frame; otherwise the frame is
							   // that value minus one, so 1 selects frame 0.
							   break;
						   }
					   case 4:
						   if (cellTypes[currentCol][currentRow] >> 8 >= animFrame) {
							   animateSpecialTile();
						   }
						   break;
					   case 5:
					   case 28:
						   pendingTileAnim = 11;
						   needsReset = 0;
						   break;
					   case 6:
						   TileRenderer.setupBaseTile6(this);
						   if (drawY + 16 < 139) {
							   graphics.clipRect(drawX, drawY, 16, 16);
						   }
						   break;
					   case 7:
						   TileRenderer.setupBaseTile7(this);
						   break;
					   case 8:
					   case 9:
						   TileRenderer.setupBaseTile8(this);
						   break;
					   case 14:
					   case 33:
						   drawSpriteAt(currentTileId);
						   break;
					   case 15:
						   if (wavePhase != 0 && wavePhase <= 5) {
							   pendingTileAnim = 14;
							   // wavePhase 1..5 gives frame wavePhase*5/10, so 1 gives 0, 2 and 3
							   // give 1, 4 and 5 give 2.
							   needsReset = 0 + wavePhase * 5 / 10;
						   }
						   break;
					   case 16:
						   if (wavePhase != 9 && wavePhase >= 5) {
							   pendingTileAnim = 15;
							   // wavePhase 5..8 gives 4 - wavePhase*5/10: 5 gives 2, 6 and 7 give
							   // 1, 8 gives 0; the clamp guards against any larger value.
							   needsReset = 4 - wavePhase * 5 / 10;
							   if (needsReset < 0) {
								   needsReset = 0;
							   }
						   }
						   break;
					   case 34:
						   sprites[27].drawAnimFrame(graphics, 2, 0, drawX, drawY, 0, 0, 0);
						   break;
					   case 35:
						   TileRenderer.setupBaseTile35(this);
						   break;
					   case 37:
						   sprites[27].drawAnimFrame(graphics, 2, 0, drawX, drawY, 0, 0, 0);
						   TileRenderer.setupBaseTile35(this);
						   break;
					   default:
						   break;
					   }
					   
					   // The floor layer uses pendingTileAnim as a -1 sentinel; once drawn it is
					   // reset to -1 together with drawAlpha and the offsets, so the next cell
					   // starts clean.
					   if (pendingTileAnim != -1) {
						   if (tileImages[pendingTileAnim] == null) {
							   sprites[spriteIndexFor(pendingTileAnim)].drawFrame(graphics, needsReset,
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAlpha, 0, 0);
						   } else {
							   graphics.drawImage(tileImages[pendingTileAnim][needsReset],
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAlpha);
						   }
						   drawAlpha = 0;
						   pendingTileAnim = -1;
						   // The clip height is 139 and its top moves up by shakeOffset, so the
						   // shaken map keeps clear of the bottom strip.
						   graphics.setClip(0, -shakeOffset, 128, 139);
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   } else if (currentSprite != null) {
						   if (actorFrame != -1) {
							   currentSprite.drawAnimFrame(graphics, actorFrame, actorParam,
									   drawX + drawOffsetX, drawY + drawOffsetY, 0, 0, 0);
							   actorFrame = -1;
						   }
						   currentSprite = null;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   }
				   }
				   
				   // 오브젝트 레이어
				   if (currentTile != -1) {
					   byte objectOffset;
					   // Only object tiles below 80 go through the switch; 80 and above are drawn
					   // from sprite 42 in flush with index tile - 80.
					   if ((objectOffset = (byte) (currentTile - 80)) < 0) {
						   int cellId = cellIds[currentCol][currentRow];
						   switch (currentTile) {
						   case 0:
							   TileRenderer.setupObject(this);
							   break;
						   case 1:
							   TileRenderer.setupObject(this);
							   break;
						   case 8:
							   TileRenderer.setupObject(this);
							   break;
						   case 9:
							   TileRenderer.setupObject(this);
							   // The mask keeps bits 27:22 of the cell id; only one value of that
							   // field shifts this object by tileShiftX/tileShiftY.
							   if ((cellIds[currentCol][currentRow] & 0xfc00000) == 138412032) {
								   drawOffsetX += tileShiftX;
								   drawOffsetY += tileShiftY;
							   }
							   break;
						   case 11:
							   TileRenderer.setupObject11(this);
							   break;
						   case 12:
							   TileRenderer.setupObject12(this);
							   break;
						   case 14:
							   TileRenderer.setupObject14(this);
							   break;
						   case 16:
							   TileRenderer.setupObject16(this);
							   break;
						   case 18:
							   TileRenderer.setupObject18(this);
							   break;
						   case 19:
							   prepareObjectSprite((byte) currentTile);
							   break;
						   case 21:
							   TileRenderer.setupObject21(this);
							   break;
						   case 22:
							   currentSprite = sprites[12];
							   actorParam = 1;
							   TileRenderer.setupObjectVariant(this, (byte) 22);
							   break;
						   case 23:
							   currentSprite = sprites[12];
							   actorParam = 0;
							   TileRenderer.setupObjectVariant(this, (byte) 23);
							   break;
						   case 28:
							   TileRenderer.setupObject28(this);
							   break;
						   case 30:
							   currentSprite = sprites[20];
							   actorFrame = 0;
							   // The cell id 1..n maps to a frame by (id - 1) * 7 / 16; for
							   // example id 17 gives 7.
							   actorParam = 0 + (cellId - 1) * 7 / 16;
							   break;
						   case 32:
							   TileRenderer.setupObject32(this);
							   break;
						   case 34:
							   if (wavePhase < 5) {
								   break;
							   }
							   pendingItemAnim = 14;
							   // wavePhase 5..9 gives frame 2, 3, 3, 4, 4.
							   pendingItemFrame = 0 + wavePhase * 5 / 10;
							   break;
						   case 35:
							   if (wavePhase > 5) {
								   break;
							   }
							   pendingItemAnim = 15;
							   // wavePhase 0..5 gives 4, 4, 3, 3, 2, 2; the clamp keeps the frame
							   // from going below 0.
							   pendingItemFrame = 4 - wavePhase * 5 / 10;
							   if (pendingItemFrame < 0) {
								   pendingItemFrame = 0;
							   }
							   break;
						   case 36:
							   TileRenderer.setupObject36(this);
							   break;
						   case 37:
							   pendingItemAnim = 17;
							   // The cell id maps to a frame by (id - 1) * 3 / 8; for example id 9
							   // gives 3.
							   pendingItemFrame = 0 + (cellId - 1) * 3 / 8;
							   break;
						   case 43:
							   prepareObjectSprite((byte) currentTile);
							   break;
						   case 44:
							   TileRenderer.setupObject44(this);
							   actorParam = 0;
							   break;
						   case 45:
							   TileRenderer.setupObject45(this);
							   break;
						   case 46:
							   TileRenderer.setupObject46(this);
							   break;
						   case 47:
							   TileRenderer.setupObject(this);
							   break;
						   case 48:
							   TileRenderer.setupObject48(this);
							   break;
						   case 49:
							   TileRenderer.setupObject49(this);
							   break;
						   default:
							   break;
						   }
					   }
					   
					   if (pendingItemAnim != -1) {
						   if (tileImages[pendingItemAnim] == null) {
							   sprites[spriteIndexFor(pendingItemAnim)].drawFrame(graphics, pendingItemFrame,
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAlpha, 0, 0);
						   } else {
							   graphics.drawImage(tileImages[pendingItemAnim][pendingItemFrame],
									   drawX + drawOffsetX, drawY + drawOffsetY, drawAlpha);
						   }
						   pendingItemAnim = -1;
						   drawAlpha = 0;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   } else if (currentSprite != null) {
						   // 대상 셀이면 나중에 다시 그리기 위해 저장
						   if (currentCol == targetCol && currentRow == targetRow) {
							   savedSprite = currentSprite;
							   savedFrame = actorFrame;
							   savedParam = actorParam;
							   savedX = drawX + drawOffsetX;
							   savedY = drawY + drawOffsetY;
						   }
						   if (actorFrame != -1) {
							   currentSprite.drawAnimFrame(graphics, actorFrame, actorParam,
									   drawX + drawOffsetX, drawY + drawOffsetY, overlayParam, 0, 0);
							   actorFrame = -1;
						   } else {
							   currentSprite.drawFrame(graphics, actorParam,
									   drawX + drawOffsetX, drawY + drawOffsetY, overlayParam, 0, 0);
						   }
						   currentSprite = null;
						   overlayParam = 0;
						   drawOffsetY = 0;
						   drawOffsetX = 0;
					   }
				   }
			   }
		   }
	   }
   }
   
   private void resetClip() {
	   screenGraphics.setClip(0, 0, 128, 139);
   }
   
   // 화면 그리기
   private void flush() {
	   Graphics screenGraphics = this.screenGraphics;
	   
	   // 전역 틱 가져오기
	   int tick = globalTick;
	   this.activeLight = (this.flagsMask & 0x1000) == 0 ? (int) this.lightLevel : 0;
	   
	   this.shakeOffset = 0;
	   this.resetClip();
	   
	   if (bombCount2 > 0) {
		   // The shake offset stays in 0..7 and changes with the tick; for example bombCount2 = 4
		   // and tick = 5 give 20 % 3 % 8 = 2.
		   this.shakeOffset = bombCount2 * tick % ((bombCount2 >> 1) + 1) % 8;
	   }
	   
	   // The shake offset is capped at cameraY so the shifted camera never goes above row 0.
	   if (shakeOffset > cameraY) {
		   shakeOffset = cameraY;
	   }

	   // cameraY is lowered only for the length of this frame and restored further down; a return
	   // before that point leaves it shifted.
	   cameraY -= shakeOffset;
	   
	   this.mapColOrigin = cameraX / 16;
	   this.mapRowOrigin = cameraY / 16;
	   this.subTileX = cameraX % 16;
	   this.subTileY = cameraY % 16;
	   // paletteRow climbs 0..31 every two ticks and is then folded to 0 for any value of 4 or
	   // more, so it cycles 0..3 only during the first 8 ticks of each 64.
	   this.paletteRow = (tick & 63) >> 1;
	   this.paletteRow = paletteRow >= 4 ? 0 : paletteRow;
	   
	   int loopStartX = cameraX - subTileX;
	   int loopStartY = cameraY - subTileY;
	   // The tile pass covers 144 px, one tile past the 128 px view, so sub-tile scrolling shows
	   // no gap.
	   this.drawTiles(
			 loopStartX, loopStartY, 
			 loopStartX + 144, loopStartY + 144, 
			 false);
	   
	   this.resetClip();
	   this.drawMap(screenGraphics);
	   
	   // In flash mode only black, the backdrop and the effects are drawn, and the method returns
	   // before cameraY is restored.
	   if (flashFx) {
		   screenGraphics.setColor(0);
		   screenGraphics.fillRect(0, 0, 128, 160);
		   TileRenderer.clearBackdrop(this);
		   
		   if (backdropImage != null) {
			   screenGraphics.drawImage(backdropImage, backdropX, backdropY, backdropAnchor); 
		   }
		   
		   if (effectHead != effectTail) {
			   // The effect queue is a ring of 8 slots; slot &= 7 wraps the index, and head ==
			   // tail means the queue is empty.
			   for (int slot = effectHead; slot != effectTail; ++slot, slot &= 7) {
				   // spawnPositions holds the x,y tile pair of each slot at slot*2 and slot*2+1.
				   int _x = spawnPositions[slot << 1] * 16 - cameraX;
				   int _y = spawnPositions[(slot << 1) + 1] * 16 - cameraY;
				   // A negative move type draws from sheet 2 through lookupFrame; otherwise it is
				   // the animation row in sheet 9.
				   if (isMoveTypeValid[slot] < 0) {
					   SpriteSheet sheet = sprites[2]; 
					   sheet.drawAnimFrame(screenGraphics, 0, TileRenderer.lookupFrame(sheet, 0, keyBuffer[slot]), _x, _y, 0, 0, 0);
				   } else {
					   sprites[9].drawAnimFrame(screenGraphics, isMoveTypeValid[slot], keyBuffer[slot], _x, _y, 0/*anchor*/, 0, 0);
				   }
			   }
		   }
		   
		   this.screenGraphics.setClip(0, 0, 128, 160);
		   TileRenderer.drawClippedRect(this);
		   return;
	   }
	   
	   TileRenderer.clearBackdrop(this);
	   if (fogEnabled) {
		   drawFogTiles(subTileX, subTileY);
	   }
	   if (backdropImage != null) {
		   screenGraphics.drawImage(backdropImage, backdropX, backdropY, backdropAnchor);
	   }

	   if (animTimer > 0) {
		   TileRenderer.drawAnimEffect(this);
	   }
	   
	   if (gameMode != 0) {
		   TileRenderer.drawModeOverlay(this);
	   }
	   
	   for (int _i = -1; _i < 10; ++_i) {
		   for (int _j = -1; _j < 10; ++_j) {
			   int mapX = _j + this.mapColOrigin;
			   int mapY = _i + this.mapRowOrigin;
			   if (mapX < 0 || mapX >= mapWidth
					   || mapY < 0 || mapY >= mapHeight) {
				   continue;
			   }
			   
			   int tileId = cellTypes[mapX][mapY] & 255;
			   byte tileValue = cellTiles[mapX][mapY];
			   
			   // Tile ids 38..79 have no draw in this pass.
			   if (tileId >= 38 && tileId < 80) {
				   continue;
			   }
			   
			   int px = _j * 16 - this.subTileX; 
			   int py = _i * 16 - this.subTileY;

			   if (tileId >= 20 && tileId < 26) {
				   int frame = tileId - 20;
				   // Ids 20..25 select rows 0..5 of sheet 3, which advance one frame every four
				   // ticks.
				   sprites[3].drawAnimFrame(screenGraphics, frame, (tick >> 2) % (sprites[3].animLengths[frame] & 255), px, py, 0, 0, 0);
			   } else {
				   switch (tileId) {
				   case 31: {
					   int frame = cellTypes[mapX][mapY] >> 8;
					   
					   SpriteSheet sheet = sprites[15];
					   int phase = (globalTick >> 1) % (sheet.animLengths[frame] & 255);
					   sheet.drawAnimFrame(this.screenGraphics, frame, phase, px, py, 0, 0, 0);
					   break;
				   }
					   
				   case 32:
					   sprites[16].drawAnimFrame(this.screenGraphics, 0, cellTypes[mapX][mapY] >> 8 & 255, px, py, 0, 0, 0);
					   break;

				   case 36: {
					   int frame = 0 + ((cellTypes[mapX][mapY] >> 8) - 1) * 7 / 16;
					   sprites[20].drawAnimFrame(screenGraphics, 0, frame, px, py, 0, 0, 0);
					   break;
				   }
				   default:
					   byte sub;
					   if ((sub = (byte)(tileId - 80)) >= 0) {
						   sprites[42].drawFrame(screenGraphics, sub, px, py, 0, 0, 0);
					   }
					   break;
				   }

				   int effectId;
				   // Bits 31:28 hold an effect frame. With a signed shift a top bit of 1 gives a
				   // negative value, so such effects are skipped.
				   if ((effectId = (cellTypes[mapX][mapY] & 0xf0000000) >> 28) > 0) {
					   sprites[13].drawAnimFrame(screenGraphics, 0, effectId, px, py, 0, 0, 0);
				   }
			   }

			   if (tileValue == 54) {
				   sprites[7].drawAnimFrame(screenGraphics, 0, TileRenderer.lookupFrame(sprites[7], 0, cellIds[mapX][mapY]), px, py, 0, 0, 0);
			   }
		   }
	   }

	   if (this.arrowVisible) {
		   int _x = (this.arrowTileX - this.mapColOrigin) * 16 - this.subTileX + this.arrowOffsetX;
		   // The arrow sits one tile below its tile row.
		   int _y = (this.arrowTileY - this.mapRowOrigin + 1) * 16 - this.subTileY + this.arrowOffsetY;
		   screenGraphics.drawImage(sprites[13].frameImages[0][0 + this.arrowFrame], _x, _y, 0);
		   this.arrowVisible = false;		 
	   }
	   
	   if (bossFlag != -1) {
		   screenGraphics.drawImage(tileImages[13][0], this.screenX - 8, this.screenY - 16 + 2, 3);
		   screenGraphics.drawImage(tileImages[bossFlag][bossFrame], this.screenX - 8, this.screenY - 16, 3);
	   }
	   
	   if (effectHead != effectTail) {
		   for (int slot = effectHead;
				   slot != effectTail;
				   ++slot, slot &= 7) {
			   int _x = spawnPositions[slot << 1] * 16 - cameraX;
			   int _y = spawnPositions[(slot << 1) + 1] * 16 - cameraY;
			   if (isMoveTypeValid[slot] < 0) {
				   SpriteSheet sheet = sprites[2]; 
				   sheet.drawAnimFrame(screenGraphics, 0, TileRenderer.lookupFrame(sheet, 0, keyBuffer[slot]), _x, _y, 0, 0, 0);
			   } else {
				   sprites[9].drawAnimFrame(screenGraphics, isMoveTypeValid[slot],
						   keyBuffer[slot], _x, _y, 0/*anchor*/, 0, 0);
			   }
		   }
	   }

	   cameraY += shakeOffset;
	   
	   if (fading) {
		   drawTextBox(screenGraphics, sprites[41], labels[40],
				   64, 70, 17,
				   20, false);
	   }
	   
	   if (alertUntil > globalTick 
			   && gameMode != 2) {
		   if (!introDone && !resumed) {
			   // 좌우에서 들어오는 레벨 제목
			   int textWidth;
			   // The title slides in while remaining is 48..40, holds at the centre from 39 to 16,
			   // and slides out below 16; for example remaining 44 gives x = 4*128/12 = 42.
			   int remaining = alertUntil - globalTick;
			   if (remaining < 16) {
				   textWidth = (remaining - 8) * 128 / 16;
			   } else if (remaining >= 40) {
				   textWidth = (48 - remaining) * 128 / 12;
			   } else {
				   textWidth = 64;
			   }
			   // The second line mirrors the first and comes from the opposite side.
			   int remainingSpace = 128 - textWidth;
			   
			   drawTextBox(
					   screenGraphics,
					   sprites[41],
					   labels[menuLabelIds[cursorPhase]],
					   textWidth,
					   15, 17, 
					   20, false);
			   
			   drawTextBox(
					   screenGraphics,
					   sprites[41],
					   labels[menuLabelRows[cursorPhase][cursorColumn]],
					   remainingSpace,
					   40, 17, 
					   20, false);

			   if (frameCount > 0) {
				   drawTextBox(
						   screenGraphics,
						   sprites[41],
						   infoText,
						   64,
						   96, 17, 
						   5, true);
			   }
		   }
		   
	   } else if (cutsceneTimer > globalTick
			   && alertCount <= 2) {
		   
		   drawTextBox(screenGraphics, sprites[41], labels[36],
				   64,
				   85,
				   17,
			   	   20, 
			   	   false);
	   } else if (cutsceneTimer == globalTick
			   && alertCount <= 2) {
		   ++alertCount;
		   advanceCutscene();
	   }
	   
	   switch (gameMode) {
	   case 3:
		   if (countB != -1 && countB != 15) {
			   drawHearts(screenGraphics, 5);
		   }
		   break;
	   case 4:
		   TileRenderer.drawModeFourOverlay(this);
		   break;
	   case 5:
		   if (countB != -1 && countB != 15 && countB != 13 && countB != 12) {
			   drawHearts(screenGraphics, 4);
		   }
		   break;
	   default:
		   break;
	   }
	   	   
	   screenGraphics.setClip(0, 0, 128, 160);

		if (activeOverlay == null) {
		    TileRenderer.drawClippedRect(this);
		}
		
		if (footerText != null) {
			dirty = true;
			drawTextBox(screenGraphics, sprites[41], footerText,
					64,		// x
					122,	// y
					33,
					4,
					true);
		}
		   
		if (activeOverlay != null && !flashFx) {
			dirty = true; 
			activeOverlay.draw(screenGraphics);
		}
		
		if (bonusPoints2 > 0) {
			dirty = true;
			screenGraphics.setColor(0);
			// The letterbox bars are bonusPoints2 pixels tall at the top and bottom of the 160 px
			// screen.
			screenGraphics.fillRect(0, 0, 128, bonusPoints2);		 			// 위쪽
			screenGraphics.fillRect(0, 160 - bonusPoints2, 128, bonusPoints2);	// 아래쪽

			TileRenderer.clearBackdrop(this);
			if (backdropImage != null) {
				screenGraphics.drawImage(
						backdropImage,
						backdropX,
						backdropY,
						backdropAnchor);
			}
			
			// 저장된 대상 스프라이트를 가림막 위에 다시 그린다
			if (savedSprite != null) {
				// An animated saved sprite is drawn at the target cell's grid position and the
				// method returns; a still one uses the saved pixel position.
				if (savedFrame != -1) {
					savedSprite.drawAnimFrame(screenGraphics, 
							savedFrame, savedParam,
							(this.targetCol - this.mapColOrigin) * 16 - this.subTileX, 
							(this.targetRow - this.mapRowOrigin) * 16 - this.subTileY, 
							overlayParam, 0, 0);
					return;
				}
				savedSprite.drawFrame(screenGraphics,
						savedParam, savedX, savedY, overlayParam, 0, 0);
			}
		}
   }
   
   // 타일 맵의 Fog 그리기
   private void drawFogTiles(int subX, int subY) {
	   Graphics screenGraphics = this.screenGraphics;
	   for (int row = 0; row < 10; row++) {
		   for (int col = 0; col < 10; col++) {
			   int mapX = col + cameraX / 16;
			   int mapY = row + cameraY / 16;
			   if (mapX >= 0 && mapX < mapWidth 
					   && mapY >= 0 && mapY < mapHeight) {

				   int cell = blockedCells[mapX][mapY];
				   int drawX = col * 16 - subX;
				   int drawY = row * 16 - subY;
				   
				   int shift = 0;
				   if (cell > 0) {
					   for (byte level = 0; level <= 2; level++) {
						   // Each cell packs up to three fog levels; a level is drawn only when
						   // its low three-bit field is nonzero.
						   if (getBits(cell, level, (byte)0, (byte)3) != 0) {

							   // A 2-bit field at bit 7 times 8 gives a horizontal shift of 8, 16
							   // or 24, which is then turned toward or away from the cell
							   // depending on the kind.
							   if ((shift = (byte)(getBits(cell, level, (byte)7, (byte)2) << 3)) > 0) {
								   shift = extractBits(getBits(cell, level, (byte)0, (byte)3), (byte)45, (byte)2) <= 1 ?
										   (byte)(shift - 16) 
										   : (byte)(16 - shift);
								   
								   this.resetClip();
						
								   // A shifted level is clipped to an 8 px band that starts 4 px
								   // down for each level.
								   screenGraphics.clipRect(drawX, drawY + (level << 2), 16, 8);
							   }
							   
							   int cellKind;
							   // Kind group 7 flickers every 8 ticks; the other groups alternate
							   // each tick.
							   int frameOffset = (((cellKind = checkCell(mapX, mapY, cell, level)) >> 1) == 7 ?
									   (globalTick >> 3 & 1) : (globalTick & 1));
							   
							   if (cellKind >> 1 == 15) {
								   fogSheet.drawFrame(screenGraphics, 
										   cellKind + fogFrame,
										   drawX + shift - 8,
										   drawY + (level << 2) + 8,
										   36, 
										   0, 0
										   );
								
								   // fogFrame cycles 0, 1, 2 across the whole frame and is not
								   // reset per cell.
								   fogFrame++;
								   if (fogFrame > 2) {
									   fogFrame = 0;
								   }
							   } else if (cellKind >> 1 != 14
									   && cellKind >> 1 != 11) {
								   if (cellKind >> 1 == 8 
										   && level == 0 
										   && blockedCells[mapX][mapY - 1] > 0) {
									   fogSheet.drawFrame(screenGraphics, 
											   33, 
											   drawX + shift, 
											   drawY,
											   20, 
											   0, 0
											   );
									   
									   // Setting level to 3 ends the level loop after drawing the
									   // joined top piece.
									   level = 3;
								   } else {
									   fogSheet.drawFrame(screenGraphics, 
											   cellKind + frameOffset, 
											   drawX + shift, 
											   drawY + (level << 2),
											   20, 
											   0, 0
											   );
									   this.resetClip();
								   }
							   } else {
								   fogSheet.drawFrame(screenGraphics, 
										   cellKind + frameOffset, 
										   drawX + shift, 
										   drawY,
										   20, 
										   0, 0
										   );
								   this.resetClip();
							   }
						   }
					   }
				   }
			   }
		   }
	   }
   }
   
   // 틱에 따라 애니메이션 타일 프레임 선택
   private void animateSpecialTile() {
	   pendingTileAnim = 20;
	   if ((cellTypes[currentCol][currentRow] >> 8) >= animFrame) {
		   needsReset = 0 + (globalTick >> 1) % 7;
		   return;
	   }
	   needsReset = 7;
   }
   
   // 스프라이트 그리기
   private void drawSpriteAt(int tileId) {
	   int value;
	   if ((value = cellTypes[currentCol][currentRow] >> 8) == 0xFF) {
		   value = 0;
	   }
	   int spriteIndex = (14 == tileId) ? 8 : 22;	  
	   
	   if (sprites[spriteIndex] != null) {
		   sprites[spriteIndex].drawAnimFrame(screenGraphics, 0, value, drawX, drawY, 0, 0, 0);  
	   } 
   }   

   private void handleEvent(int event) {
	    switch(event) {
	    case -10:
	    	// -10 opens sub screen five only when a sentinel index is set.
	    	if (GameState.sentinelIndex != -1){
	    		this.showSubScreenFive();
	    		return;
	    	}
	    	break;
	    case 0:
	    	if (GameState.sentinelIndex == -1
	    			|| GameState.sentinelIndex != -1 && lastScreenState != 10) {
	    		loadUiResources();
	    	}
	    	System.gc();
	    	break;
	    case 1:
	    	if (sprites[31] == null) {
	    		sprites[31] = loadSprite("/spl.f", 0);
	    	}
	    	if (sprites[56] == null) {
	    		sprites[56] = loadSprite("/spl.f", 1);
	    	}
	    	break;
	    case 2:
	    	sprites[41].lineHeight = 11;
	    	break;
	    case 3:
	    	break;
	    case 4:
	    	if (sprites[18] == null) {
	    		sprites[18] = loadSprite("/ui.f", 3);
	    	}
	    	break;
	    default:
	    	break;
	    }
   }
   
   public static void releaseImages() {
	   // The two splash sprites are cleared and nulled so handleEvent(1) loads them again when it
	   // next runs.
	   applyFrameSet(sprites[31], true);
	   applyFrameSet(sprites[56], true);
	   
	   sprites[31] = null;
	   sprites[56] = null;
	   
	   bufferImage = null;
	   bufferGraphics = null;
	   
	   System.gc();
   }
   
   // 메뉴 항목 수와 최대 폭 계산
   private void initMenu() {
	   // Menu tables hold pairs, with the label id at each odd index.
	   this.itemTotal = menuTables[this.menuId].length >> 1;
	   this.menuMaxWidth = 0;
	   for (int i = 0; i < this.itemTotal; ++i) {
		   int width = this.measureText(sprites[41], 
				   labels[menuTables[this.menuId][i * 2 + 1]], 0);
		   
		   // Item 3 of menu 0 is left out of the width measure.
		   if ((this.menuId != 0 || i != 3) && width > this.menuMaxWidth) {
			   this.menuMaxWidth = width;
		   }
	   }
	   
	   this.menuScrollPos = 0;
	   this.menuWidth = 0;
   }
   
   // 한 줄짜리 줄무늬 픽셀 버퍼 생성
   private void initStripeBuffer() {
	   if (this.indexBuffer != null) {
		   return;
	   }

	   this.indexBuffer = new int[128];
	   for (int i = 0; i < 128; i++) {
		   if ((i % 2) == 1) {
			   this.indexBuffer[i] = 0;
		   } else {
			   // Even pixels are opaque black and odd ones clear; shifting the start by y % 2 on
			   // each row gives a checkerboard.
			   this.indexBuffer[i] = -16777216;
		   }
	   }
   }
   
   // 버퍼 라인 그리기
   private void drawBorderLines(int top, int bottom) {
	   	if (screenState == 4) {
	         initStripeBuffer();

	         // Rows run from top-1 through bottom-3; the white and black edge lines are drawn
	         // after the fill so they stay visible.
	         for (int y = top - 1; y < bottom - 2; y++) {
	        	 this.screenGraphics.drawRGB(this.indexBuffer, 0, 128, y % 2, y, 128, 1, true);
	         }
	    }
	   	
	   	if (screenState == 2) {
	         this.screenGraphics.setColor(0);
	         this.screenGraphics.fillRect(0, top - 1, 128, bottom - 2 - (top - 1));
	    }
	   	
	    screenGraphics.setColor(0xFFFFFF);
	    screenGraphics.drawLine(0, top - 1 - 1, 128, top - 1 - 1);
	    screenGraphics.drawLine(0, bottom - 1 ,128, bottom - 1);
	    
	    this.screenGraphics.setColor(0);
	    this.screenGraphics.drawLine(0, top - 1 - 2, 128, top - 1 - 2);
	    this.screenGraphics.drawLine(0, bottom - 2, 128, bottom - 2);
   }

   // 저장 데이터 유효 여부 갱신
   private void resetFlags() {
		 this.flagY = false;
		 this.flagX = isSaveValid();
   }
   
}
