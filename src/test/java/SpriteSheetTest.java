/*
 * Exercises SpriteSheet and AnimatedSprite on a small sheet built in memory by sheet(). Loading,
 * image building, frame drawing, animation timing, motion and font measuring can then be checked
 * against known sizes. Each test loads its own SpriteSheet from the same bytes. Drawing tests
 * paint onto a black off-screen image and read pixels back through Host.pixel. The font test sets
 * SpriteSheet's static charMap and reads its static measured sizes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * Writes v as 16 bits, low byte first; ByteArrayOutputStream.write keeps only the low 8 bits
     * of each int, so no masking is needed.
     */
    private static void u16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * Two modules (4x6, 2x6); frame 0 places module 0 then module 1 at dx 5 (a 7-pixel frame);
     * frame 1 is module 1 alone. One animation: frame 0 for 2 ticks moving (3, -1), then frame 1
     * for 1 tick. Palettes: red, green.
     */
    static byte[] sheet() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3); out.write(0); out.write(6); out.write(9);
        u16(out, 2); out.write(4); out.write(6); out.write(2); out.write(6);
        u16(out, 3);
        out.write(0); out.write(0); out.write(0); out.write(0);
        out.write(1); out.write(5); out.write(0); out.write(0);
        out.write(1); out.write(0); out.write(0); out.write(0);
        u16(out, 2); out.write(2); out.write(1);
        out.write(0); out.write(0); out.write(7); out.write(6);
        out.write(0); out.write(0); out.write(2); out.write(6);
        u16(out, 1); out.write(2);
        int[] records = {0, 2, 3, -1, 0, 1, 1, 0, 0, 0};
        for (int i = 0; i < records.length; i++)
            u16(out, records[i]);
        out.write(2);
        int[] colors = {0xffff0000, 0xff00ff00};
        for (int i = 0; i < colors.length; i++) {
            // Each ARGB colour is written as two 16-bit halves, low half first.
            u16(out, colors[i] & 0xffff);
            u16(out, colors[i] >>> 16);
        }
        return out.toByteArray();
    }

    @Test
    public void loadsASheetAndDrawsAFrameInAPalette() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(sheet(), 0);
        // Images are built for palette 1, and the palette field then selects it for drawing.
        sheet.buildImages(1, 0, -1, -1);
        sheet.palette = 1;
        assertEquals(9, sheet.header[2]);
        // moduleImages is indexed by palette, then module: palette 1 holds both modules, the first
        // 4 pixels wide.
        assertEquals(2, sheet.moduleImages[1].length);
        assertEquals(4, sheet.moduleImages[1][0].getWidth());

        Image screen = Image.createImage(20, 10);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 10);
        sheet.draw(g, 0, 10, 2, 0, 0, Graphics.HCENTER | Graphics.TOP);
        // The 7-pixel frame centred on x 10 spans 7..13: module 0 at 7..10, a gap, module 1 at 12..13.
        assertEquals(0, Host.pixel(screen, 6, 4));
        // Palette 1 is green, so the frame's pixels read back as 0x00ff00 without alpha.
        assertEquals(0x00ff00, Host.pixel(screen, 7, 4));
        assertEquals(0, Host.pixel(screen, 11, 4));
        assertEquals(0x00ff00, Host.pixel(screen, 13, 4));
        assertEquals(0, Host.pixel(screen, 14, 4));
        // Frame 5 is past the sheet's two frames; the test only requires that drawing it returns
        // without throwing.
        sheet.draw(g, 5, 0, 0, 0, 0, 0);
    }

    @Test
    public void runsAnAnimationThroughAnimatedSprite() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(sheet(), 0);
        AnimatedSprite sprite = new AnimatedSprite(sheet, 10, 10, null);
        sprite.setAnimation(0);
        // One motion step adds frame 0's move (3, -1) to the start (10, 10), giving (13, 9).
        sprite.updateMotion();
        assertEquals(13, sprite.posX);
        assertEquals(9, sprite.posY);
        // Frame 0 lasts 2 ticks, so the first advance keeps it and the second moves to frame 1,
        // the last frame. The third advance wraps back to 0.
        sprite.advanceFrame();
        assertEquals(0, sprite.frameIndex);
        sprite.advanceFrame();
        assertEquals(1, sprite.frameIndex);
        assertTrue(sprite.isLastFrame());
        sprite.advanceFrame();
        assertEquals(0, sprite.frameIndex);
        assertFalse(sprite.isLastFrame());
        // With flip flag 1 set, the horizontal move is mirrored: 13 - 3 = 10.
        sprite.flipFlags = 1;
        sprite.updateMotion();
        assertEquals(10, sprite.posX);
    }

    @Test
    public void measuresAndDrawsStringsInTheFont() {
        SpriteSheet font = new SpriteSheet();
        font.load(sheet(), 0);
        font.buildImages(0, 0, -1, -1);
        // A fresh charMap maps every character except 'b' and 'c' to glyph 0, so 'a' and the space
        // need no entry.
        SpriteSheet.charMap = new byte[256];
        SpriteSheet.charMap['b'] = 1;
        SpriteSheet.charMap['c'] = 2;
        font.lineSpacing = 2;
        // 'a' is glyph 0 (module 0, 4 wide), 'b' glyph 1 (module 1 placed at dx 5: 2 - 5),
        // 'c' frame 0 past the module count (7 wide), a space the width of module 0.
        assertEquals(2 * 6 + 2, font.measure("ab\nc a"));
        // The widest line is "c a": 7 for 'c', 4 for the space and 4 for 'a'; the first line "ab"
        // is only 4 + (2 - 5) = 1 wide.
        assertEquals(7 + 4 + 4, SpriteSheet.measuredWidth);
        // The height is two 6-pixel lines plus one lineSpacing of 2 between them.
        assertEquals(2 * 6 + 2, SpriteSheet.measuredHeight);

        Image screen = Image.createImage(30, 20);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 20);
        // Each line is right-aligned to x 15 and drawn in palette 0, red. "a" spans 11..14 on rows
        // 0..5. "aa", 8 wide, spans 7..14 on rows 8..13, after the 6-pixel line and the spacing of
        // 2.
        font.drawString(g, "a\naa", 15, 0, Graphics.RIGHT | Graphics.TOP);
        assertEquals(0xff0000, Host.pixel(screen, 11, 2));
        assertEquals(0, Host.pixel(screen, 10, 2));
        assertEquals(0xff0000, Host.pixel(screen, 7, 10));
        assertEquals(0, Host.pixel(screen, 6, 10));
    }
}
