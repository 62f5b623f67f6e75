import javax.microedition.lcdui.Graphics;

/**
 * A scripted scene: a figure drawn from one of the shared sheets, played part by part from
 * parts. A part is a list of 4-byte records {frame, ticks, x, y}: the figure shows the frame
 * for the ticks on map cell (x, y). While the actor runs, GameLogic puts the camera at
 * game.actorViewX/Y + actorShiftX/Y, which each record sets so that the view centres on the
 * figure.
 */
public final class Actor {
    public static SpriteSheet[] sharedSprites;  // Sheets of all actors, released with the level
    public byte[][] parts;                     // The parts of the script
    public byte[] script;                       // The part being played
    public boolean fastForward;                 // Plays 4 ticks per update

    private final GameCanvas2 game;
    private int sheet;                          // Index in sharedSprites
    private int part;
    private int pos;                            // Next record in script
    private int timer;                          // Ticks left of the current record
    private int frame;
    private int x;                              // The figure's cell
    private int y;

    public Actor(GameCanvas2 game) {
        this.game = game;
    }

    /**
     * Rewinds to the first part. sheetIndex is the shared sheet the figure is drawn from. The view
     * starts where the camera is.
     */
    public void setup(byte sheetIndex) {
        sheet = sheetIndex;
        part = 0;
        script = parts != null && parts.length > 0 ? parts[0] : null;
        pos = 0;
        timer = 0;
        frame = 0;
        fastForward = false;
        game.actorViewX = game.cameraX;
        game.actorViewY = game.cameraY;
        game.actorShiftX = 0;
        game.actorShiftY = 0;
    }

    public void update() {
        // The loop checks isDone before every tick, so fast forward stops at the end of the part
        // and never reads a record past it.
        for (int n = fastForward ? 4 : 1; n > 0 && !isDone(); n--) {
            if (timer > 0) {
                timer--;
            } else {
                // A record lasts ticks + 1 updates: one to take it, then one per tick. A record
                // with ticks 0 lasts a single update.
                step();
            }
        }
    }

    // Takes the next record.
    private void step() {
        frame = script[pos];
        timer = script[pos + 1];
        x = script[pos + 2];
        y = script[pos + 3];
        // The camera then sits at x * 16 - 56 whatever the view was: cell 10 puts it at 104, so
        // the figure is drawn 56 pixels from the left edge.
        game.actorShiftX = x * 16 - 56 - game.actorViewX;
        game.actorShiftY = y * 16 - 72 - game.actorViewY;
        pos += 4;
    }

    public boolean isDone() {
        // && binds before ||. The actor is done with no script, or once every record is taken and
        // its ticks have run out.
        return script == null || pos >= script.length && timer <= 0;
    }

    /**
     * Moves on to the next part and returns it, or null after the last part.
     */
    public Object next() {
        if (parts == null || part + 1 >= parts.length) {
            return null;
        }
        // Only the position and timer restart. The shift and figure stay as the last part left
        // them until the new part's first record.
        script = parts[++part];
        pos = 0;
        timer = 0;
        return script;
    }

    /**
     * Ends the scene at once. Every record left is still taken, so the view ends where the
     * script leaves it.
     */
    public void skip() {
        do {
            while (script != null && pos < script.length) {
                step();
            }
        } while (next() != null);
        timer = 0;
    }

    // Draws the figure on its cell once the first record is taken.
    public void draw(Graphics g) {
        // pos > 0 keeps the figure hidden until a record has set its frame and cell.
        if (pos > 0 && sharedSprites != null && sheet < sharedSprites.length && sharedSprites[sheet] != null) {
            sharedSprites[sheet].draw(g, frame, x * 16 - game.cameraX, y * 16 - game.cameraY, 0, 0, 0);
        }
    }
}
