import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas once, whose constructor starts the game thread, and makes
 * it the current screen.
 */
public final class GloftDIRU extends MIDlet {
    /**
     * Copied over the credits text from its '$' on, so it must fit in the room /cr.f leaves after
     * the '$'. It is the MIDlet version, or "1.0" when the descriptor has none.
     */
    public static byte[] creditsInsert = new byte[0];

    private GameCanvas2 canvas;

    protected void startApp() {
        // startApp runs again after every pause. The canvas and its thread are made only on the
        // first call.
        if (canvas == null) {
            String version = getAppProperty("MIDlet-Version");
            // Set before the canvas is made, so it is in place before the game thread starts.
            creditsInsert = (version != null ? version : "1.0").getBytes();
            canvas = new GameCanvas2(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game thread as its last step, after the sound is shut down. The exit menu item
     * may already have called notifyDestroyed.
     */
    public void exitApp() {
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }

    // The exit menu item: the game thread ends on its own in state 3.
    public void quit() {
        notifyDestroyed();
    }
}
