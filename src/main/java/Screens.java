import javax.microedition.lcdui.Graphics;

/**
 * The ending's screen effect: the area map is covered by black squares that grow cell by cell in
 * a sweep from the top-left corner, over a grid of 10x11 cells of 13x15 pixels.
 */
public final class Screens {
    // Growth of each cell, 0 (not started) to 8 (fully black), as [column][row].
    public static byte[][] tileGrid;

    // Image count of the area map's sheet 54, set when the map is loaded; nothing reads it.
    public static int mapImageCount;

    // Updates since startEffect.
    private static int step;

    /**
     * Starts the effect on tileGrid, which the caller has just made. Only kind 3, the sweep, is
     * used; kind is the number of updates between two diagonals of the sweep.
     */
    public static void startEffect(int kind) {
        step = 0;
    }

    /**
     * Starts the cells of every diagonal the sweep has reached and grows the started ones by one.
     */
    public static void updateEffect(int kind) {
        step++;
        for (int x = 0; x < tileGrid.length; x++) {
            for (int y = 0; y < tileGrid[x].length; y++) {
                // Cell (x, y) starts at update (x + y) * kind and is full seven updates later.
                // With kind 3, cell (2, 1) starts at 9 and is full at 16; cell (9, 10) starts at
                // 57 and is full at 64.
                if (tileGrid[x][y] < 8 && step >= (x + y) * kind) {
                    tileGrid[x][y]++;
                }
            }
        }
    }

    // Draws every started cell as a black square of its growth, centred in the cell.
    public static void drawEffect(Graphics g) {
        g.setColor(0);
        for (int x = 0; x < tileGrid.length; x++) {
            for (int y = 0; y < tileGrid[x].length; y++) {
                int size = tileGrid[x][y];
                if (size > 0) {
                    // Shift binds after minus, so the offset is (13 - w) / 2. Growth 4 gives a 6x7
                    // square placed 3 and 4 pixels in.
                    int w = size * 13 >> 3;
                    int h = size * 15 >> 3;
                    g.fillRect(x * 13 + (13 - w >> 1), y * 15 + (15 - h >> 1), w, h);
                }
            }
        }
    }
}
