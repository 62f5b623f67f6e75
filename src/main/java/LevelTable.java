/**
 * Fixed data of the area map and the shop. Positions are x, y pairs relative to the screen point
 * (64, 64), one pair per area: areas 0 to 2 are the worlds and area 3 is the shop.
 */
public final class LevelTable {
    /**
     * Coin price of shop upgrade n; buying it raises the maximum energy to 5 + n. The results also
     * announce an upgrade when the coin total reaches its price, so the prices ascend.
     */
    public static final int[] prices = {100, 250, 500, 1000};

    /**
     * Gems needed to open area n. Areas 0 and 3 are always open, so entry 0 is never read.
     */
    public static final int[] unlockCosts = {0, 30, 80};

    /**
     * Centres of the world icons of areas 0 to 2, then the top-left corner of the 10x10 shop icon.
     */
    public static final int[] iconPositions = {-30, 20, 0, -28, 30, 20, -5, 30};

    /**
     * Top-left corner of the 14x22 area cursor for areas 0 to 3: just above each icon.
     */
    public static final int[] cursorPositions = {-37, -9, -7, -57, 23, -9, -2, 8};

    /**
     * The area reached from an area by direction 0 up, 1 right, 2 down or 3 left, or -1: area 1
     * lies at the top, 0 bottom left, 2 bottom right and the shop between 0 and 2.
     */
    public static final byte[][] neighbours = {
        {1, -1, 1, 1},
        {3, 2, -1, 2},
        {-1, 3, -1, -1},
        {-1, 0, 3, 0},
    };
}
