import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sheet of modules (rectangles), frames (lists of placed modules) and animations (lists of frame
 * records), built into one image set per palette. It is also the bitmap font: frame 0 of the font
 * sheet places one module per glyph, and charMap turns a character into its glyph.
 *
 * Entry layout read by load(), numbers little-endian:
 *   u8 H, header[H]                  header[1] = font height, header[2] = a colour
 *   u16 M, M x {u8 w, u8 h}          modules
 *   u16 FM, FM x {u8 module, s8 dx, s8 dy, u8 flags}
 *   u16 F, F x u8 count, F x {u8 x1, u8 y1, u8 x2, u8 y2}
 *                                    frames: the count of frame-modules each, then the bounds
 *   u16 A, A x u8 length, length x 5 x s16 {frame, ticks, dx, dy, flags}
 *                                    animations and their frame records
 *   u8 P, P x u32 ARGB               the fill colour of each palette
 * No pixels are stored: each module is a plain rectangle of its palette's colour.
 */
public final class SpriteSheet {
    public static byte[] charMap;      // Character to glyph, 256 entries from /mc
    public static int measuredWidth;   // Set by measure()
    public static int measuredHeight;      // Set by measure()

    public byte[] rawData;             // Source bytes, dropped once the images are built
    public Image[][] moduleImages;           // [palette][module]
    public int palette;                // Palette used for drawing
    public int lineSpacing;             // Extra pixels between lines of text
    public byte[] header;
    public byte[] moduleSizes;         // w, h per module
    public byte[] frameModules;        // module, dx, dy, flags per frame-module
    public byte[] frameRects;          // x1, y1, x2, y2 per frame
    public byte[] animLengths;         // Frame count per animation
    public int[] animStart;            // First frame record of each animation
    public int[] frameData;            // 5 values per frame record
    private int[] moduleStart;          // First frame-module of each frame
    private byte[] moduleCounts;        // Frame-module count of each frame
    private int[] colors;              // ARGB per palette
    private int pos;

    public void load(byte[] data, int offset) {
        rawData = data;
        pos = offset;
        // The first byte gives the header length. header[1] is read later as the font height.
        header = new byte[data[pos++] & 0xff];
        System.arraycopy(data, pos, header, 0, header.length);
        pos += header.length;
        moduleSizes = bytes(data, 2);
        frameModules = bytes(data, 4);
        int count = next(data);
        moduleCounts = new byte[count];
        System.arraycopy(data, pos, moduleCounts, 0, count);
        pos += count;
        moduleStart = new int[count];
        // These are prefix sums of the counts: counts 3, 2, 4 give starts 0, 3, 5.
        for (int f = 1; f < count; f++)
            moduleStart[f] = moduleStart[f - 1] + (moduleCounts[f - 1] & 0xff);
        // The bounds follow right after the counts, and their length comes from the same frame
        // count F.
        frameRects = new byte[count * 4];
        System.arraycopy(data, pos, frameRects, 0, frameRects.length);
        pos += frameRects.length;
        count = next(data);
        animLengths = new byte[count];
        System.arraycopy(data, pos, animLengths, 0, count);
        pos += count;
        animStart = new int[count];
        int records = 0;
        for (int a = 0; a < count; a++) {
            animStart[a] = records;
            records += animLengths[a] & 0xff;
        }
        frameData = new int[records * 5];
        for (int i = 0; i < frameData.length; i++, pos += 2)
            frameData[i] = (short) u16(data, pos);
        colors = new int[data[pos++] & 0xff];
        for (int p = 0; p < colors.length; p++, pos += 4)
            colors[p] = u16(data, pos) | u16(data, pos + 2) << 16;
    }

    // Reads a u16 count, then that many records of the given size.
    private byte[] bytes(byte[] data, int size) {
        byte[] out = new byte[next(data) * size];
        System.arraycopy(data, pos, out, 0, out.length);
        pos += out.length;
        return out;
    }

    private int next(byte[] data) {
        // pos moves past the count before it is returned, so the caller reads from the first
        // record.
        pos += 2;
        return u16(data, pos - 2);
    }

    private static int u16(byte[] data, int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8;
    }

    // Builds the images of modules first..last in the given palette; a last of 0 or -1 builds them
    // up to the sheet's last module (the gem's four frames are palette 1 of /cm.f 2, built with 0).
    public void buildImages(int palette, int first, int last, int unused) {
        int count = moduleSizes.length >> 1;
        // The outer array is sized by the palette count once. Each palette's row is made when that
        // palette is first built.
        if (moduleImages == null)
            moduleImages = new Image[colors.length][];
        if (moduleImages[palette] == null)
            moduleImages[palette] = new Image[count];
        // Any last of 0 or below means up to the end, so a range ending at module 0 alone cannot
        // be asked for.
        if (last <= 0)
            last = count - 1;
        for (int m = first; m <= last; m++) {
            int w = moduleSizes[m << 1] & 0xff, h = moduleSizes[(m << 1) + 1] & 0xff;
            int[] argb = new int[w * h];
            // Every pixel is the palette colour, and createRGBImage keeps its alpha since
            // processAlpha is true.
            for (int i = 0; i < argb.length; i++)
                argb[i] = colors[palette];
            moduleImages[palette][m] = Image.createRGBImage(argb, w, h, true);
        }
    }

    public void releaseImages(int palette) {
        moduleImages[palette] = null;
    }

    public void release(boolean alsoImages) {
        rawData = null;
        if (alsoImages)
            moduleImages = null;
    }

    public int getModuleCount(int frame) {
        return moduleCounts[frame] & 0xff;
    }

    public int frameCount(int anim) {
        return animLengths[anim] & 0xff;
    }

    public int frameDuration(int anim, int frame) {
        return frameData[(animStart[anim] + frame) * 5 + 1];
    }

    // Draws one module; bit 0 of flags mirrors it, bit 1 flips it.
    public void drawPart(Graphics g, int module, int x, int y, int flags) {
        Image[] images = moduleImages == null ? null : moduleImages[palette];
        // Flags are not applied here, since a plain rectangle looks the same mirrored or flipped.
        // Unbuilt or released images draw nothing.
        if (images == null || module < 0 || module >= images.length || images[module] == null)
            return;
        // 20 is TOP | LEFT.
        g.drawImage(images[module], x, y, 20);
    }

    // Draws frame with its bounds placed by anchor (Graphics anchor bits).
    public void draw(Graphics g, int frame, int x, int y, int flags, int unused, int anchor) {
        if (frame < 0 || frame >= moduleCounts.length)
            return;
        int r = frame << 2;
        int x1 = frameRects[r] & 0xff, y1 = frameRects[r + 1] & 0xff;
        int w = (frameRects[r + 2] & 0xff) - x1, h = (frameRects[r + 3] & 0xff) - y1;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        for (int i = moduleStart[frame], end = i + getModuleCount(frame); i < end; i++) {
            int m = frameModules[i << 2] & 0xff;
            // dx and dy are read as signed bytes, unlike the module index.
            int dx = frameModules[(i << 2) + 1], dy = frameModules[(i << 2) + 2];
            // Mirroring reflects each module inside the frame width: in width 20, a module 6 wide
            // at dx 2 ends at dx 12.
            if ((flags & 1) != 0)
                dx = w - dx - (moduleSizes[m << 1] & 0xff);
            if ((flags & 2) != 0)
                dy = h - dy - (moduleSizes[(m << 1) + 1] & 0xff);
            drawPart(g, m, x + dx, y + dy, flags);
        }
    }

    // Draws the frame of an animation's frame record.
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unused, int anchor) {
        if (frame < 0 || frame >= frameCount(anim))
            return;
        draw(g, frameData[(animStart[anim] + frame) * 5], x, y, flags, unused, anchor);
    }

    // Width advanced by one character of the font, drawn at (x, y) when g is not null.
    private int glyph(Graphics g, int c, int x, int y) {
        // frameModules[1] is the spacing added after every glyph. A space is as wide as module 0.
        if (c == ' ')
            return (moduleSizes[0] & 0xff) + frameModules[1];
        if (c == '@')
            return 14;
        // Indices below frame 0's module count name its frame-modules, and higher ones name whole
        // frames. With 60 modules, index 62 draws frame 2.
        int glyphIndex = charMap[c] & 0xff;
        int count = getModuleCount(0);
        if (glyphIndex >= count) {
            glyphIndex -= count;
            if (g != null)
                draw(g, glyphIndex, x, y, 0, 0, 0);
            return (frameRects[(glyphIndex << 2) + 2] & 0xff) - (frameRects[glyphIndex << 2] & 0xff) + frameModules[1];
        }
        // Frame 0's frame-modules start at 0, so the glyph index is also the frame-module index.
        int m = frameModules[glyphIndex << 2] & 0xff;
        if (g != null)
            drawPart(g, m, x, y + frameModules[(glyphIndex << 2) + 2], 0);
        // The advance is the module width less its dx, plus the spacing.
        return (moduleSizes[m << 1] & 0xff) - frameModules[(glyphIndex << 2) + 1] + frameModules[1];
    }

    private int lineWidth(String s, int from) {
        int w = 0;
        for (int i = from; i < s.length() && s.charAt(i) != '\n'; i++)
            w += glyph(null, s.charAt(i) & 0xff, 0, 0);
        return w;
    }

    // Sets measuredWidth (widest line) and measuredHeight (all lines), and returns the height.
    public int measure(String s) {
        int lines = 1;
        measuredWidth = 0;
        // Running to s.length() counts a line after a trailing newline: "ab\n" measures two lines.
        for (int i = 0; i <= s.length(); i++) {
            if (i == 0 || s.charAt(i - 1) == '\n') {
                if (i > 0)
                    lines++;
                measuredWidth = Math.max(measuredWidth, lineWidth(s, i));
            }
        }
        // No spacing follows the last line: 3 lines of a 10-pixel font with spacing 2 make 34.
        measuredHeight = lines * (lineSpacing + (header[1] & 0xff)) - lineSpacing;
        return measuredHeight;
    }

    // Draws text, each line placed by the horizontal part of anchor and the block by its vertical part.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        measure(s);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= measuredHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= measuredHeight;
        for (int i = 0; i < s.length(); i++) {
            int w = lineWidth(s, i);
            // Each line is aligned by its own width, not by the widest.
            int cx = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            // The inner loop stops on the '\n', and the outer i++ then steps over it.
            for (; i < s.length() && s.charAt(i) != '\n'; i++)
                cx += glyph(g, s.charAt(i) & 0xff, cx, y);
            y += lineSpacing + (header[1] & 0xff);
        }
    }
}
