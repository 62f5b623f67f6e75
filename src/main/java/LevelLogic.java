/**
 * Static level rules that act on several cells at once: the gate rows above a door, the ropes of
 * the tile 48 posts, and the start of the water flow. All of them read and write GameCanvas2's
 * cell tables directly.
 */
public final class LevelLogic {

    /**
     * Walks from (x, y) by (dx, dy) along the gate cells (types 8 and 9) of the same type as
     * (x, y), and sets (opening != 0) or clears state bit 0x200, the opening loop of updateDoor, on
     * each. (x, y) itself is left to the caller. The walk stops at the first other cell, so the
     * wall ring keeps it inside the map.
     */
    public static void spread(GameCanvas2 game, int x, int y, int dx, int dy, int opening) {
        // The low byte of a cell is its type, and the bits above it hold its state.
        int type = GameCanvas2.cellTypes[x][y] & 0xff;
        if (type != 8 && type != 9) {
            return;
        }
        // Stepping before the loop leaves (x, y) itself unchanged.
        x += dx;
        y += dy;
        while ((GameCanvas2.cellTypes[x][y] & 0xff) == type) {
            // The arithmetic shift keeps the state's sign bit, so rebuilding with << 8 gives back
            // the same upper bits.
            int state = GameCanvas2.cellTypes[x][y] >> 8;
            state = opening != 0 ? state | 0x200 : state & ~0x200;
            GameCanvas2.cellTypes[x][y] = state << 8 | type;
            GameCanvas2.cellAges[x][y] = 16;
            x += dx;
            y += dy;
        }
    }

    /**
     * Activates the tile at (game.activeCellX, game.activeCellY). Tile 48, the lower half of a post, starts
     * its rope again on the row above: both ends on the post's column, so that updateRopes grows
     * it from there. The rope index is the top byte of the cell id.
     */
    public static void activate(GameCanvas2 game, byte tile) {
        int x = game.activeCellX;
        int y = game.activeCellY;
        if (tile == 48) {
            // Each rope takes three bytes: left column, right column, row. A top byte of 2 gives
            // entries 6 to 8.
            int rope = (GameCanvas2.cellIds[x][y] >> 24) * 3;
            GameCanvas2.ropeSpans[rope + 0] = (byte) x;
            GameCanvas2.ropeSpans[rope + 1] = (byte) x;
            // The lower half's rope row is the row above the post.
            GameCanvas2.ropeSpans[rope + 2] = (byte) (y - 1);
            GameCanvas2.cellTimers[x][y] = 0;
        }
    }

    /**
     * The same for the upper half of a post (id bit 8), which stands on its rope's row: the rope
     * starts in the cell right of the post.
     */
    public static void activateAlternate(GameCanvas2 game) {
        int x = game.activeCellX;
        int y = game.activeCellY;
        int rope = (GameCanvas2.cellIds[x][y] >> 24) * 3;
        // Both ends sit one column right of the post, on the post's own row.
        GameCanvas2.ropeSpans[rope + 0] = (byte) (x + 1);
        GameCanvas2.ropeSpans[rope + 1] = (byte) (x + 1);
        GameCanvas2.ropeSpans[rope + 2] = (byte) y;
        GameCanvas2.cellTimers[x][y] = 0;
    }

    /**
     * Starts the water flow of a tracking level. waterCells and the slots are fresh
     * (resetWaterState), so the flow begins with no slot: phase 1 moves on to the slot pass of
     * updateWaterFlow(), which the sources join through allocSlot.
     */
    public static void initTracking(GameCanvas2 game) {
        game.flowPhase = 1;
    }
}
